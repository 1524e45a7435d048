/*
 * A CheckBoxPreference that draws its own row and recolours and reshapes it on every bind.
 * onCreateView returns an inflated checkboxpreference_layout row, and onBindView looks up its
 * title, summary, checkbox and "more" icon, then applies colours and visibility. Constructor flags
 * choose whether the checkbox is hidden with or without keeping its space, replaced by the more
 * icon, or whether the row drops its background as the last item. Colours depend on the enabled
 * state, isChaynsApp and the colour manager's dark mode.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class CustomCheckBoxPreference extends CheckBoxPreference {
    /**
     * These view references are filled by loadViews on each bind and are null before the first
     * one, which is why setSummary and setViewColors check for null.
     */
    private TextView mViTvTitle;
    private TextView mViTvSummary;
    private CheckBox mViCheckBox;
    private View mViCustomView;
    private boolean mLastItem;
    private boolean mWithoutCheckbox;
    private boolean mWithMore;
    private ImageView ivMore;
    private boolean mFullWidth;

    /**
     * Keeps the default layout, and every flag stays false.
     */
    CustomCheckBoxPreference(Context context) {
        super(context);
    }

    CustomCheckBoxPreference(Context context, boolean withoutCheckbox, boolean lastItem) {
        super(context);
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithoutCheckbox = withoutCheckbox;
        this.setLastItem(lastItem);
    }

    CustomCheckBoxPreference(Context context, boolean withoutCheckbox, boolean fullWidth, boolean lastItem) {
        super(context);
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithoutCheckbox = withoutCheckbox;
        this.mFullWidth = fullWidth;
        this.setLastItem(lastItem);
    }


    /**
     * withMore swaps the checkbox for the ivMore icon; lastItem stays false with this constructor.
     */
    CustomCheckBoxPreference(Context context, boolean withMore) {
        super(context);
        this.setLayoutResource(R.layout.custompreference_layout);
        this.mWithMore = withMore;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by the superclass is discarded and the custom row is returned in its
        // place.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViCustomView = inflater.inflate(R.layout.checkboxpreference_layout, parent, false);
        return mViCustomView;
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        loadViews(view);

        if (mLastItem) {
            LinearLayout sos = (LinearLayout) view.findViewById(R.id.sos);
            sos.setBackground(null);
        }

        setViewColors();
        setViewsVisibility();
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The summary is parsed as HTML, so markup such as bold tags renders in the row.
        // Visibility can only be adjusted once a bind has loaded the summary view.
        super.setSummary(summary != null ? Html.fromHtml(summary.toString()) : null);
        if(mViTvSummary == null)
            return;

        int visibility = View.GONE;
        // The raw argument's length decides visibility, not the length of the rendered HTML text.
        if(summary != null && summary.length() > 0)
            visibility = View.VISIBLE;
        mViTvSummary.setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean b) {
        // Recolouring here lets the disabled look appear without waiting for the next bind.
        super.setEnabled(b);
        setViewColors();
    }

    private void loadViews(final View view) {
        mViTvTitle =  (TextView) view.findViewById(android.R.id.title);
        mViTvSummary =  (TextView) view.findViewById(android.R.id.summary);
        mViCheckBox =  (CheckBox) view.findViewById(android.R.id.checkbox);
        ivMore = (ImageView) view.findViewById(R.id.ivMore);
    }

    private void setViewColors() {
        Resources resources = SlitteApp.getAppContext().getResources();
        ColorManager colorManager = ColorManager.getINSTANCE();

        // Disabled rows use grey for title, summary and tint. Enabled rows behave in three ways.
        // isChaynsApp gives a scheme-coloured tint and a black title with a grey summary. Dark
        // mode makes all three white. Otherwise the title is black, the tint comes from the menu
        // icon colour and the summary is grey.
        int tintColor    = colorManager.getMenuActiveIcon();
        int titleColor   = resources.getColor(R.color.grey);
        int summaryColor = titleColor;

        if(isEnabled()) {
            if(SlitteApp.isChaynsApp()) {
                tintColor    = SlitteApp.getDefaultColorSchemeColor();
                titleColor   = Color.BLACK;
            }else if(colorManager.getMode() == ColorManager.MODE.DARK) {
                tintColor    = Color.WHITE;
                titleColor   = Color.WHITE;
                summaryColor = Color.WHITE;
            } else {
                titleColor = Color.BLACK;
            }
        } else {
            tintColor = titleColor;
        }
        if(mViTvTitle != null)
            mViTvTitle.setTextColor(titleColor);
        if(mViTvSummary != null)
            mViTvSummary.setTextColor(summaryColor);
        if(mViCheckBox != null)
            mViCheckBox.setButtonTintList(ColorStateList.valueOf(tintColor));
        if(mViCustomView != null)
            mViCustomView.invalidate();
    }

    private void setViewsVisibility() {
        // mFullWidth wins over mWithoutCheckbox. GONE removes the checkbox's space, while
        // INVISIBLE keeps it so the text stays in the same place as in rows with a checkbox.
        if(mFullWidth)
            mViCheckBox.setVisibility(View.GONE);
        else if(mWithoutCheckbox)
            mViCheckBox.setVisibility(View.INVISIBLE);

        // Runs after the checks above, so mWithMore overrides both and always shows ivMore instead
        // of the checkbox.
        if (mWithMore) {
            mViCheckBox.setVisibility(View.GONE);
            ivMore.setVisibility(View.VISIBLE);
        }

        if(mViTvSummary == null)
            return;

        // The summary is hidden when its bound text is empty, matching the rule setSummary applies
        // on later changes.
        int visibility = View.GONE;
        if(mViTvSummary.getText() != null && mViTvSummary.getText().length() > 0)
            visibility = View.VISIBLE;
        mViTvSummary.setVisibility(visibility);
    }

    void setLastItem(boolean lastItem) {
        this.mLastItem = lastItem;
    }
}
