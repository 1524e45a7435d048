/*
 * Signs in through LoginFlows, then calls renewWebToken on the LoginManager singleton three times:
 * unforced, forced, and forced after the server marks the session as revoked. LoginFlows.drain
 * runs after each renewal so its work has finished before the token and login state are read.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.google.gson.JsonPrimitive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** LoginManager.renewWebToken, the web token that all backends get, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebTokenRenewalTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void webTokenIsRenewedWhenForcedAndARevokedSessionEndsInALogout() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.signIn(new AppHost());
            LoginManager login = LoginManager.getInstance();
            String first = login.getWebToken();

            login.renewWebToken(); // still valid: kept
            LoginFlows.drain();
            assertEquals(first, login.getWebToken());

            // Forcing the renewal replaces the token even though the first one is still valid.
            login.renewWebToken(true);
            LoginFlows.drain();
            assertTrue(login.isLoggedIn());
            assertNotEquals(first, login.getWebToken());
            // The user stays the same after a forced renewal.
            assertEquals("Anna Berg", login.getName());

            // the session was ended elsewhere (its long token revoked): the renewal logs out
            server.store().put("login/revoked/" + login.getTobitSession().getLongToken(), new JsonPrimitive(true));
            login.renewWebToken(true);
            LoginFlows.drain();
            assertFalse(login.isLoggedIn());
            // Logging out also drops the web token, so it reads null.
            assertNull(login.getWebToken());
        }
    }
}
