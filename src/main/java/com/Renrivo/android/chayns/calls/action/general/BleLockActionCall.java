/*
 * Forwards a Bluetooth lock request from the page to sendLockAction and relays the results to a
 * page callback. The page supplies a booking (lock name and time window), a set of actions (SDK
 * settings, an unlock flag and key, admin settings) and the name of the JS function. The request
 * classes expose only getters and are filled by deserialisation. The result classes are serialised
 * back, and each result the call interface delivers is injected separately.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class BleLockActionCall extends BaseChaynsCall {

    @JSONRequired
    @SuppressWarnings("unused")
    private BleLockBooking booking;
    @JSONRequired
    @SuppressWarnings("unused")
    private BleLockActions lockActions;
    @JSONRequired
    @SuppressWarnings("unused")
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // No null checks run here; the request fields are passed on exactly as they were
        // deserialised.
        _requestHandler.getCallInterface().sendLockAction(booking, lockActions, new Callback<BleLockActionResult>() {
            @Override
            public void callback(BleLockActionResult data) {
                injectJavascript(_requestHandler, callback, data);
            }
        });
    }

    public static class BleLockActionResult {
        private Integer state; //{"SEARCHING" = 1, "FOUND" = 2, "CONNECTING" = 3, "CONNECTED" = 4, "COMMAND_EXCECUTED" = 5}
        private final ArrayList<BleLockActionStateResult> lockInfos;
        /**
         * Typed as Object, so whatever error value the caller passes is serialised unchanged.
         */
        private Object lockException;

        public BleLockActionResult(Integer state, ArrayList<BleLockActionStateResult> lockInfos, Object lockException) {
            this.state = state;
            this.lockInfos = lockInfos;
            this.lockException = lockException;
        }

        /**
         * Codes start at 1, not 0, so map between enum and state with getValue(), never ordinal().
         */
        public enum State {
            SEARCHING(1), FOUND(2), CONNECTING(3), CONNECTED(4), COMMAND_EXCECUTED(5);

            private int value;

            State(int value){
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    /**
     * Per-lock entry in lockInfos; boxed types let each field be null when no value is known.
     */
    public static class BleLockActionStateResult {
        private Boolean doorClosed;
        private Boolean locked;
        private String lockName;
        private Byte batteryPercentage;
        private Integer openTime;

        /**
         * The parameter order begins with lockName, which differs from the field order, so check
         * argument positions when calling.
         */
        public BleLockActionStateResult(String lockName, Boolean doorClosed, Boolean locked, Byte batteryPercentage, Integer openTime) {
            this.doorClosed = doorClosed;
            this.locked = locked;
            this.lockName = lockName;
            this.batteryPercentage = batteryPercentage;
            this.openTime = openTime;
        }
    }

    /**
     * Actions to run on the lock; any part may be absent and then stays null.
     */
    public class BleLockActions {

        private BleLockSdkSettings initSdk;
        /**
         * Boxed and explicitly null, so an absent unlock value can be told apart from an explicit
         * false.
         */
        private Boolean unlock = null;
        private String unlockKey;
        private BleLockAdminSettings adminSettings;

        public BleLockSdkSettings getInitSdk() {
            return initSdk;
        }

        public Boolean getUnlock() {
            return unlock;
        }

        public String getUnlockKey() {
            return unlockKey;
        }

        public BleLockAdminSettings getAdminSettings() {
            return adminSettings;
        }
    }

    /**
     * Getters only; the values arrive through deserialisation, so fields the request omits stay
     * null.
     */
    public class BleLockAdminSettings {

        private String newName;
        private String newAdminKey;
        private String newUnlockKey;
        private Integer newOpenTime;
        private String adminKey;

        public String getAdminKey() {
            return adminKey;
        }

        public String getNewUnlockKey() {
            return newUnlockKey;
        }

        public String getNewAdminKey() {
            return newAdminKey;
        }

        public String getNewName() {
            return newName;
        }

        public Integer getNewOpenTime() {
            return newOpenTime;
        }
    }

    /**
     * Time window in milliseconds; as primitive longs, omitted bounds read as 0.
     */
    public class BleLockBooking {

        private String lockName;
        private long beginTimestampMs;
        private long endTimestampMs;

        public String getLockName() {
            return lockName;
        }

        public long getBeginTimestampMs() {
            return beginTimestampMs;
        }

        public long getEndTimestampMs() { return endTimestampMs; }
    }

    /**
     * Every setting is boxed, so an omitted setting stays null and can be told apart from a zero
     * value.
     */
    public class BleLockSdkSettings {

        private Integer actionTimeoutMs;
        private Integer authenticationTimeoutMs;
        private Integer scanTimeoutMs;
        private Integer connectTimeoutMs;
        private Integer actionPauseMs;
        private Integer scanMode;
        private Integer matchMode;
        private Integer maxCommandQueueSize;
        private Boolean forceAuthentication;
        private String validateBookingUrl;
        private Integer fallbackCommandExecutionTimeout;

        public Integer getFallbackCommandExecutionTimeout() { return fallbackCommandExecutionTimeout; }

        public String getValidateBookingUrl() { return validateBookingUrl; }

        public Integer getAuthenticationTimeoutMs() {
            return authenticationTimeoutMs;
        }

        public Integer getScanTimeoutMs() { return scanTimeoutMs; }

        public Integer getConnectTimeoutMs() {
            return connectTimeoutMs;
        }

        public Integer getActionTimeoutMs() {
            return actionTimeoutMs;
        }

        public Integer getActionPauseMs() {
            return actionPauseMs;
        }

        public Integer getScanMode() {
            return scanMode;
        }

        public Integer getMatchMode() {
            return matchMode;
        }

        public Integer getMaxCommandQueueSize() {
            return maxCommandQueueSize;
        }

        public Boolean getForceAuthentication() {
            return forceAuthentication;
        }
    }
}
