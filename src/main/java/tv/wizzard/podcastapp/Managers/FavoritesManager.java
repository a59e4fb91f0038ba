package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * Lazily created singleton that stars and unstars episodes (favorites).
 */
public class FavoritesManager {

    private static FavoritesManager sFavoritesManager;

    /**
     * Called only after the user confirms removing a favorite.
     */
    public interface yesToggleListener {
        void askToggleYes();
    }

    public static FavoritesManager get() {
        if (sFavoritesManager == null) {
            sFavoritesManager = new FavoritesManager();
        }
        return sFavoritesManager;
    }

    private FavoritesManager() {
    }

    /**
     * Returns true when the toggle may happen at once (starring). Removing a favorite is confirmed
     * first: false is returned and listener.askToggleYes() runs if the user agrees. The item's own
     * star flag decides, since callers pass either the current or the requested state.
     */
    public boolean askToggle(Context context, boolean starState, Item item, final yesToggleListener listener) {
        if (!item.isStar()) {
            return true;
        }
        new AlertDialog.Builder(context)
                .setTitle("Remove Favorite")
                .setMessage("Remove \"" + item.getTitle() + "\" from Favorites?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The listener must be non-null whenever the item is starred.
                        listener.askToggleYes();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        // The dialog does not block. A caller must not toggle on false; the listener does that
        // after Yes.
        return false;
    }

    /**
     * Stars or unstars the item. The stored row is re-read first so other columns (download,
     * position) are not overwritten with the caller's copy.
     */
    public void toggleFavorites(boolean star, Item item) {
        // The caller's copy is updated too, so its holder shows the new state without reloading.
        item.setStar(star);
        setStar(item.getItemId(), star);
        PlaylistManager.get().refreshPlaylists(true);
    }

    /**
     * Unstars every favorite of the show.
     */
    public void removeAllFavorited(long destId) {
        // Ids are gathered and the cursor closed before setStar rewrites rows of that same list.
        ArrayList<Long> itemIds = new ArrayList<Long>();
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES, destId));
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            itemIds.add(cursor.getItem().getItemId());
        }
        cursor.close();

        for (long itemId : itemIds) {
            setStar(itemId, false);
        }
        // Playlists are refreshed only when some favorite was found.
        if (!itemIds.isEmpty()) {
            PlaylistManager.get().refreshPlaylists(true);
        }
    }

    private void setStar(long itemId, boolean star) {
        Item stored = ItemManager.get().getItem(itemId);
        if (stored != null) {
            stored.setStar(star);
            // Only starring stamps the sort date. Unstarring keeps the old date.
            if (star) {
                stored.setStarSortDate(new Date());
            }
            ItemManager.get().updateItem(stored);
        }
        // The update is broadcast even when no stored row was found.
        Bundle extras = new Bundle();
        extras.putLong("itemId", itemId);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", extras);
    }
}
