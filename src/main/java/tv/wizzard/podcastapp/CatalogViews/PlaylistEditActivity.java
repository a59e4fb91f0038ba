/*
 * Hosts a PlaylistEditFragment for the playlist id in the extra; a missing extra reads as -1 and,
 * like any negative id, yields a null fragment.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class PlaylistEditActivity extends SingleFragmentActivity {
    public static final String EXTRA_PLAYLIST_ID =
            "tv.wizzard.android.playlist_id";

    @Override
    protected Fragment createFragment() {
        long playlistId = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, -1);
        if (playlistId >= 0) {
            return PlaylistEditFragment.newInstance(playlistId);
        }

        return null;
    }
}
