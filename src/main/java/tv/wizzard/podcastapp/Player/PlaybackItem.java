package tv.wizzard.podcastapp.Player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * What MediaPlayerService plays: an episode (type 1, associated with its item) or a bonus
 * (type 2; associated item id 0 for the show's own bonus). While an episode plays its position is
 * saved every second, and it is remembered as the last played item for RestoreViewManager.
 */
public class PlaybackItem {
    private static final int TYPE_EPISODE = 1;
    private static final int SAVE_INTERVAL_MS = 1000;
    // A stored position this close to the end counts as finished, so playback starts over
    private static final int FINISHED_MARGIN_SECS = 5;

    private final int mType;
    private Uri mUri;
    private final long mAssociatedItemId;
    private final boolean mIsAudio;
    private final String mShowTitle;
    private final String mText;
    private final String mThumbUrl;
    private final ListDescriptor mListDescriptor;

    private MediaPlayerService mService;
    private PeriodicHandler mPositionSaver;
    private boolean mStarted;
    /**
     * -1 means nothing saved yet, so the first tick always writes.
     */
    private int mSavedPosition = -1;

    public PlaybackItem(int type, Uri uri, long associatedItemId, boolean isAudio, String showTitle,
                        String text, String thumbUrl, ListDescriptor listDescriptor) {
        mType = type;
        mUri = uri;
        mAssociatedItemId = associatedItemId;
        mIsAudio = isAudio;
        mShowTitle = showTitle;
        mText = text;
        mThumbUrl = thumbUrl;
        mListDescriptor = listDescriptor;
    }

    public int getType() {
        return mType;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public long getAssociatedItemId() {
        return mAssociatedItemId;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    public String getShowTitle() {
        return mShowTitle;
    }

    public String getText() {
        return mText;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public ListDescriptor getListDescriptor() {
        return mListDescriptor;
    }

    /**
     * A file Uri (or a bare path) is played from local storage.
     */
    public boolean isLocalFile() {
        // A bare path has no scheme.
        return mUri != null && (mUri.getScheme() == null || mUri.getScheme().equals("file"));
    }

    private boolean isEpisode() {
        // A type 1 item with id 0 is not treated as an episode: no stored position, no saving, no
        // next item.
        return mType == TYPE_EPISODE && mAssociatedItemId > 0;
    }

    /**
     * Start position in seconds: the override when it is 0 or more, else the episode's stored
     * position. A position at the end of the episode starts it over.
     */
    public int getStartPos(int startPositionOverride) {
        int pos = startPositionOverride;
        if (isEpisode()) {
            Item item = ItemManager.get().getItem(mAssociatedItemId);
            if (item != null) {
                // Only a negative override falls back to the stored position.
                if (pos < 0) {
                    pos = item.getLastPlayed();
                }
                // The override is checked too. With duration 600, position 597 is at least 595 and
                // gives 0. An unknown duration (0) skips the check.
                if (item.getDuration() > 0 && pos >= item.getDuration() - FINISHED_MARGIN_SECS) {
                    pos = 0;
                }
            }
        }
        // Clamps a negative override to 0 when there is no episode or item to fall back to.
        return Math.max(pos, 0);
    }

    /**
     * The neighbouring playable episode of the same list (the next row down when forward), or
     * null. Locked episodes and, with audioOnly, videos are skipped.
     */
    public PlaybackItem getNextPlaybackItem(boolean forward, boolean audioOnly) {
        if (!isEpisode() || mListDescriptor == null) {
            return null;
        }
        PlaybackItem next = null;
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryNextItems(mListDescriptor, mAssociatedItemId, forward);
        cursor.moveToPosition(-1);
        // Takes the first playable row in the cursor's order.
        while (next == null && cursor.moveToNext()) {
            Item item = cursor.getItem();
            if (item == null || item.locked()) {
                continue;
            }
            boolean audio = item.getFileClass().equals("audio");
            // File classes other than "audio" and "video" are skipped.
            if (audio || (!audioOnly && item.getFileClass().equals("video"))) {
                Show show = ShowManager.get().getShow(item.getDestId());
                // Falls back to this item's show title when the show is not found.
                String showTitle = (show != null) ? show.getTitle() : mShowTitle;
                next = new PlaybackItem(TYPE_EPISODE, item.getPlaybackUri(), item.getItemId(), audio, showTitle,
                        item.getTitle(), item.getThumb(), mListDescriptor);
            }
        }
        cursor.close();
        return next;
    }

    /**
     * Called by the service once the media plays: remembers the episode and its list as last
     * played, marks it playing and starts saving its position.
     */
    public void playbackStarted(Context context) {
        // The flag keeps repeated calls from rewriting the preferences and starting a second
        // position saver.
        if (!isEpisode() || mStarted) {
            return;
        }
        mStarted = true;
        // Position saving needs the service. From any other context the episode is still marked
        // playing, but its position is not saved.
        mService = (context instanceof MediaPlayerService) ? (MediaPlayerService) context : null;

        // The list is stored as JSON, or as an empty string when there is none.
        String json = (mListDescriptor != null) ? new GsonBuilder().create().toJson(mListDescriptor) : "";
        Utils.saveStringPreference(json, "LibsynLastPlayedDescriptor");
        Utils.saveLongPreference(mAssociatedItemId, "LibsynLastPlayedItemId");

        setPlaying(true);

        if (mService != null) {
            mPositionSaver = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    savePosition();
                }
            });
            mPositionSaver.startUpdates(SAVE_INTERVAL_MS);
        }
    }

    /**
     * Called by the service when playback stops (its player is already released).
     */
    public void playbackStopped() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mPositionSaver != null) {
            mPositionSaver.stopUpdates();
            mPositionSaver = null;
        }
        mService = null;
        // Reset so the next start writes its first position even when it equals the last one.
        mSavedPosition = -1;
        setPlaying(false);
    }

    private void savePosition() {
        // Only while playing: during a seek the player reports the old position
        if (mService != null && mService.isPlaying()) {
            int position = mService.getProgress();
            // Skips the database write when the position has not changed since the last tick.
            if (position != mSavedPosition) {
                mSavedPosition = position;
                ItemManager.get().updateProgressField(mAssociatedItemId, position);
            }
        }
    }

    private void setPlaying(boolean playing) {
        Item item = ItemManager.get().getItem(mAssociatedItemId);
        if (item != null) {
            item.setIsPlaying(playing);
            ItemManager.get().updateItem(item);
        }
        // The broadcast is sent even when no item is found.
        Bundle extras = new Bundle();
        extras.putLong("itemId", mAssociatedItemId);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", extras);
    }

    /**
     * Equal when they play the same thing: same type and item, or for a show bonus (no item) the
     * same media. Screens build their own instances and compare them with the service's.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaybackItem)) {
            return false;
        }
        PlaybackItem other = (PlaybackItem) o;
        if (mType != other.mType || mAssociatedItemId != other.mAssociatedItemId) {
            return false;
        }
        // For episodes the Uri is ignored, so an item's streamed and downloaded forms are equal.
        // Only without an item (id 0) is the media compared.
        return mAssociatedItemId != 0 || (mUri == null ? other.mUri == null : mUri.equals(other.mUri));
    }

    @Override
    public int hashCode() {
        // Must agree with equals: the Uri is mixed in only for id 0, the one case where equals
        // compares it.
        int hash = 31 * mType + (int) (mAssociatedItemId ^ (mAssociatedItemId >>> 32));
        if (mAssociatedItemId == 0 && mUri != null) {
            hash = 31 * hash + mUri.hashCode();
        }
        return hash;
    }
}
