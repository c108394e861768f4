package com.jalnenor.rounded;

import android.graphics.Bitmap;

/**
 * Rounded bitmap drawable, handed on to com.makeramen.roundedimageview.RoundedDrawable.
 */
public class RoundedDrawable extends com.makeramen.roundedimageview.RoundedDrawable {

    public RoundedDrawable(Bitmap bitmap) {
        super(bitmap);
    }
}
