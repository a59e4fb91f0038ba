package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * An episode category, known only by its name. An id of 0 means the row is not stored yet.
 */
public class ItemCategory extends BaseDBElem {

    private long mId;
    private String mName;

    /**
     * Pass 0 for a new category; updateItemCategory then inserts it and sets the row id it got.
     */
    public ItemCategory(long id) {
        this.mId = id;
    }

    @Override
    public long getLibsynId() {
        return mId;
    }

    /**
     * Categories are listed by name, so there is no order to store.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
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
}
