/*
 * Caches the last result: deliverResult stores each result it gets, onStartLoading hands the
 * stored one back or starts a background query of ApplicationManager, and onReset cancels any load
 * and drops the stored result so the next start queries again.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.Managers.ApplicationManager;

/**
 * Loads the app record in the background; the result is null until the catalog has been fetched
 * once.
 */
public class ApplicationLoader extends AsyncTaskLoader<Application> {

    private Application mApplication;

    public ApplicationLoader(Context context) {
        super(context);
    }

    @Override
    public Application loadInBackground() {
        return ApplicationManager.get().getApplication();
    }

    @Override
    protected void onStartLoading() {
        if (mApplication != null) {
            deliverResult(mApplication);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Application data) {
        // A result is stored even while the loader is stopped, so it is handed out on the next
        // start. A stored null counts as no result, so each start queries again.
        mApplication = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mApplication = null;
    }
}
