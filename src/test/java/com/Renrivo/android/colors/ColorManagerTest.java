/*
 * Tests ColorManager: the instance is built lazily by a registered initializer, the site colour is
 * returned with alpha, each mode gets its own backgrounds and readable text, and each mode has a
 * fixed ordinal. The mode checks compare colours through a luminance helper. tearDown unregisters
 * the initializer and clears the instance, so this static state does not pass to the next test.
 */
package com.Renrivo.android.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorManagerTest {

    private static final int SITE = 0xFF0055A4;

    @After
    public void tearDown() {
        ColorManager.register(null);
        ColorManager.clearInstance();
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and scales to 0..1: white gives 1.0,
     * black 0.0.
     */
    private static float luminance(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    @Test
    public void theRegisteredInitializerSetsUpTheSchemeOnFirstUseAndAfterAClear() {
        // A one-element array, so the lambda can count how often it runs.
        int[] calls = {0};
        ColorManager.register(() -> {
            calls[0]++;
            ColorManager.initialize(SITE, ColorManager.MODE.DARK);
        });

        // The first getINSTANCE runs the initializer; the second returns the same object without
        // running it again, so the count stays 1.
        ColorManager first = ColorManager.getINSTANCE();
        assertSame(first, ColorManager.getINSTANCE());
        assertEquals(ColorManager.MODE.DARK, first.getMode());
        assertEquals(1, calls[0]);

        // After clearInstance the next getINSTANCE runs the initializer again, so the count
        // becomes 2.
        ColorManager.clearInstance();
        ColorManager.getINSTANCE();
        assertEquals(2, calls[0]);
    }

    @Test
    public void theSiteColourKeepsItsHueWithTheAlpha() {
        ColorManager cm = new ColorManager(SITE, ColorManager.MODE.LIGHT);
        assertEquals(SITE, cm.getColor(1f));
        // 0.28 × 255 = 71.4, giving alpha 0x47 (71) while the RGB part 0055A4 is kept.
        assertEquals(0x470055A4, cm.getColor(0.28f));
        assertEquals(SITE, cm.getMenuActiveIcon());
        assertEquals(SITE, cm.getDialogButtonBackgroundActive());
    }

    @Test
    public void eachModeHasItsBackgroundsAndReadableText() {
        ColorManager light = new ColorManager(SITE, ColorManager.MODE.LIGHT);
        ColorManager dark = new ColorManager(SITE, ColorManager.MODE.DARK);
        ColorManager pure = new ColorManager(SITE, ColorManager.MODE.PURE);

        // light and pure toolbars are light (the status bar gets dark icons), the light one tinted with the site colour
        assertTrue(luminance(light.getToolbar()) > 0.8f);
        assertNotEquals(Color.WHITE, light.getToolbar());
        // The site colour has red 0x00 and blue 0xA4, so a tint from it shows up as more blue than
        // red.
        assertTrue(Color.blue(light.getToolbar()) > Color.red(light.getToolbar()));
        assertEquals(Color.WHITE, pure.getToolbar());
        assertTrue(luminance(dark.getToolbar()) < 0.2f);

        for (ColorManager cm : new ColorManager[]{light, dark, pure}) {
            // Contrast is the luminance difference between body text and tapp background; it must
            // exceed 0.7 in every mode.
            float contrast = Math.abs(luminance(cm.getBodyText()) - luminance(cm.getTappBackground()));
            assertTrue(cm.getMode() + " text on its background", contrast > 0.7f);
            // In every mode the status bar is darker than the toolbar.
            assertTrue(luminance(cm.getStatusBar()) < luminance(cm.getToolbar()));
        }
        assertEquals(Color.WHITE, dark.getBodyText());
        assertTrue(luminance(dark.getTappBackground()) < 0.2f);
    }

    @Test
    public void modeOrdinalsAreTheColormodesSent() {
        // The ordinals are the mode values that are sent, so reordering the enum would change
        // them.
        assertEquals(0, ColorManager.MODE.LIGHT.ordinal());
        assertEquals(1, ColorManager.MODE.DARK.ordinal());
        assertEquals(2, ColorManager.MODE.PURE.ordinal());
    }
}
