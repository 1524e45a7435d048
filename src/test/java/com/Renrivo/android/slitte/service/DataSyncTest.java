/*
 * Robolectric tests of what the start-up sync stores when the app runs against the backend stub
 * server: push types and tapps in their managers, and web resources cached as numbered files under
 * files/resources/webview, with MIME type and encoding held by ResourceManager. The second test
 * then drives ResourceService directly, first with Builder.build(true) to see cache, preference
 * and entries removed, then with build(false) to see two files downloaded again.
 */
package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.BackendServer;

/** The background data sync of the start: the site's settings, its tapps and the web resources its pages use. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Its presence in ResourceManager is the signal that startApp waits for; the other sync
     * results are asserted right after.
     */
    private static final String SCRIPT = "https://frontend.example/js/chayns.min.js";

    private final Context m_context = RuntimeEnvironment.getApplication();
    private final File m_cache = new File(m_context.getFilesDir(), "resources/webview");

    private static AppHost startApp() throws Exception {
        AppHost host = new AppHost();
        host.start(host.launcherIntent());
        // Loops settling until the script is registered, so tests start once resources are cached.
        host.settleUntil(() -> ResourceManager.getINSTANCE().getResource(SCRIPT) != null);
        return host;
    }

    @Test
    public void startSyncsTheSiteAndCachesItsWebResources() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            startApp();
            // Two push types and tapp 20 named "Chat" come from the stub server's data.
            assertEquals(2, SettingsManager.getINSTANCE().getPushTypes().size());
            assertEquals("Chat", TabManager.getINSTANCE().getTapp(20).getText());

            WebviewResource script = ResourceManager.getINSTANCE().getResource(SCRIPT);
            assertEquals("application/javascript", script.getMimeType());
            assertEquals("utf-8", script.getEncoding());
            // The expected bytes are read by a relative path, so the test must run from a
            // directory where stubs/server/data resolves; the script is cached as file "1".
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/frontend/js/chayns.min.js"))),
                    new String(Files.readAllBytes(new File(m_cache, "1").toPath())));
            assertEquals("text/css", ResourceManager.getINSTANCE().getResource("https://frontend.example/css/chayns.min.css").getMimeType());
        }
    }

    @Test
    public void resourcesGoWhenTheSiteStopsCachingAndComeBackWithIt() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = startApp();
            // build(true) removes the cache directory, the PREF_WEBVIEW_RESOURCES preference and
            // the manager's entry; settle lets the service finish before the checks.
            m_context.startService(ResourceService.Builder.build(true));
            host.settle();
            assertFalse(m_cache.exists());
            assertNull(Preferences.getPreference(m_context, "PREF_WEBVIEW_RESOURCES", null));
            assertNull(ResourceManager.getINSTANCE().getResource(SCRIPT));

            m_context.startService(ResourceService.Builder.build(false));
            host.settle();
            // build(false) fills the cache again with two files, and the script's entry returns
            // with its URL.
            assertEquals(2, m_cache.list().length);
            assertEquals(SCRIPT, ResourceManager.getINSTANCE().getResource(SCRIPT).getUrl());
        }
    }
}
