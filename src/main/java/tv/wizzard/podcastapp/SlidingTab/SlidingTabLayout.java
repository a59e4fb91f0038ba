/*
 * Shows a horizontally scrolling row of title tabs tied to a ViewPager. setViewPager puts an
 * internal listener on the pager and fills a TabStrip with one TextView per adapter page. That
 * listener updates the strip's underline and the scroll position, then passes each event on to the
 * listener given to setOnPageChangeListener. TabStrip keeps the selected position and its
 * fractional offset, and its onDraw blends the underline between the current tab and the next one.
 * Tabs are built only inside setViewPager, so the pager needs its adapter before that call.
 */
package tv.wizzard.podcastapp.SlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

/**
 * A row of tabs for a ViewPager, titled by the adapter's getPageTitle. The selected tab is
 * underlined, the underline follows the pager while it scrolls, and a tap on a tab shows its
 * page. The pager's page change listener is taken by this view; set your own with
 * setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Turned into pixels in the constructor: how far left of the target tab's edge the scroll
     * stops. At density 2.0, 24dp becomes 48px.
     */
    private static final int TITLE_OFFSET_DP = 24;
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    /**
     * Null until setViewPager is called; tab clicks and the onAttachedToWindow scroll read it.
     */
    private ViewPager mViewPager;
    /**
     * Optional; every forwarding call checks it for null first.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private final TabStrip mTabStrip;
    private final int mTitleOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The cast truncates, so at density 1.5 this gives 36px.
        mTitleOffset = (int) (TITLE_OFFSET_DP * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        // MATCH_PARENT together with setFillViewport(true) stretches the strip to the viewport, so
        // the weighted tabs share the width when they are narrower than it.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Receives the pager's page changes after this view has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter (set the adapter first) and follows the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so calling this again does not add duplicates, and a null
        // pager leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already on the pager, which is why outside listeners are
            // forwarded from here.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no adapter the strip stays empty, so the adapter must be set on the pager before
        // setViewPager.
        if (adapter == null) {
            return;
        }
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            tab.setBackgroundResource(android.R.drawable.list_selector_background);
            // A final copy of the loop index, so each click listener keeps its own tab's index.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Tabs share the width when they fit; the strip scrolls otherwise.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Selects the pager's current page with no offset, because no scroll callback has arrived
        // yet to place the underline.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brings the current tab into view once the view is attached, with no partial offset.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();
        // An index outside the built tabs is ignored, so a missing child is never read.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The target is the tab's left edge plus the pixels already scrolled toward the next
            // tab. Example: left 200, offset 50, then minus 48 gives 202.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest scrolls to its own edge with nothing subtracted, so the strip
            // sits at its start.
            if (tabIndex > 0 || positionOffset > 0) {
                // Leaves part of the previous tab in view.
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the last state the pager reported. It starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // positionOffset is the fraction from 0 to 1 of the way from this page toward position
            // + 1.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // Turns the fraction into pixels using the current tab's width: 0.5 of a 100px tab
            // gives 50.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected can tell a drag or settle apart from an instant jump.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap on a tab jumps without scroll callbacks, so the underline is moved here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The tabs in a row, with the selection underline and a thin bottom border.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * The underline is 3dp tall. The border height below is kept at 1px or more.
         */
        private static final int INDICATOR_DP = 3;
        private static final int BORDER_DP = 1;

        private final Paint mIndicatorPaint;
        private final Paint mBorderPaint;
        private final int mIndicatorHeight;
        private final int mBorderHeight;
        /**
         * Written only by onViewPagerPageChanged and read by onDraw. The offset is the fraction of
         * the way toward the next tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this call neither the underline
            // nor the border would be painted.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorHeight = (int) (INDICATOR_DP * density);
            // Math.max stops the border from truncating to 0px, as 1 × 0.75 would on a low-density
            // screen.
            mBorderHeight = Math.max(1, (int) (BORDER_DP * density));
            mIndicatorPaint = new Paint();
            mIndicatorPaint.setColor(getResources().getColor(R.color.accent));
            mBorderPaint = new Paint();
            mBorderPaint.setColor(getResources().getColor(R.color.solid_gray));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // Exactly one tab, the one at position, is marked selected, which drives its
                // selector background state.
                getChildAt(i).setSelected(i == position);
            }
            // Asks for a redraw, so the underline moves to match the new position.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            // Skips the underline when the stored position is past the current tabs, for example
            // after they were rebuilt with fewer pages.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    // Slides the underline towards the next tab as the pager scrolls.
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    // Linear blend of the two tabs' edges: with offset 0.25, a current left of 0
                    // and a next left of 100 give left 25.
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }
                canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
            }
            // The border is drawn after the underline and spans the strip's full width along its
            // bottom edge.
            canvas.drawRect(0, height - mBorderHeight, getWidth(), height, mBorderPaint);
        }
    }
}
