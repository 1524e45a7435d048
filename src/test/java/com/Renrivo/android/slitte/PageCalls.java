package com.Renrivo.android.slitte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.slitte.manager.LoginManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Steps of the job tests: a user signed in at the sign-in stand-in, and the chayns calls of the page on the main
 * screen (window.ChaynsCalls.chaynsCall) with the answer the page gets back.
 */
public final class PageCalls {

    private final WebView m_webView;

    public PageCalls(Activity main) {
        m_webView = AppHost.webView(main.getWindow().getDecorView());
    }

    /** Signs in as a user of stubs/server/data/login.json, as the login screen does. */
    public static void login(String alias, String password) throws Exception {
        LoginManager.getInstance().getTobitSession().openSession(null, alias, password,
                SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid), null);
        drain();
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

    /** Runs the main looper until {@code done} (the app's own threads and the stand-in need real time). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The page calls {@code action} with {@code json} (the call runs on the main thread); returns whether the bridge took it. */
    public boolean call(int action, String json) {
        boolean taken = ((GeneralCallsInterface) shadowOf(m_webView).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(action, json);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** The page calls {@code action} with {@code json} (its callback "cb") and gets this answer (the retVal). */
    public String answer(int action, String json) throws InterruptedException {
        String before = shadowOf(m_webView).getLastLoadedUrl();
        assertTrue(call(action, "{\"callback\":\"cb\"" + (json.length() > 2 ? "," + json.substring(1) : "}")));
        waitFor(() -> shadowOf(m_webView).getLastLoadedUrl() != before && shadowOf(m_webView).getLastLoadedUrl().startsWith("javascript:"));
        String js = shadowOf(m_webView).getLastLoadedUrl();
        return js.substring(js.indexOf("\"retVal\":") + 9, js.lastIndexOf("}); }"));
    }

    /** The last call on the page (javascript:), or the page. */
    public String last() {
        return shadowOf(m_webView).getLastLoadedUrl();
    }
}
