/*
 * Plays a bonus audio track for an item, or for a whole show when no item is set, and shows
 * elapsed and remaining time plus a seek bar. onCreate builds the PlaybackItem. onStart starts a
 * 500 ms periodic refresh that calls updateDynamicWidgets, and onStop ends it. While the user
 * drags the seek bar, mScrubbing is set, and the progress and duration getters read the play
 * button instead of the player service. The bar value is copied into the play button on every
 * change, so the time labels follow the thumb, and the player seeks only when the drag ends.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class AudioBonusFragment extends AudioItemDetailFragment {
    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mSeekBar;

    private PeriodicHandler mPeriodicHandler;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_audio_bonus;
    }

    /**
     * Stores a fixed element id of 0 and the given show id; the show id is what onCreate falls
     * back to for a show-level bonus.
     */
    public static AudioBonusFragment newInstance(long showId) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);
        args.putSerializable("tv.wizzard.podcastapp.list_show_id", showId);

        AudioBonusFragment fragment = new AudioBonusFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });
        // Refreshes every 500 ms, only between onStart and onStop.
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            // Nulling lets the next onStart create a fresh handler, and the null check guards an
            // onStop that has no handler.
            mPeriodicHandler = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops playback, so bonus audio does not keep playing in the
        // background.
        if(mShow != null && mMediaPlayerService != null && isPlaying()) {
            mMediaPlayerService.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(mItem != null && mShow != null) {
            // With both an item and a show, plays the item's bonus URI under the item id, and the
            // title gets a "Bonus: " prefix.
            mPlaybackItem = new PlaybackItem(2, mItem.getBonusPlaybackUri(), mItem.getItemId(), true, mShow.getTitle(), "Bonus: " + mItem.getTitle(), null, null);
        } else if(mShow != null) {
            // With only a show, plays the show's bonus URL with item id 0. If neither is set,
            // mPlaybackItem keeps whatever value it already had.
            mPlaybackItem = new PlaybackItem(2, Uri.parse(mShow.getBonusUrl()), 0, true, mShow.getTitle(), "Show Bonus", null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mElapsed = (TextView)view.findViewById(R.id.bonusElapsed);
        mRemaining = (TextView)view.findViewById(R.id.bonusRemaining);
        mSeekBar = (SeekBar)view.findViewById(R.id.bonusSeekBar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the bar into the play button, because getCurrentProgress reads the
                // button while scrubbing.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;
                // Seeks only when the service is playing this bonus item. A drag while stopped
                // changes only the button's stored progress.
                if(mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress());
                }
            }
        });

        // The seek bar shows position here, so the play button does not draw its own progress.
        mPlayButton.disableProgressDrawing();

        return view;
    }

    @Override
    protected int getCurrentDuration() {
        int duration = 0;

        // While scrubbing or not playing, the button's max progress stands in for the duration.
        if(!mScrubbing && isPlaying()) {
            duration = mMediaPlayerService.getDuration();
        } else {
            if(mPlayButton != null) {
                duration = mPlayButton.getMaxProgress();
            }
        }

        return duration;
    }

    @Override
    protected int getCurrentProgress() {
        int progress = 0;

        if(!mScrubbing && isPlaying()) {
            progress = mMediaPlayerService.getProgress();
        } else {
            if(mPlayButton != null) {
                progress = mPlayButton.getProgress();
            }
        }

        return progress;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

       if(mMediaPlayerService != null) {
            int progress = getCurrentProgress();
            int duration = getCurrentDuration();
            // Clamped at 0 for the case where progress passes duration, e.g. duration 300 and
            // progress 310 give -10, which becomes 0.
            int remaining = duration - progress;

           if(remaining < 0) {
               remaining = 0;
           }

           if(mElapsed != null) {
               // formatElapsedTime reads its argument as seconds, e.g. 125 shows as "02:05".
               mElapsed.setText(DateUtils.formatElapsedTime(progress));
           }

           if(mRemaining != null) {
               mRemaining.setText(DateUtils.formatElapsedTime(remaining));
           }

           if(mSeekBar != null) {
               // The max is set before the progress, so the bar's progress is not held to the old
               // max.
               mSeekBar.setMax(duration);
               mSeekBar.setProgress(progress);
           }
        }
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();

        if(mTitle != null) {
            if(mItem != null) {
                // An item bonus shows "BONUS: " plus the item title; with no item, a show bonus
                // shows the show title plus " Bonus".
                mTitle.setText("BONUS: " + mItem.getTitle());
            } else {
                if(mShow != null) {
                    mTitle.setText(mShow.getTitle() + " Bonus");
                }
            }
        }
    }
}
