package com.Renrivo.android.slitte.utils.callbacks;

/**
 * A callback that hands on one value.
 */
public interface IValueCallback<T> {
    /**
     * The value may be null. The watchdog call passes null.
     */
    void callback(T value);
}
