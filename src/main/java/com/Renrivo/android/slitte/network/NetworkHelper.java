package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP requests of the app.
 */
public final class NetworkHelper {
    /**
     * Identifies this class in the log entries.
     */
    private static final String TAG = NetworkHelper.class.getName();

    private NetworkHelper() {
    }

    /**
     * Posts a JSON body to the URL and waits for the answer (call it off the main thread).
     *
     * @return the HTTP status, or -1 if the request failed
     */
    public static int POST(String url, String json, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is encoded as UTF-8 to match the charset in the Content-Type header.
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // This waits for the server's answer after the body has been sent.
            int status = connection.getResponseCode();
            Log.v(TAG, "POST", new LogData().add("url", url).add("status", status));
            return status;
        } catch (Exception e) {
            Log.e(TAG, e, "POST failed", new LogData().add("url", url));
            return -1;
        } finally {
            // The connection is null when the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
