// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README): the
// request is handed on to OkHttp; only the members the app calls.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request, sent asynchronously with OkHttp; its answer is parsed as the JSON asked for and handed to the
 * listener on the main thread.
 */
public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Request m_request;

    private ANRequest(Request request) {
        m_request = request;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        send(new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                final JSONObject object = new JSONObject(body);
                deliver(() -> listener.onResponse(object));
            }

            @Override
            public void fail(ANError error) {
                deliver(() -> listener.onError(error));
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        send(new Parser() {
            @Override
            public void parse(String body) throws JSONException {
                final JSONArray array = new JSONArray(body);
                deliver(() -> listener.onResponse(array));
            }

            @Override
            public void fail(ANError error) {
                deliver(() -> listener.onError(error));
            }
        });
    }

    private interface Parser {
        void parse(String body) throws JSONException;

        void fail(ANError error);
    }

    private void send(final Parser parser) {
        CLIENT.newCall(m_request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                parser.fail(new ANError(0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                if (!response.isSuccessful()) {
                    parser.fail(new ANError(response.code(), body, null));
                    return;
                }
                try {
                    parser.parse(body);
                } catch (JSONException e) {
                    parser.fail(new ANError(0, body, e));
                }
            }
        });
    }

    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Builds a request with a method that carries a body (POST, DELETE).
     */
    public static class PostRequestBuilder {

        private final String m_method;
        private final Request.Builder m_builder;
        private RequestBody m_body;

        public PostRequestBuilder(String method, String url) {
            m_method = method;
            m_builder = new Request.Builder().url(url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject body) {
            m_body = RequestBody.create(JSON, body != null ? body.toString() : "{}");
            return this;
        }

        /**
         * The priority is ignored here, unlike Fast Android Networking, where it orders the
         * request among those waiting to run.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            m_builder.addHeader(name, value);
            return this;
        }

        public PostRequestBuilder setUserAgent(String userAgent) {
            m_builder.header("User-Agent", userAgent);
            return this;
        }

        public ANRequest build() {
            RequestBody body = m_body != null ? m_body : RequestBody.create(JSON, "");
            return new ANRequest(m_builder.method(m_method, body).build());
        }
    }
}
