// Stand-in for TourGuide 1.0.x TourGuide: shows a dimmed overlay with a tooltip over each step's view, in sequence.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    private static final String TAG = "TourGuide";

    protected final Activity mActivity;
    protected View mHighlightedView;
    protected ToolTip mToolTip;
    protected Pointer mPointer;
    protected Overlay mOverlay;
    private Sequence mSequence;
    private int mSequenceIndex;
    private StepView mStepView;

    /**
     * Unlike the library's TourGuide, this stub has no with(), setPointer(), setOverlay() or
     * playOn(), so a step's own overlay and pointer are null unless set directly, and next() falls
     * back to the sequence defaults.
     */
    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    /** Remembers the view this step highlights; the step is shown later by a sequence. */
    public TourGuide playLater(View view) {
        mHighlightedView = view;
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        cleanUp();
        mSequence = sequence;
        mSequenceIndex = 0;
        next();
        return this;
    }

    /** True from playInSequence until the last step is dismissed or cleanUp ends it. */
    public boolean isShowing() {
        return mStepView != null;
    }

    /** Shows the next step of the sequence, or ends the guide after the last one. */
    public TourGuide next() {
        removeStepView();
        if (mSequence == null || mSequenceIndex >= mSequence.mTourGuides.size()) {
            mSequence = null;
            return this;
        }
        TourGuide step = mSequence.mTourGuides.get(mSequenceIndex++);
        mHighlightedView = step.mHighlightedView;
        mToolTip = step.mToolTip;
        mOverlay = step.mOverlay != null ? step.mOverlay : mSequence.mDefaultOverlay;
        mPointer = step.mPointer != null ? step.mPointer : mSequence.mDefaultPointer;
        showStep();
        return this;
    }

    public void cleanUp() {
        removeStepView();
        mSequence = null;
    }

    private void showStep() {
        if (mOverlay == null) {
            mOverlay = new Overlay();
        }
        mStepView = new StepView(mActivity);
        mStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSequence != null && mSequence.mContinueMethod == Sequence.ContinueMethod.Overlay) {
                    next();
                } else {
                    cleanUp();
                }
            }
        });
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(mStepView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mOverlay.mEnterAnimation != null) {
            mStepView.startAnimation(mOverlay.mEnterAnimation);
        }
        Log.d(TAG, "showing step " + (mToolTip != null ? mToolTip.mTitle : ""));
    }

    private void removeStepView() {
        final StepView view = mStepView;
        if (view == null) {
            return;
        }
        mStepView = null;
        view.setClickable(false);
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return;
        }
        Animation exit = mOverlay != null ? mOverlay.mExitAnimation : null;
        if (exit == null) {
            parent.removeView(view);
            return;
        }
        view.startAnimation(exit);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                parent.removeView(view);
            }
        }, exit.getDuration());
    }

    /** One step on screen: the overlay with its hole and pointer, and the tooltip beside the highlighted view. */
    private class StepView extends FrameLayout {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final Rect mHole = new Rect();
        private final int mMargin;
        private final Overlay mStepOverlay = mOverlay;
        private final Pointer mStepPointer = mPointer;
        private final ToolTip mStepToolTip = mToolTip;
        private LinearLayout mToolTipView;

        StepView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            mMargin = dp(12);
            if (mStepToolTip != null) {
                mToolTipView = new LinearLayout(context);
                mToolTipView.setOrientation(LinearLayout.VERTICAL);
                mToolTipView.setPadding(mMargin, mMargin, mMargin, mMargin);
                mToolTipView.setBackgroundColor(mStepToolTip.mBackgroundColor);
                addText(mStepToolTip.mTitle, 18, Typeface.BOLD);
                addText(mStepToolTip.mDescription, 14, Typeface.NORMAL);
                addView(mToolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        private void addText(String text, int sizeSp, int style) {
            if (text == null) {
                return;
            }
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setTextColor(mStepToolTip.mTextColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            view.setTypeface(null, style);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            mToolTipView.addView(view);
        }

        private void findHole() {
            mHole.setEmpty();
            if (mHighlightedView != null && mHighlightedView.isShown()) {
                int[] target = new int[2];
                int[] self = new int[2];
                mHighlightedView.getLocationInWindow(target);
                getLocationInWindow(self);
                int left = target[0] - self[0];
                int top = target[1] - self[1];
                mHole.set(left, top, left + mHighlightedView.getWidth(), top + mHighlightedView.getHeight());
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            findHole();
            if (mToolTipView == null) {
                return;
            }
            int width = mToolTipView.getMeasuredWidth();
            int height = mToolTipView.getMeasuredHeight();
            int x;
            int y;
            if (mHole.isEmpty()) {
                x = (getWidth() - width) / 2;
                y = (getHeight() - height) / 2;
            } else {
                x = mHole.centerX() - width / 2;
                int vertical = mStepToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK;
                y = vertical == Gravity.TOP ? mHole.top - height - mMargin : mHole.bottom + mMargin;
            }
            x = Math.max(0, Math.min(x, getWidth() - width));
            y = Math.max(0, Math.min(y, getHeight() - height));
            mToolTipView.layout(x, y, x + width, y + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (!mHole.isEmpty()) {
                if (mStepOverlay.mStyle == Overlay.Style.Rectangle) {
                    mPath.addRect(mHole.left, mHole.top, mHole.right, mHole.bottom, Path.Direction.CW);
                } else {
                    float radius = Math.max(mHole.width(), mHole.height()) / 2f + mMargin;
                    mPath.addCircle(mHole.exactCenterX(), mHole.exactCenterY(), radius, Path.Direction.CW);
                }
            }
            mPaint.setColor(mStepOverlay.mBackgroundColor);
            canvas.drawPath(mPath, mPaint);
            if (mStepPointer != null && !mHole.isEmpty()) {
                mPaint.setColor(mStepPointer.mColor);
                mPaint.setAlpha(0xB0);
                canvas.drawCircle(mHole.exactCenterX(), mHole.exactCenterY(), dp(10), mPaint);
            }
        }
    }
}
