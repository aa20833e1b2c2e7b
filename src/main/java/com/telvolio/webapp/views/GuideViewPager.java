/*
 * Extends the pager's touch dispatch to detect a gesture that begins and ends while the last page
 * is showing.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Guide pager that reports a touch (tap or swipe) that starts and ends on its last page. */
public class GuideViewPager extends ViewPager {
    private LastPageListener lastPageListener;
    private boolean downOnLast;

    public interface LastPageListener {
        void onTouchLast();
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLastPageListener(LastPageListener listener) {
        lastPageListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The page is read before super handles the event, so an up is judged by the page shown
        // when the finger lifts, before any page change it causes. No adapter, or an empty one,
        // never counts as the last page.
        boolean last = getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downOnLast = last;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && downOnLast && last && lastPageListener != null) {
            lastPageListener.onTouchLast();
        }
        return handled;
    }
}
