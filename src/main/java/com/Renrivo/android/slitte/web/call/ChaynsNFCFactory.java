package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * The NFC calls of a web view (NFC_CALLBACK_PERSONID, NFC_CALLBACK_RFID, NFC_SCAN_CARD_RECOGNITION): each sets the
 * callback that the web view answers with the cards the main screen reads (OnProCardEvent, OnNFCCardRecognitionEvent),
 * and turns NFC on (OnNFCEvent) until the web view is reset.
 */
public class ChaynsNFCFactory implements NFCFactory {

    private final IChaynsWebView webView;

    public ChaynsNFCFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void registerNFCPersonId(Callback<String> callback) {
        // The callback is set before NFC is turned on, so the first card read already has a
        // receiver.
        webView.setCallback(ChaynsWebViewCallback.NFC_PERSONID, (IValueCallback<String>) callback::callback);
        // Every register turns NFC on again; none of these calls turns it off.
        EventBus.getInstance().post(new OnNFCEvent(true));
    }

    @Override
    public void registerNFCRfid(Callback<String> callback) {
        webView.setCallback(ChaynsWebViewCallback.NFC_RFID, (IValueCallback<String>) callback::callback);
        EventBus.getInstance().post(new OnNFCEvent(true));
    }

    @Override
    public void registerNFCCardRecognition(Callback<Boolean> callback) {
        // The page gets only whether the card is connected, not the event itself.
        webView.setCallback(ChaynsWebViewCallback.NFC_RECOGNITION, (IValueCallback<OnNFCCardRecognitionEvent>) event -> callback.callback(event.isConnected()));
        EventBus.getInstance().post(new OnNFCEvent(true));
    }
}
