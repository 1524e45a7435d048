/*
 * Signs in through the main screen's drawer against a local backend server, keeping the tokens and
 * per-user state the login produced. It then logs out through the manager and checks that each
 * piece is undone: both tokens are revoked on the server, the web token and cookies are cleared,
 * and push data, the private account and the saved user name are removed. The drawer's Login entry
 * also returns. Queued work is drained and the UI settled before any assertion after logout.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** Login and logout on the main screen against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void loginLoadsTheUsersDataAndLogoutInvalidatesAndClearsIt() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = LoginFlows.startMainScreen(host);
            // Set before signing in, because the registration check below expects exactly this
            // value in the server's store.
            Preferences.setPreference(main, "PREFERENCES_FIREBASE_TOKEN", "fcm-device-1"); // Firebase's token of this device

            LoginFlows.drawerEntry(main, "Login").performClick(); // the site's login page, in the browser
            assertEquals("https://login.example/?siteId=77890-12345&locationId=60021&colorMode=&fontid=1",
                    shadowOf(main).getNextStartedActivity().getDataString());
            LoginFlows.signIn(host); // where the user signs in
            LoginManager login = LoginManager.getInstance();
            // Both tokens are read before logout, which clears them; the server's revocation
            // records are keyed by these values.
            String longToken = login.getTobitSession().getLongToken();
            String webToken = login.getWebToken();
            // While signed in the drawer has no Login entry, so drawerEntry returns null.
            assertNull(LoginFlows.drawerEntry(main, "Login"));
            assertEquals("fcm-device-1", server.store().get("chayns/device/token").getAsString()); // push registration
            assertEquals(1, MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas().getDatas().size());
            assertEquals("131-40235", AccountManager.getInstance().getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE).getPersonId());
            // A cookie is set here so the null check after logout shows that logout empties the
            // WebView cookie store.
            CookieManager.getInstance().setCookie("https://site.example", "session=anna");

            LoginManager.getInstance().logout(false); // the settings screen's logout
            // Revocation and clean-up finish asynchronously; draining and settling let them
            // complete so the checks below see the final state.
            LoginFlows.drain();
            host.settle();

            assertFalse(login.isLoggedIn());
            assertNull(login.getWebToken());
            JsonElement revokedLong = server.store().get("login/revoked/" + longToken);
            assertNotNull(revokedLong);
            assertNotNull(server.store().get("login/revoked/" + webToken));
            assertNull(CookieManager.getInstance().getCookie("https://site.example"));
            assertTrue(MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas().getDatas().isEmpty());
            assertNull(AccountManager.getInstance().getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE));
            assertNull(Preferences.getPreference(main, "PREF_SAVED_USER_NAME", (String) null));
            assertNotNull(LoginFlows.drawerEntry(main, "Login"));
        }
    }
}
