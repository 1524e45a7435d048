/*
 * Shows images center-cropped and cross-fades each new one over the current one in 800 ms. A null
 * image fades to transparent.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover image of the action bar: a new image cross-fades over the old one; null fades it out.
 */
public class FadeView extends ImageView {

    private static final int FADE_DURATION = 800;

    public FadeView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public FadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void showImage(Bitmap bitmap) {
        showImage(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
    }

    public void showImage(Drawable drawable) {
        // An empty view starts from a transparent color, so the first image fades in as well.
        Drawable from = getDrawable() != null ? getDrawable() : new ColorDrawable(0);
        // When a fade is already set, only its last layer is used as the start, so fades never
        // nest. For example, after A to B, showing C fades B to C.
        if (from instanceof TransitionDrawable) {
            TransitionDrawable last = (TransitionDrawable) from;
            from = last.getDrawable(last.getNumberOfLayers() - 1);
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{from, drawable != null ? drawable : new ColorDrawable(0)});
        // With cross-fade on, the old layer fades out while the new one fades in, instead of the
        // new one being drawn over it.
        transition.setCrossFadeEnabled(true);
        setImageDrawable(transition);
        transition.startTransition(FADE_DURATION);
    }
}
