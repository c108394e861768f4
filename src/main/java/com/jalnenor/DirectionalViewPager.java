/*
 * Adds an orientation switch to ViewPager: orientation 1 pages vertically. A page transformer
 * moves each page from beside the current one to below it, and the page margin drawable is drawn
 * as a horizontal band under each page. Touch coordinates are swapped between the axes, so
 * ViewPager's horizontal drag logic handles vertical drags. Any other orientation value falls back
 * to plain ViewPager behaviour.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages horizontally (orientation 0) or vertically (orientation 1). Vertical
 * paging stacks the pages with a page transformer and swaps the touch axes, so the pager keeps
 * ViewPager's own paging logic and OnPageChangeListener.
 */
public class DirectionalViewPager extends ViewPager {

    private int mOrientation = 0;
    private Drawable mMarginDrawable;

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (orientation == 1) {
            // Position 1, the next page, is moved one width left, back over the current page, and
            // one height down, so pages stack top to bottom.
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // Cancels the horizontal offset and moves the page down by its position.
                    page.setTranslationX(-position * page.getWidth());
                    page.setTranslationY(position * page.getHeight());
                }
            });
        } else {
            setPageTransformer(false, null);
            // Removing the transformer does not undo offsets it already applied, so the current
            // children are reset by hand.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
        }
        requestLayout();
    }

    @Override
    public void setPageMarginDrawable(Drawable d) {
        mMarginDrawable = d;
        super.setPageMarginDrawable(d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOrientation != 1) {
            super.onDraw(canvas);
            return;
        }
        // Vertical: the separator is drawn in the gap under each stacked page.
        if (mMarginDrawable == null || getPageMargin() <= 0 || getWidth() == 0)
            return;
        // The margin is set in horizontal pixels and scaled by height/width. For example, margin
        // 20 on a 1080×1920 pager gives a gap of 20*1920/1080 = 35 (integer division).
        int gap = getPageMargin() * getHeight() / getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = (int) (child.getTop() + child.getTranslationY()) + child.getHeight();
            // ViewPager still scrolls horizontally in vertical mode, so getScrollX keeps the band
            // inside the visible area.
            mMarginDrawable.setBounds(getScrollX(), top, getScrollX() + getWidth(), top + gap);
            mMarginDrawable.draw(canvas);
        }
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0)
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mOrientation != 1)
            return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back, because the same event object continues to the children or to onTouchEvent.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOrientation != 1)
            return super.onTouchEvent(ev);
        return super.onTouchEvent(swapXY(ev));
    }
}
