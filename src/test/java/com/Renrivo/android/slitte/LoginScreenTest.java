package com.Renrivo.android.slitte;

import static com.Renrivo.android.slitte.LoginFlows.idle;
import static com.Renrivo.android.slitte.LoginFlows.lastLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.JsonPrimitive;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.BleTestSupportKt;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import stubs.server.BackendServer;

/** The login screen of the chayns app (TobitLoginActivity over StartLoginActivity) against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Rule
    public final AppReset reset = new AppReset();

    @After
    public void tearDown() throws Exception {
        // The cached flag is a static field, which outlives the test, so it is set back to null
        // after each one.
        LoginFlows.chaynsApp(null);
    }

    @Test
    public void signingInOnTheLoginScreenOpensTheMainScreen() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.chaynsApp(true);
            // forceLogin is on both in the settings stored on the device and in what the server
            // answers.
            LoginFlows.storedSettings(true);
            server.store().put("chayns/location/forceLogin", new JsonPrimitive(true));
            AppHost host = new AppHost();
            host.start(host.launcherIntent());
            idle(1300); // StartLoginActivity makes the login screen, hidden, after a second
            host.settle();
            // Before btnNext the login screen already exists but takes no touches
            // (FLAG_NOT_TOUCHABLE is asserted below).
            Activity start = StartLoginActivity.getInstance();
            assertNotNull(start);
            TobitLoginActivity login = TobitLoginActivity.getInstance();
            WebView page = AppHost.webView(login.getWindow().getDecorView());
            // The page gets the site id, location 60021, colour mode 0, font 1 and initialHidden
            // in its query.
            assertEquals("https://login.example/?siteId=77890-12345&locationId=60021&colorMode=0&fontid=1&initialHidden", ShadowPageWebView.page(page));
            assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

            start.findViewById(R.id.btnNext).performClick();
            // idle(0) runs the posted work of the click: the page is told to show the login, and
            // the window takes touches again.
            idle(0);
            assertEquals("javascript:window.setLoginVisible(true)", lastLoad(page));
            assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // Renewed before the login call, so the advertising counted below comes from this
            // test's login.
            BleTestSupportKt.renew(BleManager.Companion, BleManager.class); // the BLE manager of this test's app
            // the login page hands over the token it signed in with (TOBIT_WEBTOKEN_LOGIN) and is told the login state
            assertTrue(((GeneralCallsInterface) shadowOf(page).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(52,
                    "{\"token\":\"" + LoginFlows.token(LoginFlows.ALIAS, LoginFlows.PASSWORD) + "\",\"callback\":\"cb\"}"));
            // drain runs the session's tasks; the 600 ms let their delayed posts, the callback and
            // the finish, run.
            LoginFlows.drain();
            idle(600);
            // The answer is wrapped in a typeof guard; loginState 1 is the signed-in state.
            assertTrue(ShadowPageWebView.scripts(page).contains("javascript: if (typeof cb === 'function') { cb({\"retVal\":{\"loginState\":1}}); }"));

            assertTrue(login.isFinishing());
            assertTrue(LoginManager.getInstance().isLoggedIn());
            assertNotNull(LoginManager.getInstance().getTobitSession().getIdToken());
            assertEquals("Anna Berg", Preferences.getPreference(start, "PREF_SAVED_USER_NAME", (String) null));
            assertEquals("131-40235", AccountManager.getInstance().getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE).getPersonId());
            // getNextStartedActivity takes the intent off the shadow's queue, so a second call
            // would return a later one.
            Intent main = shadowOf(start).getNextStartedActivity();
            assertEquals(SlitteActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false));
            // the BLE person finder lets the user be found (advertises the person id) until the logout
            ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
            // Exactly one advertisement while signed in; the logout and its tasks bring the count
            // back to 0.
            assertEquals(1, advertiser.getAdvertisementRequestCount());
            LoginManager.getInstance().logout(false);
            LoginFlows.drain();
            assertEquals(0, advertiser.getAdvertisementRequestCount());
        }
    }

    /** In the chayns app, signed out, the drawer's "Login" shows the login screen, where the login page signs in. */
    @Test
    public void drawersLoginShowsTheLoginScreen() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.chaynsApp(true);
            AppHost host = new AppHost();
            Activity main = host.startMain();
            // drawerEntry returns null when no row reads "Login", and the test then fails with a
            // NullPointerException.
            LoginFlows.drawerEntry(main, "Login").performClick();
            host.settle();
            idle(1000); // the login screen shows itself after a second
            TobitLoginActivity login = TobitLoginActivity.getInstance();
            WebView page = AppHost.webView(login.getWindow().getDecorView());
            assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            assertTrue(ShadowPageWebView.scripts(page).contains("javascript:window.setLoginVisible(true)"));

            BleTestSupportKt.renew(BleManager.Companion, BleManager.class); // the BLE manager of this test's app
            assertTrue(((GeneralCallsInterface) shadowOf(page).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(52,
                    "{\"token\":\"" + LoginFlows.token(LoginFlows.ALIAS, LoginFlows.PASSWORD) + "\"}"));
            LoginFlows.drain();
            idle(600);
            assertTrue(LoginManager.getInstance().isLoggedIn());
            assertTrue(login.isFinishing());
        }
    }

    /**
     * A second login screen (started while one is open) closes itself and leaves the open one in charge; a refused
     * token keeps it open; a result for Twitter's request code without a Twitter login is ignored.
     */
    @Test
    public void loginScreenRules() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            LoginFlows.storedSettings(false);
            AppHost host = new AppHost();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TobitLoginActivity.class);
            TobitLoginActivity first = (TobitLoginActivity) host.start(intent);
            // setup runs the whole start-up; the second instance must have finished itself by its
            // end.
            ActivityController<TobitLoginActivity> second = Robolectric.buildActivity(TobitLoginActivity.class, intent).setup();
            assertTrue(second.get().isFinishing());
            // Destroying the second instance must leave the first as the registered one.
            second.destroy();
            assertSame(first, TobitLoginActivity.getInstance());
            assertTrue(LoginManager.getInstance().getLoginActivityStarted());

            // a token the sign-in stand-in refuses keeps the login screen open
            WebView page = AppHost.webView(first.getWindow().getDecorView());
            ((GeneralCallsInterface) shadowOf(page).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(52, "{\"token\":\"4b1d\"}");
            LoginFlows.drain();
            assertFalse(first.isFinishing());
            assertFalse(LoginManager.getInstance().isLoggedIn());

            // A cancelled result without data; the screen stays the top activity.
            shadowOf(first).callOnActivityResult(140, Activity.RESULT_CANCELED, null);
            assertSame(first, host.settle());
        }
    }
}
