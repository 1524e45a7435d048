/*
 * Shows at most one snackbar at a time, doing all view work in a task posted to the main looper,
 * so callers need not be on the UI thread. Two shared fields track the current snackbar:
 * m_snackbar is its view, and m_dismiss is the runnable that both times it out and marks that one
 * is showing. A new show first runs the old m_dismiss, which removes the old view and fires its
 * onDismiss. remove() cancels the pending timeout and detaches the view.
 */
package com.Renrivo.android.slitte.manager;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one snackbar at a time at the bottom of a container: a message with an optional icon and action. It closes
 * when its action is clicked (onAction), or after its duration or when another replaces it (onDismiss); a permanent
 * one stays until then.
 */
public class SnackbarManager {

    private static final int DEFAULT_DURATION = 3000;
    private static final int DEFAULT_BACKGROUND = 0xFF323232;

    private static SnackbarManager INSTANCE;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private View m_snackbar;
    private Runnable m_dismiss;

    public static SnackbarManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SnackbarManager();
        }
        return INSTANCE;
    }

    /**
     * A container that is not a ViewGroup shows nothing, and neither callback ever runs.
     */
    public void showSnackbar(final View container, final Options options, final View.OnClickListener onAction, final Runnable onDismiss) {
        if (!(container instanceof ViewGroup)) {
            return;
        }
        m_handler.post(() -> {
            // Replacing a snackbar fires the previous one's onDismiss before the new one is built.
            if (m_dismiss != null) {
                m_dismiss.run();
            }
            final LinearLayout snackbar = new LinearLayout(container.getContext());
            snackbar.setGravity(Gravity.CENTER_VERTICAL);
            // 14 dp converted to pixels; at density 2.0 this is 28 px. It is used for the outer
            // padding and for the gaps beside the icon and the action.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, container.getResources().getDisplayMetrics());
            snackbar.setPadding(padding, padding, padding, padding);
            snackbar.setBackgroundColor(color(options.m_backgroundColor, DEFAULT_BACKGROUND));
            if (options.m_icon != null) {
                IconTextView icon = new IconTextView(container.getContext());
                // IconTextView reads an icon name in braces, so "fa-check" becomes "{fa-check}".
                icon.setText("{" + options.m_icon + "}");
                icon.setTextColor(color(options.m_iconColor, Color.WHITE));
                icon.setPadding(0, 0, padding, 0);
                snackbar.addView(icon);
            }
            TextView message = new TextView(container.getContext());
            message.setText(options.m_message);
            message.setTextColor(color(options.m_messageColor, Color.WHITE));
            // Width 0 with weight 1 lets the message take all remaining width, which pushes the
            // action to the right edge.
            snackbar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (options.m_action != null) {
                TextView action = new TextView(container.getContext());
                action.setText(options.m_action);
                action.setTextColor(color(options.m_actionColor, Color.WHITE));
                action.setPadding(padding, 0, 0, 0);
                action.setOnClickListener(v -> {
                    // remove() clears m_dismiss before onAction runs, so a clicked snackbar
                    // reports only onAction and never onDismiss.
                    remove();
                    if (onAction != null) {
                        onAction.onClick(v);
                    }
                });
                snackbar.addView(action);
            }
            ((ViewGroup) container).addView(snackbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            m_snackbar = snackbar;
            // Captures this show's onDismiss. It runs on timeout or when the next show replaces
            // this snackbar, removing the view before the callback.
            m_dismiss = () -> {
                remove();
                if (onDismiss != null) {
                    onDismiss.run();
                }
            };
            // A permanent snackbar gets no timeout and stays until its action is clicked or
            // another replaces it. A duration of 0 or less falls back to 3000 ms.
            if (!options.m_permanent) {
                m_handler.postDelayed(m_dismiss, options.m_duration > 0 ? options.m_duration : DEFAULT_DURATION);
            }
        });
    }

    private void remove() {
        if (m_dismiss != null) {
            m_handler.removeCallbacks(m_dismiss);
            m_dismiss = null;
        }
        // The parent check skips removal when the view has already been detached from its
        // container.
        if (m_snackbar != null && m_snackbar.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_snackbar.getParent()).removeView(m_snackbar);
        }
        m_snackbar = null;
    }

    private static int color(int color, int defaultColor) {
        // Integer.MIN_VALUE (0x80000000) is the marker for the default colour, so half-transparent
        // black in exactly that value cannot be chosen as a colour.
        return color != Integer.MIN_VALUE ? color : defaultColor;
    }

    /**
     * What a snackbar shows; colours are ARGB ints, Integer.MIN_VALUE for the default; the duration is in ms.
     */
    public static class Options {
        private String m_message;
        private int m_messageColor = Integer.MIN_VALUE;
        /**
         * Null means no icon view is added.
         */
        private String m_icon;
        private int m_iconColor = Integer.MIN_VALUE;
        /**
         * Null means no action view, so the snackbar can then close only by timeout or
         * replacement.
         */
        private String m_action;
        private int m_actionColor = Integer.MIN_VALUE;
        private int m_backgroundColor = Integer.MIN_VALUE;
        private boolean m_permanent;
        /**
         * Milliseconds; the default 0 means the 3000 ms default applies.
         */
        private int m_duration;

        public Options setMessage(String message) {
            m_message = message;
            return this;
        }

        public Options setMessageColor(int messageColor) {
            m_messageColor = messageColor;
            return this;
        }

        /** @param icon a Font Awesome icon name, e.g. fa-check */
        public Options setIcon(String icon) {
            m_icon = icon;
            return this;
        }

        public Options setIconColor(int iconColor) {
            m_iconColor = iconColor;
            return this;
        }

        public Options setAction(String action) {
            m_action = action;
            return this;
        }

        public Options setActionColor(int actionColor) {
            m_actionColor = actionColor;
            return this;
        }

        public Options setBackgroundColor(int backgroundColor) {
            m_backgroundColor = backgroundColor;
            return this;
        }

        public Options setPermanent(boolean permanent) {
            m_permanent = permanent;
            return this;
        }

        public Options setDuration(int duration) {
            m_duration = duration;
            return this;
        }
    }
}
