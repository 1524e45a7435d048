/*
 * Answers the BLE device calls of the chayns call layer for one web view. Person search and device
 * listing go straight to the web view, which owns the Airdentify subscription and its timer. For
 * lock actions, the call's booking and action objects are copied into a BleLock command, and the
 * command's listener turns each state or error into a result for the page. Ride device actions go
 * through RideManager, where a RideState collects power, drive state, speed, connection and error,
 * and sends a full snapshot with each change.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Context;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.RideDeviceActionCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.android.utilities.ble.ride.DeviceStateCallback;
import com.renrivo.android.utilities.ble.ride.DriveState;
import com.renrivo.android.utilities.ble.ride.RideManager;

import java.util.ArrayList;
import java.util.Collections;

import bledevices.BleLock;

/**
 * The BLE device calls of a web view: the Airdentify person search and device list (of the web view), the lock action
 * (lock stand-in stubs/sdk/bledevices) and the ride device (RideManager).
 */
public class ChaynsBleDevicesFactory implements BleDevicesFactory {

    /**
     * The web view that supplies the activity for the context and carries out the person search
     * and device list.
     */
    private final IChaynsWebView webView;

    public ChaynsBleDevicesFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void startBlePersonSearch(boolean stop, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer searchActiveInMS, String filterByMainDeviceId) {
        // In ChaynsCallsImpl any earlier search is ended before a new one starts, so repeated
        // calls do not stack subscriptions.
        webView.startBlePersonSearch(stop, callback, searchActiveInMS, filterByMainDeviceId);
    }

    @Override
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer filter) {
        webView.getBleDevices(callback, filter);
    }

    /**
     * Runs the actions on the booked lock; each state (BleLockActionResult.State) goes to the page with the lock's
     * state, an error as lockException.
     */
    @Override
    public void sendLockAction(BleLockActionCall.BleLockBooking booking, BleLockActionCall.BleLockActions lockActions, final Callback<BleLockActionCall.BleLockActionResult> callback) {
        BleLock.Command command = new BleLock.Command();
        // Without lock actions, the command keeps its defaults and is still sent; the admin fields
        // are only filled when admin settings are present.
        if (lockActions != null) {
            command.unlock = lockActions.getUnlock();
            command.unlockKey = lockActions.getUnlockKey();
            BleLockActionCall.BleLockAdminSettings admin = lockActions.getAdminSettings();
            if (admin != null) {
                command.adminKey = admin.getAdminKey();
                command.newName = admin.getNewName();
                command.newAdminKey = admin.getNewAdminKey();
                command.newUnlockKey = admin.getNewUnlockKey();
                command.newOpenTime = admin.getNewOpenTime();
            }
        }
        // A booking is required here, because its lock name and time window are read without a
        // check.
        BleLock.execute(context(), booking.getLockName(), booking.getBeginTimestampMs(), booking.getEndTimestampMs(), command, new BleLock.Listener() {
            @Override
            public void onState(int state, BleLock lock) {
                // Lock details are only attached when the listener passes a lock; otherwise the
                // state goes with null infos.
                ArrayList<BleLockActionCall.BleLockActionStateResult> infos = null;
                if (lock != null) {
                    // The battery percentage is narrowed to a byte for the result type; values
                    // from 0 to 100 keep their value.
                    infos = new ArrayList<>(Collections.singletonList(new BleLockActionCall.BleLockActionStateResult(lock.getName(), lock.isDoorClosed(),
                            lock.isLocked(), (byte) lock.getBatteryPercentage(), lock.getOpenTime())));
                }
                callback.callback(new BleLockActionCall.BleLockActionResult(state, infos, null));
            }

            @Override
            public void onError(String message) {
                // An error result carries neither state nor lock info, only the message.
                callback.callback(new BleLockActionCall.BleLockActionResult(null, null, message));
            }
        });
    }

    /**
     * Connects the ride device and applies the actions (power, drive state) while it is connected; the connection and,
     * with doStateUpdates, each state change go to the page.
     */
    @Override
    public void sendRideDeviceAction(String address, boolean doStateUpdates, RideDeviceActionCall.RideDeviceActions rideDeviceActions,
                                     final Callback<RideDeviceActionCall.RideDeviceStateCallbackResult> callback) {
        final RideManager rideManager = RideManager.get(context());
        final RideState state = new RideState(callback);
        // With Bluetooth off, the page gets a single report with only the error set, and no
        // connection is tried.
        if (!rideManager.isBluetoothEnabled()) {
            state.error = "Bluetooth is not enabled";
            state.report();
            return;
        }
        if (doStateUpdates) {
            // RideState only hears power, drive and speed changes when doStateUpdates is set;
            // otherwise the page gets connection reports alone.
            rideManager.registerStateCallback(state);
        }
        // to a connected device now, else once it connects
        applyRideDeviceActions(rideManager, rideDeviceActions);
        rideManager.connectToDevice(address, (connected, name, deviceAddress) -> {
            state.connection = new RideDeviceActionCall.RideDeviceStateCallbackResult.RideDeviceConnection(connected, name, deviceAddress);
            if (connected) {
                // After a failed connection the actions are not applied again, and the report
                // carries connected false.
                applyRideDeviceActions(rideManager, rideDeviceActions);
            }
            // Every connection result is reported, whether the device connected or not.
            state.report();
        });
    }

    /**
     * Null actions and null fields are skipped, so only the values the page gave reach the device.
     */
    private static void applyRideDeviceActions(RideManager rideManager, RideDeviceActionCall.RideDeviceActions rideDeviceActions) {
        if (rideDeviceActions != null) {
            if (rideDeviceActions.getPower() != null) {
                rideManager.setPowerState(rideDeviceActions.getPower());
            }
            if (rideDeviceActions.getDriveState() != null) {
                rideManager.setDriveMode(rideDeviceActions.getDriveState());
            }
        }
    }

    private Context context() {
        // The application context is used, so the activity itself is not handed to the lock and
        // ride managers.
        return webView.getActivity().getApplicationContext();
    }

    /** The ride device's state as last reported; each report hands the page a copy. */
    private static class RideState implements DeviceStateCallback {
        private final Callback<RideDeviceActionCall.RideDeviceStateCallbackResult> m_callback;
        /**
         * These fields stay null until the device reports them, so early reports carry nulls for
         * values not yet seen.
         */
        private Boolean power;
        private Integer driveState;
        private Integer speed;
        private RideDeviceActionCall.RideDeviceStateCallbackResult.RideDeviceConnection connection;
        private String error;

        RideState(Callback<RideDeviceActionCall.RideDeviceStateCallbackResult> callback) {
            m_callback = callback;
        }

        void report() {
            // A new result object is built for each report, so results the page already holds do
            // not change.
            RideDeviceActionCall.RideDeviceStateCallbackResult result = new RideDeviceActionCall.RideDeviceStateCallbackResult();
            result.setPower(power);
            result.setDriveState(driveState);
            result.setSpeed(speed);
            result.setConnection(connection);
            result.setError(error);
            m_callback.callback(result);
        }

        @Override
        public void onSpeedChange(byte speed) {
            this.speed = (int) speed;
            report();
        }

        @Override
        public void onPowerStateChange(boolean on) {
            power = on;
            report();
        }

        @Override
        public void onDriveStateChange(DriveState state) {
            // The drive state is reported by its numeric value.
            driveState = state.getValue();
            report();
        }

        /**
         * Aux, odometer, battery and indicator changes are not passed on to the page.
         */
        @Override
        public void onAuxStateChanged(boolean parkingLight, boolean lowBeam, boolean limit, boolean heater, boolean hazard) {
        }

        @Override
        public void onOdometerChanged(int traveledMeters, int odoMeters, int tripMeters) {
        }

        @Override
        public void onBatteryStateChanged(int voltage, int percentage) {
        }

        @Override
        public void onIndicatorChanged(boolean brakeFluid, boolean turnRight, boolean turnLeft, boolean highBeam, boolean lowBeam, boolean handbrake, boolean motorTemp) {
        }
    }
}
