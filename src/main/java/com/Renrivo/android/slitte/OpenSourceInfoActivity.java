package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;

/**
 * The open-source projects the app uses and their licences (settings, "open source licences").
 */
public class OpenSourceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_opensourcelicence);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.open_source_projects);
        text.setTextColor(ColorManager.getINSTANCE().getBodyText());
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        scrollView.addView(text);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
