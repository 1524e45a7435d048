/*
 * Builds, in one static call, a JSON object with three parts: AppInfo (site, location, title and
 * the current tapp), AppUser (login state and identity of the signed-in person) and Device (OS,
 * API level, language). The private constructor means instances come only from
 * getGlobalInformation. The object is filled once and never changed afterwards.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.os.Build;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * What a tapp page learns about the app, its user, the device and itself when its document is ready
 * (ChaynsDocumentReady); {@link #toString()} is its JSON.
 */
public class GlobalInformation {

    private final JSONObject m_json = new JSONObject();

    private GlobalInformation() {
    }

    /**
     * A null tab is allowed. CurrentTapp is then set to JSONObject.NULL, so the key is still
     * present with a JSON null value.
     */
    public static GlobalInformation getGlobalInformation(Tab tab) {
        GlobalInformation information = new GlobalInformation();
        Context context = SlitteApp.getAppContext();
        LoginManager loginManager = LoginManager.getInstance();
        boolean loggedIn = loginManager.isLoggedIn();
        // All three puts share one try block. If one throws, the parts after it are left out and
        // the partly filled object is still returned.
        try {
            information.m_json.put("AppInfo", new JSONObject()
                    .put("SiteID", SlitteApp.getSiteID())
                    .put("LocationID", context.getResources().getInteger(R.integer.locationid))
                    .put("Title", context.getString(R.string.location_name))
                    .put("CurrentTapp", tab == null ? JSONObject.NULL : new JSONObject()
                            .put("TappID", tab.getTappID())
                            .put("Name", tab.getText())));
            // When the user is logged out, each null value makes JSONObject.put drop that key, so
            // AppUser holds only IsLoggedIn false and TobitUserID 0. TobitUserID uses 0 rather
            // than null, which keeps that key present.
            information.m_json.put("AppUser", new JSONObject()
                    .put("IsLoggedIn", loggedIn)
                    .put("FirstName", loggedIn ? loginManager.getFirstName() : null)
                    .put("LastName", loggedIn ? loginManager.getLastName() : null)
                    .put("PersonID", loggedIn ? loginManager.getPersonID() : null)
                    .put("TobitUserID", loggedIn ? loginManager.getTobitUserID() : 0)
                    .put("FacebookID", loggedIn ? loginManager.getFBID() : null)
                    .put("TobitAccessToken", loggedIn ? loginManager.getWebToken() : null));
            // OSVersion is the numeric API level, not a release name. LanguageID is the default
            // locale's language code, such as "en".
            information.m_json.put("Device", new JSONObject()
                    .put("OS", "Android")
                    .put("OSVersion", Build.VERSION.SDK_INT)
                    .put("LanguageID", Locale.getDefault().getLanguage()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return information;
    }

    @Override
    public String toString() {
        return m_json.toString();
    }
}
