package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ImageSliderActivity;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The calls of ChaynsUIActionFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsUIActionFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    private static String shownPage(Activity activity) {
        return ShadowPageWebView.page(AppHost.webView(activity.getWindow().getDecorView()));
    }

    @Test
    public void selectTappAndPictureCallsShowThem() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SELECT_TAB, "{'id':30}"));
            assertEquals("https://site.example/imprint", shownPage(page.main));
            page.call(General.SELECT_TAB_WITH_PARAMS, "{'showName':'News'}");
            assertEquals("https://site.example/news", shownPage(page.main));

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
            assertTrue(page.call(General.SHOW_URL, "{'url':'https://site.example/form','title':'Form','callback':'cb'}"));
            Activity internal = page.host.top();
            assertTrue(internal instanceof WebActivity);
            WebView form = AppHost.webView(internal.getWindow().getDecorView());
            assertEquals("https://site.example/form", ShadowPageWebView.page(form));

            // the internal page closes itself with its result
            assertTrue(page.call(form, General.CLOSE_INTERNAL_URL, "{'closeParam':{'accepted':true}}"));
            assertTrue(internal.isFinishing());
            Intent result = shadowOf(internal).getResultIntent();
            shadowOf(page.main).receiveResult(internal.getIntent(), shadowOf(internal).getResultCode(), result);
            assertEquals(List.of("\"{\\\"data\\\":{\\\"accepted\\\":true}}\""), page.answers("cb"));
        }
    }

    @Test
    public void externalLinkOpensTheSiteInTheSiteView() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.ADVANCED_EXTERNAL_LINK, "{'siteId':'60021-08989','tappIdUrl':'/tapp/7','param':'?ref=app'}"));
            ChaynsLocationWebView site = TappPage.find(page.main.getWindow().getDecorView(), ChaynsLocationWebView.class);
            long end = System.currentTimeMillis() + 10000;
            while (ShadowPageWebView.page(site) == null && System.currentTimeMillis() < end) {
                page.host.settle();
            }
            assertEquals("https://chayns.net/60021-08989/tapp/7?ref=app", ShadowPageWebView.page(site));
            assertTrue(site.isShown());
        }
    }
}
