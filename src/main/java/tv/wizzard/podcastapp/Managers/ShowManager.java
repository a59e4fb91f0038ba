package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ShowManager {

    private static ShowManager sShowManager;

    public static ShowManager get() {

        if (sShowManager == null) {
            sShowManager = new ShowManager();
        }

        return sShowManager;
    }

    private ShowManager() {
    }

    public long updateShow(Show show) {

        return PodcastAppDatabaseHelper.get().updateShow(show);
    }

    /**
     * Returns null when no row matches destId. The cursor is always closed.
     */
    public Show getShow(long destId) {

        Show show = null;

        ShowDatabase.ShowCursor cursor = PodcastAppDatabaseHelper.get().queryShow(destId);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            show = cursor.getShow();
        }

        cursor.close();

        return show;
    }

    public ShowDatabase.ShowCursor getShows() {

        return PodcastAppDatabaseHelper.get().queryShows();
    }

    public ShowDatabase.ShowCursor queryMyShows(String searchTerm) {

        return PodcastAppDatabaseHelper.get().queryMyShows(searchTerm);
    }

    /**
     * In catalog mode, true if any of the user's shows has premium. In a single-show app, true
     * only when the stored show exists, its archives state is "premium" and it has premium.
     */
    public boolean premiumInstalled() {
        boolean b = false;

        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        if (isCatalog) {
            // if we're a catalog need to check if any of our shows are premium
            ShowDatabase.ShowCursor sc = ShowManager.get().queryMyShows("");
            // Moving to -1 before looping makes moveToNext visit every row, starting from the
            // first.
            sc.moveToPosition(-1);

            while (sc.moveToNext()) {
                Show show = sc.getShow();
                if (show.hasPremium()) {
                    b = true;
                    break;
                }
            }

            sc.close();

        } else {

            // single app
            Show show = ShowManager.get().getShow(Long.valueOf(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));

            // if we don't have a db show or if we have a db show and it's archives state is set to 'premium'
            // then it's valid to look at the premium flag for our real state
            if (show == null || (show != null && show.getArchivesState() != null && show.getArchivesState().equals("premium"))) {
                if (show != null && show.hasPremium()) {
                            b = true;
                }
            }
        }

        return b;
    }

    public boolean updateInstallPosition(long destId, int position) {
        return PodcastAppDatabaseHelper.get().updateInstallPositionForShow(destId, position);
    }
}
