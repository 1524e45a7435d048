/*
 * Exercises the WebChromeClient set on the started app's web view, with m_main, m_web, m_host and
 * NEWS coming from WithStartedApp. It covers a video shown fullscreen in the activity's container
 * and closed by back, a popup window whose first page opens one WebActivity, camera and
 * geolocation requests answered by origin, and single and multiple file choice through an
 * ACTION_CHOOSER result. It also checks that a video is refused where the activity has no
 * fullscreen container.
 */
package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** What the tapp's page asks of the app besides loading: fullscreen video, popups, permissions, files. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsWebChromeClientTest extends WithStartedApp {

    private WebChromeClient chrome() {
        // The client is read back from the web view's Robolectric shadow.
        return shadowOf(m_web).getWebChromeClient();
    }

    @Test
    public void videoGoesFullscreenAndBackClosesIt() {
        View video = new View(m_main);
        boolean[] hidden = {false};
        // The flag records when the app hides the video again through its callback.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup container = m_main.findViewById(R.id.customViewContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(container, video.getParent());
        // While the video is shown canGoBack is true, so back closes the video before any page
        // navigation.
        assertTrue(m_web.canGoBack());

        // Back hides the video through its callback, detaches it, hides the container and makes
        // canGoBack false again.
        m_main.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertFalse(m_web.canGoBack());
    }

    @Test
    public void popupOpensItsPageOnceOnAWebScreen() throws Exception {
        WebView.WebViewTransport transport = m_web.new WebViewTransport();
        // The transport travels inside the message; onCreateWindow returns true and puts the new
        // popup WebView into it.
        assertTrue(chrome().onCreateWindow(m_web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://site.example/popup", null);
        // A second page start, as after a redirect, must not open a second screen.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://site.example/popup?redirected", null);

        // peek leaves the intent queued; settle then returns the WebActivity it started.
        Intent screen = shadowOf(m_main).peekNextStartedActivity();
        assertEquals(WebActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("https://site.example/popup", screen.getStringExtra("INTENT_EXTRA_URL_EXTERN"));
        assertEquals("Slitte", screen.getStringExtra("INTENT_EXTRA_TITLE"));
        Activity web = m_host.settle();
        assertTrue(web instanceof WebActivity);
        assertEquals("https://site.example/popup", com.Renrivo.android.slitte.ShadowPageWebView.page(TappPage.find(web.getWindow().getDecorView(), ChaynsWebView.class)));
        // Nothing else was started, so the redirect opened no further screen.
        assertNull(shadowOf(m_main).getNextStartedActivity());
    }

    @Test
    public void pageGetsCameraLocationAndTheFileItChose() {
        List<String[]> granted = new ArrayList<>();
        // A page of the NEWS origin that asks for the camera is granted exactly the video
        // resource.
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(NEWS);
            }

            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                granted.add(resources);
            }

            public void deny() {
            }
        });
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.get(0));
        // location[1] starts as true, so the assertion below proves retain was passed as false.
        boolean[] location = {false, true};
        chrome().onGeolocationPermissionsShowPrompt(NEWS, (origin, allow, retain) -> {
            location[0] = allow;
            location[1] = retain;
        });
        assertTrue(location[0]);
        assertFalse(location[1]);
        // A request from another origin is refused.
        chrome().onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> location[0] = allow);
        assertFalse(location[0]);

        List<Uri[]> chosen = new ArrayList<>();
        // Even with null params a chooser is started for a result, and the returned data URI
        // reaches the callback as a one-element array.
        assertTrue(chrome().onShowFileChooser(m_web, chosen::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(m_main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(m_main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/7")}, chosen.get(0));
    }

    /** A file input with multiple gets every file picked (the picker hands them as ClipData). */
    @Test
    public void multipleInputGetsEveryPickedFile() {
        List<Uri[]> chosen = new ArrayList<>();
        chrome().onShowFileChooser(m_web, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(m_main).getNextStartedActivityForResult();
        // The picker intent wrapped inside the chooser asks for multiple files.
        assertTrue(chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The picker returns two URIs as ClipData, and the callback receives both in the same
        // order.
        ClipData files = ClipData.newRawUri(null, Uri.parse("content://files/7"));
        files.addItem(new ClipData.Item(Uri.parse("content://files/8")));
        Intent result = new Intent();
        result.setClipData(files);
        shadowOf(m_main).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/7"), Uri.parse("content://files/8")}, chosen.get(0));
    }

    /** A video that its screen has no fullscreen place for is refused, and leaves back and pausing as they were. */
    @Test
    public void videoWithoutAFullscreenPlaceIsRefused() {
        // A plain Activity has no customViewContainer to put a video in.
        ChaynsWebView web = new ChaynsWebView(Robolectric.buildActivity(Activity.class).setup().get());
        ChaynsWebView.ChaynsWebChromeClient chrome = (ChaynsWebView.ChaynsWebChromeClient) shadowOf(web).getWebChromeClient();
        boolean[] hidden = {false};
        chrome.onShowCustomView(new View(m_main), () -> hidden[0] = true);
        // The video is hidden at once through its callback, and no custom view becomes active.
        assertTrue(hidden[0]);
        assertFalse(chrome.isCustomViewActive());
        assertFalse(web.canGoBack());
        // Pausing and reading the content height still work when no custom view was ever shown.
        web.onPause();
        assertTrue(chrome.getContentHeight() >= 0);
    }
}
