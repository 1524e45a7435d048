/*
 * ViewPager that reports its size to the base class with the page margin subtracted from both the
 * new and the old width.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedViewPager(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // For example, a width of 1080 with a margin of 40 reaches the base class as 1040; heights
        // pass through unchanged.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
