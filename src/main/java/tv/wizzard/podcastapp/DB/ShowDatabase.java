/*
 * Stores Show objects in the show table, one row per backend dest id. A new database gets the full
 * column list from create, while an older one reaches the same columns through the per-version
 * additions in migrateToVersion. checkStandaloneUpgrade then puts shows written by a single-show
 * build into My Shows. updateShow finds the row by dest id and updates it or inserts one; once the
 * row exists, only updateInstallPositionForShow changes its install position. Every query returns
 * a ShowCursor whose getShow rebuilds a Show from the current row, and queryMyShows limits rows to
 * an install position of 0 or more.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ShowDatabase {

    /**
     * Names without private are package-visible for SQL built elsewhere in this package.
     */
    static final String TABLE_SHOW = "show";
    private static final String COLUMN_SHOW_ROWID = "_id";
    /**
     * The column has no UNIQUE constraint. There is one row per dest id only because updateShow
     * looks the dest id up before inserting.
     */
    static final String COLUMN_SHOW_DEST_ID = "dest_id";
    private static final String COLUMN_SHOW_TITLE = "title";
    private static final String COLUMN_SHOW_URL = "url";
    private static final String COLUMN_SHOW_PHONE = "phone";
    private static final String COLUMN_SHOW_TWITTER = "twitter";
    private static final String COLUMN_SHOW_WEBSITE = "website";
    private static final String COLUMN_SHOW_FACEBOOK = "facebook";
    private static final String COLUMN_SHOW_EMAIL = "email";
    private static final String COLUMN_SHOW_TROUBLESHOOTING_URL = "troubleshooting_url";
    private static final String COLUMN_SHOW_TOPBAR_MAIN_IMAGE = "topbar_main_image";
    /**
     * Dates are stored through SqlHelper.dateToLong and read with longToDate; a row inserted
     * without one holds -1.
     */
    private static final String COLUMN_SHOW_LAST_UPDATED = "last_updated";
    private static final String COLUMN_SHOW_THUMBNAIL = "thumbnail";
    private static final String COLUMN_SHOW_ARCHIVES_STATE = "archives_state";
    private static final String COLUMN_SHOW_CATEGORIES_STATE = "categories_state";
    private static final String COLUMN_SHOW_ITEMS_URL = "items_url";
    private static final String COLUMN_SHOW_BG_URL = "bg_url";
    private static final String COLUMN_SHOW_ITEM_COUNT = "item_count";
    private static final String COLUMN_SHOW_DESCRIPTION = "description";
    private static final String COLUMN_SHOW_HAS_ALERTS = "has_alerts";
    private static final String COLUMN_SHOW_WALLPAPER_URL = "wallpaper_url";
    private static final String COLUMN_SHOW_WALLPAPER_TITLE = "wallpaper_title";
    private static final String COLUMN_SHOW_PDF_URL = "pdf_url";
    private static final String COLUMN_SHOW_PDF_TITLE = "pdf_title";
    private static final String COLUMN_SHOW_BONUS_URL = "bonus_url";
    private static final String COLUMN_SHOW_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_SHOW_APP_ID = "app_id";
    private static final String COLUMN_SHOW_CUTOFF_DATE = "cutoff_date";
    private static final String COLUMN_SHOW_HAS_AUDIO = "has_audio";
    private static final String COLUMN_SHOW_HAS_BONUS = "has_bonus";
    private static final String COLUMN_SHOW_HAS_PREMIUM = "has_premium";
    private static final String COLUMN_SHOW_HAS_VIDEO = "has_video";
    private static final String COLUMN_SHOW_HAS_PDF = "has_pdf";
    private static final String COLUMN_SHOW_HAS_TEXT = "has_text";
    private static final String COLUMN_SHOW_IS_AUTHORIZED = "is_authorized";
    /**
     * Its default of -1 means rows that existed when version 9 added the column start outside My
     * Shows, matching a Show built by its constructor.
     */
    static final String COLUMN_SHOW_INSTALL_POSITION = "install_position";

    /**
     * A new column goes both here and into a new added-columns array with its own case in
     * migrateToVersion. Otherwise fresh installs have the column and upgraded databases do not,
     * and getShow cannot read it there.
     */
    private static final SqlHelper.TableColumn SHOW_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_ITEMS_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_APP_ID, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_IS_AUTHORIZED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NOT NULL DEFAULT -1 "),
    };

    // Columns each schema step added to the version 8 table; together with it they make SHOW_TABLE.
    private static final SqlHelper.TableColumn SHOW_ADDED_9[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NOT NULL DEFAULT -1 "),
    };

    /**
     * The type text matches SHOW_TABLE exactly, so a table built by upgrades has the same defaults
     * as a fresh one. SQLite rejects an added NOT NULL column without a non-null default, and each
     * NOT NULL column here carries one.
     */
    private static final SqlHelper.TableColumn SHOW_ADDED_15[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL "),
    };

    private static final SqlHelper.TableColumn SHOW_ADDED_16[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL "),
    };

    /**
     * Existing rows get has_premium and is_authorized 0 and archives_state null, which
     * getArchivesState reads as an empty string.
     */
    private static final SqlHelper.TableColumn SHOW_ADDED_17[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_SHOW_IS_AUTHORIZED, " INTEGER NOT NULL DEFAULT 0 "),
    };

    private static final SqlHelper.TableColumn SHOW_ADDED_18[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL "),
    };

    /**
     * Existing rows get has_text 0 until updateShow writes the show's flag.
     */
    private static final SqlHelper.TableColumn SHOW_ADDED_20[] = {
            new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * Runs on the given handle, as the migration steps do.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(SHOW_TABLE);
        dbHelper.setTableName(TABLE_SHOW);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * The show table exists since version 8; the steps below add columns. Other versions leave
     * the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Versions with no case, such as 10 to 14 and 19, change nothing here. Running one case
        // twice on the same table fails, because SQLite refuses to add a column that already
        // exists.
        switch (version) {
            case 9:
                addColumns(db, SHOW_ADDED_9);
                break;
            case 15:
                addColumns(db, SHOW_ADDED_15);
                break;
            case 16:
                addColumns(db, SHOW_ADDED_16);
                break;
            case 17:
                addColumns(db, SHOW_ADDED_17);
                break;
            case 18:
                addColumns(db, SHOW_ADDED_18);
                break;
            case 20:
                addColumns(db, SHOW_ADDED_20);
                break;
        }
    }

    /**
     * Runs each statement SqlHelper builds for the given columns, in the order returned, on the
     * given handle.
     */
    private void addColumns(SQLiteDatabase db, SqlHelper.TableColumn[] columns) {
        SqlHelper dbHelper = new SqlHelper(columns);
        dbHelper.setTableName(TABLE_SHOW);
        for (String sql : dbHelper.getAddColumnsSql()) {
            db.execSQL(sql);
        }
    }

    /**
     * A catalog build may open a database that a single-show build wrote. That build stored its
     * show with its own app id and never put it into My Shows, so such shows are added at the end
     * of My Shows. Once added they no longer match, so repeating this changes nothing.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        // This build's own app id; shows stored under it are not touched.
        String appId = LibsynApp.getContext().getResources().getString(R.string.app_id);
        // The subquery gives one past the highest install position in the whole table: with
        // positions 0 and 3 stored it gives 4, and with only -1 stored it gives 0. IFNULL covers
        // the empty table. Rows with a null or empty app id are left alone, as are rows already in
        // My Shows.
        db.execSQL("UPDATE " + TABLE_SHOW + " SET " + COLUMN_SHOW_INSTALL_POSITION + " = (SELECT IFNULL(MAX("
                        + COLUMN_SHOW_INSTALL_POSITION + "), -1) + 1 FROM " + TABLE_SHOW + ") WHERE "
                        + COLUMN_SHOW_INSTALL_POSITION + " < 0 AND " + COLUMN_SHOW_APP_ID + " IS NOT NULL AND "
                        + COLUMN_SHOW_APP_ID + " <> '' AND " + COLUMN_SHOW_APP_ID + " <> ?",
                new Object[]{appId});
    }

    /**
     * Inserts the show or updates the row with its dest id, and writes the row id back onto it.
     * The install position is only written for a new row; after that only
     * updateInstallPositionForShow changes it, so a show object loaded before an install does not
     * undo it.
     */
    public long updateShow(Show show, SQLiteOpenHelper db) {
        // The values cover every column except _id and the install position; the position is added
        // below only for a new row.
        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOW_DEST_ID, show.getDestId());
        values.put(COLUMN_SHOW_TITLE, show.getTitle());
        values.put(COLUMN_SHOW_URL, show.getUrl());
        values.put(COLUMN_SHOW_PHONE, show.getPhone());
        values.put(COLUMN_SHOW_TWITTER, show.getTwitter());
        values.put(COLUMN_SHOW_WEBSITE, show.getWebsite());
        values.put(COLUMN_SHOW_FACEBOOK, show.getFacebook());
        values.put(COLUMN_SHOW_EMAIL, show.getEmail());
        values.put(COLUMN_SHOW_TROUBLESHOOTING_URL, show.getTroubleshootingUrl());
        values.put(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, show.getTopbarMainImageUrl());
        values.put(COLUMN_SHOW_LAST_UPDATED, SqlHelper.dateToLong(show.getLastUpdated()));
        values.put(COLUMN_SHOW_THUMBNAIL, show.getThumbnail());
        values.put(COLUMN_SHOW_ARCHIVES_STATE, show.getArchivesState());
        values.put(COLUMN_SHOW_CATEGORIES_STATE, show.getCategoriesState());
        values.put(COLUMN_SHOW_ITEMS_URL, show.getItemsUrl());
        values.put(COLUMN_SHOW_BG_URL, show.getBgUrl());
        values.put(COLUMN_SHOW_ITEM_COUNT, show.getItemCount());
        values.put(COLUMN_SHOW_DESCRIPTION, show.getDescription());
        values.put(COLUMN_SHOW_HAS_ALERTS, show.hasAlerts() ? 1 : 0);
        values.put(COLUMN_SHOW_WALLPAPER_URL, show.getWallpaperUrl());
        values.put(COLUMN_SHOW_WALLPAPER_TITLE, show.getWallpaperTitle());
        values.put(COLUMN_SHOW_PDF_URL, show.getPdfUrl());
        values.put(COLUMN_SHOW_PDF_TITLE, show.getPdfTitle());
        values.put(COLUMN_SHOW_BONUS_URL, show.getBonusUrl());
        values.put(COLUMN_SHOW_BONUS_TITLE, show.getBonusTitle());
        values.put(COLUMN_SHOW_APP_ID, show.getAppId());
        values.put(COLUMN_SHOW_CUTOFF_DATE, SqlHelper.dateToLong(show.getCutoffDate()));
        values.put(COLUMN_SHOW_HAS_AUDIO, show.hasAudio() ? 1 : 0);
        values.put(COLUMN_SHOW_HAS_BONUS, show.hasBonus() ? 1 : 0);
        values.put(COLUMN_SHOW_HAS_PREMIUM, show.hasPremium() ? 1 : 0);
        values.put(COLUMN_SHOW_HAS_VIDEO, show.hasVideo() ? 1 : 0);
        values.put(COLUMN_SHOW_HAS_PDF, show.hasPdf() ? 1 : 0);
        values.put(COLUMN_SHOW_HAS_TEXT, show.hasText() ? 1 : 0);
        values.put(COLUMN_SHOW_IS_AUTHORIZED, show.isAuthorized() ? 1 : 0);

        // The row is found by dest id, not by the show's own id, so a newly built Show still finds
        // an existing row.
        ShowDatabase.ShowCursor cursor = queryShow(db.getReadableDatabase(), show.getDestId());
        long elemId;
        // Example: a show at install position 2 refreshed from a Show object whose position is -1
        // keeps 2, since the update carries no position.
        if (cursor.moveToFirst()) {
            elemId = cursor.getLong(cursor.getColumnIndex(COLUMN_SHOW_ROWID));
            db.getWritableDatabase().update(TABLE_SHOW, values,
                    COLUMN_SHOW_ROWID + "=?", new String[]{String.valueOf(elemId)});
        } else {
            // A new row takes the object's position, which is -1 unless the caller set another.
            values.put(COLUMN_SHOW_INSTALL_POSITION, show.getInstallPosition());
            // insert returns -1 on failure, and that -1 is written back as the id.
            elemId = db.getWritableDatabase().insert(TABLE_SHOW, null, values);
        }
        // Closed only after its row id was read.
        cursor.close();
        show.setId(elemId);
        return elemId;
    }

    public boolean updateInstallPositionForShow(long destId, int position, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOW_INSTALL_POSITION, position);
        // Updates every row with the dest id. Returns false when none exists, for example before
        // updateShow first stored the show.
        int rows = db.getWritableDatabase().update(TABLE_SHOW, values,
                COLUMN_SHOW_DEST_ID + "=?", new String[]{String.valueOf(destId)});
        return rows > 0;
    }

    /**
     * Takes a database handle so updateShow can look rows up inside its own call; the limit
     * returns at most one row.
     */
    public ShowDatabase.ShowCursor queryShow(SQLiteDatabase db, long destId) {
        Cursor cursor = db.query(TABLE_SHOW,
                null,
                COLUMN_SHOW_DEST_ID + "=?",
                new String[]{String.valueOf(destId)},
                null,
                null,
                null,
                "1");
        return new ShowDatabase.ShowCursor(cursor);
    }

    public ShowDatabase.ShowCursor queryShow(long destId, SQLiteOpenHelper db) {
        // Opens the readable handle and defers to the overload above.
        return this.queryShow(db.getReadableDatabase(), destId);
    }

    public ShowDatabase.ShowCursor queryShows(SQLiteOpenHelper db) {
        // Every stored show, in or out of My Shows, sorted by title ignoring case; SQLite sorts
        // null titles first in ascending order.
        Cursor cursor = db.getReadableDatabase().query(TABLE_SHOW,
                null,
                null,
                null,
                null,
                null,
                COLUMN_SHOW_TITLE + " COLLATE NOCASE ASC");
        return new ShowDatabase.ShowCursor(cursor);
    }

    /**
     * The shows in My Shows in their order; a non-empty filter keeps those whose title contains
     * it.
     */
    public ShowDatabase.ShowCursor queryMyShows(SQLiteOpenHelper db, String searchFilter) {
        // 0 or more is the installed test; the -1 from the constructor or uninstallShow fails it.
        String selection = COLUMN_SHOW_INSTALL_POSITION + " >= 0";
        ArrayList<String> args = new ArrayList<String>();
        if (!Utils.empty(searchFilter)) {
            selection = selection + " AND " + COLUMN_SHOW_TITLE + " LIKE ?";
            // The filter is bound as an argument rather than spliced into the SQL, but % and _ in
            // it still act as LIKE wildcards. SQLite's LIKE ignores case for ASCII letters, so
            // news matches Morning News.
            args.add("%" + searchFilter + "%");
        }
        Cursor cursor = db.getReadableDatabase().query(TABLE_SHOW,
                null,
                selection,
                args.toArray(new String[args.size()]),
                null,
                null,
                COLUMN_SHOW_INSTALL_POSITION + " ASC, " + COLUMN_SHOW_TITLE + " COLLATE NOCASE ASC");
        return new ShowDatabase.ShowCursor(cursor);
    }

    public void dropTable(SQLiteDatabase db) {
        // Removes the table with all its rows; nothing here recreates it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOW);
    }

    /**
     * getShow reads each column by name, so the cursor must carry all of them; the queries here
     * pass a null projection, which selects every column.
     */
    public static class ShowCursor extends CursorWrapper {

        public ShowCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row.
         */
        public Show getShow() {
            Show show = null;
            if (!isBeforeFirst() && !isAfterLast()) {
                // The Show constructor sets id and position to -1; both are then replaced from the
                // row.
                show = new Show(getLong(getColumnIndex(COLUMN_SHOW_DEST_ID)));
                show.setId(getLong(getColumnIndex(COLUMN_SHOW_ROWID)));
                show.setTitle(getString(getColumnIndex(COLUMN_SHOW_TITLE)));
                show.setUrl(getString(getColumnIndex(COLUMN_SHOW_URL)));
                show.setPhone(getString(getColumnIndex(COLUMN_SHOW_PHONE)));
                show.setTwitter(getString(getColumnIndex(COLUMN_SHOW_TWITTER)));
                show.setWebsite(getString(getColumnIndex(COLUMN_SHOW_WEBSITE)));
                show.setFacebook(getString(getColumnIndex(COLUMN_SHOW_FACEBOOK)));
                show.setEmail(getString(getColumnIndex(COLUMN_SHOW_EMAIL)));
                show.setTroubleshootingUrl(getString(getColumnIndex(COLUMN_SHOW_TROUBLESHOOTING_URL)));
                show.setTopbarMainImageUrl(getString(getColumnIndex(COLUMN_SHOW_TOPBAR_MAIN_IMAGE)));
                show.setLastUpdated(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_SHOW_LAST_UPDATED))));
                show.setThumbnail(getInt(getColumnIndex(COLUMN_SHOW_THUMBNAIL)));
                show.setArchivesState(getString(getColumnIndex(COLUMN_SHOW_ARCHIVES_STATE)));
                show.setCategoriesState(getString(getColumnIndex(COLUMN_SHOW_CATEGORIES_STATE)));
                show.setItemsUrl(getString(getColumnIndex(COLUMN_SHOW_ITEMS_URL)));
                show.setBgUrl(getString(getColumnIndex(COLUMN_SHOW_BG_URL)));
                show.setItemCount(getInt(getColumnIndex(COLUMN_SHOW_ITEM_COUNT)));
                show.setDescription(getString(getColumnIndex(COLUMN_SHOW_DESCRIPTION)));
                show.setHasAlerts(getInt(getColumnIndex(COLUMN_SHOW_HAS_ALERTS)) != 0);
                show.setWallpaperUrl(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_URL)));
                show.setWallpaperTitle(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_TITLE)));
                show.setPdfUrl(getString(getColumnIndex(COLUMN_SHOW_PDF_URL)));
                show.setPdfTitle(getString(getColumnIndex(COLUMN_SHOW_PDF_TITLE)));
                show.setBonusUrl(getString(getColumnIndex(COLUMN_SHOW_BONUS_URL)));
                show.setBonusTitle(getString(getColumnIndex(COLUMN_SHOW_BONUS_TITLE)));
                // The app id read back here is what checkStandaloneUpgrade compares against this
                // build's id.
                show.setAppId(getString(getColumnIndex(COLUMN_SHOW_APP_ID)));
                show.setCutoffDate(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_SHOW_CUTOFF_DATE))));
                show.setHasAudio(getInt(getColumnIndex(COLUMN_SHOW_HAS_AUDIO)) != 0);
                show.setHasBonus(getInt(getColumnIndex(COLUMN_SHOW_HAS_BONUS)) != 0);
                show.setHasPremium(getInt(getColumnIndex(COLUMN_SHOW_HAS_PREMIUM)) != 0);
                show.setHasVideo(getInt(getColumnIndex(COLUMN_SHOW_HAS_VIDEO)) != 0);
                show.setHasPdf(getInt(getColumnIndex(COLUMN_SHOW_HAS_PDF)) != 0);
                show.setHasText(getInt(getColumnIndex(COLUMN_SHOW_HAS_TEXT)) != 0);
                show.setIsAuthorized(getInt(getColumnIndex(COLUMN_SHOW_IS_AUTHORIZED)) != 0);
                // Reading the position here is what lets installShow find the next free position
                // from queryMyShows.
                show.setInstallPosition(getInt(getColumnIndex(COLUMN_SHOW_INSTALL_POSITION)));
            }
            return show;
        }
    }
}
