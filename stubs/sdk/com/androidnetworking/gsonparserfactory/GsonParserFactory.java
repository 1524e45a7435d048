// Stand-in for Fast Android Networking's Gson parser (com.androidnetworking), which no registry serves (stubs/, README).
package com.androidnetworking.gsonparserfactory;

import com.google.gson.Gson;

/**
 * Turns request bodies into JSON with Gson.
 */
public class GsonParserFactory {

    private final Gson m_gson = new Gson();

    public String getString(Object object) {
        return m_gson.toJson(object);
    }
}
