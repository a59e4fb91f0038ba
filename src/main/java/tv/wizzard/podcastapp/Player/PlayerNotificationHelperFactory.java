package tv.wizzard.podcastapp.Player;

import android.content.Context;

/**
 * Builds the media notification helper for the player service.
 */
public class PlayerNotificationHelperFactory {

    /**
     * Builds a new helper on every call; nothing is cached here.
     */
    public static PlayerNotificationHelper getNotificationHelper(Context context,
            PlayerNotificationHelper.PlayerNotificationCallbacks callbacks) {
        return new PlayerNotificationHelper(context, callbacks);
    }
}
