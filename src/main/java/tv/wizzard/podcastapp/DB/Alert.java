package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * A push notification of a show. The alert id is the backend's notification id and also the row
 * id; an item id of -1 means the alert links to no episode.
 */
public class Alert extends BaseDBElem {

    private long mAlertId;
    private long mDestId;
    private long mItemId;
    private String mTitle;
    private String mUrl;
    private String mReleased;
    private Date mTimeStamp;
    private Date mUpdateTimestamp;

    public Alert(long alertId) {
        this.mAlertId = alertId;
        // -1 matches the item_id column default, so a stored alert without an episode reads back
        // the same.
        this.mItemId = -1;
    }

    @Override
    public long getLibsynId() {
        return mAlertId;
    }

    /**
     * Alerts are always listed newest first, so there is no order to store.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
    }

    /**
     * Same value as getLibsynId(): the backend id and the row id.
     */
    public long getId() {
        return mAlertId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        this.mDestId = destId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        this.mItemId = itemId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        this.mReleased = released;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        this.mUpdateTimestamp = updateTimestamp;
    }
}
