package tv.wizzard.podcastapp.DB;

/**
 * A download in progress. The downloads id is the id the system download manager gave it and
 * also the row id; the content type tells which file of the episode is being fetched.
 */
public class Downloads {

    private long mDownloadsId;
    private long mItemId;
    private int mContentType;

    /**
     * The item id and content type stay 0, the same as the column defaults, until their setters
     * are called.
     */
    public Downloads(long downloadsId) {
        this.mDownloadsId = downloadsId;
    }

    public long getDownloadsId() {
        return mDownloadsId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        this.mItemId = itemId;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int contentType) {
        this.mContentType = contentType;
    }
}
