/*
 * Tracks episode downloads made through the platform DownloadManager, linking each enqueued
 * request to its item through a Downloads row. startDownloads enqueues and stores the row. The
 * completion receiver and the constructor's startup sweep both hand ids to checkDownload, which
 * drops the row and, on success, writes the file path into the item. A stored row is what
 * isDownloading and getDownloadPercentage treat as running. Cancels and deletions go through
 * removeDownload, and each state change broadcasts DB_ITEM_UPDATED with the item id.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.wizzard.podcastapp.DB.Downloads;
import tv.wizzard.podcastapp.DB.DownloadsDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Lazily created singleton that downloads episodes with the platform DownloadManager into the
 * item's download file. A running download is a Downloads row keyed by the DownloadManager id;
 * when it completes the row goes and the item records the file path.
 */
public class DownloadsManager {
    /**
     * Log tag for enqueue and failure messages.
     */
    private static final String TAG = "DownloadsManager";

    // Downloads rows for the item's main media
    private static final int CONTENT_TYPE_MEDIA = 0;

    /**
     * Set on the first get(), so the receiver registration and the startup sweep in the
     * constructor run once per process.
     */
    private static DownloadsManager sDownloadsManager;

    /**
     * Context from LibsynApp.getContext(), used to register the receiver and to send broadcasts.
     */
    private final Context mContext;
    /**
     * Used to enqueue, query and remove requests by their DownloadManager id.
     */
    private final DownloadManager mDownloadManager;

    /**
     * toggleDownloads reports true after starting a download and false after a confirmed cancel or
     * delete. It is not called when nothing changes or the user answers No.
     */
    public interface DownloadToggleCallback {
        void downloadToggled(boolean enabled);
    }

    /**
     * Synchronized: auto downloads reach this from the backend service's worker thread.
     */
    public static synchronized DownloadsManager get() {
        if (sDownloadsManager == null) {
            sDownloadsManager = new DownloadsManager();
        }
        return sDownloadsManager;
    }

    private DownloadsManager() {
        mContext = LibsynApp.getContext();
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Every completion broadcast reaches checkDownload, which ignores ids without a Downloads
        // row, so other apps' downloads pass through.
        mContext.registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Settle downloads that ended while the app was not running
        ArrayList<Long> downloadIds = new ArrayList<Long>();
        // Ids are gathered and the cursor closed before checkDownload runs, since checkDownload
        // deletes rows from the same table.
        DownloadsDatabase.DownloadsCursor cursor = PodcastAppDatabaseHelper.get().queryAllDownloads();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            downloadIds.add(cursor.getDownloads().getDownloadsId());
        }
        cursor.close();
        for (long downloadId : downloadIds) {
            checkDownload(downloadId);
        }
    }

    private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1; checkDownload then returns early unless a Downloads row
            // has that id.
            checkDownload(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    };

    public boolean isDownloading(long itemId) {
        // Any Downloads row counts, because rows are deleted once checkDownload or removeDownload
        // settles them.
        return getRunningDownloadId(itemId) != -1;
    }

    /**
     * 0..100 for a running download of the item, -1 when it is not downloading.
     */
    public int getDownloadPercentage(long itemId) {
        long downloadId = getRunningDownloadId(itemId);
        if (downloadId == -1) {
            return -1;
        }
        int percent = 0;
        // A missing DownloadManager record (null or empty cursor) yields 0, not -1, while the
        // Downloads row exists.
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // DownloadManager reports -1 while the total size is unknown; percent then stays
                // 0. Example: 2,500,000 of 10,000,000 bytes gives 2,500,000 * 100 / 10,000,000 =
                // 25, computed in long before the int cast.
                if (total > 0) {
                    percent = (int) (soFar * 100 / total);
                }
            }
            cursor.close();
        }
        return percent;
    }

    /**
     * Queues the item's media unless it is already downloading or has no URL.
     */
    public void startDownloads(Item item) {
        // The running check stops a second call from enqueueing a duplicate request for the same
        // item.
        if (isDownloading(item.getItemId()) || Utils.empty(item.getUrl())) {
            return;
        }
        // On success, checkDownload records item.getDownloadFile() again, not this request's URI,
        // as the downloaded path.
        File file = item.getDownloadFile();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getUrl()));
        request.setDestinationUri(Uri.fromFile(file));
        request.setTitle(item.getTitle());
        // The returned id becomes the Downloads key that completion broadcasts carry back.
        long downloadId = mDownloadManager.enqueue(request);
        Log.d(TAG, "Downloading item " + item.getItemId() + " as " + downloadId + " to " + file);

        Downloads downloads = new Downloads(downloadId);
        downloads.setItemId(item.getItemId());
        downloads.setContentType(CONTENT_TYPE_MEDIA);
        // Stored only after enqueue, since the id is known only then; until this row exists,
        // isDownloading reports false.
        PodcastAppDatabaseHelper.get().updateDownloads(downloads);

        sendItemUpdated(item.getItemId());
    }

    /**
     * enable starts a download of an item that has none. Otherwise the running download or the
     * downloaded file is removed once the user confirms. The callback gets the new state.
     */
    public void toggleDownloads(Context context, boolean enable, final Item item, final DownloadToggleCallback callback) {
        // The state comes from the Downloads row and the downloaded path of the passed item, not a
        // re-read of the stored item.
        boolean downloading = isDownloading(item.getItemId());
        // With nothing to cancel or delete, enable true starts a download, and enable false
        // returns with no dialog and no callback.
        if (!downloading && Utils.empty(item.getDownloaded())) {
            if (enable) {
                startDownloads(item);
                if (callback != null) {
                    callback.downloadToggled(true);
                }
            }
            return;
        }

        // Something exists here, so enable is ignored. The title follows the running state, and
        // with both a running download and a file the Cancel wording is shown.
        new AlertDialog.Builder(context)
                .setTitle(downloading ? "Cancel Download" : "Delete Download")
                .setMessage((downloading ? "Stop downloading \"" : "Delete the downloaded file of \"") + item.getTitle() + "\"?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes both the running download and any file, whichever the dialog
                        // named.
                        deleteDownloads(item);
                        if (callback != null) {
                            callback.downloadToggled(false);
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Cancels the item's running download and deletes its downloaded file.
     */
    public void deleteDownloads(Item item) {
        removeDownload(item);
        // Playlists are refreshed after each single deletion; deleteAllDownloads refreshes once
        // for the batch.
        PlaylistManager.get().refreshPlaylists(false);
    }

    /**
     * Cancels the running downloads and deletes the downloaded files of one show.
     */
    public void deleteAllDownloads(long destId) {
        // Keyed by item id, so an item found by both queries is removed once; insertion order
        // keeps the list's order first.
        Map<Long, Item> items = new LinkedHashMap<Long, Item>();

        ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, destId));
        itemCursor.moveToPosition(-1);
        while (itemCursor.moveToNext()) {
            Item item = itemCursor.getItem();
            items.put(item.getItemId(), item);
        }
        itemCursor.close();

        // Item ids of all Downloads rows; rows whose item is gone or belongs to another show are
        // skipped below.
        ArrayList<Long> runningItemIds = new ArrayList<Long>();
        DownloadsDatabase.DownloadsCursor cursor = PodcastAppDatabaseHelper.get().queryAllDownloads();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            runningItemIds.add(cursor.getDownloads().getItemId());
        }
        cursor.close();
        for (long itemId : runningItemIds) {
            Item item = ItemManager.get().getItem(itemId);
            if (item != null && item.getDestId() == destId) {
                items.put(itemId, item);
            }
        }

        for (Item item : items.values()) {
            removeDownload(item);
        }
        // With no items found, nothing changed and the refresh is skipped.
        if (!items.isEmpty()) {
            PlaylistManager.get().refreshPlaylists(false);
        }
    }

    private void removeDownload(Item item) {
        long itemId = item.getItemId();

        ArrayList<Long> downloadIds = new ArrayList<Long>();
        // Every matching row is collected, not only the first one getRunningDownloadId reads.
        DownloadsDatabase.DownloadsCursor cursor = PodcastAppDatabaseHelper.get().queryDownload(itemId, CONTENT_TYPE_MEDIA);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            downloadIds.add(cursor.getDownloads().getDownloadsId());
        }
        cursor.close();
        // The row goes first, so a completion the cancel may report is ignored
        for (long downloadId : downloadIds) {
            PodcastAppDatabaseHelper.get().removeDownloads(downloadId);
            mDownloadManager.remove(downloadId);
        }

        // The stored row is re-read so the current path is deleted and cleared; the caller's copy
        // is used only when the item is no longer stored.
        Item stored = ItemManager.get().getItem(itemId);
        String path = (stored != null) ? stored.getDownloaded() : item.getDownloaded();
        if (!Utils.empty(path)) {
            new File(path).delete();
        }
        // Written back only when a path is stored, so an item that only had a running download
        // needs no update.
        if (stored != null && !Utils.empty(stored.getDownloaded())) {
            stored.setDownloaded("");
            ItemManager.get().updateItem(stored);
        }
        // The caller's copy is cleared too, so its later getDownloaded() checks see no file.
        item.setDownloaded("");

        sendItemUpdated(itemId);
    }

    /**
     * Settles a finished download of ours: records the file on success, reports a failure.
     * Downloads still pending or running are left alone.
     */
    private void checkDownload(long downloadId) {
        Downloads downloads = null;
        DownloadsDatabase.DownloadsCursor cursor = PodcastAppDatabaseHelper.get().queryDownload(downloadId);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            downloads = cursor.getDownloads();
        }
        cursor.close();
        // No row means the id is not ours or was already settled, so a repeated completion
        // broadcast does nothing.
        if (downloads == null) {
            return;
        }

        // Stays -1 when the DownloadManager has no record of the id; such an id is settled below
        // with neither success nor failure.
        int status = -1;
        Cursor dmCursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (dmCursor != null) {
            if (dmCursor.moveToFirst()) {
                status = dmCursor.getInt(dmCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            dmCursor.close();
        }
        // The startup sweep passes downloads still in progress; they keep their row so their own
        // completion broadcast settles them later.
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED) {
            return;
        }

        // Removed before the item lookup, so the row is settled even when the item has been
        // deleted.
        PodcastAppDatabaseHelper.get().removeDownloads(downloadId);
        Item item = ItemManager.get().getItem(downloads.getItemId());
        if (item == null) {
            return;
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Records the item's download file, where startDownloads pointed the request.
            item.setDownloaded(item.getDownloadFile().getAbsolutePath());
            ItemManager.get().updateItem(item);
            PlaylistManager.get().refreshPlaylists(false);
            // Open detail pages point their playback item at the file on this message.
            new LibsynBroadcast(mContext).sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        } else if (status == DownloadManager.STATUS_FAILED) {
            Log.e(TAG, "Download " + downloadId + " of item " + item.getItemId() + " failed");
            // The title and message keys make up the SYSTEM_MESSAGE payload.
            Bundle bundle = new Bundle();
            bundle.putString("title", "Download Failed");
            bundle.putString("message", "Unable to download \"" + item.getTitle() + "\"");
            new LibsynBroadcast(mContext).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        }
        // Sent for every settled status, including an unknown one, so views of the item leave
        // their downloading state.
        sendItemUpdated(item.getItemId());
    }

    /**
     * Returns the first matching row's DownloadManager id, or -1 when the item has none.
     */
    private long getRunningDownloadId(long itemId) {
        long downloadId = -1;
        DownloadsDatabase.DownloadsCursor cursor = PodcastAppDatabaseHelper.get().queryDownload(itemId, CONTENT_TYPE_MEDIA);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            downloadId = cursor.getDownloads().getDownloadsId();
        }
        cursor.close();
        return downloadId;
    }

    private void sendItemUpdated(long itemId) {
        Bundle extras = new Bundle();
        // Receivers read the id under the key itemId.
        extras.putLong("itemId", itemId);
        new LibsynBroadcast(mContext).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", extras);
    }
}
