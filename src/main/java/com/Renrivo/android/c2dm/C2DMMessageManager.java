package com.Renrivo.android.c2dm;

import android.content.Context;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The push messages the app has shown, the push events of each tapp and the number of notifications still shown,
 * kept in the preferences so that they outlive the process.
 */
public class C2DMMessageManager {

    private static final String PREF_MESSAGES = "PREFERENCES_NOTIFICATION_MESSAGES";
    private static final String PREF_MESSAGES_GROUPED = "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED";
    private static final String PREF_COUNTER = "PREFERENCES_NOTIFICATION_COUNTER";

    /**
     * Created lazily by the synchronized getInstance, so there is one instance per process.
     */
    private static C2DMMessageManager INSTANCE;

    private final Gson m_gson = new Gson();

    private C2DMMessageManager() {
    }

    public static synchronized C2DMMessageManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new C2DMMessageManager();
        }
        return INSTANCE;
    }

    /**
     * Parses the preference anew on each call; changes to the returned list are not saved. Stored
     * JSON of "null" parses to null, hence the fallback.
     */
    public synchronized List<JsonPushKeyModel> getAllNotifications() {
        List<JsonPushKeyModel> messages = m_gson.fromJson(Preferences.getPreference(context(), PREF_MESSAGES, "[]"),
                new TypeToken<ArrayList<JsonPushKeyModel>>() {}.getType());
        return messages != null ? messages : new ArrayList<>();
    }

    public synchronized void addPushMessages(JsonPushKeyModel message) {
        // Read, append, write: the synchronized methods keep two adds in this process from losing
        // one another. The list is never trimmed here.
        List<JsonPushKeyModel> messages = getAllNotifications();
        messages.add(message);
        Preferences.setPreference(context(), PREF_MESSAGES, m_gson.toJson(messages));
    }

    /**
     * Keeps the push event (a push with the action chosen for it) with the others of its tapp.
     */
    public synchronized void addGroupedPushMessage(JsonPushEventModel event, String tappId) {
        // The stored map is keyed by tappId; an empty or "null" preference starts a new map.
        Map<String, List<JsonPushEventModel>> grouped = m_gson.fromJson(Preferences.getPreference(context(), PREF_MESSAGES_GROUPED, "{}"),
                new TypeToken<HashMap<String, ArrayList<JsonPushEventModel>>>() {}.getType());
        if (grouped == null) {
            grouped = new HashMap<>();
        }
        // A tapp's list is made on its first event.
        List<JsonPushEventModel> events = grouped.get(tappId);
        if (events == null) {
            events = new ArrayList<>();
            grouped.put(tappId, events);
        }
        events.add(event);
        Preferences.setPreference(context(), PREF_MESSAGES_GROUPED, m_gson.toJson(grouped));
    }

    public synchronized int getNotificationCounter() {
        return Preferences.getPreference(context(), PREF_COUNTER, 0);
    }

    /** One more notification is shown. */
    public synchronized void addNotificationCounter() {
        // Synchronized, so two concurrent increments are not read as the same value.
        Preferences.setPreference(context(), PREF_COUNTER, getNotificationCounter() + 1);
    }

    /** One notification was handled or dismissed. */
    public synchronized void removeNotificationCounter() {
        // Never goes below 0, even when more notifications are dismissed than were counted.
        Preferences.setPreference(context(), PREF_COUNTER, Math.max(0, getNotificationCounter() - 1));
    }

    /** No notification is shown any more. */
    public synchronized void clearNotificationCounter() {
        Preferences.setPreference(context(), PREF_COUNTER, 0);
    }

    private static Context context() {
        // Uses the app's context, so callers need not pass one.
        return SlitteApp.getAppContext();
    }
}
