package tv.wizzard.podcastapp.DB;

/**
 * The place of one episode in one playlist. An id of 0 or less means the row is not stored yet.
 */
public class PlaylistOrder {

    private long mId;
    private long mPlaylistId;
    private long mItemId;
    /**
     * One more than the highest order stored when determinePlaylist appended the episode;
     * setOrderForEpisode can set any value.
     */
    private int mOrder;

    public PlaylistOrder(long id) {
        this.mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long playlistId) {
        this.mPlaylistId = playlistId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        this.mItemId = itemId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }
}
