/*
 * Drives the single active SessionV2 against a local backend server. setUp and tearDown clear the
 * static session and start or close the server. session builds the session from a bundle and the
 * preferences, each action runs as an AsyncTask, and drain waits for those tasks before the test
 * checks status, tokens, preferences and the callbacks recorded in m_events. restart clears only
 * the static instance, so the next session call rebuilds it from what earlier steps saved in the
 * preferences, as a new app start would.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login session against the sign-in stand-in (stubs/server LoginService, users of data/login.json). */
@RunWith(RobolectricTestRunner.class)
public class SessionV2Test {

    /**
     * A user the server knows. wrongPasswordIsRefused sends the same password with only its first
     * letter in lower case.
     */
    static final String ALIAS = "anna.berg@example.org";
    static final String PASSWORD = "Sommer-2024";

    private BackendServer m_server;
    private Context m_context;
    private final List<String> m_events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each callback records its kind and the new status, or the id token message, as text. The
     * tests then search m_events for these strings.
     */
    private final LoginInterface m_interface = new LoginInterface() {
        @Override
        public void onLogin(SessionStatus newSessionStatus, SessionStatus oldSessionStatus, String message) {
            m_events.add("login " + newSessionStatus);
        }

        @Override
        public void onDeviceTokenLogin(SessionStatus newSessionStatus, SessionStatus oldSessionStatus, String message) {
            m_events.add("device " + newSessionStatus);
        }

        @Override
        public void onIdToken(String message) {
            m_events.add("id " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        restart(); // a session that an earlier test's app left behind holds that app's context
        m_server = BackendServer.start();
        m_context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing it again after each test means the next test class does not get this test's
        // session.
        restart();
        m_server.close();
    }

    private SessionV2 session() {
        Bundle bundle = new Bundle();
        bundle.putInt("locationId", 4711);
        bundle.putString("siteId", "77890-12345");
        bundle.putString("appVersion", "1");
        // getActiveSession returns the static session while one is set, so the bundle only counts
        // after restart.
        return SessionV2.getActiveSession(m_context, m_interface, bundle);
    }

    /** Waits for the session's tasks: they run one after the other on AsyncTask's serial executor. */
    static void drain() throws Exception {
        // The empty task lines up behind every task queued so far, so get returns only when they
        // have run. Tasks queued after it are not waited for, which is why the tests drain after
        // each step. After 20 s the get throws and the test fails.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
    }

    /** As a new start of the app: the next getActiveSession builds the session from the preferences. */
    static void restart() throws Exception {
        // The field name must match SessionV2's static field, or getDeclaredField throws.
        java.lang.reflect.Field active = SessionV2.class.getDeclaredField("m_activeSession");
        active.setAccessible(true);
        active.set(null, null);
    }

    /**
     * Logs in with the known user and fails at once unless the session is LOGGED_IN, so later
     * steps start logged in.
     */
    private SessionV2 loggedIn() throws Exception {
        SessionV2 session = session();
        session.openSession(null, ALIAS, PASSWORD, 4711, null);
        drain();
        assertEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());
        return session;
    }

    private String pref(String key) {
        // A null default makes a missing key read as null and not as an empty string.
        return Preferences.getPreference(m_context, key, (String) null);
    }

    @Test
    public void openSessionWithUserAndPassword() throws Exception {
        List<Boolean> told = new ArrayList<>();
        SessionV2 session = session();
        // told::add receives one boolean for the outcome of the login.
        session.openSession(null, ALIAS, PASSWORD, 4711, told::add);
        drain();

        assertEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());
        assertEquals(Collections.singletonList(true), told);
        assertTrue(m_events.contains("login LOGGED_IN"));
        assertNotNull(session.getLongToken());
        assertEquals(session.getLongToken(), pref("LONG_TOKEN"));
        assertEquals(session.getShortToken(), pref("SHORT_TOKEN"));
        // Only the tokens are saved after login, never the password.
        assertNull(pref("PASSWORD"));
        assertEquals("Anna Berg", session.getShortTokenData().getName());
        assertEquals(1402357, session.getShortTokenData().getTobitUserID());
        // The cache control value is a time in milliseconds that lies in the future.
        assertTrue(session.getCacheConrol() > System.currentTimeMillis());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        List<Boolean> told = new ArrayList<>();
        SessionV2 session = session();
        session.openSession(null, ALIAS, "sommer-2024", 4711, told::add);
        drain();

        // A refused login reports false once, leaves no short token and saves no long token.
        assertEquals(Collections.singletonList(false), told);
        assertNotEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());
        assertNull(session.getShortToken());
        assertNull(pref("LONG_TOKEN"));
        assertTrue(!m_events.contains("login LOGGED_IN"));
    }

    @Test
    public void oldLongTokenIsRenewedAtNewStart() throws Exception {
        SessionV2 before = loggedIn();
        // Setting the long token's date 25 hours back makes the next start renew it. There is no
        // openSession call, only session() and drain.
        Preferences.setPreference(m_context, "LONG_TOKEN_DATE", System.currentTimeMillis() - 25 * 3600 * 1000L);
        restart();

        SessionV2 session = session();
        drain();

        assertEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());
        assertNotEquals(before.getLongToken(), session.getLongToken());
        assertEquals(session.getLongToken(), pref("LONG_TOKEN"));
        assertNotEquals(before.getShortToken(), session.getShortToken());
        // The renewed short token carries the person id the server hands out for this user.
        assertEquals("131-40235", session.getShortTokenData().getPersonID());
    }

    @Test
    public void unreachableServerChangesNothing() throws Exception {
        m_server.close();
        List<Boolean> told = new ArrayList<>();
        SessionV2 session = session();
        session.openSession(null, ALIAS, PASSWORD, 4711, told::add);
        drain();

        assertEquals(SessionStatus.NOT_LOGGED_IN, session.getSessionStatus());
        // An unreachable server gives the open callback no answer at all. The last event still
        // reports NOT_LOGGED_IN.
        assertEquals(Collections.emptyList(), told);
        assertEquals("login NOT_LOGGED_IN", m_events.get(m_events.size() - 1));
    }

    @Test
    public void unauthorizedRenewalLogsOut() throws Exception {
        // tokens stored by an earlier start that the server no longer knows
        Preferences.setPreference(m_context, "SESSION_STATUS", SessionStatus.LOGGED_IN.ordinal());
        // These preferences look like an earlier start that logged in with a long token the server
        // does not accept.
        Preferences.setPreference(m_context, "LOGIN_TYPE", com.Renrivo.android.sdk.login.LoginTypes.Tobit.ordinal());
        Preferences.setPreference(m_context, "LONG_TOKEN", "2b1f0c55-revoked");
        Preferences.setPreference(m_context, "LONG_TOKEN_DATE", System.currentTimeMillis());

        SessionV2 session = session();
        drain();

        // The refused renewal forces a logout and removes the long token from both the session and
        // the preferences.
        assertEquals(SessionStatus.FORCE_LOGOUT, session.getSessionStatus());
        assertTrue(m_events.contains("login FORCE_LOGOUT"));
        assertNull(session.getLongToken());
        assertNull(pref("LONG_TOKEN"));
    }

    private static UACGroup group(int id, boolean active) {
        // The arguments are id, name and whether the group is active.
        return new UACGroup(id, "group " + id, active);
    }

    @Test
    public void uacGroupsWhileLoggedIn() throws Exception {
        SessionV2 session = loggedIn();
        session.setUACGroups(new ArrayList<>(Arrays.asList(group(1, true), group(5, true), group(7, false))));
        // Only active groups are listed, in order, with -1 added at the end.
        assertEquals(Arrays.asList(1, 5, -1), session.getEnabledUACGroupIDs());

        restart();
        session = session();
        drain();
        // After a new start only group 5 counts as enabled, and group 1 is gone from the list.
        assertEquals(Arrays.asList(5, -1), session.getEnabledUACGroupIDs());

        // groups already known keep their state
        session.setUACGroups(new ArrayList<>(Arrays.asList(group(1, true), group(5, false), group(9, true))));
        // Group 5 stays enabled although false is passed in, new group 9 takes its given true, and
        // group 1 stays out.
        assertEquals(Arrays.asList(5, 9, -1), session.getEnabledUACGroupIDs());

        session.logout();
        // After logout the groups are not stored, so the list is null and no -1 is added to the
        // empty id list.
        session.setUACGroups(new ArrayList<>(Collections.singletonList(group(5, true))));
        assertNull(session.getUACGroups());
        assertEquals(Collections.emptyList(), session.getEnabledUACGroupIDs());
    }

    @Test
    public void deviceAccessTokenAndIdToken() throws Exception {
        SessionV2 session = session();
        // A device token request makes the session DEVICE_LOGGED_IN and reports through
        // onDeviceTokenLogin, not onLogin.
        session.requestDeviceAccessToken(4711, "77890-12345", "device-entrance-terminal");
        drain();
        assertEquals(SessionStatus.DEVICE_LOGGED_IN, session.getSessionStatus());
        assertTrue(m_events.contains("device DEVICE_LOGGED_IN"));

        restart();
        session = session();
        // After restart the device token data is read back from the preferences with no drain, so
        // it comes without a server call.
        assertEquals("DEV-77012", session.getDeviceAccessTokenData().getPersonID());

        session.openSession(null, ALIAS, PASSWORD, 4711, null);
        drain();
        // The id token is requested only after a user login. It is stored under ID_TOKEN and
        // differs from the short token.
        session.requestIdToken();
        drain();
        assertTrue(m_events.contains("id IdToken renewed successfully"));
        assertEquals(session.getIdToken(), pref("ID_TOKEN"));
        assertNotEquals(session.getShortToken(), session.getIdToken());
    }

    @Test
    public void logoutClearsTokensAndPreferences() throws Exception {
        SessionV2 session = loggedIn();
        // Logout needs no drain; its effects can be checked at once.
        session.logout();

        assertEquals(SessionStatus.FORCE_LOGOUT, session.getSessionStatus());
        assertNull(session.getShortToken());
        assertNull(session.getLongToken());
        assertNull(pref("SHORT_TOKEN"));
        assertNull(pref("LONG_TOKEN"));
        // The defaults passed here differ from the expected values, so both asserts show values
        // logout wrote: LOGIN_TYPE 0 and LOCATION_ID -1.
        assertEquals(0, Preferences.getPreference(m_context, "LOGIN_TYPE", -1));
        assertEquals(-1, Preferences.getPreference(m_context, "LOCATION_ID", 0));
    }
}
