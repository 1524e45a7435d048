/*
 * Builds a developer options settings screen in code, shown inside a custom layout with a tinted
 * progress bar. The screen has one category with an optional WebView debugging toggle, switches
 * for sending crash reports and analytics, and an entry that asks for confirmation and then
 * restarts the app. When confirmed, that entry wipes the database, files, stored preferences and
 * singleton state, logs out and restarts from the splash screen. While resumed, the fragment is
 * registered on two event buses and blanks the activity title. onDestroy restores the title saved
 * at resume.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.SQLDatabaseNew;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBBeaconHistoryManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBGeneralManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTapp2UacGroupsManager;
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.AdDataHolder;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.AppCacheManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsAlertDialog;
import com.facebook.CallbackManager;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.concurrent.atomic.AtomicInteger;

public class SlitteAdvancedPreferenceFragment extends PreferenceFragment {

    private static final String TAG = SlitteAdvancedPreferenceFragment.class.getName();

    /***********/
    /* MEMBERS */
    /***********/
    private CustomPreference m_prefLogin = null;
    private CustomCheckBoxPreference m_prefPush = null;
    private CustomCheckBoxPreference m_cbpAppStartAudio = null;

    private int m_iBuildVersionClickCount = 0;
    private ResetClickCount m_resetTask = null;

    private Handler m_handler = null;
    /**
     * Created in onCreate with a starting value of 1.
     */
    private AtomicInteger m_aiCopyRightClickCount = null;

    private CallbackManager m_callbackManager = null;
    private ProgressBar m_progressBar = null;
    private Activity m_activity = null;

    private CharSequence oldTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, ahead of any view creation, so that onActivityResult always has a
        // Facebook callback manager to forward to.
        m_callbackManager = CallbackManager.Factory.create();
        m_aiCopyRightClickCount = new AtomicInteger(1);
        // The Handler is bound to the activity's main looper, so anything posted through it runs
        // on the UI thread. getActivity() must be non-null at this point.
        m_handler = new Handler(getActivity().getMainLooper());
    }

    public CallbackManager getCallbackManager() {
        return m_callbackManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preference_pg, container, false);

        m_progressBar = view.findViewById(R.id.pbSlitteActivity);
        // Tints the spinner with the shared wait-cursor colour. SRC_ATOP keeps the drawable's
        // shape and alpha but replaces its colour.
        m_progressBar.getIndeterminateDrawable().setColorFilter(
                ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        m_activity = getActivity();

        // Below API 23 the list gets top padding equal to the status bar height plus the theme's
        // action bar size, so its first rows are not hidden under those bars. For example, a 24 px
        // status bar and a 56 px action bar give 80 px of padding. If actionBarSize cannot be
        // resolved, only the status bar height is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TypedValue tv = new TypedValue();

            int height = SlitteApp.getStatusBarHeight();
            if (m_activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            ListView list = view.findViewById(android.R.id.list);
            if (null != list) {
                list.setPadding(0, height, 0, 0);
            }
        }


        // The hierarchy is rebuilt on every onCreateView, replacing any screen that was set
        // before.
        setPreferenceScreen(createPreferenceHierarchy());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the list from the inflated layout already exists. Removing
        // the divider leaves the custom rows with no separator lines.
        ListView lv = getView().findViewById(android.R.id.list);
        lv.setDivider(null);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");

        super.onPause();
        // Unregistering is wrapped so that an exception from either bus is only printed and cannot
        // stop the pause.
        try {
            EventBus.getInstance().unregister(this);
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onREsume");
        super.onResume();
        // Pairs with the unregistering in onPause, so events reach this fragment only while it is
        // resumed.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);

        // Saves the current title before blanking it, so onDestroy can put it back. Each resume
        // overwrites the saved value.
        oldTitle = getActivity().getTitle();
        getActivity().setTitle("");
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        getActivity().setTitle(oldTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult", new LogData().add("requestCode", requestCode).add("resultCode", resultCode));
        // Passes every result to the Facebook callback manager so that its login callbacks can
        // complete. The super implementation is not called.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle bOutState) {
        Log.v(TAG, "onSaceInstanceState");
        super.onSaveInstanceState(bOutState);
    }

    private PreferenceScreen createPreferenceHierarchy() {
        /*
         * Get a preference manager for creating preference views at runtime.
         */

        Log.v(TAG, "createPreferenceHierachy");
        // All entries go into one category added to this root, so the screen has a single header.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // Arguments: summary kept, no spacer margin, firstCat true. The header's top margin
        // therefore uses the left/right margin dimension.
        CustomPreferenceCategory developerSettings = new CustomPreferenceCategory(getActivity(), false, false, true);
        developerSettings.setTitle(getString(R.string.STR_SETTINGS_DEVLOPER_OPTIONS));
        root.addPreference(developerSettings);


        // The WebView debugging toggle is added only when the app reports that debugging is
        // allowed. Its click listener applies the checkbox state process-wide through the static
        // WebView setting. Returning false lets normal click handling continue.
        if (SlitteApp.canWebViewDebugging()) {
            final CustomCheckBoxPreference mUseWebViewDebugging = new CustomCheckBoxPreference(getActivity());
            mUseWebViewDebugging.setTitle(SlitteApp.getAppContext().getString(R.string.webview_debugging));
            mUseWebViewDebugging.setKey("PREF_WEBVIEW_DEBUGGING");
            developerSettings.addPreference(mUseWebViewDebugging);
            mUseWebViewDebugging.setOnPreferenceClickListener(preference -> {
                WebView.setWebContentsDebuggingEnabled(mUseWebViewDebugging.isChecked());
                return false;
            });
        }


        CustomCheckBoxPreference mSendCrashes = new CustomCheckBoxPreference(getActivity(), false, false, true);
        mSendCrashes.setTitle(SlitteApp.getAppContext().getString(R.string.title_enable_sending_crashlogs));
        mSendCrashes.setSummary(SlitteApp.getAppContext().getString(R.string.summery_enable_sending_crashlogs));
        mSendCrashes.setKey("PREF_ENABLE_SENDING_CRASHREPORTS");
        // The default comes from the SDK's current state, read by blocking on the returned future.
        // It applies only while no value is stored under the key yet.
        mSendCrashes.setDefaultValue(Crashes.isEnabled().get());
        mSendCrashes.setOnPreferenceChangeListener((preference, newValue) -> {
            // A non-Boolean value is rejected, and returning false keeps the stored value.
            // Otherwise the SDK is switched first, and returning true lets the checkbox save the
            // new state.
            if (!(newValue instanceof Boolean)) return false;
            Crashes.setEnabled((Boolean) newValue);
            return true;
        });
        developerSettings.addPreference(mSendCrashes);

        CustomCheckBoxPreference mSendAnalytics = new CustomCheckBoxPreference(getActivity(), false, false, true);
        mSendAnalytics.setTitle(SlitteApp.getAppContext().getString(R.string.title_enable_sending_analytics));
        mSendAnalytics.setSummary(SlitteApp.getAppContext().getString(R.string.summery_enable_sending_analytics));
        mSendAnalytics.setKey("PREF_ENABLE_SENDING_ANALYTICS");
        mSendAnalytics.setDefaultValue(Analytics.isEnabled().get());
        // Same rules as the crash-report switch, applied to the analytics SDK.
        mSendAnalytics.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) return false;
            Analytics.setEnabled((Boolean) newValue);
            return true;
        });
        developerSettings.addPreference(mSendAnalytics);

        CustomCheckBoxPreference preFixError = new CustomCheckBoxPreference(getActivity(), true, true);
        preFixError.setTitle(R.string.STR_SETTINGS_fix_error);
        preFixError.setSummary(R.string.STR_SETTINGS_fix_error_summary);
        // Returning true marks the click as handled. The real work happens only in the dialog's
        // positive callback.
        preFixError.setOnPreferenceClickListener(preference -> {

            ChaynsAlertDialog dialog = new ChaynsAlertDialog(getActivity());

            // In one app mode the dialog gets its own light colour manager and fixed button
            // colours instead of the shared theme.
            if (SlitteApp.isChaynsApp()) {
                dialog.setColorManager(new ColorManager(Color.parseColor("#f8f8f8"), ColorManager.MODE.LIGHT));
                dialog.setNegativeBackgroundColor(Color.parseColor("#0d61b5"));
                dialog.setPositiveBackgroundColor(Color.parseColor("#0d61b5"));
            } else {
                dialog.setColorManager(ColorManager.getINSTANCE());
            }
            dialog.setMessage(SlitteApp.getAppContext().getString(R.string.sure_to_delete_all));
            // The empty handler means declining changes nothing.
            dialog.setNegativeButton(SlitteApp.getAppContext().getString(R.string.no), v -> {
            });
            dialog.setPositiveButton(SlitteApp.getAppContext().getString(R.string.yes), v -> {
                // Order matters: local data and singletons are wiped first, then the user is
                // logged out, then the restart is scheduled.
                Analytics.trackEvent("Reset app data");
                databaseAndConfigReset();

                LoginManager.getInstance().logout(false);


                // After 500 ms on the current looper, the splash screen starts in a new, cleared
                // task, this activity finishes and the process is killed. The next launch
                // therefore begins in a fresh process.
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent(getActivity(), SlitteSplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    getActivity().finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }, 500);
            });
            dialog.show();

            return true;
        });
        developerSettings.addPreference(preFixError);


        return root;
    }

    /*********************/
    /* PRIVATE SUBCLASSES*/
    /*********************/
    public enum Pref {
        UserLogout,
        DBReset,
        PlaceIdChanged,
    }

    /**
     * Runnable that sets the build-version click counter back to zero when it runs.
     */
    private class ResetClickCount implements Runnable {

        @Override
        public void run() {
            Log.v(TAG, "ResultClickCount - run");
            m_iBuildVersionClickCount = 0;
        }

    }


    /**
     * Wipes local state in a fixed order. It stops data transfers, deletes the database and the
     * app directory, and clears accounts. It then removes stored preference keys and cached
     * images, logs out sessions and clears manager singletons. Finally it recreates the tab
     * manager and asks the data service for fresh settings and tabs.
     */
    private void databaseAndConfigReset() {
        Log.v(TAG, "Reset database and config");
        Context context = SlitteApp.getAppContext();
        // Posted first, so transfers are told to stop before the database and the files are
        // deleted.
        EventBus.getInstance().post(new OnStopDataTransferEvent());
        DBGeneralManager.getInstance().deleteDatabase();
        // Deletes the whole app directory returned by FileManager for this context.
        FileManager.deleteDirectory(FileManager.getAppPath(context));
        AccountManager.getInstance().clearAccounts();
        Preferences.removePreference(context, "first_start");

        Preferences.removePreference(context, "PREFERENCES_FIRST_TICKER_LOAD");

        Preferences.removePreference(context, "PREFERENCES_LAST_CHECKIN_TIMESTAMP");
        // Audio Settings
        Preferences.removePreference(context, "PREF_APP_START_SOUND_ENABLED");
        // Dialog
        Preferences.removePreference(context, "PREF_APP_START_COUNT");
        Preferences.removePreference(context, "PREF_NEW_APP_START_COUNT");
        Preferences.removePreference(context, "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW");
        Preferences.removePreference(context, "PREF_ACCOUNT_TAPP_WAS_VISIBLE");
        // App Settings
        Preferences.removePreference(context, "PREF_SETTINGS");

        Preferences.removePreference(context, "PREF_BEACON_TIMESTAMP");
        Preferences.removePreference(context, SubTappManager.PREF_SUB_TAPPS);
        Preferences.removePreference(context, "PREF_APP_CACHE");
        Preferences.removePreference(context, "PREF_SETTINGS_DEVICE");
        Preferences.removePreference(context, "PREF_SETTINGS_LOCATION");
        Preferences.removePreference(context, "PREF_SETTINGS_PUSH");
        Preferences.removePreference(context, "PREF_SETTINGS_PUSH_SAVED");
        Preferences.removePreference(context, "PREF_WEBVIEW_RESOURCES");
        Preferences.removePreference(context, "PREF_SETTINGS_APP_MODE");
        // Tapps
        Preferences.removePreference(context, "PREF_SAVED_TAPPS");
        Preferences.removePreference(context, "PREF_ALBUMS_TIMESTAMP");
        Preferences.removePreference(context, "PREF_RSS_TAPPS_TIMESTAMPS");

        Preferences.removePreference(context, "PREF_COLOR_TEST");
        Preferences.removePreference(context, "PREF_DARK_MODE_TEST");

        Preferences.removePreference(context, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP");
        Preferences.removePreference(context, "PREFERENCES_TITLE_VIDEO_TIMESTAMP");

        Preferences.removePreference(context, "PREF_SAVED_ADS");

        Preferences.removePreference(context, "PREF_INTERNAL_FONT_SELECTION");
        Preferences.removePreference(context, "PREF_TAPP_SELECTION_COUNT");

        Preferences.removePreference(context, "PREFERENCES_NOTIFICATION_MESSAGES");
        Preferences.removePreference(context, "PREFERENCES_NOTIFICATION_MESSAGES_GROUPED");

        Preferences.removePreference(context, "PREFERENCES_TAPP_TITLE_IMAGE_TIMESTAMPS");
        Preferences.removePreference(context, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS");
        Preferences.removePreference(context, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS");
        Preferences.removePreference(context, "app_background_timestamp");
        Preferences.removePreference(context, "PREF_SAVE_LAST_SITE_POSITION_1");

        Preferences.removePreference(context, "background_picture_timestamp");
        // A failed image delete is only logged. The reset continues, so one file that cannot be
        // deleted does not stop the rest.
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_image.png"))) {
            Log.e(TAG, "BackgroundPicture konnte nicht geloescht werden!");
        }
        Preferences.removePreference(context, "splashscreen_picture_timestamp");
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))) {
            Log.e(TAG, "SplashscreenPicture konnte nicht geloescht werden!");
        }
        Preferences.removePreference(context, "PREF_SAVED_TAPPS");
        // Facebook
        NewFacebookManager.getINSTANCE().clearInstance();
        LoginManager.getInstance().getTobitSession().logout();
        Preferences.removePreference(context, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP");
        if (!FileManager.deleteFile(FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenBranding, "splashscreen_branding_image.png"))) {
            Log.e(TAG, "SplashscreenPicture konnte nicht geloescht werden!");
        }
        AppCacheManager.getINSTANCE().clearInstance();

        // Manager and database singletons are cleared only after the database, files and
        // preferences they refer to have been removed.
        DBAlbumsManager.getInstance().clearInstance();
        DBGeneralManager.getInstance().clearInstance();
        DBNewsManager.getInstance().clearInstance();
        TabManager.getINSTANCE().clearInstance();
        DBTapp2UacGroupsManager.getInstance().clearInstance();
        DBBeaconManager.getInstance().clearInstance();
        DBBeaconHistoryManager.getInstance().clearInstance();
        DBTapp2UacGroupsManager.getInstance().clearInstance();
        SQLDatabaseNew.getInstance().clearInstance();

        BaseNavigationManager.getINSTANCE().clearINSTANCE();
        ResourceManager.getINSTANCE().clearINSTANCE();
        AdDataHolder.getINSTANCE().clearINSTANCE();
        ColorManager.clearInstance();
        // Resets the background flag, so the app's state no longer records that it came from the
        // background.
        SlitteApp.setAppFromBackground(false);
        LoginManager.getInstance().clearTobitSession();
        // Recreate the tab manager instance after clearing it
        TabManager.getINSTANCE();
        // startService can throw, for example IllegalStateException when the platform refuses to
        // start a background service. Any such exception is printed and the reset still finishes.
        try {
            context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings));
            context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
