/*
 * Extends the framework Preference only to recolour the title and summary each time the row is
 * bound: white in dark mode outside the chayns app, black otherwise.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.SlitteApp;

/**
 * A plain settings row (no check box) in the colours of the other settings rows.
 */
public class CustomPreference extends Preference {

    public CustomPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Inside the chayns app the first test fails, so the text is black even in dark mode.
        int textColor = !SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK ? Color.WHITE : Color.BLACK;
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Either text view may be missing from the row's layout, hence the separate null checks.
        if (title != null) {
            title.setTextColor(textColor);
        }
        if (summary != null) {
            summary.setTextColor(textColor);
        }
    }
}
