// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README).
package com.androidnetworking.error;

/**
 * A failed request: the HTTP status and body of an error answer, or error code 0 when no usable answer came (no
 * connection, or a body that is not the JSON asked for).
 */
public class ANError extends Exception {

    private final int m_errorCode;
    private final String m_errorBody;

    public ANError(int errorCode, String errorBody, Throwable cause) {
        super(errorCode == 0 && cause != null ? cause.getMessage() : "HTTP " + errorCode, cause);
        m_errorCode = errorCode;
        m_errorBody = errorBody;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    /** connectionError (no answer), parseError (not the JSON asked for) or responseFromServerError. */
    public String getErrorDetail() {
        return m_errorCode != 0 ? "responseFromServerError" : m_errorBody == null ? "connectionError" : "parseError";
    }

    public String getErrorBody() {
        return m_errorBody;
    }
}
