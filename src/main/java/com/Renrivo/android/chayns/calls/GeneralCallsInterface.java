/*
 * Turns a page's numbered chayns call into a native call object. A static table, filled once when
 * the class is initialised, maps each General constant to the BaseChaynsCall subclass that handles
 * it. The constructor passes its two arguments to BaseCallsInterface and then exposes the object
 * to the page's JavaScript. A call from the page enters chaynsCall, which looks up the number
 * through getCallClass and passes the class, or null, with the raw JSON to the inherited runCall.
 * The table is written only in the static block and only read afterwards.
 */
package com.Renrivo.android.chayns.calls;

import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.AccessTokenChangeCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.AdvancedExternalLinkCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothEnabledCall;
import com.Renrivo.android.chayns.calls.action.general.BluetoothSearchCall;
import com.Renrivo.android.chayns.calls.action.general.ChangeBottomTabIconCall;
import com.Renrivo.android.chayns.calls.action.general.CheckGeoLocationPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogCall;
import com.Renrivo.android.chayns.calls.action.general.CloseDialogWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.CloseOrRemoveSubTappCall;
import com.Renrivo.android.chayns.calls.action.general.CreateOrUpdateSubTappCall;
import com.Renrivo.android.chayns.calls.action.general.CreateQRCodeCall;
import com.Renrivo.android.chayns.calls.action.general.CreateTappShortcutCall;
import com.Renrivo.android.chayns.calls.action.general.DateTimePickerCall;
import com.Renrivo.android.chayns.calls.action.general.DisplayOnCall;
import com.Renrivo.android.chayns.calls.action.general.EnableAdminSwitchCall;
import com.Renrivo.android.chayns.calls.action.general.EnablePTRCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.ForceRerenderWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.GetWebViewOptionsCall;
import com.Renrivo.android.chayns.calls.action.general.HideBackButtonCall;
import com.Renrivo.android.chayns.calls.action.general.HideCaptionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.IsPTREnabledCall;
import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.LocationTrackingCall;
import com.Renrivo.android.chayns.calls.action.general.NFCCardRecognitionCall;
import com.Renrivo.android.chayns.calls.action.general.NFCPersonIdCall;
import com.Renrivo.android.chayns.calls.action.general.NFCRfidCall;
import com.Renrivo.android.chayns.calls.action.general.NavigateBackCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.OpenDialogWebviewCall;
import com.Renrivo.android.chayns.calls.action.general.OpenPBAQRCodeCall;
import com.Renrivo.android.chayns.calls.action.general.OpenPhoneSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RefreshRequestedCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenBlinkerCall;
import com.Renrivo.android.chayns.calls.action.general.SelectTappCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetAdminSwitchCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.SetScreenOrientationCall;
import com.Renrivo.android.chayns.calls.action.general.SetTappActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetWebViewOptionsCall;
import com.Renrivo.android.chayns.calls.action.general.ShowAppInfoCall;
import com.Renrivo.android.chayns.calls.action.general.ShowBackButtonCall;
import com.Renrivo.android.chayns.calls.action.general.ShowCaptionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowMyChaynsNotificationsDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.action.general.ShowTutorialCall;
import com.Renrivo.android.chayns.calls.action.general.ShowVideoCall;
import com.Renrivo.android.chayns.calls.action.general.ShowWaitCursorCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.StartInternalActivityCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.action.general.TobitWebTokenLoginCall;
import com.Renrivo.android.chayns.calls.action.general.ToggleTitleImageCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.action.general.VibrateCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

import java.util.EnumMap;

/**
 * The JavaScript bridge of the chayns calls: registers itself on the web view as {@link #NAME}; a page calls
 * {@code window.ChaynsCalls.chaynsCall(<General number>, '<JSON>')}.
 */
public class GeneralCallsInterface extends BaseCallsInterface {

    /**
     * Name under which the object appears to the page; the constructor registers under it, and
     * ChaynsLocationCallsInterface reuses that constructor, so it registers under the same name.
     */
    public static final String NAME = "ChaynsCalls";

    /**
     * Keyed by the enum rather than by the number the page sends, so every lookup goes through
     * getCallClass. An EnumMap holds at most one class per constant, and a second put on the same
     * key replaces the first. Several keys may share a class, and a constant that is never put
     * here resolves to null.
     */
    private static final EnumMap<General, Class<? extends BaseChaynsCall>> CALLS = new EnumMap<>(General.class);

    static {
        // These puts run once, at class initialisation, before any instance can register itself.
        // Their order changes nothing, since an EnumMap iterates in the enum's declaration order.
        // To add a call, add its General constant and one put here.
        CALLS.put(General.SELECT_TAB, SelectTappCall.class);
        CALLS.put(General.SHOW_PICTURE, ShowPictureCall.class);
        CALLS.put(General.REQUEST_PERMISSIONS, RequestPermissionCall.class);
        // Shares SelectTappCall with SELECT_TAB, so both numbers build the same call class from
        // their JSON.
        CALLS.put(General.SELECT_TAB_WITH_PARAMS, SelectTappCall.class);
        CALLS.put(General.REQUEST_GEO_LOCATION, RequestGeoLocationCall.class);
        CALLS.put(General.SHOW_DIALOG, ShowDialogCall.class);
        CALLS.put(General.SHOW_URL, ShowInternalURL.class);
        CALLS.put(General.SCAN_QR_CODE, QRScanCall.class);
        CALLS.put(General.BLUETOOTH_ENABLED, BluetoothEnabledCall.class);
        CALLS.put(General.SHOW_SELECT_DIALOG, ShowSelectDialogCall.class);
        CALLS.put(General.SHOW_FB_FRIENDS_SELECT_DIALOG, ShowFBFriendsSelectDialogCall.class);
        CALLS.put(General.TOBIT_LOGIN, TobitLoginCall.class);
        CALLS.put(General.ON_TAPP_VISIBILITY_CHANGED, OnTappVisibilityChanged.class);
        CALLS.put(General.CLOSE_INTERNAL_URL, CloseInternalURLCall.class);
        CALLS.put(General.ACCESSTOKEN_STATUS_CHANGED, AccessTokenChangeCall.class);
        // AddErrorListenerCall requires a callback in the JSON and answers through it each time
        // its registered listener reports an error.
        CALLS.put(General.ADD_ERROR_LISTENER, AddErrorListenerCall.class);
        CALLS.put(General.UPDATE_FLOATING_ACTION_BUTTON, UpdateFloatingActionButtonCall.class);
        CALLS.put(General.SHOW_INPUT_DIALOG, ShowInputDialogCall.class);
        CALLS.put(General.WATCHDOG, WatchdogCall.class);
        CALLS.put(General.SHOW_SNACKBAR, ShowSnackbarCall.class);
        CALLS.put(General.ADVANCED_EXTERNAL_LINK, AdvancedExternalLinkCall.class);
        CALLS.put(General.BLE_WIFI_CONNECT, BleWifiConnectCall.class);
        CALLS.put(General.CHECK_GEO_PERMISSION, CheckGeoLocationPermissionCall.class);
        CALLS.put(General.PAIR_FLIC, PairFlicCall.class);
        CALLS.put(General.LIST_FLIC, ListFlicCall.class);
        // GetAccessStateCall casts the bridge's web view to IChaynsWebView, so this action needs a
        // web view of that type.
        CALLS.put(General.GET_ACCESS_STATE, GetAccessStateCall.class);
        CALLS.put(General.AUTH_PROVIDER_LOGIN, AuthProvidersLoginCall.class);
        // FIND_BLE_PERSONS is handled by FindBleAirdentifyCall, whose JSON carries stop,
        // searchActiveInMS, filterByMainDeviceId and a required callback.
        CALLS.put(General.FIND_BLE_PERSONS, FindBleAirdentifyCall.class);
        // A second key on RequestPermissionCall, next to REQUEST_PERMISSIONS, so both numbers
        // resolve to one class.
        CALLS.put(General.REQUEST_APP_PERMISSION, RequestPermissionCall.class);
        CALLS.put(General.SCREEN_BLINKER, ScreenBlinkerCall.class);
        CALLS.put(General.SET_CURRENT_PROMOTION_SETTINGS, SetCurrentPromotionSettingsCall.class);
        CALLS.put(General.PLAY_PROMOTIONS, PlayPromotionCall.class);
        CALLS.put(General.GET_BLE_DEVICES, GetBleDevicesCall.class);
        CALLS.put(General.GET_RADIO_INFO, GetRadioInfoCall.class);
        CALLS.put(General.SLIDING_SCAN_QR_CODE, SlidingQRScanCall.class);
        CALLS.put(General.SET_ACTION_CALLBACK, SetActionCallbackCall.class);
        CALLS.put(General.ORIENTATION_LISTENER, OrientationListenerCall.class);
        CALLS.put(General.SEND_BLE_LOCK_ACTION, BleLockActionCall.class);
        CALLS.put(General.SEND_RIDE_DEVICE_ACTION, RideDeviceActionCall.class);
        CALLS.put(General.NFC_CALLBACK_PERSONID, NFCPersonIdCall.class);
        CALLS.put(General.NFC_CALLBACK_RFID, NFCRfidCall.class);
        CALLS.put(General.BLUETOOTH_SEARCH, BluetoothSearchCall.class);
        CALLS.put(General.REGISTER_NETWORK_LISTENER, RegisterNetworkListenerCall.class);
        CALLS.put(General.NFC_SCAN_CARD_RECOGNITION, NFCCardRecognitionCall.class);
        CALLS.put(General.LOCATION_TRACKING, LocationTrackingCall.class);
        // The key name and the class name differ here, so search by UploadImageCall when tracing
        // this action.
        CALLS.put(General.TAKE_PHOTO, UploadImageCall.class);
        CALLS.put(General.TOBIT_WEBTOKEN_LOGIN, TobitWebTokenLoginCall.class);
        CALLS.put(General.ENABLE_PTR, EnablePTRCall.class);
        CALLS.put(General.IS_PTR_ENABLED, IsPTREnabledCall.class);
        CALLS.put(General.SHOW_WAITCURSOR, ShowWaitCursorCall.class);
        CALLS.put(General.SHOW_CAPTIONBUTTON, ShowCaptionButtonCall.class);
        CALLS.put(General.HIDE_CAPTIONBUTTON, HideCaptionButtonCall.class);
        CALLS.put(General.SHOW_BACKBUTTON, ShowBackButtonCall.class);
        CALLS.put(General.HIDE_BACKBUTTON, HideBackButtonCall.class);
        CALLS.put(General.NAVIGATEBACK, NavigateBackCall.class);
        CALLS.put(General.SET_ADMIN_SWITCH_CALLBACK, SetAdminSwitchCallbackCall.class);
        CALLS.put(General.ENABLE_ADMINSWITCH, EnableAdminSwitchCall.class);
        CALLS.put(General.TOGGLE_TITLE_IMAGE, ToggleTitleImageCall.class);
        CALLS.put(General.DISPLAY_ON, DisplayOnCall.class);
        CALLS.put(General.SET_SCREEN_ORIENTATION, SetScreenOrientationCall.class);
        CALLS.put(General.SHOW_APP_INFO, ShowAppInfoCall.class);
        CALLS.put(General.REFRESH_REQUESTED, RefreshRequestedCall.class);
        // ForceRerenderWebviewCall declares no fields, so this action needs no JSON content.
        CALLS.put(General.FORCE_RERENDER_WEBVIEW, ForceRerenderWebviewCall.class);
        CALLS.put(General.START_INTERNAL_ACTIVITY, StartInternalActivityCall.class);
        CALLS.put(General.SHOW_TUTORIAL, ShowTutorialCall.class);
        CALLS.put(General.SHOW_VIDEO, ShowVideoCall.class);
        CALLS.put(General.VIBRATE, VibrateCall.class);
        CALLS.put(General.DATETIME_PICKER, DateTimePickerCall.class);
        CALLS.put(General.CREATE_QR_CODE, CreateQRCodeCall.class);
        CALLS.put(General.CREATE_TAPP_SHORTCUT, CreateTappShortcutCall.class);
        CALLS.put(General.OPEN_PBA_QR_CODE, OpenPBAQRCodeCall.class);
        CALLS.put(General.CREATE_OR_UPDATE_SUBTAPP, CreateOrUpdateSubTappCall.class);
        CALLS.put(General.CLOSE_OR_REMOVE_SUBTAPP, CloseOrRemoveSubTappCall.class);
        CALLS.put(General.SET_WEBVIEW_OPTIONS, SetWebViewOptionsCall.class);
        CALLS.put(General.GET_WEBVIEW_OPTIONS, GetWebViewOptionsCall.class);
        CALLS.put(General.CLOSE_DIALOG, CloseDialogCall.class);
        CALLS.put(General.SHOW_MYCHAYNS_NOTIFICATIONS_DIALOG, ShowMyChaynsNotificationsDialogCall.class);
        CALLS.put(General.CHANGE_BOTTOMTAB_ICON, ChangeBottomTabIconCall.class);
        CALLS.put(General.OPEN_DIALOG_WEBVIEW, OpenDialogWebviewCall.class);
        CALLS.put(General.CLOSE_DIALOG_WEBVIEW, CloseDialogWebviewCall.class);
        CALLS.put(General.OPEN_PHONE_SETTINGS, OpenPhoneSettingsCall.class);
        // A General constant added to the enum but not put in this block makes chaynsCall pass
        // null to runCall.
        CALLS.put(General.SET_TAPP_ACTION_CALLBACK, SetTappActionCallbackCall.class);
    }

    public GeneralCallsInterface(ChaynsCalls callInterface, ICallsWebview webView) {
        // The base constructor runs first, so its state is set before the page can reach this
        // object through the registration below.
        super(callInterface, webView);
        // Registration happens inside the constructor, so building an instance is enough to expose
        // it. A subclass's own constructor body runs only after this line, when the page may
        // already see the object. For an Android WebView, only methods marked
        // @JavascriptInterface, here chaynsCall, are callable from the page; the static
        // getCallClass is not.
        webView.addJavascriptInterface(this, NAME);
    }

    /**
     * @return the call class of a General action number, null if no call handles it
     */
    public static Class<? extends BaseChaynsCall> getCallClass(int action) {
        // A linear scan over General.values(), which returns a fresh copy of the constants array
        // on each call, so each lookup makes one pass over all constants. The page's number is
        // compared with getValue(). If two constants shared a value, the first in declaration
        // order would win.
        for (General general : General.values()) {
            if (general.getValue() == action) {
                // Returns as soon as a constant matches, even if that constant has no entry in
                // CALLS, in which case EnumMap.get yields null. Example: the number of
                // General.VIBRATE finds VIBRATE and returns VibrateCall.class.
                return CALLS.get(general);
            }
        }
        // Reached when no constant carries the number; callers get the same null as for a constant
        // without a class.
        return null;
    }

    /**
     * @return false if the call is refused (unknown action, JSON not fitting the call)
     */
    @JavascriptInterface
    public boolean chaynsCall(int action, String json) {
        // For an Android WebView, the JavaScript bridge invokes this off the main thread, and the
        // lookup only reads CALLS. The class, null included, and the unchanged JSON string go to
        // runCall, whose boolean becomes the value of the page's chaynsCall expression.
        return runCall(getCallClass(action), json);
    }
}
