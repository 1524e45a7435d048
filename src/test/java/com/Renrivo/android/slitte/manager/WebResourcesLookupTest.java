/*
 * Starts the app against a BackendServer and checks that ResourceManager finds a resource cached
 * at startup by its URL. It also checks that unknown and null URLs find nothing.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.model.WebviewResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** The web resources the app caches at its start are found by their URL for the web views. */
@RunWith(RobolectricTestRunner.class)
public class WebResourcesLookupTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void resourcesCachedAtTheStartAreFoundByUrl() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            host.start(host.launcherIntent());
            ResourceManager resources = ResourceManager.getINSTANCE();
            // The scheme is written in upper case here and the entry is still found, so the lookup
            // does not need the scheme's case to match.
            WebviewResource css = resources.getResource("HTTPS://frontend.example/css/chayns.min.css");
            // The timestamp is the one the server gave this resource.
            assertEquals(1700000200, css.getTimestamp());
            // An uncached URL and a null URL both give null instead of throwing.
            assertNull(resources.getResource("https://frontend.example/css/other.css"));
            assertNull(resources.getResource(null));
        }
    }
}
