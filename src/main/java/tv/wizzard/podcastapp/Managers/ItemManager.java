/*
 * Single instance, created on the first get() call, that forwards item reads, per-show counts,
 * date-range queries and field updates to the shared database helper, most of them keyed by a
 * show's destination id. Only getItem does work of its own. Every other query method hands back an
 * open cursor that the caller must close, as the auto-download pass does in its finally block.
 */
package tv.wizzard.podcastapp.Managers;

import android.database.Cursor;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class ItemManager {
    private static final String TAG = "ItemManager";

    private static ItemManager sItemManager;


    public  static ItemManager get() {
        if (sItemManager == null) {
            sItemManager = new ItemManager();
        }
        return sItemManager;
    }

    private ItemManager() {

    }

    public long updateItem(Item newItem) {
        return PodcastAppDatabaseHelper.get().updateItem(newItem);
    }

    public boolean removeItem(long id) {
        return PodcastAppDatabaseHelper.get().removeItem(id);
    }

    public Item getItem(long id) {
        ItemDatabase.ItemCursor cursor = PodcastAppDatabaseHelper.get().queryItem(id);
        Item item = null;

        // With no matching row, moveToFirst leaves the cursor past the end, so isAfterLast is true
        // and null is returned; the cursor is closed either way before returning.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            item = cursor.getItem();

        cursor.close();
        return item;
    }

    public int getNewItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryNewItemCount(destId);
    }

    public int getItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCount(destId);
    }

    public int getFavoritedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryFavoritedCount(destId);
    }

    public int getDownloadedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryDownloadedCount(destId);
    }

    /**
     * The auto-download pass reads these rows in cursor order and keeps only the first N as
     * auto-downloads, so the helper's row order decides which items keep their downloads.
     */
    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(Date cutoffDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryShowNewOrAutoDownloadItems(cutoffDate, destId);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date startDate, Date endDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryMarkDateRange(startDate, endDate, destId);
    }

    public ItemDatabase.ItemCursor queryUnupdatedItems(Date cutoffDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryUnupdatedItems(cutoffDate, destId);
    }

    public ItemDatabase.ItemCursor queryItems(ListDescriptor listDescriptor) {
        return PodcastAppDatabaseHelper.get().queryItems(listDescriptor);
    }

    public boolean updateProgressField(long itemId, int progress) {
        return PodcastAppDatabaseHelper.get().updateProgressForItem(itemId, progress);
    }

    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor listDescriptor, long id, boolean isNext) {
        return PodcastAppDatabaseHelper.get().queryNextItems(listDescriptor, id, isNext);
    }

    /**
     * The long and boolean overloads differ only in the type of value written to the named column;
     * both return the helper's int result as given.
     */
    public int setAllEpisodesUpdated(long destId, String field, long value) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, field, value);
    }

    public int setAllEpisodesUpdated(long destId, String field, boolean value) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, field, value);
    }

    public Cursor queryPlaylistInfo(long playlistId) {
        return PodcastAppDatabaseHelper.get().queryPlaylistInfo(playlistId);
    }

    public int getItemCategoryCount(long itemCategoryId) {
        return PodcastAppDatabaseHelper.get().queryItemsForCategoryCount(itemCategoryId);
    }
}
