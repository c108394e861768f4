/*
 * Advances the pager one page per interval, wrapping from the last page to the first, through a
 * Runnable that reposts itself on a main-thread Handler. The constructors swap ViewPager's private
 * scroller for a FactorScroller by reflection, so an automatic move's animation can be stretched
 * while other scrolls keep their normal length. Detaching cancels pending runs; reattaching
 * resumes them if startAutoScroll was called.
 */
package com.AutoScrollViewPager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A pager that moves to the next page every interval while auto scroll is on; the move's scroll
 * animation lasts the duration factor times ViewPager's own.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 1500;
    private double autoScrollFactor = 1.0;
    private boolean autoScroll = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FactorScroller scroller;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // Ends the loop without reposting when there is nothing to move to; only
            // startAutoScroll or a reattach posts it again.
            if (!autoScroll || adapter == null || adapter.getCount() <= 1)
                return;
            // With 5 pages, item 4 gives 5, which wraps to 0.
            int item = getCurrentItem() + 1;
            if (item >= adapter.getCount())
                item = 0;
            // The factor is raised only around this call and reset after it, so scrolls started
            // elsewhere keep a factor of 1.
            if (scroller != null)
                scroller.factor = autoScrollFactor;
            setCurrentItem(item, true);
            if (scroller != null)
                scroller.factor = 1.0;
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        initScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        try {
            // Any exception here, such as a missing field, leaves the default scroller in place.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller = new FactorScroller(getContext(), (Interpolator) interpolator.get(null));
            field.set(this, scroller);
        } catch (Exception e) {
            // Without access to the scroller the pages move at ViewPager's own speed.
            scroller = null;
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double factor) {
        this.autoScrollFactor = factor;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps repeated calls from running several loops at once.
        handler.removeCallbacks(next);
        handler.postDelayed(next, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            handler.removeCallbacks(next);
            handler.postDelayed(next, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    private static class FactorScroller extends Scroller {
        double factor = 1.0;

        FactorScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The int cast truncates: 250 ms at factor 1.5 gives 375.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
