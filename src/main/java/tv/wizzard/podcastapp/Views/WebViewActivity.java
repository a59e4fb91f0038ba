/*
 * Hosts a web view fragment built from the data URI of the launching intent.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class WebViewActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return WebViewFragment.newInstance(getIntent().getData());
    }
}
