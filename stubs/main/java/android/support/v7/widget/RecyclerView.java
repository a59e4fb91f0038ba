// Stand-in for recyclerview-v7 RecyclerView: a vertical list over a platform ListView that creates and binds ViewHolders.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Rows are made and scrolled by an inner ListView, so recycling, scrolling and row layout follow
 * ListView rules rather than the library's.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private final ListView mListView;
    private final WeakHashMap<View, ViewHolder> mHolders = new WeakHashMap<View, ViewHolder>();
    private final List<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private Adapter mAdapter;
    private DataSetObserver mAdapterObserver;
    private LayoutManager mLayout;

    // Last seen scroll position, to turn ListView scroll reports into pixel deltas.
    private int mLastFirst = NO_POSITION;
    private int mLastFirstTop;
    private int mLastVisibleCount;
    private int mLastTotal;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListView = new ListView(context);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setSelector(android.R.color.transparent);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                dispatchScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // The padding belongs inside the scrolling list, as with the real RecyclerView.
        mListView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        mListView.setClipToPadding(getClipToPadding());
        super.setPadding(0, 0, 0, 0);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dispatchScroll(int first, int visibleCount, int total) {
        int firstTop = visibleCount > 0 ? mListView.getChildAt(0).getTop() : 0;
        int dy = 0;
        if (mLastFirst != NO_POSITION && visibleCount > 0) {
            if (first == mLastFirst) {
                dy = mLastFirstTop - firstTop;
            } else if (mLastFirst >= first && mLastFirst < first + visibleCount) {
                // The old first row is still on screen: use how far it moved.
                dy = mLastFirstTop - mListView.getChildAt(mLastFirst - first).getTop();
            } else {
                // The old first row scrolled away: estimate with the current first row's height.
                int rowHeight = mListView.getChildAt(0).getHeight();
                // The library reports exact pixel scrolls, but here a jump past the old first row
                // is estimated by taking every row to have the current first row's height, so dy
                // is approximate when rows differ in height.
                dy = mLastFirstTop - firstTop + (first - mLastFirst) * rowHeight;
            }
        }
        boolean rangeChanged = first != mLastFirst || visibleCount != mLastVisibleCount || total != mLastTotal;
        mLastFirst = visibleCount > 0 ? first : NO_POSITION;
        mLastFirstTop = firstTop;
        mLastVisibleCount = visibleCount;
        mLastTotal = total;
        if (dy != 0 || rangeChanged) {
            for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
                listener.onScrolled(this, 0, dy);
            }
        }
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            // Reassigns without complaint, whereas the library throws if the manager is already
            // attached to another RecyclerView.
            layout.mRecyclerView = this;
        }
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mAdapterObserver);
        }
        mAdapter = adapter;
        mHolders.clear();
        mLastFirst = NO_POSITION;
        if (adapter == null) {
            mListView.setAdapter(null);
            return;
        }
        final ListAdapterBridge bridge = new ListAdapterBridge(adapter);
        mAdapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                bridge.notifyDataSetChanged();
            }
        };
        adapter.mObservable.registerObserver(mAdapterObserver);
        mListView.setAdapter(bridge);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            ViewHolder holder = mHolders.get(mListView.getChildAt(i));
            if (holder != null && holder.mPosition == position) {
                return holder;
            }
        }
        return null;
    }

    /** Hands the RecyclerView adapter to the ListView, creating a holder per row view and binding it on reuse. */
    private class ListAdapterBridge extends BaseAdapter {
        private final Adapter mRecyclerAdapter;

        ListAdapterBridge(Adapter adapter) {
            mRecyclerAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mRecyclerAdapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : mHolders.get(convertView);
            if (holder == null) {
                // viewType is always 0 here, whereas the library passes the adapter's
                // getItemViewType(position), so one holder type serves every row.
                holder = mRecyclerAdapter.onCreateViewHolder(parent, 0);
                mHolders.put(holder.itemView, holder);
            }
            holder.mPosition = position;
            mRecyclerAdapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.mListView.getChildCount();
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }

        ListView listView() {
            return mRecyclerView == null ? null : mRecyclerView.mListView;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
