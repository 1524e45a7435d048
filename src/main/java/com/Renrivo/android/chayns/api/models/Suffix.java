/*
 * Gson model of a tapp suffix; the boxed tappId and type, like icon and text, are null when the
 * JSON omits them.
 */
package com.Renrivo.android.chayns.api.models;

public class Suffix {
    private Integer tappId;

    private Integer type;

    private View icon;

    private View text;

    public Integer getTappId() {
        return tappId;
    }

    public Integer getType() {
        return type;
    }

    public View getIcon() {
        return icon;
    }

    public View getText() {
        return text;
    }
}
