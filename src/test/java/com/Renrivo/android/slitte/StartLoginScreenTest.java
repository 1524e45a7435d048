package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.BackendServer;

/** The chayns app's welcome screen before the login: the hidden login page, "Next" shows it, a login leads on. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginScreenTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void welcomeScreenPreparesTheLoginAndOpensTheMainScreenOnceLoggedIn() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            // The served location settings get forceLogin, so the site can be used only when
            // logged in.
            JsonObject location = server.store().data("chayns/settings").getAsJsonObject().getAsJsonObject("location");
            location.addProperty("forceLogin", true); // a site used only logged in
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.add("data", location);
            // The same object is served and also set on SettingsManager below, so the welcome
            // screen sees forceLogin both at once and after any fetch.
            server.route("api.example", "/v1.0/77890-12345/60021/location/settings", ex -> ex.json(200, answer));
            SettingsManager.getINSTANCE().setLocationSettings(location);
            AppHost host = new AppHost();
            host.start(new Intent(RuntimeEnvironment.getApplication(), StartLoginActivity.class));
            Activity welcome = StartLoginActivity.getInstance();

            // a second later the login page is made in the background, hidden, on top of this screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            host.settle();
            TobitLoginActivity login = TobitLoginActivity.getInstance();
            // The default is true, so the check passes only if the extra was set to false.
            assertFalse(login.getIntent().getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", true));
            // Only these two flags are compared; the intent may carry others.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                    login.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

            // "Next" shows it
            welcome.findViewById(R.id.btnNext).performClick();
            assertEquals("javascript:window.setLoginVisible(true)",
                    shadowOf(AppHost.webView(login.getWindow().getDecorView())).getLastLoadedUrl());

            // the login page hands over the token of the sign-in stand-in's user: on to the main screen, which reloads the tapp
            ((GeneralCallsInterface) shadowOf(AppHost.webView(login.getWindow().getDecorView())).getJavascriptInterface(GeneralCallsInterface.NAME))
                    .chaynsCall(52, "{\"token\":\"" + LoginFlows.token(LoginFlows.ALIAS, LoginFlows.PASSWORD) + "\"}");
            // Handing over the token leads to the main screen through several posted steps, so the
            // loop settles up to 50 times; the assertion below fails if the screen is never
            // reached.
            for (int i = 0; i < 50 && !(host.top() instanceof SlitteActivity); i++) {
                host.settle();
            }
            assertTrue(host.top() instanceof SlitteActivity);
        }
    }
}
