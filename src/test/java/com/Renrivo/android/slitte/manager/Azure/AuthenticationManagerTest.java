/*
 * Drives the singleton token wrapper through its interactive and silent token paths with a
 * callback that records each outcome as a string, then disconnects. Answers arrive asynchronously,
 * so after each request the test polls the recorded list while pumping the app's queues, and only
 * then asserts. The interactive request is expected to fail in cloud discovery and the silent one
 * to fail on its missing account. Each request therefore adds exactly one entry.
 */
package com.Renrivo.android.slitte.manager.Azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.R;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The MSAL wrapper: its token requests answer through the caller's callback; MSAL needs Microsoft's cloud, not reached here. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Holds the callback's answers in arrival order; the polling loops wait on its size, so each
     * request must add exactly one entry.
     */
    private final List<String> m_answers = new ArrayList<>();
    /**
     * Turns success into "token", an error into its message and a cancel into "cancel", so one
     * list assertion can tell the three outcomes apart.
     */
    private final MSALAuthenticationCallback m_callback = new MSALAuthenticationCallback() {
        @Override
        public void onSuccess(AuthenticationResult authenticationResult) {
            m_answers.add("token");
        }

        @Override
        public void onError(MsalException exception) {
            m_answers.add(exception.getMessage());
        }

        @Override
        public void onCancel() {
            m_answers.add("cancel");
        }
    };

    @Test
    public void tokenRequestsAnswerTheCallbackAndDisconnectResets() throws Exception {
        AuthenticationManager manager = AuthenticationManager.getInstance(RuntimeEnvironment.getApplication().getString(R.string.azure_client_Id));
        Activity activity = Robolectric.setupActivity(Activity.class);

        manager.callAcquireToken(activity, m_callback);
        // Polls for at most 100 rounds of 50 ms, about five seconds, idling each round so a
        // callback posted to the main thread can run; the loop stops as soon as one answer is
        // there.
        for (int i = 0; i < 100 && m_answers.isEmpty(); i++) {
            Thread.sleep(50);
            LoginFlows.idle(0);
        }
        assertEquals(List.of("Unable to perform cloud discovery"), m_answers);

        // A null account goes to the silent path, which answers through onError with its own
        // message instead of throwing.
        manager.callAcquireTokenSilent(null, false, m_callback);
        for (int i = 0; i < 100 && m_answers.size() < 2; i++) {
            Thread.sleep(50);
            LoginFlows.idle(0);
        }
        assertEquals(List.of("Unable to perform cloud discovery", "account is null"), m_answers); // no account signed in

        manager.disconnect(); // no token was acquired
        // After disconnect, getInstance is expected to hand back a different object than the
        // manager used above.
        assertNotSame(manager, AuthenticationManager.getInstance("other"));
    }
}
