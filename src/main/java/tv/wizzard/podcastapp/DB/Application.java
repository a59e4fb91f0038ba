/*
 * Holds the app-wide contact record plus a background image URL and a categories flag. getLibsynId
 * always returns 0, and display ordering is ignored, because this record has no list position.
 */
package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class Application extends BaseContactElem {

    private String bgUrl;
    private boolean mEnableCategories;

    /**
     * An id of -1 marks a record not yet stored; updateApplication later replaces it with the real
     * row id.
     */
    public Application() {
        this.mId = -1;
    }

    public Application(long rowId) {
        this.mId = rowId;
    }

    @Override
    public long getLibsynId() {
        return 0;
    }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    public String getBgUrl() {
        return this.bgUrl;
    }

    public boolean getEnableCategories() {
        return mEnableCategories;
    }

    public void setEnableCategories(boolean enableCategories) {
        this.mEnableCategories = enableCategories;
    }

}
