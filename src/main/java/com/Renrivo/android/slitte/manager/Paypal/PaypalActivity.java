/*
 * Runs a login page in a WebView and reports the result through EventBus, using the same layout
 * and WebView id as the Instagram screen. The start URL comes from the PAYPAL_URL_EXTERN extra,
 * and OAuthWebViewClient checks every navigation. A navigation to the redirect host with a
 * non-empty code parameter posts OnPaypalLoggedInEvent with that code and false, then closes the
 * activity. Leaving by the back key or the up arrow instead posts a null code with true, so every
 * exit path sends one event.
 */
package com.Renrivo.android.slitte.manager.Paypal;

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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;

public class PaypalActivity extends AppCompatActivity
{
    public static final String TAG = PaypalActivity.class.getName();
    // Login intent extras
    public static final String PAYPAL_URL_EXTERN = "PAYPAL_URL_EXTERN";

    private WebView mWebView;

    static final FrameLayout.LayoutParams FILL =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta);

        Intent intend = getIntent();

        // Stays null when the intent lacks the extra, so launchers must put the start URL under
        // PAYPAL_URL_EXTERN.
        String PAYPAL_URL = null;

        if (intend != null)
        {
            if(intend.hasExtra(PAYPAL_URL_EXTERN)){

                PAYPAL_URL = intend.getStringExtra(PAYPAL_URL_EXTERN);

            }
        }

        if (getSupportActionBar() != null)
        {
            // Matches the status bar color set further down, so both bars share one color.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));

            Spannable title =
                new SpannableString(getSupportActionBar().getTitle());
            title.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, title.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // The title is cleared, so only the tinted up arrow appears in the bar.
            getSupportActionBar().setTitle("");
        }


        Drawable arrowDrawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        // When SlitteApp.isChaynsApp() is true the arrow takes the default scheme color, otherwise
        // the menu active-icon color; SRC_ATOP replaces its color and keeps its alpha.
        if(SlitteApp.isChaynsApp()){
            arrowDrawable.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        }else{
            arrowDrawable.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(arrowDrawable);
        }

        // API21 only
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(Color.parseColor("#F9F9F9"));

        // Dark status bar icons
        findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Looks up the view id from activity_insta, the layout set above, not a payment-specific
        // layout.
        mWebView = findViewById(R.id.instaWebview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Every link the page follows now passes through shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new PaypalActivity.OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(PAYPAL_URL);
    }

    @Override
    public void onBackPressed()
    {
        // Sends a null code with true before the default back handling closes the screen, the same
        // pair the up arrow sends.
        EventBus.getInstance().post(new OnPaypalLoggedInEvent(null, true));
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v(TAG, "onOptionsItemSelected");
        switch(item.getItemId())
        {
            case android.R.id.home:
                // finish only schedules closing, so the event below is still posted in this same
                // call, before super runs.
                finish();
                OnPaypalLoggedInEvent onPaypalLoggedInEvent =  new OnPaypalLoggedInEvent(null,true);
                EventBus.getInstance().post(onPaypalLoggedInEvent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class OAuthWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            try
            {
                Uri uri = Uri.parse(url);
                String authority = uri.getAuthority();

                // Built on each call from the fixed redirect URL; only its host part,
                // login.vendor.example, is used.
                String urlTargetAuthority = Uri.parse("https://login.vendor.example/redirect/v3/index.html").getAuthority();
                if (authority != null && authority.equals(urlTargetAuthority))
                {
                    String code = uri.getQueryParameter("code");
                    // A value of "" from "?code=" fails here, so the WebView shows the redirect
                    // page instead of closing.
                    if (code != null && !TextUtils.isEmpty(code))
                    {
                        OnPaypalLoggedInEvent onPaypalLoggedInEvent =  new OnPaypalLoggedInEvent(code,false);
                        EventBus.getInstance().post(onPaypalLoggedInEvent);
                        finish();
                        // true means the WebView does not load the redirect itself, because the
                        // activity is finishing.
                        return true;
                    }

                }
            }
            catch (Exception e)
            {
                // The exception is only printed; falling through to false lets the WebView load
                // the URL as usual.
                e.printStackTrace();
            }

            return false;
        }

        /**
         * This override and the two after it only call the base class, leaving error and page-load
         * handling to WebViewClient's defaults.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    }

}
