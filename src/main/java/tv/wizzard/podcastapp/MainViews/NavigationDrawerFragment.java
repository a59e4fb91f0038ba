/*
 * Runs the main screen's navigation drawer: a ListView of MainMenuManager entries whose selections
 * go to the host through NavigationDrawerCallbacks. The host calls setUp once the view exists and
 * again whenever the menus change. The first call wires the DrawerLayout listener and the action
 * bar home button, and every call refreshes the rows and settles the selection. selectItem is
 * where each selection lands: it stores the position, checks the row, reports the page to show and
 * the one to hide, and closes the drawer.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The navigation drawer: one row per MainMenuManager entry (title and icon). Selecting a row
 * tells the host which page to show and which one to hide. The selected position is kept in
 * the instance state and in the "selected_navigation_drawer_position" preference.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = "NavigationDrawerFragment";
    /**
     * One key serves both as the instance-state entry and as the int preference;
     * ItemCategoryMainFragment also reads that preference.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private DrawerAdapter mAdapter;

    /**
     * Position 0 is the fallback whenever no valid stored position exists. mSelectionMade stays
     * false until selectItem first runs, so the first selection reports no page to hide.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mSelectionMade;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public interface NavigationDrawerCallbacks {
        /**
         * top is the page to show, sub the page to hide (-1 for none).
         */
        void onNavigationDrawerItemSelected(int top, int sub);
    }

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; onDrawerOpened later updates both the field and the preference.
        mUserLearnedDrawer = Utils.readBooleanPreference(PREF_USER_LEARNED_DRAWER);
        if (savedInstanceState != null) {
            // Instance state wins over the preference, so a recreated activity returns to its own
            // page, and mFromSavedInstanceState stops setUp from opening the drawer. A fresh start
            // resumes the last position selectItem saved, or 0.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        } else {
            mCurrentSelectedPosition = Utils.readIntPreference(STATE_SELECTED_POSITION, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) view.findViewById(R.id.drawer_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps take the same path as programmatic selections, so the stored position and
                // the host callback agree in both cases.
                selectItem(position);
            }
        });
        mAdapter = new DrawerAdapter();
        mDrawerListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The home button of the action bar toggles the drawer.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate prefer this value over the shared preference after recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied both the DrawerLayout and the container view.
        return mDrawerLayout != null && mFragmentContainerView != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Called by the host whenever the menus may have changed. The rows are rebuilt from
     * MainMenuManager. A page descriptor that a menu entry claims selects that entry; otherwise
     * the first call selects the saved position, and later calls keep the current selection.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Parcelable pageDescriptor) {
        // Requires an attached activity; the container view is looked up again on every call.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        // firstSetUp is true while no DrawerLayout is stored, so the listener and action bar setup
        // run once. Passing null keeps it true for the next call.
        boolean firstSetUp = mDrawerLayout == null;
        mDrawerLayout = drawerLayout;

        if (firstSetUp && mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // The DrawerLayout can still call back after this fragment is detached, when
                    // getActivity would return null.
                    if (!isAdded()) {
                        return;
                    }
                    if (!mUserLearnedDrawer) {
                        // The user opened the drawer once, so it is no longer opened on start.
                        mUserLearnedDrawer = true;
                        Utils.saveBooleanPreference(true, PREF_USER_LEARNED_DRAWER);
                    }
                    // Rebuilds the options menu for the new drawer state.
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    if (!isAdded()) {
                        return;
                    }
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });

            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // With home-as-up enabled, the home button arrives in onOptionsItemSelected below
                // as android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        if (mAdapter != null) {
            // Rows read MainMenuManager on demand, so this refresh picks up a changed menu count
            // and titles.
            mAdapter.notifyDataSetChanged();
        }

        int count = MainMenuManager.get().getNumberMenus();
        int page = -1;
        if (pageDescriptor != null) {
            // page stays -1 when there is no descriptor; a negative result from MainMenuManager is
            // treated the same way below.
            page = MainMenuManager.get().getPageForDescriptor(pageDescriptor);
        }
        // There are three cases. A claimed descriptor selects its page. Otherwise, the first call,
        // or a stored position now past the end, selects the stored position, reset to 0 when out
        // of range: with 4 stored and only 3 entries, 0 is selected. Otherwise the current row is
        // checked again.
        if (page >= 0) {
            selectItem(page);
        } else if (!mSelectionMade || mCurrentSelectedPosition >= count) {
            if (mCurrentSelectedPosition < 0 || mCurrentSelectedPosition >= count) {
                mCurrentSelectedPosition = 0;
            }
            selectItem(mCurrentSelectedPosition);
        } else if (mDrawerListView != null) {
            // Only re-checks the row. The host is not called, so its current page stays as it is.
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        // A user who never opened the drawer sees it open on a fresh start.
        if (firstSetUp && !mUserLearnedDrawer && !mFromSavedInstanceState
                && mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    private void selectItem(int position) {
        // previous is -1 on the first selection and when the same row is picked again, so the host
        // is never told to hide the page it shows. Moving from 2 to 5 reports (5, 2); picking 5
        // again reports (5, -1).
        int previous = mSelectionMade ? mCurrentSelectedPosition : -1;
        if (previous == position) {
            previous = -1;
        }
        mCurrentSelectedPosition = position;
        mSelectionMade = true;
        // Saved on every selection, so a fresh start without instance state reopens this page.
        Utils.saveIntPreference(position, STATE_SELECTED_POSITION);
        Log.i(TAG, "select drawer position " + position + " hiding " + previous);

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // mCallbacks is null when the host does not implement the interface or after detach; the
        // selection is still stored.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, previous);
        }
        // Does nothing before setUp has supplied the layout.
        closeDrawer();
        // The action bar shows the new section's title.
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles home only after setUp has supplied the layout and container; otherwise the item
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null && mFragmentContainerView != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows read straight from MainMenuManager, so a rebuilt menu shows after notifyDataSetChanged.
     */
    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Read on every call, so adapter positions match the positions selectItem reports to
            // the host.
            return MainMenuManager.get().getNumberMenus();
        }

        @Override
        public Object getItem(int position) {
            return MainMenuManager.get().getMenuTitleForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, the same value the item click listener receives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Row views are reused, so every field is set again below; otherwise a recycled view
            // would keep the previous row's title and icon.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
            }
            TextView title = (TextView) view.findViewById(R.id.drawer_row_title);
            ImageView icon = (ImageView) view.findViewById(R.id.drawer_row_icon);
            title.setText(MainMenuManager.get().getMenuTitleForPosition(position));
            int iconRes = MainMenuManager.get().getImageResourceForPosition(position);
            // An icon resource of 0 means no icon. INVISIBLE rather than GONE keeps the icon's
            // space in the row.
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }
}
