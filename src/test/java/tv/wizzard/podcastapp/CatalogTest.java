/*
 * Launches the main screen through AppHarness, flattens the navigation drawer and the left
 * container into text rows, and checks the first entries of each.
 */
package tv.wizzard.podcastapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.wizzard.podcastapp.MainViews.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The catalog app (-Pcatalog), run from its launcher against the backend stand-in's sample catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Test
    public void startShowsDrawerAndCategoryRows() throws Exception {
        MainActivity activity = new AppHarness().launch();
        List<String> drawer = AppHarness.rows(activity.findViewById(R.id.navigation_drawer));
        assertEquals("Shows |", drawer.get(0));
        List<String> screen = AppHarness.rows(activity.findViewById(R.id.leftContainer));
        // Each row reads as its texts joined by " | ", so the first category row starts with the
        // category name, its See All entry and then the first show's title.
        assertTrue(screen.toString(), screen.get(0).startsWith("Comedy | See All | Comedy Hour Sample"));
        assertTrue(screen.toString(), screen.get(2).startsWith("Technology"));
    }
}
