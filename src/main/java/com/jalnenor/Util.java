package com.jalnenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * View drawing helpers used by MImageView's blur.
 */
public class Util {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Draws the view into a bitmap of its size divided by downSampling
     */
    public static Bitmap drawViewToBitmap(View view, int width, int height, int downSampling) {
        float scale = 1f / downSampling;
        int w = Math.max(1, (int) (width * scale));
        int h = Math.max(1, (int) (height * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }
}
