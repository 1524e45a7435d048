/*
 * Runs the app's version check against a local backend server. In the first test the app's version
 * code is lowered, the launcher start is followed until the refusal dialog appears, and confirming
 * it finishes the main activity. In the second test a ClientVersionChecker callback collects the
 * result for three cases: server reachable, server closed, and no network at all.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/** The app's version check against the version check stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Rule
    public final AppReset reset = new AppReset();

    private final Application m_app = RuntimeEnvironment.getApplication();

    @Test
    public void aVersionNoLongerServedEndsTheAppAfterTheServersMessage() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            PackageInfo info = shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName());
            // The package info is changed before the app starts, so the check reads version 0.
            info.versionCode = 0; // below the stand-in's minimum version
            AppHost host = new AppHost();
            Activity main = host.start(host.launcherIntent());
            // The dialog comes after background work, so the app is settled up to 50 times until
            // an alert exists.
            for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                host.settle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Diese Version wird nicht mehr unterstützt. Bitte aktualisiere die App.", shadowOf(dialog).getMessage().toString());
            // Confirming the server's message is what ends the app. The activity is checked only
            // after a further settle.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void theCurrentVersionIsOkAndNoAnswerIsAnErrorOrUnknownOffline() throws Exception {
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as result and message joined by a space, so a null message shows
        // as "null" and an empty one leaves a trailing space.
        ClientVersionChecker checker = new ClientVersionChecker((result, message) -> answers.add(result + " " + message));
        try (BackendServer server = BackendServer.start()) {
            // This call is answered before the try block closes the server, as the first "OK"
            // entry shows.
            checker.checkVersion(m_app);
        }
        // The server is closed now but the network is still up, so the request fails and the
        // answer is ERROR.
        checker.checkVersion(m_app);
        // With no active network the check gives UNKNOWN with an empty message and does not send
        // an ERROR.
        shadowOf(m_app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checker.checkVersion(m_app);
        assertEquals(List.of("OK null", "ERROR The version check could not be sent", "UNKNOWN "), answers);
    }
}
