package tv.wizzard.podcastapp.Utils;

import android.util.Log;

import java.util.ArrayList;

import tv.wizzard.podcastapp.Network.MobileBackend;

/**
 * Shortens links through the backend's link shortener (see MobileBackend) on a background thread.
 */
public class BitlyShorten {
    private static final String TAG = "BitlyShorten";

    public interface BitlyCallback {
        void shortenedUrl(String url);
        void bitlyDone();
    }

    /**
     * Calls shortenedUrl once per URL, in order (the long URL itself when it can't be shortened),
     * then bitlyDone, all on the background thread.
     */
    public void fetchShortenedUrl(final ArrayList<String> urls, final BitlyCallback callback) {
        // Copied before the thread starts, so later changes to the caller's list don't affect this
        // run.
        final ArrayList<String> toShorten = new ArrayList<String>(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One backend is reused for every URL.
                MobileBackend backend = new MobileBackend();
                for (String url : toShorten) {
                    String result = url;
                    if (backend.fetchShortUrl(url) && !Utils.empty(backend.getStringForKey("short_url")))
                        result = backend.getStringForKey("short_url");
                    else
                        Log.e(TAG, "Could not shorten " + url);
                    // Called on failure too, so the caller gets exactly one result per URL, off
                    // the main thread.
                    callback.shortenedUrl(result);
                }
                // Still called when the list is empty.
                callback.bitlyDone();
            }
        }, "BitlyShorten").start();
    }
}
