/*
 * Hosts a page for one site in a WebView and bridges it to native features. The constructor
 * configures the web settings and user agent, then builds a shared IChaynsWebView wrapper that
 * every call factory and call interface receives. Native results such as QR scans, NFC reads,
 * picked images and file uploads come in through event-bus subscriptions or public fire methods,
 * and each is passed to a callback the page registered on that wrapper. When a site id is given to
 * loadUrl, page changes reported by the activity's client are saved per site, and a later load can
 * resume at the saved page. An inner chrome client shows fullscreen video, and a custom back step
 * skips history entries that repeat the current url.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface;
import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory;
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory;
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory;
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory;
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Map;

public class ChaynsLocationWebView extends BaseChaynsWebView {
    /**
     * Logging tag; holds the fully qualified class name.
     */
    private final String TAG = ChaynsLocationWebView.class.getName();
    ChaynsCalls mChaynsCalls;
    PaymentCallsInterface mPaymentCallsInterface;
    IChaynsWebView chaynsWebView;
    /**
     * Compared against each reported url so that a repeat of that url is not saved again.
     */
    String lastUpdateUrl = null;

    /**
     * Set only by the site-aware loadUrl overloads; while it is null, no position is saved or
     * restored.
     */
    private String siteId = null;

    /**
     * The context must be an Activity, because the wrapper construction casts getContext() to
     * Activity and would otherwise throw ClassCastException.
     */
    public ChaynsLocationWebView(Context context) {
        super(context);

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        context.getPackageManager();

        final String userAgent = settings.getUserAgentString();
        int locationId = SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid);
        final String site = SlitteApp.getSiteID();
        final String appversion = String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext()));
        // Appends an app marker, the version code, the location id and the site id to the default
        // agent; for example, with agent "UA", the chayns app, version code 123, location 77 and
        // site "S", the result is "UA mychayns/123 (Web; 77; S)".
        settings.setUserAgentString(userAgent + (SlitteApp.isChaynsApp() ? " mychayns/" : " chayns/") + appversion + " (Web; " + locationId + "; " + site + ")");

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setGeolocationEnabled(true);
        // The geolocation database path is the app's files directory followed by
        // "/data/<package>/databases/".
        settings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/databases/");

        settings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(SlitteApp.getAppContext().getCacheDir().getAbsolutePath());
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);

        // Must run before initFactories, because every factory is built with chaynsWebView and
        // would receive null if this assignment came later; getTag() is cast to Tab here even
        // though no tag has been set yet during construction.
        chaynsWebView = new ChaynsCallsImpl(ChaynsLocationWebView.this, (Activity) getContext(), (Tab) getTag(), null, null);
        mChaynsCalls = new ChaynsCalls(initFactories());

        new ChaynsLocationCallsInterface(mChaynsCalls, chaynsWebView);
        mPaymentCallsInterface = new PaymentCallsInterface(mChaynsCalls, chaynsWebView);

        // Registers only with the main bus so the @Subscribe handlers receive events; onResume
        // registers with both the main bus and the notification bus.
        EventBus.getInstance().register(this);


        // Runs only on API levels above 21, so API 21 itself does not enable third-party cookies
        // here.
        if (Build.VERSION.SDK_INT > 21) {
            final CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    public IChaynsWebView getChaynsWebView() {
        return chaynsWebView;
    }

    /**
     * The last-position saving depends on this hook: only a SlitteActivity.MyWebViewClient reports
     * urls to updateHistory, so with any other client nothing is saved.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        if (client instanceof SlitteActivity.MyWebViewClient) {
            ((SlitteActivity.MyWebViewClient) client).updateHistoryCallback = (url) -> updateHistory(url);
        }
    }

    /**
     * Saves the reported url as "last_position" in this site's preferences. It returns without
     * saving when the url is null, when it equals lastUpdateUrl, or when no site id is set yet.
     * The write uses apply(), so it is stored asynchronously.
     */
    private void updateHistory(String url) {
        Log.v(TAG, "update_history", new LogData().add("url", url));
        if (url == null)
            return;
        System.out.println("update_history " + url);
        if (lastUpdateUrl != null && lastUpdateUrl.equals(url))
            return;

        final SharedPreferences prefs = getPreferences(siteId);
        if (prefs == null)
            return;

        prefs.edit().putString("last_position", url).apply();
    }

    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(final String url, final Map<String, String> header) {
        super.loadUrl(url, header);
    }

    /**
     * siteId must be assigned before checkLastPosition runs, because that method and later
     * updateHistory calls read it. Passing false for dontCheckLastPosition lets a saved page
     * replace the requested url.
     */
    public void loadUrl(final String url, final String siteID, boolean dontCheckLastPosition) {
        this.siteId = siteID;
        super.loadUrl(!dontCheckLastPosition ? checkLastPosition(url) : url);
        SlitteActivity.getInstance().checkUrlTimeout(1, false);
    }

    /**
     * Does the same as the three-argument overload, but also sends the extra headers with the
     * load.
     */
    public void loadUrl(final String url, final Map<String, String> header, final String siteID, boolean dontCheckLastPosition) {
        this.siteId = siteID;
        super.loadUrl(!dontCheckLastPosition ? checkLastPosition(url) : url, header);
        SlitteActivity.getInstance().checkUrlTimeout(1, false);
    }

    /**
     * Returns the saved position instead of the requested url only when every test passes: a site
     * id is set, saving is enabled, a position is saved, it differs from the request, it has an
     * authority, and that authority equals the request's authority. For example, a saved page on
     * authority h with path /p and a request for h's root gives the saved page, while a request on
     * another authority gives the request unchanged. Any exception falls back to the requested
     * url.
     */
    private String checkLastPosition(String _url) {
        try {
            if (siteId == null)
                return _url;
            final boolean save = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION);
            if (!save)
                return _url;
            // prefs is non-null here because siteId was checked above.
            final SharedPreferences prefs = getPreferences(siteId);
            final String last_position = prefs.getString("last_position", null);
            if (last_position == null)
                return _url;
            if (_url == null) {
                Log.e(TAG, "Uri is null!");
                return null;
            }

            System.out.println("check_last_position " + _url);

            if (last_position.equals(_url))
                return _url;

            final Uri last = Uri.parse(last_position);
            final Uri current = Uri.parse(_url);
            // A saved value without an authority, such as a bare path, is never restored.
            if (last.getAuthority() == null)
                return _url;
            if (!last.getAuthority().equals(current.getAuthority()))
                return _url;
            return last_position;
        } catch (Exception e) {
            return _url;
        }
    }

    /**
     * Keeps one private preferences file per site, named "ChaynsLocationWebView_" plus the id, so
     * positions for different sites never overwrite each other.
     */
    private SharedPreferences getPreferences(String siteId) {
        if (siteId == null)
            return null;
        return getContext().getSharedPreferences("ChaynsLocationWebView_" + siteId, Context.MODE_PRIVATE);
    }

    @Override
    public void destroy() {
        // Wrapper callbacks are removed before the WebView is destroyed.
        chaynsWebView.removeCallbacks();
        super.destroy();
        // All three steps share one try block, so an exception from the first unregister skips the
        // visibility notice and the notification-bus unregister. The exception is printed and
        // swallowed, so destroy still returns normally.
        try {
            EventBus.getInstance().unregister(this);
            if (chaynsWebView != null) {
                chaynsWebView.tappVisibilityChanged();
            }
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list that ChaynsCalls receives, with each factory bound to the same wrapper. On
     * the chayns app it also registers a default QR_CODE callback. Because it reads chaynsWebView,
     * it must be called after that field is set.
     */
    public ArrayList<Object> initFactories() {
        ArrayList<Object> factoryInstances = new ArrayList<>();

        ChaynsBluetoothFactory bluetoothFactory = new ChaynsBluetoothFactory(chaynsWebView);
        factoryInstances.add(bluetoothFactory);

        ChaynsNFCFactory nfcFactory = new ChaynsNFCFactory(chaynsWebView);
        factoryInstances.add(nfcFactory);

        ChaynsQRCodeFactory qrCodeFactory = new ChaynsQRCodeFactory(chaynsWebView);
        factoryInstances.add(qrCodeFactory);

        // Only the UI factory is told which kind of web view it serves.
        ChaynsUIFactory uiFactory = new ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW);
        factoryInstances.add(uiFactory);

        ChaynsDataFactory dataFactory = new ChaynsDataFactory(chaynsWebView);
        factoryInstances.add(dataFactory);

        ChaynsPaymentFactory paymentFactory = new ChaynsPaymentFactory(chaynsWebView);
        factoryInstances.add(paymentFactory);

        ChaynsLoginFactory loginFactory = new ChaynsLoginFactory(chaynsWebView);
        factoryInstances.add(loginFactory);

        ChaynsUIActionFactory uiActionFactory = new ChaynsUIActionFactory(chaynsWebView);
        factoryInstances.add(uiActionFactory);

        ChaynsDialogFactory dialogFactory = new ChaynsDialogFactory(chaynsWebView);
        factoryInstances.add(dialogFactory);

        ChaynsGeoLocationFactory geoLocationFactory = new ChaynsGeoLocationFactory(chaynsWebView);
        factoryInstances.add(geoLocationFactory);

        ChaynsDeviceFactory deviceFactory = new ChaynsDeviceFactory(chaynsWebView);
        factoryInstances.add(deviceFactory);

        ChaynsTappFactory tappFactory = new ChaynsTappFactory(chaynsWebView);
        factoryInstances.add(tappFactory);

        ChaynsDeviceFactory deviceInfoFactory = new ChaynsDeviceFactory(chaynsWebView);
        factoryInstances.add(deviceInfoFactory);

        // This default QR_CODE callback wraps the scan in a ChaynsCallReturn whose first argument
        // is null and calls the page's qrCodeScannerChaynsCallback function with the Gson JSON.
        // fireQRCodeResult does not remove QR_CODE, so the callback keeps serving later scans.
        if (SlitteApp.isChaynsApp()) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, new IValueCallback<QRScanCall.QRScanCallResponse>() {
                @Override
                public void callback(QRScanCall.QRScanCallResponse qrScanCallResponse) {
                    Gson gson = new Gson();
                    BaseChaynsCall.ChaynsCallReturn<QRScanCall.QRScanCallResponse> ccr =
                            new BaseChaynsCall.ChaynsCallReturn<>(null, qrScanCallResponse);
                    chaynsWebView.loadUrl("javascript:qrCodeScannerChaynsCallback(" + gson.toJson(ccr) + ")");
                }
            });
        }

        return factoryInstances;
    }

    /**
     * Each bus is unregistered in its own try block, so an exception from the first does not stop
     * the second from being unregistered.
     */
    public void onPause() {
        super.onPause();
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers with both buses again after a pause; no try block is used, so any exception from
     * register reaches the caller.
     */
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
    }

    /**
     * Returns without doing anything when neither QR callback is registered. QR_CODE_ADVANCED
     * takes priority and is removed after one use, so the next scan goes to the plain QR_CODE
     * callback, which stays registered.
     */
    public void fireQRCodeResult(String QRCode, RequestGeoLocationCall.GeoLocation location) {
        if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE) && !chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            return;
        }
        QRScanCall.QRScanCallResponse qrScanCallResponse = new QRScanCall.QRScanCallResponse(QRCode, location);

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(qrScanCallResponse);
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        } else {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE).callback(qrScanCallResponse);
        }
    }

    /**
     * Any NFC_RECOGNITION callback receives the event first. If a silent-disconnect callback
     * exists and the event reports a disconnect, that callback is handed to SlitteApp under the
     * tab's tapp id and then cleared, so it is handed over once. In every other case, including a
     * null event, all callbacks stored for that tapp id are removed. Both branches do nothing
     * further unless the view's tag is a Tab.
     */
    @Subscribe
    public void onNFCCardRecognitionEvent(OnNFCCardRecognitionEvent event) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            IValueCallback<OnNFCCardRecognitionEvent> recognitionCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION);
            recognitionCallback.callback(event);
        }

        if (chaynsWebView.getNFCSilentDisconnectCallback() != null && event != null && !event.isConnected()) {
            if (!(getTag() instanceof Tab)) return;
            Tab tab = (Tab) getTag();
            if (tab == null) return;
            SlitteApp.addTappCallback(tab.getTappID(), chaynsWebView.getNFCSilentDisconnectCallback());
            chaynsWebView.setNFCSilentDisconnectCallback(null);
        } else {
            if (!(getTag() instanceof Tab)) return;
            Tab tab = (Tab) getTag();
            if (tab == null) return;
            SlitteApp.removeTappCallbacks(tab.getTappID());
        }
    }

    /**
     * Runs on the UI thread and returns at once when there is no activity. The person-id callback
     * gets the account's person id when an account is present, and otherwise gets the RFID or "".
     * The RFID callback always gets the RFID or "". Neither callback is removed. For example, an
     * event with no account and a null RFID sends "" to both callbacks.
     */
    @Subscribe
    public void onProCard(OnProCardEvent event) {
        Log.v(TAG, "onProCard");
        if (chaynsWebView.getActivity() == null) return;
        chaynsWebView.getActivity().runOnUiThread(() -> {
            if (isNFCEnabled()) {
                IValueCallback<String> personIDCallback = null;
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {
                    personIDCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_PERSONID);
                }
                if (event != null && event.getAccount() != null) {
                    if (personIDCallback != null) {
                        personIDCallback.callback(event.getAccount().getPersonId());
                    }
                } else {
                    String rfidString = (event == null || event.getRFID() == null ? "" : event.getRFID());
                    if (personIDCallback != null) {
                        personIDCallback.callback(rfidString);
                    }
                }
            }
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                IValueCallback<String> rfidCallback = null;
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                    rfidCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID);
                }
                String rfid = (event == null || event.getRFID() == null ? "" : event.getRFID());
                if (rfidCallback != null) {
                    rfidCallback.callback(rfid);
                }
            }
        });
    }

    /**
     * True when the page registered an RFID callback, a person-id callback, or both; recognition
     * callbacks alone do not count.
     */
    public boolean isNFCEnabled() {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) || chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID);
    }

    public boolean isNFCRecognitionOn() {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION);
    }

    public boolean isNFCRfidCallbackOn() {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID);
    }

    public boolean isNFCPersonIDCallbackOn() {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID);
    }

    public IChaynsWebView getChaynsCalls() {
        return chaynsWebView;
    }

    /**
     * Passes the JSON to CLOSE_INTERNAL without removing it, so repeated calls reach the same
     * callback; does nothing when none is registered.
     */
    public void closeInternalFired(String json) {
        IValueCallback<String> closeCallback = null;
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            closeCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL);
        }
        if (closeCallback != null) {
            closeCallback.callback(json);
        }
    }

    /**
     * UPLOAD_IMAGE is used once and then removed, while the choose-picture flag is reset even when
     * no callback was waiting.
     */
    @Subscribe
    public void onChoosePictureEvent(final OnChoosePictureEvent event) {
        chaynsWebView.getActivity().runOnUiThread(() -> {
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                chaynsWebView.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE).callback(event.getURL());
                chaynsWebView.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE);
            }
            chaynsWebView.setIsChoosePicture(false);
        });
    }

    /**
     * FILE_CHOOSER is used once; the upload server url is cleared only when that callback was
     * present.
     */
    @Subscribe
    public void onFileUploadResultEvent(OnFileUploadResultEvent event) {
        if (event == null) return;
        chaynsWebView.getActivity().runOnUiThread(() -> {
            if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                return;
            }
            chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER).callback(event.getResponse());
            chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER);
            chaynsWebView.setFileUploadServerUrl(null);
        });
    }

    /**
     * The check matches a drag whose deltaY exactly cancels the current scroll and is less than
     * -1. For example, with scrollY 40 and deltaY -40 the scroll is dropped, while with scrollY 1
     * and deltaY -1 it goes through. Returning false without calling super applies no scroll for
     * that drag.
     */
    @Override
    public boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        // Suppress the pull-down overscroll while a video is shown fullscreen
        if (getWebChromeClient() instanceof ChaynsLocationWebChromeClient && ((ChaynsLocationWebChromeClient) getWebChromeClient()).isFullscreen() && deltaY == -scrollY && deltaY < -1)
            return false;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Inner class, so it uses the outer view's wrapper, context and postDelayed. Showing a video
     * moves the custom view into the activity's decor view, hides the system bars and allows
     * sensor rotation. Hiding it restores the saved UI flags and orientation.
     */
    public class ChaynsLocationWebChromeClient extends WebChromeClient {
        /**
         * Read by overScrollBy; while true, pull-down over-scroll is suppressed.
         */
        private boolean fullscreen = false;

        private View mVideoProgressView;
        private FrameLayout customViewContainer;
        private View mTempCustomView;
        private WebChromeClient.CustomViewCallback mCallback;
        /**
         * Saved when fullscreen starts and restored when it ends.
         */
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // With no custom view shown, the method only clears the flag; this also covers the
            // branch where a non-SlitteActivity host rejected the view.
            if (mTempCustomView == null) {
                fullscreen = false;
                return;
            }
            if (customViewContainer != null) {
                customViewContainer.removeView(mTempCustomView);
                mTempCustomView = null;
                customViewContainer.setSystemUiVisibility(mOriginalSystemUiVisibility);
                chaynsWebView.getActivity().setRequestedOrientation(mOriginalOrientation);
            }
            // mCallback is non-null here, because onShowCustomView sets it whenever
            // mTempCustomView stays set.
            mCallback.onCustomViewHidden();
            mCallback = null;
            // The flag is cleared after 500 ms, so overScrollBy keeps suppressing pull-down for
            // that long after leaving fullscreen.
            postDelayed(() -> fullscreen = false, 500);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A 1×1 ARGB_8888 bitmap, whose pixels start transparent, is used as the video poster.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused for every later video.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // A second show request while a view is active is refused at once by telling its
            // callback the view is hidden.
            if (mTempCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullscreen = true;
            mTempCustomView = view;

            // Assumes the decor view is a FrameLayout; the cast throws otherwise.
            customViewContainer = (FrameLayout) chaynsWebView.getActivity().getWindow().getDecorView();

            // Only a SlitteActivity host enters fullscreen; any other host has its state reverted
            // and the callback told the view is hidden.
            if (chaynsWebView.getActivity() instanceof SlitteActivity) {
                mOriginalSystemUiVisibility = customViewContainer.getSystemUiVisibility();
                mOriginalOrientation = chaynsWebView.getActivity().getRequestedOrientation();

                mCallback = callback;

                customViewContainer.addView(view);

                customViewContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

                chaynsWebView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                mTempCustomView = null;
                fullscreen = false;
                callback.onCustomViewHidden();
            }
        }

        public boolean isFullscreen() {
            return fullscreen;
        }
    }

    /**
     * Both visibility callbacks feed the same handler, so one change can notify the wrapper twice.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        handleVisibilityChanged(visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handleVisibilityChanged(visibility);
    }

    /**
     * VISIBLE sends "onFocus" only when isShown() confirms that this view and all its ancestors
     * are visible. INVISIBLE and GONE both send "onLeave". Exceptions are printed and swallowed so
     * that visibility handling never throws.
     */
    private void handleVisibilityChanged(int visibility) {
        IChaynsWebView webView = chaynsWebView;
        if (webView == null) return;
        switch (visibility) {
            case View.VISIBLE:
                try {
                    if (!isShown()) break;
                    webView.tappVisibilityChanged("onFocus");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case View.INVISIBLE:
                try {
                    webView.tappVisibilityChanged("onLeave");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case View.GONE:
                try {
                    webView.tappVisibilityChanged("onLeave");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Steps back to the nearest earlier entry whose url differs from the current one. For example,
     * with history [A, B, B] at index 2, index 1 matches B and index 0 is A, so it goes back 2. It
     * returns false when every earlier entry shares the url or when an exception occurs, and it
     * returns true once navigation has been started.
     */
    public boolean tryGoBack() {
        if (!canGoBack()) {
            return false;
        }
        try {
            WebBackForwardList webBackForwardList = copyBackForwardList();
            int compareIndex = webBackForwardList.getCurrentIndex();
            String url = webBackForwardList.getItemAtIndex(compareIndex).getUrl();
            // Steps back to the nearest history entry with a different url
            Integer index = null;
            for (int i = 1; i <= webBackForwardList.getCurrentIndex(); i++) {
                int search = compareIndex -i;
                if (search < 0) break;
                if (!webBackForwardList.getItemAtIndex(search).getUrl().equals(url)) {
                    index = i;
                    break;
                }
            }
            if (index == null) {
                return false;
            }
            goBackOrForward(index*-1);
            // compareIndex equals index only when the target is entry 0. After 100 ms, if the
            // current url still equals the url it started from, the page is reloaded.
            if (compareIndex == index) {
                new Handler().postDelayed(() -> {
                    WebHistoryItem item = copyBackForwardList().getCurrentItem();
                    if (item == null) return;
                    String currentUrl = item.getUrl();
                    if (!url.equals(currentUrl)) return;
                    reload();
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
