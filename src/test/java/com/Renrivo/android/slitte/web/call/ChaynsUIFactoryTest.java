/*
 * Tests the UI calls a tapp page sends through TappPage and their answers. These cover location
 * and other permissions, the screen blinker, the floating action button, pull to refresh, the wait
 * cursor, keeping the screen on, the title image, rerendering, caption and back buttons, the admin
 * switch, screen orientation, reload requests, app info, internal activities and the tutorial
 * hint. answerPermission answers the permission dialogs by delivering the result to the main
 * activity as Android would, while find and shownText search the view tree for what is on screen.
 * Some steps run the main looper for a set time, since the app applies them later.
 */
package com.Renrivo.android.slitte.web.call;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** The calls of ChaynsUIFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsUIFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The user answers the system's permission dialog; Android hands the answer to the activity. */
    private static void answerPermission(TappPage page, boolean granted) {
        // Answers the latest request the activity made, so the call that asks must be sent first.
        ShadowActivity.PermissionsRequest request = shadowOf(page.main).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
        // The grant also goes to the application, so later permission checks see the permission as
        // held.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The answer in intent form, with names and results under PackageManager's extras, which
        // dispatchRequestPermissionsResult reads.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Called by reflection because this Activity method is not public; it passes the answer on
        // to onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, page.main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private static long settingsOpened(TappPage page) {
        // Counts the app-details settings intents among all intents started outside the app, so
        // repeated openings show as a higher count.
        return page.host.others.stream().filter(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())).count();
    }

    @Test
    public void geoPermissionCallAnswersWhatTheUserChose() throws Exception {
        try (TappPage page = TappPage.start()) {
            // denied, may be asked again: answered (it was left waiting)
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            assertTrue(page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':true,'callback':'cb'}"));
            // The call must have asked for fine location.
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page.main).getLastRequestedPermission().requestedPermissions[0]);
            answerPermission(page, false);
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
            assertEquals(0, settingsOpened(page));

            // denied for good: the app's settings open when asked for
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':true,'callback':'cb'}");
            answerPermission(page, false);
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
            // Exactly one settings intent in all, from this second call.
            assertEquals(1, settingsOpened(page));

            // showAppInfo is false and the user grants, so the answer is enabled.
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':false,'callback':'cb'}");
            answerPermission(page, true);
            assertEquals(List.of("{\"enabled\":true}"), page.answers("cb"));
            // granted: no more question
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':false,'callback':'cb'}");
            // Answered at once without answerPermission, since the permission is now held.
            assertEquals(List.of("{\"enabled\":true}"), page.answers("cb"));
        }
    }

    @Test
    public void screenBlinkerBlinksItsColoursAndAnswersTouches() throws Exception {
        try (TappPage page = TappPage.start()) {
            ViewGroup content = page.main.findViewById(android.R.id.content);
            // Child count before the call, so the blinker, added after those children, sits at
            // that index.
            int views = content.getChildCount();
            // 16711680 is 0xFF0000 and 255 is 0x0000FF; the view shows them with full alpha.
            assertTrue(page.call(General.SCREEN_BLINKER, "{'enabled':true,'pattern':[16711680,255],'callback':'cb'}"));
            View blinker = content.getChildAt(views);
            Set<Integer> colours = new HashSet<>();
            // Samples the background twice, 500 ms of looper time apart; a set ignores which
            // colour came first.
            for (int i = 0; i < 2; i++) {
                colours.add(((ColorDrawable) blinker.getBackground()).getColor());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(Set.of(0xFFFF0000, 0xFF0000FF), colours);
            // Blinking alone is not answered; only a touch is.
            assertEquals(List.of(), page.answers("cb"));

            // A touch down at 120,300 is answered with those coordinates.
            blinker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 300, 0));
            assertEquals(List.of("{\"enabled\":true,\"touchPoint\":{\"x\":120,\"y\":300}}"), page.answers("cb"));

            page.call(General.SCREEN_BLINKER, "{'enabled':false,'callback':'cb'}");
            // Disabling removes the blinker from its parent and answers enabled false.
            assertNull(blinker.getParent());
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
        }
    }

    @Test
    public void permissionAndFloatingButtonCallsAnswerThePage() throws Exception {
        try (TappPage page = TappPage.start()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            // With CAMERA and RECORD_AUDIO granted beforehand, permission 1 is answered as
            // granted.
            assertTrue(page.call(General.REQUEST_PERMISSIONS, "{'permission':1,'callback':'cb'}"));
            assertEquals(List.of("{\"granted\":true}"), page.answers("cb"));

            // color -16776961 is 0xFF0000FF; additionalText becomes the button's content
            // description.
            page.call(General.UPDATE_FLOATING_ACTION_BUTTON, "{'text':'+','color':-16776961,'additionalText':'New','callback':'fab'}");
            CounterFab fab = TappPage.find(page.main.getWindow().getDecorView(), CounterFab.class);
            assertEquals(View.VISIBLE, fab.getVisibility());
            assertEquals("New", fab.getContentDescription());
            fab.performClick();
            // A click is answered with no payload, which reads as the string null.
            assertEquals(List.of("null"), page.answers("fab"));

            // enabled false hides the button with GONE rather than removing it from the view tree.
            page.call(General.UPDATE_FLOATING_ACTION_BUTTON, "{'enabled':false}");
            assertEquals(View.GONE, fab.getVisibility());
        }
    }

    /** The first view under v that matches, or null. */
    private static View find(View v, Predicate<View> match) {
        // Searches depth-first, testing a parent before its children; the first match in child
        // order wins, and null means no view matched.
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shownText(TappPage page, String text) {
        // A TextView that is shown and holds exactly the given text; hidden copies are skipped.
        return find(page.main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void tappViewCallsChangeWhatTheMainScreenShows() throws Exception {
        try (TappPage page = TappPage.start()) {
            ChaynsSwipeToRefreshWebView refresh = TappPage.find(page.main.getWindow().getDecorView(), ChaynsSwipeToRefreshWebView.class);
            // Pull to refresh is switched on the swipe-to-refresh view and read back through
            // IS_PTR_ENABLED.
            assertTrue(page.call(General.ENABLE_PTR, "{'enable':false}"));
            assertFalse(refresh.isEnabled());
            assertTrue(page.call(General.IS_PTR_ENABLED, "{'callback':'cb'}"));
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
            page.call(General.ENABLE_PTR, "{'enable':true}");
            page.call(General.IS_PTR_ENABLED, "{'callback':'cb'}");
            assertEquals(List.of("{\"enabled\":true}"), page.answers("cb"));

            View waitCursor = page.main.findViewById(R.id.pbSlitteActivity);
            // status true and status false map to VISIBLE and GONE on the progress view.
            assertTrue(page.call(General.SHOW_WAITCURSOR, "{'status':true}"));
            assertEquals(View.VISIBLE, waitCursor.getVisibility());
            page.call(General.SHOW_WAITCURSOR, "{'status':false}");
            assertEquals(View.GONE, waitCursor.getVisibility());

            assertTrue(page.call(General.DISPLAY_ON, "{'keepScreenOn':true}"));
            // keepScreenOn reaches the web view later, so the looper runs for two seconds first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(page.web.getKeepScreenOn());

            View titleImage = page.main.findViewById(R.id.ivMainImageView);
            // The title image is shown at start; state false hides it and state true shows it
            // again.
            assertTrue(titleImage.isShown());
            assertTrue(page.call(General.TOGGLE_TITLE_IMAGE, "{'state':false}"));
            assertFalse(titleImage.isShown());
            assertTrue(page.call(General.TOGGLE_TITLE_IMAGE, "{'state':true}")); // (the app keeps the state for its process)
            assertTrue(titleImage.isShown());

            // drawn anew: a still of the page covers the web view for a moment (the call without the settling of page.call)
            ((GeneralCallsInterface) shadowOf(page.web).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(General.FORCE_RERENDER_WEBVIEW.getValue(), "{}");
            // Runs what the call posted but no timed work, so the still is caught while it covers
            // the page.
            shadowOf(Looper.getMainLooper()).idle();
            // The still is a shown ImageView whose bitmap is as tall as the web view.
            View still = find(page.main.getWindow().getDecorView(), v -> v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getHeight() == page.web.getHeight());
            assertTrue(still != null && page.web.isShown());
            // 300 ms later, the still is hidden again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(still.isShown());
        }
    }

    @Test
    public void captionAndBackButtonsAnswerThePage() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SHOW_CAPTIONBUTTON, "{'buttonTitle':'Edit','callback':'caption'}"));
            // Clicking the caption button answers 'caption' with no payload.
            shownText(page, "Edit").performClick();
            assertEquals(List.of("null"), page.answers("caption"));
            assertTrue(page.call(General.HIDE_CAPTIONBUTTON, "{}"));
            assertNull(shownText(page, "Edit"));

            // the back key goes to the page, also when the page itself goes back
            assertTrue(page.call(General.SHOW_BACKBUTTON, "{'callback':'back'}"));
            // A back press and a NAVIGATEBACK call each answer 'back', giving two entries.
            page.main.onBackPressed();
            assertTrue(page.call(General.NAVIGATEBACK, "{}"));
            assertEquals(List.of("null", "null"), page.answers("back"));
            assertTrue(page.call(General.HIDE_BACKBUTTON, "{}"));
            // Once the back button is hidden, NAVIGATEBACK acts as the app's own back: no answer,
            // and the exit toast is shown.
            page.call(General.NAVIGATEBACK, "{}");
            assertEquals(List.of(), page.answers("back"));
            assertEquals(page.main.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void adminSwitchOrientationRefreshAndScreenCalls() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SET_ADMIN_SWITCH_CALLBACK, "{'callback':'admin'}"));
            // Enabling the switch puts the activity in Admin mode and answers 1 to the callback
            // set just before.
            assertTrue(page.call(General.ENABLE_ADMINSWITCH, "{'isEnabled':true}"));
            assertEquals(Globals.eUserModes.Admin, ((SlitteActivity) page.main).getUserMode());
            assertEquals(List.of("1"), page.answers("admin"));

            // orientation 0 requests landscape and is answered with the same value.
            assertTrue(page.call(General.SET_SCREEN_ORIENTATION, "{'orientation':0,'callback':'orientation'}"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.main.getRequestedOrientation());
            assertEquals(List.of("{\"orientation\":0}"), page.answers("orientation"));
            // the user pulls the page to refresh it: the orientation from before comes back
            TappPage.find(page.main.getWindow().getDecorView(), ChaynsSwipeToRefreshWebView.class).onRefresh();
            page.host.settle();
            // After the refresh, the requested orientation is unspecified again.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.main.getRequestedOrientation());

            // the login screen hands back to the main screen to reload the tapp: the page is asked instead
            assertTrue(page.call(General.REFRESH_REQUESTED, "{'callback':'refresh'}"));
            page.main.startActivity(new Intent(page.main, SlitteActivity.class).putExtra("INTENT_ACTION_RELOAD_TAPP", true));
            page.host.settle(); // the running main screen (singleTask) gets it as a new intent
            assertEquals(List.of("null"), page.answers("refresh"));

            assertTrue(page.call(General.SHOW_APP_INFO, "{}"));
            // App info opens the app-details settings once.
            assertEquals(1, settingsOpened(page));
            // activityId 1 opens NewPushPreferenceActivity.
            assertTrue(page.call(General.START_INTERNAL_ACTIVITY, "{'activityId':1}"));
            assertTrue(page.host.top() instanceof NewPushPreferenceActivity);
        }
    }

    @Test
    public void tutorialOfTheChaynsAppShowsItsHint() throws Exception {
        // isChaynsAppCache is private and static, so it is set by reflection before the page
        // starts.
        Field chaynsApp = SlitteApp.class.getDeclaredField("isChaynsAppCache");
        chaynsApp.setAccessible(true);
        chaynsApp.set(null, true);
        try (TappPage page = TappPage.start()) {
            // insets true shows the hint text; insets false takes it off the screen.
            assertTrue(page.call(General.SHOW_TUTORIAL, "{'insets':true}"));
            assertTrue(shownText(page, page.main.getString(R.string.moretabs_find_and_scan)) != null);
            page.call(General.SHOW_TUTORIAL, "{'insets':false}");
            assertNull(shownText(page, page.main.getString(R.string.moretabs_find_and_scan)));
        } finally {
            // Reset to null in the finally block so that later tests do not keep the forced value.
            chaynsApp.set(null, null);
        }
    }
}
