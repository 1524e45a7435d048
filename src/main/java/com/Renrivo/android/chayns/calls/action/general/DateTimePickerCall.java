package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Lets the user pick a day or a time (type: ordinal of TYPE), preset to timeStamp, within mintime and maxtime (unix
 * seconds, 0 = none); answers the chosen timestamp, null when the user cancels.
 */
public class DateTimePickerCall extends BaseChaynsCall {

    /**
     * type 1 (TIME) shows the time dialog. 0 and any other number fall through to the date dialog.
     */
    private int type;
    private long timeStamp;
    private long mintime;
    private long maxtime;
    private boolean use24HourView;
    private String submitbutton;
    private String cancelbutton;
    private int snapToMinutes;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        Callback<Long> answer = new Callback<Long>() {
            @Override
            public void callback(Long data) {
                injectJavascript(bci, callback, data);
            }
        };
        // The page sends the ordinal of TYPE, so it is compared with ordinal() and not with a
        // name.
        if (type == TYPE.TIME.ordinal()) {
            bci.getCallInterface().showTimeDialog(timeStamp, mintime, maxtime, use24HourView, submitbutton, cancelbutton, answer, snapToMinutes);
        } else {
            // The date dialog always gets 0 as its last argument; snapToMinutes applies to the
            // time dialog only.
            bci.getCallInterface().showDateDialog(timeStamp, mintime, maxtime, submitbutton, cancelbutton, answer, 0);
        }
    }

    /**
     * Reordering these constants or inserting one before TIME changes what the page's type numbers
     * mean.
     */
    public enum TYPE {
        DATE,
        TIME
    }
}
