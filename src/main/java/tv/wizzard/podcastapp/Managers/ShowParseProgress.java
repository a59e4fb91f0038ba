/*
 * Carries the progress of one show update (dest id, refresh type, cutoff date, start time, page
 * number, episode count and flags for which media kinds the show has) so it can be handed between
 * Android components. It implements Parcelable, so the state travels as a flat parcel:
 * writeToParcel flattens every field and readFromParcel rebuilds them in the same order. Two dates
 * are stored as epoch milliseconds, using -1 in place of null.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ShowParseProgress implements Parcelable {

    private long mDestId;
    private int mRefreshType;
    /**
     * Null until a caller sets it; null survives a parcel round trip because it is written as -1
     * and read back as null.
     */
    private Date mPreviousCutoffDate = null;
    private Date mUpdateStartTime;
    private boolean mProcessDeleted;
    private int mPageNumber;

    private boolean mShowHasAudio = false;
    private boolean mShowHasBonus = false;
    private boolean mShowHasPremium = false;
    private boolean mShowHasVideo = false;
    private boolean mShowHasPdf = false;
    private boolean mShowHasText = false;
    private int mEpisodeCount;

    /**
     * Sets only the id and refresh type. The six media flags start false, the episode count and
     * page number start at 0, and both dates start null until the setters are called.
     */
    public ShowParseProgress(long destId, int refreshType) {
        this.mDestId = destId;
        this.mRefreshType = refreshType;
    }

    /**
     * Used by CREATOR to rebuild an instance that writeToParcel flattened; every field comes from
     * the parcel, not from the defaults.
     */
    public ShowParseProgress(Parcel in) {
        readFromParcel(in);
    }

    public long getDestId() {
        return mDestId;
    }

    public int getRefreshType() {
        return mRefreshType;
    }

    public Date getPreviousCutoffDate() {
        return mPreviousCutoffDate;
    }

    public void setPreviousCutoffDate(Date previousCutoffDate) {
        this.mPreviousCutoffDate = previousCutoffDate;
    }

    public boolean showHasAudio() {
        return mShowHasAudio;
    }

    public void setShowHasAudio(boolean showHasAudio) {
        this.mShowHasAudio = showHasAudio;
    }

    public boolean showHasBonus() {
        return mShowHasBonus;
    }

    public void setShowHasBonus(boolean showHasBonus) {
        this.mShowHasBonus = showHasBonus;
    }

    public boolean showHasPremium() {
        return mShowHasPremium;
    }

    public void setShowHasPremium(boolean showHasPremium) {
        this.mShowHasPremium = showHasPremium;
    }

    public boolean showHasVideo() {
        return mShowHasVideo;
    }

    public void setShowHasVideo(boolean showHasVideo) {
        this.mShowHasVideo = showHasVideo;
    }

    public boolean showHasPdf() {
        return mShowHasPdf;
    }

    public void setShowHasPdf(boolean showHasPdf) {
        this.mShowHasPdf = showHasPdf;
    }

    public boolean showHasText() {
        return mShowHasText;
    }

    public void setShowHasText(boolean showHasText) {
        this.mShowHasText = showHasText;
    }

    public int getEpisodeCount() {
        return mEpisodeCount;
    }

    public void setEpisodeCount(int episodeCount) {
        this.mEpisodeCount = episodeCount;
    }

    public Date getUpdateStartTime() {
        return mUpdateStartTime;
    }

    public void setUpdateStartTime(Date updateStartTime) {
        this.mUpdateStartTime = updateStartTime;
    }

    public boolean processingDeleted() {
        return mProcessDeleted;
    }

    public void setProcessingDeleted(boolean processingDeleted) {
        this.mProcessDeleted = processingDeleted;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.mPageNumber = pageNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format and must match readFromParcel field for field. Dates go
     * out as getTime() milliseconds with -1 standing for null, and booleans go out as 1 or 0, so a
     * show with audio and text only writes 1,0,0,0,0,1 for the six flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDestId);
        dest.writeInt(mRefreshType);
        dest.writeLong(mPreviousCutoffDate != null ? mPreviousCutoffDate.getTime() : -1);
        dest.writeInt(mShowHasAudio ? 1 : 0);
        dest.writeInt(mShowHasBonus ? 1 : 0);
        dest.writeInt(mShowHasPremium ? 1 : 0);
        dest.writeInt(mShowHasVideo ? 1 : 0);
        dest.writeInt(mShowHasPdf ? 1 : 0);
        dest.writeInt(mShowHasText ? 1 : 0);
        dest.writeInt(mEpisodeCount);
        dest.writeLong(mUpdateStartTime != null ? mUpdateStartTime.getTime() : -1);
        dest.writeInt(mProcessDeleted ? 1 : 0);
        dest.writeInt(mPageNumber);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; reordering or adding a field on one side
     * only shifts every later value. Any nonzero int reads back as true.
     */
    private void readFromParcel(Parcel in) {
        mDestId = in.readLong();
        mRefreshType = in.readInt();
        // tmpValue is reused for both dates: first the cutoff date, then the update start time.
        long tmpValue = in.readLong();
        mPreviousCutoffDate = tmpValue==-1 ? null: new Date(tmpValue);
        mShowHasAudio = in.readInt() != 0;
        mShowHasBonus = in.readInt() != 0;
        mShowHasPremium = in.readInt() != 0;
        mShowHasVideo = in.readInt() != 0;
        mShowHasPdf = in.readInt() != 0;
        mShowHasText = in.readInt() != 0;
        mEpisodeCount = in.readInt();
        tmpValue = in.readLong();
        mUpdateStartTime = tmpValue==-1 ? null: new Date(tmpValue);
        mProcessDeleted = in.readInt() != 0;
        mPageNumber = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class; newArray just
     * allocates an empty typed array of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ShowParseProgress createFromParcel(Parcel in) {
            return new ShowParseProgress(in);
        }

        @Override
        public ShowParseProgress[] newArray(int size) {
            return new ShowParseProgress[size];
        }
    };
}
