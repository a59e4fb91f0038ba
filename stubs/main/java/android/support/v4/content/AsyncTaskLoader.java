// Stand-in for support-v4's AsyncTaskLoader: loads on a background executor and delivers on the main looper.
package android.support.v4.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private static final String TAG = "AsyncTaskLoader";
    private static final Executor sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncTaskLoader");
            t.setDaemon(true);
            return t;
        }
    });

    private LoadTask mTask;

    private class LoadTask implements Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        volatile boolean mCancelled;

        @Override
        public void run() {
            D data = null;
            if (!mCancelled) {
                try {
                    data = onLoadInBackground();
                } catch (final RuntimeException e) {
                    if (!mCancelled) {
                        // As with AsyncTask, a failing load crashes the app, on the main thread.
                        Log.e(TAG, "loadInBackground failed", e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                throw new RuntimeException("An error occurred while executing loadInBackground()", e);
                            }
                        });
                        return;
                    }
                }
            }
            final D result = data;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnLoadComplete(LoadTask.this, result);
                }
            });
        }
    }

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // Unlike support-v4, which holds a new load until a cancelled one finishes, this starts
        // the new task at once. The cancelled task only gets a flag, so two loadInBackground calls
        // can run at the same time.
        cancelLoad();
        mTask = new LoadTask();
        sExecutor.execute(mTask);
    }

    @Override
    protected boolean onCancelLoad() {
        if (mTask == null) {
            return false;
        }
        mTask.mCancelled = true;
        mTask = null;
        cancelLoadInBackground();
        return true;
    }

    private void dispatchOnLoadComplete(LoadTask task, D data) {
        if (mTask != task || task.mCancelled) {
            // A cancelled or superseded load.
            onCanceled(data);
            if (mTask == null) {
                rollbackContentChanged();
                deliverCancellation();
            }
        } else if (isAbandoned()) {
            mTask = null;
            onCanceled(data);
        } else {
            mTask = null;
            commitContentChanged();
            deliverResult(data);
        }
    }

    public abstract D loadInBackground();

    protected D onLoadInBackground() {
        return loadInBackground();
    }

    public void cancelLoadInBackground() {
    }

    public void onCanceled(D data) {
    }
}
