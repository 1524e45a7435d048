/*
 * Reads and updates Airdentify settings for the signed-in person through an account service, doing
 * the HTTP work on AsyncTask background threads. The status request sends a GET and parses the
 * JSON reply into an AirdentifyStatusResponse, while the range update sends a PATCH with a small
 * JSON body. Both tasks take the person ID and bearer token from LoginManager and go no further
 * unless the ID has three digits, a hyphen and five digits. The status callback runs only when
 * parsing succeeds, whereas the range callback always gets true or false on the main thread.
 */
package com.Renrivo.android.slitte.manager

import android.os.AsyncTask

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.AirdentifyStatusResponse
import com.androidnetworking.gsonparserfactory.GsonParserFactory
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

import org.json.JSONObject

object AirdentifyManager {

    /**
     * The fully qualified class name, used as the tag for every log entry below.
     */
    private val TAG: String = AirdentifyManager::class.java.name

    /**
     * A failed request never reaches the callback, so callers get no failure signal.
     */
    fun requestAirdentifyStatus(callback: Callback<AirdentifyStatusResponse>) {
        // THREAD_POOL_EXECUTOR lets several status requests run at the same time, unlike the
        // serial executor that plain execute() uses.
        RequestAirdentifyStatusTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun setAirdentifyRange(range: Int, callback: Callback<Boolean>) {
        // Here execute() uses the serial executor, so range updates run one after another in the
        // order they were called.
        UpdateAirdentifyRangeTask(callback).execute(range)
    }

    /**
     * The callback is kept until onPostExecute, which runs on the main thread.
     */
    private class RequestAirdentifyStatusTask(private val mCallback: Callback<AirdentifyStatusResponse>) :
        AsyncTask<String, Void, AirdentifyStatusResponse>() {

        /**
         * The vararg is not read, since the URL is built from a string resource. Every failure
         * path returns null.
         */
        override fun doInBackground(vararg requestUrl: String): AirdentifyStatusResponse? {
            val personId = LoginManager.getInstance().personID ?: return null

            if (personId.isEmpty()) {
                return null
            }

            // For example, "123-45678" passes, but "12-345678" or "123-456789" is logged and
            // rejected. Because the check leaves only digits and a hyphen, the ID can be placed in
            // the query below without encoding.
            if (!personId.matches("^\\d{3}-\\d{5}$".toRegex())) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return null
            }

            val urlPart = SlitteApp.getAppContext().getString(R.string.accountservice_url_release)
            val urlConnectionRequest = "$urlPart?PersonId=$personId"
            try {
                val url = URL(urlConnectionRequest)
                // The !! on webToken throws when no token exists. The outer catch turns that into
                // a null result.
                val urlConnection = getUrlConnection(url)

                urlConnection.connect()

                // Only try to read any responses in case of success (200)
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    return null
                }

                // Read the JSON response as string and parse it to a custom object
                val responseString = readResponseAsString(urlConnection)
                if (!responseString.isNullOrEmpty()) {
                    try {
                        // JSONObject throws for a body that is not JSON. The error is printed and
                        // control falls through to return null.
                        return AirdentifyStatusResponse(JSONObject(responseString))
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return null
        }

        private fun getUrlConnection(url: URL): HttpURLConnection {
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.requestMethod = "GET"

            // Set authorization header
            urlConnection.setRequestProperty("Authorization", "Bearer " + LoginManager.getInstance().webToken!!)

            // Set additional request headers
            @Suppress("DEPRECATION")
            urlConnection.setRequestProperty("User-Agent", SlitteApp.getUserAgent())
            // These headers are the same as in the PATCH task; only the request method differs.
            urlConnection.setRequestProperty("Cache-Control", "no-cache")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")

            // Use a timeout of 120 seconds
            urlConnection.connectTimeout = 120000
            // The two limits apply separately, so a stalled request can take longer than 120
            // seconds in total.
            urlConnection.readTimeout = 120000

            return urlConnection
        }

        /**
         * Returns null on an IOException and an empty string for an empty body; the caller rejects
         * both. Lines are joined with no separator, which is harmless for JSON.
         */
        private fun readResponseAsString(urlConnection: HttpURLConnection): String? {
            var responseStream: InputStream? = null
            var reader: BufferedReader? = null

            try {
                // Open a new input stream
                responseStream = urlConnection.inputStream

                // If the response was gzip'ed, create a gzip stream
                val contentEncoding = urlConnection.getHeaderField("Content-Encoding")
                // The header comparison ignores case, so "GZIP" also selects decompression.
                if (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) {
                    // After this, responseStream is the gzip wrapper, so closing it in finally
                    // also closes the connection's stream.
                    responseStream = GZIPInputStream(responseStream)
                }

                // Wrap the input stream with a reader for line-by-line reading
                reader = BufferedReader(InputStreamReader(responseStream))

                // Read data line-by-line
                val requestResponseBuilder = StringBuilder()
                var tempLine = reader.readLine()
                while (tempLine != null) {
                    requestResponseBuilder.append(tempLine)
                    tempLine = reader.readLine()
                }

                return requestResponseBuilder.toString()
            } catch (ex: IOException) {
                Log.e(TAG, "Failed to read response", LogData().add("ex", ex))
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            return null
        }

        /**
         * A null result is dropped here, so the callback is skipped on any failure.
         */
        override fun onPostExecute(result: AirdentifyStatusResponse?) {
            if (result == null) {
                return
            }
            mCallback.callback(result)
        }

    }

    private class UpdateAirdentifyRangeTask(private val mCallback: Callback<Boolean>) :
        AsyncTask<Int, Void, Boolean>() {

        override fun doInBackground(vararg airdentifyRanges: Int?): Boolean {
            // execute(range) always passes exactly one element; any other count is rejected.
            if(airdentifyRanges.size != 1) {
                return false
            }
            val range = airdentifyRanges[0] ?: return false

            val personId = LoginManager.getInstance().personID ?: return false

            if (personId.isEmpty()) {
                return false
            }

            if (!personId.matches("^\\d{3}-\\d{5}$".toRegex())) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return false
            }

            val urlPart = SlitteApp.getAppContext().getString(R.string.accountservice_url_release)
            val urlConnectionRequest = "$urlPart?PersonId=$personId"
            var urlConnection: HttpURLConnection? = null
            // Collects context for the log lines; the status code is added only on a non-200
            // reply.
            val logData = LogData().add("personId", personId).add("range", range)
            try {
                val url = URL(urlConnectionRequest)
                urlConnection = getUrlConnection(url)
                // For range 5 the body is { "range": 5 }. It is written before the response code
                // is read, because reading that code sends the request.
                writeDataToUrlConnection(urlConnection, "{ \"range\": $range }")

                urlConnection.connect()

                // Only a success (200) counts as a successful update
                return when(val responseCode = urlConnection.responseCode ) {
                    HttpURLConnection.HTTP_OK -> true
                    else -> {
                        logData.add("statusCode", responseCode)
                        Log.w(TAG, "Airdentify PATCH returned with a non-success status code", logData)
                        false
                    }
                }
            } catch (ex: IOException) {
                Log.e(TAG, ex, "Failed to set airdentify-range", logData)
                return false
            } catch (ex: Exception) {
                Log.e(TAG, ex, "Failed to set airdentify-range", logData)
                return false
            } finally {
                // Runs after the return value is computed, so the connection is released on every
                // path.
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(result: Boolean) {
            // Unlike the status task, this callback always runs and receives both true and false.
            mCallback.callback(result)
        }

        private fun getUrlConnection(url: URL): HttpURLConnection {
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.requestMethod = "PATCH"

            // Set authorization header
            urlConnection.setRequestProperty("Authorization", "Bearer " + LoginManager.getInstance().webToken!!)

            // Set additional request headers
            @Suppress("DEPRECATION")
            urlConnection.setRequestProperty("User-Agent", SlitteApp.getUserAgent())
            urlConnection.setRequestProperty("Cache-Control", "no-cache")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")

            // Use a timeout of 120 seconds
            urlConnection.connectTimeout = 120000
            urlConnection.readTimeout = 120000

            return urlConnection
        }

        /**
         * A null value sends no body. Strings are sent unchanged, and any other object is turned
         * into a JSON string by GsonParserFactory first.
         */
        private fun writeDataToUrlConnection(connection: HttpURLConnection, data: Any?) {
            if(data == null) {
                return
            }

            var outputStream: OutputStream? = null
            try {
                outputStream = connection.outputStream
                val dataString = if(data is String) {
                    data.toString()
                } else {
                    GsonParserFactory().getString(data)
                }
                // Encoded with the platform default charset, which matches no explicit charset in
                // the Content-Type header.
                val dataBytes = dataString?.toByteArray(Charset.defaultCharset())
                if(dataBytes != null) {
                    // A write failure propagates to the catch blocks in doInBackground, while
                    // errors during flush or close are ignored.
                    outputStream.write(dataBytes)
                }
            } finally {
                try {
                    outputStream?.flush()
                    outputStream?.close()
                } catch (e: IOException) {
                }
            }
        }
    }

}
