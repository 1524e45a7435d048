/*
 * Holds the per-web-view state that chayns calls read and change, and carries out what they ask of
 * the web view, the activity, the floating action button and the device managers. Pages register
 * callbacks by ChaynsWebViewCallback type, and the methods here fire them when the web token
 * changes, a tapp's visibility changes, the watchdog expires or a location arrives. The
 * ChaynsCalls object comes from the first BaseCallsInterface added as a JavaScript interface, so
 * getCallInterface returns null until then. The watchdog and BLE search timers run on a
 * main-looper Handler, and button changes are posted to the button's own queue.
 */
package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.facebook.CallbackManager;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What the chayns calls of one web view ({@link ChaynsWebView} or {@link ChaynsLocationWebView}) ask of it: the
 * callbacks the pages registered, the call settings they made, and the web view's own actions.
 */
public class ChaynsCallsImpl implements IChaynsWebView {

    /**
     * Target of the view calls; it also supplies the context for the BLE manager and receives the
     * watchdog touch listener.
     */
    private final BaseChaynsWebView m_view;
    private final Activity m_activity;
    private final Tab m_tab;
    private final CounterFab m_fab;
    private final CallBridge m_callBridge;
    /**
     * Bound to the main looper, so the watchdog and search-timeout runnables run on the UI thread,
     * whatever thread armed them.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * Holds at most one callback per type: setCallback replaces any earlier one for the same type.
     */
    private final HashMap<ChaynsWebViewCallback, IValueCallback> m_callbacks = new HashMap<>();
    /**
     * Keyed by a string from the page, so a second listener with the same key replaces the first;
     * getErrorListener hands out this live map, not a copy.
     */
    private final HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> m_errorListener = new HashMap<>();
    private ChaynsCalls m_chaynsCalls;
    private CallbackManager m_facebookCallbackManager;
    /**
     * Never null, because setFBPermissions turns null into an empty list.
     */
    private ArrayList<String> m_fbPermissions = new ArrayList<>();
    private String m_fileUploadServerUrl;
    private UploadImageCall.Options m_imageOptions;
    private int m_nfcRecognitionInterval;
    private boolean m_nfcRecognitionVibrate;
    private String m_nfcSilentDisconnectCallback;
    private WatchdogCall.WatchDogOptions m_watchDog;
    /**
     * The pending watchdog action, kept so that a new setWatchDog or a touch can remove it from
     * m_handler before posting it again.
     */
    private Runnable m_watchDogRunnable;
    private boolean m_isChaynsWebsite;
    private boolean m_isChoosePicture;
    private boolean m_ftlRegistered;
    private boolean m_gpsScanning;
    private boolean m_gpsPermanentScanning;
    /**
     * Non-null while a live location request runs; stopLiveGeoLocation checks it to decide whether
     * the GPS manager must be stopped.
     */
    private LocationListener m_locationListener;
    private int m_backgroundColor;
    private String m_tobitLoginExtraParams;
    private String m_webToken;
    /**
     * The running Airdentify subscription, or null; startBlePersonSearch keeps at most one at a
     * time.
     */
    private AirdentifySubscription m_blePersonSearch;
    /**
     * Posted on m_handler to end a timed search; it is only set when a positive duration is given.
     */
    private Runnable m_blePersonSearchTimeout;

    public ChaynsCallsImpl(BaseChaynsWebView view, Activity activity, Tab tab, CounterFab fab, CallBridge callBridge) {
        m_view = view;
        m_activity = activity;
        m_tab = tab;
        m_fab = fab;
        m_callBridge = callBridge;
        // Taking the token at creation means checkAccessTokenChange reports only changes made
        // after this object was built.
        m_webToken = LoginManager.getInstance().getWebToken();
    }

    /**
     * @return the calls of the bridge registered on this web view (NewChaynsRequestHandler runs the URL calls with them)
     */
    ChaynsCalls getCallInterface() {
        // Null until addJavascriptInterface has received a BaseCallsInterface.
        return m_chaynsCalls;
    }

    //region ICallsWebview

    @Override
    public void loadUrl(String url) {
        m_view.loadUrl(url);
    }

    @Override
    public boolean post(Runnable action) {
        return m_view.post(action);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        m_view.addJavascriptInterface(object, name);
        // Only the first BaseCallsInterface counts; later ones are still added to the view but do
        // not replace the stored calls.
        if (m_chaynsCalls == null && object instanceof BaseCallsInterface) {
            m_chaynsCalls = ((BaseCallsInterface) object).getCallInterface();
        }
    }

    //endregion

    //region callbacks

    @Override
    public IValueCallback getCallback(ChaynsWebViewCallback type) {
        return m_callbacks.get(type);
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback type) {
        // A type mapped to null counts as absent, the same as a type never set.
        return m_callbacks.get(type) != null;
    }

    @Override
    public void setCallback(ChaynsWebViewCallback type, IValueCallback callback) {
        m_callbacks.put(type, callback);
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback type) {
        m_callbacks.remove(type);
    }

    @Override
    public void removeCallbacks() {
        m_callbacks.clear();
    }

    @Override
    public void addErrorListener(String key, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> listener) {
        m_errorListener.put(key, listener);
    }

    @Override
    public HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener() {
        return m_errorListener;
    }

    /**
     * Fires ACCESS_TOKEN_CHANGE with the app's global information (as ChaynsDocumentReady has it) when the web token is
     * no longer the one last seen.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean checkAccessTokenChange() {
        String webToken = LoginManager.getInstance().getWebToken();
        // Objects.equals treats two null tokens as equal, so a logged-out state seen twice does
        // not fire.
        if (Objects.equals(webToken, m_webToken)) {
            return false;
        }
        // The new token is stored before the callback check, so a change seen while no
        // ACCESS_TOKEN_CHANGE callback is registered is used up and will not fire later.
        m_webToken = webToken;
        if (!hasCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE)) {
            return false;
        }
        // The app's global information is turned into JSON text and parsed by Gson into the call
        // layer's GlobalInformation type, which is the object the page callback receives.
        getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE).callback(new Gson().fromJson(
                com.Renrivo.android.slitte.data.model.GlobalInformation.getGlobalInformation(m_tab).toString(), GlobalInformation.class));
        return true;
    }

    /**
     * Fires ON_TAPP_VISIBILITY_CHANGED with the events (onLoad, onFocus, onLeave) joined; none means hidden.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void tappVisibilityChanged(String... tappId) {
        if (hasCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED)) {
            // Example: ids "onLoad" and "onFocus" give "onLoad,onFocus"; with no arguments the
            // callback gets an empty string.
            getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED).callback(TextUtils.join(",", tappId));
        }
    }

    //endregion

    //region web view

    @Override
    public Activity getActivity() {
        return m_activity;
    }

    @Override
    public BaseFragmentActivity.IActivityResult getActivityResult() {
        // Only a BaseFragmentActivity can supply a result handler; any other activity yields null.
        return m_activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) m_activity).getActivityResult() : null;
    }

    @Override
    public Tab getTab() {
        return m_tab;
    }

    @Override
    public int getBackgroundColor() {
        return m_backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // The color is also kept in a field because getBackgroundColor answers from the field, not
        // from the view.
        m_backgroundColor = backgroundColor;
        m_view.setBackgroundColor(backgroundColor);
    }

    @Override
    public int getOverScrollMode() {
        return m_view.getOverScrollMode();
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        m_view.setOverScrollMode(overScrollMode);
    }

    @Override
    public void setKeepScreenOn(boolean enable) {
        m_view.setKeepScreenOn(enable);
    }

    @Override
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        m_view.setTappActionCallback(callback);
    }

    @Override
    public boolean isChaynsWebsite() {
        return m_isChaynsWebsite;
    }

    @Override
    public void setIsChaynsWebsite(boolean chaynsWebsite) {
        m_isChaynsWebsite = chaynsWebsite;
    }

    /**
     * Shows the caption button of the tapp with text (hides it for null); a click fires callback.
     */
    @Override
    public void initNewURLTabCaptionButton(String text, Callback<Void> callback) {
        ActionBarWebButtonManager.WebButtonDataHolder holder = null;
        if (text != null) {
            // WebButtonDataHolder is an inner class, so it is created on the manager's singleton
            // instance.
            holder = ActionBarWebButtonManager.getInstance().new WebButtonDataHolder();
            holder.strButtonText = text;
            holder.callback = callback;
            // Only a ChaynsWebView is attached to the button; other web view types leave webView
            // null.
            holder.webView = m_view instanceof ChaynsWebView ? (ChaynsWebView) m_view : null;
        }
        // The event is posted for null text as well, with the flag false and no holder, so
        // listeners can drop this tab's button.
        EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(holder, m_tab, text != null));
    }

    @Override
    public void showFabButton(String text, int color, String additionalText, String additionalTextFont, String url, UpdateFloatingActionButtonCall.Progress progress,
                              UpdateFloatingActionButtonCall.FAB_POSITION fabPosition, int margin, final ICallback callback, String rawOnClick) {
        if (m_fab == null) {
            return;
        }
        // Posting to the button's message queue runs the view changes on the UI thread, whatever
        // thread the call comes from.
        m_fab.post(() -> {
            m_fab.setBackgroundTintList(ColorStateList.valueOf(color));
            // additionalText, when present, is used as the accessibility description instead of
            // text.
            m_fab.setContentDescription(additionalText != null ? additionalText : text);
            if (m_fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_fab.getLayoutParams();
                // Example: a margin of 16 with a bridge FAB margin of 56 gives a bottom margin of
                // 72; without a bridge only the margin is used.
                params.bottomMargin = margin + (m_callBridge != null ? m_callBridge.getFABMargin() : 0);
                m_fab.setLayoutParams(params);
            }
            // Each call replaces the click listener, so a click runs only the latest callback, and
            // nothing when that callback is null.
            m_fab.setOnClickListener(v -> {
                if (callback != null) {
                    callback.callback();
                }
            });
            m_fab.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void hideFabButton() {
        if (m_fab != null) {
            m_fab.post(() -> {
                // Clearing the listener keeps a hidden button from firing an old callback.
                m_fab.setOnClickListener(null);
                m_fab.setVisibility(View.GONE);
            });
        }
    }

    //endregion

    //region settings of the calls

    @Override
    public CallbackManager getFacebookCallbackManager() {
        if (m_activity instanceof BaseFragmentActivity) {
            return ((BaseFragmentActivity) m_activity).getCallbackManager(); // it hands its activity results to this one
        }
        // Created lazily the first time, then reused, so later callers share the same manager.
        if (m_facebookCallbackManager == null) {
            m_facebookCallbackManager = CallbackManager.Factory.create();
        }
        return m_facebookCallbackManager;
    }

    @Override
    public ArrayList<String> getFBPermissions() {
        return m_fbPermissions;
    }

    @Override
    public void setFBPermissions(ArrayList<String> permissions) {
        m_fbPermissions = permissions != null ? permissions : new ArrayList<>();
    }

    @Override
    public void setTobitLoginExtraParams(String extraParams) {
        m_tobitLoginExtraParams = extraParams;
    }

    @Override
    public String getFileUploadServerUrl() {
        return m_fileUploadServerUrl;
    }

    @Override
    public void setFileUploadServerUrl(String fileUploadServerUrl) {
        m_fileUploadServerUrl = fileUploadServerUrl;
    }

    @Override
    public UploadImageCall.Options getImageOptions() {
        return m_imageOptions;
    }

    @Override
    public void setImageOptions(UploadImageCall.Options options) {
        m_imageOptions = options;
    }

    @Override
    public boolean isChoosePicture() {
        return m_isChoosePicture;
    }

    @Override
    public void setIsChoosePicture(boolean isChoosePicture) {
        m_isChoosePicture = isChoosePicture;
    }

    @Override
    public int getNFCRecognitionInterval() {
        return m_nfcRecognitionInterval;
    }

    @Override
    public void setNFCRecognitionInterval(int intervall) {
        m_nfcRecognitionInterval = intervall;
    }

    @Override
    public boolean getNFCRecognitionVibrate() {
        return m_nfcRecognitionVibrate;
    }

    @Override
    public void setNFCRecognitionVibrate(boolean vibrate) {
        m_nfcRecognitionVibrate = vibrate;
    }

    @Override
    public String getNFCSilentDisconnectCallback() {
        return m_nfcSilentDisconnectCallback;
    }

    @Override
    public void setNFCSilentDisconnectCallback(String nfcSilentDisconnectCallback) {
        m_nfcSilentDisconnectCallback = nfcSilentDisconnectCallback;
    }

    @Override
    public WatchdogCall.WatchDogOptions getWatchDogOptions() {
        return m_watchDog;
    }

    /**
     * Arms the watchdog: after its timeout without a touch on the web view, WATCHDOG fires; null disarms it.
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setWatchDog(WatchdogCall.WatchDogOptions watchDog) {
        m_watchDog = watchDog;
        if (m_watchDogRunnable != null) {
            m_handler.removeCallbacks(m_watchDogRunnable);
        }
        // Any earlier timer has already been removed above, so null or a non-positive timeout
        // leaves nothing pending and also drops the touch listener.
        if (watchDog == null || watchDog.getTimeout() <= 0) {
            m_watchDogRunnable = null;
            m_view.setOnTouchListener(null);
            return;
        }
        // Multiplied by 1000 in long arithmetic to give the Handler milliseconds: a timeout of 30
        // waits 30000 ms.
        final long timeout = watchDog.getTimeout() * 1000L;
        m_watchDogRunnable = () -> {
            // The callback is looked up when the timer fires, so one registered after arming still
            // gets the event.
            if (hasCallback(ChaynsWebViewCallback.WATCHDOG)) {
                getCallback(ChaynsWebViewCallback.WATCHDOG).callback(null);
            }
        };
        m_view.setOnTouchListener((v, event) -> {
            // Each touch restarts the countdown; returning false lets the web view handle the
            // touch as usual.
            m_handler.removeCallbacks(m_watchDogRunnable);
            m_handler.postDelayed(m_watchDogRunnable, timeout);
            return false;
        });
        // The first countdown starts now, without waiting for a touch.
        m_handler.postDelayed(m_watchDogRunnable, timeout);
    }

    //endregion

    //region devices

    @Override
    public void enableBluetoothScan(boolean enable) {
        if (enable) {
            BluetoothManagerOld.getInstance().startScan();
        } else {
            BluetoothManagerOld.getInstance().stopScan();
        }
    }

    @Override
    public void enabledFTLGame(boolean enabled) {
        m_ftlRegistered = enabled;
    }

    @Override
    public boolean isFTLRegistered() {
        return m_ftlRegistered;
    }

    /**
     * Reports the persons found by the Airdentify scan (those whose id starts with filterByMainDeviceId, if given) until
     * stopped or, with searchActiveInMS, for that long. A search without a callback is a stop.
     */
    @Override
    public void startBlePersonSearch(boolean stop, final Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer searchActiveInMS,
                                     final String filterByMainDeviceId) {
        final BleManager bleManager = BleManager.get(m_view.getContext().getApplicationContext(), null);
        // Any running search is ended first, so a new search replaces the old one and a stop ends
        // it.
        if (m_blePersonSearch != null) {
            bleManager.unsubscribeAirdentify(m_blePersonSearch, true);
            m_handler.removeCallbacks(m_blePersonSearchTimeout);
            m_blePersonSearch = null;
        }
        // A stop, or a start without a callback, ends here after the old search has been removed.
        if (stop || callback == null) {
            return;
        }
        m_blePersonSearch = new AirdentifySubscription() {
            @Override
            public void onAirdentifyListUpdated(Airdentify[] list) {
                ArrayList<Airdentify> persons = new ArrayList<>();
                for (Airdentify person : list) {
                    // Example: with filter "AB", ids "AB12" and "CD34" keep only the first person;
                    // a null filter keeps everyone.
                    if (filterByMainDeviceId == null || person.getId().startsWith(filterByMainDeviceId)) {
                        persons.add(person);
                    }
                }
                // The whole filtered list is sent on every update, even when the filter leaves it
                // empty.
                callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(persons));
            }

            @Override
            public void onError(String message, boolean bluetoothCycle, boolean phoneRestart) {
            }

            @Override
            public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
            }

            @Override
            public void onAirdentifyUpdated(String id, int rssiPercent, AirdentifyBase.Type type, Integer batteryPercent) {
            }

            @Override
            public void onAirdentifyDiscovered(String id, int rssiPercent, AirdentifyBase.Type type) {
            }
        };
        // Only person-id devices are subscribed to.
        bleManager.subscribeAirdentify(m_blePersonSearch, true, AirdentifyBase.Type.PersonId.getFlag());
        if (searchActiveInMS != null && searchActiveInMS > 0) {
            // The timeout calls this method as a stop, which unsubscribes and clears
            // m_blePersonSearch.
            m_blePersonSearchTimeout = () -> startBlePersonSearch(true, null, null, null);
            m_handler.postDelayed(m_blePersonSearchTimeout, searchActiveInMS);
        }
    }

    /**
     * Answers the devices the Airdentify scan currently sees, of the types of filter (all without one).
     */
    @Override
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filter) {
        Airdentify[] devices = BleManager.get(m_view.getContext().getApplicationContext(), null)
                .getCurrentDevices(filter != null && filter != 0 ? filter : AirdentifyBase.Type.All.getFlag());
        // The answer is given at once, with the devices seen at the moment of the call.
        callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(Arrays.asList(devices)));
    }

    @Override
    public boolean isGPSScanning() {
        return m_gpsScanning;
    }

    @Override
    public boolean isGPSPermanentScanning() {
        return m_gpsPermanentScanning;
    }

    /**
     * Fires GEO_LOCATION with each location that comes; returnLiveState keeps it coming until stopped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void startLiveGeoLocation(boolean returnLiveState) {
        m_gpsScanning = true;
        // When returnLiveState is false, the listener ends the scan after the first location.
        m_gpsPermanentScanning = returnLiveState;
        m_locationListener = (Location location) -> {
            if (hasCallback(ChaynsWebViewCallback.GEO_LOCATION)) {
                getCallback(ChaynsWebViewCallback.GEO_LOCATION).callback(
                        new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.hasSpeed() ? location.getSpeed() : -1));
            }
            if (!m_gpsPermanentScanning) {
                // Stopping from inside the listener ends a one-shot request after its first
                // delivery.
                stopLiveGeoLocation();
            }
        };
        GPSManager.getINSTANCE().startLiveLocationData(m_locationListener);
    }

    @Override
    public void stopLiveGeoLocation() {
        // The flags are cleared even when no listener was ever started.
        m_gpsScanning = false;
        m_gpsPermanentScanning = false;
        if (m_locationListener != null) {
            // The GPS manager is only stopped when this object started it.
            GPSManager.getINSTANCE().stopLiveLocationData();
            m_locationListener = null;
        }
    }

    //endregion
}
