/*
 * Declares the BLE device operations behind the listed calls. None returns a value; each takes a
 * Callback typed with the matching call's result class, and results come back only through it.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * BLE device calls (FindBleAirdentifyCall, GetBleDevicesCall, BleLockActionCall, RideDeviceActionCall).
 */
public interface BleDevicesFactory {

    /**
     * searchActiveInMS is an Integer, so implementations can receive null as well as a duration.
     */
    void startBlePersonSearch(boolean stop, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer searchActiveInMS, String filterByMainDeviceId);

    /**
     * filter is an Integer as well and may be null.
     */
    void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filter);

    void sendLockAction(BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions lockActions, Callback<BleLockActionCall.BleLockActionResult> callback);

    void sendRideDeviceAction(String address, boolean doStateUpdates, RideDeviceActionCall.RideDeviceActions rideDeviceActions, Callback<RideDeviceActionCall.RideDeviceStateCallbackResult> callback);
}
