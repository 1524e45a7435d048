/*
 * Draws icons through SlitteApp.faIconAsBitmap under native graphics, so real pixels can be read.
 * Each bitmap must be square at the bottom navigation icon width, and its fully opaque pixels must
 * all be the scheme's body text colour; an unknown icon name leaves no opaque pixel.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.iconify.Iconify;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/** Font Awesome and the app's own icons as bitmaps (bottom navigation, "more" list, scan bubble), really drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconBitmapTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The colours of the bitmap's opaque pixels. */
    private static Set<Integer> ink(Bitmap bitmap) {
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The unsigned shift leaves just the alpha byte, so only alpha 0xFF counts, e.g.
                // 0x80112233 gives 0x80 and is skipped; this keeps the blended colours of
                // anti-aliased edges out.
                if (bitmap.getPixel(x, y) >>> 24 == 0xFF) {
                    colours.add(bitmap.getPixel(x, y));
                }
            }
        }
        return colours;
    }

    @Test
    public void iconsAreDrawnInTheTextColourOfTheScheme() {
        int size = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_icon_width);
        Set<Integer> text = Set.of(ColorManager.getINSTANCE().getBodyText());
        for (String name : new String[]{"fa-cogs", "ts-chayns", "ts_qr_code"}) {
            Bitmap icon = SlitteApp.faIconAsBitmap(name, false, Iconify.FAIconStyle.SOLID);
            assertEquals(size, icon.getWidth());
            assertEquals(size, icon.getHeight());
            // Equality with a one-colour set needs at least one opaque pixel, and every opaque
            // pixel in that colour.
            assertEquals(name, text, ink(icon));
        }
        // a name without a glyph leaves the bitmap empty
        assertTrue(ink(SlitteApp.faIconAsBitmap("fa-no-such-icon", true, Iconify.FAIconStyle.REGULAR)).isEmpty());
    }
}
