package com.Renrivo.android.slitte.web.call;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.service.LocationTrackingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.google.gson.Gson;

/**
 * The location calls of a web view: the last known location, or each new one (GEO_LOCATION) until unregistered, and the
 * background location tracking.
 */
public class ChaynsGeoLocationFactory implements GeoLocationFactory {

    private final IChaynsWebView webView;

    public ChaynsGeoLocationFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void registerGeoLocationChange(final Callback<RequestGeoLocationCall.GeoLocation> callback) {
        // The callback stays registered even when live updates don't start here, for lack of the
        // permission or a connected client. Until something starts them, it receives nothing.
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
        // Without the location permission the result is null before GPSManager is asked.
        if (!PermissionManager.PERMISSIONS.LOCATION.hasPermission()) {
            return null;
        }
        Location location = GPSManager.getINSTANCE().getLastKnownLocation();
        // Speed, in metres per second, is -1 when the fix has none; a real speed is never
        // negative. Latitude and longitude are in degrees.
        return location == null ? null
                : new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.hasSpeed() ? location.getSpeed() : -1);
    }

    @Override
    public void unregisterGeoLocationChange() {
        // Both steps are needed: removing the callback stops answers to the page, and stopping the
        // live location ends the updates themselves.
        webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
        webView.stopLiveGeoLocation();
    }

    /**
     * Keeps the settings as PREF_LOCATION_TRACKING_SETTINGS, with which the app's screens start LocationTrackingService
     * again when they resume (BaseFragmentActivity), and starts it with them now.
     */
    @Override
    public void setLocationTracking(int interval, float distance, int trackingType, String postUrl) {
        Context context = SlitteApp.getAppContext();
        // The settings are stored before the service starts, so the screens that resume later
        // start it with the same values.
        Preferences.setPreference(context, "PREF_LOCATION_TRACKING_SETTINGS", new Gson().toJson(new LocationTrackingSettings(interval, distance, trackingType, postUrl)));
        // trackingType reaches the service as EXTRA_PROVIDER.
        context.startService(new Intent(context, LocationTrackingService.class).putExtra(LocationTrackingService.EXTRA_INTERVAL, interval)
                .putExtra(LocationTrackingService.EXTRA_DISTANCE, distance).putExtra(LocationTrackingService.EXTRA_PROVIDER, trackingType)
                .putExtra(LocationTrackingService.EXTRA_POST_URL, postUrl));
    }

    /**
     * The settings of the background location tracking (LocationTrackingService), kept as JSON in the preference
     * PREF_LOCATION_TRACKING_SETTINGS.
     */
    public static class LocationTrackingSettings {
        /**
         * Gson writes these fields under their names. Renaming one changes the stored JSON, and
         * settings saved before no longer read back into it.
         */
        private int interval;
        private float distance;
        private int trackingType;
        private String postUrl;

        LocationTrackingSettings(int interval, float distance, int trackingType, String postUrl) {
            this.interval = interval;
            this.distance = distance;
            this.trackingType = trackingType;
            this.postUrl = postUrl;
        }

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
