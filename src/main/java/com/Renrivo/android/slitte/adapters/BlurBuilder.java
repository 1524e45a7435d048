package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes a blurred bitmap of a drawable (the app icon as the header background): drawn small, blurred with a box
 * blur and scaled up again.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.2f;
    private static final int BLUR_RADIUS = 4;
    private static final int BLUR_PASSES = 3;

    public static Bitmap blur(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicWidth()) * BITMAP_SCALE));
        int height = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicHeight()) * BITMAP_SCALE));

        Bitmap small;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            small = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
        } else {
            small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(small);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < BLUR_PASSES; i++) {
            pixels = boxBlur(boxBlur(pixels, width, height, true), width, height, false);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, Math.round(width / BITMAP_SCALE), Math.round(height / BITMAP_SCALE), true);
    }

    private static int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int pos = 0; pos < length; pos++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, pos - BLUR_RADIUS); k <= Math.min(length - 1, pos + BLUR_RADIUS); k++) {
                    int pixel = in[horizontal ? line * width + k : k * width + line];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                out[horizontal ? line * width + pos : pos * width + line] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
