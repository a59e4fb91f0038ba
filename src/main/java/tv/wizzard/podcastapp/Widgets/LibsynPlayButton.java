/*
 * A circular progress control drawn over an ImageButton. setMax and setProgress clamp their values
 * and redraw, and onDraw paints a grey track with an accent arc from the top, plus a thumb while
 * scrubbing is enabled. onTouchEvent starts tracking only on a down near the edge, when scrubbing
 * is on, the ring is drawn and the max is above 0. Each move then turns the touch angle into
 * progress, reported with fromUser true, and the up or cancel stops tracking. Any other touch
 * falls through to the ImageButton, which handles it as a normal click.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.R;

/**
 * A round play button with a progress ring around its image. The progress is in seconds
 * (setMax/setProgress). While scrubbing is enabled, dragging along the ring moves the progress,
 * reported like a SeekBar through OnPlayButtonChangeListener; a tap inside the ring is a click.
 */
public class LibsynPlayButton extends ImageButton {

    /**
     * onTouchDown and onTouchUp fire on every down and every up or cancel, whether or not a drag
     * follows. The other three behave like a SeekBar's callbacks.
     */
    public interface OnPlayButtonChangeListener {
        void onTouchDown(LibsynPlayButton buttonView);
        void onTouchUp(LibsynPlayButton buttonView);
        void onProgressChanged(LibsynPlayButton buttonView, int progress, boolean fromUser);
        void onStartTrackingTouch(LibsynPlayButton buttonView);
        void onStopTrackingTouch(LibsynPlayButton buttonView);
    }

    // Share of the radius, measured from the edge, in which a touch grabs the ring.
    private static final float RING_TOUCH_SHARE = 0.35f;

    /**
     * A max of 0 means the duration is unknown: no arc or thumb is drawn and scrubbing cannot
     * start.
     */
    private int mMax;
    private int mProgress;
    private boolean mScrubEnabled;
    /**
     * Only disableProgressDrawing clears this, and nothing sets it back.
     */
    private boolean mDrawProgress = true;
    /**
     * True from a down on the ring until the up or cancel, or until scrubbing is disabled.
     */
    private boolean mTracking;
    private OnPlayButtonChangeListener mListener;
    private Paint mTrackPaint;
    private Paint mProgressPaint;
    private Paint mThumbPaint;
    private float mStrokeWidth;
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private RectF mRingRect = new RectF();

    public LibsynPlayButton(Context context) {
        super(context);
        init();
    }

    public LibsynPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The ring stroke is 4 dp wide.
        mStrokeWidth = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setColor(getResources().getColor(R.color.solid_gray));
        // Copying mTrackPaint keeps the stroke style and width, so only the colour differs.
        mProgressPaint = new Paint(mTrackPaint);
        mProgressPaint.setColor(getResources().getColor(R.color.accent));
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(getResources().getColor(R.color.accent));
    }

    public void setOnPlayButtonChangeListener(OnPlayButtonChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            invalidate();
        }
    }

    public int getMaxProgress() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // Changes made in code are reported with fromUser false.
        setProgressInternal(progress, false);
    }

    /**
     * Scrubbing is on only while playing; the thumb on the ring is drawn only then.
     */
    public void setScrubEnabled(boolean enabled) {
        mScrubEnabled = enabled;
        // Disabling scrubbing during a drag ends it and still calls onStopTrackingTouch.
        if (!enabled && mTracking) {
            stopTracking();
        }
        invalidate();
    }

    /**
     * Turns the ring off for good (a seek bar shows the progress instead); the button stays a
     * plain play/pause button.
     */
    public void disableProgressDrawing() {
        mDrawProgress = false;
        invalidate();
    }

    private void setProgressInternal(int progress, boolean fromUser) {
        if (progress < 0) {
            progress = 0;
        }
        // A max of 0 means the duration is unknown; the progress is then kept as given.
        if (mMax > 0 && progress > mMax) {
            progress = mMax;
        }
        // The listener hears only real changes, so setting the same value twice notifies once.
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mDrawProgress) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by the stroke width, so the ring stays inside the view. A 100×80
        // view with an 8 px stroke gives a radius of 32.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mStrokeWidth;
        if (radius <= 0) {
            return;
        }
        mRingRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mRingRect, mTrackPaint);
        if (mMax > 0) {
            // For example, with max 600 and progress 150 the sweep is 90°, from twelve to three
            // o'clock.
            float sweep = 360f * mProgress / mMax;
            // The ring starts at the top and runs clockwise.
            canvas.drawArc(mRingRect, -90, sweep, false, mProgressPaint);
            if (mScrubEnabled) {
                // Canvas angles start at three o'clock with y pointing down, so subtracting 90
                // puts sweep 0 at the top. A sweep of 90 gives angle 0, to the right of the
                // centre.
                double angle = Math.toRadians(sweep - 90);
                canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                        mStrokeWidth * 1.5f, mThumbPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button gets only the default ImageButton handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onTouchDown(this);
                }
                if (mScrubEnabled && mDrawProgress && mMax > 0 && isOnRing(event.getX(), event.getY())) {
                    mTracking = true;
                    setPressed(true);
                    if (getParent() != null) {
                        // Keeps a scrolling parent from taking over the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mListener != null) {
                        mListener.onStartTrackingTouch(this);
                    }
                    // The progress jumps to the touched point at once, before any move.
                    trackTouch(event.getX(), event.getY());
                    return true;
                }
                // A down inside the ring falls through, so the ImageButton treats it as a click.
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    trackTouch(event.getX(), event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onTouchUp(this);
                }
                if (mTracking) {
                    stopTracking();
                    // Consuming the up after a drag keeps the drag from also firing a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void stopTracking() {
        mTracking = false;
        setPressed(false);
        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }

    private boolean isOnRing(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Uses the full half-size rather than the drawn radius. With a half-size of 50, any touch
        // at least 32.5 px from the centre grabs the ring.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.hypot(x - cx, y - cy);
        return distance >= radius * (1 - RING_TOUCH_SHARE);
    }

    private void trackTouch(float x, float y) {
        // atan2 measures from three o'clock, and adding 90 moves zero to the top. A touch straight
        // left gives 180+90=270. A touch up and to the left gives -135+90=-45, which the wrap
        // below turns into 315.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f)) + 90;
        if (angle < 0) {
            angle += 360;
        }
        // For example, with max 600 an angle of 270 gives progress 450.
        int progress = (int) Math.round(mMax * angle / 360);
        setProgressInternal(progress, true);
    }
}
