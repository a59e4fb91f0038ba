/*
 * The contact row and the dialog's rate button both go through rate, which sets the done flag
 * before opening the store. The flag and the launch counter are kept in preferences, so they
 * persist across restarts.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Rating the app in the store. checkRate counts app starts and, every RATE_LAUNCHES starts until
 * the user rated or declined, asks for a rating.
 */
public class ContactRate extends ContactItem {
    private static final String PREF_RATE_LAUNCHES = "libsynRateLaunchCount";
    private static final String PREF_RATE_DONE = "libsynRateDone";
    private static final int RATE_LAUNCHES = 10;

    public ContactRate(String title, BaseContactElem elem) {
        super(title, elem);
    }

    private static Intent rateIntent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + LibsynApp.getContext().getPackageName()));
    }

    /**
     * True when a store app can show this app's page.
     */
    public static boolean rateValid() {
        return rateIntent().resolveActivity(LibsynApp.getContext().getPackageManager()) != null;
    }

    private static void rate(Activity activity) {
        // The flag is saved before the store opens, so it stays set even if the user leaves the
        // store without rating.
        Utils.saveBooleanPreference(true, PREF_RATE_DONE);
        activity.startActivity(rateIntent());
    }

    public static void checkRate(final Activity activity, String title) {
        if (Utils.readBooleanPreference(PREF_RATE_DONE) || !rateValid()) {
            return;
        }
        // An unset count reads as 0. For example, the tenth call reads 9, saves 10 and shows the
        // dialog.
        int launches = Utils.readIntPreference(PREF_RATE_LAUNCHES, 0) + 1;
        Utils.saveIntPreference(launches, PREF_RATE_LAUNCHES);
        // The count is not reset here, so a dialog dismissed without a button comes back on every
        // later launch.
        if (launches < RATE_LAUNCHES) {
            return;
        }
        // A blank title falls back to the app name, which fills the placeholder in both dialog
        // strings.
        if (Utils.empty(title)) {
            title = activity.getString(R.string.app_name);
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.mainviews_rate_title, title))
                .setMessage(activity.getString(R.string.mainviews_rate_message, title))
                .setPositiveButton(R.string.mainviews_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rate(activity);
                    }
                })
                .setNeutralButton(R.string.mainviews_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" restarts the count, so the prompt returns after ten more
                        // launches.
                        Utils.saveIntPreference(0, PREF_RATE_LAUNCHES);
                    }
                })
                .setNegativeButton(R.string.mainviews_rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.saveBooleanPreference(true, PREF_RATE_DONE);
                    }
                })
                .show();
    }

    @Override
    public void contact(Activity activity) {
        // The row rates at once, without the dialog, and also stops any future prompt.
        rate(activity);
    }
}
