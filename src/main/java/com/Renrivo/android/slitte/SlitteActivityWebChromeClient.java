/*
 * Web chrome client for the site web view that hands file choosing, geolocation prompts and other
 * permission requests back to SlitteActivity.
 */
package com.Renrivo.android.slitte;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;

class SlitteActivityWebChromeClient extends ChaynsLocationWebView.ChaynsLocationWebChromeClient {
    final SlitteActivity activity;
    SlitteActivityWebChromeClient(SlitteActivity activity, ChaynsLocationWebView view) {
        // The parent is an inner class of ChaynsLocationWebView, so the qualified super call binds
        // it to the given view instance.
        view.super();
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        activity.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams);
        // Returning true tells the WebView that the activity will answer filePathCallback itself.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Callback and origin are kept on the activity and read back when the check completes, so
        // a later prompt replaces them.
        activity.geoLocationCallback = callback;
        activity.geoLocationString = origin;
        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, (granted) -> {
            // The same result is passed for allow and for retain, so a grant is remembered by the
            // WebView.
            activity.geoLocationCallback.invoke(activity.geoLocationString, granted, granted);
        });
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Every dialog path answers the request: OK grants all requested resources, while Cancel
        // and dismissing deny it.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(request.getOrigin() + "\n" + TextUtils.join("\n", request.getResources()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                .setOnCancelListener(dialog -> request.deny())
                .show());
    }
}
