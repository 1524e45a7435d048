/*
 * Application object that does one-time startup work and then acts as a static hub for the rest of
 * the app. onCreate attaches logging and wipes push data, caches and timestamps when the version
 * code or display language has changed. It then initialises the managers, builds a location
 * GoogleApiClient, registers a connectivity receiver and, after a short delay, reconnects the
 * buttons held by ChanysFlicManager. Most state lives in static fields that onCreate or setters
 * fill and static getters read, so those getters assume onCreate has already run; the process
 * lifecycle callbacks keep the foreground and background flags current.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.beacon.NewBeaconManager;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.LocaleHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.broadcast.NetworkStateChangedBroadcastReceiver;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnGoogleApiClientConnectionFailed;
import com.Renrivo.android.slitte.manager.AppCacheManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.ChanysFlicManager;
import com.Renrivo.android.slitte.manager.FacebookSDKManager;
import com.Renrivo.android.slitte.manager.FontManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.OtaKeyController;
import com.Renrivo.android.slitte.manager.PaymentManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.service.FlicService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.analytics.ChaynsExceptionParser;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogcatLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location client callbacks, the ColorManager initialisation hook and
 * LifecycleObserver so onCreate can pass this object to each of them; the lifecycle methods are
 * driven by ProcessLifecycleOwner, so they follow the whole process rather than one activity.
 */
public class SlitteApp extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ColorManager.IColorInitialize, LifecycleObserver
{


    public final static List<byte[]> LIST_DEBUG_EXTRA_RAM = new ArrayList<byte[]>();
    /**
     * Set in onCreate from getApplicationContext and later replaced by getAppContext(true) with a
     * locale-wrapped context whenever a custom language is stored.
     */
    private static Context m_appContext;
    private static SensorManager m_gyroSensorManager = null;
    private static boolean m_bPlayStream = false;
    private static boolean m_bIsSplashScreenGetSlitteData = false;
    private static boolean m_bReloadOnForground = false;
    private static String m_sDeviceLanguage;
    /**
     * Written by the process lifecycle callbacks and read through the synchronized
     * isActivityInForground; volatile keeps writes visible to other threads.
     */
    private static volatile boolean m_bIsMainActivityInForground = false;
    private static List<JSONArray> m_fbFriends = null;
    /**
     * Stays -1 until setCurrentTappId is first called.
     */
    private static volatile int m_currentTappId = -1;
    /**
     * Holds the last result of getWebviewVersion, 0 after a failed lookup.
     */
    private static long webviewVersionCode;
    private static boolean m_showBeaconNoti = false;
    private static boolean m_deleteBeaconNoti = false;
    private static ArrayList<TabGroup> m_firstStartTapps = null;
    private static boolean m_appFromBackground = false;
    /**
     * Maps a tapp ID to its accumulated URL query string; created on the first addTappURLParam.
     */
    private static SparseArray<String> m_urlTappsParams = null;
    /**
     * Maps a tapp ID to a semicolon-joined list of callbacks; created on the first
     * addTappCallback.
     */
    private static SparseArray<String> m_urlTappsCallbacks = null;
    /**
     * True from onCreate until the first ON_START, which uses it to skip the timeout check on a
     * cold start.
     */
    private static boolean m_isAppStart = false;
    /**
     * Stays -2 until setCurrentScreenOrientation is first called.
     */
    private static int m_currentScreenOrientation = -2;

    /**
     * Fixed UUID prefix; bleServiceUuid appends twelve hex digits built from the six-character
     * setup key.
     */
    private static String SERVICE_UUID = "7a3e7a72-5bdb-405c-bc19-";
    private static String TAG = SlitteApp.class.getName();
    /**
     * Filled lazily by isChaynsApp; null means the resource has not been read yet, so it is read
     * at most once per process.
     */
    private static Boolean isChaynsAppCache = null;
    private static OtaKeyController otaKeyController;
    private static GoogleApiClient m_googleApiClient;
    private static NewBeaconManager mBeaconManager;
    /**
     * Only changes through setCurrentActivity and may be null.
     */
    private static Activity mCurrentActivity = null;
    /**
     * Setup key stored by setSetupKey and used as the input of bleServiceUuid.
     */
    private static String bleQrCode;

    public static boolean isSiteIdString(String siteId)
    {
        // Requires exactly five digits, a hyphen and five digits over the whole string because
        // matches() is used: "12345-67890" passes, "1234-67890" and "12345-67890x" do not.
        Pattern p = Pattern.compile("^\\d{5}-\\d{5}$");
        Matcher m = p.matcher(siteId);
        boolean b = m.matches();

        return b;
    }


    @Override
    public void onCreate()
    {
        // Attaches the logcat sink only when no sink is attached yet, so the Log calls below,
        // including the first Log.v, reach logcat without a duplicate sink being added.
        if (Log.size() == 0)
        {
            Log.attach(new LogcatLog());
        }
        Log.v(TAG, "onCreate");
        super.onCreate();


        // Stored before any other step because getAppContext, used by several calls below such as
        // setUACGroupsFromOldSettings and the BLE preference check, returns this field.
        m_appContext = getApplicationContext();
        m_isAppStart = true;
        // Registers for process-wide ON_START and ON_STOP, which drive onAppForegrounded and
        // onAppBackgrounded.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        // check if the environment has changed. If it has, delete all the cached time stamps and pictures etc
        if (hasEnvironmentChanged(false))
        {
            // The first hasEnvironmentChanged call only compares; the new version and language are
            // written after push data, cache and timestamps are cleared, so if the process dies
            // midway the clean-up is detected and repeated on the next start.
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
            clearCache();
            resetTimeStamps();
            hasEnvironmentChanged(true); // store values AFTER clearing stored data
        }


        FontManager.initialize();

        // Created once per process and handed out through getBeaconManager.
        mBeaconManager = new NewBeaconManager(m_appContext);
        BeaconHandler.getInstance();

        // The Facebook SDK is initialised only when the facebook_app_id resource is non-empty.
        if (!TextUtils.isEmpty(getResources().getString(R.string.facebook_app_id)))
        {
            FacebookSDKManager.get(m_appContext).sdkInitialize();
        }

        // Registers this object as the ColorManager initialiser; initializeColorManager supplies
        // the base colour and mode.
        ColorManager.register(this);
        // initialize the stetho
        FacebookSDKManager.get(m_appContext).stethoInitializeWithDefaults();

        LoginManager.getInstance().initFBAccessToken();

        // Moves UAC groups from the legacy PREF_SETTINGS JSON into the login session; it runs
        // after initFBAccessToken in this sequence.
        setUACGroupsFromOldSettings();

        TabManager.getINSTANCE();

        // Analytics is switched on and given tracking IDs only when SettingsManager has at least
        // one ID; otherwise these calls are skipped.
        if (SettingsManager.getINSTANCE().getGaIds() != null
                && SettingsManager.getINSTANCE().getGaIds().size() > 0)
        {
            AnalyticsHelper.setEnableAnalytics(true);
            AnalyticsHelper.setTrackingIds(SettingsManager.getINSTANCE().getGaIds());
        }

        if (PaymentManager.getINSTANCE().isAvailable())
        {
            PaymentManager.getINSTANCE().initialize(this);
        }
        ChanysFlicManager.getInstance();

        // Initialize Google Analytics Exception Reporter
        Thread.UncaughtExceptionHandler orig = Thread.getDefaultUncaughtExceptionHandler();

        // Only an ExceptionReporter already installed as default handler gets the custom parser;
        // any other default handler is left untouched.
        if (orig instanceof ExceptionReporter)
        {
            ((ExceptionReporter) orig).setExceptionParser(new ChaynsExceptionParser());
        }

        // Build GoogleApiClient for Location
        m_googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Start Cache Manager singleton
        AppCacheManager.getINSTANCE();

        // Registered on the application object, so the receiver lives as long as the process.
        registerReceiver(new NetworkStateChangedBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Handler() binds to the calling thread's looper, the main thread here, and the 50 ms
        // delay makes the button check run after onCreate has returned.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (ChanysFlicManager.getInstance().buttonsRegistered())
                {
                    // Initialize a scan for Flic buttons, we already have stored ones
                    ChanysFlicManager.getInstance().connectAndActivateButtons();
                    // From API 26 a service started while the app may be in the background must be
                    // started with startForegroundService, which then requires the service to call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        startForegroundService(new Intent(getApplicationContext(), FlicService.class));
                    } else
                    {
                        startService(new Intent(getApplicationContext(), FlicService.class));
                    }
                }
            }
        }, 50);

        // BLE person finding starts only when isChaynsApp is true and PREF_ENABLE_BLUETOOTH is not
        // switched off; a missing preference counts as enabled.
        if (isChaynsApp() && Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true))
        {
            BlePersonFinderManager.get(this).startBle();
        }


        // Exclude trusted hosts from Safe Browsing checks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            // setSafeBrowsingWhitelist exists from API 27, hence the version guard; passing a null
            // callback means the outcome is not reported back.
            ArrayList<String> mSafeBrowsingWhitelist = new ArrayList<>();
            mSafeBrowsingWhitelist.add("static-assets.example");
            mSafeBrowsingWhitelist.add("app-platform.example");
            mSafeBrowsingWhitelist.add("vendor-site.example");
            mSafeBrowsingWhitelist.add("bootstrapcdn.com");
            mSafeBrowsingWhitelist.add("image-host.example");
            mSafeBrowsingWhitelist.add("image-cloud.example");
            mSafeBrowsingWhitelist.add("stripe.com");
            mSafeBrowsingWhitelist.add("stripe.network");
            mSafeBrowsingWhitelist.add("mail-service.example");
            WebView.setSafeBrowsingWhitelist(mSafeBrowsingWhitelist, null);
        }
    }


    /**
     * Reports a change when the installed version code is higher than the stored one, when none
     * was stored (-1), or when the display language differs from the stored one. New values are
     * written only when storeValues is true and a change was found, so a downgrade alone reports
     * no change and writes nothing.
     */
    private boolean hasEnvironmentChanged(boolean storeValues)
    {
        boolean environmentChanged = false;
        int versionCode = StaticMethods.getVersionCode(SlitteApp.this);
        int oldVersionCode = Preferences.getPreference(this, "PREF_OLD_APP_VERSION", -1);

        if (versionCode > oldVersionCode || oldVersionCode == -1)
            environmentChanged = true;


        // Display name of the default locale's language, e.g. "English"; a change of only the
        // country, such as en_US to en_GB, keeps the same name and is not detected.
        String currentLanguage = Locale.getDefault().getDisplayLanguage();
        String oldLanguage = Preferences.getPreference(this, "PREF_OLD_APP_LANGUAGE", null);

        if (oldLanguage == null || !oldLanguage.equals(currentLanguage))
        {
            environmentChanged = true;
        }

        if (environmentChanged && storeValues)
        {
            // store the new values
            Preferences.setPreference(this, "PREF_OLD_APP_VERSION", versionCode);
            Preferences.setPreference(this, "PREF_OLD_APP_LANGUAGE", currentLanguage);
        }

        return environmentChanged;
    }


    /**
     * Zeroes each stored timestamp and empties the two per-tapp timestamp strings; onCreate calls
     * it together with clearCache when hasEnvironmentChanged reports a change.
     */
    public static void resetTimeStamps()
    {
        Context context = getAppContext();
        TabManager.getINSTANCE().setTimestamp(0);
        Preferences.setPreference(context, "background_picture_timestamp", 0);
        Preferences.setPreference(context, "PREF_ALBUMS_TIMESTAMP", 0);
        Preferences.setPreference(context, "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0);
        Preferences.setPreference(context, "app_background_timestamp", 0);
        Preferences.setPreference(context, "PREFERENCES_LAST_CHECKIN_TIMESTAMP", 0);
        Preferences.setPreference(context, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", 0);
        Preferences.setPreference(context, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", 0);
        Preferences.setPreference(context, "splashscreen_picture_timestamp", 0);
        Preferences.setPreference(context, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS", "");
        Preferences.setPreference(context, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS", "");
    }


    /**
     * Deletes the contents of dir depth-first and returns how many entries were removed,
     * directories included; dir itself stays. Example: a file a plus a folder s holding file b
     * counts b, then a and s, giving 3. Null or non-directory input returns 0.
     */
    private static int clearCacheFolder(final File dir)
    {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory())
        {
            try
            {
                // listFiles can return null on an I/O error; the resulting exception is caught
                // below and the count reached so far is returned.
                for (File child : dir.listFiles())
                {
                    //first delete subdirectories recursively
                    if (child.isDirectory())
                    {
                        deletedFiles += clearCacheFolder(child);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.delete())
                    {
                        deletedFiles++;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, String.format("Failed to delete cache folder, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }


    /**
     * try to clean cache if possible
     */
    public static void clearCache()
    {
        // getDataDir exists only from API 24, so older versions skip the whole clean-up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)

        {
            return;
        }

        try
        {
            final File dataDir = m_appContext.getDataDir();
            // Removes the WebView Service Worker storage under the app data directory, then the
            // regular cache directory; the returned counts are not used.
            clearCacheFolder(new File(dataDir.getPath() + "/app_webview/" + "Service Worker" + "/"));
            clearCacheFolder(m_appContext.getCacheDir());
        }
        catch (Exception e)
        {
            Log.e(TAG, e, String.format(("Failed to clean the cache")));
        }
    }


    /**
     * getWebviewVersion drops the dots, so 75.0.3770.67 becomes 750377067 and 75.0.3770.101
     * becomes 7503770101; only these three values return true, and a failed lookup, which gives 0,
     * returns false.
     */
    public static boolean isWebViewWithKnownCachingIssues()
    {
        final long version = getWebviewVersion();
        if (version == 750377067L) // 75.0.3770.67
            return true;
        else if (version == 750377089L) // 75.0.3770.89
            return true;
        else if (version == 7503770101L) // 75.0.3770.101
            return true;
        return false;
    }


    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded from the very start.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    /**
     * Is only used for compatibility to newer implementations
     */
    private void setUACGroupsFromOldSettings()
    {
        // Once PREF_SETTINGS exists it is cleared on every path below: groups already in the
        // session, unreadable JSON, a missing UACGroups or Items entry, or a finished migration.
        String settingsJsonStr = Preferences.getPreference((Context) SlitteApp.getAppContext(),
                "PREF_SETTINGS", null);

        if (settingsJsonStr == null)
        {
            return;
        }

        // Groups already in the session take precedence; the legacy copy is only discarded.
        if (LoginManager.getInstance().getTobitSession().getUACGroups() != null)
        {
            // UAC-Groups already set so we can remove the
            // old stored settings!
            Preferences.setPreference((Context) getAppContext(), "PREF_SETTINGS", null);
            return;
        }

        JSONObject settings = null;
        try
        {
            settings = new JSONObject(settingsJsonStr);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (settings == null)
        {
            Preferences.setPreference((Context) getAppContext(), "PREF_SETTINGS", null);
            return;
        }

        // Expected shape: {"UACGroups":{"Items":[{"GroupID":1,"Name":"x","Active":true}]}}.
        JSONObject uacGroupsObj = settings.optJSONObject("UACGroups");

        if (uacGroupsObj == null)
        {
            Preferences.setPreference((Context) getAppContext(), "PREF_SETTINGS", null);
            return;
        }

        JSONArray jGroups = uacGroupsObj.optJSONArray("Items");
        if (jGroups == null)
        {
            Preferences.setPreference((Context) getAppContext(), "PREF_SETTINGS", null);
            return;
        }

        ArrayList<UACGroup> uacGroups = new ArrayList<>();

        // Entries of Items that are not JSON objects are skipped without error.
        for (int i = 0; i < jGroups.length(); i++)
        {
            JSONObject jGroupObj = jGroups.optJSONObject(i);
            if (jGroupObj != null)
            {
                // Missing fields fall back to GroupID 0, Name "" and Active true.
                int groupID = jGroupObj.optInt("GroupID");
                String groupName = jGroupObj.optString("Name");
                boolean active = jGroupObj.optBoolean("Active", true);
                UACGroup newUACGroup = new UACGroup(groupID, groupName, active);
                uacGroups.add(newUACGroup);
            }
        }

        LoginManager.getInstance().getTobitSession().setUACGroups(uacGroups);

        Preferences.setPreference((Context) getAppContext(), "PREF_SETTINGS", null);

    }


    public static Context getAppContext()
    {
        return getAppContext(true);
    }

    /**
     * With relaodCustomLocale and a stored custom language, the static context is replaced by a
     * locale-wrapped one built from the context already held, so later calls with false also
     * return the localized context.
     */
    public static Context getAppContext(boolean relaodCustomLocale)
    {
        if (relaodCustomLocale)
        {
            String customLanguage = LocaleHelper.getCustomLanguage(m_appContext);
            if (!TextUtils.isEmpty(customLanguage))
            {
                m_appContext = LocaleHelper.getLocaleContext(m_appContext, customLanguage);
            }
        }

        return m_appContext;
    }


    public static String getAppName()
    {
        return m_appContext.getString(R.string.app_name);
    }


    public static boolean isPlayStream()
    {
        return m_bPlayStream;
    }


    public static void setIsPlayStream(boolean bPlayStreem)
    {
        m_bPlayStream = bPlayStreem;
    }


    public static boolean isReloadOnForground()
    {
        return m_bReloadOnForground;
    }


    public static boolean IsSplashscreenGetSlitteData()
    {
        return m_bIsSplashScreenGetSlitteData;
    }


    public static void setReloadOnForground(boolean bReloadOnForground)
    {
        m_bReloadOnForground = bReloadOnForground;
    }


    public static void setIsSplashscreenGetSlitteData(boolean bData)
    {
        m_bIsSplashScreenGetSlitteData = bData;
    }


    /**
     * Cached from the default locale on the first call; later locale changes are not reflected,
     * unlike hasEnvironmentChanged, which reads the locale each time.
     */
    public static String getDeviceLanguage()
    {
        Log.v(TAG, "getDeviceLanguage");
        if (m_sDeviceLanguage == null)
        {
            m_sDeviceLanguage = Locale.getDefault().getDisplayLanguage();
        }

        return m_sDeviceLanguage;
    }


    public static synchronized boolean isActivityInForground()
    {
        return m_bIsMainActivityInForground;
    }


    public static synchronized int getCurrentTappId()
    {
        return m_currentTappId;
    }


    public static synchronized void setCurrentTappId(int iCurrentID)
    {
        m_currentTappId = iCurrentID;
    }


    /**
     * Gets the SensorManager lazily and registers listener for the default gyroscope at
     * SENSOR_DELAY_GAME; a null listener only initialises the manager.
     */
    public static void registerSensorManager(SensorEventListener listener)
    {
        if (m_gyroSensorManager == null)
        {
            m_gyroSensorManager = (SensorManager) getAppContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (listener != null)
        {
            m_gyroSensorManager.registerListener(listener, m_gyroSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        }
    }


    /**
     * Unregisters listener from the gyroscope and drops the manager, so getSensorManager returns
     * null until the next registerSensorManager; with no manager held it does nothing.
     */
    public static void unregisterSensorListener(SensorEventListener listener)
    {
        if (m_gyroSensorManager != null)
        {
            m_gyroSensorManager.unregisterListener(listener, m_gyroSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
            m_gyroSensorManager = null;
        }
    }


    public static SensorManager getSensorManager()
    {
        return m_gyroSensorManager;
    }


    /**
     * Logs and then throws ArithmeticException from the integer division by zero, so it never
     * returns normally.
     */
    public static void createExeption()
    {
        Log.v(TAG, "createException");
        int result = 15 / 0;
    }


    public static List<JSONArray> getFBFriends()
    {
        return m_fbFriends;
    }


    /**
     * Keeps a new list holding the given arrays, so later changes to the caller's list do not show
     * here; null or empty input stores null, so getFBFriends returns either null or a non-empty
     * list.
     */
    public static void setFBFriends(List<JSONArray> fb_freinds)
    {
        if (fb_freinds != null && fb_freinds.size() > 0)
        {
            m_fbFriends = new ArrayList<JSONArray>();
            m_fbFriends.addAll(fb_freinds);
        } else
        {
            m_fbFriends = null;
        }
    }


    /**
     * True when any session group has ID 22847 or the name Developers, ignoring case; no groups
     * gives false.
     */
    public static boolean canWebViewDebugging()
    {
        if (getUACGroups() != null && getUACGroups().size() > 0)
        {
            for (UACGroup group : getUACGroups())
            {
                if (group.getGroupID() == 22847 || group.getGroupName().equalsIgnoreCase("Developers"))
                {
                    return true;
                }
            }
        }

        return false;

    }


    public static boolean isInUACGroup(int groupID)
    {
        return isInUACGroup(groupID, false);
    }

    /**
     * Returns at the first group with that ID: its active flag when checkActive, otherwise true;
     * later entries with the same ID are never examined.
     */
    public static boolean isInUACGroup(int groupID, boolean checkActive)
    {
        if (getUACGroups() != null && getUACGroups().size() > 0)
        {
            for (UACGroup group : getUACGroups())
            {
                if (group.getGroupID() == groupID)
                {
                    if (checkActive)
                    {
                        return group.isActive();
                    }
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Group names are compared ignoring case.
     */
    public static boolean isInUACGroup(String groupName)
    {
        if (getUACGroups() != null && getUACGroups().size() > 0)
        {
            for (UACGroup group : getUACGroups())
            {
                if (group.getGroupName().equalsIgnoreCase(groupName))
                {
                    return true;
                }
            }
        }

        return false;
    }


    public static ArrayList<UACGroup> getUACGroups()
    {
        return LoginManager.getInstance().getTobitSession().getUACGroups();
    }


    /**
     * One eighth of the app memory class in bytes: a memClass of 256 (MB) gives 1024*1024*256/8 =
     * 33,554,432, i.e. 32 MiB.
     */
    public static int getCacheSize()
    {

        final ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 8;

        return cacheSize;
    }

    /**
     * Writes both the static field and a preference; isAppFromBackground reads only the
     * preference, so the flag survives a process restart.
     */
    public static void setAppFromBackground(boolean appFromBackground)
    {
        m_appFromBackground = appFromBackground;
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_APP_APP_FROM_BACKGROUND", appFromBackground);
    }

    public static boolean isAppFromBackground()
    {
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_APP_APP_FROM_BACKGROUND", false);
    }

    /**
     * Joins the two site ID resources with a hyphen, e.g. 12345 and 67890 give 12345-67890, the
     * shape isSiteIdString accepts.
     */
    public static String getSiteID()
    {
        String site_id = getAppContext().getString(R.string.site_id1) + "-"
                + getAppContext().getString(R.string.site_id2);
        return site_id;
    }


    public static void setShowBeaconNoti(boolean showBeaconNoti)
    {
        m_showBeaconNoti = showBeaconNoti;
    }


    public static boolean isShownBeaconNoti()
    {
        return m_showBeaconNoti;
    }


    public static void setDeleteBeaconNoti(boolean deleteBeaconNoti)
    {
        m_deleteBeaconNoti = deleteBeaconNoti;
    }


    public static boolean isDeleteBeaconNoti()
    {
        return m_deleteBeaconNoti;
    }

    /**
     * True only on API 18 or higher with an adapter present, BLE support reported by the package
     * manager and the adapter enabled; any failed check gives false.
     */
    public static boolean isBluetoothOn()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null)
            {
                return false;
            } else if (!getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                return false;
            } else if (!bluetoothAdapter.isEnabled())
            {
                return false;
            } else
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Stores the tab groups TabManager returns at call time; synchronized on the class, while
     * getFirstStartTapps and clearFirstStartTapps are not.
     */
    public synchronized static void setFirstStartTapps()
    {
        m_firstStartTapps = TabManager.getINSTANCE().getTabGroups();
    }

    @Nullable
    public static ArrayList<TabGroup> getFirstStartTapps()
    {
        // Filled on the first read and again after clearFirstStartTapps; still null when
        // TabManager returns null.
        if (m_firstStartTapps == null)
        {
            SlitteApp.setFirstStartTapps();
        }
        return m_firstStartTapps;
    }


    public static void clearFirstStartTapps()
    {
        m_firstStartTapps = null;
    }


    /**
     * True when the installer name contains either store package checked here; a failed lookup
     * leaves installer null and gives false.
     */
    public static boolean isInstalledFromStore()
    {
        String installer = null;
        try
        {
            installer = getAppContext().getPackageManager().getInstallerPackageName(getAppContext().getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (installer != null && (installer.contains("com.android.vending") || installer.contains("com.amazon.venezia")))
        {
            return true;
        }
        return false;
    }


    public static boolean isInstalledFromPlayStore()
    {
        String installer = null;
        try
        {
            installer = getAppContext().getPackageManager()
                    .getInstallerPackageName(getAppContext().getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (installer != null && (installer.contains("com.android.vending")))
        {
            return true;
        }
        return false;
    }


    public static boolean isInstalledFromAmazonStore()
    {
        String installer = null;
        try
        {
            installer = getAppContext().getPackageManager()
                    .getInstallerPackageName(getAppContext().getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (installer != null && (installer.contains("com.amazon.venezia")))
        {
            return true;
        }
        return false;
    }


    /**
     * Maps the installer to a tag: a null installer gives "cloud", the Play Store package gives
     * null, the other store package checked in isInstalledFromStore gives its own fixed tag, and
     * anything else returns the installer name itself. Callers must treat null as the Play Store
     * case, not as an error.
     */
    public static String getInstallerSource()
    {
        String installer = null;
        try
        {
            installer = getAppContext().getPackageManager()
                    .getInstallerPackageName(getAppContext().getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (installer == null)
        {
            return "cloud";
        } else if (installer.contains("com.android.vending"))
        {
            return null;
        } else if (installer.contains("com.amazon.venezia"))
        {
            return "amazon";
        } else
        {
            return installer;
        }
    }


    public static String getTappCallbacks(int tappID)
    {
        String callbacks = null;

        if (m_urlTappsCallbacks != null)
        {
            callbacks = m_urlTappsCallbacks.get(tappID);
        }

        return callbacks;
    }


    public static void removeTappCallbacks(int tappID)
    {
        if (m_urlTappsCallbacks != null)
        {
            m_urlTappsCallbacks.delete(tappID);
        }
    }


    /**
     * Appends with a semicolon: adding cb1 and then cb2 for tapp 5 stores "cb1;cb2". Duplicates
     * are not filtered.
     */
    public static void addTappCallback(int tappID, String callback)
    {
        if (m_urlTappsCallbacks == null)
        {
            m_urlTappsCallbacks = new SparseArray<String>();
        }

        String tappCallback = m_urlTappsCallbacks.get(tappID);

        if (tappCallback == null)
        {
            m_urlTappsCallbacks.put(tappID, callback);
        } else
        {
            tappCallback = tappCallback + ";" + callback;
            m_urlTappsCallbacks.put(tappID, tappCallback);
        }
    }


    public static String getTappURLParam(int tappID)
    {
        String param = null;

        if (m_urlTappsParams != null)
        {
            param = m_urlTappsParams.get(tappID);
        }

        return param;
    }


    public static void removeTappURLParam(int tappID)
    {
        if (m_urlTappsParams != null)
        {
            m_urlTappsParams.delete(tappID);
        }
    }


    /**
     * Skips a null param, one made only of ? and & characters, or one already in the stored
     * string, using a substring test after every ? and & is removed from both. Otherwise one
     * leading ? and then one leading & are dropped and the rest is stored or appended with &.
     * Example: stored "a=1" and param "?b=2" give "a=1&b=2"; adding "&a=1" afterwards changes
     * nothing.
     */
    public static void addTappURLParam(int tappID, String param)
    {
        String tappParam = getTappURLParam(tappID);


        if (param == null || param.replace("?", "").replace("&", "").isEmpty() // no parameter (e.g. a tapp selected without one)
                || tappParam != null && tappParam.replace("?", "").replace("&", "").contains(param.replace("?", "").replace("&", "")))
        {
            // parameter is already stored for this tapp
        } else
        {
            if (m_urlTappsParams == null)
            {
                m_urlTappsParams = new SparseArray<String>();
            }

            if (param != null && param.length() > 0 && param.startsWith("?"))
            {
                param = param.substring(1, param.length());
            }
            if (param != null && param.length() > 0 && param.startsWith("&"))
            {
                param = param.substring(1, param.length());
            }

            if (tappParam == null)
            {
                m_urlTappsParams.put(tappID, param);
            } else
            {
                tappParam = tappParam + "&" + param;
                m_urlTappsParams.put(tappID, tappParam);
            }
        }
    }


    /**
     * Parsed with Gson from PREF_SETTINGS_APP_MODE on every call, so each caller gets a fresh
     * object; without the preference a default AppModeSettings is returned.
     */
    public static AppModeSettings getAppModeSettings()
    {
        AppModeSettings settings = null;

        String appModeSettingsJson = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_SETTINGS_APP_MODE",
                null);
        if (appModeSettingsJson != null)
        {
            Gson gson = new Gson();
            settings = gson.fromJson(appModeSettingsJson, AppModeSettings.class);
        } else
        {
            settings = new AppModeSettings();
        }

        return settings;
    }

    public static void setCurrentScreenOrientation(int orientation)
    {
        m_currentScreenOrientation = orientation;
    }

    public static int getCurrentScreenOrientation(){

        return m_currentScreenOrientation;

    }




    public static boolean isProductDevice()
    {
        // True when the device identifier matches one of these IDs; the empty entry never matches
        // because isKnownDeviceId skips empty IDs. The ID checked by isEmulator is also in this
        // list, so isEmulator returning true implies this returns true.
        return isKnownDeviceId("f1b125f1ff77ad0c", "53386b9c435c8339", "", "fcd53a4eac697e16", "3e60a972c6b1f52a");
    }

    public static boolean isEmulator()
    {
        return isKnownDeviceId("3e60a972c6b1f52a");
    }


    /**
     * Compares the device identifier with each given ID ignoring case and stops at the first
     * match; an empty list, a null or empty device identifier, or no match gives false.
     */
    private static boolean isKnownDeviceId(String... deviceIds)
    {
        if (deviceIds == null || deviceIds.length == 0)
        {
            return false;
        }

        String deviceId = DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext());


        boolean isProductDevice = false;
        if (deviceId == null || deviceId.isEmpty())
        {
            return false;
        }

        for (String id : deviceIds)
        {
            if (id != null && !id.isEmpty() && deviceId.equalsIgnoreCase(id))
            {
                isProductDevice = true;
                break;
            }
        }

        return isProductDevice;
    }

    public static String getAppCenterAppSecret()
    {
        String secretKey = SlitteApp.getAppContext().getString(R.string.app_center_app_secret);

        return secretKey;
    }


    public static GoogleApiClient getGoogleApiClient()
    {
        return m_googleApiClient;
    }


    /**
     * Reports the state of the client built in onCreate; onCreate itself only builds it.
     */
    public static boolean isGoogleApiClientConnected()
    {
        return m_googleApiClient.isConnected();
    }


    public static NewBeaconManager getBeaconManager()
    {
        return mBeaconManager;
    }


    /**
     * Saves the last known location only when the location permission is already granted;
     * otherwise the connection goes unused here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (PermissionManager.PERMISSIONS.LOCATION.hasPermission())
        {
            GPSManager.getINSTANCE().saveLastKnwownLocation();
        }
    }


    @Override
    public void onConnectionSuspended(int i)
    {
    }


    /**
     * Failures are posted on the app EventBus with the error code, leaving their handling to
     * subscribers.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        EventBus.getInstance().post(new OnGoogleApiClientConnectionFailed(connectionResult.getErrorCode()));
    }


    /**
     * A stored PREF_DARK_MODE_TEST forces dark when true and light when false, overriding the
     * SettingsManager theme mode; the base colour comes from getDefaultColorSchemeColor.
     */
    @Override
    public void initializeColorManager()
    {
        ColorManager.MODE defaultModeColor = SettingsManager.getINSTANCE().getThemeMode();


        ColorManager.MODE currentModeColor;

        if (Preferences.exists(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST"))
        {
            // USE FOR TESTING
            currentModeColor = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST", false) ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
        } else
        {
            // USE FOR RELEASE VERSION
            currentModeColor = defaultModeColor;
        }

        // Initialize the Color Manager
        ColorManager.initialize(SlitteApp.getDefaultColorSchemeColor(), currentModeColor);
    }


    /**
     * Uses the SettingsManager theme colour if set, otherwise a fixed colour for colorsheme
     * resource values 4 to 11 and gray for any other value. A stored PREF_COLOR_TEST int overrides
     * the result. Example: resource 5 gives #37913C, parsed to 0xFF37913C.
     */
    public static int getDefaultColorSchemeColor()
    {
        String sColorScheme = SettingsManager.getINSTANCE().getThemeColor();

        if (sColorScheme == null)
        {
            switch (getAppContext().getResources().getInteger(R.integer.colorsheme))
            {
                case 4:
                    sColorScheme = "#0055A4";
                    break;
                case 5:
                    sColorScheme = "#37913C";
                    break;
                case 6:
                    sColorScheme = "#AC0000";
                    break;
                case 7:
                    sColorScheme = "#836849";
                    break;
                case 8:
                    sColorScheme = "#ff811a";
                    break;
                case 9:
                    sColorScheme = "#5E4883";
                    break;
                case 10:
                    sColorScheme = "#707FAF";
                    break;
                case 11:
                    sColorScheme = "#009EE0";
                    break;
                default:
                    sColorScheme = "#6E6E6E";
                    break;
            }
        }

        // Color.parseColor throws IllegalArgumentException for a SettingsManager value it cannot
        // parse, such as 37913C without the leading #.
        return Preferences.getPreference(SlitteApp.getAppContext(), "PREF_COLOR_TEST", Color.parseColor(sColorScheme));
    }


    /**
     * Inverse of the table in getDefaultColorSchemeColor: the alpha byte is masked off and the
     * colour formatted as #RRGGBB, so 0xFF37913C gives #37913C and ID 5. Any colour outside the
     * table, the gray default included, gives 1.
     */
    public static int getColorSchemeID(int colorscheme)
    {
        String sColorscheme = String.format("#%06X", 0xFFFFFF & colorscheme);

        if (sColorscheme.equalsIgnoreCase("#0055A4"))
        {
            return 4;
        } else if (sColorscheme.equalsIgnoreCase("#37913C"))
        {
            return 5;
        } else if (sColorscheme.equalsIgnoreCase("#AC0000"))
        {
            return 6;
        } else if (sColorscheme.equalsIgnoreCase("#836849"))
        {
            return 7;
        } else if (sColorscheme.equalsIgnoreCase("#ff811a"))
        {
            return 8;
        } else if (sColorscheme.equalsIgnoreCase("#5E4883"))
        {
            return 9;
        } else if (sColorscheme.equalsIgnoreCase("#707FAF"))
        {
            return 10;
        } else if (sColorscheme.equalsIgnoreCase("#009EE0"))
        {
            return 11;
        } else
        {
            return 1;
        }
    }


    /**
     * Blocks the calling thread; an interrupt ends the sleep early and its stack trace is only
     * printed.
     */
    public static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    public static void startAndCheckService(Class<?> serviceClass)
    {
        if (!isMyServiceRunning(serviceClass))
        {

        }
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass)
    {

        return false;

    }


    public static void setSetupKey(String key)
    {
        bleQrCode = key;
    }


    public static String getSetupKey()
    {
        return bleQrCode;
    }


    /**
     * Only a setup key of exactly six characters gives a UUID: each char becomes its hex code, so
     * key ABC123 gives 414243313233, twelve digits completing the prefix. Any other length, or no
     * key, gives null.
     */
    public static String bleServiceUuid()
    {
        if (bleQrCode != null && bleQrCode.length() == 6)
        {
            return SERVICE_UUID + toAscii(bleQrCode);
        }
        return null;
    }


    /**
     * Integer.toHexString of each char code without padding: printable ASCII gives two digits per
     * char, a char below 0x10 gives one, and one above 0xFF gives three or four.
     */
    private static String toAscii(String str)
    {
        StringBuilder builder = new StringBuilder();
        char[] chars = str.toCharArray();

        for (char c : chars)
        {
            builder.append(Integer.toHexString(c));
        }

        return builder.toString();
    }


    /**
     * Check by Chayns ID only, because chayns has the same chayns ID than mychayns
     */
    public static boolean isChaynsApp()
    {
        // Compares the locationid resource with 378 on the first call and caches the result; later
        // calls return the cached Boolean.
        if (isChaynsAppCache != null)
            return isChaynsAppCache;

        isChaynsAppCache = getAppContext().getResources().getInteger(R.integer.locationid) == 378;
        return isChaynsAppCache;
    }


    public static int getStatusBarHeight()
    {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name; 0 when no such resource
        // exists.
        int resourceId = getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getAppContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static int getNavigationBarHeight()
    {
        int resourceIdNavi = getAppContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceIdNavi > 0)
        {
            return getAppContext().getResources().getDimensionPixelSize(resourceIdNavi);
        } else
        {
            return 0;
        }
    }


    /**
     * Compares the real display height with the usable height from getSize and counts the
     * difference as a navigation bar when it exceeds the value from getStatusBarHeight. Example:
     * real 2340, usable 2214 and a value of 72 give 126 > 72, so true.
     */
    public static boolean hasNavigationBar(Context context)
    {
        int navigationBarHeight = getStatusBarHeight();

        Display display = null;
        Point outPoint = new Point();
        Point outPointReal = new Point();

        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(outPoint);
        display.getRealSize(outPointReal);


        int heightDiff = outPointReal.y - outPoint.y;

        if (heightDiff > navigationBarHeight)
        {
            // Virtual Navigation BAR is Open.
            return true;
        } else
        {
            // Virtual Navigation BAR is Closed.
            return false;
        }
    }


    /**
     * From API 26 returns fully transparent white via the float Color.argb overload, which exists
     * only from that level; below it, or on any exception, returns the chayn_app_statusbar_color
     * resource.
     */
    public static int getChaynsAppStatusbarColor()
    {
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                return Color.argb(0f, 1f, 1f, 1f);
            } else
            {
                return getAppContext().getResources().getColor(R.color.chayn_app_statusbar_color);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return getAppContext().getResources().getColor(R.color.chayn_app_statusbar_color);
        }

    }


    /**
     * Check if the activity has a navigation bar.
     * WARNING: It only works when called from Base App Activity. Calling it from "InAppActivity" might
     * return wrong result because the view has already been shrunk.
     *
     * @return true if has navbar, false if not
     */
    public static boolean hasNavBar(Activity activity, View containerView)
    {
        // Returns true whenever it cannot measure: null arguments, API below 17 where
        // getRealMetrics is missing, or a container not yet laid out (height 0). Only a container
        // exactly as tall as the real display counts as having no navigation bar.
        if (activity == null || containerView == null)
            return true;


        if (Build.VERSION.SDK_INT < 17)
        {
            return true;
        }


        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;


        int containerViewHeight = containerView.getHeight();


        if (containerViewHeight == 0)
            return true;

        if (realHeight == containerViewHeight)
        {
            return false;
        }
        return true;
    }


    public static int getScreenWidth()
    {
        // Resources.getSystem metrics describe the whole display rather than a window and ignore
        // app-specific configuration.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }


    public static int getScreenHeight()
    {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }


    /**
     * context must be an Activity, or the cast throws ClassCastException; returns the height
     * getSize reports for the default display.
     */
    public static int getRealScreenHeight(Context context)
    {
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);

        return size.y;
    }


    private static double roundDouble(double d, int places)
    {
        return Math.round(d * (int) Math.pow(10, (double) places)) / (double) (int) Math.pow(10, (double) places);
    }

    /**
     * Finds isHighTextContrastEnabled by name among the AccessibilityManager's public methods
     * through reflection and invokes the first match without arguments. A missing method, a null
     * or non-Boolean result, or an access or invocation error gives false.
     */
    public static boolean isHighTextContrastEnabled()
    {
        AccessibilityManager am = (AccessibilityManager) getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        Method[] allMethods = am.getClass().getMethods();

        try
        {
            for (Method method : allMethods)
            {
                if (method.getName().equals("isHighTextContrastEnabled"))
                {
                    Object result = method.invoke(am);
                    if (result != null)
                    {
                        if (result instanceof Boolean)
                        {
                            return (Boolean) result;
                        } else
                        {
                            return false;
                        }
                    } else
                    {
                        return false;
                    }
                }
            }
        }
        catch (IllegalAccessException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            return false;
        }
        return false;
    }


    /**
     * Reads versionName of the package named in the call, removes every dot and parses the rest,
     * so 75.0.3770.67 gives 750377067. A missing package or a name with other non-digits, such as
     * a suffix, gives 0; the result is also kept in webviewVersionCode.
     */
    public static long getWebviewVersion()
    {
        final PackageManager pm = SlitteApp.getAppContext().getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo("com.android.chrome", 0);
            String versionName = pi.versionName.replace(".", "").trim();
            webviewVersionCode = Long.parseLong(versionName);
        }
        catch (Exception e)
        {
            Log.e(TAG, e, "Android System WebView is not found");
            webviewVersionCode = 0;
        }

        return webviewVersionCode;
    }


    /**
     * Puts the first tapp of the given group first when an ID is passed, then four fixed tapps in
     * this order; each entry is whatever TabManager.getTapp returns for that ID.
     */
    public static ArrayList<Tab> getMyChaynsBottomNavcgationTapps(Integer mainMenuEntryTappId)
    {
        ArrayList<Tab> bottomMenuEntryTapps = new ArrayList<Tab>();
        if (mainMenuEntryTappId != null)
        {
            Tab mainMenuEntryTapp = TabManager.getINSTANCE().findFirstTappInGroup(mainMenuEntryTappId);
            bottomMenuEntryTapps.add(mainMenuEntryTapp);
        }
        bottomMenuEntryTapps.add(TabManager.getINSTANCE().getTapp(251441));
        bottomMenuEntryTapps.add(TabManager.getINSTANCE().getTapp(250359));
        bottomMenuEntryTapps.add(TabManager.getINSTANCE().getTapp(250357));
        bottomMenuEntryTapps.add(TabManager.getINSTANCE().getTapp(-2));


        return bottomMenuEntryTapps;
    }


    public static ArrayList<Tab> getMyChaynsMoreViewTapps()
    {
        Context context = getAppContext();
        ArrayList<Tab> mTapps = new ArrayList<Tab>();
        String icon = "";

        // An exception from any lookup or setter ends the build, and the entries collected so far
        // are returned.
        try
        {
            Tab header;
            Tab tapp;

            icon = "ts-chayns";
            tapp = new Tab();
            // header starts as a new Tab with ID -600 and the ts-chayns icon; its ID is then
            // replaced by that of tapp -2, which is added right after it.
            header = tapp;
            header.setTappID(-600);
            header.setIcon(icon);

            tapp = TabManager.getINSTANCE().getTapp(-2);
            header.setTappID(tapp.getTappID());

            mTapps.add(header);
            mTapps.add(tapp);

            icon = "ts-qr-code";
            tapp = new Tab();
            tapp.setTappID(-601);
            tapp.setText(context.getString(R.string.moretabs_find_and_scan));
            tapp.setIcon(icon);

            mTapps.add(tapp);


            icon = "fa-map-marker-alt";
            // setText and setIcon act on the Tab objects TabManager returns for these IDs.
            tapp = TabManager.getINSTANCE().getTapp(394940);
            tapp.setText(context.getString(R.string.moretabs_near_sites));
            tapp.setIcon(icon);

            mTapps.add(tapp);


            icon = "fa-plus-circle";
            tapp = TabManager.getINSTANCE().getTapp(442031);
            tapp.setText(context.getString(R.string.moretabs_create_sites));
            tapp.setIcon(icon);

            mTapps.add(tapp);

            icon = "fa-cogs";
            tapp = new Tab();
            tapp.setTappID(-600);
            tapp.setText(context.getString(R.string.settings));
            tapp.setIcon(icon);

            mTapps.add(tapp);
        }
        catch (Exception e)
        {
            Log.v(TAG, e, "Failed to build menu");
        }

        return mTapps;
    }


    /**
     * Appends getUserAgent to any existing User-Agent, separated by a space; with none set, the
     * header starts with that space. A null connection is ignored.
     */
    public static void setUserAgent(final HttpURLConnection urlConnection)
    {
        if (urlConnection == null)
        {
            return;
        }
        String userAgent = urlConnection.getRequestProperty("User-Agent");

        if (userAgent == null)
        {
            userAgent = "";
        }
        urlConnection.setRequestProperty("User-Agent", userAgent + " " + getUserAgent());
    }


    public static String getUserAgent()
    {
        return getUserAgent(isChaynsApp());
    }


    /**
     * Format is prefix/versionCode (App; locationid; siteID), e.g. chayns/1234 (App; 100;
     * 12345-67890) when isChaynsApp is false.
     */
    public static String getUserAgent(boolean isChaynsApp)
    {
        final String appName = (isChaynsApp ? "mychayns/" : "chayns/");
        final String version = String.valueOf(StaticMethods.getVersionCode(getAppContext()));
        final String userAgent = appName + version + " (App; " + getAppContext().getResources().getInteger(R.integer.locationid) + "; " + getSiteID() + ")";

        return userAgent;
    }


    /**
     * Draws one icon glyph into a new square ARGB_8888 bitmap whose side is the
     * bottom_navigation_icon_width dimension. The anonymous IconDrawable overrides draw to compute
     * colour, size and centring; any exception prints its trace and returns the bitmap as far as
     * it got, which is null if creation failed.
     */
    @Nullable
    public static Bitmap faIconAsBitmap(final String iconName, boolean showShadow, Iconify.FAIconStyle iconStyle)
    {
        Bitmap iconBitmap = null;
        try
        {
            int size = getAppContext().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_icon_width);
            iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        /*
         * Get Icon Value
		 */
            final Iconify.IconValue iconValue = IconManager.getINSTANCE().getFontAwesomeIconName(iconName);

            new IconDrawable(getAppContext(), iconValue)
            {
                @Override
                public void draw(Canvas canvas)
                {
                    final TextPaint paint = new TextPaint();
                    paint.setTypeface(Iconify.getTypefaceFA(getAppContext(), iconValue != null ? iconValue.formattedName() : null, iconStyle));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setUnderlineText(false);

                    // Draw Text String
                    final String sValue = String.valueOf(iconValue.character());

                    // Colour choice: white when isChaynsApp is true. Otherwise the mode comes from
                    // PREF_DARK_MODE_TEST when stored, else from SettingsManager. High text
                    // contrast picks black in dark mode and white in light mode, and the
                    // ColorManager body text colour is used in all other cases.
                    if (isChaynsApp())
                    {
                        paint.setColor(Color.WHITE);
                    } else
                    {
                        ColorManager.MODE currentThemeMode = SettingsManager.getINSTANCE().getThemeMode();
                        ColorManager.MODE usedMode = currentThemeMode;

                        if (Preferences.exists(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST"))
                        {
                            // USE FOR TESTING
                            usedMode = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST", false)
                                    ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;

                        } else
                        {
                            // USE FOR RELEASE VERSION
                            usedMode = currentThemeMode;
                        }

                        if (usedMode == ColorManager.MODE.DARK)
                        {
                            if (isHighTextContrastEnabled())
                            {
                                paint.setColor(Color.BLACK);
                            } else
                            {
                                paint.setColor(ColorManager.getINSTANCE().getBodyText());
                            }
                        } else
                        {
                            if (isHighTextContrastEnabled())
                            {
                                paint.setColor(Color.WHITE);
                            } else
                            {
                                paint.setColor(ColorManager.getINSTANCE().getBodyText());
                            }
                        }
                    }

                    paint.setAntiAlias(true);
                    final Rect bounds = new Rect();

                    // Text size starts at the drawable height; with showShadow it shrinks by 20 px
                    // and gains a gray shadow of radius 20 offset by 5,5, leaving room for the
                    // shadow.
                    paint.setTextSize((int) (this.getBounds().height()));

                    paint.getTextBounds(sValue, 0, 1, bounds);
                    if (showShadow)
                    {
                        paint.setShadowLayer(20f, 5f, 5f, Color.GRAY);
                        paint.setTextSize((int) (this.getBounds().height() - 20));
                        paint.getTextBounds(sValue, 0, 1, bounds);
                    }


                    int textwidth = (int) (paint.measureText(sValue));

                    int iconHeight = bounds.height();
                    // A glyph whose right edge passes the height is scaled down: height 96 and a
                    // right edge of 120 give scale 0.8 and text size 76.
                    if (bounds.right > this.getBounds().height())
                    {
                        final float scale = (float) this.getBounds().height() / (float) bounds.right;
                        final float txtSize = (int) (this.getBounds().height() * scale);

                        paint.setTextSize(txtSize);

                        paint.getTextBounds(sValue, 0, 1, bounds);
                        textwidth = (int) (paint.measureText(sValue));
                        iconHeight = bounds.height();
                    }

                    float baseline;
                    baseline = (this.getBounds().height());

                    int textheight = bounds.height() + 0;
                    // Centres the glyph vertically: bounds top -70 and bottom 10 in a 96 px box
                    // give height 80, offset (96-80)/2 = 8 and baseline 8+80-10 = 78, so the glyph
                    // spans 8 to 88. CENTER alignment at half the width centres it horizontally.
                    baseline = (this.getBounds().height() - textheight) / 2f;

                    baseline = baseline + bounds.height() - bounds.bottom;

                    canvas.drawText(sValue, this.getBounds().width() / 2f, baseline, paint);

                }
            }.sizeRes(R.dimen.bottom_navigation_icon_width).getCurrent().draw(new Canvas(iconBitmap));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return iconBitmap;
    }


    public static Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity)
    {
        mCurrentActivity = currentActivity;
    }


    /**
     * ON_STOP from ProcessLifecycleOwner, sent once no activity of the process is started any
     * more: clears the foreground flag, records the background state, stops the audio stream
     * unless PREF_AUDIO_PLAY_IN_BACKGROUND is set, and hides the QR bubble.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded()
    {
        Log.d(TAG, "SlitteApp in background");
        m_bIsMainActivityInForground = false;
        setAppFromBackground(true);
        if (isPlayStream() && !Preferences.getPreference(this, "PREF_AUDIO_PLAY_IN_BACKGROUND", false))
        {
            // Playback is stopped by sending ACTION_STOP to AudioStreamService.
            startService(new Intent(this, AudioStreamService.class).setAction(AudioStreamService.ACTION_STOP));
        }

        if (isChaynsApp() && SlitteActivity.getInstance() != null)
        {
            SlitteActivity.getInstance().hideShowBubbleQR(true);
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded()
    {

        // The first ON_START after onCreate only clears m_isAppStart, so checkUrlTimeout runs only
        // when the app returns from the background.
        if (m_isAppStart)
        {
            m_isAppStart = false;
        } else if (SlitteActivity.getInstance() != null)
        {
            // Check if the time is out, if so reload if you are on the first tab for example.
            SlitteActivity.getInstance().checkUrlTimeout(1, false);
        }
        m_bIsMainActivityInForground = true;
        setAppFromBackground(false);

        if (isChaynsApp() && SlitteActivity.getInstance() != null)
        {
            SlitteActivity.getInstance().hideShowBubbleQR(false);
        }
    }


}
