/*
 * Builds a vertical list of category rows for the catalog, each filled with the first shows
 * fetched for that category and optionally narrowed by a search term. requestCategories resets
 * state and opens a category cursor. On each PeriodicHandler tick, that cursor moves one category,
 * and the tick creates a CatalogCategory and starts its fetch. Each fetch reports back through
 * categoriesUpdated, which counts the fetched shows and appends rows, in cursor order, for the
 * categories that are ready. Search submits, the grid/list toggle and the categories-complete,
 * offline and online broadcasts all lead back into requestCategories or categoriesUpdated.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

public class CatalogShowFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback,
        SearchView.OnQueryTextListener, CatalogMainActivity.screenShot {
    private static final String TAG = "CatalogShowFragment";
    private LinearLayout mLinearLayout;
    private LinearLayout mLoadingView;
    /**
     * Categories started so far, in cursor order; categoriesUpdated walks this list to build rows,
     * and requestCategories empties it.
     */
    private ArrayList<CatalogCategory> mCategoryShows = new ArrayList<CatalogCategory>();
    /**
     * Cursor over the categories still to be started; it becomes null once the periodic callback
     * reads past its end, and from then on that callback does nothing.
     */
    private CategoryDatabase.CategoryCursor mCategoryCursor;
    /**
     * Created on the first requestCategories and kept for the fragment's life; later requests only
     * swap the cursor it reads.
     */
    private PeriodicHandler mPeriodicHandler;
    /**
     * When true, the next categoriesUpdated pass that gets past its early checks removes every row
     * and rebuilds from the first category.
     */
    private boolean mReloadList;
    private String mSearchTerm;
    private SearchView mCategoriesSearchView;
    private TextView mCategoriesSearchText;
    private Button mCancelButton;
    /**
     * Number of show widgets filled across all rows; categoriesUpdated compares it with the
     * fetched show total to decide whether there is anything new to draw.
     */
    private int mVisibleShowCount;
    private LinearLayout mOfflineView;
    /**
     * First widget of the first row, which doScreenshot clicks.
     */
    private CatalogShowWidget mFirstShow;

    @Override
    protected int getLayoutResId() {
        return R.layout.catalog_show_main;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void doScreenshot() {
         if (mFirstShow != null) {
            mFirstShow.performClick();
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);

    }

    /**
     * Restarts loading once the category database reports it has finished.
     */
    private BroadcastReceiver mOnDbCategoriesCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            requestCategories();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three receivers are registered on the application context with the PRIVATE
        // permission, so only senders holding it reach them; onDestroy must unregister each one,
        // or the application context keeps referencing them and, through them, this fragment.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbCategoriesCompleteNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

        IntentFilter offline_filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOfflineNotification, offline_filter, "tv.wizzard.podcastapp.PRIVATE", null);
        IntentFilter online_filter = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext().registerReceiver(mOnActionOnlineNotification, online_filter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks and closes the cursor, so no further categories are started after the
        // fragment is gone.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
        }
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
            mCategoryCursor = null;
        }
        LibsynApp.getContext().unregisterReceiver(mOnDbCategoriesCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mLinearLayout = (LinearLayout)v.findViewById(R.id.catalog_shows_layout);
        mLoadingView = (LinearLayout)v.findViewById(R.id.loadingView);
        mCategoriesSearchView = (SearchView)v.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);
        mCategoriesSearchText = (TextView)v.findViewById(R.id.categories_search_text);
        mCancelButton = (Button)v.findViewById(R.id.categories_search_cancel);

        mOfflineView = (LinearLayout)v.findViewById(R.id.offlineView);
        // Starting offline shows the offline panel instead of the spinner; requestCategories keeps
        // the spinner hidden while that panel is visible.
        if (!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
        // Cancel acts only while a search is active; it clears the box without submitting, then
        // runs the empty-query path, which restores the unfiltered catalog.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSearchTerm != null && mSearchTerm.length() > 0) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }
        });
        // The options menu holds the grid/list toggle; loading and cancel visibility are set up
        // only after every view reference above has been assigned.
        setHasOptionsMenu(true);
        requestCategories();
        updateSearchCancelVisibility();
        return v;
    }

    /**
     * mIsGrid is the layout the current rows were built with, and mRequestIsGrid is the one asked
     * for. Because they start unequal, the first categoriesUpdated pass builds the rows from
     * scratch in grid form.
     */
    private boolean mIsGrid = false;
    private boolean mRequestIsGrid = true;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.grid_list, menu);
        MenuItem toggleItem = menu.findItem(R.id.grid_list);
        // The toggle is checked in list mode, so its state is the inverse of mRequestIsGrid;
        // flipping it calls categoriesUpdated, which sees the mismatch and rebuilds every row in
        // the new layout.
        ToggleButton toggleGrid = (ToggleButton)toggleItem.getActionView().findViewById(R.id.toggle_grid);
        toggleGrid.setChecked(!mRequestIsGrid);
        toggleGrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRequestIsGrid = !isChecked;
                categoriesUpdated();
            }
        });
    }

    /**
     * Restarts loading from the first category: it flags a full rebuild, zeroes the widget count,
     * replaces the cursor and empties mCategoryShows, leaving the periodic callback to start the
     * categories one per tick.
     */
    void requestCategories() {
        // No spinner beside the offline message.
        mLoadingView.setVisibility(mOfflineView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        mReloadList = true;
        mVisibleShowCount = 0;
        if (mPeriodicHandler == null) {
            // Each tick starts at most one category: it reads the next one and fetches 12 of its
            // shows from offset 0, or, once past the last row, closes the cursor and hides the
            // spinner. Example: with 5 categories, five ticks start five fetches and the sixth
            // tick hides the spinner.
            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    if (mCategoryCursor != null) {
                        if (mCategoryCursor.moveToNext()) {
                            Category category = mCategoryCursor.getCategory();
                            CatalogCategory showCategory = new CatalogCategory(category.getCatId(), category.getName(), CatalogShowFragment.this);
                            showCategory.fetchShows(mSearchTerm, 0, 12);
                            mCategoryShows.add(showCategory);
                        }
                        else {
                            mCategoryCursor.close();
                            mCategoryCursor = null;
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            mPeriodicHandler.startUpdates(1000);
        }
        // The earlier cursor is closed before being replaced; moving to -1 lets the first
        // moveToNext land on the first category.
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
        }
        mCategoryCursor = CategoryManager.get().queryCategories();
        mCategoryCursor.moveToPosition(-1);
        // Clearing drops categories from an earlier request, so their late callbacks find none of
        // their own shows left to draw.
        mCategoryShows.clear();
    }

    /**
     * Each CatalogCategory calls back here as its fetch progresses; the first loop totals the
     * shows fetched so far across all categories.
     */
    @Override
    public void categoriesUpdated() {
        int showCount = 0;
        for (CatalogCategory cat : mCategoryShows) {
            if (cat.getCategoryShows() != null) {
                showCount += cat.getCategoryShows().size();
            }
        }

        // A pass continues only when the layout mode changed, no shows are known yet, or more
        // shows are fetched than are on screen. Example: when each row has room for its shows,
        // rows with 5 and 7 give mVisibleShowCount 12; a new category returning 12 raises the
        // total to 24 and the pass continues, while a repeat callback with the total still 12
        // returns here.
        if ( !(mRequestIsGrid != mIsGrid || showCount <= 0 || showCount > mVisibleShowCount)) {
            return;
        }

        if (mIsGrid != mRequestIsGrid) {
            mReloadList = true;
        }
        mIsGrid = mRequestIsGrid;
        // mIsGrid is already updated, but mReloadList stays set, so without an activity the
        // rebuild waits for the next callback.
        if (getActivity() == null) {
            return;
        }
        // A rebuild starts from zero widgets because every row is about to be recreated.
        if (mReloadList) {
            mLinearLayout.removeAllViews();
            mReloadList = false;
            mVisibleShowCount = 0;
        }

        // layoutNo counts categories already placed, so existing rows are skipped and only new
        // ones are inflated. Example: with 3 rows present, the first 3 categories that have shows
        // only advance layoutNo, and the fourth gets a new row.
        int layoutNo = 0;
        for (CatalogCategory cat : mCategoryShows) {
            // A category still fetching ends the pass, so rows keep the category order and a
            // fetch that completes late still gets its row.
            if (cat.getCategoryShows() == null) {
                break;
            }
            // Categories with no shows get no row and do not advance layoutNo, which keeps it
            // aligned with the rows already present.
            if (cat.getShowCount() == 0) {
                continue;
            }
            if (mLinearLayout.getChildCount() > layoutNo) {
                layoutNo ++;
                continue;
            }
            int layoutId = R.layout.category_layout_list;
            if (mIsGrid) {
                layoutId = R.layout.category_layout_grid;
            }
            LayoutInflater layoutInflater =
                    (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout)layoutInflater.inflate(layoutId, mLinearLayout, false);
            TextView title = (TextView)layout.findViewById(R.id.choice_title);
            title.setText(cat.getCategoryName());

            // Only a layout containing a see_all button gets the handler; the category rides on
            // the button's tag so the click can read its id.
            Button more = (Button)layout.findViewById(R.id.see_all);
            if (more != null) {
                more.setTag(cat);
                more.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the full list for this category. It passes the category id that
                        // CatalogShowRecyclerFragmentActivity reads back, plus the background URL
                        // when FragmentUtils.getParent finds a BackgroundUrlCallback.
                        Intent i = new Intent(getActivity(), CatalogShowRecyclerFragmentActivity.class);
                        BackgroundUrlCallback parent = FragmentUtils.getParent(CatalogShowFragment.this, BackgroundUrlCallback.class);
                        if (parent != null) {
                            String url = parent.getBackgroundUrl();
                            i.putExtra("tv.wizzard.podcastapp.bg_url", url);
                        }
                        i.putExtra("tv.wizzard.podcastapp.elem_id", ((CatalogCategory)v.getTag()).getCategoryId());
                        getActivity().startActivity(i);
                    }
                });
            }
            GridLayout buttonLayout = (GridLayout)layout.findViewById(R.id.choice_grid);
            ArrayList<Show> shows = cat.getCategoryShows();
            if (shows != null) {
                // Each child of the choice grid is a CatalogShowWidget, filled with shows in
                // order; once the shows run out, the remaining widgets are hidden and shrunk to a
                // height of 1. Example: 5 shows in a grid of 12 widgets fills widgets 0 to 4 and
                // collapses 5 to 11.
                for (int showIdx = 0; showIdx < buttonLayout.getChildCount(); showIdx++) {
                    CatalogShowWidget showWidget = (CatalogShowWidget)buttonLayout.getChildAt(showIdx);
                    if ((showIdx == 0) && (layoutNo == 0)) {
                        mFirstShow = showWidget;
                    }
                    if (showIdx >= shows.size()) {
                        for (; showIdx < buttonLayout.getChildCount(); showIdx++) {
                            showWidget = (CatalogShowWidget)buttonLayout.getChildAt(showIdx);
                            showWidget.setVisibility(View.INVISIBLE);
                            ViewGroup.LayoutParams params = showWidget.getLayoutParams();
                            params.height = 1;
                            showWidget.setLayoutParams(params);
                        }
                        break;
                    } else {
                        // Grid rows use the compact widget form, list rows the verbose one.
                        if (mIsGrid) {
                            showWidget.setVerbose(false);
                        } else {
                            showWidget.setVerbose(true);
                        }

                        Show show = shows.get(showIdx);
                        showWidget.setVisibility(View.VISIBLE);
                        // Only shows that got a widget are counted, so shows beyond the grid's
                        // widget count never add to this total.
                        mVisibleShowCount++;
                        showWidget.setShow(show);
                    }
                }
            }

            // A row is attached only when its category has shows; layoutNo still advances for it.
            if ((shows != null) && (shows.size() > 0)) {
                mLinearLayout.addView(layout);
            }
            Log.i(TAG, "Visible show count is " + mVisibleShowCount);
            layoutNo ++;
        }
    }

    /**
     * Typing alone does nothing; only a submitted query reloads.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Any submit, including the empty one from the cancel button, stores the term (an empty query
     * stores an empty string and so clears the filter), updates the results label and restarts
     * loading, so every category is fetched again with the new term.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, "Submit text is " + query);
        mCategoriesSearchView.clearFocus();
        if (query.length() > 0) {
            mCategoriesSearchText.setText("Results for " + query + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = query;
        }
        else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }
        mVisibleShowCount = 0;
        requestCategories();
        updateSearchCancelVisibility();
        return true;
    }

    /**
     * Cancel shows only while a non-empty term is active; the null check covers calls made before
     * the view exists.
     */
    private void updateSearchCancelVisibility()
    {
        if (mCancelButton != null) {
            if (mSearchTerm != null && (mSearchTerm.length() > 0)) {
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Going offline hides the spinner and shows the offline panel; rows already built stay in
     * place.
     */
    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Back online, the panel is hidden first, so requestCategories shows the spinner again while
     * it reloads every category.
     */
    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            mOfflineView.setVisibility(View.GONE);
            requestCategories();
        }
    };
}
