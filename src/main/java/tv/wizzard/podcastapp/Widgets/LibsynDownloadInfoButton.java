/*
 * Adds download progress to the info button by polling DownloadsManager on a Handler once a second
 * for as long as the item reports downloading. Polling is restarted when the item changes, when
 * the view is attached, and one second after a tap. It is removed on detach. Each poll stores a
 * clamped percentage and redraws only on change, and onDraw paints a bottom bar whose length
 * follows that percentage.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;

/**
 * The episode download button. While its item downloads, it draws the progress as a bar along
 * its bottom edge.
 */
public class LibsynDownloadInfoButton extends LibsynInfoButton {
    /**
     * The poll period, also used as the delay between a tap and the next look at the download.
     */
    private static final int POLL_MS = 1000;

    /**
     * Starts at 0, which draws no bar.
     */
    private int mPercentage;
    private Paint mBarPaint;
    /**
     * The Handler is bound to the thread that creates the view, so both runnables run there.
     */
    private Handler mHandler = new Handler();

    private Runnable mPollProgress = new Runnable() {
        @Override
        public void run() {
            // Without an item, or once the download stops, the chain ends by not posting itself
            // again.
            if (mItem == null || !DownloadsManager.get().isDownloading(mItem.getItemId())) {
                return;
            }
            int percentage = DownloadsManager.get().getDownloadPercentage(mItem.getItemId());
            // A negative percentage from the manager is drawn as 0.
            setDownloadPercentage(percentage < 0 ? 0 : percentage);
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * A runnable separate from mPollProgress, so a tap's delayed restart can be cancelled without
     * touching a running poll chain.
     */
    private Runnable mRestartPolling = new Runnable() {
        @Override
        public void run() {
            restartPolling();
        }
    };

    public LibsynDownloadInfoButton(Context context) {
        super(context);
        init();
    }

    public LibsynDownloadInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(getResources().getColor(R.color.accent));
        mBarPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the drawn download progress, 0..100; 0 draws no bar.
     */
    public void setDownloadPercentage(int percentage) {
        // Clamped, so 130 becomes 100 and -5 becomes 0; it redraws only when the value changes.
        percentage = Math.max(0, Math.min(100, percentage));
        if (percentage != mPercentage) {
            mPercentage = percentage;
            invalidate();
        }
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);
        restartPolling();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A tap may have queued a download: look for its progress a moment later.
        mHandler.removeCallbacks(mRestartPolling);
        mHandler.postDelayed(mRestartPolling, POLL_MS);
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartPolling();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both runnables are removed, so nothing runs against a detached view.
        mHandler.removeCallbacks(mPollProgress);
        mHandler.removeCallbacks(mRestartPolling);
        super.onDetachedFromWindow();
    }

    private void restartPolling() {
        // Removing before posting keeps at most one poll chain; otherwise each restart would add
        // another chain on top of the running one.
        mHandler.removeCallbacks(mPollProgress);
        if (mItem != null && DownloadsManager.get().isDownloading(mItem.getItemId())) {
            mHandler.post(mPollProgress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPercentage > 0) {
            // The bar is 3 dp high.
            float barHeight = 3 * getResources().getDisplayMetrics().density;
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            // For example, with no padding, a width of 200 px and 40%, the bar runs from 0 to 80
            // px.
            float end = left + (right - left) * mPercentage / 100f;
            canvas.drawRect(left, getHeight() - barHeight, end, getHeight(), mBarPaint);
        }
    }
}
