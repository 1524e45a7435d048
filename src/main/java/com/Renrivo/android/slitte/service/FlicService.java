/*
 * Runs a foreground service with an ongoing notification while Flic buttons are registered. It has
 * two receivers with the same logic: each checks ChanysFlicManager.buttonsRegistered and, if any
 * buttons are registered, starts the service. They use startForegroundService on API 26 and later,
 * and startService below that. onCreate then builds the notification and calls startForeground,
 * which keeps the service in the foreground.
 */
package com.Renrivo.android.slitte.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.ChanysFlicManager;

/**
 * Vordergrund-Service, der bei registrierten Flic-Buttons gestartet wird
 */
public class FlicService extends Service {
    /**
     * The notification ID under which this service runs in the foreground.
     */
    private static final int SERVICE_NOTIFICATION_ID = 12388;

    @Override
    public void onCreate() {
        super.onCreate();
        int smallIcon;
        // On Lollipop and later, the integer resource icontransparence picks the icon: a value of
        // 1 selects push, and anything else selects push_chayns. Earlier versions always use push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SlitteApp.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {
                smallIcon = R.drawable.push;
            } else {
                smallIcon = R.drawable.push_chayns;
            }
        } else {
            smallIcon = R.drawable.push;
        }
        // FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent and creates a new one.
        // Tapping the notification opens SlitteActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SlitteActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the same low-importance channel ID as AudioStreamService's stream notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("channel_id2", "Low Channel", NotificationManager.IMPORTANCE_LOW));
        }

        // A service started with startForegroundService must call startForeground soon after, and
        // onCreate does this straight away.
        Notification notification = new NotificationCompat.Builder(this, "channel_id2").setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setColor(ColorManager.getINSTANCE().getColor(1f))
                .setOngoing(true).build();
        // Den Service mit einer laufenden Notification in den Vordergrund bringen
        startForeground(SERVICE_NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound.
        return null;
    }
    
    
    


    public static class UpdateReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no registered buttons, nothing is started.
            if (ChanysFlicManager.getInstance().buttonsRegistered()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, FlicService.class));
                } else {
                    context.startService(new Intent(context, FlicService.class));
                }
            }
        }
    }

    public static class BootUpReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same check and start path as UpdateReceiver.
            if (ChanysFlicManager.getInstance().buttonsRegistered()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, FlicService.class));
                } else {
                    context.startService(new Intent(context, FlicService.class));
                }
            }
        }
    }
}
