/*
 * One Robolectric test that logs a session in against the stub server and runs
 * InvalidateChaynsTokenTask with the session's long and short tokens. It then checks the session:
 * requesting an id token leaves none, and forcing a renewal moves the session to FORCE_LOGOUT.
 * drain() orders each check after the work before it, and the finally block clears the active
 * session.
 */
package com.Renrivo.android.slitte.task;

import android.content.Context;
import android.os.AsyncTask;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InvalidateChaynsTokenTaskTest {

    private static void drain() throws Exception {
        // An empty task run on the serial default executor of AsyncTask.execute finishes only
        // after tasks queued before it; get waits up to 20 s.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void postsEachToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (BackendServer server = BackendServer.start()) {
            SessionV2 session = SessionV2.getActiveSession(context);
            // The login completes asynchronously; drain waits for it before the status check.
            session.openSession(null, "jonas.kraft@example.org", "Kiefer#17", 4711, null);
            drain();
            assertEquals(SessionStatus.LOGGED_IN, session.getSessionStatus());

            // Arguments in order: long token, empty string, null, short token; get blocks until
            // the task ends or throws TimeoutException after 20 s.
            new InvalidateChaynsTokenTask().execute(session.getLongToken(), "", null, session.getShortToken())
                    .get(20, TimeUnit.SECONDS);

            session.requestIdToken();
            drain();
            assertNull(session.getIdToken());
            session.forceRenewToken();
            drain();
            assertEquals(SessionStatus.FORCE_LOGOUT, session.getSessionStatus());
        } finally {
            // Runs even when an assertion fails, so no logged-in session outlives the test.
            SessionV2.getActiveSession(context).clearSession();
        }
    }
}
