package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;

import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The Airdentify status and range of the signed-in person at the account service (the settings' Airdentify switch
 * sets the range). Its PATCH needs Android's HttpURLConnection (OkHttp, in android-all): the JDK's refuses PATCH.
 */
@RunWith(RobolectricTestRunner.class)
public class AirdentifyManagerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Volatile, as the flag is read on the manager's connection threads.
     */
    private static volatile boolean s_android;
    private static URL s_jdkHttps;
    private static URL s_androidHttps;

    /** https connections are Android's while s_android is set, else the JDK's (the factory stays for the JVM). */
    private static synchronized void androidHttps() throws IOException {
        // URL.setURLStreamHandlerFactory may be set once per JVM, so the factory only switches
        // between two handlers and is installed once.
        if (s_jdkHttps == null) {
            // a URL opens its connections with the handler of its context URL
            s_jdkHttps = new URL("https://localhost/");
            // new URL(context, spec) opens with the context URL's handler, so these two URLs
            // choose Android's or the JDK's handler.
            s_androidHttps = new URL(null, "https://localhost/", new com.android.okhttp.HttpsHandler());
            try {
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Each connection is resolved anew against the chosen context URL, so the
                        // flag holds per connection, not per URL.
                        return new URL(s_android ? s_androidHttps : s_jdkHttps, url.toString()).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // a factory of this test class in an earlier sandbox
            }
        }
        s_android = true;
    }

    @Test
    public void signedInPersonReadsAndSetsTheRange() throws Exception {
        androidHttps();
        // Synchronized, as the answers come on other threads while the test thread counts them.
        List<Object> answers = Collections.synchronizedList(new ArrayList<>());
        try (BackendServer server = BackendServer.start()) {
            // With no one signed in, setting the range answers false.
            AirdentifyManager.INSTANCE.setAirdentifyRange(100, answers::add); // no one signed in
            PageCalls.waitFor(() -> answers.size() == 1);
            PageCalls.login("anna.berg@example.org", "Sommer-2024");

            AirdentifyManager.INSTANCE.requestAirdentifyStatus(status -> answers.add(status.getRange()));
            PageCalls.waitFor(() -> answers.size() == 2);
            AirdentifyManager.INSTANCE.setAirdentifyRange(0, answers::add);
            PageCalls.waitFor(() -> answers.size() == 3);
            AirdentifyManager.INSTANCE.requestAirdentifyStatus(status -> answers.add(status.getRange()));
            PageCalls.waitFor(() -> answers.size() == 4);
            // false (no one signed in), range 100 read, true (set to 0), then 0 read back.
            assertEquals(Arrays.asList(false, 100, true, 0), answers);
        } finally {
            // Cleared even on failure, so other tests get the JDK's https again.
            s_android = false;
        }
    }
}
