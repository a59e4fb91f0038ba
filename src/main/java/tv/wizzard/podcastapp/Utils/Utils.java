/*
 * Static helpers shared by the app. Every preference read and write goes through one
 * SharedPreferences file opened from the application context. A missing key reads as "", 0, 0L or
 * false, and writes use apply(), which updates memory at once and saves to disk in the background.
 * The rest reports the package version name, the status bar height taken from the platform
 * dimension, and connectivity based on the active NetworkInfo.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Set;

import tv.wizzard.podcastapp.LibsynApp;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * The one preferences file of the app. It is the platform's default preferences file, so a
     * settings screen built with PreferenceManager defaults reads and writes the same values.
     */
    public static final String PREFERENCES_NAME = "tv.wizzard.podcastapp_preferences";

    private Utils() {
    }

    public static SharedPreferences getPreferences() {
        // MODE_PRIVATE limits the file to this app.
        return LibsynApp.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean empty(String s) {
        // Null and "" both count as empty, but "  " does not.
        return (s == null) || (s.length() == 0);
    }

    /**
     * For null the instanceof test fails and the result is true. Any other non-CharSequence
     * object, such as an empty list, gives false.
     */
    public static boolean empty(Object o) {
        if (o instanceof CharSequence)
            return ((CharSequence) o).length() == 0;
        return o == null;
    }

    public static String readStringPreference(String key) {
        // Unlike the other readers, a missing key gives "" rather than null.
        return getPreferences().getString(key, "");
    }

    public static void saveStringPreference(String value, String key) {
        // Note the argument order, value before key, which every save method here uses.
        getPreferences().edit().putString(key, value).apply();
    }

    public static int readIntPreference(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return readIntPreference(key, 0);
    }

    public static int readIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveIntPreference(int value, String key) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long readLongPreference(String key) {
        return getPreferences().getLong(key, 0L);
    }

    public static void saveLongPreference(long value, String key) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static boolean readBooleanPreference(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void saveBooleanPreference(boolean value, String key) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void saveStringSetPreference(Set<String> value, String key) {
        getPreferences().edit().putStringSet(key, value).apply();
    }

    public static String getPackageVersion() {
        Context context = LibsynApp.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
            // Returns "" instead of null, so callers can join it into strings without a check.
            return "";
        }
    }

    public static int getStatusBarHeight() {
        Context context = LibsynApp.getContext();
        // getIdentifier returns 0 when the platform has no such dimension, and then the height
        // reported is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Requires a connection that is established; a connection still being set up gives false.
        return (info != null) && info.isConnected();
    }

    /**
     * "WIFI" for an unmetered local network (Wi-Fi or Ethernet), "MOBILE" for any other
     * connection, "NONE" when offline.
     */
    public static String networkConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if ((info == null) || !info.isConnected())
            return "NONE";
        // Ethernet is reported as "WIFI" too.
        if ((info.getType() == ConnectivityManager.TYPE_WIFI) ||
                (info.getType() == ConnectivityManager.TYPE_ETHERNET))
            return "WIFI";
        return "MOBILE";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null both when the service is missing and when no network is active.
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }
}
