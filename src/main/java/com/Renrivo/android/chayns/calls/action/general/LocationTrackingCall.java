package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Starts the background location tracking: every interval ms and distance m, each location (trackingType: 0 GPS,
 * 1 network, 2 passive) is posted to postUrl, also after the app's next start.
 */
public class LocationTrackingCall extends BaseChaynsCall {

	/**
	 * Primitives: a field the request leaves out stays 0.
	 */
	@SuppressWarnings("unused")
	private int interval;
	@SuppressWarnings("unused")
	private float distance;
	/**
	 * 0 when not given, which selects GPS.
	 */
	@SuppressWarnings("unused")
	private int trackingType;
	@JSONRequired
	@SuppressWarnings("unused")
	private String postUrl;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Only hands the values on; this call answers nothing.
		_requestHandler.getCallInterface().setLocationTracking(interval, distance, trackingType, postUrl);
	}
}
