package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the audio calls (PLAYBACK_CONTROL, SPEECH_TO_TEXT, TEXT_TO_SPEECH, PLAY_SOUND, …) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsAudioFactory {

    /**
     * The web view is not kept. Creating this object has no other effect.
     */
    public ChaynsAudioFactory(IChaynsWebView webView) {
    }
}
