/*
 * A DrawerLayout that stops intercepting touches that land on a given RecyclerView while a given
 * drawer view is open, so that list can take horizontal swipes instead of the drawer. set supplies
 * both views. Until set is called, the check fails inside its try blocks and normal drawer
 * interception applies.
 */
package com.dalmevan.manga_reader;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawerLayoutHorizontalSupport extends DrawerLayout{

    private RecyclerView mRecyclerView;
    private View mNavigationView;

    /**
     * Basic constructors
     */
    public DrawerLayoutHorizontalSupport(Context context) {
        super(context);
    }
    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            try{
                // Any exception from this check, such as before set has been called, falls through
                // to the normal interception.
                if (isInside(ev) && isDrawerOpen(mNavigationView)) return false;
            }catch(Exception e){}
            return super.onInterceptTouchEvent(ev);
        }catch (NullPointerException e){
            return false;
        }

    }

    private boolean isInside(MotionEvent ev) {
        try{
            int[] posicion={0,0};
            mRecyclerView.getLocationOnScreen(posicion);
            // Bounds are inclusive screen coordinates: a list at (0, 200) measuring 300 by 100
            // counts raw points with x from 0 to 300 and y from 200 to 300 as inside.
            if (ev.getRawX()<posicion[0] || ev.getRawX() > posicion[0]+mRecyclerView.getMeasuredWidth() || ev.getRawY() <posicion[1] || ev.getRawY() >posicion[1]+ mRecyclerView.getMeasuredHeight()) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            return false;
        }
    }

    public void set(View navigationView, RecyclerView recyclerView){
        mRecyclerView = recyclerView;
        mNavigationView = navigationView;
    }
} //End Class
