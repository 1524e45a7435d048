package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.ClientVersionChecker;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;
import com.Renrivo.android.slitte.components.CustomBottomNavigationMenuItem;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnGoogleApiClientConnectionFailed;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent;
import com.Renrivo.android.slitte.events.OnSubTappChanged;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.task.SelectTappTask;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.VideoTextureView;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renrivo.utilities.helper.extensions.CollectionExtensionsKt;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The main screen. The site's tapps (TabManager) are in the drawer menu (NLevelAdapter) and, in the chayns app, in
 * the bottom navigation; a selected tapp (OnSelectTapEvent, resolved by SelectTappTask) is shown as its
 * NewURLFragment by the navigation manager. Above it the action bar (ActionBarManager). In the chayns app also the
 * sliding QR scanner with the site search (QRScannerSlidingDialog) and the chayns site view, a web view over the
 * tapps that shows another site. The screen acts on the intents the launcher hands on (deep links, shortcuts,
 * notifications, QR code, beacon notification) and starts the web page's file chooser (request codes 8248/8249,
 * the uploads of BaseFragmentActivity).
 */
public class SlitteActivity extends BaseFragmentActivity implements OnTappScrollInterface, BaseFragmentActivity.IActivityResult {

    static final String TAG = SlitteActivity.class.getSimpleName();
    private static final int MAX_HISTORY = 20;

    /**
     * The internal screens a web page can open (chayns call startInternalActivity, by index).
     */
    public enum ACTIVITIES {
        SETTINGS,
        NOTIFICATION_SETTINGS
    }

    private static SlitteActivity s_instance;
    public static int firstTappId;

    public static SlitteActivity getInstance() {
        return s_instance;
    }

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // region fields used by SelectTappTask, SlitteActivityCallback, the web clients and the QR scanner

    public BaseNavigationManager m_navigationManager;
    public DrawerLayout m_DrawerLayout;
    public NLevelAdapter nListViewAdapter;
    public Handler m_handler;
    public boolean m_activityPaused;
    public OnSelectTapEvent m_outStandingTappSelectEvent;
    public SlidingUpPanelLayout slidingQRScannerLayout;
    public boolean isAnimating;

    public View rlChaynsContent;
    public View vChaynsSite;
    public boolean chaynsSiteViewCreated;
    ChaynsLocationWebView webviewChaynsSite;
    View vErrorPage;
    ImageView centerIcon;
    ProgressBar pbChaynsWebview;
    Bitmap centerIconDrawable;
    String externalUrl;
    String siteId;
    String chaynsSiteMainColor;
    String _colorMode;
    ColorManager.MODE chaynsSiteColorMode;
    boolean login;
    boolean noPushNotification;
    GeolocationPermissions.Callback geoLocationCallback;
    String geoLocationString;

    // endregion

    private final OkHttpClient m_okHttpClient = new OkHttpClient();
    private final Deque<OnSelectTapEvent> m_history = new ArrayDeque<>();
    private volatile OnSelectTapEvent m_historyEvent;
    private final List<CustomBottomNavigationMenuItem> m_bottomNavigationItems = new ArrayList<>();
    private ActionBarManager m_actionBarManager;
    private QRScannerSlidingDialog m_qrScanner;
    private ListView m_lvDrawer;
    private View m_fragmentContainer;
    private ImageView m_ivWebviewScreenshot;
    private ImageView m_ivAppIcon;
    private LinearLayout m_bottomNavigation;
    private View m_moreTabsView;
    private View m_noSitesView;
    private ImageView m_qrHead;
    private ValueCallback<Uri[]> m_filePathCallback;
    private Globals.eUserModes m_userMode = Globals.eUserModes.User;
    private OrientationEventListener m_orientationListener;
    private SensorEventListener m_gravityListener;
    private boolean m_showSlidingQRScanner;
    private boolean m_showSlidingQRScannerGyro;
    private boolean m_keyboardShown;
    private boolean m_nfcEnabled;
    private boolean m_doubleBackToExitPressedOnce;
    private long m_qrScannerBounceInterval;
    private final Runnable m_urlTimeoutCheck = this::onUrlTimeout;
    private boolean m_urlTimeoutForceReload;
    private final Runnable m_qrScannerBounce = this::bounceQrScanner;

    // region lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        m_handler = new Handler(Looper.getMainLooper());
        setActivityResultInterface(this);
        setContentView(R.layout.activity_slitte);

        m_DrawerLayout = (DrawerLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        slidingQRScannerLayout = (SlidingUpPanelLayout) m_DrawerLayout.getChildAt(0);
        rlChaynsContent = slidingQRScannerLayout.getChildAt(0);
        m_fragmentContainer = findViewById(R.id.llFragmentContainer);
        m_lvDrawer = (ListView) findViewById(R.id.tabs_listview);
        m_waitCursor = (ProgressBar) findViewById(R.id.pbSlitteActivity);
        m_waitCursor.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);
        m_ivAppIcon = (ImageView) findViewById(R.id.tbAppIcon);
        m_ivWebviewScreenshot = new ImageView(this);
        m_ivWebviewScreenshot.setVisibility(View.GONE);
        ((ViewGroup) rlChaynsContent).addView(m_ivWebviewScreenshot, 1, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbMain);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar_layout);
        ((TextView) actionBar.getCustomView().findViewById(R.id.tvToolbarTitle)).setText(R.string.location_name);

        m_navigationManager = BaseNavigationManager.getINSTANCE();
        boolean withTitleImage = !SlitteApp.isChaynsApp() && m_navigationManager.getLayoutMode() == BaseNavigationManager.LAYOUT_MODE.TITLE_IMAGE;
        TabManager.getINSTANCE().setWithTitleImage(withTitleImage);
        m_actionBarManager = new ActionBarManager(this, withTitleImage, true);
        m_actionBarManager.setLogo(actionBar);
        m_navigationManager.init(this, R.id.llFragmentContainer, this::onPageChanged);

        if (SlitteApp.isChaynsApp()) {
            m_DrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            m_qrScanner = new QRScannerSlidingDialog(this, slidingQRScannerLayout.getChildAt(1), slidingQRScannerLayout);
            slidingQRScannerLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    m_qrScanner.setMainAlpha(slideOffset);
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    onQrScannerStateChanged(newState);
                }
            });
        } else {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, m_DrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    m_actionBarManager.openMenu();
                    TabManager.getINSTANCE().setMenuOpened(true);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    m_actionBarManager.closeMenu();
                    TabManager.getINSTANCE().setMenuOpened(false);
                }
            };
            m_DrawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            slidingQRScannerLayout.getChildAt(1).setVisibility(View.GONE);
            slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

        loadTabs(true);
        if (SlitteApp.isChaynsApp()) {
            m_fragmentContainer.post(this::recalculateViews);
        }

        GoogleApiClient googleApiClient = SlitteApp.getGoogleApiClient();
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
        EventBus.getInstance().register(this);
        watchKeyboard();

        if (!handleIntent(getIntent())) {
            int lastTappId = Preferences.getPreference(this, "PREF_LAST_SELECTED_TAPP", 0);
            onSelectTabEvent(lastTappId != 0 ? new OnSelectTapEvent(lastTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false)
                    : new OnSelectTapEvent(getGeneralGroupTappId(), null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false));
        }
        if (SlitteApp.getAppModeSettings().isEnabled() && SlitteApp.getAppModeSettings().getTappId() > 0) {
            startActivity(new Intent(this, KioskTappActivity.class));
        }
        if (SlitteApp.isChaynsApp() && Preferences.getPreference(this, "PREF_ENABLE_BUBBLE_SCANN", false)) {
            initializeQrHeadView();
        }
        String streamUrl = SettingsManager.getINSTANCE().getStreamURL();
        if (streamUrl != null && !streamUrl.isEmpty() && Preferences.getPreference(this, "PREF_AUDIO_PLAY_ON_START", false)) {
            startService(new Intent(this, AudioStreamService.class).setAction(AudioStreamService.ACTION_PLAY).putExtra(AudioStreamService.INTENT_EXTRA_STREAM_URL, streamUrl));
        }
        TaskExecutor.executeAsynchronous(() -> new ClientVersionChecker(this::onVersionChecked).checkVersion(this));
    }

    /**
     * The version check's answer: a version the server no longer serves ends the app after its message, a newer
     * version is told.
     */
    private void onVersionChecked(ClientVersionChecker.eVersionCheckStati result, String message) {
        boolean stop = result == ClientVersionChecker.eVersionCheckStati.STOP;
        if (stop || result == ClientVersionChecker.eVersionCheckStati.WARNING) {
            runOnUiThread(() -> DialogManager.showOkDialog(this, message, stop ? (dialog, which) -> finishAffinity() : null, !stop));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (tagId != null) { // a card the NFC foreground dispatch hands the screen; its tag id is the card's RFID
            EventBus.getInstance().post(new OnProCardEvent(null, CollectionExtensionsKt.toHexString(tagId, "")));
            EventBus.getInstance().post(new OnNFCCardRecognitionEvent(true));
            return;
        }
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        s_instance = this;
        SlitteApp.setCurrentActivity(this);
        m_activityPaused = false;
        setNfcDispatch(m_nfcEnabled);
        m_navigationManager.onResume();
        m_actionBarManager.onResume();
        if (m_qrScanner != null) {
            m_qrScanner.onResume();
        }
        if (Preferences.getPreference(this, "PREF_ENABLE_AUTO_SCANN", false)) {
            registerGravitySensor();
        }
        if (m_outStandingTappSelectEvent != null) {
            OnSelectTapEvent event = m_outStandingTappSelectEvent;
            m_outStandingTappSelectEvent = null;
            onSelectTabEvent(event);
        }
    }

    @Override
    protected void onPause() {
        m_activityPaused = true;
        setNfcDispatch(false);
        SlitteApp.setCurrentActivity(null);
        m_navigationManager.onBackground();
        m_actionBarManager.onPause();
        if (m_qrScanner != null) {
            m_qrScanner.onPause();
        }
        unregisterGravitySensor();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        m_navigationManager.onRestart();
    }

    @Override
    protected void onStop() {
        m_navigationManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m_navigationManager.onDestroy();
        m_actionBarManager.onDestroy();
        if (m_qrScanner != null) {
            m_qrScanner.onDestroy();
        }
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            Log.v(TAG, "not registered");
        }
        if (m_orientationListener != null) {
            m_orientationListener.disable();
        }
        m_handler.removeCallbacksAndMessages(null);
        stopQrHeadService();
        closeChaynsSiteView();
        if (s_instance == this) {
            s_instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 8248 || requestCode == 8249) && m_filePathCallback != null) {
            Uri[] files = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            ClipData picked = resultCode == RESULT_OK && data != null ? data.getClipData() : null;
            if (picked != null) { // the files of an input with multiple
                files = new Uri[picked.getItemCount()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = picked.getItemAt(i).getUri();
                }
            }
            m_filePathCallback.onReceiveValue(files);
            m_filePathCallback = null;
        } else if (requestCode == QRScannerActivity.REQUEST_IMAGE_CAPTURE) {
            m_navigationManager.onActivityResult(data);
        } else if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && getCurrentWebView() != null) {
            getCurrentWebView().closeInternalFired(data != null ? data.getStringExtra(BUNDLE_RESULT_OBJECT) : null);
        } else if (requestCode == TobitLoginActivity.GOOGLE_RESULTCODE) {
            AuthLoginResponse response;
            try {
                response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class).getIdToken());
                response.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue());
            } catch (ApiException e) {
                response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null);
                response.setError(e.getMessage());
                response.setLoginState((e.getStatusCode() == 12501 ? AuthProvidersLoginCall.LoginStates.Canceled : AuthProvidersLoginCall.LoginStates.Error).getValue());
            }
            LoginManager.getInstance().login(response);
        }
    }

    // region provider logins started from a tapp's page (LoginManager.authProviderLogin), answered as TobitLoginActivity does

    @Subscribe
    public void onInstaLoginDone(OnInstaLoggedInEvent event) {
        providerLoginDone(AuthProvidersLoginCall.AuthProvider.Instagram, event.getAccessCode(), event.getCanceled(), "https://login.vendor.example/redirect/v3/index.html");
    }

    @Subscribe
    public void onPaypalLoginDone(OnPaypalLoggedInEvent event) {
        providerLoginDone(AuthProvidersLoginCall.AuthProvider.Paypal, event.getAccessCode(), event.getCanceled(), "https://login.vendor.example/redirect/v3/index.html");
    }

    @Subscribe
    public void onAppleLoginDone(OnAppleLoggedInEvent event) {
        providerLoginDone(AuthProvidersLoginCall.AuthProvider.Apple, event.getAccessCode(), event.getCanceled(), "https://auth.vendor.example/v2/redirect/apple");
    }

    private void providerLoginDone(AuthProvidersLoginCall.AuthProvider provider, String accessCode, boolean canceled, String redirectUri) {
        AuthLoginResponse response = new AuthLoginResponse(provider, null);
        response.setAuthorizationCode(accessCode);
        response.setRedirectURI(redirectUri);
        response.setLoginState((canceled ? AuthProvidersLoginCall.LoginStates.Canceled : AuthProvidersLoginCall.LoginStates.Successful).getValue());
        LoginManager.getInstance().login(response);
    }

    // endregion

    @Override
    public void onBackPressed() {
        if (m_DrawerLayout.isDrawerOpen(Gravity.START)) {
            m_DrawerLayout.closeDrawers();
        } else if (m_qrScanner != null && slidingQRScannerLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            closeSlidingQRScanner();
        } else if (m_moreTabsView != null && m_moreTabsView.getVisibility() == View.VISIBLE) {
            hideShowMoreTabsView();
        } else if (WebDialog.getInstance().isWebDialogIsShown()) {
            EventBus.getInstance().post(new OnBackPressedEvent());
        } else if (isChaynsSiteViewVisible()) {
            if (!webviewChaynsSite.tryGoBack()) {
                closeChaynsSiteView();
            }
        } else if (!m_navigationManager.onBackPressed() && !selectPreviousTapp()) {
            if (m_doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            m_doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show();
            m_handler.postDelayed(() -> m_doubleBackToExitPressedOnce = false, 2000);
        }
    }

    // endregion

    // region intents

    /**
     * Acts on the intent the launcher handed on.
     *
     * @return whether it selected a tapp or opened a site
     */
    private boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (intent.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false)) {
            intent.removeExtra("INTENT_ACTION_RELOAD_TAPP");
            loadTabs(false);
            forceReloadTapp();
        }
        if (SlitteSplashScreenActivity.SPLASH_INTENT_QR_CODE.equals(action)) {
            Intent card = new Intent(this, PayByAppCardActivity.class);
            card.putExtras(intent);
            startActivity(card);
            return false;
        }
        if (SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION.equals(action)) {
            Bundle chaynsSite = intent.getBundleExtra("chaynsSite");
            if (SlitteApp.isChaynsApp() && chaynsSite != null && chaynsSite.getString(INTENT_EXTRA_URL_EXTERN) != null) {
                createChaynsSiteView(chaynsSite);
                return true;
            }
            if (intent.getStringExtra("tappId") != null) {
                onSelectTabEvent(new OnSelectTapEvent(intent.getStringExtra("tappId"), null));
                return true;
            }
            if (intent.getStringExtra("tappname") != null) {
                onSelectTabEvent(new OnSelectTapEvent(intent.getStringExtra("tappname"), null, OnSelectTapEvent.TapEventType.NAME));
                return true;
            }
            return false;
        }
        if (BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI.equals(action)) {
            String param = intent.getStringExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM);
            if (param != null) {
                onSelectTabEvent(new OnSelectTapEvent(param, null));
                return true;
            }
            return false;
        }
        Uri data = intent.getData();
        if (data != null && data.getScheme() != null && data.getScheme().startsWith("chayns-")) {
            return handleDeepLink(data);
        }
        int shortcutTappId = intent.getIntExtra("PREF_LAST_SELECTED_TAPP", 0);
        if (shortcutTappId != 0) {
            onSelectTabEvent(new OnSelectTapEvent(shortcutTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false));
            return true;
        }
        return false;
    }

    /**
     * chayns-&lt;site&gt;://selectTapp?tappId|TappID=..&amp;tappAction=..&amp;targetUri=.. selects a tapp (its
     * parameters from tappAction or the target's query), chayns-&lt;site&gt;://selectLocation?siteId=..&amp;targetUri=..
     * opens another site in the chayns site view.
     */
    private boolean handleDeepLink(Uri data) {
        String targetUri = data.getQueryParameter("targetUri");
        if ("selectLocation".equalsIgnoreCase(data.getHost()) && data.getQueryParameter("siteId") != null && SlitteApp.isChaynsApp()) {
            Bundle bundle = new Bundle();
            bundle.putString(INTENT_SITEID, data.getQueryParameter("siteId"));
            bundle.putString(INTENT_EXTRA_URL_EXTERN, "https://chayns.net/" + data.getQueryParameter("siteId") + (targetUri != null ? Uri.decode(targetUri) : ""));
            bundle.putBoolean(INTENT_LOGIN, true);
            bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", targetUri != null);
            createChaynsSiteView(bundle);
            return true;
        }
        String tappId = data.getQueryParameter("tappId") != null ? data.getQueryParameter("tappId") : data.getQueryParameter("TappID");
        String params = null;
        if (data.getQueryParameter("tappAction") != null) {
            params = "tappAction=" + data.getQueryParameter("tappAction");
        } else if (targetUri != null) {
            params = Uri.parse(Uri.decode(targetUri)).getEncodedQuery();
        }
        if (tappId != null && tappId.matches("-?\\d{1,9}")) {
            onSelectTabEvent(new OnSelectTapEvent(Integer.parseInt(tappId), params, OnSelectTapEvent.TapEventType.TAPPID, false));
        } else {
            onSelectTabEvent(new OnSelectTapEvent(getGeneralGroupTappId(), params, OnSelectTapEvent.TapEventType.FIRSTTAPP, false));
        }
        return true;
    }

    // endregion

    // region tapps and navigation

    private int getGeneralGroupTappId() {
        return getResources().getInteger(R.integer.general_group_tappid);
    }

    /**
     * Builds the drawer menu (and the chayns app's bottom navigation) from the tapps of TabManager and drops the
     * fragments of tapps that are gone.
     */
    public void loadTabs(boolean isFirst) {
        TabManager tabManager = TabManager.getINSTANCE();
        nListViewAdapter = tabManager.tabsToListView(this, tabManager.getTabGroups(), m_lvDrawer, new ArrayList<>(), getLayoutInflater(), isFirst);
        m_navigationManager.update(tabManager.getTabGroups());
        Tab firstTapp = tabManager.findFirstTappInGroup(getGeneralGroupTappId());
        firstTappId = firstTapp != null ? firstTapp.getTappID() : 0;
        buildBottomNavigation();
        if (m_outStandingTappSelectEvent != null && !m_activityPaused) {
            OnSelectTapEvent event = m_outStandingTappSelectEvent;
            m_outStandingTappSelectEvent = null;
            onSelectTabEvent(event);
        }
    }

    @Subscribe
    public void onSelectTabEvent(OnSelectTapEvent event) {
        runOnUiThread(() -> {
            if (nListViewAdapter == null) {
                m_outStandingTappSelectEvent = event;
                return;
            }
            new SelectTappTask(this, event).execute();
        });
    }

    @Subscribe
    public void onTabsChanged(OnTabsChangedEvent event) {
        runOnUiThread(() -> {
            loadTabs(false);
            if (event.isSelectFirstTapp()) {
                selectFirstTapp();
            }
        });
    }

    /**
     * A page made, changed or removed a sub-tapp (SubTappManager): the menu shows the sub-tapps anew.
     */
    @Subscribe
    public void onSubTappChanged(OnSubTappChanged event) {
        runOnUiThread(() -> loadTabs(false));
    }

    /**
     * A page showed (with its data) or hid the caption button of its tapp: the navigation manager keeps it, the
     * toolbar shows the current tapp's.
     */
    @Subscribe
    public void onSaveWebButtonMethod(OnSaveWebButtonMethodEvent event) {
        runOnUiThread(() -> {
            if (event.getHolder() != null || !event.isShow()) {
                m_navigationManager.onSaveWebButton(event.getTab(), event.getHolder());
            }
            invalidateOptionsMenu();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarWebButtonManager.WebButtonDataHolder button = ActionBarWebButtonManager.getInstance().getItem(getLastSelectedTappId());
        if (button != null) {
            menu.add(button.strButtonText).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener(item -> {
                if (button.callback != null) {
                    button.callback.callback(null);
                } else if (button.webView != null) {
                    button.webView.loadUrl("javascript:" + button.strMethodeName);
                }
                return true;
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void selectFirstTapp() {
        onSelectTabEvent(new OnSelectTapEvent(getGeneralGroupTappId(), null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false));
    }

    /**
     * Keeps the selection for the back key (called by SelectTappTask on its worker thread).
     */
    public void addToHistory(OnSelectTapEvent event) {
        synchronized (m_history) {
            if (event == m_historyEvent) {
                return;
            }
            m_history.push(event);
            while (m_history.size() > MAX_HISTORY) {
                m_history.removeLast();
            }
        }
    }

    private boolean selectPreviousTapp() {
        OnSelectTapEvent previous;
        synchronized (m_history) {
            if (m_history.size() < 2) {
                return false;
            }
            m_history.pop();
            previous = m_history.peek();
        }
        m_historyEvent = previous;
        onSelectTabEvent(previous);
        return true;
    }

    private void onPageChanged(Fragment newFragment, Fragment oldFragment, int tappIdNew, int tappIdOld) {
        SlitteApp.setCurrentTappId(tappIdNew);
        Tab tab = TabManager.getINSTANCE().getTapp(tappIdNew);
        checkBottomNavTab(tab);
        showActionBar();
        invalidateOptionsMenu(); // the new tapp's caption button
        if (!SlitteApp.isChaynsApp() && tappIdNew != tappIdOld) {
            EventBus.getInstance().post(new OnBackgroundImageUpdate(false));
        }
    }

    public int getLastSelectedTappId() {
        return m_navigationManager.getLastSelectedTappId();
    }

    @Nullable
    private ChaynsWebView getCurrentWebView() {
        Fragment fragment = m_navigationManager != null ? m_navigationManager.getCurrentFragment() : null;
        return fragment instanceof NewURLFragment ? ((NewURLFragment) fragment).getWebView() : null;
    }

    public void forceReloadTapp() {
        if (getCurrentWebView() != null) {
            getCurrentWebView().checkReload();
        }
    }

    public void startInternalActivity(ACTIVITIES activity) {
        switch (activity) {
            case SETTINGS:
                startActivity(new Intent(this, SlittePreferenceActivity.class));
                break;
            case NOTIFICATION_SETTINGS:
                startActivity(new Intent(this, NewPushPreferenceActivity.class));
                break;
        }
    }

    public void setFBPermissions(ArrayList<String> permissions) {
        if (getCurrentWebView() != null) {
            getCurrentWebView().getChaynsCalls().setFBPermissions(permissions);
        }
    }

    public Globals.eUserModes getUserMode() {
        return m_userMode;
    }

    public void toggleMode(Globals.eUserModes mode) {
        m_userMode = mode;
        if (nListViewAdapter != null) {
            runOnUiThread(() -> nListViewAdapter.notifyDataSetChanged());
        }
    }

    public void checkReloadAdminModeTapp() {
        runOnUiThread(() -> {
            if (getCurrentWebView() != null) {
                getCurrentWebView().checkAdminReload();
            }
        });
    }

    /**
     * After a page was loaded: if the page has not said it is ready (chayns DocumentReady) within the minutes
     * given, or when forced, the tapp is reloaded.
     */
    public void checkUrlTimeout(int minutes, boolean forceReload) {
        m_urlTimeoutForceReload = forceReload;
        m_handler.removeCallbacks(m_urlTimeoutCheck);
        m_handler.postDelayed(m_urlTimeoutCheck, minutes * 60000L);
    }

    private void onUrlTimeout() {
        ChaynsWebView webView = getCurrentWebView();
        if (webView != null && !m_activityPaused && (m_urlTimeoutForceReload || !webView.isSendDocumentReady())) {
            Log.v(TAG, "url timeout: reload", new LogData().add("url", webView.getUrl()));
            webView.reload();
        }
    }

    // endregion

    // region bottom navigation (chayns app)

    private void buildBottomNavigation() {
        if (!SlitteApp.isChaynsApp()) {
            return;
        }
        if (m_bottomNavigation == null) {
            int height = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_height);
            m_bottomNavigation = new LinearLayout(this);
            m_bottomNavigation.setId(View.generateViewId());
            m_bottomNavigation.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = dp(52);
            ((ViewGroup) rlChaynsContent).addView(m_bottomNavigation, params);
            ((ViewGroup.MarginLayoutParams) m_fragmentContainer.getLayoutParams()).bottomMargin = height + params.bottomMargin;
        }
        m_bottomNavigation.removeAllViews();
        m_bottomNavigationItems.clear();
        ArrayList<Tab> tapps = SlitteApp.getMyChaynsBottomNavcgationTapps(getGeneralGroupTappId());
        for (int i = 0; i < tapps.size(); i++) {
            CustomBottomNavigationMenuItem item = new CustomBottomNavigationMenuItem(this, tapps.get(i), i == 0, index -> {
                if (index != 4 && m_moreTabsView != null) {
                    m_moreTabsView.setVisibility(View.GONE);
                }
            }, i);
            m_bottomNavigation.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            m_bottomNavigationItems.add(item);
        }
    }

    public void setBottomTabBadges() {
        runOnUiThread(() -> {
            for (CustomBottomNavigationMenuItem item : m_bottomNavigationItems) {
                if (item.getTab() != null) {
                    Tab tab = TabManager.getINSTANCE().getTapp(item.getTab().getTappID());
                    item.setBadge(tab != null ? tab : item.getTab());
                }
            }
        });
    }

    public void checkBottomNavTab(Tab tab) {
        for (CustomBottomNavigationMenuItem item : m_bottomNavigationItems) {
            if (item.getTab() != null) { // the "more" entry without a tapp has no icon to colour
                item.setSelected(tab != null && item.getTab().getTappID() == tab.getTappID());
            }
        }
    }

    public void changeBottomMenuItemIcon(int tappID, String iconUrl) {
        runOnUiThread(() -> {
            for (CustomBottomNavigationMenuItem item : m_bottomNavigationItems) {
                if (item.getTab() == null || item.getTab().getTappID() != tappID) {
                    continue;
                }
                if (URLUtil.isNetworkUrl(iconUrl)) {
                    Glide.with(this).asBitmap().load(iconUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            item.setIcon(new BitmapDrawable(getResources(), bitmap));
                        }
                    });
                } else if (iconUrl != null) {
                    item.setIconText(iconUrl);
                }
            }
        });
    }

    /**
     * Shows or hides the chayns app's "more" list: header, find & scan, nearby sites, create a site, settings.
     */
    public void hideShowMoreTabsView() {
        if (m_bottomNavigation == null) {
            return;
        }
        if (m_moreTabsView != null) {
            m_moreTabsView.setVisibility(m_moreTabsView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (Tab tab : SlitteApp.getMyChaynsMoreViewTapps()) {
            if (tab == null || tab.getText() == null) {
                continue;
            }
            TextView row = new TextView(this);
            row.setText(tab.getText());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(16));
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(getResources(), iconAsBitmap(tab.getIcon(), false, true, false)), null, null, null);
            row.setOnClickListener(v -> {
                m_moreTabsView.setVisibility(View.GONE);
                if (tab.getTappID() == -601) {
                    openSlidingQRScanner();
                } else if (tab.getTappID() == -600) {
                    startInternalActivity(ACTIVITIES.SETTINGS);
                } else {
                    onSelectTabEvent(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.menu_item_height_normal)));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, m_bottomNavigation.getId());
        m_moreTabsView = scrollView;
        ((ViewGroup) rlChaynsContent).addView(scrollView, params);
    }

    /**
     * A Font Awesome icon as a bitmap of the bottom navigation's icon size: solid (the default) or regular.
     */
    public Bitmap iconAsBitmap(String icon, boolean showShadow, boolean solid, boolean regular) {
        return SlitteApp.faIconAsBitmap(icon, showShadow, regular ? Iconify.FAIconStyle.REGULAR : Iconify.FAIconStyle.SOLID);
    }

    // endregion

    // region action bar and web view

    @Override
    public void onTappScroll(int deltaY, int scrollY) {
        m_actionBarManager.onTappScroll(deltaY, scrollY);
    }

    @Override
    public void showActionBar() {
        runOnUiThread(() -> m_actionBarManager.showActionBar());
    }

    @Override
    public float getScrollY() {
        return m_actionBarManager.getScrollY();
    }

    public void toggleTitleImage(boolean show) {
        runOnUiThread(() -> m_actionBarManager.hideTitleImage(!show));
    }

    public void resizeAppIcon(boolean big) {
        if (m_ivAppIcon != null) {
            m_ivAppIcon.animate().scaleX(big ? 1f : 0.75f).scaleY(big ? 1f : 0.75f).setDuration(150).start();
        }
    }

    public void setAppIconSize(boolean big) {
        if (m_ivAppIcon != null) {
            m_ivAppIcon.setScaleX(big ? 1f : 0.75f);
            m_ivAppIcon.setScaleY(big ? 1f : 0.75f);
        }
    }

    public void scrollWebView(int y) {
        if (getCurrentWebView() != null) {
            getCurrentWebView().scrollTo(0, y);
        }
    }

    /**
     * After the action bar changed its size: the chayns app's tapps start below it, the other apps' pages get its
     * height as their top padding.
     */
    public void recalculateViews() {
        View actionBar = findViewById(R.id.rlActionBar);
        if (SlitteApp.isChaynsApp() && actionBar != null) {
            ((ViewGroup.MarginLayoutParams) m_fragmentContainer.getLayoutParams()).topMargin = actionBar.getHeight();
            m_fragmentContainer.requestLayout();
        } else if (getCurrentWebView() != null) {
            getCurrentWebView().injectHeader();
        }
    }

    public void hideChaynsLogo() {
        Fragment fragment = m_navigationManager.getCurrentFragment();
        View logo = fragment != null && fragment.getView() != null ? fragment.getView().findViewById(R.id.chayns_logo_infocenter) : null;
        if (logo != null) {
            logo.post(() -> logo.setVisibility(View.GONE));
        }
    }

    /**
     * Draws the current page anew; a screenshot of it covers the web view meanwhile.
     */
    public void forceRerenderWebview() {
        ChaynsWebView webView = getCurrentWebView();
        if (webView == null || webView.getWidth() == 0 || webView.getHeight() == 0) {
            return;
        }
        Bitmap screenshot = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(screenshot));
        m_ivWebviewScreenshot.setImageBitmap(screenshot);
        m_ivWebviewScreenshot.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        webView.post(() -> {
            webView.setVisibility(View.VISIBLE);
            m_handler.postDelayed(this::hideWebviewScreenshot, 300);
        });
    }

    public void hideWebviewScreenshot() {
        runOnUiThread(() -> {
            m_ivWebviewScreenshot.setVisibility(View.GONE);
            m_ivWebviewScreenshot.setImageDrawable(null);
        });
    }

    public void pullToRefresh(boolean enabled, ChaynsUIFactory.WebviewType webviewType) {
        if (webviewType == ChaynsUIFactory.WebviewType.MAIN_WEBVIEW) {
            m_navigationManager.pullToRefresh(enabled);
        }
    }

    public boolean isPTREnabled(ChaynsUIFactory.WebviewType webviewType) {
        return webviewType == ChaynsUIFactory.WebviewType.MAIN_WEBVIEW && m_navigationManager.isPTREnabled();
    }

    /**
     * Starts the file chooser for a file input of a page: images with 8249, other files with 8248; the file goes to
     * the page and to the upload of BaseFragmentActivity.
     */
    public void handleWebViewOnShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (m_filePathCallback != null) {
            m_filePathCallback.onReceiveValue(null);
        }
        m_filePathCallback = filePathCallback;
        boolean images = fileChooserParams != null && fileChooserParams.getAcceptTypes().length > 0;
        for (String type : fileChooserParams != null ? fileChooserParams.getAcceptTypes() : new String[0]) {
            images &= type != null && type.startsWith("image/");
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(images ? "image/*" : "*/*");
        if (fileChooserParams != null && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(Intent.createChooser(intent, null), images ? 8249 : 8248);
        } catch (Exception e) {
            Log.w(TAG, e, "No file chooser");
            m_filePathCallback.onReceiveValue(null);
            m_filePathCallback = null;
        }
    }

    @Override
    public UploadImageCall.Options getImageOptions() {
        return getCurrentWebView() != null ? getCurrentWebView().getChaynsCalls().getImageOptions() : null;
    }

    @Override
    public View getSnackbarContainer() {
        return m_fragmentContainer;
    }

    @Override
    public String getFileUploadServer() {
        return getCurrentWebView() != null ? getCurrentWebView().getChaynsCalls().getFileUploadServerUrl() : null;
    }

    /**
     * NFC on (a tapp's ##usenfc##, the NFC calls) or off (the web view reset): while the screen is in front, the
     * foreground dispatch hands it the cards (onNewIntent).
     */
    @Subscribe
    public void onNFCEvent(OnNFCEvent event) {
        m_nfcEnabled = event.isEnabled();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            setNfcDispatch(m_nfcEnabled);
        }
    }

    private void setNfcDispatch(boolean enabled) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) {
            return;
        }
        if (enabled) {
            nfc.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, new Intent(this, SlitteActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE), null, null);
        } else {
            nfc.disableForegroundDispatch(this);
        }
    }

    /**
     * Lets the pages know when the soft keyboard shows or hides (OnShowKeyboardEvent with its height, 0 hidden).
     */
    private void watchKeyboard() {
        final View root = findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int keyboardHeight = root.getRootView().getHeight() - visible.bottom;
            boolean shown = keyboardHeight > dp(150);
            if (shown != m_keyboardShown) {
                m_keyboardShown = shown;
                EventBus.getInstance().post(new OnShowKeyboardEvent(shown ? keyboardHeight : 0));
            }
        });
    }

    @Subscribe
    public void onGoogleApiClientConnectionFailed(OnGoogleApiClientConnectionFailed event) {
        runOnUiThread(() -> {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            if (availability.isUserResolvableError(event.getErrorCode())) {
                Dialog dialog = availability.getErrorDialog(this, event.getErrorCode(), REQUEST_CODE_RECOVER_PLAY_SERVICES);
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Reports the device's orientation (0, 90, 180, 270) to the page on each change, at most every delayInMs;
     * drawerLock keeps the drawer closed meanwhile.
     */
    public void orientationListener(int delayInMs, boolean drawerLock, Callback<OrientationListenerCall.OrientationInfo> callback) {
        runOnUiThread(() -> {
            if (m_orientationListener != null) {
                m_orientationListener.disable();
            }
            if (!SlitteApp.isChaynsApp()) {
                m_DrawerLayout.setDrawerLockMode(drawerLock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            m_orientationListener = new OrientationEventListener(this) {
                private int m_last = -1;
                private long m_lastTime;

                @Override
                public void onOrientationChanged(int degrees) {
                    if (degrees == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    int orientation = (degrees + 45) / 90 % 4 * 90;
                    long now = System.currentTimeMillis();
                    if (orientation != m_last && now - m_lastTime >= delayInMs) {
                        m_last = orientation;
                        m_lastTime = now;
                        callback.callback(new OrientationListenerCall.OrientationInfo(orientation));
                    }
                }
            };
            if (m_orientationListener.canDetectOrientation()) {
                m_orientationListener.enable();
            }
        });
    }

    // endregion

    // region chayns site view

    /**
     * Opens a site (INTENT_EXTRA_URL_EXTERN of INTENT_SITEID, its colour INTENT_MAIN_COLOR and INTENT_COLOR_MODE,
     * INTENT_LOGIN, INTENT_NOPUSHNOTIFICATION, TAPP_ADDITIONAL_PARAM, BUNDLE_FORCE_SELECT_LOCATION,
     * BUNDLE_SHOW_ANIMATION_IN, the centre icon "icon") in the chayns site view over the tapps. The URL is resolved
     * with a GET first (SlitteActivityCallback), which loads the page.
     */
    public void createChaynsSiteView(final Bundle bundle) {
        runOnUiThread(() -> {
            String url = bundle.getString(INTENT_EXTRA_URL_EXTERN);
            if (url == null) {
                return;
            }
            closeChaynsSiteView();
            externalUrl = url;
            siteId = bundle.getString(INTENT_SITEID);
            chaynsSiteMainColor = bundle.getString(INTENT_MAIN_COLOR);
            _colorMode = bundle.getString(INTENT_COLOR_MODE);
            chaynsSiteColorMode = null;
            login = bundle.getBoolean(INTENT_LOGIN);
            noPushNotification = bundle.getBoolean(INTENT_NOPUSHNOTIFICATION);
            byte[] icon = bundle.getByteArray("icon");
            centerIconDrawable = icon != null ? BitmapFactory.decodeByteArray(icon, 0, icon.length) : null;
            String additionalParam = bundle.getString(TAPP_ADDITIONAL_PARAM);
            if (additionalParam != null) {
                additionalParam = additionalParam.isEmpty() || url.contains(additionalParam) ? null : (url.contains("?") ? "&" : "?") + additionalParam;
            }

            buildChaynsSiteView();
            if (chaynsSiteMainColor != null && _colorMode != null) {
                setBackgroundColor(_colorMode);
            }
            showHideChaynsSiteView(true);
            chaynsSiteViewCreated = true;

            Map<String, String> headers = new HashMap<>();
            String webToken = LoginManager.getInstance().getWebToken();
            if (login && webToken != null) {
                headers.put("Authorization", "Bearer " + webToken);
            }
            Request.Builder request = new Request.Builder().url(url).header("User-Agent", SlitteApp.getUserAgent());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            m_okHttpClient.newCall(request.build()).enqueue(new SlitteActivityCallback(this, additionalParam,
                    siteId != null ? MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(siteId) : null, headers, bundle));
        });
    }

    private void buildChaynsSiteView() {
        RelativeLayout siteView = new RelativeLayout(this);
        webviewChaynsSite = new ChaynsLocationWebView(this);
        webviewChaynsSite.setWebViewClient(new MyWebViewClient(this));
        webviewChaynsSite.setWebChromeClient(new SlitteActivityWebChromeClient(this, webviewChaynsSite));
        siteView.addView(webviewChaynsSite, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(dp(96), dp(96));
        centered.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerIcon = new ImageView(this);
        siteView.addView(centerIcon, centered);
        pbChaynsWebview = new ProgressBar(this);
        siteView.addView(pbChaynsWebview, new RelativeLayout.LayoutParams(centered));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = ((ViewGroup.MarginLayoutParams) m_fragmentContainer.getLayoutParams()).topMargin;
        params.bottomMargin = ((ViewGroup.MarginLayoutParams) m_fragmentContainer.getLayoutParams()).bottomMargin;
        vChaynsSite = siteView;
        ((ViewGroup) rlChaynsContent).addView(siteView, 2, params);
    }

    public void showHideChaynsSiteView(boolean show) {
        runOnUiThread(() -> {
            if (vChaynsSite == null) {
                return;
            }
            AlphaAnimation fade = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200);
            vChaynsSite.startAnimation(fade);
            vChaynsSite.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    public boolean isChaynsSiteViewVisible() {
        return vChaynsSite != null && vChaynsSite.getVisibility() == View.VISIBLE;
    }

    public boolean isChaynsSiteView() {
        return chaynsSiteViewCreated;
    }

    public void setChaynsSiteViewCreated(boolean created) {
        chaynsSiteViewCreated = created;
    }

    public void closeChaynsSiteView() {
        runOnUiThread(() -> {
            if (vChaynsSite != null) {
                ((ViewGroup) rlChaynsContent).removeView(vChaynsSite);
                webviewChaynsSite.destroy();
            }
            vChaynsSite = null;
            webviewChaynsSite = null;
            vErrorPage = null;
            chaynsSiteViewCreated = false;
        });
    }

    /**
     * @param colorMode the site's colour mode (ColorManager.MODE index) for the background of the site view
     */
    public void setBackgroundColor(String colorMode) {
        int mode = 0;
        try {
            mode = Math.max(0, Math.min(Integer.parseInt(colorMode), ColorManager.MODE.values().length - 1));
        } catch (Exception e) {
            Log.v(TAG, "no colour mode: " + colorMode);
        }
        chaynsSiteColorMode = ColorManager.MODE.values()[mode];
        int color;
        try {
            color = Color.parseColor(getChaynsSiteViewColor());
        } catch (Exception e) {
            color = SlitteApp.getDefaultColorSchemeColor();
        }
        final int background = new ColorManager(color, chaynsSiteColorMode).getTappBackground();
        runOnUiThread(() -> {
            if (vChaynsSite != null) {
                vChaynsSite.setBackgroundColor(background);
            }
        });
    }

    public String getChaynsSiteViewColor() {
        if (chaynsSiteMainColor != null && chaynsSiteMainColor.matches("#[0-9a-fA-F]{6}")) {
            return chaynsSiteMainColor;
        }
        return String.format("#%06X", 0xFFFFFF & SlitteApp.getDefaultColorSchemeColor());
    }

    /**
     * Reads the site's design (colour and colour mode) from the site settings for the site view's background.
     */
    public void sendChaynsSiteDesignRequest(String siteId) {
        Request request = new Request.Builder()
                .url("https://sitesettings.example/v0.5/" + siteId + "/locationsettings/raw?fields=design,color,colormode")
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Accept", "application/json")
                .build();
        m_okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "No site design");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject design = new JSONObject(response.body().string()).optJSONObject("design");
                    if (design != null && design.has("color")) {
                        chaynsSiteMainColor = "#" + design.getString("color").replace("#", "");
                        setBackgroundColor(String.valueOf(design.optInt("colorMode", 0)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, e, "Bad site design");
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The web client of the chayns site view: hides the loading indicator when the page is there, keeps the
     * site's last position (updateHistoryCallback, set by ChaynsLocationWebView) and shows an error page when the
     * page failed, which a tap reloads.
     */
    public static class MyWebViewClient extends WebViewClient {

        final SlitteActivity activity;
        public IValueCallback<String> updateHistoryCallback;
        private boolean m_error;

        MyWebViewClient(SlitteActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            m_error = false;
            if (activity.centerIconDrawable == null && activity.pbChaynsWebview != null) {
                activity.pbChaynsWebview.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activity.isAnimating = false;
            if (activity.pbChaynsWebview != null) {
                activity.pbChaynsWebview.setVisibility(View.GONE);
            }
            if (activity.centerIcon != null) {
                activity.centerIcon.setVisibility(View.GONE);
            }
            if (!m_error && activity.vErrorPage != null) {
                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new ErrorPageAnimationListener(this));
                activity.vErrorPage.startAnimation(fadeOut);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (updateHistoryCallback != null) {
                updateHistoryCallback.callback(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame() || activity.webviewChaynsSite == null) {
                return;
            }
            m_error = true;
            if (activity.vErrorPage == null) {
                TextView errorPage = new TextView(activity);
                errorPage.setText(R.string.chayns_site_error);
                errorPage.setGravity(Gravity.CENTER);
                errorPage.setBackgroundColor(Color.WHITE);
                errorPage.setLayoutParams(new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));
                errorPage.setOnClickListener(v -> view.reload());
                activity.vErrorPage = errorPage;
                activity.webviewChaynsSite.addView(errorPage);
            }
            activity.vErrorPage.setVisibility(View.VISIBLE);
        }
    }

    // endregion

    // region sliding QR scanner (chayns app)

    private void onQrScannerStateChanged(SlidingUpPanelLayout.PanelState state) {
        if (state == SlidingUpPanelLayout.PanelState.DRAGGING) {
            return;
        }
        m_qrScanner.onParentStateChange(state);
        m_qrScanner.updateSearchEditTextFocus(state == SlidingUpPanelLayout.PanelState.SEARCH);
        m_qrScanner.resizeDragView(state == SlidingUpPanelLayout.PanelState.COLLAPSED);
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            m_qrScanner.startCamera(false, false);
        } else {
            m_qrScanner.stopCamera();
        }
    }

    public void registerSlidingQRScanner(Bundle settings) {
        if (m_qrScanner != null) {
            runOnUiThread(() -> m_qrScanner.setSettings(settings));
        }
    }

    public void openSlidingQRScanner() {
        if (m_qrScanner != null) {
            runOnUiThread(() -> slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED));
        }
    }

    public void showSlidingQRScanner() {
        openSlidingQRScanner();
    }

    public void closeSlidingQRScanner() {
        if (m_qrScanner != null) {
            runOnUiThread(new CollapseQRScannerRunnable(this));
        }
    }

    /**
     * A code the sliding scanner read: to the chayns site view if it is shown, else to the current tapp.
     */
    public void sendQRScannerResult(Intent result) {
        if (isChaynsSiteViewVisible() && result != null) {
            webviewChaynsSite.fireQRCodeResult(result.getStringExtra("INTENT_QR_CODE_RESULT"),
                    (RequestGeoLocationCall.GeoLocation) result.getSerializableExtra("INTENT_QR_GEO_LATITUDE"));
        } else {
            m_navigationManager.onActivityResult(result);
        }
    }

    public void clearQRScannerCallback() {
        m_navigationManager.clearQRScannerCallback();
    }

    public void setShowSlidingQRScanner(boolean show) {
        m_showSlidingQRScanner = show;
    }

    public void setShowSlidingQRScannerGyro(boolean show) {
        m_showSlidingQRScannerGyro = show;
    }

    /**
     * Pauses the cover video while the scanner's camera runs, and plays it again after.
     */
    public void startVideoBackground(boolean start) {
        View video = findViewById(R.id.vtvVideo);
        if (video instanceof VideoTextureView) {
            if (start) {
                ((VideoTextureView) video).resume();
            } else {
                ((VideoTextureView) video).pause();
            }
        }
    }

    /**
     * Auto scan (PREF_ENABLE_AUTO_SCANN): when the phone is lifted (a quick turn about its x axis, SlitteApp's
     * gyroscope), the scanner reads codes with the camera hidden.
     */
    public void registerGravitySensor() {
        if (m_gravityListener != null || m_qrScanner == null) {
            return;
        }
        m_gravityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE && Math.abs(event.values[0]) > 2.5f && !m_showSlidingQRScanner && !m_showSlidingQRScannerGyro
                        && slidingQRScannerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    m_showSlidingQRScannerGyro = true;
                    m_qrScanner.startCamera(true, true);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        SlitteApp.registerSensorManager(m_gravityListener);
    }

    public void unregisterGravitySensor() {
        if (m_gravityListener != null) {
            SlitteApp.unregisterSensorListener(m_gravityListener);
            m_gravityListener = null;
        }
    }

    /**
     * Tutorial of the chayns app: the scanner's handle bounces every interval ms (0 stops it).
     */
    public void setQrScannerBounceInterval(Long interval, boolean bounceNow) {
        m_qrScannerBounceInterval = interval != null ? interval : 0;
        m_handler.removeCallbacks(m_qrScannerBounce);
        if (m_qrScannerBounceInterval > 0) {
            m_handler.postDelayed(m_qrScannerBounce, bounceNow ? 0 : m_qrScannerBounceInterval);
        }
    }

    private void bounceQrScanner() {
        View panel = slidingQRScannerLayout.getChildAt(1);
        if (slidingQRScannerLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            float y = panel.getTranslationY();
            panel.animate().translationY(y - dp(24)).setDuration(200)
                    .withEndAction(() -> panel.animate().translationY(y).setDuration(200).start()).start();
        }
        if (m_qrScannerBounceInterval > 0) {
            m_handler.postDelayed(m_qrScannerBounce, m_qrScannerBounceInterval);
        }
    }

    /**
     * Tutorial of the chayns app: the hint that there are no sites yet; a tap opens the scanner to find one.
     */
    public void setShowNoSitesView(Boolean show, boolean animated) {
        runOnUiThread(() -> {
            if (m_noSitesView == null) {
                if (show == null || !show) {
                    return;
                }
                TextView hint = new TextView(this);
                hint.setText(R.string.moretabs_find_and_scan);
                hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                hint.setGravity(Gravity.CENTER);
                hint.setBackgroundColor(Color.WHITE);
                hint.setOnClickListener(v -> openSlidingQRScanner());
                m_noSitesView = hint;
                ((ViewGroup) rlChaynsContent).addView(hint, 1, new RelativeLayout.LayoutParams(m_fragmentContainer.getLayoutParams()));
            }
            boolean visible = show != null && show;
            if (animated) {
                AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                fade.setDuration(300);
                m_noSitesView.startAnimation(fade);
            }
            m_noSitesView.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    // endregion

    // region QR head (the scan bubble over other apps)

    /**
     * Shows the scan bubble (PREF_ENABLE_BUBBLE_SCANN) over other apps while the app is in the background; without
     * the permission to draw over other apps, asks for it first.
     */
    public void initializeQrHeadView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        if (m_qrHead != null) {
            return;
        }
        m_qrHead = new ImageView(getApplicationContext());
        m_qrHead.setImageBitmap(iconAsBitmap("ts_qr_code", true, true, false));
        colorQrHeadButton(true);
        m_qrHead.setOnClickListener(v -> {
            startActivity(new Intent(this, SlitteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            openSlidingQRScanner();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(dp(56), dp(56),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(m_qrHead, params);
            m_qrHead.setVisibility(SlitteApp.isActivityInForground() ? View.GONE : View.VISIBLE);
            Preferences.setPreference(this, "PREF_ENABLE_BUBBLE_SCANN", true);
        } catch (Exception e) {
            Log.w(TAG, e, "No scan bubble");
            m_qrHead = null;
        }
    }

    public void stopQrHeadService() {
        if (m_qrHead != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(m_qrHead);
            } catch (Exception e) {
                Log.v(TAG, "scan bubble already removed");
            }
            m_qrHead = null;
        }
    }

    public boolean ismQrServiceBounded() {
        return m_qrHead != null;
    }

    /**
     * @param show whether the app went into the background, where the bubble shows (in the app it hides)
     */
    public void hideShowBubbleQR(boolean show) {
        if (m_qrHead != null) {
            runOnUiThread(() -> {
                if (m_qrHead != null) {
                    m_qrHead.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * @param inactive grey while the camera does not scan, in the app's colour while it does
     */
    public void colorQrHeadButton(boolean inactive) {
        if (m_qrHead != null) {
            m_qrHead.setColorFilter(inactive ? getResources().getColor(R.color.account_grey) : SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void animateQrHeadButton(Drawable animation) {
        if (m_qrHead != null) {
            m_qrHead.clearColorFilter();
            m_qrHead.setImageDrawable(animation);
            if (animation instanceof Animatable) {
                ((Animatable) animation).start();
            }
        }
    }

    // endregion

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
