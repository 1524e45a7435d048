// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

/** Receives the JSON array a request answered, on the main thread. */
public interface JSONArrayRequestListener {

    void onResponse(JSONArray response);

    void onError(ANError anError);
}
