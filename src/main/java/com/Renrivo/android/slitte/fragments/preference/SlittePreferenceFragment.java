/*
 * Builds and shows the app's settings list as a platform PreferenceFragment.
 * createPreferenceHierarchy builds the whole preference tree again on each onCreateView and
 * onResume, so anything read while building is fresh each time the screen comes back to the front:
 * camera permission, login state, whether the overlay service is bound, and stored flags. Which
 * rows appear depends on SlitteApp.isChaynsApp(), on values from SettingsManager and on stored
 * Preferences. Some rows persist themselves through a key. Others handle changes in listeners that
 * write Preferences directly and return false. Between onResume and onPause the fragment is
 * registered on two EventBus instances, and it forwards activity results to a CallbackManager.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.OpenSourceInfoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.CallbackManager;
import com.microsoft.appcenter.analytics.Analytics;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class SlittePreferenceFragment extends PreferenceFragment {

	private static final String TAG = SlittePreferenceFragment.class.getName();

	/**
	 * Counts taps on the build-version row. It reaches 3 only if each tap comes within 3000 ms of
	 * the one before it, because every tap reschedules m_resetTask, which sets the count back to
	 * 0.
	 */
	private int m_iBuildVersionClickCount = 0;

	/**
	 * resets the build version click counter after a delay
	 */
	private ResetClickCount m_resetTask = null;
	/**
	 * Bound to the activity's main looper in onCreate, so the reset task runs on the same thread
	 * as the click listeners that change the counter.
	 */
	private Handler	m_handler = null;

	/**
	 * Receives the results that onActivityResult forwards. It is also exposed through
	 * getCallbackManager so other code can pass it to login calls.
	 */
	private CallbackManager m_callbackManager = null;
	/**
	 * Set in onCreateView. The auto-scan listener and the clipboard copy use it, so neither may
	 * run before the view has been created.
	 */
	private Activity m_activity=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any view exists, so onActivityResult always has a manager to forward to.
		m_callbackManager = CallbackManager.Factory.create();
		// getActivity() must not be null here, which holds while the fragment is attached in
		// onCreate.
		m_handler = new Handler(getActivity().getMainLooper());

		Analytics.trackEvent("Open Preferences");

	}

	public CallbackManager getCallbackManager() {
		return m_callbackManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The custom layout must contain a ListView with android.R.id.list, which
		// onActivityCreated looks up.
		View view = inflater.inflate(R.layout.activity_preference_pg, container, false);

		ProgressBar pbSlitteActivity = (ProgressBar) view.findViewById(R.id.pbSlitteActivity);
		Drawable drpb = pbSlitteActivity.getIndeterminateDrawable();
		// Tints the indeterminate spinner with the app's wait-cursor colour. Without the tint it
		// keeps the theme's default colour.
		drpb.setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);


		m_activity = getActivity();


		// Statusbar on preference view
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			TypedValue tv = new TypedValue();
			int statusBarHeightInPx = SlitteApp.getStatusBarHeight();

			if (m_activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				statusBarHeightInPx += TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}

			ListView listview = (ListView) view.findViewById(android.R.id.list);
			if (listview != null) {
				listview.setPadding(0, statusBarHeightInPx, 0, 0);
			}
		}


		// First build of the tree. onResume builds it again, so the screen is populated twice on
		// first display.
		setPreferenceScreen(createPreferenceHierarchy());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view == null) {
			return;
		}

		// Assumes the inflated layout has the list. If it does not, setDivider throws a
		// NullPointerException, because no null check is made here, unlike in onCreateView.
		ListView listview = (ListView) view.findViewById(android.R.id.list);
		listview.setDivider(null);
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// The unregister calls sit in a try block so that a failure on either bus is only logged
		// and does not abort onPause.
		try {
			EventBus.getInstance().unregister(this);
			EventBus.getNotificationInstance().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		// Paired with the unregister in onPause. While registered, @Subscribe methods such as
		// onBluetoothEnabledCallback receive events.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);

		// Rebuilding here refreshes rows whose state may have changed while the screen was hidden.
		// One example is the camera permission after the user returns from the system app-details
		// page.
		setPreferenceScreen(createPreferenceHierarchy());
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
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult", new LogData().add("requestCode", requestCode).add("resultCode", resultCode));
		// Passes every result, whatever its request code, to the CallbackManager. super is not
		// called here.
		m_callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Subscribed on the event buses only between onResume and onPause. The body deliberately does
	 * nothing.
	 */
	@Subscribe
	public void onBluetoothEnabledCallback(OnBluetoothEnabledCallback event) {
		//nothing to do
	}

	/**
	 * Builds the whole preference tree in display order. The order is: a general category; a
	 * devices category, only when SlitteApp.isChaynsApp(); an IP-radio category, only when a
	 * stream URL is set; and an about category. Each call creates new Preference objects and new
	 * listeners that capture local finals, such as context, settingsManager and loginManager.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		Log.v(TAG, "createPreferenceHierarchy");
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		CustomPreferenceCategory category = null;

		// The two constructor flag sets style the first category differently for the two app
		// kinds.
		boolean isChaynsDesign=SlitteApp.isChaynsApp();
		if(isChaynsDesign)
			category = new CustomPreferenceCategory(getActivity(), true, false, true);
		else
			category = new CustomPreferenceCategory(getActivity(), true, true, false);
		category.setTitle(getString(R.string.STR_SETTINGS_GENERAL_CAT));
		root.addPreference(category);

		// PushSettings in own screen
		CustomCheckBoxPreference pushPreference = new CustomCheckBoxPreference(getActivity(), true);
		pushPreference.setTitle(R.string.STR_SETTINGS_notification);
		pushPreference.setSummary(R.string.STR_SETTINGS_notification_summary);

		// Opens the notification settings screen with a right-to-left slide. Returning true marks
		// the click as handled.
		pushPreference.setOnPreferenceClickListener(p -> {

			Intent i = new Intent(getActivity(), NewPushPreferenceActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			return true;
		});
		category.addPreference(pushPreference);

		LoginManager loginManager = LoginManager.getInstance();
		final SettingsManager settingsManager = SettingsManager.getINSTANCE();
		final Context context = SlitteApp.getAppContext();
		Resources resources = context.getResources();
		final AppModeSettings appModeSettings = SlitteApp.getAppModeSettings();

		// The login-related rows are built only when getFacebookConnect() is non-zero and login is
		// not deactivated in the app mode settings.
		if (settingsManager.getFacebookConnect() != 0 && !appModeSettings.isDeactivateLogin()) {
				Preference loginPreference = new CustomPreference(getActivity());
				loginPreference.setTitle(R.string.SettingsPrefTitle);
				loginPreference.setOnPreferenceClickListener(preference -> {

						final String[] possibleFacebookConnectValues = new String[]{getString(R.string.facebook_connect), getString(R.string.STR_Chayns_Login), getString(R.string.STR_SETTINGS_CONNECT_NO_LOGIN)};
						// Selects the dialog's initial choice. It is 0 when logged in with
						// Facebook, 1 when logged in another way, and 2 when not logged in.
						int current = 0;

						boolean bFacebookLogin = loginManager.isFBLoggedIn();
						if (!bFacebookLogin) {
								current = loginManager.isLoggedIn() ? 1 : 2;
						}

						DialogManager.showRadioButtonDialog(getActivity(), possibleFacebookConnectValues, current, (dialog, which) -> {

								// Each choice acts only when it would change the state. Choice 0
								// logs in with Facebook unless already logged in with Facebook.
								// Choice 1 starts the other login type unless already logged in
								// without Facebook. Choice 2 logs out only when logged in.
								switch (which) {
										case 0:
												if (!loginManager.isLoggedIn() || !loginManager.isFBLoggedIn()) {
														loginManager.login(getActivity(), false, LoginTypes.Facebook);
												}
												break;
										case 1:
												if (!loginManager.isLoggedIn() || loginManager.isFBLoggedIn()) {
														loginManager.login(getActivity(), false, LoginTypes.Tobit);
												}
												break;
										case 2:
												if (loginManager.isLoggedIn()) {
														loginManager.logout(false);
												}
												break;
								}
						});
					return true;
				});


			CustomCheckBoxPreference automaticLoginPreference = new CustomCheckBoxPreference(getActivity());
			automaticLoginPreference.setTitle(getString(R.string.STR_SETTINGS_AUTOMATIC_LOGIN));
			automaticLoginPreference.setSummary(getString(R.string.STR_SETTINGS_AUTOMATIC_LOGIN_SUMMARY));
			// Starts checked only when getLogging() is non-null and enabled.
			automaticLoginPreference.setChecked(settingsManager.getLogging() != null && settingsManager.getLogging().isEnabled());
			// Sets the check state by hand and returns false, so the framework persists nothing
			// for this row. Switching the row off finishes the hosting activity before calling
			// logout.
			automaticLoginPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				Boolean isAutomaticLoginEnabled = (Boolean) newValue;
				if(isAutomaticLoginEnabled) {
					automaticLoginPreference.setChecked(true);
					loginManager.login(getActivity(), false, LoginTypes.None);
				} else {
					automaticLoginPreference.setChecked(false);
					getActivity().finish();
					loginManager.logout(false);
				}
				return false;
			});


			if(SlitteApp.isChaynsApp()){
				category.addPreference(automaticLoginPreference);
			}
		}

		// Setting to reset last visited site during app boot
		if (SlitteApp.isChaynsApp()) {
			// The stored flag is the inverse of the check box. Checked means stored false, and the
			// change listener writes !newValue.
			boolean sl = Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION.booleanValue());
			CustomCheckBoxPreference saveLastSiteCheckBox = new CustomCheckBoxPreference(getActivity());
			saveLastSiteCheckBox.setTitle(context.getString(R.string.pref_save_last_site_position_title));
			saveLastSiteCheckBox.setSummary(context.getString(R.string.pref_save_last_site_position_summary));
			saveLastSiteCheckBox.setDefaultValue(!sl);
			saveLastSiteCheckBox.setOnPreferenceChangeListener((preference, newValue) -> {
				// A value that is not a Boolean is not stored. The listener returns the currently
				// stored flag as the accept/reject answer.
				if (!(newValue instanceof Boolean)) {
					return Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION.booleanValue());
				}
				Preferences.setPreference(context,
						"PREF_SAVE_LAST_SITE_POSITION_1",
						!((Boolean) newValue));

				return true;
			});
			category.addPreference(saveLastSiteCheckBox);
		}

		// Option to disable/enable animated ticker images
		if (Preferences.getPreference(context, "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false)) {

			// Seeds the keyed value with true if it has never been written, so the row starts
			// checked the first time it is shown.
			if (!Preferences.exists(context, "PREF_TICKER_IMAGE_ANIMATION")){
				Preferences.setPreference(context, "PREF_TICKER_IMAGE_ANIMATION", true);
			}

			CustomCheckBoxPreference optionTickerImageAnimation = new CustomCheckBoxPreference(getActivity());
			optionTickerImageAnimation.setTitle(context.getString(R.string.ticker_image_animation));
			optionTickerImageAnimation.setSummary(context.getString(R.string.ticker_image_animation_summary));
			optionTickerImageAnimation.setKey("PREF_TICKER_IMAGE_ANIMATION");
			category.addPreference(optionTickerImageAnimation);


		}

		// getIdentifier returns 0 when no raw resource named appstart exists. In that case the
		// start-sound option is left out.
		int nSoundID = resources.getIdentifier("appstart", "raw", context.getPackageName());
		if (nSoundID != 0) {
			CustomCheckBoxPreference optionAudioFilePlay = new CustomCheckBoxPreference(getActivity());
			optionAudioFilePlay.setTitle(context.getString(R.string.app_start_audio_enabled));
			optionAudioFilePlay.setKey("PREF_APP_START_SOUND_ENABLED");
			optionAudioFilePlay.setDefaultValue(true);
			category.addPreference(optionAudioFilePlay);
		}


		// Created before the Bluetooth row because the Bluetooth click listener enables and
		// disables it.
		final CustomCheckBoxPreference optionActiveAirDentify = new CustomCheckBoxPreference(getActivity());

		final CustomCheckBoxPreference optionActiveBluetooth = new CustomCheckBoxPreference(getActivity());
		optionActiveBluetooth.setTitle(context.getString(R.string.STR_SETTINGS_indoor));
		optionActiveBluetooth.setSummary(context.getString(R.string.STR_SETTINGS_indoor_summary));
		optionActiveBluetooth.setKey("PREF_ENABLE_BLUETOOTH");
		optionActiveBluetooth.setDefaultValue(true);
		// If the check box has toggled itself before this listener runs, as a platform check box
		// does, then isChecked() and the stored PREF_ENABLE_BLUETOOTH value already hold the new
		// state. Returning false lets the framework continue its normal click handling.
		optionActiveBluetooth.setOnPreferenceClickListener(p -> {

				optionActiveAirDentify.setEnabled(optionActiveBluetooth.isChecked());
				// Beacon scanning is started or stopped based only on whether beacons are stored,
				// not on the new check state.
				if (DBBeaconManager.getInstance().hasBeacons()) {
						BeaconHandler.getInstance().start(getActivity());
				} else {
						BeaconHandler.getInstance().stop();
				}


				//Person Finder
				if (SlitteApp.isChaynsApp() && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true) == true) {
						BlePersonFinderManager.get(getActivity()).startBle();
				} else {
						BlePersonFinderManager.get(getActivity()).stopBle();
				}

			return false;
		});
		category.addPreference(optionActiveBluetooth);

		if (SlitteApp.isChaynsApp()) {
			// A stored range of -1 (never set) or 0 shows the row unchecked. Any positive range
			// shows it checked.
			int savedRange = Preferences.getPreference(context, "PREF_ENABLE_AIRDENTIFY", -1);


			// The AirDentify row is usable only while the Bluetooth row is checked.
			optionActiveAirDentify.setEnabled(optionActiveBluetooth.isChecked());
			optionActiveAirDentify.setChecked(savedRange > 0 ? true : false);
			optionActiveAirDentify.setTitle(context.getString(R.string.STR_SETTINGS_airdentify));
			optionActiveAirDentify.setSummary(context.getString(R.string.STR_SETTINGS_airdentify_summary));
			optionActiveAirDentify.setOnPreferenceClickListener(p -> {

					// Maps the check state to a range. Checked gives 100 and unchecked gives 0.
					final int range = optionActiveAirDentify.isChecked() ? 100 : 0;

					// The new range is saved only when the manager reports success. On failure the
					// check box is flipped back, so the visible state matches the stored one.
					AirdentifyManager.INSTANCE.setAirdentifyRange(range, aBoolean -> {
							if (!aBoolean) {
									optionActiveAirDentify.setChecked(!optionActiveAirDentify.isChecked());
									Log.v(TAG, "setAirdentify failed", new LogData().add("airdentifyRange", savedRange).add("range", range));
							} else {
									Preferences.setPreference(context, "PREF_ENABLE_AIRDENTIFY", range);
							}
					});
				return false;
			});
			category.addPreference(optionActiveAirDentify);
		}


		final CustomCheckBoxPreference prefAutoScan = new CustomCheckBoxPreference(getActivity());
		prefAutoScan.setTitle(getString(R.string.pref_auto_scan_title));

		String summary = getString(R.string.pref_auto_scan_summary);
		// The permission is read once per build. Because onResume rebuilds the tree, it is re-read
		// after the user returns from the settings page.
		final int permissionCamera = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.CAMERA);
		// Without camera permission, a second text is appended to the summary.
		if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
			summary += getString(R.string.pref_auto_scan_summary2);
		}

		prefAutoScan.setSummary(summary);

		prefAutoScan.setChecked(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", true));
		prefAutoScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Without camera permission the row opens the system app-details page and leaves
				// the check state unchanged. Otherwise it stores the choice and registers or
				// unregisters the gravity sensor. Returning false keeps the framework from
				// toggling the row on its own.
				if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", m_activity.getPackageName(), null);
					intent.setData(uri);
					m_activity.startActivity(intent);
				} else {
					Boolean isChecked = (Boolean) newValue;
					prefAutoScan.setChecked(isChecked);
					Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_AUTO_SCANN", isChecked);
					if(isChecked) SlitteActivity.getInstance().registerGravitySensor();
					else SlitteActivity.getInstance().unregisterGravitySensor();
				}
				return false;
			}
		});


		final CustomCheckBoxPreference prefQrHead = new CustomCheckBoxPreference(getActivity());
		final CustomCheckBoxPreference prefQrHeadGyro = new CustomCheckBoxPreference(getActivity());


		prefQrHead.setTitle(getString(R.string.pref_bubble_scan_title));
		prefQrHead.setSummary(getString(R.string.pref_bubble_scan_summary));

		// The bubble row reflects whether the QR service is bound right now, not a stored flag.
		boolean bIsQrHeadActive = SlitteActivity.getInstance().ismQrServiceBounded();
		prefQrHead.setChecked(bIsQrHeadActive);

		prefQrHead.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean isChecked = (Boolean) newValue;

				// The row shows as checked only if overlay drawing is allowed. Even so, the flag
				// is stored and initializeQrHeadView is called below either way.
				if (Settings.canDrawOverlays(getActivity())) {
					prefQrHead.setChecked(isChecked);
				}

				// The gyro row is usable only while bubble scanning is on. Turning bubble scanning
				// off also unchecks the gyro row.
				prefQrHeadGyro.setEnabled(isChecked);

				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_SCANN", isChecked);
				if (isChecked) {

					// When overlays are allowed, the settings activity is finished before the head
					// view is started.
					if (Settings.canDrawOverlays(getActivity())) {
						getActivity().finish();
					}

					SlitteActivity.getInstance().initializeQrHeadView();
				}
				else {
				SlitteActivity.getInstance().stopQrHeadService();
				prefQrHeadGyro.setChecked(false);
		}

				return false;
			}
		});


		prefQrHeadGyro.setTitle(getString(R.string.pref_bubble_gyro_scan_title));
		prefQrHeadGyro.setSummary(getString(R.string.pref_bubble_gyro_scan_summary));

		boolean isChecked = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", false);
			// Forced off whenever the QR service is not bound, whatever the stored value.
			isChecked = SlitteActivity.getInstance().ismQrServiceBounded() ? isChecked : false;
			prefQrHeadGyro.setChecked(isChecked);

		prefQrHeadGyro.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean check = (Boolean) newValue;

				// As with the bubble row, the check mark follows the new value only if overlays
				// are allowed, but the value is stored in any case.
				if (Settings.canDrawOverlays(getActivity())) {
					prefQrHeadGyro.setChecked(check);
				}

				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BUBBLE_GYRO_SCANN", check);

				return false;
			}
		});


		if (SlitteApp.isChaynsApp()) {
			category.addPreference(prefAutoScan);
	}

		if (SlitteApp.isChaynsApp()) {
			category = new CustomPreferenceCategory(getActivity(), false, true);
			category.setTitle(getString(R.string.STR_SETTINGS_devices_cat));
			root.addPreference(category);

			CustomCheckBoxPreference optionSetupDevice = new CustomCheckBoxPreference(getActivity(), true);
			optionSetupDevice.setLastItem(true);
			optionSetupDevice.setTitle(context.getString(R.string.STR_SETTINGS_setupnewdevice));
			optionSetupDevice.setSummary(context.getString(R.string.STR_SETTINGS_setupnewdevice_summary));
			optionSetupDevice.setOnPreferenceClickListener(p -> {
					// Each device row first asks to enable Bluetooth and stops there. The user has
					// to tap again once Bluetooth is on before the location permission check and
					// the page launch happen.
					if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
					}

					PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, result -> {

							if(!result)
									return;

							// Looks up the tab with id 412464. If that tab is not present, the tap
							// does nothing further.
							final Tab tab = TabManager.getINSTANCE().getTapp(412464);
							if (tab == null)
									return;


							// The BLE person finder is stopped before the setup page opens, but
							// only in the chayns app with the Bluetooth flag set.
							if (SlitteApp.isChaynsApp() && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true) == true)
									BlePersonFinderManager.get(getActivity()).stopBle();


							// The tab's URL is opened in WebActivity with an empty title and a
							// slide-in animation.
							final String url = tab.getUrl();
							final Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");

							getActivity().startActivity(tapp);
							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					});

				return true;
			});
			category.addPreference(optionSetupDevice);


			optionSetupDevice = new CustomCheckBoxPreference(getActivity(), true);
			optionSetupDevice.setLastItem(true);
			optionSetupDevice.setTitle(context.getString(R.string.STR_SETTINGS_beacons_add));
			optionSetupDevice.setSummary(context.getString(R.string.STR_SETTINGS_beacons_add_summary));
			optionSetupDevice.setOnPreferenceClickListener(p -> {
					if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
					}

					PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, result -> {

							if(!result)
									return;

							// Same flow as the row above, but for the tab with id 434595.
							final Tab tab = TabManager.getINSTANCE().getTapp(434595);

							if (tab == null)
									return;

							if (SlitteApp.isChaynsApp() && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true) == true)
									BlePersonFinderManager.get(getActivity()).stopBle();


							final String url = tab.getUrl();
							final Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");

							getActivity().startActivity(tapp);
							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					});

				return true;
			});
			category.addPreference(optionSetupDevice);

			optionSetupDevice = new CustomCheckBoxPreference(getActivity(), true);
			optionSetupDevice.setLastItem(true);
			optionSetupDevice.setTitle(context.getString(R.string.STR_SETTINGS_button_add));
			optionSetupDevice.setSummary(context.getString(R.string.STR_SETTINGS_button_add_summary));
			optionSetupDevice.setOnPreferenceClickListener(p -> {
					if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
					}

					PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, result -> {

							if(!result)
									return;
							// Same flow, for the tab with id -500.
							final Tab tab = TabManager.getINSTANCE().getTapp(-500);

							if (tab == null)
									return;

							if (SlitteApp.isChaynsApp() && Preferences.getPreference(context, "PREF_ENABLE_BLUETOOTH", true) == true)
									BlePersonFinderManager.get(getActivity()).stopBle();


							final String url = tab.getUrl();
							final Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");

							getActivity().startActivity(tapp);
							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					});

				return true;
			});


			// Opens the tab with id 422793 through the same Bluetooth and location checks. Unlike
			// the rows above, it neither stops the person finder nor applies a slide transition.
			optionSetupDevice = new CustomCheckBoxPreference(getActivity(), true, false);
			optionSetupDevice.setTitle(context.getString(R.string.STR_SETTINGS_chaynsButton));
			optionSetupDevice.setSummary(context.getString(R.string.STR_SETTINGS_chaynsButton_summary));
			optionSetupDevice.setOnPreferenceClickListener(p -> {
					if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
					}

					PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, result -> {

                            if(!result)
                                return;

							final Tab tab = TabManager.getINSTANCE().getTapp(422793);

							if (tab == null)
								return;


							final String url = tab.getUrl();
							final Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");

							getActivity().startActivity(tapp);
					});

				return true;
			});


			// Same behaviour as the previous row, using the same tab id 422793.
			optionSetupDevice = new CustomCheckBoxPreference(getActivity(), true, false);
			optionSetupDevice.setTitle(context.getString(R.string.STR_SETTINGS_beacons));
			optionSetupDevice.setSummary(context.getString(R.string.STR_SETTINGS_beacons_summary));
			optionSetupDevice.setOnPreferenceClickListener(p -> {
					if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
							BluetoothManager.getInstance().enableBluetooth(getActivity());
							return true;
					}

					PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, result -> {

                        if(!result)
                            return;

							final Tab tab = TabManager.getINSTANCE().getTapp(422793);

							if (tab == null)
								return;


							final String url = tab.getUrl();
							final Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");

							getActivity().startActivity(tapp);
					});

				return true;
			});

		}

		// The radio category is built only when a stream URL is configured.
		if (!TextUtils.isEmpty(settingsManager.getStreamURL())) {
			category = new CustomPreferenceCategory(getActivity());
			category.setTitle(context.getString(R.string.title_ipradio));
			root.addPreference(category);

			// These three rows have keys and no listeners, so the framework reads and writes their
			// stored values directly.
			CustomCheckBoxPreference optionAudioFilePlay = new CustomCheckBoxPreference(getActivity());
			optionAudioFilePlay.setTitle(context.getString(R.string.title_autostart));
			optionAudioFilePlay.setSummary(context.getString(R.string.play_on_start));
			optionAudioFilePlay.setKey("PREF_AUDIO_PLAY_ON_START");
			category.addPreference(optionAudioFilePlay);

			CustomCheckBoxPreference optionAudioFilePlayBackground = new CustomCheckBoxPreference(getActivity());
			optionAudioFilePlayBackground.setTitle(context.getString(R.string.title_play_on_background));
			optionAudioFilePlayBackground.setSummary(context.getString(R.string.play_on_background));
			optionAudioFilePlayBackground.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");
			category.addPreference(optionAudioFilePlayBackground);

			CustomCheckBoxPreference optionAudioFilePlayOnWifiOnly = new CustomCheckBoxPreference(getActivity());
			optionAudioFilePlayOnWifiOnly.setTitle(context.getString(R.string.title_only_on_wifi));
			optionAudioFilePlayOnWifiOnly.setSummary(context.getString(R.string.radiostream_only_on_wifi));
			optionAudioFilePlayOnWifiOnly.setKey("PREF_AUDIO_ONLY_ON_WIFI");
			category.addPreference(optionAudioFilePlayOnWifiOnly);
		}



		category = new CustomPreferenceCategory(getActivity(), false, true);
		category.setTitle(getResources().getString(R.string.settings_about) + " " + getResources().getString(R.string.location_name));
		root.addPreference(category);

		CustomCheckBoxPreference optionCopyright = new CustomCheckBoxPreference(getActivity(),true,false,false);
		optionCopyright.setTitle("Copyright");

		Time t = new Time();
		t.setToNow();
		t.normalize(true);
		optionCopyright.setSummary(context.getString(R.string.STR_PREF_COPYRIGHT_SUMMARY_SHORT, t.year));

		category.addPreference(optionCopyright);

		CustomCheckBoxPreference optionAppversion = new CustomCheckBoxPreference(getActivity(),true,false);
		optionAppversion.setTitle(context.getString(R.string.title_build_version));
		optionAppversion.setSummary(String.format(context.getString(R.string.version), StaticMethods.getVersionName(getActivity())));

		// Three taps, each within 3000 ms of the previous one, open the diagnostics dialog. For
		// example, taps at 0 s, 1 s and 2.5 s reach a count of 3 and show it. Taps at 0 s and 4 s
		// do not, because the reset scheduled at 3 s sets the count back to 0 before the second
		// tap.
		optionAppversion.setOnPreferenceClickListener(p -> {
				++m_iBuildVersionClickCount;
				if (m_iBuildVersionClickCount >= 3) {

						// Show some DebugInfo
						//Android ID
						String infoMessage = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(context);
						//Registration Id
						String pushToken = ChaynsFirebaseMessagingService.getTokenString(context);
						if (null != pushToken) {
								infoMessage += "<br>Push Registration ID: " + pushToken;
						}

						// Lines are joined with <br> tags for the dialog. The clipboard receives
						// the same text, tags included.
						infoMessage += "<br>DB Version: " + 52;
						infoMessage += "<br>SiteID: " + SlitteApp.getSiteID();
						infoMessage += "<br>TobitUserID: " + loginManager.getTobitUserID();
						infoMessage += "<br>PersonID: " + Preferences.getPreference(context, "PREF_ACCOUNT_PRIVATE_PERSONID", "");
						infoMessage += "<br>Systemversion: " + Build.VERSION.RELEASE;

						int nVersionCode = StaticMethods.getVersionCode(context);
						infoMessage += "<br>Build Version: " + nVersionCode;

						String installSource = null;
						try {
								PackageManager packageManager = getActivity().getPackageManager();
								// The installer lookup is wrapped in a try block. If it fails,
								// installSource stays null and the fallback text is shown.
								installSource = packageManager.getInstallerPackageName(context.getPackageName());
						} catch (Exception e) {
								e.printStackTrace();
						}

						infoMessage += "<br>Installer Source: " + (installSource == null ? "nicht gesetzt" : installSource);

						DialogManager.showOkDialog(getActivity(), infoMessage, null, true);

						// copy to clipboard:
						ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(null, infoMessage);
						clipboard.setPrimaryClip(clip);

						// Resets right after the dialog, so the next dialog needs three more quick
						// taps.
						m_iBuildVersionClickCount = 0;
				}

				// Any pending reset is cancelled, so only the reset scheduled by the latest tap
				// can fire.
				if (m_resetTask != null) {
						m_handler.removeCallbacks(m_resetTask);
						m_resetTask = null;
				}

				m_resetTask = new ResetClickCount();
				m_handler.postDelayed(m_resetTask, 3000);
			return true;
		});
		category.addPreference(optionAppversion);

		CustomCheckBoxPreference openSource = new CustomCheckBoxPreference(getActivity(), true, false);
		openSource.setTitle(context.getString(R.string.title_opensourcelicence));
		openSource.setSummary(context.getString(R.string.details_to_opensource_projects));
		openSource.setOnPreferenceClickListener(p -> {
									Intent i = new Intent(getActivity(), OpenSourceInfoActivity.class);
									startActivity(i);
			return true;
		});
		category.addPreference(openSource);

		Imprint imprintObj = settingsManager.getImprint();
		// The imprint row is shown only when an imprint exists and its tab id is positive.
		if (imprintObj != null && imprintObj.getImprintTappId() > 0) {
			CustomCheckBoxPreference optionImprint = new CustomCheckBoxPreference(getActivity(),true);
			optionImprint.setTitle(context.getString(R.string.STR_FOOTER_IMPRINT));
			optionImprint.setSummary("");
			optionImprint.setOnPreferenceClickListener(p -> {
					Tab tab = TabManager.getINSTANCE().getTapp(imprintObj.getImprintTappId());

					// If the imprint tab is not found, the tap is still reported as handled but
					// nothing opens.
					if (tab != null) {
						String url = tab.getUrl();
						String imprintParam = imprintObj.getImprintParam();
						// Removes at most one leading '?' and then one leading '&', and then joins
						// the parameter to the URL using '&' if the URL already has a query,
						// otherwise '?'. For example, "page" with "?a=1" becomes "page?a=1", and
						// "page?b=2" with "&a=1" becomes "page?b=2&a=1".
						if (!TextUtils.isEmpty(imprintParam)) {
								if (imprintParam.startsWith("?")) {
									imprintParam = imprintParam.substring(1);
								}
								if (imprintParam.startsWith("&")) {
									imprintParam = imprintParam.substring(1);
								}

								if (url.contains("?")) {
									url += "&" + imprintParam;
								} else {
									url += "?" + imprintParam;
								}
						}

							Intent tapp = new Intent(getActivity(), WebActivity.class);
						tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
						tapp.putExtra("INTENT_EXTRA_TITLE", "");
						getActivity().startActivity(tapp);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					}

					return true;
			});
			category.addPreference(optionImprint);
		}

			// Shown only when the privacy tab id is positive. The URL parameter is joined by the
			// same rules as the imprint parameter.
			if (imprintObj != null && imprintObj.getPrivacyTappId() > 0) {
				CustomCheckBoxPreference optionPrivacy = new CustomCheckBoxPreference(getActivity(),true);
				optionPrivacy.setTitle(context.getString(R.string.STR_FOOTER_PRIVACY));
				optionPrivacy.setOnPreferenceClickListener(p -> {
						Tab tab = TabManager.getINSTANCE().getTapp(imprintObj.getPrivacyTappId());

						if (tab != null) {
							String url = tab.getUrl();
							String privacyParam = imprintObj.getPrivacyParam();
							if (!TextUtils.isEmpty(privacyParam)) {
									if (privacyParam.startsWith("?")) {
										privacyParam = privacyParam.substring(1);
									}
									if (privacyParam.startsWith("&")) {
										privacyParam = privacyParam.substring(1);
									}

									if (url.contains("?")) {
										url += "&" + privacyParam;
									} else {
										url += "?" + privacyParam;
									}
							}

								Intent tapp = new Intent(getActivity(), WebActivity.class);
							tapp.putExtra("INTENT_EXTRA_URL_EXTERN", url);
							tapp.putExtra("INTENT_EXTRA_TITLE", "");
							getActivity().startActivity(tapp);
							getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}
						return true;
				});
				category.addPreference(optionPrivacy);
			}

			CustomCheckBoxPreference optionDeveloperOptions = new CustomCheckBoxPreference(getActivity(),true);
			optionDeveloperOptions.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);
			optionDeveloperOptions.setOnPreferenceClickListener(p -> {
					SlitteAdvancedPreferenceFragment fragment = new SlitteAdvancedPreferenceFragment();
					// Replaces the activity's content with the advanced settings fragment and adds
					// the change to the back stack, so Back returns to this screen.
					getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "findThisFragment").addToBackStack(null).commit();
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					return true;
			});
			category.addPreference(optionDeveloperOptions);

		return root;
	}

	/**
	 * Inner, non-static task, so it resets the counter of the fragment instance that scheduled it.
	 */
	private class ResetClickCount implements Runnable {

		@Override
		public void run() {
			Log.v(TAG, "ResetClickCount");
			// Runs on the main looper through m_handler, 3000 ms after the last tap on the version
			// row.
			m_iBuildVersionClickCount = 0;
		}
	}
}
