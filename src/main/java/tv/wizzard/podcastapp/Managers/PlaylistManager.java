package tv.wizzard.podcastapp.Managers;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * Lazily created singleton for playlists. Every change rebuilds the affected playlists' episode
 * order and sends DB_PLAYLIST_UPDATED.
 */
public class PlaylistManager {

    private static PlaylistManager sPlaylistManager;

    public static PlaylistManager get() {
        if (sPlaylistManager == null) {
            sPlaylistManager = new PlaylistManager();
        }
        return sPlaylistManager;
    }

    private PlaylistManager() {
    }

    /**
     * Returns null when no playlist has this id.
     */
    public Playlist getPlaylist(long id) {
        Playlist playlist = null;
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(id);
        // On an empty result moveToFirst leaves the cursor after the last row, so the check below
        // returns null.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            playlist = cursor.getPlaylist();
        }
        cursor.close();
        return playlist;
    }

    /**
     * Inserts (id 0, listed after the others) or updates the playlist, then rebuilds its episode
     * order.
     */
    public long updatePlaylist(Playlist playlist) {
        // Id 0 marks a playlist not yet stored. It is placed after the others: with a highest
        // order of 3, it gets 4. Existing playlists keep their order.
        if (playlist.getId() == 0) {
            playlist.setDisplayOrder(PodcastAppDatabaseHelper.get().queryMaxPlaylistOrder() + 1);
        }
        long id = PodcastAppDatabaseHelper.get().updatePlaylist(playlist);
        // The episode order is rebuilt after the save, and the broadcast goes last, so listeners
        // see the rebuilt order.
        PodcastAppDatabaseHelper.get().determinePlaylist(playlist);
        sendPlaylistUpdated();
        return id;
    }

    /**
     * Rebuilds the playlists limited to starred episodes (starred true) or to downloaded episodes
     * (starred false), after an episode's favorite or download state changed.
     */
    void refreshPlaylists(boolean starred) {
        // Matching playlists are collected and the cursor is closed before any rebuild.
        // determinePlaylist then never runs while this query cursor is open.
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylists(true);
        // moveToNext then starts at the first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Playlist playlist = cursor.getPlaylist();
            if (starred ? playlist.isIncludeStarredOnly() : playlist.isIncludeDownloadedOnly()) {
                playlists.add(playlist);
            }
        }
        cursor.close();

        for (Playlist playlist : playlists) {
            PodcastAppDatabaseHelper.get().determinePlaylist(playlist);
        }
        // No broadcast when no playlist uses the changed filter.
        if (!playlists.isEmpty()) {
            sendPlaylistUpdated();
        }
    }

    private void sendPlaylistUpdated() {
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
    }
}
