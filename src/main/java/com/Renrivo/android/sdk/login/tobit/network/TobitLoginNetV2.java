/*
 * Builds a JSON body from a SessionV2 for each call and sends it as a POST to the auth server,
 * turning the reply into a TobitLoginResponseV2. Every public method starts from sessionInfo;
 * getLongToken adds the credentials, while the others pass one of the session's tokens as bearer.
 * post does the HTTP exchange, and read collects the reply body. No state is kept between calls,
 * and since the I/O blocks, callers on Android must run these off the main thread.
 */
package com.Renrivo.android.sdk.login.tobit.network;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The calls to the login server. Each blocks and answers the token (SUCCESS), ERROR_UNAUTHORIZED when the server
 * refuses (401/403), or null when there is nothing to send or the call fails.
 */
public class TobitLoginNetV2 {

    private static final String TAG = TobitLoginNetV2.class.getName();
    /**
     * Each call name is appended to this base, so "login/renew" gives the v2 path login/renew.
     */
    private static final String AUTH_URL = "https://auth.chayns.net/v2/";

    /** A long token for the session's user and password (Tobit), or for its access token (other login types). */
    public TobitLoginResponseV2 getLongToken(SessionV2 session, LoginTypes loginType) {
        JSONObject body = sessionInfo(session);
        try {
            // The enum constant's name is sent, for example "Facebook", so renaming a constant
            // changes what the server receives.
            body.put("loginType", loginType.name());
            if (loginType == LoginTypes.Tobit) {
                // Missing credentials end the call before any request is made.
                if (session.getAlias() == null || session.getPassword() == null)
                    return null;
                body.put("alias", session.getAlias());
                body.put("password", session.getPassword());
            } else {
                if (session.getAccessToken() == null)
                    return null;
                body.put("accessToken", session.getAccessToken());
            }
        } catch (Exception e) {
            return null;
        }
        // "login" is the only call sent without a bearer, and post's null-bearer check lets it
        // through.
        return post("login", null, body);
    }

    /** A new long token for the session's long token. */
    public TobitLoginResponseV2 renewLongToken(SessionV2 session) {
        // The long token is both the credential and what gets renewed; if it is null, post answers
        // null without a request.
        return post("login/renew", session.getLongToken(), sessionInfo(session));
    }

    /** A short token (web token) for the session's long token. */
    public TobitLoginResponseV2 getShortToken(SessionV2 session) {
        return post("token", session.getLongToken(), sessionInfo(session));
    }

    /** A device access token for the session's device token. */
    public TobitLoginResponseV2 getDeviceAccessToken(SessionV2 session) {
        return post("devicetoken", session.getDeviceToken(), sessionInfo(session));
    }

    /** An id token for the session's short token. */
    public TobitLoginResponseV2 getIdToken(SessionV2 session) {
        return post("idtoken", session.getShortToken(), sessionInfo(session));
    }

    /**
     * A failing put is only logged, so the body may lack the later fields instead of the call
     * failing.
     */
    private static JSONObject sessionInfo(SessionV2 session) {
        JSONObject info = new JSONObject();
        try {
            info.put("locationId", session.getLocationID());
            info.put("siteId", session.getSiteID());
            info.put("appVersion", session.getAppVersion());
            info.put("deviceIdentifier", session.getDeviceIdentifier());
        } catch (Exception e) {
            Log.e(TAG, e, "session info");
        }
        return info;
    }

    private static TobitLoginResponseV2 post(String call, String bearer, JSONObject body) {
        // For example, getShortToken with no long token answers null here without touching the
        // network.
        if (bearer == null && !call.equals("login"))
            return null;
        try {
            HttpURLConnection httpCon = (HttpURLConnection) new URL(AUTH_URL + call).openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (bearer != null)
                httpCon.setRequestProperty("Authorization", "Bearer " + bearer);
            // Closing the stream completes the body before getResponseCode sends the request and
            // waits for the status.
            try (OutputStream out = httpCon.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int statusCode = httpCon.getResponseCode();
            // 401 and 403 both give ERROR_UNAUTHORIZED with no token and cacheControl 0, so
            // callers can tell a refusal from a failed call, which gives null.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                return new TobitLoginResponseV2(ResponseStatusCode.ERROR_UNAUTHORIZED, null, 0);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "login call failed", new LogData().add("call", call).add("custom_number", statusCode));
                return null;
            }

            JSONObject answer = new JSONObject(read(httpCon.getInputStream()));
            // maxAge is in seconds: with 3600 at time t ms, cacheControl becomes t + 3,600,000. A
            // missing, zero or negative maxAge gives 0.
            long maxAge = answer.optLong("maxAge", 0);
            // getString throws when "token" is absent, which falls into the catch and answers
            // null.
            return new TobitLoginResponseV2(ResponseStatusCode.SUCCESS, answer.getString("token"),
                    maxAge > 0 ? System.currentTimeMillis() + maxAge * 1000 : 0);
        } catch (Exception e) {
            // The bearer is logged only after CutTokenSignature has been applied to it.
            Log.e(TAG, e, "login call failed", new LogData().add("call", call).add("token_data", StaticMethods.CutTokenSignature(bearer)));
            return null;
        }
    }

    /**
     * Reads in 4 KB chunks until read reports the end of the stream (-1), then decodes the bytes
     * as UTF-8. The try closes the stream even when reading fails.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
