/*
 * Checks that TextToSpeechManager holds messages spoken before its engine is initialised and
 * speaks them in order once init succeeds. Robolectric's ShadowTextToSpeech lets the test fire
 * onInit by hand and read back what was spoken.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.Renrivo.android.slitte.AppReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/** Messages read aloud (push messages with speech): in the device's language, none lost before the engine is ready. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void messagesWaitForTheEngineAndAreSpokenInTheDevicesLanguage() {
        // The default locale is marked available so the manager's choice of the device language
        // can succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeechManager manager = TextToSpeechManager.getInstance(RuntimeEnvironment.getApplication());
        manager.speakMessage("Neue Nachricht");
        manager.speakMessage("Tor!");
        // The last engine created is the one getInstance made for the manager.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(engine.getSpokenTextList().isEmpty());

        // Nothing runs the init callback in the shadow, so it is fired here. Both held messages
        // follow it.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("Neue Nachricht", "Tor!"), engine.getSpokenTextList());
        assertEquals(Locale.getDefault(), engine.getCurrentLanguage());
        // QUEUE_ADD lets the second message follow the first instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    }
}
