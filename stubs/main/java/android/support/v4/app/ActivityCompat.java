// Stand-in for support-v4 ActivityCompat (permission requests handed on to the platform Activity).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * This calls the platform method directly, while support-v4 reports the results itself below
     * API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
