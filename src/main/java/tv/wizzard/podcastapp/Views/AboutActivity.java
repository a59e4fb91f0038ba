/*
 * Hosts an AboutFragment as the single fragment of this activity.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class AboutActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {

        return new AboutFragment();
    }

}
