/*
 * Migrates the application table to schema version 18 by rebuilding it. It creates application_18
 * with the new schema and copies every old row into it, using the version 17 columns plus an empty
 * string for the added topbar image column. It then drops the old table and renames the new one
 * into its place. The column names and both schemas are kept here as fixed copies, so the
 * migration does not depend on the current ApplicationDatabase definitions.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

public class ApplicationMigrateDb {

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
     * The version 17 schema is never created here; its only role is to list the source columns for
     * the copy's SELECT.
     */
    private static final SqlHelper.TableColumn APP_TABLE_17[] = {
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
    };

    /**
     * Identical to ApplicationDatabase.APP_TABLE, so a migrated database ends with the same
     * columns as a fresh install.
     */
    private static final SqlHelper.TableColumn APP_TABLE_18[] = {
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

    // Rebuilds the table with the new column, copies the old rows over and swaps the tables
    static void migrateToVersion18(SQLiteDatabase db) {
        SqlHelper dbHelper17 = new SqlHelper(APP_TABLE_17);
        SqlHelper dbHelper18 = new SqlHelper(APP_TABLE_18);
        // A temporary name is needed because the old application table still exists until the copy
        // is done.
        dbHelper18.setTableName("application_18");
        db.execSQL(dbHelper18.getCreateSql());

        // INSERT ... SELECT matches columns by position. The 11 version 17 columns plus the
        // trailing '' line up with the 12 version 18 columns, so topbar_main_image must stay last
        // in APP_TABLE_18.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("application_18 (");
        sb.append(dbHelper18.getColumns());
        sb.append(")");
        sb.append("SELECT ");
        sb.append(dbHelper17.getColumns());
        sb.append(" , ");
        sb.append("''"); // COLUMN_APP_TOPBAR_MAIN_IMAGE
        sb.append(" FROM application;");
        String copyTable = sb.toString();
        db.execSQL(copyTable);

        // execSQL throws if the copy fails, so the old table is only dropped after its rows have
        // been copied.
        db.execSQL("DROP TABLE application;");
        // Renaming back to "application" lets ApplicationDatabase keep using its fixed table name.
        db.execSQL("ALTER TABLE application_18 RENAME TO application;");
    }
}
