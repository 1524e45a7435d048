package com.Renrivo.android.api.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.R;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Base of the REST clients: builds the Retrofit service of {@link #getServiceClass()} for the server URL of the site
 * and location, sends the chayns cookie (the user's token) as bearer token and the app name in the User-Agent, and
 * turns a failed call into an error response.
 *
 * @param <S> the Retrofit interface of the service
 */
public abstract class BaseAPIClient<S> {

    private final Context m_context;
    private final boolean m_live;
    private final boolean m_useHttps;
    private final String m_siteID;
    private final int m_locationID;
    private final String m_chaynsCookie;
    private S m_service;

    /**
     * @param context      Android context
     * @param live         true for the live server, false for the debug server
     * @param useHttps     uses HTTPS instead of HTTP
     * @param siteID       fixed siteID, or null for the app's site
     * @param locationID   fixed locationID, or null for the app's location (manifest meta-data)
     * @param chaynsCookie the user's chayns token, or null
     */
    public BaseAPIClient(Context context, boolean live, boolean useHttps, String siteID, String locationID, String chaynsCookie) {
        // Keeps the application context so the client never holds an Activity, and falls back to
        // the given context when there is none.
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        m_live = live;
        m_useHttps = useHttps;
        // The default siteID is two string resources joined with "-".
        m_siteID = siteID != null ? siteID
                : m_context.getString(R.string.com_renrivo_android_chayns_api_SITEID1) + "-" + m_context.getString(R.string.com_renrivo_android_chayns_api_SITEID2);
        // A missing or non-numeric locationID, from the argument or the manifest, becomes 0.
        m_locationID = locationID != null ? parseInt(locationID) : parseInt(getMetaData(m_context, R.string.meta_data_LOCATIONID));
        m_chaynsCookie = chaynsCookie;
    }

    /** The value of the application's manifest meta-data whose name is the string {@code nameResId}, or null. */
    public static String getMetaData(Context context, int nameResId) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Manifest meta-data may come back as an Integer or a String, so String.valueOf turns
            // either into text.
            Object value = metaData != null ? metaData.get(context.getString(nameResId)) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static int parseInt(String value) {
        try {
            // Trimmed, so " 42 " parses as 42; null and non-numbers end up in the catch and give
            // 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    protected abstract Class<S> getServiceClass();

    protected abstract String getAppName();

    protected abstract String getServerURL(Context context, String siteID, int locationID, boolean useHttps);

    /**
     * Synchronized, so concurrent first calls build only one service. It is built once, and the
     * URL is not computed again afterwards.
     */
    protected synchronized S getService() {
        if (m_service == null) {
            String url = getServerURL(m_context, m_siteID, m_locationID, m_useHttps);
            if (!m_live) {
                // hostOf drops the scheme, so the live host is swapped for the debug host whether
                // the URLs use http or https.
                url = url.replace(hostOf(m_context.getString(R.string.chayns_api_URL)), hostOf(m_context.getString(R.string.chayns_api_URL_DEBUG)));
            }
            m_service = new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setRequestInterceptor(request -> {
                        // Runs on every request, so getAppName is asked each time.
                        request.addHeader("User-Agent", System.getProperty("http.agent", "Android") + " " + getAppName().trim());
                        // The Authorization header is left out when the token is null or empty.
                        if (hasToken()) {
                            request.addHeader("Authorization", "Bearer " + m_chaynsCookie);
                        }
                    })
                    .build()
                    .create(getServiceClass());
        }
        return m_service;
    }

    private static String hostOf(String url) {
        return url.replaceFirst("^https?://", "");
    }

    protected boolean hasToken() {
        return !TextUtils.isEmpty(m_chaynsCookie);
    }

    /**
     * The response for a failed call: the server's error body if it answered in the shape of {@code responseClass},
     * else an empty one; a {@link BaseResponse} is marked as failed with the error message.
     */
    @SuppressWarnings("unchecked")
    protected <R> R checkError(Class<R> responseClass, Exception e) {
        R response = null;
        String error = e.getMessage();
        // Only an HTTP answer has a status and body; a network failure keeps the exception's
        // message as the error.
        if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null) {
            RetrofitError retrofitError = (RetrofitError) e;
            error = retrofitError.getResponse().getStatus() + " " + retrofitError.getResponse().getReason();
            try {
                // A body that doesn't fit responseClass leaves the response null, and an empty
                // instance is made instead.
                response = (R) retrofitError.getBodyAs(responseClass);
            } catch (RuntimeException ignored) {
                // the body is not a response of this kind
            }
        }
        try {
            if (response == null) {
                // Needs a public no-argument constructor; without one, null is returned.
                response = responseClass.newInstance();
            }
        } catch (ReflectiveOperationException ex) {
            return null;
        }
        // Only BaseResponse subclasses can be marked failed; any other class is returned as parsed
        // or as an empty instance.
        if (response instanceof BaseResponse) {
            ((BaseResponse<?>) response).setFailed(error);
        }
        return response;
    }
}
