/*
 * Shows the items of one list as swipeable detail pages, filled from a database cursor that a
 * loader queries using the list descriptor from the launching intent. onCreate sets up the pager,
 * reads the start position, starts loader 0 and registers three broadcast receivers.
 * onLoadFinished builds the adapter from the first cursor and swaps in later ones, then releases
 * the postponed enter transition. Database broadcasts restart the loader so the pages follow data
 * changes, and a playthrough broadcast moves to a neighbouring page that shows the played item.
 * The activity also hosts a now-playing panel, and may open car mode when the player service
 * connects after a rotation.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class ItemPagerActivity extends LibsynActionBarActivity
                               implements LoaderManager.LoaderCallbacks<Cursor>,
                                          MainFragment.BackgroundUrlCallback
{
    public static final String TAG = "ItemPagerActivity";

    private static final String PAGER_SAVE_ORIENTATION = "pager_save_orientation";
    private static final String PAGER_CURRENT_ITEM = "pager_current_item";

    private LibsynViewPager                 mViewPager;
    private ItemCursorPagerAdapter          mPagerAdapter;
    private ListDescriptor                  mListDescriptor;
    /**
     * Page to open once the first cursor arrives; -1 means none is pending, and onLoadFinished
     * resets it to -1 after applying it.
     */
    private int                             mInitialPosition = -1;
    /**
     * Orientation at creation, saved in the state bundle so the next instance can tell whether it
     * was rotated.
     */
    private int                             mOrientation;
    /**
     * True only when this instance was recreated in landscape from a portrait instance;
     * onServiceConnected reads it once and then clears it.
     */
    private boolean                         mRotatedLandscape;
    /**
     * Guards startPostponedEnterTransition so it runs only once, after the first load.
     */
    private boolean                         mTransitionsPostponed;

    /**
     * Restarting loader 0 re-runs the list query, and the new cursor reaches the adapter through
     * onLoadFinished.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    /**
     * Only the two pages next to the current one are checked, so a playthrough item further away
     * does not move the pager.
     */
    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPagerAdapter == null || mViewPager == null)
                return;

            // Move to an adjacent page if it shows the item being played through
            long itemId = intent.getLongExtra("playthroughItemId", 0);
            // For example, at position 3 the receiver tests page 2 first and then page 4.
            int position = mViewPager.getCurrentItem();

            if (position > 0) {
                // getItem builds a new fragment from the cursor row to read its item id; the pages
                // already on screen are not touched.
                ItemDetailFragment fragment = (ItemDetailFragment)mPagerAdapter.getItem(position - 1);
                if (fragment.getItemId() == itemId) {
                    mViewPager.setCurrentItem(position - 1, true);
                    return;
                }
            }

            // Keeps position + 1 inside the list; with 5 pages and position 4, no next page is
            // tested.
            if (position < mPagerAdapter.getCount()-1) {
                ItemDetailFragment fragment = (ItemDetailFragment)mPagerAdapter.getItem(position + 1);
                if (fragment.getItemId() == itemId) {
                    mViewPager.setCurrentItem(position + 1, true);
                }
            }
        }
    };

    /**
     * Maps each cursor row to a detail fragment by position, and reads the row count from the same
     * cursor.
     */
    private static class ItemCursorPagerAdapter extends FragmentStatePagerAdapter
    {
        private ItemDatabase.ItemCursor		mItemCursor;
        private final ListDescriptor		mListDescriptor;

        public ItemCursorPagerAdapter(FragmentManager fm, ItemDatabase.ItemCursor cursor, ListDescriptor descriptor) {
            super(fm);
            mItemCursor = cursor;
            mListDescriptor = descriptor;
        }

        /**
         * A different cursor is swapped in and the pager is told to rebuild; passing the cursor it
         * already holds does nothing.
         */
        public void refill(Cursor cursor) {
            if (mItemCursor != cursor) {
                mItemCursor = (ItemDatabase.ItemCursor)cursor;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            // With no cursor, getItem returns null and getCount returns 0, so the pager shows no
            // pages.
            if (mItemCursor == null)
                return fragment;
            // Moves the shared cursor, so the cursor's position changes whenever a page is built.
            mItemCursor.moveToPosition(pos);
            Item item = mItemCursor.getItem();
            fragment = ItemDetailFragment.newInstance(item.getItemId());
            // Adds the list descriptor to the arguments bundle that newInstance created, so each
            // page knows which list it belongs to.
            Bundle args = fragment.getArguments();
            args.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);

            return fragment;
        }

        @Override
        public int getCount() {
            return mItemCursor == null ? 0 : mItemCursor.getCount();
        }
    }

    /**
     * Runs the ItemManager query for the descriptor each time loader 0 starts or restarts.
     */
    private static class PagerCursorLoader extends SQLiteCursorLoader {
        private ListDescriptor mListDescriptor;

        public PagerCursorLoader(Context context, ListDescriptor listDescriptor) {
            super(context);
            mListDescriptor = listDescriptor;
        }

        @Override
        protected Cursor loadCursor() {
            return ItemManager.get().queryItems(mListDescriptor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRotatedLandscape = false;
        // The enter transition waits until the pager has a cursor; onLoadFinished releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
            mTransitionsPostponed = true;
        }

        setContentView(R.layout.activity_item_pager);

        mViewPager = (LibsynViewPager)findViewById(R.id.viewPager);
        // mPagerAdapter is still null at this point; the real adapter is attached in
        // onLoadFinished.
        mViewPager.setAdapter(mPagerAdapter);

        if (savedInstanceState != null)  {
            // Probably orientation change, restore state.
            mInitialPosition = savedInstanceState.getInt(PAGER_CURRENT_ITEM, 0);
        } else {
            // With no saved state, the launching intent must carry the list position as an
            // Integer, because the cast unboxes it.
            mInitialPosition = (Integer)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_position");
        }

        // Set ListDescriptor
        mListDescriptor = getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");

        // The same loader id 0 is used by the restart calls in the receivers and by destroyLoader
        // in onDestroy.
        getSupportLoaderManager().initLoader(0, null, this);

        IntentFilter dbUpdateCompleteFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered on the application context with a permission, so only senders holding that
        // permission reach the receiver; onDestroy unregisters all three.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, dbUpdateCompleteFilter, "tv.wizzard.podcastapp.PRIVATE", null);

        IntentFilter dbNewAddedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, dbNewAddedFilter, "tv.wizzard.podcastapp.PRIVATE", null);

        IntentFilter playthroughFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, playthroughFilter, "tv.wizzard.podcastapp.PRIVATE", null);

        // Add the NowPlayingFragment
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.nowPlayingContainerItemPager);
        // After recreation the fragment manager already holds the NowPlayingFragment, so it is not
        // added twice; the new layout's slide listener is attached to it.
        final NowPlayingFragment nowPlayingFragment = (fragment == null) ? new NowPlayingFragment() : (NowPlayingFragment) fragment;
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.nowPlayingContainerItemPager, nowPlayingFragment)
                    .commit();
        }

        // The layout may lack a sliding panel, and then no listener is attached; of the panel
        // events, only expansion is passed to the fragment.
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        if (layout != null) {
            layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelExpanded(View panel) {
                    nowPlayingFragment.expanded();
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

        // For example, if the saved state holds portrait and the current orientation is landscape,
        // mRotatedLandscape becomes true.
        mOrientation = getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            int savedOrientation = savedInstanceState.getInt(PAGER_SAVE_ORIENTATION, 0);
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE &&
                    savedOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mRotatedLandscape = true;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // mMediaPlayerService comes from the base activity and may be null until the service is
        // bound.
        if (mMediaPlayerService != null && mRotatedLandscape && mMediaPlayerService.isPlaying()) {
            // We may need to transition into car mode
            PlaybackItem item = mMediaPlayerService.getPlaybackItem();
            // Car mode starts only for audio playback that is tied to a list item, and it opens on
            // that item within the same list.
            if (item != null && item.isAudio() && item.getAssociatedItemId() != 0) {
                Intent intent = new Intent(this, CarModeActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("tv.wizzard.podcastapp.list_element_id", item.getAssociatedItemId());
                args.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
                intent.putExtras(args);

                startActivity(intent);
            }
        }
        // Cleared whether or not car mode started, so a later reconnect does not trigger it again.
        mRotatedLandscape = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page and the orientation are saved so that onCreate can restore the page and
        // detect a rotation.
        outState.putInt(PAGER_CURRENT_ITEM, mViewPager.getCurrentItem());
        outState.putInt(PAGER_SAVE_ORIENTATION, mOrientation);
    }

    @Override
    public void onDestroy() {
        // The loader is destroyed before the base class tears the activity down.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new PagerCursorLoader(this, mListDescriptor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The first cursor creates the adapter and applies any pending start page once; later
        // cursors only refill it.
        if (mPagerAdapter == null) {
            mPagerAdapter = new ItemCursorPagerAdapter(getSupportFragmentManager(), (ItemDatabase.ItemCursor)cursor, mListDescriptor);
            mViewPager.setAdapter(mPagerAdapter);
            if (mInitialPosition != -1) {
                mViewPager.setCurrentItem(mInitialPosition);
                mInitialPosition = -1;
            }
        } else {
            mPagerAdapter.refill(cursor);
        }

        Handler handler = new Handler();
        // Posted to the main thread's handler, so it runs after this callback returns rather than
        // inside it.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Start the postponed enter transition once the pager has been filled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mTransitionsPostponed) {
                        startPostponedEnterTransition();
                        mTransitionsPostponed = false;
                    }
                }
            }
        }, 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Detaches the adapter from the pager when the loader's cursor is no longer usable.
        mViewPager.setAdapter(null);
    }

    public void setSwipeEnabled(boolean enabled) {
        mViewPager.setEnabled(enabled);
    }

    @Override
    public String getBackgroundUrl() {
        return null;
    }
}
