/*
 * Runs the app's background sync as an IntentService. A repeating hourly alarm or an explicit
 * intent triggers a fetch of show metadata, paged episode lists, push alerts or catalog categories
 * from MobileBackend, and the results are written through the Manager singletons. Episode lists
 * are read one page per intent: doItemUpdate handles a page, then queues a new intent carrying a
 * parcelable ShowParseProgress, and onHandleIntent resumes from it. Paging first runs until an
 * item older than the previous cutoff or a failed fetch, then a second pass runs with
 * processingDeleted set. The fields mShow, mShowUpdatedByItem and mCategoriesEnabled hold state
 * shared between methods during one intent, and mShow must be set by updateShow or reloaded from
 * the database before any item, alert or finishing step runs. Each stage reports to listeners
 * through broadcast actions such as DB_SHOW_UPDATED, DB_NEW_ADDED and DB_UPDATE_COMPLETE.
 */
package tv.wizzard.podcastapp.Network;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.ShowParseProgress;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * IntentService runs onHandleIntent for each queued intent on one worker thread, one at a time.
 * The follow-up page intents queued by doItemUpdate are therefore processed after whatever is
 * already queued, never in parallel with the intent that queued them.
 */
public class BackendService extends IntentService {

    private static final String TAG = "BackendService";
    /**
     * 3,600,000 ms, passed to setRepeating as the gap between alarm firings.
     */
    private static final int POLL_INTERVAL = 1000 * 60 * 60; // 1 Hour
    /**
     * Key for the parcelable ShowParseProgress carried by follow-up intents that continue a paged
     * item update; onHandleIntent tests for its presence to choose the resume path.
     */
    private static final String EXTRA_PARSE_PROGRESS =
            "tv.wizzard.podcastapp.parseProgress";

    /**
     * onHandleIntent reads -1 when this extra is absent. A catalog build then either refreshes all
     * of the user's shows or updates categories, and a single-show build parses the app_dest_id
     * resource instead.
     */
    public static final String EXTRA_DESTID =
            "tv.wizzard.podcastapp.destId";
    /**
     * True marks a user-requested refresh. Offline, it switches to an immediate message plus
     * DB_UPDATE_COMPLETE. In a catalog build with no dest id, it refreshes every one of the user's
     * shows instead of the categories.
     */
    public static final String EXTRA_REFRESHING =
            "tv.wizzard.podcastapp.refresh";
    /**
     * Selects the work after the show record is refreshed: -1 (the default) runs item and alert
     * updates, 0 runs item updates only, and 3 runs alert updates only. Any other value updates
     * only the show record.
     */
    public static final String EXTRA_REFRESH_TYPE =
            "tv.wizzard.podcastapp.refresh_type";

    /**
     * The show being updated in the current intent. It is set by updateShow or reloaded in
     * onHandleIntent, read by the item, alert and finishing helpers, and cleared at the end of
     * doUpdateShow; it is not carried between intents.
     */
    private Show mShow;
    /**
     * Set by updateItem's helpers when an item first reveals a content class (premium, audio,
     * video, pdf, text, bonus) that was then saved onto the show. updateItem resets it for each
     * item and broadcasts DB_SHOW_UPDATED when it ends up set.
     */
    private boolean mShowUpdatedByItem;
    /**
     * Written by catalogInit from the catalog's enable_categories value and read right after by
     * updateCategories. A failed catalog fetch leaves whatever value it held before.
     */
    private boolean mCategoriesEnabled;
    /**
     * Built with the service itself as context and used for data-change broadcasts. The
     * user-facing SYSTEM_MESSAGE broadcasts build their own instance on the application context.
     */
    private LibsynBroadcast mBroadcast = new LibsynBroadcast(this);

    /**
     * Installs the hourly poll only once. The PendingIntent uses request code 0 and the same
     * explicit intent as isBackendScheduled, so the two match. With AlarmManager.RTC the first
     * firing is due immediately, and the alarm does not wake a sleeping device; it is delivered
     * when the device next wakes.
     */
    public static void scheduleBackend(Context context) {
        if (!isBackendScheduled(context)) {
            Intent i = new Intent(context, BackendService.class);
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    POLL_INTERVAL, pi);

        }
    }

    /**
     * FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent. A non-null
     * result therefore means a matching one with request code 0, such as the one made by
     * scheduleBackend, already exists.
     */
    public static boolean isBackendScheduled(Context context) {
        Intent i = new Intent(context, BackendService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_NO_CREATE);

        return pi != null;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public BackendService() {
        super("BackendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Serialize updates on the LoginFragment class lock
        synchronized (LoginFragment.class) {

            // The alarm intent built in scheduleBackend carries no progress extra, so it always
            // takes the fresh-start branch below.
            ShowParseProgress parseProgress =
                    (ShowParseProgress)intent.getParcelableExtra
                            (EXTRA_PARSE_PROGRESS);

            // A parse-progress extra means this intent continues a paged item update that an
            // earlier intent queued. mShow is reloaded from the database because instance state
            // does not carry across intents. A show that was never stored (its first fetch failed)
            // has nothing to update.
            if (parseProgress != null) {
                mShow = ShowManager.get().getShow(parseProgress.getDestId());
                // The && short-circuits to false when the show is gone, so completeUpdate never
                // sees a null mShow on this path. updateItems returns true only on the intent that
                // ends the deleted pass, so completeUpdate runs once per full update, on its last
                // page.
                boolean complete = (mShow != null) && updateItems(parseProgress);

                if (complete) {
                    completeUpdate(parseProgress);
                } // if
            } // if
            else {
                boolean isRefreshing = intent.getBooleanExtra(EXTRA_REFRESHING, false);
                int refreshType = intent.getIntExtra(EXTRA_REFRESH_TYPE, -1);
                long refreshDestId = intent.getLongExtra(EXTRA_DESTID, -1);

                // With no network, DEVICE_OFFLINE is broadcast only once per offline stretch. The
                // offline-sent preference latches it until a later online intent sends
                // DEVICE_ONLINE and clears the flag.
                if (!Utils.isNetworkAvailable(this)) {
                    if (! Utils.readBooleanPreference("libsyn_offline_sent")) {
                        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_OFFLINE");
                        Utils.saveBooleanPreference(true, "libsyn_offline_sent");
                    } // if

                    // A user refresh cannot proceed, so it gets an immediate message and
                    // DB_UPDATE_COMPLETE right away, letting listeners waiting on this refresh
                    // finish.
                    if (isRefreshing) {
                        Bundle intentBundle = new Bundle();
                        intentBundle.putString("title","Offline");
                        intentBundle.putString("message",
                                "Unable to refresh.  Device is Offline");
                        LibsynBroadcast broadcast = new
                                LibsynBroadcast(LibsynApp.getContext());
                        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",
                                intentBundle);
                        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
                    } // if
                    else {
                        // Background runs show the offline message at most once per 60000 ms.
                        // Example: with the last message saved at T, an intent at T + 30000 stays
                        // silent, while one at T + 60001 shows it and saves the new time.
                        if (System.currentTimeMillis() >
                                Utils.readLongPreference("libsyn_last_offline_message") + 60000) {
                            Utils.saveLongPreference(System.currentTimeMillis(), "libsyn_last_offline_message");
                            Bundle intentBundle = new Bundle();
                            intentBundle.putString("title", "Offline");
                            intentBundle.putString("message",
                                    "Device appears to be offline, playback will be limited to "
                                            + "downloaded episodes");
                            LibsynBroadcast broadcast = new
                                    LibsynBroadcast(LibsynApp.getContext());
                            broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",
                                    intentBundle);
                        } // if
                    } // else
                } // if
                else {
                    if (Utils.readBooleanPreference("libsyn_offline_sent")) {
                        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_ONLINE");
                        Utils.saveBooleanPreference(false, "libsyn_offline_sent");
                    } // if

                    // An empty app_dest_id resource marks a catalog build holding many shows; a
                    // non-empty one names the single show this build serves.
                    boolean isCatalog =
                            Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
                    // With no explicit show in a catalog build, a refresh walks every row of
                    // queryMyShows("") and updates each show in turn inside this same intent. A
                    // plain run, such as the alarm, refreshes only the catalog settings and
                    // categories.
                    if (isCatalog && refreshDestId == -1) {
                        if (isRefreshing) {
                            ShowDatabase.ShowCursor cursor =
                                    ShowManager.get().queryMyShows("");
                            // moveToPosition(-1) places the cursor before the first row, so the
                            // moveToNext loop starts at row 0.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                Show curShow = cursor.getShow();
                                long destId = curShow.getDestId();
                                doUpdateShow(destId, refreshType);
                            } // while
                            cursor.close();
                        } // if
                        else {
                            updateCategories();
                            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
                        } // else
                    } // if
                    else {
                        // An explicit dest id wins in both build kinds; otherwise the id comes
                        // from the app_dest_id resource. Integer.parseInt throws
                        // NumberFormatException if that resource is not a plain integer.
                        long destId = refreshDestId;
                        if (destId == -1) {
                            destId = Integer.parseInt(getResources().getString(R.string.app_dest_id));
                        } // if

                        doUpdateShow(destId, refreshType);
                    } // else
                } // else
            } // else
        } // synchronized
    }

    /**
     * Starts a fresh update. updateShow fetches show metadata and stores the old cutoff in the
     * progress, then the progress is reset to page 1 of the first, non-deleted pass. If the first
     * page leaves work, a follow-up intent is queued and this returns without completing. Refresh
     * types other than -1 and 0 skip items and complete at once.
     */
    private void doUpdateShow(long destId, int refreshType) {
        ShowParseProgress parseProgress = new ShowParseProgress(destId,
                refreshType);
        updateShow(destId, parseProgress);

        parseProgress.setUpdateStartTime(new Date(System.currentTimeMillis()));
        parseProgress.setProcessingDeleted(false);
        parseProgress.setPageNumber(1);
        boolean complete = doUpdateItems(parseProgress);

        if (complete) {
            completeUpdate(parseProgress);
        } // if
        // Cleared so a later call in the same intent, such as the next show in the refresh loop,
        // cannot reuse this show; follow-up intents reload it by id.
        mShow = null;
    }

    /**
     * Final step of an update, run only after items are finished or skipped. Auto downloads get
     * the cutoff from before this update, then alerts are loaded, then DB_UPDATE_COMPLETE is sent
     * with the destId. mShow must be non-null here.
     */
    private void completeUpdate(ShowParseProgress parseProgress) {
        AutoDownloadManager downloadManager = new AutoDownloadManager();
        downloadManager.manageAutoDownloadsForShow(mShow,
                parseProgress.getPreviousCutoffDate());
        doUpdateAlerts(parseProgress);
        Bundle intentBundle = new Bundle();
        intentBundle.putLong("destId", parseProgress.getDestId());
        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE", intentBundle);
    }

    /**
     * Example: refreshType 3 skips the item pass and returns true, so doUpdateShow completes
     * immediately and doUpdateAlerts is the only data step after the show record.
     */
    private boolean doUpdateItems(ShowParseProgress parseProgress) {
        boolean complete = true;

        if (parseProgress.getRefreshType() == -1 ||
                parseProgress.getRefreshType() == 0)
            complete = updateItems(parseProgress);

        return complete;
    }

    private void doUpdateAlerts(ShowParseProgress parseProgress) {
        // Alerts load only in a single-show app (app_dest_id set), only for refresh types -1 or
        // 3, and only when the show has push alerts on.
        boolean isSingleShow =
                !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        // mShow.hasAlerts() reflects the mobile_push_state value that updateShow saved on the
        // show.
        if (isSingleShow &&
                (parseProgress.getRefreshType() == -1 ||
                        (parseProgress.getRefreshType() == 3)) &&
                mShow.hasAlerts()) {
                updateAlerts();
        } // if

    }

    /**
     * Loads the stored show or creates an unsaved one, then overwrites its fields from fetchShow's
     * response. Nothing is written when the fetch fails; in that case parseProgress keeps whatever
     * previous cutoff it was constructed with. Fields guarded by an empty check keep their stored
     * value when the backend sends nothing, while the contact, state and URL fields are copied
     * exactly as sent.
     */
    private void updateShow(long destId, ShowParseProgress parseProgress) {
        mShow = ShowManager.get().getShow(destId);
        if (mShow == null)
            mShow = new Show(destId);

        // Get the Objects to display
        MobileBackend backend = new MobileBackend();

        if (backend.fetchShow(String.valueOf(destId))) {
            boolean isCatalog =
                    Utils.empty(LibsynApp.getContext().getResources().getString
                            (R.string.app_dest_id));

            // Single-show builds always take the backend image. Catalog builds take it only while
            // the show has none, so an image already stored for a catalog show is not replaced.
            if (!isCatalog || (isCatalog && Utils.empty(mShow.getUrl()))) {
                String url = backend.getStringForKey("image_url");
                if (!Utils.empty(url))
                    mShow.setUrl(url);
            } // if

            if (!Utils.empty(backend.getStringForKey("title")))
                mShow.setTitle(backend.getStringForKey("title"));

            mShow.setLastUpdated(new Date(System.currentTimeMillis()));

            // Integer.parseInt throws NumberFormatException on a non-numeric value, and this
            // method has no handler around it.
            if (!Utils.empty(backend.getStringForKey("play_button_thumbnail")))
                mShow.setThumbnail
                        (Integer.parseInt
                                (backend.getStringForKey
                                        ("play_button_thumbnail")));

            mShow.setWebsite(backend.getStringForKey("contact_website"));
            mShow.setTwitter(backend.getStringForKey("contact_twitter"));
            mShow.setPhone(backend.getStringForKey("contact_phone"));
            mShow.setEmail(backend.getStringForKey("contact_email"));
            mShow.setFacebook(backend.getStringForKey("contact_facebook"));
            mShow.setTroubleshootingUrl
                    (backend.getStringForKey("troubleshooting_url"));
            mShow.setArchivesState
                    (backend.getStringForKey("mobile_archives_state"));
            mShow.setCategoriesState
                    (backend.getStringForKey("mobile_categories_state"));
            mShow.setTopbarMainImageUrl
                    (backend.getStringForKey("topbar_main_image_url"));
            mShow.setItemsUrl(backend.getStringForKey("items_url"));

		    // The background URL is background_override_content_url when non-empty, otherwise
		    // splash_screen_url, which is stored even when empty.
		    String url = backend.getStringForKey("background_override_content_url");
			if (Utils.empty(url))
				url = backend.getStringForKey("splash_screen_url");
            mShow.setBgUrl(url);
            mShow.setItemCount(backend.getIntForKey("item_count"));

            if (!Utils.empty(backend.getStringForKey("show_description")))
                mShow.setDescription(backend.getStringForKey("show_description"));

            // Alerts are on only for the exact value "enabled"; any other value, including a
            // different letter case, turns them off.
            String pushState = backend.getStringForKey("mobile_push_state");
            if (pushState.equals("enabled"))
                mShow.setHasAlerts(true);
            else
                mShow.setHasAlerts(false);

            // Each extra_content entry needs a String content_type and a String content_url.
            // wallpaper, pdf and bonus each fill their own URL, and a title replaces the stored
            // one only when non-empty. Unknown types and malformed entries are skipped, and a
            // later entry of the same type overwrites an earlier one.
            Object extraContent =
                    backend.getObjectForKey("extra_content");

            if (extraContent instanceof List<?>) {
                List<Map<String,Object>> showExtras =
                        (List<Map<String,Object>>) extraContent;

                for (Object showExtra : showExtras) {
                    if (showExtra instanceof Map<?,?>) {
                        Map<String, Object> mapShowExtra = (Map<String, Object>)showExtra;
                        Object extraType = mapShowExtra.get("content_type");
                        Object extraUrl = mapShowExtra.get("content_url");
                        Object extraTitle = mapShowExtra.get("content_title");


                        if ((extraType instanceof String) &&
                                (extraUrl instanceof String)) {
                            String extraTypeString = (String)extraType;
                            String extraUrlString = (String)extraUrl;
                            String extraTitleString = null;
                            if (extraTitle instanceof String)
                                extraTitleString = (String)extraTitle;

                            if (extraTypeString.equals("wallpaper")) {
                                mShow.setWallpaperUrl(extraUrlString);

                                if (! Utils.empty(extraTitleString))
                                    mShow.setWallpaperTitle(extraTitleString);

                            } // if
                            else if (extraTypeString.equals("pdf")) {
                                mShow.setPdfUrl(extraUrlString);

                                if (! Utils.empty(extraTitleString))
                                    mShow.setPdfTitle(extraTitleString);
                            } // else if
                            else if (extraTypeString.equals("bonus")) {
                                mShow.setBonusUrl(extraUrlString);

                                if (! Utils.empty(extraTitleString))
                                    mShow.setBonusTitle(extraTitleString);
                            } // else if
                        } // if
                    } // if
                    // Logs every entry, including the ones skipped above.
                    Log.i(TAG, "show extra is " + showExtra);
                } // for
            } // if


            // A non-empty autologin_token is handed to LoginFragment together with the show,
            // before the show is saved below.
            if (!Utils.empty(backend.getStringForKey("autologin_token")))
                LoginFragment.updateLoginToken(backend.getStringForKey
                        ("autologin_token"), mShow);

            // Any non-empty force_reauthentication value triggers the message, whatever its
            // content.
            if (!Utils.empty(backend.getStringForKey("force_reauthentication"))) {
                Bundle intentBundle = new Bundle();
                intentBundle.putString("title","Reauthenticate");
                intentBundle.putString("message",
                        "Your authentication status has changed.  " +
                                "Please go to settings to login.");
                LibsynBroadcast broadcast = new
                        LibsynBroadcast(LibsynApp.getContext());
                broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
            } // if

            mShow.setAppId(getResources().getString(R.string.app_id));
            // The order matters: the old cutoff is copied into parseProgress before it is replaced
            // with the current time, so doItemUpdate can stop at items last updated before the
            // previous run. If reversed, the previous cutoff would be now, and paging would stop
            // at the first item older than one hour before now.
            parseProgress.setPreviousCutoffDate(mShow.getCutoffDate());
            mShow.setCutoffDate(new Date(System.currentTimeMillis()));
            ShowManager.get().updateShow(mShow);

            Bundle intentBundle = new Bundle();
            intentBundle.putLong("destId", mShow.getDestId());
            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", intentBundle);
        } // if
    }

    /**
     * Returns true only on the page that ends the update; at that point itemUpdateComplete copies
     * the collected content flags onto mShow.
     */
    private boolean updateItems(ShowParseProgress parseProgress) {
        boolean complete = false;
        boolean updateComplete = doItemUpdate(parseProgress);
        if (updateComplete) {
            itemUpdateComplete(parseProgress);
            complete = true;
        } // if

        return complete;
    }

    /**
     * Handles one page of items and decides what happens next. In the first pass
     * (processingDeleted false), items are saved until one has last_updated before the previous
     * cutoff minus one hour, or until a fetch fails. The pass then switches to processingDeleted
     * at page 1 and queues a follow-up. A full page without such an item queues the next page. In
     * the second pass, the same stop test ends the whole update with true; false always means
     * another intent carries on.
     */
    private boolean doItemUpdate(ShowParseProgress parseProgress) {
        boolean updateComplete = true;

        MobileBackend backend = new MobileBackend();

        // With no show there is nothing to page through, so the update counts as finished.
        if (mShow == null) {
            updateComplete = true;
        } // if
        else {
            boolean newItemAdded = false;
            if (backend.fetchItems(mShow.getItemsUrl(),
                    parseProgress.getPageNumber(), parseProgress.processingDeleted())) {
                int count = 0;

                Map<String, Object> theItem =
                        (Map<String, Object>) backend.getObjectForArrayIndex(count);

                while (theItem != null) {
                    try {
                        // The stop test runs on each item before it is saved. A last_updated value
                        // that fails to parse raises ParseException, which is caught below, so
                        // that item skips the cutoff test and is still saved.
                        String lastUpdated = (String) theItem.get("last_updated");
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date itemLastUpdated = formatter.parse(lastUpdated);
                        Date cutoffDate = parseProgress.getPreviousCutoffDate();

                        // One hour of slack. Example: a previous cutoff of 12:00 UTC becomes
                        // 11:00, so an item updated at 11:30 is still saved, while one updated at
                        // 10:30 stops the pass.
                        if (cutoffDate != null) {
                            // subtract an hour.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(cutoffDate);
                            calendar.add(Calendar.HOUR, -1);
                            cutoffDate = calendar.getTime();
                        } // if

                        // With no previous cutoff this test never fires, so the first pass reads
                        // pages until fetchItems returns false.
                        if (((cutoffDate != null) && (cutoffDate.after(itemLastUpdated)))) {
                            if (parseProgress.processingDeleted()) {
                                updateComplete = true;
                                finalizeUpdate(parseProgress, newItemAdded);
                            } // if
                            else {
                                updateComplete = false;
                                parseProgress.setProcessingDeleted(true);
                                parseProgress.setPageNumber(1);
                                Intent i =
                                        new Intent(this, BackendService.class);
                                i.putExtra(BackendService.EXTRA_DESTID,
                                        mShow.getDestId());
                                i.putExtra
                                        (BackendService.EXTRA_PARSE_PROGRESS,
                                                parseProgress);
                                startService(i);
                            } // else
                            // Returns straight out of the loop, so the page-advance intent below
                            // is not sent for this page; new items found before it are announced.
                            if (newItemAdded)
                                mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
                            return updateComplete;
                        } // if
                    } catch (ParseException pex) {

                    } // catch

                    // updateItem returns true only when the item id was not stored before.
                    // episodeCount grows for every listed item, whether it was saved, skipped or
                    // removed.
                    boolean newAdded = updateItem(backend, count, parseProgress);
                    if (newAdded)
                        newItemAdded = true;
                    parseProgress.setEpisodeCount(parseProgress.getEpisodeCount() + 1);
                    count++;
                    theItem = (Map<String, Object>) backend.getObjectForArrayIndex(count);
                } // while

                if (newItemAdded)
                    mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");

                // Reaching here means every item on the page was newer than the cutoff, so the
                // next page number goes into a new intent and this one reports incomplete.
                // Example: page 2 held 10 items, all updated after the cutoff, so page 3 is queued
                // for a later intent.
                parseProgress.setPageNumber(parseProgress.getPageNumber() + 1);
                Intent i =
                        new Intent(this, BackendService.class);
                i.putExtra(BackendService.EXTRA_DESTID,
                        mShow.getDestId());
                i.putExtra(BackendService.EXTRA_PARSE_PROGRESS,
                        parseProgress);
                startService(i);
                updateComplete = false;
            } // if
            else {
                // A failed fetch, whether past the last page or from an error, ends the current
                // pass the same way as reaching the cutoff.
                if (parseProgress.processingDeleted()) {
                    updateComplete = true;
                    finalizeUpdate(parseProgress, newItemAdded);
                } // if
                else {
                    updateComplete = false;
                    parseProgress.setProcessingDeleted(true);
                    parseProgress.setPageNumber(1);
                    Intent i =
                            new Intent(this, BackendService.class);
                    i.putExtra(BackendService.EXTRA_DESTID,
                            mShow.getDestId());
                    i.putExtra
                            (BackendService.EXTRA_PARSE_PROGRESS,
                                    parseProgress);
                    startService(i);
                } // else
            } // else
        } // else

        return updateComplete;
    }

    /**
     * Runs when the deleted pass ends: it removes the legacy directory and announces new items
     * found on this last page.
     */
    private void finalizeUpdate(ShowParseProgress parseProgress,
                                                   boolean newItemAdded) {
        checkRemoveLegacySDCardDir();

        if (newItemAdded)
            mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
    }

    /**
     * Compares the item_count from the show response with the number of stored items for the show,
     * and returns true when they differ.
     */
    private boolean showCountsInvalid() {
        int showCount = mShow.getItemCount();
        int dbCount = ItemManager.get().getItemCount(mShow.getDestId());

        return ( showCount != dbCount );
    }

    /**
     * Copies every content flag gathered in parseProgress across all pages onto the in-memory
     * mShow, including false ones; the item helpers only ever switch flags to true. The broadcast
     * then tells listeners the show's data changed.
     */
    private void itemUpdateComplete(ShowParseProgress parseProgress) {
        Log.i(TAG, "Episode Loading Done");

        // Update the Show with the collected content flags
        mShow.setHasAudio(parseProgress.showHasAudio());
        mShow.setHasBonus(parseProgress.showHasBonus());
        mShow.setHasPremium(parseProgress.showHasPremium());
        mShow.setHasVideo(parseProgress.showHasVideo());
        mShow.setHasPdf(parseProgress.showHasPdf());
        mShow.setHasText(parseProgress.showHasText());
        checkRemoveLegacySDCardDir();

        Bundle intentBundle = new Bundle();
        intentBundle.putLong("destId", mShow.getDestId());
        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", intentBundle);
    }

    /**
     * Writes one listed item from the backend response at index. Items flagged
     * primary_content_issue, and every item seen in the processingDeleted pass, are removed if
     * stored and never added. Otherwise a missing id creates a new item, all fields are refreshed
     * and the item is saved. Returns true only for a newly created item.
     */
    private boolean updateItem(MobileBackend backend, int index,
                            ShowParseProgress parseProgress) {
        int id = backend.getIntForKeyAtIndex("item_id", index);

        boolean newItem = false;

        Item theItem = ItemManager.get().getItem(id);
        boolean primaryContentIssue =
                        backend.getBooleanForKeyAtIndex("primary_content_issue", index);

        // Skip items with a content issue or while processing deletions
        if ( !primaryContentIssue &&
                (!parseProgress.processingDeleted())) {
            if (theItem == null) {
                newItem = true;
                theItem = new Item(id);
            } // if

            // Reset for each item, so the broadcast below fires only for an item that first
            // revealed a new content class.
            mShowUpdatedByItem = false;
            theItem.setDestId(mShow.getDestId());

            // Initialize all the values
            theItem.setTitle(backend.getStringForKeyAtIndex("item_title", index));

            // Html.fromHtml treats line breaks as ordinary whitespace, so newlines are swapped for
            // a marker first and restored afterwards, keeping the body's line structure. If
            // fromHtml throws, the marked text is used as is and the markers are still restored.
            String tmpString = backend.getStringForKeyAtIndex("item_body", index);
            tmpString = tmpString.replaceAll("\n", "@___@");

            try {
                Spanned spanned = Html.fromHtml(tmpString);
                tmpString = spanned.toString();
            } // try
            catch (Exception e) {

            } // catch

            tmpString = tmpString.replaceAll("@___@", "\n");
            theItem.setBody(tmpString);

            String released =
                    backend.getStringForKeyAtIndex("release_date", index);
            // release_date is read as UTC. On success the item gets the parsed timestamp, and
            // released becomes weekday, abbreviated month, day and year in UTC. On any failure
            // released keeps the raw backend string and the timestamp is left untouched.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date releaseDate = formatter.parse(released);

                SimpleDateFormat utcFormat = new SimpleDateFormat(
                        "EEEE, MMM d yyyy");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                String monthDay = utcFormat.format(releaseDate);
                Date timestamp = new Date(releaseDate.getTime());

                theItem.setTimeStamp(timestamp);

                // Sort dates are set only when the item is first created, so later syncs leave
                // them as stored. isNew is set only when a previous cutoff exists and is not epoch
                // zero, so items created in an update without such a cutoff are not flagged as
                // new.
                if (newItem) {
                    theItem.setSortDate(timestamp);
                    theItem.setStarSortDate(timestamp);

                    if ((parseProgress.getPreviousCutoffDate() != null) &&
                            (parseProgress.getPreviousCutoffDate().getTime() != 0)) {
                        theItem.setIsNew(true);

                    } // if

                } // if

                if (!Utils.empty(monthDay))
                    released = monthDay;
            } catch (Exception ex) {

            } // catch

            theItem.setReleased(released);

            theItem.setBgImage(backend.getStringForKeyAtIndex
                    ("bg_image_content_url", index));
            theItem.setThumb(backend.getStringForKeyAtIndex
                    ("image_url", index));
            theItem.setBodyDirty(backend.getStringForKeyAtIndex
                    ("item_body_full", index));
            theItem.setPermalink
                    (backend.getStringForKeyAtIndex("permalink_url", index));

            // updateItemRoleValues chooses the main and low media versions, and updateItemExtras
            // fills the wallpaper, pdf and bonus links. Both may switch show content flags on and
            // set mShowUpdatedByItem.
            updateItemRoleValues(theItem, backend.getObjectForKeyAtIndex
                (            "roles", index), parseProgress);

            updateItemExtras(theItem, backend.getObjectForKeyAtIndex
                    ("extra_content", index), parseProgress);

            Object objCategoryName = backend.getObjectForKeyAtIndex
                    ("item_category_name", index);
            updateItemCategories(theItem, objCategoryName);

            // checkAlreadyDownloaded is given the app id that updateShow stored on the show.
            theItem.checkAlreadyDownloaded(mShow.getAppId());
            theItem.setLockable(backend.getNumberBooleanForKeyAtIndex
                    ("is_lockable", index));

            // The first lockable item of an update marks the show premium and saves it straight
            // away. Later lockable items skip this because the progress flag is already set.
            if (!parseProgress.showHasPremium() && theItem.isLockable()) {
                parseProgress.setShowHasPremium(true);
                mShow.setHasPremium(true);
                ShowManager.get().updateShow(mShow);
                mShowUpdatedByItem = true;
            } // if

            // Update the timestamp for the item
            theItem.setUpdateTimestamp(new Date(System.currentTimeMillis()));
            ItemManager.get().updateItem(theItem);
            if (mShowUpdatedByItem) {
                Bundle intentBundle = new Bundle();
                intentBundle.putLong("destId", mShow.getDestId());
                mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", intentBundle);
            } // if
        } // if
        else {
            // Removal is by id; an item that was never stored is left alone.
            if (theItem != null)
                ItemManager.get().removeItem(id);
        } // else

        return newItem;
    }

    /**
     * Resolves the item's category by trimmed name, creating the category if none matches, then
     * deletes every other category that no stored item counts. An empty name gives id 0. Any
     * exception, including one from a null or non-String name, is swallowed; if it comes before
     * setItemCategoryId, the item's category is left unchanged.
     */
    private void updateItemCategories(Item theItem, Object objCategoryName) {
        try {
            String name = ((String)objCategoryName).trim();
            long itemCatId = 0L;
            if (name.length() == 0)
                itemCatId = 0L;
            else {
                ItemCategoryDatabase.ItemCategoryCursor cursor = ItemCategoryManager.get()
                        .queryItemCategoryByName(name);

                // Only the first matching row is used. A null category counts as no match, so a
                // new one is inserted and the id returned by updateItemCategory is taken.
                cursor.moveToPosition(0);
                ItemCategory itemCategory = cursor.getCategory();

                if (itemCategory != null) {
                    itemCatId = itemCategory.getId();
                } // if
                else {
                    ItemCategory cat = new ItemCategory(0L);
                    cat.setName(name);
                    itemCatId = ItemCategoryManager.get().updateItemCategory(cat);
                } // else
                cursor.close();
            } // else


            theItem.setItemCategoryId(itemCatId);

            // This runs before the item is saved, so its newly assigned category is spared by
            // comparing ids rather than by relying on the stored count.
            ItemCategoryDatabase.ItemCategoryCursor itemCategoryCursor = ItemCategoryManager.get().queryItemCategories();
            itemCategoryCursor.moveToPosition(-1);

            while (itemCategoryCursor.moveToNext()) {
                ItemCategory itemCategory = itemCategoryCursor.getCategory();
                int episodeCount = ItemManager.get().getItemCategoryCount(itemCategory.getId());

                if (itemCategory.getId() != itemCatId && episodeCount == 0)
                    ItemCategoryManager.get().removeItemCategory(itemCategory.getId());
            } // while
            itemCategoryCursor.close();
        } // try
        catch (Exception e) {

        } // catch
    }

    /**
     * Declaration order is the ranking that Role.isGreater and isEqual compare through ordinal():
     * NONE 0, LOW 1, MED 2, HIGH 3, PDF 4. Reordering the constants changes which media version
     * becomes main.
     */
    private enum RoleQuality {
        NONE,
        LOW,
        MED,
        HIGH,
        PDF
    }

    /**
     * From the item's roles list, picks the best-ranked version as the main media and the next
     * best as the low version, and copies both onto the item. Input that is not a List leaves the
     * item untouched. Numbers are cast to Double, so the parsed roles must hold them as Double
     * values. duration is optional and stays 0 when absent.
     */
    private void updateItemRoleValues(Item theItem, Object objRoles, ShowParseProgress parseProgress) {
        // One media version. quality starts at NONE and url at empty, so a fresh Role ranks lowest
        // and has no link.
        class Role {
            private RoleQuality quality = RoleQuality.NONE;
            private String url = "";
            private int durationSeconds = 0;
            private int fileSize = 0;
            private String fileClass = "";

            public Role() {

            }

            /**
             * Maps the backend role tag to a rank. Three tag spellings each map to high, medium
             * and low, exactly "PDF" maps to PDF, and anything else or null maps to NONE. Matching
             * is case-sensitive.
             */
            public void determineRoleQuality(String roleTag) {
                if (roleTag == null) {
                    setRoleQuality(RoleQuality.NONE);
                } // if
                else {
                    if (roleTag.equals("mobile_high") ||
                            (roleTag.equals("mobile_audio_high")) ||
                            roleTag.equals("high_quality")) {
                        setRoleQuality(RoleQuality.HIGH);
                    }
                    else if (roleTag.equals("mobile_med") ||
                            (roleTag.equals("mobile_audio_medium")) ||
                            roleTag.equals("medium_quality")) {
                        setRoleQuality(RoleQuality.MED);
                    }
                    else if (roleTag.equals("mobile_low") ||
                            (roleTag.equals("mobile_audio_low")) ||
                            roleTag.equals("low_quality")) {
                        setRoleQuality(RoleQuality.LOW);
                    }
                    else if (roleTag.equals("PDF")) {
                        setRoleQuality(RoleQuality.PDF);
                    } else {
                        setRoleQuality(RoleQuality.NONE);
                    }
                } // else
            }

            /**
             * Strict comparison by rank; equal ranks are not greater.
             */
            public boolean isGreater(Role compareRole) {
                if (quality.ordinal() > compareRole.getQuality().ordinal()) {
                    return true;
                } // if
                else
                    return false;
            } // isGreater

            public boolean isEqual(Role compareRole) {
                if (quality.ordinal() == compareRole.getQuality().ordinal()) {
                    return true;
                } // if
                else
                    return false;
            } // isEqual

            public void setRoleQuality(RoleQuality theQuality) {
                quality = theQuality;
            }

            public void setUrl(String theUrl) {
                url = theUrl;
            }

            public void setDurationSeconds(int theDurationSeconds) {
                durationSeconds = theDurationSeconds;
            }

            public void setFileSize(int theFileSize) {
                fileSize = theFileSize;
            }

            public void setFileClass(String theFileClass) {
                fileClass = theFileClass;
            } // setFileClass

            public RoleQuality getQuality() {
                return quality;
            }

            public String getUrl() {
                return url;
            }

            public int getDurationSeconds() {
                return durationSeconds;
            }

            public int getFileSize() {
                return fileSize;
            }

            public String getFileClass() {
                return fileClass;
            }
        } // Role

        // mainRole and lowRole start as NONE roles with empty URLs. The first NONE-ranked role in
        // the list therefore matches them and is skipped, while any ranked role beats mainRole.
        Role mainRole = new Role();
        Role lowRole = new Role();
        Role worstCase = new Role();

        if (objRoles instanceof List<?>) {
            List<Map<String,Object>> roles = (List<Map<String, Object>>) objRoles;
            for (Map<String, Object> role : roles) {
                String roleTag = (String)role.get("role_tag");
                String link = (String)role.get("content_url");
                // worstCase is overwritten on every pass, so after the loop it holds the last role
                // in the list, whatever its rank. It is the fallback for an empty main or low URL.
                worstCase.setUrl(link);
                if (role.get("duration") != null)
                    worstCase.setDurationSeconds(((Double)role.get("duration")).intValue());

                worstCase.setFileSize(((Double)role.get("file_size")).intValue());
                worstCase.setFileClass((String)role.get("file_class"));
                worstCase.determineRoleQuality(roleTag);

                Role currentRole = new Role();
                currentRole.determineRoleQuality(roleTag);
                currentRole.setUrl(link);
                if (role.get("duration") != null)
                    currentRole.setDurationSeconds(((Double)role.get("duration")).intValue());
                currentRole.setFileSize(((Double)role.get("file_size")).intValue());
                currentRole.setFileClass((String)role.get("file_class"));

                // Equal ranks are dropped, so the first role of each rank wins. Example with tags
                // mobile_low, mobile_high, mobile_med: low (1) beats main NONE, so main becomes
                // low and low becomes the empty role. high (3) beats main, so main becomes high
                // and low becomes the low role. med (2) is below main but above low (1), so low
                // becomes med. Result: main is high, low is medium.
                if (currentRole.isEqual(mainRole) || currentRole.isEqual(lowRole)) {
                    // do nothing, just ignore this one.
                } // if
                else if (currentRole.isGreater(mainRole)) {
                    Role tmpRole = mainRole;
                    mainRole = currentRole;
                    lowRole = tmpRole;
                } // else if
                else {
                    if (currentRole.isGreater(lowRole))
                        lowRole = currentRole;

                    if (roleTag.equals("PDF")) {
                        mainRole = currentRole;
                        lowRole = currentRole;
                    } // if
                } // else
            } // for

            // Example: a single role with an unknown tag ranks NONE and is skipped, leaving both
            // URLs empty; worstCase then supplies that role as both main and low.
            if (!Utils.empty(worstCase.getUrl())) {
                if (Utils.empty(mainRole.getUrl()))
                    mainRole = worstCase;
                if (Utils.empty(lowRole.getUrl()))
                    lowRole = worstCase;
            } // if

            theItem.setUrl(mainRole.getUrl());
            theItem.setFileClass(mainRole.getFileClass());
            theItem.setDuration(mainRole.getDurationSeconds());
            theItem.setFileSize(mainRole.getFileSize());

            theItem.setLowUrl(lowRole.getUrl());
            theItem.setLowFileClass(lowRole.getFileClass());
            theItem.setLowDuration(lowRole.getDurationSeconds());
            theItem.setLowFileSize(lowRole.getFileSize());

            // The first item of an update whose main version has file class audio, video or pdf
            // sets that show flag and saves the show at once. An empty file class counts as text.
            if (!parseProgress.showHasAudio() && mainRole.getFileClass().equals("audio")) {
                parseProgress.setShowHasAudio(true);
                mShow.setHasAudio(true);
                ShowManager.get().updateShow(mShow);
                mShowUpdatedByItem = true;
            } // if

            if (!parseProgress.showHasVideo() && mainRole.getFileClass().equals("video")) {
                parseProgress.setShowHasVideo(true);
                mShow.setHasVideo(true);
                ShowManager.get().updateShow(mShow);
                mShowUpdatedByItem = true;
            } // if

            if (!parseProgress.showHasPdf()&& mainRole.getFileClass().equals("pdf")) {
                parseProgress.setShowHasPdf(true);
                mShow.setHasPdf(true);
                ShowManager.get().updateShow(mShow);
                mShowUpdatedByItem = true;
            } // if

            if (!parseProgress.showHasText() && Utils.empty(mainRole.getFileClass())) {
                parseProgress.setShowHasText(true);
                mShow.setHasText(true);
                ShowManager.get().updateShow(mShow);
                mShowUpdatedByItem = true;
            } // if
        } // if
    }

    /**
     * Copies wallpaper, pdf and bonus links from the item's extra_content list. Entries with a
     * null type, another type or an empty link are ignored. All three kinds share one bonus file
     * class, so the last accepted entry's class wins. The first accepted extra of an update marks
     * the show as having bonus content and saves it.
     */
    private void updateItemExtras(Item theItem, Object objExtras, ShowParseProgress parseProgress) {
        if (objExtras instanceof List<?>) {
            List<Map<String, Object>> extras = (List<Map<String, Object>>) objExtras;
            for (Map<String, Object> episodeExtra : extras) {
                String contentType = (String) episodeExtra.get("content_type");
                String link = (String) episodeExtra.get("content_url");
                String fileClass = (String) episodeExtra.get("file_class");
                String title = (String) episodeExtra.get("content_title");

                if (contentType != null) {
                    if (contentType.equals("wallpaper") && !Utils.empty(link)) {
                        theItem.setWallpaper(link);
                        theItem.setBonusFileClass(fileClass);
                        theItem.setBonusWallpaperTitle(title);

                        if (!parseProgress.showHasBonus()) {
                            parseProgress.setShowHasBonus(true);
                            mShow.setHasBonus(true);
                            ShowManager.get().updateShow(mShow);
                            mShowUpdatedByItem = true;
                        } // if
                    } // if
                    else if (contentType.equals("pdf") && !Utils.empty(link)) {
                        theItem.setPdf(link);
                        theItem.setBonusFileClass(fileClass);
                        theItem.setBonusPdfTitle(title);

                        if (!parseProgress.showHasBonus()) {
                            parseProgress.setShowHasBonus(true);
                            mShow.setHasBonus(true);
                            ShowManager.get().updateShow(mShow);
                            mShowUpdatedByItem = true;
                        }
                    } // else if
                    else if (contentType.equals("bonus") && !Utils.empty(link)) {
                        theItem.setBonus(link);
                        theItem.setBonusFileClass(fileClass);
                        theItem.setBonusTitle(title);

                        if (!parseProgress.showHasBonus()) {
                            parseProgress.setShowHasBonus(true);
                            mShow.setHasBonus(true);
                            ShowManager.get().updateShow(mShow);
                            mShowUpdatedByItem = true;
                        } // if
                    } // else if
                } // if
            } // for
        } // if
    }

    /**
     * Targets a directory named after the app id at the external storage root. File.delete removes
     * a directory only when it is empty, so a non-empty one stays and no error is raised.
     */
    private void checkRemoveLegacySDCardDir() {
        File sdCardDir = new File
                (Environment.getExternalStorageDirectory() + "/" +
                        mShow.getAppId());
        if (sdCardDir.exists())
            sdCardDir.delete();
    }

    /**
     * Pages through alerts EPISODE_REQUEST_SIZE at a time until fetchAlerts returns false, storing
     * each unseen alert. A notification goes out only when at least one alert was new and at least
     * one was already stored, so a load where every alert is new stays silent. Example: a page of
     * three where only the first is new gives one notification, for that first alert.
     */
    private void updateAlerts() {
        boolean firstUpdate = true;
        int alertsLoaded = 0;
        Alert newAlert = null;
        MobileBackend backend = new MobileBackend();

        // The next fetch offset is the number of alerts read so far.
        while (backend.fetchAlerts(Long.toString(mShow.getDestId()), alertsLoaded,
                EPISODE_REQUEST_SIZE)) {
            int count = 0;

            Map<String,Object> alert = (Map<String,Object>)backend.getObjectForArrayIndex(count);

            while (alert != null) {
                Alert curNewAlert = updateAlert(backend, count);

                // firstUpdate stays true only while every alert read so far was new; one
                // already-stored alert clears it.
                if (curNewAlert == null)
                    firstUpdate = false;
                // Keeps the first new alert in fetch order as the one to notify about.
                if ((newAlert == null) && (curNewAlert != null))
                    newAlert = curNewAlert;

                alertsLoaded = alertsLoaded + 1;
                count = count + 1;
                alert = (Map<String,Object>)backend.getObjectForArrayIndex(count);
            } // while
        } // while

        if ((newAlert != null) && (!firstUpdate)) {
            AlertNotificationHelper alertHelper = new AlertNotificationHelper();
            alertHelper.createNotification(newAlert);
        }
    }

    /**
     * Stores the alert at index only if its notification_id is not stored yet, and returns it. An
     * existing alert is left as is and null is returned, which updateAlerts reads as already seen.
     */
    private Alert updateAlert(MobileBackend backend, int index) {
        Alert newAlert = null;
        int theId = backend.getIntForKeyAtIndex("notification_id", index);
        Log.i(TAG, "Alert "+
                backend.getStringForKeyAtIndex("notification_message", index));

        Alert theAlert = AlertsManager.get().getAlert(theId);

        if (theAlert == null) {
            theAlert = new Alert(theId);
            theAlert.setDestId(mShow.getDestId());
            String released =
                    backend.getStringForKeyAtIndex("last_updated", index);
            // last_updated is parsed as UTC. On success the alert gets the timestamp, an update
            // timestamp, and a weekday, month, day and year label. On failure released keeps the
            // raw string and neither timestamp is set.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date releaseDate = formatter.parse(released);

                SimpleDateFormat utcFormat = new SimpleDateFormat(
                        "EEEE, MMM d yyyy");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                String monthDay = utcFormat.format(releaseDate);
                Date timestamp = new Date(releaseDate.getTime());

                theAlert.setTimeStamp(timestamp);
                if (!Utils.empty(monthDay))
                    released = monthDay;

                theAlert.setUpdateTimestamp(new Date(System.currentTimeMillis()));
            } catch (Exception ex) {

            } // catch

            theAlert.setReleased(released);
            theAlert.setTitle
                    (backend.getStringForKeyAtIndex("notification_message", index));
            theAlert.setUrl(backend.getStringForKeyAtIndex("notification_url", index));
            // An alert without an episode (item_id 0 or missing) keeps -1, which is what the
            // alert screens and notification take as "no episode".
            int alertItemId = backend.getIntForKeyAtIndex("item_id", index);
            theAlert.setItemId(alertItemId > 0 ? alertItemId : -1);

            AlertsManager.get().updateAlert(theAlert);
            newAlert = theAlert;
        } // if

        return newAlert;
    } // updateAlert

    /**
     * startTime is taken before any category is written, so each category that updateCategory
     * saves in this run has a later timestamp. removeUnupdatedCategories then deletes what
     * queryUnupdatedCategories returns for that time. When mCategoriesEnabled is false, no
     * category is read or removed.
     */
    private void updateCategories() {
        Date startTime = new Date(System.currentTimeMillis());
        catalogInit();
        if (mCategoriesEnabled) {
            parseCategories();
            removeUnupdatedCategories(startTime);
        } // if
    }

    /**
     * Fetches catalog settings for the app_catalog_id resource and writes them onto the
     * Application record, creating one if none is stored. On failure only a SYSTEM_MESSAGE is
     * sent. An enable_categories value of 0 disables categories; any other value enables them.
     */
    private void catalogInit() {
        MobileBackend backend = new MobileBackend();

        if (!backend.fetchCatalog
                (getResources().getString(R.string.app_catalog_id))) {
            Bundle intentBundle = new Bundle();
            intentBundle.putString("title","Catalog Init Error");
            intentBundle.putString("message","Unable to initialize catalog");

            LibsynBroadcast broadcast =
                    new LibsynBroadcast(LibsynApp.getContext());
            broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
        } // if
        else {
            if (backend.getIntForKey("enable_categories") == 0)
                mCategoriesEnabled = false;
            else
                mCategoriesEnabled = true;

            Application app = ApplicationManager.get().getApplication();

            if (app == null)
                app = new Application();

            app.setEnableCategories(mCategoriesEnabled);
            app.setTwitter(backend.getStringForKey("twitter"));
            app.setFacebook(backend.getStringForKey("facebook"));
            app.setEmail(backend.getStringForKey("contact_email"));
            app.setPhone(backend.getStringForKey("phone_number"));
            app.setWebsite(backend.getStringForKey("web_site_url"));

            String troubleshooting =
                    backend.getStringForKey("troubleshooting_url");
            // An empty troubleshooting_url falls back to a fixed default address.
            if (Utils.empty(troubleshooting))
                troubleshooting = "https://mobile-backend.example/troubleshooting/";

            app.setTroubleshootingUrl(troubleshooting);
            app.setTitle(LibsynApp.getContext().getResources().getString
                    (R.string.app_name));
            app.setBgUrl(backend.getStringForKey("launch_background_image_url"));
            app.setTopbarMainImageUrl(backend.getStringForKey("topbar_main_image_url"));

            ApplicationManager.get().updateApplication(app);
        } // else
    }

    /**
     * Walks the category array by index until getObjectForArrayIndex returns null, updating each
     * entry. A failed fetch sends a SYSTEM_MESSAGE and changes nothing.
     */
    private void parseCategories() {
        MobileBackend backend = new MobileBackend();

        if (!backend.fetchCategories
                (getResources().getString(R.string.app_catalog_id))) {
            Bundle intentBundle = new Bundle();
            intentBundle.putString("title","Category Error");
            intentBundle.putString("message","Unable to get list of categories");
            LibsynBroadcast broadcast = new
                    LibsynBroadcast(LibsynApp.getContext());
            broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",
                    intentBundle);
        } // if
        else {
            int count = 0;

            Map<String, Object> category =
                    (Map<String, Object>) backend.getObjectForArrayIndex(count);

            while (category != null) {
                updateCategory(backend, count);
                count = count + 1;
                category = (Map<String, Object>) backend.getObjectForArrayIndex(count);
            } // while
        } // else
    }

    /**
     * Inserts or updates one category by category_id. The setters run inside a try whose
     * exceptions are swallowed, and the category is saved either way. If a setter throws,
     * setTimeStamp, which runs last, is not reached, so the category keeps its previous timestamp.
     */
    private void updateCategory(MobileBackend backend, int index) {
        int catId = backend.getIntForKeyAtIndex("category_id", index);
        Category category = CategoryManager.get().getCategory(catId);

        if (category == null)
            category = new Category(catId);


        try {
            category.setName
                    (backend.getStringForKeyAtIndex("category_name", index));
            category.setCount
                    (backend.getIntForKeyAtIndex("destination_count", index));
            category.setImageUrl (backend.getStringForKeyAtIndex
                    ("category_image_url", index));
            category.setTimeStamp(new Date(System.currentTimeMillis()));
        } catch (Exception ex) {

        } // catch

        CategoryManager.get().updateCategory(category);
    }

    /**
     * Deletes by catId each row returned by the unupdated-categories query, then closes the
     * cursor.
     */
    private void removeUnupdatedCategories(Date startTime) {
        CategoryDatabase.CategoryCursor cursor = CategoryManager.get().queryUnupdatedCategories(startTime);

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Category category = cursor.getCategory();
            CategoryManager.get().removeCategory(category.getCatId());
        }
        cursor.close();
    }

    /**
     * Page size for fetchAlerts, with alertsLoaded as the offset; when every page is full, the
     * offsets run 0, 25, 50.
     */
    private static final int EPISODE_REQUEST_SIZE = 25;
}
