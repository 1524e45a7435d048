package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.BackendServer;

/**
 * The page of the started app's first tapp, calling native code as a page does: the app is started from its launcher
 * (with the backend stand-in) and the calls go through the bridge registered on the tapp's web view; what the app
 * answers is read back from the javascript: loads on that web view. Close it to stop the backend stand-in.
 */
public final class TappPage implements AutoCloseable {

    /**
     * Matches a whole answer script only. Group 1 is the callback name, and \1 makes the call use
     * that same name; group 2 is the argument. For example, "javascript: if (typeof photo ===
     * 'function') { photo({"retVal":1}); }" gives "photo" and {"retVal":1}.
     */
    private static final Pattern ANSWER = Pattern.compile("^javascript: if \\(typeof (\\S+) === 'function'\\) \\{ \\1\\((.*)\\); \\}$");

    public final AppHost host;
    public final Activity main;
    /** The tapp's web view, the one the page calls on (see {@link #follow()}). */
    public WebView web;
    private final BackendServer m_server;
    /**
     * Scripts read from the web view but not yet claimed by a callback. They are kept between
     * reads so that reading one callback does not lose another callback's answers.
     */
    private final List<String> m_scripts = new ArrayList<>();

    private TappPage(BackendServer server) throws Exception {
        m_server = server;
        host = new AppHost();
        // The app starts from the launcher intent, as a user would start it, not at the main
        // screen directly.
        Activity top = host.start(host.launcherIntent());
        // the tapps come from the backend stand-in: the first tapp's page may load a moment later
        for (long end = System.currentTimeMillis() + 10000; (AppHost.webView(top.getWindow().getDecorView()) == null || !AppHost.synced())
                && System.currentTimeMillis() < end; ) {
            top = host.settle();
        }
        main = host.settle(); // the main screen builds the synced tapps anew
        web = AppHost.webView(main.getWindow().getDecorView());
    }

    /**
     * If the page cannot be built, the caller gets no object to close, so the server is closed
     * here. Errors such as failed assertions are caught too.
     */
    public static TappPage start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            return new TappPage(server);
        } catch (Exception | Error e) {
            server.close();
            throw e;
        }
    }

    /** Goes on with the web view the main screen shows now (the app builds its tapps anew when they change, e.g. at login). */
    public WebView follow() throws Exception {
        host.settle();
        web = AppHost.webView(main.getWindow().getDecorView());
        return web;
    }

    /** Signs in with a user of the login stand-in at the browser's login page (LoginFlows.signIn), goes on with the tapp built anew. */
    public void signIn(String alias, String password) throws Exception {
        LoginFlows.signIn(host, alias, password);
        follow();
    }

    /** {@code window.ChaynsCalls.chaynsCall(action, json)}, json with ' for "; the app settles after it. */
    public boolean call(General action, String json) throws Exception {
        return call(web, action, json);
    }

    /** The same call from the page of another web view of the app (its answers are not read here). */
    public boolean call(WebView on, General action, String json) throws Exception {
        // Every ' becomes ", so a value in json cannot hold an apostrophe.
        boolean accepted = ((GeneralCallsInterface) shadowOf(on).getJavascriptInterface(GeneralCallsInterface.NAME))
                .chaynsCall(action.getValue(), json.replace('\'', '"'));
        host.settle();
        return accepted;
    }

    /** {@code window.ChaynsPaymentCalls.chaynsCall(action, json)}, json with ' for "; the app settles after it. */
    public boolean payment(int action, String json) throws Exception {
        boolean accepted = ((PaymentCallsInterface) shadowOf(web).getJavascriptInterface(PaymentCallsInterface.NAME))
                .chaynsCall(action, json.replace('\'', '"'));
        host.settle();
        return accepted;
    }

    /** The page navigates to url (e.g. chayns://chaynscall?…); returns whether the app took the navigation over. */
    public boolean navigate(String url) throws Exception {
        boolean overridden = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        host.settle();
        return overridden;
    }

    /**
     * The retVal of each answer to callback since the last read, in order, as JSON ("null" for an answer without one).
     */
    public List<String> answers(String callback) throws Exception {
        // Settling first lets answers the app has queued reach the web view before they are read.
        host.settle();
        m_scripts.addAll(ShadowPageWebView.scripts(web));
        List<String> answers = new ArrayList<>();
        // The loop runs over a copy because claimed scripts are removed from m_scripts inside it;
        // removing from the list being iterated would throw ConcurrentModificationException.
        for (String script : new ArrayList<>(m_scripts)) {
            Matcher m = ANSWER.matcher(script);
            if (m.matches() && m.group(1).equals(callback)) {
                // The argument must be a JSON object, or getAsJsonObject throws. A missing retVal
                // gives null, which String.valueOf turns into "null". A string retVal comes back
                // quoted, e.g. "\"x\"".
                JsonElement retVal = JsonParser.parseString(m.group(2)).getAsJsonObject().get("retVal");
                answers.add(String.valueOf(retVal));
                // A claimed script is dropped so that the next read does not return it again.
                m_scripts.remove(script);
            }
        }
        return answers;
    }

    /** Waits (up to 10 s, while the app works) until callback has n answers since the last read; returns them. */
    public List<String> await(String callback, int n) throws Exception {
        // Each round's answers are removed from m_scripts, so they add up here. The result can
        // hold fewer than n after 10 s, or more than n if one round brings several; the read runs
        // at least once, even for n of 0.
        List<String> answers = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        do {
            answers.addAll(answers(callback));
        } while (answers.size() < n && System.currentTimeMillis() < end);
        return answers;
    }

    /** The first view of type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth first, root before its children, so the outermost match wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof test ends the loop for a view that is not a group before any cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void close() {
        m_server.close();
    }
}
