/*
 * An Activity that shows a sign-in page in a WebView and reports the outcome through the EventBus
 * as an OnAppleLoggedInEvent. The starting URL comes from the launching intent under
 * APPLE_URL_EXTERN. The nested WebViewClient watches each navigation for a redirect to a fixed
 * https callback host that carries a non-empty "code" query parameter. When it finds one, it posts
 * that code and closes the screen. Pressing back or the up arrow posts an event with a null code
 * and a true flag instead, which marks the attempt as cancelled.
 */
package com.Renrivo.android.slitte.manager.Apple;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;

public class AppleActivity extends AppCompatActivity {

    /**
     * Intent extra key under which callers pass the full URL that the WebView opens first.
     */
    public static final String APPLE_URL_EXTERN = "APPLE_URL_EXTERN";

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    public static final String TAG = AppleActivity.class.getName();
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta);

        // Stays null if there is no intent or the extra is absent, and is then handed to loadUrl
        // as it is.
        String loginUrl = null;
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra(APPLE_URL_EXTERN)) {
            loginUrl = intent.getStringExtra(APPLE_URL_EXTERN);
        }

        if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));
            Spannable text = new SpannableString(getSupportActionBar().getTitle());
            text.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The title is cleared, so the bar shows only the tinted up arrow on the light
            // background.
            getSupportActionBar().setTitle("");
        }

        // SRC_ATOP keeps the arrow's shape and alpha but repaints it in the tint color, which is
        // taken from a different source depending on isChaynsApp.
        final Drawable upArrow = this.getResources().getDrawable(R.drawable.ic_arrow_back);
        if (SlitteApp.isChaynsApp())
            upArrow.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        else
            upArrow.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // setStatusBarColor only exists from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.parseColor("#F9F9F9"));

	    final View decorView = findViewById(android.R.id.content);
        // The light-status-bar flag asks for dark status icons so they stay visible on the #F9F9F9
        // bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        mWebView = (WebView) findViewById(R.id.instaWebview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The client must be installed before loadUrl so that the very first redirect is already
        // intercepted.
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(loginUrl);
    }

    @Override
    public void onBackPressed() {
        // A back press counts as a cancellation, so listeners get a null code with the flag set to
        // true before the Activity closes.
        EventBus.getInstance().post(new OnAppleLoggedInEvent(null, true));
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            // The up arrow posts the same cancel event as a back press and finishes, then still
            // falls through to the superclass result.
            case android.R.id.home:
                //cancel login
                OnAppleLoggedInEvent instaEvent = new OnAppleLoggedInEvent(null, true);
                EventBus.getInstance().post(instaEvent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Decides for each navigation whether the WebView loads it or whether it ends the sign-in
     * flow.
     */
    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri sessionUri = Uri.parse(url);
                String topDomain = sessionUri.getAuthority();
                Uri successURI = Uri.parse("https://auth.vendor.example/v2/redirect/apple");
                String callbackDomain = successURI.getAuthority();
                String code = sessionUri.getQueryParameter("code");
                // Any host other than the callback host (compared ignoring case), or any non-https
                // scheme, returns false so the WebView loads the page normally; for example, an
                // http URL to the callback host is not intercepted.
                if (callbackDomain == null || !callbackDomain.equalsIgnoreCase(topDomain)
                        || !"https".equalsIgnoreCase(sessionUri.getScheme())) {
                    return false;
                }
                // Only a non-empty code finishes the flow: the event carries the code with the
                // flag false, and returning true stops the WebView from loading the callback page
                // itself. A callback URL without a code loads normally.
                if (code != null && !TextUtils.isEmpty(code)) {
                    OnAppleLoggedInEvent instaEvent = new OnAppleLoggedInEvent(code, false);
                    EventBus.getInstance().post(instaEvent);
                    finish();
                    return true;
                }

            } catch (Exception e) {
                // A parse failure is only logged, and the navigation then proceeds as usual.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
