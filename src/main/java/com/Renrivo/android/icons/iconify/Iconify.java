package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's icon font: the Font Awesome icons and font of the served android-iconify, plus the app's own icon names
 * (ts_…). No font with the app's own glyphs is served, so each of them is drawn with a Font Awesome glyph.
 */
public final class Iconify {

    /** The Font Awesome style an icon is drawn in. */
    public enum FAIconStyle { REGULAR, SOLID }

    /** An icon: its name, and the glyph that draws it. */
    public static final class IconValue {
        /** The chayns ID key. */
        public static final IconValue ts_chayns = new IconValue("ts_chayns", com.joanzapata.android.iconify.Iconify.IconValue.fa_key);
        /** The QR scanner. */
        public static final IconValue ts_chayns_scan = new IconValue("ts_chayns_scan", com.joanzapata.android.iconify.Iconify.IconValue.fa_qrcode);

        /** The QR code (scanner, scan bubble). */
        public static final IconValue ts_qr_code = new IconValue("ts_qr_code", com.joanzapata.android.iconify.Iconify.IconValue.fa_qrcode);

        /**
         * Searched before the library's names in forName, so an own name always wins. A new ts_
         * icon must be listed here or forName won't find it.
         */
        private static final IconValue[] OWN = {ts_chayns, ts_chayns_scan, ts_qr_code};

        private final String m_name;
        private final com.joanzapata.android.iconify.Iconify.IconValue m_glyph;

        private IconValue(String name, com.joanzapata.android.iconify.Iconify.IconValue glyph) {
            m_name = name;
            m_glyph = glyph;
        }

        /**
         * The icon of that exact name (e.g. fa_home, ts_chayns), or null if there is none.
         */
        public static IconValue forName(String name) {
            for (IconValue own : OWN) {
                if (own.m_name.equals(name)) {
                    return own;
                }
            }
            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null, and both answer null. Each call makes a new
                // IconValue, so compare icons by name, not by identity.
                return new IconValue(name, com.joanzapata.android.iconify.Iconify.IconValue.valueOf(name));
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }

        public String name() {
            return m_name;
        }

        /** The "{fa_…}" text that an IconTextView shows as the glyph. */
        public String formattedName() {
            return m_glyph.formattedName();
        }

        public char character() {
            return m_glyph.character();
        }

        com.joanzapata.android.iconify.Iconify.IconValue glyph() {
            return m_glyph;
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    private Iconify() {
    }

    /**
     * The typeface that holds the icon of that formatted name.
     */
    public static Typeface getTypeface(Context context, String formattedName) {
        // formattedName is not used, because every icon is drawn from the one library font.
        return com.joanzapata.android.iconify.Iconify.getTypeface(context);
    }

    /**
     * The Font Awesome typeface in the style; the served font has one style, so SOLID is its bold form.
     */
    public static Typeface getTypefaceFA(Context context, String formattedName, FAIconStyle style) {
        Typeface typeface = getTypeface(context, formattedName);
        // SOLID is only the bold form of that single font, not a separate face.
        return style == FAIconStyle.SOLID ? Typeface.create(typeface, Typeface.BOLD) : typeface;
    }
}
