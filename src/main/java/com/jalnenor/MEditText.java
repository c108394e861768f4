/*
 * Reports a tap on a compound drawable of the EditText, through an optional listener. On ACTION_UP
 * it finds the drawable under the point and calls the listener. The event then continues as a
 * cancel, so the text field does not also handle the tap.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * EditText that reports taps on its compound drawables.
 */
public class MEditText extends android.widget.EditText {

    private DrawableClickListener drawableClickListener;

    public MEditText(Context context) {
        super(context);
    }

    public MEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The text as a String
     */
    public String getString() {
        return getText().toString();
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            // Coordinates are relative to the view. Only the release of a touch is checked.
            DrawableClickListener.DrawablePosition target = drawableAt((int) event.getX(), (int) event.getY());
            if (target != null) {
                drawableClickListener.onClick(this, target);
                // The listener has already run; turning the event into a cancel keeps the text
                // field from treating the tap as its own, for example by moving the cursor.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The compound drawable (left, top, right, bottom) under the point, or null
     */
    private DrawableClickListener.DrawablePosition drawableAt(int x, int y) {
        Drawable[] d = getCompoundDrawables();
        // Checked in the order right, left, top, bottom, so where two drawable zones overlap, the
        // first match wins. Each zone is the padding plus the drawable's bounds, measured from its
        // own edge.
        if (d[2] != null && x >= getWidth() - getPaddingRight() - d[2].getBounds().width())
            return DrawableClickListener.DrawablePosition.RIGHT;
        if (d[0] != null && x <= getPaddingLeft() + d[0].getBounds().width())
            return DrawableClickListener.DrawablePosition.LEFT;
        if (d[1] != null && y <= getPaddingTop() + d[1].getBounds().height())
            return DrawableClickListener.DrawablePosition.TOP;
        if (d[3] != null && y >= getHeight() - getPaddingBottom() - d[3].getBounds().height())
            return DrawableClickListener.DrawablePosition.BOTTOM;
        return null;
    }

    public interface DrawableClickListener {

        enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        void onClick(MEditText sender, DrawablePosition target);
    }
}
