package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * An exclusive tapp (layout option EXCLUSIVE, extra INTENT_EXTRA_TAPP) or an internal page with header
 * (INTENT_EXTRA_URL_EXTERN, INTENT_EXTRA_TITLE), shown on its own screen outside the main navigation.
 */
public class ExclusiveActivity extends BaseFragmentWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exclusive tapp wins over an external URL.
        Tab tab = getIntent().getParcelableExtra("INTENT_EXTRA_TAPP");
        if (tab == null && getIntent().hasExtra(INTENT_EXTRA_URL_EXTERN)) {
            tab = new Tab();
            tab.setUrl(getIntent().getStringExtra(INTENT_EXTRA_URL_EXTERN));
            tab.setText(getIntent().getStringExtra(INTENT_EXTRA_TITLE));
        }
        // With neither extra there is nothing to show.
        if (tab == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            // The title is set before showTapp replaces the content.
            getSupportActionBar().setTitle(tab.getText());
        }
        showTapp(tab);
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
