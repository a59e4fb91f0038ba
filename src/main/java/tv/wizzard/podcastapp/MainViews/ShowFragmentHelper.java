package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.os.Parcelable;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;

/**
 * Shared by the show pages (share, contact, extras) and their activities: they describe their
 * show by a ShowDescriptor in the arguments; without one (catalog menu) they are about the app.
 */
final class ShowFragmentHelper {

    private ShowFragmentHelper() {
    }

    static Show showFromArguments(Bundle args) {
        Parcelable userObject = args != null ? args.getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT) : null;
        if (userObject instanceof ShowDescriptor) {
            return ShowManager.get().getShow(((ShowDescriptor) userObject).getDestId());
        }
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
        return ApplicationManager.get().getApplication();
    }

    /**
     * A show page fragment for the activity hosting it outside the drawer.
     */
    static <T extends MainFragment> T newShowFragment(Class<T> fragmentClass, long destId) {
        T fragment = MainFragment.newInstance(fragmentClass, 0);
        Bundle args = fragment.getArguments();
        args.putParcelable(MainMenuManager.FRAGMENT_USER_OBJECT, new ShowDescriptor(destId));
        fragment.setArguments(args);
        return fragment;
    }
}
