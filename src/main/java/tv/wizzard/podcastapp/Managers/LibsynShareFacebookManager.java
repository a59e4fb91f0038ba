/*
 * Share variant that builds Facebook link content from the subject, the plain message, the
 * resolved link and an image, and shows it in a share dialog.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class LibsynShareFacebookManager extends LibsynShareManager {
    private ShareDialog mShareDialog;

    @Override
    Intent getShareIntent() {
        // Null makes sendIntent skip its installed-app check for this variant.
        return null;
    }

    @Override
    void startActivity(Activity act) {
        mShareDialog = new ShareDialog(act);
        // When the dialog cannot show link content nothing is shared, though the base class still
        // shows its progress dialog.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(generateSubject())
                    .setContentDescription(generateSimpleMessage());
            if (hasLink())
                linkContent.setContentUrl(Uri.parse(generateLink()));
            if (hasImage())
                linkContent.setImageUrl(Uri.parse(generateImage()));
            mShareDialog.show(linkContent.build());
        }
    }

}
