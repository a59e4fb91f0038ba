/*
 * Supplies the behaviour shared by the page descriptors: a constructor that takes only the type,
 * and a parcel constructor that subclasses call from their CREATOR. writeToParcel stores the type,
 * show id, last selected id and restoring flag in that order, and the parcel constructor must read
 * them back in the same order.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

/**
 * Base of the descriptors of whole pages (alerts, item categories, playlists): no options menu,
 * no filtering, and a page matches any descriptor of its own class.
 */
abstract class PageListDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {

    PageListDescriptor(int type) {
        mType = type;
    }

    /**
     * Reads the four fields in the order writeToParcel writes them (int, long, long, int).
     * Changing one side without the other misreads every later field.
     */
    PageListDescriptor(Parcel in) {
        mType = in.readInt();
        mDestId = in.readLong();
        mLastSelectedLibsynId = in.readLong();
        // The boolean travels as an int, so any nonzero value reads back as true.
        mIsRestoring = in.readInt() != 0;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFiltered() {
        return false;
    }

    @Override
    public boolean hasOptionsMenu() {
        return false;
    }

    @Override
    public void defineMenu(Activity act, Menu menu, MenuInflater inflater, ListMainFragment.OnActionToggledListener callback) {
    }

    @Override
    public void onOptionsItemSelected(Activity act, MenuItem item) {
    }

    @Override
    public boolean isPageForDescriptor(Object pageDescriptor) {
        // The class comparison is exact, so an instance of a sibling class or of a further
        // subclass doesn't match. Field values such as the show id are not compared.
        return pageDescriptor != null && pageDescriptor.getClass() == getClass();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeLong(mDestId);
        dest.writeLong(mLastSelectedLibsynId);
        dest.writeInt(mIsRestoring ? 1 : 0);
    }
}
