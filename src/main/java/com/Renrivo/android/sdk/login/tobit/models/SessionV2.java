/*
 * Keeps one process-wide login session whose tokens, credentials and status are saved in
 * Preferences and refreshed over the network on AsyncTask worker threads. The constructor restores
 * saved state and starts a renewal at once; the openSession overloads store new credentials or a
 * long token, then start a renewal or a short-token request. Each task calls TobitLoginNetV2 with
 * the session and passes the response to renewSession, newSession, renewDeviceAccessToken or
 * setIdToken. Those handlers update fields and Preferences, then report to the shared static
 * LoginInterface or to the per-session LoginCallback. An unauthorized response leads to
 * FORCE_LOGOUT through logout, which clears most stored data.
 */
package com.Renrivo.android.sdk.login.tobit.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.json.WebTokenData;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.tobit.network.TobitLoginNetV2;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Instances come only from getActiveSession, because the constructor is private.
 */
public class SessionV2 {

    /**
     * Holds the single instance. Only clearSession resets it to null, so the next getActiveSession
     * builds a fresh instance that reloads everything from Preferences.
     */
    private static SessionV2 m_activeSession = null;
    /**
     * Static, so it outlives clearSession. Only a non-null argument to getActiveSession replaces
     * it. Every handler checks it for null before reporting.
     */
    private static LoginInterface m_interface = null;
    /**
     * Its ordinal is saved under SESSION_STATUS, and the constructor indexes
     * SessionStatus.values() with the saved number, so reordering the enum changes what saved
     * values mean.
     */
    private SessionStatus m_sessionStatus = SessionStatus.NOT_LOGGED_IN;
    private String m_shortToken;
    private String m_longToken;
    /**
     * Epoch milliseconds when the long token was last set. It is 0 when nothing was saved, which
     * makes the age check in RenewTokenTask exceed any limit.
     */
    private long longTokenDate;
    private String m_idToken;
    private WebTokenData m_shortTokenData;
    private WebTokenData m_idTokenData;
    private WebTokenData m_deviceAccessTokenData;
    private String m_alias;
    private String m_password;
    private String m_accessToken;
    /**
     * Only newSession invokes it: true after a successful long-token response, false after
     * ERROR_UNAUTHORIZED.
     */
    private LoginCallback<Boolean> loginCallback;
    /**
     * Compared with whole elapsed hours. With 24, a long token 25 hours old (diffHours 25 > 24) is
     * renewed, but one 24h59m old (diffHours 24) is not.
     */
    private int maxLongTokenAge = 24;  // In hours
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.GERMANY);

    /**
     * May be null; getEnabledUACGroupIDs then returns an empty list.
     */
    private ArrayList<UACGroup> m_uacGroups;
    /**
     * -1 means no location; this is also the default when LOCATION_ID was never saved.
     */
    private int m_locationID;
    private Context m_context;
    private String m_siteID;
    private String m_appVersion;

    private LoginTypes m_loginType;
    /**
     * Only openSession with LoginTypes.Tobit sets this to true; logout does not reset it.
     */
    private boolean passwordNotHashed;
    /**
     * Copied from the last successful short-token or device-access-token response.
     */
    private long cacheConrol;

    /**
     * Its setter saves it under LOGGED_WITH_DEVICETOKEN, and the constructor restores it.
     */
    private boolean loggedInWithDeviceToken;
    private String m_deviceAccessToken;
    /**
     * Kept only in memory; set by requestDeviceAccessToken or setDeviceToken.
     */
    private String m_deviceToken;
    /**
     * Not saved; it comes from the login bundle or the setter.
     */
    private String deviceIdentifier;

    /**
     * Restores saved state, lets the bundle override location, site, app version and device
     * identifier, then calls renewToken. Creating the session therefore starts a network request
     * unless renewToken returns early.
     */
    private SessionV2(Context context, Bundle tobitLoginBundle) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        m_context = context;
        // A missing key yields 0, the first enum constant, for both the status and the login type.
        m_sessionStatus = SessionStatus.values()[Preferences.getPreference(m_context, "SESSION_STATUS", 0)];
        m_loginType = LoginTypes.values()[Preferences.getPreference(m_context, "LOGIN_TYPE", 0)];
        m_shortToken = Preferences.getPreference(m_context, "SHORT_TOKEN", null);
        m_longToken = Preferences.getPreference(m_context, "LONG_TOKEN", null);
        longTokenDate = Preferences.getPreference(m_context, "LONG_TOKEN_DATE", 0L);

        // A token is parsed only when the saved status matches it. Otherwise the device access
        // token is parsed lazily in getDeviceAccessTokenData.
        if (m_sessionStatus == SessionStatus.LOGGED_IN)
            m_shortTokenData = deserializeToken(m_shortToken);
        m_deviceAccessToken = Preferences.getPreference(m_context, "DEVICE_ACCESS_TOKEN", null);
        if (m_sessionStatus == SessionStatus.DEVICE_LOGGED_IN)
            m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);

        m_alias = Preferences.getPreference(m_context, "ALIAS", null);
        m_password = Preferences.getPreference(m_context, "PASSWORD", null);
        m_accessToken = Preferences.getPreference(m_context, "ACCESS_TOKEN", null);
        loggedInWithDeviceToken = Preferences.getPreference(m_context, "LOGGED_WITH_DEVICETOKEN", false);

        String uacGroupsJson = Preferences.getPreference(m_context, "UAC_GROUPS", null);
        if (uacGroupsJson != null) {
            m_uacGroups = new Gson().fromJson(uacGroupsJson, new TypeToken<ArrayList<UACGroup>>() {
            }.getType());

            // On every load, the first restored group with ID 1 is marked inactive; the break
            // leaves any later group with ID 1 untouched.
            if (m_uacGroups != null) {
                for (int i = 0; i < m_uacGroups.size(); i++) {
                    if (m_uacGroups.get(i).getGroupID() == 1){
                        m_uacGroups.get(i).setActive(false);
                        break;
                    }

                }
            }
        }

        // A saved access token with no login type is treated as a LoginTypes.Facebook login, so
        // renewToken does not stop early.
        if (m_accessToken != null && m_loginType == LoginTypes.None) {
            m_loginType = LoginTypes.Facebook;
        }

        m_locationID = Preferences.getPreference(m_context, "LOCATION_ID", -1);
        m_siteID = Preferences.getPreference(m_context, "SITE_ID", null);
        m_appVersion = Preferences.getPreference(m_context, "APP_VERSION", null);

        if (tobitLoginBundle != null) {
            // Bundle.getInt returns 0 for a missing key, so only a positive locationId replaces
            // the saved one.
            if (tobitLoginBundle.getInt("locationId") > 0) {
                m_locationID = tobitLoginBundle.getInt("locationId");
            }

            // A missing or empty string keeps the saved value; the same rule applies to appVersion
            // and deviceIdentifier below.
            if (tobitLoginBundle.getString("siteId") != null && !TextUtils.isEmpty(tobitLoginBundle.getString("siteId"))) {
                m_siteID = tobitLoginBundle.getString("siteId");
            }

            if (tobitLoginBundle.getString("appVersion") != null && !TextUtils.isEmpty(tobitLoginBundle.getString("appVersion"))) {
                m_appVersion = tobitLoginBundle.getString("appVersion");
            }

            if (tobitLoginBundle.getString("deviceIdentifier") != null && !TextUtils.isEmpty(tobitLoginBundle.getString("deviceIdentifier"))) {
                deviceIdentifier = tobitLoginBundle.getString("deviceIdentifier");
            }
        }

        // Runs after the bundle overrides, so the first request already sees them.
        renewToken();
    }

    public static SessionV2 getActiveSession(Context context) {
        return SessionV2.getActiveSession(context, null, null);
    }

    /**
     * The interface is replaced only when the argument is non-null. The bundle is used only while
     * the instance is created and is ignored on later calls.
     */
    public static SessionV2 getActiveSession(Context context, LoginInterface loginInterface, Bundle tobitLoginBundle) {
        if (loginInterface != null)
            m_interface = loginInterface;

        if (m_activeSession == null) {
            m_activeSession = new SessionV2(context, tobitLoginBundle);
        }
        return m_activeSession;
    }

    /**
     * Not saved; a new instance starts again at 24 hours.
     */
    public void setMaxLongTokenAge(int maxLongTokenAge) {
        this.maxLongTokenAge = maxLongTokenAge;
    }

    /**
     * Opens a Tobit session with username and password and without authtoken.
     *
     * @param idToken       Token stored as short token
     * @param username      Username of the actual user
     * @param password      Password of the actual user
     * @param locationId    Actual location ID
     * @param loginCallback LoginCallback to catch the status
     */
    public void openSession(String idToken, String username, String password, int locationId, LoginCallback<Boolean> loginCallback) {
        // Set before delegating, because the delegated overload saves LOCATION_ID and the renewal
        // reports through the callback.
        m_locationID = locationId;
        this.loginCallback = loginCallback;
        openSession(LoginTypes.Tobit, idToken, username, password, null);
    }

    /**
     * Opens a Tobit session with username and password and without authtoken.
     *
     * @param idToken  Token stored as short token
     * @param username Username of the actual user
     * @param password Password of the actual user
     */
    public void openSession(String idToken, String username, String password) {
        openSession(LoginTypes.Tobit, idToken, username, password, null);
    }


    /**
     * Opens a Facebook session with authtoken.
     *
     * @param idToken             Token stored as short token
     * @param fbAuthenticationKey Encoded fb key
     * @param locationId          Actual location ID
     */
    public void openSession(String idToken, String fbAuthenticationKey, int locationId) {
        // The location is set first so the delegated overload saves it.
        m_locationID = locationId;
        openSession(LoginTypes.Facebook, idToken, null, null, fbAuthenticationKey);
    }

    /**
     * Opens a session with authtoken, keeping the current short token.
     *
     * @param loginTypes          Actual LoginType
     * @param fbAuthenticationKey Encoded fb key
     * @param locationId          Actual location ID
     * @param loginCallback       LoginCallback to catch the status
     */
    public void openSession(LoginTypes loginTypes, String fbAuthenticationKey, int locationId, LoginCallback<Boolean> loginCallback) {
        m_locationID = locationId;
        this.loginCallback = loginCallback;
        // Reuses the current short token instead of taking a new one.
        openSession(loginTypes, m_shortToken, null, null, fbAuthenticationKey);
    }

    /**
     * Opens a Facebook session with authtoken.
     *
     * @param idToken             Token stored as short token
     * @param fbAuthenticationKey Encoded fb key
     */
    public void openSession(String idToken, String fbAuthenticationKey) {
        openSession(LoginTypes.Facebook, idToken, null, null, fbAuthenticationKey);
    }

    /**
     * Opens a session with authtoken or username/password, stores the data and renews the token.
     * Username and password are only taken for LoginTypes.Tobit.
     *
     * @param loginType           Actual LoginType
     * @param idToken             Token stored as short token
     * @param username            Username of the actual user
     * @param password            Password of the actual user
     * @param fbAuthenticationKey Encoded fb key
     */
    public void openSession(LoginTypes loginType, String idToken, String username, String password, String fbAuthenticationKey) {
        WebTokenData tokenData;
        // The type and short token are saved below for every login type, even a null token.
        m_loginType = loginType;

        m_shortToken = idToken;

        // Alias and password are replaced only for LoginTypes.Tobit. Other types keep the previous
        // values, which are then saved again below.
        if (m_loginType == LoginTypes.Tobit) {
            tokenData = deserializeToken(m_shortToken);
            if(tokenData != null){
                tokenData.isUpperCase();
            }
            m_alias = username;
            m_password = password;
            passwordNotHashed = true;
        }
        // Overwritten for every type, so a LoginTypes.Tobit login stores a null access token.
        m_accessToken = fbAuthenticationKey;

        // Saved before renewToken so a later restart restores the same login even if the renewal
        // does not finish.
        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "ALIAS", m_alias);
        Preferences.setPreference(m_context, "PASSWORD", m_password);
        Preferences.setPreference(m_context, "LOCATION_ID", m_locationID);
        Preferences.setPreference(m_context, "ACCESS_TOKEN", m_accessToken);

        renewToken();
    }


    /**
     * Opens a session from a long token and requests a short token with it.
     *
     * @param loginType Actual LoginType
     * @param idToken   Long token
     */
    public void openSession(LoginTypes loginType, String idToken) {
        // Saves the long token together with the current time. RenewTokenTask will then not renew
        // it until maxLongTokenAge hours have passed. SESSION_STATUS is not written here.
        m_loginType = loginType;

        m_longToken = idToken;

        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);
        longTokenDate = System.currentTimeMillis();
        Preferences.setPreference(m_context, "LONG_TOKEN_DATE", longTokenDate);

        // Fetches a short token at once rather than running the full renewal.
        requestShortToken();
    }

    public boolean isPasswordNotHashed() {
        return passwordNotHashed;
    }

    /**
     * Public entry to the private renewal sequence.
     */
    public void forceRenewToken() {
        renewToken();
    }

    public String getShortToken() {
        return m_shortToken;
    }

    public String getLongToken() {
        return m_longToken;
    }

    public WebTokenData getShortTokenData() {
        return m_shortTokenData;
    }

    /**
     * Parses the raw token on the first call and caches the result; later calls return the cached
     * value.
     */
    public WebTokenData getDeviceAccessTokenData() {
        if(m_deviceAccessTokenData == null){
            if(m_deviceAccessToken != null){
                m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);
            }
        }
        return m_deviceAccessTokenData;
    }

    public String getAlias() {
        return m_alias;
    }

    public String getPassword() {
        return m_password;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public int getLocationID() {
        return m_locationID;
    }

    public LoginTypes getLoginType() {
        return m_loginType;
    }

    /**
     * Changes the type only in memory; LOGIN_TYPE is written only by openSession and logout.
     */
    public void setLoginType(LoginTypes m_loginType) {
        this.m_loginType = m_loginType;
    }

    public long getCacheConrol() {
        return cacheConrol;
    }

    public void setLoginCallback(LoginCallback<Boolean> loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Saved at once, unlike the in-memory assignments in openSession and requestDeviceAccessToken.
     */
    public void setLocationID(int m_locationID) {
        this.m_locationID = m_locationID;
        Preferences.setPreference(m_context, "LOCATION_ID", m_locationID);
    }


    /**
     * Stops early only when there is no long token, no access token and the type is not
     * LoginTypes.Tobit, and an interface is registered. Without an interface the task still
     * starts.
     */
    private void renewToken() {
        if (m_longToken == null && m_accessToken == null && m_loginType != LoginTypes.Tobit) {
            if (m_interface != null) {
                m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, this.m_sessionStatus, "No LongToken or No AccessToken");
                return;
            }
        }
        // RenewTokenTask decides which network calls to make from the session's status and token
        // age.
        new RenewTokenTask(this).execute();
    }

    private void requestShortToken() {
        // Without a long token, NOT_LOGGED_IN is reported and the stored status stays unchanged.
        if (m_longToken != null)
            new RequestShortTokenTask(this).execute();
        else {
            if (m_interface != null)
                m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, this.m_sessionStatus, "No LongToken");
        }
    }

    /**
     * Location, site and device token are set only in memory before the task starts; the task
     * passes the whole session to TobitLoginNetV2.
     */
    public void requestDeviceAccessToken(int locationID, String siteID, String deviceToken) {
        m_locationID = locationID;
        m_siteID = siteID;
        m_deviceToken = deviceToken;
        if (m_deviceToken != null)
            new RequestDeviceAcessTokenTask(this).execute();
        else {
            if (m_interface != null)
                m_interface.onLogin(SessionStatus.NOT_LOGGED_IN, this.m_sessionStatus, "No LongToken");
        }

    }

    /**
     * Does nothing, and reports nothing, when there is no short token.
     */
    public void requestIdToken() {
        if (m_shortToken != null)
            new RequesIdTokenTask(this).execute();
    }

    /**
     * Logs out, then drops the instance so the next getActiveSession builds a new one. The static
     * interface stays registered.
     */
    public void clearSession() {
        logout();
        m_activeSession = null;
    }

    /**
     * Clears memory and Preferences. The device access token, device token, long-token date and
     * loggedInWithDeviceToken are left in place.
     */
    public void logout() {
        m_sessionStatus = SessionStatus.FORCE_LOGOUT;
        m_loginType = LoginTypes.None;
        m_shortToken = null;
        m_alias = null;
        m_password = null;
        m_accessToken = null;
        m_uacGroups = null;
        m_locationID = -1;
        m_longToken = null;
        m_shortTokenData = null;
        m_idToken = null;
        m_idTokenData = null;
        m_siteID = null;
        m_appVersion = null;

        Preferences.setPreference(m_context, "LOGIN_TYPE", m_loginType.ordinal());
        Preferences.setPreference(m_context, "WEB_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
        Preferences.setPreference(m_context, "ID_TOKEN", m_idToken);
        Preferences.setPreference(m_context, "ALIAS", m_alias);
        Preferences.setPreference(m_context, "PASSWORD", m_password);

        // FORCE_LOGOUT is saved, so on the next start the constructor parses neither the short
        // token nor the device access token.
        Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());
        Preferences.setPreference(m_context, "UAC_GROUPS", null);
        Preferences.setPreference(m_context, "LOCATION_ID", m_locationID);
        Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);
        Preferences.setPreference(m_context, "ACCESS_TOKEN", m_accessToken);
        Preferences.setPreference(m_context, "APP_VERSION", m_appVersion);
        Preferences.setPreference(m_context, "SITE_ID", m_siteID);

    }

    /**
     * Replaces the groups while keeping the active flags of groups whose ID was already known.
     */
    public void setUACGroups(ArrayList<UACGroup> uacGroups) {
        ArrayList<UACGroup> m_oldUACGroups;
        if (m_uacGroups != null) {
            // A shallow copy of the list, so the old flags stay available after m_uacGroups is
            // replaced.
            m_oldUACGroups = (ArrayList<UACGroup>) m_uacGroups.clone();
        } else {
            m_oldUACGroups = new ArrayList<>();
        }

        // Groups are kept only while the status is LOGGED_IN or DEVICE_LOGGED_IN; otherwise the
        // list becomes null.
        if (this.getSessionStatus() == SessionStatus.LOGGED_IN || this.getSessionStatus() == SessionStatus.DEVICE_LOGGED_IN)
            m_uacGroups = uacGroups;
        else
            m_uacGroups = null; // Groups are only kept while logged in

        // Saved before the flags are carried over, so the stored JSON holds the incoming active
        // flags. A null list is written as the JSON text null, which fromJson reads back as null
        // in the constructor.
        Preferences.setPreference(m_context, "UAC_GROUPS", new Gson().toJson(m_uacGroups));

        // Carry over the active state of groups that were already known
        if (m_uacGroups != null) {
            // Example: old list [ID 3 active], new list [ID 3 inactive, ID 5]; ID 3 becomes active
            // and ID 5 keeps its own flag. The break stops at the first old match.
            for (int i = 0; i < m_uacGroups.size(); i++) {
                for (int ii = 0; ii < m_oldUACGroups.size(); ii++) {
                    if (m_oldUACGroups.get(ii).getGroupID() == m_uacGroups.get(i).getGroupID()) {
                        m_uacGroups.get(i).setActive(m_oldUACGroups.get(ii).isActive());
                        break;
                    }

                }
            }
        }
    }

    public ArrayList<UACGroup> getUACGroups() {
        return m_uacGroups;
    }

    /**
     * Collects the IDs of active groups and appends -1 when any group, active or not, has ID 1.
     * Example: {ID 1 inactive, ID 4 active} gives [4, -1]. A null or empty list gives [].
     */
    public ArrayList<Integer> getEnabledUACGroupIDs() {
        ArrayList<Integer> enabledGroupIDs = new ArrayList<>();
        if (m_uacGroups != null && m_uacGroups.size() > 0) {
            boolean containsGroupIDLoginPage = false;

            for (UACGroup uacGroup : m_uacGroups) {
                if (uacGroup.getGroupID() == 1)
                    containsGroupIDLoginPage = true;

                if (uacGroup.isActive())
                    enabledGroupIDs.add(uacGroup.getGroupID());
            }

            if (containsGroupIDLoginPage)
                enabledGroupIDs.add(-1);
        }
        return enabledGroupIDs;
    }

    /**
     * On SUCCESS, stores and parses the device access token. LOGGED_IN is kept; any other status
     * becomes DEVICE_LOGGED_IN. Statuses other than SUCCESS and ERROR_UNAUTHORIZED change nothing
     * and report nothing.
     */
    private void renewDeviceAccessToken(TobitLoginResponseV2 response) {
        SessionStatus oldSessionStatus = m_sessionStatus;
        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_deviceAccessToken = response.getToken();
            m_deviceAccessTokenData = deserializeToken(m_deviceAccessToken);
            Preferences.setPreference(m_context, "DEVICE_ACCESS_TOKEN", m_deviceAccessToken);
            if (m_sessionStatus != SessionStatus.LOGGED_IN)
                m_sessionStatus = SessionStatus.DEVICE_LOGGED_IN;
            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());

            cacheConrol = response.getCacheControl();

            if (m_interface != null)
                m_interface.onDeviceTokenLogin(m_sessionStatus, oldSessionStatus, "DeviceAccessToken renewed successfully");
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            // logout sets FORCE_LOGOUT itself as well, and the interface receives that as the new
            // status.
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            logout();
            if (m_interface != null)
                m_interface.onDeviceTokenLogin(m_sessionStatus, oldSessionStatus, "Failed to renew DeviceAccessToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
        }
    }

    /**
     * A null response reports the unchanged status with an empty message. On SUCCESS the short
     * token and LOGGED_IN are stored. Statuses other than SUCCESS and ERROR_UNAUTHORIZED are
     * ignored.
     */
    private void renewSession(TobitLoginResponseV2 response) {
        if (response == null) {
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, m_sessionStatus, "");
            return;
        }

        SessionStatus oldSessionStatus = m_sessionStatus;
        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_shortToken = response.getToken();
            m_shortTokenData = deserializeToken(m_shortToken);
            Preferences.setPreference(m_context, "SHORT_TOKEN", m_shortToken);
            m_sessionStatus = SessionStatus.LOGGED_IN;
            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());

            cacheConrol = response.getCacheControl();

            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "ShortToken renewed successfully");
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            logout();
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renew ShortToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
        }
    }

    /**
     * On SUCCESS, saves the new long token and its time and erases the saved alias and password.
     * The in-memory alias and password and the session status stay as they are. The short token
     * comes from the renewSession call that the tasks make next.
     */
    private void newSession(TobitLoginResponseV2 response) {
        if (response == null) {
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, m_sessionStatus, "");
            return;
        }

        SessionStatus oldSessionStatus = m_sessionStatus;
        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_longToken = response.getToken();
            Preferences.setPreference(m_context, "LONG_TOKEN", m_longToken);
            Preferences.setPreference(m_context, "SESSION_STATUS", m_sessionStatus.ordinal());
            longTokenDate = System.currentTimeMillis();
            Preferences.setPreference(m_context, "LONG_TOKEN_DATE", longTokenDate);
            Preferences.setPreference(m_context, "ALIAS", null);
            Preferences.setPreference(m_context, "PASSWORD", null);

            // Like every handler here, this runs on the AsyncTask worker thread, so callbacks must
            // not touch views directly.
            if (loginCallback != null)
                loginCallback.callback(true);
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            m_sessionStatus = SessionStatus.FORCE_LOGOUT;
            logout();
            if (loginCallback != null)
                loginCallback.callback(false);
            if (m_interface != null)
                m_interface.onLogin(m_sessionStatus, oldSessionStatus, "Failed to renew LongToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
        }
    }

    /**
     * Chooses the requests from the status and the long-token age. Not LOGGED_IN: get a long token
     * for the login type, then a short token. LOGGED_IN with a young long token: short token only.
     * LOGGED_IN with an old long token: renew it and then get a short token, falling back to a
     * short token alone if the renewal returns null. LOGGED_IN with an old age but no long token:
     * get a new long token, then a short token.
     */
    private static class RenewTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RenewTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... params) {
            TobitLoginResponseV2 response;
            TobitLoginNetV2 tobitLoginNetV2 = new TobitLoginNetV2();
            if (sessionV2.m_sessionStatus == SessionStatus.LOGGED_IN) {

                // Integer division truncates; 90 minutes gives 1. With longTokenDate 0 the result
                // is the whole epoch age in hours, which exceeds any normal limit.
                long diffHours = (System.currentTimeMillis() - sessionV2.longTokenDate) / (60 * 60 * 1000);

                if (diffHours > sessionV2.maxLongTokenAge) {

                    if (sessionV2.m_longToken != null) {
                        response = tobitLoginNetV2.renewLongToken(sessionV2);
                        if (response != null) {
                            sessionV2.newSession(response);
                            response = tobitLoginNetV2.getShortToken(sessionV2);
                            // renewSession reports a null response itself, so no check is needed
                            // here.
                            sessionV2.renewSession(response);
                        } else {
                            response = tobitLoginNetV2.getShortToken(sessionV2);
                            if (response != null)
                                sessionV2.renewSession(response);
                        }
                    } else {
                        response = tobitLoginNetV2.getLongToken(sessionV2, sessionV2.m_loginType);
                        if (response != null) {
                            sessionV2.newSession(response);

                            response = tobitLoginNetV2.getShortToken(sessionV2);
                            sessionV2.renewSession(response);
                        }
                    }
                } else {
                    response = tobitLoginNetV2.getShortToken(sessionV2);
                    if (response != null)
                        sessionV2.renewSession(response);
                }
            } else {
                response = tobitLoginNetV2.getLongToken(sessionV2, sessionV2.m_loginType);
                if (response != null) {
                    sessionV2.newSession(response);

                    response = tobitLoginNetV2.getShortToken(sessionV2);
                    sessionV2.renewSession(response);
                }
            }
            // Looks only at the last response. When it is null, the interface gets the unchanged
            // status with an empty message.
            if (response == null)
                if (m_interface != null)
                    m_interface.onLogin(sessionV2.m_sessionStatus, sessionV2.m_sessionStatus, "");
            return null;
        }
    }

    /**
     * Unlike RenewTokenTask, a null short-token response here forces a logout.
     */
    private static class RequestShortTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RequestShortTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... params) {
            TobitLoginResponseV2 response;
            TobitLoginNetV2 tobitLoginNetV2 = new TobitLoginNetV2();
            response = tobitLoginNetV2.getShortToken(sessionV2);
            if (response != null) {
                sessionV2.renewSession(response);
            } else {
                SessionStatus oldSessionStatus = sessionV2.m_sessionStatus;
                sessionV2.m_sessionStatus = SessionStatus.FORCE_LOGOUT;
                sessionV2.logout();
                if (m_interface != null)
                    m_interface.onLogin(sessionV2.m_sessionStatus, oldSessionStatus, "Failed to request ShortToken");
            }
            return null;
        }
    }


    /**
     * A null response is reported with equal old and new status, so the session state stays
     * unchanged.
     */
    private static class RequestDeviceAcessTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RequestDeviceAcessTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... params) {
            TobitLoginResponseV2 response;
            TobitLoginNetV2 tobitLoginNetV2 = new TobitLoginNetV2();
            response = tobitLoginNetV2.getDeviceAccessToken(sessionV2);
            if (response != null) {
                sessionV2.renewDeviceAccessToken(response);
            } else {
                SessionStatus oldSessionStatus = sessionV2.m_sessionStatus;
                if (m_interface != null)
                    m_interface.onDeviceTokenLogin(sessionV2.m_sessionStatus, oldSessionStatus, "Failed to request DeviceAcessToken");
            }

            // Reloads the long token from Preferences after the request, replacing any value set
            // only in memory through setLongToken.
            sessionV2.m_longToken = Preferences.getPreference(sessionV2.m_context, "LONG_TOKEN", null);
            return null;
        }
    }

    /**
     * A null response is dropped silently; setIdToken handles the status of any other response.
     */
    private static class RequesIdTokenTask extends AsyncTask<String, Void, Void> {

        SessionV2 sessionV2;

        RequesIdTokenTask(SessionV2 sessionV2) {
            this.sessionV2 = sessionV2;
        }

        @Override
        protected Void doInBackground(String... params) {
            TobitLoginResponseV2 response;
            TobitLoginNetV2 tobitLoginNetV2 = new TobitLoginNetV2();
            response = tobitLoginNetV2.getIdToken(sessionV2);
            if (response != null) {
                sessionV2.setIdToken(response);
            }

            return null;
        }
    }

    public SessionStatus getSessionStatus() {
        return m_sessionStatus;
    }

    public String getIdToken() {
        return m_idToken;
    }

    /**
     * Ignores null. Only SUCCESS and ERROR_UNAUTHORIZED are reported, and an unauthorized response
     * keeps the previous id token.
     */
    public void setIdToken(TobitLoginResponseV2 response) {
        if (response == null)
            return;

        if (response.getStatus() == ResponseStatusCode.SUCCESS) {
            m_idToken = response.getToken();
            m_idTokenData = deserializeToken(m_idToken);
            Preferences.setPreference(m_context, "ID_TOKEN", m_idToken);

            if (m_interface != null)
                m_interface.onIdToken("IdToken renewed successfully");
        } else if (response.getStatus() == ResponseStatusCode.ERROR_UNAUTHORIZED) {
            if (m_interface != null)
                m_interface.onIdToken("Failed to renew IdToken " + ResponseStatusCode.ERROR_UNAUTHORIZED.name());
        }
    }

    public String getSiteID() {
        return m_siteID;
    }

    public void setSiteID(String siteID) {
        this.m_siteID = siteID;
        Preferences.setPreference(m_context, "SITE_ID", m_siteID);
    }

    public String getAppVersion() {
        return m_appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.m_appVersion = appVersion;
        Preferences.setPreference(m_context, "APP_VERSION", m_appVersion);
    }

    /**
     * Reads the payload of a three-part dotted token. Returns null for a null or empty token, a
     * part count other than three, an empty middle part, or any decoding or JSON exception, which
     * is printed.
     */
    private WebTokenData deserializeToken(String token) {
        WebTokenData webTokenData = null;
        if (token != null && token.length() > 0) {
            try {
                String[] split = token.split("\\.");
                if (split.length == 3) {
                    String encodedTokenBody = split[1];
                    if (encodedTokenBody.length() > 0) {
                        // Convert base64url to base64 and restore the padding
                        encodedTokenBody = encodedTokenBody.replace("-", "+");
                        encodedTokenBody = encodedTokenBody.replace("_", "/");
                        // Padding example: a 10-character body (10 % 4 = 2) gets "==" to reach 12,
                        // and an 11-character body gets "=". Lengths with remainder 0 or 1 are
                        // left as they are.
                        switch (encodedTokenBody.length() % 4) {
                            case 2:
                                encodedTokenBody += "==";
                                break;
                            case 3:
                                encodedTokenBody += "=";
                                break;
                        }
                        String tokenBody = new String(android.util.Base64.decode(encodedTokenBody, Base64.DEFAULT));
                        JSONObject tokenJSON = new JSONObject(tokenBody);
                        webTokenData = new WebTokenData(tokenJSON);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return webTokenData;
    }

    /**
     * Set only in memory; RequestDeviceAcessTokenTask later overwrites it from Preferences.
     */
    public void setLongToken(String longToken) {
        this.m_longToken = longToken;
    }

    /**
     * Keeps the first two dot-separated parts, so "a.b.c" gives "a.b". A token without a dot gives
     * null, and a null token throws NullPointerException.
     */
    public String shortenToken(String token) {
        String result = null;
        String[] split = token.split("\\.");
        if (split.length > 1)
            result = split[0] + "." + split[1];
        return result;
    }

    private String getMD5Hash(String password) {
        String saltedPassword = "Hurz" + password + "!";
        try {
            MessageDigest messageDigest = null;
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(saltedPassword.getBytes());

            byte[] messageDigest2 = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest2 : messageDigest2) {
                String h = Integer.toHexString(0xFF & aMessageDigest2);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Changes the status only in memory; SESSION_STATUS is not written.
     */
    public void setSessionStatus(SessionStatus m_sessionStatus) {
        this.m_sessionStatus = m_sessionStatus;
    }

    public boolean isLoggedInWithDeviceToken() {
        return loggedInWithDeviceToken;
    }

    public void setLoggedInWithDeviceToken(boolean loggedInWithDeviceToken) {
        this.loggedInWithDeviceToken = loggedInWithDeviceToken;
        Preferences.setPreference(m_context, "LOGGED_WITH_DEVICETOKEN", loggedInWithDeviceToken);
    }

    public String getDeviceAccessToken() {
        return m_deviceAccessToken;
    }

    /**
     * Not saved, and it does not replace device access token data that getDeviceAccessTokenData
     * has already cached.
     */
    public void setDeviceAccessToken(String m_deviceAccessToken) {
        this.m_deviceAccessToken = m_deviceAccessToken;
    }

    public String getDeviceToken() {
        return m_deviceToken;
    }

    /**
     * Held in memory only; requestDeviceAccessToken overwrites it.
     */
    public void setDeviceToken(String m_deviceToken) {
        this.m_deviceToken = m_deviceToken;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

}
