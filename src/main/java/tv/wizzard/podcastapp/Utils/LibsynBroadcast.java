package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends app-wide broadcasts that only receivers registered with the app's private permission get.
 */
public class LibsynBroadcast {
    /**
     * Receivers that don't hold this permission don't get the broadcasts sent here.
     */
    public static final String PERMISSION = "tv.wizzard.podcastapp.PRIVATE";

    private final Context mContext;

    // Only stores the context: services build this in a field initializer, before they are attached.
    public LibsynBroadcast(Context context) {
        mContext = context;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        // Delivery is asynchronous; the method returns before any receiver runs.
        mContext.sendBroadcast(intent, PERMISSION);
    }
}
