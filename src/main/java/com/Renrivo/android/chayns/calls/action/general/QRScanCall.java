/*
 * Opens a QR scanner configured by the page and passes the scanned code, with an optional
 * location, to the page callback. call() maps the numeric camera type to CameraType and forwards
 * the other options unchanged to scanQRCode.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class QRScanCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;
	private boolean cancel;
	private int cameraType;
	/**
	 * Defaults to -1 when the request gives no timeout.
	 */
	private int timeout = -1;
	/**
	 * The flash toggle and camera switch default to on unless the request turns them off.
	 */
	private boolean enableFlashToggle = true;
	private boolean enableCameraSwitch = true;
	private String dialogTitle;
	private String dialogSubtitle;
	private boolean ccAnimation;
	private boolean geoLocation;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		if (callback != null) {
			CameraType type = CameraType.AUTO;
			// 1 selects BACK and 2 selects FRONT; 0 and any other value keep AUTO.
			switch (cameraType) {
				case 1:
					type = CameraType.BACK;
					break;
				case 2:
					type = CameraType.FRONT;
					break;
			}
			_requestHandler.getCallInterface().scanQRCode(type, new Callback<QRScanCallResponse>() {
				@Override
				public void callback(QRScanCallResponse data) {
					injectJavascript(_requestHandler, callback, data);
				}
			}, timeout, cancel, enableFlashToggle, enableCameraSwitch, dialogTitle, dialogSubtitle, ccAnimation, geoLocation);
		}
	}

	/**
	 * Payload returned to the page; geoLocation reuses the location type from
	 * RequestGeoLocationCall.
	 */
	public static class QRScanCallResponse {
		private String qrCode;
		private RequestGeoLocationCall.GeoLocation geoLocation;

		public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation) {
			this.qrCode = qrCode;
			this.geoLocation = geoLocation;
		}
	}

	public enum CameraType {
		AUTO,
		BACK,
		FRONT
	}
}
