// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves (stubs/, README).
package com.androidnetworking.common;

/**
 * Priority of a request; OkHttp sends the requests as they come, so it changes nothing here.
 */
public enum Priority {
    MEDIUM
}
