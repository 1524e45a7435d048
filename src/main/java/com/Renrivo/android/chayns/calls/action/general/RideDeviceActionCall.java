/*
 * Sends power and drive commands to a ride device identified by address and relays its state back
 * to the page callback. The optional actions object and the doStateUpdates flag go to
 * sendRideDeviceAction together. Each RideDeviceStateCallbackResult the call interface delivers is
 * serialised for the JS function. The result type is filled through setters, field by field,
 * before delivery.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class RideDeviceActionCall extends BaseChaynsCall {

    @JSONRequired
    @SuppressWarnings("unused")
    private String address;
    /**
     * Marked optional-required rather than required; the value may be null and is passed on
     * unchanged.
     */
    @JSONOptionalRequired
    @SuppressWarnings("unused")
    private RideDeviceActions rideDeviceActions;
    /**
     * Primitive boolean, so a missing value would read as false.
     */
    @JSONRequired
    @SuppressWarnings("unused")
    private boolean doStateUpdates;
    @JSONRequired
    @SuppressWarnings("unused")
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().sendRideDeviceAction(address, doStateUpdates, rideDeviceActions, new Callback<RideDeviceStateCallbackResult>() {
            @Override
            public void callback(RideDeviceStateCallbackResult data) {
                injectJavascript(_requestHandler, callback, data);
            }
        });
    }

    /**
     * Every field is boxed or an object, so any field can be left null when there is nothing to
     * report for it.
     */
    public static class RideDeviceStateCallbackResult {
        private Boolean power;
        private Integer driveState;
        private Integer speed;
        private RideDeviceConnection connection;
        private String error;

        public Boolean getPower() {
            return this.power;
        }

        public Integer getDriveState() {
            return this.driveState;
        }

        public Integer getSpeed() {
            return this.speed;
        }

        public RideDeviceConnection getConnection() {
            return this.connection;
        }

        public String getError() {
            return this.error;
        }

        public void setPower(Boolean power) {
            this.power = power;
        }

        public void setDriveState(Integer driveState) {
            this.driveState = driveState;
        }

        public void setSpeed(Integer speed) {
            this.speed = speed;
        }

        public void setConnection(RideDeviceConnection connection) {
            this.connection = connection;
        }

        public void setError(String error) {
            this.error = error;
        }

        /**
         * Connection details of the device; this is the only part of the result built through a
         * constructor.
         */
        public static class RideDeviceConnection {
            private boolean connected;
            private String name;
            private String address;

            public RideDeviceConnection(boolean connected, String name, String address) {
                this.connected = connected;
                this.name = name;
                this.address = address;
            }
        }

    }

    /**
     * Both commands are boxed, so null means no command for that setting, while false or 0 remain
     * explicit values.
     */
    public class RideDeviceActions {
        private Boolean power;
        private Integer driveState;

        public Boolean getPower() {
            return power;
        }

        public Integer getDriveState() {
            return driveState;
        }

    }


}
