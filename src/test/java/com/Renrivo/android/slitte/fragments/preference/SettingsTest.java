/*
 * Runs the app's settings screens under Robolectric against a stub backend server. Each test
 * starts the app and waits for the site's stream URL, then opens settings through the main
 * activity's startInternalActivity. It then finds preference rows by title in the list adapter and
 * taps or inspects them. Dialogs are reached only through the shadows' latest dialog, so helpers
 * walk that view tree for an EditText or for a button by its label. The tests cover the row order
 * and where rows lead, the developer options with the web view debug toggle and the data reset,
 * the app-mode screen behind its password, and the look of the rows.
 */
package com.Renrivo.android.slitte.fragments.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppModePreferenceActivity;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.BackendServer;

/** The settings screens, opened from the main screen as a page's startInternalActivity call opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Application context, used to read back the preferences that the taps write.
     */
    private final Context m_context = RuntimeEnvironment.getApplication();

    /** Starts the app and waits for the site's settings (the data sync runs in the background). */
    private static Activity startApp(AppHost host) throws Exception {
        host.start(host.launcherIntent());
        // Callers ignore the returned activity and reach the main screen through
        // SlitteActivity.getInstance() afterwards.
        return host.settleUntil(() -> SettingsManager.getINSTANCE().getStreamURL() != null);
    }

    private static Activity openSettings(AppHost host) throws Exception {
        // Starts the app only when no main activity exists yet, so a test that has already signed
        // in reopens settings on the same instance and keeps its session.
        if (SlitteActivity.getInstance() == null) {
            startApp(host);
        }
        // Opens settings through the same request a page makes, so the test covers that dispatch
        // rather than an explicit Intent.
        SlitteActivity.getInstance().startInternalActivity(SlitteActivity.ACTIVITIES.SETTINGS);
        Activity settings = host.settle();
        // settle() returns the activity now on top; anything other than the preference activity
        // means the SETTINGS request led somewhere else.
        assertTrue(settings instanceof SlittePreferenceActivity);
        return settings;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static List<String> titles(Activity activity) {
        // Titles come from the list adapter in display order with the category headers included,
        // so the expected lists hold headers such as General next to ordinary rows.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a missing title into "null" instead of throwing, so a row
            // without a title still appears in a failure message.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    /** The row of that title, as the list shows it (tapped when {@code tap}). */
    private static View row(AppHost host, Activity activity, String title, boolean tap) throws Exception {
        ListView list = list(activity);
        // indexOf finds the first match, so a duplicated title always resolves to the earlier row.
        int i = titles(activity).indexOf(title);
        if (i < 0) {
            // fail throws, so the code below never runs with a negative index.
            fail(title + " not in " + titles(activity));
        }
        // Asks the adapter for a fresh view at that index, so the row is there whether or not the
        // ListView has made a child view for it.
        View row = list.getAdapter().getView(i, null, list);
        if (tap) {
            // The tap goes through the list's item-click handling, as a real tap on the row would;
            // position and id are both the adapter index.
            list.performItemClick(row, i, i);
            // Settling lets any activity, dialog or fragment that the tap starts come up before
            // the caller looks for it.
            host.settle();
        }
        return row;
    }

    private static EditText input(View view) {
        // Depth first: children are searched in order before the view itself, and the first
        // EditText found wins; a leaf that is not an EditText gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText input = input(((ViewGroup) view).getChildAt(i));
            if (input != null) {
                return input;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static void tapDialogButton(String text) {
        // Only the most recently shown dialog is searched, so call this right after that dialog
        // opens; when no button carries the text, nothing is clicked and no error is raised.
        tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static boolean tapButton(View view, String text) {
        // contentEquals compares the label as a CharSequence, so styled button text matches
        // without being converted.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            // Returns performClick's result, true when a click listener ran, and that true ends
            // the search in every caller up the tree.
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsListTheSitesRowsAndOpenWhatTheyName() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity settings = openSettings(host);
            // The expected order of every adapter entry, category headers included.
            assertEquals(Arrays.asList("General", "Notifications", "Indoor location", "Radio", "Autostart", "Background",
                    "Wi-Fi only", "About Slitte", "Copyright", "Build", "Open source licences", "Imprint", "Privacy", "Developer options"), titles(settings));

            // Autostart is a checkbox row; one tap turns it on, and the choice is stored under
            // PREF_AUDIO_PLAY_ON_START.
            row(host, settings, "Autostart", true);
            assertTrue(Preferences.getPreference(m_context, "PREF_AUDIO_PLAY_ON_START", false));

            // Only after three taps on Build is the device info copied to the clipboard and a
            // dialog shown; that dialog is dismissed below so that it does not cover the later
            // taps.
            for (int i = 0; i < 3; i++) {
                row(host, settings, "Build", true);
            }
            String info = ((ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
            // The copied text joins its entries with <br>, starts with the Android ID and holds
            // the site ID.
            assertTrue(info, info.startsWith("Android ID: ") && info.contains("<br>SiteID: 77890-12345"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            row(host, settings, "Imprint", true);
            // top() is the activity now in front, here the web view opened for the imprint URL
            // that the site supplies.
            Activity imprint = host.top();
            assertTrue(imprint instanceof WebActivity);
            assertEquals("https://site.example/imprint", imprint.getIntent().getStringExtra("INTENT_EXTRA_URL_EXTERN"));
            // Each opened screen is finished before the next tap, so the following top() check
            // sees the new screen.
            imprint.finish();

            row(host, settings, "Notifications", true);
            assertTrue(host.top() instanceof NewPushPreferenceActivity);
            host.top().finish();

            row(host, settings, "Developer options", true);
            // Developer options opens in place, as a fragment tagged findThisFragment inside the
            // same activity, not as a new activity.
            assertTrue(settings.getFragmentManager().findFragmentByTag("findThisFragment") instanceof SlitteAdvancedPreferenceFragment);
        }
    }

    @Test
    public void developerOptionsSwitchWebViewDebuggingAndResetTheAppData() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            // a member of the site's developers group signs in
            startApp(host);
            LoginFlows.signIn(host);
            host.settleUntil(() -> LoginManager.getInstance().getTobitSession().getUACGroups() != null); // the user's data follows the login
            // The group list is copied, extended and set back whole, so the session holds the
            // extra membership before settings is opened.
            ArrayList<UACGroup> groups = new ArrayList<>(LoginManager.getInstance().getTobitSession().getUACGroups());
            // With a group named Developers in the session, the developer options show the full
            // list asserted below.
            groups.add(new UACGroup(22847, "Developers", true));
            LoginManager.getInstance().getTobitSession().setUACGroups(groups);
            Activity settings = openSettings(host);
            row(host, settings, "Developer options", true);
            // Once the fragment is open, titles() reads its rows, which have replaced the main
            // settings rows.
            assertEquals(Arrays.asList("Developer options", "Web view debugging", "Send crash reports", "Send usage data", "Fix errors"), titles(settings));

            // The same row toggles the setting, so two taps turn WebView debugging on and then off
            // again.
            row(host, settings, "Web view debugging", true);
            assertTrue(ShadowPageWebView.isDebugging());
            row(host, settings, "Web view debugging", true);
            assertFalse(ShadowPageWebView.isDebugging());

            row(host, settings, "Fix errors", true);
            // Fix errors first asks for confirmation; Yes removes the stored location and saved
            // tapps and signs the user out.
            tapDialogButton("Yes");
            assertFalse(Preferences.exists(m_context, "PREF_SETTINGS_LOCATION"));
            assertFalse(Preferences.exists(m_context, "PREF_SAVED_TAPPS"));
            assertFalse(LoginManager.getInstance().isLoggedIn());
            // The restart intent is checked only after a second of main looper time has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent restart = shadowOf(settings).getNextStartedActivity();
            assertEquals(SlitteSplashScreenActivity.class.getName(), restart.getComponent().getClassName());
            // The restart replaces the whole task: NEW_TASK and CLEAR_TASK, with no other flag.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            // The process is also killed, so the app comes back only through the splash screen.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void appModeSettingsOpenFromTheSettingsMenuAndAreKept() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity settings = openSettings(host);
            for (int i = 0; i < 10; i++) { // the app-mode entry: ten taps on the menu item
                shadowOf(settings).clickMenuItem(R.id.menu_item_settings_app_mode);
            }
            // After the tenth tap the app-mode screen is the activity on top.
            Activity appMode = host.settle();
            assertTrue(appMode instanceof AppModePreferenceActivity);

            row(host, appMode, "Password", true);
            // The password dialog's field is found by walking its view tree, and the positive
            // button stores the entered value.
            input(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("4711");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // No login is a checkbox row; one tap makes deactivateLogin true in the saved
            // settings.
            row(host, appMode, "No login", true);
            // an empty number is no number: the reload interval stays as it was
            row(host, appMode, "Automatischer Reload", true);
            input(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The app-mode settings are stored as one JSON string, and the test checks only the
            // two entries it set.
            String saved = Preferences.getPreference(m_context, "PREF_SETTINGS_APP_MODE", "");
            assertTrue(saved, saved.contains("\"password\":\"4711\"") && saved.contains("\"deactivateLogin\":true"));
            appMode.finish();

            // with a password the menu asks for it: a wrong one opens nothing
            settings.finish();
            // With a password now stored, the ten menu taps bring up a password prompt instead of
            // the app-mode screen.
            settings = openSettings(host);
            for (int i = 0; i < 10; i++) {
                shadowOf(settings).clickMenuItem(R.id.menu_item_settings_app_mode);
            }
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            input(ask.getWindow().getDecorView()).setText("1234");
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A wrong password, 1234 where 4711 was set, starts no activity at all.
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
    }

    @Test
    public void styledRowsShowTheirState() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity settings = openSettings(host);
            // Rows here are built without a tap, so only their look is checked; a category title
            // takes the color manager's active menu icon color.
            TextView category = row(host, settings, "General", false).findViewById(android.R.id.title);
            assertEquals(ColorManager.getINSTANCE().getMenuActiveIcon(), category.getCurrentTextColor());

            View notifications = row(host, settings, "Notifications", false);
            assertEquals(Color.BLACK, ((TextView) notifications.findViewById(android.R.id.title)).getCurrentTextColor());
            // Notifications leads to another screen: its checkbox is gone and the ivMore arrow is
            // shown.
            assertEquals(View.GONE, notifications.findViewById(android.R.id.checkbox).getVisibility());
            assertEquals(View.VISIBLE, notifications.findViewById(R.id.ivMore).getVisibility());
            assertEquals(View.INVISIBLE, row(host, settings, "Copyright", false).findViewById(android.R.id.checkbox).getVisibility());
            assertEquals(View.VISIBLE, row(host, settings, "Autostart", false).findViewById(android.R.id.checkbox).getVisibility());
            assertEquals(View.GONE, row(host, settings, "Imprint", false).findViewById(android.R.id.summary).getVisibility());

            Preference indoor = (Preference) list(settings).getAdapter().getItem(titles(settings).indexOf("Indoor location"));
            // The preference object is disabled and a fresh row is then asked from the adapter, so
            // the new row must show the grey title of a disabled row.
            indoor.setEnabled(false);
            assertEquals(m_context.getColor(R.color.grey),
                    ((TextView) row(host, settings, "Indoor location", false).findViewById(android.R.id.title)).getCurrentTextColor());
            // Item 0 is the first category header, and it has a title.
            assertNotNull(((PreferenceCategory) list(settings).getAdapter().getItem(0)).getTitle());
        }
    }
}
