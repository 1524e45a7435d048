package com.Renrivo.android.sdk.login.tobit.models.json;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * What the payload of a web token (JWT) says about its user. Claim names are read without regard to case;
 * isUpperCase tells whether the payload writes them upper case (FirstName) rather than lower (firstName).
 */
public class WebTokenData {
    private final Map<String, Object> m_claims = new HashMap<>();
    private boolean m_upperCase;

    public WebTokenData(JSONObject payload) {
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Set when any claim name starts upper case. An empty key would throw here.
            m_upperCase |= Character.isUpperCase(key.charAt(0));
            // Keys are lowered, so the getters ask in lower case. Two keys that differ only in
            // case keep the later one.
            m_claims.put(key.toLowerCase(Locale.ROOT), payload.opt(key));
        }
    }

    private String getString(String claim) {
        Object value = m_claims.get(claim);
        // A JSON null counts as a missing claim.
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    public boolean isUpperCase() {
        return m_upperCase;
    }

    public String getFirstName() {
        return getString("firstname");
    }

    public String getLastName() {
        return getString("lastname");
    }

    public String getName() {
        String first = getFirstName();
        String last = getLastName();
        if (first == null || last == null) {
            // This gives either part alone, or null when both are missing.
            return first == null ? last : first;
        }
        return first + " " + last;
    }

    public String getFacebookUserID() {
        return getString("facebookuserid");
    }

    public int getTobitUserID() {
        Object value = m_claims.get("tobituserid");
        // This is 0 when the claim is missing or not a number.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getPersonID() {
        return getString("personid");
    }
}
