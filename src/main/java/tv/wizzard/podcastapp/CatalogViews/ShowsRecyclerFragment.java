/*
 * Shows catalog shows in a searchable list on top of MainFragment. onCreateView wires a
 * RecyclerView whose ShowAdapter reads straight from mCatalogCategory's show list, so rows appear
 * only once a subclass has created the category and a fetch has delivered shows. Three paths
 * restart loading from offset 0 by resetting mItemsRequested and calling
 * requestShowsForCategory(): building the view, changing the search term and the reload broadcast.
 * The reload receiver is registered in onCreate and unregistered in onDestroy, so it lives as long
 * as the fragment rather than its view.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * A searchable vertical list of the shows in mCatalogCategory; subclasses fill the category in
 * requestShowsForCategory() and refresh the list from categoriesUpdated(). Tapping a show opens
 * its CatalogShowDetailActivity.
 */
public abstract class ShowsRecyclerFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback {
    private static final String TAG = "ShowsRecyclerFragment";

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected View mLoadingView;
    protected boolean mLoading;
    /**
     * Offset passed to the next request; reset to 0 each time the list must start over.
     */
    protected int mItemsRequested;
    protected CatalogCategory mCatalogCategory;
    /**
     * Null until the user searches; set to empty when the search field is cleared after a search.
     */
    protected String mSearchTerm;

    /**
     * Starts loading the shows into mCatalogCategory (offset mItemsRequested).
     */
    protected abstract void requestShowsForCategory();

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_shows_recycler;
    }

    @Override
    protected void setSecondaryViews() {
        // Shows open in their own activity.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sign-in changes which shows are unlocked.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
        // Registered with a broadcast permission, so only senders holding
        // tv.wizzard.podcastapp.PRIVATE can trigger a reload.
        LibsynApp.getContext().registerReceiver(mOnReloadShowsNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        LibsynApp.getContext().unregisterReceiver(mOnReloadShowsNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mLoadingView = v.findViewById(R.id.showsLoadingView);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.showsRecyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is set before the first request so that refreshes after categoriesUpdated()
        // have an adapter to notify.
        mRecyclerView.setAdapter(new ShowAdapter());

        SearchView searchView = (SearchView) v.findViewById(R.id.showsSearchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchTerm(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field shows every show again.
                if (newText.length() == 0 && !Utils.empty(mSearchTerm)) {
                    setSearchTerm("");
                }
                return true;
            }
        });

        mItemsRequested = 0;
        requestShowsForCategory();
        return v;
    }

    private void setSearchTerm(String term) {
        mSearchTerm = term;
        mItemsRequested = 0;
        requestShowsForCategory();
        // Redraws at once with what the category holds now; the matching shows arrive later
        // through categoriesUpdated().
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private BroadcastReceiver mOnReloadShowsNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getView() is null while the view is destroyed; the reload is skipped then, and
            // onCreateView requests from offset 0 anyway when the view returns.
            if (getView() != null) {
                mItemsRequested = 0;
                requestShowsForCategory();
            }
        }
    };

    private void openShow(Show show) {
        Intent i = new Intent(getActivity(), CatalogShowDetailActivity.class);
        i.putExtra(CatalogShowDetailFragment.EXTRA_SHOW_DESTID, Long.valueOf(show.getDestId()));
        // The background url is passed on only when getParent finds a BackgroundUrlCallback above
        // this fragment.
        BackgroundUrlCallback parent = FragmentUtils.getParent(this, BackgroundUrlCallback.class);
        if (parent != null) {
            i.putExtra("tv.wizzard.podcastapp.bg_url", parent.getBackgroundUrl());
        }
        startActivity(i);
    }

    private class ShowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LibsynImageView mImage;
        private final TextView mTitle;
        private final TextView mDescription;
        /**
         * Null until bind() runs, so a click on an unbound row does nothing.
         */
        private Show mShow;

        public ShowHolder(View itemView) {
            super(itemView);
            mImage = (LibsynImageView) itemView.findViewById(R.id.showRowImage);
            mTitle = (TextView) itemView.findViewById(R.id.showRowTitle);
            mDescription = (TextView) itemView.findViewById(R.id.showRowDescription);
            itemView.setOnClickListener(this);
        }

        public void bind(Show show) {
            mShow = show;
            mTitle.setText(show.getTitle());
            mDescription.setText(show.getDescription());
            mImage.imageLoadUrl(getActivity(), show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }

        @Override
        public void onClick(View v) {
            if (mShow != null) {
                openShow(mShow);
            }
        }
    }

    private class ShowAdapter extends RecyclerView.Adapter<ShowHolder> {
        @Override
        public ShowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_catalog_show, parent, false);
            return new ShowHolder(view);
        }

        @Override
        public void onBindViewHolder(ShowHolder holder, int position) {
            // Only reached for positions below getItemCount(), which returned a nonzero size, so
            // getShows() is not null here.
            holder.bind(getShows().get(position));
        }

        @Override
        public int getItemCount() {
            ArrayList<Show> shows = getShows();
            // Null before the category exists or before its first fetch finishes; both count as an
            // empty list.
            return shows == null ? 0 : shows.size();
        }

        private ArrayList<Show> getShows() {
            return mCatalogCategory == null ? null : mCatalogCategory.getCategoryShows();
        }
    }
}
