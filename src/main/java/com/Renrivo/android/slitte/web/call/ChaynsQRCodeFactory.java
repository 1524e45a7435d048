/*
 * Bridges QR-code requests from the chayns call layer to app screens: showing a code in
 * BarcodeActivity, generating a Base64 image, scanning, and opening the pay-by-app card. Most
 * actions go through the one IChaynsWebView passed in, using its activity to start screens and its
 * setCallback slots to deliver scan results after the method has returned. Scanning splits on
 * SlitteApp.isChaynsApp(). The chayns app uses the sliding scanner hosted by SlitteActivity with a
 * QR_CODE_ADVANCED callback. Other apps launch QRScannerActivity for a result with a QR_CODE
 * callback after a PHOTO permission check. In both cases the callback is registered before the
 * scanner is started.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.PayByAppCardActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsQRCodeFactory implements QRCodeFactory {
    /**
     * Action of the broadcast that scanQRCode sends to close the scanner outside the chayns app;
     * only the action is set, so any receiver registered for this action gets it.
     */
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";
    private IChaynsWebView webView;

    public ChaynsQRCodeFactory(final IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void showQRCode(final String text) {

        // The intent is built from the application context but started from the web view's
        // activity, so it starts like any in-app screen and needs no new-task flag.
        final Intent showQRIntent = new Intent(SlitteApp.getAppContext(), BarcodeActivity.class);
        showQRIntent.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, text);
        webView.getActivity().startActivity(showQRIntent);
    }

    @Override
    public void generateQRCode(String text, Callback<String> callback) {
        // Encodes at 512 by 512 and hands the Base64 string to the callback on the calling thread
        // before the method returns.
        String qrCodeBitmap = BarcodeUtils.createQRCodeBase64(text, 512, 512);
        callback.callback(qrCodeBitmap);
    }

    @Override
    public void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int autoclose, boolean closeCamera, boolean noFrame, boolean noDeviceInfo, String DialogTitle, String DialogSubTitle, boolean ccAnimation, boolean callbackLiveQRCode) {

        // With closeCamera set, the call becomes a close request: no callback is registered and
        // every other argument is ignored.
        if (closeCamera) {
            if (!SlitteApp.isChaynsApp()) {
                webView.getActivity().sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
            } else {
                // In the chayns app the sliding scanner belongs to SlitteActivity; from any other
                // host activity this close request does nothing.
                if (webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
                }
            }
        } else {

            if (SlitteApp.isChaynsApp()) {
                // The response callback is stored in the web view's QR_CODE_ADVANCED slot, so scan
                // results reach it later through the web view rather than through this method.
                webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);
                Bundle extras = new Bundle();
                // ordinal 2 selects the front camera
                if (cameraType.ordinal() == 2) {
                    extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
                }
                // callbackLiveQRCode is passed under the INTENT_EXTRA_GEOLOCATION key here and in
                // the other scanner paths.
                if (callbackLiveQRCode) {
                    extras.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
                }
                // The extras are registered before the scanner is opened, so it opens with this
                // call's camera and live-code settings; on any other host activity nothing is
                // opened.
                if (webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
                    ((SlitteActivity) webView.getActivity()).openSlidingQRScanner();
                }
            } else {
                webView.setCallback(ChaynsWebViewCallback.QR_CODE, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);
                // The lambda receives granted and launches the scanner in both cases; a denial
                // only adds the NO_PERMISSIONS flag.
                PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.PHOTO, (granted) -> {
                    Intent qrScanIntent = new Intent(webView.getActivity(), QRScannerActivity.class);
                    if (cameraType.ordinal() == 2) {
                        qrScanIntent.putExtra("INTENT_EXTRA_FRONT_CAMERA", true);
                    }
                    if (autoclose >= 1) {
                        // autoclose is multiplied by 1000 before it is passed, so 3 becomes 3000;
                        // 0 or negative values add no extra.
                        qrScanIntent.putExtra("INTENT_EXTRA_AUTO_CLOSE", autoclose * 1000);
                    }
                    if (!TextUtils.isEmpty(DialogTitle)) {
                        qrScanIntent.putExtra("INTENT_EXTRA_DIALOG_TITLE", DialogTitle);
                    }
                    if (!TextUtils.isEmpty(DialogSubTitle)) {
                        qrScanIntent.putExtra("INTENT_EXTRA_DIALOG_SUBTITLE", DialogSubTitle);
                    }
                    // Hosts that are WebActivity instances also get NO_BOTTOM_NAV set on the
                    // scanner.
                    if (webView.getActivity() instanceof WebActivity) {
                        qrScanIntent.putExtra("NO_BOTTOM_NAV", true);
                    }
                    if (ccAnimation) {
                        qrScanIntent.putExtra("INTENT_EXTRA_CCANIMATION", true);
                    }
                    if (callbackLiveQRCode) {
                        qrScanIntent.putExtra("INTENT_EXTRA_GEOLOCATION", true);
                    }

                    if (!granted) {
                        qrScanIntent.putExtra("NO_PERMISSIONS", true);
                    }
                    // The scan result comes back through the activity's onActivityResult with
                    // REQUEST_IMAGE_CAPTURE, not as a return value here.
                    webView.getActivity().startActivityForResult(qrScanIntent, QRScannerActivity.REQUEST_IMAGE_CAPTURE);
                });
            }

        }
    }

    @Override
    public void showOPMQRCode() {
        // Three guards return silently: no login, no activity, or no PRIVATE account; in these
        // cases the caller gets no sign that the card was not shown.
        if (!LoginManager.getInstance().isLoggedIn()) {
            return;
        }
        if (webView.getActivity() == null) {
            return;
        }
        if (AccountManager.getInstance().getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE) == null) {
            return;
        }

        Intent showOPMQRCodeIntent = new Intent(webView.getActivity(), PayByAppCardActivity.class);
        showOPMQRCodeIntent.setAction("INTENT_PBA_CREATE");
        webView.getActivity().startActivity(showOPMQRCodeIntent);
    }

    @Override
    public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean closeScanner, boolean callbackLiveQRCode) {

        // Closing only acts on a SlitteActivity host and returns before any callback is
        // registered.
        if (closeScanner) {
            if (webView.getActivity() instanceof SlitteActivity) {
                ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
            }
            return;
        }

        // Unlike the chayns branch of scanQRCode, this method registers the callback and the
        // extras but never calls openSlidingQRScanner itself.
        webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);
        Bundle extras = new Bundle();
        // ordinal 2 selects the front camera
        if (cameraType.ordinal() == 2) {
            extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
        }
        if (callbackLiveQRCode) {
            extras.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
        }
        if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
        }

    }

    @Override
    public void hiddenQRScan(boolean callbackLiveQRCode, QRScanCall.CameraType cameraType, Callback<String> callback) {

    }
}
