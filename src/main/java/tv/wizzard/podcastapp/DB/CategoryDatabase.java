/*
 * Stores catalog categories in the SQLite table category, keyed by the backend category id.
 * create() builds the whole table, and migrateToVersion() applies the single later column
 * addition. updateCategory() writes a Category by updating its row or inserting it when none
 * exists. The query methods wrap their results in CategoryCursor, whose getCategory() turns the
 * current row back into a Category; comparing time stamps against a cutoff picks out stale rows
 * for removal by id.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class CategoryDatabase {

    private static final String TABLE_CATEGORY = "category";
    // The backend's category id is the row id
    private static final String COLUMN_CATEGORY_ID = "_id";
    private static final String COLUMN_CATEGORY_NAME = "name";
    /**
     * The count is stored under the column name show_count.
     */
    private static final String COLUMN_CATEGORY_COUNT = "show_count";
    private static final String COLUMN_CATEGORY_IMAGE_URL = "image_url";
    private static final String COLUMN_CATEGORY_TIME_STAMP = "time_stamp";

    /**
     * Full current schema for fresh installs; the time stamp defaults to -1 for rows written
     * without one.
     */
    private static final SqlHelper.TableColumn CATEGORY_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_NAME, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_COUNT, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_TIME_STAMP, " INTEGER NOT NULL DEFAULT -1 "),
    };

    // Columns each schema step added to the version 8 table; together with it they make CATEGORY_TABLE.
    private static final SqlHelper.TableColumn CATEGORY_ADDED_12[] = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL, " TEXT NULL "),
    };

    public void create(SQLiteDatabase db) {
        // Fresh installs get the image url column here, so the version 12 step never runs for
        // them.
        SqlHelper dbHelper = new SqlHelper(CATEGORY_TABLE);
        dbHelper.setTableName(TABLE_CATEGORY);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * The category table exists since version 8; version 12 adds the image url. Other versions
     * leave the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Called once for each schema version stepped through; only version 12 touches this table.
        // A new column goes both into CATEGORY_TABLE and into a new CATEGORY_ADDED_n array with
        // its own case n.
        switch (version) {
            case 12:
                SqlHelper dbHelper = new SqlHelper(CATEGORY_ADDED_12);
                dbHelper.setTableName(TABLE_CATEGORY);
                // Runs each statement SqlHelper returns, one per added column.
                for (String sql : dbHelper.getAddColumnsSql()) {
                    db.execSQL(sql);
                }
                break;
        }
    }

    /**
     * Updates the category's row, or inserts it under its cat id when there is none yet.
     */
    public long updateCategory(Category category, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        // The id is left out of the values here so the WHERE clause picks the row; it is put in
        // only for the insert.
        values.put(COLUMN_CATEGORY_NAME, category.getName());
        values.put(COLUMN_CATEGORY_COUNT, category.getCount());
        values.put(COLUMN_CATEGORY_IMAGE_URL, category.getImageUrl());
        values.put(COLUMN_CATEGORY_TIME_STAMP, SqlHelper.dateToLong(category.getTimeStamp()));

        // Example: a stored category 7 is overwritten in place with its name, count, image url and
        // time stamp; an unknown id 9 updates 0 rows and is inserted with _id 9.
        int rows = db.getWritableDatabase().update(TABLE_CATEGORY, values,
                COLUMN_CATEGORY_ID + "=?", new String[]{String.valueOf(category.getCatId())});
        if (rows == 0) {
            values.put(COLUMN_CATEGORY_ID, category.getCatId());
            db.getWritableDatabase().insert(TABLE_CATEGORY, null, values);
        }
        // Returns the cat id in both branches, which is also the row id.
        return category.getCatId();
    }

    public CategoryDatabase.CategoryCursor queryCategory(long catId, SQLiteOpenHelper db) {
        // Limit 1 matches the primary key; an unknown id gives an empty cursor.
        Cursor cursor = db.getReadableDatabase().query(TABLE_CATEGORY,
                null,
                COLUMN_CATEGORY_ID + "=?",
                new String[]{String.valueOf(catId)},
                null,
                null,
                null,
                "1");
        return new CategoryDatabase.CategoryCursor(cursor);
    }

    /**
     * All categories by name.
     */
    public CategoryDatabase.CategoryCursor queryCategories(SQLiteOpenHelper db) {
        // COLLATE NOCASE sorts arts before Business regardless of case; SQLite puts null names
        // first in ascending order.
        Cursor cursor = db.getReadableDatabase().query(TABLE_CATEGORY,
                null,
                null,
                null,
                null,
                null,
                COLUMN_CATEGORY_NAME + " COLLATE NOCASE ASC");
        return new CategoryDatabase.CategoryCursor(cursor);
    }

    /**
     * Categories the backend has not listed since the cutoff.
     */
    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(SQLiteOpenHelper db, Date cutoffDate) {
        // Rows never written with a time stamp keep the default -1, so any cutoff above -1
        // includes them.
        Cursor cursor = db.getReadableDatabase().query(TABLE_CATEGORY,
                null,
                COLUMN_CATEGORY_TIME_STAMP + " < ?",
                new String[]{String.valueOf(SqlHelper.dateToLong(cutoffDate))},
                null,
                null,
                null);
        return new CategoryDatabase.CategoryCursor(cursor);
    }

    public boolean removeCategory(long catId, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_CATEGORY,
                COLUMN_CATEGORY_ID + "=?", new String[]{String.valueOf(catId)});
        // False when no row had this id.
        return rows > 0;
    }

    public void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
    }

    public static class CategoryCursor extends CursorWrapper {

        public CategoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public Category getCategory() {
            Category category = null;
            // A fresh cursor sits before the first row, so callers move it onto a row before
            // calling this.
            if (!isBeforeFirst() && !isAfterLast()) {
                category = new Category(getLong(getColumnIndex(COLUMN_CATEGORY_ID)));
                category.setName(getString(getColumnIndex(COLUMN_CATEGORY_NAME)));
                // Read as int to match Category.setCount.
                category.setCount(getInt(getColumnIndex(COLUMN_CATEGORY_COUNT)));
                category.setImageUrl(getString(getColumnIndex(COLUMN_CATEGORY_IMAGE_URL)));
                category.setTimeStamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_CATEGORY_TIME_STAMP))));
            }
            return category;
        }
    }
}
