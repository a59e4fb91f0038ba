/*
 * Hosts a CatalogShowRecyclerFragment for the category id in the elem_id extra; without the extra,
 * the id stays 0 and the fragment shows its generic list.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class CatalogShowRecyclerFragmentActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        long catId = 0;
        if (getIntent().hasExtra("tv.wizzard.podcastapp.elem_id")) {
            catId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.elem_id");
        }
        return CatalogShowRecyclerFragment.newInstance(catId);
    }
}
