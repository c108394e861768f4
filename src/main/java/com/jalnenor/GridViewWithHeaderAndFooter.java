/*
 * Subclass of the external header/footer grid that adds only the three standard view constructors.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid with header and footer rows, handed on to in.srain.cube.views.GridViewWithHeaderAndFooter.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
