// Stand-in for the Facebook SDK's ShareDialog: logs what would be shared and posts nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    /**
     * Only logs to logcat, whereas the SDK's ShareDialog opens a share screen.
     */
    public void show(ShareLinkContent content) {
        Log.i(TAG, "share from " + mActivity.getClass().getSimpleName()
                + ": title=" + content.getContentTitle()
                + " description=" + content.getContentDescription()
                + " link=" + content.getContentUrl()
                + " image=" + content.getImageUrl());
    }
}
