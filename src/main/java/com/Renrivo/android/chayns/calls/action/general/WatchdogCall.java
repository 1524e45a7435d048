/*
 * Packs timeout, ongoing and fallbackUrl into a new WatchDogOptions and hands it to the call
 * interface's setWatchDog; the page gets no answer. WatchDogOptions is the read-only form the
 * interface receives.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Sets the kiosk watchdog: after timeout seconds without touch it loads fallbackUrl (or the tapp's URL), once or
 * (ongoing) again and again.
 */
public class WatchdogCall extends BaseChaynsCall {

    /**
     * None of the three fields is required, so an unset timeout reaches setWatchDog as 0, ongoing
     * as false and fallbackUrl as null.
     */
    private int timeout;
    private boolean ongoing;
    private String fallbackUrl;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().setWatchDog(new WatchDogOptions(timeout, ongoing, fallbackUrl));
    }

    public static class WatchDogOptions {
        private int timeout;
        private boolean ongoing;
        private String fallbackUrl;

        public WatchDogOptions(int timeout, boolean ongoing, String fallbackUrl) {
            this.timeout = timeout;
            this.ongoing = ongoing;
            this.fallbackUrl = fallbackUrl;
        }

        public int getTimeout() {
            return timeout;
        }

        public boolean isOngoing() {
            return ongoing;
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }
    }
}
