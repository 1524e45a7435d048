/*
 * Shrinks the text size until the text fits the width inside the padding, starting each time from
 * the size the view had when it was built. It refits when the text or the width changes.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line text view that shrinks its text size until the text fits its width.
 */
public class FontFitTextView extends TextView {

    /**
     * Read once at construction in pixels. Every fit starts from it, so shorter text grows back to
     * this size.
     */
    private float m_maxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        m_maxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_maxTextSize = getTextSize();
    }

    private void refitText(String text, int viewWidth) {
        int width = viewWidth - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted; onSizeChanged refits once a width is
        // known.
        if (width <= 0 || text == null) {
            return;
        }
        // Measuring is done on a copy of the paint, so the view's own paint keeps its size until
        // setTextSize.
        Paint paint = new Paint(getPaint());
        float size = m_maxTextSize;
        paint.setTextSize(size);
        // The size drops by 1 px at a time and never goes below 2 px, even when the text still
        // doesn't fit.
        while (size > 2 && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change of width refits; a change of height alone leaves the size as it is.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
