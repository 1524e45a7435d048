package com.Renrivo.android.chayns.calls.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The information a page receives when its access token changes (AccessTokenChangeCall): the app's global
 * information as the page gets it with ChaynsDocumentReady (slitte.data.model.GlobalInformation), read from its JSON.
 */
public class GlobalInformation {

    /**
     * The JSON keys are capitalized. These annotations tie them to the fields, so renaming a field
     * keeps working.
     */
    @SerializedName("AppInfo")
    private JsonObject appInfo;
    @SerializedName("AppUser")
    private JsonObject appUser;
    @SerializedName("Device")
    private JsonObject device;
}
