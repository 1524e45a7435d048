/*
 * Reacts to connectivity-change broadcasts in two independent steps. While stream playback is
 * flagged, it forwards a copy of the broadcast to the audio stream service. It then posts a
 * network-change event on the app's event bus with the new network type and connection state.
 * Exceptions raised while building or posting that event are only logged.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = NetworkStateChangedBroadcastReceiver.class.getName();

	public NetworkStateChangedBroadcastReceiver() {
		Log.v(TAG, "NetworkStateChangedBroadcastReceiver");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			if (SlitteApp.isPlayStream()) {
				// Copying the intent keeps its action and connectivity extras, and setClass
				// redirects the copy to the service.
				Intent streamServiceIntent = new Intent(intent);
				streamServiceIntent.setClass(context, AudioStreamService.class);
				context.startService(streamServiceIntent);
			}
		}
		try {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
				if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY) && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE.NO_NETWORK, false)));
				} else {
					NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);
					// A null NetworkInfo means there is no active network, and it is reported the
					// same way as a lost connection.
					if (networkInfo != null) {
						EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.getType(networkInfo.getType(), networkInfo.getSubtype()), networkInfo.isConnected())));
					} else {
						EventBus.getInstance().post(new OnNetworkChangeEvent(new ChaynsNetworkFactory.RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE.NO_NETWORK, false)));
					}
				}
		} catch (Exception ex) {
			Log.v(TAG, "Exception", new LogData().add("ex_message", ex.getMessage()));
		}
	}
}
