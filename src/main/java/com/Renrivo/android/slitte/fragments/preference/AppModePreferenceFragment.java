/*
 * Builds a kiosk-style app mode settings screen in code around one AppModeSettings object.
 * onCreate reads that object from a JSON string in preferences, and saveAppModeSettings writes it
 * back after each change. Every listener mutates the shared object, refreshes its own title or
 * summary, then saves, so onCreate must run before createPreferenceHierarchy. Enabling the mode
 * needs a chosen tapp. When none is stored, showTappSelectDialog loads and filters tapps on a
 * background thread, shows a single-choice list and returns the pick through a callback. Numeric
 * values come from input dialogs, and input that does not parse is ignored.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.google.gson.Gson;

import java.util.ArrayList;

public class AppModePreferenceFragment extends PreferenceFragment {

    /**
     * Shared by load and save so both sides use the same JSON mapping of AppModeSettings.
     */
    private Gson m_gson;
    /**
     * Single settings state read and mutated by every listener below; each change is persisted as
     * a whole through saveAppModeSettings.
     */
    private AppModeSettings m_appModeSettings;

    /**
     * Kept so showTappSelectDialog can refuse a second load while one is still showing, and so
     * onPostExecute can dismiss it.
     */
    private ProgressDialog m_progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_gson = new Gson();
        // A null result means nothing was ever saved, so the no-argument constructor supplies the
        // defaults.
        final String appModeSettings = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_SETTINGS_APP_MODE", null);
        if (appModeSettings != null) {
            m_appModeSettings = m_gson.fromJson(appModeSettings, AppModeSettings.class);
        } else /* default values */ {
            m_appModeSettings = new AppModeSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout becomes the fragment view while the preference screen is attached
        // separately. The hierarchy reads m_appModeSettings, which onCreate has already filled.
        View v = inflater.inflate(R.layout.activity_preference_pg, container, false);
        setPreferenceScreen(createPreferenceHierarchy());
        return v;
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // Created before the enable switch because the switch's tapp callback rewrites this
        // category's title.
        final PreferenceCategory prefCatTapp = new PreferenceCategory(getActivity());

        final SwitchPreference prefEnabled = new SwitchPreference(getActivity());
        prefEnabled.setTitle("Aktivieren");
        prefEnabled.setChecked(m_appModeSettings.isEnabled());
        // Every path returns false, so the framework never flips the switch itself; setChecked is
        // called by hand only once a change is confirmed. Enabling with a stored tapp id takes
        // effect at once. Enabling without one opens the tapp picker first. Disabling waits for a
        // yes in a confirmation dialog.
        prefEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    // An id of zero or below means no tapp is chosen; -1 is written when a stored
                    // id no longer resolves.
                    if (m_appModeSettings.getTappId() > 0) {
                        m_appModeSettings.setEnabled(true);
                        prefEnabled.setChecked(true);
                        saveAppModeSettings();
                    } else {
                        showTappSelectDialog(new IValueCallback<Tab>() {
                            @Override
                            public void callback(Tab selectedTab) {
                                if (selectedTab != null) {
                                    prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + selectedTab.getText() + ")"));
                                    m_appModeSettings.setTappId(selectedTab.getTappID());
                                    m_appModeSettings.setEnabled(true);
                                    prefEnabled.setChecked(true);

                                    saveAppModeSettings();
                                } else {
                                    // A null tab means nothing was selected, so the switch is
                                    // forced off. If the filtered list is empty, no dialog opens
                                    // and this callback never runs, and the switch stays off
                                    // because false was returned.
                                    prefEnabled.setChecked(false);
                                }
                            }
                        });
                    }
                } else {
                    // Only the yes listener changes state. Declining passes a null listener, so
                    // the switch and settings stay enabled.
                    DialogManager.showYesNoDialog(getActivity(), -1, "Den KioskModus wirklich deaktivieren?", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prefEnabled.setChecked(false);
                            m_appModeSettings.setEnabled(false);
                            saveAppModeSettings();
                        }
                    }, null, true);
                }
                return false;
            }
        });
        root.addPreference(prefEnabled);

        // The title starts with an empty suffix and gets "(name)" only when the stored id resolves
        // to a tab.
        prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, ""));
        if (m_appModeSettings.getTappId() > 0) {
            // TabManager is read on the main thread here, unlike the background load in
            // showTappSelectDialog.
            Tab selectedTab = TabManager.getINSTANCE().getTapp(m_appModeSettings.getTappId());
            if (selectedTab != null) {
                prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + selectedTab.getText() + ")"));
            } else {
                // The stored id no longer matches any tab, so it is cleared to -1 and saved at
                // once.
                m_appModeSettings.setTappId(-1);
                saveAppModeSettings();
            }
        }
        root.addPreference(prefCatTapp);

        Preference prefSelectTapp = new Preference(getActivity());
        prefSelectTapp.setTitle(R.string.STR_SETTINGS_APPMODE_TAPP_CHOOSE);
        // Choosing a tapp here changes only the stored id and the category title; the enabled flag
        // is left as it is. A cancelled pick keeps the previous tapp.
        prefSelectTapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTappSelectDialog(new IValueCallback<Tab>() {
                    @Override
                    public void callback(Tab selectedTab) {
                        if (selectedTab != null) {
                            prefCatTapp.setTitle(getString(R.string.STR_SETTINGS_APPMODE_CAT_TAPP, "(" + selectedTab.getText() + ")"));
                            m_appModeSettings.setTappId(selectedTab.getTappID());
                            saveAppModeSettings();
                        }
                    }
                });
                return false;
            }
        });
        prefCatTapp.addPreference(prefSelectTapp);

        final SwitchPreference prefForceRestart = new SwitchPreference(getActivity());
        prefForceRestart.setTitle("Automatischer Neustart");
        prefForceRestart.setSummary("App startet neu, wenn sie in den Hintergrund geht");
        prefForceRestart.setChecked(m_appModeSettings.isForceRestartAfterLeaving());
        // Returns false so the framework does not set the switch itself; the switch is instead
        // mirrored from the settings object after the update.
        prefForceRestart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setForceRestartAfterLeaving((Boolean) newValue);
                prefForceRestart.setChecked(m_appModeSettings.isForceRestartAfterLeaving());

                saveAppModeSettings();
                return false;
            }
        });
        prefCatTapp.addPreference(prefForceRestart);

        final Preference prefTappAutomaticReload = new Preference(getActivity());
        prefTappAutomaticReload.setTitle("Automatischer Reload");
        // The interval is shown in seconds, for example 30 becomes "30s".
        prefTappAutomaticReload.setSummary(m_appModeSettings.getAutomaticReload() + "s");
        prefTappAutomaticReload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String inputValue) {
                        if (inputValue != null) {
                            int val;
                            try {
                                val = Integer.parseInt(inputValue);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Values under 5 are dropped silently. For example, "3" parses to 3
                            // and nothing changes, while "10" is stored and the summary becomes
                            // "10s". Non-numeric text already returned in the catch.
                            if (val >= 5) {
                                m_appModeSettings.setAutomaticReload(val);
                                prefTappAutomaticReload.setSummary(m_appModeSettings.getAutomaticReload() + "s");

                                saveAppModeSettings();
                            }
                        }
                    }
                }, m_appModeSettings.getAutomaticReload() + "", true, 60);
                return false;
            }
        });
        prefCatTapp.addPreference(prefTappAutomaticReload);

        PreferenceCategory prefCatDialog = new PreferenceCategory(getActivity());
        prefCatDialog.setTitle(R.string.STR_SETTINGS_APPMODE_CAT_DIALOG);
        root.addPreference(prefCatDialog);

        final Preference prefPassword = new Preference(getActivity());
        prefPassword.setTitle(R.string.STR_SETTINGS_APPMODE_PASSWORD);
        // The summary masks the password with one asterisk per character, so "abcd" shows as
        // "****" and a null password shows as empty.
        String password = "";
        if (m_appModeSettings.getPassword() != null) {
            for (int i = 0; i < m_appModeSettings.getPassword().length(); i++) {
                password += "*";
            }
        }
        prefPassword.setSummary(password);
        prefPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String inputValue) {
                        if (inputValue != null) {
                            // An empty entry clears the password by storing null rather than an
                            // empty string, which makes the mask below empty too.
                            if (inputValue.length() == 0) {
                                inputValue = null;
                            }

                            m_appModeSettings.setPassword(inputValue);
                            saveAppModeSettings();

                            // The mask is rebuilt from the saved value so the summary matches what
                            // was stored.
                            String password = "";
                            if (m_appModeSettings.getPassword() != null) {
                                for (int i = 0; i < m_appModeSettings.getPassword().length(); i++) {
                                    password += "*";
                                }
                            }
                            prefPassword.setSummary(password);
                        }
                    }
                }, m_appModeSettings.getPassword());
                return false;
            }
        });
        prefCatDialog.addPreference(prefPassword);

        final Preference prefDialogCount = new Preference(getActivity());
        prefDialogCount.setTitle(R.string.STR_SETTINGS_APPMODE_TAPCOUNT);
        prefDialogCount.setSummary(m_appModeSettings.getTapCount() + "");
        prefDialogCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String inputValue) {
                        if (inputValue != null) {
                            int val;
                            try {
                                val = Integer.parseInt(inputValue);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // No range check is applied here, so zero or negative counts are
                            // stored as parsed.
                            m_appModeSettings.setTapCount(val);
                            prefDialogCount.setSummary(m_appModeSettings.getTapCount() + "");

                            saveAppModeSettings();
                        }
                    }
                }, m_appModeSettings.getTapCount() + "", true, 10);
                return false;
            }
        });
        prefCatDialog.addPreference(prefDialogCount);

        final Preference prefDialogAutomaticClose = new Preference(getActivity());
        prefDialogAutomaticClose.setTitle(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE);
        prefDialogAutomaticClose.setSummary(getString(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE_SUMMARY, m_appModeSettings.getAutomaticClose() + ""));
        prefDialogAutomaticClose.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogManager.showInputDialog(getActivity(), new IValueCallback<String>() {
                    @Override
                    public void callback(String inputValue) {
                        if (inputValue != null) {
                            int val;
                            try {
                                val = Integer.parseInt(inputValue);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // As with the tap count, any integer that parses is stored; only
                            // non-numeric text is rejected.
                            m_appModeSettings.setAutomaticClose(val);
                            prefDialogAutomaticClose.setSummary(getString(R.string.STR_SETTINGS_APPMODE_DIALOG_AUTO_CLOSE_SUMMARY, m_appModeSettings.getAutomaticClose() + ""));

                            saveAppModeSettings();
                        }
                    }
                }, m_appModeSettings.getAutomaticClose() + "", true, 60);
                return false;
            }
        });
        prefCatDialog.addPreference(prefDialogAutomaticClose);

        final PreferenceCategory prefCatGlobal = new PreferenceCategory(getActivity());
        prefCatGlobal.setTitle(R.string.STR_SETTINGS_APPMODE_CAT_GLOBAL);
        root.addPreference(prefCatGlobal);

        CheckBoxPreference prefNoLogin = new CheckBoxPreference(getActivity());
        prefNoLogin.setTitle(R.string.STR_SETTINGS_APPMODE_NO_LOGIN);
        prefNoLogin.setChecked(m_appModeSettings != null && m_appModeSettings.isDeactivateLogin());
        // These checkbox listeners return true, so the framework applies the new checked state
        // itself, unlike the switches above.
        prefNoLogin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setDeactivateLogin((Boolean) newValue);
                saveAppModeSettings();

                // Turning login off also ends a current session immediately, but turning it back
                // on does not log anyone in.
                if (m_appModeSettings.isDeactivateLogin() && LoginManager.getInstance().isLoggedIn()) {
                    LoginManager.getInstance().logout(false);
                }

                return true;
            }
        });
        prefCatGlobal.addPreference(prefNoLogin);

        CheckBoxPreference prefNoLogout = new CheckBoxPreference(getActivity());
        prefNoLogout.setTitle(R.string.STR_SETTINGS_APPMODE_NO_LOGOUT);
        prefNoLogout.setChecked(m_appModeSettings != null && m_appModeSettings.isDeactivateLogout());
        prefNoLogout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setDeactivateLogout((Boolean) newValue);
                saveAppModeSettings();
                return true;
            }
        });
        prefCatGlobal.addPreference(prefNoLogout);

        CheckBoxPreference prefNfc = new CheckBoxPreference(getActivity());
        prefNfc.setTitle("NFC immer aktiv");
        prefNfc.setChecked(m_appModeSettings != null && m_appModeSettings.isNFCAlwaysEnabled());
        prefNfc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_appModeSettings.setNfcAlwaysEnabled((Boolean) newValue);
                saveAppModeSettings();
                return true;
            }
        });
        prefCatGlobal.addPreference(prefNfc);

        return root;
    }

    /**
     * Does nothing when the callback is null or a previous load's progress dialog is still
     * showing, and in that case the callback is never called. The tapp list is built on
     * AsyncTask.THREAD_POOL_EXECUTOR and the dialog is shown in onPostExecute on the main thread.
     */
    private void showTappSelectDialog(final IValueCallback<Tab> callback) {
        if (callback != null && (m_progressDialog == null || !m_progressDialog.isShowing())) {
            m_progressDialog = DialogManager.showProgressDialog(getActivity(), null, null);

            new AsyncTask<Void, Void, ArrayList<Tab>>() {
                @Override
                protected ArrayList<Tab> doInBackground(Void... params) {
                    // Drops null or nameless tabs, the names Albums, Articles and Ticker in any
                    // case, type 6, and ids of zero or below. A null or empty source gives null,
                    // which onPostExecute treats like an empty result.
                    ArrayList<Tab> tapps = TabManager.getINSTANCE().getTapps();
                    if (tapps != null && tapps.size() > 0) {
                        ArrayList<Tab> validTapps = new ArrayList<>();
                        for (Tab tapp : tapps) {
                            if (tapp != null && tapp.getName() != null &&
                                    !tapp.getName().equalsIgnoreCase("Albums") &&
                                    !tapp.getName().equalsIgnoreCase("Articles") &&
                                    !tapp.getName().equalsIgnoreCase("Ticker") &&
                                    tapp.getType() != 6 &&
                                    tapp.getTappID() > 0) {
                                validTapps.add(tapp);
                            }
                        }
                        return validTapps;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<Tab> tapps) {
                    // Dismissed first so the spinner disappears even when no selection dialog
                    // follows.
                    m_progressDialog.dismiss();

                    // Shows no dialog if nothing survived the filter or the fragment has lost its
                    // activity. The callback is not invoked in either case.
                    if (tapps != null && tapps.size() > 0 && getActivity() != null) {
                        ArrayList<ChaynsSelectDialogListItem> listItems = new ArrayList<>();
                        for (Tab tapp : tapps) {
                            if (tapp != null) {
                                // The currently stored tapp is shown as preselected, and each
                                // item's key is the tapp id.
                                ChaynsSelectDialogListItem listItem = new ChaynsSelectDialogListItem(tapp.getIcon(), null, tapp.getTappID(), tapp.getText(), m_appModeSettings.getTappId() == tapp.getTappID());
                                listItems.add(listItem);
                            }
                        }

                        ChaynsDialogManager.showSelectDialog(getActivity(), null, null, true, null, Integer.MIN_VALUE, Integer.MIN_VALUE, null, getActivity().getString(R.string.cancel), Integer.MIN_VALUE, Integer.MIN_VALUE,
                                null, false, true, listItems, 0, 0, new IValueCallback<SelectDialogCallback>() {
                                    @Override
                                    public void callback(SelectDialogCallback responseData) {
                                        // Only the first selection is used. The Tab handed back is
                                        // a new object with just its id and text set, not the
                                        // instance held by TabManager.
                                        Tab selectedTab = null;
                                        if (responseData != null && responseData.getSelection() != null && responseData.getSelection().size() > 0) {
                                            selectedTab = new Tab();
                                            // The cast holds because every item above was built
                                            // with an int tapp id as its key.
                                            selectedTab.setTappID((Integer) responseData.getSelection().get(0).getKey());
                                            selectedTab.setText(responseData.getSelection().get(0).getValue());
                                        }
                                        callback.callback(selectedTab);
                                    }
                                });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Serialises every field and overwrites the single preference string, so a partial save is not
     * possible.
     */
    private void saveAppModeSettings() {
        String appModeSettings = m_gson.toJson(m_appModeSettings);
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SETTINGS_APP_MODE", appModeSettings);
    }
}
