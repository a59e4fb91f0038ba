package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;

/**
 * A playlist: the episodes its rules pick (starred only, downloaded only, one show or, with dest
 * id 0, every show in My Shows), in an order kept in playlist_order. An id of -1 means the row is
 * not stored yet.
 */
public class Playlist extends BaseDBElem {

    private long mId;
    private String mName;
    private Date mTimeStamp;
    private boolean mIncludeStarredOnly;
    private boolean mIncludeDownloadedOnly;
    private long mDestId;
    private int mDisplayOrder;
    private boolean mHidden;

    public Playlist() {
        this.mId = -1;
    }

    /**
     * For a playlist that is already stored, built with its row id.
     */
    public Playlist(long id) {
        this.mId = id;
    }

    @Override
    public long getLibsynId() {
        // A playlist's libsyn id is its own row id, so lookups by libsyn id find playlists by row
        // id. It is -1 while unstored.
        return mId;
    }

    /**
     * Moves the playlist in the list of playlists and stores the new position.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
        // The field is set before the update so the stored row carries the new position.
        setDisplayOrder(displayOrder);
        PodcastAppDatabaseHelper.get().updatePlaylist(this);
    }

    /**
     * The list of this playlist's episodes: type 1000 + playlist id, limited to the playlist's
     * show. Its id must be stored first.
     */
    public ListDescriptor determineListDescriptor() {
        // The int cast keeps only the low 32 bits of the id. Example: id 7 with dest id 0 gives
        // type TYPE_PLAYLIST_DETAIL_OFFSET + 7, over every show in My Shows.
        return new ListDescriptor(LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET + (int) mId, mDestId);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public boolean isIncludeStarredOnly() {
        return mIncludeStarredOnly;
    }

    public void setIncludeStarredOnly(boolean includeStarredOnly) {
        this.mIncludeStarredOnly = includeStarredOnly;
    }

    public boolean isIncludeDownloadedOnly() {
        return mIncludeDownloadedOnly;
    }

    public void setIncludeDownloadedOnly(boolean includeDownloadedOnly) {
        this.mIncludeDownloadedOnly = includeDownloadedOnly;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        this.mDestId = destId;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * Sets the position without storing it.
     */
    public void setDisplayOrder(int displayOrder) {
        this.mDisplayOrder = displayOrder;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        this.mHidden = hidden;
    }
}
