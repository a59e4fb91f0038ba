/*
 * Shows the catalog screen for one show. It takes a destination id from a resource or from the
 * intent's list descriptor, loads that show with a loader, and passes each loaded show to
 * fragments tagged "0" to "19" and to the fragment in the right pane. A broadcast receiver is
 * registered in onCreate and unregistered in onDestroy; on each show update it reloads the show
 * and repeats the private-login check, which also runs on resume. Tablets in landscape host the
 * secondary content in the right pane; otherwise secondary content opens as its own activity.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ShowLoader;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class CatalogMainActivity extends LibsynActionBarActivity implements MainFragment.BackgroundUrlCallback, MainFragment.Callbacks
{
    /**
     * Bundle key that bgLoadShow uses to pass mDestId to onCreateLoader, which reads it back.
     */
    private static final String ARG_DEST_ID = "DEST_ID";

    /**
     * Set by onSectionAttached and read by restoreActionBar; a non-empty mTitleImage is shown
     * instead of this text.
     */
    private CharSequence mTitle;
    private String mTitleImage;
    protected LibsynImageView mBackgroundImage;
    /**
     * Starts as the copy ShowManager returns in initShow, which may be null, and is replaced by
     * each non-null loader result.
     */
    protected Show mShow;
    /**
     * Counts null loader results; it returns to 0 only after passing 10, which ends that run of
     * retries.
     */
    protected int mRetryCount = 0;
    /**
     * 0 means no show; only positive values start a load.
     */
    private long mDestId;
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.android.list_descriptor";
    /**
     * May be null when the layout has no rightContainer, so each use checks it first.
     */
    private FrameLayout mRightContainer;
    private final static String TAG = "CatalogMainActivity";

    /**
     * Fired for any show update; the premium login check runs every time, but the show reload
     * happens only when the broadcast destId is this screen's show (also when that show was not
     * stored yet, as after a first start offline), and -1 (no extra) never matches a positive id.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPrivatePremium();
            // A missing extra gives -1, which never equals a positive mDestId or the 0 meaning no
            // show.
            long destId = intent.getLongExtra("destId", -1);
            if (destId == mDestId)
            {
                Log.i(TAG, "show updated");
                bgLoadShow();
            }
        }
    };


    /**
     * Does nothing once mShow is set. The app_dest_id resource takes precedence over the intent: a
     * resource value of "42" gives mDestId 42 whatever descriptor the intent carries. A
     * non-numeric resource makes Integer.parseInt throw NumberFormatException.
     */
    protected void initShow()
    {
        if (mShow == null)
        {
            mDestId = 0;
            if (!Utils.empty(getResources().getString(R.string.app_dest_id)))
            {
                mDestId = Integer.parseInt(getResources().getString(R.string.app_dest_id));
            }
            else
            {
                ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
                if (listDescriptor != null)
                {
                    mDestId = listDescriptor.getDestId();
                }
            }
            if (mDestId > 0)
            {
                // The cached show lets onCreate pick a background at once; the loader then
                // refreshes it, and an uncached show counts as a first load in onLoadFinished.
                mShow = ShowManager.get().getShow(mDestId);
                bgLoadShow();
            }
        }
    }

    /*
     * Return the URL for the background image
     */
    @Override
    public String getBackgroundUrl()
    {
        // Returns null until a show is known, so LoginActivity may receive a null background URL.
        return (mShow != null ? mShow.getBgUrl() : null);
    }

    /**
     * The layout must contain backgroundImage, which onCreate uses without a null check;
     * rightContainer and sliding_layout are optional.
     */
    protected int getLayoutResId()
    {
        return R.layout.activity_catalog_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the fragments are built, so mShow and mDestId are already set when the
        // background is chosen below.
        initShow();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);

        if (listDescriptor != null)
        {
            // Tag "0" is one of the tags that onLoadFinished searches when it passes on a loaded
            // show.
            int i = 0;
            Fragment leftFragment = fragmentManager.findFragmentByTag(Integer.toString(i));
            // After recreation the restored list fragment is removed, and a new one is built from
            // the current intent's descriptor.
            if (leftFragment != null)
            {
                transaction.remove(leftFragment);
                leftFragment = null;
            }
            if (leftFragment == null)
            {
                leftFragment= ItemListMainFragment.newInstance(ItemListMainFragment.class, 0);
                // The descriptor is added to whatever arguments newInstance already set, not put
                // in place of them.
                Bundle args  = leftFragment.getArguments();
                if (args == null)
                {
                    args = new Bundle();
                }
                args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", listDescriptor);
                leftFragment.setArguments(args);
                transaction.add(R.id.leftContainer, leftFragment, Integer.toString(i));
            }
        }

        // The content view is set before the commit below, so both containers exist when the
        // transaction runs.
        setContentView(getLayoutResId());

        mRightContainer = (FrameLayout) findViewById(R.id.rightContainer);
        mBackgroundImage = (LibsynImageView)findViewById(R.id.backgroundImage);
        // Multiplying by grey darkens the image: each channel is scaled by 123/255, or about 0.48.
        mBackgroundImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        IntentFilter dbShowUpdatedIntentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        // Registered on the application context with the "tv.wizzard.podcastapp.PRIVATE"
        // permission, so only senders that hold it are delivered; onDestroy unregisters it from
        // the same context.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, dbShowUpdatedIntentFilter, "tv.wizzard.podcastapp.PRIVATE", null);

        // create the now playing fragment
        final NowPlayingFragment playingFragment;
        // Only the first create adds the player; after recreation the restored fragment is reused
        // and the new layout's slide listener is attached to it.
        Fragment playerFragment = fragmentManager.findFragmentById(R.id.nowPlayingContainerMain);
        // The cast assumes the fragment restored in that container is a NowPlayingFragment.
        playingFragment = (playerFragment == null) ? new NowPlayingFragment() : (NowPlayingFragment) playerFragment;
        if (playerFragment == null)
        {
            transaction.add(R.id.nowPlayingContainerMain, playingFragment);
        }
        final SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (slidingUpPanelLayout != null)
        {
            slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelExpanded(View panel) {
                    // Only the expanded event reaches the player; the other panel events are
                    // ignored.
                    playingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {

                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }
        // One commit adds the list fragment and the player together.
        transaction.commit();

        // The application's background is used when there is no show or the show has an empty
        // background URL.
        if (mShow != null && mBackgroundImage != null && !Utils.empty(mShow.getBgUrl()))
        {
            mBackgroundImage.imageLoadUrl(this, mShow.getBgUrl(), 0, 0, 0, 0);
        }
        else
        {
            Application application = ApplicationManager.get().getApplication();
            if (application != null)
            {
                mBackgroundImage.imageLoadUrl(this, application.getBgUrl(), 0, 0, 0, 0);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The custom action bar view replaces the standard title, and restoreActionBar later fills
        // in its text or image.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume also catches a logout that happened while this screen was in
        // the background.
        checkPrivatePremium();
    }

    private void checkPrivatePremium()
    {
        // Login is required only when all hold: is_private is "1", init_token is empty, the user
        // is not logged in, and the LoginActivityRunning preference is false, so no second login
        // screen starts while that flag is set.
        if ((getResources().getString(R.string.is_private).equals("1")) && Utils.empty(getResources().getString(R.string.init_token)) && !LoginFragment.isLoggedIn()
                && !Utils.readBooleanPreference("LoginActivityRunning"))
        {
            Intent mylibsynIntent = new Intent(this, LoginActivity.class);
            mylibsynIntent.putExtra("tv.wizzard.podcastapp.bg_url", getBackgroundUrl());
            // The id is sent as a string, for example "42".
            mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mDestId);
            startActivityForResult(mylibsynIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result other than RESULT_OK from a started
        // activity closes this screen.
        if (resultCode != RESULT_OK)
        {
            finish();
        }
    }

    @Override
    public void onSectionAttached(int number) {
        // Only stores the values; nothing changes on screen until restoreActionBar runs.
        mTitle = MainMenuManager.get().getTitleForPosition(number);
        mTitleImage = MainMenuManager.get().getMenuImageForPosition(number);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        View customView = actionBar.getCustomView();
        // With no custom view, only the title flag is set and the title text and image are left as
        // they are.
        if (customView != null)
        {
            TextView titleTextView = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_title);
            ImageView titleImageView = (ImageView)actionBar.getCustomView().findViewById(R.id.actionbar_image);
            if (Utils.empty(mTitleImage))
            {
                titleTextView.setText(mTitle);
                titleTextView.setVisibility(View.VISIBLE);
                titleImageView.setVisibility(View.GONE);
            }
            else
            {
                titleTextView.setVisibility(View.GONE);
                titleImageView.setVisibility(View.VISIBLE);
                // The image is scaled to fit within 500 by 500 pixels, keeping its aspect ratio.
                Picasso.with(LibsynApp.getContext())
                        .load(mTitleImage)
                        .resize(500,500).centerInside()
                        .into(titleImageView);
            }
        }
    }

    @Override
    public void onLayoutSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity)
    {
        final int screenOrientation = getResources().getConfiguration().orientation;
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        boolean landScape = false;

        // Two panes appear only on tablets in landscape; phones and tablets in portrait always
        // collapse the right pane.
        if ((isTablet) && (screenOrientation == Configuration.ORIENTATION_LANDSCAPE))
        {
            landScape = true;
        }
        if (landScape && mRightContainer != null)
        {
            if (secondaryFragment == null)
            {
                //Take up the whole screen.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            else
            {
                // With a secondary fragment the right pane takes its content's width, and the
                // window stops resizing for the keyboard.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        else
        {
            if (mRightContainer != null)
            {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(param);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * In two-pane mode whatever is in the right pane is removed first, so a null fragment class or
     * null extras simply empties it. In single-pane mode an activity starts only when
     * startActivity is true and both the activity class and the extras are non-null; otherwise
     * nothing happens.
     */
    @Override
    public void onSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity, Bundle extrasBundle, boolean startActivity, View transitionView)
    {
        final int screenOrientation = getResources().getConfiguration().orientation;
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        boolean landScape = false;

        if ((isTablet) && (screenOrientation == Configuration.ORIENTATION_LANDSCAPE))
        {
            landScape = true;
        }
        if (landScape)
        {
            //if we're dual pane, then build a fragment and attach it to our R.id.rightContainer
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment oldSecondary = fm.findFragmentById(R.id.rightContainer);
            if (oldSecondary != null)
            {
                ft.remove(oldSecondary);
            }

            if (secondaryFragment != null && extrasBundle != null)
            {
                try {
                    // The extras must hold a Long under this key; a missing value unboxes to a
                    // NullPointerException, the catch below logs it, and the pane stays empty.
                    long elementId = (Long) extrasBundle.getSerializable("tv.wizzard.podcastapp.list_element_id");
                    // getDeclaredMethod finds only a newInstance(long) declared on that class
                    // itself, not one it inherits; invoke with a null target works only if the
                    // method is static.
                    final Method method = secondaryFragment.getDeclaredMethod("newInstance", long.class);
                    final Fragment fragment = (Fragment) method.invoke(null, elementId);

                    //Copy the old arguments to the new fragment
                    Bundle oldBundle = fragment.getArguments();
                    // putAll overwrites, so arguments set by newInstance replace caller extras
                    // stored under the same keys.
                    extrasBundle.putAll(oldBundle);
                    fragment.setArguments(extrasBundle);
                    ft.add(R.id.rightContainer, fragment);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            // The commit runs even when nothing was added, so the old fragment is still removed.
            ft.commit();
        }
        else if (startActivity && secondaryActivity != null && extrasBundle != null)
        {
            Intent i = new Intent(this, secondaryActivity);
            i.putExtras(extrasBundle);
            if (transitionView != null)
            {
                // Shared-element transitions need API 21; older devices start the activity without
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this,
                            transitionView, transitionView.getTransitionName());
                    startActivity(i, options.toBundle());
                }
                else
                {
                    startActivity(i);
                }
            }
            else
            {
                startActivity(i);
            }
        }
    }

    /**
     * restartLoader discards any load in progress for the same id, so a retry or broadcast always
     * starts a fresh load. The loader id is the cast id, so values above the int range are
     * truncated.
     */
    private void bgLoadShow()
    {
        if (mDestId > 0)
        {
            Bundle args = new Bundle();
            LoaderManager lm = getSupportLoaderManager();
            args.putSerializable(ARG_DEST_ID, mDestId);
            lm.restartLoader((int) mDestId, args, new ShowLoaderCallbacks());
        }
    }

    private class ShowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Show>
    {
        @Override
        public Loader<Show> onCreateLoader(int id, Bundle args) {
            return new ShowLoader(LibsynApp.getContext(), args.getLong(ARG_DEST_ID));
        }

        @Override
        public void onLoadFinished(Loader<Show> loader, Show show) {
            boolean loaderShowFirstLoad = false;
            // Null results retry every 5 seconds: results 1 to 10 each schedule a retry, the 11th
            // resets the counter and stops, and a later broadcast then gets a fresh ten retries.
            if (show == null)
            {
                mRetryCount++;
                if (mRetryCount > 10)
                {
                    mRetryCount = 0;
                }
                else
                {
                    // The Handler is created in this callback, which runs on the main thread, so
                    // the retry runs there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bgLoadShow();
                        }
                    }, 5000);
                }
            }
            else
            {
                // This is a first load only when no cached show existed; because mShow is set
                // next, later loads never count as first.
                if ((mShow == null) && (show != null))
                {
                    loaderShowFirstLoad = true;
                }
                mShow = show;
                if ((mShow != null) && (mBackgroundImage != null) && !Utils.empty(mShow.getBgUrl()))
                {
                    mBackgroundImage.imageLoadUrl(CatalogMainActivity.this, mShow.getBgUrl(), 0, 0, 0, 0);
                }
                if (mShow != null)
                {
                    // Fragments tagged "0" to "19" are checked; missing tags give null, which
                    // fails the instanceof check.
                    for(int i = 0; i < 20; i++) {
                        Fragment leftFragment = getSupportFragmentManager().findFragmentByTag(Integer.toString(i));
                        if (leftFragment instanceof showUpdatedCallback) {
                            ((showUpdatedCallback)leftFragment).onShowUpdated(mShow);
                        }
                    }
                    Fragment rightFragment = getSupportFragmentManager().findFragmentById(R.id.rightContainer);
                    if (rightFragment instanceof showUpdatedCallback)
                    {
                        ((showUpdatedCallback)rightFragment).onShowUpdated(mShow);
                    }

                    if (loaderShowFirstLoad)
                    {
                        loaderLoadedShow();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Show> loader) {}

    }

    /**
     * Empty here; onLoadFinished calls it once, after the first show loaded when no cached copy
     * existed.
     */
    protected void loaderLoadedShow()
    {

    }

    /**
     * Fragments that implement this receive every non-null show the loader returns.
     */
    public interface showUpdatedCallback
    {
        public void onShowUpdated(Show show);
    }
    public interface ShownCallback
    {
        public void onFragmentShown();
    }

    public interface screenShot
    {
        public void doScreenshot();
    }

}
