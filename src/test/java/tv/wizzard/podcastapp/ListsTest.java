/*
 * Drives MainActivity under Robolectric at a tall phone size and asserts on the app's managers,
 * database, notifications, dialogs and the text rows of its views. Each test gets a new AppHarness
 * with lists-data.json as its data, and every test, passing or not, ends by handing null to the
 * same data setter. Helpers search the view tree for visible views, tap views or list rows and
 * then advance the harness device so posted work runs, open the drawer when it is shut, and read
 * the pager's current page. Robolectric only records started activities, so opened() builds each
 * one by hand from the recorded intent.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Widgets.SmartFragmentStatePagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-show app's refresh, episode lists, favorites, categories, alerts, restore, drawer and tablet
 * layout, against the backend stand-in serving lists-data.json (a gardening show of 27 weekly episodes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class ListsTest {
    /**
     * A new harness per test; its device is advanced after each tap so loads and posted work
     * finish before assertions.
     */
    private AppHarness h;
    /**
     * Set by launch(), or by building MainActivity directly when a test needs its own start
     * conditions such as no network.
     */
    private MainActivity a;

    @Before
    public void freshInstall() throws Exception {
        h = new AppHarness();
        // A File from the resource URI rather than a stream, so a test can also rewrite the same
        // file on disk.
        AppHarness.useData(new File(ListsTest.class.getResource("/lists-data.json").toURI()));
    }

    @After
    public void startData() throws Exception {
        AppHarness.useData(null);
    }

    private void launch() throws Exception {
        a = h.launch();
    }

    private void run(Callable<Boolean> done) throws Exception {
        // Polls the condition while advancing the device, with a limit of 30000 ms.
        h.device.runUntil(done, 30000);
    }

    /**
     * Depth-first search for the first visible view of the class whose text contains the given
     * text; a null text matches any view of the class. A hidden view cuts off its whole subtree,
     * so text inside a GONE or INVISIBLE parent is never found. When text is given the view is
     * cast to TextView, so cls must be TextView or a subclass.
     */
    private <T extends View> T find(View v, Class<T> cls, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (cls.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            return cls.cast(v);
        }
        // The instanceof test in the loop condition lets a leaf view skip the loop and return
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private View left() {
        return a.findViewById(R.id.leftContainer);
    }

    /** The list row that shows the text. */
    private View row(View root, String text) {
        View v = find(root, TextView.class, text);
        // Climbs from the matching text to the direct child of the enclosing list, the row view
        // the adapter supplied; with no visible match v is null and this throws
        // NullPointerException.
        while (!(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void tap(View v) throws Exception {
        // performClick runs the listener at once; the second of device time after it lets dialogs
        // and list reloads appear before assertions.
        v.performClick();
        h.device.runFor(1000);
    }

    private void tapRow(View root, String text) throws Exception {
        View v = row(root, text);
        AbsListView list = (AbsListView) v.getParent();
        // performItemClick needs the adapter position and id, so both are taken from the row view,
        // and it calls the list's item click listener as a real tap would.
        int p = list.getPositionForView(v);
        list.performItemClick(v, p, list.getItemIdAtPosition(p));
        h.device.runFor(1000);
    }

    /** The drawer's entries, opening it with the action bar's home button when it is closed. */
    private List<String> drawer() throws Exception {
        // Checking visibility first keeps the home button from toggling an already open drawer
        // shut.
        if (a.findViewById(R.id.navigation_drawer).getVisibility() != View.VISIBLE) {
            shadowOf(a).clickMenuItem(android.R.id.home);
            h.device.runFor(1000);
        }
        return AppHarness.rows(a.findViewById(R.id.navigation_drawer));
    }

    private void choose(String entry) throws Exception {
        // Opening the drawer first makes its rows visible, which row() needs because find() skips
        // hidden views.
        drawer();
        tapRow(a.findViewById(R.id.navigation_drawer), entry);
    }

    /** The pager page on screen. */
    private View pageView() {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Takes the fragment the adapter registered for the current index, so rows come from the
        // tab on screen and not from neighbouring pages the pager keeps alive.
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView();
    }

    private List<String> page() {
        return AppHarness.rows(pageView());
    }

    private void refresh() throws Exception {
        // Does not wait; each caller advances the device or polls afterwards.
        shadowOf(a).clickMenuItem(R.id.menu_list_refresh);
    }

    private static String message() {
        // Reads only the most recent dialog; earlier ones are not checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private <T extends Activity> T opened(Activity from) throws Exception {
        // The next intent the shadow recorded; its target class is built and set up here with that
        // same intent, so the new screen sees the extras the app passed.
        Intent i = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
        T opened = Robolectric.buildActivity(cls, i).setup().get();
        h.device.runFor(2000);
        return opened;
    }

    // ---- 1. refresh

    @Test
    public void refreshStoresShowEpisodesCategoriesAndAlerts() throws Exception {
        launch();
        // Show 1001 as stored by the refresh that runs on launch.
        Show show = ShowManager.get().getShow(1001);
        assertEquals("Garden Hour", show.getTitle());
        assertEquals("enabled", show.getCategoriesState());
        assertTrue(show.hasAlerts() && show.hasVideo() && show.hasPdf());
        assertEquals(27, ItemManager.get().getItemCount(1001));
        assertEquals(3, ItemCategoryManager.get().queryItemCategories().getCount());
        assertEquals(2, PodcastAppDatabaseHelper.get().queryAlerts(1001).getCount());
        // The first refresh stores the alerts but posts no notification, unlike the later refresh
        // in the next test.
        assertTrue(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // Episodes are listed newest first from row 1, so 27 leads.
        assertTrue(page().get(1).startsWith("Garden Hour 27: Pests | Sunday, Jul 7 2024 | Notes for 27."));
    }

    @Test
    public void refreshReadsBackToCutoffLessAnHourThenDeletedOnes() throws Exception {
        launch();
        // As if the last refresh had run at 09:00 on 2024-07-05, with what the backend had then.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Show show = ShowManager.get().getShow(1001);
        // Moves the stored cutoff back, so the next refresh reads episodes back to one hour before
        // it, 08:00 UTC that day.
        show.setCutoffDate(utc.parse("2024-07-05 09:00"));
        ShowManager.get().updateShow(show);
        // Removing 27 makes it new again to the next refresh.
        ItemManager.get().removeItem(8027);
        Item old = ItemManager.get().getItem(8026);
        // A changed title on 26 shows whether the refresh overwrites an episode it already holds;
        // it keeps the stored one.
        old.setTitle("as stored");
        ItemManager.get().updateItem(old);
        // Bare episodes 7901 to 7903 under show 1001 give the refresh stored items to delete; the
        // assertions below show which it removes.
        for (long id = 7901; id <= 7903; id++) {
            Item gone = new Item(id);
            gone.setDestId(1001);
            ItemManager.get().updateItem(gone);
        }
        // An extra category with id 0; the count is back at three after the refresh, so this one
        // does not survive it.
        ItemCategory empty = new ItemCategory(0L);
        empty.setName("Empty");
        ItemCategoryManager.get().updateItemCategory(empty);
        // Dropping alert 601 makes it new again, and the notification awaited below carries the
        // Garden Hour 27 alert's text.
        PodcastAppDatabaseHelper.get().removeAlert(601);
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        final int[] announced = {0};
        // Registered with the app's private permission, counting each new-episodes broadcast the
        // refresh sends.
        LibsynApp.getContext().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new android.content.IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED"), "tv.wizzard.podcastapp.PRIVATE", null);

        refresh();
        // Waits until a notification is posted, then gives two more seconds for the list to
        // reload.
        run(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        h.device.runFor(2000);
        // The removed episode comes back marked as new.
        assertTrue(page().get(1).startsWith("New! Garden Hour 27"));
        // the new episode, read before the first one older than the cutoff, is announced
        assertEquals(1, announced[0]);
        assertEquals("as stored", ItemManager.get().getItem(8026).getTitle());
        // 7902 was deleted at 08:00 on 2024-07-05, just inside the cutoff less an hour.
        assertNull(ItemManager.get().getItem(7901));
        assertNull(ItemManager.get().getItem(7902));
        assertNotNull(ItemManager.get().getItem(7903));
        assertEquals(3, ItemCategoryManager.get().queryItemCategories().getCount());
        assertEquals("Garden Hour 27 is out",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void offlineStartSaysSoManualRefreshIsRefusedAndComingOnlineRebuildsDrawer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) LibsynApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before clearing it so the test can bring the device back online later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built directly instead of through launch(), so the activity starts while no network is
        // active.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        h.device.runFor(1000);
        assertEquals("Device appears to be offline, playback will be limited to downloaded episodes", message());
        // Offline the drawer has two entries, against seven once the show loads.
        assertEquals(Arrays.asList("Episodes |", "Settings |"), drawer());
        refresh();
        h.device.runFor(1000);
        assertEquals("Unable to refresh.  Device is Offline", message());
        choose("Settings");
        // Visiting Settings and waiting out a minute before going online means the reload below
        // comes from the manual refresh.
        h.device.runFor(60000); // a minute offline: the screen has stopped retrying to load the show
        shadowOf(cm).setActiveNetworkInfo(online);
        choose("Episodes");
        refresh();
        // Polls until the drawer holds all seven entries and the page has episode rows.
        run(() -> drawer().size() == 7 && page().size() > 1);
        assertTrue(page().get(1).startsWith("Garden Hour 27"));
    }

    @Test
    public void failedFirstRefreshLeavesLaterRefreshesWorking() throws Exception {
        File data = new File(ListsTest.class.getResource("/lists-data.json").toURI());
        byte[] sample = Files.readAllBytes(data.toPath());
        try {
            // Corrupts the resource file with a lone brace for the first start; finally writes the
            // saved bytes back so a failed start cannot leave it broken for later tests.
            Files.write(data.toPath(), "{".getBytes());
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            h.device.runFor(2000);
        } finally {
            Files.write(data.toPath(), sample);
        }
        // With valid data back, a manual refresh must still store the show.
        refresh();
        run(() -> ShowManager.get().getShow(1001) != null);
    }

    // ---- 2. and 3. episodes, favorites, downloads

    @Test
    public void episodeRowsShowTheirStateFilterAndOpen() throws Exception {
        launch();
        // Sets played progress on 8027 and broadcasts the item-updated action so the list rebinds
        // and shows the played percentage.
        ItemManager.get().updateProgressField(8027, 600);
        new LibsynBroadcast(a).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        h.device.runFor(1000);
        View r27 = row(pageView(), "Hour 27:");
        // Episode 26 is premium: it shows a premium button and hides its favorite button.
        View locked = row(pageView(), "Hour 26:");
        assertTrue(page().get(1).contains("| Episode Played 50 % |"));
        assertNotNull(r27.findViewById(R.id.pieProgress).getBackground());
        assertEquals(View.VISIBLE, r27.findViewById(R.id.itemType).getVisibility());
        assertEquals(View.VISIBLE, r27.findViewById(R.id.downloadButton).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.premiumButton).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.favoriteButton).getVisibility());

        // The search text and the Text filter together narrow the list to one episode; clearing
        // the search and choosing Video leaves only 25.
        find(pageView(), EditText.class, null).setText("Compost");
        tap(find(pageView(), RadioButton.class, "Text"));
        assertEquals(1, page().size());
        assertTrue(page().get(0).startsWith("Garden Hour 23: Compost"));
        find(pageView(), EditText.class, null).setText("");
        tap(find(pageView(), RadioButton.class, "Video"));
        assertEquals(1, page().size());
        assertTrue(page().get(0).startsWith("Garden Hour 25"));

        TextView notes = find(pageView(), TextView.class, "Notes for 25.");
        // The first tap on the notes expands them to unlimited lines; the second opens the
        // episode, as a row tap does, passing id 8025 as a long extra.
        tap(notes);
        assertEquals(Integer.MAX_VALUE, notes.getMaxLines());
        tap(notes);
        assertEquals(8025L, shadowOf(a).getNextStartedActivity().getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
        tapRow(pageView(), "Hour 25:");
        assertEquals(8025L, shadowOf(a).getNextStartedActivity().getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
    }

    @Test
    public void starAndDownloadFillFavoritesAndDownloadsTabs() throws Exception {
        launch();
        // Starring 27 and downloading 25 feed the Favorites and Downloads tabs; the download is
        // awaited through the item's downloaded field.
        tap(row(pageView(), "Hour 27:").findViewById(R.id.favoriteButton));
        tap(row(pageView(), "Hour 25:").findViewById(R.id.downloadButton));
        run(() -> !Utils.empty(ItemManager.get().getItem(8025).getDownloaded()));
        tap(find(left(), TextView.class, "Favorites"));
        // Each tab lists its episodes after its first row, so one starred episode gives two rows.
        assertEquals(2, page().size());
        assertTrue(page().get(1).startsWith("Garden Hour 27"));
        // Unstarring from Favorites asks first; confirming leaves only the first row.
        tap(row(pageView(), "Hour 27:").findViewById(R.id.favoriteButton));
        assertEquals("Remove \"Garden Hour 27: Pests\" from Favorites?", message());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, page().size());
        tap(find(left(), TextView.class, "Downloads"));
        assertEquals(2, page().size());
        assertTrue(page().get(1).startsWith("Garden Hour 25"));
    }

    // ---- 4. and 5. categories, alerts

    @Test
    public void categoryListsItsEpisodes() throws Exception {
        launch();
        choose("Categories");
        // Three categories of nine episodes each, twenty-seven in all.
        assertEquals(Arrays.asList("Care | 9 episodes |", "Planting | 9 episodes |", "Tools | 9 episodes |"), AppHarness.rows(left()));
        tapRow(left(), "Planting");
        // Tapping a category starts another screen, built here from its intent, whose left
        // container lists that category's episodes from row 1.
        List<String> planting = AppHarness.rows(opened(a).findViewById(R.id.leftContainer));
        assertTrue(planting.get(1).startsWith("Garden Hour 25"));
        assertTrue(planting.get(2).startsWith("Garden Hour 22"));
    }

    @Test
    public void alertsNewestFirstOpenTheirEpisodeOrWebPage() throws Exception {
        launch();
        choose("Alerts");
        // Alerts are listed newest first, each with its date.
        assertEquals(Arrays.asList("Garden Hour 27 is out | Sunday, Jul 7 2024 |", "Plant swap on Saturday | Saturday, Jun 1 2024 |"),
                AppHarness.rows(left()));
        tapRow(left(), "is out");
        assertNotNull(find(opened(a).findViewById(android.R.id.content), TextView.class, "Garden Hour 27: Pests"));
        tapRow(left(), "Plant swap");
        // A web-page alert opens a WebView on the page path under the backend's base URL.
        assertEquals(AppHarness.backend().getBaseUrl() + "pages/swap.html",
                shadowOf((WebView) opened(a).findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ---- 6. restore

    @Test
    public void playedEpisodeIsReopenedOnNextStart() throws Exception {
        launch();
        tapRow(pageView(), "Hour 27:");
        // Plays 27 from its detail screen and waits until its id is saved as the last played item.
        tap(opened(a).findViewById(R.id.playImageButton));
        run(() -> Utils.readLongPreference("LibsynLastPlayedItemId") == 8027);
        // The next start: a new boot, and the device starts the stack of screens the app asks for.
        final List<Intent> stack = new ArrayList<>();
        // Replaces the app's static context through reflection with a wrapper that records the
        // intents given to startActivitiesAsUser instead of starting them, which captures the
        // stack the restore asks for.
        Field context = LibsynApp.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, new ContextWrapper(LibsynApp.getContext()) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                stack.addAll(Arrays.asList(intents));
                return 0;
            }
        });
        // Marks a new boot so this MainActivity start restores the last played episode.
        LibsynApp.setNewBoot(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The stack holds MainActivity with a list descriptor of type 0 that remembers 8027, then
        // the episode screen, which is built from its own intent.
        ListDescriptor list = stack.get(0).getParcelableExtra("pageDescriptor");
        assertEquals(MainActivity.class.getName(), stack.get(0).getComponent().getClassName());
        assertEquals(0, list.getType());
        assertEquals(8027, list.getLastSelectedLibsynId());
        Activity episode = Robolectric.buildActivity(ItemDetailActivity.class, stack.get(1)).setup().get();
        h.device.runFor(1000);
        assertNotNull(find(episode.findViewById(android.R.id.content), TextView.class, "Garden Hour 27: Pests"));
    }

    // ---- 7. and 8. drawer, tablet

    @Test
    public void drawerHasTheShowsEntriesAndOpensTheirScreens() throws Exception {
        launch();
        // The drawer lists the entries this show offers, each as one row.
        assertEquals(Arrays.asList("Episodes |", "Categories |", "Alerts |", "Extras |", "Share |", "Contact |", "Settings |"), drawer());
        choose("Extras");
        assertEquals(Arrays.asList("Planting guide |"), AppHarness.rows(left()));
        choose("Share");
        assertEquals(Arrays.asList("Email |", "Message |", "Twitter |", "Facebook |"), AppHarness.rows(left()));
        choose("Contact");
        assertEquals(Arrays.asList("Email |", "Website |", "Troubleshooting |"), AppHarness.rows(left()));
        choose("Settings");
        assertNotNull(find(left(), TextView.class, "Download new episodes automatically"));
    }

    @Test
    public void drawerLeavesOutWhatTheShowLacks() throws Exception {
        launch();
        Show show = ShowManager.get().getShow(1001);
        // With categories disabled, no alerts and an empty PDF URL and email, the drawer loses
        // Categories, Alerts and Extras but keeps Contact; a new activity rebuilds it from the
        // stored show.
        show.setCategoriesState("disabled");
        show.setHasAlerts(false);
        show.setPdfUrl("");
        show.setEmail("");
        ShowManager.get().updateShow(show);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        h.device.runFor(1000);
        assertEquals(Arrays.asList("Episodes |", "Share |", "Contact |", "Settings |"), drawer());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletDrawerHasThreeListsAndEpisodeOpensInRightPane() throws Exception {
        launch();
        assertEquals(Arrays.asList("Episodes |", "Favorites |", "Downloads |"), drawer().subList(0, 3));
        tap(row(left(), "Hour 27:").findViewById(R.id.favoriteButton));
        tapRow(left(), "Hour 27:");
        assertNotNull(find(a.findViewById(R.id.rightContainer), TextView.class, "Garden Hour 27: Pests"));
        assertNull(shadowOf(a).getNextStartedActivity());
        choose("Favorites");
        // The starred episode makes Favorites two rows, its first row and episode 27.
        assertEquals(2, AppHarness.rows(left()).size());
    }
}
