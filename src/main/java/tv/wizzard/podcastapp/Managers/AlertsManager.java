/*
 * Singleton that reads and writes show alerts through PodcastAppDatabaseHelper, returning a single
 * alert or null for an id.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Lazily created singleton for the show alerts.
 */
public class AlertsManager {

    /**
     * Created on the first get() call; get() is not synchronized.
     */
    private static AlertsManager sAlertsManager;

    public static AlertsManager get() {
        if (sAlertsManager == null) {
            sAlertsManager = new AlertsManager();
        }
        return sAlertsManager;
    }

    private AlertsManager() {
    }

    public long updateAlert(Alert alert) {
        return PodcastAppDatabaseHelper.get().updateAlert(alert);
    }

    /**
     * Returns null when no alert has this id.
     */
    public Alert getAlert(long alertId) {
        Alert alert = null;
        AlertDatabase.AlertsCursor cursor = PodcastAppDatabaseHelper.get().queryAlert(alertId);
        // An empty result leaves the cursor after the last row, so alert stays null; the cursor is
        // closed on both paths.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            alert = cursor.getAlert();
        }
        cursor.close();
        return alert;
    }
}
