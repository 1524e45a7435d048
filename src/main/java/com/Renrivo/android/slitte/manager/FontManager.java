package com.Renrivo.android.slitte.manager;

import android.graphics.Typeface;

/**
 * The app's font: the typefaces of the menu and the name of the font file in the assets for screens that load it
 * themselves.
 */
public class FontManager {

    private static final String FAMILY = "sans-serif";
    private static final String FONT_NAME = "fonts/Roboto-Regular.ttf";

    public static Typeface NORMAL;
    public static Typeface BOLD;

    private FontManager() {
    }

    /**
     * Sets the typefaces; the app calls it when it starts.
     */
    public static void initialize() {
        // NORMAL and BOLD stay null until this runs. "sans-serif" names a system font family, not
        // the asset file of FONT_NAME.
        NORMAL = Typeface.create(FAMILY, Typeface.NORMAL);
        BOLD = Typeface.create(FAMILY, Typeface.BOLD);
    }

    /**
     * The path of the app's font in the assets, for {@link Typeface#createFromAsset}.
     */
    public static String getFontName() {
        return FONT_NAME;
    }
}
