package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private static final String TAG = TextToSpeechManager.class.getName();

    private static TextToSpeechManager m_instance = null;

    private TextToSpeech m_text2Speech = null;
    private Context m_context = null;

    private boolean m_isInitialized;

    /** Messages handed in before the engine was ready, spoken once it is. */
    private final List<String> m_pendingMessages = new ArrayList<>();


    private ICallback m_initializedCallback;

    public TextToSpeechManager(Context context) {

        Log.v(TAG, "TextToSpeechManager");
        this.m_context = context;
        // The engine reports readiness through onInit on this instance; until then m_isInitialized
        // stays false.
        this.m_text2Speech = new TextToSpeech(this.m_context.getApplicationContext(), this);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static TextToSpeechManager getInstance(Context context) {
        if (null == m_instance) {
            m_instance = new TextToSpeechManager(context);
        }

        return m_instance;
    }

    /**
     * If the engine is already ready the callback runs at once; otherwise onInit runs it, and only
     * on SUCCESS.
     */
    public void setInitCallback(ICallback callback) {
        this.m_initializedCallback = callback;
        if (m_isInitialized && this.m_initializedCallback != null) {
            this.m_initializedCallback.callback();
        }
    }

    /**
     * Invoked when the text-to-speech engine is initialized. If the engine
     * is successfully loaded and the users default locale is available, that
     * locale is activated for the audio interpretation.
     *
     * @param status
     */
    @Override
    public void onInit(int status) {

        Log.v(TAG, "onInit");
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {

            m_isInitialized = true;

            // The default locale is applied only when at least LANG_AVAILABLE; otherwise the
            // engine keeps its current language.
            if (m_text2Speech.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE) {
                m_text2Speech.setLanguage(Locale.getDefault());
            }

            if (this.m_initializedCallback != null) {
                this.m_initializedCallback.callback();
            }
            // m_isInitialized is already true here, so speakMessage speaks instead of adding to
            // the list being iterated.
            for (String message : m_pendingMessages) {
                speakMessage(message);
            }
            m_pendingMessages.clear();
        }
    }


    /**
     * The method passes the specified message to the TTS engine so it can be
     * spoken by the users defined device.
     *
     * @param message {@link String} which should be spoken by the device
     */
    public void speakMessage(String message) {

        Log.v(TAG, "speakMessage");
        // Until onInit reports SUCCESS, messages are only queued; after an ERROR status they are
        // never spoken.
        if (!m_isInitialized) {
            m_pendingMessages.add(message);
            return;
        }
        // QUEUE_ADD appends to the engine queue instead of interrupting speech in progress.
        m_text2Speech.speak(message, TextToSpeech.QUEUE_ADD, null);
    }

    public void setLanguage(String language) {
        // Expects a language code such as "de", with no country part.
        Locale loc = new Locale(language);
        m_text2Speech.setLanguage(loc);
    }
}
