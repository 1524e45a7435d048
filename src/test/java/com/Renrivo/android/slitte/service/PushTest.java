/*
 * Starts the app against a stub backend that records every post under /pushaction/, then hands FCM
 * intents straight to the messaging service and checks what results. That covers the notification
 * and its extras, the script event sent into the page, the posts and activities that follow when
 * its pending intents pass through PushProcessorService, the stored device token, and which pushes
 * show nothing. Each test calls startApp first, and stopServer closes the backend after every
 * test.
 */
package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TextToSpeechManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/** A push from Firebase becomes a notification and a page event; its taps, buttons and replies; the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** A push of the site's category "vote": a tap opens the app, "Yes" posts in the background, "Show" posts and opens. */
    private static final String VOTE = "{'t':'ShowTapp;News','title':'Slitte','aps':{'alert':'New post','badge':1,'category':'vote'},"
            + "'tp1':{'tappId':'20','actions':[{'buttonId':-1,'actionType':1},{'buttonId':1,'actionType':2,'url':'https://api.example/pushaction/yes'},"
            + "{'buttonId':2,'actionType':3,'url':'https://api.example/pushaction/show'}]}}";
    /** A push of the category "reply": its one action takes a text. */
    private static final String REPLY = "{'t':'ShowTapp;Chat','title':'Anna','aps':{'alert':'Coming?','category':'reply'},"
            + "'tp1':{'tappId':'21','actions':[{'buttonId':1,'actionType':3,'url':'https://api.example/pushaction/reply'}]}}";

    /**
     * The application context through which pending intents, services and notifications are sent
     * and read.
     */
    private final Context m_context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the backend route and read with a timed poll, so a post made after a tap returns
     * is still waited for.
     */
    private final BlockingQueue<String> m_posted = new LinkedBlockingQueue<>();
    private BackendServer m_server;
    private AppHost m_host;
    private WebView m_page;

    private void startApp() throws Exception {
        m_server = BackendServer.start();
        // Stores each post's path and body as one string and answers with an empty JSON object.
        m_server.route("api.example", "/pushaction/", ex -> {
            m_posted.add(ex.path() + " " + ex.body());
            ex.json(200, new JsonObject());
        });
        m_host = new AppHost();
        m_host.startMain();
        m_page = AppHost.webView(m_host.settleUntil(() -> SettingsManager.getINSTANCE().getPushCategory("vote") != null) // the site's settings come with the data sync
                .getWindow().getDecorView());
    }

    @After
    public void stopServer() {
        // This is null when a test failed before startApp started the server.
        if (m_server != null) {
            m_server.close();
        }
    }

    /** Firebase hands the service an FCM message, as its receiver does; returns the push's notification or null. */
    private StatusBarNotification receive(String payload) throws Exception {
        // The payload constants are written with single quotes; they become double quotes here to
        // give the JSON the service parses.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("payload", payload.replace('\'', '"'));
        // A fresh service instance handles each message.
        Robolectric.buildService(ChaynsFirebaseMessagingService.class).create().get().handleIntent(message);
        m_host.settle();
        StatusBarNotification found = null;
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            // Skips the notification with id 6515, which the first test checks is posted alongside
            // the push, and keeps the one with the highest id; the result is null when nothing
            // else is active.
            if (n.getId() != 6515 && (found == null || n.getId() > found.getId())) {
                found = n;
            }
        }
        return found;
    }

    private NotificationManager notifications() {
        return (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the pending intent as the system does on a tap and lets the app handle it; returns the activity it opened. */
    private Intent tap(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        pendingIntent.send(m_context, 0, fillIn);
        // Sending the pending intent starts PushProcessorService, which runs here on the test
        // thread.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(PushProcessorService.class, started).create().handleIntent();
        // This is null when handling the intent opened no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushBecomesNotificationAndPageEvent() throws Exception {
        startApp();
        StatusBarNotification push = receive(VOTE);

        Notification n = push.getNotification();
        assertEquals("Slitte", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New post", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_id1", n.getChannelId());
        assertEquals("Yes", n.actions[0].title);
        assertEquals("Show", n.actions[1].title);
        assertNotNull(shadowOf(notifications()).getNotification(6515));
        assertEquals(1, C2DMMessageManager.getInstance().getNotificationCounter());
        // The page learns of the push through an injected CustomEvent script that carries the
        // alert text.
        assertTrue(ShadowPageWebView.scripts(m_page).stream().anyMatch(js -> js.startsWith("javascript:var chaynsEventPush = new CustomEvent('chaynsPush'")
                && js.contains("\"alert\":\"New post\"")));
    }

    @Test
    public void notificationTapButtonsAndReplyDoWhatTheyStandFor() throws Exception {
        startApp();
        StatusBarNotification push = receive(VOTE);
        Notification n = push.getNotification();

        // A tap on the notification opens the splash notification action with the tapp id as a
        // string and no button id.
        Intent opened = tap(n.contentIntent, null);
        assertEquals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION", opened.getAction());
        assertEquals("20", opened.getStringExtra("tappId"));
        assertFalse(opened.hasExtra("buttonId"));

        // "Yes" has actionType 2: it opens nothing, posts to its URL and leaves no notification
        // active, not even 6515.
        assertNull(tap(n.actions[0].actionIntent, null));
        assertTrue(m_posted.poll(10, TimeUnit.SECONDS).startsWith("/pushaction/yes {\"push\":"));
        assertEquals(0, notifications().getActiveNotifications().length);

        // "Show" has actionType 3: it opens the app with buttonId 2 and posts actionId 2, in that
        // order after the "Yes" post.
        opened = tap(n.actions[1].actionIntent, null);
        assertEquals(2, opened.getIntExtra("buttonId", 0));
        assertTrue(m_posted.poll(10, TimeUnit.SECONDS).contains("\"actionId\":2"));

        Notification reply = receive(REPLY).getNotification();
        RemoteInput input = reply.actions[0].getRemoteInputs()[0];
        Bundle answer = new Bundle();
        answer.putString(input.getResultKey(), "On my way");
        Intent fillIn = new Intent();
        // Puts the typed text into the fill-in intent the way the system does for a direct reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{input}, fillIn, answer);
        opened = tap(reply.actions[0].actionIntent, fillIn);
        assertEquals("On my way", opened.getStringExtra(ChaynsFirebaseMessagingService.DIRECT_REPLY_KEY));
        // The reply posts actionId 1 with the typed text as its value.
        assertTrue(m_posted.poll(10, TimeUnit.SECONDS).matches("/pushaction/reply .*\"actionId\":1,\"value\":\"On my way\".*"));
    }

    @Test
    public void newTokenIsRegisteredWithTheChaynsApi() throws Exception {
        startApp();
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1");
        Robolectric.buildService(ChaynsFirebaseMessagingService.class).create().get().handleIntent(token);
        m_host.settle();

        // Waits up to 100 × 50 ms, that is 5 seconds, for the backend to store the token.
        for (int i = 0; i < 100 && m_server.store().get("chayns/device/token") == null; i++) {
            Thread.sleep(50);
        }
        // The store holds the token as a JSON string, hence the quotes.
        assertEquals("\"fcm-token-1\"", String.valueOf(m_server.store().get("chayns/device/token")));
        assertEquals("fcm-token-1", ChaynsFirebaseMessagingService.getTokenString(m_context));
    }

    @Test
    public void pushRules() throws Exception {
        startApp();
        // dismissing a notification counts down for that notification only
        StatusBarNotification first = receive(VOTE);
        StatusBarNotification second = receive(VOTE.replace("New post", "Another post"));
        assertEquals(2, C2DMMessageManager.getInstance().getNotificationCounter());
        // Each delete intent carries the id of its own notification, so only that notification is
        // counted down.
        assertEquals(first.getId(), shadowOf(first.getNotification().deleteIntent).getSavedIntent().getIntExtra("INTENT_EXTRA_NOTIFICATION_ID", 0));
        assertEquals(second.getId(), shadowOf(second.getNotification().deleteIntent).getSavedIntent().getIntExtra("INTENT_EXTRA_NOTIFICATION_ID", 0));
        // Clears every notification so that a null from receive below means the push showed
        // nothing.
        notifications().cancelAll();

        // the user turned off the push type of tapp 91958: the page hears of it, no notification
        SettingsManager.getINSTANCE().savePushSetting(new com.google.gson.Gson().fromJson("{\"id\":1,\"display\":false}",
                com.Renrivo.android.chayns.api.models.PushSetting.class));
        assertNull(receive("{'t':'ShowTapp;91958','aps':{'alert':'Off'}}"));
        assertTrue(ShadowPageWebView.scripts(m_page).stream().anyMatch(js -> js.contains("\"alert\":\"Off\"")));
        // tapp 251441 pushes only for a signed-in user; test pushes never show
        assertNull(receive("{'t':'ShowTapp;251441','aps':{'alert':'Mail'}}"));
        assertNull(receive("{'t':'testpush','aps':{'alert':'Test'}}"));
        // a push of a tapp without "aps" is still shown
        assertNotNull(receive("{'t':'ShowTapp;News','title':'Plain','tp1':{'tappId':'20'}}"));

        // two pushes of type 1 in a second: both are kept
        int kept = C2DMMessageManager.getInstance().getAllNotifications().size();
        receive("{'t':'1;5','title':'Floor','aps':{'alert':'One'}}");
        receive("{'t':'1;5','title':'Floor','aps':{'alert':'Two'}}");
        // Waits until both pushes are stored before the count is asserted.
        m_host.settleUntil(() -> C2DMMessageManager.getInstance().getAllNotifications().size() >= kept + 2);
        assertEquals(kept + 2, C2DMMessageManager.getInstance().getAllNotifications().size());

        // a voice push read out before the speech engine is ready is spoken once it is
        TextToSpeechManager.getInstance(m_context).speakMessage("Mail from Anna");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Mail from Anna", engine.getLastSpokenText());
    }
}
