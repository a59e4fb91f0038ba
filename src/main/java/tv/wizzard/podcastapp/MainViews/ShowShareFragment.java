/*
 * Shows one list row per share channel of a show. onCreateView resolves the show's contact element
 * from the fragment arguments, takes its share items, and binds them to the list with a click
 * handler. A click shares through the item at that position, and onStop calls activityStopping on
 * every item.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Share page of a show (or of the catalog app): one row per share channel.
 */
public class ShowShareFragment extends MainFragment {
    /**
     * Starts empty so onStop has nothing to iterate when no view was created.
     */
    private ArrayList<ShareItem> mShareItems = new ArrayList<ShareItem>();

    public ShowShareFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_show_list;
    }

    @Override
    protected void setSecondaryViews() {
        // Both secondary targets are cleared; rows act only through the click listener set in
        // onCreateView.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        BaseContactElem elem = ShowFragmentHelper.contactElemFromArguments(getArguments());
        // A null element gives an empty list, so showRows and onStop still work on an empty page.
        mShareItems = elem != null ? elem.getShareItems() : new ArrayList<ShareItem>();

        ShowFragmentHelper.showRows(v, mShareItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mShareItems, the same list handed to showRows, so row and item
                // stay aligned.
                mShareItems.get(position).share(getActivity());
            }
        });
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each item is told the host is stopping, in list order.
        for (ShareItem item : mShareItems) {
            item.activityStopping();
        }
    }
}
