package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PlaylistOrderDatabase {

    static final String TABLE_PLAYLIST_ORDER = "playlist_order";
    private static final String COLUMN_PLAYLIST_ORDER_ROWID = "_id";
    static final String COLUMN_PLAYLIST_ORDER_PLAYLIST_ID = "playlist_id";
    static final String COLUMN_PLAYLIST_ORDER_ITEM_ID = "item_id";
    static final String COLUMN_PLAYLIST_ORDER_ORDER = "display_order";

    /**
     * No unique key on playlist and item: determinePlaylist and setOrderForEpisode look for an
     * existing pair before inserting, while updatePlaylistOrder inserts whatever it is given.
     */
    private static final SqlHelper.TableColumn PLAYLIST_ORDER_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ITEM_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ORDER, " INTEGER NOT NULL DEFAULT 0 "),
    };

    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(PLAYLIST_ORDER_TABLE);
        dbHelper.setTableName(TABLE_PLAYLIST_ORDER);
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
     * Brings a playlist's episodes in line with its selection (an item-table WHERE clause from
     * ItemDatabase.getQuerySelection, with its bind values). On a rebuild, episodes that no longer
     * match are dropped first; matching episodes not yet in the playlist are then appended, newest
     * first, after the highest stored order, so episodes already in it keep their order. Uses the
     * given handle, so it also works inside onCreate.
     */
    public void determinePlaylist(SQLiteDatabase db, long playlistId, String selection, ArrayList<String> args, boolean rebuild) {
        String id = String.valueOf(playlistId);
        if (rebuild) {
            // The playlist id goes first because its placeholder precedes those inside the
            // selection.
            ArrayList<String> deleteArgs = new ArrayList<String>();
            deleteArgs.add(id);
            deleteArgs.addAll(args);
            // Rows of other playlists are untouched; an episode is dropped only from this
            // playlist.
            db.delete(TABLE_PLAYLIST_ORDER,
                    COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " NOT IN (SELECT "
                            + ItemDatabase.COLUMN_ITEM_ID + " FROM " + ItemDatabase.TABLE_ITEM + " WHERE " + selection + ")",
                    deleteArgs.toArray(new String[deleteArgs.size()]));
        }

        // Here the selection's placeholders come first and the playlist id last, the reverse of
        // the delete.
        ArrayList<String> queryArgs = new ArrayList<String>(args);
        queryArgs.add(id);
        // Newest sort date first; the item id breaks ties, so equal dates always get the same
        // order.
        Cursor cursor = db.query(ItemDatabase.TABLE_ITEM,
                new String[]{ItemDatabase.COLUMN_ITEM_ID},
                "(" + selection + ") AND " + ItemDatabase.COLUMN_ITEM_ID + " NOT IN (SELECT "
                        + COLUMN_PLAYLIST_ORDER_ITEM_ID + " FROM " + TABLE_PLAYLIST_ORDER + " WHERE "
                        + COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?)",
                queryArgs.toArray(new String[queryArgs.size()]),
                null,
                null,
                ItemDatabase.COLUMN_ITEM_SORT_DATE + " DESC, " + ItemDatabase.COLUMN_ITEM_ID + " DESC");

        // Read through the same handle, after the delete, so it reflects removed rows. E.g. orders
        // 1 to 5 with 2 and 5 dropped give 4; three new episodes get 5, 6 and 7, and the kept ones
        // keep 1, 3 and 4.
        int order = getMaxOrderForPlaylistId(db, playlistId);
        // On an empty cursor isAfterLast is already true, so nothing is inserted.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            order++;
            ContentValues values = new ContentValues();
            values.put(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, playlistId);
            values.put(COLUMN_PLAYLIST_ORDER_ITEM_ID, cursor.getLong(0));
            values.put(COLUMN_PLAYLIST_ORDER_ORDER, order);
            db.insert(TABLE_PLAYLIST_ORDER, null, values);
        }
        cursor.close();
    }

    private int getMaxOrderForPlaylistId(SQLiteDatabase db, long playlistId) {
        // IFNULL turns an empty playlist's NULL maximum into 0, so its first appended episode gets
        // 1.
        Cursor cursor = db.query(TABLE_PLAYLIST_ORDER,
                new String[]{"IFNULL(MAX(" + COLUMN_PLAYLIST_ORDER_ORDER + "), 0)"},
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?",
                new String[]{String.valueOf(playlistId)},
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

    /**
     * The highest order stored for the playlist, 0 when it is empty.
     */
    public int getMaxOrderForPlaylistId(long playlistId, SQLiteOpenHelper db) {
        return this.getMaxOrderForPlaylistId(db.getReadableDatabase(), playlistId);
    }

    /**
     * Sets the episode's order in the playlist, adding the episode to it when it is not in it
     * yet. False only if nothing could be written.
     */
    public boolean setOrderForEpisode(long playlistId, long itemId, int order, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ORDER_ORDER, order);
        // Updating first keeps a single row per episode and playlist when the episode is already
        // there.
        int rows = db.getWritableDatabase().update(TABLE_PLAYLIST_ORDER, values,
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(itemId)});
        if (rows > 0) {
            return true;
        }
        // values already holds the order, so the new row gets it too.
        values.put(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, playlistId);
        values.put(COLUMN_PLAYLIST_ORDER_ITEM_ID, itemId);
        // insert returns -1 on failure.
        return db.getWritableDatabase().insert(TABLE_PLAYLIST_ORDER, null, values) != -1;
    }

    /**
     * Updates the row with the order's id, or inserts it when it has no stored id, and writes the
     * id back onto it.
     */
    public long updatePlaylistOrder(PlaylistOrder playlistOrder, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, playlistOrder.getPlaylistId());
        values.put(COLUMN_PLAYLIST_ORDER_ITEM_ID, playlistOrder.getItemId());
        values.put(COLUMN_PLAYLIST_ORDER_ORDER, playlistOrder.getOrder());

        // An id of 0 or less has no row; a stored id whose row is gone updates nothing and is
        // re-inserted under a new id.
        long elemId = playlistOrder.getId();
        int rows = 0;
        if (elemId > 0) {
            rows = db.getWritableDatabase().update(TABLE_PLAYLIST_ORDER, values,
                    COLUMN_PLAYLIST_ORDER_ROWID + "=?", new String[]{String.valueOf(elemId)});
        }
        if (rows == 0) {
            elemId = db.getWritableDatabase().insert(TABLE_PLAYLIST_ORDER, null, values);
        }
        playlistOrder.setId(elemId);
        return elemId;
    }

    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrder(long rowId, SQLiteOpenHelper db) {
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST_ORDER,
                null,
                COLUMN_PLAYLIST_ORDER_ROWID + "=?",
                new String[]{String.valueOf(rowId)},
                null,
                null,
                null,
                "1");
        return new PlaylistOrderDatabase.PlaylistOrderCursor(cursor);
    }

    /**
     * The row placing the episode in the playlist (list id = playlist id), if it is in it.
     */
    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrder(long itemId, long listId, SQLiteOpenHelper db) {
        // Item id comes first in this signature, unlike setOrderForEpisode; both placeholders are
        // bound in that same order.
        Cursor cursor = db.getReadableDatabase().query(TABLE_PLAYLIST_ORDER,
                null,
                COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ? AND " + COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?",
                new String[]{String.valueOf(itemId), String.valueOf(listId)},
                null,
                null,
                null,
                "1");
        return new PlaylistOrderDatabase.PlaylistOrderCursor(cursor);
    }

    public boolean removeAllPlaylistOrder(long playlistId, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_PLAYLIST_ORDER,
                COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?", new String[]{String.valueOf(playlistId)});
        // False also when the playlist simply had no episodes.
        return rows > 0;
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_ORDER);
    }

    public static class PlaylistOrderCursor extends CursorWrapper {

        public PlaylistOrderCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public PlaylistOrder getPlaylistOrder() {
            PlaylistOrder playlistOrder = null;
            if (!isBeforeFirst() && !isAfterLast()) {
                playlistOrder = new PlaylistOrder(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ROWID)));
                playlistOrder.setPlaylistId(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID)));
                playlistOrder.setItemId(getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ITEM_ID)));
                playlistOrder.setOrder(getInt(getColumnIndex(COLUMN_PLAYLIST_ORDER_ORDER)));
            }
            return playlistOrder;
        }
    }
}
