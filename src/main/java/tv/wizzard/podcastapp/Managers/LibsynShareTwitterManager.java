package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares by opening a Twitter web intent (tweet composer) with the message as its text.
 */
public class LibsynShareTwitterManager extends LibsynShareManager {
    /**
     * The message is sent as the "text" query parameter. appendQueryParameter encodes it.
     */
    private static final String TWEET_URL = "https://twitter.com/intent/tweet";

    @Override
    Intent getShareIntent() {
        // Built on every call, so the intent started after the link is resolved carries it.
        Uri uri = Uri.parse(TWEET_URL).buildUpon()
                .appendQueryParameter("text", generateMessage())
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    void startActivity(Activity act) {
        // Started directly rather than through a chooser, so whatever handles the link opens it.
        act.startActivity(getShareIntent());
    }
}
