/*
 * Car-mode screen for one episode. newInstance stores the item id. onCreate reads the list
 * descriptor from the activity's intent, and loadItem resolves the Item, Show and PlaybackItem.
 * The buttons drive the bound MediaPlayerService. serviceBound and serviceUpdated both call
 * updateDisplay, which loads the player's current episode when it differs, then refreshes the time
 * labels, the progress bar and the play button image. The lock toggle is reported to an activity
 * that implements CarModeToggleCallback.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;

/**
 * Car mode: large controls for the episode that is playing (it follows the player when it moves
 * on to another episode), and a lock that keeps car mode open when the device is turned back.
 */
public class CarModeFragment extends LibsynMediaFragment {
    private static final String TAG = "CarModeFragment";
    /**
     * The same argument key that BonusVideoFullscreenFragment uses for its item id.
     */
    private static final String ARG_ITEM_ID = "tv.wizzard.podcastapp.list_element_id";

    public interface CarModeToggleCallback {
        void carModeToggled(boolean locked);
    }

    private Item mItem;
    private Show mShow;
    /**
     * Null whenever the item or its show could not be loaded; every handler checks for that.
     */
    private PlaybackItem mPlaybackItem;
    private ListDescriptor mListDescriptor;

    private TextView mTitle, mShowTitle, mElapsed, mRemaining;
    private ProgressBar mProgress;
    private ImageButton mPlayButton, mBack30, mForward30, mPrev, mNext;

    public static CarModeFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, itemId);
        CarModeFragment fragment = new CarModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the intent has no descriptor; it is passed into every PlaybackItem this
        // fragment builds.
        mListDescriptor = getActivity().getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");
        loadItem(getArguments().getLong(ARG_ITEM_ID));
    }

    private void loadItem(long itemId) {
        mItem = ItemManager.get().getItem(itemId);
        // The show is found by the item's destination id, and it is left null when there is no
        // item.
        mShow = (mItem != null) ? ShowManager.get().getShow(mItem.getDestId()) : null;
        // Cleared first, so a failed lookup does not leave the previous episode's playback item
        // behind.
        mPlaybackItem = null;
        if (mItem != null && mShow != null) {
            // The audio flag is true only when the item's file class is exactly "audio".
            mPlaybackItem = new PlaybackItem(1, mItem.getPlaybackUri(), mItem.getItemId(),
                    mItem.getFileClass().equals("audio"), mShow.getTitle(), mItem.getTitle(), mItem.getThumb(), mListDescriptor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_car_mode, container, false);

        mTitle = (TextView) v.findViewById(R.id.carTitle);
        mShowTitle = (TextView) v.findViewById(R.id.carShowTitle);
        mElapsed = (TextView) v.findViewById(R.id.carElapsed);
        mRemaining = (TextView) v.findViewById(R.id.carRemaining);
        mProgress = (ProgressBar) v.findViewById(R.id.carProgress);
        mPlayButton = (ImageButton) v.findViewById(R.id.carPlayButton);
        mBack30 = (ImageButton) v.findViewById(R.id.carBack30);
        mForward30 = (ImageButton) v.findViewById(R.id.carForward30);
        mPrev = (ImageButton) v.findViewById(R.id.carPrev);
        mNext = (ImageButton) v.findViewById(R.id.carNext);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayerService != null && mPlaybackItem != null) {
                    // The button toggles: if this item is playing it stops, otherwise it starts.
                    if (mMediaPlayerService.isPlaying(mPlaybackItem)) {
                        mMediaPlayerService.stop();
                    } else {
                        // -1: start from the episode's stored position
                        mMediaPlayerService.play(mPlaybackItem, -1);
                    }
                    // Refreshes at once instead of waiting for the next service update.
                    updateDisplay();
                }
            }
        });

        mBack30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip(-30);
            }
        });

        mForward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip(30);
            }
        });

        // In the car only audio episodes are played through.
        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayerService != null) {
                    // Previous and next differ only in the first argument: false here, true for
                    // next.
                    mMediaPlayerService.doPlaythrough(false, true);
                }
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayerService != null) {
                    mMediaPlayerService.doPlaythrough(true, true);
                }
            }
        });

        ToggleButton lock = (ToggleButton) v.findViewById(R.id.carLock);
        lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the activity does not implement the callback, toggling changes nothing but
                // the button itself.
                if (getActivity() instanceof CarModeToggleCallback) {
                    ((CarModeToggleCallback) getActivity()).carModeToggled(isChecked);
                }
            }
        });

        // Fills in the titles from the item loaded in onCreate; the time fields wait until the
        // service is bound.
        updateStaticWidgets();
        return v;
    }

    /**
     * Seeks by the given seconds, within the episode; only while it is playing.
     */
    private void skip(int seconds) {
        // Also does nothing when the player is busy with a different item, so the skip buttons act
        // only on this episode.
        if (mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem)) {
            int position = mMediaPlayerService.getProgress() + seconds;
            int duration = mMediaPlayerService.getDuration();
            // Clamped to the episode: progress 1790 plus 30 with a duration of 1800 seeks to 1800,
            // and 10 minus 30 seeks to 0.
            if (position > duration) {
                position = duration;
            }
            if (position < 0) {
                position = 0;
            }
            mMediaPlayerService.seekTo(position);
        }
    }

    @Override
    protected void serviceBound() {
        // Binding and service updates both refresh the same way.
        updateDisplay();
    }

    @Override
    protected void serviceUpdated() {
        updateDisplay();
    }

    private void updateDisplay() {
        // The service is null until bound, and mTitle is null before onCreateView, so nothing can
        // be drawn yet.
        if (mMediaPlayerService == null || mTitle == null) {
            return;
        }

        // Follow the player when it has moved on to another episode.
        PlaybackItem playing = mMediaPlayerService.getPlaybackItem();
        // Items with an associated id of 0 or less have no episode to follow, so the current item
        // is kept.
        if (playing != null && playing.getAssociatedItemId() > 0) {
            if (mItem == null || playing.getAssociatedItemId() != mItem.getItemId()) {
                loadItem(playing.getAssociatedItemId());
                // The item is reloaded and the titles are rewritten only when the episode changes,
                // not on every update.
                updateStaticWidgets();
            }
            if (mItem != null) {
                // Uses the player's own PlaybackItem, so later state checks are made against what
                // it is playing. It stays null if the lookup failed.
                mPlaybackItem = playing;
            }
        }

        updateDynamicWidgets();
    }

    private void updateStaticWidgets() {
        if (mItem != null) {
            mTitle.setText(mItem.getTitle());
        }
        if (mShow != null) {
            mShowTitle.setText(mShow.getTitle());
        }
    }

    private void updateDynamicWidgets() {
        if (mItem == null) {
            return;
        }

        boolean playing = mMediaPlayerService.isPlaying(mPlaybackItem);
        // When not playing, the screen shows the stored last-played position and the stored
        // duration.
        int progress = playing ? mMediaPlayerService.getProgress() : mItem.getLastPlayed();
        int duration = playing ? mMediaPlayerService.getDuration() : mItem.getDuration();
        int remaining = duration - progress;
        // Clamped so a progress past the duration, such as 1810 of 1800, shows 0 remaining.
        if (remaining < 0) {
            remaining = 0;
        }

        // formatElapsedTime takes seconds, so 125 shows as "02:05".
        mElapsed.setText(DateUtils.formatElapsedTime(progress));
        mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        mProgress.setMax(duration);
        mProgress.setProgress(progress);

        // Any state not listed here leaves the button image as it is.
        switch (mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem)) {
            case MediaPlayerService.STOPPED:
                mPlayButton.setImageResource(R.drawable.ic_play);
                break;
            case MediaPlayerService.PREPARING:
                Drawable d = mPlayButton.getDrawable();
                // Only installed once, so the spinner is not restarted on every tick.
                if (!(d instanceof AnimationDrawable)) {
                    AnimationDrawable spinner = (AnimationDrawable) getResources().getDrawable(R.drawable.spinner);
                    mPlayButton.setImageDrawable(spinner);
                    spinner.start();
                }
                break;
            case MediaPlayerService.PLAYING:
                mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                break;
        }

        // The skip buttons are enabled only while playing, in line with skip()'s own check.
        mBack30.setEnabled(playing);
        mForward30.setEnabled(playing);
    }
}
