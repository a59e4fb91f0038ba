package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping is turned off while it is disabled (setEnabled(false)), for example
 * while the user scrubs a play button on one of its pages.
 */
public class LibsynViewPager extends ViewPager {

    public LibsynViewPager(Context context) {
        super(context);
    }

    public LibsynViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The enabled check comes first, so a disabled pager neither takes touches from its pages
        // nor starts a swipe.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are refused too while it is disabled.
        return isEnabled() && super.onTouchEvent(event);
    }
}
