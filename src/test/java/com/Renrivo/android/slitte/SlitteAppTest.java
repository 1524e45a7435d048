/*
 * Checks the app-wide state that SlitteApp keeps. This covers clearing caches and download
 * timestamps when the stored version or language differs at onCreate, and tracking foreground and
 * background through the activity lifecycle. It also covers building the user agent, looking up
 * colour schemes, checking UAC groups after a sign-in, collecting URL parameters and callbacks per
 * tapp, and starting the kiosk screen in app mode. Tests that need the backend open BackendServer
 * in try-with-resources so it stops when each test ends.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.CoverImageHelper;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/** The app-wide state that SlitteApp keeps and answers. */
@RunWith(RobolectricTestRunner.class)
public class SlitteAppTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * The running Robolectric application; calling its onCreate again stands for a new start of
     * the app.
     */
    private final SlitteApp m_app = (SlitteApp) RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent directories and writes one byte, so exists() is true until
     * onCreate deletes the file.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    @Test
    public void updateOrNewLanguageClearsCachesAndTimestamps() throws Exception {
        // what the last start of version 0 left: cached files, timestamps of the downloads
        Preferences.setPreference(m_app, "PREF_OLD_APP_VERSION", 0);
        // The stored language equals the current one, so on the first start only the version
        // differs.
        Preferences.setPreference(m_app, "PREF_OLD_APP_LANGUAGE", Locale.getDefault().getDisplayLanguage());
        File cached = file(m_app.getCacheDir(), "page.css");
        // A file under the web view's service worker directory is also expected to be removed.
        File worker = file(m_app.getDataDir(), "app_webview/Service Worker/script.js");
        Preferences.setPreference(m_app, "background_picture_timestamp", 1700000000);
        CoverImageHelper.setTitleVideoTimestamp(5, 1700000000, false);
        TabManager.getINSTANCE().setTimestamp(1700000300);

        // The stored version 0 differs from the running version 1. onCreate therefore deletes both
        // files, resets the background and tab timestamps to 0, and leaves no title video
        // timestamp, so the default -1 comes back.
        m_app.onCreate(); // the first start of version 1
        assertFalse(cached.exists());
        assertFalse(worker.exists());
        assertEquals(0, Preferences.getPreference(m_app, "background_picture_timestamp", -1));
        assertEquals(-1, CoverImageHelper.getTitleVideoTimestamp(5));
        assertEquals(0, TabManager.getINSTANCE().getTimestamp());
        // onCreate stores the current version, so the next start compares against 1.
        assertEquals(1, Preferences.getPreference(m_app, "PREF_OLD_APP_VERSION", -1));

        cached = file(m_app.getCacheDir(), "page.css");
        m_app.onCreate(); // same version, same language: the cache stays
        assertTrue(cached.exists());

        // "Latina" differs from the device's display language, and that difference alone is enough
        // to clear the cache.
        Preferences.setPreference(m_app, "PREF_OLD_APP_LANGUAGE", "Latina");
        m_app.onCreate(); // the device's language changed
        assertFalse(cached.exists());
    }

    @Test
    public void appGoesToTheBackgroundAndComesBack() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            assertTrue(SlitteApp.isActivityInForground());
            assertSame(main, SlitteApp.getCurrentActivity());

            // Idling the main looper for a second lets work posted with a delay of up to a second
            // run before the checks.
            host.controller(main).pause().stop(); // the user leaves the app
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(SlitteApp.isActivityInForground());
            assertTrue(SlitteApp.isAppFromBackground());
            assertNull(SlitteApp.getCurrentActivity());

            // The same instance is restarted and resumed, so the current activity must again be
            // main.
            host.controller(main).restart().resume();
            host.settle();
            assertTrue(SlitteApp.isActivityInForground());
            assertFalse(SlitteApp.isAppFromBackground());
            assertSame(main, SlitteApp.getCurrentActivity());
        }
    }

    @Test
    public void userAgentNamesAppVersionLocationAndSite() throws Exception {
        assertFalse(SlitteApp.isChaynsApp()); // location 60021, not the chayns app (378)
        assertEquals("77890-12345", SlitteApp.getSiteID());
        // Format: name/version, then App, the location and the site ID in parentheses; passing
        // true to getUserAgent changes only the name.
        assertEquals("chayns/1 (App; 60021; 77890-12345)", SlitteApp.getUserAgent());
        assertEquals("mychayns/1 (App; 60021; 77890-12345)", SlitteApp.getUserAgent(true));

        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/").openConnection();
        connection.setRequestProperty("User-Agent", "okhttp/4");
        // setUserAgent keeps the header's existing value and appends the app's agent after a
        // space.
        SlitteApp.setUserAgent(connection);
        assertEquals("okhttp/4 chayns/1 (App; 60021; 77890-12345)", connection.getRequestProperty("User-Agent"));
    }

    @Test
    public void colourSchemeOfTheSiteOrTheApp() throws Exception {
        // without the site's design: the app's scheme 4, its id read back from the colour
        assertEquals(Color.parseColor("#0055A4"), SlitteApp.getDefaultColorSchemeColor());
        assertEquals(4, SlitteApp.getColorSchemeID(Color.parseColor("#0055A4")));
        // A colour that matches no scheme gives id 1.
        assertEquals(1, SlitteApp.getColorSchemeID(Color.parseColor("#123456")));
        // Preferences override the colour and dark mode for initializeColorManager. They are
        // removed afterwards so that the started app below reads the site's colour instead.
        Preferences.setPreference(m_app, "PREF_COLOR_TEST", Color.parseColor("#009EE0"));
        Preferences.setPreference(m_app, "PREF_DARK_MODE_TEST", true);
        m_app.initializeColorManager();
        assertEquals(Color.parseColor("#009EE0"), ColorManager.getINSTANCE().getColor(1f));
        assertEquals(ColorManager.MODE.DARK, ColorManager.getINSTANCE().getMode());
        Preferences.removePreference(m_app, "PREF_COLOR_TEST");
        Preferences.removePreference(m_app, "PREF_DARK_MODE_TEST");

        // started, the site's settings bring its design colour
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            host.startMain();
            // After startMain, the colour comes from the site settings that BackendServer serves.
            assertEquals(Color.parseColor("#005EB8"), SlitteApp.getDefaultColorSchemeColor());
            assertEquals(Color.parseColor("#005EB8"), ColorManager.getINSTANCE().getColor(1f));
        }
    }

    @Test
    public void developerAndGroupChecksFollowTheUsersUacGroups() throws Exception {
        // Before any sign-in, neither check passes.
        assertFalse(SlitteApp.canWebViewDebugging());
        assertFalse(SlitteApp.isInUACGroup(1));
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.signIn(new AppHost(), "jonas.kraft@example.org", "Kiefer#17"); // a user of no UAC group yet
        }
        // The session's group list is replaced directly, after the sign-in has created the
        // session.
        LoginManager.getInstance().getTobitSession().setUACGroups(new ArrayList<>(Arrays.asList(
                new UACGroup(1, "Administrators", false), new UACGroup(400, "developers", true))));

        assertTrue(SlitteApp.isInUACGroup(1));
        // With true, membership also requires the group's active flag, which group 1 lacks.
        assertFalse(SlitteApp.isInUACGroup(1, true)); // not active
        assertTrue(SlitteApp.isInUACGroup(400, true));
        // Names match regardless of case: "Administrators" is found by "administrators".
        assertTrue(SlitteApp.isInUACGroup("administrators"));
        assertFalse(SlitteApp.isInUACGroup(22847));
        assertTrue(SlitteApp.canWebViewDebugging()); // by the name "Developers"
        // A group with id 22847 and an empty name now replaces the list, so only its id can grant
        // debugging.
        LoginManager.getInstance().getTobitSession().setUACGroups(new ArrayList<>(Arrays.asList(new UACGroup(22847, "", true))));
        assertTrue(SlitteApp.canWebViewDebugging()); // by the developers' group id
    }

    @Test
    public void tappUrlParametersAndCallbacksAreCollectedPerTapp() {
        // A leading "?" or "&" is dropped, a repeated parameter is kept once, a bare "?" adds
        // nothing, and the parts are joined with "&", giving "tab=2&lang=en".
        SlitteApp.addTappURLParam(701, "?tab=2");
        SlitteApp.addTappURLParam(701, "&lang=en");
        SlitteApp.addTappURLParam(701, "lang=en"); // kept once
        SlitteApp.addTappURLParam(701, "?"); // nothing to add
        SlitteApp.addTappURLParam(702, "id=7");
        assertEquals("tab=2&lang=en", SlitteApp.getTappURLParam(701));
        assertEquals("id=7", SlitteApp.getTappURLParam(702));
        // After removal, get returns null rather than an empty string.
        SlitteApp.removeTappURLParam(701);
        SlitteApp.removeTappURLParam(702);
        assertNull(SlitteApp.getTappURLParam(701));

        // Callbacks are kept in the order added and joined with ";".
        SlitteApp.addTappCallback(701, "window.onNfc");
        SlitteApp.addTappCallback(701, "window.onScan");
        assertEquals("window.onNfc;window.onScan", SlitteApp.getTappCallbacks(701));
        SlitteApp.removeTappCallbacks(701);
        assertNull(SlitteApp.getTappCallbacks(701));
    }

    @Test
    public void appModeShowsItsTappWithoutLogin() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            assertFalse(SlitteApp.getAppModeSettings().isEnabled());

            // app mode set in the settings, the app left and opened again
            Preferences.setPreference(m_app, "PREF_SETTINGS_APP_MODE", "{\"enabled\":true,\"tappId\":30,\"deactivateLogin\":true}");
            host.leave(main);
            Activity kiosk = host.start(host.launcherIntent());
            assertTrue(kiosk instanceof KioskTappActivity);
            // The page that KioskTappActivity loads for tapp 30.
            assertEquals("https://site.example/imprint", IntentsReachTappTest.page(kiosk));

            // Counts the other activities started so far; the event below must add none.
            int sent = host.others.size();
            EventBus.getInstance().post(new OnSelectTapEvent(-500, null, OnSelectTapEvent.TapEventType.TAPPID, false));
            host.settle();
            assertEquals(sent, host.others.size()); // the login entry is switched off
        }
    }
}
