/*
 * Settings screen that hosts SlittePreferenceFragment and offers a hidden way into the app mode
 * preferences. onCreate puts the fragment under a tag that onResume uses to find it again, and
 * publishes the instance through a static field that onDestroy clears. Taps on the app mode menu
 * item are counted. Reaching the tap count from AppModeSettings opens AppModePreferenceActivity,
 * after a password dialog when a password is set. Reset tasks posted on a main-thread handler
 * bring the count back to zero.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.renrivo.utilities.logger.Log;

public class SlittePreferenceActivity extends BaseActivity
{

    // ---------- Private constants ---------------------------------------------------------------

    private static final String TAG = SlittePreferenceActivity.class.getName();

    // ---------- Private members -----------------------------------------------------------------

    private MenuItem m_miDebug =  null;
    /**
     * Set to the newest instance in onCreate and set to null in onDestroy.
     */
    private static SlittePreferenceActivity prefActivity;

    // ---------- AppMode
    private Handler m_handler;
    /**
     * Taps on the app mode item since the last reset, compared against
     * AppModeSettings.getTapCount().
     */
    private int m_appModeClickCount;
    private AppModeResetTask m_appModeResetTask;
    private AppModeSettings m_appModeSettings;

    public static SlittePreferenceActivity getPrefActivity()
    {
        return prefActivity;
    }

    // ---------- Overridden methods --------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        ViewGroup actionbarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_actionbar_layout, null);
        // The tag must match the one onResume looks up; replace puts the fragment into the content
        // root.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SlittePreferenceFragment(), "PREF_FRAGMANET").commit();

        if (!SlitteApp.isChaynsApp()) {
            findViewById(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        } else {
            findViewById(android.R.id.content).setBackgroundColor(Color.parseColor("#F9F9F9"));
        }

        m_handler = new Handler(getMainLooper());
        prefActivity = this;

    }

    @Override
    public void onDestroy()
    {
        prefActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        m_miDebug = menu.findItem(R.id.menu_item_settings_debug);
        // The debug item starts hidden after every menu inflation.
        m_miDebug.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Slides this screen out to the right after the normal back handling has finished it.
        overridePendingTransition(R.anim.no_anim,
                R.anim.slide_out_to_right);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloaded on every resume, so the tap count and password reflect changes made while the
        // screen was away.
        m_appModeSettings = SlitteApp.getAppModeSettings();
        SlittePreferenceFragment slittePreferenceFragemnt = (SlittePreferenceFragment) getFragmentManager().findFragmentByTag("PREF_FRAGMANET");

        if (slittePreferenceFragemnt != null)
        {
            if (slittePreferenceFragemnt.isVisible())
            {
                slittePreferenceFragemnt.onResume();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        else if (item.getItemId() == R.id.menu_item_settings_debug)
        {
            Intent intent = new Intent(this, DebugActivity.class);
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        }
        else if(item.getItemId() == R.id.menu_item_settings_app_mode) {
            int tapCount = ++m_appModeClickCount;
            if (m_appModeSettings != null) {
                // Example: with a tap count of 5, the fifth tap resets the counter and goes on;
                // with null settings the counter only grows until a reset task runs.
                if (tapCount >= m_appModeSettings.getTapCount()) {
                    m_appModeClickCount = 0;
                    // A null or empty password opens the app mode screen directly; otherwise the
                    // typed text must match exactly, case included, and a null dialog result does
                    // nothing.
                    if (m_appModeSettings.getPassword() != null && m_appModeSettings.getPassword().length() > 0) {
                        DialogManager.showInputDialog(this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, (String result) -> {
                            if (result != null) {
                                if (m_appModeSettings.getPassword().contentEquals(result))
                                    startActivity(new Intent(this, AppModePreferenceActivity.class));
                            }
                        }, m_appModeSettings.getAutomaticClose());
                    } else
                        startActivity(new Intent(this, AppModePreferenceActivity.class));
                }
            }
            // Earlier tasks are only dereferenced, not removed from the handler, so the count
            // drops to zero 2000 ms after the earliest still-queued tap.
            if (m_appModeResetTask != null)
                m_appModeResetTask = null;
            m_appModeResetTask = new AppModeResetTask();
            m_handler.postDelayed(m_appModeResetTask, 2000);
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    // ---------- Internal classes ----------------------------------------------------------------

    private class AppModeResetTask implements Runnable {

        @Override
        public void run() {
            Log.v(TAG, "AppModeResetTask");
            // Runs on the main looper, the same thread as the menu handler, so the counter needs
            // no synchronization.
            m_appModeClickCount = 0;
        }

    }
}
