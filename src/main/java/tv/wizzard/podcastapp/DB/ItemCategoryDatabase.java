/*
 * Stores episode categories, each a generated row id and a name, and reads them back as
 * ItemCategory objects. create and migrateToVersion work on a raw handle during database setup or
 * upgrade, and the other methods open the helper's database themselves. updateItemCategory writes
 * the assigned id back onto the object, so a category saved once is updated in place the next
 * time. Query results come as an ItemCategoryCursor whose getCategory reads the current row.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemCategoryDatabase {

    private static final String TABLE_ITEM_CATEGORY = "item_category";
    private static final String COLUMN_ITEM_CATEGORY_ROWID = "_id";
    private static final String COLUMN_ITEM_CATEGORY_NAME = "name";

    /**
     * With AUTOINCREMENT SQLite hands out the ids and never reuses the id of a deleted row, so an
     * id kept elsewhere cannot come to name a different category.
     */
    private static final SqlHelper.TableColumn ITEM_CATEGORY_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_NAME, " TEXT NULL "),
    };

    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(ITEM_CATEGORY_TABLE);
        dbHelper.setTableName(TABLE_ITEM_CATEGORY);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * Version 16 introduced episode categories and creates the table from the current column
     * list. Other versions leave the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 16:
                this.create(db);
                break;
        }
    }

    /**
     * Updates the category's row, or inserts a new one when its id is 0, and writes the id back
     * onto it.
     */
    public long updateItemCategory(ItemCategory itemCategory, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ITEM_CATEGORY_NAME, itemCategory.getName());

        long elemId = itemCategory.getId();
        int rows = 0;
        // An id of 0 or below skips the update and goes straight to the insert.
        if (elemId > 0) {
            rows = db.getWritableDatabase().update(TABLE_ITEM_CATEGORY, values,
                    COLUMN_ITEM_CATEGORY_ROWID + "=?", new String[]{String.valueOf(elemId)});
        }
        if (rows == 0) {
            // When an id above 0 matched no row, the insert gets a fresh id rather than that one
            // and the object takes the new id; if the insert fails it returns -1, and that value
            // is written back too.
            elemId = db.getWritableDatabase().insert(TABLE_ITEM_CATEGORY, null, values);
        }
        itemCategory.setId(elemId);
        return elemId;
    }

    public ItemCategoryDatabase.ItemCategoryCursor queryCategoryByName(SQLiteOpenHelper db, String name) {
        // The name column has no unique constraint, so several rows may match; the lowest id comes
        // first.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM_CATEGORY,
                null,
                COLUMN_ITEM_CATEGORY_NAME + "=?",
                new String[]{name},
                null,
                null,
                COLUMN_ITEM_CATEGORY_ROWID + " ASC");
        return new ItemCategoryDatabase.ItemCategoryCursor(cursor);
    }

    /**
     * All episode categories by name.
     */
    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories(SQLiteOpenHelper db) {
        // COLLATE NOCASE sorts "apple" before "Banana" instead of placing every upper-case name
        // first.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM_CATEGORY,
                null,
                null,
                null,
                null,
                null,
                COLUMN_ITEM_CATEGORY_NAME + " COLLATE NOCASE ASC");
        return new ItemCategoryDatabase.ItemCategoryCursor(cursor);
    }

    public boolean removeItemCategory(long id, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_ITEM_CATEGORY,
                COLUMN_ITEM_CATEGORY_ROWID + "=?", new String[]{String.valueOf(id)});
        // False when no row had that id; this touches only the category table, so episodes keep
        // their category id either way.
        return rows > 0;
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_CATEGORY);
    }

    public static class ItemCategoryCursor extends CursorWrapper {

        public ItemCategoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row, e.g. when a name lookup matched nothing.
         */
        public ItemCategory getCategory() {
            ItemCategory itemCategory = null;
            // A fresh cursor is before its first row, so the caller must move it before this
            // returns a category.
            if (!isBeforeFirst() && !isAfterLast()) {
                itemCategory = new ItemCategory(getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ROWID)));
                itemCategory.setName(getString(getColumnIndex(COLUMN_ITEM_CATEGORY_NAME)));
            }
            return itemCategory;
        }
    }
}
