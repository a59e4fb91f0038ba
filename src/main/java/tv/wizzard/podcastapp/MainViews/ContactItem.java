package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * One row of the contact page: a title and the way to contact the show or app it belongs to.
 */
public abstract class ContactItem {
    protected String mTitle;
    /**
     * Each subclass reads its own field from this element: email, phone, facebook and so on.
     */
    protected BaseContactElem mElem;

    public ContactItem(String title, BaseContactElem elem) {
        mTitle = title;
        mElem = elem;
    }

    /** The row's title, as a list shows it. */
    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * Starts whatever this row contacts (dialer, mail app, browser, ...).
     */
    public abstract void contact(Activity activity);

    /**
     * Starts the intent, or reports through a system message that no app can handle it.
     */
    protected void startIntent(Activity activity, Intent intent) {
        // Without this check startActivity throws ActivityNotFoundException when no app handles
        // the intent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            sendMessage("Unable to open", "No app found to handle " + mTitle);
            return;
        }
        activity.startActivity(intent);
    }

    protected static void sendMessage(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        // Uses the application context, so this works from static code with no Activity at hand.
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
    }

    /**
     * A profile address as given, or the site's address for a bare handle ("@name" or "name").
     */
    protected static Uri profileUri(String value, String siteUrl) {
        // value must not be null; only outer whitespace is removed.
        String v = value.trim();
        // Only http and https are kept as they are; anything else is treated as a handle and put
        // after siteUrl.
        if (v.startsWith("http://") || v.startsWith("https://")) {
            return Uri.parse(v);
        }
        if (v.startsWith("@")) {
            v = v.substring(1);
        }
        return Uri.parse(siteUrl + v);
    }
}
