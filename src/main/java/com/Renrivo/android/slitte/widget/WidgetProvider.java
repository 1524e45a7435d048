/*
 * Refreshes the QR code widget by starting QRCodeUpdateService on every widget update. The start
 * intent carries none of the appWidgetIds.
 */
package com.Renrivo.android.slitte.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.renrivo.utilities.logger.Log;

/**
 * The home-screen widget with the user's QR code: QRCodeUpdateService draws it on every update.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = WidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A failure to start the service is only logged as a warning, so it never escapes the
        // broadcast callback.
        try {
            context.startService(new Intent(context, QRCodeUpdateService.class));
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to start the QR code update");
        }
    }
}
