/*
 * Regenerates the QR code shown on every home-screen widget of WidgetProvider, and on the beacon
 * welcome notification. An AsyncTask fetches the UTC time in the background. Back on the main
 * thread, it builds either a generic site link or an account-bound code and renders it as a
 * 400×400 bitmap. The same PNG bytes are packed into the widgets' click intent to the splash
 * screen. The service stops itself right after scheduling that task and is not restarted by the
 * system.
 */
package com.Renrivo.android.slitte.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;

import java.io.ByteArrayOutputStream;

public class QRCodeUpdateService extends Service {
    public static String TAG = QRCodeUpdateService.class.getName();
    public static String INTENT_BEACON_MESSAGE = "INTENT_BEACON_MESSAGE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        if (Build.VERSION.SDK_INT >= 9) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The widget ids are captured before the async work. Widgets added while the task runs
            // are not updated in this pass.
            final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class));

            TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {
                @Override
                protected Long doInBackground(String... params) {
                    // Runs in doInBackground, off the main thread. The result arrives in
                    // onPostExecute as the generator's timestamp.
                    return TimeManager.getInstance().getUTCTime();
                }

                @Override
                protected void onPostExecute(Long aTimestamp) {
                    final QRCodeValueGenerator qRCodeValueGenerator = new QRCodeValueGenerator();
                    qRCodeValueGenerator.LocationID = getResources().getInteger(R.integer.locationid);
                    qRCodeValueGenerator.PersonID = (String) Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ACCOUNT_PRIVATE_PERSONID", null);
                    qRCodeValueGenerator.Timestamp = aTimestamp;
                    // This generic link, made of the two site id resources joined by '-', is what
                    // gets encoded when no user name is saved.
                    String code = "http://qr.example/qr/?q=" + getResources().getString(R.string.site_id1) + "-" + getResources().getString(R.string.site_id2);

                    Bitmap qrBitmap;
                    Intent intentSplash = new Intent(QRCodeUpdateService.this, SlitteSplashScreenActivity.class);
                    String fullName = (String) Preferences.getPreference(SlitteApp.getAppContext(), "PREF_SAVED_USER_NAME", null);
                    // The code is account-bound only when a user name is stored. The splash intent
                    // then carries the dedicated QR action and the name, while without a name it
                    // has no action.
                    if (fullName != null) {
                        // Create account-bound QR code
                        code = qRCodeValueGenerator.encodeForAccount();
                        intentSplash.setAction("com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE");
                        intentSplash.putExtra("INTENT_USERNAME_DATA", fullName);
                    }
                    
                    qrBitmap = BarcodeUtils.createQRCode(code, 400, 400);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 has no effect. The bytes let
                    // the opened activity show the same image the widget displays.
                    qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteQRCode = baos.toByteArray();
                    intentSplash.putExtra("INTENT_QR_CODE_DATA", byteQRCode);
                    // A fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras on each refresh. FLAG_IMMUTABLE satisfies the mutability
                    // flag that newer Android versions require.
                    PendingIntent pIntent = PendingIntent.getActivity(QRCodeUpdateService.this, 0, intentSplash, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    for (int widgetId : allWidgetIds) {
                        // Each widget gets a fresh RemoteViews. An empty string is written when no
                        // name exists, so a previously shown name is cleared.
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
                        remoteViews.setImageViewBitmap(R.id.ivQRCodeWidget, qrBitmap);
                        remoteViews.setOnClickPendingIntent(R.id.llWidgetContainer, pIntent);
                        String toPrint = "";
                        if (fullName != null) {
                            toPrint = fullName;
                        }
                        remoteViews.setTextViewText(R.id.tvQRCodeUserName, toPrint);
                        remoteViews.setTextColor(R.id.tvQRCodeUserName, Color.DKGRAY);
                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    }
                    // The welcome notification is refreshed with the new bitmap only while it is
                    // shown and has not been dismissed.
                    if (SlitteApp.isShownBeaconNoti() && !SlitteApp.isDeleteBeaconNoti()) {
                        NotificationManager.getInstace().showWelcomeNoti(qrBitmap);
                    }
                }
            }, "");
        }

        super.onStartCommand(intent, flags, startId);

        // stopSelf runs before the task finishes. onPostExecute still executes later, using this
        // service as its context.
        this.stopSelf();

        return Service.START_NOT_STICKY;
    }
}
