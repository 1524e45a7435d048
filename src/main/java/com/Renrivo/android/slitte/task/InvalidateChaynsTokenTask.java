/*
 * Sends each given token to an authentication endpoint that invalidates it, with one HTTP POST per
 * token, on the AsyncTask background thread; the task yields no result and reports outcomes only
 * through the log.
 */
package com.Renrivo.android.slitte.task;

import android.os.AsyncTask;

import com.Renrivo.android.helpers.StaticMethods;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class InvalidateChaynsTokenTask extends AsyncTask<String, Void, Void> {

    private final String TAG = InvalidateChaynsTokenTask.class.getName();

    @Override
    protected Void doInBackground(String... tokens) {
        // Null varargs and null or empty tokens are skipped, so an execute() with nothing usable
        // does no network work.
        if(tokens == null){
            return null;
        }
        for (String token: tokens) {
            invalidateToken(token);
        }
        return null;
    }

    private void invalidateToken(String token){
        if(token == null){
            return;
        }

        if(token.isEmpty()){
            return;
        }
        String endpoint = "https://auth.chayns.net/v2/invalidtoken";
        // The body is a one-field JSON object built by string concatenation and written as UTF-8,
        // matching the Content-Type header.
        String content = "{\"token\": \"" + token + "\"}";


        try {
            URL url = new URL(endpoint);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = new BufferedOutputStream(httpCon.getOutputStream());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(content);
            writer.flush();
            writer.close();
            out.close();

            // getOutputStream has already opened the connection, so connect() is ignored here;
            // reading the response code below completes the exchange.
            httpCon.connect();


            int statuscode = httpCon.getResponseCode();

            Log.v(TAG, "Token invalidated", new LogData().add("custom_number", statuscode));

        } catch (Exception ex) {
            // Any failure is logged with the token passed through StaticMethods.CutTokenSignature
            // rather than the raw value.
            Log.e(TAG, ex, "Failed to invalidate chayns-token", new LogData().add("token_data", StaticMethods.CutTokenSignature(token)));
        }
    }
}
