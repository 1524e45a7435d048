package com.Renrivo.android.slitte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Steps of the job tests: a user signed in at the sign-in stand-in, and the chayns calls of the page on the main
 * screen (window.ChaynsCalls.chaynsCall) with the answer the page gets back.
 */
public final class PageCalls {

    private final WebView m_webView;

    public PageCalls(Activity main) throws InterruptedException {
        // The web view exists only after the tapps arrive; synced() must be true as well.
        waitFor(() -> AppHost.webView(main.getWindow().getDecorView()) != null && AppHost.synced());
        Thread.sleep(50);
        // The web view is looked up only after this rebuild, since the one found before it can be
        // replaced.
        shadowOf(Looper.getMainLooper()).idle(); // the main screen builds the synced tapps anew
        m_webView = AppHost.webView(main.getWindow().getDecorView());
    }

    /** A user of stubs/server/data/login.json signed in at an earlier run of the app (LoginFlows.signIn), whose process ended. */
    public static void login(String alias, String password) throws Exception {
        LoginFlows.signIn(new AppHost(), alias, password);
        // Clearing the app state afterwards makes the next AppHost start like a new process with
        // the stored login.
        new AppReset().after();
    }

    /** Waits for the tasks on AsyncTask's serial executor (the login session's). */
    public static void drain() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done}, 30 s at most (the app's own threads and the stand-in need real time). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real time, not looper time, since other threads and the server answer on their own.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The page calls {@code action} with {@code json} (run on the main thread); returns whether the bridge took it. */
    public boolean call(int action, String json) {
        // Reading the scripts marks the earlier ones as read, so answer only sees what this call
        // produces.
        ShadowPageWebView.scripts(m_webView);
        boolean taken = ((GeneralCallsInterface) shadowOf(m_webView).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(action, json);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** The page calls {@code action} with {@code json} (its callback "cb") and gets this answer (the retVal). */
    public String answer(int action, String json) throws InterruptedException {
        // "{\"a\":1}" becomes "{\"callback\":\"cb\",\"a\":1}", and "{}" (length 2) becomes
        // "{\"callback\":\"cb\"}".
        assertTrue(call(action, "{\"callback\":\"cb\"" + (json.length() > 2 ? "," + json.substring(1) : "}")));
        return answer("cb");
    }

    /** Waits for answers to {@code callback} on the page (since the last read); returns the latest one's retVal. */
    public String answer(String callback) throws InterruptedException {
        String[] answer = new String[1];
        waitFor(() -> {
            for (String js : ShadowPageWebView.scripts(m_webView)) {
                // The leading space matches the "{ cb(" of the callback wrapper and not a name
                // that merely ends in cb.
                if (js.contains(" " + callback + "(")) {
                    // 9 is the length of "\"retVal\":". For cb({"retVal":{"loginState":1}}); }
                    // this yields {"loginState":1}. A later matching script overwrites an earlier
                    // one, so the latest wins.
                    answer[0] = js.substring(js.indexOf("\"retVal\":") + 9, js.lastIndexOf("}); }"));
                }
            }
            return answer[0] != null;
        });
        return answer[0];
    }

}
