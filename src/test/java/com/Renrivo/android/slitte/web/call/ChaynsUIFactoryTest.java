package com.Renrivo.android.slitte.web.call;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.widgets.CounterFab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The calls of ChaynsUIFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsUIFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The user answers the system's permission dialog; Android hands the answer to the activity. */
    private static void answerPermission(TappPage page, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(page.main).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, page.main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private static long settingsOpened(TappPage page) {
        return page.host.others.stream().filter(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())).count();
    }

    @Test
    public void geoPermissionCallAnswersWhatTheUserChose() throws Exception {
        try (TappPage page = TappPage.start()) {
            // denied, may be asked again: answered (it was left waiting)
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            assertTrue(page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':true,'callback':'cb'}"));
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page.main).getLastRequestedPermission().requestedPermissions[0]);
            answerPermission(page, false);
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
            assertEquals(0, settingsOpened(page));

            // denied for good: the app's settings open when asked for
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':true,'callback':'cb'}");
            answerPermission(page, false);
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
            assertEquals(1, settingsOpened(page));

            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':false,'callback':'cb'}");
            answerPermission(page, true);
            assertEquals(List.of("{\"enabled\":true}"), page.answers("cb"));
            // granted: no more question
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':false,'callback':'cb'}");
            assertEquals(List.of("{\"enabled\":true}"), page.answers("cb"));
        }
    }

    @Test
    public void screenBlinkerBlinksItsColoursAndAnswersTouches() throws Exception {
        try (TappPage page = TappPage.start()) {
            ViewGroup content = page.main.findViewById(android.R.id.content);
            int views = content.getChildCount();
            assertTrue(page.call(General.SCREEN_BLINKER, "{'enabled':true,'pattern':[16711680,255],'callback':'cb'}"));
            View blinker = content.getChildAt(views);
            Set<Integer> colours = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                colours.add(((ColorDrawable) blinker.getBackground()).getColor());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(Set.of(0xFFFF0000, 0xFF0000FF), colours);
            assertEquals(List.of(), page.answers("cb"));

            blinker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 300, 0));
            assertEquals(List.of("{\"enabled\":true,\"touchPoint\":{\"x\":120,\"y\":300}}"), page.answers("cb"));

            page.call(General.SCREEN_BLINKER, "{'enabled':false,'callback':'cb'}");
            assertNull(blinker.getParent());
            assertEquals(List.of("{\"enabled\":false}"), page.answers("cb"));
        }
    }

    @Test
    public void permissionAndFloatingButtonCallsAnswerThePage() throws Exception {
        try (TappPage page = TappPage.start()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            assertTrue(page.call(General.REQUEST_PERMISSIONS, "{'permission':1,'callback':'cb'}"));
            assertEquals(List.of("{\"granted\":true}"), page.answers("cb"));

            page.call(General.UPDATE_FLOATING_ACTION_BUTTON, "{'text':'+','color':-16776961,'additionalText':'New','callback':'fab'}");
            CounterFab fab = TappPage.find(page.main.getWindow().getDecorView(), CounterFab.class);
            assertEquals(View.VISIBLE, fab.getVisibility());
            assertEquals("New", fab.getContentDescription());
            fab.performClick();
            assertEquals(List.of("null"), page.answers("fab"));

            page.call(General.UPDATE_FLOATING_ACTION_BUTTON, "{'enabled':false}");
            assertEquals(View.GONE, fab.getVisibility());
        }
    }
}
