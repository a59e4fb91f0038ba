/*
 * Drives a now-playing screen that keeps its views in step with the media player service and sends
 * the user's controls back to it. While the fragment is started, a periodic handler calls
 * updateDisplay every 500 ms. Each call asks the service for its current playback item and reloads
 * the Item and Show only when the item id changes; that reload triggers updateStaticWidgets, and
 * each tick then runs updateDynamicWidgets for the times, seek bar, play icon and sleep label. The
 * seek handlers write positions into mItem through setLastPlayed, and mSeekBarTracking makes
 * getCurrentProgress read that stored value instead of the service's. A four-step tooltip tour
 * runs from the help button, and automatically the first time expanded() is called.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SleepTimerDialogFragment;
import tv.wizzard.podcastapp.Widgets.LibsynTourGuide;

/**
 * Every listener checks the inherited mMediaPlayerService for null because it may not be bound
 * yet; serviceBound() runs the first refresh once it is set.
 */
public class NowPlayingFragment extends LibsynMediaFragment {
    private TextView mElapsed = null;
    private TextView mRemaining = null;
    private TextView mNowPlayingTitle = null;
    private TextView mNowPlayingShow = null;
    /**
     * Refreshed from the service on every updateDisplay and passed to isPlaying and
     * getStateForPlaybackItem, so the controls show the state of this item rather than the player
     * in general.
     */
    private PlaybackItem mPlaybackItem;
    private SeekBar mSeekBar, mVolumeBar;
    private AudioManager mAudioManager;
    private PeriodicHandler mPeriodicHandler;
    /**
     * Cached row for the playing episode, reloaded only when the service reports a different id.
     * Its last-played value also holds the position shown while the user drags or skips.
     */
    private Item mItem = null;
    private Show mShow = null;

    private ImageButton mPlayButton, mBack30, mForward30, mNextButton, mPrevButton, mHelpButton;
    private ToggleButton mRepeatButton;
    private Button mSleepButton;
    /**
     * True while a finger is on the seek bar or during a skip. It makes getCurrentProgress return
     * the stored position, so the 500 ms tick does not snap the bar back to the service's older
     * position.
     */
    private boolean mSeekBarTracking;
    private static final String TAG = "NowPlayingFragment";

    private static final String DIALOG_SLEEP_TIMER = "sleep_timer";
    /**
     * Request code handed to the sleep dialog through setTargetFragment and matched in
     * onActivityResult.
     */
    private static final int REQUEST_TIME = 0;

    //
    // Tour Guide
    //

    private LibsynTourGuide mTourGuide;

    // End Tour Guide

    protected int getLayoutResId() {
        return R.layout.fragment_now_playing;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the container only supplies layout parameters.
        View rootView = inflater.inflate(
                getLayoutResId(), container, false);

        mElapsed = (TextView)rootView.findViewById(R.id.nowPlayingElapsed);
        mRemaining = (TextView)rootView.findViewById(R.id.nowPlayingRemaining);
        mSeekBar = (SeekBar)rootView.findViewById(R.id.nowPlayingSeekBar);
        mNowPlayingTitle = (TextView)rootView.findViewById(R.id.nowPlayingTitle);
        mNowPlayingShow = (TextView)rootView.findViewById(R.id.nowPlayingShow);
        mVolumeBar = (SeekBar)rootView.findViewById(R.id.nowPlayingVolumeBar);
        mPlayButton = (ImageButton)rootView.findViewById(R.id.nowPlayingPlayButton);
        mBack30 = (ImageButton)rootView.findViewById(R.id.nowPlayingBack30);
        mForward30 = (ImageButton)rootView.findViewById(R.id.nowPlayingForward30);
        mRepeatButton = (ToggleButton)rootView.findViewById(R.id.nowPlayingRepeatButton);
        mSleepButton = (Button)rootView.findViewById(R.id.nowPlayingSleepButton);
        mNextButton = (ImageButton)rootView.findViewById(R.id.nowPlayingNext);
        mPrevButton = (ImageButton)rootView.findViewById(R.id.nowPlayingPrev);
        mHelpButton = (ImageButton)rootView.findViewById(R.id.nowPlayingHelp);

        /*
         * Initialize our SeekBar for updating and interaction.
         */

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires when updateDynamicWidgets moves the bar in code, so the stored
                // last-played value follows playback as well as user drags. The refresh updates
                // the elapsed and remaining labels live during a drag.
                if (mItem != null) {
                    mItem.setLastPlayed(progress);
                    updateDynamicWidgets();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekBarTracking = true;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek goes to the service only on release, and only if this item is playing.
                // Otherwise the new position stays in mItem and becomes the start point when play
                // is pressed.
                mSeekBarTracking = false;
                if (mMediaPlayerService != null) {
                    if (mMediaPlayerService.isPlaying(mPlaybackItem)) {
                        mMediaPlayerService.seekTo(mSeekBar.getProgress());
                    }
                }
            }
        });

        /*
         * Get the media volume.
         */

        mAudioManager = (AudioManager) LibsynApp.getContext().getSystemService(Context
                .AUDIO_SERVICE);
        // Max and position come from the music stream; updateDisplay repeats this on every tick,
        // so volume changes made elsewhere appear on the bar.
        if(mVolumeBar != null) {
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVolumeBar.setMax(maxVolume);
                mVolumeBar.setProgress(curVolume);
                mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Without the fromUser check, the periodic setProgress in updateDisplay
                        // would write the volume back to AudioManager. Flags of 0 request no
                        // system volume UI.
                        if (fromUser) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    }
                });

        }

        /*
         * Set up our big play button.
         */

        if(mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles playback. Play starts from the seek bar's position, so a seek made
                    // while stopped takes effect here.
                    if(mItem != null && mMediaPlayerService != null) {
                        if(mMediaPlayerService.isPlaying(mPlaybackItem)) {
                            mMediaPlayerService.stop();
                        } else {
                            mMediaPlayerService.play(mPlaybackItem, mSeekBar.getProgress());
                        }
                        updateDynamicWidgets();
                    }
                }
            });
        }

        /*
         * Back 30 implementation.
         */

        mBack30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem != null && mMediaPlayerService != null) {
                    // Positions are seconds, matching DateUtils.formatElapsedTime; at 0:20,
                    // subtracting 30 gives -10, which is clamped to 0.
                    int seekPosition = getCurrentProgress();
                    seekPosition -= 30;
                    if(seekPosition < 0) {
                        seekPosition = 0;
                    }
                    // Setting the flag around the refresh makes getCurrentProgress return the new
                    // value rather than the service's current position. The bar then holds the new
                    // position, and that is what seekTo receives.
                    mSeekBarTracking = true;
                    mItem.setLastPlayed(seekPosition);
                    updateDynamicWidgets();
                    mSeekBarTracking = false;
                    if (mMediaPlayerService != null) {
                        if (mMediaPlayerService.isPlaying(mPlaybackItem)) {
                            mMediaPlayerService.seekTo(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });

        /*
         * Forward 30 implementation.
         */

        mForward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem != null && mMediaPlayerService != null) {
                    int seekPosition = getCurrentProgress();
                    // Clamped to the episode length; with a duration of 600 and a position of 590,
                    // the sum of 620 becomes 600.
                    int seekMax = mItem.getDuration();
                    seekPosition += 30;
                    if(seekPosition > seekMax) {
                        seekPosition = seekMax;
                    }
                    mSeekBarTracking = true;
                    mItem.setLastPlayed(seekPosition);
                    updateDynamicWidgets();
                    mSeekBarTracking = false;
                    if (mMediaPlayerService != null) {
                        if (mMediaPlayerService.isPlaying(mPlaybackItem)) {
                            mMediaPlayerService.seekTo(mSeekBar.getProgress());
                        }
                    }
                }
            }
        });


        /*
         * Setup our repeat button
         */

        if(mRepeatButton != null) {
            mRepeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only forwards the change; the button's starting state is copied from the
                    // service in serviceBound.
                    if(mMediaPlayerService != null) {
                        mMediaPlayerService.setRepeat(isChecked);
                    }

                }
            });
        }

        /*
         * Setup our Sleep button
         */

        if(mSleepButton != null) {
            mSleepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog opens with the service's current sleep setting, and its answer
                    // returns through onActivityResult with REQUEST_TIME.
                    FragmentManager fm = getActivity()
                            .getSupportFragmentManager();
                    if (mMediaPlayerService != null) {
                        SleepTimerDialogFragment dialog = SleepTimerDialogFragment
                                .newInstance(mMediaPlayerService
                                .getSleepSetting());
                        dialog.setTargetFragment(NowPlayingFragment.this, REQUEST_TIME);
                        dialog.show(fm, DIALOG_SLEEP_TIMER);
                    }
                }
            });
        }

        /*
         * Our next button.
         */

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaPlayerService != null) {
                    // Next and previous differ only in the first argument to doPlaythrough.
                    mMediaPlayerService.doPlaythrough(true, false);
                }
            }
        });

        /*
         * Our prev button
         */

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMediaPlayerService != null) {
                    mMediaPlayerService.doPlaythrough(false, false);
                }
            }
        });

        /*
         * Now Playing Help button
         */

        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doHelpGuide();
            }
        });

        /*
         * Now Playing Title Button
         */

        mNowPlayingTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the tour is active, so tapping the highlighted title
                // during the tour does not navigate away.
                if(mMediaPlayerService != null && mPlaybackItem != null
                        && (mTourGuide == null || !mTourGuide.tourGuideActive())) {
                    long itemId = mPlaybackItem.getAssociatedItemId();
                    ListDescriptor listDescriptor = mPlaybackItem.getListDescriptor();
                    RestoreViewManager restoreViewManager = RestoreViewManager.get();
                    // Rebuilds the screens leading to the playing episode from its list descriptor
                    // and item id; a null builder means nothing is launched.
                    TaskStackBuilder stackBuilder = restoreViewManager.buildBackStackFromList(listDescriptor, itemId);
                    if (stackBuilder != null) {
                        stackBuilder.startActivities();
                    }
                }
            }
        });

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        /* Set up our update callback */
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDisplay();

            }
        });
        // A new handler is made on each start and stopped in onStop, so polling runs only between
        // those two calls.
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            // Clearing the reference makes a repeated onStop skip the stop call.
            mPeriodicHandler = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Set the marquee of the title.

        mNowPlayingTitle.requestFocus();
        // A TextView marquee scrolls only while the view is selected, and updateStaticWidgets
        // repeats these two calls after each title change.
        mNowPlayingTitle.setSelected(true);

    }

    /*
     * Update any display elements that are subject to change while the fragment is being
     * displayed.
     */

    private void updateDisplay() {

        // Re-read on each tick so the bar follows volume changes made outside this screen.
        if(mVolumeBar != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeBar.setMax(maxVolume);
            mVolumeBar.setProgress(curVolume);
        }

        if (mMediaPlayerService != null) {
            mPlaybackItem = mMediaPlayerService.getPlaybackItem();
            if (mPlaybackItem != null) {
                long itemId = mPlaybackItem.getAssociatedItemId();
                // Reloads only when nothing is cached or the id changed, such as when the service
                // moves from item 17 to item 42.
                if (mItem == null || itemId != mItem.getItemId()) {
                    // With a non-positive id nothing is loaded. An item already cached stays on
                    // screen and its dynamic widgets keep updating.
                    if (itemId > 0) {
                        mItem = ItemManager.get().getItem(itemId);
                        if (mItem != null) {
                            mShow = ShowManager.get().getShow(mItem.getDestId());
                        }
                        updateStaticWidgets();
                    }
                    // updateDynamicWidgets dereferences mItem, so it is skipped while no item is
                    // known.
                    if (mItem == null) {
                        return;
                    }
                }
                updateDynamicWidgets();
            }
        }
    }

    /*
     * Get the current progress
     */

    private int getCurrentProgress() {
        // The live service position is used only when not tracking and when this item is playing;
        // otherwise the stored last-played value is returned. Callers check that mItem is non-null
        // first.
        int retVal;
        if(!mSeekBarTracking) {
            if(mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem)) {
                retVal = mMediaPlayerService.getProgress();
            } else {
                retVal = mItem.getLastPlayed();
            }
        } else {
            retVal = mItem.getLastPlayed();
        }
        return retVal;
    }

    /*
     * Update all the widgets that are constantly changing.
     */

    private void updateDynamicWidgets() {
        // Setup our "elapsed" text
        int progress = getCurrentProgress();
        // The remaining time is clamped at zero; a duration of 100 with progress at 105 shows 0:00
        // rather than a negative time.
        int duration = mItem.getDuration();
        int remaining = duration - progress;
        if(remaining < 0) {
            remaining = 0;
        }

        if(mElapsed != null) {
            mElapsed.setText(DateUtils.formatElapsedTime(progress));
        }
        if(mRemaining != null) {
            mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        }
        if(mSeekBar != null) {
            // The max is set before the progress, because the bar clamps progress to its current
            // max.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(progress);
        }
        if(mPlayButton != null && mMediaPlayerService != null) {

            // States other than the three handled leave the icon unchanged.
            switch (mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem)) {
                case MediaPlayerService.STOPPED:
                    mPlayButton.setImageResource(R.drawable.ic_play);
                    break;
                case MediaPlayerService.PREPARING:
                    Drawable d = mPlayButton.getDrawable();
                    // The spinner is installed only if one is not already showing, so the 500 ms
                    // ticks do not restart its animation.
                    if(!(d instanceof AnimationDrawable)) {
                    AnimationDrawable frameAnimation =
                            (AnimationDrawable) getResources().getDrawable(R.drawable.spinner);
                        mPlayButton.setImageDrawable(frameAnimation);
                        frameAnimation.start();
                    }
                    break;
                case MediaPlayerService.PLAYING:
                    mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                    break;

            }
        }
        /*
         * Sleep button
         */
        if(mSleepButton != null && mMediaPlayerService != null) {
            // A value of -1 means no timer is running, and the button shows its plain title.
            int secondsRemaining = mMediaPlayerService.getSleepSecondsRemaining();
            if (secondsRemaining == -1) {
                mSleepButton.setText(getResources().getString(R.string.sleep_title));
            } else {
                mSleepButton.setText(DateUtils.formatElapsedTime(secondsRemaining));
            }
        }
    }

    /*
     * Update all static widgets.
     */

    private void updateStaticWidgets() {
        if(mItem != null && mShow != null) {
            if (mNowPlayingTitle != null) {
                String title;
                ListDescriptor listDescriptor = mPlaybackItem.getListDescriptor();
                // List types from 1000 upward refer to playlists
                if(listDescriptor != null && listDescriptor.getType() >= ListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET) {
                    // The playlist id is the list type minus the offset.
                    Playlist playlist = PlaylistManager.get().getPlaylist(listDescriptor.getType() - ListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET);
                    String playlistName = "";
                    // The prefix is added only when the playlist exists and has a non-empty name;
                    // otherwise just the episode title shows.
                    if(playlist != null && !Utils.empty(playlist.getName())) {
                        playlistName = "Playlist " + playlist.getName() + ": ";
                    }
                    title = playlistName + mItem.getTitle();
                    mNowPlayingTitle.setText(title);
                } else {
                    mNowPlayingTitle.setText(mItem.getTitle());
                }

                /* Set up our marquee. */
                mNowPlayingTitle.requestFocus();
                mNowPlayingTitle.setSelected(true);
            }
            if (mNowPlayingShow != null) {
                mNowPlayingShow.setText(mShow.getTitle());
            }
        }
    }

    /*
     * Called once the media player service is bound
     */
    @Override
    protected void serviceBound() {
        // Refreshes at once instead of waiting for the next tick. setChecked fires the repeat
        // listener, which writes the same value back to the service.
        updateDisplay();
        if(mMediaPlayerService != null && mRepeatButton != null) {
            Log.d(TAG, "Repeat Button is here");
            mRepeatButton.setChecked(mMediaPlayerService.getRepeatOn());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog leaves the sleep setting unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TIME) {
            // A missing extra reads as 0.
            int setting = data.getIntExtra(SleepTimerDialogFragment.EXTRA_SLEEP_TIME, 0);
            if (mMediaPlayerService != null) {
                mMediaPlayerService.setSleepSetting(setting);
            }
        }
    }

    /*
     * Send in an expansion event
     */

    public void expanded() {
        // The flag is saved before the tour starts, so it plays automatically only on the first
        // expansion; the help button can replay it at any time.
        if(!Utils.readBooleanPreference("LibsynNowPlayingGuidePresented")) {
            Utils.saveBooleanPreference(true, "LibsynNowPlayingGuidePresented");
            doHelpGuide();
        }
    }

    private void doHelpGuide() {
        // playLater only prepares each step, and the order in the sequence's add call sets the
        // order on screen.
        TourGuide guide1 = TourGuide.init(getActivity()).setToolTip(new ToolTip()
                .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                .setTitle("Episode Title").setDescription("Click the Episode Title at any time\nto return to the playing episode")
                .setGravity(Gravity.TOP)).playLater(mNowPlayingTitle);

        TourGuide guide2 = TourGuide.init(getActivity()).setToolTip(new ToolTip()
                .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                .setTitle("Volume Slider").setDescription("Adjust volume here")
                .setGravity(Gravity.TOP)).playLater(mVolumeBar);

        TourGuide guide3 = TourGuide.init(getActivity()).setToolTip(new ToolTip()
                .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                .setTitle("Repeat Button").setDescription("Toggle repeat on or off here")
                .setGravity(Gravity.TOP)).playLater(mRepeatButton);

        TourGuide guide4 = TourGuide.init(getActivity()).setToolTip(new ToolTip()
                .setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
                .setTitle("Sleep Button").setDescription("Enable the Sleep Timer here")
                .setGravity(Gravity.TOP)).playLater(mSleepButton);


        // Fades run for 600 ms, and setFillAfter keeps the final alpha after each one ends.
        AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(600);
        enterAnimation.setFillAfter(true);

        AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
        exitAnimation.setDuration(600);
        exitAnimation.setFillAfter(true);

        // Tapping the overlay advances to the next step, and every step shares this rectangular
        // dimmed overlay and a default pointer.
        Sequence sequence = new Sequence.SequenceBuilder()
                .add(guide1, guide2, guide3, guide4)
                .setDefaultOverlay(new Overlay()
                        .setStyle(Overlay.Style.Rectangle)
                        .setEnterAnimation(enterAnimation)
                        .setExitAnimation(exitAnimation)
                        .setBackgroundColor(Color.parseColor("#AA000000")))
                .setDefaultPointer(new Pointer())
                .setContinueMethod(Sequence.ContinueMethod.Overlay)
                .build();

        // Kept so the title's click handler can check tourGuideActive and ignore taps while the
        // tour is showing.
        mTourGuide = (LibsynTourGuide)(LibsynTourGuide.init(getActivity()).playInSequence(sequence));
    }
}
