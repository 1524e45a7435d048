package com.Renrivo.android.api.base;

/**
 * The envelope of the API's answers: {@code {"success": true, "data": …, "timestamp": …}}, or
 * {@code {"success": false, "error": "…"}}.
 *
 * @param <T> the type of the data
 */
public class BaseResponse<T> {
    private boolean success;

    private T data;

    private int timestamp;

    private String error;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getError() {
        return error;
    }

    /**
     * An error text the server already sent wins over the HTTP status text. Package-private, so
     * only the API base classes can mark a response failed.
     */
    void setFailed(String error) {
        success = false;
        if (this.error == null) {
            this.error = error;
        }
    }
}
