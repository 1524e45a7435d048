/*
 * Builds and shows a TimePickerDialog on the UI thread and reports a single result through the
 * callback. The time listener reports the chosen value; otherwise the dismiss listener reports
 * null. A one-element array shared by both listeners records whether the time listener ran, so the
 * dismiss that follows a submit does not also report null.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.Calendar;

/**
 * The time dialog of the chayns call: shows itself preset to the given time (unix seconds, 0 = now) and returns the
 * chosen time in unix seconds, snapped to snapMinutes and kept within min and max (0 = no bound); null when cancelled.
 */
public class SlitteTimePicker {

    public SlitteTimePicker(Activity activity, long timeStamp, final IValueCallback<Long> callback, boolean use24HourView,
                            final long minTime, final long maxTime, String submitButton, String cancelButton, final int snapMinutes) {
        // Starts from the current time, and a positive timeStamp in seconds replaces it. The
        // dialog opens preset to it, and the result keeps that timestamp's date.
        final Calendar calendar = Calendar.getInstance();
        if (timeStamp > 0) {
            calendar.setTimeInMillis(timeStamp * 1000);
        }
        // An array rather than a plain boolean, because the lambdas below must be able to set it.
        final boolean[] answered = {false};
        activity.runOnUiThread(() -> {
            TimePickerDialog dialog = new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
                answered[0] = true;
                if (snapMinutes > 1) {
                    // Rounds to the nearest step. With snapMinutes 15, minute 37 gives 37/15 =
                    // 2.47, which rounds to 2, so 30. Minute 53 gives 3.53, which rounds to 4, so
                    // 60.
                    minute = Math.round(minute / (float) snapMinutes) * snapMinutes;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // The minute is zeroed and then added rather than set directly, so a snapped 60
                // rolls into the next hour: 10:53 snapped by 15 becomes 11:00.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MINUTE, minute);
                long seconds = calendar.getTimeInMillis() / 1000;
                // Clamping works in whole seconds after rounding, so a snapped time can still be
                // pulled back to an exact minTime or maxTime.
                if (minTime > 0 && seconds < minTime) {
                    seconds = minTime;
                }
                if (maxTime > 0 && seconds > maxTime) {
                    seconds = maxTime;
                }
                callback.callback(seconds);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), use24HourView);
            if (submitButton != null) {
                // Passing the dialog itself as the listener keeps TimePickerDialog's own handling
                // of the positive button, so the time listener still fires.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, submitButton, dialog);
            }
            if (cancelButton != null) {
                // With a null listener the button only closes the dialog, and the dismiss listener
                // then reports null.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButton, (DialogInterface.OnClickListener) null);
            }
            dialog.setOnDismissListener(d -> {
                if (!answered[0]) {
                    callback.callback(null);
                }
            });
            dialog.show();
        });
    }
}
