/*
 * Request body for saving the device token; Gson writes it as {"token": …}.
 */
package com.Renrivo.android.chayns.api.models.request;

public class DeviceTokenRequest {
    private final String token;

    public DeviceTokenRequest(String token) {
        this.token = token;
    }
}
