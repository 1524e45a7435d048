/*
 * Handles beacon-notification broadcasts. If an activity is in the foreground, it posts a
 * tab-selection event on the app's event bus. Otherwise it launches the splash screen in a new
 * task. A positive action code carries a string parameter that is passed on either way; without
 * one, the receiver only brings the app forward when nothing is showing.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

public class BeaconNotiBroadcastReceiver extends BroadcastReceiver {

	public static final String INTENT_ACTION_BEACON_NOTI = "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI";

	public static final String INTENT_EXTRA_BEACON_NOTI_ACTION = "INTENT_EXTRA_BEACON_NOTI_ACTION";
	public static final String INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM = "INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to 0 and so takes the no-action branch.
		int action = intent.getIntExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, 0);

		if (action > 0) {
			String actionExtra = intent.getStringExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM);

			if (SlitteApp.isActivityInForground()) {
				EventBus.getInstance().post(new OnSelectTapEvent(actionExtra, null));
			} else {
				Intent openIntent = new Intent(SlitteApp.getAppContext(), SlitteSplashScreenActivity.class);
				// NEW_TASK is required because the start comes from the application context, not
				// from an activity.
				openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The custom action and both extras are copied so that the launched activity
				// receives the beacon request.
				openIntent.setAction(INTENT_ACTION_BEACON_NOTI);
				openIntent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION, action);
				openIntent.putExtra(INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, actionExtra);
				SlitteApp.getAppContext().startActivity(openIntent);
			}

		} else if (!SlitteApp.isActivityInForground()) {
			Intent openIntent = new Intent(SlitteApp.getAppContext(), SlitteSplashScreenActivity.class);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SlitteApp.getAppContext().startActivity(openIntent);
		}
	}
}
