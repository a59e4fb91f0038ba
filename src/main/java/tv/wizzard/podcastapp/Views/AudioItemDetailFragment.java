/*
 * Specialises the media detail screen for audio. It picks a layout by host activity, clears the
 * video surface when playback begins, and leaves the other playback and scrub hooks empty. Its
 * notes button opens NotesActivity and passes the thumbnail's on-screen bounds, and onResume
 * unchecks that button again when the screen returns.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class AudioItemDetailFragment extends MediaItemDetailFragment {
    private static final String TAG = "AudioItemDetailFragment";
    @Override
    protected int getLayoutResId() {
        int resId;
        Activity activity = getActivity();
        // Inside CatalogMainActivity the regular layout is used; any other host gets the
        // single-fragment layout.
        if(activity instanceof CatalogMainActivity) {
            resId = R.layout.fragment_audio_item_detail;
        } else {
            resId = R.layout.fragment_audio_item_detail_singlefrag;
        }

        return resId;
    }

    @Override
    protected void playbackStarted() {
    }

    @Override
    protected void playbackStopped() {
    }

    @Override
    protected void playbackInitiated() {
        if(mMediaPlayerService != null) {
            // Audio has no picture, so the service's surface view is cleared before playback.
            mMediaPlayerService.setSurfaceView(null);
        }
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mNotesButton != null) {
            // Resets the toggle, which may still be checked after the notes screen closes.
            mNotesButton.setChecked(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(mNotesButton != null) {
            mNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the on-screen position and size of the thumbnail with the Intent
                    int[] screenLocation = new int[2];

                    // getLocationOnScreen fills [x, y] in screen pixels, status bar included.
                    mImageView.getLocationOnScreen(screenLocation);

                    Intent notesIntent = new Intent(getActivity(), NotesActivity.class);
                    notesIntent.putExtra("tv.wizzard.podcastapp.info_item_id", mItem.getItemId());
                    notesIntent.putExtra("tv.wizzard.podcastapp.floating_left", screenLocation[0]);
                    // Subtracting the status-bar height makes the top relative to the area below
                    // the status bar, e.g. y 300 with a 75-pixel bar gives 225.
                    notesIntent.putExtra("tv.wizzard.podcastapp.floating_top", screenLocation[1]-Utils.getStatusBarHeight());
                    notesIntent.putExtra("tv.wizzard.podcastapp.floating_width", mImageView.getWidth());
                    notesIntent.putExtra("tv.wizzard.podcastapp.floating_height", mImageView.getHeight());
                    // Fades out the play button before the notes screen fades in over the
                    // thumbnail.
                    mPlayButtonAnimator.fadeOut();
                    startActivity(notesIntent);
                    // Uses a fast fade-in for the notes screen and 0 for no exit animation here.
                    getActivity().overridePendingTransition(R.anim.fastfadein, 0);
                }
            });
        }

        return view;
    }


}
