// Stand-in for the Flic button SDK (io.flic.poiclib), which no registry serves (stubs/, README): a device SDK, a
// plain stand-in with only the members the app calls.
package io.flic.poiclib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the buttons that the scan wizard has paired (their addresses are kept in the app's preferences, so they are
 * known again after a restart).
 */
public final class FlicManager {

    @SuppressLint("StaticFieldLeak")
    private static FlicManager s_manager;

    private final Context m_context;
    private final List<FlicButton> m_buttons = new ArrayList<>();
    private final FlicScanWizard m_scanWizard;

    private FlicManager(Context context) {
        m_context = context.getApplicationContext();
        m_scanWizard = new FlicScanWizard(this, m_context);
        for (String button : preferences().getStringSet("buttons", new HashSet<>())) {
            int split = button.indexOf('|');
            m_buttons.add(new FlicButton(button.substring(0, split), button.substring(split + 1)));
        }
    }

    public static void init(Context context, String appId, String appSecret) {
        if (s_manager == null || s_manager.m_context != context.getApplicationContext()) {
            s_manager = new FlicManager(context);
        }
    }

    /** @return the manager, null before {@link #init} */
    public static FlicManager getManager() {
        return s_manager;
    }

    public List<FlicButton> getKnownButtons() {
        return new ArrayList<>(m_buttons);
    }

    public FlicScanWizard getScanWizard() {
        return m_scanWizard;
    }

    FlicButton getKnownButton(String bdAddr) {
        for (FlicButton button : m_buttons) {
            if (button.getBdAddr().equalsIgnoreCase(bdAddr)) {
                return button;
            }
        }
        return null;
    }

    void addButton(FlicButton button) {
        m_buttons.add(button);
        Set<String> saved = new HashSet<>();
        for (FlicButton b : m_buttons) {
            saved.add(b.getBdAddr() + "|" + b.getName());
        }
        preferences().edit().putStringSet("buttons", saved).apply();
    }

    private SharedPreferences preferences() {
        return m_context.getSharedPreferences("io.flic.poiclib", Context.MODE_PRIVATE);
    }
}
