/*
 * Base class for detail pages of playable items. onCreate builds a PlaybackItem from the fragment
 * arguments. onCreateView wires a combined play and scrub button, 30-unit skip buttons and
 * previous/next buttons to the bound MediaPlayerService. Every control, service bind or service
 * update ends in updateDynamicWidgets, which redraws progress and icons. mScrubbing decides
 * whether progress comes from the item's saved position or from the service. Subclasses react
 * through the abstract scrub and playback hooks.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

public abstract class MediaItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "MediaItemDetailFragment";


    protected PlaybackItem mPlaybackItem;
    protected boolean mScrubbing;
    protected LibsynPlayButton mPlayButton;
    protected FadeAnimator mPlayButtonAnimator;
    protected ImageButton mBack30;
    protected ImageButton mForward30;
    protected ImageButton mMediaPrev;
    protected ImageButton mMediaNext;
    protected LibsynInfoButton mNotesButton;

    /**
     * Last service state applied to the play button. It starts at -1, and the first state read is
     * compared against that value.
     */
    int mPreviousState = -1;

    /**
     * Repoints the PlaybackItem at the item's current playback URI whenever a DB_UPDATE_COMPLETE
     * broadcast arrives. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPlaybackItem != null && mItem != null)
                mPlaybackItem.setUri(mItem.getPlaybackUri());
        }
    };

    public MediaItemDetailFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extrasBundle = getArguments();
        if (extrasBundle != null) {
            // The id is read as a Serializable and unboxed, so the argument must be stored as a
            // Long.
            long itemId = (Long) getArguments().getSerializable("tv.wizzard.podcastapp.list_element_id");
            ListDescriptor descriptor = getArguments().getParcelable("tv.wizzard.podcastapp.list_descriptor");

            // mItem and mShow come from the superclass. If either is null, no PlaybackItem is
            // built and mPlaybackItem keeps its null default. The audio flag is true only when the
            // file class is exactly "audio".
            if (mItem != null && mShow != null)
                mPlaybackItem = new PlaybackItem(1, mItem.getPlaybackUri(), itemId,
                        mItem.getFileClass().equals("audio"), mShow.getTitle(), mItem.getTitle(), mItem.getThumb(),
                        descriptor);
        } else
            mPlaybackItem = null;

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered on the application context with the app's private permission, so only senders
        // holding that permission can deliver the broadcast. onDestroy unregisters from the same
        // context.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter,
                "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is created on the main thread, so the fade-in runs there 500 ms after
        // resume. The animator is null when the layout has no play button.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayButtonAnimator != null)
                    mPlayButtonAnimator.fadeIn();
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mPlayButton = (LibsynPlayButton)v.findViewById(R.id.playImageButton);
        if (mPlayButton != null)
        {
            // Starts hidden; onResume fades it in after a delay and onPause fades it out.
            mPlayButton.setVisibility(View.INVISIBLE);
            mPlayButtonAnimator = new FadeAnimator(LibsynApp.getContext(), mPlayButton);
        }

        mBack30 = (ImageButton)v.findViewById(R.id.mediaBack30);
        mForward30 = (ImageButton)v.findViewById(R.id.mediaForward30);
        mMediaPrev = (ImageButton)v.findViewById(R.id.mediaPrev);
        mMediaNext = (ImageButton)v.findViewById(R.id.mediaNext);
        mNotesButton = (LibsynInfoButton) v.findViewById(R.id.notesButton);

        if (mPlayButton != null)
        {
            mPlayButton.setOnPlayButtonChangeListener(new LibsynPlayButton.OnPlayButtonChangeListener() {
                @Override
                public void onTouchDown(LibsynPlayButton buttonView) {
                    //Disable parent view pager scrolling
                    Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    // Swiping is turned off while a finger is on the button, so dragging the scrub
                    // ring does not page to another item. onTouchUp turns it back on.
                    if (parent instanceof ItemPagerActivity)
                        ((ItemPagerActivity) parent).setSwipeEnabled(false);
                }

                @Override
                public void onTouchUp(LibsynPlayButton buttonView) {
                    //enable parent view pager scrolling
                    Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    if (parent instanceof ItemPagerActivity)
                        ((ItemPagerActivity)parent).setSwipeEnabled(true);
                }

                @Override
                public void onProgressChanged(LibsynPlayButton buttonView, int progress, boolean fromUser) {
                    // The position is stored as the item's last-played value. This is the value
                    // getCurrentProgress returns while scrubbing, so the refresh below follows the
                    // drag.
                    if (mItem != null) mItem.setLastPlayed(progress);
                    updateDynamicWidgets();
                }

                @Override
                public void onStartTrackingTouch(LibsynPlayButton buttonView) {
                    mScrubbing = true;
                    onStartScrub();
                }

                @Override
                public void onStopTrackingTouch(LibsynPlayButton buttonView) {
                    mScrubbing = false;
                    onEndScrub();

                    // Seeks only once the drag ends, and only if this item is playing. Otherwise
                    // the new position stays in the button and is used as the start point on the
                    // next play click.
                    if (isPlaying())
                        mMediaPlayerService.seekTo(mPlayButton.getProgress());
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShow != null && mMediaPlayerService != null)
                    {
                        // The button toggles: it stops this item if it is playing, and otherwise
                        // plays it from the position shown on the button.
                        if (isPlaying())
                            mMediaPlayerService.stop();
                        else
                        {
                            playbackInitiated();
                            mMediaPlayerService.play(mPlaybackItem, mPlayButton.getProgress());
                        }

                        updateDynamicWidgets();
                    }
                }
            });
        }

        if (mBack30 != null)
        {
            mBack30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShow != null && mMediaPlayerService != null)
                    {
                        // Moves back 30 and clamps at zero, for example 20 becomes 0 and 100
                        // becomes 70.
                        int adjusted = getCurrentProgress();

                        adjusted = adjusted - 30;
                        adjusted = (adjusted < 0) ? 0 : adjusted;

                        // While mScrubbing is true, updateDynamicWidgets reads the item's
                        // last-played value instead of the live service position. The refresh
                        // therefore does not pull the service position back in before the seek
                        // below.
                        mScrubbing = true;
                        mPlayButton.setProgress(adjusted);
                        updateDynamicWidgets();
                        mScrubbing = false;

                        // Only a playing item is seeked; a stopped one just keeps the new position
                        // for its next play.
                        if (mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem))
                            mMediaPlayerService.seekTo(mPlayButton.getProgress());
                    }
                }
            });
        }

        if (mForward30 != null)
        {
            mForward30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShow != null && mMediaPlayerService != null)
                    {
                        int adjusted = getCurrentProgress();
                        // Moves forward 30 and clamps at the item's duration, for example 590 with
                        // a duration of 600 becomes 600.
                        int duration = getCurrentDuration();
                        adjusted = adjusted + 30;
                        adjusted = (adjusted > duration) ? duration : adjusted;

                        mScrubbing = true;
                        mPlayButton.setProgress(adjusted);
                        updateDynamicWidgets();
                        mScrubbing = false;

                        if (mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem))
                            mMediaPlayerService.seekTo(mPlayButton.getProgress());
                    }
                }
            });
        }

        if (mMediaPrev != null)
        {
            mMediaPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous and next only act while this item is playing, and they differ only
                    // in the first argument passed to doPlaythrough.
                    if (mMediaPlayerService != null && isPlaying())
                        mMediaPlayerService.doPlaythrough(false, false);
                }
            });
        }

        if (mMediaNext != null)
        {
            mMediaNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMediaPlayerService != null && isPlaying())
                        mMediaPlayerService.doPlaythrough(true, false);
                }
            });
        }

        // Fills the widgets once all views and listeners exist.
        updateDisplay();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPlayButtonAnimator != null)
            mPlayButtonAnimator.fadeOut();
    }

    protected boolean isPlaying() {
        // True only if the service is playing this fragment's own PlaybackItem, not just any item.
        return mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem);
    }

    protected boolean isPreparing() {
        return mMediaPlayerService != null && mMediaPlayerService.isPreparing(mPlaybackItem);
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Without both a show and a PlaybackItem, none of the controls are refreshed.
        if (mShow != null && mPlaybackItem != null)
        {
            int progress = getCurrentProgress();
            int duration = getCurrentDuration();

            if (mPlayButton != null)
            {
                mPlayButton.setMax(duration);
                mPlayButton.setProgress(progress);
            }

            if (mPlayButton != null && mMediaPlayerService != null)
            {
                // A show-level bonus has no item (mItem is null) and is never locked.
                if (mItem != null && mItem.locked())
                {
                    // A locked item shows the lock icon with the button disabled, and the state
                    // comparison below is skipped.
                    mPlayButton.setImageResource(R.drawable.ic_premium_lock);
                    mPlayButton.setEnabled(false);
                }
                else
                {
                    mPlayButton.setEnabled(true);

                    int currentState = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);

                    // Icon changes and the playbackStopped/playbackStarted hooks run once per
                    // state change, not on every progress refresh. A state not matched by the
                    // switch changes no icon but is still recorded.
                    if (currentState != mPreviousState)
                    {
                        switch (currentState)
                        {
                            case MediaPlayerService.STOPPED:
                                mPlayButton.setImageResource(R.drawable.ic_play);
                                mPlayButton.setScrubEnabled(false);
                                playbackStopped();
                                break;
                            case MediaPlayerService.PREPARING:
                            {
                                Drawable d = mPlayButton.getDrawable();
                                // The spinner is only swapped in if an animation is not already
                                // showing, so it is not restarted.
                                if (!(d instanceof AnimationDrawable)) {
                                    AnimationDrawable spinner = (AnimationDrawable) LibsynApp.getContext().getResources().getDrawable(R.drawable.spinner);
                                    mPlayButton.setImageDrawable(spinner);
                                    mPlayButton.setScrubEnabled(false);
                                    spinner.start();
                                }
                                break;
                            }
                            case MediaPlayerService.PLAYING:
                                mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                                mPlayButton.setScrubEnabled(true);
                                playbackStarted();
                                break;
                        }

                        mPreviousState = currentState;
                    }
                }
            }

            if (mMediaPrev != null)
            {
                // Previous/next are drawn black only while this item plays and gray otherwise,
                // matching the click handlers, which act only while playing.
                if (isPlaying())
                    mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
                else
                    mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }

            if (mMediaNext != null)
            {
                if (isPlaying())
                    mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
                else
                    mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }
        }
    }

    @Override
    protected void updateDisplay() {
        super.updateDisplay();

        if (mShow != null)
            updateDynamicWidgets();
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();

        updateDynamicWidgets();
    }

    @Override
    protected void serviceUpdated() {
        // Refreshes the widgets on each service update.
        updateDynamicWidgets();
    }

    /**
     * Duration always comes from the item, not from the service.
     */
    protected int getCurrentDuration() { return mItem.getDuration(); }

    protected int getCurrentProgress() {
        // Returns 0 with no item. The live service position is used only while this item plays and
        // no drag is in progress; otherwise the item's saved last-played value is returned.
        return (mItem == null) ?
                0 :
                (mScrubbing || mMediaPlayerService == null || !isPlaying()) ?
                    mItem.getLastPlayed() :
                    mMediaPlayerService.getProgress();
    }

    /**
     * onStartScrub and onEndScrub bracket a drag. playbackInitiated runs just before play is
     * requested. playbackStopped and playbackStarted run on state changes seen in
     * updateDynamicWidgets.
     */
    protected abstract void onStartScrub();
    protected abstract void onEndScrub();
    protected abstract void playbackInitiated();
    protected abstract void playbackStopped();
    protected abstract void playbackStarted();
}
