package com.Renrivo.android.chayns.api.network;

import android.content.Context;

import com.Renrivo.android.api.base.BaseAPIClient;
import com.Renrivo.android.chayns.api.R;

/**
 * The chayns API's base URL: {@code <chayns_api_URL><api version>/<siteID>/<locationID>}; the API version is the
 * manifest meta-data named by {@code meta_data_API_VERSION}, else the string {@code api_version}.
 */
public final class ServerURL {

    private ServerURL() {
    }

    public static String getAPIURL(Context context, String siteID, int locationID, boolean useHttps) {
        // Manifest meta-data overrides the built-in version; only a null result falls back to the
        // api_version string.
        String version = BaseAPIClient.getMetaData(context, R.string.meta_data_API_VERSION);
        if (version == null) {
            version = context.getString(R.string.api_version);
        }
        String url = context.getString(R.string.chayns_api_URL) + version + "/" + siteID + "/" + locationID;
        return useHttps ? url : url.replaceFirst("^https://", "http://");
    }
}
