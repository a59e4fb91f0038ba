/*
 * Share variant that opens an SMS app with the generated message as the body.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareMessageManager extends LibsynShareManager implements BitlyShorten.BitlyCallback {
    private Intent mSmsIntent;

    @Override
    Intent getShareIntent() {
        // Built on every call, like the email intent.
        Uri smsUri = Uri.parse("smsto:");
        mSmsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // The body is a plain string with no HTML conversion, so setUseHtml(false) gives it a bare
        // URL instead of anchor markup.
        mSmsIntent.putExtra("sms_body", generateMessage());
        return mSmsIntent;
    }

    @Override
    void startActivity(Activity act) {
        act.startActivity(getShareIntent());
    }
}
