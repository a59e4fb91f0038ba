// Stand-in for AndroidSlidingUpPanel 3.2.1 SlidingUpPanelLayout: a bottom panel that shows a strip and slides up over the content.
package com.sothree.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {
    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int DEFAULT_FADE_ALPHA = 0x99;
    private static final int SETTLE_DURATION = 300;

    /**
     * This stub calls only onPanelSlide, onPanelExpanded and onPanelCollapsed. With no anchor
     * point or hidden state, it never calls onPanelAnchored or onPanelHidden, which the library
     * does.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private enum PanelState { EXPANDED, COLLAPSED, DRAGGING }

    private int mPanelHeight;
    private View mMainView;
    private View mSlideableView;
    private float mSlideOffset;
    private PanelState mState = PanelState.COLLAPSED;
    private PanelSlideListener mListener;
    private ValueAnimator mAnimator;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;

    // Touch tracking
    private boolean mTouchOnPanel;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        // The library's umanoPanelHeight attribute is honoured when the app declares it.
        int heightAttr = context.getResources().getIdentifier("umanoPanelHeight", "attr", context.getPackageName());
        if (attrs != null && heightAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{heightAttr});
            mPanelHeight = a.getDimensionPixelSize(0, mPanelHeight);
            a.recycle();
        }
        setWillNotDraw(false);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public boolean isPanelExpanded() {
        return mState == PanelState.EXPANDED;
    }

    public boolean expandPanel() {
        return settleTo(1f);
    }

    public boolean collapsePanel() {
        return settleTo(0f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() != 2) {
            throw new IllegalStateException("SlidingUpPanelLayout must have exactly 2 children");
        }
        mMainView = getChildAt(0);
        mSlideableView = getChildAt(1);
        // The panel takes every touch on it (none reach the content below); a tap on its strip toggles it.
        mSlideableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTouchOnPanel) {
                    settleTo(mState == PanelState.EXPANDED ? 0f : 1f);
                }
            }
        });
    }

    private int slideRange() {
        return Math.max(0, mSlideableView.getMeasuredHeight() - mPanelHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure modes are ignored and the given sizes are taken as exact, whereas the library
        // throws IllegalStateException unless width and height are exact or match_parent.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);

        mMainView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - mPanelHeight), MeasureSpec.EXACTLY));

        int panelLp = mSlideableView.getLayoutParams().height;
        int panelHeightSpec;
        if (panelLp == LayoutParams.WRAP_CONTENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        } else if (panelLp == LayoutParams.MATCH_PARENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        } else {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(panelLp, MeasureSpec.EXACTLY);
        }
        mSlideableView.measure(childWidthSpec, panelHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        mMainView.layout(left, top, left + mMainView.getMeasuredWidth(), top + mMainView.getMeasuredHeight());
        // The panel is laid out collapsed; sliding moves it up by translation.
        int panelTop = getHeight() - getPaddingBottom() - mPanelHeight;
        mSlideableView.layout(left, panelTop, left + mSlideableView.getMeasuredWidth(),
                panelTop + mSlideableView.getMeasuredHeight());
        mSlideableView.setTranslationY(-mSlideOffset * slideRange());
    }

    private void setSlideOffset(float offset) {
        if (offset == mSlideOffset) {
            return;
        }
        mSlideOffset = offset;
        mSlideableView.setTranslationY(-offset * slideRange());
        invalidate();
        if (mListener != null) {
            mListener.onPanelSlide(mSlideableView, offset);
        }
    }

    /**
     * Settles through a ValueAnimator at 300 ms per full slide, whereas the library moves the
     * panel with ViewDragHelper.
     */
    private boolean settleTo(final float target) {
        if (mSlideableView == null) {
            return false;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mSlideOffset == target) {
            finishSettle(target);
            return true;
        }
        mAnimator = ValueAnimator.ofFloat(mSlideOffset, target);
        mAnimator.setDuration((long) (SETTLE_DURATION * Math.abs(target - mSlideOffset)));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    mAnimator = null;
                    setSlideOffset(target);
                    finishSettle(target);
                }
            }
        });
        mState = PanelState.DRAGGING;
        mAnimator.start();
        return true;
    }

    private void finishSettle(float target) {
        PanelState newState = target == 1f ? PanelState.EXPANDED : PanelState.COLLAPSED;
        if (newState == mState) {
            return;
        }
        mState = newState;
        if (mListener != null) {
            if (newState == PanelState.EXPANDED) {
                mListener.onPanelExpanded(mSlideableView);
            } else {
                mListener.onPanelCollapsed(mSlideableView);
            }
        }
    }

    /**
     * Only the fade over the content is drawn here, whereas the library also draws a shadow above
     * the panel's top edge.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == mMainView && mSlideOffset > 0) {
            // Fade the content as the panel covers it.
            mFadePaint.setColor(((int) (DEFAULT_FADE_ALPHA * mSlideOffset)) << 24);
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mFadePaint);
        }
        return result;
    }

    // ---- touch: drag the panel by its visible strip (collapsed) or its top strip (expanded) ----

    private boolean isOnDragArea(float y) {
        float panelTop = mSlideableView.getTop() + mSlideableView.getTranslationY();
        float dragBottom = mState == PanelState.COLLAPSED ? getHeight() : panelTop + mPanelHeight;
        return y >= panelTop && y < dragBottom;
    }

    private void handleDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mSlideOffset;
        mDragging = false;
        mTouchOnPanel = isEnabled() && isOnDragArea(mDownY);
    }

    private boolean checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mTouchOnPanel && !mDragging && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            mDragging = true;
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            mState = PanelState.DRAGGING;
            requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    private void endTouch(boolean canceled) {
        if (mDragging) {
            // Release snaps by the half-way point alone, whereas the library's release also
            // follows fling velocity.
            settleTo(canceled ? mDownOffset : (mSlideOffset > 0.5f ? 1f : 0f));
        }
        mDragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only reached when no child took the touch, i.e. outside the panel.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    int range = slideRange();
                    if (range > 0) {
                        float offset = mDownOffset + (mDownY - ev.getY()) / range;
                        setSlideOffset(Math.max(0f, Math.min(1f, offset)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                endTouch(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch(true);
                return true;
        }
        return true;
    }
}
