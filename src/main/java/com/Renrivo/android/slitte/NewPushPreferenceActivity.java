/*
 * Builds the push-notification settings screen. It is a list whose first row is a master switch
 * (key 0), followed by one row per push type from SettingsManager, and, when
 * SlitteApp.isChaynsApp() is true, a hand-built section of per-site rows fed by
 * MyChaynsPushManager. Clicking the master row flips it and enables or disables every type row.
 * Clicking any other enabled row opens a checkbox dialog whose callback edits that row and then
 * recomputes the master row. onCreate fills the list and starts SlitteDataService with a request
 * for site data; OnPushLocationsSavedEvent is received through the EventBus while the activity is
 * registered between onResume and onStop. onStop writes every type row back through
 * SettingsManager, sends both push and site settings, and unregisters from the bus.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.widget.CompoundButtonCompat;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.adapters.MyChaynsPushAdapter;
import com.Renrivo.android.slitte.adapters.PreferenceAdapter;
import com.Renrivo.android.slitte.data.model.DialogCheckBox;
import com.Renrivo.android.slitte.data.model.MyChaynsPushCheckBox;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas;
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.events.OnPushLocationsSavedEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener of the preference list, so row clicks arrive in onItemClick.
 */
public class NewPushPreferenceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Index 0 is always the master row and indices 1 to getCount()-1 are the push type rows, which
     * is why every loop over it here starts at 1.
     */
    private PreferenceAdapter preferenceAdapter;

    /**
     * Created only when SlitteApp.isChaynsApp() is true, so it stays null otherwise. Its entries
     * are kept in the same order as the site row views built into llPushSites.
     */
    private MyChaynsPushAdapter myChaynsPushAdapter;

    /**
     * The site rows and their spacer lines are added here by hand rather than through an adapter.
     * It is cleared before each rebuild so repeated events don't stack duplicate rows.
     */
    private LinearLayout llPushSites;

    /**
     * The whole site section, hidden in onCreate when SlitteApp.isChaynsApp() is false.
     */
    private RelativeLayout rlPushSites;

    /**
     * Replaced on each successful OnPushLocationsSavedEvent and refreshed from the manager after
     * each site toggle.
     */
    private MyChaynsPushDatas myChaynsPushDatas;

    private Drawable m_dUnChecked = SlitteApp.getAppContext().getResources().getDrawable(R.drawable.checkbox_normal);
    private Drawable m_dChecked = SlitteApp.getAppContext().getResources().getDrawable(R.drawable.checkbox_checked);
    /**
     * Only a start value; onCreate overwrites it before any title or checkbox uses it.
     */
    private int checkBoxTint = ColorManager.getINSTANCE().getMenuActiveIcon();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Sets the enter slide; the matching exit slide is set in onBackPressed.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (!SlitteApp.isChaynsApp()) {
            content.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        } else {
            content.setBackgroundColor(Color.parseColor("#F9F9F9"));
        }

        final ListView lvPushPreferences = (ListView) findViewById(R.id.lvPushPreferences);
        final ScrollView mainScroll = (ScrollView) findViewById(R.id.mainScroll);

        // Below API 23 the scroll view gets top padding equal to the status bar height plus the
        // theme's action bar size, so the content starts below both bars. If actionBarSize doesn't
        // resolve, only the status bar height is used. For example, a 24 px status bar and a 56 px
        // action bar give 80 px of padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final TypedValue tv = new TypedValue();
            int topspace = SlitteApp.getStatusBarHeight();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                topspace += TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());
            }
            if (mainScroll != null) {
                mainScroll.setPadding(0, topspace, 0, 0);
            }
        }


        // Starts empty; initPrefs fills it, and with no push types it stays empty.
        preferenceAdapter = new PreferenceAdapter(getApplicationContext(), R.id.lvPushPreferences,
                new ArrayList<ThreeStateCheckBoxPreference>());
        lvPushPreferences.setAdapter(preferenceAdapter);
        lvPushPreferences.setOnItemClickListener(this);
        initPrefs();

        // Asks SlitteDataService for the site push data through the GET_MYCHAYNS_PUSH extra. A
        // failure to start the service is only printed, so the screen still opens with just the
        // type rows.
        Intent intent = new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
        intent.putExtra("GET_MYCHAYNS_PUSH", 1);
        try {
            SlitteApp.getAppContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        llPushSites = (LinearLayout) findViewById(R.id.llPushSites);
        rlPushSites = (RelativeLayout) findViewById(R.id.rlPushSites);
        TextView tvSitesTitle = (TextView) findViewById(R.id.tvSitesTitle);
        TextView tvPushTitle = (TextView) findViewById(R.id.tvPushTitle);


        // The tint is the default color scheme color inside the app checked by isChaynsApp(),
        // white in dark mode, and the menu active icon color otherwise. It colors both section
        // titles and every site checkbox built later.
        if (SlitteApp.isChaynsApp()) {
            checkBoxTint = SlitteApp.getDefaultColorSchemeColor();
        } else {
            if (ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK) {
                checkBoxTint = Color.WHITE;
            } else {
                checkBoxTint = ColorManager.getINSTANCE().getMenuActiveIcon();
            }
        }

        lvPushPreferences.setDivider(new ColorDrawable(getResources().getColor(R.color.white)));
        tvSitesTitle.setTextColor(checkBoxTint);
        tvPushTitle.setTextColor(checkBoxTint);

        if (SlitteApp.isChaynsApp()) {
            myChaynsPushAdapter = new MyChaynsPushAdapter(getApplicationContext(), R.id.lvSitesPreferences,
                    new ArrayList<MyChaynsPushCheckBox>());
            // Calls the handler directly with a success event so site rows are built from data the
            // manager already holds, without waiting for the bus, which is only registered in
            // onResume.
            onPushLocationsSavedEvent(new OnPushLocationsSavedEvent(true));
        } else {
            rlPushSites.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Events reach onPushLocationsSavedEvent only while registered; the matching unregister is
        // at the end of onStop.
        EventBus.getInstance().register(this);

    }

    @Override
    public void onBackPressed() {
        // While the web dialog is shown, back is forwarded as an OnBackPressedEvent instead of
        // closing this screen; otherwise the activity closes with the slide-out-to-right
        // animation.
        if(WebDialog.getInstance().isWebDialogIsShown()) {
            EventBus.getInstance().post(new OnBackPressedEvent());
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Starts at 1 to skip the master row, whose PushSetting is a new local object from
        // initPrefs rather than one of the stored settings. Because onStop runs every time the
        // screen leaves the foreground, all settings are saved and sent even if nothing changed.
        for (int i = 1; i < preferenceAdapter.getCount(); i++) {
            SettingsManager.getINSTANCE().savePushSetting(preferenceAdapter.getItem(i).getSettings());
        }

        SettingsManager.getINSTANCE().sendPushSettings();
        MyChaynsPushManager.getINSTANCE().sendMyChaynsPush();


        EventBus.getInstance().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow behaves like back, including the web dialog forwarding, and still falls
        // through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        final ThreeStateCheckBoxPreference preference = preferenceAdapter.getItem(position);
        // Key 0 marks the master row. Toggling it sets every type row's enabled state to the new
        // value, so switching it off greys out all types while their own push flags stay as they
        // were.
        if (preference.getKey() == 0) {
            preference.setActivePush(!preference.getActivePush());

            // alle anderen settings deaktiviern
            for (int i = 1; i < preferenceAdapter.getCount(); i++) {
                preferenceAdapter.getItem(i).setEnabled(preference.getActivePush());
            }

            preferenceAdapter.notifyDataSetChanged();

        } else {
            // Rows disabled by the master switch ignore clicks.
            if (preference.isEnabled()) {
                final DialogCheckBoxAdapter comboBoxAdapter = new DialogCheckBoxAdapter(this, 0,
                        new ArrayList<DialogCheckBox>());

                // The dialog entries are added in a fixed order: 0 display, 1 sound, 2 vibration,
                // and 3 speech only when the row has a speech flag. The index switch in the
                // callback depends on this order.
                comboBoxAdapter.add(
                        new DialogCheckBox(getString(R.string.title_push_display), preference
                                .getActivePush()));
                comboBoxAdapter.add(new DialogCheckBox("Sound", preference.getActiveSound()));
                comboBoxAdapter.add(new DialogCheckBox(getString(R.string.title_push_vibration),
                        preference.getActiveVibrate()));

                if (preference.getActiveSpeech() != null) {
                    comboBoxAdapter.add(
                            new DialogCheckBox(getString(R.string.title_push_language), preference
                                    .getActiveSpeech()));
                }

                DialogManager.showComboBoxDialogNew(this, comboBoxAdapter,
                        new IPushPreferenceChange() {
                            @Override
                            public void callback(final int index, final boolean isChecked) {
                                // Stays true unless some type row is found with push active below.
                                boolean checkDefault = true;

                                switch (index) {
                                    // Index 0 (display) acts as a switch for the whole row. It
                                    // sets push, sound, vibration and, if present, speech to the
                                    // same value, and ticks or unticks every dialog entry to
                                    // match.
                                    case 0:
                                        preferenceAdapter.getItem(position)
                                                .setActivePush(isChecked);
                                        preferenceAdapter.getItem(position)
                                                .setActiveSound(isChecked);
                                        preferenceAdapter.getItem(position)
                                                .setActiveVibrate(isChecked);

                                        if (preferenceAdapter.getItem(position)
                                                .getActiveSpeech() != null) {
                                            preferenceAdapter.getItem(position)
                                                    .setActiveSpeech(isChecked);
                                        }

                                        for (int i = 0;
                                             i < comboBoxAdapter.getCount();
                                             i++) {
                                            comboBoxAdapter.getItem(i).setActive(isChecked);
                                        }

                                        comboBoxAdapter.notifyDataSetChanged();

                                        break;
                                    // The other indices change just one flag and leave the display
                                    // flag alone.
                                    case 1:
                                        preferenceAdapter.getItem(position)
                                                .setActiveSound(isChecked);
                                        break;
                                    case 2:
                                        preferenceAdapter.getItem(position)
                                                .setActiveVibrate(isChecked);
                                        break;
                                    case 3:
                                        preferenceAdapter.getItem(position)
                                                .setActiveSpeech(isChecked);
                                        break;
                                }

                                // ist irgendein element aktiviert?
                                for (int i = 1; i < preferenceAdapter.getCount(); i++) {
                                    if (preferenceAdapter.getItem(i).getActivePush()) {
                                        checkDefault = false;
                                        break;
                                    }
                                }

                                // If no type row shows push anymore, the master row is switched
                                // off and every type row is disabled; otherwise the master row is
                                // switched on. For example, with two types where only one shows
                                // push, unticking display on that one turns the master off and
                                // greys out both rows.
                                if (checkDefault) {
                                    preferenceAdapter.getItem(0).setActivePush(false);

                                    for (int i = 1; i < preferenceAdapter.getCount(); i++) {
                                        preferenceAdapter.getItem(i).setEnabled(false);
                                    }
                                } else {
                                    preferenceAdapter.getItem(0).setActivePush(true);
                                }

                                preferenceAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void dialogClosed() {
                                SettingsManager.getINSTANCE().savePushSetting(
                                        preferenceAdapter.getItem(position).getSettings());
                            }
                        });
            }
        }
    }

    /**
     * Rebuilds the list as the master row plus one row per push type that has a stored setting.
     * Returns without touching the adapter when there are no push types.
     */
    private void initPrefs() {
        List<PushType> pushTypes = SettingsManager.getINSTANCE().getPushTypes();

        if (pushTypes != null && pushTypes.size() > 0) {
            List<ThreeStateCheckBoxPreference> checkBoxes
                    = new ArrayList<>();

            // Allgemein
            PushSetting settingGeneralPush = new PushSetting();
            checkBoxes
                    .add(new ThreeStateCheckBoxPreference(
                            getString(R.string.STR_SETTINGS_notification),
                            getString(R.string.STR_SETTINGS_notification_summary), 0,
                            settingGeneralPush));

            int countDisabledSettings = 0;

            for (int i = 0; i < pushTypes.size(); i++) {
                PushSetting setting = SettingsManager.getINSTANCE()
                        .getPushSetting(pushTypes.get(i).getId());

                // Types without a stored setting get no row, so row indices need not match
                // positions in pushTypes.
                if (setting != null) {
                    if (!setting.isDisplay()) {
                        countDisabledSettings++;
                    }

                    checkBoxes.add(new ThreeStateCheckBoxPreference(
                            pushTypes.get(i).getName(), pushTypes.get(i).getSummary(),
                            pushTypes.get(i).getId(), setting));
                }
            }

            // Sind alle deaktiviert, dann auch generellen deaktivieren und zurückwechseln.
            if (countDisabledSettings == pushTypes.size()) {
                settingGeneralPush.setDisplay(false);
                for (int i = 1; i < checkBoxes.size(); i++) {
                    checkBoxes.get(i).setEnabled(false);
                }
            } else {
                settingGeneralPush.setDisplay(true);
            }


            // Replaces the list contents wholesale, so calling initPrefs again never duplicates
            // rows.
            preferenceAdapter.clear();
            preferenceAdapter.addAll(checkBoxes);
            preferenceAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onPushLocationsSavedEvent(OnPushLocationsSavedEvent onPushLocationsSavedEvent){
        // Failed events are ignored; the data itself is read from MyChaynsPushManager, not from
        // the event.
        if(onPushLocationsSavedEvent.isSuccess()) {
            myChaynsPushDatas = MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas();
            if (myChaynsPushDatas != null && myChaynsPushDatas.getDatas().size() > 0) {
                // The rows are built inside runOnUiThread because Otto delivers events on the
                // posting thread, which need not be the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llPushSites.removeAllViews();


                        List<MyChaynsPushCheckBox> checkBoxes = new ArrayList<>();
                        LayoutInflater layoutInflater = getLayoutInflater();
                        for (int i = 0; i < myChaynsPushDatas.getDatas().size(); i++) {
                            final MyChaynsPushData data = myChaynsPushDatas.getDatas().get(i);
                            if (data != null) {
                                // Each non-null entry gets one inflated row followed by a spacer
                                // view; null entries get neither.
                                final View itemView = layoutInflater.inflate(R.layout.item_checkboxpreference_sitessetting, null);
                                final TextView tvTitle = (TextView) itemView.findViewById(R.id.tvtitle);
                                ImageView ivSiteIcon = (ImageView) itemView.findViewById(R.id.site_icon);
                                final CheckBox cbCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_checked);

                                // Below API 21 the tint goes through CompoundButtonCompat; newer
                                // versions tint the checkbox directly.
                                if (Build.VERSION.SDK_INT < 21) {
                                    CompoundButtonCompat.setButtonTintList(cbCheckBox, ColorStateList.valueOf(checkBoxTint));
                                } else {
                                    cbCheckBox.setButtonTintList(ColorStateList.valueOf(checkBoxTint));
                                }

                                tvTitle.setText(data.getName());

                                // The initial checkbox state and title color follow the entry's
                                // enabled flag: dark and checked when enabled, grey and unchecked
                                // when not.
                                if(!data.getEnabled()){
                                    tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_grey));
                                    cbCheckBox.setChecked(false);
                                } else {
                                    tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark));
                                    cbCheckBox.setChecked(true);
                                }
                                // Icons bypass both Glide's disk and memory caches, so each
                                // rebuild loads them again.
                                Glide.with(NewPushPreferenceActivity.this)
                                        .load(data.getIconUrl())
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(ivSiteIcon);

                                // The row's view id is set to the data index; the click handler
                                // reads it back to find the matching adapter entry.
                                itemView.setId(i);
                                itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A click flips the adapter entry, updates the checkbox
                                        // and title color, and passes the location id and new
                                        // state to MyChaynsPushManager. It then refreshes the
                                        // local data from the manager, which sends the changes in
                                        // onStop.
                                        MyChaynsPushCheckBox tempCheckBox = (MyChaynsPushCheckBox) myChaynsPushAdapter.getItem(itemView.getId());
                                        tempCheckBox.setEnabled(!tempCheckBox.isEnabled());

                                        if(tempCheckBox.isEnabled()){
                                            cbCheckBox.setChecked(true);
                                            tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark));
                                        } else {
                                            cbCheckBox.setChecked(false);
                                            tvTitle.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_grey));
                                        }

                                        MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(tempCheckBox.getMyChaynsPushContents().getLocationId(), cbCheckBox.isChecked());
                                        myChaynsPushDatas.setDatas(MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas().getDatas());
                                        myChaynsPushAdapter.notifyDataSetChanged();
                                     }
                                });

                                llPushSites.addView(itemView);
                                View transparentLine = new View(getApplicationContext());
                                transparentLine.setBackgroundColor(SlitteApp.getAppContext().getResources().getColor(R.color.preferences_site_spacer));
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)SlitteApp.getAppContext().getResources().getDimension(R.dimen.preferences_site_spacer));
                                transparentLine.setLayoutParams(layoutParams);
                                llPushSites.addView(transparentLine);
                                checkBoxes.add(new MyChaynsPushCheckBox(data));
                            }
                        }
                        // Skipped when the adapter was never created; the row views above are
                        // still added in that case.
                        if(myChaynsPushAdapter != null) {
                            myChaynsPushAdapter.clear();
                            myChaynsPushAdapter.addAll(checkBoxes);
                            myChaynsPushAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }
    }

}
