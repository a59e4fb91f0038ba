/*
 * Opens the Facebook profile: a full http(s) address as given, otherwise a bare handle, without
 * its @, appended to the site address.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.BaseContactElem;

public class ContactFacebook extends ContactItem {

    public ContactFacebook(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        startIntent(activity, new Intent(Intent.ACTION_VIEW, profileUri(mElem.getFacebook(), "https://www.facebook.com/")));
    }
}
