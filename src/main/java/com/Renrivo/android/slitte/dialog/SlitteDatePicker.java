package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.Calendar;

/**
 * The date dialog of the chayns call: shows itself preset to the given day (unix seconds, 0 = today), limited to
 * min and max (0 = no bound), and returns the chosen day in unix seconds (time of day kept); null when cancelled.
 */
public class SlitteDatePicker {

    public SlitteDatePicker(Activity activity, long timeStamp, final IValueCallback<Long> callback, long minTime, long maxTime,
                            String submitButton, String cancelButton) {
        // The listener reuses this calendar, so the time of day from timeStamp (or from now)
        // carries into the answer.
        final Calendar calendar = Calendar.getInstance();
        if (timeStamp > 0) {
            // Unix seconds times 1000 gives the milliseconds that Calendar expects. For example, 1
            // becomes 1000.
            calendar.setTimeInMillis(timeStamp * 1000);
        }
        // A one-element array, because the lambdas need a final variable they can still change.
        final boolean[] answered = {false};
        // The dialog is built and shown on the UI thread, so this constructor may be called from
        // any thread.
        activity.runOnUiThread(() -> {
            DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
                answered[0] = true;
                // Only the year, month and day change; hour, minute and second stay as they were.
                calendar.set(year, month, dayOfMonth);
                callback.callback(calendar.getTimeInMillis() / 1000);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (minTime > 0) {
                dialog.getDatePicker().setMinDate(minTime * 1000);
            }
            if (maxTime > 0) {
                dialog.getDatePicker().setMaxDate(maxTime * 1000);
            }
            if (submitButton != null) {
                // The dialog is its own click listener, so this button still delivers the date
                // through the listener above.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, submitButton, dialog);
            }
            if (cancelButton != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButton, (DialogInterface.OnClickListener) null);
            }
            // Dismissal follows a chosen date too; the flag keeps it from sending a second, null
            // answer.
            dialog.setOnDismissListener(d -> {
                if (!answered[0]) {
                    callback.callback(null);
                }
            });
            dialog.show();
        });
    }
}
