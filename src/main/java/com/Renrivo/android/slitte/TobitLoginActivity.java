/*
 * Hosts the login page as a transparent web fragment that starts hidden and ignores touches until
 * a login or password-reset dialog is shown, and hands third-party sign-in results to
 * LoginManager. onCreate builds the page URL from settings plus either a stored reset parameter or
 * a hidden flag, marks the login activity as started in LoginManager and registers on the event
 * bus; onDestroy undoes both. The flags loginDialogShown and resetDialogShown steer back handling:
 * with a dialog open, back hides it and blocks touches again, otherwise a second press within 500
 * ms ends the process. Provider results arrive through onActivityResult or bus events, and each
 * becomes an AuthLoginResponse passed to LoginManager.login.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.sdk.login.events.OnLoginDoneEvent;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;

/**
 * This will show the TobitLoginPage.
 */
public class TobitLoginActivity  extends BaseFragmentWebActivity {

    /**
     * Request code that onActivityResult matches before forwarding the result to LoginManager's
     * Azure client app.
     */
    public static final int AZURE_RESULTCODE = 1001;

    public static final String INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK";
    public static final String INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT";
    /**
     * When this extra is true in the launching intent, the login dialog opens one second after
     * onCreate.
     */
    public static final String INTENT_EXTRA_SHOW_DIALOG = "INTENT_EXTRA_SHOW_DIALOG";
    public static final String TAG = TobitLoginActivity.class.getName();
    public static final String INTENT_EXTRA_PERMISSIONS = "INTENT_EXTRA_PERMISSIONS";
    /**
     * Request code onActivityResult matches to parse a Google sign-in result; it is a mutable
     * static, so a change is seen by every instance.
     */
    public static int GOOGLE_RESULTCODE = 9002;

    /**
     * Layout params of the lastView element, captured in onCreate; their height is set to 0 there
     * and again when back closes a dialog.
     */
    private RelativeLayout.LayoutParams lastViewLayoutParams;

    /**
     * Kept so that onResume can reapply the list once the web view exists, even if
     * setFBPermissions ran before it did.
     */
    private ArrayList<String> m_Permissions;
    /**
     * True from a successful showLoginActivity until back hides the dialog.
     */
    private boolean loginDialogShown;
    /**
     * True when the page opened with a stored reset parameter; cleared once back strips the reset
     * query parameters.
     */
    private boolean resetDialogShown;
    /**
     * Claimed in onCreate only when the activity goes on to show the page, and released in
     * onDestroy only by that same instance.
     */
    private static TobitLoginActivity Instance;

    /**
     * Armed by a back press with no dialog open and disarmed 500 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Returns null before a surviving onCreate and after its onDestroy.
     */
    public static TobitLoginActivity getInstance() {
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second login activity finishes at once, before claiming Instance, so the running one
        // keeps its state.
        if (LoginManager.getInstance().getLoginActivityStarted()) {
            finish();
            return;
        }
        Instance = this;

        // Cleared again in onDestroy; while set, further launches stop at the check above.
        LoginManager.getInstance().setLoginActivityStarted(true);

        if (getSupportActionBar() != null && SettingsManager.getINSTANCE().isForceLogin()) {
            getSupportActionBar().hide();
        }
        if(SettingsManager.getINSTANCE().getLoginDialogUrl() == null){
            finish();
            return;
        }

        setContentView(R.layout.base_activity);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        Bundle args = new Bundle();
        Tab tab = new Tab();

        String url = SettingsManager.getINSTANCE().getLoginDialogUrl();
        // A stored reset parameter is appended once and then cleared, so the reset dialog opens
        // only on the first creation after it was stored; otherwise "&initialHidden" is appended,
        // which expects the settings URL to carry a query string already.
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null) != null) {
            url += Preferences.getPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null);
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_RESET_PASSWORD_PARAM", null);
            resetDialogShown = true;
        } else {
            url += "&initialHidden";
        }
        tab.setUrl(url);
        tab.setLoadOnFirstShow(true);
        tab.setHideBackgroundIcon(true);
        args.putParcelable("TAB_ARGS_PARCEL", tab);
        args.putBoolean("TAB_WITOUT_PROGRESS_BAR", true);
        args.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true);

        // The arguments make the fragment load its URL on first show, without a progress bar or
        // background icon.
        m_urlFragment = (NewURLFragment) NewURLFragment.instantiate(SlitteApp.getAppContext(), NewURLFragment.class.getName(), args);
        getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commit();
        m_waitCursor = (ProgressBar) findViewById(R.id.pbSlitteActivity);
        // Tinted with the wait-cursor colour from ColorManager, then hidden until showWaitCursor
        // is called.
        m_waitCursor.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);
        hideWaitCursor();
        LinearLayout topView = findViewById(R.id.llFragmentContainer);
        RelativeLayout placeHolder = topView.findViewById(R.id.rlTappPlaceholderContainer);

        lastViewLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.lastView).getLayoutParams();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();

        Resources resources = getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        hasNavBar(resources);
        EventBus.getInstance().register(this);
        // Without a reset dialog the window ignores touches so the hidden page cannot be tapped;
        // showLoginActivity clears the flag and back sets it again.
        if (!resetDialogShown) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        lastViewLayoutParams.height = 0;

        // Both conditions must hold; an absent extra defaults to false.
        if (getIntent().hasExtra(INTENT_EXTRA_SHOW_DIALOG) && getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_DIALOG, false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginActivity();
                }
            }, 1000);
        }
    }

    /**
     * Looks up the platform's config_showNavigationBar boolean; when the resource does not exist
     * its id is 0 and the result is false.
     */
    public boolean hasNavBar (Resources resources)
    {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The web view exists only after the fragment has built its view, so permissions stored
        // earlier are applied here, and both backgrounds are made transparent so whatever lies
        // behind the page shows through.
        if (m_urlFragment != null && m_urlFragment.getWebView() != null) {
            m_urlFragment.getWebView().getChaynsCalls().setFBPermissions(m_Permissions);

            m_urlFragment.getView().setBackgroundColor(Color.TRANSPARENT);
            m_urlFragment.getWebView().setBackgroundColor(Color.TRANSPARENT);
        }

        // Passes the resume on to the request context LoginManager holds, if one was set.
        if (LoginManager.getInstance().getAmazonRequestContext() != null) {
            LoginManager.getInstance().getAmazonRequestContext().onResume();
        }

        // Restarts the background video of StartLoginActivity when that activity is alive.
        if (StartLoginActivity.getInstance() != null) {
            StartLoginActivity.getInstance().startBackgroundVideo();
        }
    }

    /**
     * Stores the list and applies it at once if the web view already exists; otherwise onResume
     * applies it later.
     */
    public void setFBPermissions(ArrayList<String> permissions) {
        this.m_Permissions = permissions;

        if (m_urlFragment != null && m_urlFragment.getWebView() != null) {
            m_urlFragment.getWebView().getChaynsCalls().setFBPermissions(m_Permissions);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Order matters: an open web dialog takes the press through OnBackPressedEvent, then an
        // open login or reset dialog is hidden, and only otherwise does the exit logic run.
        if (WebDialog.getInstance().isWebDialogIsShown()) {
            EventBus.getInstance().post(new OnBackPressedEvent());
        } else if (loginDialogShown || resetDialogShown) {
            // Blocking touches and telling the page to hide its login view both run on the UI
            // thread.
            runOnUiThread(() -> {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                m_urlFragment.getWebView().loadUrl("javascript:window.setLoginVisible(false)");
            });


            lastViewLayoutParams.height = 0;
            loginDialogShown = false;

            // For a reset dialog, reloads the current URL without its code, restore and email
            // parameters and with "&initialHidden", so the reset form is not shown again.
            if (m_urlFragment.getWebView() != null && m_urlFragment.getWebView().getUrl() != null && resetDialogShown) {
                Uri uri = Uri.parse(m_urlFragment.getWebView().getUrl());

                Uri newUri = m_urlFragment.getWebView().removeQueryParameter(uri, new String[]{"code", "restore", "email"});
                resetDialogShown = false;
                m_urlFragment.getWebView().loadUrl(newUri.toString() + "&initialHidden");
            }

        } else {
            // A second press within the 500 ms window sets a canceled result, finishes every
            // activity of the task and ends the process with System.exit(0).
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                setResult(RESULT_CANCELED);
                finishAffinity();
                System.exit(0);
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 500);
        }

    }

    /**
     * Hides an open dialog through the same path as a hardware back press; with no dialog open it
     * does nothing, so it never shows the exit toast.
     */
    public void onBackPressedCall() {
        if (loginDialogShown || resetDialogShown) {
            onBackPressed();
        }
    }

    /**
     * Reverses the hidden state from onCreate: the view becomes visible, touches are accepted and
     * the page is told to show its login view. If any step throws, the exception is printed and
     * loginDialogShown stays false.
     */
    public void showLoginActivity() {

        try {
            m_urlFragment.getView().setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            m_urlFragment.getWebView().loadUrl("javascript:window.setLoginVisible(true)");
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            m_urlFragment.getView().setBackgroundColor(Color.TRANSPARENT);
            m_urlFragment.getWebView().setBackgroundColor(Color.TRANSPARENT);
            loginDialogShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // An instance that finished early in onCreate never registered or claimed Instance, so it
        // skips cleanup that would otherwise reset the running activity's state.
        if (Instance != this) {
            super.onDestroy();
            return;
        }
        try {
            // A failed unregister is printed rather than thrown, so the remaining cleanup still
            // runs.
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Instance = null;

        if (m_urlFragment != null && m_urlFragment.getWebView() != null) {
            m_urlFragment.getWebView().destroy();
        }
        // Releasing the flag lets a later launch pass the check in onCreate.
        LoginManager.getInstance().setLoginActivityStarted(false);
        LoginManager.getInstance().setAmazonRequestContext(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each provider is checked on its own; the Twitter request code comes from a fresh
        // TwitterAuthClient and the result goes to the client LoginManager holds.
        if (requestCode == GOOGLE_RESULTCODE) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        if (requestCode == AZURE_RESULTCODE && LoginManager.getInstance().getAzureClientApp() != null) {
            LoginManager.getInstance().getAzureClientApp().handleInteractiveRequestRedirect(requestCode, resultCode, data);
        }

        TwitterAuthClient twClient = new TwitterAuthClient();
        int twRequestCode = twClient.getRequestCode();

        if (twRequestCode == requestCode && LoginManager.getInstance().getTwitterAuthClient() != null) {
            LoginManager.getInstance().getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On success with an ID token it logs in with a Successful Google response; a null token sends
     * nothing. On ApiException the code treats status 12501 as Canceled and any other status as
     * Error, reports that, logs out, hides the wait cursor and recreates the activity.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String accessToken = account.getIdToken();

            if(accessToken!=null){
                AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, accessToken);
                response.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());
                LoginManager.getInstance().login(response);
            }

        } catch (ApiException e) {
            AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null);
            response.setError(e.getMessage());

            if(e.getStatusCode() == 12501){
                response.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue());
            } else {
                response.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue());
            }
            LoginManager.getInstance().login(response);
            LoginManager.getInstance().logout(false);
            hideWaitCursor();
            recreate();
            Log.v(TAG, "handleSignInResult:check Google Client ID", new LogData().add("ex", e));
        }
    }

    public void closeActivity() {

        finish();
    }

    @Subscribe
    public void onInstaLoginDone(OnInstaLoggedInEvent loggedInEvent) {

        // The access code from the event plus a fixed redirect URI form the response; the event's
        // canceled flag chooses Canceled or Successful.
        AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Instagram, null);
        response.setAuthorizationCode(loggedInEvent.getAccessCode());
        response.setRedirectURI("https://login.vendor.example/redirect/v3/index.html");
        response.setLoginState(loggedInEvent.getCanceled() ? AuthProvidersLoginCall.LoginStates.Canceled.getValue() : AuthProvidersLoginCall.LoginStates.Successful.getValue());
        LoginManager.getInstance().login(response);
    }

    @Subscribe
    public void onPaypalLoginDone(OnPaypalLoggedInEvent loggedInEvent) {

        // Same shape as the Instagram handler, with the PayPal provider.
        AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Paypal, null);
        response.setAuthorizationCode(loggedInEvent.getAccessCode());
        response.setLoginState(loggedInEvent.getCanceled() ? AuthProvidersLoginCall.LoginStates.Canceled.getValue() : AuthProvidersLoginCall.LoginStates.Successful.getValue());
        response.setRedirectURI("https://login.vendor.example/redirect/v3/index.html");
        LoginManager.getInstance().login(response);
    }

    @Subscribe
    public void onAppleLoginDone(OnAppleLoggedInEvent loggedInEvent) {

        // Same shape again, with the Apple provider and its own redirect URI.
        AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null);
        response.setAuthorizationCode(loggedInEvent.getAccessCode());
        response.setRedirectURI("https://auth.vendor.example/v2/redirect/apple");
        response.setLoginState(loggedInEvent.getCanceled() ? AuthProvidersLoginCall.LoginStates.Canceled.getValue() : AuthProvidersLoginCall.LoginStates.Successful.getValue());

        LoginManager.getInstance().login(response);
    }

    public void showWaitCursor() {
        if (m_waitCursor != null) {
            // Posting to the view runs the fade-in on its UI thread whatever thread calls this.
            m_waitCursor.post(new Runnable() {

                @Override
                public void run() {
                    Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in);
                    m_waitCursor.setVisibility(View.VISIBLE);
                    m_waitCursor.setAnimation(anim);
                }
            });
        }
    }

    public void hideWaitCursor() {
        if (m_waitCursor != null) {
            m_waitCursor.post(new Runnable() {

                @Override
                public void run() {
                    // Fades out only when visible, but always ends GONE, so repeated calls leave
                    // the same state.
                    if (m_waitCursor.getVisibility() == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_out);
                        m_waitCursor.setAnimation(anim);
                    }
                    m_waitCursor.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Subscribes to OnLoginDoneEvent but does nothing with it.
     */
    @Subscribe
    public void onLoginDone(OnLoginDoneEvent event) {
    }
}
