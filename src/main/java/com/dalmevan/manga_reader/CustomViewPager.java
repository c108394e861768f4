package com.dalmevan.manga_reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalnenor.DirectionalViewPager;

/**
 * The reader's page pager. Its pages are zoomable PhotoViews, whose multi-touch gestures can
 * leave ViewPager with a pointer index it no longer has; such an event is not intercepted.
 */
public class CustomViewPager extends DirectionalViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
