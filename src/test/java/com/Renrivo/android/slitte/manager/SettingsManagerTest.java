/*
 * Feeds the settings singleton one site's location settings before each test and reads back the
 * values derived from them. These are the theme colour and mode from the design block, push
 * categories looked up by name and push settings looked up by type id. The last test shows that
 * device settings from the server overwrite a push setting only after the local change is marked
 * as saved.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.AppReset;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Rule
    public final AppReset reset = new AppReset();

    private final SettingsManager m_settings = SettingsManager.getINSTANCE();

    @Before
    public void site() {
        // The colour comes without a hash and the mode as a number; two push types and one
        // category let each lookup be tested for both a hit and a miss.
        m_settings.setLocationSettings(JsonParser.parseString("{\"design\": {\"color\": \"AC0000\", \"colorMode\": 1},"
                + " \"pushTypes\": [{\"id\": 1}, {\"id\": 2}], \"pushCategories\": [{\"name\": \"reply\", \"textInput\": \"Answer\"}]}"));
    }

    @Test
    public void designGivesColourWithHashAndModeByOrdinal() {
        assertEquals("#AC0000", m_settings.getThemeColor());
        // colorMode 1 comes back as DARK, and the stored colour gains a leading hash.
        assertEquals(ColorManager.MODE.DARK, m_settings.getThemeMode());
        assertNull(m_settings.getPushCategory("other"));
        assertEquals("Answer", m_settings.getPushCategory("reply").getTextInput());
    }

    /** Each push type of the site has a setting (all on until chosen); other ids have none. */
    @Test
    public void pushTypesOfTheSiteHaveSettingsOthersNone() {
        PushSetting news = m_settings.getPushSetting(1);
        assertEquals(1, news.getId());
        // A site push type the user never changed has both display and sound on.
        assertTrue(news.isDisplay() && news.isSound());
        // Id 7 is not among the site's push types, so there is no setting at all rather than a
        // default one.
        assertNull(m_settings.getPushSetting(7));
    }

    /** Settings stored on the server replace the ones here only when nothing changed here is unsent. */
    @Test
    public void storedPushSettingsDoNotOverwriteUnsentChanges() {
        PushSetting chat = m_settings.getPushSetting(2);
        chat.setDisplay(false);
        // Saving leaves the change unsent, so the server's display true for id 2 is ignored on the
        // next device-settings update.
        m_settings.savePushSetting(chat);

        m_settings.setDeviceSettings(JsonParser.parseString("{\"pushSettings\": [{\"id\": 2, \"display\": true}]}"));
        assertFalse(m_settings.getPushSetting(2).isDisplay());

        // Once the change is flagged as saved, the same server JSON replaces the local value and
        // display is true again.
        m_settings.setPushSaved(true);
        m_settings.setDeviceSettings(JsonParser.parseString("{\"pushSettings\": [{\"id\": 2, \"display\": true}]}"));
        assertTrue(m_settings.getPushSetting(2).isDisplay());
    }
}
