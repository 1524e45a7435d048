// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README): an HTTP
// client whose requests are handed on to OkHttp; only the members the app calls.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point of the requests: each builder makes one request, sent with OkHttp.
 */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder("POST", url);
    }

    public static ANRequest.PostRequestBuilder delete(String url) {
        return new ANRequest.PostRequestBuilder("DELETE", url);
    }
}
