/*
 * Clips an ImageButton to an oval that fills its bounds, through an outline provider and outline
 * clipping. Each constructor runs the same setup.
 */
package com.jalnenor;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * ImageButton clipped to a circle.
 */
public class MCircleButton extends android.widget.ImageButton {

    public MCircleButton(Context context) {
        super(context);
        Init();
    }

    public MCircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public MCircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    private void Init() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is recomputed from the view's current size, so a non-square button
                // gets an ellipse.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
