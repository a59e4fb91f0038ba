/*
 * Lets the user create or change a playlist and save it through PlaylistManager. onCreate loads
 * the playlist named by the id argument, or starts a fresh one stamped with the current time.
 * onCreateView copies its fields into the form and, in catalog mode, fills the show spinner from
 * My Shows while it records each row's dest id in mShowDestIds. The save button writes the form
 * back into mPlaylist, which only works because the spinner rows and mShowDestIds are built in the
 * same order. Both buttons finish the hosting activity, and only a save sets RESULT_OK.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Edits a playlist (id 0 = a new one): its name, the show it takes episodes from (in a catalog
 * app: one of My Shows, or all of them), and whether it holds only starred and/or only
 * downloaded episodes.
 */
public class PlaylistEditFragment extends LibsynFragment {
    private static final String TAG = "PlaylistEditFragment";
    /**
     * Key under which newInstance stores the playlist id; onCreate reads it back from the same
     * bundle.
     */
    private static final String ARG_PLAYLIST_ID = "tv.wizzard.android.playlist_id";

    /**
     * Built in onCreate and edited in place by the save button, which then hands it to
     * updatePlaylist.
     */
    private Playlist mPlaylist;
    // Dest ids behind the spinner rows; 0 = all My Shows.
    private ArrayList<Long> mShowDestIds = new ArrayList<Long>();

    /**
     * Create the fragment through this factory: onCreate calls getArguments().getLong, which needs
     * the bundle set here.
     */
    public static Fragment newInstance(long playlistId) {
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        PlaylistEditFragment fragment = new PlaylistEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Catalog mode is chosen when Utils.empty reports the app_dest_id resource empty; otherwise
     * that resource is parsed as the dest id of every new playlist.
     */
    private boolean isCatalog() {
        return Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An id of 0 or less, or an id with no stored playlist, falls through to a new playlist
        // below.
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        if (playlistId > 0) {
            mPlaylist = PlaylistManager.get().getPlaylist(playlistId);
        }
        if (mPlaylist == null) {
            mPlaylist = new Playlist();
            mPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
            if (!isCatalog()) {
                // Outside catalog mode the playlist is always tied to the app's one show, so the
                // spinner is hidden and the dest id is set here.
                mPlaylist.setDestId(Long.valueOf(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_playlist_edit, container, false);

        final EditText name = (EditText) v.findViewById(R.id.playlistName);
        final Spinner showSpinner = (Spinner) v.findViewById(R.id.playlistShow);
        final CheckBox starredOnly = (CheckBox) v.findViewById(R.id.playlistStarredOnly);
        final CheckBox downloadedOnly = (CheckBox) v.findViewById(R.id.playlistDownloadedOnly);

        name.setText(mPlaylist.getName());
        starredOnly.setChecked(mPlaylist.isIncludeStarredOnly());
        downloadedOnly.setChecked(mPlaylist.isIncludeDownloadedOnly());

        if (isCatalog()) {
            ArrayList<String> titles = new ArrayList<String>();
            // The field outlives the view, and onCreateView runs again when the view is rebuilt;
            // clearing keeps position n of mShowDestIds matched to row n of the new titles.
            mShowDestIds.clear();
            titles.add(getResources().getString(R.string.views_playlist_all_shows));
            // Row 0, all shows, maps to dest id 0.
            mShowDestIds.add(0L);

            ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
            // Rewinds to before the first row so the moveToNext loop visits every show, the first
            // one included.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Show show = cursor.getShow();
                titles.add(show.getTitle());
                mShowDestIds.add(show.getDestId());
            }
            // Closed as soon as the titles and ids are copied out, since nothing reads the cursor
            // later.
            cursor.close();

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            showSpinner.setAdapter(adapter);
            // Finds the row of the saved show. Example: My Shows with dest ids 42 and 77 give
            // mShowDestIds [0, 42, 77], so dest id 77 selects row 2; a show no longer in My Shows
            // gives -1 and row 0 is selected.
            int selected = mShowDestIds.indexOf(mPlaylist.getDestId());
            showSpinner.setSelection(selected < 0 ? 0 : selected);
        } else {
            // A one-show app has nothing to choose.
            v.findViewById(R.id.playlistShowLabel).setVisibility(View.GONE);
            showSpinner.setVisibility(View.GONE);
        }

        Button save = (Button) v.findViewById(R.id.playlistSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a name of only spaces is rejected and the screen stays open with an
                // error on the field.
                String title = name.getText().toString().trim();
                if (title.length() == 0) {
                    name.setError(getResources().getString(R.string.views_playlist_name_missing));
                    return;
                }
                mPlaylist.setName(title);
                if (isCatalog()) {
                    // The selected position indexes mShowDestIds directly, relying on the same
                    // order as the titles.
                    mPlaylist.setDestId(mShowDestIds.get(showSpinner.getSelectedItemPosition()));
                }
                mPlaylist.setIncludeStarredOnly(starredOnly.isChecked());
                mPlaylist.setIncludeDownloadedOnly(downloadedOnly.isChecked());
                PlaylistManager.get().updatePlaylist(mPlaylist);

                // Cancel finishes without a result, so only this path reports RESULT_OK to the
                // caller.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        Button cancel = (Button) v.findViewById(R.id.playlistCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        return v;
    }
}
