package com.Renrivo.android.slitte.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person's Airdentify status from the account service: the range that setAirdentifyRange writes.
 */
public class AirdentifyStatusResponse {

    private final int m_range;

    public AirdentifyStatusResponse(JSONObject json) throws JSONException {
        // Throws JSONException when "range" is missing or not a number, so no object is made.
        m_range = json.getInt("range");
    }

    public int getRange() {
        return m_range;
    }
}
