package com.Renrivo.android.icons.iconify;

import android.content.Context;

/**
 * A drawable of one icon, drawn by the served android-iconify's IconDrawable; callers may override draw.
 */
public class IconDrawable extends com.joanzapata.android.iconify.IconDrawable {

    public IconDrawable(Context context, Iconify.IconValue icon) {
        super(context, icon != null ? icon.glyph() : null);
    }

    /** Sizes the icon to the dimension resource. */
    @Override
    public IconDrawable sizeRes(int dimenRes) {
        // Returns this package's IconDrawable, so chained calls keep this type.
        super.sizeRes(dimenRes);
        return this;
    }
}
