/*
 * Drives a tab's web view through its page lifecycle. Navigation URLs go to an in-app request
 * handler, to other apps through intents, or back to the web view. While a page loads, a
 * placeholder shows the tab's icon; it fades out when the page finishes and turns into a
 * tap-to-retry error screen on an error or after a 60-second timeout. onPageStarted arms that
 * timeout and an optional kiosk auto-reload on m_reloadHandler, and onPageFinished or
 * onReceivedError disarms them, with m_loadingStarted and m_errorWhileLoading carrying state
 * between those callbacks. Cached resources can be served from app storage, and the nested
 * WebViewResizer pads short pages at the bottom when called from JavaScript.
 */
package com.Renrivo.android.slitte.web;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.IconDrawable;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.ResourceManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.InputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance keeps its own placeholder views, timers and request handler, so every web view
 * needs its own client; the constructor also registers the instance on the app event bus.
 */
public class ChaynsWebViewClient extends WebViewClient {

    /**
     * Shared by all instances and reassigned to a main-looper handler by every constructor call;
     * WebViewResizer uses it to get from its timer thread back to the main thread, and here it is
     * set only in the constructor.
     */
    static Handler UIHandler;

    private static final String TAG = ChaynsWebViewClient.class.getName();
    private Activity m_activity;
    private View m_rlTappPlaceholderContainer;
    private ImageView m_itvTappImage;
    private IconTextView m_itvTappErrorIcon;
    private TextView m_tvTappError;

    /**
     * Pending kiosk auto-reload task, kept so the next onPageStarted can cancel it before posting
     * a new one.
     */
    private Runnable m_reloadRunnable;

    /**
     * Bound to the looper of the thread that builds the client; the kiosk reload and the 60-second
     * load timeout are both posted to and cancelled through it.
     */
    private Handler m_reloadHandler;

    /**
     * For the first tapp of the general group, stays false until the first page start, so the logo
     * is shown only from the second load on.
     */
    private boolean m_firstLoading = false;
    /**
     * Set on every page start and cleared only by the success path of onPageFinished; it gates the
     * placeholder fade-out and the kiosk reload.
     */
    private boolean m_loadingStarted;

    private ImageView chaynsLogoInfocenter;
    private NewChaynsRequestHandler m_requestHandler;


    /**
     * Caches the placeholder's child views, which are all null when no container is given. Tints
     * the icon and error views for the current theme, hides the web view behind the placeholder
     * and creates the handler for in-app calls.
     */
    public ChaynsWebViewClient(Activity activity, ChaynsWebView webView, View rlTappPlaceholderContainer) {
        m_activity = activity;
        m_rlTappPlaceholderContainer = rlTappPlaceholderContainer;
        m_itvTappImage = rlTappPlaceholderContainer != null ? ((ImageView) rlTappPlaceholderContainer.findViewById(R.id.itvTappBackground)) : null;
        m_tvTappError = rlTappPlaceholderContainer != null ? ((TextView) rlTappPlaceholderContainer.findViewById(R.id.tvTappError)) : null;
        m_itvTappErrorIcon = rlTappPlaceholderContainer != null ? ((IconTextView) rlTappPlaceholderContainer.findViewById(R.id.itvTappErrorIcon)) : null;

        // Here the tab is read from the placeholder container's tag, while the callbacks below
        // read it from the web view's tag.
        Tab tab = rlTappPlaceholderContainer != null ? ((Tab) rlTappPlaceholderContainer.getTag()) : null;
        chaynsLogoInfocenter = rlTappPlaceholderContainer != null ? ((ImageView) rlTappPlaceholderContainer.findViewById(R.id.chayns_logo_infocenter)) : null;
        ColorManager.MODE theme = SettingsManager.getINSTANCE().getThemeMode();

        // When the test preference exists, it overrides the configured theme: true forces dark and
        // false forces light.
        if (Preferences.exists(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST")) {
            if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST", false)) {
                theme = ColorManager.MODE.DARK;
            }
            else {
                theme = ColorManager.MODE.LIGHT;
            }
        }

        // By default the color is the title color at 60% of its own alpha; with high text contrast
        // on, it becomes opaque white in dark mode and opaque black otherwise.
        int color = getColorWithAlpha(ColorManager.getINSTANCE().getTitle(), 0.6F);
        if (theme == ColorManager.MODE.DARK) {
            if (SlitteApp.isHighTextContrastEnabled()) {
                color = (0xFFFFFFFF);
            }
        }
        else {
            if (SlitteApp.isHighTextContrastEnabled()) {
                color = (0xFF000000);
            }
        }

        if (tab != null) {
            if (m_itvTappImage != null) {
                if (tab.isHideBackgroundIcon()) {
                    m_itvTappImage.setVisibility(View.GONE);
                    chaynsLogoInfocenter.setVisibility(View.GONE);
                }
                else {
                    // The tab's font icon is rendered to a bitmap and then tinted, so the
                    // background icon matches the color of the error text and icon.
                    Bitmap bm = iconAsBitmap(tab.getIcon());
                    BitmapDrawable backgroundIcon = new BitmapDrawable(m_activity.getResources(), bm);

                    DrawableCompat.setTint(backgroundIcon, color);
                    m_itvTappImage.setImageDrawable(backgroundIcon);
                }
            }

            if (m_itvTappErrorIcon != null) {
                m_itvTappErrorIcon.setText("{fa-repeat}");
                m_itvTappErrorIcon.setTextColor(color);
            }
        }
        if (m_tvTappError != null) {
            m_tvTappError.setTextColor(color);
        }
        m_reloadHandler = new Handler(Looper.myLooper());
        // The web view stays hidden until onPageFinished fades it in.
        webView.setVisibility(View.INVISIBLE);

        if (m_rlTappPlaceholderContainer != null) {
            m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
        }

        m_requestHandler = new NewChaynsRequestHandler(activity, webView);

        // Content debugging can only be toggled on API 19 and up and when the app permits it; the
        // preference decides on or off and defaults to off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SlitteApp.canWebViewDebugging()) {
            WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_DEBUGGING", false));
        }

        // Any exception from registration is swallowed, so construction always finishes.
        try {
            EventBus.getInstance().register(this);
        }
        catch (Exception e) {
        }

        ResourceManager.Builder.build();
        // Every new client replaces the shared handler; all of them point at the main looper.
        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Scales only the alpha channel and keeps RGB. For example, 0xFF336699 with 0.6 gives alpha
     * round(255 × 0.6) = 153, so the result is 0x99336699.
     */
    private int getColorWithAlpha(int color, float alpha) {
        int alpha1 = Math.round(Color.alpha(color) * alpha);
        int red1 = Color.red(color);
        int green1 = Color.green(color);
        int blue1 = Color.blue(color);

        return Color.argb(alpha1, red1, green1, blue1);
    }


    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading", new LogData().add("url", url));
        if (url == null) {
            return false;
        }

        try {

            // Call URLs of either scheme are matched case-insensitively anywhere in the URL and
            // handed to the request handler.
            if (url.toLowerCase().contains("slitte://chaynscall") || url.toLowerCase().contains("chayns://chaynscall")) {
                m_requestHandler.chaynsCall(url);
                return true;
            }
            else if (url.toLowerCase().startsWith("slitte://")) {
                return true;
            }
            else if (url.contains(".mp3")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                webView.getContext().startActivity(intent);
                webView.stopLoading();
                webView.clearView();
                return true;
            }

            else if (url.contains(".mp4") || url.contains(".3gp")) {

                // For facebook video links, login pages stay in the web view. Otherwise the text
                // after the first "!" becomes the video URL; without a "!", indexOf gives -1 and
                // substring(0) keeps the whole URL.
                if (url.contains("facebook.com")) {
                    if (url.contains("login.php")) {
                        return false;
                    }
                    url = url.substring(url.indexOf("!") + 1, url.length());
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                webView.getContext().startActivity(intent);
                webView.stopLoading();
                webView.clearView();
                return true;
            }

            else if (url.startsWith("tel:")) {
                // Opens the dialer with the number filled in; no call is placed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                webView.getContext().startActivity(intent);
                return true;
            }

            else if (url.startsWith("mailto:")) {
                // Comma-separated To and Cc lists become arrays, so two recipients give a
                // two-element array. A missing list becomes an empty array, and a missing subject
                // or body becomes an empty string.
                MailTo data = MailTo.parse(url);

                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.setType("text/plain");

                String[] sendTo = data.getTo() == null ? new String[0] : data.getTo().split(",");
                email.putExtra(Intent.EXTRA_EMAIL, sendTo);

                String[] copyTo = data.getCc() == null ? new String[0] : data.getCc().split(",");
                email.putExtra(Intent.EXTRA_CC, copyTo);

                email.putExtra(Intent.EXTRA_SUBJECT, data.getSubject() == null ? "" : data.getSubject());
                email.putExtra(Intent.EXTRA_TEXT, data.getBody() != null ? data.getBody() : "");

                webView.getContext().startActivity(email);
                return true;
            }

            else if (url.startsWith("intent://")) {

                Context context = webView.getContext();
                // Intent URIs are parsed. Component and selector are cleared and BROWSABLE is
                // added, so resolution goes only by action, data and category.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent == null) {
                    return false;
                }

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // For an http or https target, the browser_fallback_url extra loads in this web
                // view. A missing scheme makes requireNonNull throw, which the catch below turns
                // into a toast and false.
                if (Objects.requireNonNull(intent.getScheme()).equals("https") || intent.getScheme().equals("http")) {

                    webView.loadUrl(intent.getStringExtra("browser_fallback_url"));

                }
                else {
                    /* Try to open app with specified intent */

                    if (info != null) {
                        context.startActivity(intent);
                    }
                    else {
                        String outUrl = intent.getStringExtra("browser_fallback_url");
                        Intent intentBrowsers = new Intent(Intent.ACTION_VIEW, Uri.parse(outUrl));
                        context.startActivity(intentBrowsers);
                    }
                }

                return true;
            }

            else if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;

            }
            else {
                // Any other scheme goes to the system; if no app can handle it, startActivity
                // throws and the catch below reports it.
                Context context = webView.getContext();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "shouldOverrideUrlLoading", new LogData().add("ex_message", ex.getMessage()));
            Toast.makeText(webView.getContext(), SlitteApp.getAppContext().getResources().getString(R.string.no_app_found_to_handle_this), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * The 60-second load timeout task, kept so a later start, finish or error can cancel it.
     */
    private Runnable m_longLoadRunnable;
    /**
     * Set by the timeout or by onReceivedError and reset at each page start; while set,
     * onPageFinished neither marks the tab loaded nor fades the page in.
     */
    private boolean m_errorWhileLoading;

    @SuppressWarnings("deprecation")
    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // The screenshot is hidden only when the activity is not in the middle of an animation.
        if (SlitteActivity.getInstance() != null && !SlitteActivity.getInstance().isAnimating) {
            SlitteActivity.getInstance().hideWebviewScreenshot();
        }
        Log.v(TAG, "onPageStarted", new LogData().add("url", url));
        m_loadingStarted = true;
        ChaynsWebView chaynsWebView = (ChaynsWebView) view;
        chaynsWebView.setWebViewLoading(true);
        m_errorWhileLoading = false;
        if (m_rlTappPlaceholderContainer != null) {
            m_rlTappPlaceholderContainer.setOnClickListener(null);
        }

        Tab tab = (view.getTag() instanceof Tab) ? ((Tab) view.getTag()) : null;
        m_rlTappPlaceholderContainer.setAlpha(1.0f);
        m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
        // In the app variant where isChaynsApp is true, the first tapp of the general group shows
        // the logo instead of the icon; other tapps show the icon and hide the logo.
        if (SlitteApp.isChaynsApp() && TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) != null) {
            int tappId = TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.getAppContext().getResources().getInteger(R.integer.general_group_tappid)).getTappID();
            if (tab != null && tab.getTappID() == tappId) {
                // The first start only flips the flag, so the logo appears from the second start
                // on.
                if (m_firstLoading) {
                    chaynsLogoInfocenter.setVisibility(View.VISIBLE);
                }
                else {
                    m_firstLoading = true;
                }
                m_itvTappImage.setVisibility(View.GONE);
            }
            else {
                m_firstLoading = true;
                chaynsLogoInfocenter.setVisibility(View.GONE);
                m_itvTappImage.setVisibility(View.VISIBLE);
            }
        }
        else {
            m_itvTappImage.setVisibility(View.VISIBLE);
        }

        if (m_tvTappError != null) m_tvTappError.setVisibility(View.GONE);
        if (m_itvTappErrorIcon != null) m_itvTappErrorIcon.setVisibility(View.GONE);

        // A restored web view whose tab has already loaded its URL returns here, skipping the
        // reset, timeout and kiosk reload; onPageFinished clears the restored flag afterwards.
        if (chaynsWebView.isRestoredState() && tab != null && tab.isUrlLoaded()) {
            return;
        }

        int cacheMode = view.getSettings().getCacheMode();

        if (tab != null) {
            tab.setUrlLoaded(false);
        }

        // The web view is reset when the new URL differs from the original one, ignoring case.
        if (view.getOriginalUrl() != null && !view.getOriginalUrl().equalsIgnoreCase(url)) {
            chaynsWebView.reset(); // reset after navigating multiple times to different websites
        }

        // Full-height mode is on when "fullheight=1" appears in the URL, ignoring case;
        // onPageFinished then skips the top padding.
        chaynsWebView.setFullHeight(url.toLowerCase().contains("fullheight=1"));

        if (m_activity != null && m_activity instanceof SlitteActivity) {
            ((SlitteActivity) m_activity).showActionBar();
        }
        // The page stays transparent until the fade in onPageFinished brings the alpha back to 1.
        view.setAlpha(0.0f);

        if (m_rlTappPlaceholderContainer != null && tab != null) {
            // With the default cache mode, the About tab hides the placeholder and every other tab
            // hides the web view behind it.
            if (cacheMode == WebSettings.LOAD_DEFAULT) {
                if (tab.getName() != null && tab.getName().equalsIgnoreCase("About")) {
                    m_rlTappPlaceholderContainer.setVisibility(View.GONE);
                }
                else {
                    view.setVisibility(View.INVISIBLE);
                    m_rlTappPlaceholderContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        chaynsWebView.getChaynsCalls().hideFabButton();

        // Tabs whose browser is "extern", ignoring case, open the URL in another app, stop this
        // load, and skip super.
        if (tab != null && !TextUtils.isEmpty(tab.getBrowser()) && tab.getBrowser().toLowerCase().equals("extern")) {
            view.getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
            view.stopLoading();
            view.clearView();
        }

        else {
            super.onPageStarted(view, url, favicon);
        }

        // In kiosk mode, each start cancels the pending reload and schedules a reload of the tab's
        // URL, or of this URL when there is no tab, after the configured number of seconds; 30
        // gives 30000 ms. The reload runs only if m_loadingStarted is still set, meaning no
        // successful finish has cleared it.
        if (chaynsWebView.iamKioskMode() && SlitteApp.getAppModeSettings() != null && SlitteApp.getAppModeSettings().getAutomaticReload() > 0) {
            if (m_reloadRunnable != null) m_reloadHandler.removeCallbacks(m_reloadRunnable);
            String finalUrl = (tab != null ? ((Tab) view.getTag()).getUrl() : url);
            m_reloadRunnable = () -> {
                if (m_loadingStarted) {
                    ((ChaynsWebView) view).loadUrl(finalUrl);
                }
            };
            m_reloadHandler.postDelayed(m_reloadRunnable, SlitteApp.getAppModeSettings().getAutomaticReload() * 1000);
        }

        if (m_longLoadRunnable != null) {
            m_reloadHandler.removeCallbacks(m_longLoadRunnable);
        }

        // After 60 seconds without a successful finish or an error, the load is marked failed,
        // stopped, and replaced by the error screen.
        m_longLoadRunnable = () -> {
            m_errorWhileLoading = true;
            view.stopLoading();
            showErrorScreen((WebView) view);
        };
        m_reloadHandler.postDelayed(m_longLoadRunnable, 60 * 1000);

        // Scrollbars are turned off only when this URL exactly equals the login dialog URL with
        // "&initialHidden" appended and its parameters replaced.
        String url2 = SettingsManager.getINSTANCE().getLoginDialogUrl();
        url2 = SlitteURLHelper.replaceURLParams(url2 + "&initialHidden");
        if(url2 != null){
            if(url2.equals(url))
            {
                chaynsWebView.setVerticalScrollBarEnabled(false);
                chaynsWebView.setHorizontalScrollBarEnabled(false);
            }
        }
    }

    // Adds bottom padding matching the action bar height to the page body
    public void injectFooter(final IChaynsWebView webView) {
        // The padding is appended to the body's cssText with !important so it wins over page
        // styles; the action bar height is read when this is called.
        webView.loadUrl(
                "javascript:(function() { " +
                        "document.body.style.cssText += 'padding-bottom:" + ActionBarManager.getActionBarHeightForWebView() + "px !important';" +
                        "})()");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPageFinished(WebView view, String urlHistory) {
        Log.v(TAG, "onPageFinished", new LogData().add("url", urlHistory));
        ChaynsWebView chaynsWebView = (ChaynsWebView) view;
        chaynsWebView.setWebViewLoading(false);

        Tab tab = (view.getTag() instanceof Tab) ? ((Tab) view.getTag()) : null;

        // The header's top padding is injected outside the isChaynsApp variant, and only for tabs
        // that ask for it and are not in full-height mode.
        if(!SlitteApp.isChaynsApp() && tab != null && tab.isInjectHeader() && !chaynsWebView.isFullHeight()) {
            int topPadding = ActionBarManager.getActionBarHeightForWebView();

            Log.v("ChaynsWebViewClient", "inject padding: " + topPadding);

            view.loadUrl(
                    "javascript:(function() { " +
                            "document.body.style.cssText += 'padding-top:" + topPadding + "px !important';" +
                            "})()");
        }

        // The URL is built the same way as in onPageStarted; on a match, the page's login view is
        // told to stay hidden.
        String url = SettingsManager.getINSTANCE().getLoginDialogUrl();
        url = SlitteURLHelper.replaceURLParams(url + "&initialHidden");
        if(url != null){
            if(url.equals(urlHistory))
            {
                chaynsWebView.loadUrl("javascript:window.setLoginVisible(false)");
            }
        }

        // A restored, already loaded tab stops here. In either case the restored flag is cleared,
        // so the next load takes the full path.
        if (chaynsWebView.isRestoredState() && tab != null && tab.isUrlLoaded()) {
            chaynsWebView.setIsRestoredState(false);
            return;
        }
        chaynsWebView.setIsRestoredState(false);

        // The tab counts as loaded only without an error; onPageStarted and onReceivedError clear
        // the mark.
        if (tab != null && !m_errorWhileLoading) {
            tab.setUrlLoaded(true);
        }

        // Appends a script tag whose source comes from a string resource.
        if (SlitteApp.isChaynsApp()) {
            view.loadUrl(
                    "javascript:(function() { " +
                            "var script=document.createElement('script');" +
                            " script.setAttribute('type','text/javascript');" +
                            " script.setAttribute('src', '" + m_activity.getResources().getString(R.string.qrscanner_callback_url_live) + "');" +
                            " document.body.appendChild(script); " +
                            "})();");
        }

        int cacheMode = view.getSettings().getCacheMode();
        // The timeout is cancelled only on success; after an error it has already fired or been
        // cancelled.
        if (!m_errorWhileLoading && m_longLoadRunnable != null) {
            m_reloadHandler.removeCallbacks(m_longLoadRunnable);
        }

        // The success path needs no error, a placeholder container, and a mode other than
        // cache-only; cache-only loads report through onLoadFromCacheComplete at the end instead.
        if (!m_errorWhileLoading && m_rlTappPlaceholderContainer != null && cacheMode != WebSettings.LOAD_CACHE_ONLY) {
            // Fade out placeholder
            if (tab != null && (tab.getName() == null || !tab.getName().equalsIgnoreCase("About")) && m_rlTappPlaceholderContainer.getVisibility() != View.GONE) {
                if (m_rlTappPlaceholderContainer.getVisibility() != View.GONE) {
                    if (m_loadingStarted) {
                        m_rlTappPlaceholderContainer.setAlpha(1.0f);
                        // A one-second crossfade: the placeholder goes to alpha 0 and becomes GONE
                        // on end or cancel, while the web view rises from the alpha 0 set in
                        // onPageStarted to 1.
                        m_rlTappPlaceholderContainer.animate()
                                .alpha(0.0f)
                                .setDuration(1000)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        m_rlTappPlaceholderContainer.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        m_rlTappPlaceholderContainer.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });

                        view.setVisibility(View.VISIBLE);
                        view.animate()
                                .alpha(1.0f)
                                .setDuration(1000);
                    }
                }
            }

            // Focus and the visibility notification are sent only while a network connection
            // exists.
            if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {
                super.onPageFinished(view, urlHistory);
                view.requestFocus(View.FOCUS_DOWN);
                chaynsWebView.getChaynsCalls().tappVisibilityChanged("onLoad", "onFocus");
            }

            if (view instanceof ChaynsWebView && chaynsWebView.isSendDocumentReady()) {
                // Passes the tab's global information object as the argument of the page's
                // ChaynsDocumentReady function.
                view.loadUrl("javascript:ChaynsDocumentReady(" + GlobalInformation.getGlobalInformation(tab).toString() + ")");
            }

            // One-shot flag: history is cleared once and the flag is reset.
            if (view instanceof ChaynsWebView && chaynsWebView.isClearHistory()) {
                view.clearHistory();
                chaynsWebView.setClearHistory(false);
            }

            if (tab != null && SlitteApp.getTappCallbacks(tab.getTappID()) != null) {
                // Each ";" in the stored callbacks becomes "();" and "()" is appended, so "a;b"
                // runs as "a();b()"; the callbacks run once and are then removed.
                view.loadUrl("javascript:" + SlitteApp.getTappCallbacks(tab.getTappID()).replace(";", "();") + "()");
                SlitteApp.removeTappCallbacks(tab.getTappID());
            }

            // Clearing the flag stops a pending kiosk reload from firing and blocks a second fade
            // for the same load.
            m_loadingStarted = false;
        }

        // Cache-only loads report completion by event whether or not an error occurred.
        if (cacheMode == WebSettings.LOAD_CACHE_ONLY && view instanceof ChaynsWebView) {
            chaynsWebView.onLoadFromCacheComplete(new OnLoadFromCacheCompleteEvent(urlHistory, view));
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Log.v(TAG, "onReceivedError");
        Log.v("WebViewClient", "onReceivedError: " + failingUrl + " message: " + description);

        m_errorWhileLoading = true;
        if (m_longLoadRunnable != null) {
            m_reloadHandler.removeCallbacks(m_longLoadRunnable);
        }

        showErrorScreen(view);
        view.stopLoading();
        view.clearView();

        Tab tab = (view.getTag() instanceof Tab) ? ((Tab) view.getTag()) : null;

        if (tab != null) {
            tab.setUrlLoaded(false);
        }
    }

    /**
     * Does nothing without a placeholder container. It fades in the error icon and text, fades out
     * and hides the background icon and logo, and arms a tap on the container to retry;
     * onPageStarted removes that listener, so retrying only works while the error is shown.
     */
    private void showErrorScreen(final WebView webView) {
        if (m_rlTappPlaceholderContainer != null) {
            m_rlTappPlaceholderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a tap, the error views fade out over 500 ms and are hidden before the
                    // reload starts.
                    AlphaAnimation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(500);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            m_itvTappErrorIcon.setVisibility(View.GONE);
                            m_tvTappError.setVisibility(View.GONE);

                            // The retry loads the tab's configured URL, not the URL that failed.
                            Tab tab = (Tab) webView.getTag();
                            if (tab != null) {
                                webView.loadUrl(tab.getUrl());
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    m_itvTappErrorIcon.startAnimation(animation);
                    m_tvTappError.startAnimation(animation);
                }
            });

            m_rlTappPlaceholderContainer.setAlpha(1.0f);
            m_tvTappError.setVisibility(View.VISIBLE);
            m_itvTappErrorIcon.setVisibility(View.VISIBLE);

            // The error views fade in over the same 500 ms that the icon and logo take to fade
            // out.
            AlphaAnimation scaleAnimation = new AlphaAnimation(0, 1);
            scaleAnimation.setDuration(500);
            m_itvTappErrorIcon.startAnimation(scaleAnimation);
            m_tvTappError.startAnimation(scaleAnimation);

            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_itvTappImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_itvTappImage.startAnimation(animation);

            animation = new AlphaAnimation(1, 0);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chaynsLogoInfocenter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            chaynsLogoInfocenter.startAnimation(animation);
        }
    }


    /**
     * One-shot request, consumed by the next history update.
     */
    private boolean m_bToClearHistory = false;

    /**
     * Makes the next doUpdateVisitedHistory clear the history instead of recording the entry.
     */
    public void setToClearHistory() {
        m_bToClearHistory = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Log.v(TAG, "doUpdateVisitedHistory");
        // Without a pending request the entry is recorded as usual; otherwise history is cleared,
        // super is skipped, and the request is reset.
        if (!m_bToClearHistory)
            super.doUpdateVisitedHistory(view, url, isReload);
        else {
            m_bToClearHistory = false;
            view.clearHistory();
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Tab tab = (view.getTag() instanceof Tab) ? ((Tab) view.getTag()) : null;
        if (SettingsManager.getINSTANCE().isResourceCaching() && tab != null && tab.isResourceCaching()) {
            WebResourceResponse response = getResource(url);
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    /**
     * Looks up the resource's metadata by URL and opens its file at the app path under
     * /resources/webview/ named by its id, using UTF-8 when no encoding is stored; returns null
     * when there is no entry or no stream.
     */
    private WebResourceResponse getResource(String url) {
        WebviewResource resource = ResourceManager.getINSTANCE().getResource(url);

        if (resource != null) {
            InputStream inputStream = FileManager.getInputStream(FileManager.getAppPath(SlitteApp.getAppContext()) + "/resources/webview/" + resource.getId());
            if (inputStream != null) {
                return new WebResourceResponse(resource.getMimeType(), resource.getEncoding() != null ? resource.getEncoding() : "UTF-8", inputStream);
            }
        }
        return null;
    }

    /**
     * Draws the named font icon into a square ARGB bitmap sized by tapp_icon_canvas_width. Any
     * exception is printed and whatever bitmap exists so far is returned, which may be blank or
     * null.
     */
    private Bitmap iconAsBitmap(final String name) {
        final Bitmap[] bitmap = {null};
        try {
            final Resources res = m_activity.getResources();
            final float imageSize = res.getDimensionPixelSize(R.dimen.tapp_icon_canvas_width);
            bitmap[0] = Bitmap.createBitmap((int) imageSize, (int) imageSize, Bitmap.Config.ARGB_8888);
            final Iconify.IconValue iconValue = IconManager.getINSTANCE().getFontAwesomeIconName(name);


            IconDrawable iconDrawable = new IconDrawable(SlitteApp.getAppContext(), iconValue) {
                @Override
                public void draw(@NonNull Canvas canvas) {


                    TextPaint paint = new TextPaint();

                    paint.setTypeface(Iconify.getTypeface(SlitteApp.getAppContext(), iconValue != null ? iconValue.formattedName() : null));

                    paint.setStyle(Paint.Style.FILL_AND_STROKE);


                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setUnderlineText(false);
                    final String key = String.valueOf(iconValue.character());

                    // The glyph is white in the isChaynsApp variant and uses the body text color
                    // otherwise; the constructor tints the result afterwards anyway.
                    if (SlitteApp.isChaynsApp()) {
                        paint.setColor(0xFFFFFFFF);
                    }
                    else {
                        paint.setColor(ColorManager.getINSTANCE().getBodyText());
                    }
                    paint.setAntiAlias(true);
                    Rect bounds = new Rect();

                    int padding = (int) res.getDimension(R.dimen.tapp_icon_canvas_padding);

                    // The text size starts at the bounds height minus padding; if the glyph is
                    // wider than that height, the size is scaled down. For example, height 100 and
                    // bounds.right 125 give a factor of 0.8 and a size of 80.
                    paint.setTextSize(getBounds().height() - padding);
                    paint.getTextBounds(key, 0, 1, bounds);

                    if (bounds.right > getBounds().height()) {
                        float scalefactor = (float) getBounds().height() / (float) (bounds.right);
                        paint.setTextSize((int) (getBounds().height() * scalefactor));
                        paint.getTextBounds(key, 0, 1, bounds);
                    }

                    // Computes a baseline that centers the glyph box vertically. For example,
                    // height 100 with a glyph from top -70 to bottom 10 (height 80) gives 10 + 80
                    // - 10 = 80, so the glyph spans 10 to 90.
                    float textBottom = (getBounds().height() - bounds.height()) / 2f + bounds.height() + -bounds.bottom;
                    canvas.drawText(key, getBounds().width() / 2f, textBottom, paint);
                }
            }.sizeRes(R.dimen.tapp_icon_placeholder_width);

            Drawable d = iconDrawable.getCurrent();

            // The drawable paints into a canvas backed by the bitmap, so the bitmap holds the
            // rendered icon.
            d.draw(new android.graphics.Canvas(bitmap[0]));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap[0];
    }

    /**
     * Exposed to page JavaScript; it pads the page bottom so short content still fills the screen
     * above the action bar.
     */
    public static class WebViewResizer {

        Context context;
        ChaynsWebView chaynsWebView;
        float screenHeight;

        public WebViewResizer(Context context, ChaynsWebView webview) {
            this.context = context;
            this.chaynsWebView = webview;

            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // This pixel height is overwritten below by heightPixels divided by density, so 1920
            // px at density 3 gives 640.
            screenHeight = size.y;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            float density = this.context.getResources().getDisplayMetrics().density;
            screenHeight = (float) displayMetrics.heightPixels / density;
        }

        @JavascriptInterface
        public void processHeight(String height) {

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final int webviewHeight = chaynsWebView.getContentHeight();

                                // Padding is computed only when the content is taller than the
                                // action bar.
                                if (webviewHeight > ActionBarManager.getActionBarHeightForWebView()) {
                                    // Padding = screen height + action bar height - content
                                    // height. For example, 640 + 56 - 500 = 196 pads 196 px, while
                                    // content of 800 gives a negative value and no padding.
                                    int bottomPadding = (int) (screenHeight + ActionBarManager.getActionBarHeightForWebView() - webviewHeight);

                                    System.out.println("screenHeight: " + screenHeight + ", webviewHeight: " + webviewHeight + ", bottomPadding: " + bottomPadding);

                                    if (bottomPadding > 0) {
                                        // padding required
                                        chaynsWebView.loadUrl(
                                                "javascript:(function() { " +
                                                        "document.body.style.cssText += 'padding-bottom:" + bottomPadding + "px !important';" +
                                                        "})()");
                                    }
                                }
                            }
                            catch (NumberFormatException ex) {
                                Log.v("WebViewClient", "Could not parse webviewHeight " + ex);
                            }
                        }
                    });
                }
            }, 1000);
        }
    }
}
