/*
 * Keeps a four-state status and a circle, a centre and a radius, which animate drives with a
 * ValueAnimator. Each frame stores the new radius and redraws, and draw clips the whole layout to
 * that circle only while a transition runs. A transition started partway picks up from the current
 * radius, so reversing looks continuous. The view becomes visible when any transition starts and
 * invisible when a hide finishes.
 */
package com.dalmevan.manga_reader.tests;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose content appears or disappears through a circle growing from, or shrinking to,
 * a point. It starts hidden.
 */
public class RevealLayout extends FrameLayout {

    public enum Status { HIDE, SHOWING, SHOW, HIDING }

    private Status status = Status.HIDE;
    /**
     * Duration in milliseconds of each transition; setRevealAnimationTime applies to later
     * transitions.
     */
    private int animationTime = 600;
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;
    private final Path clip = new Path();

    public RevealLayout(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    public RevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public RevealLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.INVISIBLE);
    }

    public void setRevealAnimationTime(int ms) {
        animationTime = ms;
    }

    public Status getStatus() {
        return status;
    }

    /** Shows the content from the point (x, y) of this layout. */
    public void reveal(int x, int y) {
        animate(x, y, true);
    }

    /** Shows the content if it is hidden or hiding, else hides it, from the centre of origin. */
    public void invert(View origin) {
        int[] from = new int[2];
        int[] self = new int[2];
        origin.getLocationInWindow(from);
        getLocationInWindow(self);
        // Centre of origin in this layout's coordinates, found by subtracting both window
        // positions, so origin need not be a child.
        float x = from[0] - self[0] + origin.getWidth() / 2f;
        float y = from[1] - self[1] + origin.getHeight() / 2f;
        animate(x, y, status == Status.HIDE || status == Status.HIDING);
    }

    private void animate(float x, float y, final boolean show) {
        // The final radius reaches the farthest corner; for a 400×300 layout and the point (100,
        // 50) it is hypot(300, 250), about 390.5.
        float max = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        float start = (status == Status.SHOWING || status == Status.HIDING) ? radius : (show ? 0 : max);
        centerX = x;
        centerY = y;
        status = show ? Status.SHOWING : Status.HIDING;
        setVisibility(View.VISIBLE);
        // The new animator is assigned before the old one is cancelled, because cancel fires the
        // old onAnimationEnd, which must see that it is no longer current and return.
        ValueAnimator old = animator;
        animator = ValueAnimator.ofFloat(start, show ? max : 0);
        if (old != null)
            old.cancel();
        animator.setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != animator)
                    return;
                status = show ? Status.SHOW : Status.HIDE;
                if (!show)
                    setVisibility(View.INVISIBLE);
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // At rest no clipping is done: SHOW draws normally and HIDE is already invisible.
        if (status != Status.SHOWING && status != Status.HIDING) {
            super.draw(canvas);
            return;
        }
        // save and restoreToCount keep the clip to this draw pass.
        int save = canvas.save();
        clip.reset();
        clip.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
