package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback without a value.
 */
public interface ICallback {
    /**
     * Carries no value. The call itself is the whole message.
     */
    void callback();
}
