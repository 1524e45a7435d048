// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/** Receives the JSON object a request answered, on the main thread. */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
