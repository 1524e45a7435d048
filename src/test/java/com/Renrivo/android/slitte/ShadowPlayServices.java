package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Play services' device part in the tests (robolectric.properties), which Robolectric lacks: Play services is
 * installed and up to date, its service takes the app's clients (a GoogleApiClient connects and runs the connection
 * callbacks registered with it), and its fused location answers from the device's GPS and network providers
 * (LocationManager): the last location and each new one, as the device has them.
 */
public class ShadowPlayServices {

    /**
     * Order matters: on equal fix times getLastLocation keeps the first provider, GPS.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationManager device() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Sets a location on the device: its GPS provider reports it as its fix, a second after the last one. */
    public static void setOnDevice(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A negative speed leaves the location without a speed.
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        // The clock moves on first, so each fix is timed a second after the last one. Without
        // this, getLastLocation, which compares times, could not tell a new fix from an old one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(device()).simulateLocation(location);
    }

    /** Installed and up to date; it offers no advertising ID (its service can't be bound: SDKs go on without one). */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowAvailability {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // This is declared on every availability check, so a bind to the advertising ID
            // service fails and SDKs go on without an ID.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            return ConnectionResult.SUCCESS;
        }
    }

    /** The app's clients' binding to the Play services app: taken, then connected, on the client's thread. */
    @Implements(BaseGmsClient.class)
    public static class ShadowServiceBinding {
        @RealObject
        private BaseGmsClient<?> m_client;
        private boolean m_connected;

        @Implementation
        protected void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // The connection runs later on the client's looper, so connect returns first and the
            // callbacks fire when that looper is idled.
            new Handler(m_client.getLooper()).post(() -> {
                // The flag is set before the callbacks run, so isConnected is already true inside
                // them.
                m_connected = true;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                // The registered connection callbacks are found by field type among
                // BaseGmsClient's declared fields; every field of that type gets onConnected.
                for (Field field : BaseGmsClient.class.getDeclaredFields()) {
                    if (field.getType() == BaseGmsClient.BaseConnectionCallbacks.class) {
                        BaseGmsClient.BaseConnectionCallbacks connected = ReflectionHelpers.getField(m_client, field.getName());
                        connected.onConnected(m_client.getConnectionHint());
                    }
                }
            });
        }

        @Implementation
        protected boolean isConnected() {
            return m_connected;
        }

        @Implementation
        protected void disconnect() {
            m_connected = false;
        }
    }

    /** LocationServices.FusedLocationApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzau")
    public static class ShadowFusedLocation {
        /**
         * This maps each app listener to the device listener made for it, so removal unregisters
         * the same object LocationManager holds.
         */
        private final Map<LocationListener, android.location.LocationListener> m_listeners = new HashMap<>();

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            Location last = null;
            for (String provider : PROVIDERS) {
                Location location = device().getLastKnownLocation(provider);
                // It keeps the newest fix of either provider. On equal times the earlier provider
                // stays, and with no fix at all the result is null.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // A repeated request for the same listener first drops its old registration, so the
            // listener gets each fix once per provider, never twice.
            removeLocationUpdates(client, listener);
            android.location.LocationListener deviceListener = listener::onLocationChanged;
            m_listeners.put(listener, deviceListener);
            for (String provider : PROVIDERS) {
                // The fastest interval and smallest displacement become the device's minimum time
                // and distance; updates arrive on the main looper.
                device().requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), deviceListener, Looper.getMainLooper());
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // Removing a listener that was never registered does nothing and still reports
            // success.
            android.location.LocationListener deviceListener = m_listeners.remove(listener);
            if (deviceListener != null) {
                device().removeUpdates(deviceListener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }
    }
}
