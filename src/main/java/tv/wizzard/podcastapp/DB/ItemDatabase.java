/*
 * Maps episodes to the item table and builds the queries that list them. create and the version
 * steps in migrateToVersion shape the table. updateItem writes a whole Item as an update-or-insert
 * keyed by the backend id, and the narrower updates touch single columns. getQuerySelection and
 * queryList turn a list descriptor into SQL, collecting bind values in an argument list in the
 * same order as their placeholders; queryList adds the sort and the before/after window used to
 * step through a list, reading the playlist, playlist order and show tables where a list needs
 * them. Episode queries return an ItemCursor that the caller moves and closes, while
 * queryPlaylistInfo and the count methods return a single row or number.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.Utils;

public class ItemDatabase {

    /**
     * Package-visible, like the id and sort date names, so other classes in this package can use
     * them in their own SQL.
     */
    static final String TABLE_ITEM = "item";
    // The backend's item id is the row id
    static final String COLUMN_ITEM_ID = "_id";
    private static final String COLUMN_ITEM_DEST_ID = "dest_id";
    private static final String COLUMN_ITEM_TITLE = "title";
    private static final String COLUMN_ITEM_BODY = "body";
    private static final String COLUMN_ITEM_BODY_DIRTY = "body_dirty";
    private static final String COLUMN_ITEM_RELEASED = "released";
    private static final String COLUMN_ITEM_TIME_STAMP = "time_stamp";
    static final String COLUMN_ITEM_SORT_DATE = "sort_date";
    private static final String COLUMN_ITEM_STAR_SORT_DATE = "star_sort_date";
    private static final String COLUMN_ITEM_BG_IMAGE = "bg_image";
    private static final String COLUMN_ITEM_THUMB = "thumb";
    private static final String COLUMN_ITEM_PERMALINK = "permalink";
    private static final String COLUMN_ITEM_URL = "url";
    private static final String COLUMN_ITEM_FILE_CLASS = "file_class";
    private static final String COLUMN_ITEM_DURATION = "duration";
    private static final String COLUMN_ITEM_FILE_SIZE = "file_size";
    private static final String COLUMN_ITEM_LOW_URL = "low_url";
    private static final String COLUMN_ITEM_LOW_FILE_CLASS = "low_file_class";
    private static final String COLUMN_ITEM_LOW_DURATION = "low_duration";
    private static final String COLUMN_ITEM_LOW_FILE_SIZE = "low_file_size";
    private static final String COLUMN_ITEM_WALLPAPER = "wallpaper";
    private static final String COLUMN_ITEM_PDF = "pdf";
    private static final String COLUMN_ITEM_BONUS = "bonus";
    private static final String COLUMN_ITEM_BONUS_FILE_CLASS = "bonus_file_class";
    private static final String COLUMN_ITEM_BONUS_WALLPAPER_TITLE = "bonus_wallpaper_title";
    private static final String COLUMN_ITEM_BONUS_PDF_TITLE = "bonus_pdf_title";
    private static final String COLUMN_ITEM_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_ITEM_CATEGORY_ID = "item_category_id";
    private static final String COLUMN_ITEM_LOCKABLE = "lockable";
    private static final String COLUMN_ITEM_DOWNLOADED = "downloaded";

    // Per-episode state columns, public for setAllEpisodesUpdated(destId, column, value)
    public static final String COLUMN_ITEM_UPDATE_TIMESTAMP = "update_timestamp";
    public static final String COLUMN_ITEM_NEW = "is_new";
    public static final String COLUMN_ITEM_STAR = "star";
    public static final String COLUMN_ITEM_AUTO_DOWNLOAD = "auto_download";
    public static final String COLUMN_ITEM_LAST_PLAYED = "last_played";
    public static final String COLUMN_ITEM_PLAYED = "played";
    public static final String COLUMN_ITEM_PLAYING = "playing";

    // Columns of the cursor queryPlaylistInfo returns
    public static final String PLAYLIST_INFO_COUNT = "item_count";
    public static final String PLAYLIST_INFO_DURATION = "total_duration";

    /**
     * The full current schema, used for a fresh install; an upgraded database reaches the same
     * columns through the ITEM_ADDED_* steps, so a new column needs both an entry here and a new
     * step with its own migrate case.
     */
    private static final SqlHelper.TableColumn ITEM_TABLE[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIME_STAMP, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL DEFAULT -1 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BG_IMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_NEW, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
    };

    // Columns each schema step added to the version 8 table; together with it they make ITEM_TABLE.
    private static final SqlHelper.TableColumn ITEM_ADDED_9[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL DEFAULT 0 "),
    };

    private static final SqlHelper.TableColumn ITEM_ADDED_11[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL DEFAULT -1 "),
    };

    private static final SqlHelper.TableColumn ITEM_ADDED_12[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * All nullable text, so rows that existed before this step read these fields as null without
     * any backfill.
     */
    private static final SqlHelper.TableColumn ITEM_ADDED_15[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
    };

    private static final SqlHelper.TableColumn ITEM_ADDED_16[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL DEFAULT 0 "),
    };

    private static final SqlHelper.TableColumn ITEM_ADDED_17[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * Nullable text and zero-default integers, so existing rows need no backfill when the step
     * runs.
     */
    private static final SqlHelper.TableColumn ITEM_ADDED_19[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * body_dirty starts null and playing starts 0 on existing rows.
     */
    private static final SqlHelper.TableColumn ITEM_ADDED_20[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
    };

    /**
     * A table created here already has every column the ITEM_ADDED_* steps would add.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper dbHelper = new SqlHelper(ITEM_TABLE);
        dbHelper.setTableName(TABLE_ITEM);
        db.execSQL(dbHelper.getCreateSql());
    }

    /**
     * The item table exists since version 8; the steps below add columns. Other versions leave
     * the table alone.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Each case handles one target version, so upgrading across several versions needs one
        // call per version in turn; versions 10, 13, 14 and 18 have no case here and change
        // nothing.
        switch (version) {
            case 9:
                addColumns(db, ITEM_ADDED_9);
                break;
            case 11:
                addColumns(db, ITEM_ADDED_11);
                // Episodes starred before this step keep their release order among favorites
                db.execSQL("UPDATE " + TABLE_ITEM + " SET " + COLUMN_ITEM_STAR_SORT_DATE + " = " + COLUMN_ITEM_SORT_DATE);
                break;
            case 12:
                addColumns(db, ITEM_ADDED_12);
                break;
            case 15:
                addColumns(db, ITEM_ADDED_15);
                break;
            case 16:
                addColumns(db, ITEM_ADDED_16);
                break;
            case 17:
                addColumns(db, ITEM_ADDED_17);
                break;
            case 19:
                addColumns(db, ITEM_ADDED_19);
                break;
            case 20:
                addColumns(db, ITEM_ADDED_20);
                break;
        }
    }

    /**
     * Runs each statement SqlHelper builds for the given columns against the item table, in order,
     * since SQLite's ALTER TABLE adds one column per statement.
     */
    private void addColumns(SQLiteDatabase db, SqlHelper.TableColumn[] columns) {
        SqlHelper dbHelper = new SqlHelper(columns);
        dbHelper.setTableName(TABLE_ITEM);
        for (String sql : dbHelper.getAddColumnsSql()) {
            db.execSQL(sql);
        }
    }

    /**
     * Episodes stored before version 9 have no dest id (0). A single-show build lists them all,
     * but a catalog build reaches episodes only through their show, so when the database holds
     * exactly one show (the single-show build's) its episodes are given that show. Episodes that
     * have a dest id are never touched, so repeating this changes nothing.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        // Bind values: 0 picks only episodes without a dest id and 1 is the required show count;
        // with zero or several shows the count test fails for every row and nothing changes, and
        // with one show MIN returns that show's dest id.
        db.execSQL("UPDATE " + TABLE_ITEM + " SET " + COLUMN_ITEM_DEST_ID + " = (SELECT MIN("
                        + ShowDatabase.COLUMN_SHOW_DEST_ID + ") FROM " + ShowDatabase.TABLE_SHOW + ") WHERE "
                        + COLUMN_ITEM_DEST_ID + " = ? AND (SELECT COUNT(*) FROM " + ShowDatabase.TABLE_SHOW + ") = ?",
                new Object[]{0, 1});
    }

    /**
     * Updates the episode's row, or inserts it under its item id when there is none yet. Uses the
     * given handle, so it also works inside onCreate/onUpgrade.
     */
    public long updateItem(SQLiteDatabase db, Item item) {
        // Every column is written, so an Item read earlier and saved later overwrites state such
        // as last played or star that was changed in the meantime.
        ContentValues values = new ContentValues();
        values.put(COLUMN_ITEM_DEST_ID, item.getDestId());
        values.put(COLUMN_ITEM_TITLE, item.getTitle());
        values.put(COLUMN_ITEM_BODY, item.getBody());
        values.put(COLUMN_ITEM_BODY_DIRTY, item.getBodyDirty());
        values.put(COLUMN_ITEM_RELEASED, item.getReleased());
        // Dates are stored through SqlHelper.dateToLong, and ItemCursor reads them back with
        // SqlHelper.longToDate.
        values.put(COLUMN_ITEM_TIME_STAMP, SqlHelper.dateToLong(item.getTimeStamp()));
        values.put(COLUMN_ITEM_SORT_DATE, SqlHelper.dateToLong(item.getSortDate()));
        values.put(COLUMN_ITEM_STAR_SORT_DATE, SqlHelper.dateToLong(item.getStarSortDate()));
        values.put(COLUMN_ITEM_UPDATE_TIMESTAMP, SqlHelper.dateToLong(item.getUpdateTimestamp()));
        values.put(COLUMN_ITEM_BG_IMAGE, item.getBgImage());
        values.put(COLUMN_ITEM_THUMB, item.getThumb());
        values.put(COLUMN_ITEM_PERMALINK, item.getPermalink());
        values.put(COLUMN_ITEM_URL, item.getUrl());
        values.put(COLUMN_ITEM_FILE_CLASS, item.getFileClass());
        values.put(COLUMN_ITEM_DURATION, item.getDuration());
        values.put(COLUMN_ITEM_FILE_SIZE, item.getFileSize());
        values.put(COLUMN_ITEM_LOW_URL, item.getLowUrl());
        values.put(COLUMN_ITEM_LOW_FILE_CLASS, item.getLowFileClass());
        values.put(COLUMN_ITEM_LOW_DURATION, item.getLowDuration());
        values.put(COLUMN_ITEM_LOW_FILE_SIZE, item.getLowFileSize());
        values.put(COLUMN_ITEM_WALLPAPER, item.getWallpaper());
        values.put(COLUMN_ITEM_PDF, item.getPdf());
        values.put(COLUMN_ITEM_BONUS, item.getBonus());
        values.put(COLUMN_ITEM_BONUS_FILE_CLASS, item.getBonusFileClass());
        values.put(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, item.getBonusWallpaperTitle());
        values.put(COLUMN_ITEM_BONUS_PDF_TITLE, item.getBonusPdfTitle());
        values.put(COLUMN_ITEM_BONUS_TITLE, item.getBonusTitle());
        values.put(COLUMN_ITEM_CATEGORY_ID, item.getItemCategoryId());
        // Booleans are stored as 1 or 0, matching the "= 1" tests in the queries and the "!= 0"
        // tests in ItemCursor.
        values.put(COLUMN_ITEM_LOCKABLE, item.isLockable() ? 1 : 0);
        values.put(COLUMN_ITEM_NEW, item.isNew() ? 1 : 0);
        values.put(COLUMN_ITEM_STAR, item.isStar() ? 1 : 0);
        values.put(COLUMN_ITEM_DOWNLOADED, item.getDownloaded());
        values.put(COLUMN_ITEM_AUTO_DOWNLOAD, item.isAutoDownload() ? 1 : 0);
        values.put(COLUMN_ITEM_LAST_PLAYED, item.getLastPlayed());
        values.put(COLUMN_ITEM_PLAYED, item.isPlayed() ? 1 : 0);
        values.put(COLUMN_ITEM_PLAYING, item.isPlaying() ? 1 : 0);

        // Update first and insert only when no row has this id, so saving the same episode again
        // keeps a single row.
        int rows = db.update(TABLE_ITEM, values,
                COLUMN_ITEM_ID + "=?", new String[]{String.valueOf(item.getItemId())});
        if (rows == 0) {
            // The id is added only for the insert, making the backend id the row id.
            values.put(COLUMN_ITEM_ID, item.getItemId());
            db.insert(TABLE_ITEM, null, values);
        }
        // Returns the item's own id rather than the insert result.
        return item.getItemId();
    }

    public long updateItem(Item item, SQLiteOpenHelper db) {
        // Same upsert through the helper's writable database, for callers outside setup or
        // upgrade.
        return this.updateItem(db.getWritableDatabase(), item);
    }

    /**
     * Deletes only the episode row; playlist order rows and download rows for it are not touched
     * here.
     */
    public boolean removeItem(long itemId, SQLiteOpenHelper db) {
        int rows = db.getWritableDatabase().delete(TABLE_ITEM,
                COLUMN_ITEM_ID + "=?", new String[]{String.valueOf(itemId)});
        return rows > 0;
    }

    /**
     * Writes only last_played, leaving the rest of the row as stored; false when no episode has
     * that id.
     */
    public boolean updateProgressForItem(long itemId, int progress, SQLiteOpenHelper db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ITEM_LAST_PLAYED, progress);
        int rows = db.getWritableDatabase().update(TABLE_ITEM, values,
                COLUMN_ITEM_ID + "=?", new String[]{String.valueOf(itemId)});
        return rows > 0;
    }

    /**
     * Sets one state column (one of the public COLUMN_ITEM_* names) on every episode of a show
     * and returns how many rows changed.
     */
    public int setAllEpisodesUpdated(long destId, String columnName, long value, SQLiteOpenHelper db) {
        // The column name goes straight into the update, so it must be an existing item column;
        // episodes of other shows are left alone.
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        return db.getWritableDatabase().update(TABLE_ITEM, values,
                COLUMN_ITEM_DEST_ID + "=?", new String[]{String.valueOf(destId)});
    }

    public int setAllEpisodesUpdated(long destId, String columnName, boolean value, SQLiteOpenHelper db) {
        // True is stored as 1 and false as 0, e.g. clearing the new flag on every episode of show
        // 42 passes (42, COLUMN_ITEM_NEW, false).
        return this.setAllEpisodesUpdated(destId, columnName, value ? 1L : 0L, db);
    }

    public ItemDatabase.ItemCursor queryItem(long itemId, SQLiteOpenHelper db) {
        // The limit "1" keeps the cursor to the single row with this id.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM,
                null,
                COLUMN_ITEM_ID + "=?",
                new String[]{String.valueOf(itemId)},
                null,
                null,
                null,
                "1");
        return new ItemDatabase.ItemCursor(cursor);
    }

    /**
     * The WHERE clause (on the item table, unqualified column names) that picks the episodes of
     * a list; its bind values are appended to args in order. For a playlist (type 1000 + id) it
     * is the playlist's rule, read from the playlist row: starred only, downloaded only, and one
     * show (or, for dest id 0, the shows in My Shows). Null picks every episode.
     */
    public String getQuerySelection(ListDescriptor listDescriptor, ArrayList<String> args) {
        // Each condition is added together with its bind values, so the i-th placeholder of the
        // joined clause takes the i-th entry of args; any new condition must add its values at the
        // same moment.
        ArrayList<String> conditions = new ArrayList<String>();
        if (listDescriptor != null) {
            int type = listDescriptor.getType();
            // A playlist list is decided by the playlist's stored rule alone.
            if (type >= LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET) {
                conditions.add(getPlaylistRuleSelection(type - LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET, args));
            } else {
                // A dest id of 0 adds no show condition, so the list spans every show.
                if (listDescriptor.getDestId() > 0) {
                    conditions.add(COLUMN_ITEM_DEST_ID + " = ?");
                    args.add(String.valueOf(listDescriptor.getDestId()));
                }
                if (type == LibsynListDescriptor.TYPE_FAVORITES) {
                    conditions.add(COLUMN_ITEM_STAR + " = ?");
                    args.add("1");
                } else if (type == LibsynListDescriptor.TYPE_DOWNLOADS) {
                    // Both tests are needed because the column is nullable text and "" also means
                    // not downloaded.
                    conditions.add(COLUMN_ITEM_DOWNLOADED + " IS NOT NULL AND " + COLUMN_ITEM_DOWNLOADED + " <> ?");
                    args.add("");
                } else if (type == LibsynListDescriptor.TYPE_CATEGORY) {
                    conditions.add(COLUMN_ITEM_CATEGORY_ID + " = ?");
                    args.add(String.valueOf(listDescriptor.getItemCategoryId()));
                }
                addFilters(listDescriptor, conditions, args);
            }
        }
        // With no conditions this yields "1", which SQLite treats as true, so the WHERE keeps
        // every row.
        return joinConditions(conditions);
    }

    private String getPlaylistRuleSelection(long playlistId, ArrayList<String> args) {
        // Each subquery reads one column of the playlist row and binds the playlist id as its own
        // placeholder, which is why the id is appended again for every use.
        String playlist = PlaylistDatabase.TABLE_PLAYLIST + " p WHERE p." + PlaylistDatabase.COLUMN_PLAYLIST_ROWID + " = ?";
        String starredOnly = "(SELECT p." + PlaylistDatabase.COLUMN_PLAYLIST_INCLUDE_STARRED_ONLY + " FROM " + playlist + ")";
        String downloadedOnly = "(SELECT p." + PlaylistDatabase.COLUMN_PLAYLIST_INCLUDE_DOWNLOADED_ONLY + " FROM " + playlist + ")";
        String destId = "(SELECT p." + PlaylistDatabase.COLUMN_PLAYLIST_DEST_ID + " FROM " + playlist + ")";
        String id = String.valueOf(playlistId);

        // Values are bound as text, so each is compared with a column (or a one-column subquery),
        // whose integer affinity converts it
        StringBuilder sb = new StringBuilder();
        // Starred rule: a playlist flag of 0 lets every episode through, otherwise the episode
        // must be starred; args in placeholder order are the id, "0" and "1".
        sb.append("(").append(starredOnly).append(" = ? OR ").append(COLUMN_ITEM_STAR).append(" = ?)");
        args.add(id);
        args.add("0");
        args.add("1");
        // Downloaded rule: a flag of 0 passes every episode, otherwise the downloaded path must be
        // set and non-empty; args are the id, "0" and "".
        sb.append(" AND (").append(downloadedOnly).append(" = ? OR (").append(COLUMN_ITEM_DOWNLOADED)
                .append(" IS NOT NULL AND ").append(COLUMN_ITEM_DOWNLOADED).append(" <> ?))");
        args.add(id);
        args.add("0");
        args.add("");
        // A playlist of dest id 0 takes the episodes of every show in My Shows
        sb.append(" AND (CASE WHEN ").append(destId).append(" > ? THEN ").append(COLUMN_ITEM_DEST_ID).append(" = ").append(destId)
                .append(" ELSE ").append(COLUMN_ITEM_DEST_ID).append(" IN (SELECT s.").append(ShowDatabase.COLUMN_SHOW_DEST_ID)
                .append(" FROM ").append(ShowDatabase.TABLE_SHOW).append(" s WHERE s.").append(ShowDatabase.COLUMN_SHOW_INSTALL_POSITION)
                .append(" >= ?) END)");
        // Four values for the CASE, in placeholder order: the id and "0" for the dest id test, the
        // id for the THEN branch's subquery, and "0" for the install position test in the ELSE
        // branch.
        args.add(id);
        args.add("0");
        args.add(id);
        args.add("0");
        return sb.toString();
    }

    /**
     * The search text matches title or description; the scope keeps one kind of episode
     * ("Audio", "Video", "PDF" or "Text", any case). Other scopes, like "All", keep everything.
     */
    private void addFilters(ListDescriptor listDescriptor, ArrayList<String> conditions, ArrayList<String> args) {
        // The search text is bound twice, once per column, wrapped in % so it matches anywhere;
        // SQLite's LIKE ignores ASCII case.
        String searchText = listDescriptor.getSearchText();
        if (!Utils.empty(searchText)) {
            conditions.add("(" + COLUMN_ITEM_TITLE + " LIKE ? OR " + COLUMN_ITEM_BODY + " LIKE ?)");
            args.add("%" + searchText + "%");
            args.add("%" + searchText + "%");
        }
        String scope = listDescriptor.getScopeText();
        if (!Utils.empty(scope)) {
            // Lower-casing with Locale.US keeps the match stable in locales such as Turkish, where
            // "VIDEO" would otherwise lower to a different spelling.
            scope = scope.toLowerCase(Locale.US);
            if (scope.equals("audio") || scope.equals("video") || scope.equals("pdf")) {
                conditions.add(COLUMN_ITEM_FILE_CLASS + " = ?");
                args.add(scope);
            } else if (scope.equals("text")) {
                // NULL is tested on its own because NOT IN gives unknown for a NULL file class,
                // which would drop text episodes stored without a class.
                conditions.add("(" + COLUMN_ITEM_FILE_CLASS + " IS NULL OR " + COLUMN_ITEM_FILE_CLASS + " NOT IN (?, ?, ?))");
                args.add("audio");
                args.add("video");
                args.add("pdf");
            }
        }
    }

    private String joinConditions(ArrayList<String> conditions) {
        if (conditions.isEmpty()) {
            return "1";
        }
        StringBuilder sb = new StringBuilder();
        for (String condition : conditions) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // Each condition is wrapped in parentheses so an OR inside one, like the search test
            // or the direction window, cannot bind across the AND.
            sb.append("(").append(condition).append(")");
        }
        return sb.toString();
    }

    /**
     * The episodes of a list in display order: newest first (oldest first when the descriptor is
     * ascending) by release, favorites by when they were starred, playlists by their stored order.
     * With direction 1 only the episodes after itemId are returned, nearest first; with -1 only
     * those before it, nearest first; with 0 the whole list.
     */
    private ItemDatabase.ItemCursor queryList(SQLiteDatabase db, ListDescriptor listDescriptor, long itemId, int direction) {
        ArrayList<String> args = new ArrayList<String>();
        ArrayList<String> conditions = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        // Only item columns are selected, so ItemCursor finds _id and the other item names even
        // when the order table is joined in.
        sql.append("SELECT ").append(TABLE_ITEM).append(".* FROM ").append(TABLE_ITEM);

        String orderColumn;
        boolean ascending;
        String currentKey;
        ArrayList<String> currentKeyArgs = new ArrayList<String>();
        String itemIdColumn = TABLE_ITEM + "." + COLUMN_ITEM_ID;

        // A playlist list is the episodes that have an order row for that playlist, joined so the
        // stored order can drive the sort; the search and scope filters still apply.
        if (listDescriptor != null && listDescriptor.getType() >= LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET) {
            String playlistId = String.valueOf(listDescriptor.getType() - LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET);
            String orderTable = PlaylistOrderDatabase.TABLE_PLAYLIST_ORDER;
            sql.append(" INNER JOIN ").append(orderTable).append(" ON ").append(itemIdColumn).append(" = ")
                    .append(orderTable).append(".").append(PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ITEM_ID);
            conditions.add(orderTable + "." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?");
            args.add(playlistId);
            addFilters(listDescriptor, conditions, args);
            orderColumn = orderTable + "." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ORDER;
            ascending = true;
            // A subquery giving the reference episode's own sort value; its bind values are kept
            // apart in currentKeyArgs so they can be appended once for each use.
            currentKey = "(SELECT o." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ORDER + " FROM " + orderTable
                    + " o WHERE o." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ? AND o."
                    + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ITEM_ID + " = ?)";
            currentKeyArgs.add(playlistId);
            currentKeyArgs.add(String.valueOf(itemId));
        } else {
            // For other lists the whole getQuerySelection clause goes in as a single condition.
            conditions.add(getQuerySelection(listDescriptor, args));
            String sortColumn = (listDescriptor != null && listDescriptor.getType() == LibsynListDescriptor.TYPE_FAVORITES)
                    ? COLUMN_ITEM_STAR_SORT_DATE : COLUMN_ITEM_SORT_DATE;
            orderColumn = TABLE_ITEM + "." + sortColumn;
            // A null descriptor sorts newest first.
            ascending = listDescriptor != null && listDescriptor.isAscending();
            currentKey = "(SELECT s." + sortColumn + " FROM " + TABLE_ITEM + " s WHERE s." + COLUMN_ITEM_ID + " = ?)";
            currentKeyArgs.add(String.valueOf(itemId));
        }

        // If the reference episode is not in the list (or not in the playlist), currentKey is
        // NULL, every comparison is unknown and the cursor comes back empty.
        if (direction != 0) {
            // Rows after the current one in list order, or before it; equal keys fall back to the id
            String compare = (ascending == (direction > 0)) ? " > " : " < ";
            // Ties on the sort value are split by id in the same direction as the ORDER BY's
            // second key, so stepping through episodes with the same date neither skips nor
            // repeats one.
            conditions.add(orderColumn + compare + currentKey + " OR (" + orderColumn + " = " + currentKey
                    + " AND " + itemIdColumn + compare + "?)");
            // currentKey appears twice in the condition, so its values are appended twice,
            // followed by the item id for the tie test.
            args.addAll(currentKeyArgs);
            args.addAll(currentKeyArgs);
            args.add(String.valueOf(itemId));
            if (direction < 0) {
                ascending = !ascending;
            }
        }

        String sortOrder = ascending ? " ASC" : " DESC";
        sql.append(" WHERE ").append(joinConditions(conditions));
        // The id is the second sort key, so rows with equal dates keep a fixed order between
        // queries, which the tie test relies on.
        sql.append(" ORDER BY ").append(orderColumn).append(sortOrder).append(", ").append(itemIdColumn).append(sortOrder);

        // args must match the placeholders in the order they appear in the SQL: any join
        // placeholders first, then each WHERE condition in turn.
        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        return new ItemDatabase.ItemCursor(cursor);
    }

    /**
     * Uses the given handle, so it also works inside onUpgrade. A null descriptor lists every
     * episode.
     */
    public ItemDatabase.ItemCursor queryItems(SQLiteDatabase db, ListDescriptor listDescriptor) {
        // An itemId of 0 and direction 0 ask queryList for the whole list with no window.
        return this.queryList(db, listDescriptor, 0, 0);
    }

    public ItemDatabase.ItemCursor queryItems(SQLiteOpenHelper db, ListDescriptor listDescriptor) {
        return this.queryItems(db.getReadableDatabase(), listDescriptor);
    }

    /**
     * The episodes that follow (forward) or precede the given one in the list, nearest first.
     */
    public ItemDatabase.ItemCursor queryNextItems(SQLiteOpenHelper db, ListDescriptor listDescriptor, long itemId, boolean forward) {
        // forward maps to direction 1 and backward to -1; queryList builds the window and the
        // nearest-first sort.
        return this.queryList(db.getReadableDatabase(), listDescriptor, itemId, forward ? 1 : -1);
    }

    /**
     * A show's episodes released between the two dates (inclusive), newest first.
     */
    public ItemDatabase.ItemCursor queryMarkDateRange(SQLiteOpenHelper db, Date startDate, Date endDate, long destId) {
        // Both bounds go through dateToLong like the stored time stamps, so they are compared on
        // the same scale; the result is sorted by sort date, not by the time stamp it filters on.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM,
                null,
                COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_TIME_STAMP + " >= ? AND " + COLUMN_ITEM_TIME_STAMP + " <= ?",
                new String[]{String.valueOf(destId), String.valueOf(SqlHelper.dateToLong(startDate)),
                        String.valueOf(SqlHelper.dateToLong(endDate))},
                null,
                null,
                COLUMN_ITEM_SORT_DATE + " DESC, " + COLUMN_ITEM_ID + " DESC");
        return new ItemDatabase.ItemCursor(cursor);
    }

    /**
     * A show's episodes not written since the cutoff, i.e. those the last update did not see.
     */
    public ItemDatabase.ItemCursor queryUnupdatedItems(SQLiteOpenHelper db, Date cutoffDate, long destId) {
        // The test is strictly less than, so an episode whose update timestamp equals the cutoff
        // counts as updated.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM,
                null,
                COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_UPDATE_TIMESTAMP + " < ?",
                new String[]{String.valueOf(destId), String.valueOf(SqlHelper.dateToLong(cutoffDate))},
                null,
                null,
                null);
        return new ItemDatabase.ItemCursor(cursor);
    }

    /**
     * A show's episodes marked for auto download or released after the previous update's cutoff
     * (none are new without one), newest first.
     */
    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(SQLiteOpenHelper db, Date cutoffDate, long destId) {
        String selection;
        String[] selectionArgs;
        // Without a cutoff only the auto-download episodes are returned.
        if (cutoffDate != null) {
            selection = COLUMN_ITEM_DEST_ID + " = ? AND (" + COLUMN_ITEM_AUTO_DOWNLOAD + " = ? OR "
                    + COLUMN_ITEM_TIME_STAMP + " > ?)";
            // The cutoff is bound as getTime() milliseconds; with a cutoff of 1000 an episode with
            // time_stamp 1001 is kept and one with 1000 is not, along with every auto-download
            // episode.
            selectionArgs = new String[]{String.valueOf(destId), "1", String.valueOf(cutoffDate.getTime())};
        } else {
            selection = COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_AUTO_DOWNLOAD + " = ?";
            selectionArgs = new String[]{String.valueOf(destId), "1"};
        }
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,
                null,
                COLUMN_ITEM_SORT_DATE + " DESC, " + COLUMN_ITEM_ID + " DESC");
        return new ItemDatabase.ItemCursor(cursor);
    }

    /**
     * One row: the number of episodes in the playlist (PLAYLIST_INFO_COUNT) and their total
     * duration in seconds (PLAYLIST_INFO_DURATION).
     */
    public Cursor queryPlaylistInfo(SQLiteOpenHelper db, long playlistId) {
        String orderTable = PlaylistOrderDatabase.TABLE_PLAYLIST_ORDER;
        // The inner join counts only order rows whose episode still exists, and IFNULL turns SUM's
        // NULL over zero rows into 0, so an empty playlist gives 0 and 0.
        String sql = "SELECT COUNT(" + TABLE_ITEM + "." + COLUMN_ITEM_ID + ") AS " + PLAYLIST_INFO_COUNT
                + ", IFNULL(SUM(" + TABLE_ITEM + "." + COLUMN_ITEM_DURATION + "), 0) AS " + PLAYLIST_INFO_DURATION
                + " FROM " + TABLE_ITEM + " INNER JOIN " + orderTable + " ON " + TABLE_ITEM + "." + COLUMN_ITEM_ID
                + " = " + orderTable + "." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ITEM_ID
                + " WHERE " + orderTable + "." + PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_PLAYLIST_ID + " = ?";
        // An aggregate without GROUP BY returns exactly one row; the caller moves to it and closes
        // the cursor.
        return db.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(playlistId)});
    }

    private int queryCount(SQLiteOpenHelper db, String selection, String[] selectionArgs) {
        // COUNT(*) returns a single row; count stays 0 if the cursor cannot move to it, and the
        // cursor is closed here before returning.
        Cursor cursor = db.getReadableDatabase().query(TABLE_ITEM,
                new String[]{"COUNT(*)"},
                selection,
                selectionArgs,
                null,
                null,
                null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Counts every episode of the show, whatever its state.
     */
    public int queryItemCount(long destId, SQLiteOpenHelper db) {
        return queryCount(db, COLUMN_ITEM_DEST_ID + " = ?", new String[]{String.valueOf(destId)});
    }

    public int queryNewItemCount(long destId, SQLiteOpenHelper db) {
        return queryCount(db, COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_NEW + " = ?",
                new String[]{String.valueOf(destId), "1"});
    }

    public int queryFavoritedCount(long destId, SQLiteOpenHelper db) {
        return queryCount(db, COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_STAR + " = ?",
                new String[]{String.valueOf(destId), "1"});
    }

    public int queryDownloadedCount(long destId, SQLiteOpenHelper db) {
        // Same downloaded test as the downloads list uses: a path that is set and not "".
        return queryCount(db, COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_DOWNLOADED + " IS NOT NULL AND "
                + COLUMN_ITEM_DOWNLOADED + " <> ?", new String[]{String.valueOf(destId), ""});
    }

    public int queryItemsForCategoryCount(long categoryId, SQLiteOpenHelper db) {
        // Counts across all shows.
        return queryCount(db, COLUMN_ITEM_CATEGORY_ID + " = ?", new String[]{String.valueOf(categoryId)});
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
    }

    public static class ItemCursor extends CursorWrapper {

        public ItemCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Null when the cursor is not on a row, e.g. past the last one.
         */
        public Item getItem() {
            Item item = null;
            // A fresh cursor is before its first row, so the caller must move it first; every
            // column is read by name, so neither the table's column order nor a joined query's
            // changes the result.
            if (!isBeforeFirst() && !isAfterLast()) {
                item = new Item(getLong(getColumnIndex(COLUMN_ITEM_ID)));
                item.setDestId(getLong(getColumnIndex(COLUMN_ITEM_DEST_ID)));
                item.setTitle(getString(getColumnIndex(COLUMN_ITEM_TITLE)));
                item.setBody(getString(getColumnIndex(COLUMN_ITEM_BODY)));
                item.setBodyDirty(getString(getColumnIndex(COLUMN_ITEM_BODY_DIRTY)));
                item.setReleased(getString(getColumnIndex(COLUMN_ITEM_RELEASED)));
                item.setTimeStamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ITEM_TIME_STAMP))));
                item.setSortDate(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ITEM_SORT_DATE))));
                item.setStarSortDate(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ITEM_STAR_SORT_DATE))));
                item.setUpdateTimestamp(SqlHelper.longToDate(getLong(getColumnIndex(COLUMN_ITEM_UPDATE_TIMESTAMP))));
                item.setBgImage(getString(getColumnIndex(COLUMN_ITEM_BG_IMAGE)));
                item.setThumb(getString(getColumnIndex(COLUMN_ITEM_THUMB)));
                item.setPermalink(getString(getColumnIndex(COLUMN_ITEM_PERMALINK)));
                item.setUrl(getString(getColumnIndex(COLUMN_ITEM_URL)));
                item.setFileClass(getString(getColumnIndex(COLUMN_ITEM_FILE_CLASS)));
                item.setDuration(getInt(getColumnIndex(COLUMN_ITEM_DURATION)));
                item.setFileSize(getInt(getColumnIndex(COLUMN_ITEM_FILE_SIZE)));
                item.setLowUrl(getString(getColumnIndex(COLUMN_ITEM_LOW_URL)));
                item.setLowFileClass(getString(getColumnIndex(COLUMN_ITEM_LOW_FILE_CLASS)));
                item.setLowDuration(getInt(getColumnIndex(COLUMN_ITEM_LOW_DURATION)));
                item.setLowFileSize(getInt(getColumnIndex(COLUMN_ITEM_LOW_FILE_SIZE)));
                item.setWallpaper(getString(getColumnIndex(COLUMN_ITEM_WALLPAPER)));
                item.setPdf(getString(getColumnIndex(COLUMN_ITEM_PDF)));
                item.setBonus(getString(getColumnIndex(COLUMN_ITEM_BONUS)));
                item.setBonusFileClass(getString(getColumnIndex(COLUMN_ITEM_BONUS_FILE_CLASS)));
                item.setBonusWallpaperTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_WALLPAPER_TITLE)));
                item.setBonusPdfTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_PDF_TITLE)));
                item.setBonusTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_TITLE)));
                item.setItemCategoryId(getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ID)));
                // setLockable also clears the Item's cached lock state, which a new object does
                // not have yet.
                item.setLockable(getInt(getColumnIndex(COLUMN_ITEM_LOCKABLE)) != 0);
                item.setIsNew(getInt(getColumnIndex(COLUMN_ITEM_NEW)) != 0);
                item.setStar(getInt(getColumnIndex(COLUMN_ITEM_STAR)) != 0);
                item.setDownloaded(getString(getColumnIndex(COLUMN_ITEM_DOWNLOADED)));
                item.setAutoDownload(getInt(getColumnIndex(COLUMN_ITEM_AUTO_DOWNLOAD)) != 0);
                item.setLastPlayed(getInt(getColumnIndex(COLUMN_ITEM_LAST_PLAYED)));
                item.setIsPlayed(getInt(getColumnIndex(COLUMN_ITEM_PLAYED)) != 0);
                item.setIsPlaying(getInt(getColumnIndex(COLUMN_ITEM_PLAYING)) != 0);
            }
            return item;
        }
    }
}
