/*
 * Chooses one of three ways to handle a troubleshooting contact, tried in order: an in-app web
 * page, then a prepared email, then a plain message through sendMessage when the element has
 * neither a URL nor an address. Emptiness is judged by Utils.empty on the raw values.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/**
 * Opens the troubleshooting page inside the app. Without one, it starts an email to the contact
 * address with the app and device details filled in.
 */
public class ContactTroubleshooting extends ContactItem {

    public ContactTroubleshooting(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    public void contact(Activity activity) {
        String url = mElem.getTroubleshootingUrl();
        if (!Utils.empty(url)) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            // The stored URL is trimmed before parsing, so surrounding whitespace does not end up
            // in the Uri that WebViewActivity receives as its intent data.
            intent.setData(Uri.parse(url.trim()));
            activity.startActivity(intent);
        } else if (!Utils.empty(mElem.getEmail())) {
            // ACTION_SENDTO with a mailto: Uri narrows the choice to email apps. The subject joins
            // this item's title and the element's title, for example "Help: My Show".
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mElem.getEmail().trim()));
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle + ": " + mElem.getTitle());
            // The body starts with two blank lines, so the user writes above the device details.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\nApp version: " + Utils.getPackageVersion()
                    + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nAndroid: " + Build.VERSION.RELEASE);
            startIntent(activity, intent);
        } else {
            sendMessage(mTitle, "No troubleshooting information is available.");
        }
    }
}
