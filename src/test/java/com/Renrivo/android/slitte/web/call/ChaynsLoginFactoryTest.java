/*
 * Tests the login calls a tapp page sends, each through TappPage. A test starts the page, sends a
 * General call with a JSON argument, and then checks the intents the app started elsewhere
 * (page.host.others) and the answers gathered per callback name. LoginFlows plays the browser's
 * part by handing the app a sign-in or a login link, so each check of an answer follows the step
 * that should cause it. Each test runs under the AppReset rule and closes its page through
 * try-with-resources.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The login calls from the page of the started app's tapp. The login screens are the browser's (a Custom Tab); they
 * hand the app back its login as a link (chayns-…://login?token=, authprovider?accessToken=…), or a page hands over
 * the token it signed in with (TOBIT_WEBTOKEN_LOGIN).
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsLoginFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void tobitLoginAndAccessTokenChangeCallsAnswerTheSignInAndEachNewToken() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.TOBIT_LOGIN, "{'callback':'login'}"));
            // The newest intent started outside the app is taken as the login screen that the call
            // opened.
            Intent loginScreen = page.host.others.get(page.host.others.size() - 1);
            assertEquals("com.android.chrome", loginScreen.getPackage());
            // No answer yet: the login call answers only after the browser hands back a login.
            assertEquals(List.of(), page.answers("login"));

            LoginFlows.signIn(page.host); // the login page in the browser hands the app the token
            // await waits for the single answer, which comes only after the handed-back token is
            // processed; a fresh sign-in answers loginState 1.
            assertEquals(List.of("{\"loginState\":1}"), page.await("login", 1));

            // logged in: the tapp is built anew; answered once, no login screen
            page.follow();
            // Counted before the second call, so the check below proves that the signed-in call
            // starts no further screen.
            int started = page.host.others.size();
            page.call(General.TOBIT_LOGIN, "{'callback':'login'}");
            assertEquals(List.of("{\"loginState\":3}"), page.answers("login"));
            assertEquals(started, page.host.others.size());

            // With the listener enabled, each renewal of the web token should be answered to
            // 'token'.
            assertTrue(page.call(General.ACCESSTOKEN_STATUS_CHANGED, "{'enabled':true,'callback':'token'}"));
            String first = LoginManager.getInstance().getWebToken();
            // Forces a renewal; the answer's AppUser.TobitAccessToken must be the new token, not
            // the one read just before.
            LoginManager.getInstance().renewWebToken(true);
            JsonObject user = JsonParser.parseString(page.await("token", 1).get(0)).getAsJsonObject().getAsJsonObject("AppUser");
            assertNotEquals(first, user.get("TobitAccessToken").getAsString());
            assertEquals(LoginManager.getInstance().getWebToken(), user.get("TobitAccessToken").getAsString());
            // The other AppUser fields must match the account that LoginFlows.signIn signed in.
            assertEquals(1402357, user.get("TobitUserID").getAsInt());
            assertEquals("131-40235", user.get("PersonID").getAsString());
            assertEquals("Anna", user.get("FirstName").getAsString());

            // Disabling the listener must stop answers for the next renewal.
            assertTrue(page.call(General.ACCESSTOKEN_STATUS_CHANGED, "{'enabled':false,'callback':'token'}"));
            LoginManager.getInstance().renewWebToken(true);
            // Waits a second so that any answer the renewal might still send would have arrived
            // before the empty check.
            Thread.sleep(1000);
            assertEquals(List.of(), page.answers("token"));
        }
    }

    @Test
    public void authProviderLoginCallOpensTheProvidersLoginAndAnswersItsToken() throws Exception {
        try (TappPage page = TappPage.start()) {
            // Provider 1 with an email scope; 'cb' is answered only after the provider link comes
            // back.
            assertTrue(page.call(General.AUTH_PROVIDER_LOGIN, "{'provider':1,'scope':['email'],'callback':'cb'}"));
            Intent login = page.host.others.get(0);
            assertEquals("com.android.chrome", login.getPackage());
            // For provider 1, the login URL handed to the browser must end with
            // enforceLogin=Google.
            assertTrue(login.getDataString(), login.getDataString().endsWith("enforceLogin=Google"));

            // The link the provider's login would hand the app, carrying the access token and the
            // redirect URI.
            LoginFlows.open(page.host, "chayns-77890-12345://authprovider?provider=Google&accessToken=g-7f3a&redirectUri=https://login.vendor.example/r");
            // The answer combines the link's token and redirect URI with the provider number from
            // the call.
            assertEquals(List.of("{\"token\":\"g-7f3a\",\"provider\":1,\"redirectURI\":\"https://login.vendor.example/r\"}"), page.answers("cb"));
        }
    }

    @Test
    public void webTokenLoginCallSignsInTheUserOfTheLoginPagesToken() throws Exception {
        try (TappPage page = TappPage.start()) {
            // LoginFlows.token makes a token for the given credentials, as a login page would hand
            // it over.
            assertTrue(page.call(General.TOBIT_WEBTOKEN_LOGIN, "{'token':'" + LoginFlows.token("jonas.kraft@example.org", "Kiefer#17") + "','callback':'cb'}"));
            assertEquals(List.of("{\"loginState\":1}"), page.await("cb", 1));
            // The login manager now holds the display name of that account.
            assertEquals("Jonas Kraft", LoginManager.getInstance().getName());
            // Builds the tapp anew for the signed-in user before the drawer is searched.
            page.follow();
            assertNull(LoginFlows.drawerEntry(page.main, "Team")); // his user data names no UAC group
        }
    }
}
