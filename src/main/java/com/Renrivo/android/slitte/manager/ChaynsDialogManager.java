/*
 * Builds the AlertDialogs that the chayns calls show: a plain confirm dialog, list pickers (one
 * fed with Facebook friends as they load) and a text input. Every dialog is shown first, and only
 * afterwards styleButton colours each of its buttons, renders Iconify icons in the labels and, if
 * a close time is given, schedules a click. Answers reach the caller through one callback: a
 * button's code, or CANCEL when the dialog is cancelled. Button presses dismiss rather than
 * cancel, so a button press and the cancel answer do not both fire.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.action.general.ShowDialogCall;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.SelectDialogCallback;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.facebook.CallbackManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joanzapata.android.iconify.Iconify;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The dialogs of the chayns calls. Buttons answer 1 (positive) or 0 (negative), cancelling -1; a button may have its
 * own colours (ARGB, Integer.MIN_VALUE for the default), a Font Awesome icon and a close time: after that many
 * seconds the dialog answers as if it had been pressed.
 */
public class ChaynsDialogManager {

    /**
     * The answer codes; DialogResponse and SelectDialogCallback carry them back to the caller.
     */
    private static final int POSITIVE = 1;
    private static final int NEGATIVE = 0;
    private static final int CANCEL = -1;

    /**
     * Shows a confirm dialog and answers POSITIVE, NEGATIVE or CANCEL through callback. Colours
     * equal to Integer.MIN_VALUE keep the theme's colours, and a close time of 0 or less turns off
     * the automatic press.
     */
    public static Dialog showDialog(Activity activity, String title, String message, boolean cancelable,
                                    String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                    String negativeText, int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                                    int positiveCloseTime, int negativeCloseTime, final IValueCallback<Integer> callback) {
        // With neither text given, an OK button is added so the dialog can still be answered by a
        // button.
        if (positiveText == null && negativeText == null) {
            positiveText = activity.getString(android.R.string.ok);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setOnCancelListener(d -> callback.callback(CANCEL));
        if (positiveText != null) {
            builder.setPositiveButton(label(positiveText, positiveIcon), (d, which) -> callback.callback(POSITIVE));
        }
        if (negativeText != null) {
            builder.setNegativeButton(label(negativeText, negativeIcon), (d, which) -> callback.callback(NEGATIVE));
        }
        // styleButton runs only after show(), because an AlertDialog creates its buttons when it
        // is shown.
        AlertDialog dialog = builder.show();
        // For a button that was never added, getButton returns null and styleButton skips it.
        styleButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveTextColor, positiveBackgroundColor, positiveCloseTime);
        styleButton(dialog, DialogInterface.BUTTON_NEGATIVE, negativeTextColor, negativeBackgroundColor, negativeCloseTime);
        return dialog;
    }

    /**
     * Lets the user pick Facebook friends (loaded through LoginManager; those of disabledIDs left out, the user first
     * with displayMe); each item keeps the friend's JSON.
     */
    public static Dialog showFBFriendsDialog(Activity activity, CallbackManager callbackManager, String title, String message, boolean cancelable,
                                             String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                             String negativeText, int negativeTextColor, int negativeBackgroundColor, String negativeIcon,
                                             boolean multiselect, final ArrayList<String> disabledIDs, final boolean displayMe,
                                             int positiveCloseTime, int negativeCloseTime, IValueCallback<SelectDialogCallback> callback) {
        // The adapter is built on this same list, so friends added to it later show up once
        // notifyDataSetChanged is called.
        final ArrayList<ChaynsSelectDialogListItem> items = new ArrayList<>();
        final ListView list = selectList(activity, multiselect, items);
        // The dialog is shown right away, with at most the user's own entry, and fills in as the
        // friends load.
        AlertDialog dialog = selectDialog(activity, title, message, cancelable, positiveText, positiveTextColor, positiveBackgroundColor,
                positiveIcon, negativeText, negativeTextColor, negativeBackgroundColor, negativeIcon, multiselect, list, items,
                positiveCloseTime, negativeCloseTime, callback);
        LoginManager loginManager = LoginManager.getInstance();
        // The user's own entry is added only with a known Facebook id, and before any friend, so
        // it comes first.
        if (displayMe && loginManager.getFBID() != null) {
            JSONObject me = new JSONObject();
            try {
                me.put("id", loginManager.getFBID()).put("name", loginManager.getName());
            } catch (org.json.JSONException ignored) {
            }
            addFriend(items, me);
        }
        // The friends may arrive off the main thread, so they are added to the list and the
        // adapter is notified on the UI thread. A null list adds no friends.
        loginManager.loadFBFriends(activity, callbackManager, friends -> activity.runOnUiThread(() -> {
            for (int i = 0; friends != null && i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                // A null disabledIDs leaves every friend in; otherwise a friend is left out when
                // its id string is in disabledIDs.
                if (friend != null && (disabledIDs == null || !disabledIDs.contains(friend.optString("id")))) {
                    addFriend(items, friend);
                }
            }
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        }), false);
        return dialog;
    }

    /**
     * Turns one friend's JSON into a list item with the friend's id, name and profile-picture URL.
     */
    private static void addFriend(ArrayList<ChaynsSelectDialogListItem> items, JSONObject friend) {
        String id = friend.optString("id");
        ChaynsSelectDialogListItem item = new ChaynsSelectDialogListItem("https://graph.facebook.com/" + id + "/picture", null, id,
                friend.optString("name"), false);
        // The org.json object is converted to a Gson JsonObject by writing it to a string and
        // parsing that string.
        item.setFBJSONObject(JsonParser.parseString(friend.toString()).getAsJsonObject());
        items.add(item);
    }

    /**
     * Lets the user pick from items (several with multiselect). Without a positive button, a tap picks the item and
     * answers at once; the cancel button and cancelling answer -1 without a selection. (quickfind, a filter field
     * over the list, is not offered.)
     */
    public static AlertDialog showSelectDialog(Activity activity, String title, String message, boolean cancelable,
                                               String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                               String cancelText, int cancelTextColor, int cancelBackgroundColor, String cancelIcon,
                                               final boolean multiselect, boolean quickfind, final ArrayList<ChaynsSelectDialogListItem> items,
                                               int positiveCloseTime, int cancelCloseTime, final IValueCallback<SelectDialogCallback> callback) {
        // The quickfind flag is not passed on, so it has no effect on the dialog.
        return selectDialog(activity, title, message, cancelable, positiveText, positiveTextColor, positiveBackgroundColor, positiveIcon, cancelText,
                cancelTextColor, cancelBackgroundColor, cancelIcon, multiselect, selectList(activity, multiselect, items), items, positiveCloseTime,
                cancelCloseTime, callback);
    }

    /**
     * Builds the list the select dialogs show. It uses the platform's multiple- or single-choice
     * rows, matching the list's choice mode, so the checked state shows in the row.
     */
    private static ListView selectList(Activity activity, boolean multiselect, ArrayList<ChaynsSelectDialogListItem> items) {
        ListView list = new ListView(activity);
        list.setChoiceMode(multiselect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<ChaynsSelectDialogListItem>(activity, multiselect ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The row shows getValue() instead of the ArrayAdapter default, which would be the
                // item's toString().
                view.setText(getItem(position).getValue());
                return view;
            }
        });
        // Each item's isSelected state becomes the row's initial checked state. For example, items
        // 0 and 2 selected in a multiselect list start checked.
        for (int i = 0; i < items.size(); i++) {
            list.setItemChecked(i, items.get(i).isSelected());
        }
        return list;
    }

    /**
     * Shared by both pickers. The positive button answers POSITIVE with the checked items, while
     * the cancel button and cancelling both answer CANCEL with a null selection.
     */
    private static AlertDialog selectDialog(Activity activity, String title, String message, boolean cancelable,
                                            String positiveText, int positiveTextColor, int positiveBackgroundColor, String positiveIcon,
                                            String cancelText, int cancelTextColor, int cancelBackgroundColor, String cancelIcon,
                                            boolean multiselect, final ListView list, final ArrayList<ChaynsSelectDialogListItem> items,
                                            int positiveCloseTime, int cancelCloseTime, final IValueCallback<SelectDialogCallback> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable).setView(list)
                .setOnCancelListener(d -> callback.callback(new SelectDialogCallback(CANCEL, null)));
        if (positiveText != null) {
            // The selection is read when the button is pressed, so it reflects the checks the user
            // has made since the dialog opened.
            builder.setPositiveButton(label(positiveText, positiveIcon), (d, which) -> callback.callback(new SelectDialogCallback(POSITIVE, selection(list, items))));
        }
        if (cancelText != null) {
            builder.setNegativeButton(label(cancelText, cancelIcon), (d, which) -> callback.callback(new SelectDialogCallback(CANCEL, null)));
        }
        final AlertDialog dialog = builder.show();
        // Without a positive button, a single-select list answers on a tap. The tap dismisses the
        // dialog and does not cancel it, so CANCEL is not sent as well.
        if (positiveText == null && !multiselect) {
            list.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                callback.callback(new SelectDialogCallback(POSITIVE, selection(list, items)));
            });
        }
        // Buttons that were not added are skipped, because getButton returns null for them.
        styleButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveTextColor, positiveBackgroundColor, positiveCloseTime);
        styleButton(dialog, DialogInterface.BUTTON_NEGATIVE, cancelTextColor, cancelBackgroundColor, cancelCloseTime);
        return dialog;
    }

    /**
     * Collects the checked items in list order. With nothing checked, the result is an empty list,
     * not null.
     */
    private static ArrayList<ChaynsSelectDialogListItem> selection(ListView list, ArrayList<ChaynsSelectDialogListItem> items) {
        ArrayList<ChaynsSelectDialogListItem> selection = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (list.isItemChecked(i)) {
                selection.add(items.get(i));
            }
        }
        return selection;
    }

    /**
     * Asks for a text; the buttons answer a DialogResponse with the text, cancelling answers null.
     */
    public static Dialog showInputDialog(Activity activity, final Options options) {
        // The field starts with the given text and hint. A null input type, and any type other
        // than PASSWORD or NUMBER, keeps the EditText's default text input.
        final EditText input = new EditText(activity);
        input.setText(options.m_text);
        input.setHint(options.m_hintText);
        // Integer.MIN_VALUE means the colour was never set, so the theme's colour stays.
        if (options.m_hintTextColor != Integer.MIN_VALUE) {
            input.setHintTextColor(options.m_hintTextColor);
        }
        if (options.m_inputTextColor != Integer.MIN_VALUE) {
            input.setTextColor(options.m_inputTextColor);
        }
        if (options.m_inputType == ShowDialogCall.InputType.PASSWORD) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (options.m_inputType == ShowDialogCall.InputType.NUMBER) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // A positive button is always present, labelled OK when no text is given. The negative
        // button appears only when its text is set.
        String positiveText = options.m_positiveButtonText != null ? options.m_positiveButtonText : activity.getString(android.R.string.ok);
        // Both buttons answer with the current text and their code (POSITIVE or NEGATIVE);
        // cancelling answers null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(options.m_title).setMessage(options.m_message)
                .setCancelable(options.m_cancelable).setView(input)
                .setOnCancelListener(d -> answer(options, null))
                .setPositiveButton(label(positiveText, options.m_positiveIcon), (d, which) -> answer(options, new DialogResponse(POSITIVE, input.getText().toString())));
        if (options.m_negativeButtonText != null) {
            builder.setNegativeButton(label(options.m_negativeButtonText, options.m_negativeIcon),
                    (d, which) -> answer(options, new DialogResponse(NEGATIVE, input.getText().toString())));
        }
        AlertDialog dialog = builder.show();
        styleButton(dialog, DialogInterface.BUTTON_POSITIVE, options.m_positiveButtonTextColor, options.m_positiveButtonBackgroundColor, options.m_positiveCollapseTime);
        styleButton(dialog, DialogInterface.BUTTON_NEGATIVE, options.m_negativeButtonTextColor, options.m_negativeButtonBackgroundColor, options.m_negativeCollapseTime);
        return dialog;
    }

    /**
     * Sends the response when a callback was set; without one, the answer is dropped.
     */
    private static void answer(Options options, DialogResponse response) {
        if (options.m_callback != null) {
            options.m_callback.callback(response);
        }
    }

    /**
     * Prefixes the Iconify markup when an icon is named; for example, icon "fa-check" and text
     * "OK" give "{fa-check} OK". A null or empty icon leaves the text as it is.
     */
    private static String label(String text, String icon) {
        return icon != null && !icon.isEmpty() ? "{" + icon + "} " + text : text;
    }

    /**
     * Colours one shown dialog button, renders the icon markup of its label and, for a close time
     * above 0, clicks the button after that many seconds.
     */
    private static void styleButton(final AlertDialog dialog, int which, int textColor, int backgroundColor, int closeTime) {
        final Button button = dialog.getButton(which);
        if (button == null) {
            return;
        }
        // Replaces the "{icon}" markup written by label() with the icon glyph.
        Iconify.addIcons(button);
        if (textColor != Integer.MIN_VALUE) {
            button.setTextColor(textColor);
        }
        if (backgroundColor != Integer.MIN_VALUE) {
            button.setBackgroundColor(backgroundColor);
        }
        // The close time is multiplied as a long, so large second counts cannot overflow int; for
        // example, 5 gives 5000 ms.
        if (closeTime > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The delayed click is skipped once the dialog has closed. performClick runs the
                // button's own listener, so the answer is the same as a real press.
                if (dialog.isShowing()) {
                    button.performClick();
                }
            }, closeTime * 1000L);
        }
    }

    /**
     * What an input dialog shows; colours are ARGB ints, Integer.MIN_VALUE for the default; collapse times in seconds.
     */
    public static class Options {
        /**
         * With no callback set, the dialog's answers are dropped.
         */
        private IValueCallback<DialogResponse> m_callback;
        private String m_title;
        private String m_text;
        /**
         * Input dialogs can be cancelled unless this is set to false; a cancel answers null.
         */
        private boolean m_cancelable = true;
        private String m_message;
        private String m_hintText;
        private int m_hintTextColor = Integer.MIN_VALUE;
        private int m_inputTextColor = Integer.MIN_VALUE;
        /**
         * Only PASSWORD and NUMBER change the keyboard; null keeps plain text input.
         */
        private ShowDialogCall.InputType m_inputType;
        private String m_positiveButtonText;
        private String m_positiveIcon;
        /**
         * Seconds until the positive button presses itself; 0 (the default) means never.
         */
        private int m_positiveCollapseTime;
        private int m_positiveButtonTextColor = Integer.MIN_VALUE;
        private int m_positiveButtonBackgroundColor = Integer.MIN_VALUE;
        private String m_negativeButtonText;
        private String m_negativeIcon;
        private int m_negativeCollapseTime;
        private int m_negativeButtonTextColor = Integer.MIN_VALUE;
        private int m_negativeButtonBackgroundColor = Integer.MIN_VALUE;

        public void setCallback(IValueCallback<DialogResponse> callback) {
            m_callback = callback;
        }

        public void setTitle(String title) {
            m_title = title;
        }

        public void setText(String text) {
            m_text = text;
        }

        public void setCancelable(boolean cancelable) {
            m_cancelable = cancelable;
        }

        public void setMessage(String message) {
            m_message = message;
        }

        public void setHintText(String hintText) {
            m_hintText = hintText;
        }

        public void setHintTextColor(int hintTextColor) {
            m_hintTextColor = hintTextColor;
        }

        public void setInputTextColor(int inputTextColor) {
            m_inputTextColor = inputTextColor;
        }

        public void setInputType(ShowDialogCall.InputType inputType) {
            m_inputType = inputType;
        }

        public void setPositiveButtonText(String text) {
            m_positiveButtonText = text;
        }

        public void setPositiveIcon(String icon) {
            m_positiveIcon = icon;
        }

        public void setPositiveCollapseTime(int seconds) {
            m_positiveCollapseTime = seconds;
        }

        public void setPositiveButtonTextColor(int color) {
            m_positiveButtonTextColor = color;
        }

        public void setPositiveButtonBackgroundColor(int color) {
            m_positiveButtonBackgroundColor = color;
        }

        public void setNegativeButtonText(String text) {
            m_negativeButtonText = text;
        }

        public void setNegativeIcon(String icon) {
            m_negativeIcon = icon;
        }

        public void setNegativeCollapseTime(int seconds) {
            m_negativeCollapseTime = seconds;
        }

        public void setNegativeButtonTextColor(int color) {
            m_negativeButtonTextColor = color;
        }

        public void setNegativeButtonBackgroundColor(int color) {
            m_negativeButtonBackgroundColor = color;
        }
    }

    /** The button pressed (1 positive, 0 negative) and the text entered. */
    public static class DialogResponse {
        /**
         * Holds POSITIVE or NEGATIVE; a cancelled input dialog sends null instead of a
         * DialogResponse.
         */
        private final int m_buttonType;
        private final String m_text;

        public DialogResponse(int buttonType, String text) {
            m_buttonType = buttonType;
            m_text = text;
        }

        public int getButtonType() {
            return m_buttonType;
        }

        public String getText() {
            return m_text;
        }
    }
}
