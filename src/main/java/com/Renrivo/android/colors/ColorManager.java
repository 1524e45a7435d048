package com.Renrivo.android.colors;

import android.graphics.Color;

/**
 * The app's colour scheme, made from the site's colour and the colour mode:
 * LIGHT (white pages, a toolbar tinted with the site colour), DARK (dark pages and toolbar, light text) and
 * PURE (white pages and toolbar, the site colour only for icons and highlights).
 * The app's scheme is a singleton that the registered {@link IColorInitialize} sets up on first use; other
 * schemes (e.g. of a foreign site) are made with the constructor.
 */
public class ColorManager {

    /** The colour mode; its ordinal is sent to the web pages as colormode, 0 (LIGHT) being the default. */
    public enum MODE { LIGHT, DARK, PURE }

    /** Sets up the app's scheme (by calling {@link #initialize}) when it is first needed. */
    public interface IColorInitialize {
        void initializeColorManager();
    }

    private static final int DARK_TEXT = 0xFF222222;
    private static final int DARK_BACKGROUND = 0xFF1A1A1A;

    /**
     * Volatile, so a scheme set by initialize on one thread is seen by getINSTANCE on another,
     * which reads it without the lock.
     */
    private static volatile ColorManager INSTANCE;
    private static IColorInitialize s_initializer;

    private final int m_color;
    private final MODE m_mode;

    public ColorManager(int color, MODE mode) {
        // Forces full opacity: 0x3366CC becomes 0xFF3366CC, so a colour given without alpha is
        // never transparent.
        m_color = color | 0xFF000000;
        // A null mode falls back to LIGHT.
        m_mode = mode != null ? mode : MODE.LIGHT;
    }

    public static void register(IColorInitialize initializer) {
        s_initializer = initializer;
    }

    public static synchronized void initialize(int color, MODE mode) {
        INSTANCE = new ColorManager(color, mode);
    }

    public static ColorManager getINSTANCE() {
        // the initializer reads the settings: not under this class's lock, which the settings may wait for
        if (INSTANCE == null && s_initializer != null) {
            s_initializer.initializeColorManager();
        }
        // Still null if no initializer is registered or the initializer did not call initialize.
        return INSTANCE;
    }

    /** Drops the app's scheme; the next {@link #getINSTANCE()} sets it up again from the settings. */
    public static synchronized void clearInstance() {
        INSTANCE = null;
    }

    public MODE getMode() {
        return m_mode;
    }

    /** The site colour with the alpha (0-1). */
    public int getColor(float alpha) {
        // Out-of-range alpha is clamped. Example: 0.5 gives round(127.5) = 128, so the top byte is
        // 0x80.
        return (m_color & 0x00FFFFFF) | (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255) << 24);
    }

    public int getToolbar() {
        switch (m_mode) {
            case DARK:
                // 85% of the mix is black or white, 15% the site colour. Example: LIGHT with pure
                // red gives 255,217,217.
                return mix(m_color, Color.BLACK, 0.85f);
            case PURE:
                return Color.WHITE;
            default:
                return mix(m_color, Color.WHITE, 0.85f);
        }
    }

    public int getStatusBar() {
        // 10% darker than the toolbar. In PURE mode, white becomes 230,230,230 (255 × 0.9 = 229.5,
        // rounded up).
        return mix(getToolbar(), Color.BLACK, 0.1f);
    }

    public int getTappBackground() {
        return m_mode == MODE.DARK ? DARK_BACKGROUND : Color.WHITE;
    }

    public int getBodyText() {
        return m_mode == MODE.DARK ? Color.WHITE : DARK_TEXT;
    }

    public int getTitle() {
        return getBodyText();
    }

    public int getMenuActiveIcon() {
        return m_color;
    }

    public int getMenuActiveText() {
        return m_color;
    }

    public int getMenuInActiveIcon() {
        // 40% of the way from the text colour toward the page background.
        return mix(getBodyText(), getTappBackground(), 0.4f);
    }

    public int getMenuActiveBackground() {
        return mix(m_color, getTappBackground(), 0.85f);
    }

    public int getMenuInActiveBackground() {
        return getTappBackground();
    }

    public int getMenuGroupExpandBackground() {
        return mix(getBodyText(), getTappBackground(), 0.95f);
    }

    public int getMenuAdminOnlyText() {
        return mix(getBodyText(), getTappBackground(), 0.5f);
    }

    public int getChaynsIDText() {
        return getBodyText();
    }

    public int getChaynsIDTappBackground() {
        return m_color;
    }

    public int getWaitcursor() {
        return m_color;
    }

    public int getDialogButtonBackgroundActive() {
        return m_color;
    }

    /** The colour a with the share (0-1) of b mixed in. */
    private static int mix(int a, int b, float share) {
        // The result is always opaque: the alpha of a and b is dropped. A share of 0 gives a, 1
        // gives b.
        return Color.rgb(Math.round(Color.red(a) * (1 - share) + Color.red(b) * share),
                Math.round(Color.green(a) * (1 - share) + Color.green(b) * share),
                Math.round(Color.blue(a) * (1 - share) + Color.blue(b) * share));
    }
}
