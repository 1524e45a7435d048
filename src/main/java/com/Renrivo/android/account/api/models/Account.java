package com.Renrivo.android.account.api.models;

/**
 * A user's account as the account service answers it (Gson model).
 */
public class Account {
    /**
     * Filled by Gson through the JSON key personId; there is no setter.
     */
    private String personId;

    public String getPersonId() {
        return personId;
    }
}
