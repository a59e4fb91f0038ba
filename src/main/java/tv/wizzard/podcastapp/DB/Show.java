/*
 * Holds one show's data, which ShowDatabase writes to and reads from the show table, and moves the
 * show in and out of My Shows. The install position lives both in this object and in the row.
 * installShow, uninstallShow and setDisplayOrder change the field and store it through
 * ShowManager.updateInstallPosition; only the install and uninstall paths then broadcast
 * DB_SHOW_UPDATED with the dest id. installShow also starts BackendService for the show. Contact
 * fields, title and share items come from BaseContactElem.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * One podcast (a backend destination). The dest id is its backend id; mId is the row id. An
 * install position of 0 or more means the show is in My Shows (catalog builds), -1 means it is not.
 */
public class Show extends BaseContactElem {

    /**
     * This is the key ShowDatabase uses to find the row and the value getLibsynId returns; the row
     * id in mId is separate.
     */
    private long mDestId;
    private Date mLastUpdated;
    private int mThumbnail;
    /**
     * May be null; getArchivesState hides that, but getCategoriesState returns mCategoriesState as
     * stored, null included.
     */
    private String mArchivesState;
    private String mCategoriesState;
    private String mItemsUrl;
    private String mBgUrl;
    private int mItemCount;
    private String mDescription;
    private boolean mHasAlerts;
    private String mWallpaperUrl;
    private String mWallpaperTitle;
    private String mPdfUrl;
    private String mPdfTitle;
    private String mBonusUrl;
    private String mBonusTitle;
    private String mAppId;
    private Date mCutoffDate;
    private boolean mHasAudio;
    private boolean mHasBonus;
    private boolean mHasPremium;
    private boolean mHasVideo;
    private boolean mHasPdf;
    private boolean mHasText;
    private boolean mIsAuthorized;
    private int mInstallPosition;

    /**
     * mId stays -1 until ShowDatabase.updateShow writes the row id back, and position -1 keeps a
     * new show out of My Shows.
     */
    public Show(long destId) {
        this.mId = -1;
        this.mDestId = destId;
        this.mInstallPosition = -1;
    }

    /**
     * Returns the backend dest id, not the row id.
     */
    @Override
    public long getLibsynId() {
        return mDestId;
    }

    /**
     * A show's place in My Shows is its install position, so reordering moves it there.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
        // The list descriptor is not used. The field and the row are both set, so the object
        // matches what the database now holds.
        mInstallPosition = displayOrder;
        ShowManager.get().updateInstallPosition(mDestId, displayOrder);
    }

    /**
     * Adds the show to the end of My Shows, then fetches its episodes in the background.
     */
    public void installShow(Context context) {
        // Starting at 0 gives the first installed show position 0. The loop takes one past the
        // highest position, not the count, so gaps stay: positions 0, 1 and 4 give 5.
        int position = 0;
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
        // Places the cursor before the first row so the first moveToNext lands on it.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Show show = cursor.getShow();
            if (show.getInstallPosition() >= position) {
                position = show.getInstallPosition() + 1;
            }
        }
        cursor.close();

        mInstallPosition = position;
        ShowManager.get().updateInstallPosition(mDestId, position);

        // The service gets only the dest id, in EXTRA_DESTID.
        Intent i = new Intent(context, BackendService.class);
        i.putExtra(BackendService.EXTRA_DESTID, mDestId);
        context.startService(i);

        sendShowUpdated();
    }

    /**
     * Takes the show out of My Shows. Its episodes stay stored; removing favorites and downloads
     * is left to the caller.
     */
    public void uninstallShow(Context context) {
        // -1 fails the >= 0 test in queryMyShows, so the show drops out of My Shows at once.
        mInstallPosition = -1;
        ShowManager.get().updateInstallPosition(mDestId, -1);
        sendShowUpdated();
    }

    private void sendShowUpdated() {
        Bundle intentBundle = new Bundle();
        // Receivers read the show from the destId extra.
        intentBundle.putLong("destId", mDestId);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", intentBundle);
    }

    /**
     * Extras are the show-level wallpaper, pdf and bonus audio.
     */
    public boolean hasExtras() {
        // Only the URLs count; a title without its URL does not make an extra.
        return !Utils.empty(mWallpaperUrl) || !Utils.empty(mPdfUrl) || !Utils.empty(mBonusUrl);
    }

    public boolean hasShare() {
        // True when getShareItems from BaseContactElem has at least one entry.
        return getShareItems().size() > 0;
    }

    public boolean hasContact() {
        // Any one of the five contact fields is enough.
        return !Utils.empty(getEmail()) || !Utils.empty(getFacebook()) || !Utils.empty(getPhone())
                || !Utils.empty(getTwitter()) || !Utils.empty(getWebsite());
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        this.mDestId = destId;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    public int getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.mThumbnail = thumbnail;
    }

    /**
     * Never null: a show the backend gave no state reads as "".
     */
    public String getArchivesState() {
        return mArchivesState != null ? mArchivesState : "";
    }

    public void setArchivesState(String archivesState) {
        this.mArchivesState = archivesState;
    }

    public String getCategoriesState() {
        return mCategoriesState;
    }

    public void setCategoriesState(String categoriesState) {
        this.mCategoriesState = categoriesState;
    }

    public String getItemsUrl() {
        return mItemsUrl;
    }

    public void setItemsUrl(String itemsUrl) {
        this.mItemsUrl = itemsUrl;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.mBgUrl = bgUrl;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setItemCount(int itemCount) {
        this.mItemCount = itemCount;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }

    public void setHasAlerts(boolean hasAlerts) {
        this.mHasAlerts = hasAlerts;
    }

    public String getWallpaperUrl() {
        return mWallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        this.mWallpaperUrl = wallpaperUrl;
    }

    public String getWallpaperTitle() {
        return mWallpaperTitle;
    }

    public void setWallpaperTitle(String wallpaperTitle) {
        this.mWallpaperTitle = wallpaperTitle;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.mPdfUrl = pdfUrl;
    }

    public String getPdfTitle() {
        return mPdfTitle;
    }

    public void setPdfTitle(String pdfTitle) {
        this.mPdfTitle = pdfTitle;
    }

    public String getBonusUrl() {
        return mBonusUrl;
    }

    public void setBonusUrl(String bonusUrl) {
        this.mBonusUrl = bonusUrl;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String bonusTitle) {
        this.mBonusTitle = bonusTitle;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public Date getCutoffDate() {
        return mCutoffDate;
    }

    public void setCutoffDate(Date cutoffDate) {
        this.mCutoffDate = cutoffDate;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.mHasAudio = hasAudio;
    }

    public boolean hasBonus() {
        return mHasBonus;
    }

    public void setHasBonus(boolean hasBonus) {
        this.mHasBonus = hasBonus;
    }

    public boolean hasPremium() {
        return mHasPremium;
    }

    public void setHasPremium(boolean hasPremium) {
        this.mHasPremium = hasPremium;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.mHasVideo = hasVideo;
    }

    public boolean hasPdf() {
        return mHasPdf;
    }

    public void setHasPdf(boolean hasPdf) {
        this.mHasPdf = hasPdf;
    }

    public boolean hasText() {
        return mHasText;
    }

    public void setHasText(boolean hasText) {
        this.mHasText = hasText;
    }

    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    public void setIsAuthorized(boolean isAuthorized) {
        this.mIsAuthorized = isAuthorized;
    }

    public int getInstallPosition() {
        return mInstallPosition;
    }

    /**
     * Changes only this object; setDisplayOrder, installShow and uninstallShow also store the
     * value.
     */
    public void setInstallPosition(int installPosition) {
        this.mInstallPosition = installPosition;
    }
}
