/*
 * Launches MainActivity through AppHarness under Robolectric with native graphics. It prints the
 * text rows found under the navigation drawer and under the left container, then saves a
 * screenshot of the activity and prints the file's absolute path.
 */
package tv.wizzard.podcastapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import tv.wizzard.podcastapp.MainViews.MainActivity;

/** The start command (see README): runs the app until its first refresh is done and shows what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final AppHarness app = new AppHarness();
        MainActivity activity = app.launch();
        System.out.println("== Drawer");
        for (String row : AppHarness.rows(activity.findViewById(R.id.navigation_drawer))) {
            System.out.println("  " + row);
        }
        System.out.println("== Screen");
        for (String row : AppHarness.rows(activity.findViewById(R.id.leftContainer))) {
            System.out.println("  " + row);
        }
        // The path is relative to the directory the test runs in, so the PNG lands in that
        // directory's target folder.
        File png = new File("target/screen.png");
        AppHarness.screenshot(activity, png);
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }
}
