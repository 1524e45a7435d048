package com.Renrivo.android.slitte;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** What the login tests do as the user, the login page or the build of the chayns app would. */
public final class LoginFlows {

    public static final String ALIAS = "anna.berg@example.org";
    public static final String PASSWORD = "Sommer-2024";

    private LoginFlows() {
    }

    /** The chayns app is the build for location 378 (SlitteApp.isChaynsApp); this one is built for another site. */
    public static void chaynsApp(Boolean chaynsApp) throws ReflectiveOperationException {
        // Takes a Boolean so that null can be written back into the private static field, as
        // LoginScreenTest's tearDown does.
        Field cache = SlitteApp.class.getDeclaredField("isChaynsAppCache");
        cache.setAccessible(true);
        cache.set(null, chaynsApp);
    }

    /** The site's settings as the last start stored them (the stand-in's, here with the given force login). */
    public static void storedSettings(boolean forceLogin) throws Exception {
        // The system property "stub.data" must be set; Paths.get throws on null.
        JsonObject settings = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("stub.data"), "chayns/settings.json")))
                .getAsJsonObject().getAsJsonObject("location");
        // Only forceLogin differs from the file's location settings.
        settings.addProperty("forceLogin", forceLogin);
        SettingsManager.getINSTANCE().setLocationSettings(settings);
    }

    /** Starts the app from the launcher; returns the main screen once its first tapp shows (the tapps come over the network). */
    public static Activity startMainScreen(AppHost host) throws Exception {
        Activity main = host.start(host.launcherIntent());
        // At most 100 rounds of 50 ms, about 5 s of real time. After that the activity is returned
        // even without a web view, so callers must check it.
        for (int i = 0; i < 100 && AppHost.webView(main.getWindow().getDecorView()) == null; i++) {
            Thread.sleep(50);
            // settle returns the current top activity, which then replaces main.
            main = host.settle();
        }
        return main;
    }

    /** The token the login page gets from the sign-in stand-in for the name and password the user typed into it. */
    public static String token(String alias, String password) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("https://auth.chayns.net/v2/login").openConnection();
        login.setDoOutput(true);
        // replace turns every ' into ", including any in the alias or password, and neither is
        // escaped. Both must therefore hold no quotes or backslashes.
        login.getOutputStream().write(("{'loginType':'Tobit','alias':'" + alias + "','password':'" + password + "'}").replace('\'', '"').getBytes(UTF_8));
        // An error status makes HttpURLConnection.getInputStream throw an IOException, so a
        // refused login fails here instead of returning a token.
        return JsonParser.parseString(new String(login.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject().get("token").getAsString();
    }

    /** Android hands the app a link (the manifest's filter picks the activity), e.g. the browser's way back. */
    public static Activity open(AppHost host, String link) throws Exception {
        // An intent with CATEGORY_BROWSABLE matches only filters that declare that category, as a
        // link from the browser would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        return host.start(view.setClassName(target.packageName, target.name));
    }

    /** The site's login page in the browser signs the user in and hands the app the token: chayns-…://login?token=. */
    public static Activity signIn(AppHost host, String alias, String password) throws Exception {
        // The scheme carries the site id 77890-12345 that this build's filters accept.
        open(host, "chayns-77890-12345://login?token=" + token(alias, password));
        host.settleUntil(() -> LoginManager.getInstance().isLoggedIn());
        // The extra settle lets the posted loading of the user's data run after the login state
        // flips.
        return host.settle(); // the user's data follows the login
    }

    public static Activity signIn(AppHost host) throws Exception {
        return signIn(host, ALIAS, PASSWORD);
    }

    /** Waits for the session's tasks (AsyncTask's serial executor) and runs what they posted. */
    public static void drain() throws Exception {
        // Two rounds are made because work that the first round's looper tasks queue on the
        // executor only finishes in the second.
        for (int i = 0; i < 2; i++) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }
            }.execute().get(20, TimeUnit.SECONDS);
            idle(0);
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; 0 runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last page call (javascript:) or page load of the web view. */
    public static String lastLoad(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Waits (at most 5 s) until the web view's last load starts with the prefix, e.g. an answer from another thread. */
    public static String awaitLoad(WebView webView, String prefix) throws InterruptedException {
        // String.valueOf turns "no load yet" (null) into text. The wait gives up after 100 × 50 ms
        // and returns whatever the last load is.
        for (int i = 0; i < 100 && !String.valueOf(lastLoad(webView)).startsWith(prefix); i++) {
            Thread.sleep(50);
            idle(0);
        }
        return lastLoad(webView);
    }

    /** The drawer row with this text, or null. */
    public static View drawerEntry(Activity main, String text) {
        ListView drawer = main.findViewById(R.id.tabs_listview);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter builds a fresh row here (no convertView), not the one on screen.
            View row = adapter.getView(i, null, drawer);
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView) {
            // The whole text must match exactly, case included.
            return text.contentEquals(((TextView) v).getText());
        }
        // Depth first; the first matching descendant wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
