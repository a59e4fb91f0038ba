/*
 * Launches the one-show app and reads its navigation drawer and main screen as rows of text. Each
 * row's texts are each followed by " |", so the first entry is Episodes and the last is Settings.
 */
package tv.wizzard.podcastapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.wizzard.podcastapp.MainViews.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The one-show app, run from its launcher against the backend stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
public class OneShowTest {
    @Test
    public void startShowsDrawerAndNewestEpisode() throws Exception {
        MainActivity activity = new AppHarness().launch();
        List<String> drawer = AppHarness.rows(activity.findViewById(R.id.navigation_drawer));
        assertEquals("Episodes |", drawer.get(0));
        assertEquals("Settings |", drawer.get(drawer.size() - 1));
        List<String> screen = AppHarness.rows(activity.findViewById(R.id.leftContainer));
        // Row 1 holds the newest episode, not row 0. If the check fails, the message lists every
        // row of the screen.
        assertTrue(screen.toString(), screen.get(1).startsWith("Episode 30: Getting Started"));
    }
}
