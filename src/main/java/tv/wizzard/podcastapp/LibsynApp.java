package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that runs outside any Activity, plus two process-wide
 * flags: whether this is the first start since the process began, and whether the screenshot
 * run is active.
 */
public class LibsynApp extends Application {
    /**
     * Null until onCreate runs; static callers must not run before the Application is created.
     */
    private static Context sContext;
    /**
     * Stays true for the life of the process until someone calls setNewBoot(false).
     */
    private static boolean sNewBoot = true;
    private static boolean sScreenshotting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // A new process (or a new Application instance) starts a new boot.
        sNewBoot = true;
        // Screenshot mode never carries over into a new process.
        sScreenshotting = false;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isNewBoot() {
        return sNewBoot;
    }

    public static void setNewBoot(boolean newBoot) {
        sNewBoot = newBoot;
    }

    public static boolean isScreenshotting() {
        return sScreenshotting;
    }

    public static void setScreenshotting(boolean screenshotting) {
        sScreenshotting = screenshotting;
    }
}
