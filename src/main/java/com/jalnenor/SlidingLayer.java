/*
 * Slides the frame in from the right edge by animating translationX between its width and zero,
 * showing it before the slide in and hiding it after the slide out. opened changes as soon as a
 * call is made, even while an animation is still running.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the right edge over the content. It starts closed; while closed
 * it is invisible and takes no touches.
 */
public class SlidingLayer extends FrameLayout {

    private boolean opened = false;

    public SlidingLayer(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.INVISIBLE);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        // Cancelling first keeps an unfinished close from hiding the layer after it reopens,
        // because a cancelled animation does not run its end action.
        animate().cancel();
        setVisibility(View.VISIBLE);
        // Before layout the width is 0, so the layer appears in place with no slide.
        if (smoothAnim && getWidth() > 0) {
            setTranslationX(getWidth());
            animate().translationX(0);
        } else {
            setTranslationX(0);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        // A layer that is already hidden or has no width yet is just hidden, with no animation.
        if (smoothAnim && getVisibility() == View.VISIBLE && getWidth() > 0) {
            animate().translationX(getWidth()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
        } else {
            setVisibility(View.INVISIBLE);
        }
    }
}
