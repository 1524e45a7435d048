package com.Renrivo.android.slitte.manager;

import android.app.Application;

import androidx.annotation.VisibleForTesting;

/**
 * The in-app payment (card reader and wallet payments). Billing is not rebuilt here: this is a plain stand-in that
 * answers that payment is unavailable and nothing is paid; only a test's own call may make it available.
 */
public class PaymentManager {

    private static PaymentManager INSTANCE;

    /**
     * False from the start, so initialize keeps nothing until setAvailable(true).
     */
    private boolean m_available;
    private Application m_application;

    private PaymentManager() {
    }

    public static synchronized PaymentManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentManager();
        }
        return INSTANCE;
    }

    public boolean isAvailable() {
        return m_available;
    }

    /**
     * Prepares payment for the app; does nothing while payment is unavailable.
     */
    public void initialize(Application application) {
        // A call made before setAvailable(true) keeps no application; only a later call does.
        if (isAvailable()) {
            m_application = application;
        }
    }

    @VisibleForTesting
    public void setAvailable(boolean available) {
        m_available = available;
    }
}
