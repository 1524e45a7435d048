package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Location calls (RequestGeoLocationCall).
 */
public interface GeoLocationFactory {

    void registerGeoLocationChange(Callback<RequestGeoLocationCall.GeoLocation> callback);

    RequestGeoLocationCall.GeoLocation getCurrentGeoLocation();

    void unregisterGeoLocationChange();
}
