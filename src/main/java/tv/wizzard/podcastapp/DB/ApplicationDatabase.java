/*
 * Keeps the app's settings in an SQLite table named "application" and maps rows to and from
 * Application objects. The table is treated as holding a single record: queryApp reads at most one
 * row, and updateApplication either updates that row or inserts the first one. AppCursor turns the
 * current row back into an Application, converting the integer flag back to a boolean. The column
 * names in APP_TABLE, updateApplication and getApp must stay in step, and with APP_TABLE_18 in
 * ApplicationMigrateDb.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationDatabase {

    private static final String TABLE_APP = "application";
    private static final String COLUMN_APP_ROWID = "_id";
    private static final String COLUMN_APP_TITLE = "title";
    private static final String COLUMN_APP_PHONE = "phone";
    private static final String COLUMN_APP_TWITTER = "twitter";
    private static final String COLUMN_APP_WEBSITE = "website";
    private static final String COLUMN_APP_FACEBOOK = "facebook";
    private static final String COLUMN_APP_EMAIL = "email";
    private static final String COLUMN_APP_URL = "url";
    private static final String COLUMN_APP_TROUBLESHOOTING_URL = "troubleshooting_url";
    private static final String COLUMN_APP_BG_URL = "bg_url";
    private static final String COLUMN_APP_ENABLE_CATEGORIES = "enable_categories";
    private static final String COLUMN_APP_TOPBAR_MAIN_IMAGE = "topbar_main_image";

    /**
     * The column order here is the order of the created table, so _id is column 0 for queries that
     * select every column. The list matches APP_TABLE_18 in ApplicationMigrateDb, so fresh and
     * migrated tables agree.
     */
    private static final SqlHelper.TableColumn APP_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_APP_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_APP_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_PHONE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_TWITTER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_WEBSITE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_FACEBOOK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_EMAIL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_TROUBLESHOOTING_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_BG_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_APP_ENABLE_CATEGORIES, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_APP_TOPBAR_MAIN_IMAGE, " TEXT NULL "),
    };

    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(APP_TABLE);
        dbHelper.setTableName(TABLE_APP);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * Only versions 14 and 18 touch this table; any other version matches no case and does
     * nothing. Version 14 creates the table, and 18 adds the topbar image column through a table
     * rebuild.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 14:
                this.create(db);
                break;
            case 18:
                ApplicationMigrateDb.migrateToVersion18(db);
                break;
        }
    }

    /**
     * Upsert: copies every field except the id into ContentValues, then updates the stored row or
     * inserts a new one. The resulting id is written back into app and returned. For example, on
     * an empty table the insert might return 1, so app.getId() becomes 1.
     */
    public long updateApplication(Application app, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_APP_TITLE, app.getTitle());
        values.put(COLUMN_APP_PHONE, app.getPhone());
        values.put(COLUMN_APP_TWITTER, app.getTwitter());
        values.put(COLUMN_APP_WEBSITE, app.getWebsite());
        values.put(COLUMN_APP_FACEBOOK, app.getFacebook());
        values.put(COLUMN_APP_EMAIL, app.getEmail());
        values.put(COLUMN_APP_URL, app.getUrl());
        values.put(COLUMN_APP_TROUBLESHOOTING_URL, app.getTroubleshootingUrl());
        values.put(COLUMN_APP_BG_URL, app.getBgUrl());
        // The column is INTEGER NOT NULL DEFAULT 0, so the boolean is stored as 1 or 0; getApp
        // maps any nonzero value back to true.
        values.put(COLUMN_APP_ENABLE_CATEGORIES, app.getEnableCategories() ? 1 : 0);
        values.put(COLUMN_APP_TOPBAR_MAIN_IMAGE, app.getTopbarMainImageUrl());

        ApplicationDatabase.AppCursor cursor = queryApp(db);
        long elemId = -1;
        // Column 0 is _id because queryApp selects all columns in APP_TABLE order, where _id comes
        // first.
        if (cursor.moveToFirst()) {
            // The update matches the stored row's id, so an app still at -1 updates that row too.
            elemId = cursor.getLong(0);
            db.getWritableDatabase().update(TABLE_APP, values,
                    COLUMN_APP_ROWID + "=?", new String[]{elemId + ""});
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that -1
            // is then stored on app.
            elemId = db.getWritableDatabase().insert(TABLE_APP, null, values);
        }
        cursor.close();
        app.setId(elemId);
        return elemId;
    }

    /**
     * Null columns select every column, and the limit "1" returns at most one row. If several rows
     * existed, only the first returned row would be read or updated. The caller must close the
     * returned cursor.
     */
    public ApplicationDatabase.AppCursor queryApp(SQLiteDatabase db) {
        Cursor cursor = db.query(ApplicationDatabase.TABLE_APP,
                null,
                null,
                null,
                null,
                null,
                null,
                "1");
        return new ApplicationDatabase.AppCursor(cursor);
    }

    public ApplicationDatabase.AppCursor queryApp(SQLiteOpenHelper db) {
        return this.queryApp(db.getReadableDatabase());
    }

    /**
     * IF EXISTS makes this a no-op when the table is absent.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
    }

    /**
     * Wraps a raw cursor so that callers can read the current row as an Application.
     */
    public static class AppCursor extends CursorWrapper {

        public AppCursor(Cursor cursor) {
            super(cursor);
        }

        public Application getApp() {
            Application app = null;
            // Returns null when the cursor is not on a row, for example before moveToFirst or
            // after moveToFirst returned false on an empty table.
            if (!isBeforeFirst() && !isAfterLast()) {
                long id = getInt(getColumnIndex(COLUMN_APP_ROWID));
                app = new Application(id);

                String title = getString(getColumnIndex(COLUMN_APP_TITLE));
                app.setTitle(title);

                String phone = getString(getColumnIndex(COLUMN_APP_PHONE));
                app.setPhone(phone);

                String twitter = getString(getColumnIndex(COLUMN_APP_TWITTER));
                app.setTwitter(twitter);

                String website = getString(getColumnIndex(COLUMN_APP_WEBSITE));
                app.setWebsite(website);

                String facebook = getString(getColumnIndex(COLUMN_APP_FACEBOOK));
                app.setFacebook(facebook);

                String email = getString(getColumnIndex(COLUMN_APP_EMAIL));
                app.setEmail(email);

                String url = getString(getColumnIndex(COLUMN_APP_URL));
                app.setUrl(url);

                String troubleshootingUrl = getString(getColumnIndex(COLUMN_APP_TROUBLESHOOTING_URL));
                app.setTroubleshootingUrl(troubleshootingUrl);

                String bgUrl = getString(getColumnIndex(COLUMN_APP_BG_URL));
                app.setBgUrl(bgUrl);

                int enableCategories = getInt(getColumnIndex(COLUMN_APP_ENABLE_CATEGORIES));
                app.setEnableCategories(enableCategories != 0);

                // Rows carried over by the version 18 migration hold '' here, not null.
                String topBarImageUrl = getString(getColumnIndex(COLUMN_APP_TOPBAR_MAIN_IMAGE));
                app.setTopbarMainImageUrl(topBarImageUrl);
            }

            return app;
        }
    }
}
