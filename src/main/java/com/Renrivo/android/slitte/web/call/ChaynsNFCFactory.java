package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the NFC calls (NFC_CALLBACK_PERSONID, NFC_CALLBACK_RFID, NFC_SCAN_CARD_RECOGNITION, IS_NFC_ENABLED) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsNFCFactory {

    public ChaynsNFCFactory(IChaynsWebView webView) {
    }
}
