/*
 * Gives the page the device location either once or as continuous updates, and stops updates on
 * request. The fields select the mode. With a callback and permanent set, a listener forwards each
 * GeoLocation; with a callback but without permanent, the current location is read once. Omitting
 * the callback unregisters the listener.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.io.Serializable;

public class RequestGeoLocationCall extends BaseChaynsCall {

	private boolean permanent;
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		if(callback != null) {
			if (permanent) {
				_requestHandler.getCallInterface().registerGeoLocationChange(new Callback<GeoLocation>() {
					@Override
					public void callback(GeoLocation response) {
						injectJavascript(_requestHandler, callback, response);
					}
				});
			} else {
				// Reads the location synchronously and serialises it exactly as returned.
				injectJavascript(_requestHandler, callback, _requestHandler.getCallInterface().getCurrentGeoLocation());
			}
		} else {
			_requestHandler.getCallInterface().unregisterGeoLocationChange();
		}
	}

	public static class GeoLocation implements Serializable {
		private double latitude;
		private double longitude;
		/**
		 * The -1 initialiser is replaced by the constructor argument whenever the constructor
		 * runs.
		 */
		private float speed = -1;

		public GeoLocation(double latitude, double longitude, float speed){
			this.latitude = latitude;
			this.longitude = longitude;
			this.speed = speed;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public float getSpeed() { return speed; }
	}
}
