package com.Renrivo.android.slitte.events;

import com.Renrivo.android.account.api.models.Account;

/**
 * An NFC card was read: the account it belongs to, if known, and its RFID.
 */
public class OnProCardEvent {
    private final Account m_account;
    private final String m_rfid;

    /**
     * The account may be null when the card's owner is not known; the RFID is kept either way.
     */
    public OnProCardEvent(Account account, String rfid) {
        m_account = account;
        m_rfid = rfid;
    }

    public Account getAccount() {
        return m_account;
    }

    public String getRFID() {
        return m_rfid;
    }
}
