/*
 * Caches the last show it loaded for the dest id given at construction: a start hands the stored
 * show back or queries ShowManager in the background, and a reset cancels any load and forgets the
 * show.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/**
 * Loads one show by dest id in the background; the result is null while the show is not stored.
 */
public class ShowLoader extends AsyncTaskLoader<Show> {

    private long mDestId;
    private Show mShow;

    public ShowLoader(Context context, long destId) {
        super(context);
        mDestId = destId;
    }

    @Override
    public Show loadInBackground() {
        return ShowManager.get().getShow(mDestId);
    }

    @Override
    protected void onStartLoading() {
        // A null result is never cached, so each start queries again until the show exists; the
        // dest id never changes, so a different show needs a new loader.
        if (mShow != null) {
            deliverResult(mShow);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Show data) {
        mShow = data;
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
        mShow = null;
    }
}
