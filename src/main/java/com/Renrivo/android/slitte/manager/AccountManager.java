package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.account.api.models.Account;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The signed-in user's accounts: the private one is the user's own person, taken from the login; its person id is
 * kept in the preferences (PREF_ACCOUNT_PRIVATE_PERSONID) for the QR code and the URL parameters.
 */
public class AccountManager {

    public enum ACCOUNT_TYPE {
        PRIVATE
    }

    private static final String PREF_PRIVATE_PERSONID = "PREF_ACCOUNT_PRIVATE_PERSONID";

    private static AccountManager INSTANCE;

    private AccountManager() {
    }

    /**
     * Created lazily on the first call; synchronized so only one instance is ever made.
     */
    public static synchronized AccountManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AccountManager();
        }
        return INSTANCE;
    }

    /**
     * Takes the accounts of the signed-in user and tells the app ({@link OnAccountDataLoaded}).
     */
    public void loadAccountData() {
        String personId = LoginManager.getInstance().getPersonID();
        // A missing or empty person id removes the stored one, so getAccount returns null rather
        // than an account with an empty id.
        if (personId == null || personId.isEmpty()) {
            Preferences.removePreference(SlitteApp.getAppContext(), PREF_PRIVATE_PERSONID);
        } else {
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_PRIVATE_PERSONID, personId);
        }
        // Posted whether an id was stored or removed.
        EventBus.getInstance().post(new OnAccountDataLoaded());
    }

    /**
     * The account of this type, or null when none is loaded.
     */
    public Account getAccount(ACCOUNT_TYPE type) {
        String personId = Preferences.getPreference(SlitteApp.getAppContext(), PREF_PRIVATE_PERSONID, null);
        // Only the private account exists here; any other type gives null.
        if (type != ACCOUNT_TYPE.PRIVATE || personId == null) {
            return null;
        }
        // Each call builds a new Account that holds only the person id; its other fields keep
        // Gson's defaults.
        JsonObject account = new JsonObject();
        account.addProperty("personId", personId);
        return new Gson().fromJson(account, Account.class);
    }

    public void clearAccounts() {
        // Posts no event, unlike loadAccountData.
        Preferences.removePreference(SlitteApp.getAppContext(), PREF_PRIVATE_PERSONID);
    }
}
