package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

/**
 * Shares through an email app using a mailto SENDTO intent.
 */
public class LibsynShareEmailManager extends LibsynShareManager implements BitlyShorten.BitlyCallback {
    private Intent mEmailIntent;

    @Override
    Intent getShareIntent() {
        // Built once, so subject and text reflect the state at the first call, which may come
        // before the URL is set.
        if (mEmailIntent == null) {
            mEmailIntent = new Intent(Intent.ACTION_SENDTO);
            mEmailIntent.setData(Uri.parse("mailto:"));
            mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject());
            mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(generateMessage()));
        }
        return mEmailIntent;
    }

    @Override
    void startActivity(Activity mAct) {
        mAct.startActivity(getShareIntent());
    }
}
