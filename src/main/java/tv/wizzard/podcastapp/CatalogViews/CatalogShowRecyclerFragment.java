/*
 * Shows one category's shows, or a generic list when the category id is 0, in a RecyclerView that
 * loads them in pages of 60 as the user scrolls. newInstance stores the id in the arguments;
 * requestShowsForCategory turns it into a CatalogCategory, titles the action bar and requests the
 * first page. mItemsRequested is the next offset, and mLoading holds back a new request until
 * categoriesUpdated reports the previous one done. Offline and online broadcasts hide the spinner
 * or restart from offset 0.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogShowRecyclerFragment extends ShowsRecyclerFragment implements CatalogMainActivity.screenShot {
    /**
     * Page size for every fetch; mItemsRequested grows by this much per request.
     */
    private static final int ADDITIONAL_LOAD_ITEMS = 60;
    public static final String CATEGORY_ID = "tv.wizzard.podcastapp.category_id";
    private LinearLayout mOfflineView;
    private int mVisibleItemCount;
    private int mPastVisibleItems;
    private int mTotalItemCount;

    public static CatalogShowRecyclerFragment newInstance(long categoryId)
    {
        Bundle args = new Bundle();
        args.putLong(CATEGORY_ID, categoryId);
        CatalogShowRecyclerFragment fragment = new CatalogShowRecyclerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void doScreenshot() {
        final RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(0);
        viewHolder.itemView.performClick();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter offline_filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        // Both receivers are registered on the application context with the PRIVATE permission,
        // and onDestroy unregisters both.
        LibsynApp.getContext().registerReceiver(mOnActionOfflineNotification, offline_filter, "tv.wizzard.podcastapp.PRIVATE", null);
        IntentFilter online_filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOnlineNotification, online_filter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mOfflineView = (LinearLayout)v.findViewById(R.id.offlineView);
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
        // Requests the next page once the last item is on screen. Example: 10 on screen, first
        // visible at 50, 60 items and 60 requested, so 10 + 50 >= 60 and 60 more are fetched from
        // offset 60, making mItemsRequested 120. If only 15 arrive, the 75 items fall short of
        // 120, so no further page is requested.
        mRecyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    mVisibleItemCount = mLayoutManager.getChildCount();
                    mTotalItemCount = mLayoutManager.getItemCount();
                    mPastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
                    if ((!mLoading) && ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount)) {
                        if (mItemsRequested > mTotalItemCount) {
                            // The total items have not caught up to what was requested. Don't request more until
                            // it has.
                            return;
                        }
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoading = true;
                        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
                        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
                    }
                }
            }
        );
        return v;
    }

    @Override
    protected void requestShowsForCategory() {
        // Get the show data for the category
        Bundle args = getArguments();
        // A positive id loads the stored category for the title and the fetch. An id of 0, which
        // the hosting activity passes when no id was given, falls back to a placeholder category
        // with id 0 named Shows.
        long catId = args.getLong(CATEGORY_ID);
        if (catId > 0) {
            Category category = CategoryManager.get().getCategory(catId);

            // The title goes into the custom view's actionbar_title when a custom view is set,
            // otherwise into the standard title; the host must be an ActionBarActivity.
            ActionBar bar = ((ActionBarActivity) getActivity()).
                    getSupportActionBar();
            View bar_view = bar.getCustomView();
            if (bar_view != null) {
                TextView bar_title = (TextView) bar_view.findViewById(R.id.actionbar_title);
                bar_title.setText(category.getName());
            } else {
                bar.setTitle(category.getName());
            }

            mCatalogCategory = new CatalogCategory(category.getCatId(), category.getName(), this);
        } else {
            mCatalogCategory = new CatalogCategory(0, "Shows", this);
        }
        // Fetches from the current offset, which is why the online receiver resets mItemsRequested
        // to 0 before calling here.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;
        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested, ADDITIONAL_LOAD_ITEMS);
        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
    }

    /**
     * Each completed fetch refreshes the whole adapter and clears mLoading, which lets the scroll
     * listener ask for the next page.
     */
    @Override
    public void categoriesUpdated() {
        // Notify of changes as information comes in.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
            // Clearing mLoading keeps a request cut short by going offline from blocking later
            // scroll requests.
            mLoading = false;
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            mOfflineView.setVisibility(View.GONE);
            // Reloading starts again from offset 0.
            mItemsRequested = 0;
            requestShowsForCategory();
        }
    };
}
