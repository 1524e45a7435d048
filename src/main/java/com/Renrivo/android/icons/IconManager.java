package com.Renrivo.android.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.icons.iconify.Iconify;

import java.util.Locale;

/**
 * Finds the icons that tapps name (e.g. "fa-home", "fa_home", "home", "ts-chayns") and draws them.
 */
public class IconManager {

    private static IconManager INSTANCE;

    public static synchronized IconManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new IconManager();
        }
        return INSTANCE;
    }

    /**
     * The icon of the name, or null if the font has none of that name.
     */
    public Iconify.IconValue getFontAwesomeIconName(String iconName) {
        if (iconName == null) {
            return null;
        }
        // " FA-Home " and "home" both become "fa_home"; "ts-chayns" becomes "ts_chayns".
        String name = iconName.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (!name.startsWith("fa_") && !name.startsWith("ts_")) {
            name = "fa_" + name;
        }
        return Iconify.IconValue.forName(name);
    }

    /**
     * The text that an IconTextView shows as the icon of the name, or "" if there is no such icon.
     */
    public String getFontAwesomeIcon(String iconName) {
        Iconify.IconValue icon = getFontAwesomeIconName(iconName);
        // Returns "" rather than null, so the result can be set as a view's text directly.
        return icon != null ? icon.formattedName() : "";
    }

    /**
     * The icon in the colour, as a square bitmap of the dimension resource's size.
     */
    public Bitmap getBitmap(Context context, Iconify.IconValue icon, int dimenRes, int color) {
        IconDrawable drawable = new IconDrawable(context, icon).sizeRes(dimenRes);
        drawable.color(color);
        // The bitmap takes the same dimension the drawable was sized to, so the icon fills it.
        int size = context.getResources().getDimensionPixelSize(dimenRes);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
