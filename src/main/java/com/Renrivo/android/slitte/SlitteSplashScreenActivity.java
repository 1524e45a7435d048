package com.Renrivo.android.slitte;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.renrivo.utilities.logger.Log;

/**
 * The launcher. It starts the first load of the site's data (settings, tapps and, when logged in, the user) unless
 * the login already did, then hands the intent it was started with (deep links chayns-&lt;site&gt;://selectTapp and
 * selectLocation, shortcuts, push notifications, the QR code widget, beacon notifications, the restart after a
 * reset) on to the main screen, which acts on it; where the app can be used only logged in and nobody is, to the
 * login screen instead (StartLoginActivity in the chayns app, else ForceLoginActivity, which goes on to the main
 * screen with the same intent). The browser's way back from a sign-in, chayns-&lt;site&gt;://login?token= and
 * authprovider?accessToken=&amp;provider=&amp;redirectUri=, is handed to LoginManager here; the next screen only
 * comes to the front (without the link).
 */
public class SlitteSplashScreenActivity extends AppCompatActivity {

    private static final String TAG = SlitteSplashScreenActivity.class.getSimpleName();
    public static final String SPLASH_INTENT_NOTIFICATION = "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION";
    public static final String SPLASH_INTENT_QR_CODE = "com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String host = data != null ? data.getHost() : null;
        if ("login".equals(host) && data.getQueryParameter("token") != null) {
            LoginManager.getInstance().openTobitSession(data.getQueryParameter("token"));
        } else if ("authprovider".equals(host)) {
            LoginManager.getInstance().handelAuthProviderToken(data);
        }

        if (!SlitteApp.IsSplashscreenGetSlitteData()) {
            try {
                startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings));
                startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
                if (LoginManager.getInstance().isLoggedIn()) {
                    startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.User));
                }
                SlitteApp.setIsSplashscreenGetSlitteData(true);
            } catch (Exception e) {
                Log.w(TAG, e, "Failed to start the data load");
            }
        }

        Class<?> next = SlitteActivity.class;
        if (SettingsManager.getINSTANCE().isForceLogin() && !LoginManager.getInstance().isLoggedIn()) {
            next = SlitteApp.isChaynsApp() ? StartLoginActivity.class : ForceLoginActivity.class;
        }
        Intent intent = new Intent(getIntent());
        intent.setClass(this, next);
        if ("login".equals(host) || "authprovider".equals(host)) {
            intent.setData(null);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
