/*
 * Builds and shows a title-less dialog entirely in code: a vertical layout holding the message and
 * a row of up to two buttons aligned to the end. The setters only store values and show reads them
 * all at that moment, so they must be called before show; later changes don't reach a dialog
 * already shown. Colours come from the given ColorManager or else from ColorManager.getINSTANCE().
 * Each button uses its own background colour if one was set, otherwise the manager's active
 * dialog-button colour. Every button runs its listener, if any, and then dismisses the dialog.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;

/**
 * A message dialog in the chayns style: the message, then a negative and a positive button side by side; each
 * button runs its listener and closes the dialog. Colours from the given ColorManager.
 */
public class ChaynsAlertDialog {

    private final Activity m_activity;
    private ColorManager m_colorManager;
    private String m_message;
    private String m_negativeText;
    private String m_positiveText;
    private View.OnClickListener m_negativeListener;
    private View.OnClickListener m_positiveListener;
    /**
     * Boxed so that null means no colour was set, which differs from every real colour value, 0
     * included.
     */
    private Integer m_negativeBackgroundColor;
    private Integer m_positiveBackgroundColor;

    public ChaynsAlertDialog(Activity activity) {
        m_activity = activity;
    }

    public void setColorManager(ColorManager colorManager) {
        m_colorManager = colorManager;
    }

    public void setNegativeBackgroundColor(int color) {
        m_negativeBackgroundColor = color;
    }

    public void setPositiveBackgroundColor(int color) {
        m_positiveBackgroundColor = color;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        m_negativeText = text;
        m_negativeListener = listener;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        m_positiveText = text;
        m_positiveListener = listener;
    }

    public Dialog show() {
        ColorManager colors = m_colorManager != null ? m_colorManager : ColorManager.getINSTANCE();
        final Dialog dialog = new Dialog(m_activity);
        // Window features must be requested before setContentView, so this comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16 dp is, for example, 48 px on a screen of density 3.
        int padding = dp(16);
        LinearLayout root = new LinearLayout(m_activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(colors.getTappBackground());

        TextView message = new TextView(m_activity);
        message.setText(m_message);
        message.setTextColor(colors.getBodyText());
        message.setPadding(0, 0, 0, padding);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(m_activity);
        // END puts the buttons at the right edge in left-to-right layouts and at the left edge in
        // right-to-left ones.
        buttons.setGravity(Gravity.END);
        // A null text leaves that button out; with both texts null, the row stays empty.
        if (m_negativeText != null) {
            // The negative button is added first, so in a left-to-right layout it sits left of the
            // positive one.
            buttons.addView(createButton(dialog, m_negativeText, m_negativeListener, m_negativeBackgroundColor, colors));
        }
        if (m_positiveText != null) {
            buttons.addView(createButton(dialog, m_positiveText, m_positiveListener, m_positiveBackgroundColor, colors));
        }
        root.addView(buttons);

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // A transparent window background (colour 0) hides the default dialog frame, so only
            // the root's background colour shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
        // The dialog is returned so the caller can dismiss it without a button press.
        return dialog;
    }

    private Button createButton(final Dialog dialog, String text, final View.OnClickListener listener, Integer backgroundColor, ColorManager colors) {
        Button button = new Button(m_activity);
        button.setText(text);
        // This keeps the text as given instead of letting the button style turn it into capitals.
        button.setAllCaps(false);
        // The text is opaque white whatever the background colour is.
        button.setTextColor(0xFFFFFFFF);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(3));
        background.setColor(backgroundColor != null ? backgroundColor : colors.getDialogButtonBackgroundActive());
        button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 8 dp start margin spaces the buttons from each other and from the row's start.
        params.setMarginStart(dp(8));
        button.setLayoutParams(params);
        // The listener runs before dismiss, so it still sees the dialog open; with a null
        // listener, a press only closes the dialog.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dialog.dismiss();
        });
        return button;
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast truncates it: 3 dp at density 1.5 gives 4.5,
        // which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, m_activity.getResources().getDisplayMetrics());
    }
}
