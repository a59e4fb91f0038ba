/*
 * Hosts the full-screen bonus video fragment for the item id in the intent, or for item id 0 when
 * the extra is missing.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class BonusVideoFullscreenActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        long itemId = 0;

        if(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) {
            itemId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }

        return BonusVideoFullscreenFragment.newInstance(itemId);
    }

}
