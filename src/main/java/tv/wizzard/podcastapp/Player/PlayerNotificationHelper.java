/*
 * Keeps one notification in step with the player. updatePlaybackNotification records the action
 * the play/pause button offers and the current item, and it reposts only once showNotification has
 * made the notification visible. The recorded action also decides foreground mode: while playing,
 * a post calls startForeground. While stopped, a post calls stopForeground(false) and then notify,
 * so the notification stays up but can be dismissed. removeNotification leaves the foreground and
 * cancels the notification, and nothing is posted until an item has been given.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.R;

/**
 * The player's media notification: title and show of the playing item with previous, play/pause,
 * next and stop buttons. The buttons start MediaPlayerService with its ACTION_* intents, which
 * come back through handleAction() and go to the callbacks. While playing, the service runs in
 * the foreground with it.
 */
public class PlayerNotificationHelper {
    private static final String TAG = "PlayerNotificationHelper";
    // AlertNotificationHelper uses id 1
    private static final int NOTIFICATION_ID = 2;

    /**
     * Receives the button presses that handleAction decodes from the service's intents.
     */
    public interface PlayerNotificationCallbacks {
        void stop();
        void play();
        void skipToNext();
        void skipToPrevious();
    }

    /**
     * When this is a Service, posting and removal also switch its foreground state; any other
     * context gets only a plain notification.
     */
    private final Context mContext;
    private final PlayerNotificationCallbacks mCallbacks;
    // The action the play/pause button stands for: ACTION_STOP while playing, ACTION_PLAY when not
    private String mAction = MediaPlayerService.ACTION_PLAY;
    /**
     * Holds the last non-null item given, so updates that pass null keep its title and show.
     */
    private PlaybackItem mPlaybackItem;
    /**
     * True between showNotification and removeNotification. Updates made while it is false are
     * stored but not posted.
     */
    private boolean mShowing;

    public PlayerNotificationHelper(Context context, PlayerNotificationCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public void handleAction(String action) {
        Log.d(TAG, "handleAction " + action);
        // The play/pause button always sends ACTION_TOGGLE and depends on play() toggling, so no
        // playing-state check is made here.
        if (action.equals(MediaPlayerService.ACTION_TOGGLE)) {
            mCallbacks.play();
        } else if (action.equals(MediaPlayerService.ACTION_PLAY)) {
            // play() toggles, so only call it when not playing
            if (!isPlaying()) {
                mCallbacks.play();
            }
        } else if (action.equals(MediaPlayerService.ACTION_STOP)) {
            // Stopping also removes the notification and takes a Service out of the foreground,
            // independent of what the callback does.
            mCallbacks.stop();
            removeNotification();
        } else if (action.equals(MediaPlayerService.ACTION_NEXT)) {
            mCallbacks.skipToNext();
        } else if (action.equals(MediaPlayerService.ACTION_PREV)) {
            mCallbacks.skipToPrevious();
        }
    }

    /**
     * action is what the play/pause button now offers (ACTION_STOP while playing, ACTION_PLAY
     * when stopped); a null item keeps the previous one.
     */
    public void updatePlaybackNotification(String action, PlaybackItem item) {
        // Only equality with ACTION_STOP matters; any other string, null included, counts as not
        // playing.
        mAction = action;
        if (item != null) {
            mPlaybackItem = item;
        }
        if (mShowing) {
            post();
        }
    }

    public void showNotification() {
        mShowing = true;
        post();
    }

    public void removeNotification() {
        mShowing = false;
        if (mContext instanceof Service) {
            ((Service) mContext).stopForeground(true);
        }
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private boolean isPlaying() {
        // The playing state is inferred from the recorded button action, not queried from the
        // player.
        return MediaPlayerService.ACTION_STOP.equals(mAction);
    }

    private void post() {
        // Without an item there is no text to show, so nothing is posted and a Service isn't put
        // into the foreground.
        if (mPlaybackItem == null) {
            return;
        }
        Notification notification = buildNotification();
        if (mContext instanceof Service) {
            // startForeground both posts the notification and keeps the service in the foreground,
            // so the plain notify below is skipped.
            if (isPlaying()) {
                ((Service) mContext).startForeground(NOTIFICATION_ID, notification);
                return;
            }
            // Stopped: keep the notification but let the service leave the foreground
            ((Service) mContext).stopForeground(false);
        }
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        boolean playing = isPlaying();
        // SINGLE_TOP lets a tap reuse a MainActivity already at the top of the task instead of
        // stacking a new one.
        Intent openIntent = new Intent(mContext, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification is ongoing only while playing, so it can be swiped away once stopped.
        // The actions are added in the order previous, play/pause, next, stop, and the
        // compact-view indices below depend on that order.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mPlaybackItem.getText())
                .setContentText(mPlaybackItem.getShowTitle())
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous,
                        mContext.getString(R.string.player_notification_prev), serviceIntent(MediaPlayerService.ACTION_PREV))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        mContext.getString(playing ? R.string.player_notification_pause : R.string.player_notification_play),
                        serviceIntent(MediaPlayerService.ACTION_TOGGLE))
                .addAction(android.R.drawable.ic_media_next,
                        mContext.getString(R.string.player_notification_next), serviceIntent(MediaPlayerService.ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        mContext.getString(R.string.player_notification_stop), serviceIntent(MediaPlayerService.ACTION_STOP));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Indices 0, 1 and 2 show previous, play/pause and next in the compact view; stop
            // appears only in the expanded view.
            builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(mContext, MediaPlayerService.class);
        intent.setAction(action);
        // All four intents share request code 0 but differ in action, and the action is part of
        // PendingIntent matching, so each button gets its own PendingIntent.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
