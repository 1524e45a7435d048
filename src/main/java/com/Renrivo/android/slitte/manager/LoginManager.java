/*
 * Coordinates the app's sign-in and sign-out across the session returned by getTobitSession and
 * several identity SDKs (Facebook, Twitter, Google Sign-In, Microsoft MSAL, Login with Amazon),
 * plus activity-based flows for Instagram, PayPal and Apple. A single lazily created instance
 * registers on the event bus and receives session changes through the LoginInterface callbacks;
 * onLogin then queues data requests to SlitteDataService and posts app events. Provider logins
 * store the calling activity, a result callback and the requested provider in shared fields, and
 * most flows end by handing an AuthLoginResponse to login(AuthLoginResponse), which delivers it
 * once and clears the callback. Logout tears down Google, Microsoft, Amazon, Facebook and Twitter
 * state, cookies and cached data, each step guarded so one failure does not stop the rest.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.browser.customtabs.CustomTabsIntent;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager;
import com.Renrivo.android.sdk.login.tobit.interfaces.LoginInterface;
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback;
import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.slitte.ForceLoginActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.StartLoginActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.events.OnCheckedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.Apple.AppleActivity;
import com.Renrivo.android.slitte.manager.Instagram.InstaActivity;
import com.Renrivo.android.slitte.manager.Paypal.PaypalActivity;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.task.InvalidateChaynsTokenTask;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Implements LoginInterface so the session object can report status changes and id tokens back to
 * it; the private constructor plus getInstance keep one shared instance.
 */
public class LoginManager implements LoginInterface {

	private static String TAG = LoginManager.class.getName();

	/**
	 * Passed to openSession for username and password logins; on success it finishes
	 * wrappActivity, on failure it does nothing.
	 */
	private LoginCallback<Boolean> loginCallback;
	/**
	 * Location id, site id and app version, built once in the constructor and handed to
	 * SessionV2.getActiveSession on every getTobitSession call.
	 */
	private Bundle dataBundle;
	/**
	 * Last activity that started a login; overwritten by each provider login and used to launch
	 * provider screens, show the wait cursor and be finished after a successful password login. It
	 * is not cleared afterwards.
	 */
	private Activity wrappActivity;
	/**
	 * Receives the AuthLoginResponse of the current provider login; login(AuthLoginResponse) sets
	 * it back to null after one delivery.
	 */
	private Callback<Object> authLoginCallback;
	private static LoginManager INSTANCE;

	/**
	 * Set from outside through setLoginActivityStarted; while true, the four-argument login does
	 * not start TobitLoginActivity.
	 */
	private boolean loginActivityStarted;

	/**
	 * Deduplicated permission list from the last silentFacebookConnect call, containing only email
	 * when none were given.
	 */
	private ArrayList<String> fbPermissions;

	private TwitterSession twitterSession;
	private GoogleSignInClient mGoogleSignInClient;
	private PublicClientApplication azureClientApp;
	/**
	 * Latest MSAL result, kept after a successful Microsoft login.
	 */
	private AuthenticationResult authResult;
	/**
	 * Created anew by each Amazon login and dropped by finishTobitLoginActivity; the interactive
	 * authorize request and its listener are bound to it.
	 */
	private RequestContext amazonRequestContext;
	/**
	 * Provider of the login in progress; responses are tagged with it, and handelAuthProviderToken
	 * ignores callback URIs naming any other provider.
	 */
	private AuthProvidersLoginCall.AuthProvider provider;
	/**
	 * Created only when no Twitter session exists yet; returned by getTwitterAuthClient.
	 */
	private TwitterAuthClient mTwitterAuthClient;

	/**
	 * Builds a new MSAL client from the configured client id each time it runs, replacing any
	 * earlier one.
	 */
	private void initilizeAzureClient() {
		azureClientApp = new PublicClientApplication(SlitteApp.getAppContext(), SlitteApp.getAppContext().getResources().getString(R.string.azure_client_Id));
	}

	private void initilizeGoogleClient() {
		String clientID = SlitteApp.getAppContext().getResources().getString(R.string.client_id_google_web);
		// Requests an id token for the configured web client id plus the email address, so a
		// sign-in result carries both.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(clientID)
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(SlitteApp.getAppContext(), gso);
	}

	/**
	 * Runs once, from the first getInstance call. Registering on the event bus first lets
	 * onLogoutDoneEvent receive events; the stored login type then decides which SDK client is
	 * prepared eagerly, while the others are created lazily when a flow needs them.
	 */
	private LoginManager() {

		EventBus.getInstance().register(this);

		// The preference holds the ordinal of a LoginTypes constant, with 0 selecting the first
		// constant; a stored value outside the enum range would throw
		// ArrayIndexOutOfBoundsException here.
		LoginTypes loginType = LoginTypes.values()[Preferences.getPreference(SlitteApp.getAppContext(), "LOGIN_TYPE", 0)];
		if (loginType == LoginTypes.Google) {
			initilizeGoogleClient();
		} else if (loginType == LoginTypes.Azure) {
			if (azureClientApp == null) {
				initilizeAzureClient();
			}
		}

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Session cookies of the web views are removed when the manager is created, while
		// persistent cookies stay until logout removes all of them.
		cookieManager.removeSessionCookies(null);

		loginCallback = new LoginCallback<Boolean>() {
			@Override
			public void callback(boolean loginSuccessful) {
				if(loginSuccessful == false){
					return;
				}

				finishTobitLoginActivity();
			}
		};

		dataBundle = new Bundle();
		dataBundle.putInt("locationId", SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
		dataBundle.putString("siteId",SlitteApp.getSiteID());
		dataBundle.putString("appVersion", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

		// Twitter must be initialized before TwitterCore or TwitterAuthClient are used in
		// authTwitterLogin and logout; the consumer key and secret come from string resources.
		TwitterAuthConfig authConfig = new TwitterAuthConfig(SlitteApp.getAppContext().getResources().getString(R.string.com_twitter_sdk_android_CONSUMER_KEY),
				SlitteApp.getAppContext().getResources().getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET));
		TwitterConfig twitterConfig = new TwitterConfig.Builder(SlitteApp.getAppContext()).logger(new DefaultLogger(3))
				.twitterAuthConfig(authConfig).debug(true)
				.build();
		Twitter.initialize(twitterConfig);
	}

	/**
	 * Lazy creation: the first call runs the constructor with all its side effects (event bus
	 * registration, cookie clearing, Twitter setup), and later calls return the same object.
	 */
	public static LoginManager getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new LoginManager();
		}
		return INSTANCE;
	}

	// Facebook
	public void initFBAccessToken(){
		// Both Facebook hooks here do nothing until the Facebook SDK wrapper reports that it is
		// initialized.
		if (!FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()) {
			return;
		}
		NewFacebookManager.getINSTANCE().initAccessToken(SlitteApp.getAppContext(), R.string.facebook_app_id);
	}

	public void registerTracker() {
		if (!FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()){
			return;
		}
		// Each change reported by the Facebook tracker calls renewWebToken(), which renews only
		// once the cached token has expired.
		NewFacebookManager.getINSTANCE().startTracking(this::renewWebToken);
	}

	public void stopTracking() {
		NewFacebookManager.getINSTANCE().stopTracking();
	}

	public SessionV2 getTobitSession() {

		// Delegates to SessionV2.getActiveSession with this manager as listener and the shared
		// bundle, so every accessor below goes through the same call.
		SessionV2 activeSession = SessionV2.getActiveSession(SlitteApp.getAppContext(), this, dataBundle);
		return activeSession;
	}

	public void openTobitSession(Activity activityForResult, String userName, String password, String appId) {
		// A null activity keeps the previously stored wrappActivity, which is the one
		// loginCallback finishes on success.
		if (activityForResult != null) {
			wrappActivity = activityForResult;
		}

		// Password login with no login type, the location id from resources, and loginCallback to
		// receive the result.
		getTobitSession().openSession(null, userName, password, SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid),loginCallback);
	}

	public void openTobitSession(String token) {
		// Location, site and app version are set on the session before opening with a token,
		// matching the values placed in dataBundle.
		getTobitSession().setLocationID(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
		getTobitSession().setSiteID(SlitteApp.getSiteID());
		getTobitSession().setAppVersion(String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
		// Same as the two-argument overload below with LoginTypes.Tobit fixed.
		getTobitSession().openSession(LoginTypes.Tobit, token);
	}

	public void openTobitSession(LoginTypes loginType, String token) {
		getTobitSession().setLocationID(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid));
		getTobitSession().setSiteID(SlitteApp.getSiteID());
		getTobitSession().setAppVersion(String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
		getTobitSession().openSession(loginType, token);
	}

	public void renewWebToken(){
		renewWebToken(false);
	}

	/**
	 * getCacheConrol is compared with the current epoch time in milliseconds: with it at 1,000,000
	 * and now at 999,000 the cached token is kept; at 1,000,001, or with renewForce true, the
	 * session renews it.
	 */
	public void renewWebToken(boolean renewForce) {

		if(!renewForce && System.currentTimeMillis() <= getTobitSession().getCacheConrol()){
			//@ local token is still valid
			return;
		}

		getTobitSession().forceRenewToken();
	}

	/**
	 * Called by the session whenever it reports a status. Push registration is refreshed first in
	 * every case; FORCE_LOGOUT then runs a full logout, and every other status queues data loads
	 * whose set depends on whether the status changed. Example: NOT_LOGGED_IN to LOGGED_IN loads
	 * user and account data, posts OnTabsChangedEvent with a suffix request, then the general
	 * data, the QR code service, OnLoggedInEvent(true) and, when isChaynsApp() is true and
	 * Bluetooth is enabled, the person finder.
	 */
	@Override
	public void onLogin(SessionStatus newSessionStatus, SessionStatus oldSessionStatus, String token) {

		Log.v( TAG, "onLogin",(new LogData()).add("msg", StaticMethods.CutTokenSignature(token)));
		Context appContext = SlitteApp.getAppContext();
		// startService can throw, for example when the app may not start services while in the
		// background, so each call is wrapped and a failure only prints its stack trace.
		try {
			appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (newSessionStatus == SessionStatus.FORCE_LOGOUT) {

			//@forced to log out remove local data
			logout(false);

		}  else {

			// logged in: load user and account data
			if (newSessionStatus == SessionStatus.LOGGED_IN) {
				// Only when isChaynsApp() is true does the session get asked for an id token,
				// which then arrives in onIdToken.
				if (SlitteApp.isChaynsApp()) {
					getTobitSession().requestIdToken();
				}

				try {
					appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User));
				} catch (Exception e) {
					e.printStackTrace();
				}
				AccountManager.getInstance().loadAccountData();

				// The display name from the short token data is saved; onLogoutDoneEvent resets it
				// to null.
				Preferences.setPreference(appContext, "PREF_SAVED_USER_NAME", getName());

				EventBus.getInstance().post(new OnStartSlitteActivityEvent());
			}

			// A status change, except NOT_LOGGED_IN right after FORCE_LOGOUT, refreshes tabs and
			// suffixes; an unchanged status, or that forced-logout follow-up, requests settings,
			// tabs and ads instead. Example: LOGGED_IN reported again while already LOGGED_IN
			// takes the else branch.
			if ((newSessionStatus != oldSessionStatus) &&
					!(newSessionStatus == SessionStatus.NOT_LOGGED_IN && oldSessionStatus == SessionStatus.FORCE_LOGOUT) ) {
				//@ login state changed: reload tabs and suffixes
				EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
				try {
					appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings));
					appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
					appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.ADS));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			SlitteApp.setIsSplashscreenGetSlitteData(true);

			try {
				// Queued after either branch: the All request, a plain start of SlitteDataService,
				// and another Tabs request.
				appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All));

				//@ start the data service queue
				appContext.startService(new Intent(appContext, SlitteDataService.class));
				appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
			} catch (Exception e) {
				e.printStackTrace();
			}

			//@ get QR Code only when logged in
			if (newSessionStatus == SessionStatus.LOGGED_IN) {
				Intent qrUpdate = new Intent(appContext, QRCodeUpdateService.class);
				try {
					appContext.startService(qrUpdate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If "real" login changed
			if (newSessionStatus != oldSessionStatus) {
				EventBus.getInstance().post(new OnLoggedInEvent(newSessionStatus == SessionStatus.LOGGED_IN));
				// The Bluetooth person finder starts only on a changed status to LOGGED_IN with
				// isChaynsApp() true, the preference defaulting to enabled; logout stops it under
				// the same conditions.
				if (newSessionStatus == SessionStatus.LOGGED_IN && SlitteApp.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true)) {
					try {
						BlePersonFinderManager.get(SlitteApp.getAppContext()).startBle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (newSessionStatus == SessionStatus.LOGGED_IN) {
				EventBus.getInstance().post(new OnLoggedInEvent(true));
			}
		}
	}

	@Override
	public void onDeviceTokenLogin(SessionStatus status, SessionStatus oldStatus, String token) {

	}

	@Override
	public void onIdToken(String token) {

		getTobitSession().getIdToken();
		Log.v(TAG, "id_token_received");
	}

	/**
	 * Used by the Microsoft success path: stores the token, shows the wait cursor and, if a
	 * callback is waiting, reports the token as a Successful response for the stored provider.
	 * Unlike the overload below, it leaves authLoginCallback set.
	 */
	public void login(String accessToken) {
		// The token is stored before the callback check, so it is saved even when nothing is
		// waiting for it.
		Preferences.setPreference(wrappActivity, "ACCESS_TOKEN", accessToken);
		showWaitCursor();
		if (authLoginCallback == null) {
			return;
		}
		AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, accessToken);
		authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());
		authLoginCallback.callback(authLoginResponse);
	}

	/**
	 * Endpoint of most provider flows for success, error and cancel alike: the response token
	 * (null on failure) is stored, the wait cursor shown, and the response handed to the waiting
	 * callback at most once, since the field is cleared afterwards.
	 */
	public void login(AuthLoginResponse authLoginResponse) {
		Preferences.setPreference(wrappActivity, "ACCESS_TOKEN", authLoginResponse.getToken());
		showWaitCursor();
		if (authLoginCallback == null) {
			return;
		}
		authLoginCallback.callback(authLoginResponse);
		authLoginCallback = null;
	}

	/**
	 * opens the login
	 *
	 * @param activity Activity to start the login Intent
	 * @param forceFacebook force facebook login
	 */
	public void login(Activity activity, boolean forceFacebook, LoginTypes loginType) {
		login(activity, forceFacebook, loginType, null);
	}


	/**
	 * Opens the general login UI. When isChaynsApp() is false, the configured login dialog URL,
	 * with placeholders filled in by SlitteURLHelper, is shown in a Chrome custom tab; otherwise
	 * TobitLoginActivity is started with extras choosing the Tobit or Facebook login.
	 */
	public void login(Activity activity, boolean forceFacebook, LoginTypes loginType, ArrayList<String> permissions) {
		if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

		if (!SlitteApp.isChaynsApp()) {
			String url = SlitteURLHelper.replaceURLParams(SettingsManager.getINSTANCE().getLoginDialogUrl());

			CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
			intentBuilder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
			intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.ic_arrow_back));
			intentBuilder.setShowTitle(true);
			intentBuilder.addDefaultShareMenuItem();
			intentBuilder.enableUrlBarHiding();

			CustomTabsIntent customTabsIntent = intentBuilder.build();
			// With the package set, the intent resolves only to Chrome rather than the default
			// browser.
			customTabsIntent.intent.setPackage("com.android.chrome");
			customTabsIntent.launchUrl(activity, Uri.parse(url));
		} else {
			Intent intent = new Intent(activity, TobitLoginActivity.class);
			intent.putExtra(TobitLoginActivity.INTENT_EXTRA_SHOW_DIALOG, true);

			// LoginTypes.Tobit takes precedence over forceFacebook; the Facebook extra is set by
			// either a Facebook type or forceFacebook, and permissions are attached only in that
			// case. Example: loginType None with forceFacebook true gives the Facebook extra.
			if (loginType == LoginTypes.Tobit) {
				intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_TOBIT", "Tobit");
			} else if (loginType == LoginTypes.Facebook || forceFacebook) {
				intent.putExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK", "Facebook");
				if (permissions != null) {
					intent.putExtra("INTENT_EXTRA_PERMISSIONS", permissions);
				}
			}

			if (!loginActivityStarted) {
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Does nothing when already logged in; LoginTypes.None leaves forceFacebook as the only way to
	 * request the Facebook screen.
	 */
	public void login(Activity activity, boolean forceFacebook) {
		if (isLoggedIn()) {
			return;
		}
		login(activity, forceFacebook, LoginTypes.None);
	}

	/**
	 * Stores the activity, callback and permissions, passes the permissions to whichever of the
	 * three known activity types is calling, and starts the Facebook permission request.
	 */
	public void silentFacebookConnect(final Activity activity, CallbackManager callbackManager, ArrayList<String> permissions, Callback<Object> authProvidersCallback){
		wrappActivity = activity;
		authLoginCallback = authProvidersCallback;
		fbPermissions = permissions;
		// Null or empty permissions become a new list holding only email; a non-empty list is the
		// caller's own list and is rewritten in place below.
		if(fbPermissions == null || fbPermissions.size()<1){
			fbPermissions = new ArrayList<>();
			fbPermissions.add("email");
		}
		// Duplicates are removed through a HashSet, which does not keep order: [email,
		// user_friends, email] becomes two entries in hash order.
		Set<String> permissionSet = new HashSet<>(fbPermissions);
		fbPermissions.clear();
		fbPermissions.addAll(permissionSet);

		if (wrappActivity instanceof TobitLoginActivity) {
			((TobitLoginActivity) wrappActivity).setFBPermissions(fbPermissions);
		} else if (wrappActivity instanceof SlitteActivity) {
			((SlitteActivity) wrappActivity).setFBPermissions(fbPermissions);
		} else if (wrappActivity instanceof WebActivity) {
			((WebActivity) wrappActivity).setFBPermissions(fbPermissions);
		}

		// Provider and callback are stored before the deactivation check, so they are set even
		// when no request follows.
		provider = AuthProvidersLoginCall.AuthProvider.Facebook;
		if(SlitteApp.getAppModeSettings().isDeactivateLogin()){
			return;
		}
		requestPermissions(activity, callbackManager, fbPermissions);
	}

	/**
	 * request a authProvider permission from a user
	 *
	 * @param callback authProvider result
	 */
	public void authProviderLogin(Activity sourceActivity, AuthProvidersLoginCall.AuthProvider authProvider, Callback<Object> callback){
		// The activity, callback and provider are stored first because the provider flows and
		// handelAuthProviderToken read them from these fields.
		wrappActivity = sourceActivity;
		authLoginCallback = callback;
		provider = authProvider;
		// When isChaynsApp() is true, native SDK or dedicated activity flows are used; providers
		// without a case, such as Facebook, do nothing here.
		if (SlitteApp.isChaynsApp()) {
			switch (authProvider) {
				case Azure:
					authAzureLogin();
					break;
				case Amazon:
					authAmazonLogin();
					break;
				case Google:
					authGoogleLogin();
					break;
				case Paypal:
					authPaypalLogin();
					break;
				case Twitter:
					authTwitterLogin();
					break;
				case Instagram:
					authInstagramLogin();
					break;
				case Apple:
					authAppleLogin();
					break;
				default:
					break;
			}
		} else {
			// Otherwise the web login opens in a Chrome custom tab with the provider named in
			// enforceLogin; handelAuthProviderToken completes the flow only for a URI naming the
			// same provider.
			String url = "https://login.vendor.example/chaynsnet-runtime/v2/index.html?tappid=439482&color=##color##&colormode=##colormode##" +
					"&font=##fontid##&inAppLogin=1&SiteID=##siteid##&locationId=##locationid##&resetCache" +
					"&enforceLogin=";
			// A provider whose getValue() is 2 is sent as Microsoft; any other is sent by its enum
			// name, for example Google.
			url += authProvider.getValue() == 2 ? "Microsoft" : authProvider.toString();
			url = SlitteURLHelper.replaceURLParams(url);

			CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
			intentBuilder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
			intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), R.drawable.ic_arrow_back));
			intentBuilder.setShowTitle(true);
			intentBuilder.addDefaultShareMenuItem();
			intentBuilder.enableUrlBarHiding();

			CustomTabsIntent customTabsIntent = intentBuilder.build();
			customTabsIntent.intent.setPackage("com.android.chrome");
			customTabsIntent.launchUrl(wrappActivity, Uri.parse(url));
		}

	}

	/**
	 * Reads accessToken, provider and redirectUri from the callback URI. The provider name must
	 * match an AuthProvider constant exactly, since Enum.valueOf throws IllegalArgumentException
	 * otherwise and NullPointerException when the parameter is missing.
	 */
	public void handelAuthProviderToken(Uri callbackUri) {
		String accessToken = callbackUri.getQueryParameter("accessToken");
		String authProvider = callbackUri.getQueryParameter("provider");
		String redirectUrl = callbackUri.getQueryParameter("redirectUri");
		AuthProvidersLoginCall.AuthProvider provider = AuthProvidersLoginCall.AuthProvider.valueOf(authProvider);
		if (provider == this.provider) {
			AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, accessToken);
			authLoginResponse.setRedirectURI(redirectUrl);
			login(authLoginResponse);
		}
	}

	public TwitterAuthClient getTwitterAuthClient() {
		return mTwitterAuthClient;
	}

	/**
	 * An existing Twitter session is reused without any UI; otherwise the SDK authorize flow runs
	 * on wrappActivity. In both cases the token goes into the response token and the token secret
	 * into its authorization code field.
	 */
	private void authTwitterLogin() {
		TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (twitterSession != null) {
			TwitterAuthToken authToken = twitterSession.getAuthToken();
			String token = authToken.token;
			String secret = authToken.secret;

			AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, token);
			authLoginResponse.setAuthorizationCode(secret);
			authLoginResponse.setRedirectURI("https://login.vendor.example/login/redirect/v1.0/");
			authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());

			login(authLoginResponse);
		} else {
			// Kept in a field so getTwitterAuthClient can return the same instance that started
			// the authorization.
			mTwitterAuthClient = new TwitterAuthClient();
			mTwitterAuthClient.authorize(wrappActivity, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> twitterSessionResult) {
					Log.v(TAG, "twitter_login succeed");
					LoginManager.this.twitterSession = twitterSessionResult.data;
					String token = twitterSessionResult.data.getAuthToken().token;
					String secret = twitterSessionResult.data.getAuthToken().secret;

					AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, token);
					authLoginResponse.setAuthorizationCode(secret);
					authLoginResponse.setRedirectURI("https://login.vendor.example/login/redirect/v1.0/");
					authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());

					login(authLoginResponse);
				}

				@Override
				public void failure(TwitterException e) {
					Log.w(TAG, e, "twitter_login failed");
					AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
					// Cancellation is recognized only by this exact text in the exception message;
					// any other message counts as Error.
					if (e.getMessage().contains("Authorization failed, request was canceled."))
						authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
					else authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue());
					authLoginResponse.setError(e.getMessage());
					login(authLoginResponse);
				}
			});
		}
	}

	/**
	 * Creates the client if the constructor did not, signs out so a previously chosen account is
	 * not reused, and starts the chooser; the result arrives in wrappActivity's onActivityResult
	 * under GOOGLE_RESULTCODE.
	 */
	private void authGoogleLogin() {
		if (mGoogleSignInClient == null)
			initilizeGoogleClient();
		mGoogleSignInClient.signOut();

		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		wrappActivity.startActivityForResult(signInIntent, TobitLoginActivity.GOOGLE_RESULTCODE);

	}

	/**
	 * Instagram, PayPal and Apple share one pattern: without a stored activity nothing happens,
	 * otherwise a dedicated activity is started with the provider's authorize URL in an intent
	 * extra.
	 */
	private void authInstagramLogin() {
		if (wrappActivity == null) {
			return;
		}
		Intent intent = new Intent(wrappActivity, InstaActivity.class);
		String instaUrl = "https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://login.vendor.example/redirect/v3/index.html&response_type=code";
		intent.putExtra("INSTA_URL_EXTERN", instaUrl);
		wrappActivity.startActivity(intent);
	}

	private void authPaypalLogin() {
		if (wrappActivity == null) {
			return;
		}

		Intent intent = new Intent(wrappActivity, PaypalActivity.class);
		String url = "https://www.paypal.com/connect?scope=openId%20profile%20email%20address%20https://uri.paypal.com/services/paypalattributes&flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&redirect_uri=https://login.vendor.example/redirect/v3/index.html&response_type=code";
		intent.putExtra("PAYPAL_URL_EXTERN", url);
		wrappActivity.startActivity(intent);
	}

	private void authAppleLogin() {
		if (wrappActivity == null) {
			return;
		}

		String url = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_CLIENT_ID&redirect_uri=https://auth.vendor.example/v2/redirect/apple&response_type=code%20id_token&scope=email%20name&state=";
		// The state value is URI-encoded before being appended, and response_mode=form_post
		// follows it.
		String state = Uri.encode("{r:\"https://login.vendor.example/redirect/v3/index.html\"}");
		url += state + "&response_mode=form_post";
		Intent intent = new Intent(wrappActivity, AppleActivity.class);
		intent.putExtra("APPLE_URL_EXTERN", url);
		wrappActivity.startActivity(intent);
	}

	/**
	 * Tries AuthorizationManager.getToken for the profile and postal code scopes first; a returned
	 * token completes at once, while a null token starts the interactive authorize request bound
	 * to amazonRequestContext, whose registered listener then reports success, error or cancel.
	 */
	private void authAmazonLogin() {
		// A fresh request context per call, also reachable through getAmazonRequestContext.
		amazonRequestContext = RequestContext.create(wrappActivity);

		AuthorizeListener mAuthorizeListener = new AuthorizeListener() {

			/* Authorization was completed successfully. */
			@Override
			public void onSuccess(AuthorizeResult authorizeResult) {

				Log.v(TAG, "amazon_login succeed");

				AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, authorizeResult.getAccessToken());
				authLoginResponse.setAuthorizationCode(authorizeResult.getAuthorizationCode());
				authLoginResponse.setRedirectURI(authorizeResult.getRedirectURI());
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());
				login(authLoginResponse);
			}

			/* There was an error during the attempt to authorize the
             * application. */
			@Override
			public void onError(AuthError ae) {
				Log.w(TAG, "amazon_login failed");

				AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue());
				authLoginResponse.setError(ae.getMessage());

				login(authLoginResponse);
				// login shows the wait cursor, so the error and cancel paths hide it right
				// afterwards.
				hideWaitCursor();
			}

			/* Authorization was cancelled before it could be completed. */
			@Override
			public void onCancel(AuthCancellation cause) {
				Log.v(TAG, "amazon_login canceled");

				AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
				login(authLoginResponse);
				hideWaitCursor();
			}
		};

		amazonRequestContext.registerListener(mAuthorizeListener);

		Scope[] scopes = new Scope[]{ProfileScope.profile(), ProfileScope.postalCode()};

		AuthorizationManager.getToken(SlitteApp.getAppContext(), scopes, new Listener<AuthorizeResult, AuthError>() {

			@Override
			public void onSuccess(AuthorizeResult authorizeResult) {
				Log.v(TAG, "amazon_login succeed");

				// A null token falls through to the interactive request, which asks only for the
				// profile scope.
				if (authorizeResult.getAccessToken() != null) {

					AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, authorizeResult.getAccessToken());
					authLoginResponse.setAuthorizationCode(authorizeResult.getAuthorizationCode());
					authLoginResponse.setRedirectURI(authorizeResult.getRedirectURI());
					authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());
					login(authLoginResponse);
				} else
					AuthorizationManager.authorize(new AuthorizeRequest.Builder(amazonRequestContext).addScope(ProfileScope.profile()).build());
			}

			@Override
			public void onError(AuthError authError) {
				Log.w(TAG, authError, "amazon_login failed");

				AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue());
				authLoginResponse.setError(authError.getMessage());
				login(authLoginResponse);
				hideWaitCursor();
			}
		});

	}

	public RequestContext getAmazonRequestContext() {
		return amazonRequestContext;
	}

	public PublicClientApplication getAzureClientApp() {
		return azureClientApp;
	}

	public void setAmazonRequestContext(RequestContext amazonRequestContext) {
		this.amazonRequestContext = amazonRequestContext;
	}

	/**
	 * Recreates the MSAL client on every call, then starts an interactive token request for the
	 * Microsoft Graph User.Read scope on wrappActivity.
	 */
	private void authAzureLogin() {
		final String[] SCOPES = {"https://graph.microsoft.com/User.Read"};
		initilizeAzureClient();
		azureClientApp.acquireToken(wrappActivity, SCOPES, getAuthInteractiveCallback());
	}

	/**
	 * Success goes through login(String), which reports a Successful response for the stored
	 * provider; error and cancel build Azure responses explicitly and hide the wait cursor that
	 * login shows.
	 */
	private AuthenticationCallback getAuthInteractiveCallback() {
		return new AuthenticationCallback() {

			@Override
			public void onSuccess(AuthenticationResult authenticationResult) {
				Log.v(TAG, "microsoft_login succeed");
				authResult = authenticationResult;

				String token = authResult.getAccessToken();
				login(token);
			}

			@Override
			public void onError(MsalException exception) {
				// A service exception is logged as a likely configuration problem; other MSAL
				// exceptions get a generic message.
				if (exception instanceof MsalServiceException) {
					Log.w(TAG, exception, "microsoft_login failed possible config error");
				} else {
					Log.w(TAG, exception, "microsoft_login failed");
				}

				AuthLoginResponse authLoginResponse = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Azure, null);
				authLoginResponse.setError(exception.getMessage());
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue());
				LoginManager.getInstance().login(authLoginResponse);
				hideWaitCursor();
			}

			@Override
			public void onCancel() {
				Log.v(TAG, "microsoft_login canceled");
				AuthLoginResponse authLoginResponse = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Azure, null);
				authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
				LoginManager.getInstance().login(authLoginResponse);
				hideWaitCursor();
			}
		};
	}

	/**
	 * Runs from loginCallback after a successful password login; the activity reference itself
	 * stays set.
	 */
	private void finishTobitLoginActivity() {
		if (wrappActivity == null) {
			return;
		}

		wrappActivity.finish();
		amazonRequestContext = null;
	}

	/**
	 * The wait cursor exists only on TobitLoginActivity; other activities are skipped, and any
	 * exception is logged rather than thrown.
	 */
	private void showWaitCursor() {
		try {
			if (wrappActivity == null) {
				return;
			}
			if (!(wrappActivity instanceof TobitLoginActivity)) {
				return;
			}

			 ((TobitLoginActivity) wrappActivity).showWaitCursor();
		} catch (Exception e) {
			Log.e(TAG, e, "show_waitcursor failed");
		}
	}

	/**
	 * Mirror of showWaitCursor with the same activity check and error handling.
	 */
	private void hideWaitCursor() {
		try {
			if (wrappActivity == null) {
				return;
			}
			if (!(wrappActivity instanceof TobitLoginActivity)) {
				return;
			}

			((TobitLoginActivity) wrappActivity).hideWaitCursor();
		} catch (Exception e) {
			Log.e(TAG, e, "hide_waitcursor failed");
		}
	}

	/** triggers logout from Tobit/Facebook and Slitte */
	public void logout(boolean onlyFacebook){
		// Signs out of Google, Microsoft, Amazon, Facebook and Twitter, logs the session out,
		// clears push data, the user image, Bluetooth and cookies, and invalidates the old tokens.
		// Each step has its own try block so a failure still lets the others run; with
		// onlyFacebook true the session logout and push refresh are skipped.
		Log.v(TAG, "logout", new LogData().add("onlyFB", onlyFacebook));

		String tempShort = null;
		String tempLong = null;

		// Both tokens are read before getTobitSession().logout() runs further down, so
		// InvalidateChaynsTokenTask receives the values of the session being closed.
		tempShort =getTobitSession().getShortToken();
		tempLong = getTobitSession().getLongToken();

		Log.i(TAG, "perform logout", new LogData().add("short_data", StaticMethods.CutTokenSignature(tempShort)).add("long_data", StaticMethods.CutTokenSignature(tempLong)));

		//@*** GOOGLE ***
		try {
			// A missing Google client is created only to sign it out; setting it to null
			// afterwards makes the next Google login build a new one.
			if (mGoogleSignInClient == null)
				initilizeGoogleClient();
			mGoogleSignInClient.signOut();
			mGoogleSignInClient = null;
		} catch (Exception e) {
			Log.e(TAG, e, "google_logout failed");
		}

		// microsoft logout
		try {
			if (azureClientApp == null) {
				initilizeAzureClient();
			}
			// Every cached Microsoft account is removed; an empty list skips the loop.
			List<IAccount> accountList = azureClientApp.getAccounts();

			for (int i = 0; i < accountList.size(); i++) {
				azureClientApp.removeAccount(accountList.get(i));
			}

		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, e, "User at this position does not exist");
		} catch (Exception e) {
			Log.e(TAG, e, "microsoft_logout failed");
		}

		//*** AMAZON ***
		try {

			// Amazon sign-out needs an activity context, so it is skipped when no login activity
			// has been stored.
			if (wrappActivity != null) {
				AuthorizationManager.signOut(wrappActivity, new Listener<Void, AuthError>() {
					/* clearAuthorizationState succeeded. */
					@Override
					public void onSuccess(Void response) {
						Log.v(TAG, "amazon_logout succeed");
					}

					/* Failed to perform clearAuthorizationState. */
					@Override
					public void onError(AuthError ae) {
						Log.e(TAG, ae, "amazon_logout failed");
					}
				});
			}

		} catch (Exception e) {
			Log.e(TAG, e, "amazon_logout failed");
		}

		//@*** FACEBOOK ***
		try {

			// When logout is deactivated for the app mode, the session logout, Facebook logout and
			// push data clearing are skipped, while the sign-outs above and the cleanup below
			// still run.
			if (!SlitteApp.getAppModeSettings().isDeactivateLogout()) {

				if (!onlyFacebook) {
					getTobitSession().logout();

					try {
						SlitteApp.getAppContext().startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Without an initialized Facebook SDK, OnLogoutDoneEvent is posted here directly
				// so onLogoutDoneEvent still runs its cleanup.
				if (FacebookSDKManager.get(SlitteApp.getAppContext()).isInitialized()) {
					NewFacebookManager.getINSTANCE().logout();
				} else {
					EventBus.getInstance().post(new OnLogoutDoneEvent());
				}

				MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas();
			}
		} catch(Exception e) {
			Log.e(TAG, e, "facebook_logout failed");
		}

		//@ reset twitter session
		try {
			TwitterCore.getInstance().getSessionManager().clearActiveSession();
		} catch (Exception e) {
			Log.e(TAG, e, "Twitter logout failed");
		}

		//@*** Delete user image ***
		try {
			// A false result from deleteFile is logged but does not stop the logout.
			if (!FileManager.deleteFile(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
				Log.e(TAG, "delete_user_image failed");
			}
		} catch (Exception e) {
			Log.e(TAG, e, "delete_user_image failed");
		}

		//@ stop bluetooth person finder
		try {
			boolean bluetooth = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true);
			// Stops Bluetooth under the same isChaynsApp() and preference conditions onLogin uses
			// to start it.
			if (SlitteApp.isChaynsApp() && bluetooth) BlePersonFinderManager.get(SlitteApp.getAppContext()).stopBle();
		} catch (Exception e) {
			Log.e(TAG, e, "stop_ble_personfinder failed");
		}

		try {
			final CookieManager cManager = CookieManager.getInstance();
			// Cookie removal is asynchronous; the flush inside the callback persists the store
			// only after removal has finished.
			cManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean success) {
					cManager.flush();
					if(!success){
						Log.e(TAG, "delete_cookies failed");
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e, "delete_cookies failed");
		}

		try {
			InvalidateChaynsTokenTask task = new InvalidateChaynsTokenTask();
			// The long token is passed first, then the short one, both captured before the session
			// logout.
			task.execute(tempLong, tempShort);
		} catch (Exception e) {
			Log.e(TAG, e, "invalidate_chayns_token failed");
		}

		// The login screen is reopened only when force login is configured, and only if a live
		// SlitteActivity exists to start it from.
		if(!SettingsManager.getINSTANCE().isForceLogin()) {
			return;
		}

		Activity currActivity = SlitteActivity.getInstance();

		if (!SlitteApp.isChaynsApp()) {
			if (currActivity != null) {
				Intent intent = new Intent(currActivity, ForceLoginActivity.class);
				currActivity.startActivity(intent);
			}
		} else {
			// With isChaynsApp() true, StartLoginActivity starts as a new task, reordered to the
			// front if it already exists, and the current activity is finished; otherwise
			// ForceLoginActivity is placed on top of it.
			Intent startLoginActivityIntent = new Intent(SlitteApp.getAppContext(), StartLoginActivity.class);
			startLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (currActivity != null) {
				currActivity.startActivity(startLoginActivityIntent);
				currActivity.finish();
			}
		}
	}

	/**
	 * Logs Facebook out first, then asks for the given permissions. Refusal posts
	 * OnRequestPermissionsChangedEvent(false) and a Canceled response; a grant with an access
	 * token reports it straight to the callback; a grant without one runs a Facebook login and
	 * reports its token, or Canceled when none results.
	 */
	public void requestPermissions(final Activity activity, final CallbackManager callbackManager, ArrayList<String> permissions) {
		if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;

		NewFacebookManager.getINSTANCE().logout();
		NewFacebookManager.getINSTANCE().requestPermissions(activity, callbackManager, permissions, new IValueCallback<Boolean>() {
			@Override
			public void callback(Boolean response) {
				if(!response){
					EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(false));
					AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
					authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
					login(authLoginResponse);
				} else {
					// These direct callback calls leave authLoginCallback set, unlike
					// login(AuthLoginResponse).
					if(NewFacebookManager.getINSTANCE().getAccessToken() != null) {
						showWaitCursor();
						if (authLoginCallback != null) {
							authLoginCallback.callback(new AuthLoginResponse(provider, NewFacebookManager.getINSTANCE().getAccessToken()));
						}
						EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(true));
					} else {
						NewFacebookManager.getINSTANCE().login(activity, callbackManager, new IValueCallback<Boolean>() {
							@Override
							public void callback(Boolean response) {

								if (NewFacebookManager.getINSTANCE().getAccessToken() == null) {
									AuthLoginResponse authLoginResponse = new AuthLoginResponse(provider, null);
									authLoginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
									login(authLoginResponse);
									return;
								}
								showWaitCursor();
								if (authLoginCallback != null) {
									authLoginCallback.callback(new AuthLoginResponse(provider, NewFacebookManager.getINSTANCE().getAccessToken()));
								}

							}
						});
						// Posted right after the Facebook login is started, before its callback
						// has reported a token.
						EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(true));
					}
				}

			}
		});
	}

	/**
	 * Skipped when login is deactivated; OnCheckedInEvent is posted when the check-in at the
	 * configured Facebook id completes.
	 */
	public void checkIn(Activity wrappActivity, CallbackManager callbackManager) {
		if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;
		NewFacebookManager.getINSTANCE().checkIn(wrappActivity, callbackManager, SettingsManager.getINSTANCE().getFacebookID(),
				() -> EventBus.getInstance().post(new OnCheckedInEvent()));
	}

	/**
	 * Skipped when login is deactivated; otherwise the friend list is delivered to
	 * fbFriendsCallback as a JSONArray.
	 */
	void loadFBFriends(Activity activity, CallbackManager callbackManager, IValueCallback<JSONArray> fbFriendsCallback, boolean resetInformation){
		if (SlitteApp.getAppModeSettings().isDeactivateLogin()) return;
		NewFacebookManager.getINSTANCE().requestFriends(activity, callbackManager, resetInformation, fbFriendsCallback);
	}

	/**
	 * These profile getters return null, or 0 for getTobitUserID, when the session has no login
	 * type or no short token data.
	 */
	public String getFirstName(){
		if (getTobitSession().getLoginType() == null) {
			return null;
		}
		if (getTobitSession().getShortTokenData() == null){
			return null;
		}
		return getTobitSession().getShortTokenData().getFirstName();
	}

	/**
	 * Only a Facebook login type yields a picture, taken from the Facebook SDK.
	 */
	public String getFacebookProfilePicture(){
		if (getTobitSession().getLoginType() == null){
			return null;
		}
		if (!getTobitSession().getLoginType().equals(LoginTypes.Facebook)){
			return null;
		}
		return NewFacebookManager.getINSTANCE().getProfilePicture();
	}

	public String getLastName(){
		if (getTobitSession().getLoginType() == null) {
			return null;
		}
		if (getTobitSession().getShortTokenData() == null){
			return null;
		}
		return getTobitSession().getShortTokenData().getLastName();
	}

	/**
	 * Checks isLoggedIn instead of the login type, so it returns null for any status other than
	 * LOGGED_IN.
	 */
	public String getName(){
		if (!isLoggedIn()){
			return null;
		}
		if (getTobitSession().getShortTokenData() == null){
			return null;
		}
		return getTobitSession().getShortTokenData().getName();
	}

	/**
	 * Returns the short token whenever a login type is set, without checking its age;
	 * renewWebToken handles renewal.
	 */
	public String getWebToken(){
		if (getTobitSession().getLoginType() == null) {
			return null;
		}

		return getTobitSession().getShortToken();
	}

	/**
	 * Returns the Facebook SDK token only while the session's login type is Facebook.
	 */
	public String getFBAccessToken(){
		if (getTobitSession().getLoginType() != LoginTypes.Facebook){
			return null;
		}
		return NewFacebookManager.getINSTANCE().getAccessToken();
	}

	/**
	 * The Facebook SDK id is preferred; if it is null while the session still reports Facebook,
	 * the id stored in the short token data is used.
	 */
	public String getFBID(){
		if (getTobitSession().getLoginType() != LoginTypes.Facebook){
			return null;
		}
		// check if fb is still valid
		String tempi = NewFacebookManager.getINSTANCE().getID();
		if (tempi != null){
			return tempi;
		}

		// fb interface not valid, but tobit is still logged in
		if (getTobitSession().getShortTokenData() == null){
			return null;
		}

		return getTobitSession().getShortTokenData().getFacebookUserID();
	}

	public int getTobitUserID(){
		if (getTobitSession().getLoginType() == null) {
			return 0;
		}
		if (getTobitSession().getShortTokenData() == null){
			return 0;
		}
		return getTobitSession().getShortTokenData().getTobitUserID();
	}

	public String getPersonID(){
		if (getTobitSession().getLoginType() == null) {
			return null;
		}
		if (getTobitSession().getShortTokenData()== null){
			return null;
		}
		return getTobitSession().getShortTokenData().getPersonID();
	}

	/**
	 * Based only on the session status being LOGGED_IN.
	 */
	public boolean isLoggedIn(){
		if(getTobitSession().getSessionStatus() == SessionStatus.LOGGED_IN){
			return true;
		} else {
			return false;
		}
	}

	public boolean isFBLoggedIn(){
		if(getTobitSession().getLoginType() == LoginTypes.Facebook){
			return true;
		} else {
			return false;
		}
	}

	public void clearTobitSession() {
		getTobitSession().clearSession();
	}

	/**
	 * Otto delivers OnLogoutDoneEvent here because the constructor registered this instance.
	 * Cached accounts, the site view, the badge and the saved user name are cleared, and events
	 * tell listeners to reset account data, logged-out state, tabs and the
	 * OnChaynsIDAreaUpdateEvent area, in that order.
	 */
	@Subscribe
	public void onLogoutDoneEvent(OnLogoutDoneEvent event){

		//@ delete all cached accounts
		AccountManager.getInstance().clearAccounts();

		//@ close chayns site view if needed
		if (SlitteActivity.getInstance() != null) SlitteActivity.getInstance().closeChaynsSiteView();

		BadgeUtils.clearBadge(SlitteApp.getAppContext());

		//@ reset OnAccountDataLoaded
		EventBus.getInstance().post(new OnAccountDataLoaded());

		//@ throw logged out event
		EventBus.getInstance().post( new OnLoggedOutEvent());

		//@ update tabs
		EventBus.getInstance().post(new OnTabsChangedEvent(false, false));

		//@ update chaynsID area
		EventBus.getInstance().post(new OnChaynsIDAreaUpdateEvent());

		//@ delete saved user name
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SAVED_USER_NAME", null);

		// The QR code service is started again, as onLogin does after a login.
		Intent qrUpdate = new Intent(SlitteApp.getAppContext(), QRCodeUpdateService.class);
		try {
			SlitteApp.getAppContext().startService(qrUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While true, login(Activity, boolean, LoginTypes, ArrayList) does not start
	 * TobitLoginActivity.
	 */
	public void setLoginActivityStarted(boolean loginActivityStarted) {
		this.loginActivityStarted = loginActivityStarted;
	}

	public boolean getLoginActivityStarted() {
		return loginActivityStarted;
	}
}
