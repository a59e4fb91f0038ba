/*
 * Turns the inline video detail screen into a fullscreen player. A tap on the video surface fades
 * in an overlay with elapsed and remaining times, a seek bar and a restore button. Each dynamic
 * refresh fades the overlay out again once playback has run more than 5 seconds past the last tap.
 * Creation sets the fullscreen-transition flag, so the base onPause that follows detaches the
 * surface but does not stop playback. A receiver registered in onCreate and removed in onDestroy
 * closes the activity when a playthrough broadcast names a different item.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;

public class VideoFullscreenFragment extends VideoItemDetailFragment {
    private LinearLayout mVideoOverlay;

    private FadeAnimator mOverlayAnimator;
    /**
     * Time in ms of the last surface tap or view creation; it shadows the base class's private
     * field of the same name, so it drives only this class's 5 s overlay timeout.
     */
    private long mTouchTime;
    private ImageButton mRestoreButton;
    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mSeekBar;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_fullscreen_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the first onPause after creation keep playback running, for example when the
        // restore button returns to the inline view; the base onPause clears the flag afterwards.
        mFullscreenTransition = true;

        IntentFilter mediaStateFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        // Sent with a permission argument, so only broadcasters holding that permission reach the
        // receiver; onDestroy must unregister it from the same application context.
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, mediaStateFilter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            long itemId = intent.getLongExtra("playthroughItemId", 0);
            // A playthrough of another item means this screen no longer shows what is playing; a
            // broadcast without the extra reads as 0, which never matches, because newInstance
            // refuses id 0.
            if(mItem.getItemId()!= itemId) {
                // On Lollipop and later, finishing reverses the shared-element transition; earlier
                // versions just finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mVideoOverlay = (LinearLayout) view.findViewById(R.id.video_overlay);
        mOverlayAnimator = new FadeAnimator(getActivity(), mVideoOverlay);

        // With the base animator nulled, the base class's fade calls are skipped and the play
        // button stays visible, while the seek bar takes over progress display.
        mPlayButtonAnimator = null;
        mPlayButton.disableProgressDrawing();
        mPlayButton.setVisibility(View.VISIBLE);
        mOverlayAnimator.fadeOut();
        // Replaces the click listener that the base onCreateView set, so a tap shows this overlay
        // instead of the inline play and fullscreen buttons.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlayAnimator.fadeIn();
                mTouchTime = System.currentTimeMillis();
            }
        });


        mRestoreButton = (ImageButton) view.findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else{
                    getActivity().finish();
                }
            }
        });

        mElapsed = (TextView) view.findViewById(R.id.fullscreenElapsed);
        mRemaining = (TextView) view.findViewById(R.id.fullscreenRemaining);
        mSeekBar = (SeekBar) view.findViewById(R.id.fullscreenSeekBar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from updateDynamicWidgets also land here, so both
                // user drags and refreshes keep the play button's progress in step.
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
                // The seek is applied only on release and only while this item plays; on a paused
                // item the bar just moves, and the next refresh resets it to the current progress.
                if(mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress());
                }
            }
        });
        mTouchTime = System.currentTimeMillis();
        return view;
    }


    public static VideoFullscreenFragment newInstance(long elemId) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", elemId);
        VideoFullscreenFragment fragment;
        // The activity passes 0 when no id was supplied, and that yields null instead of a
        // fragment.
        if(elemId == 0)
            fragment = null;
        else {
            fragment = new VideoFullscreenFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
        // Auto-hide applies only during playback: with a tap at time t, a refresh at t+5001 ms
        // fades the overlay out, while a paused video keeps it shown.
        if(isPlaying() && (System.currentTimeMillis() - mTouchTime) > 5000) {
            mOverlayAnimator.fadeOut();
        }
        int progress = getCurrentProgress();
        int duration = getCurrentDuration();
        int remaining = duration - progress;
        // Clamped so that a progress past the duration shows zero remaining instead of a negative
        // time; for example, progress 130 with duration 125 gives 0.
        remaining = remaining < 0 ? 0 : remaining;
        // Null checks cover refreshes that arrive before onCreateView has found these views.
        if(mElapsed != null)
            mElapsed.setText(DateUtils.formatElapsedTime(progress));
        if(mRemaining != null)
            mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        if(mSeekBar != null) {
            // The max is set before the progress, so a ProgressBar does not clamp the new progress
            // to the old max.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(progress);
        }
    }
}
