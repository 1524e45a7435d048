/*
 * Bridges calls from the web layer to the Android host: each UIFactory method either registers a
 * handler on the wrapped IChaynsWebView or looks up the webview's activity, checks its concrete
 * type and forwards to that activity's own method. The webview and its WebviewType are set at
 * construction and never change, and the type is passed to SlitteActivity's pull-to-refresh calls.
 * Several calls post their work to the activity's UI thread before touching views. The blinker
 * field holds the one screen overlay that startScreenBlinker may show at a time.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;

public class ChaynsUIFactory implements UIFactory {

	/**
	 * Which webview this factory serves; SlitteActivity receives it so that pull-to-refresh is set
	 * and queried per webview.
	 */
	private WebviewType webviewType;
	public enum WebviewType {
		MAIN_WEBVIEW(0),
		CHAYNSLOCATION_WEBVIEW(1);

		/**
		 * Fixed numeric code for each constant, 0 for MAIN_WEBVIEW and 1 for
		 * CHAYNSLOCATION_WEBVIEW, returned by getType.
		 */
		private int type;

		WebviewType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private IChaynsWebView webView;
	/**
	 * The overlay currently shown by startScreenBlinker, or null; it is only read and replaced
	 * inside UI-thread runnables, and its identity is what ends an old colour loop.
	 */
	private View blinker;

	public ChaynsUIFactory(IChaynsWebView webView, final WebviewType webviewType) {
		this.webView = webView;
		this.webviewType = webviewType;
	}

	/**
	 * Calls android back button press
	 */
	@Override
	public void onBackButtonPressed() {
		// Runs on the UI thread; a TobitLoginActivity gets its own onBackPressedCall instead of
		// the default back handling.
		webView.getActivity().runOnUiThread(() -> {
			if (!(webView.getActivity() instanceof TobitLoginActivity)) {
				webView.getActivity().onBackPressed();
			} else {
				((TobitLoginActivity) webView.getActivity()).onBackPressedCall();
			}
		});
	}

	/**
	 * Register the call to the method in webview that should be called when
	 * back button is pressed
	 *
	 * @param callback Call to Webview method
	 */
	@Override
	public void registerBackButtonClick(Callback<Void> callback) {
		// The value the webview delivers is discarded and the callback always receives null.
		webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON, value -> callback.callback(null));
	}

	/**
	 * Register the call to the method in webview that should be called when
	 * refresh is requested in App
	 *
	 * @param callback Call to Webview method
	 */
	@Override
	public void registerRefreshRequest(Callback<Void> callback) {
		// A null callback removes the registered refresh handler and stores nothing.
		if (callback == null) {
			webView.removeCallback(ChaynsWebViewCallback.REFRESH_REQUESTED);
			return;
		}
		webView.setCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, value -> callback.callback(null));
	}

	@Override
	public void forceRerenderWebview() {
		// Activities of any other type ignore the request.
		webView.getActivity().runOnUiThread(() -> {
			Activity activity = webView.getActivity();
			if (activity instanceof SlitteActivity) {
				((SlitteActivity) activity).forceRerenderWebview();
			} else if(activity instanceof BaseFragmentWebActivity) {
				((BaseFragmentWebActivity) activity).forceRerenderWebview();
			}
		});
	}

	/**
	 * Unregister the call to the method in webview
	 */
	@Override
	public void unregisterBackButtonClick() {
		webView.removeCallback(ChaynsWebViewCallback.BACK_BUTTON);
	}

	/**
	 * Activates PTR in Slittle
	 *
	 * @param enable Boolean
	 */
	@Override
	public void enablePTR(boolean enable) {
		System.out.println("Calling enablePTR: " + enable +", webviewType: "+webviewType);
		// Only SlitteActivity receives the webview type; BaseFragmentWebActivity keeps a single
		// setting, and any other activity ignores the call.
		if(webView.getActivity() instanceof SlitteActivity) {
			((SlitteActivity) webView.getActivity()).pullToRefresh(enable, webviewType);
		} else if(webView.getActivity() instanceof BaseFragmentWebActivity) {
			((BaseFragmentWebActivity) webView.getActivity()).pulltoRefresh(enable);
		}
	}

	/**
	 * Checks if PTR is enable in WebView
	 *
	 * @return Boolean
	 */
	@Override
	public boolean isPTREnabled() {
		// Mirrors the dispatch in enablePTR; any other activity reports false.
		if(webView.getActivity() instanceof SlitteActivity) {
			return ((SlitteActivity) webView.getActivity()).isPTREnabled(webviewType);
		} else if(webView.getActivity() instanceof BaseFragmentWebActivity) {
			return ((BaseFragmentWebActivity) webView.getActivity()).isPTREnabled();
		}
		return false;
	}

	/**
	 * Activates the Progress Wheel in WebView
	 *
	 * @param status   Boolean
	 */
	@Override
	public void showWaitCursor(boolean status, Long duration, String unicode) {
		// The first matching activity type wins, checked in this order; true shows the progress
		// bar, false hides it, and other activities do nothing.
		if (webView.getActivity() instanceof SlitteActivity) {
			if (status) {
				((SlitteActivity) webView.getActivity()).showProgressBar();
			} else {
				((SlitteActivity) webView.getActivity()).hideProgressBar();
			}
		} else if (webView.getActivity() instanceof BaseFragmentActivity) {
			if (status) {
				((BaseFragmentActivity) webView.getActivity()).showProgressBar();
			} else {
				((BaseFragmentActivity) webView.getActivity()).hideProgressBar();
			}
		} else if (webView.getActivity() instanceof BaseFragmentWebActivity) {
			if (status) {
				((BaseFragmentWebActivity) webView.getActivity()).showProgressBar();
			} else {
				((BaseFragmentWebActivity) webView.getActivity()).hideProgressBar();
			}
		}
	}

	/**
	 * Initializes a button in the modulefragment
	 *
	 * @param title Title
	 * @param cb    onClick-Callback
	 */
	@Override
	public void showCaptionButton(String title, Callback<Void> cb) {
		webView.initNewURLTabCaptionButton(title, cb);
	}

	/**
	 * Hides a button in the modulefragment
	 */
	@Override
	public void hideCaptionButton() {
		// Passing a null title and a null callback to the same init method is what hides the
		// button.
		webView.initNewURLTabCaptionButton(null, null);
	}

	/**
	 * Sets the screen orientation
	 *
	 * @param rotation Int
	 */
	@Override
	public void setScreenOrientation(int rotation) {
		// Takes an Android screen-orientation constant and applies it to this activity only.
		webView.getActivity().setRequestedOrientation(rotation);
	}

	/**
	 * Returns the current screen orientation
	 *
	 * @return Int
	 */
	@Override
	public int getScreenOrientation() {
		// Returns the orientation the activity requested, not the device's current physical
		// rotation.
		return webView.getActivity().getRequestedOrientation();
	}

	/**
	 * Returns the saved screen orientation
	 *
	 * @return Int
	 */
	@Override
	public int getSavedScreenOrientation() {
		// The saved value lives in SlitteApp, so every factory shares it rather than keeping one
		// per webview.
		return SlitteApp.getCurrentScreenOrientation();
	}

	/**
	 * Saves the screen orientation
	 *
	 * @param rotation Int
	 */
	@Override
	public void saveScreenOrientation(int rotation) {
		SlitteApp.setCurrentScreenOrientation(rotation);
	}

	@Override
	public void toggleTitleImage(boolean show) {
		// Only a SlitteActivity shows or hides the title image; the tab stores the inverse flag,
		// so when show is false it records the image as hidden.
		if(webView.getActivity() instanceof SlitteActivity) {
			((SlitteActivity) webView.getActivity()).toggleTitleImage(show);
			webView.getTab().setHideTitleImage(!show);
		}
	}

	@Override
	public void showFABButton(String buttonUnicode, int buttonIndex, String buttonPosition, String backgroundColor, String clickFunction, UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION fabPosition, int duration, Callback<Void> callback, String imageUrl) {
		// The Callback is wrapped in a no-argument lambda that passes null when the button fires.
		webView.showFabButton(buttonUnicode, buttonIndex, buttonPosition, backgroundColor, clickFunction, progress, fabPosition, duration, () -> callback.callback(null), imageUrl);
	}

	/*
	 * Hides the FAB button
	 */
	@Override
	public void hideFABButton() {
		webView.hideFabButton();
	}

	@Override
	public void setKeepScreenOn(boolean active) {
		// The Handler is bound to the calling thread's looper, and the flag reaches the webview
		// only after a 2000 ms delay.
		Handler handler = new Handler();
		handler.postDelayed(() -> webView.setKeepScreenOn(active), 2000);
	}

	/**
	 * Shows the system app's info
	 */
	@Override
	public void showAppInfo() {
		if (webView.getActivity() instanceof SlitteActivity) {
			// Opens the system settings page for this app's own package; this happens only from a
			// SlitteActivity.
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", webView.getActivity().getPackageName(), null);
			intent.setData(uri);
			webView.getActivity().startActivity(intent);
		}
	}

	/**
	 * requests geolocation with settings area on denied request
	 */
	@Override
	public void geoLocationRequest(boolean showSettings, Callback<Boolean> cb) {
		// Outside a SlitteActivity no prompt appears, and the callback immediately gets the
		// current location permission state.
		if (!(webView.getActivity() instanceof SlitteActivity)) {
			cb.callback(PermissionManager.PERMISSIONS.LOCATION.hasPermission());
			return;
		}

		PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, isGranted -> {
			if (isGranted) {
				cb.callback(true);
			} else if (!PermissionManager.isGeoNeverShowAgain()) {
				cb.callback(false);
			} else {
				// Denied with never-show-again set: only in this case can showSettings send the
				// user to the app's settings page before false is reported.
				if (showSettings)
					showAppInfo();
				cb.callback(false);
			}
		});
	}

	@Override
	public void enableOfflineSnackbar(boolean enable) {
		//not implemented yet
	}

	@Override
	public void showInteractionIndicator(int x, int y, boolean stoppable, String text, String animation, Callback<Void> onClick) {
		//not implemented yet
	}

	@Override
	public void hideInteractionIndicator() {
		//not implemented yet
	}

	/*
	 *Register webview method for adminswitch click
	 */
	@Override
	public void registerSetAdminSwitch(Callback<Integer> callback) {
		if (callback == null) {
			webView.removeCallback(ChaynsWebViewCallback.ADMIN_SWITCH);
			return;
		}
		// The cast gives the method reference the IValueCallback<Integer> type, so the admin
		// switch value reaches the callback unchanged.
		webView.setCallback(ChaynsWebViewCallback.ADMIN_SWITCH, (IValueCallback<Integer>) callback::callback);
	}

	@Override
	public void setDisplayBrightness(Integer percentage) {
		//not implemented yet
	}

	@Override
	public void removeOldPromotion(Callback<Void> callback) {
		//not implemented yet
	}

	@Override
	public void setCurrentPromotionSettings(String url, SetCurrentPromotionSettingsCall.PromotionAnimation animation, ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> items, Boolean isActive, Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback) {
		//not implemented yet
	}

	@Override
	public void playPromotion(String url, boolean isLandscape, boolean continous, boolean mute, Callback<PlayPromotionCall.PlayPromotionRetValue> callback) {
		//not implemented yet
	}

	/**
	 * Blinks the screen over the activity in the colours (RGB) one after another, each for half a second; each touch
	 * answers where it was. Disabled (or without colours), the blinker goes and answers so.
	 */
	@Override
	public void startScreenBlinker(boolean startBlinker, ArrayList<Integer> rgbMatrix, Callback<Object> callback) {
		Activity activity = webView.getActivity();
		activity.runOnUiThread(() -> {
			// Any previous overlay is removed first, so at most one blinker exists, and its colour
			// loop stops on its next tick.
			if (blinker != null) {
				((ViewGroup) blinker.getParent()).removeView(blinker);
				blinker = null;
			}
			// Stopping the blinker, or starting it with no colours, still answers exactly once,
			// with BlinkerTouchResult(false, null).
			if (!startBlinker || rgbMatrix == null || rgbMatrix.isEmpty()) {
				callback.callback(new BlinkerTouchResult(false, null));
				return;
			}
			final View view = new View(activity);
			// Only ACTION_DOWN reports a point, in the overlay's own pixel coordinates; returning
			// true for every event keeps touches from reaching the views underneath.
			view.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					callback.callback(new BlinkerTouchResult(true, new Point((int) event.getX(), (int) event.getY())));
				}
				return true;
			});
			// Self-rescheduling loop in which index counts ticks and wraps by modulo, so the
			// colours [0xFF0000, 0x00FF00] show red, green, red and so on, each for 500 ms.
			view.post(new Runnable() {
				private int index;

				@Override
				public void run() {
					// Once this view is no longer the current blinker, the runnable stops
					// rescheduling itself.
					if (blinker == view) {
						// OR-ing with 0xFF000000 forces full alpha, so a plain RGB value such as
						// 0x00FF00 becomes opaque green, 0xFF00FF00.
						view.setBackgroundColor(0xFF000000 | rgbMatrix.get(index++ % rgbMatrix.size()));
						view.postDelayed(this, 500);
					}
				}
			});
			// The field is set before the view is added; View.post holds the runnable until the
			// view is attached, so the first check already sees this view as the blinker.
			blinker = view;
			activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		});
	}

	@Override
	public void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback){
		//not implemented yet
	}

	@Override
	public void setSettingsRadio(int frequency, int bandwidth, int samplingRate, String rdsText, float icon, int signalStrength, int isBuffering){
		//not implemented yet
	}

	/**
	 * Requests a permission on request
	 */
	@Override
	public void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> cb) {
		if (!(webView.getActivity() instanceof SlitteActivity)) {
			// Outside a SlitteActivity the permission is mapped by index into
			// PermissionManager.PERMISSIONS, so both enums must list permissions in matching
			// order; no prompt is shown.
			cb.callback(PermissionManager.PERMISSIONS.values()[permission.getValue()].hasPermission());
			return;
		}

		PermissionManager.checkPermission(webView.getActivity(), permission, cb::callback);
	}

	/**
	 * Opens up an activity directly
	 */
	@Override
	public void startInternalActivity(int activityID) {
		if (webView.getActivity() instanceof SlitteActivity) {
			SlitteActivity.ACTIVITIES[] activities = SlitteActivity.ACTIVITIES.values();
			// IDs index the ACTIVITIES enum; with three constants, for example, 0 to 2 start an
			// activity and any other value is ignored.
			if (activityID < 0 || activityID >= activities.length) {
				return;
			}
			SlitteActivity.ACTIVITIES activity = activities[activityID]; // get Enum type by index
			// Started through SlitteActivity.getInstance(), not through the webview's activity
			// reference.
			SlitteActivity.getInstance().startInternalActivity(activity);
		}
	}


    @Override
    public void showTutorial(Long bouncingInterval, Boolean showAddView) {
		// Nothing happens when both arguments are null, outside the chayns app, or outside a
		// SlitteActivity; otherwise each non-null argument is applied on its own.
		if(bouncingInterval == null && showAddView == null) return;
		if  (!SlitteApp.isChaynsApp()) return;
		Activity activity = webView.getActivity();
		if (!(activity instanceof SlitteActivity)) return;
		SlitteActivity slitteActivity = (SlitteActivity) activity;
		if(showAddView != null) {
			slitteActivity.setShowNoSitesView(showAddView, true);
		}
		if (bouncingInterval != null) {
			slitteActivity.setQrScannerBounceInterval(bouncingInterval, true);

		}
    }

	@Override
	public void orientationListener(int duration, boolean stoppable, Callback<OrientationListenerCall.OrientationInfo> callback) {
		// In any other activity the callback is never invoked.
		if (webView.getActivity() instanceof SlitteActivity) {
			((SlitteActivity) webView.getActivity()).orientationListener(duration, stoppable, callback);
		}
	}

}
