/*
 * Calls each dialog command of ChaynsDialogFactory from a started tapp page and plays the user's
 * part on the dialog that appears, taken as ShadowDialog's latest dialog. Answers are read per
 * callback, and each expected list holds a single entry, so each read covers only the answers
 * since the previous read. The tests cover the alert, input, snackbar and close calls, and date
 * and time pickers fed a timestamp in seconds. They also cover the dialog web view opened over the
 * tapp and closed from its own page.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TappPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** The calls of ChaynsDialogFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsDialogFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Two buttons: type 1 lands on the positive button and type 0 on the negative one, as the
     * clicks below show.
     */
    private static final String BUTTONS = "'buttons':[{'type':1,'text':'OK'},{'type':0,'text':'No'}]";

    @Test
    public void dialogCallsShowTheDialogAndAnswerTheUsersChoice() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SHOW_DIALOG, "{'dialog':{'title':'Delete?','message':'Really'," + BUTTONS + "},'callback':'cb'}"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The negative button answers buttonType 0, the type given to 'No'.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(List.of("{\"buttonType\":0}"), page.answers("cb"));

            page.call(General.SHOW_INPUT_DIALOG, "{'dialog':{'title':'Name'," + BUTTONS + "},'callback':'cb'}");
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The input dialog's first EditText is filled, and the answer adds that text next to
            // the button type.
            TappPage.find(dialog.getWindow().getDecorView(), EditText.class).setText("Anna");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(List.of("{\"buttonType\":1,\"text\":\"Anna\"}"), page.answers("cb"));

            // a snackbar answers when it goes after its time
            page.call(General.SHOW_SNACKBAR, "{'title':'Saved','action':'Undo','duration':200,'callback':'cb'}");
            // Nobody touches the snackbar, so it closes after its 200 ms duration with
            // actionClicked false.
            assertEquals(List.of("{\"closed\":true,\"actionClicked\":false}"), page.answers("cb"));

            // the page closes its open dialog itself, as the user's cancel would
            page.call(General.SHOW_DIALOG, "{'dialog':{'title':'Wait'},'callback':'cb'}");
            // CLOSE_DIALOG takes an empty object, and the open dialog then answers buttonType -1.
            assertTrue(page.call(General.CLOSE_DIALOG, "{}"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(List.of("{\"buttonType\":-1}"), page.answers("cb"));
        }
    }

    @Test
    public void dateTimePickerAnswersTheChosenDayOrTime() throws Exception {
        try (TappPage page = TappPage.start()) {
            // Starts from the call's timeStamp instant, given in seconds there but in milliseconds
            // here, and moves one day later.
            Calendar chosen = Calendar.getInstance();
            chosen.setTimeInMillis(1700000000000L);
            chosen.add(Calendar.DAY_OF_MONTH, 1);
            assertTrue(page.call(General.DATETIME_PICKER, "{'timeStamp':1700000000,'callback':'cb'}"));
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The picked day keeps the time of day of the given timestamp, and the answer is in
            // whole seconds.
            assertEquals(List.of(String.valueOf(chosen.getTimeInMillis() / 1000)), page.answers("cb"));

            // a time, snapped to the quarter hour: 9:08 is 9:15
            page.call(General.DATETIME_PICKER, "{'type':1,'timeStamp':1700000000,'use24HourView':true,'snapToMinutes':15,'callback':'cb'}");
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // With snapToMinutes 15, the minute 8 is answered as 15.
            time.updateTime(9, 8);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Back to the timestamp's own day: the time picker keeps the date and answers the
            // chosen hour and snapped minute, with seconds set to zero.
            chosen.add(Calendar.DAY_OF_MONTH, -1);
            chosen.set(Calendar.HOUR_OF_DAY, 9);
            chosen.set(Calendar.MINUTE, 15);
            chosen.set(Calendar.SECOND, 0);
            assertEquals(List.of(String.valueOf(chosen.getTimeInMillis() / 1000)), page.answers("cb"));
        }
    }

    @Test
    public void webDialogOpensOverTheTappAndAnswersWhatItClosesWith() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.OPEN_DIALOG_WEBVIEW, "{'obj':{'text':'Pick a seat'},'callback':'dlg'}"));
            // The web dialog is shown inside the main activity's rlContainer view.
            View shown = page.main.findViewById(R.id.rlContainer);
            WebView dialog = TappPage.find(shown, WebView.class);
            assertTrue(ShadowPageWebView.page(dialog).startsWith("https://frontend.example/dialog?colormode="));
            // Only the obj part of the call reaches the dialog page, through receiveAppCall, and
            // it is the only script run there.
            assertEquals(List.of("javascript:window.dialog.receiveAppCall({\"text\":\"Pick a seat\"});"), ShadowPageWebView.scripts(dialog));
            assertTrue(shown.isShown());

            // the dialog's page closes it with its result
            assertTrue(page.call(dialog, General.CLOSE_DIALOG_WEBVIEW, "{'param':{'seat':'12A'}}"));
            // The param object of the close call made on the dialog's web view is answered to the
            // tapp's dlg callback.
            assertEquals(List.of("{\"seat\":\"12A\"}"), page.answers("dlg"));
            // Closing removes the container from the main activity.
            assertNull(page.main.findViewById(R.id.rlContainer));
        }
    }
}
