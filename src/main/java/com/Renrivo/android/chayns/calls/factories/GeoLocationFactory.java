package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Location calls (RequestGeoLocationCall, LocationTrackingCall).
 */
public interface GeoLocationFactory {

    void registerGeoLocationChange(Callback<RequestGeoLocationCall.GeoLocation> callback);

    /**
     * This answers at once with a return value, unlike registerGeoLocationChange, which answers
     * through its callback.
     */
    RequestGeoLocationCall.GeoLocation getCurrentGeoLocation();

    /**
     * Pair with registerGeoLocationChange.
     */
    void unregisterGeoLocationChange();

    /**
     * Keeps the settings of the background location tracking and starts it: each location is posted to postUrl.
     */
    void setLocationTracking(int interval, float distance, int trackingType, String postUrl);
}
