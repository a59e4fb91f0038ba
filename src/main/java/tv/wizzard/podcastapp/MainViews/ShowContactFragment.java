/*
 * Reads the show, or the app when no show descriptor is given, from the arguments and lists its
 * contact items. Tapping a row asks that item to contact through the activity.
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
 * Contact page of a show (or of the catalog app): one row per way to get in touch.
 */
public class ShowContactFragment extends MainFragment {
    private ArrayList<ContactItem> mContactItems = new ArrayList<ContactItem>();

    public ShowContactFragment() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_show_list;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        BaseContactElem elem = ShowFragmentHelper.contactElemFromArguments(getArguments());
        // A null element, for example when the show lookup finds nothing, gives an empty list, so
        // the page shows its empty view.
        mContactItems = elem != null ? elem.getContactItems() : new ArrayList<ContactItem>();

        ShowFragmentHelper.showRows(v, mContactItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mContactItems directly because showRows copies this list in
                // the same order and adds no header row.
                mContactItems.get(position).contact(getActivity());
            }
        });
        return v;
    }
}
