/*
 * Declares operations to show, generate and scan QR codes; scanning comes in full, sliding and
 * hidden forms, and the full and sliding forms share QRScanCallResponse as their callback type.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public interface QRCodeFactory {

    void showQRCode(final String text);

    void generateQRCode(String text, Callback<String> callback);

    /**
     * Options are positional: autoclose precedes the camera and frame flags, then come the two
     * dialog strings and two final booleans, so callers must keep this order.
     */
    void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int autoclose, boolean closeCamera, boolean noFrame, boolean noDeviceInfo, String DialogTitle, String DialogSubTitle, boolean ccAnimation, boolean callbackLiveQRCode);

    void showOPMQRCode();

    void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean closeScanner, boolean callbackLiveQRCode);

    void hiddenQRScan(boolean callbackLiveQRCode, QRScanCall.CameraType cameraType, Callback<String> callback);
}
