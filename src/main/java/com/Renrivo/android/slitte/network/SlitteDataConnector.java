/*
 * Fetches data from the chayns API and hands each valid result to the class that keeps it:
 * SettingsManager, TabManager, MyChaynsPushManager, the LoginManager session or DBBeaconManager.
 * It posts an EventBus event where the UI has to redraw. Every method waits for its responses,
 * calling m_client or HttpURLConnection directly. updateAccessToken swaps the client under a lock.
 * The volatile m_stopped flag lets stopDataTransfer drop results that arrive later. The picture
 * and file methods always answer through an event, which carries null when nothing was read or
 * uploaded.
 */
package com.Renrivo.android.slitte.network;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.Renrivo.android.api.base.BaseResponse;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.UACGroup;
import com.Renrivo.android.chayns.api.models.User;
import com.Renrivo.android.chayns.api.models.response.BeaconResponse;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.api.models.response.UserResponse;
import com.Renrivo.android.chayns.api.network.ChaynsAPIClient;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnPushLocationsSavedEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.service.ResourceService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * The app's data sync with the chayns API (through {@link ChaynsAPIClient}): site and device settings, the user,
 * the tapps and their suffixes, the push settings, the device token and the myChayns push sites; each result goes to
 * the manager that keeps it. Also the uploads of a picture or a file that a page asked for.
 */
public class SlitteDataConnector {

    private static final String TAG = SlitteDataConnector.class.getName();
    /**
     * The %d takes a push site's location id. The fields query asks only for locationName and
     * design, the two keys that loadSite reads.
     */
    private static final String SITE_SETTINGS_URL = "https://sitesettings.example/v0.5/%d/locationsettings/raw?fields=locationName,design";

    /**
     * Application context from SlitteApp, used for resources, preferences and starting
     * ResourceService.
     */
    private final Context m_context;
    /**
     * Replaced by every updateAccessToken call. Other methods read it only through the
     * synchronized client(), so they see the latest instance.
     */
    private ChaynsAPIClient m_client;
    /**
     * Volatile because stopDataTransfer may set it on one thread while calls on other threads read
     * it without the lock.
     */
    private volatile boolean m_stopped;

    /**
     * Builds the first client right away, so every public call has a client to use.
     */
    public SlitteDataConnector() {
        m_context = SlitteApp.getAppContext();
        updateAccessToken();
    }

    /**
     * Calls the API as the signed-in user from now on (or anonymously), and ends a {@link #stopDataTransfer()}.
     */
    public synchronized void updateAccessToken() {
        // The PREF_DEBUG_TEST_SERVICE preference defaults to false. It is passed inverted as the
        // client's second argument.
        boolean debug = Preferences.getPreference(m_context, "PREF_DEBUG_TEST_SERVICE", false);
        // The web token is read fresh here, so a call after sign-in or sign-out picks up the new
        // one. The last argument depends on SlitteApp.isChaynsApp().
        m_client = new ChaynsAPIClient(m_context, !debug, true, null, String.valueOf(getLocationId()),
                LoginManager.getInstance().getWebToken(), SlitteApp.isChaynsApp() ? " mychayns" : " chayns");
        // Reset only together with a new client, so results flow again after a re-login.
        m_stopped = false;
    }

    /** Drops the results of the calls still running, until the next {@link #updateAccessToken()}. */
    public void stopDataTransfer() {
        // Running requests are not cancelled. Each method checks the flag after its call returns
        // and drops the result then.
        m_stopped = true;
    }

    private synchronized ChaynsAPIClient client() {
        return m_client;
    }

    /**
     * The site id comes from the integer resource R.integer.locationid. It is used as the client's
     * location and as the argument of the per-site calls.
     */
    private int getLocationId() {
        return m_context.getResources().getInteger(R.integer.locationid);
    }

    /**
     * All four conditions must hold. A stop that happens during a call discards even a successful
     * response.
     */
    private boolean isValid(BaseResponse<?> response) {
        return !m_stopped && response != null && response.isSuccess() && response.getData() != null;
    }

    /** The site's settings; they decide whether the web resources are cached (loaded) or removed. Its beacons follow. */
    public void getLocationSettings() {
        LocationSettingsResponse response = client().getLocationSettings();
        if (!isValid(response)) {
            return;
        }
        SettingsManager.getINSTANCE().setLocationSettings(response.getData());
        // The builder gets the negation of isResourceCaching(), so it gets true when caching is
        // off. A failed service start is only logged, so the beacons are still fetched.
        startService(ResourceService.Builder.build(!SettingsManager.getINSTANCE().isResourceCaching()));
        // Beacons are fetched only after valid settings; an invalid settings response skips them
        // too.
        getBeacons();
    }

    /** The site's beacons, which the indoor beacon scan (BeaconHandler) waits for. */
    private void getBeacons() {
        BeaconResponse response = client().getBeacons(getLocationId());
        // Anything other than a JSON array leaves the stored beacons untouched.
        if (isValid(response) && response.getData().isJsonArray()) {
            DBBeaconManager.getInstance().setBeacons(response.getData().getAsJsonArray());
        }
    }

    public void getDeviceSettings() {
        DeviceSettingsResponse response = client().getDeviceSettings();
        if (isValid(response)) {
            SettingsManager.getINSTANCE().setDeviceSettings(response.getData());
        }
    }

    /** Sends the push settings for the device, and for the user when signed in. */
    public void savePushSettings() {
        List<PushSetting> settings = SettingsManager.getINSTANCE().getPushSettings();
        // An empty list sends nothing. Nothing is sent after a stop either.
        if (settings.isEmpty() || m_stopped) {
            return;
        }
        Response response = client().saveDevicePushSettings(settings);
        // Integer division accepts any 2xx status, for example 204 / 100 = 2. Otherwise the user
        // settings are not sent and the saved flag stays as it was.
        if (response != null && response.getStatus() / 100 == 2) {
            client().saveUserPushSettings(settings);
            SettingsManager.getINSTANCE().setPushSaved(true);
        }
    }

    /** The signed-in user's access groups (they filter the tapps) and push settings. */
    public void getUser() {
        UserResponse response = client().getUser();
        if (!isValid(response)) {
            return;
        }
        User user = response.getData();
        // When the user has no groups, the session keeps its previous groups and no event is
        // posted.
        if (user.getUacGroups() != null) {
            ArrayList<com.Renrivo.android.sdk.login.tobit.models.UACGroup> groups = new ArrayList<>();
            for (UACGroup group : user.getUacGroups()) {
                // Converts each API group to the SDK's UACGroup type with an empty name and the
                // flag true, keeping only the id.
                groups.add(new com.Renrivo.android.sdk.login.tobit.models.UACGroup(group.getId(), "", true));
            }
            LoginManager.getInstance().getTobitSession().setUACGroups(groups);
            // fromServer is false here because the tapps did not change, only the groups that
            // filter them.
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
        }
        SettingsManager.getINSTANCE().setStoredPushSettings(user.getPushSettings());
    }

    public void getTapps() {
        TappsResponse response = client().getTapps(getLocationId());
        if (isValid(response)) {
            // The whole list is replaced. The event's fromServer true marks data fresh from the
            // API.
            TabManager.getINSTANCE().saveResponse(response, true);
            EventBus.getInstance().post(new OnTabsChangedEvent(true, false));
        }
    }

    public void getTapp(int tappId) {
        TappsResponse response = client().getTapp(tappId);
        if (isValid(response)) {
            // Merges one tapp into TabManager's data instead of replacing the list.
            TabManager.getINSTANCE().saveSingleResponse(response);
            EventBus.getInstance().post(new OnTabsChangedEvent(true, false));
        }
    }

    public void getTappSuffixes() {
        TappSuffixesResponse response = client().getTappSuffixes(getLocationId());
        if (isValid(response)) {
            TabManager.getINSTANCE().setSuffixes(response.getData());
        }
    }

    /** Registers the device's push token (once Firebase has given one). */
    public void saveDeviceToken() {
        try {
            // The token is null until Firebase has issued one. Any exception, from here or from
            // the client, is logged and never reaches the caller.
            String token = ChaynsFirebaseMessagingService.getTokenString(m_context);
            if (token != null && !m_stopped) {
                client().saveDeviceToken(token);
            }
        } catch (Exception e) {
            Log.e(TAG, e, "saveDeviceToken failed");
        }
    }

    /** The sites of the user's myChayns push, each with its name and colours. */
    public void getMyChaynsPush() {
        MyChaynsPushResponse response = client().getMyChaynsPush(getLocationId());
        // A failed or stopped call still posts an event, with false, so listeners waiting for the
        // push sites always hear back.
        if (!isValid(response)) {
            EventBus.getInstance().post(new OnPushLocationsSavedEvent(false));
            return;
        }
        List<MyChaynsPushData> datas = new ArrayList<>();
        // Each site costs one extra HTTP request, made in turn. The manager gets the list only
        // after all of them, and a site whose request failed is still added without its name and
        // colours.
        for (MyChaynsPushContents contents : response.getData()) {
            MyChaynsPushData data = new MyChaynsPushData(contents);
            loadSite(data);
            datas.add(data);
        }
        MyChaynsPushManager.getINSTANCE().setMyChaynsPushDatas(datas);
        EventBus.getInstance().post(new OnPushLocationsSavedEvent(true));
    }

    public void saveMyChaynsPush() {
        if (!m_stopped) {
            // Sends the manager's current contents. Nothing reports whether the call succeeded.
            client().saveMyChaynsPush(MyChaynsPushManager.getINSTANCE().getMyChaynsPushContents());
        }
    }

    private void loadSite(MyChaynsPushData data) {
        try {
            // open adds the User-Agent and, when signed in, the Bearer token. The request is sent
            // on getResponseCode.
            HttpURLConnection connection = open(String.format(SITE_SETTINGS_URL, data.getMyChaynsPushContents().getLocationId()));
            // Any status other than 200 leaves data unchanged.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonObject site = JsonParser.parseString(read(connection.getInputStream())).getAsJsonObject();
                // A missing design object is replaced by an empty one, so the colour becomes null
                // and colorMode 0.
                JsonObject design = site.has("design") ? site.getAsJsonObject("design") : new JsonObject();
                data.setSite(site.has("locationName") ? site.get("locationName").getAsString() : null,
                        design.has("color") ? design.get("color").getAsString() : null,
                        design.has("colorMode") ? design.get("colorMode").getAsInt() : 0);
            }
            connection.disconnect();
        } catch (Exception e) {
            // Parse errors and wrong value types land here as well; the site keeps the values it
            // had.
            Log.w(TAG, e, "site settings not loaded", new LogData().add("siteId", data.getSiteId()));
        }
    }

    /**
     * Hands the page the picture it asked for, as a data URL ({@link OnChoosePictureEvent}; null if there is none).
     */
    public void sendTakenPicture(String path, UploadImageCall.Options options) {
        String url = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                // The type is guessed from the file name's extension. For example, "photo.png"
                // gives "data:image/png;base64,…", and an unknown extension falls back to
                // image/jpeg.
                String type = URLConnection.guessContentTypeFromName(path);
                // NO_WRAP keeps the Base64 text free of line breaks, so the data URL is a single
                // line. The whole file is held in memory.
                url = "data:" + (type != null ? type : "image/jpeg") + ";base64," + Base64.encodeToString(readBytes(in), Base64.NO_WRAP);
            } catch (IOException e) {
                Log.w(TAG, e, "picture not read", new LogData().add("path", path));
            }
        }
        // Posted in every case, with null for a null path or a read error.
        EventBus.getInstance().post(new OnChoosePictureEvent(url));
    }

    /**
     * Uploads the file to the page's upload server (a form with the part "file") and hands the page the server's
     * answer ({@link OnFileUploadResultEvent}; no answer if nothing was uploaded).
     */
    public void sendFile(String path, String uploadServer) {
        String answer = null;
        // A null path, or a null or empty server, skips the upload, and a null answer is posted.
        if (path != null && uploadServer != null && !uploadServer.isEmpty()) {
            // The timestamp makes the boundary unlikely to occur inside the file bytes.
            String boundary = "----slitte" + System.currentTimeMillis();
            try (InputStream in = new FileInputStream(path)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uploadServer).openConnection();
                connection.setRequestProperty("User-Agent", SlitteApp.getUserAgent());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                String type = URLConnection.guessContentTypeFromName(path);
                // The body is one part: a boundary line with headers, the raw file bytes, then the
                // closing boundary with "--". The output stream must close before the response
                // code is read, so that the body is complete.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + new File(path).getName()
                            + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(readBytes(in));
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                // Any status outside 2xx leaves the answer null, so the page gets an event without
                // a body.
                if (connection.getResponseCode() / 100 == 2) {
                    answer = read(connection.getInputStream());
                }
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, e, "upload failed", new LogData().add("server", uploadServer));
            }
        }
        // Always posted, whether the upload was made, failed or was skipped.
        EventBus.getInstance().post(new OnFileUploadResultEvent(answer));
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", SlitteApp.getUserAgent());
        String token = LoginManager.getInstance().getWebToken();
        // Without a token the request goes out with no Authorization header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private void startService(Intent intent) {
        try {
            // Any exception, for example the platform refusing a service start, is only logged, so
            // the caller goes on.
            m_context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, e, "service not started");
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read reports the end of the stream. Closing the stream is
        // left to the caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        // Unlike readBytes, this closes the stream it is given. The bytes are decoded as UTF-8.
        try (InputStream stream = in) {
            return new String(readBytes(stream), StandardCharsets.UTF_8);
        }
    }
}
