/*
 * Declares the dialog operations used by the dialog and snackbar calls. No method returns a value;
 * results come back only through the Callback parameters, typed with the calling class's response
 * type.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public interface DialogFactory {

    /**
     * The picked time comes back as a Long through callback. snapToMinutes comes after the
     * callback in the parameter list, so argument order must be kept when calling.
     */
    void showTimeDialog(long timeStamp, long mintime, long maxtime, boolean use24HourView, String submitbutton, String cancelbutton, final Callback<Long> callback, int snapToMinutes);

    void showDateDialog(long timeStamp, long mintime, long maxtime, String submitbutton, String cancelbutton, final Callback<Long> callback, int snapToDays);

    /**
     * The result is the ShowDialogCall.ButtonTypes constant of the pressed button, unlike the
     * other dialog responses, which carry buttonType as an int.
     */
    void showDialog(ShowDialogCall.Dialog dialog, final Callback<ShowDialogCall.ButtonTypes> callback);

    void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> disabledIDs, final Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback);

    void showInputDialog(ShowDialogCall.Dialog dialog, final Callback<ShowInputDialogCall.DialogInputResponse> callback);

    void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> items, final Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> callback);

    /**
     * Takes the ShowSnackbarCall fields in the same order that class passes them, with
     * Integer.MIN_VALUE meaning an unset colour.
     */
    void showSnackbar(String title, int titleColor, String icon, int iconColor, String action, int actionColor, int backgroundColor, boolean fullHeight, int duration, final Callback<ShowSnackbarCall.Response> callback);

    void closeDialog();

    void openDialogWebview(Callback<JsonObject> callback, boolean showClose, boolean useInAppBrowser, boolean isWebDialog, String param, Object obj);

    void closeDialogWebview(Object param, boolean forceClose);
}
