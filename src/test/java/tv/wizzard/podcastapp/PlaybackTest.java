/*
 * Drives the episode detail pager and the playback service through taps, swipes, seek bar drags,
 * notification intents, service intents and broadcasts. It then checks what the player, the views,
 * the stored items and the main episode list show. Each test starts from the main screen that
 * launch() brings up. open() taps an episode row, moves the main activity to stopped, and builds
 * the pager from the intent that tap started, so any test that uses the pager or np() must call
 * open() first. Views are read as text, with each shown TextView's text followed by "|". playing()
 * reduces the player to the playing item's title or "stopped". Most actions are followed by
 * app.device.runFor before the checks.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.BonusActivity;
import tv.wizzard.podcastapp.Views.CarModeActivity;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.NotesActivity;
import tv.wizzard.podcastapp.Views.PdfItemDetailFragment;
import tv.wizzard.podcastapp.Views.TextItemDetailFragment;
import tv.wizzard.podcastapp.Views.VideoFullscreenActivity;
import tv.wizzard.podcastapp.Views.VideoItemDetailFragment;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Episode detail, playback, sleep timer, video, PDF and text, downloads, bonus, car mode and help tour. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The harness from launch(). Its device and controller are shared by every helper below.
     */
    private AppHarness app;
    private MainActivity main;
    /**
     * The playback service the harness device hands back. Every playing() and progress check reads
     * this one object.
     */
    private MediaPlayerService player;
    /**
     * Controller of the pager built by the latest open(). Tests pause, recreate, restart or
     * destroy it to move the detail screen through its lifecycle.
     */
    private ActivityController<ItemPagerActivity> pager;

    @Before
    public void launch() throws Exception {
        app = new AppHarness();
        main = app.launch();
        // Taken after launch so the service belongs to the launched app.
        player = app.device.service(MediaPlayerService.class);
        // The served media play for a second; here each one lasts an hour
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Taps row n of the episode list (1: the newest episode) and runs the detail pager it starts. */
    private ItemPagerActivity open(int n) throws Exception {
        ListView list = main.findViewById(R.id.elem_list);
        // Clicks list child n with position n and id 0. Row n opens pager position n-1: open(3)
        // shows episode 28 at position 2, and open(1) shows episode 30 at position 0.
        list.performItemClick(list.getChildAt(n), n, 0);
        // The main screen is paused and stopped, as it would be when covered by the detail screen.
        app.controller.pause().stop();
        // getNextStartedActivity consumes the intent the click started. The pager is fully set up
        // from it and kept in the field for later lifecycle calls.
        pager = Robolectric.buildActivity(ItemPagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        app.device.runFor(1000);
        return pager.get();
    }

    /** Back from a to the episode list. */
    private void back(Activity a) throws Exception {
        // Only a is finished. Main is restarted and resumed so its list shows state written while
        // it was stopped, such as the played share checked after back().
        a.finish();
        app.controller.restart().resume();
        app.device.runFor(1000);
    }

    /** Runs the activity that from started. */
    private <T extends Activity> ActivityController<T> next(Class<T> cls, Activity from) throws Exception {
        // Consumes the next intent that from started, so each started activity can be built only
        // once. Callers call this right after the tap that starts it.
        ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
        app.device.runFor(1000);
        return c;
    }

    private static View page(ViewPager vp, int position) {
        // Asks the adapter for the fragment at position and returns its view without moving the
        // pager. It is used for pages already built, such as the current one.
        return ((Fragment) vp.getAdapter().instantiateItem(vp, position)).getView();
    }

    private Fragment swipe(Activity a, int position) throws Exception {
        ViewPager vp = a.findViewById(R.id.viewPager);
        // Smooth scroll to position. The 500 run lets the pager settle before the fragment is
        // fetched the same way page() does.
        vp.setCurrentItem(position, true);
        app.device.runFor(500);
        return (Fragment) vp.getAdapter().instantiateItem(vp, position);
    }

    /** The now-playing panel. */
    private static View np(Activity a) {
        return a.findViewById(R.id.nowPlayingContainerItemPager);
    }

    /** The texts shown under v, each followed by "|". */
    private static String text(View v) {
        // An invisible or gone view drops its whole subtree, so hidden controls add nothing even
        // if they hold text.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Example: a visible layout with TextViews "A" then "B" gives "A|B|". A non-TextView adds
        // nothing itself but still passes on its children.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        // The instanceof test in the condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static String text(Activity a) {
        // Starts from the decor view so dialogs are excluded but the whole window content,
        // including the now-playing panel, is read.
        return text(a.getWindow().getDecorView());
    }

    private void tap(View root, int id) throws Exception {
        // Clicks the first view under root with that id. The 1000 run lets the click's effects
        // reach the player and views.
        root.findViewById(id).performClick();
        app.device.runFor(1000);
    }

    private String playing() {
        // A paused player also reads as "stopped", since only isPlaying is checked.
        return player.isPlaying() ? player.getPlaybackItem().getText() : "stopped";
    }

    private static String message() {
        // Message of the newest alert dialog Robolectric recorded.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void detailOpensAtTheRowAndSwipesThroughTheList() throws Exception {
        ItemPagerActivity a = open(3);
        ViewPager vp = a.findViewById(R.id.viewPager);
        // Row 3 maps to pager position 2, episode 28.
        assertEquals(2, vp.getCurrentItem());
        String t = text(page(vp, 2));
        assertTrue(t, t.startsWith("Episode 28: Weekly Roundup|Wednesday, Jul 10 2024|") && t.contains("Notes for episode 28."));
        // Position p holds episode 30-p: 1 is episode 29, 3 is a video (27), 8 a PDF (22), and 12
        // a text episode (18). Each gets its own fragment type.
        assertTrue(text(swipe(a, 1).getView()).startsWith("Episode 29: Behind the Scenes|"));
        assertTrue(swipe(a, 3) instanceof VideoItemDetailFragment);
        assertTrue(swipe(a, 8) instanceof PdfItemDetailFragment);
        assertTrue(swipe(a, 12) instanceof TextItemDetailFragment);
        // leaving it: destroyed, it leaves no receiver behind
        pager.pause().stop().destroy();
        for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers()) {
            // The pattern matches inner classes such as ItemPagerActivity$1 or
            // VideoItemDetailFragment$2. No receiver of these screens may stay registered once the
            // pager is destroyed.
            assertFalse(w.getBroadcastReceiver().getClass().getName().matches(".*(ItemPagerActivity|ItemDetailFragment)\\$.*"));
        }
    }

    @Test
    public void playSeekSkipPrevNextPauseAndThePlayedShareShowsInTheList() throws Exception {
        ItemPagerActivity a = open(1);
        View v = page(a.findViewById(R.id.viewPager), 0);
        View p = np(a);
        // Starts episode 30 from its page. The panel then shows its title followed by the show
        // title.
        tap(v, R.id.playImageButton);
        assertTrue(text(p), text(p).startsWith("Episode 30: Getting Started|Sample Podcast|"));
        SeekBar bar = p.findViewById(R.id.nowPlayingSeekBar);
        // The drag is imitated by calling the bar's own listener around setProgress, as a touch
        // would. The progress value 1800 counts in seconds, as the next check shows.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(1800);
        drag.onStopTrackingTouch(bar);
        app.device.runFor(1000);
        tap(v, R.id.mediaForward30);
        // 1800 plus the 30 s skip plus about one second played during the runs gives 1831, within
        // 1.
        assertEquals(1831, player.getProgress(), 1);
        tap(p, R.id.nowPlayingBack30);
        // 1831 minus 30 plus about one more second played gives 1802.
        assertEquals(1802, player.getProgress(), 1);
        // Elapsed 30:02 and remaining 29:58 add up to the hour every medium lasts here.
        assertTrue(text(p), text(p).contains("|30:02|29:58|"));
        // Next moves to the older episode 29. Previous on the panel then returns to episode 30.
        tap(v, R.id.mediaNext);
        assertEquals("Episode 29: Behind the Scenes", playing());
        tap(p, R.id.nowPlayingPrev);
        assertEquals("Episode 30: Getting Started", playing());
        // Episode 30 resumes near its kept position, 1802 plus about a second, within 2.
        assertEquals(1803, player.getProgress(), 2);
        tap(p, R.id.nowPlayingPlayButton);
        assertEquals("stopped", playing());
        back(a);
        String row = AppHarness.rows(main.findViewById(R.id.elem_list)).get(1);
        // 1802 s of 3600 s shows as 50 % played on episode 30's row, row 1.
        assertTrue(row, row.contains("| Episode Played 50 % |"));
    }

    @Test
    public void theEndStopsRepeatsOrGoesOnAndTheSleepTimerCanEndIt() throws Exception {
        ItemPagerActivity a = open(1);
        // Episode 29's page, so both newer and older neighbours exist for the continuous checks.
        View v = swipe(a, 1).getView();
        tap(v, R.id.playImageButton);
        // With neither repeat nor continuous playback set, reaching the end stops the player.
        end();
        assertEquals("stopped", playing());
        // Turns repeat on from the panel. The later tap on the same button turns it off.
        tap(np(a), R.id.nowPlayingRepeatButton);
        tap(v, R.id.playImageButton);
        // played to the end: starts over
        assertEquals(1, player.getProgress(), 1);
        end();
        // With repeat on, the ended episode 29 starts again from about 1 s.
        assertEquals("Episode 29: Behind the Scenes", playing());
        assertEquals(1, player.getProgress(), 1);
        tap(np(a), R.id.nowPlayingRepeatButton);
        // Repeat off and continuous on: the end of 29 moves to the newer episode 30, and the pager
        // follows to position 0.
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        end();
        assertEquals("Episode 30: Getting Started", playing());
        ViewPager vp = a.findViewById(R.id.viewPager);
        assertEquals(0, vp.getCurrentItem());
        // Top-to-bottom reverses the direction. The end of 30 goes on to the older 29, and the
        // pager moves to position 1.
        Utils.saveBooleanPreference(true, "libsynPlayTopToBottom");
        end();
        assertEquals("Episode 29: Behind the Scenes", playing());
        assertEquals(1, vp.getCurrentItem());
        // end of episode
        sleep(a, 7);
        // Sleep choice 7 stops playback at the episode's end even though continuous playback is
        // on.
        end();
        assertEquals("stopped", playing());
        tap(v, R.id.playImageButton);
        // Chosen again while playing, choice 7 makes the button count down the time left in the
        // episode. About 59:5x of the sixty minutes shows after a few seconds of play.
        sleep(a, 7);
        app.device.runFor(1000);
        assertTrue(sleepButton(a).startsWith("59:5"));
    }

    private void end() throws Exception {
        // Seeks to two units before the reported duration. The 4000 run lets the player reach the
        // end and the completion handling choose what plays next.
        player.seekTo(player.getDuration() - 2);
        app.device.runFor(4000);
    }

    private void sleep(Activity a, int choice) throws Exception {
        tap(np(a), R.id.nowPlayingSleepButton);
        // Clicks entry choice in the sleep dialog's list. As the tests' checks show, 0 clears the
        // timer, 1 sets five minutes and 7 ends with the episode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        app.device.runFor(1000);
    }

    private static String sleepButton(Activity a) {
        return ((TextView) a.findViewById(R.id.nowPlayingSleepButton)).getText().toString();
    }

    @Test
    public void notificationButtonsAndUnpluggingActOnThePlayer() throws Exception {
        ItemPagerActivity a = open(1);
        tap(page(a.findViewById(R.id.viewPager), 0), R.id.playImageButton);
        // previous, play/pause, next, stop
        Notification.Action[] button = shadowOf(player).getLastForegroundNotification().actions;
        String seen = "";
        // In the order named above, this sequence pauses, plays again, goes to next, goes to
        // previous, then stops.
        for (int i : new int[] {1, 1, 2, 0, 3}) {
            button[i].actionIntent.send();
            app.device.runFor(1000);
            seen += playing() + ", ";
        }
        assertEquals("stopped, Episode 30: Getting Started, Episode 29: Behind the Scenes, Episode 30: Getting Started, stopped, ", seen);
        // After stop, no notification is left posted.
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // PLAY only plays
        for (int i = 0; i < 2; i++) {
            // Each PLAY intent goes to the service directly. The second one must not toggle
            // playback off.
            main.startService(new Intent(MediaPlayerService.ACTION_PLAY, null, main, MediaPlayerService.class));
            app.device.runFor(1000);
        }
        assertEquals("Episode 30: Getting Started", playing());
        // The audio-becoming-noisy broadcast, sent when headphones are unplugged, stops playback.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.device.runFor(500);
        assertEquals("stopped", playing());
    }

    @Test
    public void sleepTimerCountsDownStopsAndIsCleared() throws Exception {
        ItemPagerActivity a = open(1);
        tap(page(a.findViewById(R.id.viewPager), 0), R.id.playImageButton);
        // Choice 1 starts a five-minute timer, shown on the sleep button as 05:00.
        sleep(a, 1);
        assertEquals("05:00", sleepButton(a));
        // Idling the main looper for 300 s lets the five-minute timer fire. It stops the player
        // and resets the label to Sleep.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertEquals("stopped", playing());
        assertEquals("Sleep", sleepButton(a));
        // Playback resumes from the panel before a second timer is set.
        tap(np(a), R.id.nowPlayingPlayButton);
        sleep(a, 1);
        assertEquals("05:00", sleepButton(a));
        // Choice 0 cancels the running timer. Idling the same 300 s then leaves episode 30
        // playing.
        sleep(a, 0);
        assertEquals("Sleep", sleepButton(a));
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertEquals("Episode 30: Getting Started", playing());
    }

    private Object surface() throws Exception {
        // Reads the service's private mSurfaceView by reflection, so the tests can compare it by
        // identity with a page's SurfaceView.
        Field f = MediaPlayerService.class.getDeclaredField("mSurfaceView");
        f.setAccessible(true);
        return f.get(player);
    }

    /** The layout listeners v holds. */
    private static int layoutListeners(View v) throws Exception {
        // View keeps its listeners in a holder field that may still be null. No holder, or no list
        // in it, counts as zero.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(v);
        if (listeners == null) {
            return 0;
        }
        Field f = listeners.getClass().getDeclaredField("mOnLayoutChangeListeners");
        f.setAccessible(true);
        // The count is the size of the layout-change listener list held by the view.
        return f.get(listeners) == null ? 0 : ((java.util.List<?>) f.get(listeners)).size();
    }

    @Test
    public void videoPlaysOnItsSurfaceAndFullscreenOpensAndRestores() throws Exception {
        ItemPagerActivity a = open(1);
        ViewPager vp = a.findViewById(R.id.viewPager);
        // The count is taken with the video page built once. Going to position 0 and back to 3
        // builds it again.
        swipe(a, 3);
        int listeners = layoutListeners(vp);
        swipe(a, 0);
        View v = swipe(a, 3).getView();
        // the video page, built again, leaves no listener of its first build on the pager
        assertEquals(listeners, layoutListeners(vp));
        // The harness is given the page's views before play, so the player can attach to the
        // page's SurfaceView, as checked next.
        app.device.surfaces(v);
        tap(v, R.id.playImageButton);
        assertEquals("Episode 27: The Long Interview", playing());
        assertSame(v.findViewById(R.id.video_surfaceView), surface());
        // while it plays, the ring follows it and the controls fade after 2 s (of wall-clock time) until the video is tapped
        Thread.sleep(2100);
        app.device.runFor(3000);
        // After about three more seconds of play, the button's ring shows at least 3.
        assertTrue(((LibsynPlayButton) v.findViewById(R.id.playImageButton)).getProgress() >= 3);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.playImageButton).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.fullscreenButton).getVisibility());
        // A tap on the video brings the faded controls back.
        tap(v, R.id.video_surfaceView);
        assertEquals(View.VISIBLE, v.findViewById(R.id.fullscreenButton).getVisibility());
        // The pager is paused and stopped before the fullscreen screen runs, and the player must
        // move to the fullscreen SurfaceView.
        tap(v, R.id.fullscreenButton);
        pager.pause().stop();
        ActivityController<VideoFullscreenActivity> full = next(VideoFullscreenActivity.class, a);
        app.device.surfaces(full.get().getWindow().getDecorView());
        app.device.runFor(1000);
        assertSame(full.get().findViewById(R.id.video_surfaceView), surface());
        // the overlay's time follows the video and the overlay hides after 5 s
        TextView elapsed = full.get().findViewById(R.id.fullscreenElapsed);
        String shown = elapsed.getText().toString();
        Thread.sleep(5100);
        app.device.runFor(6000);
        // The elapsed text read before the wait must have changed while the video played.
        assertFalse(shown.equals(elapsed.getText().toString()));
        assertEquals(View.INVISIBLE, full.get().findViewById(R.id.video_overlay).getVisibility());
        // Restore finishes fullscreen. Restarting the pager must hand the player back to the
        // page's own SurfaceView while the episode keeps playing.
        tap(full.get().getWindow().getDecorView(), R.id.restoreButton);
        assertTrue(full.get().isFinishing());
        full.pause().stop().destroy();
        pager.restart().resume();
        app.device.runFor(1000);
        assertSame(v.findViewById(R.id.video_surfaceView), surface());
        assertEquals("Episode 27: The Long Interview", playing());
        // leaving the video stops it
        pager.pause();
        // Only pausing the pager is enough to stop the video.
        assertEquals("stopped", playing());
    }

    @Test
    public void pdfOpensItsUrlThenTheDownloadedFileAndTextShowsItsBody() throws Exception {
        ItemPagerActivity a = open(1);
        View v = swipe(a, 8).getView();
        // Before it is downloaded, the PDF opens from its remote URL.
        tap(v, R.id.open_icon);
        assertEquals("http://localhost:8765/media/ep22.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        tap(v, R.id.downloadButton);
        tap(v, R.id.open_icon);
        // After the download, the PDF opens from the local file named by its item id, 5022.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().matches("file:/.*/5022.pdf"));
        // the text episode's page is built beside the shown one: not viewed until it is shown
        swipe(a, 11);
        assertFalse(ItemManager.get().getItem(5018).isPlayed());
        // Showing position 12 marks item 5018 as viewed. The page must list the title first and
        // include the notes.
        String t = text(swipe(a, 12).getView());
        assertTrue(t, t.startsWith("Episode 18: Weekly Roundup|") && t.contains("Notes for episode 18."));
        back(a);
        ListView list = main.findViewById(R.id.elem_list);
        // Scrolls so episode 18's row is built and can be read.
        list.setSelection(12);
        app.device.runFor(1000);
        assertTrue(AppHarness.rows(list).toString().contains("Episode 18: Weekly Roundup | Wednesday, May 1 2024 | Viewed |"));
    }

    @Test
    public void downloadFromTheRowPlaysFromTheFileOfflineAndDeleteRemovesIt() throws Exception {
        ViewPager lists = main.findViewById(R.id.pager);
        ListView list = main.findViewById(R.id.elem_list);
        // Row 1 is episode 30, item 5030. Its own download button fetches the file from the list.
        list.getChildAt(1).findViewById(R.id.downloadButton).performClick();
        app.device.runFor(2000);
        File file = new File(ItemManager.get().getItem(5030).getDownloaded());
        // The file served for episode 30 is 16680 bytes.
        assertEquals(16680, file.length());
        lists.setCurrentItem(2);
        app.device.runFor(1000);
        // Page 2 of the main lists pager shows episode 30 in its first data row after the
        // download.
        assertTrue(AppHarness.rows(page(lists, 2)).get(1).startsWith("Episode 30: Getting Started |"));
        lists.setCurrentItem(0);
        ItemPagerActivity a = open(1);
        // downloaded from its detail page, episode 29 then plays offline from that page
        View v29 = swipe(a, 1).getView();
        tap(v29, R.id.downloadButton);
        app.device.runFor(2000);
        // With no active network, the device counts as offline from here on.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(v29, R.id.playImageButton);
        assertEquals("Episode 29: Behind the Scenes", playing());
        assertTrue(player.getPlaybackItem().isLocalFile());
        // The second tap pauses 29, so the next start is a fresh one.
        tap(v29, R.id.playImageButton);
        // Episode 28 at position 2 has no file, so offline it cannot start and an alert gives the
        // reason.
        tap(swipe(a, 2).getView(), R.id.playImageButton);
        assertEquals("stopped", playing());
        assertEquals("Unable to play.  Device is Offline", message());
        View v = swipe(a, 0).getView();
        assertTrue(text(v).contains("|Downloaded|"));
        tap(v, R.id.playImageButton);
        assertEquals("Episode 30: Getting Started", playing());
        assertTrue(player.getPlaybackItem().isLocalFile());
        // On a downloaded episode, the download button asks to delete instead. Confirming removes
        // the file and stores an empty path.
        tap(v, R.id.downloadButton);
        assertEquals("Delete the downloaded file of \"Episode 30: Getting Started\"?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.device.runFor(1000);
        assertFalse(file.exists());
        assertEquals("", ItemManager.get().getItem(5030).getDownloaded());
        assertTrue(text(v).contains("|Download|"));
    }

    /** The ids of the newest episodes that have their downloaded file. */
    private static String downloaded() {
        String s = "";
        // Item ids 5026 to 5030 are episodes 26 to 30.
        for (long id = 5026; id <= 5030; id++) {
            String path = ItemManager.get().getItem(id).getDownloaded();
            // An id counts only if its path is non-empty and the file exists. Example: "5028 5029
            // 5030 ".
            s += !path.isEmpty() && new File(path).exists() ? id + " " : "";
        }
        return s;
    }

    /** The hourly refresh: the backend service runs until the update is complete. */
    private void refresh() throws Exception {
        boolean[] done = {false};
        // Registered with the PRIVATE permission, so it only receives the broadcast from senders
        // holding it.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE"), "tv.wizzard.podcastapp.PRIVATE", null);
        main.startService(new Intent(main, BackendService.class));
        // Waits up to 30000 for the flag, then runs 2000 more so the downloads the update started
        // can finish.
        app.device.runUntil(() -> done[0], 30000);
        app.device.runFor(2000);
    }

    @Test
    public void autoDownloadKeepsTheNewestUpToTheCountOnWifiUnlessAllowed() throws Exception {
        // as if the last refresh was on 1 July 2024: episodes 28 to 30 are new
        Show show = ShowManager.get().getShow(1001);
        show.setCutoffDate(new Date(1719792000000L));
        ShowManager.get().updateShow(show);
        // Keeps at most three auto downloads, and only on Wi-Fi.
        Utils.saveIntPreference(3, "libsynAutoDownloadCount");
        Utils.saveBooleanPreference(true, "libsynAutoDownloadWifiOnly");
        refresh();
        // With Wi-Fi only set, nothing downloads in this environment.
        assertEquals("", downloaded());
        Utils.saveBooleanPreference(false, "libsynAutoDownloadWifiOnly");
        refresh();
        // Allowed on any network, the three episodes newer than the cutoff, 28 to 30, download.
        assertEquals("5028 5029 5030 ", downloaded());
        Utils.saveIntPreference(1, "libsynAutoDownloadCount");
        refresh();
        // With the count lowered to 1, only the newest, 5030, keeps its file. 5028 and 5029 lose
        // theirs, and 5029's auto-download flag is cleared.
        assertEquals("5030 ", downloaded());
        assertFalse(ItemManager.get().getItem(5029).isAutoDownload());
    }

    @Test
    public void notesAndBonusTabsAndSavingTheImageAsksForStorageFirst() throws Exception {
        ItemPagerActivity a = open(1);
        tap(page(a.findViewById(R.id.viewPager), 0), R.id.notesButton);
        // The notes screen shows the episode title, then its full notes.
        assertTrue(text(next(NotesActivity.class, a).get()).startsWith("Episode 30: Getting Started|Notes for episode 30.\n\nLinks and credits."));
        // Episode 29's page has a bonus with a PDF tab and an image tab.
        tap(swipe(a, 1).getView(), R.id.bonusButton);
        BonusActivity b = next(BonusActivity.class, a).get();
        assertTrue(text(b), text(b).startsWith("Bonus PDF: Show notes|Open PDF|Pdf|Image|"));
        ((TabHost) b.findViewById(android.R.id.tabhost)).setCurrentTabByTag("image");
        app.device.runFor(1000);
        assertTrue(text(b), text(b).startsWith("Bonus Image: Episode 29: Behind the Scenes|"));
        // Tapping the bonus image opens a zoom pop-up inside main_container.
        tap(b.getWindow().getDecorView(), R.id.bonusImage);
        ViewGroup popup = b.findViewById(R.id.main_container);
        // the zoomed image is drawn over the pop-up card
        assertTrue(b.findViewById(R.id.expanded_image).getZ() >= b.findViewById(R.id.infoFloatingContainer).getZ());
        // The pop-up's save button is the container's last child.
        View save = popup.getChildAt(popup.getChildCount() - 1);
        assertEquals("Save to Gallery|", text(save));
        save.performClick();
        // Saving first asks for WRITE_EXTERNAL_STORAGE. Nothing is saved until the result comes
        // back.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(b).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(b.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant is fed back by hand with grant result 0, PERMISSION_GRANTED. The app then
        // saves the image and confirms it in an alert.
        b.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
        app.device.runFor(1000);
        assertEquals("Image saved to Gallery", message());
    }

    @Test
    public void afterABonusTheNowPlayingTitleHasNoEpisodeListToOpen() throws Exception {
        ItemPagerActivity a = open(1);
        tap(page(a.findViewById(R.id.viewPager), 0), R.id.bonusButton);
        ActivityController<BonusActivity> b = next(BonusActivity.class, a);
        // Plays episode 30's bonus. Its playing title carries the Bonus prefix.
        tap(b.get().getWindow().getDecorView(), R.id.playImageButton);
        assertEquals("Bonus: Episode 30: Getting Started", playing());
        // Destroying the bonus screen stops the bonus playback.
        b.pause().stop().destroy();
        assertEquals("stopped", playing());
        // A tap on the panel title then leaves the panel on episode 30.
        tap(np(a), R.id.nowPlayingTitle);
        assertTrue(text(np(a)).startsWith("Episode 30: Getting Started|"));
    }

    @Test
    public void carModeOpensOnRotationAndItsControlsActOnThePlayer() throws Exception {
        ItemPagerActivity a = open(1);
        tap(page(a.findViewById(R.id.viewPager), 0), R.id.playImageButton);
        // Landscape plus a configuration change on the pager starts car mode while episode 30
        // plays.
        RuntimeEnvironment.setQualifiers("+land");
        pager.configurationChange();
        app.device.runFor(1000);
        ActivityController<CarModeActivity> carCtl = next(CarModeActivity.class, pager.get());
        Activity car = carCtl.get();
        View c = car.getWindow().getDecorView();
        // 00:03 elapsed and 59:57 left of the hour.
        assertTrue(text(c), text(c).startsWith("Episode 30: Getting Started|Sample Podcast|00:03|59:57|"));
        tap(c, R.id.carPlayButton);
        assertEquals("stopped", playing());
        tap(c, R.id.carPlayButton);
        tap(c, R.id.carForward30);
        // About 3 s, plus the 30 s skip, plus the time played during the taps, within 1 of 35.
        assertEquals(35, player.getProgress(), 1);
        tap(c, R.id.carNext);
        // Next changes both the car screen's title and the playing episode to 29.
        assertTrue(text(c), text(c).startsWith("Episode 29: Behind the Scenes|Sample Podcast|"));
        assertEquals("Episode 29: Behind the Scenes", playing());
        // the lock keeps car mode when the device is turned back
        tap(c, R.id.carLock);
        RuntimeEnvironment.setQualifiers("+port");
        // Portrait again, but locked: car mode stays open.
        carCtl.configurationChange();
        assertFalse(car.isFinishing());
        tap(c, R.id.carLock);
        // Unlocking finishes car mode, since the device is now in portrait.
        assertTrue(car.isFinishing());
    }

    @Test
    public void helpShowsOnTheFirstOpeningOfThePanelAndOnItsButton() throws Exception {
        open(1);
        // recreated, as after a configuration change, with its now-playing panel restored
        ItemPagerActivity a = pager.recreate().get();
        app.device.runFor(1000);
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Two passes. The first checks the tour on the panel's first opening; the second checks
        // that the help button brings it back.
        for (int i = 0; i < 2; i++) {
            // a tap on the collapsed strip opens it
            long t = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down then up at x 5, 5 px below the panel's top, is a tap on its collapsed
                // strip.
                panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, np(a).getTop() + 5, 0));
            }
            app.device.runFor(1000);
            for (String step : new String[] {"Episode Title|", "Volume Slider|", "Repeat Button|", "Sleep Button|"}) {
                // Each tip is the decor's newest child. Clicking it removes it and shows the next
                // of the four.
                View tip = decor.getChildAt(decor.getChildCount() - 1);
                assertTrue(text(tip).startsWith(step));
                tip.performClick();
                app.device.runFor(1000);
            }
            // After the last tip, only the window content is left.
            assertEquals(1, decor.getChildCount());
            panel.collapsePanel();
            // Closing and opening the panel again must not repeat the tour.
            panel.expandPanel();
            app.device.runFor(1000);
            assertEquals(1, decor.getChildCount());
            // The help button arms the tour for the next pass.
            tap(np(a), R.id.nowPlayingHelp);
        }
    }
}
