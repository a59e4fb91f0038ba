/*
 * Maps Playlist objects to rows of the playlist table in SQLite. create builds the table from the
 * column list through SqlHelper, and migrateToVersion does the same when an upgrade reaches
 * version 10. checkStandaloneUpgrade hides the unnamed built-in rule playlists. updatePlaylist
 * writes a playlist by row id and falls back to an insert. Every query returns a PlaylistCursor
 * whose getPlaylist turns the current row back into a Playlist, so callers move the cursor before
 * reading and close it afterwards.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabase {

    /**
     * Names without private are package-visible, so other classes in this package can build SQL on
     * them; the private ones are used only inside this class.
     */
    static final String TABLE_PLAYLIST = "playlist";
    static final String COLUMN_PLAYLIST_ROWID = "_id";
    private static final String COLUMN_PLAYLIST_NAME = "name";
    /**
     * Written with SqlHelper.dateToLong and read back with SqlHelper.longToDate; a row inserted
     * without it holds -1.
     */
    private static final String COLUMN_PLAYLIST_TIME_STAMP = "time_stamp";
    static final String COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY = "include_starred_only";
    static final String COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY = "include_downloaded_only";
    static final String COLUMN_PLAYLIST_DEST_ID = "dest_id";
    private static final String COLUMN_PLAYLIST_DISPLAY_ORDER = "display_order";
    private static final String COLUMN_PLAYLIST_HIDDEN = "hidden";

    /**
     * Column names paired with their SQL type text, from which SqlHelper builds the CREATE
     * statement. A column added here reaches only newly created tables, since migrateToVersion
     * adds no columns after version 10.
     */
    private static final SqlHelper.TableColumn PLAYLIST_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NAME, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_TIME_STAMP, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DEST_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DISPLAY_ORDER, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_HIDDEN, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * Runs on the given handle rather than through a helper, as migrateToVersion does.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(PLAYLIST_TABLE);
        dbHelper.setTableName(TABLE_PLAYLIST);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * Version 10 introduced playlists and creates the table from the current column list. Other
     * versions leave the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 10:
                this.create(db);
                break;
        }
    }

    /**
     * A single-show build creates nameless built-in "starred" and "downloaded" playlists. A
     * catalog build reaches favorites and downloads through each show instead, so those playlists
     * are hidden from its list of playlists. Hidden ones no longer match, so repeating this changes
     * nothing.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        // Binds in order: 1 for the new hidden value, then 0 for currently shown, an empty string
        // for the name, and 1 for each flag. For example, a shown row with a null name and
        // include_starred_only 1 becomes hidden, while a row named Favorites with the same flag
        // stays visible.
        db.execSQL("UPDATE " + TABLE_PLAYLIST + " SET " + COLUMN_PLAYLIST_HIDDEN + " = ? WHERE "
                        + COLUMN_PLAYLIST_HIDDEN + " = ? AND (" + COLUMN_PLAYLIST_NAME + " IS NULL OR "
                        + COLUMN_PLAYLIST_NAME + " = ?) AND (" + COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY + " = ? OR "
                        + COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY + " = ?)",
                new Object[]{1, 0, "", 1, 1});
    }

    /**
     * Updates the playlist's row, or inserts a new one when it has no stored id, and writes the
     * id back onto it. Uses the given handle, so it also works inside onCreate.
     */
    public long updatePlaylist(Playlist playlist, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_NAME, playlist.getName());
        values.put(COLUMN_PLAYLIST_TIME_STAMP, SqlHelper.dateToLong(playlist.getTimeStamp()));
        values.put(COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY, playlist.isIncludeStarredOnly() ? 1 : 0);
        values.put(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY, playlist.isIncludeDownloadedOnly() ? 1 : 0);
        values.put(COLUMN_PLAYLIST_DEST_ID, playlist.getDestId());
        values.put(COLUMN_PLAYLIST_DISPLAY_ORDER, playlist.getDisplayOrder());
        values.put(COLUMN_PLAYLIST_HIDDEN, playlist.isHidden() ? 1 : 0);

        // An id of 0 or less marks a playlist never stored, so the update is skipped and rows
        // stays 0.
        long elemId = playlist.getId();
        int rows = 0;
        if (elemId > 0) {
            rows = db.update(TABLE_PLAYLIST, values,
                    COLUMN_PLAYLIST_ROWID + "=?", new String[]{String.valueOf(elemId)});
        }
        // Zero rows also covers a stored id whose row was deleted; the insert then gets a fresh
        // id. On failure insert returns -1, and that -1 is written back as the id.
        if (rows == 0) {
            elemId = db.insert(TABLE_PLAYLIST, null, values);
        }
        // Writing the id back makes the next call update this row instead of inserting a
        // duplicate.
        playlist.setId(elemId);
        return elemId;
    }

    public long updatePlaylist(Playlist playlist, SQLiteOpenHelper db) {
        return this.updatePlaylist(playlist, db.getWritableDatabase());
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long id, SQLiteOpenHelper db) {
        // _id is the primary key, so at most one row comes back. getPlaylist returns null until
        // the caller moves onto that row.
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST,
                null,
                COLUMN_PLAYLIST_ROWID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                "1");
        return new PlaylistDatabase.PlaylistCursor(cursor);
    }

    /**
     * The playlists of a show with exactly these two rules, e.g. its built-in "starred" one.
     */
    public PlaylistDatabase.PlaylistCursor queryPlaylist(long destId, boolean includeStarredOnly, boolean includeDownloadedOnly, SQLiteOpenHelper db) {
        // All three values must match exactly, so a playlist with both flags set is not found when
        // asking for starred only. Ordering by _id puts the earliest-created row first.
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST,
                null,
                COLUMN_PLAYLIST_DEST_ID + "=? AND " + COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY + "=? AND "
                        + COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY + "=?",
                new String[]{String.valueOf(destId), includeStarredOnly ? "1" : "0", includeDownloadedOnly ? "1" : "0"},
                null,
                null,
                COLUMN_PLAYLIST_ROWID + " ASC");
        return new PlaylistDatabase.PlaylistCursor(cursor);
    }

    /**
     * All playlists in display order; hidden ones only when asked for.
     */
    public PlaylistDatabase.PlaylistCursor queryPlaylists(SQLiteOpenHelper db, boolean includeHidden) {
        String selection = null;
        String[] selectionArgs = null;
        // Without a selection every row is returned, hidden ones included.
        if (!includeHidden) {
            selection = COLUMN_PLAYLIST_HIDDEN + "=?";
            selectionArgs = new String[]{"0"};
        }
        // Playlists with the same display order, such as several left at the default 0, fall back
        // to creation order by _id, so the list order is stable.
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST,
                null,
                selection,
                selectionArgs,
                null,
                null,
                COLUMN_PLAYLIST_DISPLAY_ORDER + " ASC, " + COLUMN_PLAYLIST_ROWID + " ASC");
        return new PlaylistDatabase.PlaylistCursor(cursor);
    }

    /**
     * The highest display order in use, 0 when there are no playlists.
     */
    public int queryMaxPlaylistOrder(SQLiteOpenHelper db) {
        // MAX over an empty table yields NULL, which IFNULL turns into 0, and the aggregate always
        // returns one row. For stored orders 0, 2 and 5 the result is 5.
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST,
                new String[]{"IFNULL(MAX(" + COLUMN_PLAYLIST_DISPLAY_ORDER + "), 0)"},
                null,
                null,
                null,
                null,
                null);
        int maxOrder = 0;
        if (cursor.moveToFirst()) {
            maxOrder = cursor.getInt(0);
        }
        cursor.close();
        return maxOrder;
    }

    public boolean removePlaylist(long id, SQLiteOpenHelper db) {
        // Only the playlist row is deleted; its episode rows in playlist_order stay until
        // PlaylistOrderDatabase.removeAllPlaylistOrder is called for the same id. Returns false
        // when no row had the id.
        int rows = db.getWritableDatabase().delete(TABLE_PLAYLIST,
                COLUMN_PLAYLIST_ROWID + "=?", new String[]{String.valueOf(id)});
        return rows > 0;
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
    }

    /**
     * getPlaylist reads each column by name with getColumnIndex, so the cursor must carry all of
     * them; the queries here pass a null projection, which selects every column.
     */
    public static class PlaylistCursor extends CursorWrapper {

        public PlaylistCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public Playlist getPlaylist() {
            Playlist playlist = null;
            if (!isBeforeFirst() && !isAfterLast()) {
                playlist = new Playlist(getLong(getColumnIndex(COLUMN_PLAYLIST_ROWID)));
                playlist.setName(getString(getColumnIndex(COLUMN_PLAYLIST_NAME)));
                playlist.setTimeStamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_PLAYLIST_TIME_STAMP))));
                playlist.setIncludeStarredOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY)) != 0);
                playlist.setIncludeDownloadedOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY)) != 0);
                playlist.setDestId(getLong(getColumnIndex(COLUMN_PLAYLIST_DEST_ID)));
                playlist.setDisplayOrder(getInt(getColumnIndex(COLUMN_PLAYLIST_DISPLAY_ORDER)));
                playlist.setHidden(getInt(getColumnIndex(COLUMN_PLAYLIST_HIDDEN)) != 0);
            }
            return playlist;
        }
    }
}
