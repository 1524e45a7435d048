package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The floating action button a tapp can show over its web view (ChaynsWebView's vibrate/fab button).
 */
public class CounterFab extends ImageButton {

    /**
     * For views created in code.
     */
    public CounterFab(Context context) {
        super(context);
    }

    /**
     * The constructor that layout inflation uses.
     */
    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
