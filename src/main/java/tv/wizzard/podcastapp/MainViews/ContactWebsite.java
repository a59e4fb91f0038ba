/*
 * Opens the element's website with a VIEW intent, after trimming it and adding a scheme when it
 * has none.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;

public class ContactWebsite extends ContactItem {

    public ContactWebsite(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        String url = mElem.getWebsite().trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
