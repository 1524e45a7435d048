/*
 * Checks IconManager's lookup from icon names to glyphs. Several spellings of one name must land
 * on the same enum value, and the returned text must show that glyph in an IconTextView. Unknown
 * or null names give null or empty text.
 */
package com.Renrivo.android.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.IconTextView;

import com.Renrivo.android.icons.iconify.Iconify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconManagerTest {

    /**
     * The expected glyph is taken from the icon library's own fa_home, so the app's enum must
     * carry the same character.
     */
    private static final char FA_HOME = com.joanzapata.android.iconify.Iconify.IconValue.fa_home.character();

    private final IconManager m_icons = IconManager.getINSTANCE();

    @Test
    public void aTappsIconNameShowsAsItsGlyphInAnIconTextView() {
        Context context = RuntimeEnvironment.getApplication();
        IconTextView view = new IconTextView(context);

        view.setText(m_icons.getFontAwesomeIcon("fa-home"));
        // getFontAwesomeIcon's text turns into the one glyph character once set on an
        // IconTextView.
        assertEquals(String.valueOf(FA_HOME), view.getText().toString());

        view.setText(m_icons.getFontAwesomeIcon(Iconify.IconValue.ts_chayns.name()));
        assertEquals(String.valueOf(Iconify.IconValue.ts_chayns.character()), view.getText().toString());
    }

    @Test
    public void namesAreFoundWithOrWithoutPrefixAndInEitherSpelling() {
        // Case, hyphen or underscore, a missing "fa" prefix and surrounding spaces all lead to
        // fa_home. The name is passed as the message so a failure shows which spelling broke.
        for (String name : new String[]{"fa-home", "fa_home", "FA-Home", " home "}) {
            Iconify.IconValue icon = m_icons.getFontAwesomeIconName(name);
            assertEquals(name, "fa_home", icon.name());
            assertEquals(name, FA_HOME, icon.character());
        }
        // Names with the ts prefix map to the app's own icons in the same ways.
        assertSame(Iconify.IconValue.ts_chayns, m_icons.getFontAwesomeIconName("ts-chayns"));
        assertSame(Iconify.IconValue.ts_chayns_scan, m_icons.getFontAwesomeIconName("ts_chayns_scan"));
    }

    @Test
    public void unknownNamesHaveNoIcon() {
        assertNull(m_icons.getFontAwesomeIconName("fa-no-such-icon"));
        assertNull(m_icons.getFontAwesomeIconName(null));
        // For an unknown name the icon text is empty, not null.
        assertEquals("", m_icons.getFontAwesomeIcon("ts_unknown"));
    }
}
