/*
 * Builds the settings screens' AlertDialogs and returns each one already shown: yes/no, OK with an
 * HTML message, progress, single choice, text or password input, and a check-box list. Results go
 * straight to the listeners or callbacks passed in. For the input dialogs, cancel, the negative
 * button and a timed close all answer null, so null means "no value" and never an empty entry.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

/**
 * The plain dialogs of the settings screens.
 */
public class DialogManager {

    /**
     * @param titleRes the title, -1 for none
     * @param no       may be null
     */
    public static AlertDialog showYesNoDialog(Activity activity, int titleRes, String message, final View.OnClickListener yes,
                                              final View.OnClickListener no, boolean cancelable) {
        // Each listener is called with a null View, because the button clicks come from the
        // dialog, not from a view.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.yes, (d, which) -> {
                    if (yes != null) {
                        yes.onClick(null);
                    }
                })
                .setNegativeButton(android.R.string.no, (d, which) -> {
                    if (no != null) {
                        no.onClick(null);
                    }
                });
        // -1 leaves the dialog without a title; any other value is used as a string resource id.
        if (titleRes != -1) {
            builder.setTitle(titleRes);
        }
        return builder.show();
    }

    /**
     * Shows a message (HTML) with an OK button.
     *
     * @param ok may be null
     */
    public static AlertDialog showOkDialog(Activity activity, String html, DialogInterface.OnClickListener ok, boolean cancelable) {
        // The message is rendered as HTML. A null ok listener still lets the button close the
        // dialog.
        return new AlertDialog.Builder(activity).setMessage(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, ok).show();
    }

    public static ProgressDialog showProgressDialog(Activity activity, String title, String message) {
        // The progress dialog is indeterminate; the caller must dismiss the returned dialog.
        return ProgressDialog.show(activity, title, message, true);
    }

    /** Lets the user pick one of items (checked selected first); a pick closes the dialog. */
    public static AlertDialog showRadioButtonDialog(Activity activity, String[] items, int checked, final DialogInterface.OnClickListener listener) {
        // The dialog closes before the listener runs, which receives the picked index. A checked
        // of -1 starts with nothing selected, and the listener must not be null.
        return new AlertDialog.Builder(activity).setSingleChoiceItems(items, checked, (d, which) -> {
            d.dismiss();
            listener.onClick(d, which);
        }).show();
    }

    /**
     * Asks for a text, given the value it starts with; OK answers the text, cancelling answers null.
     */
    public static AlertDialog showInputDialog(Activity activity, IValueCallback<String> callback, String defaultValue) {
        // Plain text with no digit limit: numeric false and maxValue 0.
        return showInputDialog(activity, callback, defaultValue, false, 0);
    }

    /**
     * @param numeric  only digits, up to maxValue (if > 0)
     */
    public static AlertDialog showInputDialog(Activity activity, IValueCallback<String> callback, String defaultValue, boolean numeric, final int maxValue) {
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        if (numeric) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (maxValue > 0) {
                // The filter checks the text the edit would produce. For example, with maxValue
                // 100 and "10" in the field, typing "5" gives "105", and returning "" drops that
                // key; typing "0" gives "100", and null keeps it.
                input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                    String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                    // An empty result is allowed so the field can be cleared. Texts over nine
                    // digits are rejected before parsing, so Integer.parseInt never gets a value
                    // beyond int range.
                    return text.isEmpty() || text.length() <= 9 && Integer.parseInt(text) <= maxValue ? null : "";
                }});
            }
        }
        return inputDialog(new AlertDialog.Builder(activity), input, callback);
    }

    /**
     * Asks for a password; after autoCloseSeconds (if > 0) the dialog closes by itself, answering null.
     */
    public static AlertDialog showInputDialog(Activity activity, int titleRes, IValueCallback<String> callback, int autoCloseSeconds) {
        EditText input = new EditText(activity);
        // The text is masked as a password; the field starts empty.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog dialog = inputDialog(new AlertDialog.Builder(activity).setTitle(titleRes), input, callback);
        if (autoCloseSeconds > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (dialog.isShowing()) {
                    // A timed close cancels the dialog, so the cancel listener answers null, the
                    // same as the user cancelling.
                    dialog.cancel();
                }
            }, autoCloseSeconds * 1000L);
        }
        return dialog;
    }

    /**
     * OK answers the entered text, which may be empty; Cancel, back and outside taps answer null.
     */
    private static AlertDialog inputDialog(AlertDialog.Builder builder, final EditText input, final IValueCallback<String> callback) {
        return builder.setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.callback(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.callback(null))
                .setOnCancelListener(d -> callback.callback(null))
                .show();
    }

    /**
     * Shows the check boxes of adapter; a tap toggles one and reports its index and new state, closing the dialog
     * reports dialogClosed.
     */
    public static AlertDialog showComboBoxDialogNew(Activity activity, DialogCheckBoxAdapter adapter, final IPushPreferenceChange listener) {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // The click handler keeps three states in step: the row's check box, the adapter item's
        // active flag and the listener.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The row's Checkable may be nested inside the row; findCheckable searches for it
            // depth-first. A row without one ignores the tap.
            Checkable checkable = findCheckable(view);
            if (checkable != null) {
                checkable.toggle();
                // The item keeps the new state as well, so the choice does not depend on the row
                // view alone.
                adapter.getItem(position).setActive(checkable.isChecked());
                listener.callback(position, checkable.isChecked());
            }
        });
        // OK only closes the dialog. The dismiss listener runs on every kind of close, so
        // dialogClosed is reported once however the dialog ends.
        return new AlertDialog.Builder(activity).setView(list).setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> listener.dialogClosed()).show();
    }

    /**
     * Returns the view itself if it is Checkable, otherwise the first Checkable found depth-first
     * among its children, or null.
     */
    private static Checkable findCheckable(View view) {
        if (view instanceof Checkable) {
            return (Checkable) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Checkable checkable = findCheckable(((ViewGroup) view).getChildAt(i));
                if (checkable != null) {
                    return checkable;
                }
            }
        }
        return null;
    }
}
