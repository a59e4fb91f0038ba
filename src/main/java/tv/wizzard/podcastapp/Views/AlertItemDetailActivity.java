package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertItemDetailActivity extends ItemDetailActivity {


    @Override
    protected Fragment createFragment() {
        // Defaults to alert 0 when the intent carries no element id.
        long fragmentElemId = 0;
        Alert alert;
        Fragment fragment = null;
        if(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) {
            fragmentElemId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }

        alert = AlertsManager.get().getAlert(fragmentElemId);

        // A value of -1 means no linked item; the alert's URL is shown in a web view instead, or
        // nothing when it is empty.
        long elemId = alert.getItemId();
        if(elemId != -1) {
            fragment = ItemDetailFragment.newInstance(elemId);
        } else if(!Utils.empty(alert.getUrl())) {
            fragment = WebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        }

        return fragment;
    }
}
