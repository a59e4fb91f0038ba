package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.ListMainPagerFragment;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;

/**
 * One page (episodes, favorites or downloads) of ListMainPagerFragment. A page made with
 * refreshOnPageTurn reloads its list each time it becomes the selected page, since episodes
 * starred or downloaded on another page change it.
 */
public class ItemListFragment extends ItemListMainFragment implements ListMainPagerFragment.pageTurned {
    private static final String ARG_REFRESH_ON_PAGE_TURN = "tv.wizzard.podcastapp.refresh_on_page_turn";

    public static Fragment newInstance(ListDescriptor listDescriptor, boolean refreshOnPageTurn) {
        Bundle args = new Bundle();
        args.putParcelable(MainMenuManager.FRAGMENT_USER_OBJECT, listDescriptor);
        // Kept in the arguments so the page keeps the setting after a re-creation.
        args.putBoolean(ARG_REFRESH_ON_PAGE_TURN, refreshOnPageTurn);
        ItemListFragment fragment = new ItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPagerPageChanged() {
        // Skips a page whose view is not yet created or is already destroyed, since there is no
        // list to reload.
        if (getArguments().getBoolean(ARG_REFRESH_ON_PAGE_TURN) && getView() != null) {
            reloadList();
        }
    }
}
