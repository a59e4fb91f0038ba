/*
 * Lists the shows that CatalogCategory.getMyShows returns in the shared shows recycler, and
 * fetches them again whenever a DB_SHOW_UPDATED broadcast arrives.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.LibsynApp;

public class MyShowsRecyclerFragment extends ShowsRecyclerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        // Registered on the application context with the PRIVATE permission, so only senders
        // holding it are delivered; onDestroy unregisters it.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    protected void requestShowsForCategory() {
        mCatalogCategory = new CatalogCategory(0, "My Shows", this);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;
        mCatalogCategory.getMyShows(mSearchTerm);
    }

    @Override
    public void categoriesUpdated() {
        // Notify of changes as information comes in.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            requestShowsForCategory();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }
}
