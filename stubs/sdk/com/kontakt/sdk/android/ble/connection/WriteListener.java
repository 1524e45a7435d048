// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.connection;

public interface WriteListener {
    void onWriteSuccess(WriteResponse response);

    void onWriteFailure(ErrorCause cause);

    /** The beacon's answer to a written configuration. */
    class WriteResponse {
        private final String m_extra;
        private final long m_unixTimestamp;

        public WriteResponse(String extra, long unixTimestamp) {
            m_extra = extra;
            m_unixTimestamp = unixTimestamp;
        }

        public String getExtra() {
            return m_extra;
        }

        public long getUnixTimestamp() {
            return m_unixTimestamp;
        }
    }
}
