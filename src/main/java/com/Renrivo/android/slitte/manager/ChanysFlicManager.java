/*
 * Connects Flic Bluetooth buttons, through the io.flic.poiclib library, to a server that stores
 * bindings from buttons to actions and runs an action when a button is clicked. pairButton either
 * picks a button the library already knows, found by its derived identifier, or runs the scan
 * wizard with a 30-second timeout. addButtonToServer then posts the binding and reports through
 * the saved pairing callback. Every server request names a button only by
 * getIdentifierForFlicButton, which combines the device's ANDROID_ID with the button UUID. Click
 * listeners send clicks to the execute endpoint unless scanningActive is set; in that case a click
 * registers the clicked button instead. The pending pairing lives in instance fields that the scan
 * callbacks, the timeout task and the network listeners all share.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicButtonAdapter;
import io.flic.poiclib.FlicButtonListener;
import io.flic.poiclib.FlicManager;
import io.flic.poiclib.FlicScanWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChanysFlicManager {
    /**
     * Created on the first getInstance call; later calls return the same object, so every caller
     * of getInstance shares the pairing fields below.
     */
    private static ChanysFlicManager m_instance;

    /**
     * Stays null below KitKat, where the constructor skips library setup; pairButton and
     * buttonsRegistered test it, while the other entry points test only the SDK level.
     */
    private FlicManager flicManager = null;
    /**
     * Pending 30-second scan timeout; null whenever none is armed, which is why each cancel path
     * checks it before cancelling.
     */
    private Timer cancelTimer = null;
    /**
     * Callback of the most recent pairButton call; addButtonToServer reports to it when its
     * request finishes, so a newer pairButton call also receives the result of a request still in
     * flight.
     */
    private Callback<PairFlicCall.PairResult> callbackPair;
    /**
     * Binding values of the latest pairButton call, read when addButtonToServer builds its body
     * and result; a null value leaves its key out of the body, because org.json removes a mapping
     * when put is given null.
     */
    private Integer actionIdToAdd;
    private Integer overrideBehaviourToAdd;
    private Integer clickTypeToAdd;
    /**
     * True only while the scan wizard runs; click listeners read it to choose between executing an
     * action and registering the clicked button.
     */
    private Boolean scanningActive = false;

    private final String TAG = ChanysFlicManager.class.getName();

    /**
     * Error code put into a PairResult when no matching known button exists or the scan times out.
     */
    Integer NoFlicDeviceFound = -408;
    Integer PrivateFlicDeviceFound = -409;

    /**
     * Click type codes sent as clickType to the execute endpoint, e.g. a hold is sent as
     * ClickTypePress, which is 2.
     */
    Integer ClickTypeSingle = 0;
    Integer ClickTypeDouble = 1;
    Integer ClickTypePress = 2;

    /**
     * The first call runs the constructor, which initialises the library with
     * SlitteApp.getAppContext().
     */
    public static ChanysFlicManager getInstance() {
        if(m_instance == null) {
            m_instance = new ChanysFlicManager();
        }
        return m_instance;
    }

    public ChanysFlicManager() {
        // Library setup happens only from KitKat (API 19) on; older devices keep flicManager null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FlicManager
                    .init(SlitteApp.getAppContext(), "YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET");
            flicManager = FlicManager.getManager();

        }
    }

    public void pairButton(final Integer actionId, String identifier, final Integer overrideBehaviourToAdd, final Integer clickTypeToAdd,
                           final Callback<PairFlicCall.PairResult> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || flicManager == null) {
            return;
        }
        // Stops any scan and timeout left by an earlier call, so this class runs at most one scan
        // and one timer at a time.
        cancelSearchAndTimer();

        // A non-empty identifier means the button must already be known; it is matched
        // case-insensitively against derived identifiers, and no scan or timeout starts.
        if(identifier != null && identifier.length() > 0) {
            callbackPair = callback;
            List<FlicButton> flicButtons = flicManager.getKnownButtons();
            for (FlicButton button : flicButtons) {
                String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());
                if(serverSiteIdentifier.equalsIgnoreCase(identifier)) {
                    actionIdToAdd = actionId;
                    this.overrideBehaviourToAdd = overrideBehaviourToAdd;
                    this.clickTypeToAdd = clickTypeToAdd;
                    addButtonToServer(button);
                    return;
                }
            }

            // Reached when no known button matches; the result carries NoFlicDeviceFound, which is
            // -408.
            PairFlicCall.PairResult result = new PairFlicCall.PairResult(false, actionId, null, null, NoFlicDeviceFound, "Can't find button with identifier on device");
            callback.callback(result);
            return;
        }

        // Scan path: the fields are set before start so that onCompleted, the timeout and a click
        // during scanning all read this request's values.
        scanningActive = true;
        callbackPair = callback;
        actionIdToAdd = actionId;
        this.overrideBehaviourToAdd = overrideBehaviourToAdd;
        this.clickTypeToAdd = clickTypeToAdd;

        flicManager.getScanWizard().start(new FlicScanWizard.Callback() {
            @Override public void onBLEConnected(FlicScanWizard scanWizard, String uuid) {}
            // Only logs the discovery; the text separates private buttons, which must still be
            // held down, from ones the wizard is connecting to.
            @Override public void onDiscovered(FlicScanWizard scanWizard, String bdAddr, int rssi, boolean isPrivate, int revision) {
                String text = "";
                if (isPrivate) {
                    text += "Found private button. Hold down for 7 seconds.";
                } else {
                    text += "Found Flic, now connecting...";
                }
                text += " (rssi = "+rssi+")";

                if(isPrivate) {
                    PairFlicCall.PairResult result =  new PairFlicCall.PairResult(false, actionId, null, null, PrivateFlicDeviceFound, "Found private button. Hold down for 7 seconds.");
                }
                Log.v(TAG, "pairButton", new LogData().add("text", text));
            }
            // Cancels the timeout first so it cannot report a failure after success, then attaches
            // a click listener and registers the binding, whose outcome goes to callbackPair.
            @Override public void onCompleted(FlicScanWizard scanWizard, FlicButton button) {
                cancelSearchAndTimer();

                setupEventListenerForButtonInActivity(button);
                addButtonToServer(button);
            }
            // Stops only the timer here; the code is turned into a name by
            // getScanWizardFailedText, e.g. 2 becomes NO_BUTTONS_FOUND_DURING_SCAN, and both go to
            // the callback.
            @Override public void onFailed(FlicScanWizard scanWizard, int result) {
                if(cancelTimer != null) {
                    cancelTimer.cancel();
                    cancelTimer = null;
                }

                // 9 means the scan was cancelled
                if(result != 9) {
                    // Skipping the cancel code keeps a cancellation from producing a second
                    // result, since the timeout task sends its own NoFlicDeviceFound result when
                    // it cancels the wizard.
                    scanningActive = false;
                    String resultText = getScanWizardFailedText(result);
                    PairFlicCall.PairResult callbackResult =  new PairFlicCall.PairResult(false, actionId, null, null, result, resultText);
                    callback.callback(callbackResult);
                }
            }
        });

        // Armed after the wizard starts. If nothing completes or fails within 30000 ms, the task
        // clears scanningActive, cancels the wizard and reports NoFlicDeviceFound. java.util.Timer
        // runs the task on its own background thread, so this callback is invoked from that
        // thread.
        cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanningActive = false;
                flicManager.getScanWizard().cancel();
                PairFlicCall.PairResult result =  new PairFlicCall.PairResult(false, actionId, null, null, NoFlicDeviceFound, "No evice found - Timeout");
                callback.callback(result);
            }
        }, 30000);
    }

    /**
     * Looks only at buttons known locally to the library, not at bindings on the server; returns
     * false below KitKat or without a manager.
     */
    public Boolean buttonsRegistered() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && flicManager != null) {
            List<FlicButton> flicButtons = flicManager.getKnownButtons();
            return flicButtons.size() > 0;
        }

        return false;
    }

    /**
     * Connects each known button and attaches its listener; a repeated call adds no second
     * listener, because buttons already in the listeners map are skipped.
     */
    public void connectAndActivateButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<FlicButton> flicButtons = flicManager.getKnownButtons();
            for (FlicButton button : flicButtons) {
                //Connect to it
                button.connect();

                //Listen to single and double clicks:
                setupEventListenerForButtonInActivity(button);
            }
        }
    }

    /**
     * Shared stop routine for pairButton, onCompleted and clicks made during scanning; clearing
     * scanningActive here is what makes later clicks execute actions again.
     */
    void cancelSearchAndTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && flicManager != null) {
            scanningActive = false;
            if(cancelTimer != null) {
                cancelTimer.cancel();
                cancelTimer = null;
            }
            flicManager.getScanWizard().cancel();
        }
    }

    /**
     * Deletes only the server binding; the button stays in the library's known list. A null
     * identifier, or one that matches no known button, yields an UnpairResult with success false.
     */
    public void unpairButton(final Integer actionId, final String identifier, final  Integer clickType, final Callback<PairFlicCall.UnpairResult> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if(identifier == null) {
            if (callback != null) {
                callback.callback(new PairFlicCall.UnpairResult(false, identifier));
            }
            return;
        }

        List<FlicButton> flicButtons = flicManager.getKnownButtons();
        for (FlicButton button : flicButtons) {
            String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());
            if(serverSiteIdentifier.equalsIgnoreCase(identifier)) {
                delteButtonFromServer(button, actionId, identifier, clickType, callback);
                return;
            }
        }
        if (callback != null) {
            callback.callback(new PairFlicCall.UnpairResult(false, identifier));
        }
    }

    /**
     * Builds one item per known button holding its derived identifier, so with no buttons the
     * callback gets an empty list; below KitKat no callback is made at all.
     */
    public void listButtons(final Callback<ListFlicCall.ListFlicResult> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        ArrayList<ListFlicCall.ListFlicItem> items = new ArrayList<>();

        List<FlicButton> flicButtons = flicManager.getKnownButtons();
        for (FlicButton button : flicButtons) {
            String identifier = getIdentifierForFlicButton(button.getButtonUuid());
            items.add(new ListFlicCall.ListFlicItem(identifier));
        }

        ListFlicCall.ListFlicResult result = new ListFlicCall.ListFlicResult(items);
        if (callback != null) {
            callback.callback(result);
        }
        return;
    }

    /**
     * Sends a DELETE with the identifier in the path and identifier plus clickType in the body,
     * then reports through the given callback. If anything throws before the request is queued,
     * the exception is only printed and the callback is never invoked.
     */
    void delteButtonFromServer(final FlicButton button, final Integer actionId, final  String identifier, final Integer clickType, final Callback<PairFlicCall.UnpairResult> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        try {
            String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("identifier", serverSiteIdentifier);
                jsonBody.put("clickType", clickType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.delete("https://api.vendor.example/repeatedActions/v1/Button/" + serverSiteIdentifier)
                    .addJSONObjectBody(jsonBody) // posting json
                    .setPriority(Priority.MEDIUM);

            // The bearer header is added only when a web token exists; otherwise the request
            // carries no Authorization header.
            if(LoginManager.getInstance().getWebToken() != null) {
                postRequestBuilder.addHeaders("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
            }

            // Stays 0 when the package lookup fails, so the user agent then reports version 0.
            int versionCode = 0;
            try {
                versionCode = SlitteApp.getAppContext().getPackageManager().getPackageInfo(SlitteApp.getAppContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The user agent ends with the device's ANDROID_ID, the same value that feeds the
            // button identifiers.
            String androidId = Settings.Secure.getString(SlitteApp.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            postRequestBuilder.setUserAgent("chayns/" + versionCode + " (Android " + android.os.Build.VERSION.RELEASE + ") " + androidId);

            ANRequest postRequest = postRequestBuilder.build();

            postRequest.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject buttonsJSON) {

                    if(callback != null) {
                        // The identifier is derived again from the button; the response body
                        // itself is ignored.
                        String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());
                        callback.callback(new PairFlicCall.UnpairResult(true, serverSiteIdentifier));
                    }
                    return;
                }

                @Override
                public void onError(ANError anError) {
                    // handle error
                    if (callback != null) {


                        // A code-0 error whose detail is not connectionError counts as a
                        // successful delete; only connection errors and errors with a nonzero code
                        // report failure.
                        if (anError.getErrorCode() == 0 && !"connectionError".equals(anError.getErrorDetail())) {
                            String identifier = getIdentifierForFlicButton(button.getButtonUuid());
                            callback.callback(new PairFlicCall.UnpairResult(true, identifier));
                        } else {
                            String errorString = null;
                            try {
                                errorString = anError.getErrorBody();
                            } catch (Exception x) {

                            }

                            String identifier2 = getIdentifierForFlicButton(button.getButtonUuid());
                            callback.callback(new PairFlicCall.UnpairResult(false, identifier2));
                        }
                    }
                }
            });
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Posts the binding built from the pending fields and reports to callbackPair, passing the
     * server's JSON array as data on success. It is reached from the known-button path, from
     * onCompleted and from a click during scanning.
     */
    void addButtonToServer(final FlicButton button) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        try {
            String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("identifier", serverSiteIdentifier);
                jsonBody.put("actionId", actionIdToAdd);
                jsonBody.put("clickType", clickTypeToAdd);
                jsonBody.put("overrideBehaviour", overrideBehaviourToAdd);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post("https://api.vendor.example/repeatedActions/v1/Button/")
                    .addJSONObjectBody(jsonBody) // posting json
                    .setPriority(Priority.MEDIUM);

            if(LoginManager.getInstance().getWebToken() != null) {
                postRequestBuilder.addHeaders("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
            }

            int versionCode = 0;
            try {
                versionCode = SlitteApp.getAppContext().getPackageManager().getPackageInfo(SlitteApp.getAppContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String androidId = Settings.Secure.getString(SlitteApp.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            postRequestBuilder.setUserAgent("chayns/" + versionCode + " (Android " + android.os.Build.VERSION.RELEASE + ") " + androidId);

            ANRequest postRequest = postRequestBuilder.build();

            postRequest.getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(JSONArray buttonsJSON) {

                    if(callbackPair != null) {
                        String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());
                        PairFlicCall.PairResult result =  new PairFlicCall.PairResult(true, actionIdToAdd, serverSiteIdentifier, buttonsJSON, 0, null);
                        callbackPair.callback(result);
                    }
                    return;
                }

                @Override
                public void onError(ANError anError) {
                    // handle error
                    if (callbackPair != null) {


                        // Same rule as for deletion: a code-0 error that is not a connection error
                        // counts as success but carries no data; other errors pass their code and
                        // body to the caller.
                        if (anError.getErrorCode() == 0 && !"connectionError".equals(anError.getErrorDetail())) {
                            String identifier = getIdentifierForFlicButton(button.getButtonUuid());
                            PairFlicCall.PairResult result = new PairFlicCall.PairResult(true, actionIdToAdd, identifier, null, 0, null);
                            callbackPair.callback(result);
                        } else {
                            String errorString = null;
                            // Reading the error body is guarded so that a failure there still
                            // leads to a result, with a null message.
                            try {
                                errorString = anError.getErrorBody();
                            } catch (Exception x) {

                            }

                            String identifier2 = getIdentifierForFlicButton(button.getButtonUuid());
                            PairFlicCall.PairResult result2 = new PairFlicCall.PairResult(false, actionIdToAdd, identifier2, null, anError.getErrorCode(), errorString);
                            callbackPair.callback(result2);
                        }
                    }
                }
            });
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Feeds ANDROID_ID followed by the UUID to StaticMethods.getMD5Hash, so identifiers depend on
     * the device as well as the button; a null UUID hashes the ANDROID_ID alone, giving every such
     * button on one device the same identifier.
     */
    String getIdentifierForFlicButton(String flicButtonUUID) {
        String androidId = Settings.Secure.getString(SlitteApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if(flicButtonUUID != null) {
            return StaticMethods.getMD5Hash(androidId + flicButtonUUID);
        }
        else {
            return StaticMethods.getMD5Hash(androidId);
        }
    }



    /**
     * Builds a multi-line description of the button covering name, UUID, serial, address, battery,
     * press count, revision, state and verification, e.g. a line "battery: 80%".
     */
    private String getButtonInfoText(FlicButton btn) {
        String text = "--------------Button-------------\n";
        text += "name: " + btn.getName()+"\n";
        text += "uuid: " + btn.getButtonUuid()+"\n";
        text += "serialNumber: " + btn.getSerialNumber()+"\n";
        text += "btAddress: " + btn.getBdAddr()+"\n";
        text += "battery: " + btn.getBatteryLevel()+"%\n";
        text += "pressCount: " + btn.getPressCount()+"\n";
        text += "revision: " + btn.getRevision()+"\n";
        text += "connectionState: " + getConnectionStateText(btn.getConnectionState())+"\n";
        text += "isVerified: " + btn.isVerified();
        return text;
    }

    /**
     * Maps the library's connection state constants to names; any other value keeps its number,
     * e.g. 5 gives "UNKNOWN (state = 5)".
     */
    private String getConnectionStateText(int connectionState) {
        switch (connectionState) {
            case FlicButton.STATE_CONNECTED: return "STATE_CONNECTED";
            case FlicButton.STATE_CONNECTING: return "STATE_CONNECTING";
            case FlicButton.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
            default: return "UNKNOWN (state = "+connectionState+")";
        }
    }

    /**
     * Names the scan wizard failure codes passed to onFailed; codes outside 0 to 9 become "UNKNOWN
     * (code = n)".
     */
    private String getScanWizardFailedText(int result) {
        switch (result) {
            case 0: return "ALREADY_SCANNING";
            case 8: return "BLUETOOTH_ERROR";
            case 1: return "BLUETOOTH_OFF";
            case 4: return "BUTTON_CONNECTION_TIMEOUT";
            case 5: return "BUTTON_VERIFY_TIMEOUT";
            case 9: return "CANCELLED";
            case 6: return "INTERNET_FAILURE";
            case 7: return "INVALID_BUTTON_RESPONSE";
            case 2: return "NO_BUTTONS_FOUND_DURING_SCAN";
            case 3: return "ONLY_PRIVATE_BUTTONS_FOUND";
            default: return "UNKNOWN (code = "+result+")";
        }
    }

    /**
     * Names disconnect error codes; values not listed, such as 3, 5 or 9, fall through to the
     * default text.
     */
    private String getDisconnectErrorText(int error) {
        switch (error) {
            case 4: return "BACKEND_UNREACHABLE";
            case 7: return "BUTTON_IS_PRIVATE";
            case 1: return "CONNECTION_FAILED";
            case 8: return "CRYPTOGRAPHIC_FAILURE";
            case 11: return "INVALID_BUTTON";
            case 6: return "INVALID_CREDENTIALS";
            case 0: return "NO_ERROR";
            case 10: return "REBONDING";
            case 12: return "UNKNOWN";
            case 2: return "UNKNOWN_DATA_RECEIVED";
            default: return "UNKNOWN (code = "+error+")";
        }
    }


    /**
     * Adds at most one listener per button object and records it in listeners.
     */
    private void setupEventListenerForButtonInActivity(FlicButton button) {
        if (listeners.containsKey(button)) return;
        FlicButtonListener listener = new FlicButtonAdapter() {
            @Override
            public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {

                // Outside scanning, a click is classed with hold first, then double, then single,
                // and sent to the execute endpoint with the matching click type.
                if(scanningActive == false) {
                    if (isHold) {
                        sendActionButtonToServer(button, ClickTypePress);
                    } else if (isDoubleClick) {
                        sendActionButtonToServer(button, ClickTypeDouble);
                    } else if (isSingleClick) {
                        sendActionButtonToServer(button, ClickTypeSingle);
                    }
                }
                else {
                    // During scanning, a click on a button that already has a listener ends the
                    // scan and registers that button with the pending binding values instead of
                    // running an action.
                    cancelSearchAndTimer();
                    addButtonToServer(button);
                }
            }

            @Override
            public void onReady(FlicButton button) {
            }
        };
        button.addEventListener(listener);
        listeners.put(button, listener);
    }

    /**
     * Listeners keyed by button, used only to avoid attaching a second listener to the same
     * button.
     */
    HashMap<FlicButton, FlicButtonListener> listeners = new HashMap<>();

    /**
     * Posts the identifier and click type to the execute endpoint; success is shown by a vibration
     * and failure by a call to setLED on the button.
     */
    private void sendActionButtonToServer(final FlicButton button, Integer clickType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        String serverSiteIdentifier = getIdentifierForFlicButton(button.getButtonUuid());

        JSONObject jsonBody = new JSONObject();
        try {
           jsonBody.put("identifier", serverSiteIdentifier);
           jsonBody.put("clickType", clickType);
        } catch (JSONException e) {
           e.printStackTrace();
        }

        ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post("https://api.vendor.example/repeatedActions/v1/execute/")
                    .addJSONObjectBody(jsonBody) // posting json
                    .setPriority(Priority.MEDIUM);

        if(LoginManager.getInstance().getWebToken() != null) {
            postRequestBuilder.addHeaders("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
        }

        int versionCode = 0;
        try {
            versionCode = SlitteApp.getAppContext().getPackageManager().getPackageInfo(SlitteApp.getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidId = Settings.Secure.getString(SlitteApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        postRequestBuilder.setUserAgent("chayns/" + versionCode + " (Android " + android.os.Build.VERSION.RELEASE + ") " + androidId);

        ANRequest postRequest = postRequestBuilder.build();

        postRequest.getAsJSONArray(new JSONArrayRequestListener() {
           @Override
           public void onResponse(JSONArray buttonsJSON) {
               Vibrator v = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
               // Vibrator pattern: wait 0 ms, then vibrate 400 ms; a repeat index of -1 plays it
               // once.
               long[] pattern = {0, 400};
               v.vibrate(pattern, -1);
           }
           @Override
          public void onError(ANError anError) {
               button.setLED(2,1,0,1);
           }
        });
    }
}
