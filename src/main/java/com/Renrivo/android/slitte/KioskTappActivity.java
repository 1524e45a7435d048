package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.TabManager;

/**
 * The app (kiosk) mode: the tapp chosen in the app-mode settings fills the screen, its web view in kiosk mode
 * (automatic reload, watchdog). Back asks for the app-mode password, if one is set, before it leaves; with
 * "restart after leaving" the screen comes back when the app is left otherwise.
 */
public class KioskTappActivity extends BaseFragmentWebActivity {

    private AppModeSettings m_appModeSettings;
    private boolean m_leaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_appModeSettings = SlitteApp.getAppModeSettings();
        Tab tab = TabManager.getINSTANCE().getTapp(m_appModeSettings.getTappId());
        if (!m_appModeSettings.isEnabled() || tab == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        showTapp(tab);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getWebView() != null) { // the tapp's web view is made when the screen starts
            getWebView().setIamKioskMode(true);
        }
    }

    @Override
    public void onBackPressed() {
        String password = m_appModeSettings.getPassword();
        if (password == null || password.length() == 0) {
            leave();
            return;
        }
        DialogManager.showInputDialog(this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, (String result) -> {
            if (result != null && password.contentEquals(result)) {
                leave();
            }
        }, m_appModeSettings.getAutomaticClose());
    }

    private void leave() {
        m_leaving = true;
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!m_leaving && m_appModeSettings != null && m_appModeSettings.isForceRestartAfterLeaving()) {
            startActivity(new Intent(this, KioskTappActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }
}
