package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageView drawn cropped to a circle, handed on to de.hdodenhof.circleimageview.CircleImageView
 * (scale type must stay centerCrop).
 */
public class MCircularImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public MCircularImageView(Context context) {
        super(context);
    }

    public MCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
