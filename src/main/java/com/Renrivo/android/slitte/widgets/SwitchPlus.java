/*
 * A SwitchCompat subclass that adds no behaviour; its two constructors only pass the context and
 * XML attributes on.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The admin-mode switch of the drawer menu.
 */
public class SwitchPlus extends SwitchCompat {

    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
