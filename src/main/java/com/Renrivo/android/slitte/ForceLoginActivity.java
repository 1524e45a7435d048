package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * The login screen of an app that can be used only logged in (not the chayns app): the app's icon and name and
 * the login button. Once logged in, the main screen opens with the intent this screen was started with; back
 * leaves the app.
 */
public class ForceLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LoginManager.getInstance().isLoggedIn()) {
            startSlitteActivity();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon_96x96);
        root.addView(icon);

        TextView name = new TextView(this);
        name.setText(R.string.location_name);
        name.setTextColor(ColorManager.getINSTANCE().getBodyText());
        name.setGravity(Gravity.CENTER);
        root.addView(name);

        Button login = new Button(this);
        login.setText(R.string.fb_login);
        login.setOnClickListener(v -> LoginManager.getInstance().login(this, false));
        root.addView(login);
        setContentView(root);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        EventBus.getInstance().register(this);
    }

    @Subscribe
    public void onStartSlitteActivity(OnStartSlitteActivityEvent event) {
        runOnUiThread(this::startSlitteActivity);
    }

    private void startSlitteActivity() {
        Intent intent = new Intent(getIntent());
        intent.setClass(this, SlitteActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            // not registered: it was logged in already
        }
        super.onDestroy();
    }
}
