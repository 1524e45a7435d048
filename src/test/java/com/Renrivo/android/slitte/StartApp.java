package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/**
 * "Starts the app" (README: mvn -q test-compile exec:exec@start-app): the backend stand-in, the manifest's
 * Application, its LAUNCHER activity, followed to the main screen; prints the activity, its view tree and the URL
 * its web view loads. Surefire's default includes skip it, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            System.out.println("[start-app] application " + org.robolectric.RuntimeEnvironment.getApplication().getClass().getName());
            Activity main = host.start(host.launcherIntent());
            System.out.println("[start-app] activity " + main.getClass().getName());
            dump(main.getWindow().getDecorView(), "");
            WebView web = AppHost.webView(main.getWindow().getDecorView());
            System.out.println("[start-app] web view loads " + (web == null ? "nothing" : shadowOf(web).getLastLoadedUrl()));
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("[start-app] " + indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
