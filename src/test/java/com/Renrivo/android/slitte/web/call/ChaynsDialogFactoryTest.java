package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The calls of ChaynsDialogFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsDialogFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    private static final String BUTTONS = "'buttons':[{'type':1,'text':'OK'},{'type':0,'text':'No'}]";

    @Test
    public void dialogCallsShowTheDialogAndAnswerTheUsersChoice() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SHOW_DIALOG, "{'dialog':{'title':'Delete?','message':'Really'," + BUTTONS + "},'callback':'cb'}"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(List.of("{\"buttonType\":0}"), page.answers("cb"));

            page.call(General.SHOW_INPUT_DIALOG, "{'dialog':{'title':'Name'," + BUTTONS + "},'callback':'cb'}");
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TappPage.find(dialog.getWindow().getDecorView(), EditText.class).setText("Anna");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(List.of("{\"buttonType\":1,\"text\":\"Anna\"}"), page.answers("cb"));

            // a snackbar answers when it goes after its time
            page.call(General.SHOW_SNACKBAR, "{'title':'Saved','action':'Undo','duration':200,'callback':'cb'}");
            assertEquals(List.of("{\"closed\":true,\"actionClicked\":false}"), page.answers("cb"));
        }
    }
}
