package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

/**
 * Shared by the show pages (share, contact, extras) and their activities: they describe their
 * show by a ShowDescriptor in the arguments; without one (catalog menu) they are about the app.
 */
final class ShowFragmentHelper {

    private ShowFragmentHelper() {
    }

    static Show showFromArguments(Bundle args) {
        // Null arguments or a missing key give null, as does any user object that is not a
        // ShowDescriptor.
        Parcelable userObject = args != null ? args.getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT) : null;
        if (userObject instanceof ShowDescriptor) {
            return ShowManager.get().getShow(((ShowDescriptor) userObject).getDestId());
        }
        // Unlike contactElemFromArguments, there is no fallback to the application here.
        return null;
    }

    /**
     * The show of the arguments, or the catalog application when there is no show descriptor.
     */
    static BaseContactElem contactElemFromArguments(Bundle args) {
        Parcelable userObject = args != null ? args.getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT) : null;
        if (userObject instanceof ShowDescriptor) {
            return ShowManager.get().getShow(((ShowDescriptor) userObject).getDestId());
        }
        // The fallback applies only when there is no descriptor at all.
        return ApplicationManager.get().getApplication();
    }

    /**
     * A show page fragment for the activity hosting it outside the drawer.
     */
    static <T extends MainFragment> T newShowFragment(Class<T> fragmentClass, long destId) {
        T fragment = MainFragment.newInstance(fragmentClass, 0);
        // Assumes newInstance gave the fragment an arguments bundle; the descriptor is added to
        // whatever it already holds.
        Bundle args = fragment.getArguments();
        args.putParcelable(MainMenuManager.FRAGMENT_USER_OBJECT, new ShowDescriptor(destId));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills a show page's list (R.id.show_list) with the rows' titles; a tap hands the row's position to the listener.
     */
    static void showRows(View v, List<?> rows, AdapterView.OnItemClickListener listener) {
        ListView list = (ListView) v.findViewById(R.id.show_list);
        list.setEmptyView(v.findViewById(R.id.show_list_empty));
        // The rows are copied so the adapter never shares the caller's list. Each row shows its
        // toString, e.g. a ShareItem's title.
        list.setAdapter(new ArrayAdapter<Object>(v.getContext(), R.layout.row_main_list, R.id.row_title, new ArrayList<Object>(rows)));
        list.setOnItemClickListener(listener);
    }
}
