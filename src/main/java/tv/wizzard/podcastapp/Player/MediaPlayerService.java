/*
 * Runs a single MediaPlayer inside an Android service that plays one PlaybackItem at a time,
 * either streamed by URI or read from a local file, and reports progress in whole seconds to bound
 * clients through MediaBinder. play() first tears down any earlier player through stop(), then
 * builds a new one with wake and Wi-Fi locks, audio focus and a headphone-unplug receiver, and
 * prepares it asynchronously; onPrepared() seeks to the item's start position and starts playback.
 * State moves from STOPPED to PREPARING to PLAYING, and a seek drops it back to PREPARING until
 * the seek completes. Notification buttons, audio focus changes, the sleep timer, completion and
 * errors all feed into the same stop() and play() paths.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Service that owns the player and acts as its prepared, error and audio-focus listener, so
 * callbacks from the player and from the AudioManager land directly on its methods.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "MediaPlayerService";

    // Actions
    public static final String ACTION_TOGGLE = "tv.wizzard.podcastapp.TOGGLE";
    /**
     * stop() hands ACTION_PLAY to the notification helper and play() hands it ACTION_STOP, so the
     * action offered is the opposite of the current state.
     */
    public static final String ACTION_PLAY  = "tv.wizzard.podcastapp.PLAY";
    public static final String ACTION_STOP = "tv.wizzard.podcastapp.STOP";
    public static final String ACTION_NEXT = "tv.wizzard.podcastap.NEXT";
    public static final String ACTION_PREV = "tv.wizzard.podcastap.PREV";

    // Player states
    public static final int STOPPED = 0;
    /**
     * Also the state while a seek is pending; the seek-complete listener moves it back to PLAYING.
     */
    public static final int PREPARING = 1;
    public static final int PLAYING = 2;

    // Track Player states
    private int mState = STOPPED;

    // Track active binding activities
    private static int bindCount = 0;

    // Track if we were playing when our audio focus was lost (so we can resume if we regain it)
    private boolean mPlayingWhenFocusLost;

    // Track if we started ourselves via startService(), or if it was a service binding that started us
    private boolean mStartedSelf;

    // Track what custom start position to use if doing onPrepared()
    private int mStartPositionOverride;

    /**
     * One binder instance, returned to every client that binds, so each client reaches this same
     * service object.
     */
    private final IBinder mBinder = new MediaBinder();

    // The media player
    private MediaPlayer mPlayer;

    // Media locks
    private WifiManager.WifiLock mWifiLock;

    // Our Broadcast Receiver
    private BroadcastReceiver mAudioNoisyReceiver = null;

    // Our surface view
    private SurfaceView mSurfaceView = null;

    // Our item who's media we're playing
    private PlaybackItem mPlaybackItem;

    // Our Notification Helper
    private PlayerNotificationHelper mNotificationHelper;

    // Sleep timer
    private PeriodicHandler mSleepTimer;
    /**
     * Cached copy of the "LibsynSleepSetting" preference: 0 is off, 1 to 6 are fixed durations,
     * and 7 means stop at the end of the current track.
     */
    private int mSleepSetting;
    /**
     * Seconds until the sleep timer stops playback; it is only meaningful while mSleepTimer is
     * non-null.
     */
    private int mSleepTimeLeft;

    /*****************************************************************************************************
     * PUBLIC API
     ****************************************************************************************************/

    public int getState() {
        return mState;
    }

    /**
     * Lets a screen showing one item ask about it without caring what else is loaded: any item
     * other than the current one reads as STOPPED.
     */
    public int getStateForPlaybackItem(PlaybackItem item) {
        if (mPlaybackItem != null && mPlaybackItem.equals(item)) {
            return getState();
        } else {
            return STOPPED;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user swipes the app's task away, the notification is removed, but playback
        // itself is left running.
        super.onTaskRemoved(rootIntent);
        if (mNotificationHelper != null) {
            mNotificationHelper.removeNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Intent is " + intent);
        if (intent != null) {
            String action = intent.getAction();
            // Any non-empty action, including the ACTION_ constants above, is passed to the
            // notification helper; the intent sent by startSelf() has no action and is ignored
            // here.
            if (!Utils.empty(action) && mNotificationHelper != null) {
                mNotificationHelper.handleAction(action);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public PlaybackItem getPlaybackItem() {
        return mPlaybackItem;
    }

    public int getProgress() {
        // Positions are converted from milliseconds to whole seconds by integer division, so
        // 90,500 ms reads as 90.
        return (mPlayer != null ? mPlayer.getCurrentPosition()/1000 : 0);
    }

    public int getDuration() {
        return (mPlayer != null ? mPlayer.getDuration()/1000 : 0);
    }

    /**
     * Only acts while PLAYING, so a call made when stopped, preparing, or during another pending
     * seek is ignored. The state switches to PREPARING until onSeekComplete sets PLAYING again; 42
     * seconds becomes a seek to 42,000 ms.
     */
    public void seekTo(int seconds) {
        if (isPlaying()) {
            mState = PREPARING;
            mPlayer.seekTo(seconds * 1000);
        }
    }

    public boolean getRepeatOn() {
        return Utils.readBooleanPreference("LibsynPlaybackRepeat");
    }

    public void setRepeat(boolean onOff) {
        Utils.saveBooleanPreference(onOff, "LibsynPlaybackRepeat");
    }

    /**
     * Moves to the neighbouring item in the order given by playForward and broadcasts its
     * associated id so screens can select it. With no neighbour, it seeks to the end or the start
     * instead, and that seek only happens while playing.
     */
    public void doPlaythrough(boolean playForward, boolean onlyPlaythroughAudio) {
        if (mPlaybackItem != null) {
            PlaybackItem newPlaybackItem = mPlaybackItem.getNextPlaybackItem(playForward, onlyPlaythroughAudio);
            if (newPlaybackItem != null) {
                play(newPlaybackItem);
                sendPlaythroughBroadcast(newPlaybackItem.getAssociatedItemId());
            } else {
                // No new item?  Just seek fwd/back
                if (playForward) {
                    seekTo(getDuration());
                } else {
                    seekTo(0);
                }
            }
        }
    }

    public int getSleepSetting() {
        return Utils.readIntPreference("LibsynSleepSetting");
    }

    public int getSleepSecondsRemaining() {
        // Returns -1 whenever no timer is running, which lets callers tell "off" from "0 seconds
        // left".
        return (mSleepTimer == null) ? -1 : mSleepTimeLeft;
    }

    public void setSleepSetting(int setting) {
        // Compares against the cached mSleepSetting rather than the preference, so choosing the
        // setting that is already active neither saves it again nor restarts the countdown.
        if (mSleepSetting != setting) {
            mSleepSetting = setting;
            Utils.saveIntPreference(setting, "LibsynSleepSetting");

            // Set the seconds left
            switch (setting) {
                case 0: // Off
                    stopSleepTimer();
                    return;
                case 1: // 5 min
                    mSleepTimeLeft = 300;
                    break;
                case 2: // 10 min
                    mSleepTimeLeft = 600;
                    break;
                case 3: // 15 min
                    mSleepTimeLeft = 900;
                    break;
                case 4: // 30 min
                    mSleepTimeLeft = 1800;
                    break;
                case 5: // 45 min
                    mSleepTimeLeft = 2700;
                    break;
                case 6: // 1 hr
                    mSleepTimeLeft = 3600;
                    break;
                // End of track sets no countdown here; the timer callback fills mSleepTimeLeft
                // from the remaining track length on each tick.
                case 7: // End of track
                    break;
                default: // Anything else, goto off
                    stopSleepTimer();
                    break;
            }

            // And (re)start the timer
            if (mSleepTimer != null) {
                stopSleepTimer();
            }
            // Ticks once a second. For a fixed setting it counts down, for example 600 ticks for
            // setting 2. For end of track it copies duration minus progress, ignoring non-positive
            // values; with a 1,800 second track at 1,750 seconds that gives 50.
            mSleepTimer = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    if (mSleepSetting == 7) { // End of track
                        int secsLeft = (getDuration() - getProgress());
                        if (secsLeft > 0) {
                            mSleepTimeLeft = secsLeft;
                        }
                    } else if (mSleepTimeLeft > 0) { // Normal
                        --mSleepTimeLeft;
                    }

                    // All done sleeping
                    if (mSleepTimeLeft <= 0 && getSleepSetting() != 0) {
                        stop();
                        setSleepSetting(0);
                    }
                }
            });
            mSleepTimer.startUpdates(1000);
        }
    }

    /**
     * Nulling the field is what makes getSleepSecondsRemaining() report -1 afterwards.
     */
    private void stopSleepTimer() {
        if (mSleepTimer != null) {
            mSleepTimer.stopUpdates();
            mSleepTimer = null;
        }
    }

    // Public class to manage its binding
    public class MediaBinder extends Binder  {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    // For clearing external surface view
    public void clearSurfaceView(SurfaceView view) {
        // Only clears when the caller's view is the one in use, so a screen releasing an old view
        // cannot detach a newer one that another screen set.
        if (mSurfaceView == view) {
            setSurfaceView(null);
        }
    }

    // Our private surface view accessor for video playback
    public void setSurfaceView(SurfaceView view) {
        // A "disconnected" surface will be invalid, so ignore it in that case
        if (view != null && view.getHolder() != null && view.getHolder().getSurface() != null && !view.getHolder().getSurface().isValid()) {
            // An invalid surface is treated like no surface at all, which detaches the display
            // below.
            view = null;
        }

        // Now apply it
        mSurfaceView = view;
        // Without a player the view is only stored; play() passes it back into this method once
        // the new player exists.
        if (mPlayer != null) {
            if (mSurfaceView == null) {
                mPlayer.setDisplay(null);
            } else if (isPlaying() || isPreparing()) {
                // Have video - set the hidden surface!
                mPlayer.setDisplay(mSurfaceView.getHolder());
                setVideoSize();
            }
        }
    }

    /**
     * Fits the video inside the parent view while keeping its aspect ratio. For example, a
     * 1920x1080 video (1.78) in a 1080x1920 parent (0.56) is wider than the screen, so it gets
     * width 1080 and height 607. A taller video instead takes the full height and a proportional
     * width.
     */
    private void setVideoSize() {
        if (mSurfaceView != null && mPlayer != null) {
            View parentView = (View) mSurfaceView.getParent();
            if (parentView != null) {
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();
                float videoProportion = (float) videoWidth / videoHeight;

                int screenWidth = parentView.getWidth();
                int screenHeight = parentView.getHeight();
                float screenProportion = (float) screenWidth / screenHeight;
                ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

                int oldHeight = lp.height;
                int oldWidth = lp.width;

                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * screenHeight);
                    lp.height = screenHeight;
                }
                // Layout params are only reapplied when the size actually changed, avoiding a
                // needless relayout on every call.
                if (oldHeight != lp.height || oldWidth != lp.width) {
                    mSurfaceView.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The count is static, so it is shared across every instance of the service.
        bindCount++;

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The guard keeps the count from going below zero.
        if (bindCount > 0) {
            bindCount--;
        }

        // Cleanup
        if (bindCount == 0 && !isPlaying()) {
            // With no client bound and nothing playing, the saved file class is reset so later
            // screens do not show stale now-playing state.
            Utils.saveStringPreference("none", "nowPlayingFileClass");
        }

        // Returning true makes the system call onRebind() for later binds instead of onBind(),
        // which is why onRebind() forwards to onBind() to keep the count in step.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        onBind(intent);
    }

    /**
     * Releases the player, the Wi-Fi lock and the noisy receiver and tells the item it stopped. It
     * does not give up audio focus; that happens in onDestroy(). Each call is fine even when
     * nothing is playing, because every step checks for null.
     */
    public void stop() {
        if (mNotificationHelper != null) {
            mNotificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_PLAY, mPlaybackItem);
        }

        mState = STOPPED;

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        clearPlayerLocks();

        unregisterAudioNoisy();

        if (mPlaybackItem != null) {
            mPlaybackItem.playbackStopped();
        }

        // 15 minutes after stopping, self-destruct if still not playing
        if (mStartedSelf) {
            // The Handler binds to the calling thread's looper. Each stop() posts its own check,
            // and each check tests again that the service is still idle before stopping it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStartedSelf && !isPlaying()) {
                        mStartedSelf = false;
                        if (mNotificationHelper != null) {
                            mNotificationHelper.removeNotification();
                        }
                        stopSelf();
                    }
                }
            }, 15 * 60 * 1000);
        }
    }

    public boolean isPlaying(PlaybackItem item) {
        return (isPlaying() && mPlaybackItem.equals(item));
    }

    public boolean isPreparing(PlaybackItem item) {
        return (isPreparing() && mPlaybackItem.equals(item));
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public boolean isPreparing() {
        return mState == PREPARING;
    }

    public void play(PlaybackItem item) {
        play(item, -1);
    }

    /**
     * startPositionOverride is passed to the item's getStartPos() once the player is prepared; -1
     * is what the one-argument play() passes.
     */
    public void play(final PlaybackItem item, int startPositionOverride) {
        // If we're offline, don't try playing online items (show a warning instead)
        if (!Utils.isNetworkAvailable(this) && item != null && !item.isLocalFile()) {
            Bundle data = new Bundle();
            data.putString("title", "Offline");
            data.putString("message", "Unable to play.  Device is Offline");
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);
            return;
        }

        // Saved before stop(), which does not touch it, and consumed by onPrepared().
        mStartPositionOverride = startPositionOverride;
        // Releases any previous player and its locks before a new one replaces it.
        stop();

        mPlaybackItem = item;
        try {
            mPlayer = new MediaPlayer();
            setPlayerLocks();
            requestAudioFocus();
            registerAudioNoisy();

            // Mark as preparing, so the surface view below is attached to the new player
            mState = PREPARING;

            // Reattach the surface view for video
            if (mSurfaceView != null) {
                try {
                    // The current view is passed back through setSurfaceView() so the validity
                    // check and the PREPARING state decide whether the new player gets a display.
                    setSurfaceView(mSurfaceView);
                } catch (Exception e) {
                }
            }

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);

            Uri dataUri = mPlaybackItem.getUri();
            if (mPlaybackItem.isLocalFile()) {
                File localFile = new File(dataUri.getPath());
                // The player reads through the file descriptor, so the stream can be closed once
                // setDataSource() has returned.
                FileInputStream fis = new FileInputStream(localFile);
                try {
                    mPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            } else {
                mPlayer.setDataSource(this, dataUri);
            }

            // Preparation finishes asynchronously and ends in onPrepared(), or in onError() if it
            // fails.
            mPlayer.prepareAsync();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion first stops the player, then picks one follow-up in priority
                    // order: an end-of-track sleep only clears the sleep setting, repeat restarts
                    // the same item from 0, and continuous playback advances in the preferred
                    // direction, video included.
                    stop();

                    // End of track?
                    if (getSleepSetting() == 7) {
                        setSleepSetting(0);

                    // Repeating?
                    } else if (getRepeatOn()) {
                        play(mPlaybackItem, 0);

                    // Playthrough?
                    } else if (Utils.readBooleanPreference("libsynContinuousPlayback")) {
                        doPlaythrough(Utils.readBooleanPreference("libsynPlayTopToBottom"), false);
                    }
                }
            });

            // When we seek within the media, reset our state to PLAYING if necessary
            mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mState = PLAYING;
                }
            });

            // So that we don't get killed and our remote control continues to work keep us always running
            startSelf();

            // Update Notification
            mNotificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_STOP, mPlaybackItem);
            // The notification is shown only for audio items; for video it is removed.
            if (mNotificationHelper != null) {
                if (mPlaybackItem != null && mPlaybackItem.isAudio()) {
                    mNotificationHelper.showNotification();
                } else {
                    mNotificationHelper.removeNotification();
                }
            }

        } catch (Exception e) {
            // Any failure while setting up the player goes through the normal error path, which
            // stops playback and reports "[ERR0 0]".
            onError(null, 0, 0);
        }
    }

    /*****************************************************************************************************
     * Overrides
     ****************************************************************************************************/

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state must be PLAYING before seekTo() below, because seekTo() ignores calls in any
        // other state.
        mState = PLAYING;

        // Send the now playing message early
        sendNowPlayingBroadcast();

        // Set the position
        int pos = mPlaybackItem.getStartPos(mStartPositionOverride);
        mStartPositionOverride = -1;
        if (pos > 0) {
            seekTo(pos);
        }

        // Now play!
        player.start();
        // The item is told playback started only after start(), which is also when setVideoSize()
        // can read the video dimensions.
        mPlaybackItem.playbackStarted(this);

        // And set the video size accordingly (IF PLAYING!)
        setVideoSize();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup how we show ourselves
        initNotificationHelper();

        // Get our sleep setting in memory for faster access
        mSleepSetting = getSleepSetting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released, the notification removed and audio focus given up when the
        // service is destroyed, so nothing stays behind.
        stop();

        if (mNotificationHelper != null) {
            mNotificationHelper.removeNotification();
        }

        stopSleepTimer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call the
        // completion listener.
        stop();

        Bundle data = new Bundle();
        data.putString("title", "Playback Error");
        String name = "Unknown";
        if (mPlaybackItem != null) {
            name = mPlaybackItem.getText();
        }
        // The item's text is quoted in the message together with the player's what and extra
        // codes, for example "[ERR1 -1004]".
        data.putString("message", "Error playing \"" + name + "\" [ERR" + what + " " + extra + "]");
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);

        return true;
    }

    /*****************************************************************************************************
     * INTERNALS
     ****************************************************************************************************/

    private void initNotificationHelper() {
        // The helper is built only once; its callbacks forward the notification's buttons to this
        // service.
        if (mNotificationHelper == null) {
            mNotificationHelper = PlayerNotificationHelperFactory.getNotificationHelper(this, new PlayerNotificationHelper.PlayerNotificationCallbacks() {
                @Override
                public void stop() {
                    MediaPlayerService.this.stop();
                }

                @Override
                public void play() {
                    // The notification's play button toggles: it stops when playing and otherwise
                    // restarts the current item.
                    if (MediaPlayerService.this.isPlaying()) {
                        MediaPlayerService.this.stop();
                    } else {
                        MediaPlayerService.this.play(mPlaybackItem);
                    }
                }

                @Override
                public void skipToNext() {
                    // Skip buttons only move between audio items, unlike the automatic playthrough
                    // on completion, which passes false.
                    MediaPlayerService.this.doPlaythrough(true, true);
                }

                @Override
                public void skipToPrevious() {
                    MediaPlayerService.this.doPlaythrough(false, true);
                }
            });
        }
    }

    /**
     * Must run after mPlayer and mPlaybackItem are set in play(). The player holds the partial
     * wake lock itself, and the Wi-Fi lock is only taken for streamed items.
     */
    private void setPlayerLocks() {
        // Set our service to keep running while media is playing even if screen is locked!
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Keep wifi on while streaming
        if (!mPlaybackItem.isLocalFile()) {
            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
            mWifiLock.acquire();
        }
    }

    private void clearPlayerLocks() {
        // Released in stop(), so each new play() starts without a lock left over from the previous
        // item.
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    /**
     * The intent carries no action, so onStartCommand() passes nothing to the notification helper.
     */
    private void startSelf() {
        Intent i = new Intent(this, MediaPlayerService.class);
        startService(i);
        mStartedSelf = true;
    }

    /**
     * Focus is requested on every play(); outcomes arrive later through onAudioFocusChange().
     */
    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // See @ onAudioFocusChange() for what you will receive if 'result' = AUDIOFOCUS_REQUEST_GRANTED
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Resuming goes through play(), so the item restarts with a new player from the start
            // position the item reports for -1, not from the exact position where focus was lost.
            case AudioManager.AUDIOFOCUS_GAIN:
                // We were playing when we lost focus, so resume now that we're getting focus back
                if (mPlayingWhenFocusLost) {
                    if (!Utils.empty(mPlaybackItem)) {
                        play(mPlaybackItem);
                        // Can't seek here- takes a few seconds for MediaPlayer to be ready
                    }
                    mPlayingWhenFocusLost = false;
                }

                Log.i(TAG, "Audio focus gained");
                break;
            // Every loss type stops playback, including short and duck-able losses; the flag
            // records whether to resume on regain.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Record if we were playing so we know to pick up where it left off if and when we get focus back
                if (!Utils.empty(mPlayer) && mPlayer.isPlaying()) {
                    mPlayingWhenFocusLost = true;
                } else {
                    mPlayingWhenFocusLost = false;
                }

                // Stop the player
                stop();

                Log.i(TAG, "Audio focus lost");
                break;
            default:
                break;
        }

    }

    // Stop playback when audio is about to become noisy (e.g. headphones unplugged)
    private void registerAudioNoisy() {
        // The null check keeps the receiver from being registered twice; unregisterAudioNoisy()
        // nulls it so the next play() registers it again.
        if (mAudioNoisyReceiver == null) {
            mAudioNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        stop();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mAudioNoisyReceiver, filter);
        }
    }

    private void unregisterAudioNoisy() {
        if (mAudioNoisyReceiver != null) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiver = null;
        }
    }

    /**
     * Ids of 0 or below are not broadcast.
     */
    private void sendPlaythroughBroadcast(long playthroughItemId) {
        if (playthroughItemId > 0) {
            // Now send out a notification to the associated item id to select playthough item and peg it to that item
            Bundle data = new Bundle();
            data.putLong("playthroughItemId", playthroughItemId);
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.PLAYTHROUGH", data);
        }
    }

    private void sendNowPlayingBroadcast() {
        Bundle data = new Bundle();
        // Only items whose type is 1 report as audio or video; every other item, or no item, is
        // saved and broadcast as "none".
        if (mPlaybackItem != null && mPlaybackItem.getType() == 1) {
            if (mPlaybackItem.isAudio()) {
                Utils.saveStringPreference("audio", "nowPlayingFileClass");
                data.putString("fileClass", "audio");
            } else {
                Utils.saveStringPreference("video", "nowPlayingFileClass");
                data.putString("fileClass", "video");
            }
        } else {
            Utils.saveStringPreference("none", "nowPlayingFileClass");
            data.putString("fileClass", "none");
        }
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.NOW_PLAYING", data);
    }

}
