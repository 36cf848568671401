/*
 * Wraps both ViewPager touch entry points in the same guard: the normal result passes through, and
 * an IllegalArgumentException becomes false.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for the gallery viewer. A pinch on a page can hand the pager a pointer index it no
 * longer tracks, and ViewPager then throws IllegalArgumentException; such an event is dropped.
 */
public class HackeyViewpager extends ViewPager {
    public HackeyViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False reports the event as not handled by the pager.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False here does not intercept, so the event goes on to the page under the pager.
            return false;
        }
    }
}
