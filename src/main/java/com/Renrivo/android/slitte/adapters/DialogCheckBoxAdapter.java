package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.Renrivo.android.slitte.data.model.DialogCheckBox;

import java.util.List;

/**
 * The rows of the combo-box dialog (push settings): a title with a check mark.
 */
public class DialogCheckBoxAdapter extends ArrayAdapter<DialogCheckBox> {

    public DialogCheckBoxAdapter(Context context, int resource, List<DialogCheckBox> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        DialogCheckBox item = getItem(position);
        row.setText(item.getTitle());
        row.setChecked(item.isActive());
        return row;
    }
}
