/*
 * Turns Firebase data messages into app events and system notifications, and keeps the Firebase
 * registration token stored in preferences. onMessageReceived passes the JSON "payload" field to
 * handlePayload. handlePayload parses it with Gson, drops uids already seen, updates the launcher
 * badge and posts an OnPushArrivedEvent. Then, depending on the type field, it calls
 * showNotification at once or about a second later through a shared timer-based handler.
 * showNotification reads the user's push settings, picks a channel, icons and style, adds action
 * buttons that start PushProcessorService, and posts the notification, plus a group summary from
 * Android N on. It uses the NotificationManager stored by onMessageReceived, so that call must
 * have run first on the same instance.
 */
package com.Renrivo.android.slitte.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ChaynsFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Public key under which the direct-reply RemoteInput stores the typed text in the reply
     * intent's results.
     */
    public static final String DIRECT_REPLY_KEY = "DIRECT_REPLY_KEY";

    private static final String TAG = "ChaynsFirebaseMessaging";

    /**
     * Group key shared by all notifications in the fixed-group case of showNotification.
     */
    private static final String NOTIFICATION_GROUP_KEY = "chayns®Notification";

    /**
     * Created only when starting the registration service fails, then reused for later fallbacks.
     */
    private SlitteDataConnector m_sdcDataService;

    /**
     * Assigned only in onMessageReceived when a data payload arrives; showNotification
     * dereferences it, so it needs that assignment to have happened on this instance.
     */
    private NotificationManager notificationManager;

    /**
     * One Gson instance for parsing payloads and for serializing push models into intent extras
     * and events.
     */
    private Gson gson = new Gson();

    /**
     * Uids of pushes already handled by this service instance; handlePayload checks it before
     * anything visible happens, so a repeated uid is ignored for the life of the instance.
     */
    private ArrayList<String> uidList = new ArrayList<>();

    /**
     * Runs tasks off the calling thread after a short delay. addTask waits one second on a shared
     * daemon timer, then executeTask waits another 10 ms on a fresh daemon timer and runs the task
     * through TaskExecutor, roughly 1010 ms in total.
     */
    private static class RequestHandler {

        private Timer m_timer;
        private long m_lRandomTime;

        RequestHandler() {
            Log.v(TAG, "RequestHandler");
            // nextInt(45) gives 0 to 44, so the value lies between 15 and 59; executeTask logs it
            // multiplied by 1000.
            m_lRandomTime = new Random().nextInt(45) + 15;
        }

        void addTask(final Runnable _task) {
            Log.v(TAG, "addTask");
            // The timer is created on first use and kept; true makes its thread a daemon, so it
            // does not keep the process alive.
            if (m_timer == null) {
                m_timer = new Timer(true);
            }
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executeTask(_task);
                }
            }, 1 * 1000);
        }

        void executeTask(final Runnable _task) {
            Log.v(TAG, "Random Time", new LogData().add("m_lRandomTime", m_lRandomTime * 1000));
            // A new daemon timer per call, so each task gets its own thread for the 10 ms wait
            // before TaskExecutor runs it synchronously.
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TaskExecutor.executeSynchronous(_task);
                }
            }, 10);
        }
    }

    /**
     * Static, so all service instances share one handler and one timer queue for deferred
     * notifications.
     */
    private static final RequestHandler m_requestHandlerBackground = new RequestHandler();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v(TAG, "From", new LogData().add("getFrom", remoteMessage.getFrom()));

        if (remoteMessage.getData().size() > 0) {
            // Must be set before handlePayload runs, since showNotification uses this field to
            // register channels and post.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Log.v(TAG, "Message data payload: ", new LogData().add("data", remoteMessage.getData()));

            if (remoteMessage.getData().containsKey("payload")) {
                String strData = remoteMessage.getData().get("payload");
                handlePayload(getApplicationContext(), strData);
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.v(TAG, "Message Notification Body: ", new LogData().add("body", remoteMessage.getNotification().getBody()));
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.v(TAG, "Refreshed token", new LogData().add("token", s));
        sendRegistrationToServer(s);
    }

    /**
     * The token is saved first, so the service path and the fallback both read the same value. If
     * building or starting the registration intent throws, the connector sends the token on a
     * background task instead; a failure there is only logged.
     */
    private void sendRegistrationToServer(String token) {
        Preferences.setPreference(getApplicationContext(), "PREFERENCES_FIREBASE_TOKEN", token);
        try {
            Intent iStartService = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration);
            startService(iStartService);
        } catch (Exception _e) {
            try {
                if (m_sdcDataService == null) {
                    m_sdcDataService = new SlitteDataConnector();
                }
                TaskExecutor.executeAsynchronous(() -> m_sdcDataService.saveDeviceToken());
            } catch (Exception e) {
                Log.e(TAG, "sendRegistrationToServer", new LogData().add("ex_message", e.getMessage()));
            }
        }
    }

    /**
     * Fetches the token from firebase, stores it and starts the push registration.
     */
    public static void getToken_2(final Context context) {
        // Asynchronous: the listener runs later, so callers get no token from this method. A
        // failed task is logged and a null result is ignored, and in both cases the stored token
        // stays unchanged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", new LogData().add("ex", task.getException()));
                return;
            }
            if (task.getResult() == null) {
                return;
            }
            Preferences.setPreference(context, "PREFERENCES_FIREBASE_TOKEN", task.getResult().getToken());
            Intent iStartService = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration);
            context.startService(iStartService);
        });
    }

    /**
     * Returns the cached token. When none is stored, it starts an asynchronous fetch and returns
     * null for this call; later calls see the token once the fetch has stored it.
     */
    public static String getTokenString(final Context context) {
        String token = Preferences.getPreference(context, "PREFERENCES_FIREBASE_TOKEN", null);
        if (token == null) {
            getToken_2(context);
        }
        return token;
    }

    protected void handlePayload(Context _context, String _strPayLoad) {
        Log.v(TAG, "PayLoad", new LogData().add("strPayload", _strPayLoad));
        // A null parse result, for example from a null payload, ends processing with no event and
        // no notification.
        JsonPushKeyModel jsonPush = gson.fromJson(_strPayLoad, JsonPushKeyModel.class);
        if (jsonPush == null) {
            return;
        }
        // The push id set here later serves as the notification id and as the request code of
        // every PendingIntent built for this push.
        jsonPush.setPushId();
        JsonPushTp1Model tp1 = jsonPush.getTp1();
        // skip pushes whose uid was already handled
        if (tp1 != null && tp1.getUid() != null && tp1.getUid().length() > 0) {
            // Pushes with a missing or empty uid skip this check and are never deduplicated. The
            // uid is recorded before any later step, so a push that fails afterwards still counts
            // as seen.
            String uid = tp1.getUid();
            if (uidList.contains(uid)) {
                return;
            }
            uidList.add(uid);
        }
        JsonPushAPSModel aps = jsonPush.getAps();

        Context context = SlitteApp.getAppContext();

        // A badge of -1 or lower leaves the badge alone, a positive count sets it and 0 clears it.
        // Example: badge 3 sets 3, badge 0 clears.
        if (aps != null && aps.getBadge() > -1) {
            if (aps.getBadge() > 0) {
                BadgeUtils.setBadge(context, aps.getBadge());
            } else {
                BadgeUtils.clearBadge(context);
            }

            // Only while the app is in the foreground and the user's cached count differs from the
            // pushed one is a Suffixes data request started; exceptions from starting the service
            // are printed and ignored.
            if (SlitteApp.isActivityInForground() && UserManager.getINSTANCE().getBadgeCount() != aps.getBadge()) {
                try {
                    Intent sdcIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0);
                    context.startService(sdcIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Pushes with a tapp id are posted as a JSON event model that combines the parsed push
        // with the matching category from settings, looked up with a null key when aps is missing.
        // All other pushes post the raw payload string.
        if (tp1 != null && !TextUtils.isEmpty(tp1.getTappId())) {
            String category = aps != null ? aps.getCategory() : null;
            JsonPushCategory jsonPushCategory = SettingsManager.getINSTANCE().getJsonPushCategory(category);
            JsonPushEventModel pushEventModel = new JsonPushEventModel();
            pushEventModel.setPush(jsonPush);
            pushEventModel.setCategory(jsonPushCategory);

            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(pushEventModel)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                EventBus.getInstance().post(new OnPushArrivedEvent(_strPayLoad));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The type field decides whether and how a notification is shown; a null type skips the
        // notification entirely, after the event has already been posted.
        String strType = jsonPush.getT();
        long lFloorId = -1;
        String strTappName = null;
        String[] strContent = null;

        if (strType != null) {
            // Test pushes stop here, after the badge and event updates but before any
            // notification.
            if (strType.equalsIgnoreCase("testpush")) {
                return;
            }
            // Example: "ShowTapp;News" gives ["ShowTapp", "News"]; "1" without a separator gives
            // ["1"].
            strContent = strType.split(";");
        }

        // Payment notifications show nothing here.
        if (strContent != null && (strContent[0] != null) && !strContent[0].equals("PaymentNotification")) {
            // With at least two parts, "ShowTapp" in any case takes the second part as the tapp
            // name, and other types parse it as a floor id. Example: "5;123" gives floor id 123,
            // while "5;abc" prints the NumberFormatException and keeps -1.
            if (strContent.length >= 2) {
                if (strContent[0].equalsIgnoreCase("ShowTapp")) {
                    strTappName = strContent[1];
                } else {
                    try {
                        lFloorId = Long.parseLong(strContent[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // These copies exist because the lambda below can only capture effectively final
            // locals, and lFloorId and strTappName are reassigned above.
            String strTypeTmp = strContent[0];
            long lFloorIdTmp = lFloorId;
            String strTappNameTmp = strTappName;

            // Any first part other than "1" is stored and shown immediately, with the foreground
            // state passed as _bWithoutSound. The stored index is the current list size, i.e. the
            // position the push takes when appended. A full type of exactly "IntercomNoti" is
            // shown but not stored.
            if (!strContent[0].equals("1")) {
                if (!strType.equals("IntercomNoti")) {
                    jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(jsonPush);
                }
                showNotification(_context, jsonPush, strContent[0], lFloorId, strTappName, SlitteApp.isActivityInForground(), true);
                return;
            }
            // Type "1" pushes are queued on the shared handler and shown about a second later,
            // with _bWithoutSound false.
            m_requestHandlerBackground.addTask(() -> {
                if (jsonPush.getT() != null && !jsonPush.getT().equals("IntercomNoti")) {
                    jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(jsonPush);

                }
                showNotification(_context, jsonPush, strTypeTmp, lFloorIdTmp, strTappNameTmp, false, true);
            });
        }
    }

    /**
     * Builds one notification for a push and posts it under the push id; strType is the first part
     * of the type field. It returns early with nothing posted when a matching push setting has
     * display off, when the second settings group applies and nobody is logged in, or when the
     * type is "IntercomNoti".
     */
    public void showNotification(Context context, JsonPushKeyModel jsonPush, String strType, long lFloorId, String strTappName, boolean _bWithoutSound, boolean _bShowAlert) {

        Log.v(TAG, "showNotification");
        String strMessage = jsonPush.getAps() != null ? jsonPush.getAps().getAlert() : null;
        String strTitle = jsonPush.getTitle();

        // Content intent: tapping the notification starts PushProcessorService with these extras;
        // the floor id extra is added only when one was parsed.
        Intent broadcastIntent = new Intent(context, PushProcessorService.class);
        broadcastIntent.putExtra("text", strMessage);
        broadcastIntent.putExtra("type", strType);
        broadcastIntent.putExtra("tappname", strTappName);
        broadcastIntent.putExtra("jsonPush", gson.toJson(jsonPush));
        if (lFloorId != -1)
            broadcastIntent.putExtra("id", lFloorId);

        // Used for the notification light color.
        int iColor = ColorManager.getINSTANCE().getColor(1.0f);

        boolean bVib = false;
        boolean bSound = false;
        boolean bVoice = false;

        // Three settings cases. Type "1", an rss type or one listed tapp name use push setting 1.
        // Two other listed tapp names need a login and use setting 2, which can also enable voice
        // output. Any other tapp name gets sound and vibration, and with no tapp name all three
        // flags stay false. A null setting leaves the flags false without returning.
        if (strType.equals("1") || strType.contains("rss-Tapp") || (strTappName != null && strTappName.contains("91958"))) {
            PushSetting pushSetting = SettingsManager.getINSTANCE().getPushSetting(1);
            if (pushSetting != null) {
                if (!pushSetting.isDisplay()) {
                    return;
                } else {
                    bSound = pushSetting.isSound();
                    if (pushSetting.isVibration()) {
                        bVib = true;
                    }
                }
            }
        } else if (strTappName != null && (strTappName.contains("251441") || strTappName.contains("58585"))) {
            if (!LoginManager.getInstance().isLoggedIn()) {
                return;
            }
            PushSetting pushSetting = SettingsManager.getINSTANCE().getPushSetting(2);
            if (pushSetting != null) {
                if (!pushSetting.isDisplay()) {
                    return;
                } else {
                    bSound = pushSetting.isSound();
                    bVib = pushSetting.isVibration();
                    if (pushSetting.getVoice() != null && pushSetting.getVoice()) {
                        bVoice = true;
                    }
                }
            }
        } else if (strTappName != null) {
            bVib = true;
            bSound = true;
        }

        NotificationCompat.Builder builder = null;
        String channelId = "channel_id1";
        // From Android O the channel decides sound and importance: a push with sound goes to the
        // default channel, a silent one to the low channel. Vibration is enabled on the chosen
        // channel when bVib is set, and only that channel is created in this call. On older
        // versions NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id1", "Main Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel notificationChannel2 = new NotificationChannel("channel_id2", "Low Channel", NotificationManager.IMPORTANCE_LOW);

            if (bSound) {
                channelId = "channel_id1";
                if (bVib) {
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                }
                builder = new NotificationCompat.Builder(context, channelId);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                channelId = "channel_id2";
                if (bVib) {
                    notificationChannel2.enableVibration(true);
                    notificationChannel2.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                }
                builder = new NotificationCompat.Builder(context, channelId);
                notificationManager.createNotificationChannel(notificationChannel2);
            }
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        // Init Builder
        String strLocationId = null;
        JsonPushTp1Model tp1 = jsonPush.getTp1();
        // From Lollipop on, the icon and style depend on the push image and location; images are
        // downloaded synchronously on the calling thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A resource integer of 1 selects the push drawable; any other value selects the
            // alternate drawable.
            if (SlitteApp.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                builder.setSmallIcon(R.drawable.push);
            } else {
                builder.setSmallIcon(R.drawable.push_chayns);
            }

            JsonPushTp1Model.JsonPushTp1Icon image = null;
            if (tp1 != null) {
                image = tp1.getImage();
            }
            String strImageUrl = null;
            if (image != null) {
                strImageUrl = image.getUrl();
            }
            // An image URL that cannot be fetched or decoded falls through to the else branch
            // below.
            if (strImageUrl != null && strImageUrl.length() > 0) {
                Bitmap bmPicture = getBitmapFromURL(strImageUrl);
                if (bmPicture != null) {
                    // Image type 1 is cropped into a circle before it is used as the large icon.
                    if (image.getType() == 1) {
                        bmPicture = getCircularBitmap(bmPicture);
                    }
                    builder.setLargeIcon(bmPicture);
                    // Message length limit for the big picture style; it drops to 50 when a
                    // location icon replaces the large icon.
                    int iLines = 60;
                    Bitmap bmFloor = null;

                    if (tp1 != null) {
                        strLocationId = tp1.getLocationId();
                    }
                    // The location id is parsed as an int to look up the location's push data; its
                    // icon, if found, replaces the picture as the large icon.
                    if (strLocationId != null) {
                        MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                        if (pushData != null) {
                            bmFloor = getBitmapFromURL(pushData.getIconUrl());
                            builder.setLargeIcon(bmFloor);
                            iLines = 50;
                        }
                    }

                    // Example: with location data and a 55-character message, 55 is not below 50,
                    // so big text is used. Without location data, 55 is below 60, so the picture
                    // is expanded with bmFloor, null here, as the big large icon.
                    if (image.getType() == 0) {
                        if (strMessage == null || strMessage.length() < iLines) {
                            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmPicture).bigLargeIcon(bmFloor));
                        }
                        else {
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                        }
                    } else {
                        // Any other image type shows the message as big text.
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                    }
                } else {
                    // Download failed. A found location icon is used with big text, and without a
                    // location id the bundled app icon becomes the large icon. A location id with
                    // no data sets neither large icon nor style.
                    if (tp1 != null) {
                        strLocationId = tp1.getLocationId();
                    }
                    if (strLocationId != null) {
                        MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                        if (pushData != null) {
                            builder.setLargeIcon(getBitmapFromURL(pushData.getIconUrl()));
                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                        }
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.icon_96x96));
                    }
                }
            } else {
                // No image URL. Location data supplies the large icon; when a location id exists
                // but has no data, only big text is set. With no location id, the bundled icon and
                // big text are used.
                if (tp1 != null) {
                    strLocationId = tp1.getLocationId();
                }
                if (strLocationId != null) {
                    MyChaynsPushData pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(strLocationId));
                    if (pushData != null) {
                        builder.setLargeIcon(getBitmapFromURL(pushData.getIconUrl()));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                    } else {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                    }
                } else {
                    builder.setLargeIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.icon_96x96));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
                }
            }
            builder.setColor(ColorManager.getINSTANCE().getColor(1.0f));

        } else {
            // Before Lollipop only the small icon is set.
            builder.setSmallIcon(R.drawable.push);
        }

        builder.setTicker(strMessage);

        if (strTitle != null) {
            builder.setContentTitle(strTitle);
        }

        builder.setContentText(strMessage);
        // The light blinks 500 ms on and 5000 ms off in the app color.
        builder.setLights(iColor, 500, 5000);

        // A true _bWithoutSound raises the priority to high; handlePayload passes the foreground
        // state for immediate pushes and false for deferred ones.
        if (_bWithoutSound) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        Time time = new Time();
        time.setToNow();

        long lm = time.toMillis(true);
        builder.setWhen(lm);

        // When _bShowAlert is false, no vibration, voice or sound is configured on the builder.
        if (_bShowAlert) {
            if (bVib) {
                // Short pattern: no delay, then 100 ms of vibration.
                builder.setVibrate(new long[]{0, 100});
            }

            // The message is read aloud only when the ringer is in normal mode.
            if (bVoice && ((AudioManager) SlitteApp.getAppContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                TextToSpeechManager.getInstance(SlitteApp.getAppContext().getApplicationContext()).speakMessage(strMessage);
            }

            if (bSound) {
                setSound(context, jsonPush, builder);
            } else {
                // Sound is explicitly cleared for pushes whose settings turned sound off.
                builder.setSound(null);
            }
        }


        // Intercom types are built but never posted, and the counter is not incremented.
        if (strType.equalsIgnoreCase("IntercomNoti")) {
            return;
        }

        // Action buttons need a tapp model, Lollipop or later, a non-null action list and a
        // non-empty aps category.
        if (tp1 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tapp actions
            String tappId = tp1.getTappId();
            if (!TextUtils.isEmpty(tappId)) {
                broadcastIntent.putExtra("tappId", tappId);
            }
            if (tp1.getActions() != null) {

                if (jsonPush.getAps() != null && !TextUtils.isEmpty(jsonPush.getAps().getCategory())) {

                    // The first action with button id -1 belongs to a tap on the notification
                    // body, so its action type goes onto the content intent.
                    for (JsonPushAModel action : tp1.getActions()) {
                        if (action.getButtonId() == -1) {
                            broadcastIntent.putExtra("actionType", action.getActionType());
                            break;
                        }
                    }
                    String category = jsonPush.getAps().getCategory();
                    PushCategory pushCategory = SettingsManager.getINSTANCE().getPushCategory(category);
                    if (pushCategory != null && pushCategory.getButtons() != null) {

                        // With a text input label on Android N or later, only one reply action is
                        // added, bound to the first category button; otherwise each button becomes
                        // its own action.
                        if (!TextUtils.isEmpty(pushCategory.getTextInput()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            RemoteInput remoteInput = new RemoteInput.Builder(DIRECT_REPLY_KEY).setLabel(pushCategory.getTextInput()).build();
                            int id = pushCategory.getButtons().get(0).getId();
                            int actionType = -1;
                            // An action type of -1 is sent when no push action matches the button
                            // id.
                            for (JsonPushAModel action : tp1.getActions()) {
                                if (action.getButtonId() == id) {
                                    actionType = action.getActionType();
                                    break;
                                }
                            }

                            Intent replyIntent = new Intent(context, PushProcessorService.class);
                            replyIntent.putExtra("text", strMessage);
                            replyIntent.putExtra("type", strType);
                            replyIntent.putExtra("tappname", strTappName);
                            replyIntent.putExtra("buttonId", id);
                            replyIntent.putExtra("actionType", actionType);
                            replyIntent.putExtra("jsonPush", gson.toJson(jsonPush));

                            // Mutable because the system must write the typed reply into the
                            // intent. The intent action is set to the button id, so intents that
                            // share the push id as request code still count as different
                            // PendingIntents and do not overwrite each other.
                            PendingIntent replyIntentPending = PendingIntent.getService(context, jsonPush.getPushId(), replyIntent.setAction(String.valueOf(id)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                            NotificationCompat.Action action = new NotificationCompat.Action.Builder(-1, pushCategory.getTextInput(),
                                    replyIntentPending).addRemoteInput(remoteInput).build();

                            builder.addAction(action);
                        } else {
                            // Each category button gets its own action, with its action type found
                            // by the same lookup and -1 if none matches.
                            for (PushCategoryButton button : pushCategory.getButtons()) {
                                int id = button.getId();
                                int actionType = -1;
                                for (JsonPushAModel action : tp1.getActions()) {
                                    if (action.getButtonId() == id) {
                                        actionType = action.getActionType();
                                        break;
                                    }
                                }
                                Intent replyIntent = new Intent(context, PushProcessorService.class);
                                replyIntent.putExtra("text", strMessage);
                                replyIntent.putExtra("type", strType);
                                replyIntent.putExtra("tappname", strTappName);
                                replyIntent.putExtra("buttonId", id);
                                replyIntent.putExtra("actionType", actionType);
                                replyIntent.putExtra("jsonPush", gson.toJson(jsonPush));

                                // Immutable, since the system adds nothing here; setting the
                                // button id as the action keeps each button's PendingIntent
                                // distinct.
                                PendingIntent replyIntentPending = PendingIntent.getService(context, jsonPush.getPushId(), replyIntent.setAction(String.valueOf(id)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                builder.addAction(-1, button.getTitle(), replyIntentPending);
                            }
                        }
                    }
                }
            }
        }

        // Init Intents

        PendingIntent contentIntent = PendingIntent.getService(context, jsonPush.getPushId(), broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Dismissing the notification sends the push id to the counter receiver. Using the push id
        // as request code with FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
        // intent.
        Intent intent = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
        intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", jsonPush.getPushId());

        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, jsonPush.getPushId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setDeleteIntent(pendingIntent2);

        builder.setContentIntent(contentIntent);
        // Auto cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);

        // From Lollipop on, when the app check returns false, all notifications share one fixed
        // group. Otherwise they are grouped per location id when one is known, and stay ungrouped
        // when none is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SlitteApp.isChaynsApp()) {
            builder.setGroup(NOTIFICATION_GROUP_KEY);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && strLocationId != null) {
            builder.setGroup(strLocationId);
        }

        Notification notification = builder.build();

        // The push id is the notification id, so a later push with the same id replaces this one.
        notificationManager.notify(jsonPush.getPushId(), notification);

        // The counter rises only for posted notifications, never on early returns.
        C2DMMessageManager.getInstance().addNotificationCounter();

        // From Android N, in the fixed-group case, the same builder is posted again as the group
        // summary, so the summary carries this push's content. The fixed id 6515 makes each
        // summary replace the previous one; its delete intent uses request code 0 and has no
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SlitteApp.isChaynsApp()) {
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, new Intent(context, ClearNotificationCounterBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);

            builder.setDeleteIntent(pendingIntent3);

            int notificationId = 6515;

            builder.setGroupSummary(true);

            notification = builder.build();

            notificationManager.notify(notificationId, notification);
        }

    }

    /**
     * Maps the aps sound name to a bundled raw sound and sets it as an android.resource URI. An
     * empty or missing name returns without touching the builder's sound. Matching ignores case,
     * so "Y.CAF" selects gegentor, and unknown non-empty names keep new_notification.
     */
    private void setSound(Context context, JsonPushKeyModel jsonPush, NotificationCompat.Builder builder) {
        int soundId = R.raw.new_notification;
        String strSound = jsonPush.getAps() != null ? jsonPush.getAps().getSound() : null;
        if (TextUtils.isEmpty(strSound)) {
            Log.v(TAG, "Kein Push Sound!");
            return;
        }

        if (strSound.equalsIgnoreCase("x.caf")) {
            soundId = R.raw.tor;
        } else if (strSound.equalsIgnoreCase("y.caf")) {
            soundId = R.raw.gegentor;
        } else if (strSound.equalsIgnoreCase("z.caf")) {
            soundId = R.raw.pfiff;
        } else if (strSound.equalsIgnoreCase("i.caf") || strSound.equalsIgnoreCase("intercom.caf")) {
            soundId = R.raw.intercom;
        } else if (strSound.equalsIgnoreCase("b.caf") || strSound.equalsIgnoreCase("buchung.caf") || strSound.equalsIgnoreCase("booking.caf")) {
            soundId = R.raw.buchung;
        }

        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));
    }

    /**
     * Downloads and decodes an image synchronously on the calling thread. A malformed URL or a
     * network error is printed and returns null; decodeStream also returns null for data it cannot
     * decode.
     */
    public Bitmap getBitmapFromURL(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Crops an image into a circle: an opaque circle is drawn on a transparent square, then SRC_IN
     * keeps bitmap pixels only inside it. The bitmap is drawn unscaled from the top-left corner.
     * Example: a 200x100 image gives size 100 and a circle at (50,50) with radius 50, showing the
     * left 100x100 part.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int halfSize = size/ 2;
        float cx = halfSize;
        float cy = halfSize;
        float r = halfSize;

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        // Only the alpha of this color matters, since SRC_IN replaces the color with the bitmap's
        // pixels.
        paint.setColor(0xff424242);

        canvas.drawCircle(cx, cy, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
