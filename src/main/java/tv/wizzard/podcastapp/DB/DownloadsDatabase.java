/*
 * Stores the downloads in progress in a table keyed by the system download manager's id, with the
 * episode id and content type of each. create and migrateToVersion build or rebuild the table on a
 * raw database handle during setup or upgrade. The update, remove and query methods open the
 * helper's writable or readable database themselves. Queries return a DownloadsCursor whose
 * getDownloads turns the current row into a Downloads object; the caller moves and closes the
 * cursor.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadsDatabase {

    private static final String TABLE_DOWNLOADS = "downloads";
    // The system download manager's id is the row id
    private static final String COLUMN_DOWNLOADS_ID = "_id";
    private static final String COLUMN_DOWNLOADS_ITEM_ID = "item_id";
    private static final String COLUMN_DOWNLOADS_CONTENT_TYPE = "content_type";

    /**
     * Column definitions that create turns into the CREATE TABLE statement; _id has no
     * AUTOINCREMENT because the only insert, in updateDownloads, always supplies the download
     * manager's id.
     */
    private static final SqlHelper.TableColumn DOWNLOADS_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ITEM_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_CONTENT_TYPE, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * Also used by the version 13 step to rebuild the table, so a fresh install and an upgraded
     * database get the same columns.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(DOWNLOADS_TABLE);
        dbHelper.setTableName(TABLE_DOWNLOADS);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * Version 13 moved downloads to a new folder and keys them by content type, so the table is
     * rebuilt empty (downloads then in progress are forgotten; finished ones are found again by
     * the download check that follows the upgrade). Other versions leave the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 13:
                this.dropTable(db);
                this.create(db);
                break;
        }
    }

    /**
     * Updates the download's row, or inserts it under its download id when there is none yet.
     */
    public long updateDownloads(Downloads downloads, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DOWNLOADS_ITEM_ID, downloads.getItemId());
        values.put(COLUMN_DOWNLOADS_CONTENT_TYPE, downloads.getContentType());

        // The update runs first and the insert only when no row matched, so saving the same
        // download id again rewrites its item and content type instead of adding a second row.
        int rows = db.getWritableDatabase().update(TABLE_DOWNLOADS, values,
                COLUMN_DOWNLOADS_ID + "=?", new String[]{String.valueOf(downloads.getDownloadsId())});
        if (rows == 0) {
            // The id is added only for the insert, so the new row carries the download manager's
            // id and later lookups by that id find it.
            values.put(COLUMN_DOWNLOADS_ID, downloads.getDownloadsId());
            db.getWritableDatabase().insert(TABLE_DOWNLOADS, null, values);
        }
        // Returns the given id whichever branch ran, not the insert's result.
        return downloads.getDownloadsId();
    }

    public boolean removeDownloads(long downloadsId, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_DOWNLOADS,
                COLUMN_DOWNLOADS_ID + "=?", new String[]{String.valueOf(downloadsId)});
        // False when no row had that id.
        return rows > 0;
    }

    public DownloadsDatabase.DownloadsCursor queryAllDownloads(SQLiteOpenHelper db) {
        // No filter, so every stored row comes back, lowest download id first.
        Cursor cursor = db.getReadableDatabase().query(TABLE_DOWNLOADS,
                null,
                null,
                null,
                null,
                null,
                COLUMN_DOWNLOADS_ID + " ASC");
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long downloadsId, SQLiteOpenHelper db) {
        // The limit "1" caps the cursor at one row; the caller still has to move onto it before
        // getDownloads returns anything.
        Cursor cursor = db.getReadableDatabase().query(TABLE_DOWNLOADS,
                null,
                COLUMN_DOWNLOADS_ID + "=?",
                new String[]{String.valueOf(downloadsId)},
                null,
                null,
                null,
                "1");
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }

    /**
     * The downloads running for one file (content type) of an episode.
     */
    public DownloadsDatabase.DownloadsCursor queryDownload(long itemId, int contentType, SQLiteOpenHelper db) {
        // Several rows can match when the same file was requested more than once; they come lowest
        // download id first.
        Cursor cursor = db.getReadableDatabase().query(TABLE_DOWNLOADS,
                null,
                COLUMN_DOWNLOADS_ITEM_ID + "=? AND " + COLUMN_DOWNLOADS_CONTENT_TYPE + "=?",
                new String[]{String.valueOf(itemId), String.valueOf(contentType)},
                null,
                null,
                COLUMN_DOWNLOADS_ID + " ASC");
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
    }

    public static class DownloadsCursor extends CursorWrapper {

        public DownloadsCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public Downloads getDownloads() {
            Downloads downloads = null;
            // A fresh cursor sits before the first row, so without a move this returns null
            // instead of reading an invalid position.
            if (!isBeforeFirst() && !isAfterLast()) {
                downloads = new Downloads(getLong(getColumnIndex(COLUMN_DOWNLOADS_ID)));
                downloads.setItemId(getLong(getColumnIndex(COLUMN_DOWNLOADS_ITEM_ID)));
                downloads.setContentType(getInt(getColumnIndex(COLUMN_DOWNLOADS_CONTENT_TYPE)));
            }
            return downloads;
        }
    }
}
