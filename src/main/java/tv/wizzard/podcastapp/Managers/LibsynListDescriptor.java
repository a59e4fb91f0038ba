/*
 * Abstract, parcelable description of one list screen: a type code, the show's destination id, the
 * last selected id and a restoring flag. Subclasses decide whether the list refreshes and whether
 * it is filtered, and they build and handle its options menu.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

public abstract class LibsynListDescriptor implements Parcelable {

    public static final int TYPE_EPISODES = 0;
    public static final int TYPE_FAVORITES = 1;
    public static final int TYPE_DOWNLOADS = 2;
    public static final int TYPE_ALERTS = 3;
    public static final int TYPE_PLAYLISTS = 4;
    public static final int TYPE_CATEGORY = 5;
    public static final int TYPE_CATEGORY_LIST = 6;

    /**
     * Kept far above the list type codes, which run from 0 to 6.
     */
    public static final int TYPE_PLAYLIST_DETAIL_OFFSET = 1000;

    protected int mType;
    /**
     * Stays 0 unless a subclass assigns it, as this class has no setter for it.
     */
    protected long mDestId = 0;
    protected long mLastSelectedLibsynId;
    protected boolean mIsRestoring;

    public int getType() {
        return mType;
    }
    public long getDestId() {
        return mDestId;
    }
    public boolean isRestoring() {
        return mIsRestoring;
    }
    /**
     * Only stored here; callers read it back through isRestoring.
     */
    public void setRestoring(boolean isRestoring) {
        mIsRestoring = isRestoring;
    }
    public long getLastSelectedLibsynId() {
        return mLastSelectedLibsynId;
    }
    public void setLastSelectedLibsynId(long lastId) {
        mLastSelectedLibsynId = lastId;
    }

    abstract public boolean isRefreshable();
    abstract public boolean isFiltered();
    abstract public boolean hasOptionsMenu();
    abstract public void defineMenu(Activity act, Menu menu, MenuInflater inflater, ListMainFragment.OnActionToggledListener callback);
    abstract public void onOptionsItemSelected(Activity act, MenuItem item);
}
