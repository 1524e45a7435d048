package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;

import com.Renrivo.android.slitte.data.model.Tab;

import java.util.ArrayList;

/**
 * A tapp (extra INTENT_EXTRA_TAPP, e.g. an independent sub-tapp) or a web page (INTENT_EXTRA_URL_EXTERN with
 * INTENT_EXTRA_TITLE) on a screen of its own, with a back arrow in the action bar.
 */
public class WebActivity extends BaseFragmentWebActivity {

    public static final String INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tab tab = getTappFromIntent();
        if (tab == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(tab.getText());
        }
        showTapp(tab);
    }

    /**
     * @return the tapp of the intent, or a tapp made of its URL and title; null if it has neither
     */
    protected Tab getTappFromIntent() {
        Tab tab = getIntent().getParcelableExtra(INTENT_EXTRA_TAPP);
        if (tab == null && getIntent().hasExtra(INTENT_EXTRA_URL_EXTERN)) {
            tab = new Tab();
            tab.setUrl(getIntent().getStringExtra(INTENT_EXTRA_URL_EXTERN));
            tab.setText(getIntent().getStringExtra(INTENT_EXTRA_TITLE));
            Object icon = getIntent().getExtras().get("INTENT_EXTRA_ICON");
            if (icon instanceof String) {
                tab.setIcon((String) icon);
            }
        }
        return tab;
    }

    public void setFBPermissions(ArrayList<String> permissions) {
        if (getWebView() != null) {
            getWebView().getChaynsCalls().setFBPermissions(permissions);
        }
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
