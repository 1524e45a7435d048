package com.Renrivo.android.slitte.web;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface for {@link ChaynsWebView} callbacks.
 *
 */
public interface IChaynsWebView extends ICallsWebview {
    /**
     * Interface to implement addErrorListener function
     *
     * @param key      specify key for listener
     * @param listener called reference function
     */
    void addErrorListener(final String key, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> listener);

    /**
     * Method to check if access token in webview needs update
     *
     * @return true if access token has to be  updated
     */
    boolean checkAccessTokenChange();

    /**
     * Interface to implement enableBluetoothScan function
     *
     * @param enable specify if call initiates BLE connection or cancels it
     */
    void enableBluetoothScan(boolean enable);

    /**
     * Interface to implement enabledFTLGame function
     *
     * @param enabled specify if FTL game should be activated or not
     */
    void enabledFTLGame(boolean enabled);

    /**
     * Method needed to implement/enable listeners in {@link ICallsWebview}.
     *
     * @return {@link Activity} context
     */
    Activity getActivity();

    /**
     * Interface to perform incoming result calls
     *
     * @return {@link BaseFragmentActivity.IActivityResult} instance
     */
    BaseFragmentActivity.IActivityResult getActivityResult();

    /**
     * Returns the current background color of the WebView.
     *
     * @return background color.
     */
    int getBackgroundColor();

    /**
     * Interface to implement getBleDevices function
     *
     * @param callback receives the found devices
     * @param filter   specify device type to be found
     */
    void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filter);

    /**
     * Retrieves {@link IValueCallback} instances via param
     *
     * @param type {@link ChaynsWebViewCallback} type
     * @return {@link IValueCallback} instance
     */
    IValueCallback getCallback(final ChaynsWebViewCallback type);

    /**
     * Map holding all {@link IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>}
     * instances added to this webview
     *
     * @return HashMap holding {@link IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>} instances by key
     */
    HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener();

    /**
     * List holding all FBPermissions
     *
     * @return ArrayList holding {@link String} instances
     */
    ArrayList<String> getFBPermissions();

    /**
     * Method needed to implement/enable facebook sdk actions with {@link ICallsWebview}.
     *
     * @return CallbackManager for facebook sdk
     */
    CallbackManager getFacebookCallbackManager();

    /**
     * Get the server url for file uploading
     *
     * @return url for uploading
     */
    String getFileUploadServerUrl();

    /**
     * Get the settings of the Image Upload
     *
     * @return {@link com.Renrivo.android.chayns.calls.action.general.UploadImageCall.Options}
     */
    UploadImageCall.Options getImageOptions();

    /**
     * Getter to retrieve current recognition intervall
     *
     * @return the signal recognition intervall
     */
    int getNFCRecognitionInterval();

    /**
     * Getter to retrieve vibrate state for NFC recognition
     *
     * @return true if feedback on NFC detection should be given
     */
    boolean getNFCRecognitionVibrate();

    /**
     * Getter for the callback name after a NFC device recognition
     *
     * @return the dataID which should be returned
     */
    String getNFCSilentDisconnectCallback();

    /**
     * Same signature as View.getOverScrollMode, so a View subclass implementing this interface
     * satisfies it with the inherited method.
     */
    int getOverScrollMode();

    /**
     * Returns current {@link Tab} object of this web view
     *
     * @return Tab instance
     */
    Tab getTab();

    /**
     * Interface to getting watch dog informations
     *
     * @return WatchDogItem
     */
    WatchdogCall.WatchDogOptions getWatchDogOptions();

    /**
     * Checks for contained callback of a specified type
     *
     * @param type {@link ChaynsWebViewCallback} instance
     * @return true if callback exists
     */
    boolean hasCallback(final ChaynsWebViewCallback type);

    /**
     * Interface to hide  floating action button of app
     */
    void hideFabButton();

    /**
     * Interface to implement specified additional caption and button click action
     *
     * @param text     Text to be shown in caption
     * @param callback Reference to function to be called on click event
     */
    void initNewURLTabCaptionButton(String text, Callback<Void> callback);

    /**
     * @return boolean if page is from chayns or not
     */
    boolean isChaynsWebsite();

    /**
     * Getter for the flag written by setIsChoosePicture.
     */
    boolean isChoosePicture();

    /**
     * @return true if FTL is registered
     */
    boolean isFTLRegistered();

    /**
     * Interface to implement getter for continuous gps scanning
     *
     * @return boolean if gps scanning is active
     */
    boolean isGPSPermanentScanning();

    /**
     * Interface to implement getter for single gps scanning
     *
     * @return boolean if gps scanning is active
     */
    boolean isGPSScanning();

    /**
     * Removes a callback for the specified type
     *
     * @param type Enum representing type of the callback to be removed
     */
    void removeCallback(final ChaynsWebViewCallback type);

    /**
     * Removes all attached callbacks
     */
    void removeCallbacks();

    /**
     * Modifies current background color of the WebView.
     *
     * @param backgroundColor color to be applied.
     */
    void setBackgroundColor(int backgroundColor);

    /**
     * Adds a callback referenced by {@link ChaynsWebViewCallback} type
     *
     * @param type     {@link ChaynsWebViewCallback} enum
     * @param callback {@link IValueCallback} instance
     */
    void setCallback(final ChaynsWebViewCallback type, IValueCallback callback);

    /**
     * Set a list of FB permissions.
     *
     * @param permissions {@link ArrayList<String>} to apply
     */
    void setFBPermissions(ArrayList<String> permissions);

    /**
     * Set the server url for file uploading
     *
     * @param fileUploadServerUrl url for uploading
     */
    void setFileUploadServerUrl(String fileUploadServerUrl);

    /**
     * Set the settings of the Image Upload
     *
     * @param options {@link com.Renrivo.android.chayns.calls.action.general.UploadImageCall.Options}
     */
    void setImageOptions(UploadImageCall.Options options);

    /**
     * @param chaynsWebsite set if page is from chayns or not
     */
    void setIsChaynsWebsite(boolean chaynsWebsite);

    /**
     * Stores the flag read back by isChoosePicture.
     */
    void setIsChoosePicture(final boolean isChoosePicture);

    /**
     * Same signature as View.setKeepScreenOn, so a View subclass satisfies it with the inherited
     * method.
     */
    void setKeepScreenOn(boolean enable);

    /**
     * Setter to adjust current recognition intervall
     *
     * @param intervall the signal recognition intervall
     */
    void setNFCRecognitionInterval(int intervall);

    /**
     * Setter to give feedback on NFC detection
     *
     * @param vibrate true if feedback on NFC detection should be given
     */
    void setNFCRecognitionVibrate(boolean vibrate);

    /**
     * Setter for the callback name after a NFC device recognition
     *
     * @param nfcSilentDisconnectCallback should the dataID which should be returned
     */
    void setNFCSilentDisconnectCallback(String nfcSilentDisconnectCallback);

    /**
     * Same signature as View.setOverScrollMode, so a View subclass satisfies it with the inherited
     * method and the usual View.OVER_SCROLL_* values.
     */
    void setOverScrollMode(int overScrollMode);

    /**
     * Interface to listen to tapp action calls
     *
     * @param callback {@link Callback} to call
     */
    void setTappActionCallback(Callback<Map<String, Object>> callback);

    /**
     * Interface to set additional params for default tobit login request
     *
     * @param extraParams addParams to apply
     */
    void setTobitLoginExtraParams(String extraParams);

    /**
     * Interface to setting watch dog informations
     *
     * @param watchDog watch dog item
     */
    void setWatchDog(WatchdogCall.WatchDogOptions watchDog);

    /**
     * Interface to specifie and show floating action button (FAB) of app
     *
     * @param text               Text to be shown in fab
     * @param color              Background color in fab
     * @param additionalText     Label text for fab
     * @param additionalTextFont Label Text color
     * @param url                Url icon resource
     * @param progress           Type of shown progress
     * @param fabPosition        Position of fab on screen right or left
     * @param margin             Margin from bottom edge of screen
     * @param callback           Callback if fab button is clicked
     * @param rawOnClick         Raw data two be transmitted on click
     */
    void showFabButton(String text, int color, String additionalText, String additionalTextFont, String url, UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION fabPosition, int margin, final ICallback callback, final String rawOnClick);

    /**
     * Start the airdentify apis ble scanning
     *
     * @param stop(boolean)          stop scan
     * @param callback(Callback)     The callback to trigger
     * @param searchActiveInMS(int)  Duration of activty, after that time scanning is aborted.
     * @param filterByMainDeviceId() Filtering by brand id
     */
    void startBlePersonSearch(boolean stop, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer searchActiveInMS, String filterByMainDeviceId);

    /**
     * Start live geolocation (continuous)
     *
     * @param returnLiveState true if geolocation information will be on real time
     */
    void startLiveGeoLocation(boolean returnLiveState);

    /**
     * Stop live geolocation
     */
    void stopLiveGeoLocation();

    /**
     * Interface to implement tappVisibilityChanged function
     */
    void tappVisibilityChanged(final String... tappId);

    /**
     * Inner helper interface
     */
    interface CallBridge {
        /**
         * ChaynsSwipeToRefreshWebView passes its CallBridge unchanged into the ChaynsWebView
         * constructor. The FAB margin is therefore asked of the host each time rather than stored
         * in the web view.
         */
        int getFABMargin();
    }

    /**
     * Takes no arguments, so the implementer has to work out the new FAB margin from its own
     * state.
     */
    interface AdContainerListener {
        /**
         * Called to have the implementer recompute the FAB margin.
         */
        void recalculateFABMargin();
    }

}
