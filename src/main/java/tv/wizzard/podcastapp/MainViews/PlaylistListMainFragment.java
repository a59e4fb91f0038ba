/*
 * Lists the playlists read from the database, with a fixed header row that starts a new playlist.
 * PlaylistCursorLoader supplies the cursor and PlaylistCursorAdapter turns each row into a
 * Playlist, binding its name, episode count and an edit button. openElement records the tapped
 * playlist and opens its episodes in CatalogMainActivity. In onCreate the base class is asked to
 * reload on the playlist-updated broadcast, so the list can follow changes made in the editor.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The playlists. A tapped playlist opens its episodes in CatalogMainActivity; each row has an
 * edit button, and the first row creates a new playlist (PlaylistEditActivity, id 0).
 */
public class PlaylistListMainFragment extends ListMainFragment {

    public PlaylistListMainFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_simple_list_main;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        // openElement launches this class, and no secondary fragment is set, so a playlist's
        // episodes never open in a pane beside the list.
        secondaryActivityClass = CatalogMainActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadOnBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // mElemList is given as the parent only so the row gets list layout params; attachToRoot
        // is false because addHeaderView does the attaching.
        View newRow = inflater.inflate(R.layout.row_main_list, mElemList, false);
        ((TextView) newRow.findViewById(R.id.row_title)).setText(R.string.mainviews_new_playlist);
        newRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 instead of an existing playlist id.
                editPlaylist(0);
            }
        });
        mElemList.addHeaderView(newRow);
        return v;
    }

    /**
     * Both the header row (id 0) and each row's edit button come through here, so the editor gets
     * the id in the same extra either way.
     */
    private void editPlaylist(long playlistId) {
        Intent i = new Intent(getActivity(), PlaylistEditActivity.class);
        i.putExtra(PlaylistEditActivity.EXTRA_PLAYLIST_ID, playlistId);
        startActivity(i);
    }

    @Override
    protected Loader<Cursor> getCursorLoader() {
        return new PlaylistCursorLoader(getActivity());
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        return new PlaylistCursorAdapter(getActivity(), cursor);
    }

    /**
     * A playlist's episodes are a screen of their own, so they always open as an activity; a mere
     * selection (forceActivity false) opens nothing.
     */
    @Override
    protected void openElement(int position, View transitionView, boolean forceActivity) {
        // The selection is stored before the forceActivity check, so even a plain selection that
        // opens nothing is remembered.
        Playlist playlist = (Playlist) mAdapter.getObjectAtPosition(position);
        mListDescriptor.setLastSelectedLibsynId(playlist.getId());
        if (!forceActivity) {
            return;
        }
        ListDescriptor listDescriptor = playlist.determineListDescriptor();
        // Carries the drawer position saved in preferences into the opened screen; -1 when none
        // has been saved.
        listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position", -1));
        Intent i = new Intent(getActivity(), secondaryActivityClass);
        i.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
        startActivity(i);
    }

    /**
     * Static, so the loader keeps no reference to the fragment; the query runs each time the
     * loader loads.
     */
    private static class PlaylistCursorLoader extends SQLiteCursorLoader {
        PlaylistCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            return PodcastAppDatabaseHelper.get().queryPlaylists(false);
        }
    }

    /**
     * Not static, because bindRow calls the fragment's editPlaylist.
     */
    private class PlaylistCursorAdapter extends RowCursorAdapter {
        PlaylistCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        protected Object objectFromCursor(Cursor cursor) {
            // The cast holds only because PlaylistCursorLoader returns the result of
            // queryPlaylists.
            return ((PlaylistDatabase.PlaylistCursor) cursor).getPlaylist();
        }

        @Override
        protected void bindRow(View view, Object elem) {
            final Playlist playlist = (Playlist) elem;
            ((TextView) view.findViewById(R.id.row_title)).setText(playlist.getName());
            // Runs one query per bound row; the count is column 0 of the first result row, and an
            // empty result counts as 0 episodes.
            Cursor info = ItemManager.get().queryPlaylistInfo(playlist.getId());
            int count = info.moveToFirst() ? info.getInt(0) : 0;
            info.close();
            TextView detail = (TextView) view.findViewById(R.id.row_detail);
            // count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 1 picks the singular string and 3 picks the other form.
            detail.setText(view.getResources().getQuantityString(R.plurals.mainviews_episode_count, count, count));
            // Set on every bind because the detail text and action button belong to the shared row
            // layout.
            detail.setVisibility(View.VISIBLE);
            ImageButton edit = (ImageButton) view.findViewById(R.id.row_action);
            edit.setImageResource(android.R.drawable.ic_menu_edit);
            edit.setContentDescription(view.getResources().getString(R.string.mainviews_edit_playlist));
            edit.setVisibility(View.VISIBLE);
            // Rebound on every bind since rows are recycled; the final playlist captured here is
            // the one this row shows now.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPlaylist(playlist.getId());
                }
            });
        }
    }
}
