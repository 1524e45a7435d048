/*
 * Handles a tap on a push notification, or on one of its buttons or its direct-reply field. The
 * JSON in the "jsonPush" extra is parsed with Gson. If the push names a location, a site Bundle is
 * built from the locally stored push data for it. If the push names a tapp id, an event model is
 * filled with the push, its category, the button id and the reply text. The "actionType" extra
 * then decides the outcome. Missing, negative or 1 opens the splash screen. 2 POSTs the event to
 * the button's URL and dismisses the notification. 3 POSTs and opens the splash screen only when
 * the tapped button is in active mode.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.network.NetworkHelper;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.schedulers.Schedulers;

public class PushProcessorService extends IntentService {

    private static final String TAG = PushProcessorService.class.getName();

    public PushProcessorService() {
        super(PushProcessorService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreage");
        super.onCreate();
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade, so the activity opened
        // from here is not hidden behind it.
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // from Android 12 the system closes them; apps may not send it
            getApplicationContext().sendBroadcast(intent);
        }
    }


    @Override
    protected void onHandleIntent(final Intent _intent) {
        // Every parse result starts as null. Without a "jsonPush" extra, tp1Model stays null, and
        // the handler falls through to simply opening the splash screen.
        JsonPushKeyModel pushModel = null;
        JsonPushTp1Model tp1Model = null;
        JsonPushAPSModel apsModel = null;
        String tappId = null;
        JsonPushCategory jsonPushCategory = null;
        PushCategory pushCategory = null;

        Bundle chaynsSite = null;
        String category = null;

        if (_intent.hasExtra("jsonPush")) {
            Gson gson = new Gson();
            pushModel = gson.fromJson(_intent.getStringExtra("jsonPush"), JsonPushKeyModel.class);
            tp1Model = pushModel.getTp1();
            apsModel = pushModel.getAps();
            JsonPushAModel[] actions = tp1Model != null ? tp1Model.getActions() : null;
            category = apsModel != null ? apsModel.getCategory() : null;

            // The category objects are looked up only when the push carries actions and a
            // non-empty category. Otherwise pushCategory stays null, and action 3 then always
            // opens the app.
            if(actions != null && !TextUtils.isEmpty(category)) {
                pushCategory = SettingsManager.getINSTANCE().getPushCategory(category);
                jsonPushCategory = SettingsManager.getINSTANCE().getJsonPushCategory(category);
            }

            if (tp1Model != null) {
                if (tp1Model.getLocationId() != null) {
                    String locId = tp1Model.getLocationId();
                    tappId = tp1Model.getTappId();
                    String targetUrl = tp1Model.getUrl();
                    // The location id must be a decimal integer string; Integer.parseInt throws on
                    // anything else.
                    MyChaynsPushData chaynsSiteObj = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(locId));
                    // The bundle is created as soon as a location id exists, even when no stored
                    // data is found. The splash screen then still receives these fixed flags, just
                    // without URL, title or colour.
                    chaynsSite = new Bundle();
                    chaynsSite.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false);
                    chaynsSite.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false);
                    chaynsSite.putString("TAPP_ID_URL", null);
                    chaynsSite.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
                    chaynsSite.putString("TAPP_ADDITIONAL_PARAM", null);
                    if (chaynsSiteObj != null) {
                        if (chaynsSiteObj.getSiteId() != null) {
                            // A URL sent in the push wins. Otherwise one is built from the stored
                            // site id, with "/tapp/index/<tappId>" appended when a tapp id is
                            // present; for example, site "12-345" with tapp "7" ends in
                            // "/12-345/tapp/index/7".
                            if (targetUrl == null) {
                                targetUrl = "https://site.example/" + chaynsSiteObj.getSiteId();

                                if (tappId != null) {
                                    targetUrl += "/tapp/index/" + tappId;
                                }
                            }
                            chaynsSite.putString("INTENT_EXTRA_URL_EXTERN", targetUrl);

                            String name = chaynsSiteObj.getName();
                            if (name != null) {
                                chaynsSite.putString("INTENT_EXTRA_TITLE", name);
                            }

                            String color = chaynsSiteObj.getColor();
                            if (color != null) {
                                // A bare hex value such as "FF0000" becomes "#FF0000". A value
                                // already containing '#' anywhere is passed on unchanged.
                                if (!color.contains("#")) {
                                    color = "#" + color;
                                }
                                chaynsSite.putString("INTENT_MAIN_COLOR", color);
                            }

                            int colorMode = chaynsSiteObj.getColorMode();
                            // Only a positive colour mode is forwarded, and it is forwarded as a
                            // string; zero or negative leaves the key unset.
                            if (colorMode > 0) {
                                chaynsSite.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
                            }

                            chaynsSite.putString("INTENT_SITEID", chaynsSiteObj.getSiteId());
                            chaynsSite.putBoolean("INTENT_LOGIN", true);
                            chaynsSite.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);

                            String imageUrl = chaynsSiteObj.getIconUrl();
                            byte[] byteArray = null;
                            if (imageUrl != null) {
                                try {
                                    // The icon is downloaded synchronously on this worker thread.
                                    // The content object is cast to InputStream, so any failure,
                                    // including that cast, only logs and leaves "icon" unset.
                                    byteArray = readBytes((InputStream) new URL(imageUrl).getContent());
                                    chaynsSite.putByteArray("icon", byteArray);
                                } catch (Exception e) {
                                    Log.w(TAG, "Failed to read push icon stream");
                                }
                            } else {
                                // Without an icon URL, the "icon" key is still written, holding
                                // null.
                                chaynsSite.putByteArray("icon", byteArray);
                            }
                        }
                    }
                }
            }
        }

        // Results are present only when the notification's RemoteInput was used. The selected or
        // typed text is read from the "DIRECT_REPLY_KEY" slot.
        Bundle chainsPush = RemoteInput.getResultsFromIntent(_intent);
        String dropDownSelection = null;
        if(chainsPush != null && !chainsPush.isEmpty()) {
            dropDownSelection = chainsPush.getString("DIRECT_REPLY_KEY");
        }

        // -1 stands for "no button"; getPostUrl then matches only an action whose button id is
        // also -1.
        int buttonId = -1;
        if(_intent.hasExtra("buttonId")) {
            buttonId = _intent.getIntExtra("buttonId", -1);
        }

        int action = -1;
        if(_intent.hasExtra("actionType")) {
            action = _intent.getIntExtra("actionType", -1);
        }

        JsonPushEventModel eventModel = null;
        // The event is recorded, grouped under its tapp id, for every push that has a tapp id,
        // whatever action follows. Otherwise eventModel stays null for the POSTs below.
        if(tp1Model != null && !TextUtils.isEmpty(tp1Model.getTappId())) {
            eventModel = new JsonPushEventModel();
            eventModel.setPush(pushModel);
            eventModel.setCategory(jsonPushCategory);
            eventModel.setActionId(buttonId);
            eventModel.setValue(dropDownSelection);
            C2DMMessageManager.getInstance().addGroupedPushMessage(eventModel, tp1Model.getTappId());
        }

        // No parsed push or no action type means a plain tap. That is handled exactly like action
        // 1: reset the notification counter and open the splash screen with all incoming extras.
        if(tp1Model == null || action < 0) {
            C2DMMessageManager.getInstance().clearNotificationCounter();
            startSplashScreenActivity(_intent.getExtras(), chaynsSite);
            return;
        } else if(action == 1) {
            C2DMMessageManager.getInstance().clearNotificationCounter();
            startSplashScreenActivity(_intent.getExtras(), chaynsSite);
            return;
        } else {
            // Action 2 is a background button: the app is not opened, the event goes to the
            // button's URL, and only the notification is removed.
            if(action == 2) {
                String url = getPostUrl(pushModel, buttonId);
                if(!TextUtils.isEmpty(url)) {
                    final JsonPushEventModel postModel = eventModel;
                    // The lambda emits nothing. It only runs the POST on an RxJava IO thread, so
                    // this handler returns without waiting for the network.
                    Observable.create((subscriber) -> {
                        NetworkHelper.POST(url, new Gson().toJson(postModel), getApplicationContext());
                    }).subscribeOn(Schedulers.io()).subscribe();
                }

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                // pushModel is non-null here, because tp1Model came from it. The notification is
                // cancelled by the push's own id.
                notificationManager.cancel(pushModel.getPushId());
                // When the counter shows at most one notification, the notification with fixed id
                // 6515 is cancelled as well. removeNotificationCounter is then called afterwards.
                if(C2DMMessageManager.getInstance().getNotificationCounter() <= 1) {
                    notificationManager.cancel(6515);
                }
                C2DMMessageManager.getInstance().removeNotificationCounter();
            } else if(action == 3){
                // open defaults to true. Only a button in the stored category whose id matches
                // buttonId can turn it off, through its active-mode flag; for example, button 2
                // with active mode false only sends the POST.
                boolean open = true;
                // Suche den selektierten Button in der Push Category
                if(pushCategory != null) {
                    for(PushCategoryButton pushCategoryButton : pushCategory.getButtons()) {
                        if(pushCategoryButton.getId() == buttonId) {
                            // ActiveMode prüfen
                            open = pushCategoryButton.isActiveMode();
                            break;
                        }
                    }
                }
                if(open) {
                    C2DMMessageManager.getInstance().clearNotificationCounter();
                }

                String url = getPostUrl(pushModel, buttonId);
                if(!TextUtils.isEmpty(url)) {
                    // With a reply text, the notification is dismissed just as in action 2.
                    // Without one it stays visible, and only the POST is sent.
                    if(!TextUtils.isEmpty(dropDownSelection)) {
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        notificationManager.cancel(pushModel.getPushId());
                        if(C2DMMessageManager.getInstance().getNotificationCounter() <= 1) {
                            notificationManager.cancel(6515);
                        }
                        C2DMMessageManager.getInstance().removeNotificationCounter();
                    }
                    final JsonPushEventModel postModel = eventModel;
                    Observable.create((subscriber) -> {
                        NetworkHelper.POST(url, new Gson().toJson(postModel), getApplicationContext());
                    }).subscribeOn(Schedulers.io()).subscribe();
                }

                if(open) {
                    C2DMMessageManager.getInstance().clearNotificationCounter();
                    // Sende den selektieren Wert als Extra mit in der Slitte
                    if(!TextUtils.isEmpty(dropDownSelection)) {
                        // The reply is copied into the incoming intent's extras, so the splash
                        // screen receives it through _intent.getExtras() below.
                        _intent.putExtra("DIRECT_REPLY_KEY", dropDownSelection);
                    }
                    startSplashScreenActivity(_intent.getExtras(), chaynsSite);
                }
            }

            return;
        }
    }

    /**
     * Returns the URL of the first tp1 action whose button id equals buttonId. It returns null
     * when the push, its tp1 part or its action array is missing, or when no action matches.
     */
    private String getPostUrl(JsonPushKeyModel pushModel, int buttonId) {
        if(pushModel == null) {
            return null;
        }
        if(pushModel.getTp1() == null) {
            return null;
        }
        if(pushModel.getTp1().getActions() == null) {
            return null;
        }

        for(JsonPushAModel actionModel : pushModel.getTp1().getActions()) {
            if(actionModel.getButtonId() == buttonId) {
                return actionModel.getUrl();
            }
        }

        return null;
    }


    /**
     * Copies the stream in 1 KB chunks until read returns -1 and returns all bytes. The stream is
     * not closed here.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * The original extras and the site bundle travel together: the site bundle is nested under
     * "chaynsSite" beside them. The custom action marks the start as coming from a notification.
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context
     * rather than an activity.
     */
    private void startSplashScreenActivity(Bundle _bundle, Bundle _chaynsSite) {
        Intent splashIntent = new Intent(getApplicationContext(), SlitteSplashScreenActivity.class);
        splashIntent.putExtras(_bundle);
        if (_chaynsSite != null) {
            splashIntent.putExtra("chaynsSite", _chaynsSite);
        }
        splashIntent.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION");

        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplicationContext().startActivity(splashIntent);
    }
}
