/*
 * Routes each request from the chayns calls to a handler object chosen at call time from a list
 * given to the constructor. Every public method except the constructor calls get with one factory
 * interface, takes the first list element implementing it, and forwards its own arguments
 * unchanged and in the same order. Nothing is cached, so the lookup runs on every call, and so
 * does the warning when it fails; because the list is stored as passed, later changes to it by its
 * owner are seen on the next call. When no factory matches, callbacks are never handed on and so
 * never answered, boolean queries give false, Integer and GeoLocation queries give null, and the
 * two orientation getters give -1 and -2.
 */
package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;
import com.google.gson.JsonObject;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * What the chayns calls ask for: each method goes to the first of the web view's factories that implements its
 * factory interface; without one, nothing happens (and a question answers false / null).
 */
public class ChaynsCalls {

    /**
     * Tag for the warning that get writes whenever a lookup finds no factory.
     */
    private static final String TAG = "ChaynsCalls";

    /**
     * A mixed list that is searched by interface type. It is kept as passed, not copied, so the
     * order of its elements decides which object wins when several implement the same interface.
     */
    private final ArrayList<Object> m_factories;

    /**
     * The list must not be null: the constructor accepts it, but get iterates it directly, so a
     * null list throws NullPointerException on the first forwarded call, not here.
     */
    public ChaynsCalls(ArrayList<Object> factories) {
        m_factories = factories;
    }

    /**
     * Linear search where the first match wins. Example: if the list holds an object implementing
     * only UiActionFactory, followed by one implementing both UIFactory and UiActionFactory,
     * get(UiActionFactory.class) returns the first and get(UIFactory.class) returns the second.
     */
    private <T> T get(Class<T> type) {
        for (Object factory : m_factories) {
            // isInstance is false for a null element, so null entries are skipped. It is true for
            // any implementation of a sub-interface of type, so such objects are found as well.
            if (type.isInstance(factory)) {
                // The cast cannot fail because isInstance has just succeeded; it only gives the
                // result the static type T.
                return type.cast(factory);
            }
        }
        // Logged once per failed call, not once per missing interface, so a page that calls
        // repeatedly without a matching factory fills the log. The message names the interface,
        // for example "no UIFactory on this web view".
        Log.w(TAG, "no " + type.getSimpleName() + " on this web view");
        // Every caller below tests for this null before using the factory, which is what turns a
        // missing factory into a silent no-op or a fallback value.
        return null;
    }

    //region UIFactory

    public void geoLocationRequest(boolean showAppInfo, Callback<Boolean> callback) {
        // With no UIFactory the callback is dropped, so the requester gets no answer at all, not a
        // false.
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.geoLocationRequest(showAppInfo, callback);
    }

    /**
     * The colors list goes on by reference and is not checked for null or emptiness here.
     */
    public void startScreenBlinker(boolean enabled, ArrayList<Integer> colors, Callback<Object> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.startScreenBlinker(enabled, colors, callback);
    }

    public void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.getRadioInfo(callback);
    }

    /**
     * No range check is done on delayInMs here; it reaches the factory exactly as received.
     */
    public void orientationListener(int delayInMs, boolean drawerLock, Callback<OrientationListenerCall.OrientationInfo> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.orientationListener(delayInMs, drawerLock, callback);
    }

    public void playPromotion(String promoId, boolean shuffle, boolean aliveForever, boolean useLandscape, Callback<PlayPromotionCall.PlayPromotionRetValue> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.playPromotion(promoId, shuffle, aliveForever, useLandscape, callback);
    }

    public void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.requestPermission(permission, callback);
    }

    /**
     * showPlayer is a Boolean and may be null; it is forwarded without unboxing, so a null cannot
     * throw in this class.
     */
    public void setCurrentPromotionSettings(String promotionGroupId, SetCurrentPromotionSettingsCall.PromotionAnimation defaultAnimation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, Boolean showPlayer, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.setCurrentPromotionSettings(promotionGroupId, defaultAnimation, promotions, showPlayer, callback);
    }

    /**
     * color and margin are primitives, so no "unset" value can reach the factory through them,
     * while the String arguments and progress may be null.
     */
    public void showFABButton(String text, int color, String additionalText, String additionalTextFont, String url, UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION position, int margin, Callback<Void> callback, String rawOnClick) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.showFABButton(text, color, additionalText, additionalTextFont, url, progress, position, margin, callback, rawOnClick);
    }

    public void hideFABButton() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.hideFABButton();
    }

    public void enablePTR(boolean enable) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.enablePTR(enable);
    }

    public boolean isPTREnabled() {
        UIFactory factory = get(UIFactory.class);
        // && short-circuits, so factory.isPTREnabled() is only called on a found factory; a
        // missing UIFactory reads as disabled.
        return factory != null && factory.isPTREnabled();
    }

    /**
     * timeOut is a Long and may be null; it is passed on as is.
     */
    public void showWaitCursor(boolean status, Long timeOut, String text) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.showWaitCursor(status, timeOut, text);
    }

    public void showCaptionButton(String buttonTitle, Callback<Void> callback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.showCaptionButton(buttonTitle, callback);
    }

    public void hideCaptionButton() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.hideCaptionButton();
    }

    public void registerBackButtonClick(Callback<Void> backButtonCallback) {
        // Registration and unregistration each look the factory up again. If the list changes in
        // between, unregisterBackButtonClick can reach a different object from the one that
        // registered the callback.
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.registerBackButtonClick(backButtonCallback);
    }

    public void unregisterBackButtonClick() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.unregisterBackButtonClick();
    }

    public void onBackButtonPressed() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.onBackButtonPressed();
    }

    public void registerSetAdminSwitch(Callback<Integer> callback) {
        // Registers on the UIFactory, while enableAdminSwitch below goes to the UiActionFactory.
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.registerSetAdminSwitch(callback);
    }

    /** (a UiActionFactory method, beside its partner registerSetAdminSwitch) */
    public void enableAdminSwitch(boolean isEnabled) {
        // When the list holds separate objects for UIFactory and UiActionFactory, the switch is
        // registered on one object and enabled on the other; when one object implements both, both
        // calls reach it.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.enableAdminSwitch(isEnabled);
    }

    public void toggleTitleImage(boolean state) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.toggleTitleImage(state);
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.setKeepScreenOn(keepScreenOn);
    }

    public int getScreenOrientation() {
        UIFactory factory = get(UIFactory.class);
        // -1 is returned directly when no UIFactory exists, so a caller cannot tell that case from
        // a factory that itself reports -1.
        return factory != null ? factory.getScreenOrientation() : -1;
    }

    public void setScreenOrientation(int orientation) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.setScreenOrientation(orientation);
    }

    public void saveScreenOrientation(int orientation) {
        // The saved value and the current value are separate calls, and this class keeps neither
        // of them.
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.saveScreenOrientation(orientation);
    }

    public int getSavedScreenOrientation() {
        UIFactory factory = get(UIFactory.class);
        // The fallback is -2, not the -1 that getScreenOrientation uses, so the two
        // missing-factory results stay distinct from each other.
        return factory != null ? factory.getSavedScreenOrientation() : -2;
    }

    public void showAppInfo() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.showAppInfo();
    }

    public void registerRefreshRequest(Callback<Void> refreshRequestCallback) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.registerRefreshRequest(refreshRequestCallback);
    }

    public void forceRerenderWebview() {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.forceRerenderWebview();
    }

    public void startInternalActivity(int activityId) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.startInternalActivity(activityId);
    }

    /**
     * Both arguments are boxed and may be null; neither is unboxed here.
     */
    public void showTutorial(Long tutorialId, Boolean insets) {
        UIFactory factory = get(UIFactory.class);
        if (factory != null) factory.showTutorial(tutorialId, insets);
    }

    //endregion

    //region UiActionFactory

    public void openExternalUrl(String siteId, String color, int colorMode, String tappIdUrl, String title, boolean noPushCheck, boolean login, String param) {
        // All eight arguments pass through unchecked; a null siteId or tappIdUrl is not rejected
        // in this class.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.openExternalUrl(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param);
    }

    public void openInternalURL(String url, String title, boolean showHeader, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation, Callback<String> callback, boolean isDarkMode, boolean isFullscreen, boolean shouldSendAuth) {
        UiActionFactory factory = get(UiActionFactory.class);
        // Without a UiActionFactory, the String callback for the opened view is never invoked.
        if (factory != null) factory.openInternalURL(url, title, showHeader, type, animation, callback, isDarkMode, isFullscreen, shouldSendAuth);
    }

    public void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData data) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.closeCurrentView(data);
    }

    public void showImageViewer(int startIndex, ArrayList<String> urls, ArrayList<ShowPictureCall.PictureItem> items) {
        // startIndex is not checked against the sizes of urls or items, and both lists go on by
        // reference.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.showImageViewer(startIndex, urls, items);
    }

    public void showVideo(String url) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.showVideo(url);
    }

    public void vibrate(long[] pattern) {
        // The pattern array is the caller's own array, passed by reference, so later changes to it
        // are visible to the factory.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.vibrate(pattern);
    }

    public void createTappShortcut(String shortName, String params) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.createTappShortcut(shortName, params);
    }

    public void createShortcut(String siteID, Integer tappID, String urlString, String name, String base64Icon) {
        // tappID is an Integer and may be null; base64Icon is neither decoded nor checked here.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.createShortcut(siteID, tappID, urlString, name, base64Icon);
    }

    public void createOrUpdateSubTapp(Tapp subTappItem) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.createOrUpdateSubTapp(subTappItem);
    }

    public void removeSubTapp(int subTappId) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.removeSubTapp(subTappId);
    }

    public void showMyChaynsNotificationsDialog(String siteId, String misc) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.showMyChaynsNotificationsDialog(siteId, misc);
    }

    public void changeBottomMenuItemIcon(int itemId, String iconName) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.changeBottomMenuItemIcon(itemId, iconName);
    }

    public void openPhoneSettings() {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.openPhoneSettings();
    }

    public void selectTappById(int id, String params) {
        // The four selectTapp methods differ only in how the tapp is named; params travels
        // unchanged in each.
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.selectTappById(id, params);
    }

    public void selectTappByName(String internalName, String params) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.selectTappByName(internalName, params);
    }

    public void selectTappByShowName(String showName, String params) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.selectTappByShowName(showName, params);
    }

    public void selectTappByPositition(int position, String params) {
        UiActionFactory factory = get(UiActionFactory.class);
        if (factory != null) factory.selectTappByPositition(position, params);
    }

    //endregion

    //region QRCodeFactory

    public void showQRCode(String text) {
        // This region follows the same lookup pattern, but on QRCodeFactory.
        QRCodeFactory factory = get(QRCodeFactory.class);
        if (factory != null) factory.showQRCode(text);
    }

    public void generateQRCode(String text, Callback<String> callback) {
        QRCodeFactory factory = get(QRCodeFactory.class);
        if (factory != null) factory.generateQRCode(text, callback);
    }

    public void showOPMQRCode() {
        QRCodeFactory factory = get(QRCodeFactory.class);
        if (factory != null) factory.showOPMQRCode();
    }

    public void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int timeout, boolean cancel, boolean enableFlashToggle, boolean enableCameraSwitch, String dialogTitle, String dialogSubtitle, boolean ccAnimation, boolean geoLocation) {
        // Without a QRCodeFactory, this class delivers no QRScanCallResponse at all, even though
        // timeout and cancel were given.
        QRCodeFactory factory = get(QRCodeFactory.class);
        if (factory != null) factory.scanQRCode(cameraType, callback, timeout, cancel, enableFlashToggle, enableCameraSwitch, dialogTitle, dialogSubtitle, ccAnimation, geoLocation);
    }

    public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean cancel, boolean geoLocation) {
        // Takes SlidingQRScanCall.CameraType but answers with QRScanCall.QRScanCallResponse, the
        // same response type that scanQRCode uses.
        QRCodeFactory factory = get(QRCodeFactory.class);
        if (factory != null) factory.slidingScanQRCode(cameraType, callback, cancel, geoLocation);
    }

    //endregion

    //region DialogFactory

    public void showTimeDialog(long timeStamp, long mintime, long maxtime, boolean use24HourView, String submitbutton, String cancelbutton, Callback<Long> callback, int snapToMinutes) {
        // mintime and maxtime are not compared with timeStamp or with each other here;
        // snapToMinutes is also forwarded without a range check.
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showTimeDialog(timeStamp, mintime, maxtime, use24HourView, submitbutton, cancelbutton, callback, snapToMinutes);
    }

    public void showDateDialog(long timeStamp, long mintime, long maxtime, String submitbutton, String cancelbutton, Callback<Long> callback, int snapToDays) {
        // The date variant has the same shape as the time dialog but without use24HourView, and
        // snapToDays takes the place of snapToMinutes.
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showDateDialog(timeStamp, mintime, maxtime, submitbutton, cancelbutton, callback, snapToDays);
    }

    public void closeDialog() {
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.closeDialog();
    }

    public void openDialogWebview(Callback<JsonObject> callback, boolean showClose, boolean useInAppBrowser, boolean isWebDialog, String param, Object obj) {
        DialogFactory factory = get(DialogFactory.class);
        // obj is typed Object and goes to the factory without conversion or serialisation in this
        // class.
        if (factory != null) factory.openDialogWebview(callback, showClose, useInAppBrowser, isWebDialog, param, obj);
    }

    public void closeDialogWebview(Object param, boolean forceClose) {
        // param is an Object and forceClose a primitive; both are forwarded as received.
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.closeDialogWebview(param, forceClose);
    }

    public void showDialog(ShowDialogCall.Dialog dialog, Callback<ShowDialogCall.ButtonTypes> callback) {
        DialogFactory factory = get(DialogFactory.class);
        // The dialog object is shared with showFBFriendsDialog, showInputDialog and
        // showSelectDialog below, which differ only in their extra arguments and response types.
        if (factory != null) factory.showDialog(dialog, callback);
    }

    public void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> disabledIDs, Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback) {
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showFBFriendsDialog(dialog, disabledIDs, callback);
    }

    public void showInputDialog(ShowDialogCall.Dialog dialog, Callback<ShowInputDialogCall.DialogInputResponse> callback) {
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showInputDialog(dialog, callback);
    }

    public void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> items, Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> callback) {
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showSelectDialog(dialog, items, callback);
    }

    public void showSnackbar(String title, int titleColor, String icon, int iconColor, String action, int actionColor, int backgroundColor, boolean fullHeight, int duration, Callback<ShowSnackbarCall.Response> callback) {
        // The colors, fullHeight and duration are primitives forwarded without clamping; only the
        // callback carries the result back.
        DialogFactory factory = get(DialogFactory.class);
        if (factory != null) factory.showSnackbar(title, titleColor, icon, iconColor, action, actionColor, backgroundColor, fullHeight, duration, callback);
    }

    //endregion

    //region TappFactory

    public void registerJSErroListener(String listenerName, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
        TappFactory factory = get(TappFactory.class);
        // TappFactory region: registrations are forwarded once per call, and this class keeps no
        // record of earlier ones.
        if (factory != null) factory.registerJSErroListener(listenerName, callback);
    }

    public void registerTappVisibilityChange(Callback<OnTappVisibilityChanged.TappEvent> callback) {
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.registerTappVisibilityChange(callback);
    }

    public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type) {
        // The callback is passed before type, matching this method's own parameter order.
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.setActionCallback(callback, type);
    }

    public Integer getWebViewBackgroundColor() {
        TappFactory factory = get(TappFactory.class);
        // Yields null without a TappFactory; a caller that unboxes the result into an int would
        // throw NullPointerException, so the Integer must be checked first.
        return factory != null ? factory.getWebViewBackgroundColor() : null;
    }

    public Integer getWebViewScrollMode() {
        TappFactory factory = get(TappFactory.class);
        // Same null fallback as the background colour getter.
        return factory != null ? factory.getWebViewScrollMode() : null;
    }

    public void setWebViewBackgroundColor(int color) {
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.setWebViewBackgroundColor(color);
    }

    public void setWebViewOverScrollMode(int mode) {
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.setWebViewOverScrollMode(mode);
    }

    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.setTappActionCallback(callback);
    }

    public void setWatchDog(WatchdogCall.WatchDogOptions options) {
        // options may be null; it is not inspected here.
        TappFactory factory = get(TappFactory.class);
        if (factory != null) factory.setWatchDog(options);
    }

    //endregion

    //region FlicFactory

    public void pairFlicButton(Integer actionId, String identifier, Integer overrideBehaviour, Integer clickType, Callback<PairFlicCall.PairResult> callback) {
        FlicFactory factory = get(FlicFactory.class);
        // Every Integer parameter may be null and passes through without unboxing, so no
        // NullPointerException can arise in this class.
        if (factory != null) factory.pairFlicButton(actionId, identifier, overrideBehaviour, clickType, callback);
    }

    public void unpairFlicButton(Integer actionId, String identifier, Integer clickType, Callback<PairFlicCall.UnpairResult> callback) {
        FlicFactory factory = get(FlicFactory.class);
        if (factory != null) factory.unpairFlicButton(actionId, identifier, clickType, callback);
    }

    public void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback) {
        FlicFactory factory = get(FlicFactory.class);
        if (factory != null) factory.listFlicButton(callback);
    }

    //endregion

    //region LoginFactory

    public boolean isLoggedIn() {
        LoginFactory factory = get(LoginFactory.class);
        // Gives false without a LoginFactory, so a missing factory reads as logged out.
        return factory != null && factory.isLoggedIn();
    }

    public boolean isFBLoggedIn() {
        LoginFactory factory = get(LoginFactory.class);
        // Same fallback for the Facebook check.
        return factory != null && factory.isFBLoggedIn();
    }

    public void login(String pictureSize, Callback<Boolean> callback) {
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.login(pictureSize, callback);
    }

    public void webTokenLogin(String token, Callback<Boolean> callback) {
        // The token is forwarded as given; this class neither stores nor logs it.
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.webTokenLogin(token, callback);
    }

    public void facebookLogin(String pictureSize, ArrayList<String> permissions, Callback<Boolean> callback) {
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.facebookLogin(pictureSize, permissions, callback);
    }

    public void requestPermissions(String pictureSize, ArrayList<String> permissions, Callback<Boolean> callback) {
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.requestPermissions(pictureSize, permissions, callback);
    }

    public void registerAccessTokenChange(Callback<GlobalInformation> callback) {
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.registerAccessTokenChange(callback);
    }

    public void unregisterAccessTokenChange() {
        LoginFactory factory = get(LoginFactory.class);
        if (factory != null) factory.unregisterAccessTokenChange();
    }

    public void authProviderLogin(AuthProvidersLoginCall.AuthProvider provider, Callback<Object> callback, String[] scope) {
        LoginFactory factory = get(LoginFactory.class);
        // The scope array goes on by reference, and provider is forwarded unchecked.
        if (factory != null) factory.authProviderLogin(provider, callback, scope);
    }

    //endregion

    //region GeoLocationFactory

    public void registerGeoLocationChange(Callback<RequestGeoLocationCall.GeoLocation> callback) {
        GeoLocationFactory factory = get(GeoLocationFactory.class);
        if (factory != null) factory.registerGeoLocationChange(callback);
    }

    public RequestGeoLocationCall.GeoLocation getCurrentGeoLocation() {
        GeoLocationFactory factory = get(GeoLocationFactory.class);
        // Gives null both without a GeoLocationFactory and when the factory itself returns null;
        // the caller cannot tell these cases apart.
        return factory != null ? factory.getCurrentGeoLocation() : null;
    }

    public void unregisterGeoLocationChange() {
        GeoLocationFactory factory = get(GeoLocationFactory.class);
        if (factory != null) factory.unregisterGeoLocationChange();
    }

    public void setLocationTracking(int interval, float distance, int trackingType, String postUrl) {
        GeoLocationFactory factory = get(GeoLocationFactory.class);
        // interval, distance and trackingType are not validated here, and postUrl is passed on
        // unchanged.
        if (factory != null) factory.setLocationTracking(interval, distance, trackingType, postUrl);
    }

    //endregion

    //region BluetoothFactory

    public boolean isBluetoothEnabled() {
        BluetoothFactory factory = get(BluetoothFactory.class);
        // Gives false without a BluetoothFactory, the same as a disabled adapter reported by a
        // factory.
        return factory != null && factory.isBluetoothEnabled();
    }

    public void bleConnectWifi(String setupKey, String ssid, int security, String key, String username, String password, Callback<Object> callback) {
        BluetoothFactory factory = get(BluetoothFactory.class);
        // The network credentials pass straight through; this class keeps none of them.
        if (factory != null) factory.bleConnectWifi(setupKey, ssid, security, key, username, password, callback);
    }

    public void bluetoothSearch(Callback<Object> callback) {
        BluetoothFactory factory = get(BluetoothFactory.class);
        if (factory != null) factory.bluetoothSearch(callback);
    }

    //endregion

    //region BleDevicesFactory

    public void startBlePersonSearch(boolean stop, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer searchActiveInMS, String filterByMainDeviceId) {
        BleDevicesFactory factory = get(BleDevicesFactory.class);
        // searchActiveInMS and filterByMainDeviceId may be null; the stop flag is forwarded
        // alongside them unchanged.
        if (factory != null) factory.startBlePersonSearch(stop, callback, searchActiveInMS, filterByMainDeviceId);
    }

    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filter) {
        BleDevicesFactory factory = get(BleDevicesFactory.class);
        // filter is an Integer and may be null.
        if (factory != null) factory.getBleDevices(callback, filter);
    }

    public void sendLockAction(BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions lockActions, Callback<BleLockActionCall.BleLockActionResult> callback) {
        BleDevicesFactory factory = get(BleDevicesFactory.class);
        // booking and lockActions are forwarded without checks; the result arrives only through
        // the callback.
        if (factory != null) factory.sendLockAction(booking, lockActions, callback);
    }

    public void sendRideDeviceAction(String address, boolean doStateUpdates, RideDeviceActionCall.RideDeviceActions rideDeviceActions, Callback<RideDeviceActionCall.RideDeviceStateCallbackResult> callback) {
        BleDevicesFactory factory = get(BleDevicesFactory.class);
        // doStateUpdates is forwarded as received, and the state results come back through the
        // callback.
        if (factory != null) factory.sendRideDeviceAction(address, doStateUpdates, rideDeviceActions, callback);
    }

    //endregion

    //region PaymentFactory

    public void isGooglePayAvailable(Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback) {
        PaymentFactory factory = get(PaymentFactory.class);
        // Without a PaymentFactory the callback is dropped, so no "not available" answer is sent
        // either.
        if (factory != null) factory.isGooglePayAvailable(callback);
    }

    //endregion

    //region NetworkFactory

    public void registerNetworkListener(Callback<Object> callback) {
        NetworkFactory factory = get(NetworkFactory.class);
        // The listener is forwarded once per call, and this class keeps no reference to it.
        if (factory != null) factory.registerNetworkListener(callback);
    }

    //endregion

    //region NFCFactory

    public void registerNFCPersonId(Callback<String> callback) {
        NFCFactory factory = get(NFCFactory.class);
        // Each of the three NFC registrations looks up NFCFactory separately, and any one of them
        // does nothing if it is absent.
        if (factory != null) factory.registerNFCPersonId(callback);
    }

    public void registerNFCRfid(Callback<String> callback) {
        NFCFactory factory = get(NFCFactory.class);
        if (factory != null) factory.registerNFCRfid(callback);
    }

    public void registerNFCCardRecognition(Callback<Boolean> callback) {
        NFCFactory factory = get(NFCFactory.class);
        if (factory != null) factory.registerNFCCardRecognition(callback);
    }

    //endregion

    //region DataFactory

    public void takePhoto(Callback<String> callback) {
        DataFactory factory = get(DataFactory.class);
        // The String result reaches the requester only through the callback, which is never called
        // when no DataFactory exists.
        if (factory != null) factory.takePhoto(callback);
    }

    //endregion
}
