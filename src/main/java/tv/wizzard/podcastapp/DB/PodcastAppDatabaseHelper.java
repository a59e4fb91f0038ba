/*
 * Opens the single SQLite database "data" and shares it among nine per-table helper objects
 * (shows, items, alerts, categories, downloads, playlist order, playlists, application, item
 * categories). The create, open and upgrade hooks call each helper in a fixed order. The public
 * methods pass this helper to the matching table object, which opens the database itself. A lazily
 * built static instance is the one shared entry point. A failed or too-old upgrade drops and
 * rebuilds every table, then sends a delayed user-facing system message.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class PodcastAppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME="data";
    /**
     * onUpgrade steps from the stored schema version up to this value, so raising it makes every
     * table helper's migrateToVersion run for each new number.
     */
    private static final int VERSION=20;

    private final ShowDatabase mShowDb;
    private final ItemDatabase mItemDb;
    private final AlertDatabase mAlertDb;
    private final CategoryDatabase mCategoryDb;
    private final DownloadsDatabase mDownloadsDb;
    private final PlaylistOrderDatabase mPlaylistOrderDb;
    private final PlaylistDatabase mPlaylistDb;
    private final ApplicationDatabase mAppDb;
    private final ItemCategoryDatabase mItemCategoryDb;

    /**
     * Built on the first call to get() with the application context and kept for the process, so
     * all callers share one helper and one underlying connection.
     */
    private static PodcastAppDatabaseHelper sPodcastAppDatabaseHelper;

    /**
     * Private so that only get() constructs it. The table helpers are created here without a
     * database, because SQLiteOpenHelper opens the file only on the first getReadableDatabase or
     * getWritableDatabase call, which is when onCreate, onUpgrade and onOpen run.
     */
    private PodcastAppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

        mShowDb = new ShowDatabase();
        mItemDb = new ItemDatabase();
        mAlertDb = new AlertDatabase();
        mCategoryDb=new CategoryDatabase();
        mDownloadsDb=new DownloadsDatabase();
        mPlaylistOrderDb=new PlaylistOrderDatabase();
        mPlaylistDb=new PlaylistDatabase();
        mAppDb=new ApplicationDatabase();
        mItemCategoryDb=new ItemCategoryDatabase();
    }

    public static PodcastAppDatabaseHelper get() {
        if ( null == sPodcastAppDatabaseHelper ) {
            sPodcastAppDatabaseHelper=new PodcastAppDatabaseHelper(LibsynApp.getContext());
        }

        return sPodcastAppDatabaseHelper;
    }

    /**
     * Runs on every open, after any create or upgrade. Only writable connections run the
     * standalone checks, so a read-only open never attempts them.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            checkStandaloneUpgrade(db);
        }
    }

    /**
     * Only the catalog build runs these checks: shows first, then items, then playlists. Builds
     * with a destination id skip them entirely.
     */
    private void checkStandaloneUpgrade(SQLiteDatabase db) {
        // An empty app_dest_id means this build is the multi-show catalog app
        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        if ( isCatalog ) {
            mShowDb.checkStandaloneUpgrade(db);
            mItemDb.checkStandaloneUpgrade(db);
            mPlaylistDb.checkStandaloneUpgrade(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mShowDb.create(db);
        mItemDb.create(db);
        mAlertDb.create(db);
        mCategoryDb.create(db);
        mDownloadsDb.create(db);
        mPlaylistOrderDb.create(db);
        mPlaylistDb.create(db);
        mAppDb.create(db);
        mItemCategoryDb.create(db);

        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // createInitialRecords parses app_dest_id as an integer, so seeding runs only in builds
        // that define a destination id.
        if (!isCatalog) {
            createInitialRecords(db);
        }
    }

    /**
     * Seeds two playlists, one limited to starred items and one to downloaded items. This uses the
     * db handed in rather than getWritableDatabase, which SQLiteOpenHelper rejects as a recursive
     * call while onCreate is running. Each playlist's id is what updatePlaylist returns, and its
     * order rows are then built from the same selection a normal item query would use.
     */
    private void createInitialRecords(SQLiteDatabase db) {
        Playlist starredPlaylist = new Playlist();
        starredPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        starredPlaylist.setIncludeStarredOnly(true);
        starredPlaylist.setDestId(Integer.parseInt(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
        long newStarredId = mPlaylistDb.updatePlaylist(starredPlaylist, db);
        ArrayList<String> args = new ArrayList<String>();
        ListDescriptor starredDescriptor = starredPlaylist.determineListDescriptor();
        // getQuerySelection turns the descriptor into a WHERE string and appends its bound values
        // to args. The string and the list must therefore travel together into determinePlaylist.
        String selectionString = mItemDb.getQuerySelection(starredDescriptor, args);
        mPlaylistOrderDb.determinePlaylist(db, newStarredId, selectionString, args, false);

        // The new row id is stored under a fixed preference key so other code can find the starred
        // playlist without querying by flags.
        Utils.saveLongPreference(newStarredId, "LibsynStarPlaylist");

        Playlist downloadedPlaylist = new Playlist();
        downloadedPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        downloadedPlaylist.setIncludeDownloadedOnly(true);
        downloadedPlaylist.setDestId(Integer.parseInt(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
        long newDownloadedId = mPlaylistDb.updatePlaylist(downloadedPlaylist, db);
        // A fresh argument list is needed, because reusing args would carry the starred
        // selection's values into the downloaded selection.
        ArrayList<String> args2 = new ArrayList<String>();
        ListDescriptor downloadedDescriptor = downloadedPlaylist.determineListDescriptor();
        selectionString = mItemDb.getQuerySelection(downloadedDescriptor, args2);
        mPlaylistOrderDb.determinePlaylist(db, newDownloadedId, selectionString, args2, false);

        Utils.saveLongPreference(newDownloadedId, "LibsynDownloadPlaylist");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion >= 8) {

                boolean forceDownloadMigration = false;
                while (oldVersion < newVersion) {
                    // Every helper is called for every intermediate version in turn, so each step
                    // sees the schema left by the previous one, whatever the starting version.
                    mShowDb.migrateToVersion(db, oldVersion + 1);
                    mItemDb.migrateToVersion(db, oldVersion + 1);
                    mAlertDb.migrateToVersion(db, oldVersion + 1);
                    mCategoryDb.migrateToVersion(db, oldVersion + 1);
                    mDownloadsDb.migrateToVersion(db, oldVersion + 1);
                    mPlaylistOrderDb.migrateToVersion(db, oldVersion + 1);
                    mPlaylistDb.migrateToVersion(db, oldVersion + 1);
                    mAppDb.migrateToVersion(db, oldVersion + 1);
                    mItemCategoryDb.migrateToVersion(db, oldVersion + 1);
                    oldVersion++;
                    if(oldVersion == 13 )
                    {
                        forceDownloadMigration = true;
                    }
                }
                // Deferred until after the loop so the item and show tables already have their
                // final schema when items are rewritten.
                if(forceDownloadMigration)
                {
                    doDownloadMigration(db);
                }
            } else {
                dropDBs(db);
            }
        } catch (Exception ex) {
            // Partially applied migrations are discarded here together with all data, so the
            // rebuilt schema matches a fresh install.
            dropDBs(db);
        }
    }

    /**
     * Drops all nine tables and calls onCreate, which also re-seeds the starred and downloaded
     * playlists in builds with a destination id. It then schedules a notice telling the user their
     * saved state was lost.
     */
    private void dropDBs(SQLiteDatabase db) {
        mItemDb.dropTable(db);
        mShowDb.dropTable(db);
        mCategoryDb.dropTable(db);
        mAlertDb.dropTable(db);
        mDownloadsDb.dropTable(db);
        mPlaylistOrderDb.dropTable(db);
        mPlaylistDb.dropTable(db);
        mAppDb.dropTable(db);
        mItemCategoryDb.dropTable(db);
        onCreate(db);
        // The Handler runs on the main thread, so the database may first be opened on any thread.
        // The five-second delay gives the UI time to come up and receive the message before it is
        // broadcast.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle intentBundle = new Bundle();
                // The title and message travel as bundle extras on the SYSTEM_MESSAGE action, so
                // any receiver must read these exact keys.
                intentBundle.putString("title", "Unable to upgrade");
                intentBundle.putString("message", "Saved items such as played episodes, starred and downloaded episodes cannot be retained.  Previous app version was too old to recover.");

                LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
            }
        }, 5000);
    }

    /**
     * Walks the item cursor returned for a null descriptor and re-checks each item's downloaded
     * state against its show's app id, writing the item back. The loop relies on getItem returning
     * null once the cursor passes the last row. Items whose show row is not found are left
     * unchanged.
     */
    private void doDownloadMigration(SQLiteDatabase db) {
        ItemDatabase.ItemCursor cursor;
        cursor = mItemDb.queryItems(db, null);
        cursor.moveToFirst();
        Item item = cursor.getItem();
        while(item!=null)
        {
            ShowDatabase.ShowCursor showCursor;
            showCursor=mShowDb.queryShow(db, item.getDestId());
            showCursor.moveToFirst();
            Show show=showCursor.getShow();
            if(show!=null) {
                item.checkAlreadyDownloaded(show.getAppId());
                mItemDb.updateItem(db, item);
            }
            cursor.moveToNext();
            item = cursor.getItem();
            // Closed on every pass, because a new show cursor is opened for each item and leaving
            // them open would leak one per item.
            showCursor.close();
        }
        cursor.close();
    }

    /**
     * From here on, the public methods delegate to one table helper each and pass this helper so
     * the table code can obtain a readable or writable database itself.
     */
    public long updateShow(Show show)
    {
        return mShowDb.updateShow(show, this);
    }

    public ShowDatabase.ShowCursor queryShow(long destId)
    {
        return mShowDb.queryShow(destId, this);
    }

    public long updateItem(Item item)
    {
        return mItemDb.updateItem(item, this);
    }
    
    public boolean removeItem(long itemid)
    {
    	return mItemDb.removeItem(itemid, this);
    }

    public ItemDatabase.ItemCursor queryItem(long itemid)
    {
        return mItemDb.queryItem(itemid, this);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date startDate, Date endDate, long destId) {
        return mItemDb.queryMarkDateRange(this, startDate, endDate, destId);
    }

    public ItemDatabase.ItemCursor queryUnupdatedItems(Date cutoffDate, long destId)
    {
        return mItemDb.queryUnupdatedItems(this, cutoffDate, destId);
    }

    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(Date cutoffDate, long destId) {
        return mItemDb.queryShowNewOrAutoDownloadItems(this, cutoffDate, destId);
    }

    public ItemDatabase.ItemCursor queryItems(ListDescriptor listDescriptor)
    {
        return mItemDb.queryItems(this, listDescriptor);
    }
    
    public Cursor queryPlaylistInfo(long playlistId) {
       return mItemDb.queryPlaylistInfo(this, playlistId);
    }

    public long updateCategory(Category category)
    {
        return mCategoryDb.updateCategory(category, this);
    }

    public CategoryDatabase.CategoryCursor queryCategory(long catId)
    {
        return mCategoryDb.queryCategory(catId, this);
    }

    public long updateDownloads(Downloads downloads) {
        return mDownloadsDb.updateDownloads(downloads, this);
    }

    public boolean removeDownloads(long downloadsId) {
        return mDownloadsDb.removeDownloads(downloadsId, this);
    }

    public DownloadsDatabase.DownloadsCursor queryAllDownloads() {
        return mDownloadsDb.queryAllDownloads(this);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long downloadsId) {
        return mDownloadsDb.queryDownload(downloadsId, this);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long itemId, int contentType) {
    	return mDownloadsDb.queryDownload(itemId, contentType, this);
    }

    public boolean updateProgressForItem(long id, int progress) {
      return mItemDb.updateProgressForItem(id, progress, this);
    }

    public boolean updateInstallPositionForShow(long showDestId, int position) {
        return mShowDb.updateInstallPositionForShow(showDestId, position, this);
    }

    public long updatePlaylistOrder(PlaylistOrder playlistOrder) {
        return mPlaylistOrderDb.updatePlaylistOrder(playlistOrder, this);
    }

    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrder(long rowId) {
        return mPlaylistOrderDb.queryPlaylistOrder(rowId, this);
    }
    /**
     * Looks up the order row for one item within one playlist, using the item id and playlist id
     * pair rather than the row id.
     */
    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrderByItemIdAndList(long itemId, long listId) {
        return mPlaylistOrderDb.queryPlaylistOrder(itemId, listId, this);
    }

    public long updatePlaylist(Playlist playlist) {
        return mPlaylistDb.updatePlaylist(playlist, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long id) {
        return mPlaylistDb.queryPlaylist(id, this);
    }

    /**
     * The two flags match the fields set on the seeded playlists, so this query can find the
     * starred-only or downloaded-only playlist for a destination.
     */
    public PlaylistDatabase.PlaylistCursor queryPlaylist(long destId, boolean includeStarredOnly, boolean includeDownloadedOnly) {
        return mPlaylistDb.queryPlaylist(destId, includeStarredOnly, includeDownloadedOnly, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylists(boolean includeHidden) {
        return mPlaylistDb.queryPlaylists(this, includeHidden);
    }

    public int queryMaxPlaylistOrder() {
        return mPlaylistDb.queryMaxPlaylistOrder(this);
    }

    /**
     * Rebuilds the order rows for one playlist from its current filter, then re-queries the items
     * through ItemManager and writes display positions in cursor order. Example: three matching
     * items get orders 1, 2 and 3. Unlike seeding, this passes true as the last argument to the
     * order helper.
     */
    public void determinePlaylist(Playlist playlist){

        ArrayList<String> args = new ArrayList<String>();
        ListDescriptor listDescriptor = playlist.determineListDescriptor();
        String selectionString = mItemDb.getQuerySelection(listDescriptor, args);
        SQLiteDatabase db = getWritableDatabase();
        mPlaylistOrderDb.determinePlaylist(db, playlist.getId(), selectionString, args, true);
        ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(listDescriptor);
        int indx=0;
        for (itemCursor.moveToFirst(); !itemCursor.isAfterLast(); itemCursor.moveToNext()) {
            Item item=itemCursor.getItem();
            // indx starts at zero, so adding one makes display orders 1-based.
            item.setDisplayOrder(indx+1, listDescriptor);
            indx++;
        }
        itemCursor.close();
    }

    public int getMaxOrderForPlaylistId(long playlistId) {
       return mPlaylistOrderDb.getMaxOrderForPlaylistId(playlistId, this);
    }

    public boolean setOrderForEpisode(long playlistId, long itemId, int order) {
       return mPlaylistOrderDb.setOrderForEpisode(playlistId, itemId, order, this);
    }  
    
    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor listDescriptor, long itemId, boolean forward) {
        return mItemDb.queryNextItems(this, listDescriptor, itemId, forward);
    }

    public int queryItemCount(long destId) {
        return mItemDb.queryItemCount(destId, this);
    }

    public int queryNewItemCount(long destId) {
        return mItemDb.queryNewItemCount(destId, this);
    }

    public int queryFavoritedCount(long destId) {
       return mItemDb.queryFavoritedCount(destId, this);
    }

    public int queryDownloadedCount(long destId) {
        return mItemDb.queryDownloadedCount(destId, this);
    }

    /**
     * The two overloads differ only in the value type written to columnName for every episode of
     * the destination. The return value is whatever count the item helper reports.
     */
    public int setAllEpisodesUpdated(long destId, String columnName, long updated) {
        return mItemDb.setAllEpisodesUpdated(destId, columnName, updated, this);
    }

    public int setAllEpisodesUpdated(long destId, String columnName, boolean bValue) {
        return mItemDb.setAllEpisodesUpdated(destId, columnName, bValue, this);
    }

    public AlertDatabase.AlertsCursor queryAlert(long alertId) {
        return mAlertDb.queryAlert(alertId, this);
    }

    public long updateAlert(Alert alert) {
        return mAlertDb.updateAlert(alert, this);
    }

    public AlertDatabase.AlertsCursor queryAlerts(long destId) {
        return mAlertDb.queryAlerts(destId, this);
    }

    public AlertDatabase.AlertsCursor queryUnupdatedAlerts(Date cutoffDate) {
        return mAlertDb.queryUnupdatedAlerts(this, cutoffDate);
    }

    public boolean removeAlert(long alertId) {
        return mAlertDb.removeAlert(alertId, this);
    }

    public long updateApplication(Application app) {
        return mAppDb.updateApplication(app, this);
    }

    public ApplicationDatabase.AppCursor queryApplication() {
        return mAppDb.queryApp(this);
    }

    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(Date cutoffDate) {
        return mCategoryDb.queryUnupdatedCategories(this, cutoffDate);
    }

    public boolean removeCategory(long catId) {
        return mCategoryDb.removeCategory(catId, this);
    }

    public CategoryDatabase.CategoryCursor queryCategories() {
        return mCategoryDb.queryCategories(this);
    }

    public ShowDatabase.ShowCursor queryMyShows(String searchFilter) {
        return mShowDb.queryMyShows(this, searchFilter);
    }

    public ShowDatabase.ShowCursor queryShows() {
        return mShowDb.queryShows(this);
    }

    /**
     * Order rows are removed before the playlist row, so no order entries remain that refer to a
     * playlist id that no longer exists.
     */
    public void removePlaylist(long rowId) {
        
        mPlaylistOrderDb.removeAllPlaylistOrder(rowId,this);
        mPlaylistDb.removePlaylist(rowId, this);

    }

    public ItemCategoryDatabase.ItemCategoryCursor queryCategoryByName(String name) {
        return mItemCategoryDb.queryCategoryByName(this, name);
    }

    public long updateItemCategory(ItemCategory newCategory) {
        return mItemCategoryDb.updateItemCategory(newCategory,this);
    }

    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories() {
        return mItemCategoryDb.queryItemCategories(this);
    }

    /**
     * Counts items by category id in the item table, separate from the category rows themselves,
     * so the count can be checked before removeItemCategory deletes a category.
     */
    public int queryItemsForCategoryCount(long categoryId) {
        return mItemDb.queryItemsForCategoryCount(categoryId, this);
    }

    public boolean removeItemCategory(long id) {
        return mItemCategoryDb.removeItemCategory(id, this);
    }
}
