/*
 * Renders a list of three-state preference rows for a list view. getView reuses or inflates a row
 * and looks up its title, summary and checkbox views. It then styles them from the item at that
 * position: disabled items get a grey title and a tristate or hint image depending on their sound
 * and vibrate flags, while enabled items show their own drawable. Dark mode outside the chayns app
 * turns both texts white, and the final row loses its text-block background.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.List;

public class PreferenceAdapter extends ArrayAdapter<ThreeStateCheckBoxPreference> {

    private static final String TAG = PreferenceAdapter.class.getName();

    /**
     * Same list handed to the superclass; only its size is read here, to spot the last row.
     */
    List<ThreeStateCheckBoxPreference> m_allPreferences = null;
    /**
     * Keyed by position, holding the row view most recently returned for it; each getView call
     * overwrites that entry.
     */
    private SparseArray<View> m_saAllPreferences;


    public PreferenceAdapter(Context context, int textViewResourceId, List<ThreeStateCheckBoxPreference> allPreferences) {
        super(context, textViewResourceId, allPreferences);
        Log.v(TAG, "PreferenceAdapter", new LogData().add("iTextViewResourceId", textViewResourceId));
        this.m_allPreferences = allPreferences;
        m_saAllPreferences = new SparseArray<>();
    }

    @Override
    public View getView(final int iPosition, View v, ViewGroup parent) {
        Log.v(TAG, "getView", new LogData().add("iPosition", iPosition));
        ViewHolder holder;
        // A recycled row already carries its holder as its tag, which is set at the end of this
        // method, so only a fresh inflate needs a new holder.
        if (v != null) {
            holder = (ViewHolder) v.getTag();
        } else {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(R.layout.item_checkboxpreference_pushsetting, null);
            holder = new ViewHolder();
        }
        holder.tvTitle = (TextView) v.findViewById(R.id.tvtitle);
        holder.tvSummary = (TextView) v.findViewById(R.id.tvsummary);
        holder.cbCheckBox = (ImageView) v.findViewById(R.id.checkbox_checked);

        // Cleared first so an image from a previously bound item does not linger on a recycled
        // row.
        holder.cbCheckBox.setImageDrawable(null);

        if (!getItem(iPosition).isEnabled()) {
            holder.tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_grey));
            if (getItem(iPosition).getActiveSound() || getItem(iPosition).getActiveVibrate()) {
                holder.cbCheckBox.setImageDrawable(SlitteApp.getAppContext().getResources().getDrawable(R.drawable.checkbox_tristate));
            } else {
                holder.cbCheckBox.setImageDrawable(SlitteApp.getAppContext().getResources().getDrawable(R.drawable.checkbox_normal_hint));
            }
        } else {
            holder.tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark));
            holder.cbCheckBox.setImageDrawable(getItem(iPosition).getDrawable());
        }
        holder.tvTitle.setText(getItem(iPosition).getTitle());
        if (getItem(iPosition).getSummary() != null && !TextUtils.isEmpty(getItem(iPosition).getSummary())) {
            holder.tvSummary.setText(getItem(iPosition).getSummary());
            holder.tvSummary.setVisibility(View.VISIBLE);
        } else holder.tvSummary.setVisibility(View.GONE);
        // In dark mode outside the chayns app, both texts turn white and override the title colour
        // set above. Otherwise only the summary colour is set, to grey, and the title keeps its
        // enabled or disabled colour.
        if (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK){
            holder.tvTitle.setTextColor(Color.WHITE);
            holder.tvSummary.setTextColor(Color.WHITE);
        }else holder.tvSummary.setTextColor(Color.GRAY);


        // Only index size - 1 has its llTexts background removed; with 5 preferences that is
        // position 4.
        if (iPosition == (m_allPreferences.size() - 1)) {
            holder.llTexts = (LinearLayout) v.findViewById(R.id.llTexts);
            holder.llTexts.setBackground(null);
        }

        v.setTag(holder);
        m_saAllPreferences.put(iPosition, v);
        return v;
    }

    private class ViewHolder {
        LinearLayout llTexts;
        TextView tvTitle;
        TextView tvSummary;
        ImageView cbCheckBox;
    }
}
