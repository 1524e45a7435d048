// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    final MessageFilter m_filter;

    private SubscribeOptions(MessageFilter filter) {
        m_filter = filter;
    }

    /** Strategy and callback don't change what the stand-in does: it scans BLE only and never expires. */
    public static class Builder {
        private MessageFilter m_filter;

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            m_filter = filter;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(m_filter);
        }
    }
}
