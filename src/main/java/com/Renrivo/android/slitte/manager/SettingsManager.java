package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.Design;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's settings (design, login, push types and categories, analytics, stream, imprint, …) as the data service
 * loads them, and the device's push settings; all kept in the preferences.
 */
public class SettingsManager {

    /**
     * The preferences hold raw JSON for the location, the device and the push settings.
     * PREF_PUSH_SAVED false means there are local push changes not yet sent.
     */
    private static final String PREF_LOCATION = "PREF_SETTINGS_LOCATION";
    private static final String PREF_DEVICE = "PREF_SETTINGS_DEVICE";
    private static final String PREF_PUSH = "PREF_SETTINGS_PUSH";
    private static final String PREF_PUSH_SAVED = "PREF_SETTINGS_PUSH_SAVED";

    private static SettingsManager INSTANCE;

    private final Gson m_gson = new Gson();
    private LocationSettings m_location;
    private List<PushSetting> m_pushSettings;

    /** The site's settings, in the names of the location settings' JSON. */
    private static class LocationSettings {
        private Design design;
        private Imprint imprint = new Imprint(); // none until the settings name one
        private String loginDialogUrl;
        private boolean forceLogin;
        private String facebookId;
        private int facebookConnect;
        private ArrayList<String> gaIds;
        private String streamUrl;
        private boolean chaynsIdEnabled;
        private boolean resourceCaching;
        private Logging logging;
        private List<PushType> pushTypes;
        /**
         * Kept as raw JSON and converted on each lookup to either PushCategory or
         * JsonPushCategory.
         */
        private JsonArray pushCategories;
    }

    /** Whether the site logs the app's use. */
    public static class Logging {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    private SettingsManager() {
        Context context = SlitteApp.getAppContext();
        // parse() never returns null, so m_location is always set.
        m_location = parse(Preferences.getPreference(context, PREF_LOCATION, null));
        m_pushSettings = m_gson.fromJson(Preferences.getPreference(context, PREF_PUSH, "[]"), new TypeToken<ArrayList<PushSetting>>() {}.getType());
    }

    public static synchronized SettingsManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
        }
        return INSTANCE;
    }

    private LocationSettings parse(String json) {
        // fromJson can return null, for example for the text "null"; in that case an empty
        // settings object is used as well.
        LocationSettings settings = json != null ? m_gson.fromJson(json, LocationSettings.class) : null;
        return settings != null ? settings : new LocationSettings();
    }

    // <editor-fold desc="loaded by the data service">

    /**
     * Keeps the site's settings; a changed design takes effect through the colour manager.
     */
    public synchronized void setLocationSettings(JsonElement settings) {
        // Read before re-parsing so that a change of the design can be detected.
        Design oldDesign = m_location.design;
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_LOCATION, settings.toString());
        m_location = parse(settings.toString());
        // The designs are compared as JSON, so any changed field, or null to non-null, clears the
        // colour manager. An unchanged design keeps it.
        if (!m_gson.toJson(oldDesign).equals(m_gson.toJson(m_location.design))) {
            ColorManager.clearInstance();
        }
    }

    /**
     * Keeps the device's settings; the push settings stored for the device are taken unless the user changed
     * them here and they were not sent yet.
     */
    public synchronized void setDeviceSettings(JsonElement settings) {
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_DEVICE, settings.toString());
        // Only an array under "pushSettings" is taken; everything else is stored but not read
        // here.
        JsonElement push = settings.isJsonObject() ? settings.getAsJsonObject().get("pushSettings") : null;
        if (push != null && push.isJsonArray()) {
            setStoredPushSettings(m_gson.fromJson(push, new TypeToken<ArrayList<PushSetting>>() {}.getType()));
        }
    }

    /**
     * Takes push settings stored on the server (the user's or the device's) unless there are unsent changes here.
     */
    public synchronized void setStoredPushSettings(List<PushSetting> settings) {
        // The server's values are ignored while local changes are unsent and local settings exist.
        // On a fresh install the list is empty, so the server's values are taken even though the
        // flag defaults to false.
        if (settings == null || (!isPushSaved() && !m_pushSettings.isEmpty())) {
            return;
        }
        // Merges by id: matching ids are replaced and new ids appended; ids held only locally
        // stay.
        for (PushSetting setting : settings) {
            replace(setting);
        }
        // Leaves PREF_PUSH_SAVED as it is.
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_PUSH, m_gson.toJson(m_pushSettings));
    }

    /** The push setting of every push type of the site, to send to the server. */
    public synchronized List<PushSetting> getPushSettings() {
        List<PushSetting> settings = new ArrayList<>();
        // One entry per push type, in the site's order. It is never null, since every id comes
        // from the push types.
        for (PushType type : getPushTypes()) {
            settings.add(getPushSetting(type.getId()));
        }
        return settings;
    }

    public void setPushSaved(boolean saved) {
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_PUSH_SAVED, saved);
    }

    // </editor-fold>

    public boolean isPushSaved() {
        return Preferences.getPreference(SlitteApp.getAppContext(), PREF_PUSH_SAVED, false);
    }

    public synchronized List<PushType> getPushTypes() {
        return m_location.pushTypes != null ? m_location.pushTypes : new ArrayList<>();
    }

    /**
     * The user's choice for the push type: the one set here or stored on the server, else all on for a type of
     * the site, else null.
     */
    public synchronized PushSetting getPushSetting(int id) {
        for (PushSetting setting : m_pushSettings) {
            if (setting.getId() == id) {
                return setting;
            }
        }
        for (PushType type : getPushTypes()) {
            if (type.getId() == id) {
                // A JSON object holding only the id, so the other fields get whatever Gson's
                // defaults give PushSetting.
                JsonObject setting = new JsonObject();
                setting.addProperty("id", id);
                return m_gson.fromJson(setting, PushSetting.class);
            }
        }
        return null;
    }

    /** Keeps the user's choice for a push type until {@link #sendPushSettings()} sends it. */
    public synchronized void savePushSetting(PushSetting setting) {
        if (setting == null) {
            return;
        }
        replace(setting);
        Preferences.setPreference(SlitteApp.getAppContext(), PREF_PUSH, m_gson.toJson(m_pushSettings));
        // Marks the settings unsent, so setStoredPushSettings keeps them until setPushSaved(true).
        setPushSaved(false);
    }

    private void replace(PushSetting setting) {
        for (int i = 0; i < m_pushSettings.size(); i++) {
            // Replacing keeps the setting's position; the first entry with the id is the one
            // replaced.
            if (m_pushSettings.get(i).getId() == setting.getId()) {
                m_pushSettings.set(i, setting);
                return;
            }
        }
        m_pushSettings.add(setting);
    }

    /** Has the data service send the push settings to the server. */
    public void sendPushSettings() {
        Context context = SlitteApp.getAppContext();
        try {
            // The failure is only logged, and PREF_PUSH_SAVED stays as it was.
            context.startService(new Intent(context, SlitteDataService.class).putExtra(SlitteDataService.SLITTE_SETTING, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call parses a new object from the JSON.
     */
    public PushCategory getPushCategory(String name) {
        JsonElement category = findPushCategory(name);
        return category != null ? m_gson.fromJson(category, PushCategory.class) : null;
    }

    public JsonPushCategory getJsonPushCategory(String name) {
        JsonElement category = findPushCategory(name);
        return category != null ? m_gson.fromJson(category, JsonPushCategory.class) : null;
    }

    /**
     * Returns the first category whose "name" equals name exactly.
     */
    private synchronized JsonElement findPushCategory(String name) {
        if (name == null || m_location.pushCategories == null) {
            return null;
        }
        for (JsonElement category : m_location.pushCategories) {
            JsonElement categoryName = category.getAsJsonObject().get("name");
            if (categoryName != null && name.equals(categoryName.getAsString())) {
                return category;
            }
        }
        return null;
    }

    /** The site's colour ("#rrggbb"), or null. */
    public synchronized String getThemeColor() {
        String color = m_location.design != null ? m_location.design.getColor() : null;
        if (color == null || color.isEmpty()) {
            return null;
        }
        // For example "1a2b3c" becomes "#1a2b3c".
        return color.startsWith("#") ? color : "#" + color;
    }

    /** The site's colour mode (the ordinal of {@link ColorManager.MODE}). */
    public synchronized ColorManager.MODE getThemeMode() {
        int mode = m_location.design != null ? m_location.design.getColorMode() : 0;
        // 0, negative and out-of-range values give LIGHT. With n modes, only 1 to n-1 select by
        // ordinal.
        return mode > 0 && mode < ColorManager.MODE.values().length ? ColorManager.MODE.values()[mode] : ColorManager.MODE.LIGHT;
    }

    public synchronized int getLayoutMode() {
        return m_location.design != null ? m_location.design.getLayoutMode() : 0;
    }

    /** The id of the site's font. */
    public synchronized int getFont() {
        // 0 when there is no design or no font.
        return m_location.design != null && m_location.design.getFont() != null ? m_location.design.getFont().getId() : 0;
    }

    public synchronized String getActionBarColor() {
        return m_location.design != null ? m_location.design.getHeaderBarColor() : null;
    }

    public synchronized String getHeaderBarFrontColor() {
        return m_location.design != null ? m_location.design.getHeaderBarFrontColor() : null;
    }

    public synchronized Imprint getImprint() {
        return m_location.imprint;
    }

    public synchronized String getLoginDialogUrl() {
        return m_location.loginDialogUrl;
    }

    public synchronized boolean isForceLogin() {
        return m_location.forceLogin;
    }

    /** The id of the site's Facebook page. */
    public synchronized String getFacebookID() {
        return m_location.facebookId;
    }

    /** Whether (not 0) the site offers the Facebook login. */
    public synchronized int getFacebookConnect() {
        return m_location.facebookConnect;
    }

    /** The site's Google Analytics tracking ids. */
    public synchronized ArrayList<String> getGaIds() {
        // Null when the settings name no ids.
        return m_location.gaIds;
    }

    public synchronized String getStreamURL() {
        return m_location.streamUrl;
    }

    public synchronized boolean isChaynsIDEnabled() {
        return m_location.chaynsIdEnabled;
    }

    /** Whether the web views may answer from the cached web resources. */
    public synchronized boolean isResourceCaching() {
        return m_location.resourceCaching;
    }

    public synchronized Logging getLogging() {
        // Null when the settings have no "logging" entry.
        return m_location.logging;
    }
}
