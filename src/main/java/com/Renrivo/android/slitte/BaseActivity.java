/*
 * Shared base for the app's activities: it themes the window, status bar and action bar, and
 * attaches a locale-wrapped context. The look is chosen by SlitteApp.isChaynsApp(). When it is
 * true, a fixed light background is used and the title and up arrow are tinted with the default
 * scheme color. Otherwise the ColorManager theme supplies the colors. It also owns a Facebook
 * CallbackManager fed from onActivityResult, and forwards permission results to PermissionManager.
 */
package com.Renrivo.android.slitte;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.LocaleHelper;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.facebook.CallbackManager;
import com.renrivo.utilities.logger.Log;

/**
 * Base activity for the app's activities
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();

    private CallbackManager m_callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "BaseActivitiy");

        // Below API 23 the status bar is made translucent. These window flags are set before
        // super.onCreate, ahead of any content view.
        if (Build.VERSION.SDK_INT < 23) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        // Subclasses need a theme that provides an action bar, since getSupportActionBar() is used
        // here without a null check.
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fresh manager is created on each onCreate. Subclasses reach it through
        // getCallbackManager(), and onActivityResult routes results into it.
        m_callbackManager = CallbackManager.Factory.create();

        if (!SlitteApp.isChaynsApp()) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorManager.getINSTANCE().getToolbar()));
        } else {
            // Only the up arrow shown in this branch is tinted; the other branch keeps the default
            // indicator.
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));

            // The current title is wrapped in a span covering its full length, so the whole title
            // takes the scheme color. SRC_ATOP tints the arrow while keeping its shape.
            Spannable centeredText = new SpannableString(getSupportActionBar().getTitle());
            if (SlitteApp.isChaynsApp()) {
                centeredText.setSpan(new ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()), 0, centeredText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                upArrow.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                centeredText.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, centeredText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                upArrow.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
            }

            getSupportActionBar().setTitle(centeredText);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        // setStatusBarColor exists only from Lollipop. The bar matches either the fixed light
        // background or the toolbar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SlitteApp.isChaynsApp()) {
                getWindow().setStatusBarColor(Color.parseColor("#F9F9F9"));
            } else {
                getWindow().setStatusBarColor(ColorManager.getINSTANCE().getToolbar());
            }
        }

        // Light backgrounds (the fixed one, or LIGHT and PURE modes) get dark status bar icons, a
        // flag that takes effect only from API 23.
        if (SlitteApp.isChaynsApp() || ColorManager.getINSTANCE().getMode() == ColorManager.MODE.LIGHT || ColorManager.getINSTANCE().getMode() == ColorManager.MODE.PURE) {
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Update the task icon and color to match the current theme.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_286x286);
        // The toolbar color is used for the task entry in both themes.
        setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.location_name), icon, ColorManager.getINSTANCE().getToolbar()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super, so results also reach the Facebook flows registered with the shared
        // manager.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to the static PermissionManager after the framework
        // handles it.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so resources loaded there already use the custom language.
        // TextUtils.isEmpty also treats null as empty, leaving base unchanged.
        String languageToLoad = LocaleHelper.getCustomLanguage(base);
        Context ctx = !TextUtils.isEmpty(languageToLoad) ? LocaleHelper.wrap(base, languageToLoad) : base;
        // we want to use the base context, when the language to load is empty
        super.attachBaseContext(ctx);
    }

    /**
     * Returns null until onCreate has run.
     */
    public CallbackManager getCallbackManager() {
        return m_callbackManager;
    }
}
