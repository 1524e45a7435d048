package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * NFC calls (NFCPersonIdCall, NFCRfidCall, NFCCardRecognitionCall): each card the device reads.
 */
public interface NFCFactory {

    /**
     * @param callback receives the person id of each card read (its RFID if the card's person is unknown)
     */
    void registerNFCPersonId(Callback<String> callback);

    /**
     * @param callback receives the RFID of each card read
     */
    void registerNFCRfid(Callback<String> callback);

    /**
     * @param callback receives whether a card is connected, on each change
     */
    void registerNFCCardRecognition(Callback<Boolean> callback);
}
