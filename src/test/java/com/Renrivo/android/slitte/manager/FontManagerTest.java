package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    /** The menu's typefaces after the app start, and the font file that the QR scanner loads from the assets. */
    @Test
    public void initializeSetsTheMenuTypefacesAndTheFontFileIsInTheAssets() {
        // The NORMAL and BOLD typefaces are read only after initialize, which the app's start
        // calls.
        FontManager.initialize();

        assertEquals(Typeface.NORMAL, FontManager.NORMAL.getStyle());
        assertEquals(Typeface.BOLD, FontManager.BOLD.getStyle());
        // createFromAsset throws when the file is not in the assets, so this checks that the name
        // resolves.
        assertNotNull(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), FontManager.getFontName()));
    }
}
