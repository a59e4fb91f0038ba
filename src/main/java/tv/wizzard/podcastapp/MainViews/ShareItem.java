package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;

/**
 * One row of the share page: shares the show or app through one channel's share manager.
 */
public abstract class ShareItem {
    protected String mTitle;
    protected BaseContactElem mElem;
    private LibsynShareManager mShareManager;

    public ShareItem(String title, BaseContactElem elem) {
        mTitle = title;
        mElem = elem;
    }

    /** The row's title, as a list shows it. */
    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * A new, configured share manager for this channel.
     */
    protected abstract LibsynShareManager createShareManager();

    public void share(Activity activity) {
        // Any earlier share is ended first, so each item holds at most one live manager and a
        // second tap replaces the first.
        activityStopping();
        mShareManager = createShareManager();
        mShareManager.setContactElem(mElem);
        mShareManager.sendIntent(activity, mTitle);
    }

    /**
     * The screen went away: ends a share still in progress (its wait spinner).
     */
    public void activityStopping() {
        if (mShareManager != null) {
            mShareManager.activityStopping();
            // Cleared so a later call is a no-op.
            mShareManager = null;
        }
    }
}
