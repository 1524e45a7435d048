/*
 * Checks connectivity and posts url-encoded forms: postData builds the body from the name-value
 * pairs, sends it as a POST, and returns an RO that holds success and, for a 2xx answer, the body
 * text decoded as UTF-8. Every failure, from encoding to network, ends in a logged not-ok RO, and
 * the connection, once opened, is disconnected in every case.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.ReturnObjects.RO;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Form posts to the app's servers.
 */
public class InternetConnector {
    private static final String TAG = InternetConnector.class.getName();

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Posts the values as a url-encoded form and waits for the answer (call it off the main thread).
     *
     * @return ok and the answer's text for a 2xx answer; not ok otherwise
     */
    public RO postData(String url, List<NameValuePair> values) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair value : values) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Both name and value are UTF-8 url-encoded and a null value becomes empty, so
                // pairs (a, "x y") and (b, null) give a=x+y&b=.
                form.append(URLEncoder.encode(value.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.getValue() != null ? value.getValue() : "", "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Needed before getOutputStream so the connection sends a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Blocks until the server answers; a value that is not a valid HTTP status comes back
            // as -1 and falls into the failure branch.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "postData failed", new LogData().add("url", url).add("status", status));
                return new RO(false, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Bytes are collected whole before decoding, so a multi-byte character split
                // across 4096-byte reads still decodes correctly.
                return new RO(true, body.toString("UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, e, "postData failed", new LogData().add("url", url));
            return new RO(false, null);
        } finally {
            if (connection != null) {
                // Runs after each return path, releasing the connection whether the post succeeded
                // or not.
                connection.disconnect();
            }
        }
    }
}
