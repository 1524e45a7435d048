/*
 * Drives the app with AppHost against BackendServer while SlitteApp's cached chayns-app flag is
 * forced to true, so the chayns-app branches of the main screen run. Each test starts the main
 * screen, gives TabManager the fixed tapps answer in TAPPS and posts a tabs-changed event, then
 * walks the decor view to find bottom navigation entries or text views and taps them. Results are
 * read from the page loaded in the web view, from selection state, layout margins and drawables,
 * and from the chayns site view. The flag is set before and cleared after each test.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The chayns app (the build of location 378; here the app's cached answer of isChaynsApp() stands for it): its
 * bottom navigation and "more" list of fixed tapps, and other sites shown in the chayns site view.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsAppTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * One type-2 entry holding Home (id 100), then six type-1 tapps with sortId 1 to 6; the bottom
     * navigation expected below is Home followed by the first four of these, while Nearby (394940)
     * and Create (442031) show up only in the "more" list.
     */
    private static final String TAPPS = "{\"success\":true,\"timestamp\":1700000400,\"data\":["
            + "{\"id\":1,\"type\":2,\"showName\":\"Start\",\"tapps\":[{\"id\":100,\"type\":1,\"showName\":\"Home\",\"url\":\"https://site.example/home\"}]},"
            + "{\"id\":251441,\"type\":1,\"showName\":\"Chats\",\"url\":\"https://site.example/chats\",\"sortId\":1},"
            + "{\"id\":250359,\"type\":1,\"showName\":\"Wallet\",\"url\":\"https://site.example/wallet\",\"sortId\":2},"
            + "{\"id\":250357,\"type\":1,\"showName\":\"Space\",\"url\":\"https://site.example/space\",\"sortId\":3},"
            + "{\"id\":-2,\"type\":1,\"showName\":\"Sites\",\"url\":\"https://site.example/sites\",\"sortId\":4},"
            + "{\"id\":394940,\"type\":1,\"showName\":\"Nearby\",\"url\":\"https://site.example/nearby\",\"sortId\":5},"
            + "{\"id\":442031,\"type\":1,\"showName\":\"Create\",\"url\":\"https://site.example/create\",\"sortId\":6}]}";

    private Field m_chaynsApp;

    @Before
    public void chaynsApp() throws Exception {
        m_chaynsApp = SlitteApp.class.getDeclaredField("isChaynsAppCache");
        m_chaynsApp.setAccessible(true);
        // A static field, so the instance argument is null; it is set before each test so that
        // every app screen started in the test sees the chayns app.
        m_chaynsApp.set(null, true);
    }

    @After
    public void siteApp() throws Exception {
        // AppReset's field scan keeps only static fields typed as their own class or as Bus, or
        // named m_activeSession or m_urlTapps…, so this cached value would otherwise carry over
        // into the next test.
        m_chaynsApp.set(null, null);
    }

    /**
     * Depth-first in child order, collecting only shown views of the type; a matching view's
     * children are not searched, but a matching view that is not shown falls through to the
     * ViewGroup branch and its children still are.
     */
    private static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view) && view.isShown()) {
            into.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /**
     * Returns the first shown view of the type whose text equals the given text, or the first one
     * at all when text is null; the cast needs type to be TextView or a subclass, and null comes
     * back when nothing matches.
     */
    private static View find(Activity activity, Class<?> type, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, views);
        for (View view : views) {
            if (text == null || text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    private static SlitteActivity start(AppHost host) throws Exception {
        SlitteActivity main = (SlitteActivity) host.start(host.launcherIntent());
        // Replaces the tapps the launch loaded with TAPPS; the event then makes the main screen
        // rebuild its navigation from them, and settle runs the work this queued.
        TabManager.getINSTANCE().saveResponse(new Gson().fromJson(TAPPS, TappsResponse.class), true); // the chayns site's tapps
        EventBus.getInstance().post(new OnTabsChangedEvent(true, false));
        host.settle();
        return main;
    }

    @Test
    public void bottomNavigationAndMoreListShowTheFixedTapps() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = start(host);

            List<View> items = new ArrayList<>();
            collect(main.getWindow().getDecorView(), CustomBottomNavigationMenuItem.class, items);
            List<String> texts = new ArrayList<>();
            for (View item : items) {
                texts.add(((CustomBottomNavigationMenuItem) item).getTab().getText());
            }
            // The order is the order of the entries in the view tree.
            assertEquals(List.of("Home", "Chats", "Wallet", "Space", "Sites"), texts);

            // a tap on the middle of the icon: the tapp is shown, its entry marked by a circle around the tap
            float icon = main.getResources().getDimension(R.dimen.bottom_navigation_icon_width);
            // The touch and click go to the entry's first child, not to the menu item itself.
            View entry = ((ViewGroup) items.get(1)).getChildAt(0);
            // Only a down event at (icon, icon) in pixels, with down and event time 0; it sets
            // where the tap was, while the click comes separately below.
            entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, icon, icon, 0));
            entry.performClick();
            host.settle();
            assertEquals("https://site.example/chats", IntentsReachTappTest.page(main));
            assertTrue(items.get(1).isSelected());
            assertFalse(items.get(0).isSelected());
            ViewGroup.MarginLayoutParams circle = (ViewGroup.MarginLayoutParams) items.get(1).findViewById(R.id.bnv_menuitem_bg).getLayoutParams();
            // The cast binds to getDimension before the integer division, e.g. a width of 41.5
            // becomes 41 and the expected margin 20.
            assertEquals((int) main.getResources().getDimension(R.dimen.bnv_menuitem_bg_width) / 2, circle.leftMargin);

            // "more": the sites tapp with the list of find & scan, nearby sites, create a site, settings
            List<Integer> ids = new ArrayList<>();
            for (Tab tab : SlitteApp.getMyChaynsMoreViewTapps()) {
                ids.add(tab.getTappID());
            }
            // 394940 and 442031 are Nearby and Create from TAPPS; the remaining ids come from the
            // app itself.
            assertEquals(List.of(-2, -2, -601, 394940, 442031, -600), ids);
            ((ViewGroup) items.get(4)).getChildAt(0).performClick();
            host.settle();
            assertEquals("https://site.example/sites", IntentsReachTappTest.page(main));
            find(main, TextView.class, "Sites nearby").performClick();
            host.settle();
            assertEquals("https://site.example/nearby", IntentsReachTappTest.page(main));
            ((ViewGroup) items.get(4)).getChildAt(0).performClick();
            find(main, TextView.class, "Settings").performClick();
            // The preference screen is the activity that settle reports as now shown.
            assertTrue(host.settle() instanceof SlittePreferenceActivity);
        }
    }

    @Test
    public void otherSitesOpenInTheChaynsSiteView() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = start(host);

            // a link to another site: chayns-<site>://selectLocation?siteId=
            host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("chayns-77890-12345://selectLocation?siteId=60021-08989"))
                    .setClass(RuntimeEnvironment.getApplication(), SlitteSplashScreenActivity.class));
            assertTrue(main.isChaynsSiteViewVisible());
            // A site reached through a selectLocation link loads as chayns.net followed by its
            // siteId.
            assertEquals("https://chayns.net/60021-08989", ShadowPageWebView.page(main.webviewChaynsSite));
            main.onBackPressed();
            host.settle();
            // Back closes the site view instead of leaving the main screen.
            assertFalse(main.isChaynsSiteViewVisible());

            // a push of another site (PushProcessorService with the site of the myChayns push)
            Bundle site = new Bundle();
            site.putString(BaseFragmentActivity.INTENT_EXTRA_URL_EXTERN, "https://site.example/60021-08989");
            site.putString(BaseFragmentActivity.INTENT_SITEID, "60021-08989");
            site.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
            host.start(new Intent(RuntimeEnvironment.getApplication(), SlitteSplashScreenActivity.class)
                    .setAction(SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION).putExtra("chaynsSite", site));
            assertTrue(main.isChaynsSiteViewVisible());
            // Unlike the link above, the push's external URL is loaded as given.
            assertEquals("https://site.example/60021-08989", ShadowPageWebView.page(main.webviewChaynsSite));
        }
    }

    @Test
    public void pageChangesTheIconOfABottomNavigationEntry() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = start(host);
            List<View> items = new ArrayList<>();
            collect(main.getWindow().getDecorView(), CustomBottomNavigationMenuItem.class, items);
            ((ViewGroup) items.get(1)).getChildAt(0).performClick();
            host.settle();
            // Drawables are captured before the call so the checks below compare object identity.
            ImageView chats = items.get(1).findViewById(R.id.bnvItemIcon);
            ImageView wallet = items.get(2).findViewById(R.id.bnvItemIcon);
            Drawable before = chats.getDrawable();
            Drawable walletBefore = wallet.getDrawable();

            // the page of Chats gives its entry a font icon (chayns call CHANGE_BOTTOMTAB_ICON)
            GeneralCallsInterface calls = (GeneralCallsInterface) shadowOf(AppHost.webView(main.getWindow().getDecorView()))
                    .getJavascriptInterface(GeneralCallsInterface.NAME);
            // itemId 251441 is the Chats tapp in TAPPS; chaynsCall reports true for the handled
            // call.
            assertTrue(calls.chaynsCall(General.CHANGE_BOTTOMTAB_ICON.getValue(), "{\"itemId\":251441,\"iconName\":\"fa-star\"}"));
            host.settle();
            assertNotSame(before, chats.getDrawable());
            // Only the named entry is redrawn: Wallet keeps the very same drawable.
            assertSame(walletBefore, wallet.getDrawable());
        }
    }
}
