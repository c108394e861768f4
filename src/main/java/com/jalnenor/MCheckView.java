/*
 * Subclass of CheckBox that adds only the standard constructors.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CheckBox of the framework's widget set.
 */
public class MCheckView extends android.widget.CheckBox {

    public MCheckView(Context context) {
        super(context);
    }

    public MCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
