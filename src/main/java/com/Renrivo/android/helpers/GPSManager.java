package com.Renrivo.android.helpers;

import android.location.Location;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renrivo.utilities.logger.Log;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;

public class GPSManager {

	private static GPSManager INSTANCE = null;
	
	public static GPSManager getINSTANCE() {
		if( INSTANCE == null )
			INSTANCE = new GPSManager();
		return INSTANCE;
	}
	
	private static final String TAG = GPSManager.class.getName();
	
	private LocationListener 	m_LocationListener = null;
	private LocationListener 	m_liveLocationListener = null;
	private Timer m_10SecTimer = null;

	private Location 	m_Location = null;
	private boolean		m_bHasLocation = true;
	
	public GPSManager(){
	}

	public void stopLiveLocationData(){
		if(m_liveLocationListener!=null){
			LocationServices.FusedLocationApi.removeLocationUpdates(SlitteApp.getGoogleApiClient(), m_liveLocationListener);
			m_liveLocationListener = null;
		}
	}

	/**
	 * A null listener keeps the one already registered and asks for updates again with it; if none
	 * is registered, nothing happens.
	 */
	public void startLiveLocationData(LocationListener liveLocationListener){
		if( liveLocationListener != null)
			m_liveLocationListener = liveLocationListener;
		if (m_liveLocationListener != null) {
			LocationRequest mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Updates every 500 ms, and no faster than that.
			mLocationRequest.setInterval(500);
			mLocationRequest.setFastestInterval(500);
			LocationServices.FusedLocationApi.requestLocationUpdates(SlitteApp.getGoogleApiClient(), mLocationRequest, m_liveLocationListener);
		}
	}


	/**
	 * Calculates the distance from the given coordinates to the device's current location.
	 * @param toLatitude the latitude of the target
	 * @param tolongitude the longitude of the target
	 * @return formatted distance as String or null, when no location information available on the device
	 */
	public String getGPSDistanceFromCurrentPosition(double toLatitude, double tolongitude) {
		String distance = null;

		double currentLatitude, currentLongitude, dGpsDistance;
		// Uses the position stored by saveLastKnwownLocation, not a live fix, and returns null if
		// none was ever saved.
		String sCurrentLatitude = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
		String sCurrentLongitude = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);

		if (sCurrentLatitude == null || sCurrentLongitude == null) {
			return distance;
		}
		try {
			currentLatitude = Double.parseDouble(sCurrentLatitude);
			currentLongitude = Double.parseDouble(sCurrentLongitude);
			dGpsDistance = getGPSDistance(currentLatitude, currentLongitude, toLatitude, tolongitude);
			String dimension = " km";
			// Below 1000 m the value stays in meters, otherwise it is shown in km. Example: 850
			// gives "850 m", and 1534 gives "1,5 km".
			double dGpsDistanceKm = dGpsDistance / 1000; // m to km
			if (dGpsDistanceKm < 1) {
				dimension = " m";
			} else {
				dGpsDistance = dGpsDistanceKm;
			}
			// The German locale makes the decimal separator a comma, with at most one fraction
			// digit.
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMAN);
			numberFormat.setMaximumFractionDigits(1);
			numberFormat.setMinimumFractionDigits(0);
			distance = numberFormat.format(dGpsDistance) + dimension;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, ex, "Failed to parse GPS distance");
		}
		return distance;
	}

	/**
	 * Returns the distance in meters between two coordinates.
	 * @param fromLatitude the source latitude.
	 * @param fromLongitude the source longitude.
	 * @param toLatitude the target latitude.
	 * @param tolongitude the target longitude.
	 * @return the distance in meters
	 */
	public double getGPSDistance(double fromLatitude, double fromLongitude, double toLatitude, double tolongitude) {
		// Haversine formula on a sphere with radius 6371 km; gives 0.0 if the calculation throws.
		double dGpsDistance = 0.0;
		try  {
			final double EARTHRADIUS = 6371; // km
			double lat1 = fromLatitude;
			double lat2 = toLatitude;
			double lng1 = fromLongitude;
			double lng2 = tolongitude;

			double dLat = Math.toRadians(lat2 - lat1);
			double dLng = Math.toRadians(lng2 - lng1);
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.sin(dLng / 2) * Math.sin(dLng / 2)
					* Math.cos(Math.toRadians(lat1))
					* Math.cos(Math.toRadians(lat2));

			// Scaled by 100 and rounded to keep km to two decimals, which means 10 m steps.
			// Example: 1.23456 km becomes 123, then 1.23, then 1230 m.
			double distance = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
					* EARTHRADIUS * 100;

			distance = Math.round(distance);

			// Causes the distance variable to contain a number with only two
			// digits after the comma.
			distance = (double) Math.round(distance) / 100;

			distance = (int) Math.round(distance * 1000); // km to m

			dGpsDistance = distance;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, ex, "Calculation for GPS distance failed");
		}
		return dGpsDistance;
	}

	/**
	 * Does nothing when no last location is known, so the values stored earlier stay.
	 */
	public void saveLastKnwownLocation() {
		Location location = LocationServices.FusedLocationApi.getLastLocation(SlitteApp.getGoogleApiClient());
		if( location != null ) {
				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));
		}
	}

	/**
	 * May be null when the location API has no fix.
	 */
	public Location getLastKnownLocation(){
		return LocationServices.FusedLocationApi.getLastLocation(SlitteApp.getGoogleApiClient());
	}
}
