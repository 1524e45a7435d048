package com.Renrivo.android.chayns.calls.data;

/**
 * Result of a factory method, handed back to the chayns call that asked for it.
 */
public interface Callback<T> {

    /**
     * This may run more than once: per click for the floating button, per device in
     * bluetoothSearch.
     */
    void callback(T data);
}
