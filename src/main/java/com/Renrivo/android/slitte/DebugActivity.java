/*
 * Shows the advanced preference fragment as the whole screen content and closes on the home arrow.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.slitte.fragments.preference.SlitteAdvancedPreferenceFragment;

/**
 * The debug screen of the settings menu: the developer options (SlitteAdvancedPreferenceFragment).
 */
public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace keeps one fragment in the content view, using the platform fragment manager.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SlitteAdvancedPreferenceFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the screen; other items go to BaseActivity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
