/*
 * Chooses the detail fragment for an alert, looked up by id through AlertsManager. An alert linked
 * to an item gets an ItemDetailFragment limited to that one item. Otherwise, an alert with a
 * non-empty URL gets an AspectWebViewFragment.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertDetailFragmentFactory {

    public static Fragment newInstance(long alertId) {
        Fragment fragment = null;
        Alert alert;

        alert = AlertsManager.get().getAlert(alertId);

        // An item id of -1 marks an alert that has no linked item.
        long itemId = alert.getItemId();
        if(itemId != -1) {
            fragment = ItemDetailFragment.newInstance(itemId);

            // Clear the list descriptor argument so only this single item is shown
            Bundle existingBundle = fragment.getArguments();
            // The key must match the one ItemDetailFragment reads for its list descriptor; putting
            // null there leaves no list to page through.
            existingBundle.putParcelable("tv.wizzard.podcastapp.list_descriptor",null);
            fragment.setArguments(existingBundle);
        } else if(!Utils.empty(alert.getUrl())) {
            fragment = AspectWebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        }

        // Null when the alert has neither an item nor a URL, so callers must handle a missing
        // fragment.
        return fragment;
    }
}
