/*
 * Hosts a three-page ViewPager whose pages are item list fragments for episodes, favorites and
 * downloads, with sliding tabs for the titles. On first creation it reopens the page saved in
 * onPause, and a ListPagerDescriptor taken from the arguments can then select a page and seed that
 * page's list state once. The show, hidden/shown changes and screenshot requests that reach this
 * fragment are passed on to whichever page fragments the adapter currently holds. mListTitles and
 * mAdapter exist only after onCreateView has built the adapter, and the loops over pages depend on
 * them.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ListPagerDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.SlidingTab.SlidingTabLayout;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemListFragment;
import tv.wizzard.podcastapp.Widgets.SmartFragmentStatePagerAdapter;

public class ListMainPagerFragment extends MainFragment implements CatalogMainActivity.showUpdatedCallback, CatalogMainActivity.screenShot {
    private static final String TAG = "ListMainPagerFragment";
    /**
     * Filled by the SampleListAdapter constructor and null until onCreateView runs; its size of
     * three sets the page count and bounds every loop over the pages.
     */
    private ArrayList<String> mListTitles = null;
    private ViewPager mPager;
    private SampleListAdapter mAdapter = null;
    private Show mShow = null;
    /**
     * Holds the last list and its state to restore; set only on a first onCreate, and cleared in
     * onPageSelected once the page at the recorded index has been notified, so the restore applies
     * once.
     */
    private ListPagerDescriptor mRestoreListPagerDescriptor;

    public ListMainPagerFragment() {
    }

    /**
     * Only the first visible page that implements screenShot is asked, and the loop stops there;
     * mListTitles and mAdapter must already exist, so this needs onCreateView to have run.
     */
    public void doScreenshot() {
        for (int i = 0; i < mListTitles.size(); i++) {
            Fragment fragment = mAdapter.getRegisteredFragment(i);
            if (fragment instanceof CatalogMainActivity.screenShot) {
                if (fragment.isVisible()) {
                    ((CatalogMainActivity.screenShot) fragment).doScreenshot();
                    break;
                }
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pager_list;
    }

    @Override
    protected void setSecondaryViews() {
        // Item details open in ItemDetailFragment; no activity class is given for them.
        secondaryFragmentClass = ItemDetailFragment.class;
        secondaryActivityClass = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the pager restores its own page, so the recorded list is not forced.
        if (savedInstanceState != null) {
            return;
        }
        // Missing arguments or a missing parcel both land in the catch and give an empty
        // descriptor, so mRestoreListPagerDescriptor is never null after a first onCreate.
        try {
            mRestoreListPagerDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        } catch (Exception e) {
            mRestoreListPagerDescriptor = new ListPagerDescriptor();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mAdapter = new SampleListAdapter(getChildFragmentManager());

        mPager.setAdapter(mAdapter);

        if (savedInstanceState == null) {
            // Runs only on a fresh view; onResume may then move the pager again to the recorded
            // list type, which wins over this saved page.
            mPager.setCurrentItem(Utils.readIntPreference("libsynLastItem"));
        }

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(mPager);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int page) {
                // Every page that exists and implements pageTurned is notified, not only the
                // selected one; the loop index is compared with the recorded list type, and the
                // restore descriptor is dropped when that index is reached, after which
                // createRestoreListDescriptor builds plain descriptors.
                for (int i = 0; i < mListTitles.size(); i++) {
                    Fragment fragment = mAdapter.getRegisteredFragment(i);
                    if (fragment != null) {
                        if (fragment instanceof pageTurned) {
                            if (mRestoreListPagerDescriptor != null && mRestoreListPagerDescriptor.getLastSelectedListType() == i) {
                                // Adjust list display
                                ((pageTurned) fragment).onPagerPageChanged();
                                // Only do once
                                mRestoreListPagerDescriptor = null;
                            } else {
                                ((pageTurned) fragment).onPagerPageChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // openSecondaryView passes these extras on, so the detail view starts with element id 0.
        extrasBundle = new Bundle();
        extrasBundle.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the next fresh onCreateView reopens this page.
        Utils.saveIntPreference(mPager.getCurrentItem(), "libsynLastItem");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null after recreation (onCreate returned early) or after the first page selection, and
        // -1 means no recorded list; in either case the pager is left where it is.
        if (mRestoreListPagerDescriptor != null) {
            int lastType = mRestoreListPagerDescriptor.getLastSelectedListType();
            if (lastType != -1) {
                mPager.setCurrentItem(lastType);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The child pages are not told of this fragment's hide or show on their own, so the state
        // is forwarded to each page that currently exists; mListTitles is null before the view is
        // created.
        if (mListTitles != null) {
            for (int i = 0; i < mListTitles.size(); i++) {
                Fragment fragment = mAdapter.getRegisteredFragment(i);
                if (fragment != null) {
                    fragment.onHiddenChanged(hidden);
                }
            }
        }
    }

    @Override
    public void onShowUpdated(Show show) {
        // Kept so that pages created later in getItem can be handed the show at once.
        mShow = show;
        if (mListTitles != null) {
            for (int i = 0; i < mListTitles.size(); i++) {
                Fragment fragment = mAdapter.getRegisteredFragment(i);
                if (fragment != null) {
                    if (fragment instanceof CatalogMainActivity.showUpdatedCallback) {
                        ((CatalogMainActivity.showUpdatedCallback) fragment).onShowUpdated(show);
                    }
                }
            }
        }
    }

    /**
     * Implemented by pages that need to adjust when the pager changes page.
     */
    public interface pageTurned {
        void onPagerPageChanged();
    }

    /**
     * getRegisteredFragment can return null for a position, as the null checks show, so callers
     * treat a missing page as nothing to notify.
     */
    public class SampleListAdapter extends SmartFragmentStatePagerAdapter {

        public SampleListAdapter(FragmentManager fm) {
            super(fm);
            // Writes the outer fragment's mListTitles; the order here fixes the positions: 0
            // episodes, 1 favorites, 2 downloads.
            mListTitles = new ArrayList<String>();
            mListTitles.add(getResources().getString(R.string.title_episodes_view));
            mListTitles.add(getResources().getString(R.string.title_favorites_view));
            mListTitles.add(getResources().getString(R.string.title_downloads_view));
        }

        @Override
        public int getCount() {
            return mListTitles.size();
        }

        /**
         * Builds a plain descriptor for listType. Only when listType matches the recorded last list,
         * and only until the restore descriptor is cleared, are its sort order, search, scope and
         * last selected item copied over.
         */
        private ListDescriptor createRestoreListDescriptor(int listType) {
            ListDescriptor listDescriptor = new ListDescriptor(listType);
            if (mRestoreListPagerDescriptor != null) {
                if (listType == mRestoreListPagerDescriptor.getLastSelectedListType()) {
                    ListDescriptor restoreDescriptor = mRestoreListPagerDescriptor.getListDescriptor();
                    listDescriptor.setAscending(restoreDescriptor.isAscending());
                    listDescriptor.setSearchText(restoreDescriptor.getSearchText());
                    listDescriptor.setScopeText(restoreDescriptor.getScopeText());
                    listDescriptor.setLastSelectedLibsynId(restoreDescriptor.getLastSelectedLibsynId());
                }
            }
            return listDescriptor;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // For example, position 1 builds a favorites list, given the restored sort order,
            // search, scope and selection only if the recorded list type equals TYPE_FAVORITES.
            switch (position) {
                case 0:
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_EPISODES), false);
                    // A page created after onShowUpdated has already run gets the current show
                    // here rather than waiting for the next update.
                    if (mShow != null) {
                        ((ItemListFragment) fragment).onShowUpdated(mShow);
                    }
                    break;
                case 1:
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_FAVORITES), true);
                    if (mShow != null) {
                        ((ItemListFragment) fragment).onShowUpdated(mShow);
                    }
                    break;
                case 2:
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS), true);
                    if (mShow != null) {
                        ((ItemListFragment) fragment).onShowUpdated(mShow);
                    }
                    break;
                // getCount is 3, so the pager never asks for any other position.
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mListTitles.get(position);
        }
    }
}
