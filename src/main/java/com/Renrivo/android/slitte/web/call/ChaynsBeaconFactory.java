package com.Renrivo.android.slitte.web.call;

/**
 * Factory of the beacon calls of a web view (BLEInfo, BEACONHISTORY, GET_BEACONS, BEACON_MONITORING_STATUS); the call
 * layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsBeaconFactory {

    /**
     * Has no state, so any instance serves.
     */
    public ChaynsBeaconFactory() {
    }
}
