/*
 * Connects the dialog calls of the chayns call layer to the app's own dialog widgets. Each show
 * method turns a ShowDialogCall.Dialog, or plain values, into arguments for ChaynsDialogManager, a
 * picker or SnackbarManager. It wraps the caller's Callback in an IValueCallback that turns the
 * widget's result into the chayns response type. The fields show, input, select and friends hold
 * the dialogs that closeDialog can cancel, and each result callback clears its own field. Web
 * dialogs go to the WebDialog singleton, and messages it reports back are passed into the page
 * with window.postMessage.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowFBFriendsSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInputDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSelectDialogCall;
import com.Renrivo.android.chayns.calls.action.general.ShowSnackbarCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.dialog.SlitteDatePicker;
import com.Renrivo.android.slitte.dialog.SlitteTimePicker;
import com.Renrivo.android.slitte.manager.ChaynsDialogManager;
import com.Renrivo.android.slitte.manager.SnackbarManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class ChaynsDialogFactory implements DialogFactory {

    //region members

    private IChaynsWebView webView;
    /**
     * Dialog from showFBFriendsDialog; set to null when its result arrives or when closeDialog
     * cancels it while it is showing.
     */
    private Dialog          friends;
    /**
     * Dialog from showInputDialog, returned by ChaynsDialogManager.showInputDialog; cleared in its
     * result callback.
     */
    private Dialog          input;
    /**
     * Dialog from showSelectDialog; assigned inside a posted UI-thread runnable, so it can still
     * be null just after showSelectDialog returns.
     */
    private Dialog          select;
    /**
     * Dialog from showDialog; cleared in its result callback after the caller has been notified.
     */
    private Dialog          show;


    //endregion

    //region init

    public ChaynsDialogFactory(IChaynsWebView webView) {
        // Source of the activity for every dialog, the Facebook callback manager, the snackbar
        // container and the loadUrl target for web messages.
        this.webView = webView;
    }

    //endregion

    //region overwrite methods

    @Override
    public void showTimeDialog(long timeStamp, long mintime, long maxtime, boolean use24HourView, String submitbutton, String cancelbutton, final Callback<Long> callback, int snapToMinutes) {
        // No reference to the picker is kept and closeDialog is not called first, so an open
        // picker is neither replaced nor cancelled by the other dialog methods; the chosen
        // timestamp goes straight to callback.
        new SlitteTimePicker(webView.getActivity(), timeStamp, new IValueCallback<Long>() {


            @Override
            public void callback(Long value) {
                callback.callback(value);
            }
        }, use24HourView, mintime, maxtime, submitbutton, cancelbutton, snapToMinutes);
    }

    @Override
    public void showDateDialog(long timeStamp, long mintime, long maxtime, String submitbutton, String cancelbutton, final Callback<Long> callback, int snapToDays) {
        // Unlike the time picker, no snap value goes to this constructor, so snapToDays has no
        // effect here.
        new SlitteDatePicker(webView.getActivity(), timeStamp, new IValueCallback<Long>() {


            @Override
            public void callback(Long value) {
                callback.callback(value);
            }
        }, mintime, maxtime, submitbutton, cancelbutton);
    }

    @Override
    public void showDialog(ShowDialogCall.Dialog dialog, final Callback<ShowDialogCall.ButtonTypes> callback) {
        // Cancels any tracked dialog still on screen, so the new dialog replaces it instead of
        // stacking over it.
        closeDialog();
        // For each button color, Integer.MIN_VALUE is passed when the dialog defines no button of
        // that type, so getButton is only dereferenced when it returned an object; text, icon and
        // close time getters are called without that check.
        show = ChaynsDialogManager.showDialog(webView.getActivity(),
            dialog.getTitle(),
            dialog.getMessage(),
            dialog.isCancelable(),
            dialog.getButtonText(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                .getTextColor() : Integer.MIN_VALUE,
            dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                .getBackgroundColor() : Integer.MIN_VALUE,
            dialog.getButtonIcon(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButtonText(ShowDialogCall.ButtonTypes.NEGATIVE),
            dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE)
                .getTextColor() : Integer.MIN_VALUE,
            dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE)
                .getBackgroundColor() : Integer.MIN_VALUE,
            dialog.getButtonIcon(ShowDialogCall.ButtonTypes.NEGATIVE),
            dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.NEGATIVE),
            new IValueCallback<Integer>() {
                @Override
                public void callback(Integer result) {

                    // 1 = positive, 0 = negative, -1 or anything else = cancel
                    ShowDialogCall.ButtonTypes res = ShowDialogCall.ButtonTypes.CANCEL;
                    // The switch unboxes result, so a null Integer would throw a
                    // NullPointerException here instead of mapping to CANCEL; for example 2
                    // matches no case and keeps the CANCEL default.
                    switch (result) {
                        case 1:
                            res = ShowDialogCall.ButtonTypes.POSITIVE;
                            break;
                        case 0:
                            res = ShowDialogCall.ButtonTypes.NEGATIVE;
                            break;
                        case -1:
                            res = ShowDialogCall.ButtonTypes.CANCEL;
                            break;
                    }
                    callback.callback(res);
                    show = null;
                }
            });
    }

    @Override
    public void showFBFriendsDialog(ShowDialogCall.Dialog dialog, ArrayList<String> disabledIDs, final Callback<ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse> callback) {
        closeDialog();
        // Like showDialog, but it also passes the Facebook callback manager, the multiselect flag,
        // the IDs to disable and the display-me flag.
        friends = ChaynsDialogManager.showFBFriendsDialog(webView.getActivity(),
            webView.getFacebookCallbackManager(),
            dialog.getTitle(),
            dialog.getMessage(),
            dialog.isCancelable(),
            dialog.getButtonText(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                .getTextColor() : Integer.MIN_VALUE,
            dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                .getBackgroundColor() : Integer.MIN_VALUE,
            dialog.getButtonIcon(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButtonText(ShowDialogCall.ButtonTypes.NEGATIVE),
            dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE)
                .getTextColor() : Integer.MIN_VALUE,
            dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE)
                .getBackgroundColor() : Integer.MIN_VALUE,
            dialog.getButtonIcon(ShowDialogCall.ButtonTypes.NEGATIVE),
            dialog.isMultiselect(),
            disabledIDs,
            dialog.isDisplayMe(),
            dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.POSITIVE),
            dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.NEGATIVE),
            new IValueCallback<SelectDialogCallback>() {
                @Override
                public void callback(SelectDialogCallback result) {
                    ArrayList<SelectDialogListItem> selection = null;
                    // The selection stays null, not empty, when the result, its list or the list's
                    // contents are missing; null entries are skipped, so [a, null, b] yields two
                    // items.
                    if (result != null && result.getSelection() != null && result.getSelection().size() > 0) {
                        selection = new ArrayList<>();
                        MySelectListItem addValue;

                        for (ChaynsSelectDialogListItem value : result.getSelection()) {
                            if (value != null) {
                                addValue = new MySelectListItem(value);
                                selection.add(addValue);
                            }
                        }
                    }
                    // A null result reports button type 0 with a null selection.
                    callback.callback(new ShowFBFriendsSelectDialogCall.ShowFBFriendsSelectDialogCallResponse(result != null ? result.getButtonType() : 0,
                        selection));
                    friends = null;
                }
            });
    }

    @Override
    public void showInputDialog(ShowDialogCall.Dialog dialog, final Callback<ShowInputDialogCall.DialogInputResponse> callback) {
        closeDialog();
        // Every option, including the result callback, is set on this object before
        // showInputDialog receives it.
        ChaynsDialogManager.Options inputOptions = new ChaynsDialogManager.Options();
        inputOptions.setCallback(new IValueCallback<ChaynsDialogManager.DialogResponse>() {
            @Override
            public void callback(ChaynsDialogManager.DialogResponse response) {
                // A null response is passed on as null; otherwise the button type and typed text
                // are copied into the chayns response type.
                if (response != null) {
                    MyDialogInputResponse resp = new MyDialogInputResponse(response);

                    callback.callback(resp);
                } else {
                    callback.callback(null);
                }
                input = null;
            }
        });
        inputOptions.setTitle(dialog.getTitle());
        inputOptions.setText(dialog.getText());
        inputOptions.setCancelable(dialog.isCancelable());
        inputOptions.setMessage(dialog.getMessage());
        inputOptions.setHintText(dialog.getPlaceholderText());
        inputOptions.setNegativeIcon(dialog.getButtonIcon(ShowDialogCall.ButtonTypes.NEGATIVE));
        inputOptions.setPositiveIcon(dialog.getButtonIcon(ShowDialogCall.ButtonTypes.POSITIVE));
        inputOptions.setPositiveCollapseTime(dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.POSITIVE));
        inputOptions.setNegativeCollapseTime(dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.NEGATIVE));
        // Same Integer.MIN_VALUE rule for missing buttons as in showDialog.
        inputOptions.setPositiveButtonTextColor(dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(
            ShowDialogCall.ButtonTypes.POSITIVE).getTextColor() : Integer.MIN_VALUE);
        inputOptions.setPositiveButtonBackgroundColor(dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(
            ShowDialogCall.ButtonTypes.POSITIVE).getBackgroundColor() : Integer.MIN_VALUE);
        inputOptions.setNegativeButtonTextColor(dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(
            ShowDialogCall.ButtonTypes.NEGATIVE).getTextColor() : Integer.MIN_VALUE);
        inputOptions.setNegativeButtonBackgroundColor(dialog.getButton(ShowDialogCall.ButtonTypes.NEGATIVE) != null ? dialog.getButton(
            ShowDialogCall.ButtonTypes.NEGATIVE).getBackgroundColor() : Integer.MIN_VALUE);

        // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws
        // IllegalArgumentException otherwise; the catch prints the trace and leaves the hint color
        // unset, and the dialog still opens.
        if (dialog.getPlaceholderColor() != null) {
            try {
                int color = Color.parseColor(dialog.getPlaceholderColor());
                inputOptions.setHintTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same parsing rule for the input text color; a bad value only skips this one option.
        if (dialog.getTextColor() != null) {
            try {
                int color = Color.parseColor(dialog.getTextColor());
                inputOptions.setInputTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only PASSWORD and NUMBER are forwarded; any other input type leaves the Options default
        // in place.
        if (dialog.getInputType() == ShowDialogCall.InputType.PASSWORD) {
            inputOptions.setInputType(dialog.getInputType());
        } else if (dialog.getInputType() == ShowDialogCall.InputType.NUMBER) {
            inputOptions.setInputType(dialog.getInputType());
        }

        inputOptions.setNegativeButtonText(dialog.getButtonText(ShowDialogCall.ButtonTypes.NEGATIVE));
        inputOptions.setPositiveButtonText(dialog.getButtonText(ShowDialogCall.ButtonTypes.POSITIVE));

        input = ChaynsDialogManager.showInputDialog(webView.getActivity(), inputOptions);

    }

    @Override
    public void showSelectDialog(ShowDialogCall.Dialog dialog, ArrayList<SelectDialogListItem> items, final Callback<ShowSelectDialogCall.ShowSelectDialogCallResponse> callback) {
        closeDialog();
        // A null or empty items list gives an empty list, not null; a null element in items would
        // throw at item.getIconURL().
        final ArrayList<ChaynsSelectDialogListItem> listItems = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (SelectDialogListItem item : items) {
                listItems.add(new ChaynsSelectDialogListItem(item.getIconURL(),
                    item.getIconColor(),
                    item.getKey(),
                    item.getValue(),
                    item.isSelected()));
            }
        }

        // The dialog is built in a runnable posted to the UI thread, so select is assigned only
        // when that runnable runs; a closeDialog call before then finds no select dialog to
        // cancel.
        webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The second button slot takes the CANCEL button's text, colors, icon and close
                // time, not the NEGATIVE button's as the other dialogs do.
                select = ChaynsDialogManager.showSelectDialog(webView.getActivity(),
                    dialog.getTitle(),
                    dialog.getMessage(),
                    dialog.isCancelable(),
                    dialog.getButtonText(ShowDialogCall.ButtonTypes.POSITIVE),
                    dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                        .getTextColor() : Integer.MIN_VALUE,
                    dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.POSITIVE)
                        .getBackgroundColor() : Integer.MIN_VALUE,
                    dialog.getButtonIcon(ShowDialogCall.ButtonTypes.POSITIVE),
                    dialog.getButtonText(ShowDialogCall.ButtonTypes.CANCEL),
                    dialog.getButton(ShowDialogCall.ButtonTypes.CANCEL) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.CANCEL)
                        .getTextColor() : Integer.MIN_VALUE,
                    dialog.getButton(ShowDialogCall.ButtonTypes.CANCEL) != null ? dialog.getButton(ShowDialogCall.ButtonTypes.CANCEL)
                        .getBackgroundColor() : Integer.MIN_VALUE,
                    dialog.getButtonIcon(ShowDialogCall.ButtonTypes.CANCEL),
                    dialog.isMultiselect(),
                    dialog.isQuickfind(),
                    listItems,
                    dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.POSITIVE),
                    dialog.getButtonCloseTime(ShowDialogCall.ButtonTypes.CANCEL),
                    new IValueCallback<SelectDialogCallback>() {
                        @Override
                        public void callback(SelectDialogCallback result) {
                            // Same selection rule as the friends dialog: null when nothing usable
                            // was returned, and null entries are skipped.
                            ArrayList<SelectDialogListItem> selection = null;
                            if (result != null && result.getSelection() != null && result.getSelection().size() > 0) {
                                selection = new ArrayList<>();
                                MySelectListItem addValue;

                                for (ChaynsSelectDialogListItem value : result.getSelection()) {
                                    if (value != null) {
                                        addValue = new MySelectListItem(value);
                                        selection.add(addValue);
                                    }
                                }
                            }

                            // Every outcome except a POSITIVE button type, including a null
                            // result, is reported as CANCEL.
                            int buttontype = ShowDialogCall.ButtonTypes.CANCEL.getValue();
                            if (result != null && result.getButtonType() == ShowDialogCall.ButtonTypes.POSITIVE.getValue()) {
                                buttontype = ShowDialogCall.ButtonTypes.POSITIVE.getValue();
                            }

                            callback.callback(new ShowSelectDialogCall.ShowSelectDialogCallResponse(buttontype, selection));
                            select = null;
                        }
                    });
            }
        });

    }

    @Override
    public void showSnackbar(String title,
                             int titleColor,
                             String icon,
                             int iconColor,
                             String action,
                             int actionColor,
                             int backgroundColor,
                             boolean fullHeight,
                             int duration,
                             final Callback<ShowSnackbarCall.Response> callback) {


        // Without an activity result or a snackbar container, the method returns early without
        // showing anything, and callback is never called.
        BaseFragmentActivity.IActivityResult result = webView.getActivityResult();
        if (result == null) {
            return;
        }
        View v = result.getSnackbarContainer();
        if (v == null) {
            return;
        }

        // The options are set by chaining, and fullHeight maps to setPermanent.
        SnackbarManager.Options options = new SnackbarManager.Options();

        options
            .setMessage(title)
            .setMessageColor(titleColor)
            .setIcon(icon)
            .setIconColor(iconColor)
            .setAction(action)
            .setActionColor(actionColor)
            .setBackgroundColor(backgroundColor)
            .setPermanent(fullHeight)
            .setDuration(duration);

        // The first listener takes the view and reports Response(false, true), and the second
        // reports Response(true, false); SnackbarManager decides which event fires each one.
        SnackbarManager.getINSTANCE().showSnackbar(v,
            options,
            view -> callback.callback(new ShowSnackbarCall.Response(false, true)),
            () -> callback.callback(new ShowSnackbarCall.Response(true, false)));

    }

    @Override
    public void closeDialog() {
        // Each tracked dialog is cancelled and cleared only while it is showing; a dialog that is
        // not showing keeps its reference until its own callback clears it.
        if (show != null && show.isShowing()) {
            show.cancel();
            show = null;
        }
        if (input != null && input.isShowing()) {
            input.cancel();
            input = null;
        }
        if (select != null && select.isShowing()) {
            select.cancel();
            select = null;
        }
        if (friends != null && friends.isShowing()) {
            friends.cancel();
            friends = null;
        }

    }

    @Override
    public void openDialogWebview(Callback<JsonObject> callback, boolean showClose, boolean useInAppBrowser, boolean isWebDialog, String param, Object obj) {
        // Without an activity, nothing opens and callback is never called; each value the web
        // dialog reports back is passed to postMessageToTapp.
        if (webView.getActivity() != null) {
            WebDialog.getInstance().createWebDialog(webView.getActivity(),
                callback,
                showClose,
                useInAppBrowser,
                isWebDialog,
                param,
                obj,
                value -> postMessageToTapp(value));
        }
    }

    @Override
    public void closeDialogWebview(Object param, boolean forceClose) {
        // Closing likewise needs an activity; param and forceClose go to the WebDialog singleton
        // as they are.
        if (webView.getActivity() != null) {
            WebDialog.getInstance().dismissWebViewDialog(param, forceClose);
        }
    }

    //endregion


    //region logic methods

    private void postMessageToTapp(final String message) {
        // The message is parsed first and, if parsing fails, dropped after the trace is printed,
        // so loadUrl is only called with a parsed JSON literal.
        final String literal;
        try {
            literal = toJsonLiteral(message);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }
        // loadUrl is posted to the UI thread, so this method returns before the script runs.
        webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The literal is a format argument, not part of the format string, so a percent
                // sign in it cannot disturb String.format; {"a":1} becomes
                // javascript:window.postMessage({"a":1}, '*').
                webView.loadUrl(String.format("javascript:window.postMessage(%s, '*')", literal));
            }
        });
    }

    private static String toJsonLiteral(String message) {
        // A null message becomes the JavaScript literal null, so the page still receives a
        // postMessage call.
        if (message == null) {
            return "null";
        }
        return new JsonParser().parse(message).toString().replace("%", "\\u0025");
    }

    //endregion

    //region my callback results

    private class MySelectListItem extends SelectDialogListItem {

        /**
         * Copies a widget item into the chayns list type, carrying the icon, key, value and
         * selected flag as well as the attached Facebook and JSON objects.
         */
        public MySelectListItem(ChaynsSelectDialogListItem item) {
            super(item.getIconURL(), item.getIconColor(), item.getKey(), item.getValue(), item.isSelected());
            this.setFBJSONObject(item.getFBJSONObject());
            this.setJSONObject(item.getJSONObject());

        }
    }

    private class MyDialogInputResponse extends ShowInputDialogCall.DialogInputResponse {

        public MyDialogInputResponse(ChaynsDialogManager.DialogResponse response) {
            // Only the button type and entered text are taken from the widget response.
            super(response.getButtonType(), response.getText());
        }
    }
    //endregion

}
