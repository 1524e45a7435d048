/*
 * Renders a preference category header from the preferences_category layout, with an optional top
 * margin, an optional hidden summary line and a title colour that depends on the app mode. The
 * three flags are set only by the two custom constructors, which also set the layout resource. The
 * two standard constructors leave every flag false. onCreateView inflates the header, and
 * onBindView then finds the title, the summary and the text container in that view and applies the
 * flags.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class CustomPreferenceCategory extends PreferenceCategory {
    TextView txtTitle;
    TextView txtSum;

    /**
     * Holds the view most recently inflated by onCreateView.
     */
    View Custmv;
    boolean withoutSummary;
    boolean withTopMargin;
    boolean firstCat;

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin) {
        super(context);
        setLayoutResource(R.layout.preferences_category);
        this.withoutSummary = withoutSummary;
        this.withTopMargin = withTopMargin;
    }

    public CustomPreferenceCategory(Context context, boolean withoutSummary, boolean withTopMargin, boolean firstCat) {
        super(context);
        setLayoutResource(R.layout.preferences_category);
        this.withoutSummary = withoutSummary;
        this.withTopMargin = withTopMargin;
        this.firstCat = firstCat;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        getContext();

        txtTitle = view.findViewById(android.R.id.title);
        txtSum = view.findViewById(android.R.id.summary);

        LinearLayout llayTexts = view.findViewById(R.id.llTexts);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both branches reuse one params object, so when withTopMargin and firstCat are both true
        // the firstCat margin overwrites the spacer margin. When neither flag is set, the text
        // container keeps the params from its layout XML.
        if (withTopMargin) {
            lParam.setMargins(0, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.preferences_cat_spacer), 0, 0);
            llayTexts.setLayoutParams(lParam);
        }
        if (firstCat) {
            lParam.setMargins(0, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.preferences_left_right_margin), 0, 0);
            llayTexts.setLayoutParams(lParam);
        }

        // In one app mode the title takes the default colour-scheme colour. Otherwise it takes the
        // shared ColorManager's active menu icon colour.
        if (SlitteApp.isChaynsApp()) {

            txtTitle.setTextColor(SlitteApp.getDefaultColorSchemeColor());

        } else {
            txtTitle.setTextColor(ColorManager.getINSTANCE().getMenuActiveIcon());
        }
        if (withoutSummary) {
            // The null check covers layouts that have no summary view. GONE is used rather than
            // INVISIBLE so the hidden summary takes up no space.
            if (txtSum != null) {
                txtSum.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Custmv = inflater.inflate(R.layout.preferences_category, parent, false);
        return Custmv;
    }
}
