/*
 * Holds one episode's stored fields and works out from them where its media lives and how it is
 * fetched. ItemDatabase fills an Item from a row and writes it back. The methods here pick the
 * local download file, check whether a stored download still exists, and build the playback
 * address. Playback prefers the local file and otherwise uses the remote url, adding a login token
 * for lockable episodes. Lock state is read from the show through ShowManager once and cached
 * until setLockable clears it, while setDisplayOrder writes playlist order straight through the
 * database helper.
 */
package tv.wizzard.podcastapp.DB;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * One episode. The item id is the backend's id and also the row id. Durations and the last played
 * position are in seconds; the downloaded path is "" while the episode is not downloaded.
 */
public class Item extends BaseDBElem {

    private long mItemId;
    /**
     * The show this episode belongs to; it is used to look up the show's authorization and the
     * login token for that show.
     */
    private long mDestId;
    private String mTitle;
    private String mBody;
    private String mBodyDirty;
    private String mReleased;
    private Date mTimeStamp;
    private Date mSortDate;
    private Date mStarSortDate;
    private Date mUpdateTimestamp;
    private String mBgImage;
    private String mThumb;
    private String mPermalink;
    private String mUrl;
    private String mFileClass;
    /**
     * Duration of the main media in seconds; ItemDatabase sums it to give a playlist's total.
     */
    private int mDuration;
    private int mFileSize;
    private String mLowUrl;
    private String mLowFileClass;
    private int mLowDuration;
    private int mLowFileSize;
    private String mWallpaper;
    private String mPdf;
    private String mBonus;
    private String mBonusFileClass;
    private String mBonusWallpaperTitle;
    private String mBonusPdfTitle;
    private String mBonusTitle;
    private long mItemCategoryId;
    private boolean mLockable;
    private boolean mIsNew;
    private boolean mStar;
    private String mDownloaded;
    private boolean mAutoDownload;
    private int mLastPlayed;
    private boolean mPlayed;
    private boolean mPlaying;

    // Worked out on first use from the show's authorization
    private Boolean mLocked;

    /**
     * Body, file class and downloaded path start as empty strings, so before any setter runs the
     * episode reads as not downloaded and as having no media class.
     */
    public Item(long itemId) {
        this.mItemId = itemId;
        this.mBody = "";
        this.mFileClass = "";
        this.mDownloaded = "";
    }

    @Override
    public long getLibsynId() {
        return mItemId;
    }

    /**
     * Only playlists (list types from 1000 up) keep their own episode order; it is stored in the
     * playlist's order rows. Other lists are sorted by date, so there is nothing to store.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor ld) {
        // Example: a list type of 1007 belongs to playlist 7, and this episode's order row there
        // is set to displayOrder; a null descriptor or a type below the offset writes nothing.
        if (ld != null && ld.getType() >= LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET) {
            long playlistId = ld.getType() - LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET;
            PodcastAppDatabaseHelper.get().setOrderForEpisode(playlistId, mItemId, displayOrder);
        }
    }

    /**
     * A premium (lockable) episode stays locked until the user is authorized for its show.
     */
    public boolean locked() {
        // Computed at most once per object, so a later change to the show's authorization is not
        // seen until setLockable resets the cache or a fresh Item is read.
        if (mLocked == null) {
            boolean locked = false;
            if (mLockable) {
                Show show = ShowManager.get().getShow(mDestId);
                // A lockable episode whose show ShowManager does not know counts as locked.
                locked = (show == null || !show.isAuthorized());
            }
            mLocked = locked;
        }
        return mLocked;
    }

    /**
     * Where the main media of this episode is downloaded to: the app's external files folder,
     * named after the item id with the extension of the media url, e.g. "12345.mp3".
     */
    public File getDownloadFile() {
        // Without a url, the name is just the id, e.g. "12345"; a last path segment "ep.mp3" gives
        // "12345.mp3".
        String name = String.valueOf(mItemId);
        if (!Utils.empty(mUrl)) {
            String lastSegment = Uri.parse(mUrl).getLastPathSegment();
            // Requiring the dot past index 0 skips segments like ".mp3" that are all extension,
            // and taking the last dot keeps only the final extension, so "show.ep.mp3" gives
            // ".mp3".
            if (lastSegment != null && lastSegment.lastIndexOf('.') > 0) {
                name = name + lastSegment.substring(lastSegment.lastIndexOf('.'));
            }
        }
        // getExternalFilesDir(null) is the app's own folder on external storage, so downloads
        // there are removed along with the app.
        return new File(LibsynApp.getContext().getExternalFilesDir(null), name);
    }

    /**
     * Keeps the downloaded path only while its file exists. Otherwise a copy of the media under
     * the download folder, or under the legacy folder named after the app id on the external
     * storage (where builds before schema 13 kept downloads), becomes the download.
     */
    public void checkAlreadyDownloaded(String appId) {
        // A stored path that still points to an existing file is kept, even if it lies outside
        // both folders checked below.
        if (!Utils.empty(mDownloaded) && new File(mDownloaded).exists()) {
            return;
        }
        File file = getDownloadFile();
        // Built even when appId is empty, but consulted only when appId is not empty.
        File legacyFile = new File(Environment.getExternalStorageDirectory() + "/" + appId, file.getName());
        // The current download folder is checked before the legacy one, so a file present in both
        // resolves to the current folder.
        if (file.exists()) {
            mDownloaded = file.getPath();
        } else if (!Utils.empty(appId) && legacyFile.exists()) {
            mDownloaded = legacyFile.getPath();
        } else {
            // Clearing the path when neither file exists makes the episode read as not downloaded,
            // so getPlaybackUri falls back to the remote url.
            mDownloaded = "";
        }
    }

    /**
     * The media url with the premium token added for lockable episodes when the user has one.
     */
    public String getAuthUrl() {
        return authUrl(mUrl);
    }

    private String authUrl(String url) {
        // The token is added only for lockable episodes with a url; any other url, null included,
        // is returned unchanged.
        if (mLockable && !Utils.empty(url)) {
            String token = LoginFragment.getLoginToken(mDestId);
            if (!Utils.empty(token)) {
                // Rebuilding through Uri appends the token as an encoded auth_token query
                // parameter alongside any parameters the url already has.
                return Uri.parse(url).buildUpon().appendQueryParameter("auth_token", token).build().toString();
            }
        }
        return url;
    }

    public Uri getDownloadUri() {
        // getDownloaded never returns null, so an episode without a download gets a file Uri built
        // from an empty path.
        return Uri.fromFile(new File(getDownloaded()));
    }

    /**
     * The downloaded file when there is one, else the (authorized) remote url.
     */
    public Uri getPlaybackUri() {
        // A non-empty stored path is used as it stands; checkAlreadyDownloaded is what keeps that
        // path pointing at an existing file.
        if (!Utils.empty(mDownloaded)) {
            return getDownloadUri();
        }
        return Uri.parse(getAuthUrl());
    }

    public Uri getBonusPlaybackUri() {
        // The bonus media gets the same token rule as the main url.
        return Uri.parse(authUrl(mBonus));
    }

    public long getItemId() {
        return mItemId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        this.mDestId = destId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getBody() {
        // A null stored body reads as "", so callers can search or display it without a null
        // check.
        return mBody != null ? mBody : "";
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getBodyDirty() {
        return mBodyDirty;
    }

    public void setBodyDirty(String bodyDirty) {
        this.mBodyDirty = bodyDirty;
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

    public Date getSortDate() {
        return mSortDate;
    }

    public void setSortDate(Date sortDate) {
        this.mSortDate = sortDate;
    }

    public Date getStarSortDate() {
        return mStarSortDate;
    }

    public void setStarSortDate(Date starSortDate) {
        this.mStarSortDate = starSortDate;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        this.mUpdateTimestamp = updateTimestamp;
    }

    public String getBgImage() {
        return mBgImage;
    }

    public void setBgImage(String bgImage) {
        this.mBgImage = bgImage;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String permalink) {
        this.mPermalink = permalink;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * "audio", "video", "pdf", or anything else (usually "") for text episodes; never null.
     */
    public String getFileClass() {
        return mFileClass != null ? mFileClass : "";
    }

    public void setFileClass(String fileClass) {
        this.mFileClass = fileClass;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int fileSize) {
        this.mFileSize = fileSize;
    }

    public String getLowUrl() {
        return mLowUrl;
    }

    public void setLowUrl(String lowUrl) {
        this.mLowUrl = lowUrl;
    }

    public String getLowFileClass() {
        return mLowFileClass;
    }

    public void setLowFileClass(String lowFileClass) {
        this.mLowFileClass = lowFileClass;
    }

    public int getLowDuration() {
        return mLowDuration;
    }

    public void setLowDuration(int lowDuration) {
        this.mLowDuration = lowDuration;
    }

    public int getLowFileSize() {
        return mLowFileSize;
    }

    public void setLowFileSize(int lowFileSize) {
        this.mLowFileSize = lowFileSize;
    }

    public String getWallpaper() {
        return mWallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.mWallpaper = wallpaper;
    }

    public String getPdf() {
        return mPdf;
    }

    public void setPdf(String pdf) {
        this.mPdf = pdf;
    }

    public String getBonus() {
        return mBonus;
    }

    public void setBonus(String bonus) {
        this.mBonus = bonus;
    }

    public String getBonusFileClass() {
        return mBonusFileClass;
    }

    public void setBonusFileClass(String bonusFileClass) {
        this.mBonusFileClass = bonusFileClass;
    }

    public String getBonusWallpaperTitle() {
        return mBonusWallpaperTitle;
    }

    public void setBonusWallpaperTitle(String bonusWallpaperTitle) {
        this.mBonusWallpaperTitle = bonusWallpaperTitle;
    }

    public String getBonusPdfTitle() {
        return mBonusPdfTitle;
    }

    public void setBonusPdfTitle(String bonusPdfTitle) {
        this.mBonusPdfTitle = bonusPdfTitle;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String bonusTitle) {
        this.mBonusTitle = bonusTitle;
    }

    public long getItemCategoryId() {
        return mItemCategoryId;
    }

    public void setItemCategoryId(long itemCategoryId) {
        this.mItemCategoryId = itemCategoryId;
    }

    public boolean isLockable() {
        return mLockable;
    }

    public void setLockable(boolean lockable) {
        this.mLockable = lockable;
        // Clearing the cached lock state makes the next locked() call recompute it against the new
        // flag.
        this.mLocked = null;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        this.mIsNew = isNew;
    }

    public boolean isStar() {
        return mStar;
    }

    public void setStar(boolean star) {
        this.mStar = star;
    }

    /**
     * The local path of the downloaded media, "" when not downloaded; never null.
     */
    public String getDownloaded() {
        return mDownloaded != null ? mDownloaded : "";
    }

    public void setDownloaded(String downloaded) {
        // May store null; getDownloaded maps it back to "".
        this.mDownloaded = downloaded;
    }

    public boolean isAutoDownload() {
        return mAutoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.mAutoDownload = autoDownload;
    }

    public int getLastPlayed() {
        return mLastPlayed;
    }

    public void setLastPlayed(int lastPlayed) {
        // Playback position in seconds; ItemDatabase.updateProgressForItem writes the same column
        // without rewriting the rest of the row.
        this.mLastPlayed = lastPlayed;
    }

    public boolean isPlayed() {
        return mPlayed;
    }

    public void setIsPlayed(boolean played) {
        this.mPlayed = played;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setIsPlaying(boolean playing) {
        this.mPlaying = playing;
    }
}
