/*
 * Builds the detail fragment for an alert whose id arrives in the intent extras. It works like
 * AlertDetailFragmentFactory but keeps the item fragment's list descriptor and uses a plain
 * WebViewFragment for URL alerts.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertItemDetailActivity extends ItemDetailActivity {


    @Override
    protected Fragment createFragment() {
        // Stays 0 when the intent has no alert-id extra, so alert id 0 is looked up.
        long alertId = 0;
        Alert alert;
        Fragment fragment = null;
        if(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) {
            alertId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }

        alert = AlertsManager.get().getAlert(alertId);

        long itemId = alert.getItemId();
        if(itemId != -1) {
            fragment = ItemDetailFragment.newInstance(itemId);
        } else if(!Utils.empty(alert.getUrl())) {
            fragment = WebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        }

        // Null if the alert has neither an item nor a URL.
        return fragment;
    }
}
