/*
 * Opens a mail app addressed to the trimmed email, with the element's title as subject; with no
 * mail app, startIntent broadcasts an "Unable to open" message instead.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;

public class ContactEmail extends ContactItem {

    public ContactEmail(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mElem.getEmail().trim()));
        intent.putExtra(Intent.EXTRA_SUBJECT, mElem.getTitle());
        startIntent(activity, intent);
    }
}
