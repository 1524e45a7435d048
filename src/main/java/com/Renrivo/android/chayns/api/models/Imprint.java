/*
 * Gson model pointing to the imprint and privacy pages; for each of the two it holds a tapp id and
 * a parameter string, both filled from the JSON answer.
 */
package com.Renrivo.android.chayns.api.models;

public class Imprint {
    private int imprintTappId;

    private String imprintParam;

    private int privacyTappId;

    private String privacyParam;

    public int getImprintTappId() {
        return imprintTappId;
    }

    public String getImprintParam() {
        return imprintParam;
    }

    public int getPrivacyTappId() {
        return privacyTappId;
    }

    public String getPrivacyParam() {
        return privacyParam;
    }
}
