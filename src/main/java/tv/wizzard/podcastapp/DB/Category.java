package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * A catalog category. The cat id is the backend's category id and also the row id; the time
 * stamp is when the backend last listed it.
 */
public class Category extends BaseDBElem {

    private long mCatId;
    private String mName;
    /**
     * Stored in the show_count column, which defaults to 0.
     */
    private int mCount;
    private String mImageUrl;
    /**
     * queryUnupdatedCategories() selects categories whose stamp is older than a cutoff.
     */
    private Date mTimeStamp;

    public Category(long catId) {
        this.mCatId = catId;
    }

    @Override
    public long getLibsynId() {
        return mCatId;
    }

    /**
     * Categories are listed by name, so there is no order to store.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
    }

    public long getCatId() {
        return mCatId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }
}
