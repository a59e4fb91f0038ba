/*
 * Runs the one-show app against the harness's sample backend and checks share, contact, extras,
 * settings and sign-in. It taps drawer entries, list rows and buttons, then reads the intents the
 * app starts, its alert dialogs and the registrations the backend recorded. A Resources shadow
 * lets a test swap string resources before launch, so build flags such as is_private or init_token
 * can be set; tearDown clears them. otherApp installs or empties a package that handles view,
 * send-to and dial intents, so share and contact either start an activity or report that no app is
 * found. Tests that use the main screen call launch first. makePremium rebuilds MainActivity, so
 * main is read again after it.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.util.Map;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.ContactRate;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Share, contact, extras, settings and sign-in of the one-show app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = ShareSettingsTest.BuildResources.class)
public class ShareSettingsTest {
    /** The build's string resources, with the values a test gives (a private build's, say) in place. */
    @Implements(Resources.class)
    public static class BuildResources extends ShadowResources {
        /**
         * String overrides keyed by resource id. The map is static, so it is shared by every
         * Resources instance and every test until tearDown clears it.
         */
        static final Map<Integer, String> VALUES = new HashMap<>();
        /**
         * The Resources object this shadow stands for, injected by Robolectric.
         */
        @RealObject
        Resources mReal;

        @Implementation
        protected CharSequence getText(int id) {
            // Ids in VALUES return the given text. Other ids go to the real getText through the
            // reflector.
            return VALUES.containsKey(id) ? VALUES.get(id) : reflector(Real.class, mReal).getText(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            CharSequence getText(int id);
        }
    }

    private AppHarness app;
    private MainActivity main;

    @After
    public void tearDown() {
        // Clears the overrides so one test's build flags never reach the next.
        BuildResources.VALUES.clear();
    }

    private MainActivity launch() throws Exception {
        app = new AppHarness();
        // Both fields are set, so helpers using app.device and main work after this call.
        main = app.launch();
        return main;
    }

    /** Another app that takes the share and contact intents (mail, messages, dialer, browser, store), or none. */
    private static void otherApp(boolean installed) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A single fixed component stands for every outside handler.
        ComponentName other = new ComponentName("org.example.other", "org.example.other.Handler");
        // Adding does nothing if the activity is already there. Clearing its filters makes each
        // call start from none, so otherApp(false) leaves it resolving nothing.
        pm.addActivityIfNotPresent(other);
        pm.clearIntentFilterForActivity(other);
        if (!installed) {
            return;
        }
        // One filter takes VIEW, SENDTO and DIAL in the default category for the web, mail, SMS,
        // phone and store schemes.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_DIAL}) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[]{"http", "https", "mailto", "smsto", "tel", "market"}) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(other, filter);
    }

    /** Taps the list row under root that shows the title. */
    private void tap(View root, String title) throws Exception {
        View row = textView(root, title);
        // Climbs from the text view to the ancestor whose parent is the list, which is the row
        // itself.
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks the row with its position and adapter id, as the list does for a user tap. The
        // 300 run lets the click's work post.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.device.runFor(300);
    }

    /** The shown text view with that text, or the view with the given id next to it (in its row or page). */
    private static View textView(View root, String text) {
        return near(root, text, 0);
    }

    private static View near(View v, String text, int id) {
        // Only a shown TextView whose whole text equals text matches. The search is depth first in
        // child order, so the first such view wins.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            // With an id, climbs until an ancestor contains a view with that id. For example, it
            // goes from a page's title up to the layout that holds its share button.
            while (id != 0 && v.findViewById(id) == null) {
                v = (View) v.getParent();
            }
            // With id 0, the matched TextView itself is returned.
            return id == 0 ? v : v.findViewById(id);
        }
        // The instanceof test in the condition skips non-groups. Null means no match anywhere
        // under v.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = near(((ViewGroup) v).getChildAt(i), text, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens a drawer entry and gives the rows the screen then shows. */
    private List<String> open(String entry) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.navigation_drawer));
        // Lets the drawer open before its entry is searched, since near only matches shown views.
        app.device.runFor(300);
        tap(main.findViewById(R.id.navigation_drawer), entry);
        return AppHarness.rows(main.findViewById(R.id.leftContainer));
    }

    /** The next activity the app starts, waiting for it. */
    private Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started intent is read
        // once. It polls for up to 10000.
        app.device.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "title: message", or null if no alert dialog has been shown, which lets runUntil
        // compare it against an expected text.
        return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    private static String redirect(String shortUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the short link's own Location header comes back. Reading
        // a header makes the connection.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    @Test
    public void shareShowThroughEachApp() throws Exception {
        launch();
        otherApp(true);
        String site = AppHarness.backend().getBaseUrl() + "pages/sample-podcast.html";
        // The four share ways, each row's text followed by " |".
        assertEquals(Arrays.asList("Email |", "Message |", "Twitter |", "Facebook |"), open("Share"));
        View screen = main.findViewById(R.id.leftContainer);

        tap(screen, "Email");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO + " mailto: Sample Podcast", mail.getAction() + " " + mail.getDataString() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email text carries the show page link in full.
        assertEquals("Check out Sample Podcast @samplepodcast via web: " + site, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        tap(screen, "Message");
        String sms = started().getStringExtra("sms_body");
        // The message body carries a short /s/ link instead. redirect checks that it leads to the
        // show page.
        Matcher m = Pattern.compile("Check out Sample Podcast @samplepodcast via web: (\\S+/s/\\w+) #pdcst").matcher(sms);
        assertTrue(sms, m.matches());
        assertEquals(site, redirect(m.group(1)));

        tap(screen, "Twitter");
        Uri tweet = started().getData();
        // Twitter opens the tweet intent URL, with the share text as its text query parameter.
        assertEquals("https://twitter.com/intent/tweet", tweet.buildUpon().clearQuery().toString());
        assertEquals("Check out Sample Podcast @samplepodcast via web: " + site, tweet.getQueryParameter("text"));

        tap(screen, "Facebook");
        List<ShadowLog.LogItem> fb = ShadowLog.getLogsForTag("ShareDialog");
        // The Facebook share is checked through the last ShareDialog log line, which must hold
        // title, description and link.
        assertTrue(fb.toString(), fb.get(fb.size() - 1).msg.contains("title=Sample Podcast description=Check out Sample Podcast link=" + site));
    }

    @Test
    public void shareEpisodeWithShortenedPermalink() throws Exception {
        launch();
        // A tap on episode 30's row starts the pager, which is built from that started intent.
        tap(main.findViewById(R.id.leftContainer), "Episode 30: Getting Started");
        Activity pager = Robolectric.buildActivity(ItemPagerActivity.class, started()).setup().get();
        app.device.runFor(1000);
        // The share button sharing a layout with episode 30's title on the detail page.
        View share = near(pager.getWindow().getDecorView(), "Episode 30: Getting Started", R.id.shareButton);
        share.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_email_button).performClick();
        app.device.runFor(300);
        // With no handler, the email button starts nothing and an alert names the way that failed.
        assertEquals("Unable to open: No app found to handle Email", message());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With a handler installed, the same button now starts an email that carries the episode
        // page link in full.
        otherApp(true);
        String permalink = AppHarness.backend().getBaseUrl() + "pages/episode-30.html";
        share.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_email_button).performClick();
        Intent mail = started();
        assertEquals("Sample Podcast", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Check out Episode 30: Getting Started @samplepodcast via web: " + permalink, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        share.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_message_button).performClick();
        String sms = started().getStringExtra("sms_body");
        // The message again carries a short link, which must lead to episode 30's page.
        Matcher m = Pattern.compile("Check out Episode 30: Getting Started @samplepodcast via web: (\\S+/s/\\w+) #pdcst").matcher(sms);
        assertTrue(sms, m.matches());
        assertEquals(permalink, redirect(m.group(1)));
    }

    @Test
    public void contactOpensEachWay() throws Exception {
        otherApp(true);
        launch();
        String[] rows = {"Email", "Facebook", "Phone", "Twitter", "Website", "Rate this App", "Troubleshooting"};
        List<String> opened = new ArrayList<>();
        List<String> shown = open("Contact");
        for (String row : rows) {
            tap(main.findViewById(R.id.leftContainer), row);
            Intent i = started();
            // Records the action and data, or the target's short class name when the intent names
            // a component and has no action.
            opened.add((i.getAction() != null ? i.getAction() : i.getComponent().getShortClassName()) + " " + i.getDataString());
        }
        // Formats the expected rows as the screen does: [Email, Facebook] becomes [Email |,
        // Facebook |].
        assertEquals(Arrays.asList(rows).toString().replace(",", " |,").replace("]", " |]"), shown.toString());
        String base = AppHarness.backend().getBaseUrl();
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO + " mailto:host@samplepodcast.example",
                Intent.ACTION_VIEW + " https://www.facebook.com/samplepodcast",
                Intent.ACTION_DIAL + " tel:555-0100",
                Intent.ACTION_VIEW + " https://twitter.com/samplepodcast",
                Intent.ACTION_VIEW + " " + base + "pages/sample-podcast.html",
                Intent.ACTION_VIEW + " market://details?id=tv.wizzard.podcastapp",
                ".Views.WebViewActivity " + base + "pages/troubleshooting.html"), opened);
    }

    private static List<String> titles(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            // Each item's toString is its row title.
            out.add(item.toString());
        }
        return out;
    }

    /** How many times the rate prompt comes up in that many app starts. */
    private static int prompts(Activity activity, int starts) {
        // Counts dialogs shown during the calls. Each checkRate call stands for one app start.
        int before = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < starts; i++) {
            ContactRate.checkRate(activity, "Sample Podcast");
        }
        return ShadowDialog.getShownDialogs().size() - before;
    }

    @Test
    public void contactRowsFollowTheShowAndRatePromptsEveryTenStartsUntilAnswered() throws Exception {
        // A bare activity, so items and the rate prompt are checked without the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Show mailOnly = new Show(1);
        mailOnly.setTitle("Quiet Show");
        mailOnly.setEmail("quiet@example.org");
        Show socialOnly = new Show(2);
        socialOnly.setPhone("555-0101");
        socialOnly.setFacebook("quiet");
        // An email address alone gives Email and Troubleshooting contacts, and all four share
        // ways.
        assertEquals("[Email, Troubleshooting] [Email, Message, Twitter, Facebook]", titles(mailOnly.getContactItems()) + " " + titles(mailOnly.getShareItems()));
        // Phone and Facebook give those contacts plus Troubleshooting, and no share ways.
        assertEquals("[Facebook, Phone, Troubleshooting] []", titles(socialOnly.getContactItems()) + " " + titles(socialOnly.getShareItems()));
        // With nothing to open the store, twelve starts give no prompt.
        assertEquals(0, prompts(activity, 12));

        otherApp(true);
        // Once installed, mailOnly gains Rate this App between Email and Troubleshooting. Index 2
        // is therefore Troubleshooting, which mails the show's address with its title in the
        // subject.
        assertTrue(titles(mailOnly.getContactItems()).contains("Rate this App"));
        mailOnly.getContactItems().get(2).contact(activity);
        Intent trouble = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:quiet@example.org Troubleshooting: Quiet Show", trouble.getDataString() + " " + trouble.getStringExtra(Intent.EXTRA_SUBJECT));

        // Nine starts pass without a prompt; the tenth shows one.
        assertEquals(0, prompts(activity, 9));
        assertEquals(1, prompts(activity, 1));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mainviews_rate_title, "Sample Podcast"), shadowOf(prompt).getTitle());
        // Neutral puts it off: another nine starts are quiet and the tenth prompts again.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prompts(activity, 9));
        assertEquals(1, prompts(activity, 1));
        // Positive opens the store listing. After that, thirty starts bring no prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=tv.wizzard.podcastapp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, prompts(activity, 30));
    }

    @Test
    public void extrasOpenWallpaperPdfAndPlayTheBonus() throws Exception {
        launch();
        assertEquals(Arrays.asList("Show wallpaper |", "Listener guide |", "Welcome message |"), open("Extras"));
        View screen = main.findViewById(R.id.leftContainer);
        tap(screen, "Show wallpaper");
        // The wallpaper row opens the show's image URL.
        assertEquals(AppHarness.backend().getBaseUrl() + "images/wallpaper1001.png", started().getDataString());
        tap(screen, "Listener guide");
        Intent pdf = started();
        // The guide opens the PDF in the app's own WebViewActivity.
        assertEquals(".Views.WebViewActivity " + AppHarness.backend().getBaseUrl() + "media/show-guide.pdf", pdf.getComponent().getShortClassName() + " " + pdf.getDataString());

        tap(screen, "Welcome message");
        // The welcome message fills the bonus container with the show's bonus item.
        app.device.runFor(2000);
        assertEquals("Sample Podcast Bonus", ((TextView) screen.findViewById(R.id.extras_bonus_container).findViewById(R.id.itemTitle)).getText().toString());
        // the player's action-bar spacer would push the title out
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_spacer));
        screen.findViewById(R.id.extras_bonus_container).findViewById(R.id.playImageButton).performClick();
        final MediaPlayerService player = app.device.service(MediaPlayerService.class);
        // Waits up to 10000 for the service to play. The item's URI must be the show's bonus
        // audio.
        app.device.runUntil(() -> player.isPlaying(), 10000);
        assertEquals(AppHarness.backend().getBaseUrl() + "media/show-bonus.mp3", player.getPlaybackItem().getUri().toString());
    }

    @Test
    public void settingsSetWhatDownloadsAndPlaybackRead() throws Exception {
        launch();
        open("Settings");
        View screen = main.findViewById(R.id.leftContainer);
        Spinner count = (Spinner) screen.findViewById(R.id.settings_auto_download_count);
        View wifiOnly = screen.findViewById(R.id.settings_wifi_only);
        // Wi-Fi only stays disabled while the auto-download count is zero.
        assertFalse(wifiOnly.isEnabled());
        // Position 1 of the count spinner means one episode.
        count.setSelection(1);
        app.device.runFor(300);
        assertEquals(1, SettingsFragment.getAutoDownloadCount());
        wifiOnly.performClick();
        screen.findViewById(R.id.settings_continuous_playback).performClick();
        screen.findViewById(R.id.settings_play_top_to_bottom).performClick();
        assertTrue(SettingsFragment.isAutoDownloadWifiOnly());
        assertTrue(Utils.readBooleanPreference("libsynContinuousPlayback") && Utils.readBooleanPreference("libsynPlayTopToBottom"));
        // The connection here is reported as MOBILE, so Wi-Fi only must hold files back.
        assertEquals("MOBILE", Utils.networkConnectionType(main));
        Show show = ShowManager.get().getShow(1001);
        // Date(0) as the cutoff makes every episode newer than it.
        new AutoDownloadManager().manageAutoDownloadsForShow(show, new Date(0));
        app.device.runFor(1000);
        // On mobile with Wi-Fi only, 5030 is flagged but gets no file: that is the empty path
        // between the two spaces of "true  false". 5029 stays unflagged, beyond the count of one.
        assertEquals("true  false", ItemManager.get().getItem(5030).isAutoDownload() + " " + ItemManager.get().getItem(5030).getDownloaded() + " " + ItemManager.get().getItem(5029).isAutoDownload());
        wifiOnly.performClick();
        // With Wi-Fi only off, the same run downloads 5030's file. 5029 still gets none.
        new AutoDownloadManager().manageAutoDownloadsForShow(show, new Date(0));
        app.device.runFor(1000);
        assertTrue(new File(ItemManager.get().getItem(5030).getDownloaded()).isFile());
        assertTrue(Utils.empty(ItemManager.get().getItem(5029).getDownloaded()));

        count.setSelection(0);
        app.device.runFor(300);
        assertEquals(0, SettingsFragment.getAutoDownloadCount());
        // Back at zero, Wi-Fi only is disabled again.
        assertFalse(wifiOnly.isEnabled());

        screen.findViewById(R.id.settings_about).performClick();
        Intent about = started();
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen shows the package version.
        assertEquals(Utils.getPackageVersion(), ((TextView) aboutScreen.findViewById(R.id.app_version)).getText().toString());
    }

    /** The backend stand-in has no premium show: the show is stored as one (as the backend would say), then the app is started again. */
    private void makePremium() throws Exception {
        Show show = ShowManager.get().getShow(1001);
        // Premium archives make the account controls and locked episodes matter.
        show.setArchivesState("premium");
        ShowManager.get().updateShow(show);
        // Destroys and rebuilds MainActivity so it starts in the premium state. app.controller and
        // main both point at the new one afterwards.
        app.controller.pause().stop().destroy();
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.controller.get();
        app.device.runFor(1000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void signInIsRefusedSkipGivesFreeAccessResendAndLogOut() throws Exception {
        // Public access is set to 1 before launch.
        BuildResources.VALUES.put(R.string.private_has_public_access, "1");
        launch();
        makePremium();
        open("Settings");
        View settings = main.findViewById(R.id.leftContainer);
        assertEquals("Not signed in Log in", text(settings, R.id.settings_account_text) + " " + text(settings, R.id.settings_account_button));
        settings.findViewById(R.id.settings_account_button).performClick();
        Intent login = started();
        assertEquals("1001", login.getStringExtra(LoginActivity.DEST_ID));
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
        final LoginActivity la = loginScreen.get();
        ((EditText) la.findViewById(R.id.email)).setText("listener@example.org");
        ((EditText) la.findViewById(R.id.password)).setText("secret");
        la.findViewById(R.id.login).performClick();
        // Waits up to 10000 for the refused-login alert.
        app.device.runUntil(() -> ("Invalid Login: Your email and/or password is incorrect.  Please try again or reset your password.").equals(message()), 10000);
        // A refused sign-in leaves the user signed out, the show unauthorized and the login screen
        // open, with no fragment tagged Dialog left.
        assertFalse(LoginFragment.isLoggedIn() || ShowManager.get().getShow(1001).isAuthorized() || la.isFinishing());
        assertNull(la.getSupportFragmentManager().findFragmentByTag("Dialog"));

        // Skip ends login with RESULT_OK and stores the free token at index 0, without authorizing
        // the show.
        la.findViewById(R.id.skiplogin).performClick();
        app.device.runUntil(() -> la.isFinishing(), 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
        assertEquals("free", LoginFragment.getLoginToken(0));
        assertFalse(ShowManager.get().getShow(1001).isAuthorized());
        loginScreen.pause().stop().destroy();
        // Pausing and resuming main refreshes the settings. The email typed earlier now shows as
        // signed in.
        app.controller.pause().resume();
        assertEquals("Signed in as listener@example.org Log out", text(settings, R.id.settings_account_text) + " " + text(settings, R.id.settings_account_button));

        Item locked = ItemManager.get().getItem(5030);
        // Episode 30 is made lockable, and the item-updated broadcast makes the list show its
        // premium button.
        locked.setLockable(true);
        ItemManager.get().updateItem(locked);
        new LibsynBroadcast(main).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        open("Episodes");
        app.device.runFor(1000);
        near(main.findViewById(R.id.leftContainer), "Episode 30: Getting Started", R.id.premiumButton).performClick();
        // Without authorization, the premium button gives a No Access alert.
        assertTrue(message(), message().startsWith("No Access: "));
        int sent = AppHarness.backend().getRegistrations().size();
        // The alert's positive button sends the stored email and show id to the backend's
        // registrations.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.device.runUntil(() -> AppHarness.backend().getRegistrations().size() > sent, 10000);
        assertEquals("{email=listener@example.org, dest_id=1001}", AppHarness.backend().getRegistrations().get(sent).toString());

        open("Settings");
        // Signed in, the account button logs out.
        settings.findViewById(R.id.settings_account_button).performClick();
        assertEquals("Not signed in Log in", text(settings, R.id.settings_account_text) + " " + text(settings, R.id.settings_account_button));
        assertFalse(LoginFragment.isLoggedIn() || ShowManager.get().getShow(1001).isAuthorized());
    }

    @Test
    public void registerSendsTheRegistration() throws Exception {
        launch();
        makePremium();
        open("Settings");
        main.findViewById(R.id.settings_account_button).performClick();
        Activity la = Robolectric.buildActivity(LoginActivity.class, started()).setup().get();
        // Register finishes login and starts RegisterActivity.
        la.findViewById(R.id.register).performClick();
        Intent register = started();
        assertTrue(la.isFinishing());
        Activity ra = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        EditText email = (EditText) ra.findViewById(R.id.registerEmail);
        int sent = AppHarness.backend().getRegistrations().size();
        email.setText("not an address");
        // An invalid address only sets an error on the field. Nothing is sent, as the final count
        // shows.
        ra.findViewById(R.id.registerButton).performClick();
        assertEquals(ra.getString(R.string.views_register_invalid_email), email.getError().toString());
        email.setText("new.listener@example.org");
        ra.findViewById(R.id.registerButton).performClick();
        app.device.runUntil(() -> AppHarness.backend().getRegistrations().size() > sent, 10000);
        assertEquals("{email=new.listener@example.org, dest_id=1001}", AppHarness.backend().getRegistrations().get(sent).toString());
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check new.listener@example.org for registration email.", shadowOf(confirmation).getMessage().toString());
        // Confirming finishes the screen. Exactly one registration was added in all.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.device.runFor(1000);
        assertTrue(ra.isFinishing());
        assertEquals(sent + 1, AppHarness.backend().getRegistrations().size());
    }

    @Test
    public void privateAppAsksToSignInFirst() throws Exception {
        BuildResources.VALUES.put(R.string.is_private, "1");
        BuildResources.VALUES.put(R.string.private_has_public_access, "1");
        launch();
        List<String> drawer = AppHarness.rows(main.findViewById(R.id.navigation_drawer));
        // In a private build, Contact is in the drawer and Share is not.
        assertTrue(drawer.toString(), drawer.contains("Contact |") && !drawer.contains("Share |"));
        // Login is started at launch.
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Cancelling login finishes the main screen.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        app.controller.pause().stop().destroy();
        // Clears leftover started intents so the next check starts empty.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // With a built-in token, a launch starts no login.
        BuildResources.VALUES.put(R.string.init_token, "built-in");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Removed so the next launch asks to sign in again.
        BuildResources.VALUES.remove(R.string.init_token);

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        login = started();
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
        final LoginActivity la = loginScreen.get();
        // Register is hidden in a private build.
        assertEquals(View.GONE, la.findViewById(R.id.register).getVisibility());
        la.findViewById(R.id.skiplogin).performClick();
        app.device.runUntil(() -> la.isFinishing(), 10000);
        loginScreen.pause().stop().destroy();
        // The skip result is fed back to the new main screen, which then stays open and starts
        // nothing more.
        shadowOf(again.get()).receiveResult(login, shadowOf(la).getResultCode(), null);
        again.pause().resume();
        app.device.runFor(1000);
        assertFalse(again.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
