/*
 * Keeps push alerts in the SQLite table alert, keyed by the backend notification id. create()
 * builds the whole table from ALERT_TABLE through SqlHelper, and migrateToVersion() adds the
 * columns a later schema version brought, one version per call. updateAlert() writes an Alert by
 * updating its row or inserting it, and the query methods return AlertsCursor wrappers whose
 * getAlert() rebuilds an Alert from the current row. Dates pass through SqlHelper.dateToLong and
 * longToDate in both directions, and callers close the cursors they get.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class AlertDatabase {

    private static final String TABLE_ALERT = "alert";
    // The backend's notification id is the row id
    private static final String COLUMN_ALERT_ID = "_id";
    private static final String COLUMN_ALERT_DEST_ID = "dest_id";
    private static final String COLUMN_ALERT_ITEM_ID = "item_id";
    private static final String COLUMN_ALERT_TITLE = "title";
    private static final String COLUMN_ALERT_URL = "url";
    private static final String COLUMN_ALERT_RELEASED = "released";
    private static final String COLUMN_ALERT_TIME_STAMP = "time_stamp";
    private static final String COLUMN_ALERT_UPDATE_TIMESTAMP = "update_timestamp";

    /**
     * Full current schema for fresh installs. item_id defaults to -1 to match an Alert that links
     * to no episode.
     */
    private static final SqlHelper.TableColumn ALERT_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_ALERT_ID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_ALERT_DEST_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ALERT_ITEM_ID, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ALERT_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_RELEASED, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERT_TIME_STAMP, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ALERT_UPDATE_TIMESTAMP, " INTEGER NOT NULL DEFAULT -1 "),
    };

    // Columns each schema step added to the version 8 table; together with it they make ALERT_TABLE.
    private static final SqlHelper.TableColumn ALERT_ADDED_20[] = {
            new SqlHelper.TableColumn(COLUMN_ALERT_UPDATE_TIMESTAMP, " INTEGER NOT NULL DEFAULT -1 "),
    };

    public void create(SQLiteDatabase db) {
        // Fresh installs get every column at once, so no migration step runs for them.
        SqlHelper dbHelper = new SqlHelper(ALERT_TABLE);
        dbHelper.setTableName(TABLE_ALERT);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * The alert table exists since version 8; version 20 adds the update time stamp. Other
     * versions leave the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Called once for each schema version stepped through; a version with no case changes
        // nothing here. A new column goes both into ALERT_TABLE and into a new ALERT_ADDED_n array
        // with its own case n.
        switch (version) {
            case 20:
                SqlHelper dbHelper = new SqlHelper(ALERT_ADDED_20);
                dbHelper.setTableName(TABLE_ALERT);
                // Runs each statement SqlHelper returns, one per added column.
                for (String sql : dbHelper.getAddColumnsSql()) {
                    db.execSQL(sql);
                }
                break;
        }
    }

    /**
     * Updates the alert's row, or inserts it under its alert id when there is none yet.
     */
    public long updateAlert(Alert alert, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        // The id is left out of the values here so the WHERE clause picks the row; it is put in
        // only for the insert.
        values.put(COLUMN_ALERT_DEST_ID, alert.getDestId());
        values.put(COLUMN_ALERT_ITEM_ID, alert.getItemId());
        values.put(COLUMN_ALERT_TITLE, alert.getTitle());
        values.put(COLUMN_ALERT_URL, alert.getUrl());
        values.put(COLUMN_ALERT_RELEASED, alert.getReleased());
        values.put(COLUMN_ALERT_TIME_STAMP, SqlHelper.dateToLong(alert.getTimeStamp()));
        values.put(COLUMN_ALERT_UPDATE_TIMESTAMP, SqlHelper.dateToLong(alert.getUpdateTimestamp()));

        // update returns the rows it changed; 0 means no row has this id. Example: alert 55 not
        // yet stored updates 0 rows and is inserted with _id 55; a second call for 55 updates that
        // row.
        int rows = db.getWritableDatabase().update(TABLE_ALERT, values,
                COLUMN_ALERT_ID + "=?", new String[]{String.valueOf(alert.getId())});
        if (rows == 0) {
            values.put(COLUMN_ALERT_ID, alert.getId());
            db.getWritableDatabase().insert(TABLE_ALERT, null, values);
        }
        // Returns the alert id in both branches, which is also the row id since _id holds it.
        return alert.getId();
    }

    public AlertDatabase.AlertsCursor queryAlert(long alertId, SQLiteOpenHelper db) {
        // Limit 1 matches the primary key; an unknown id gives an empty cursor rather than null.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ALERT,
                null,
                COLUMN_ALERT_ID + "=?",
                new String[]{String.valueOf(alertId)},
                null,
                null,
                null,
                "1");
        return new AlertDatabase.AlertsCursor(cursor);
    }

    /**
     * A show's alerts, newest first.
     */
    public AlertDatabase.AlertsCursor queryAlerts(long destId, SQLiteOpenHelper db) {
        // Equal time stamps are ordered by id, higher first, so the order is the same on every
        // query.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ALERT,
                null,
                COLUMN_ALERT_DEST_ID + "=?",
                new String[]{String.valueOf(destId)},
                null,
                null,
                COLUMN_ALERT_TIME_STAMP + " DESC, " + COLUMN_ALERT_ID + " DESC");
        return new AlertDatabase.AlertsCursor(cursor);
    }

    /**
     * Alerts not written since the cutoff.
     */
    public AlertDatabase.AlertsCursor queryUnupdatedAlerts(SQLiteOpenHelper db, Date cutoffDate) {
        // The cutoff is converted the same way as stored values. Rows never written with an update
        // time keep the default -1, so any cutoff above -1 includes them.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ALERT,
                null,
                COLUMN_ALERT_UPDATE_TIMESTAMP + " < ?",
                new String[]{String.valueOf(SqlHelper.dateToLong(cutoffDate))},
                null,
                null,
                null);
        return new AlertDatabase.AlertsCursor(cursor);
    }

    public boolean removeAlert(long alertId, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_ALERT,
                COLUMN_ALERT_ID + "=?", new String[]{String.valueOf(alertId)});
        // False when no row had this id.
        return rows > 0;
    }

    public void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
    }

    public static class AlertsCursor extends CursorWrapper {

        public AlertsCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public Alert getAlert() {
            Alert alert = null;
            // A fresh cursor sits before the first row, so callers move it onto a row before
            // calling this.
            if (!isBeforeFirst() && !isAfterLast()) {
                // Columns are looked up by name, so the order of ALERT_TABLE does not matter here.
                alert = new Alert(getLong(getColumnIndex(COLUMN_ALERT_ID)));
                alert.setDestId(getLong(getColumnIndex(COLUMN_ALERT_DEST_ID)));
                alert.setItemId(getLong(getColumnIndex(COLUMN_ALERT_ITEM_ID)));
                alert.setTitle(getString(getColumnIndex(COLUMN_ALERT_TITLE)));
                alert.setUrl(getString(getColumnIndex(COLUMN_ALERT_URL)));
                alert.setReleased(getString(getColumnIndex(COLUMN_ALERT_RELEASED)));
                alert.setTimeStamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ALERT_TIME_STAMP))));
                alert.setUpdateTimestamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ALERT_UPDATE_TIMESTAMP))));
            }
            return alert;
        }
    }
}
