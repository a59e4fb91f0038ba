// Stand-in for support-v4 DrawerLayout: children with layout_gravity start/end are drawers that slide over the content.
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * This stub builds on FrameLayout, so children are measured and placed by FrameLayout rules. The
 * support library's DrawerLayout extends ViewGroup, measures its children itself and throws unless
 * it is measured with MeasureSpec.EXACTLY.
 */
public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int SCRIM_ALPHA = 0x99;
    private static final int SETTLE_DURATION = 250;
    private static final int EDGE_SIZE_DP = 20;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    /**
     * These params extend FrameLayout's params here, whereas the library's extend
     * ViewGroup.MarginLayoutParams.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        float onScreen;
        boolean knownOpen;
        ValueAnimator animator;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof FrameLayout.LayoutParams) {
                gravity = ((FrameLayout.LayoutParams) source).gravity;
            }
        }
    }

    private DrawerListener mListener;
    private Drawable mShadowLeft;
    private Drawable mShadowRight;
    private int mState = STATE_IDLE;
    private final Paint mScrimPaint = new Paint();
    private final int mEdgeSize;
    private final int mTouchSlop;

    // Touch tracking
    private View mTouchDrawer;
    private boolean mScrimTouch;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEdgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusableInTouchMode(true);
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void setDrawerShadow(int resId, int gravity) {
        setDrawerShadow(getContext().getResources().getDrawable(resId), gravity);
    }

    public void setDrawerShadow(Drawable shadowDrawable, int gravity) {
        int absGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (absGravity == Gravity.LEFT) {
            mShadowLeft = shadowDrawable;
        } else if (absGravity == Gravity.RIGHT) {
            mShadowRight = shadowDrawable;
        }
        invalidate();
    }

    public void openDrawer(View drawerView) {
        checkDrawer(drawerView);
        settleTo(drawerView, 1f);
    }

    public void openDrawer(int gravity) {
        openDrawer(findDrawerWithGravity(gravity));
    }

    public void closeDrawer(View drawerView) {
        checkDrawer(drawerView);
        settleTo(drawerView, 0f);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                settleTo(child, 0f);
            }
        }
    }

    public boolean isDrawerOpen(View drawer) {
        checkDrawer(drawer);
        return ((LayoutParams) drawer.getLayoutParams()).knownOpen;
    }

    // ---- drawer bookkeeping ----

    private boolean isDrawerView(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return false;
        }
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return abs == Gravity.LEFT || abs == Gravity.RIGHT;
    }

    private boolean isLeftDrawer(View drawer) {
        int gravity = ((FrameLayout.LayoutParams) drawer.getLayoutParams()).gravity;
        return (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /**
     * Returns the first matching child, whereas the library throws during measure when two drawers
     * share an edge.
     */
    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && (isLeftDrawer(child) ? Gravity.LEFT : Gravity.RIGHT) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View findDrawerWithGravity(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        return drawer;
    }

    private void checkDrawer(View view) {
        if (!isDrawerView(view)) {
            throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
        }
    }

    private View findVisibleDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).onScreen > 0) {
                return child;
            }
        }
        return null;
    }

    private void placeDrawer(View drawer) {
        float onScreen = ((LayoutParams) drawer.getLayoutParams()).onScreen;
        float hidden = (1f - onScreen) * drawer.getWidth();
        drawer.setTranslationX(isLeftDrawer(drawer) ? -hidden : hidden);
        drawer.setVisibility(onScreen > 0 ? VISIBLE : INVISIBLE);
    }

    private void setOffset(View drawer, float offset) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.onScreen == offset) {
            return;
        }
        lp.onScreen = offset;
        placeDrawer(drawer);
        invalidate();
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, offset);
        }
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mListener != null) {
                mListener.onDrawerStateChanged(state);
            }
        }
    }

    private void settleTo(final View drawer, final float target) {
        final LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        if (lp.animator != null) {
            lp.animator.cancel();
        }
        if (lp.onScreen == target) {
            finishSettle(drawer, target);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(lp.onScreen, target);
        // Settling runs on a ValueAnimator at 250 ms per full slide, with the animator's default
        // interpolator, whereas the library drives the slide through ViewDragHelper's scroller.
        animator.setDuration((long) (SETTLE_DURATION * Math.abs(target - lp.onScreen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(drawer, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lp.animator == animation) {
                    lp.animator = null;
                }
                if (!mCanceled) {
                    setOffset(drawer, target);
                    finishSettle(drawer, target);
                }
            }
        });
        lp.animator = animator;
        setState(STATE_SETTLING);
        animator.start();
    }

    private void finishSettle(View drawer, float target) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        setState(STATE_IDLE);
        if (target == 1f && !lp.knownOpen) {
            lp.knownOpen = true;
            if (mListener != null) {
                mListener.onDrawerOpened(drawer);
            }
        } else if (target == 0f && lp.knownOpen) {
            lp.knownOpen = false;
            if (mListener != null) {
                mListener.onDrawerClosed(drawer);
            }
        }
    }

    // ---- layout and drawing ----

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            // Touches on the drawer must not fall through to the content under it.
            child.setClickable(true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Drawer width is not capped here. The library keeps a 64 dp margin so a drawer never
        // covers all of the content, but in this stub a match_parent drawer can fill the whole
        // layout.
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                placeDrawer(child);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (isDrawerView(child)) {
            float onScreen = ((LayoutParams) child.getLayoutParams()).onScreen;
            Drawable shadow = isLeftDrawer(child) ? mShadowLeft : mShadowRight;
            if (shadow != null && onScreen > 0) {
                int edge = (int) (isLeftDrawer(child) ? child.getRight() + child.getTranslationX()
                        : child.getLeft() + child.getTranslationX());
                int width = shadow.getIntrinsicWidth();
                shadow.setBounds(isLeftDrawer(child) ? edge : edge - width, child.getTop(),
                        isLeftDrawer(child) ? edge + width : edge, child.getBottom());
                shadow.setAlpha((int) (255 * onScreen));
                shadow.draw(canvas);
            }
        } else {
            View drawer = findVisibleDrawer();
            if (drawer != null) {
                float onScreen = ((LayoutParams) drawer.getLayoutParams()).onScreen;
                mScrimPaint.setColor(((int) (SCRIM_ALPHA * onScreen)) << 24);
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mScrimPaint);
            }
        }
        return result;
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- touch: tap on the scrim closes, dragging from the edge or on an open drawer moves it ----

    private boolean inDrawer(View drawer, float x) {
        float left = drawer.getLeft() + drawer.getTranslationX();
        return x >= left && x < left + drawer.getWidth();
    }

    private boolean handleDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        mScrimTouch = false;
        mTouchDrawer = findVisibleDrawer();
        if (mTouchDrawer != null) {
            mDownOffset = ((LayoutParams) mTouchDrawer.getLayoutParams()).onScreen;
            mScrimTouch = !inDrawer(mTouchDrawer, mDownX);
            return mScrimTouch;
        }
        View left = findDrawer(Gravity.LEFT);
        View right = findDrawer(Gravity.RIGHT);
        if (left != null && mDownX < mEdgeSize) {
            mTouchDrawer = left;
        } else if (right != null && mDownX > getWidth() - mEdgeSize) {
            mTouchDrawer = right;
        }
        mDownOffset = 0f;
        return false;
    }

    private boolean checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mTouchDrawer != null && !mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            LayoutParams lp = (LayoutParams) mTouchDrawer.getLayoutParams();
            if (lp.animator != null) {
                lp.animator.cancel();
            }
            setState(STATE_DRAGGING);
            requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleDown(ev);
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev) || mScrimTouch;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return mScrimTouch;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(ev);
                return mTouchDrawer != null;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    int width = mTouchDrawer.getWidth();
                    if (width > 0) {
                        float delta = (ev.getX() - mDownX) / width;
                        float offset = mDownOffset + (isLeftDrawer(mTouchDrawer) ? delta : -delta);
                        setOffset(mTouchDrawer, Math.max(0f, Math.min(1f, offset)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    float onScreen = ((LayoutParams) mTouchDrawer.getLayoutParams()).onScreen;
                    // Release picks open or closed by the half-way point alone, whereas the
                    // library also follows fling velocity, so a quick flick there opens or closes
                    // whatever the position.
                    settleTo(mTouchDrawer, onScreen > 0.5f ? 1f : 0f);
                } else if (mScrimTouch && !inDrawer(mTouchDrawer, ev.getX())) {
                    closeDrawers();
                }
                mTouchDrawer = null;
                mDragging = false;
                mScrimTouch = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settleTo(mTouchDrawer, ((LayoutParams) mTouchDrawer.getLayoutParams()).knownOpen ? 1f : 0f);
                }
                mTouchDrawer = null;
                mDragging = false;
                mScrimTouch = false;
                return true;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && findVisibleDrawer() != null) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && findVisibleDrawer() != null) {
            closeDrawers();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
