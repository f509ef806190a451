package com.privimex.pbibi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that moves to the next page every interval while started. After the last page it goes
 * back to the first.
 */
public class AutoScrollViewPager extends ViewPager {

    private long mInterval = 3000;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            // Fewer than two pages leave nothing to scroll to, but the timer keeps running so
            // pages that arrive later start moving.
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next >= count ? 0 : next, true);
            }
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置翻页间隔（毫秒）
     */
    public void setInterval(long interval) {
        mInterval = interval;
    }

    /**
     * Starts the timer, or restarts it if already running, so repeated calls keep one timer.
     */
    public void startAutoScroll() {
        removeCallbacks(mScrollTask);
        postDelayed(mScrollTask, mInterval);
    }

    public void stopAutoScroll() {
        removeCallbacks(mScrollTask);
    }
}
