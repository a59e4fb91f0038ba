/*
 * Share variant that opens an email app with the subject and a message rendered from HTML, after
 * the shared flow in the base class resolves the link.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareEmailManager extends LibsynShareManager implements BitlyShorten.BitlyCallback {
    private Intent mEmailIntent;

    @Override
    Intent getShareIntent() {
        // Built on every call, so the intent started after the link is resolved carries it.
        mEmailIntent = new Intent(Intent.ACTION_SENDTO);
        // A mailto URI with no address limits ACTION_SENDTO to email apps and leaves the recipient
        // to the user.
        mEmailIntent.setData(Uri.parse("mailto:"));
        mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject());
        mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(generateMessage()));
        return mEmailIntent;
    }

    @Override
    void startActivity(Activity act) {
        act.startActivity(getShareIntent());
    }
}
