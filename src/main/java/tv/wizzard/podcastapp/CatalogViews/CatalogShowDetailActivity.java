/*
 * Hosts a single show-detail fragment for the destination id passed in the intent.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class CatalogShowDetailActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment() {
        // Without the show_destid extra the fragment gets id 0; when present, the extra must be a
        // Long.
        long destId = 0;

        if (getIntent().hasExtra("tv.wizzard.podcastapp.show_destid"))
		{
			destId = (Long) getIntent().getSerializableExtra("tv.wizzard.podcastapp.show_destid");
		}
		return CatalogShowDetailFragment.newInstance(destId);
	}
	
}
