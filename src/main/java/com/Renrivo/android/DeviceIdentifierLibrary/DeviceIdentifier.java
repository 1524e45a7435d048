package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's identifier: its Android ID, or null where the device has none.
 */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    /**
     * Reads Settings.Secure.ANDROID_ID afresh on every call; nothing is cached.
     */
    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
