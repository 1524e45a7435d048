package com.Renrivo.android.slitte;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

/**
 * Starts the app (README: mvn -q test-compile exec:exec@start-app): the backend stand-in, the manifest's
 * Application, its LAUNCHER activity followed to the main screen; prints the activity, its view tree (with the
 * rows of its lists, such as the drawer's tapps) and the URL that its web view loads.
 * Surefire's default includes skip it, so `mvn test` does not run it; AppStartTest runs the same start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            // The Application exists before the start, so it is printed first.
            System.out.println("[start-app] application " + RuntimeEnvironment.getApplication().getClass().getName());
            Activity main = host.startMain();
            System.out.println("[start-app] activity " + main.getClass().getName());
            dump(main.getWindow().getDecorView(), "");
            WebView web = AppHost.webView(main.getWindow().getDecorView());
            // Without a web view, "nothing" is printed.
            System.out.println("[start-app] web view loads " + (web == null ? "nothing" : ShadowPageWebView.page(web)));
        }
    }

    private static void dump(View v, String indent) {
        // A GONE view and its whole subtree are left out, while an INVISIBLE one is printed and
        // marked "(hidden)".
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String hidden = v.getVisibility() == View.INVISIBLE ? " (hidden)" : "";
        System.out.println("[start-app] " + indent + v.getClass().getSimpleName() + text + hidden);
        // AdapterView is checked before ViewGroup because it is one too. Its rows are built from
        // the adapter with no recycled view, so the rows print even before a layout has made them
        // children. Without an adapter, no rows are printed.
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                dump(adapter.getView(i, null, (ViewGroup) v), indent + "  [" + i + "] ");
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
