/*
 * Shows a web page as an overlay that slides up from the bottom of the current activity, sends it
 * a JSON payload through a JavaScript call, and hands its result back to a caller-supplied
 * callback. createWebDialog records the activity, callbacks and content, builds a query-string URL
 * with getUrl, and on the UI thread inflates the container and loads the page in setupWebView.
 * When the page finishes loading without error, DialogWebViewClient calls showWebDialog, which
 * pushes the content into the page and attaches the container to the activity's content view;
 * otherwise resetWebDialogs tears it down. The isProcessing flag drops further createWebDialog
 * calls until resetWebDialogs clears it, while event-bus subscribers resize or dismiss the
 * overlay.
 */
package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.LocaleHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent;
import com.Renrivo.android.slitte.events.OnShowWebDialogEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields describe the one dialog currently being built or shown; resetWebDialogs clears the view
 * state and flags so the next createWebDialog can start over.
 */
public class WebDialog {

    private final String TAG = WebDialog.class.getName();
    private final static String JS_INTERFACE = "chaynsMessage";

    private ChaynsWebView mWebViewDialog;
    /**
     * Created lazily by getInstance; later calls return this same object.
     */
    private static WebDialog Instance;
    private Callback<JsonObject> webDialogCallback;
    private Callback<String> mPostMessageCallback;
    private Activity mActivity;
    private Object webDialogContent;
    private View vWebDialog;
    /**
     * Set true only at the end of showWebDialog and false in createWebDialog and resetWebDialogs;
     * onPageFinished uses it to choose between showing and tearing down.
     */
    private boolean webDialogIsShown;
    private String webDialogServerUrl;
    /**
     * True on the first call, or when the requesting activity's class differs from the previous
     * one's.
     */
    private boolean newActivity = false;
    private RelativeLayout rlContainer;
    private ViewGroup rootView;
    private boolean forceCloseWebDialog;
    /**
     * -1 is the sentinel for "no saved margin"; onKeyboardShown stores the pre-keyboard margin
     * here and restores it when the keyboard hides.
     */
    private int currentBottomMargin = -1; // Default is not showing
    private int currentTappId;
    private boolean mShowTappBar;
    /**
     * Guards against overlapping requests; set in createWebDialog and cleared only by
     * resetWebDialogs.
     */
    private boolean isProcessing = false;

    public WebDialog() {
        EventBus.getInstance().register(this);
    }

    public ChaynsWebView getWebViewDialog() {
        return mWebViewDialog;
    }

    public static WebDialog getInstance() {
        if (Instance == null) Instance = new WebDialog();
        return Instance;
    }

    public synchronized void createWebDialog(Activity activity, Callback<JsonObject> callback,
                                             boolean showTappBar, boolean forceLoadNewDialog, boolean lockRotation,
                                             String serverUrl, Object webDialogContent, Callback<String> postMessageCallback) {

        // A request that arrives while another dialog is being set up or shown is discarded, not
        // queued.
        if (this.isProcessing) {
            Log.w(TAG, "DROP DIALOG");
            return;
        }

        this.isProcessing = true;

        Log.v(TAG, "createWebDialog " + new Gson().toJson(webDialogContent));
        // On the first call mActivity is null, so ai2 stays null and newActivity becomes true. If
        // a lookup throws, the field keeps its previous value.
        PackageManager pm = activity.getPackageManager();
        try {
            ComponentName cn = activity.getComponentName();
            ActivityInfo ai = pm.getActivityInfo(cn, 0);
            ActivityInfo ai2 = null;
            if (mActivity != null) {
                ComponentName cn2 = mActivity.getComponentName();
                ai2 = pm.getActivityInfo(cn2, 0);
            }
            // Local variable that shadows the field; it is copied into the field only after both
            // lookups succeed.
            boolean newActivity = false;

            if (ai2 == null || ai == null) {
                newActivity = true;
            } else if (!ai.name.equals(ai2.name)) {
                newActivity = true;
            }

            this.newActivity = newActivity;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Captured before any UI work, so getCurrentTappId reports the tapp that was active when
        // the dialog was requested.
        currentTappId = TabManager.getINSTANCE().getCurrentTappId();
        mActivity = activity;
        // The field assignments below run inside the UI-thread runnable, so a caller off the main
        // thread may return before they are applied.
        mActivity.runOnUiThread(() -> {

            webDialogCallback = callback;
            this.webDialogContent = webDialogContent;
            mShowTappBar = showTappBar;
            this.mPostMessageCallback = postMessageCallback;
            webDialogIsShown = false;

            // Must come before setupWebView: that method loads webDialogServerUrl, and
            // DialogWebViewClient compares navigations against it.
            webDialogServerUrl = getUrl(serverUrl);

            setupWebView();
            if (lockRotation) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            rootView.setFitsSystemWindows(false);
        });
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        Log.v(TAG, "setupWebView");

        try {
            // The activity's content frame; showWebDialog later attaches the container to it with
            // FrameLayout.LayoutParams.
            rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
            // Inflated without a parent, so nothing is on screen until showWebDialog adds
            // rlContainer to rootView.
            vWebDialog = mActivity.getLayoutInflater().inflate(R.layout.web_dialog_layout, null);
            rlContainer = (RelativeLayout) vWebDialog.findViewById(R.id.rlContainer);

            mWebViewDialog = new ChaynsWebView(mActivity);
            mWebViewDialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rlContainer.addView(mWebViewDialog);

            mWebViewDialog.setWebViewClient(new DialogWebViewClient());
            // A transparent background lets the activity show through wherever the page draws
            // nothing.
            mWebViewDialog.setBackgroundColor(Color.TRANSPARENT);
            // Exposes postMessage to page scripts under the name chaynsMessage; only methods
            // marked @JavascriptInterface are reachable.
            mWebViewDialog.addJavascriptInterface(this, JS_INTERFACE);

            Map<String, String> headers = new HashMap<>();
            String token = LoginManager.getInstance().getWebToken();

            // The Authorization header is sent only when a web token exists, so without a login
            // the page loads anonymously.
            if (token != null)
                headers.put("Authorization", "Bearer " + token);

            headers.put("X-mychanys", "" + StaticMethods.getVersionCode(SlitteApp.getAppContext()));

            mWebViewDialog.getSettings().setJavaScriptEnabled(true);
            mWebViewDialog.loadUrl(webDialogServerUrl, headers);

            mWebViewDialog.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Returning true promises WebView that filePathCallback will be answered;
                    // SlitteActivity is responsible for completing it.
                    SlitteActivity.getInstance().handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams);
                    return true;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.v(TAG, "WV Console", new LogData().add("console_message", consoleMessage.message()));
                    return super.onConsoleMessage(consoleMessage);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks per-page state: onPageStarted resets both flags, and onPageFinished reads them to
     * decide whether the dialog appears.
     */
    private class DialogWebViewClient extends WebViewClient {

        boolean isRedirected;
        boolean errorFound;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The dialler opens with the number filled in, without placing the call.
            if (url.startsWith("tel:")) { // tel link should use default dialler
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }

            if (url.startsWith("mailto:")) {

                final MailTo mt = MailTo.parse(url);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");


                // Recipient lists are split on commas, so a To field holding two comma-separated
                // addresses becomes a two-element array; missing fields become an empty array or
                // an empty string.
                intent.putExtra(Intent.EXTRA_EMAIL, mt.getTo() == null ? new String[]{} : mt.getTo().split(","));
                intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? new String[]{} : mt.getCc().split(","));
                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody() != null ? mt.getBody() : "");

                view.getContext().startActivity(intent);

                return true;
            }

            // Only an exact match, including the whole query string built by getUrl, stays inside
            // the WebView; any other link opens in a Custom Tab and the dialog keeps its page.
            if (url.equals(webDialogServerUrl)) {
                isRedirected = true;
                return false;
            }

            openChromeCustomTab(url);
            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new load starts clean, so an error on an earlier page does not block showing
            // this one.
            isRedirected = false;
            errorFound = false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            Log.v(TAG, "onPageFinished", new LogData().add("isRedirected", isRedirected).add("errorFound", errorFound).add("webDialogIsShown", webDialogIsShown));

            // After any finished load the page counts as redirected, whether or not
            // shouldOverrideUrlLoading saw it.
            if (!isRedirected) isRedirected = true;

            // If the baseUrl can be visited, the redirect link can be visited later
            // Once the baseUrl cannot be loaded (no internet connection), don't allow anybody to visit the redirected dialog
            if (!errorFound) {
                if (!webDialogIsShown) {
                    showWebDialog();
                }
            }
            // Also reached when showWebDialog returns early (no container, no content or content
            // that is not a JSON object); the reset clears isProcessing so later requests are
            // accepted.
            if (!webDialogIsShown) {
                resetWebDialogs();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This overload reports failures of the main page only, so an error in a sub-resource
            // does not stop the dialog from showing.
            this.errorFound = true;
            Log.e(TAG, "BaseUrl Error: " + failingUrl + " " + errorCode + " " + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificates that fail validation are never accepted
            handler.cancel();
        }

    }


    /**
     * Uses serverUrl when non-empty, otherwise the live URL from resources, and strips a single
     * trailing slash, so "x//" becomes "x/".
     */
    private String getUrl(String serverUrl) {

        String url = mActivity.getResources().getString(R.string.webdialog_url_live);

        if (serverUrl != null && !TextUtils.isEmpty(serverUrl)) {
            url = serverUrl;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        SettingsManager settingsManager = SettingsManager.getINSTANCE();
        ColorManager.MODE mode = settingsManager.getThemeMode();

        String lang = LocaleHelper.getCustomLanguage(SlitteApp.getAppContext());

        if (lang == null)
            lang = "";

        String siteId = SlitteApp.getSiteID();

        String appVersion = String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext()));

        // Example: a default color of 0xFF123456 is masked to 0x123456 and written as "123456".
        // colormode is 0 in the chayns app, otherwise the theme mode's ordinal. A null language
        // yields an empty "lang=" parameter.
        return url +
                "?colormode=" + (SlitteApp.isChaynsApp() ? String.valueOf(0) :
                String.valueOf(mode.ordinal())) +
                "&color=" + String.format("%06X", (0xFFFFFF & SlitteApp.getDefaultColorSchemeColor())) +
                "&colorscheme=" + SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor()) +
                "&os=Android" +
                "&displaysize=" + Double.toString(StaticMethods.getDisplaySize(SlitteApp.getAppContext())) +
                "&lang=" + lang +
                "&fontid=" + settingsManager.getFont() +
                "&siteId=" + siteId +
                "&AppVersion=" + appVersion;

    }

    /**
     * The builder gets no session; setPackage below pins the tab to Chrome instead of letting the
     * system pick a browser.
     */
    private void openChromeCustomTab(String url) {

        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
        intentBuilder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());

        // The back-arrow bitmap replaces the default close icon, so the tab reads as a step back
        // to the dialog.
        Bitmap backButton = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_arrow_back);

        intentBuilder.setCloseButtonIcon(backButton);
        intentBuilder.setShowTitle(true);
        intentBuilder.addDefaultShareMenuItem();
        intentBuilder.enableUrlBarHiding();

        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(mActivity, Uri.parse(url));

    }

    private void showWebDialog() {

        // Returning here leaves webDialogIsShown false, so onPageFinished then calls
        // resetWebDialogs.
        if (rlContainer == null || webDialogContent == null) return;

        Log.v(TAG, "showWebDialog");

        JSONObject jsonO = null;
        try {
            Gson gson = new Gson();
            // The content is serialized with Gson and re-parsed as an org.json object; content
            // that is an array or a primitive throws, jsonO stays null, and the dialog is not
            // shown.
            String dataString = gson.toJson(webDialogContent);
            jsonO = new JSONObject((dataString));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonO == null) return;

        // A javascript: URL runs in the loaded page, calling window.dialog.receiveAppCall with the
        // content as an object literal.
        String functionCall = "javascript:window.dialog.receiveAppCall(";

        String dataString = jsonO.toString();

        String jsBridgeString = functionCall + dataString + ");";

        mWebViewDialog.loadUrl(jsBridgeString);

        Resources res = mActivity.getResources();

        Animation slideUpAnim = AnimationUtils.loadAnimation(this.mActivity, R.anim.slide_in_from_bottom);
        slideUpAnim.setDuration(res.getInteger(R.integer.dialogwebview_in_out_duration));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        int bottomMargin = 0;

        // Example: at density 3.0 the margin is 55.5 × 3 = 166.5, truncated to 166 px.
        if (mActivity instanceof SlitteActivity) {
            // Leave room for the tapp bar
            bottomMargin = (int) (55.5 * Resources.getSystem().getDisplayMetrics().density);
        }

        int flags = mActivity.getWindow().getAttributes().flags;

        // If this flag is not set return bottomMargin as it is.
        if ((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0) {
            // A resource id of 0 means the platform defines no navigation bar height, so nothing
            // is added.
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                bottomMargin += res.getDimensionPixelSize(resourceId);
        }

        params.bottomMargin = bottomMargin;

        // After the first show the container is already attached, so only its layout params are
        // updated.
        if (rlContainer.getParent() == null) {
            rootView.addView(rlContainer, params);
        } else {
            rlContainer.setLayoutParams(params);
        }

        rlContainer.setVisibility(View.VISIBLE);

        mWebViewDialog.setVisibility(View.VISIBLE);
        // Set before the event is posted so subscribers receive true.
        webDialogIsShown = true;
        rlContainer.startAnimation(slideUpAnim);

        EventBus.getInstance().post(new OnShowWebDialogEvent(webDialogIsShown));
        Log.v(TAG, "showWebDialog finished");
    }

    /**
     * With forwardBack true the dialog stays up: only the result is delivered, or, with no
     * callback or no object, the page's back-button callback runs before teardown.
     */
    public void dismissWebViewDialog(Object jsonObj, boolean forwardBack) {

        if (!forwardBack)
            resetWebDialogs();

        JsonObject result = null;

        // A failed conversion still delivers a null result; clearing the callback afterwards means
        // it fires at most once per dialog.
        if (webDialogCallback != null && jsonObj != null) {
            try {
                Gson gson = new Gson();
                String dataString = gson.toJson(jsonObj);
                JSONObject jsonO = new JSONObject(dataString);

                JsonParser parser = new JsonParser();
                result = parser.parse(jsonO.toString()).getAsJsonObject();

            } catch (Exception e) {
                e.printStackTrace();
            }

            webDialogCallback.callback(result);
            webDialogCallback = null;

            if (forwardBack) {
                return;
            }

            animateWebDialogDismissal();

        } else {

            // With no callback or no object, the page's own back-button handler, if it registered
            // one, is told about the close with null.
            forceCloseWebDialog = true;

            IChaynsWebView calls = getWebViewDialog().getChaynsCalls();

            if (calls.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
                calls.getCallback(ChaynsWebViewCallback.BACK_BUTTON).callback(null);
            }

            animateWebDialogDismissal();
        }
    }

    /**
     * resetWebDialogs runs first, so webDialogIsShown is already false when the queued runnable
     * posts the event, and subscribers learn that the dialog is hidden.
     */
    private void animateWebDialogDismissal() {
        resetWebDialogs();

        mActivity.runOnUiThread(() -> {
            try {
                EventBus.getInstance().post(new OnShowWebDialogEvent(webDialogIsShown));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public boolean isWebDialogIsShown() {
        return webDialogIsShown;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    /**
     * After a reset, rlContainer is null but the inflated vWebDialog still holds the container, so
     * it is looked up again before toggling visibility.
     */
    public void hideShowWebDialog(final boolean show) {
        if (rlContainer == null && vWebDialog != null) {
            rlContainer = (RelativeLayout) vWebDialog.findViewById(R.id.rlContainer);
        }

        if (rlContainer == null) return;

        mActivity.runOnUiThread(() -> rlContainer.setVisibility(show ? View.VISIBLE : View.GONE));
    }

    /**
     * View teardown is queued on the UI thread, while the two flags are cleared immediately on the
     * calling thread, so a new createWebDialog may be accepted before the old views are removed.
     */
    public void resetWebDialogs() {
        Log.v(TAG, "resetWebDialogs");
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                // The WebView is destroyed before its container is detached from rootView.
                if (mWebViewDialog != null) mWebViewDialog.destroy();

                if (rlContainer != null) rootView.removeView(rlContainer);

                rlContainer = null;
            });
        }

        webDialogIsShown = false;
        this.isProcessing = false;
    }

    @Subscribe
    public void onKeyboardShown(OnShowKeyboardEvent event) {

        // Events are ignored while the app is in the background or no container exists.
        if (event == null || !SlitteApp.isActivityInForground() || rlContainer == null)
            return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rlContainer.getLayoutParams();

        if (params == null) return;

        if (event.isShowing()) {
            // The margin is saved only once, so repeated show events with different keyboard
            // heights do not overwrite it. Example: 166 becomes 800 while the keyboard shows and
            // goes back to 166 on hide.
            if (currentBottomMargin == -1) {
                currentBottomMargin = params.bottomMargin;
            }

            params.bottomMargin = event.getValue();
            rlContainer.setLayoutParams(params);
        } else {
            params.bottomMargin = currentBottomMargin;
            rlContainer.setLayoutParams(params);
            currentBottomMargin = -1;
        }
    }

    @Subscribe
    public void onBackPressed(OnBackPressedEvent event) {
        // Only a visible dialog consumes the back press; dismissing with null takes the branch
        // that calls the page's back-button callback.
        if (rlContainer != null && rlContainer.getVisibility() == View.VISIBLE) {
            dismissWebViewDialog(null, false);
        }
    }

    @JavascriptInterface
    public void postMessage(final String message) {
        // Called from page script as chaynsMessage.postMessage(text); WebView runs bridge methods
        // on its own background thread, not the UI thread.
        mPostMessageCallback.callback(message);
    }
}
