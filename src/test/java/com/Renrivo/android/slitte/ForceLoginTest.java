/*
 * Starts the app with forceLogin stored on the BackendServer and checks that ForceLoginActivity
 * comes before the main screen, that its button opens the site's login page in Chrome, that
 * signing in reaches SlitteActivity and finishes the login screen, and that logout brings the
 * login screen back.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.google.gson.JsonPrimitive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** A site that can be used only logged in (not the chayns app): ForceLoginActivity before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ForceLoginTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void loginScreenLeadsToTheMainScreenAndLogoutBackToIt() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.storedSettings(true); // as the last start stored them
            // Put before AppHost launches anything, so the first start already finds it.
            server.store().put("chayns/location/forceLogin", new JsonPrimitive(true));
            AppHost host = new AppHost();
            Activity login = host.start(host.launcherIntent());
            assertTrue(login instanceof ForceLoginActivity);

            button((ViewGroup) login.getWindow().getDecorView()).performClick();
            // The intent the login screen started when its button was clicked.
            Intent browser = shadowOf(login).getNextStartedActivity();
            assertEquals("com.android.chrome", browser.getPackage());
            assertEquals("https://login.example/?siteId=77890-12345&locationId=60021&colorMode=&fontid=1", browser.getDataString());

            Activity main = LoginFlows.signIn(host); // the site's login page signs the user in
            assertTrue(main instanceof SlitteActivity);
            // The login screen finishes itself once the main screen is reached.
            assertTrue(login.isFinishing());
            assertNull(LoginFlows.drawerEntry(main, "Login"));

            LoginManager.getInstance().logout(false);
            LoginFlows.drain();
            // Logout queues work that drain runs; settle then reports the login screen as the
            // activity shown, and the main screen's drawer gets its Login entry back.
            assertTrue(host.settle() instanceof ForceLoginActivity);
            assertNotNull(LoginFlows.drawerEntry(main, "Login"));
        }
    }

    /**
     * Depth-first in child order, returning the first Button or subclass found, or null when the
     * group holds none.
     */
    private static View button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // A Button is returned itself without searching its children; a group is searched
            // recursively; any other view yields null.
            View found = v instanceof Button ? v : v instanceof ViewGroup ? button((ViewGroup) v) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
