package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The manga page's scroll view, holding the zoomable header and the page's content.
 */
public class PullToZoomScrollView extends ScrollView {

    public PullToZoomScrollView(Context context) {
        super(context);
    }

    public PullToZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
