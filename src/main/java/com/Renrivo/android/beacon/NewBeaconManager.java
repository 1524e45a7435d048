package com.Renrivo.android.beacon;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.renrivo.android.utilities.ble.NearbySubscription;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;

import java.util.HashSet;
import java.util.Set;

/**
 * The site's beacons in range, from the background beacon scan that BeaconHandler starts: when the first comes into
 * range, the welcome notification (with the user's QR code, made by QRCodeUpdateService) is shown; when the last is
 * gone, it is no longer renewed.
 */
public class NewBeaconManager implements NearbySubscription {

    private final Context m_context;
    /**
     * A set, so a beacon reported found twice counts once.
     */
    private final Set<String> m_beacons = new HashSet<>();

    public NewBeaconManager(Context context) {
        m_context = context.getApplicationContext();
    }

    @Override
    public void onFound(String id, String os, AirdentifyBase.Type type) {
        // Only beacons are counted, and the service starts only when the count goes from 0 to 1.
        if (type == AirdentifyBase.Type.Beacon && m_beacons.add(id) && m_beacons.size() == 1) {
            SlitteApp.setShowBeaconNoti(true);
            m_context.startService(new Intent(m_context, QRCodeUpdateService.class));
        }
    }

    @Override
    public void onLost(String id, AirdentifyBase.Type type) {
        // Ids of other types were never added, so remove returns false for them and the flag stays
        // set.
        if (m_beacons.remove(id) && m_beacons.isEmpty()) {
            SlitteApp.setShowBeaconNoti(false);
        }
    }
}
