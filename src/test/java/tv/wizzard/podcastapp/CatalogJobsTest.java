/*
 * Drives the app's catalog features end to end under Robolectric. Each test builds a fresh
 * AppHarness, launches MainActivity against the local server and then acts as a user would,
 * through taps, drawer selections, dialogs and service starts. It checks the managers' stored data
 * and the text read from views. Because loading is asynchronous, most checks go through expect,
 * which advances the device until a string built from the screen or database matches. Tests that
 * serve other data call AppHarness.useData, and tearDown resets it so the next harness starts on
 * the sample file. The helpers at the end build a generated catalog and read or operate rows,
 * buttons and dialogs.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragmentActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.MainViews.ShowShareActivity;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog app's jobs (catalog refresh, browsing, show page, My Shows, playlists), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Prefix of the URLs that the sample data gives the application record; used to build expected
     * values.
     */
    private static final String B = "http://localhost:8765/";
    /**
     * Tech Talk Sample's six episodes newest first, in the comma-terminated form that titles()
     * returns.
     */
    private static final String TECH_TALK = "Tech Talk Sample #6,Tech Talk Sample #5,Tech Talk Sample #4,Tech Talk Sample #3,Tech Talk Sample #2,Tech Talk Sample #1,";
    private AppHarness h;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        // Null makes the next AppHarness start on the default data again, so a test's swapped file
        // does not carry over.
        AppHarness.useData(null);
    }

    @Test
    public void catalogRefreshStoresApplicationAndCategoriesAndRebuildsDrawer() throws Exception {
        a = h.launch();
        // app() joins, with "|": id, title, twitter, facebook, email, phone, website,
        // troubleshooting URL, background image, top bar image and the enable-categories flag.
        assertEquals("1|Sample Podcast Network|@samplenetwork|samplenetwork|network@example.org|555-0199|" + B + "pages/network.html|" + B
                + "pages/troubleshooting.html|" + B + "images/network-launch.png|" + B + "images/network-topbar.png|true", app());
        assertEquals("Comedy,Interviews,Technology,", categories());
        // A null selection only lists the drawer entries.
        assertEquals("Shows,My Shows,Playlists,Share,Contact,Settings,", drawer(a, null));

        // Refreshed while the browse screen is open: Technology renamed, Interviews gone, no more shows than before.
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(AppHarness.class.getResource("/sample-data.json").toURI())), "UTF-8")).getAsJsonObject();
        // Renames the first category entry in the JSON and removes the third; the rows below show
        // Technology became Science and Interviews disappeared.
        JsonArray cats = d.getAsJsonArray("catalogs").get(0).getAsJsonObject().getAsJsonArray("categories");
        cats.get(0).getAsJsonObject().addProperty("category_name", "Science");
        cats.remove(2);
        File renamed = File.createTempFile("catalog", ".json");
        renamed.deleteOnExit();
        Files.write(renamed.toPath(), d.toString().getBytes("UTF-8"));
        AppHarness.useData(renamed);
        // Starting BackendService without extras runs a catalog refresh while the browse screen
        // stays open.
        a.startService(new Intent(a, BackendService.class));
        expect("[Comedy | See All | Comedy Hour Sample | Tech Talk Sample |, Science | See All | Sample Podcast | Tech Talk Sample |]", () -> rows(a, R.id.leftContainer));

        // The catalog now renames category 11, no longer lists 13 and has no contact or share fields.
        AppHarness.useData(data(1));
        // Relaunched on the generated catalog; launch also returns on the categories broadcast.
        h.launch();
        assertEquals("Arts,Comedy,", categories());
        // Fields that the generated data leaves out print as nothing between the separators.
        assertEquals("1|Sample Podcast Network||||||https://mobile-backend.example/troubleshooting/|||true", app());
        // Share leaves the drawer with the share fields, while Contact stays.
        assertEquals("Shows,My Shows,Playlists,Contact,Settings,", drawer(h.launch(), null));
    }

    @Test
    public void manualRefreshUpdatesEveryShowInMyShowsAndAutoDownloadsTheirNewEpisodes() throws Exception {
        AppHarness.useData(data(1));
        a = h.launch();
        // An auto-download count of 1 should leave exactly one downloaded episode in each
        // refreshed show.
        Utils.saveIntPreference(1, "libsynAutoDownloadCount");
        // Only shows 2000, 2001 and 2002 have an episode in the generated data; 2001 is left out
        // of My Shows as the control.
        install(2000);
        install(2002);
        long before = System.currentTimeMillis();
        // EXTRA_REFRESHING true marks this as a manual refresh, which also updates the installed
        // shows.
        a.startService(new Intent(a, BackendService.class).putExtra(BackendService.EXTRA_REFRESHING, true));
        expect("1,1,", () -> ItemManager.get().getDownloadedCount(2000) + "," + ItemManager.get().getDownloadedCount(2002) + ",");
        assertTrue(ShowManager.get().getShow(2000).getCutoffDate().getTime() >= before);
        assertTrue(ShowManager.get().getShow(2002).getCutoffDate().getTime() >= before);
        // Show 2001, which is not in My Shows, was not refreshed, so its cutoff date stays null.
        assertEquals(null, ShowManager.get().getShow(2001).getCutoffDate());
    }

    @Test
    public void browseShowsAsGridOrListSearchThemAndSeeAllOfACategory() throws Exception {
        // Comedy's shows arrive after those of the categories below it; the rows keep their order
        AppHarness.backend().delay("category=12", 3000);
        // The catalog server holds category 12's request for 3000 ms, so Comedy's shows load last
        // even though its row is first.
        a = h.launch();
        expect("[Comedy | See All | Comedy Hour Sample | Tech Talk Sample |, Interviews | See All | Sample Podcast |, "
                + "Technology | See All | Sample Podcast | Tech Talk Sample |]", () -> rows(a, R.id.leftContainer));
        // The grid/list toggle lives in the action view of the options menu item; in the other
        // layout, rows also carry each show's description.
        shadowOf(a).getOptionsMenu().findItem(R.id.grid_list).getActionView().findViewById(R.id.toggle_grid).performClick();
        // Index 1 is the Interviews row, second after Comedy.
        expect("Interviews | See All | Sample Podcast | A weekly sample show about making podcasts. |", () -> AppHarness.rows(a.findViewById(R.id.leftContainer)).get(1));
        ((SearchView) a.findViewById(R.id.categories_search_bar)).setQuery("tech", true);
        // setQuery with submit true runs the search at once and sets the results header.
        assertEquals("Results for tech:", ((TextView) a.findViewById(R.id.categories_search_text)).getText().toString());
        expect("[Comedy | See All | Tech Talk Sample | Two hosts discuss gadgets. |, Technology | See All | Tech Talk Sample | Two hosts discuss gadgets. |]",
                () -> rows(a, R.id.leftContainer));
        // tap takes the first match, which is Comedy's See All because rows keep their order.
        tap(a, R.id.leftContainer, "See All");
        Activity all = open(a, CatalogShowRecyclerFragmentActivity.class);
        assertEquals("Comedy", all.getActionBar().getTitle());
        expect("[Comedy Hour Sample | Sketches and stand-up. |, Tech Talk Sample | Two hosts discuss gadgets. |]", () -> rows(all, R.id.fragmentContainer));

        // closed, the screen stops its category scan
        java.lang.reflect.Field scan = CatalogShowFragment.class.getDeclaredField("mPeriodicHandler");
        // Reads the category fragment's private periodic handler, found by tag "0", before the
        // activity is torn down.
        scan.setAccessible(true);
        Object handler = scan.get(a.getSupportFragmentManager().findFragmentByTag("0"));
        // Runs the activity through pause, stop and destroy, as closing the screen would.
        h.controller.pause().stop().destroy();
        java.lang.reflect.Field running = handler.getClass().getDeclaredField("mRunning");
        running.setAccessible(true);
        // mRunning false shows the handler stopped scanning when the screen closed.
        assertEquals(false, running.get(handler));
    }

    @Test
    public void categoriesOffGiveTheFlatListWhichLoadsMoreWhileScrolling() throws Exception {
        // enable_categories 0 turns the browse screen into one flat list.
        AppHarness.useData(data(0));
        // one flat list on the first start
        assertEquals(1, ((ViewGroup) h.launch().findViewById(R.id.leftContainer)).getChildCount());
        // On the second launch the shows are already stored, so the flat list shows them at once.
        a = h.launch();
        // Only four rows fit on the screen.
        assertEquals("[Show 100 |, Show 101 |, Show 102 |, Show 103 |]", rows(a, R.id.leftContainer));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.showsRecyclerView);
        // The first page holds 60 of the catalog's 70 shows.
        assertEquals(60, list.getAdapter().getItemCount());
        // Selecting the last loaded row (59) loads 10 more, to 70. Selecting row 69 then hits the
        // catalog's end, so the count must stay at 70.
        for (int last : new int[]{59, 69}) {
            ((ListView) list.getChildAt(0)).setSelection(last);
            expect("70", () -> "" + list.getAdapter().getItemCount());
        }
        // Extra time, so that any further page request would have changed the count.
        run(1000);
        // rows returns a list's toString; the ending shows the list scrolled to the last two
        // shows.
        assertTrue(rows(a, R.id.leftContainer).endsWith("Show 168 |, Show 169 |]"));
        assertEquals(70, list.getAdapter().getItemCount());
    }

    @Test
    public void offlineTheShowListsShowTheOfflineViewUntilTheDeviceIsBackOnline() throws Exception {
        a = h.launch();
        ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(manager);
        // A null active network makes the app treat the device as offline.
        net.setActiveNetworkInfo(null);
        tap(a, R.id.leftContainer, "See All");
        Activity all = open(a, CatalogShowRecyclerFragmentActivity.class);
        assertTrue(all.findViewById(R.id.offlineView).isShown());
        a.startService(new Intent(a, BackendService.class));
        // A refresh while offline leaves the main screen's offline view up.
        run(500);
        assertTrue(a.findViewById(R.id.offlineView).isShown());
        net.setActiveNetworkInfo(online);
        // After connectivity returns, a refresh hides both offline views and fills the See All
        // list.
        a.startService(new Intent(a, BackendService.class));
        run(500);
        assertTrue(!all.findViewById(R.id.offlineView).isShown() && !a.findViewById(R.id.offlineView).isShown());
        expect("[Comedy Hour Sample | Sketches and stand-up. |, Tech Talk Sample | Two hosts discuss gadgets. |]", () -> rows(all, R.id.fragmentContainer));
    }

    @Test
    public void showDetailShowsTheShowOpensItsScreensAndAddsAndRemovesIt() throws Exception {
        a = h.launch();
        tap(a, R.id.leftContainer, "Sample Podcast");
        Activity d = open(a, CatalogShowDetailActivity.class);
        assertEquals("Sample Podcast", d.getActionBar().getTitle());
        assertEquals("A weekly sample show about making podcasts.", ((TextView) d.findViewById(R.id.showDescription)).getText().toString());
        assertNotNull(((ImageView) d.findViewById(R.id.showImage)).getDrawable());
        // buttons lists the visible show_button_1..7; Extras is missing here and appears once the
        // show is added.
        assertEquals("Add to My Shows,Contact,Share,Episodes,", buttons(d));
        tap(d, android.R.id.content, "Add to My Shows");
        // confirm(true) presses the positive button of the latest dialog and lets it act.
        confirm(true);
        // Install position 0 is the first My Shows slot; -1 below means the show is not installed.
        assertEquals(0, ShowManager.get().getShow(1001).getInstallPosition());
        // 30 is the number of episodes that the install stored for show 1001.
        expect("Remove from My Shows,Contact,Extras,Share,Episodes,30", () -> buttons(d) + ItemManager.get().getItemCount(1001));
        Class<?>[] screens = {ShowContactActivity.class, ShowExtrasActivity.class, ShowShareActivity.class};
        for (Class<?> screen : screens) {
            // Each button label comes from the class name, e.g. ShowContactActivity gives
            // "Contact".
            tap(d, android.R.id.content, screen.getSimpleName().replace("Show", "").replace("Activity", ""));
            Intent i = shadowOf(d).getNextStartedActivity();
            // Each screen must start with dest_id 1001, checked as one string of class name and
            // id.
            assertEquals(screen.getName() + 1001, i.getComponent().getClassName() + i.getLongExtra("tv.wizzard.android.dest_id", 0));
        }
        tap(d, android.R.id.content, "Episodes");
        Activity episodes = open(d, CatalogMainActivity.class);
        // startsWith checks only the newest two titles of the episode list.
        expect("true", () -> "" + titles(episodes).startsWith("Episode 30: Getting Started,Episode 29: Behind the Scenes,"));
        tap(d, android.R.id.content, "Remove from My Shows");
        confirm(true);
        assertEquals(-1, ShowManager.get().getShow(1001).getInstallPosition());
        assertEquals("Add to My Shows,Contact,Extras,Share,Episodes,", buttons(d));
    }

    @Test
    public void removingAShowAsksFirstAndDropsItsFavoritesAndDownloads() throws Exception {
        a = h.launch();
        install(1001);
        drawer(a, "My Shows");
        Item item = ItemManager.get().getItem(5030);
        // Gives show 1001 one favorite and one downloaded episode.
        FavoritesManager.get().toggleFavorites(true, item);
        DownloadsManager.get().startDownloads(item);
        expect("1", () -> "" + ItemManager.get().getDownloadedCount(1001));
        tap(a, R.id.leftContainer, "Sample Podcast");
        Activity d = open(a, CatalogShowDetailActivity.class);
        // Favorites and Downloads appear only while the show has favorited or downloaded episodes.
        assertEquals("Remove from My Shows,Contact,Extras,Share,Episodes,Favorites,Downloads,", buttons(d));
        tap(d, android.R.id.content, "Favorites");
        Activity favorites = open(d, CatalogMainActivity.class);
        expect("Episode 30: Getting Started,", () -> titles(favorites));
        tap(d, android.R.id.content, "Remove from My Shows");
        // Declining the dialog leaves the show installed at position 0.
        confirm(false);
        assertEquals(0, ShowManager.get().getShow(1001).getInstallPosition());
        tap(d, android.R.id.content, "Remove from My Shows");
        confirm(true);
        assertEquals("Add to My Shows,Contact,Extras,Share,Episodes,", buttons(d));
        // Removal clears both counts, so their sum is 0.
        assertEquals(0, ItemManager.get().getFavoritedCount(1001) + ItemManager.get().getDownloadedCount(1001));
        // The My Shows list is empty again.
        expect("[]", () -> rows(a, R.id.leftContainer));
    }

    @Test
    public void myShowsListsTheInstalledShowsInOrderAndOpensTheirEpisodes() throws Exception {
        a = h.launch();
        // Installed 1002 first, then 1001; My Shows keeps this order.
        install(1002);
        install(1001);
        drawer(a, "My Shows");
        expect("[Tech Talk Sample | Two hosts discuss gadgets. |, Sample Podcast | A weekly sample show about making podcasts. |]", () -> rows(a, R.id.leftContainer));
        tap(a, R.id.leftContainer, "Tech Talk Sample");
        Activity d = open(a, CatalogShowDetailActivity.class);
        tap(d, android.R.id.content, "Episodes");
        Activity e = open(d, CatalogMainActivity.class);
        expect(TECH_TALK, () -> titles(e));
    }

    @Test
    public void playlistIsCreatedReorderedByDraggingAndPlayedInItsOrder() throws Exception {
        a = h.launch();
        install(1002);
        install(1001);
        drawer(a, "Playlists");
        // Spinner row 1 selects Tech Talk Sample, so the playlist holds its six episodes.
        Activity edit = newPlaylist("Morning", 1, false);
        // Saving finishes the edit screen.
        assertTrue(edit.isFinishing());
        expect("[New playlist |, Morning | 6 episodes |]", () -> rows(a, R.id.leftContainer));
        tap(a, R.id.leftContainer, "Morning");
        Activity e = open(a, CatalogMainActivity.class);
        expect(TECH_TALK, () -> titles(e));
        shadowOf(e).clickMenuItem(R.id.menu_list_edit);
        DragSortListView list = (DragSortListView) e.findViewById(R.id.elem_list);
        assertTrue(list.isDragEnabled());
        ((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 2);
        String order = "Tech Talk Sample #5,Tech Talk Sample #4,Tech Talk Sample #6,Tech Talk Sample #3,Tech Talk Sample #2,Tech Talk Sample #1,";
        expect(order, () -> titles(e));
        shadowOf(e).clickMenuItem(R.id.menu_list_edit);
        drawer(a, "Settings");
        // Turns on continuous playback down the list, so the player moves on to the playlist's
        // next episode.
        tap(a, R.id.leftContainer, "Continuous playback");
        tap(a, R.id.leftContainer, "Continue down the list");

        tap(e, R.id.leftContainer, "Tech Talk Sample #4");
        Activity pager = open(e, ItemPagerActivity.class);
        run(1000);
        ViewGroup pages = (ViewGroup) pager.findViewById(R.id.viewPager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ArrayList<View> title = new ArrayList<>();
            // The pager keeps several pages; only the page that shows #4 gets its play button
            // pressed.
            pages.getChildAt(i).findViewsWithText(title, "Tech Talk Sample #4", View.FIND_VIEWS_WITH_TEXT);
            if (!title.isEmpty()) {
                pages.getChildAt(i).findViewById(R.id.playImageButton).performClick();
            }
        }
        MediaPlayerService player = h.device.service(MediaPlayerService.class);
        String[] played = {""};
        // substring(20) drops "Tech Talk Sample #5," (20 characters), so playback should run from
        // #4 through #6, #3, #2 to #1.
        expect(order.substring(20), () -> {
            String t = ItemManager.get().getItem(player.getPlaybackItem().getAssociatedItemId()).getTitle() + ",";
            // Appends the playing title only when it differs from the last one appended, building
            // the sequence of played episodes.
            return played[0] += played[0].endsWith(t) ? "" : t;
        });
    }

    @Test
    public void playlistRulesPickTheirEpisodesAndEditModeRemovesFavorites() throws Exception {
        a = h.launch();
        install(1003);
        install(1002);
        install(1001);
        // After show 1003 is removed, All holds 1001's 30 and 1002's 6 episodes: 36.
        ShowManager.get().getShow(1003).uninstallShow(a);
        FavoritesManager.get().toggleFavorites(true, ItemManager.get().getItem(10025));
        FavoritesManager.get().toggleFavorites(true, ItemManager.get().getItem(10026));
        // Episode 5001's download is used later, when the rule changes to downloaded only.
        DownloadsManager.get().startDownloads(ItemManager.get().getItem(5001));
        drawer(a, "Playlists");
        newPlaylist("All", 0, false);
        newPlaylist("Stars", 0, true);
        // Stars counts the two favorited episodes.
        expect("[New playlist |, All | 36 episodes |, Stars | 2 episodes |]", () -> rows(a, R.id.leftContainer));

        Item locked = ItemManager.get().getItem(10026);
        // Making episode 10026 lockable gives its row the premium button.
        locked.setLockable(true);
        ItemManager.get().updateItem(locked);
        tap(a, R.id.leftContainer, "Stars");
        Activity e = open(a, CatalogMainActivity.class);
        expect("Tech Talk Sample #6,Tech Talk Sample #5,", () -> titles(e));
        // A locked episode of a show in My Shows asks to sign in, also in a playlist, which has no show of its own.
        ((ListView) e.findViewById(R.id.elem_list)).getChildAt(1).findViewById(R.id.premiumButton).performClick();
        // The premium button starts LoginActivity.
        open(e, tv.wizzard.podcastapp.Views.LoginActivity.class);
        shadowOf(e).clickMenuItem(R.id.menu_list_edit);
        // Edit mode gives each row a remove control.
        run(500);
        ((ListView) e.findViewById(R.id.elem_list)).getChildAt(1).findViewById(R.id.row_remove_item).performClick();
        // Removing in edit mode unfavorites the episode, so Stars keeps only #5.
        confirm(true);
        expect("Tech Talk Sample #5,", () -> titles(e));

        // Edited: downloaded episodes instead of favorites
        ((ListView) a.findViewById(R.id.elem_list)).getChildAt(2).findViewById(R.id.row_action).performClick();
        // Row 2 of the playlists list is Stars, after "New playlist" and All.
        Activity edit = open(a, PlaylistEditActivity.class);
        assertEquals("Stars", ((TextView) edit.findViewById(R.id.playlistName)).getText().toString());
        ((CheckBox) edit.findViewById(R.id.playlistStarredOnly)).setChecked(false);
        ((CheckBox) edit.findViewById(R.id.playlistDownloadedOnly)).setChecked(true);
        edit.findViewById(R.id.playlistSave).performClick();
        // Only episode 5001 is downloaded, so Stars now has one episode.
        expect("[New playlist |, All | 36 episodes |, Stars | 1 episode |]", () -> rows(a, R.id.leftContainer));
    }

    // ---- helpers

    /** A catalog of shows "Show 100".."Show 169" (ids 2000..): categories Arts (all) and Comedy (2001); three shows have an episode due in 2099. */
    private static File data(int categories) throws Exception {
        // Writes the JSON by hand: 70 shows with ids 2000+i. Only shows 0 to 2 get an episode,
        // with id 9000+i and a media role. ids collects every show id for the Arts category.
        StringBuilder s = new StringBuilder("{\"shows\":["), ids = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            s.append(i > 0 ? "," : "").append("{\"dest_id\":").append(2000 + i).append(",\"title\":\"Show ").append(100 + i).append(i > 2 ? "\"}"
                    : "\",\"episodes\":[{\"item_id\":" + (9000 + i) + ",\"release_date\":\"2099-01-01 00:00:00\",\"roles\":[{\"content_url\":\"media/f.mp3\"}]}]}");
            ids.append(i > 0 ? "," : "").append(2000 + i);
        }
        s.append("],\"catalogs\":[{\"catalog_id\":501,\"enable_categories\":").append(categories).append(",\"categories\":[{\"category_id\":11,")
                .append("\"category_name\":\"Arts\",\"shows\":[").append(ids).append("]},{\"category_id\":12,\"category_name\":\"Comedy\",\"shows\":[2001]}]}]}");
        // The temporary file is deleted when the JVM exits.
        File f = File.createTempFile("catalog", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), s.toString().getBytes("UTF-8"));
        return f;
    }

    private void run(long deviceMs) throws Exception {
        h.device.runFor(deviceMs);
    }

    /** Runs the device until actual gives expected (or 15 s have passed), then compares. */
    private void expect(String expected, Callable<String> actual) throws Exception {
        // runUntil throws AssertionError on timeout; it is caught so the assertEquals below
        // reports the expected and actual strings.
        try {
            h.device.runUntil(() -> expected.equals(actual.call()), 15000);
        } catch (AssertionError timedOut) {
            // compared below
        }
        assertEquals(expected, actual.call());
    }

    /** Adds the show to My Shows, as its page's button does, and waits for its episodes. */
    private void install(long destId) throws Exception {
        ShowManager.get().getShow(destId).installShow(a);
        // Done when the stored episode count equals the show's declared episode count.
        expect("true", () -> "" + (ItemManager.get().getItemCount(destId) == ShowManager.get().getShow(destId).getItemCount()));
    }

    private static String app() {
        Application p = ApplicationManager.get().getApplication();
        return p.getId() + "|" + p.getTitle() + "|" + p.getTwitter() + "|" + p.getFacebook() + "|" + p.getEmail() + "|" + p.getPhone() + "|"
                + p.getWebsite() + "|" + p.getTroubleshootingUrl() + "|" + p.getBgUrl() + "|" + p.getTopbarMainImageUrl() + "|" + p.getEnableCategories();
    }

    private static String categories() {
        String s = "";
        // The cursor is read to its end and then closed.
        CategoryDatabase.CategoryCursor c = CategoryManager.get().queryCategories();
        while (c.moveToNext()) {
            s += c.getCategory().getName() + ",";
        }
        c.close();
        return s;
    }

    /** The drawer's entries; selects the entry named select, if any. */
    private String drawer(Activity x, String select) throws Exception {
        ListView l = (ListView) x.findViewById(R.id.drawer_list);
        String s = "";
        for (int i = 0; i < l.getCount(); i++) {
            s += l.getItemAtPosition(i) + ",";
            if (l.getItemAtPosition(i).toString().equals(select)) {
                // The click selects entry i without a view; 1000 ms lets the new page load.
                l.performItemClick(null, i, i);
                run(1000);
            }
        }
        return s;
    }

    private static String rows(Activity x, int id) {
        return AppHarness.rows(x.findViewById(id)).toString();
    }

    /** The titles of every episode (or playlist) of the screen's list. */
    private static String titles(Activity x) {
        // The list must be a DragSortListView over a LibsynCursorAdapter; any entry that is not an
        // Item is cast to Playlist.
        LibsynCursorAdapter list = (LibsynCursorAdapter) ((DragSortListView) x.findViewById(R.id.elem_list)).getInputAdapter();
        String s = "";
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getObjectAtPosition(i);
            s += (o instanceof Item ? ((Item) o).getTitle() : ((Playlist) o).getName()) + ",";
        }
        return s;
    }

    /** The labels of the show page's visible buttons. */
    private static String buttons(Activity d) {
        String s = "";
        for (int i = 1; i < 8; i++) {
            // Looks up ids show_button_1 to show_button_7 by name; hidden buttons are left out.
            TextView b = (TextView) d.findViewById(d.getResources().getIdentifier("show_button_" + i, "id", d.getPackageName()));
            s += b.getVisibility() == View.VISIBLE ? b.getText() + "," : "";
        }
        return s;
    }

    /** Taps the first view under the root whose text or description contains text, as a finger would: a clickable view, else the list row. */
    private static void tap(Activity x, int root, String text) {
        ArrayList<View> found = new ArrayList<>();
        x.findViewById(root).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View v = found.get(0);
        // found.get(0) throws if nothing matches. It then walks up to a clickable view or to a
        // direct child of an AdapterView.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            v.performClick();
        } else {
            // A non-clickable row is clicked through its AdapterView with its own position and id,
            // like a touch on a list row.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
    }

    /** Runs the activity the screen started, which must be of this class. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Fails unless the next started intent targets cls, then builds and sets up that activity
        // with the same intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private void confirm(boolean yes) throws Exception {
        // -1 and -2 are AlertDialog's positive and negative button ids; 200 ms lets the choice
        // take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? -1 : -2).performClick();
        run(200);
    }

    /** Creates a playlist on the playlists page: name, the spinner row of its show (0: all My Shows), starred only. */
    private Activity newPlaylist(String name, int show, boolean starred) throws Exception {
        tap(a, R.id.leftContainer, "New playlist");
        Activity edit = open(a, PlaylistEditActivity.class);
        ((EditText) edit.findViewById(R.id.playlistName)).setText(name);
        ((Spinner) edit.findViewById(R.id.playlistShow)).setSelection(show);
        ((CheckBox) edit.findViewById(R.id.playlistStarredOnly)).setChecked(starred);
        edit.findViewById(R.id.playlistSave).performClick();
        // Waits 1000 ms so the save is stored and the playlists page updates.
        run(1000);
        return edit;
    }
}
