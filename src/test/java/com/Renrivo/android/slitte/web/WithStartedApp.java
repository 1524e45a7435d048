package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.data.model.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import java.util.List;
import java.util.function.BooleanSupplier;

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
        settleUntil(() -> (m_web = find((m_main = m_host.top()).getWindow().getDecorView(), ChaynsWebView.class)) != null && ((Tab) m_web.getTag()).isUrlLoaded());
    }

    /** Follows the app until {@code done} (at most 30 s): its data comes from the stand-in on threads of its own. */
    void settleUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            m_host.settle();
        }
    }

    @After
    public void stopServer() {
        m_server.close();
    }

    /** The first view of that type under {@code v}, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String lastScript(android.webkit.WebView web) {
        List<String> scripts = ShadowPageWebView.scripts(web);
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
