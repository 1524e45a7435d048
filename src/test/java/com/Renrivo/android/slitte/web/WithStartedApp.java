/*
 * Serves as the base of the web tests. Before each test it starts the backend server, launches the
 * app from its launcher intent, and waits until the top activity holds a ChaynsWebView whose Tab
 * tag has its URL loaded. The host, that activity and that web view are then kept in
 * package-visible fields that subclasses read. After each test the server is closed.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.data.model.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import java.util.List;

import stubs.server.BackendServer;

/** Tests that begin on the main screen of the started app (backend stand-in running), with its first tapp's web view. */
abstract class WithStartedApp {

    static final String NEWS = "https://site.example/news";

    @Rule
    public final AppReset reset = new AppReset();

    private BackendServer m_server;
    AppHost m_host;
    Activity m_main;
    ChaynsWebView m_web;

    @Before
    public void startApp() throws Exception {
        m_server = BackendServer.start();
        m_host = new AppHost();
        m_host.start(m_host.launcherIntent());
        // The condition reassigns m_main and m_web on every poll, so both end as the top activity
        // and its web view at the moment loading is done; the view's tag must be a Tab or the cast
        // throws.
        m_host.settleUntil(() -> (m_web = TappPage.find((m_main = m_host.top()).getWindow().getDecorView(), ChaynsWebView.class)) != null && ((Tab) m_web.getTag()).isUrlLoaded());
    }

    @After
    public void stopServer() {
        m_server.close();
    }

    static String lastScript(android.webkit.WebView web) {
        List<String> scripts = ShadowPageWebView.scripts(web);
        // Returns null when the web view has run no script yet, otherwise the most recent one.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
