/*
 * Puts the app mode preference fragment in place of the screen content, tints that content with
 * the tapp background and closes on the home arrow.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.fragments.preference.AppModePreferenceFragment;

/**
 * The app (kiosk) mode settings (AppModePreferenceFragment), opened from the settings menu.
 */
public class AppModePreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace keeps exactly one fragment in the content view. This uses the platform fragment
        // manager, not the support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AppModePreferenceFragment()).commit();
        findViewById(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow ends the screen; other items go to BaseActivity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
