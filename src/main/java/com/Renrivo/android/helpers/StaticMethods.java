package com.Renrivo.android.helpers;

/**
 * Small helpers used all over the app.
 */
public final class StaticMethods {

    private StaticMethods() {
    }

    /**
     * A token without its signature, so that it can be logged: a JWT keeps its header and payload.
     */
    public static String CutTokenSignature(String token) {
        if (token == null) {
            return null;
        }
        int lastDot = token.lastIndexOf('.');
        return lastDot > 0 ? token.substring(0, lastDot) : token;
    }
}
