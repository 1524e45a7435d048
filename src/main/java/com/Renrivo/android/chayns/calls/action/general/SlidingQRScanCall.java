/*
 * Converts cameraType to a CameraType, then starts or cancels the sliding scanner through the call
 * interface. The QRScanCallResponse it reports is forwarded to the required callback via
 * injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Prepares (or, with cancel, closes) the sliding QR scanner; cameraType 0 auto, 1 back, 2 front; geoLocation adds the
 * location to the result.
 */
public class SlidingQRScanCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private boolean cancel;
    private int cameraType;
    private boolean geoLocation;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Only 1 and 2 select a constant directly, giving BACK and FRONT. 0, negatives and values
        // of 3 or more fall back to AUTO, so cameraType 7 gives AUTO.
        CameraType type = cameraType > 0 && cameraType < CameraType.values().length ? CameraType.values()[cameraType] : CameraType.AUTO;
        bci.getCallInterface().slidingScanQRCode(type, new Callback<QRScanCall.QRScanCallResponse>() {
            @Override
            public void callback(QRScanCall.QRScanCallResponse data) {
                injectJavascript(bci, callback, data);
            }
        }, cancel, geoLocation);
    }

    public enum CameraType {
        AUTO,
        BACK,
        FRONT
    }
}
