/*
 * Plays the episode's bonus video inside the video detail fragment, changing only a few things. It
 * uses its own layout and, after super.onCreate, builds a playback item from the item's bonus URI.
 * It wires the fullscreen button to BonusVideoFullscreenActivity, and it reads duration and
 * progress from the play button unless the player is playing and the user is not scrubbing. If
 * mItem or mShow is still null after super.onCreate, no bonus playback item is built here.
 */
package tv.wizzard.podcastapp.Views;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;

/**
 * Bonus tab playing the episode's bonus video; its fullscreen button opens the bonus in
 * BonusVideoFullscreenActivity.
 */
public class VideoBonusFragment extends VideoItemDetailFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_bonus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Type 2 is a bonus: the bonus video of the episode, no list to play through.
        if (mItem != null && mShow != null) {
            // The player's title is prefixed "Bonus: ", while the on-screen title in
            // updateStaticWidgets uses "BONUS: ".
            mPlaybackItem = new PlaybackItem(2, mItem.getBonusPlaybackUri(), mItem.getItemId(), false, mShow.getTitle(), "Bonus: " + mItem.getTitle(), null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // A layout without a fullscreen button leaves mFullscreen null, and then no listener is
        // set.
        if (mFullscreen != null) {
            mFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the launch, so the flag is already true when starting the
                    // activity pauses this fragment.
                    mFullscreenTransition = true;
                    Intent i = new Intent(getActivity(), BonusVideoFullscreenActivity.class);
                    // Only the item id is passed; the fullscreen activity gets the item from it.
                    i.putExtra("tv.wizzard.podcastapp.list_element_id", mItem.getItemId());
                    // From Lollipop on, the video surface is shared as a scene-transition element
                    // under its transition name; older versions get a plain start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), mSurfaceView, mSurfaceView.getTransitionName());
                        getActivity().startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                }
            });
        }

        return v;
    }

    // The episode's stored position belongs to the main video, so the bonus position lives in the
    // play button while it is not playing.
    @Override
    protected int getCurrentDuration() {
        // A drag on the ring wins over the player's live values. For example, while scrubbing
        // during playback this returns the play button's max, not the service's duration.
        if (!mScrubbing && isPlaying()) {
            return mMediaPlayerService.getDuration();
        }
        // Without a play button the duration is 0.
        return (mPlayButton != null) ? mPlayButton.getMaxProgress() : 0;
    }

    @Override
    protected int getCurrentProgress() {
        if (!mScrubbing && isPlaying()) {
            return mMediaPlayerService.getProgress();
        }
        // Same rule as getCurrentDuration: the play button's value unless playing and not
        // scrubbing, and 0 without a button.
        return (mPlayButton != null) ? mPlayButton.getProgress() : 0;
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
        if (mTitle != null && mItem != null) {
            mTitle.setText("BONUS: " + mItem.getTitle());
        }
    }
}
