package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class AutoDownloadManager {
    private static final String TAG = "AutoDownloadManager";

    /**
     * Applies the auto-download count setting to a show's new or auto-download items: the first N
     * are kept and downloaded, the rest lose the flag and their downloads.
     */
    public void manageAutoDownloadsForShow(Show show, Date previousCutoffDate) {
        // an empty destination id marks a catalog app
        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // In a catalog app only the shows in My Shows (install position 0 or more) are handled;
        // other apps handle every show.
        if (!isCatalog || show.getInstallPosition() >= 0) {
            ItemDatabase.ItemCursor cursor = null;
            try {
                cursor = ItemManager.get().queryShowNewOrAutoDownloadItems(
                        previousCutoffDate, show.getDestId());
                // Rewinds before the first row so the moveToNext loop starts at row zero.
                cursor.moveToPosition(-1);
                // find the number of downloads setting to see if we have to delete some downloads
                int numDownloadEpisodes = SettingsFragment.getAutoDownloadCount();
                int count = 0;
                while (cursor.moveToNext()) {
                    Item item = cursor.getItem();
                    // A setting of -1 means no limit. With a limit of 3, rows 0 to 2 stay
                    // auto-downloaded and row 3 onward is cleared.
                    if (numDownloadEpisodes != -1 && count >= numDownloadEpisodes) {
                        // too many auto downloads so delete this one
                        item.setAutoDownload(false);
                        ItemManager.get().updateItem(item);
                        // delete downloads if any
                        DownloadsManager.get().deleteDownloads(item);
                    } else {
                        item.setAutoDownload(true);
                        ItemManager.get().updateItem(item);
                        // Downloads only items not yet downloaded, and only on WIFI unless the
                        // wifi-only setting is off.
                        if (Utils.empty(item.getDownloaded())
                                && (Utils.networkConnectionType(LibsynApp.getContext()).equals("WIFI")
                                    || !SettingsFragment.isAutoDownloadWifiOnly())) {
                            // if the item has not been downloaded already, download it when connected
                            // to WIFI or if allowed to use cellular
                            DownloadsManager.get().startDownloads(item);
                        }
                    }
                    count++;
                }
                cursor.close();
            } finally {
                // The cursor may already be closed above; this also covers a query or item call
                // that throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
