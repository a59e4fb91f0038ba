package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Describes one list of episodes: its type (episodes, favorites, downloads, a category or
 * 1000 + playlist id), the show it is limited to (0 = all shows), and the user's sort order,
 * search text and scope. It is also stored as JSON with Gson (last played list), so the
 * menu callback and edit state are transient.
 */
public class ListDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    /**
     * The setters never store null; "" means no search.
     */
    private String mSearchText = "";
    private String mScopeText = "";
    private boolean mAscending;
    /**
     * Stays -1 until a drawer index is set.
     */
    private int mDrawerSelectedIdx = -1;
    private long mItemCategoryId;

    /**
     * Neither field is parceled or stored as JSON, so a rebuilt descriptor has no listener and
     * starts out of edit mode.
     */
    private transient ListMainFragment.OnActionToggledListener mActionListener;
    private transient boolean mEditMode;

    // Used by Gson
    private ListDescriptor() {
    }

    public ListDescriptor(int type) {
        this(type, 0);
    }

    public ListDescriptor(int type, long destId) {
        mType = type;
        mDestId = destId;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = (searchText == null) ? "" : searchText;
    }

    public String getScopeText() {
        return mScopeText;
    }

    public void setScopeText(String scopeText) {
        mScopeText = (scopeText == null) ? "" : scopeText;
    }

    public void setScope(String scope) {
        // Same as setScopeText: null becomes "".
        setScopeText(scope);
    }

    public boolean isAscending() {
        return mAscending;
    }

    public void setAscending(boolean ascending) {
        mAscending = ascending;
    }

    public int getDrawerSelectedIdx() {
        return mDrawerSelectedIdx;
    }

    public void setDrawerSelectedIdx(int drawerSelectedIdx) {
        mDrawerSelectedIdx = drawerSelectedIdx;
    }

    public long getItemCategoryId() {
        return mItemCategoryId;
    }

    public void setItemCategoryId(long itemCategoryId) {
        mItemCategoryId = itemCategoryId;
    }

    /**
     * Removes the item from this list at the user's request (edit mode): favorites lose the star,
     * downloads lose the file, starred/downloaded playlists do the same for their filter.
     */
    public void requestItemRemove(Context context, final Item item) {
        if (mType == TYPE_FAVORITES) {
            // True means no dialog was shown, so the item is unstarred at once. Otherwise the
            // listener unstars it after the user confirms.
            if (FavoritesManager.get().askToggle(context, item.isStar(), item, new FavoritesManager.yesToggleListener() {
                @Override
                public void askToggleYes() {
                    FavoritesManager.get().toggleFavorites(false, item);
                }
            })) {
                FavoritesManager.get().toggleFavorites(false, item);
            }
        } else if (mType == TYPE_DOWNLOADS) {
            // With enable false, an item with neither a download nor a file is left as it is.
            // Otherwise the user is asked first.
            DownloadsManager.get().toggleDownloads(context, false, item, null);
        } else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET) {
            // The type carries the playlist id. With the 1000 offset, type 1003 reads playlist 3.
            Playlist playlist = PlaylistManager.get().getPlaylist(mType - TYPE_PLAYLIST_DETAIL_OFFSET);
            if (playlist != null) {
                if (playlist.isIncludeStarredOnly()) {
                    // Delegates with the same dest id, so removal acts as it would on the
                    // favorites or downloads list. Playlists with neither filter remove nothing.
                    new ListDescriptor(TYPE_FAVORITES, mDestId).requestItemRemove(context, item);
                } else if (playlist.isIncludeDownloadedOnly()) {
                    new ListDescriptor(TYPE_DOWNLOADS, mDestId).requestItemRemove(context, item);
                }
            }
        }
    }

    private boolean canEdit() {
        // These are the same types requestItemRemove handles; the edit menu appears only for them.
        return mType == TYPE_FAVORITES || mType == TYPE_DOWNLOADS || mType >= TYPE_PLAYLIST_DETAIL_OFFSET;
    }

    @Override
    public boolean isRefreshable() {
        return mType == TYPE_EPISODES || mType == TYPE_CATEGORY;
    }

    /**
     * True while a search text or a scope other than "All" narrows the list.
     */
    @Override
    public boolean isFiltered() {
        // "All" matches in any case, so "all" counts as no scope.
        return !Utils.empty(mSearchText) || (!Utils.empty(mScopeText) && !mScopeText.equalsIgnoreCase("All"));
    }

    @Override
    public boolean hasOptionsMenu() {
        return canEdit();
    }

    @Override
    public void defineMenu(Activity act, Menu menu, MenuInflater inflater, ListMainFragment.OnActionToggledListener callback) {
        // Kept so that onOptionsItemSelected can report edit mode changes to the list.
        mActionListener = callback;
        if (canEdit()) {
            MenuItem edit = menu.add(Menu.NONE, R.id.menu_list_edit, Menu.NONE,
                    mEditMode ? R.string.menu_list_done : R.string.menu_list_edit);
            edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * The edit action switches the list's edit mode (drag to reorder, remove buttons).
     */
    @Override
    public void onOptionsItemSelected(Activity act, MenuItem item) {
        if (item.getItemId() == R.id.menu_list_edit) {
            mEditMode = !mEditMode;
            item.setTitle(mEditMode ? R.string.menu_list_done : R.string.menu_list_edit);
            if (mActionListener != null) {
                mActionListener.onActionToggled(mEditMode);
            }
        }
    }

    /**
     * A list page matches a descriptor of the same list type and takes over its sort order,
     * search, scope and last selected item, so the page opens the way that list was left.
     */
    @Override
    public boolean isPageForDescriptor(Object pageDescriptor) {
        // This has a side effect: a match copies state from the other descriptor. Drawer index,
        // item category and dest id are not copied.
        if (pageDescriptor instanceof ListDescriptor && ((ListDescriptor) pageDescriptor).getType() == mType) {
            ListDescriptor from = (ListDescriptor) pageDescriptor;
            mAscending = from.mAscending;
            mSearchText = from.mSearchText;
            mScopeText = from.mScopeText;
            mLastSelectedLibsynId = from.mLastSelectedLibsynId;
            mIsRestoring = from.mIsRestoring;
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field by field. Edit mode and the listener
        // are not written.
        dest.writeInt(mType);
        dest.writeLong(mDestId);
        dest.writeLong(mLastSelectedLibsynId);
        // Booleans are written as 1 or 0 ints.
        dest.writeInt(mIsRestoring ? 1 : 0);
        dest.writeString(mSearchText);
        dest.writeString(mScopeText);
        dest.writeInt(mAscending ? 1 : 0);
        dest.writeInt(mDrawerSelectedIdx);
        dest.writeLong(mItemCategoryId);
    }

    private ListDescriptor(Parcel in) {
        // Reads in exactly the order writeToParcel wrote.
        mType = in.readInt();
        mDestId = in.readLong();
        mLastSelectedLibsynId = in.readLong();
        mIsRestoring = in.readInt() != 0;
        mSearchText = in.readString();
        mScopeText = in.readString();
        mAscending = in.readInt() != 0;
        mDrawerSelectedIdx = in.readInt();
        mItemCategoryId = in.readLong();
    }

    public static final Parcelable.Creator<ListDescriptor> CREATOR = new Parcelable.Creator<ListDescriptor>() {
        @Override
        public ListDescriptor createFromParcel(Parcel in) {
            return new ListDescriptor(in);
        }

        @Override
        public ListDescriptor[] newArray(int size) {
            return new ListDescriptor[size];
        }
    };
}
