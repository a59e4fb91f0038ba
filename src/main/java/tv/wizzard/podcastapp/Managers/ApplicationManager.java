/*
 * Singleton for the one stored application row. Writes go straight to PodcastAppDatabaseHelper.
 * Reads copy the first row of the query into an Application object and close the cursor.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.ApplicationDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Lazily created singleton for the single application (catalog settings) row.
 */
public class ApplicationManager {

    /**
     * Created on the first get() call; get() is not synchronized.
     */
    private static ApplicationManager sApplicationManager;

    public static ApplicationManager get() {
        if (sApplicationManager == null) {
            sApplicationManager = new ApplicationManager();
        }
        return sApplicationManager;
    }

    private ApplicationManager() {
    }

    public long updateApplication(Application application) {
        return PodcastAppDatabaseHelper.get().updateApplication(application);
    }

    /**
     * Returns null when no application row has been stored yet.
     */
    public Application getApplication() {
        Application application = null;
        ApplicationDatabase.AppCursor cursor = PodcastAppDatabaseHelper.get().queryApplication();
        // Only the first row is read; with no rows isAfterLast is true and null is returned.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            application = cursor.getApp();
        }
        cursor.close();
        return application;
    }
}
