/*
 * Opens a single URL taken from the launching intent in a ChaynsLocationWebView inside a
 * SwipeRefreshLayout, sending request headers that can carry a bearer token and always carry the
 * app version code. Pull-to-refresh reloads the current page and keeps the token only while the
 * page's host matches the host of the starting URL. onCreate colours the action bar and status bar
 * by app type and colour mode. The activity receives keyboard events from the event bus only
 * between onResume and onPause, and onDestroy tears the web view down. MyWebViewClient hands tel
 * and mailto links to other apps, keeps non-http(s) links from loading and ends the refresh
 * spinner when a page finishes.
 */
package com.Renrivo.android.slitte.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic WebView implementation purely for intent delivery
 *
 */
public class SimpleWebActivity extends BaseFragmentActivity {

    /**
     * Of these keys, onCreate reads only INTENT_EXTRA_URL_EXTERN and INTENT_EXTRA_TITLE, plus the
     * literal "INTENT_EXTRA_SEND_AUTH".
     */
    public static final String INTENT_COLOR_MODE = "INTENT_COLOR_MODE";
    public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";
    public static final String INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN";
    public static final String INTENT_LOGIN = "INTENT_LOGIN";
    public static final String INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR";
    public static final String INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION";
    public static final String INTENT_SITEID = "INTENT_SITEID";
    public static final String TAG = SimpleWebActivity.class.getName();
    private ChaynsLocationWebView myWebView;
    private String url;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private boolean sendAuth;
    private RelativeLayout mainLayout;
    /**
     * Bottom margin of mainLayout saved while the keyboard is shown, so it can be put back when
     * the keyboard hides.
     */
    private int currentBottomMargin;
    private String siteTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_webview);
        mainLayout = findViewById(R.id.mainLayout);
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        myWebView = new ChaynsLocationWebView(this);
        // -1 is MATCH_PARENT, so the web view fills the refresh layout in both directions.
        myWebView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        mySwipeRefreshLayout.addView(myWebView);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);
        }

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra(INTENT_EXTRA_URL_EXTERN)) {
                url = intent.getStringExtra(INTENT_EXTRA_URL_EXTERN);
            }

            // Stays false unless the extra is present, and then no Authorization header is ever
            // sent.
            if (intent.hasExtra("INTENT_EXTRA_SEND_AUTH")) {
                sendAuth = intent.getBooleanExtra("INTENT_EXTRA_SEND_AUTH", false);
            }

            if (intent.hasExtra(SimpleWebActivity.INTENT_EXTRA_TITLE)) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(intent.getStringExtra(SimpleWebActivity.INTENT_EXTRA_TITLE));
                }
            }
        }

        // Built once and reused by the first load and by every refresh; a refresh that must drop
        // the token works on a copy, so this map keeps it.
        final Map<String, String> map = new HashMap<>();
        String web_token = LoginManager.getInstance().getWebToken();

        if (sendAuth) {
            map.put("Authorization", "Bearer " + web_token);
        }

        // Sends the app version code as a header on every request made with this map.
        map.put("X-mychanys", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

        myWebView.setWebViewClient(new MyWebViewClient());

        mySwipeRefreshLayout.setOnRefreshListener(() -> {
            if (myWebView != null) {
                try {
                    String currentUrl = myWebView.getUrl();
                    Map<String, String> headers = map;
                    if (sendAuth && (url == null || currentUrl == null
                            || !TextUtils.equals(Uri.parse(currentUrl).getHost(), Uri.parse(url).getHost()))) {
                        headers = new HashMap<>(map);
                        headers.remove("Authorization");
                    }
                    myWebView.loadUrl(currentUrl, headers);
                } catch (Exception e) {
                    e.printStackTrace();
                    myWebView.reload();
                }
            }
        });

        // Other apps use the toolbar colour from ColorManager; the chayns app uses a fixed light
        // bar, a tinted title and a tinted back arrow.
        if (!SlitteApp.isChaynsApp()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorManager.getINSTANCE().getToolbar()));
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));

                Spannable title = new SpannableString(getSupportActionBar().getTitle());
                if (SlitteApp.isChaynsApp()) {
                    title.setSpan(new ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    title.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                getSupportActionBar().setTitle(title);
            }

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);

            if (SlitteApp.isChaynsApp()) {
                upArrow.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                upArrow.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SlitteApp.isChaynsApp()) {
                getWindow().setStatusBarColor(Color.parseColor("#F9F9F9"));
            } else {
                getWindow().setStatusBarColor(ColorManager.getINSTANCE().getToolbar());
            }
        }

        // Dark status bar icons for the chayns app and for the LIGHT and PURE colour modes, which
        // have light bars.
        if (SlitteApp.isChaynsApp() || ColorManager.getINSTANCE().getMode() == ColorManager.MODE.LIGHT || ColorManager.getINSTANCE().getMode() == ColorManager.MODE.PURE) {
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Without a URL extra, nothing is loaded and the web view stays empty.
        if (!TextUtils.isEmpty(url)) {
            myWebView.loadUrl(url, map);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so onKeyboardShown runs only while the
        // activity is in the foreground.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Errors from unregister are caught and printed so that pausing carries on.
        try {
            EventBus.getInstance().unregister(this);
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page and stops loading, clears pending handler messages, detaches the view
        // from its parent and drops its clients and tag, then destroys it. The field is nulled so
        // the refresh listener and onBackPressed skip it.
        if (myWebView != null) {
            myWebView.loadUrl("about:blank");
            myWebView.stopLoading();

            if (myWebView.getHandler() != null) {
                myWebView.getHandler().removeCallbacksAndMessages(null);
            }

            myWebView.removeAllViews();

            ViewGroup parent = (ViewGroup) myWebView.getParent();

            if (parent != null) {
                parent.removeView(myWebView);
            }

            myWebView.setWebChromeClient(null);
            myWebView.setWebViewClient(null);
            myWebView.setTag(null);
            myWebView.clearHistory();
            myWebView.destroy();
            myWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view's own history first and closes the activity only when there is
        // nothing left to go back to.
        if (myWebView != null) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish();
                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
            }
        } else {
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        // The home button closes at once, without walking the web history, and still passes the
        // item on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * React on onKeyboardShown event
     *
     * @param event {@link OnShowKeyboardEvent} instance
     */
    @Subscribe
    public void onKeyboardShown(OnShowKeyboardEvent event) {
        // On show, the current bottom margin is saved and set to 0; on hide, it is restored and
        // the saved value reset. Example: margin 56, show gives 0 with 56 stored, hide gives 56
        // with 0 stored.
        if (event == null) return;

        FrameLayout.LayoutParams currentLp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        if (currentLp == null) return;

        if (event.isShowing()) {
            currentBottomMargin = currentLp.bottomMargin;
            currentLp.bottomMargin = 0;
            mainLayout.setLayoutParams(currentLp);
        } else {
            currentLp.bottomMargin = currentBottomMargin;
            mainLayout.setLayoutParams(currentLp);
            currentBottomMargin = 0;
        }
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Set true on every intercepted navigation and back to false when a page starts loading.
         */
        boolean isRedirected;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            this.isRedirected = true;
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, mt.getTo() == null ? new String[0] : mt.getTo().split(","));
                i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() == null ? new String[0] : mt.getCc().split(","));
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
                i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody() == null ? "" : mt.getBody());
                view.getContext().startActivity(i);
                return true;
            }
            // Links with this prefix are consumed and not loaded.
            if (url.startsWith("chayns-60021-08989")) {
                Uri.parse(url).getAuthority();
                return true;
            }
            // Returning false lets the web view load only http and https links; every other scheme
            // left is consumed with true.
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return true;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            this.isRedirected = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CookieManager.getInstance().getCookie("https://chayns.net");
            if (!this.isRedirected)
                this.isRedirected = true;
            // Stops the pull-to-refresh spinner after every finished page, whether the load came
            // from a refresh or from navigation.
            mySwipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Cancels the load on every SSL error; a certificate that failed validation is never accepted.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }
}
