/*
 * Builds and serves the ordered list of main navigation pages, each pairing a fragment class with
 * title and icon resources, an optional top image URL and an optional Parcelable descriptor.
 * Callers set the show or application first, then call initializeMenus, which picks entries from
 * resources (tablet flag, empty app_dest_id meaning catalog mode, is_private) and from that show
 * or application data. Pager and drawer code then read the list by position.
 * getFragmentForPosition creates each page through a static newInstance found by reflection and
 * attaches its descriptor, while getPageForDescriptor maps a descriptor back to a position.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragment;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemCategoryMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.ListMainPagerFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.MainViews.PremiumSettingsFragment;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactFragment;
import tv.wizzard.podcastapp.MainViews.ShowExtrasFragment;
import tv.wizzard.podcastapp.MainViews.ShowShareFragment;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class MainMenuManager {
    private static final String TAG = "MainMenuManager";
    /**
     * Bundle key under which a page's descriptor is added to its fragment's arguments, next to
     * whatever newInstance put there.
     */
    public static final String FRAGMENT_USER_OBJECT = "tv.wizzard.podcastapp.fragment_user_object";

    /**
     * List index is the position used by every position-based getter; stays null until
     * initializeMenus runs.
     */
    private ArrayList<MainMenu> mMainMenus;
    /**
     * Created on the first get() call and reused afterwards.
     */
    private static MainMenuManager sMainMenuManager;
    /**
     * Read only by initializeMenus, so changing the show or application has no effect on the pages
     * until initializeMenus runs again.
     */
    private Show mShow = null;
    private Application mApplication = null;

    public void setShow(Show show) { mShow = show; }
    public void setApplication(Application application) { mApplication = application; }

    /**
     * Scans pages in order and returns the index of the first whose descriptor implements
     * pageDescriptorCallback and accepts the argument, or -1 if none does. Pages built with a null
     * descriptor, such as settings or catalog shows, can never match. Reads mMainMenus without a
     * null check, so initializeMenus must have run first.
     */
    public int getPageForDescriptor(Object pageDescriptor) {

        int menuIdx = 0;
        for (MainMenuManager.MainMenu menu : mMainMenus) {
            Parcelable menuUserObject = menu.getUserObject();
            if (menuUserObject != null && menuUserObject instanceof pageDescriptorCallback) {
                if (((pageDescriptorCallback) menuUserObject).isPageForDescriptor(pageDescriptor))
                    return menuIdx;
            }
            // Counts every page, including those without a callback, so the returned value equals
            // the list position.
            ++menuIdx;
        }
        return -1;
    }

    public static MainMenuManager get() {

        if (sMainMenuManager == null) {
            sMainMenuManager = new MainMenuManager();
        }

        return sMainMenuManager;
    }

    /**
     * Rebuilds the list from scratch on each call, so positions can shift if the show's flags
     * change between calls. In both modes the settings page is always added last.
     */
    public void initializeMenus() {

        boolean isTablet = LibsynApp.getContext().getResources().getBoolean(R.bool.isTablet);
        // An empty destination id resource selects catalog mode, a list of many shows; a non-empty
        // id selects single-show mode.
        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        mMainMenus = new ArrayList<MainMenu>();

        if (!isCatalog) {

            String topImageUrl = null;
            // Only the first page receives the top image; every later entry passes null, so
            // getMenuImageForPosition returns null for them.
            if (mShow != null)
                topImageUrl = mShow.getTopbarMainImageUrl();

            // Tablets get one page per list (episodes, favorites and downloads). Phones get a single pager
            // entry that holds those lists instead.
            if (isTablet) {

                // Only the first page gets app_name as its page name; the others pass 0, so
                // getTitleForPosition falls back to their menu name.
                mMainMenus.add(new MainMenu(ItemListMainFragment.class, R.string.title_episodes_view, R.string.app_name, R.drawable.ic_icon_episodes_list, topImageUrl, new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES)));
                mMainMenus.add(new MainMenu(ItemListMainFragment.class, R.string.title_favorites_view, 0, R.drawable.ic_icon_favorites_list, null, new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES)));
                mMainMenus.add(new MainMenu(ItemListMainFragment.class, R.string.title_downloads_view, 0, R.drawable.ic_icon_downloads_list, null, new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS)));
            } else {

                mMainMenus.add(new MainMenu(ListMainPagerFragment.class, R.string.title_episodes_view, R.string.app_name, R.drawable.ic_icon_episodes_list, topImageUrl, new ListPagerDescriptor()));
            }

            if (mShow != null) {

                // The categories page is added only when the categories state is non-empty and
                // exactly "enabled"; any other value skips it.
                if (!Utils.empty(mShow.getCategoriesState()) && mShow.getCategoriesState().equals("enabled")) {
                    mMainMenus.add(new MainMenu(ItemCategoryMainFragment.class, R.string.title_category_view, 0, R.drawable.ic_icon_episodes_list, null, new ItemCategoriesDescriptor()));
                }

                if (mShow.hasAlerts()) {

                    mMainMenus.add(new MainMenu(AlertListMainFragment.class, R.string.title_alerts_view, 0, R.drawable.ic_icon_inbox, null, new AlertsDescriptor()));
                }

                if (mShow.hasExtras()) {
                    mMainMenus.add(new MainMenu(ShowExtrasFragment.class, R.string.title_extras_view, 0, R.drawable.ic_icon_extras, null, new ShowDescriptor(mShow.getDestId())));
                }
                // When is_private is "1" the share page is left out, even if the show has share
                // data.
                if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                    if (mShow.hasShare()) {
                        mMainMenus.add(new MainMenu(ShowShareFragment.class, R.string.title_share_view, 0, R.drawable.ic_icon_share, null, new ShowDescriptor(mShow.getDestId())));
                    }
                }
                if (mShow.hasContact()) {
                    mMainMenus.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view, 0, R.drawable.ic_info_contact, null, new ShowDescriptor(mShow.getDestId())));
                }
            }
            // A "premium" archives state swaps in the premium settings page; without a show the
            // plain settings page is used.
            if (mShow != null && mShow.getArchivesState().equals("premium"))
                mMainMenus.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view, 0, R.drawable.ic_icon_settings, null, null));
            else
                mMainMenus.add(new MainMenu(SettingsFragment.class, R.string.title_settings_view, 0, R.drawable.ic_icon_settings, null, null));

        } else {

            // In catalog mode every call to initializeMenus also starts BackendService.
            Context context = LibsynApp.getContext();
            Intent i = new Intent(context, BackendService.class);
            LibsynApp.getContext().startService(i);

            String topImageUrl = null;
            if (mApplication != null)
                topImageUrl = mApplication.getTopbarMainImageUrl();

            // if we don't have categories load the flat list
            if (mApplication == null || mApplication.getEnableCategories()) {
                mMainMenus.add(new MainMenu(CatalogShowFragment.class, R.string.title_catalog_shows_view, R.string.app_name, R.drawable.ic_icon_shows, topImageUrl, null));
            } else {
                mMainMenus.add(new MainMenu(CatalogShowRecyclerFragment.class, R.string.title_catalog_shows_view, R.string.app_name, R.drawable.ic_icon_shows, topImageUrl, null));
            }

            // My shows and playlists are added unconditionally in catalog mode; only the playlist
            // page carries a descriptor.
            mMainMenus.add(new MainMenu(MyShowsRecyclerFragment.class, R.string.title_catalog_my_shows_view, 0, R.drawable.ic_icon_my, null, null));

            mMainMenus.add(new MainMenu(PlaylistListMainFragment.class, R.string.title_playlist_view, 0, R.drawable.ic_icon_playlist, null, new PlaylistsDescriptor()));

            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                // Share and contact pages need a non-null application with at least one share or
                // contact item.
                if (mApplication != null && mApplication.getShareItems().size() > 0) {
                    mMainMenus.add(new MainMenu(ShowShareFragment.class, R.string.title_share_view, 0, R.drawable.ic_icon_share, null, null));
                }
            }

            if (mApplication != null && mApplication.getContactItems().size() > 0) {
                mMainMenus.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view, 0, R.drawable.ic_icon_contact, null, null));
            }

            // Catalog mode picks premium settings when any of the user's shows has premium, which
            // ShowManager finds by scanning them.
            if (ShowManager.get().premiumInstalled())
                mMainMenus.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view, 0, R.drawable.ic_icon_settings, null, null));
            else
                mMainMenus.add(new MainMenu(SettingsFragment.class, R.string.title_settings_view, 0, R.drawable.ic_icon_settings, null, null));

        }
    }

    /**
     * Reads mMainMenus without a null check, so initializeMenus must have run first.
     */
    public int getNumberMenus() {

        return mMainMenus.size();
    }

    /**
     * Positions at or beyond the list size fall back to page 0; for example, with 3 pages,
     * position 5 yields the first page. A null list, a negative position, a missing newInstance or
     * a failing call throws inside the try, so the error is logged and null is returned.
     */
    public Fragment getFragmentForPosition(int position) {

        Fragment fragment = null;

        try {
            if (mMainMenus == null)
                position = 0;
            if (position >= mMainMenus.size())
                position = 0;

            MainMenu menuItem = mMainMenus.get(position);

            Class fragmentClass = menuItem.getMenuFragment();
            // Each listed fragment class must expose a public static newInstance(Class, int) with
            // exactly these parameter types, or getMethod throws.
            Method m = fragmentClass.getMethod("newInstance", Class.class, int.class);

            // The null target works because newInstance is static; the fragment receives its own
            // class and its position.
            fragment = (Fragment) m.invoke(null, menuItem.getMenuFragment(), position);

            Parcelable userObject = menuItem.getUserObject();

            if (userObject != null) {

                // Arguments that newInstance already set are kept, and the descriptor is added
                // alongside them.
                Bundle bundle = fragment.getArguments();

                if (bundle == null)
                    bundle = new Bundle();

                bundle.putParcelable(FRAGMENT_USER_OBJECT, menuItem.getUserObject());

                fragment.setArguments(bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            fragment = null;
        }

        return fragment;
    }

    /**
     * Pager title: the page name when one was given, else the menu name. Returns an empty string
     * when the list is null or number is at least its size.
     */
    public CharSequence getTitleForPosition(int number) {

        String s = "";

        if (mMainMenus == null)
            return s;
        if (number >= mMainMenus.size())
            return s;

        MainMenu menuItem = mMainMenus.get(number);

        s = LibsynApp.getContext().getResources().getString(menuItem.getTitleName());

        return s;
    }

    /**
     * Drawer label: always the menu name, with the same empty-string fallback for a null list or
     * an index that is too large.
     */
    public CharSequence getMenuTitleForPosition(int number) {

        String s = "";

        if (mMainMenus == null)
            return s;
        if (number >= mMainMenus.size())
            return s;

        MainMenu menuItem = mMainMenus.get(number);

        s = LibsynApp.getContext().getResources().getString(menuItem.getMenuName());

        return s;
    }

    /**
     * Returns 0 when the list is null or number is past its end.
     */
    public int getImageResourceForPosition(int number) {

        int res = 0;

        if (mMainMenus == null)
            return res;
        if (number >= mMainMenus.size())
            return res;

        MainMenu menuItem = mMainMenus.get(number);

        res = menuItem.getImageResource();

        return res;
    }

    /**
     * An empty string means the index was out of range; null means the page has no top image.
     */
    public String getMenuImageForPosition(int number) {

        String s = "";

        if (mMainMenus == null)
            return s;
        if (number >= mMainMenus.size())
            return s;

        MainMenu menuItem = mMainMenus.get(number);

        s = menuItem.getImageUrl();

        return s;
    }

    /**
     * One navigation entry. Its fields are set once in the constructor and then only read.
     */
    private class MainMenu {

        private Class<?> mMenuFragment;
        // name is used for pager title
        private int mPageName;
        // name is used for navigation drawer entry
        private int mMenuName;
        private int mIconResource;
        private String mImageUrl;
        private Parcelable mUserObject;

        /**
         * Note the parameter order, menu name before page name. userObject is kept only if it is
         * Parcelable; anything else, including null, leaves mUserObject null, so that page gets no
         * descriptor.
         */
        private MainMenu(Class<?> menuFragment, int menuName, int pageName, int iconResource, String imageUrl, Object userObject) {

            this.mMenuFragment = menuFragment;
            this.mMenuName = menuName;
            this.mPageName = pageName;
            this.mIconResource = iconResource;
            this.mImageUrl = imageUrl;

            if (userObject instanceof Parcelable)
                this.mUserObject = (Parcelable)userObject;
        }

        public Parcelable getUserObject() {
            return mUserObject;
        }

        public Class<?> getMenuFragment() {
            return this.mMenuFragment;
        }

        public int getMenuName() {
            return this.mMenuName;
        }

        /**
         * A page name of 0 means none was given, as for every entry except the first.
         */
        public int getTitleName() {
            return (this.mPageName > 0) ? this.mPageName : this.mMenuName;
        }

        public String getImageUrl() {
            return this.mImageUrl;
        }

        public int getImageResource() {
            return mIconResource;
        }
    }

    /**
     * Implemented by descriptors so getPageForDescriptor can ask each page whether it shows a
     * given descriptor.
     */
    public interface pageDescriptorCallback {
        boolean isPageForDescriptor(Object pageDescriptor);
    }
}
