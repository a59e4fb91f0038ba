/*
 * Hosts a fullscreen video fragment for the item id in the launch intent, using 0 when the extra
 * is missing, which makes newInstance return null.
 */
package tv.wizzard.podcastapp.Views;

import android.support.v4.app.Fragment;

public class VideoFullscreenActivity extends SingleFragmentActivity{
    @Override
    protected Fragment createFragment() {
        long itemId = 0;
        if(getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) {
            itemId = (Long) getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }
        return VideoFullscreenFragment.newInstance(itemId);
    }
}
