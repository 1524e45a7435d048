/*
 * Tests ChaynsAPIClient against a BackendServer that is started before each test and closed after
 * it. The tests cover device and location settings, tapps and suffixes, user data that needs a web
 * token, chayns ID content, resources, ads, beacons and myChayns push. Most tests read values from
 * the JSON data that the responses carry. The last tests check how a server error and an
 * unreachable server turn into responses, and how a non-default constructor sends requests over
 * http to a debug host.
 */
package com.Renrivo.android.chayns.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.Resource;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse;
import com.Renrivo.android.chayns.api.models.response.PushSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.ResourcesResponse;
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.api.models.response.UserResponse;
import com.Renrivo.android.slitte.LoginFlows;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChaynsAPIClientTest {

    /**
     * A fresh server for each test; errorsBecomeFailedResponses closes it early to make requests
     * fail, and stopServer then closes it again.
     */
    private BackendServer m_server;

    @Before
    public void startServer() throws Exception {
        m_server = BackendServer.start();
    }

    @After
    public void stopServer() {
        m_server.close();
    }

    /** The web token that the sign-in stand-in gives the app's session of a signed-in user (Anna). */
    private static String webToken() throws Exception {
        // Setting doOutput makes HttpURLConnection send a POST; the body is an empty JSON object,
        // the bearer comes from LoginFlows, and the answer's "token" field is returned.
        HttpURLConnection token = (HttpURLConnection) new URL("https://auth.chayns.net/v2/token").openConnection();
        token.setRequestProperty("Authorization", "Bearer " + LoginFlows.token(LoginFlows.ALIAS, LoginFlows.PASSWORD));
        token.setDoOutput(true);
        token.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("token").getAsString();
    }

    private static ChaynsAPIClient client(String token) {
        // Every test except debugServerOverHttp builds its client here, with flags true and true,
        // no site id and location id "1234"; that test passes false, false and a site id, and its
        // request goes to the debug host over http.
        return new ChaynsAPIClient(RuntimeEnvironment.getApplication(), true, true, null, "1234", token);
    }

    @Test
    public void deviceSettingsAnswerTheSavedTokenAndPushSettings() {
        ChaynsAPIClient client = client(null);
        PushSetting quiet = new PushSetting();
        quiet.setSound(false);
        // Both saves must succeed before the read below, which returns the token and push settings
        // that were stored.
        assertEquals(200, client.saveDeviceToken("fcm-token-1").getStatus());
        assertEquals(200, client.saveDevicePushSettings(Collections.singletonList(quiet)).getStatus());

        DeviceSettingsResponse response = client.getDeviceSettings();
        assertTrue(response.isSuccess());
        JsonObject device = response.getData().getAsJsonObject();
        assertEquals("fcm-token-1", device.get("token").getAsString());
        // The saved setting had sound switched off, so reading false shows the stored value came
        // back rather than a default.
        assertFalse(device.getAsJsonArray("pushSettings").get(0).getAsJsonObject().get("sound").getAsBoolean());
    }

    @Test
    public void locationSettings() {
        JsonObject settings = client(null).getLocationSettings().getData().getAsJsonObject();
        assertEquals(30, settings.getAsJsonObject("imprint").get("imprintTappId").getAsInt());
    }

    @Test
    public void tappsOneTappAndSuffixes() {
        ChaynsAPIClient client = client(null);
        TappsResponse tapps = client.getTapps(1234);
        // The data holds three entries; the tapp list of entry 1 starts with the Chat tapp.
        assertEquals(3, tapps.getData().size());
        assertEquals(1700000300, tapps.getTimestamp());
        assertEquals("Chat", tapps.getData().get(1).getTapps().get(0).getShowName());

        TappsResponse chat = client.getTapp(20);
        // A single tapp comes back as a one-element list; tapp 20 has the EXCLUSIVE view mode.
        assertEquals(LayoutOptions.ViewModes.EXCLUSIVE, chat.getData().get(0).getLayoutOptions().getViewMode());

        assertEquals(2, client.getTappSuffixes(1234).getData().size());
        TappSuffixesResponse suffix = client.getTappSuffix(1);
        assertEquals(1, suffix.getData().size());
        assertEquals("3", suffix.getData().get(0).getText().getValue());
    }

    @Test
    public void userAndPushSettingsOnlyWithToken() throws Exception {
        // Without a token the user calls return null, not a failed response.
        ChaynsAPIClient anonymous = client(null);
        assertNull(anonymous.getUser());
        assertNull(anonymous.getUserPushSettings());
        assertNull(anonymous.saveUserPushSettings(Collections.emptyList()));

        // Uses a real web token fetched over HTTP, so the user endpoints answer.
        ChaynsAPIClient client = client(webToken());
        UserResponse user = client.getUser();
        assertEquals("de", user.getData().getLanguage());
        assertEquals(1, user.getData().getUacGroups().get(0).getId());
        assertFalse(client.getUserPushSettings().getData().get(1).isDisplay());

        PushSetting voice = new PushSetting();
        voice.setVoice(true);
        // Saving replaces the whole list: index 1 existed before, yet afterwards only the one
        // saved setting is left.
        assertEquals(200, client.saveUserPushSettings(Collections.singletonList(voice)).getStatus());
        PushSettingsResponse saved = client.getUserPushSettings();
        assertEquals(1, saved.getData().size());
        assertTrue(saved.getData().get(0).getVoice());
    }

    @Test
    public void chaynsIdAreaContentAndCaption() {
        ChaynsAPIClient client = client(null);
        assertEquals(2, client.getChaynsIDArea(1234).getData().getAsJsonArray().size());
        assertEquals("<p>Balance</p>", client.getChaynsIDContentByID(12).getData().getAsJsonObject().get("html").getAsString());
        assertEquals("My card", client.getChaynsCaption(11).getData().getAsJsonObject().get("caption").getAsString());
    }

    @Test
    public void resourcesWithTheirTimestamps() {
        ResourcesResponse response = client(null).getResources(1234);
        assertTrue(response.isSuccess());
        assertEquals(1700000200, response.getTimestamp());
        assertEquals(1048576, response.getData().getMaxResourceSize());
        Resource css = response.getData().getResources().get(1);
        assertEquals(2, css.getId());
        assertEquals("https://frontend.example/css/chayns.min.css?v=2", css.getDownloadUrl());
        assertEquals(1700000200, css.getTimestamp());
    }

    @Test
    public void adsAndBeacons() {
        ChaynsAPIClient client = client(null);
        assertEquals(7, client.getAds(1234).getData().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(100, client.getBeacons(1).getData().getAsJsonArray().get(0).getAsJsonObject().get("major").getAsInt());
    }

    @Test
    public void myChaynsPushGetAndSave() {
        // A literal token string is enough for the myChayns push calls in this test.
        ChaynsAPIClient client = client("web-token");
        MyChaynsPushContents[] contents = client.getMyChaynsPush(1).getData();
        assertEquals(1234, contents[0].getLocationId());

        MyChaynsPushContents other = new MyChaynsPushContents();
        other.setSiteId("60021-08989");
        other.setEnabled(false);
        // The fetched entry and a new one are saved together; reading back gives two entries in
        // the same order, with the new one at index 1.
        assertEquals(200, client.saveMyChaynsPush(new MyChaynsPushContents[]{contents[0], other}).getStatus());

        MyChaynsPushResponse saved = client.getMyChaynsPush(1);
        assertEquals(2, saved.getData().length);
        assertEquals("60021-08989", saved.getData()[1].getSiteId());
        assertFalse(saved.getData()[1].isEnabled());
    }

    @Test
    public void errorsBecomeFailedResponses() {
        // A server error becomes a response with isSuccess false and the server's message in
        // getError.
        TappsResponse notFound = client(null).getTapp(999);
        assertFalse(notFound.isSuccess());
        assertEquals("no tapp 999", notFound.getError());

        // With the server closed, requests cannot connect; reads still return a non-null failed
        // response with null data, while saveDeviceToken returns null.
        m_server.close();
        ResourcesResponse unreachable = client(null).getResources(1234);
        assertNotNull(unreachable);
        assertFalse(unreachable.isSuccess());
        assertNull(unreachable.getData());
        assertNull(client(null).saveDeviceToken("t"));
    }

    @Test
    public void debugServerOverHttp() {
        // Routes the debug host and a path that holds the site id and location id, the two values
        // the client below is built with.
        m_server.route("api-debug.example", "/v1.0/77890-12345/1234/location/settings",
                ex -> ex.send(200, "application/json", "{\"success\":true,\"data\":\"debug\"}"));
        ChaynsAPIClient client = new ChaynsAPIClient(RuntimeEnvironment.getApplication(), false, false, "77890-12345", "1234", null);
        assertEquals("debug", client.getLocationSettings().getData().getAsString());
    }
}
