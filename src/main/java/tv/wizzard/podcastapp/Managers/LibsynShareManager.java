/*
 * Shares an episode or a contact element through steps driven from sendIntent. It checks that an
 * installed app can take the share intent, picks one URL (the item's permalink, else the contact's
 * website), optionally shortens it through BitlyShorten, and then starts the subclass's share on
 * the UI thread. mWebUrl, set by shortenedUrl, carries the link to the message builders, and mAct,
 * set in sendIntent, is used by the later callbacks. A non-cancelable progress dialog covers the
 * hand-off and closes after five seconds or on activityStopping.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.BitlyShorten;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class LibsynShareManager implements BitlyShorten.BitlyCallback {
    private static final String TAG = "LibsynShareManager";

    private BaseContactElem mContactElem;
    private Item mItem;
    private Activity mAct;
    private String mWebUrl;
    private boolean mUseHtml = true;
    private boolean mUseBitly = false;
    private ProgressDialog mProgress;
    private BitlyShorten mBitly;



    public void setItem(Item item) {
        mItem = item;
    }

    public void setContactElem(BaseContactElem elem) {
        mContactElem = elem;
    }

    public void setUseHtml(boolean useHtml) {
        mUseHtml = useHtml;
    }

    public void setUseBitly(boolean useBitly) {
        mUseBitly = useBitly;
    }

    /**
     * The action string only fills the error text. Without a contact element the method returns
     * after the check and nothing is shared.
     */
    public void sendIntent(Activity act, String action) {
        // check to see if it can be serviced by installed apps
        Intent shareIntent = getShareIntent();
        if (shareIntent != null) {
            PackageManager manager = act.getPackageManager();
            // With no resolving activity, a system-message broadcast tells the user and the method
            // returns before mAct is set.
            if (shareIntent.resolveActivity(manager) == null) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "Unable to open");
                bundle.putString("message", "No app found to handle " + action);
                new LibsynBroadcast(LibsynApp.getContext())
                        .sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                return;
            }
        }

        mAct = act;
        if (mContactElem != null) {
            bitlyFetch();
        }
    }

    abstract Intent getShareIntent();
    abstract void startActivity(Activity act);


    protected String generateSubject() {
        String subject = "Share";
        if (mContactElem != null && !Utils.empty(mContactElem.getTitle())) {
            subject = mContactElem.getTitle();
        }
        return subject;
    }

    /**
     * For a url u this yields an anchor whose href and visible text are both u.
     */
    private String makeLink(String url) {
        return "<a href=\"" + url + "\">" + url + "</a>";
    }

    private void bitlyFetch() {
        ArrayList<String> urlArray = new ArrayList<>();
        // Only one URL is collected. When neither is set the list stays empty and null is later
        // stored, so hasLink is false.
        if (mItem != null && !Utils.empty(mItem.getPermalink())) {
            urlArray.add(mItem.getPermalink());
        } else if (!Utils.empty(mContactElem.getWebsite())) {
            urlArray.add(mContactElem.getWebsite());
        }

        if (mUseBitly) {
            mBitly = new BitlyShorten();
            // call this method and bitlyDone below gets called in its background thread
            mBitly.fetchShortenedUrl(urlArray, this);
        } else {
            // Without shortening, the first URL is used as is and the completion callback runs at
            // once on the calling thread.
            shortenedUrl(urlArray.isEmpty() ? null : urlArray.get(0));
            bitlyDone();
        }
    }

    public void shortenedUrl(String url) {
        Log.i(TAG, "Shortened URL is " + url);
        mWebUrl = url;
    }

    public void bitlyDone() {
        // bitly fetch returns in a background thread
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                startActivity(mAct); // triggers the intent

                // make a spinner if the activity takes a while to startup
                mProgress = new ProgressDialog(mAct);
                mProgress.setTitle("Working");
                mProgress.setMessage("Please Wait...");
                mProgress.setCancelable(false);
                mProgress.show();
                // Created inside the UI-thread runnable, so the delayed dismissal also runs on the
                // main thread, 5000 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityStopping();
                    }
                }, 5000);

            }
        });
    }

    public void activityStopping() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    protected String generateMessage() {
        String msg = generateSimpleMessage();
        boolean addHashTag = false;

        // sendIntent builds the intent for its app check before it checks the contact element.
        if (mContactElem != null && !Utils.empty(mContactElem.getTwitter())) {
            msg += " " + mContactElem.getTwitter();
            addHashTag = true;
        }
        if (hasLink()) {
            String url = mUseHtml ? makeLink(mWebUrl) : mWebUrl;
            msg += " via web: " + url;
            addHashTag = true;
        }
        // Seven is the length of " #pdcst", so the tag is added only if the result stays under 100
        // characters: a 92-character message grows to 99, while a 93-character one is left as is.
        // HTML markup counts toward the length.
        if (addHashTag && (msg.length() + 7) < 100) {
            msg += " #pdcst";
        }
        return msg;
    }

    protected boolean hasLink() {
        return !Utils.empty(mWebUrl);
    }

    /**
     * Prefers the item title over the contact title; with neither, the text is just "Check out ".
     */
    protected String generateSimpleMessage() {
        String msg = "Check out ";
        if (mItem != null) {
            msg += mItem.getTitle();
        } else if (mContactElem != null) {
            msg += mContactElem.getTitle();
        }
        return msg;
    }

    protected String generateLink() {
        return mWebUrl;
    }

    /**
     * && binds tighter than ||, so this is true when the item has a thumbnail or the contact has a
     * url, the same order generateImage uses.
     */
    protected boolean hasImage() {
        return mItem != null && !Utils.empty(mItem.getThumb())
                || (!Utils.empty(mContactElem.getUrl()));
    }

    protected String generateImage() {
        if (mItem != null && !Utils.empty(mItem.getThumb()))
            return mItem.getThumb();
        if (!Utils.empty(mContactElem.getUrl()))
            return mContactElem.getUrl();
        return "";
    }

}
