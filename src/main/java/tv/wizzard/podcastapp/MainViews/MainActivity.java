/*
 * Hosts the navigation drawer and swaps the left-side main fragments, which are tagged with their
 * menu position as a string and shown or hidden rather than replaced. Menus come from
 * MainMenuManager, built from the show and from an Application record taken from
 * ApplicationManager or fetched by a loader with delayed retries. When the Application first
 * arrives or the show reloads, the drawer is rebuilt, and checkFragmentUpdate swaps in any tagged
 * fragment whose class the new menu changed. A screenshot mode, switched on by an intent, closes
 * the drawer and asks the fragment tagged "0" to screenshot after timed delays, and it is started
 * again by a database-update broadcast.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ApplicationLoader;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class MainActivity extends CatalogMainActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private static final String TAG = "MainActivity";
    private FrameLayout mDrawerContainer;
    private Application mApplication;
    /**
     * Set when a drawer selection happens without network; the next selection with network clears
     * it and rebuilds the drawer once.
     */
    private boolean wasOffline = false;

    /**
     * Only apps with a destination id react; takeScreenshots itself still does nothing unless
     * screenshot mode is on.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utils.empty(context.getString(R.string.app_dest_id))) {
                takeScreenshots();
            }
        }
    };

    /**
     * Runs only in screenshot mode. After 4 s, the drawer is closed if it is open, and after two
     * more 4 s waits the fragment tagged "0" is asked to screenshot.
     */
    private void takeScreenshots() {
        if (LibsynApp.isScreenshotting()) {
            Log.i("SCREENSHOT", "TAKE_SCREENSHOT1");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mNavigationDrawerFragment.isDrawerOpen()) {
                        mNavigationDrawerFragment.closeDrawer();
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("SCREENSHOT", "TAKE_SCREENSHOT2");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment leftFragment = getSupportFragmentManager().findFragmentByTag(Integer.toString(0));
                                    if (leftFragment instanceof CatalogMainActivity.screenShot) {
                                        ((CatalogMainActivity.screenShot) leftFragment).doScreenshot();
                                    }
                                }
                            }, 4000L);
                        }
                    }, 4000L);
                }
            }, 4000L);
        }
    }

    @Override
    public String getBackgroundUrl() {
        // The base class's URL is preferred; the Application's URL is used only when the base
        // gives null and the Application is loaded.
        String bgUrl = super.getBackgroundUrl();
        if (bgUrl == null) {
            if (mApplication != null) {
                bgUrl = mApplication.getBgUrl();
            }
        }
        return bgUrl;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    private void initApplication() {
        // Only catalog apps have an Application; a cached one is used at once and starts
        // screenshots, otherwise the loader fetches it and its arrival later rebuilds the drawer.
        if (!Utils.empty(getResources().getString(R.string.app_catalog_id))) {
            mApplication = ApplicationManager.get().getApplication();
            if (mApplication == null) {
                bgLoadApplication();
            } else {
                takeScreenshots();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show and Application are looked up before super.onCreate, so MainMenuManager has both
        // when the menus are built ahead of the base setup.
        initShow();
        initApplication();

        // Initialize MainMenuManager, use show info if available
        MainMenuManager mainMenuManager = MainMenuManager.get();
        if (mShow != null) {
            mainMenuManager.setShow(mShow);
        }
        if (mApplication != null) {
            mainMenuManager.setApplication(mApplication);
        }
        mainMenuManager.initializeMenus();

        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, because the drawer fragment is found by its id in the
        // activity's layout; doUpdateDrawer and updateIntentExtras below both use it.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Redo menu update
        if (mApplication != null) {
            doUpdateDrawer();
        }

        // Listen for feed retrieve notification
        IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered on the application context and restricted to senders holding the private
        // permission; onDestroy must unregister it, or the receiver stays registered after the
        // activity is gone.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, intentFilter, "tv.wizzard.podcastapp.PRIVATE", null);

        // Setup from intents
        updateIntentExtras();

        // Make sure backend service is scheduled
        BackendService.scheduleBackend(this);

        // Check for showing the rate me dialog
        if (mShow != null) {
            // The show's title is preferred; the Application's title is used only when there is no
            // show.
            ContactRate.checkRate(this, mShow.getTitle());
        } else if (mApplication != null) {
            ContactRate.checkRate(this, mApplication.getTitle());
        }

        if (mApplication != null) {
            if (mBackgroundImage != null) {
                if (!Utils.empty(mApplication.getBgUrl())) {
                    mBackgroundImage.imageLoadUrl(this, mApplication.getBgUrl(), 0, 0, 0, 0);
                }
            }
        }

        // see if we can restore the last open view (restart)
        RestoreViewManager.get().mainStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first so that updateIntentExtras, which reads getIntent, sees
        // its extras.
        setIntent(intent);
        updateIntentExtras();
    }

    protected void updateIntentExtras() {
        Intent i = getIntent();
        // Let fragment decide if it needs to change the view based on extras
        Parcelable pageDescriptor = i.getParcelableExtra("pageDescriptor");
        // Now init
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                pageDescriptor);

        // A plain-text intent whose text is exactly "screenshotting" turns screenshot mode on; any
        // other type or text leaves it unchanged.
        if (i.getType() != null) {
            if (i.getType().equals("text/plain")) {
                String screenshotting = i.getStringExtra(Intent.EXTRA_TEXT);
                if (screenshotting != null) {
                    if (screenshotting.equals("screenshotting")) {
                        // take a screenshot
                        LibsynApp.setScreenshotting(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    @Override
    public void onNavigationDrawerItemSelected(int top, int sub) {
        // A normal drawer selection reuses any existing fragment for that position.
        onNavigationDrawerItemSelected(top, sub, false);
    }

    public void onNavigationDrawerItemSelected(int top, int sub, boolean force) {
        // Network availability is checked on each selection, so a menu built while offline is
        // rebuilt on the first selection after coming back online.
        if (Utils.isNetworkAvailable(this)) {
            if (wasOffline) {
                wasOffline = false;
                doUpdateDrawer();
            }
        } else {
            wasOffline = true;
        }
        // update the main content by replacing fragments

        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean justAdded = false;
        // Fragments are tagged by position, so top names the fragment to show and sub the one to
        // hide; a tag that is missing gives null.
        Fragment topFragment = fragmentManager.findFragmentByTag(Integer.toString(top));
        Fragment hiddenFragment = fragmentManager.findFragmentByTag(Integer.toString(sub));

        // Now check for transaction
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Forcing drops the existing fragment so that a new one is created from the current menu;
        // the remove and the add of the same tag share one transaction.
        if (force) {
            // Force allocated new fragment
            if (topFragment != null) {
                fragmentTransaction.remove(topFragment);
                topFragment = null;
            }
        }

        // The switch goes ahead unless the fragment to hide is the one to show.
        if (hiddenFragment == null || !Integer.toString(top).equals(hiddenFragment.getTag())) {
            // Example: top 2 and sub 0 with no fragment tagged "2" yet: a new fragment is created,
            // "0" is hidden, the new one is added as "2" and shown, all in one commit.
            if (topFragment == null) {
                topFragment = MainMenuManager.get().getFragmentForPosition(top);
                justAdded = true;
            }
            if (hiddenFragment != null) {
                Log.i(TAG, "Hiding fragment " + hiddenFragment.getTag());
                fragmentTransaction = fragmentTransaction.hide(hiddenFragment);
            }
            if (justAdded) {
                fragmentTransaction = fragmentTransaction.add(R.id.leftContainer, topFragment, Integer.toString(top));
            }
            Log.i(TAG, "showing fragment " + topFragment.getTag());
            fragmentTransaction
                    .show(topFragment)
                    .commit();
            // Run now so the fragment is attached before onFragmentShown and onShowUpdated are
            // called on it.
            fragmentManager.executePendingTransactions();
            if (topFragment instanceof CatalogMainActivity.ShownCallback) {
                ((CatalogMainActivity.ShownCallback) topFragment).onFragmentShown();
            }
            if (mShow != null) {
                if (topFragment instanceof CatalogMainActivity.showUpdatedCallback) {
                    ((CatalogMainActivity.showUpdatedCallback) topFragment).onShowUpdated(mShow);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rVal;
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            rVal = true;
        } else {
            rVal = super.onCreateOptionsMenu(menu);
        }
        return rVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loaderLoadedShow() {
        super.loaderLoadedShow();
        // New Show, update definitions
        MainMenuManager mainMenuManager = MainMenuManager.get();
        mainMenuManager.setShow(mShow);
        // Posted: the drawer update may replace fragments, which is not allowed inside the
        // loader's onLoadFinished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                doUpdateDrawer();
            }
        });
    }

    private void bgLoadApplication() {
        LoaderManager lm = getSupportLoaderManager();
        // restartLoader with id 0 replaces any earlier load, and each call uses new callbacks, so
        // updateDrawer starts out false for every attempt.
        lm.restartLoader(0, null, new ApplicationLoaderCallbacks());
    }

    private void doUpdateDrawer() {
        MainMenuManager mainMenuManager = MainMenuManager.get();
        mainMenuManager.setApplication(mApplication);
        mainMenuManager.initializeMenus();
        // No page descriptor is passed, unlike in updateIntentExtras, so no page is chosen from
        // intent extras here.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                null);
        // Make sure we don't need to update a fragment
        checkFragmentUpdate();
    }

    /**
     * Scans tags "0" to "24" and replaces each existing fragment whose class differs from the one
     * the current menu gives for that position; the new fragment keeps the same tag and is hidden
     * if the old one was hidden.
     */
    private void checkFragmentUpdate() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        for (int i = 0; i < 25; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(Integer.toString(i));
            Fragment updateFragment = MainMenuManager.get().getFragmentForPosition(i);
            if (fragment != null && updateFragment != null) {
                Class<?> fragmentClass = fragment.getClass();
                Class<?> updatedClass = updateFragment.getClass();
                if (fragmentClass == null || !fragmentClass.equals(updatedClass)) {
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction = fragmentTransaction.add(R.id.leftContainer, updateFragment, Integer.toString(i));
                    if (fragment.isHidden()) {
                        fragmentTransaction.hide(updateFragment);
                    }
                }
            }
        }
        // Committed only when some fragment was replaced.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    private class ApplicationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Application> {
        /**
         * Set only when this load delivers the first Application, so that case alone rebuilds the
         * drawer and reopens position 0.
         */
        boolean updateDrawer = false;

        @Override
        public Loader<Application> onCreateLoader(int id, Bundle args) {
            return new ApplicationLoader(LibsynApp.getContext());
        }

        @Override
        public void onLoadFinished(Loader<Application> loader, Application data) {
            if (data == null) {
                // A null result is retried after 5 s; once mRetryCount passes 10 it is reset to 0
                // and no further retry is scheduled, so the next bgLoadApplication call starts
                // counting again.
                mRetryCount++;
                if (mRetryCount > 10) {
                    mRetryCount = 0;
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bgLoadApplication();
                        }
                    }, 5000L);
                }
            } else {
                if (mApplication == null) {
                    if (data != null) {
                        updateDrawer = true;
                    }
                }
                mApplication = data;
                if (mApplication != null) {
                    if (mBackgroundImage != null) {
                        if (!Utils.empty(mApplication.getBgUrl())) {
                            mBackgroundImage.imageLoadUrl(MainActivity.this, mApplication.getBgUrl(), 0, 0, 0, 0);
                        }
                    }
                }
                if (mApplication != null) {
                    if (updateDrawer) {
                        Handler handler = new Handler();
                        // Delayed by 100 ms so the drawer rebuild and fragment changes run outside
                        // onLoadFinished.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doUpdateDrawer();
                                // Force a fresh fragment at position 0 built from the new menu;
                                // sub -1 matches no tag, so nothing is hidden.
                                onNavigationDrawerItemSelected(0, -1, true);
                                takeScreenshots();
                            }
                        }, 100);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Application> loader) {
        }
    }
}
