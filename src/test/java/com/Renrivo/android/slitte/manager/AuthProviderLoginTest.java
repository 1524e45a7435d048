/*
 * Exercises page call 160 for each sign-in provider under Robolectric. A test opens a login screen
 * or the main screen and invokes the call through the web view's JavaScript interface, passing a
 * provider number and the callback name cb. It then lets the app run that provider's flow and
 * reads back the javascript: URL that the page is loaded with as its answer. Providers that start
 * an activity for a result are answered through the shadow activity, and web-based providers by
 * steering their login web view to the redirect URL. openLoginScreen or the test itself fills
 * m_host, m_login and m_page before calls(), login() or redirect() use them.
 */
package com.Renrivo.android.slitte.manager;

import static com.Renrivo.android.slitte.LoginFlows.awaitLoad;
import static com.Renrivo.android.slitte.LoginFlows.idle;
import static com.Renrivo.android.slitte.LoginFlows.lastLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import stubs.server.BackendServer;

/**
 * The login page's call AUTH_PROVIDER_LOGIN (160): each provider's sign-in, as far as its SDK or stand-in runs here,
 * answers the page with the provider's AuthLoginResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthProviderLoginTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * m_page is the web view whose JavaScript interface takes the calls and whose loads carry the
     * answers.
     */
    private AppHost m_host;
    private TobitLoginActivity m_login;
    private WebView m_page;

    @After
    public void tearDown() throws Exception {
        // Sets chaynsApp back to null after every test, whether or not the test set it.
        LoginFlows.chaynsApp(null);
    }

    /** The chayns app's login screen as StartLoginActivity opens it. */
    private void openLoginScreen() throws Exception {
        // Both flags are set before the host and the login activity exist.
        LoginFlows.chaynsApp(true);
        LoginFlows.storedSettings(false);
        m_host = new AppHost();
        m_login = (TobitLoginActivity) m_host.start(new Intent(RuntimeEnvironment.getApplication(), TobitLoginActivity.class)
                .putExtra(TobitLoginActivity.INTENT_EXTRA_SHOW_DIALOG, true));
        m_page = AppHost.webView(m_login.getWindow().getDecorView());
    }

    /** The page's call; returns what the page was answered. */
    private GeneralCallsInterface calls() {
        // The page-call interface registered on the web view under GeneralCallsInterface.NAME,
        // read through Robolectric's WebView shadow; calling it stands in for the page's
        // JavaScript.
        return (GeneralCallsInterface) shadowOf(m_page).getJavascriptInterface(GeneralCallsInterface.NAME);
    }

    private String login(String provider) throws InterruptedException {
        m_page.loadUrl("javascript:void(0)"); // answers are told apart from the last one
        // chaynsCall returns true when it accepts the call; the JSON names the provider by number
        // and cb as the callback to answer.
        assertTrue(calls().chaynsCall(160, "{\"provider\":" + provider + ",\"callback\":\"cb\"}"));
        // Waits for a load that begins with the callback's guard and returns that URL as the
        // answer.
        return awaitLoad(m_page, "javascript: if (cb");
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category is added because implicit intents passed to startActivity carry it,
        // so only an activity declaring it is found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static String answer(String retVal) {
        // The exact URL the app loads to answer; answer("{\"provider\":3,\"loginState\":1}") is
        // the expected string for provider 3 with loginState 1.
        return "javascript: if (typeof cb === 'function') { cb({\"retVal\":" + retVal + "}); }";
    }

    @Test
    public void amazonAndTwitterSignIns() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            openLoginScreen();
            // no Amazon account can be signed in to here; no Twitter app answers
            assertEquals(answer("{\"provider\":3,\"loginState\":1}"), login("3"));
            assertEquals(answer("{\"provider\":5,\"error\":\"Authorization failed, request was canceled.\",\"loginState\":1}"), login("5"));

            // with the Twitter app, its token and secret
            ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.SingleSignOnActivity");
            // Registers an activity for the single sign-on action, so the app finds the provider's
            // app and starts it for a result instead of answering with the failure above.
            shadowOf(m_login.getPackageManager()).addActivityIfNotPresent(twitter);
            shadowOf(m_login.getPackageManager()).addIntentFilterForActivity(twitter, filter("com.twitter.android.action.SINGLE_SIGN_ON"));
            calls().chaynsCall(160, "{\"provider\":5,\"callback\":\"cb\"}");
            idle(0);
            ShadowActivity.IntentForResult signIn = shadowOf(m_login).getNextStartedActivityForResult();
            // The result extras tk and ts carry the token and the secret, which the answer reports
            // as token and authorizationCode.
            shadowOf(m_login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("tk", "tw-token").putExtra("ts", "tw-secret"));
            idle(0);
            String signedIn = answer("{\"token\":\"tw-token\",\"provider\":5,\"authorizationCode\":\"tw-secret\","
                    + "\"redirectURI\":\"https://login.vendor.example/login/redirect/v1.0/\",\"loginState\":0}");
            assertEquals(signedIn, lastLoad(m_page));
            // login() gets this answer with no activity result supplied this time.
            assertEquals(signedIn, login("5")); // the session is kept
        }
    }

    @Test
    public void facebookSignInAndItsPermissions() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            openLoginScreen();
            // the user leaves Facebook's login screen: cancelled
            calls().chaynsCall(160, "{\"provider\":0,\"callback\":\"cb\"}");
            idle(0);
            // A cancelled result from the SDK's activity gives loginState 1 and no token.
            shadowOf(m_login).receiveResult(shadowOf(m_login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
            idle(0);
            assertEquals(answer("{\"provider\":0,\"loginState\":1}"), lastLoad(m_page));

            // The scope array asks for extra permissions, which the test later finds in the SDK's
            // login request.
            assertTrue(calls().chaynsCall(160, "{\"provider\":0,\"scope\":[\"email\",\"user_friends\"],\"callback\":\"cb\"}"));
            idle(0);

            // the Facebook SDK's login screen, answered as Facebook does for the user who granted the permissions
            ShadowActivity.IntentForResult facebook = shadowOf(m_login).getNextStartedActivityForResult();
            // The SDK passes its LoginClient.Request in a bundle extra; reading it back lets the
            // test build a token that matches the request.
            LoginClient.Request request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            // The token carries the request's permissions and expires 3600000 ms, one hour, after
            // now.
            AccessToken token = new AccessToken("fb-access-anna", FacebookSdk.getApplicationId(), "100004711", request.getPermissions(),
                    null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null);
            // The result is wrapped under the key from which the SDK's login fragment reads its
            // activity result.
            shadowOf(m_login).receiveResult(facebook.intent, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
            idle(0);

            // This answer holds only token and provider, with no loginState field.
            assertEquals(answer("{\"token\":\"fb-access-anna\",\"provider\":0}"), lastLoad(m_page));
            assertTrue(request.getPermissions().containsAll(java.util.Arrays.asList("email", "user_friends")));
        }
    }

    @Test
    public void googleAndMicrosoftSignIns() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            openLoginScreen();
            // MSAL needs Microsoft's cloud, which is not reached from here
            assertEquals(answer("{\"provider\":2,\"error\":\"Unable to perform cloud discovery\",\"loginState\":2}"), login("2"));

            // Google's sign-in screen (Play services), left by the user
            calls().chaynsCall(160, "{\"provider\":1,\"callback\":\"cb\"}");
            idle(0);
            ShadowActivity.IntentForResult google = shadowOf(m_login).getNextStartedActivityForResult();
            // Google's sign-in runs for a result under the request code GOOGLE_RESULTCODE.
            assertEquals(TobitLoginActivity.GOOGLE_RESULTCODE, google.requestCode);
            // The status code 12501 comes back as the error "12501: ", the code followed by an
            // empty message.
            shadowOf(m_login).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
            idle(0);
            assertEquals(answer("{\"provider\":1,\"error\":\"12501: \",\"loginState\":1}"), lastLoad(m_page));
        }
    }

    @Test
    public void instagramPaypalAndAppleCatchTheirRedirectCode() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            openLoginScreen();
            // Providers 4, 6 and 7 answer with the code taken from the redirect's query and with
            // the redirect URI without that query.
            String redirect = "https://login.vendor.example/redirect/v3/index.html";
            redirect("4", "https://api.instagram.com/oauth/authorize/", redirect + "?code=insta-code");
            assertEquals(answer("{\"provider\":4,\"authorizationCode\":\"insta-code\",\"redirectURI\":\"" + redirect + "\",\"loginState\":0}"), lastLoad(m_page));
            redirect("6", "https://www.paypal.com/connect", redirect + "?code=pp-code");
            assertEquals(answer("{\"provider\":6,\"authorizationCode\":\"pp-code\",\"redirectURI\":\"" + redirect + "\",\"loginState\":0}"), lastLoad(m_page));
            String apple = "https://auth.vendor.example/v2/redirect/apple";
            redirect("7", "https://appleid.apple.com/auth/authorize", apple + "?code=apple-code");
            assertEquals(answer("{\"provider\":7,\"authorizationCode\":\"apple-code\",\"redirectURI\":\"" + apple + "\",\"loginState\":0}"), lastLoad(m_page));

            // the back key leaves the PayPal page: cancelled
            redirect("6", "https://www.paypal.com/connect", null).onBackPressed();
            idle(0);
            assertEquals(answer("{\"provider\":6,\"redirectURI\":\"" + redirect + "\",\"loginState\":1}"), lastLoad(m_page));
        }
    }

    /** In the chayns app a tapp's page on the main screen starts the providers' logins: their results answer it. */
    @Test
    public void providerLoginsFromTheMainScreenAnswerTheTappsPage() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.chaynsApp(true);
            m_host = new AppHost();
            Activity main = LoginFlows.startMainScreen(m_host);
            m_page = AppHost.webView(main.getWindow().getDecorView());
            calls().chaynsCall(160, "{\"provider\":1,\"callback\":\"cb\"}");
            idle(0);
            // On the main screen the result is delivered to the main activity, since no login
            // screen is open.
            ShadowActivity.IntentForResult google = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(TobitLoginActivity.GOOGLE_RESULTCODE, google.requestCode);
            m_host.leave(m_host.settle()); // the user leaves Play services' sign-in screen
            shadowOf(main).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
            idle(0);
            assertEquals(answer("{\"provider\":1,\"error\":\"12501: \",\"loginState\":1}"), lastLoad(m_page));

            String redirect = "https://login.vendor.example/redirect/v3/index.html";
            redirect("4", "https://api.instagram.com/oauth/authorize/", redirect + "?code=insta-code");
            assertEquals(answer("{\"provider\":4,\"authorizationCode\":\"insta-code\",\"redirectURI\":\"" + redirect + "\",\"loginState\":0}"), lastLoad(m_page));
            redirect("6", "https://www.paypal.com/connect", null).onBackPressed();
            idle(0);
            assertEquals(answer("{\"provider\":6,\"redirectURI\":\"" + redirect + "\",\"loginState\":1}"), lastLoad(m_page));
            String apple = "https://auth.vendor.example/v2/redirect/apple";
            redirect("7", "https://appleid.apple.com/auth/authorize", apple + "?code=apple-code");
            assertEquals(answer("{\"provider\":7,\"authorizationCode\":\"apple-code\",\"redirectURI\":\"" + apple + "\",\"loginState\":0}"), lastLoad(m_page));
        }
    }

    /** Calls the login of the provider; its page loads and is redirected (unless null); returns the page's activity. */
    private Activity redirect(String provider, String page, String redirect) throws Exception {
        // Clears the last load first, so that lastLoad afterwards can only be this provider's
        // answer.
        m_page.loadUrl("javascript:void(0)");
        calls().chaynsCall(160, "{\"provider\":" + provider + ",\"callback\":\"cb\"}");
        // The provider's login opens its own activity holding a web view, now on top.
        Activity activity = m_host.settle();
        WebView web = activity.findViewById(com.Renrivo.android.slitte.R.id.instaWebview);
        assertTrue(ShadowPageWebView.page(web).startsWith(page));
        if (redirect != null) {
            // The login page must name the redirect URI without its query, which is the part of
            // redirect before '?'.
            assertTrue(ShadowPageWebView.page(web).contains("redirect_uri=" + redirect.substring(0, redirect.indexOf('?'))));
            // Passing the redirect to shouldOverrideUrlLoading stands in for the web view
            // following it; true means the client handled the URL itself.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
            idle(0);
            // Catching the redirect ends the provider's activity.
            assertTrue(activity.isFinishing());
        }
        return activity;
    }

    @Test
    public void outsideTheChaynsAppTheLoginPageOpensInTheBrowser() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = LoginFlows.startMainScreen(host);
            WebView tapp = AppHost.webView(main.getWindow().getDecorView());
            ((GeneralCallsInterface) shadowOf(tapp).getJavascriptInterface(GeneralCallsInterface.NAME))
                    .chaynsCall(160, "{\"provider\":2,\"callback\":\"cb\"}");
            idle(0);

            // Without chaynsApp(true) the login goes to an external browser tab instead of a
            // screen inside the app.
            Intent tab = shadowOf(main).getNextStartedActivity();
            assertEquals("com.android.chrome", tab.getPackage());
            // The URL carries the tapp, the color, the site, the location and enforceLogin for the
            // provider asked, Microsoft for provider 2.
            assertEquals("https://login.vendor.example/chaynsnet-runtime/v2/index.html?tappid=439482&color=005EB8&colormode="
                    + "&font=1&inAppLogin=1&SiteID=77890-12345&locationId=60021&resetCache&enforceLogin=Microsoft", tab.getDataString());
        }
    }
}
