/*
 * Posts the device location to a URL for as long as the service is started. Each start command
 * replaces any earlier registration with updates from one provider, at the given minimum interval
 * and distance, delivered on the main looper. Every update is sent asynchronously through OkHttp
 * as JSON with the app's User-Agent, plus a Bearer token when one is available. A static flag
 * reports whether an instance exists between onCreate and onDestroy.
 */
package com.Renrivo.android.slitte.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Background location tracking of the chayns geo-location call: while it runs, every location update (at most
 * every EXTRA_INTERVAL ms and EXTRA_DISTANCE m, provider EXTRA_PROVIDER: 0 GPS, 1 network, 2 passive) is posted as
 * JSON to EXTRA_POST_URL with the user's chayns token.
 */
public class LocationTrackingService extends Service implements LocationListener {

    private static final String TAG = LocationTrackingService.class.getSimpleName();
    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_DISTANCE = "EXTRA_DISTANCE";
    public static final String EXTRA_PROVIDER = "EXTRA_PROVIDER";
    public static final String EXTRA_POST_URL = "EXTRA_POST_URL";
    /**
     * EXTRA_PROVIDER indexes this array; any index outside 0..2 falls back to GPS.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    /**
     * Static, so other code can check the state without binding; it is set in onCreate and cleared
     * in onDestroy.
     */
    private static boolean s_isRunning;

    private final OkHttpClient m_client = new OkHttpClient();
    private LocationManager m_locationManager;
    private String m_postUrl;

    public static boolean isRunning() {
        return s_isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_isRunning = true;
        m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivered intent can be null after a restart; with no URL, or no location service,
        // the service stops itself.
        m_postUrl = intent != null ? intent.getStringExtra(EXTRA_POST_URL) : null;
        if (m_postUrl == null || m_locationManager == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int provider = intent.getIntExtra(EXTRA_PROVIDER, 0);
        // Removing earlier updates first means repeated start commands change the settings instead
        // of adding a second registration.
        m_locationManager.removeUpdates(this);
        try {
            // Defaults when the extras are missing: GPS, 60000 ms and 0 m, so the distance does
            // not filter any update.
            m_locationManager.requestLocationUpdates(PROVIDERS[provider >= 0 && provider < PROVIDERS.length ? provider : 0],
                    intent.getIntExtra(EXTRA_INTERVAL, 60000), intent.getFloatExtra(EXTRA_DISTANCE, 0f), this, Looper.getMainLooper());
        } catch (Exception e) {
            Log.w(TAG, e, "Location updates not available");
            stopSelf();
        }
        // Asks the system to restart the service with the same intent if it is killed, which
        // restores the tracking settings.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            JSONObject json = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("timestamp", location.getTime());
            Request.Builder request = new Request.Builder()
                    .url(m_postUrl)
                    .header("User-Agent", SlitteApp.getUserAgent())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
            // The token is read on every update, so a later login or logout affects the next post.
            String token = LoginManager.getInstance().getWebToken();
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            m_client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, e, "Failed to post the location");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Every HTTP status, including error codes, counts as a response here; closing
                    // the response frees its connection.
                    Log.v(TAG, "Location posted", new LogData().add("code", response.code()));
                    response.close();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to post the location");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (m_locationManager != null) {
            m_locationManager.removeUpdates(this);
        }
        s_isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
