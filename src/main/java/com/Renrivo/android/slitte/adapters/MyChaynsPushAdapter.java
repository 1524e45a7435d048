package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.Renrivo.android.slitte.data.model.MyChaynsPushCheckBox;

import java.util.List;

/**
 * The sites whose push notifications the user receives (push settings); the rows are built by the screen itself.
 */
public class MyChaynsPushAdapter extends ArrayAdapter<MyChaynsPushCheckBox> {

    public MyChaynsPushAdapter(Context context, int resource, List<MyChaynsPushCheckBox> items) {
        super(context, resource, items);
    }
}
