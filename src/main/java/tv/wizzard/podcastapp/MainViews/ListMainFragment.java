package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * A drawer page showing one list through a cursor loader. The list is described by the
 * LibsynListDescriptor in the arguments ("tv.wizzard.podcastapp.fragment_user_object"). Tapping a
 * row opens it as the secondary view with its id, list position and the descriptor.
 */
public abstract class ListMainFragment extends MainFragment
        implements CatalogMainActivity.showUpdatedCallback {
    private static final String TAG = "ListMainFragment";
    /**
     * There is a single loader per fragment. reloadList restarts it by this id.
     */
    private static final int LIST_LOADER = 0;

    public static final String EXTRA_LIST_ELEMENT_ID = "tv.wizzard.podcastapp.list_element_id";
    public static final String EXTRA_LIST_POSITION = "tv.wizzard.podcastapp.list_position";
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.podcastapp.list_descriptor";

    protected LibsynListDescriptor mListDescriptor;
    protected Show mShow;
    protected DragSortListView mElemList;
    protected LibsynCursorAdapter mAdapter;
    private boolean mDisabled;
    private boolean mEditMode;
    private boolean mFirstLoad = true;
    private ArrayList<BroadcastReceiver> mReloadReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * Implemented by the list; a descriptor's menu calls it when its edit action is switched.
     */
    public interface OnActionToggledListener {
        void onActionToggled(boolean editMode);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return getCursorLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A load that finishes after onDestroyView has no list to fill. The next view gets its
            // own adapter from the next load.
            if (mElemList == null) {
                return;
            }
            if (mAdapter == null) {
                // The first cursor for a view creates the adapter with the current edit mode.
                // Later loads only swap the cursor.
                mAdapter = getCursorAdapter(cursor);
                mAdapter.setEditMode(mEditMode);
                mElemList.setAdapter(mAdapter);
            } else {
                mAdapter.refill(cursor);
            }
            // A descriptor that remembers a selection (restored or reopened) selects it again.
            if (mFirstLoad) {
                // Only the first load restores a selection. A lastId of 0 means nothing was
                // selected.
                mFirstLoad = false;
                long lastId = mListDescriptor.getLastSelectedLibsynId();
                if (lastId != 0) {
                    selectItemWithId(lastId);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mAdapter != null) {
                // The adapter lets go of the cursor the loader is dropping.
                mAdapter.refill(null);
            }
        }
    };

    protected abstract Loader<Cursor> getCursorLoader();

    protected abstract LibsynCursorAdapter getCursorAdapter(Cursor cursor);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This may be null. The menu and getShowDestId then behave as if the list had no
        // descriptor.
        mListDescriptor = getArguments().getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT);
        // The show is loaded here only when onShowUpdated has not already supplied one.
        if (mShow == null) {
            mShow = loadShow();
        }
        // An options menu is added only when the descriptor defines one or the list can be
        // refreshed.
        setHasOptionsMenu(mListDescriptor != null && (mListDescriptor.hasOptionsMenu() || mListDescriptor.isRefreshable()));
    }

    /**
     * The list's show: the descriptor's destId, or in a one-show app the app's show.
     */
    private Show loadShow() {
        long destId = getShowDestId();
        // A destId of 0 or less yields a null show.
        return destId > 0 ? ShowManager.get().getShow(destId) : null;
    }

    /**
     * The destId of the list's show; 0 for a catalog list of all shows.
     */
    protected long getShowDestId() {
        long destId = mListDescriptor != null ? mListDescriptor.getDestId() : 0;
        if (destId <= 0) {
            // This applies only when the descriptor gives no positive destId. An empty app_dest_id
            // leaves the value as it is. A non-numeric one makes Long.parseLong throw
            // NumberFormatException. For example, descriptor destId 0 and app_dest_id "42" give
            // 42.
            String appDestId = LibsynApp.getContext().getResources().getString(R.string.app_dest_id);
            if (!Utils.empty(appDestId)) {
                destId = Long.parseLong(appDestId);
            }
        }
        return destId;
    }

    /**
     * Reloads the list whenever this app broadcast arrives, until the fragment is destroyed.
     */
    protected void reloadOnBroadcast(String action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadList();
            }
        };
        // Only senders holding the app permission trigger a reload. The receiver is kept so
        // onDestroy can unregister it. Registering the same action twice gives two receivers and
        // two reloads.
        LibsynApp.getContext().registerReceiver(receiver, new IntentFilter(action), "tv.wizzard.podcastapp.PRIVATE", null);
        mReloadReceivers.add(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every receiver created by reloadOnBroadcast is unregistered here and the list is
        // emptied.
        for (BroadcastReceiver receiver : mReloadReceivers) {
            LibsynApp.getContext().unregisterReceiver(receiver);
        }
        mReloadReceivers.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mElemList = (DragSortListView) v.findViewById(R.id.elem_list);
        mElemList.setDragEnabled(mEditMode);
        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions include header views, and subtracting them gives the adapter
                // position. With one header, list position 1 is adapter position 0. A header tap
                // comes out negative and is ignored.
                int adapterPosition = position - mElemList.getHeaderViewsCount();
                if (mDisabled || mEditMode || mAdapter == null
                        || adapterPosition < 0 || adapterPosition >= mAdapter.getCount()) {
                    return;
                }
                // setItemChecked takes the list position, while openElement takes the adapter
                // position.
                mElemList.setItemChecked(position, true);
                // A tap passes forceActivity true, unlike the selection restored by
                // selectItemWithId.
                openElement(adapterPosition, mAdapter.extractTransitionViewFromView(view), true);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with this id, so a recreated view gets
        // its cursor again instead of a new query.
        getLoaderManager().initLoader(LIST_LOADER, null, mLoaderCallbacks);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view gets a new adapter with the next load.
        mElemList = null;
        mAdapter = null;
    }

    /**
     * Fills extrasBundle for the element at the adapter position and opens the secondary view.
     */
    protected void openElement(int position, View transitionView, boolean forceActivity) {
        // The descriptor remembers the id and travels in the extras, so the opened view receives
        // the same selection.
        long elemId = ((BaseDBElem) mAdapter.getObjectAtPosition(position)).getLibsynId();
        mListDescriptor.setLastSelectedLibsynId(elemId);
        extrasBundle = new Bundle();
        // Both values are stored as Serializable, so readers must use getSerializable with Long
        // and Integer.
        extrasBundle.putSerializable(EXTRA_LIST_ELEMENT_ID, Long.valueOf(elemId));
        extrasBundle.putSerializable(EXTRA_LIST_POSITION, Integer.valueOf(position));
        extrasBundle.putParcelable(EXTRA_LIST_DESCRIPTOR, mListDescriptor);
        Log.i(TAG, "open element " + elemId + " at " + position);
        openSecondaryView(forceActivity, transitionView);
    }

    @Override
    public void onShowUpdated(Show show) {
        mShow = show;
        reloadList();
    }

    /**
     * Restarts the list's loader; false when there is no view to load into yet.
     */
    public boolean reloadList() {
        // Nothing is restarted while there is no list view or the fragment is not added.
        if (mElemList == null || !isAdded()) {
            return false;
        }
        getLoaderManager().restartLoader(LIST_LOADER, null, mLoaderCallbacks);
        return true;
    }

    /**
     * disabled = true stops rows from opening (e.g. while editing).
     */
    protected void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    /**
     * Checks and scrolls to the element with this id and, unless this page is hidden, shows it in
     * the secondary pane where there is one. False when the list does not hold it.
     */
    boolean selectItemWithId(long id) {
        if (mAdapter == null || mElemList == null) {
            return false;
        }
        int position = mAdapter.getPositionWithLibsynId(id);
        if (position < 0) {
            return false;
        }
        // The adapter position is converted back to a list position by adding the header count.
        int listPosition = position + mElemList.getHeaderViewsCount();
        mElemList.setItemChecked(listPosition, true);
        mElemList.smoothScrollToPosition(listPosition);
        // A hidden page only records the id, so it does not open the element while out of sight.
        if (isHidden()) {
            mListDescriptor.setLastSelectedLibsynId(id);
        } else {
            // forceActivity is false here because a restored selection is not a tap.
            openElement(position, null, false);
        }
        return true;
    }

    /**
     * The same listener object is handed to defineMenu each time the menu is created.
     */
    private final OnActionToggledListener mActionToggledListener = new OnActionToggledListener() {
        @Override
        public void onActionToggled(boolean editMode) {
            setEditMode(editMode);
        }
    };

    /**
     * Edit mode enables dragging and the rows' remove buttons, and stops rows from opening.
     */
    private void setEditMode(boolean editMode) {
        mEditMode = editMode;
        if (mElemList != null) {
            mElemList.setDragEnabled(editMode);
        }
        if (mAdapter != null) {
            mAdapter.setEditMode(editMode);
            mAdapter.notifyDataSetChanged();
        }
        if (mElemList != null) {
            setDisabled(editMode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mListDescriptor != null && mListDescriptor.hasOptionsMenu()) {
            mListDescriptor.defineMenu(getActivity(), menu, inflater, mActionToggledListener);
        }
        if (mListDescriptor != null && mListDescriptor.isRefreshable()) {
            menu.add(Menu.NONE, R.id.menu_list_refresh, Menu.NONE, R.string.menu_list_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action updates the list's show from the backend (every show for a list of
        // all shows).
        if (item.getItemId() == R.id.menu_list_refresh) {
            Intent i = new Intent(getActivity(), BackendService.class).putExtra(BackendService.EXTRA_REFRESHING, true);
            // A positive destId refreshes only that show. Without EXTRA_DESTID, the backend
            // refreshes every show.
            if (getShowDestId() > 0) {
                i.putExtra(BackendService.EXTRA_DESTID, getShowDestId());
            }
            getActivity().startService(i);
            return true;
        }
        if (mListDescriptor != null && mListDescriptor.hasOptionsMenu()) {
            // The descriptor's handling does not consume the item, so the method still returns
            // super's result.
            mListDescriptor.onOptionsItemSelected(getActivity(), item);
        }
        return super.onOptionsItemSelected(item);
    }
}
