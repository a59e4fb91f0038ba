/*
 * Fullscreen video player for an item's bonus media. The factory puts the item id in the fragment
 * arguments, or returns null for id 0. After the superclass's onCreate, it swaps in a playback
 * item for the bonus URI when both the item and the show are set. Progress and duration come from
 * the player service only while it is playing and the user is not scrubbing; otherwise they come
 * from the play button's own values.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.Player.PlaybackItem;

/**
 * Fullscreen player for an episode's bonus video.
 */
public class BonusVideoFullscreenFragment extends VideoFullscreenFragment {

    /**
     * Null when itemId is 0.
     */
    public static BonusVideoFullscreenFragment newInstance(long itemId) {
        // Stays null for id 0, so callers have to check the result.
        BonusVideoFullscreenFragment fragment = null;
        if (itemId != 0) {
            Bundle args = new Bundle();
            args.putSerializable("tv.wizzard.podcastapp.list_element_id", itemId);
            fragment = new BonusVideoFullscreenFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same playback item as VideoBonusFragment builds, so a bonus already playing carries on.
        if (mItem != null && mShow != null) {
            // The playback title carries a "Bonus: " prefix, while updateStaticWidgets shows
            // "BONUS: " on screen.
            mPlaybackItem = new PlaybackItem(2, mItem.getBonusPlaybackUri(), mItem.getItemId(), false, mShow.getTitle(), "Bonus: " + mItem.getTitle(), null, null);
        }
    }

    @Override
    protected int getCurrentDuration() {
        // While scrubbing, the button holds the dragged position, which must not be overwritten
        // with the player's position.
        if (!mScrubbing && isPlaying()) {
            return mMediaPlayerService.getDuration();
        }
        // Gives 0 before the play button view exists.
        return (mPlayButton != null) ? mPlayButton.getMaxProgress() : 0;
    }

    @Override
    protected int getCurrentProgress() {
        if (!mScrubbing && isPlaying()) {
            return mMediaPlayerService.getProgress();
        }
        return (mPlayButton != null) ? mPlayButton.getProgress() : 0;
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
        // The superclass sets the title first; this then replaces it with the bonus label.
        if (mTitle != null && mItem != null) {
            mTitle.setText("BONUS: " + mItem.getTitle());
        }
    }
}
