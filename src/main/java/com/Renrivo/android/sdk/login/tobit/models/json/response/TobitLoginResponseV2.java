package com.Renrivo.android.sdk.login.tobit.models.json.response;

/**
 * A token answered by the login server; cacheControl is the time (ms) until which it may be used without renewal.
 */
public class TobitLoginResponseV2 {
    private ResponseStatusCode m_status;
    private String m_token;
    /**
     * Absolute time in epoch ms, or 0 when the server gave no maxAge.
     */
    private long m_cacheControl;

    public TobitLoginResponseV2(ResponseStatusCode status, String token, long cacheControl) {
        m_status = status;
        m_token = token;
        m_cacheControl = cacheControl;
    }

    public ResponseStatusCode getStatus() {
        return m_status;
    }

    public String getToken() {
        return m_token;
    }

    public long getCacheControl() {
        return m_cacheControl;
    }
}
