/*
 * Posts the welcome notification. On Android 8 and later it first registers a low-importance
 * channel, then shows the QR code bitmap both as the large icon and as the expanded picture. A tap
 * sends a broadcast to BeaconNotiBroadcastReceiver. The fixed id serves as both the notification
 * id and the PendingIntent request code, so each call replaces the earlier notification and
 * refreshes its intent instead of adding another.
 */
package com.Renrivo.android.slitte.manager;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;

/**
 * The app's own notifications (not android.app.NotificationManager): the welcome notification near the site's
 * beacons, with the user's QR code; a tap opens the app (BeaconNotiBroadcastReceiver).
 */
public class NotificationManager {

    private static final int WELCOME_NOTI_ID = 4711;
    private static final String CHANNEL_ID = "channel_id2";

    private static NotificationManager m_instance;

    public static NotificationManager getInstace() {
        if (m_instance == null) {
            m_instance = new NotificationManager();
        }
        return m_instance;
    }

    public void showWelcomeNoti(Bitmap qrCode) {
        Context context = SlitteApp.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a registered channel or it is not shown.
            // Registering an id that already exists does not change that channel's importance.
            context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Low Channel", android.app.NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, BeaconNotiBroadcastReceiver.class).setAction(BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI);
        // The resource integer icontransparence picks the small icon: 1 gives push, any other
        // value gives push_chayns. Because setOnlyAlertOnce is set, a repost under the same id
        // updates the notification without alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getResources().getInteger(R.integer.icontransparence) == 1 ? R.drawable.push : R.drawable.push_chayns)
                .setContentTitle(context.getString(R.string.location_name))
                .setContentText(context.getString(R.string.STR_WELCOME_NOTI))
                .setLargeIcon(qrCode)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(qrCode))
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getBroadcast(context, WELCOME_NOTI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(WELCOME_NOTI_ID, builder.build());
    }
}
