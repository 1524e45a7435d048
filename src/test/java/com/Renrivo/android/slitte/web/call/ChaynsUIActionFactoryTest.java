/*
 * Tests the UI action calls a tapp page sends through TappPage: selecting tapps, showing pictures,
 * internal and external pages, video, vibration, phone settings, launcher shortcuts, sub-tapps and
 * the push notification dialog. Each test sends a General call with a JSON argument. It then
 * checks which activity is on top of page.host, what URL a web view shows through
 * ShadowPageWebView, what the system service shadows recorded, or which answers arrived per
 * callback name. Calls made by a page other than the main one pass that page's WebView to
 * page.call.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.ImageSliderActivity;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.events.OnShowMyChaynsPushNotification;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The calls of ChaynsUIActionFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsUIActionFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * The URL last loaded by the web view that AppHost finds in the activity's view tree.
     */
    private static String shownPage(Activity activity) {
        return ShadowPageWebView.page(AppHost.webView(activity.getWindow().getDecorView()));
    }

    @Test
    public void selectTappAndPictureCallsShowThem() throws Exception {
        try (TappPage page = TappPage.start()) {
            // Tapp id 30 is expected to show the imprint page; selecting by showName switches the
            // same screen to the news page.
            assertTrue(page.call(General.SELECT_TAB, "{'id':30}"));
            assertEquals("https://site.example/imprint", shownPage(page.main));
            page.call(General.SELECT_TAB_WITH_PARAMS, "{'showName':'News'}");
            assertEquals("https://site.example/news", shownPage(page.main));

            // startIndex 1 and two URLs must arrive in ImageSliderActivity as an 'images' list of
            // two and a 'startIndex' extra of 1.
            page.call(General.SHOW_PICTURE, "{'startIndex':1,'urls':['https://site.example/a.png','https://site.example/b.png']}");
            Activity slider = page.host.top();
            assertTrue(slider instanceof ImageSliderActivity);
            assertEquals(2, slider.getIntent().getParcelableArrayListExtra("images").size());
            assertEquals(1, slider.getIntent().getIntExtra("startIndex", -1));
        }
    }

    @Test
    public void internalUrlIsShownAndItsCloseParamAnswersTheOpener() throws Exception {
        try (TappPage page = TappPage.start()) {
            // With a title and a callback, the URL opens in WebActivity; 'cb' is answered only
            // when that activity returns its result.
            assertTrue(page.call(General.SHOW_URL, "{'url':'https://site.example/form','title':'Form','callback':'cb'}"));
            Activity internal = page.host.top();
            assertTrue(internal instanceof WebActivity);
            WebView form = AppHost.webView(internal.getWindow().getDecorView());
            assertEquals("https://site.example/form", ShadowPageWebView.page(form));

            // the internal page closes itself with its result
            assertTrue(page.call(form, General.CLOSE_INTERNAL_URL, "{'closeParam':{'accepted':true}}"));
            assertTrue(internal.isFinishing());
            // Robolectric does not pass a finished activity's result to its opener, so the test
            // hands the result code and intent to the main activity itself.
            Intent result = shadowOf(internal).getResultIntent();
            shadowOf(page.main).receiveResult(internal.getIntent(), shadowOf(internal).getResultCode(), result);
            // The closeParam comes back under 'data', and the answer is that JSON as a string,
            // hence the double escaping.
            assertEquals(List.of("\"{\\\"data\\\":{\\\"accepted\\\":true}}\""), page.answers("cb"));
        }
    }

    @Test
    public void externalLinkOpensTheSiteInTheSiteView() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.ADVANCED_EXTERNAL_LINK, "{'siteId':'60021-08989','tappIdUrl':'/tapp/7','param':'?ref=app'}"));
            ChaynsLocationWebView site = TappPage.find(page.main.getWindow().getDecorView(), ChaynsLocationWebView.class);
            // Polls for up to ten seconds, settling the host each round, since the site view loads
            // its URL later.
            long end = System.currentTimeMillis() + 10000;
            while (ShadowPageWebView.page(site) == null && System.currentTimeMillis() < end) {
                page.host.settle();
            }
            // The URL joins siteId, tappIdUrl and param, in that order, after the base address.
            assertEquals("https://chayns.net/60021-08989/tapp/7?ref=app", ShadowPageWebView.page(site));
            assertTrue(site.isShown());
        }
    }

    @Test
    public void videoVibrationAndPhoneSettingsCallsReachTheDevice() throws Exception {
        try (TappPage page = TappPage.start()) {
            // The video opens full screen, with the URL set on its VideoView.
            assertTrue(page.call(General.SHOW_VIDEO, "{'url':'https://site.example/clip.mp4'}"));
            Activity video = page.host.top();
            assertTrue(video instanceof FullScreenVideoActivity);
            assertEquals("https://site.example/clip.mp4",
                    shadowOf(TappPage.find(video.getWindow().getDecorView(), VideoView.class)).getVideoURIString());

            assertTrue(page.call(General.VIBRATE, "{'pattern':[0,300,100,300]}"));
            // The pattern is handed to the Vibrator unchanged.
            assertArrayEquals(new long[]{0, 300, 100, 300}, shadowOf(page.main.getSystemService(Vibrator.class)).getPattern());

            assertTrue(page.call(General.OPEN_PHONE_SETTINGS, "{}"));
            // The newest intent started outside the app opens the app's own details page, named by
            // a package: URI.
            Intent settings = page.host.others.get(page.host.others.size() - 1);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + page.main.getPackageName(), settings.getDataString());
        }
    }

    @Test
    public void shortcutCallPinsThePagesTappOrTheGivenTarget() throws Exception {
        try (TappPage page = TappPage.start()) {
            ShortcutManager launcher = page.main.getSystemService(ShortcutManager.class);
            // Without a target, the shortcut points at the page's own tapp and takes shortName as
            // its label.
            assertTrue(page.call(General.CREATE_TAPP_SHORTCUT, "{'shortName':'Latest'}"));
            assertEquals("Latest", launcher.getPinnedShortcuts().get(0).getShortLabel().toString());

            page.call(General.CREATE_TAPP_SHORTCUT, "{'TappID':20,'urlString':'/chat?room=5','name':'Room 5'}");
            ShortcutInfo room = launcher.getPinnedShortcuts().stream() // (the launcher's list has no order)
                    .filter(shortcut -> "Room 5".contentEquals(shortcut.getShortLabel())).findFirst().orElseThrow();
            // TappID 20 travels in the shortcut's intent under CHAYNS_INTENT_EXTRA_TAPPID.
            assertEquals(20, room.getIntent().getIntExtra("CHAYNS_INTENT_EXTRA_TAPPID", 0));
        }
    }

    @Test
    public void subTappOfThePageOpensAndRemovesItself() throws Exception {
        try (TappPage page = TappPage.start()) {
            // Registers sub-tapp 9001; selecting that id then opens its URL in WebActivity.
            assertTrue(page.call(General.CREATE_OR_UPDATE_SUBTAPP,
                    "{'subTappItem':{'tappID':9001,'name':'Offer','url':'https://site.example/offer','replaceParent':true}}"));
            page.call(General.SELECT_TAB, "{'id':9001}");
            Activity offer = page.host.top();
            assertTrue(offer instanceof WebActivity);
            WebView offerPage = AppHost.webView(offer.getWindow().getDecorView());
            assertEquals("https://site.example/offer", ShadowPageWebView.page(offerPage));

            // the sub-tapp's own page removes it: its screen closes and the tapp is gone
            assertTrue(page.call(offerPage, General.CLOSE_OR_REMOVE_SUBTAPP, "{'subTappId':9001}"));
            assertTrue(offer.isFinishing());
            // Selecting the removed id opens nothing, so the main activity stays on top.
            page.call(General.SELECT_TAB, "{'id':9001}");
            assertSame(page.main, page.host.top());
        }
    }

    @Test
    public void myChaynsNotificationsCallAsksForTheSitesPushesTheUserTurnedOff() throws Exception {
        try (TappPage page = TappPage.start()) {
            List<String> asked = new ArrayList<>();
            // Records the site id of each OnShowMyChaynsPushNotification event posted on the bus.
            EventBus.getInstance().register(new Object() {
                @Subscribe
                public void on(OnShowMyChaynsPushNotification event) {
                    asked.add(event.getSiteId());
                }
            });
            page.signIn("anna.berg@example.org", "Sommer-2024");
            // Sign-in loads the push data later, so the test settles until the site's entry exists
            // before changing it.
            page.host.settleUntil(() -> MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist("77890-12345"));
            MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(1234, false); // the user's choice in the push settings

            assertTrue(page.call(General.SHOW_MYCHAYNS_NOTIFICATIONS_DIALOG, "{'siteId':'77890-12345'}"));
            // The event is posted later; two seconds of main looper time let it arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Exactly one event, for the site that was asked about.
            assertEquals(List.of("77890-12345"), asked);
        }
    }
}
