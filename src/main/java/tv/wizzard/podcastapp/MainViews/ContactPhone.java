package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;

/**
 * Opens the dialer with the number filled in; the user places the call.
 */
public class ContactPhone extends ContactItem {

    public ContactPhone(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        // Uri.encode escapes characters such as '#' or inner spaces, so they stay part of the
        // number instead of being read as URI syntax.
        startIntent(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(mElem.getPhone().trim()))));
    }
}
