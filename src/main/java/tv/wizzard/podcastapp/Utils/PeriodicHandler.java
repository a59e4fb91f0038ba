/*
 * Runs a callback again and again on the main looper using a Runnable that posts itself.
 * startUpdates clears any pending tick and schedules the first one an interval later. Each tick
 * calls back and then posts itself again while mRunning is still true. stopUpdates clears the flag
 * and removes the queued tick.
 */
package tv.wizzard.podcastapp.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onPeriodicUpdate() on the main thread once every interval, the first time one interval
 * after startUpdates(), until stopUpdates().
 */
public class PeriodicHandler {
    public interface PeriodicCallbacks {
        void onPeriodicUpdate();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PeriodicCallbacks mCallbacks;
    private long mInterval;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning)
                return;
            mCallbacks.onPeriodicUpdate();
            // Checked again because the callback itself may call stopUpdates; without this check
            // the tick would post itself once more.
            if (mRunning)
                mHandler.postDelayed(this, mInterval);
        }
    };

    public PeriodicHandler(PeriodicCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void startUpdates(long intervalMs) {
        // Removing the pending tick first keeps repeated starts from stacking up parallel ticks.
        mHandler.removeCallbacks(mTick);
        mInterval = intervalMs;
        mRunning = true;
        mHandler.postDelayed(mTick, mInterval);
    }

    public void stopUpdates() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
