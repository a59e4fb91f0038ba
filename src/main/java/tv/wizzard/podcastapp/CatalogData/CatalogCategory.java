package tv.wizzard.podcastapp.CatalogData;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;

/**
 * The shows of one catalog category (id 0: every show of the catalog), fetched from the backend a
 * page at a time on a background thread. Shows not yet in the database are stored there (not
 * installed), so the show detail screen can load them; shows already stored are used as stored.
 */
public class CatalogCategory {
    private static final String TAG = "CatalogCategory";

    public interface CatalogCategoryCallback {
        void categoriesUpdated();
    }

    private final long mCategoryId;
    private final String mCategoryName;
    private final CatalogCategoryCallback mCallback;
    /**
     * Everything posted here runs on the main thread. mCategoryShows is therefore only changed
     * there, and adapters can read it without locking.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<Show> mCategoryShows;

    public CatalogCategory(long categoryId, String categoryName, CatalogCategoryCallback callback) {
        mCategoryId = categoryId;
        mCategoryName = categoryName;
        mCallback = callback;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * The shows loaded so far; null until the first fetch has finished.
     */
    public ArrayList<Show> getCategoryShows() {
        return mCategoryShows;
    }

    public int getShowCount() {
        return (mCategoryShows != null) ? mCategoryShows.size() : 0;
    }

    /**
     * Fetches count shows from offset (filtered by searchTerm when not empty), appends them and
     * calls categoriesUpdated() on the main thread, also when the fetch failed.
     */
    public void fetchShows(final String searchTerm, final int offset, final int count) {
        final String catalogId = LibsynApp.getContext().getResources().getString(R.string.app_catalog_id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Results are gathered in a local list and handed over in the post. This keeps the
                // worker thread from ever touching mCategoryShows.
                final ArrayList<Show> shows = new ArrayList<Show>();
                MobileBackend backend = new MobileBackend();
                if (backend.fetchCatalogShows(catalogId, mCategoryId, searchTerm, offset, count)) {
                    // Stops at the first index with no object, so an empty or failed result adds
                    // nothing. Entries without a usable dest id are skipped, so fewer than count
                    // shows can arrive.
                    for (int index = 0; backend.getObjectForArrayIndex(index) != null; index++) {
                        Show show = storedShow(backend, index);
                        if (show != null)
                            shows.add(show);
                    }
                } else {
                    Log.e(TAG, "Unable to fetch shows of category " + mCategoryId);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A finished fetch always leaves a list, even an empty one. This is why
                        // null only means that no fetch has completed yet.
                        if (mCategoryShows == null)
                            mCategoryShows = new ArrayList<Show>();
                        // Appends and never clears. A second fetch from offset 0 adds its shows
                        // after the ones already held.
                        mCategoryShows.addAll(shows);
                        // Also called after a failed fetch, so the UI hears back from every
                        // request.
                        mCallback.categoriesUpdated();
                    }
                });
            }
        }, "CatalogCategory").start();
    }

    /**
     * Loads the installed shows (matching searchTerm) from the database, replacing the list, and
     * calls categoriesUpdated() on the main thread.
     */
    public void getMyShows(final String searchTerm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Show> shows = new ArrayList<Show>();
                // A null search term is passed on as "", so the query never gets null.
                ShowDatabase.ShowCursor cursor =
                        ShowManager.get().queryMyShows((searchTerm == null) ? "" : searchTerm);
                // Rewinds to before the first row, so the loop's first moveToNext() lands on row
                // 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    shows.add(cursor.getShow());
                }
                cursor.close();

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the list, unlike fetchShows(), which appends.
                        mCategoryShows = shows;
                        mCallback.categoriesUpdated();
                    }
                });
            }
        }, "CatalogMyShows").start();
    }

    // Synchronized: categories load in parallel and may share a show, which must be stored once.
    private static synchronized Show storedShow(MobileBackend backend, int index) {
        // Entries with a dest id of 0 or less are dropped and never stored.
        long destId = backend.getIntForKeyAtIndex("dest_id", index);
        if (destId <= 0)
            return null;

        // An already stored show is returned as it is. None of the backend's fields are copied
        // onto it.
        Show show = ShowManager.get().getShow(destId);
        if (show != null)
            return show;

        show = new Show(destId);
        show.setTitle(backend.getStringForKeyAtIndex("title", index));
        show.setUrl(backend.getStringForKeyAtIndex("image_url", index));
        show.setDescription(backend.getStringForKeyAtIndex("show_description", index));
        String bgUrl = backend.getStringForKeyAtIndex("background_override_content_url", index);
        // An empty background override falls back to the splash screen url.
        if (bgUrl.length() == 0)
            bgUrl = backend.getStringForKeyAtIndex("splash_screen_url", index);
        show.setBgUrl(bgUrl);
        show.setItemsUrl(backend.getStringForKeyAtIndex("items_url", index));
        show.setItemCount(backend.getIntForKeyAtIndex("item_count", index));
        show.setArchivesState(backend.getStringForKeyAtIndex("mobile_archives_state", index));
        show.setCategoriesState(backend.getStringForKeyAtIndex("mobile_categories_state", index));
        // Alerts are on only for the exact value "enabled"; any other value turns them off.
        show.setHasAlerts(backend.getStringForKeyAtIndex("mobile_push_state", index).equals("enabled"));
        show.setTopbarMainImageUrl(backend.getStringForKeyAtIndex("topbar_main_image_url", index));
        show.setWebsite(backend.getStringForKeyAtIndex("contact_website", index));
        show.setTwitter(backend.getStringForKeyAtIndex("contact_twitter", index));
        show.setPhone(backend.getStringForKeyAtIndex("contact_phone", index));
        show.setEmail(backend.getStringForKeyAtIndex("contact_email", index));
        show.setFacebook(backend.getStringForKeyAtIndex("contact_facebook", index));
        show.setTroubleshootingUrl(backend.getStringForKeyAtIndex("troubleshooting_url", index));
        show.setAppId(LibsynApp.getContext().getResources().getString(R.string.app_id));
        // Stored not installed (a new Show has install position -1) until the user adds it.
        ShowManager.get().updateShow(show);
        return show;
    }
}
