/*
 * Builds the Twitter profile Uri with profileUri from the element's handle and the Twitter base
 * address, then hands a VIEW intent for it to startIntent.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.BaseContactElem;

public class ContactTwitter extends ContactItem {

    public ContactTwitter(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        startIntent(activity, new Intent(Intent.ACTION_VIEW, profileUri(mElem.getTwitter(), "https://twitter.com/")));
    }
}
