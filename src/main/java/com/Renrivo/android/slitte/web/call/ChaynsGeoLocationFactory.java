package com.Renrivo.android.slitte.web.call;

import android.location.Location;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * The location calls of a web view: the last known location, or each new one (GEO_LOCATION) until unregistered.
 */
public class ChaynsGeoLocationFactory implements GeoLocationFactory {

    private final IChaynsWebView webView;

    public ChaynsGeoLocationFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void registerGeoLocationChange(final Callback<RequestGeoLocationCall.GeoLocation> callback) {
        webView.setCallback(ChaynsWebViewCallback.GEO_LOCATION, (IValueCallback<RequestGeoLocationCall.GeoLocation>) callback::callback);
        // the live locations come from Google Play services' fused location once the app's client is connected
        if (PermissionManager.PERMISSIONS.LOCATION.hasPermission() && SlitteApp.isGoogleApiClientConnected()) {
            webView.startLiveGeoLocation(true);
        }
    }

    /**
     * @return the last known location, null without one or without the location permission
     */
    @Override
    public RequestGeoLocationCall.GeoLocation getCurrentGeoLocation() {
        if (!PermissionManager.PERMISSIONS.LOCATION.hasPermission()) {
            return null;
        }
        Location location = GPSManager.getINSTANCE().getLastKnownLocation();
        return location == null ? null
                : new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.hasSpeed() ? location.getSpeed() : -1);
    }

    @Override
    public void unregisterGeoLocationChange() {
        webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
        webView.stopLiveGeoLocation();
    }

    /**
     * The settings of the background location tracking (LocationTrackingService), kept as JSON in the preference
     * PREF_LOCATION_TRACKING_SETTINGS.
     */
    public static class LocationTrackingSettings {
        private int interval;
        private float distance;
        private int trackingType;
        private String postUrl;

        public int getInterval() {
            return interval;
        }

        public float getDistance() {
            return distance;
        }

        public int getTrackingType() {
            return trackingType;
        }

        public String getPostUrl() {
            return postUrl;
        }
    }
}
