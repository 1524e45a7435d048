/*
 * Hosts one tab's web content in a WebView and connects it to native device features. Every
 * constructor ends in init, which builds a ChaynsCallsImpl bridge around this view, feeds a list
 * of factories into ChaynsCalls, and then sets up the settings, the user agent, the chrome client
 * and the web view client. The two-argument loadUrl is the central entry point: it fills in
 * ##colormode##, reads the ##-separated markers, appends any stored per-tapp URL parameters, and
 * then loads either by GET with headers or by POST with the token. Bus events for Bluetooth, NFC,
 * login, network, push and file results arrive in @Subscribe handlers, which mostly move to the UI
 * thread and pass data to callbacks stored by key on chaynsWebView or to named JavaScript
 * functions. The handlers are registered in onResume and unregistered in onPause.
 */
package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory;
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory;
import com.Renrivo.android.slitte.web.call.ChaynsFlicFactory;
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory;
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory;
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory;
import com.Renrivo.android.slitte.web.call.ChaynsSumupPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Die WebView, mit der die Tapps dargestellt werden
 */
public class ChaynsWebView extends BaseChaynsWebView
{
	public static final String JS_PARAMS_ON_FOCUS = "onFocus";
	public static final String JS_PARAMS_ON_LOAD  = "onLoad";
	public static final String JS_PARAMS_ON_LEAVE = "onLeave";

    public static final int FILECHOOSER_RESULTCODE = 4;
    public static final int INTENT_ACTION_BLUETOOTH_ENABLE = 16;
    public static final int GEOLOCATION_RESULTCODE = 5;
    public static final int WEBVIEW_VERSION_FLICKERING_BUG_RESOLVED = 256410650;

    /**
     * The Constant TAG.
     */
    private static final String TAG = ChaynsWebView.class.getName();

    // <editor-fold defaultstate="collapsed" desc="Variable">
    private String m_strBackJSMethodeName = "";
    /**
     * Recomputed on each non-javascript loadUrl from whether the URL holds the ##documentready##
     * marker, so a URL without the marker sets it back to false; read through isSendDocumentReady.
     */
    private boolean m_documentReadySend;
    /**
     * versionCode of the system WebView package, read once in init; it stays 0 if that package
     * lookup throws.
     */
    private int m_version;
    /**
     * Fired by the chrome client each time page progress reaches 100, so a pull-to-refresh
     * indicator can end after every completed load.
     */
    private ICallback m_pullToRefreshCallback;

    private boolean m_isRestoredState;

    /**
     * Set by loadUrl from a "fullheight=1" substring in the URL, and also by setFullHeight; while
     * true, injectHeader adds no top padding.
     */
    private boolean m_fullHeight;

    /**
     * Set to true by reload before it loads the page; this class only stores it and exposes it
     * through isClearHistory.
     */
    private boolean m_clearHistory;

    /**
     * Armed through setHasInitiateFacebookConnect and consumed once in onLoggedInEvent, which
     * calls the page's facebookLogin function and then clears it.
     */
    private boolean m_bHasInitiateFacebookConnect;

    private Handler mHandler;

    /**
     * When true, reload skips the ##refresh## / ##norefresh## check and the access-token early
     * return; reload sets it back to false once it goes ahead with a load.
     */
    private boolean m_bForceReload;

    /**
     * Name of a page JavaScript function that gets Bluetooth results when no keyed callback is
     * registered; through setBluetoothCallbackFunction, null also stops scanning.
     */
    private String m_strBluetoothCallback;

    /**
     * One-shot guard shared by the delayed recovery in onReceivedTitle and onConsoleMessage: after
     * either one sets it, neither runs again. initFactories resets it to false during init.
     */
    private boolean reloadForError;

    private OnScrollWebViewCallback m_onScrollCallback;

	/**
	 * Dispatcher built once in init from the factory list; the two interfaces below wrap it
	 * together with the chaynsWebView bridge.
	 */
	private ChaynsCalls mChaynsCalls;
    private GeneralCallsInterface mGeneralCallsInterface;
	private PaymentCallsInterface mPaymentCallsInterface;
	private Context _context;

	/**
	 * Receives the query parameters of a URL that carries tappAction; the chrome client clears it
	 * whenever a load reports progress below 100.
	 */
	private Callback<Map<String, Object>> m_tappActionCallback;

    private boolean m_IamKioskMode;


    /**
     * Starts as true and changes only through setWebViewLoading; this class never updates it on
     * its own.
     */
    private boolean isLoading = true;


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public ChaynsWebView( Context context, AttributeSet attrs, int defStyleAttr )
	{
        super( context, attrs, defStyleAttr );
        // The tag is still null here, so ChaynsCallsImpl is created without a Tab, and the header
        // view, progress bar, fab and bridge are all null.
        init();
    }

    public ChaynsWebView( Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing )
	{
        super( context, attrs, defStyleAttr, privateBrowsing );
        init();
    }

    public ChaynsWebView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
        super( context, attrs, defStyleAttr, defStyleRes );
        init();
    }

    public ChaynsWebView( Context context, AttributeSet attrs )
	{
        super( context, attrs );
        init();
    }

    public ChaynsWebView( Context context )
	{
        super( context );
        init();
    }

    public ChaynsWebView( Context context, View headerView, ProgressBar progressBar, CounterFab vibrateFab, ICallback pullToRefreshCallback, Tab tabItem, IChaynsWebView.CallBridge callBridge )
	{
        super( context );
        // The tag must be set before init, because init passes getTag() to ChaynsCallsImpl; if the
        // order were swapped, the bridge would get a null Tab.
        setTag( tabItem );
        m_pullToRefreshCallback = pullToRefreshCallback;
        init( headerView, progressBar, vibrateFab, callBridge );
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="init">
    private ArrayList<Object> initFactories()
	{
        // Every factory except the beacon factory receives chaynsWebView, so init has to assign
        // that field before it calls this method.
        final ArrayList<Object> factories = new ArrayList<>();
        factories.add( new ChaynsAudioFactory( chaynsWebView ) );
        factories.add( new ChaynsBeaconFactory() );
        factories.add( new ChaynsBluetoothFactory( chaynsWebView ) );
        factories.add( new ChaynsDataFactory( chaynsWebView ) );
        factories.add( new ChaynsDialogFactory( chaynsWebView ) );
        factories.add( new ChaynsLoginFactory( chaynsWebView ) );
        factories.add( new ChaynsNetworkFactory( chaynsWebView ) );
        factories.add( new ChaynsNFCFactory( chaynsWebView ) );
        factories.add( new ChaynsQRCodeFactory( chaynsWebView ) );
        factories.add( new ChaynsTappFactory( chaynsWebView ) );
        factories.add( new ChaynsUIActionFactory( chaynsWebView ) );
        factories.add( new ChaynsUIFactory( chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW ) );
        factories.add( new ChaynsGeoLocationFactory( chaynsWebView ) );
        factories.add( new ChaynsFTLFactory( chaynsWebView ) );
        factories.add( new ChaynsSumupPaymentFactory( chaynsWebView ) );
        factories.add( new ChaynsFlicFactory( chaynsWebView ) );
        factories.add( new ChaynsPaymentFactory( chaynsWebView ) );
        factories.add( new ChaynsDeviceFactory( chaynsWebView ) );
		factories.add( new ChaynsBleDevicesFactory( chaynsWebView ) );

		System.out.println( "flavor: standard" );
		factories.add( new ChaynsOtaFactory( chaynsWebView ) );
        // Arms the one-shot error-recovery guard again for each view that gets initialised.
        reloadForError = false;

        // In chayns-app mode a persistent QR_CODE callback is registered. It wraps the scan
        // response in a ChaynsCallReturn with a null first argument, serialises it with Gson and
        // calls the page's qrCodeScannerChaynsCallback. fireQRCodeResult keeps this callback in
        // that mode, and reset registers it again after clearing all callbacks.
        if ( SlitteApp.isChaynsApp() )
		{
			chaynsWebView.setCallback( ChaynsWebViewCallback.QR_CODE, new IValueCallback<QRScanCall.QRScanCallResponse>()
			{
				@Override
				public void callback( QRScanCall.QRScanCallResponse data )
				{
					Gson gson = new Gson();
					final BaseChaynsCall.ChaynsCallReturn ccr = new BaseChaynsCall.ChaynsCallReturn( null, data );
					ChaynsWebView.this.chaynsWebView.loadUrl( "javascript:qrCodeScannerChaynsCallback(" + gson.toJson( ccr ) + ")" );
				}
			} );
		}

        return factories;
    }

    private void init()
	{
        init( null, null, null, null );
    }

    private IChaynsWebView chaynsWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init( View headerView, ProgressBar _progressBar, CounterFab vibrateFab, IChaynsWebView.CallBridge callBridge )
	{
        mHandler = new Handler();

        // The context is cast to Activity, so this view must be created with an Activity context,
        // or the cast throws ClassCastException.
        chaynsWebView = new ChaynsCallsImpl( ChaynsWebView.this, ( Activity ) getContext(), ( Tab ) getTag(), vibrateFab, callBridge );
        // chaynsWebView is assigned on the line above because initFactories reads it. Both
        // interfaces below share the same ChaynsCalls and bridge.
        mChaynsCalls = new ChaynsCalls( initFactories() );
        mGeneralCallsInterface = new GeneralCallsInterface( mChaynsCalls, chaynsWebView );
		mPaymentCallsInterface = new PaymentCallsInterface( mChaynsCalls, chaynsWebView );

        chaynsWebView.setBackgroundColor( Color.TRANSPARENT );

        // This anonymous subclass replaces only the file chooser and the progress handling;
        // popups, permissions, video, title, geolocation and console handling come from
        // ChaynsWebChromeClient.
        m_webChromeClient = new ChaynsWebChromeClient()
		{
            // <editor-fold defaultstate="collapsed" desc="Input Handling">
            @Override
            @TargetApi(21)
            public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams )
			{
                // The request goes to the SlitteActivity singleton. Returning true tells the
                // WebView that the app will answer filePathCallback itself, so the activity
                // instance must exist while a page opens a chooser.
                SlitteActivity.getInstance().handleWebViewOnShowFileChooser( filePathCallback, fileChooserParams );
                return true;
            }
			// </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Progress Handling">
            @Override
            public void onProgressChanged( WebView view, int newProgress )
			{
                // Below 100 the bar is shown and updated, but only outside chayns-app mode, and
                // any pending tappAction callback is dropped at the start of each new load. At 100
                // the bar is hidden, pull-to-refresh is told the load finished, and the cache mode
                // goes back to LOAD_DEFAULT after checkReload switched it to LOAD_NO_CACHE.
                if ( newProgress < 100 )
				{
                    if ( _progressBar != null && !SlitteApp.isChaynsApp() )
					{
                        _progressBar.setVisibility( View.VISIBLE );
                        _progressBar.setProgress( newProgress );
                    }
                    m_tappActionCallback = null;
                }
				else
				{
                    if ( _progressBar != null )
					{
                        _progressBar.setVisibility( View.GONE );
                    }
                    if ( m_pullToRefreshCallback != null )
					{
                        m_pullToRefreshCallback.callback();
                    }

                    // set cache mode back to default
                    getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );

                }

                // The threshold is 99, so the logo is hidden at 99 as well as at 100, and again on
                // every later progress report at that level.
                if ( SlitteApp.isChaynsApp() && newProgress >= 99 && SlitteActivity.getInstance() != null )
                {
                    SlitteActivity.getInstance().hideChaynsLogo();
                }
            }
			// </editor-fold>

        };
        setWebChromeClient( m_webChromeClient );

        // assigning resizer
        addJavascriptInterface( new ChaynsWebViewClient.WebViewResizer( getContext(), this ), "WebViewResizer" );

        // Software layer rendering is used only on API 21 exactly, and only when the model name
        // contains "nexus" in any letter case.
        if ( android.os.Build.VERSION.SDK_INT == 21 )
		{
            if ( android.os.Build.MODEL.toLowerCase().contains( "nexus" ) )
			{
                super.setLayerType(View.LAYER_TYPE_SOFTWARE, null );
            }
        }

        // The same settings object is changed through to the end of init, and a later call on it
        // overrides an earlier call for the same setting.
        WebSettings setting = super.getSettings();
        String strUserAgent = setting.getUserAgentString();

        PackageManager pm = getContext().getPackageManager();
        String appPackageName = "com.google.android.webview";
        PackageInfo packageInfo;
        try
        {
            // If the package is missing, getPackageInfo throws NameNotFoundException, which is
            // caught here, so m_version keeps its default of 0.
            packageInfo = pm.getPackageInfo( appPackageName, 0 );
            m_version = packageInfo.versionCode;
        }

        catch ( Exception e )
		{
            e.printStackTrace();

        }

		// Example: with version code 1234, location id 42 and site ids "A" and "B", the platform
		// user agent gets " chayns/1234 (App; 42; A-B)" appended.
		String siteInfo = SlitteApp.getAppContext().getString( R.string.site_id1 ) + "-" + SlitteApp.getAppContext().getString( R.string.site_id2 );
        int intLocationID = SlitteApp.getAppContext().getResources().getInteger( R.integer.locationid );
        String strVersion = String.valueOf( StaticMethods.getVersionCode( SlitteApp.getAppContext() ) );
        setting.setUserAgentString( strUserAgent + " chayns/" + strVersion + " (App; " + intLocationID + "; " + siteInfo + ")" );

        // Pinch zoom stays on, while the on-screen zoom buttons are turned off from Honeycomb
        // onward.
        setting.setBuiltInZoomControls( true );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            setting.setDisplayZoomControls( false );
        setting.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS );
        setting.setUseWideViewPort( true );
        setting.setLoadWithOverviewMode( true );
        setting.setSavePassword( true );
        setting.setSaveFormData( true );
        setting.setJavaScriptEnabled( true );
        setting.setPluginState( WebSettings.PluginState.ON );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
            // Lets media start without a tap on the page.
            setting.setMediaPlaybackRequiresUserGesture( false );
		}

        // This second plugin-state call replaces ON from above, so ON_DEMAND is the value that
        // stays in effect.
        setting.setPluginState( WebSettings.PluginState.ON_DEMAND );
        // Multiple-window support is what makes the WebView call onCreateWindow for window.open
        // and target links; ChaynsWebChromeClient turns those into a WebActivity.
        setting.setSupportMultipleWindows( true );


		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			// Allow passive http resources, block active http content on https pages.
			setting.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
		}

        // HTML5 API Einstellungen
        setting.setAppCacheEnabled( false );
        setting.setCacheMode( WebSettings.LOAD_NO_CACHE );
        setting.setGeolocationEnabled( true );

		// Path built as filesDir + "/data/" + package name + "/databases/"; the same string is
		// used for setDatabasePath below.
		setting.setGeolocationDatabasePath( getContext().getFilesDir().getPath() + "/data/" + getContext().getPackageName() + "/databases/" );

        setting.setDomStorageEnabled( true );

        // 1024 * 1024 * 8 = 8,388,608 bytes, i.e. 8 MiB.
        setting.setAppCacheMaxSize( 1024 * 1024 * 8 );

        setting.setAppCachePath( SlitteApp.getAppContext().getCacheDir().getAbsolutePath() );

        setting.setDatabasePath( getContext().getFilesDir().getPath() + "/data/" + getContext().getPackageName() + "/databases/" );

        setting.setDatabaseEnabled( true );
        setting.setAllowFileAccess( true );
        setting.setAppCacheEnabled( true );
        // Together with the setAppCacheEnabled(true) above, this decides the final cache state:
        // the earlier disable and LOAD_NO_CACHE calls are overridden.
        setting.setCacheMode( WebSettings.LOAD_DEFAULT );
        // Keeps page text at 100 percent, independent of the text zoom the WebView would otherwise
        // pick.
        setting.setTextZoom( 100 );

        // With includeDiskFiles false, this clears the WebView's in-memory cache and leaves disk
        // cache files in place.
        super.clearCache( false );
        super.setScrollBarStyle( SCROLLBARS_OUTSIDE_OVERLAY );
        // The header view passed in, which is null for the XML-style constructors, is handed to
        // the client together with this view.
        super.setWebViewClient( new ChaynsWebViewClient( ( Activity ) getContext(), ChaynsWebView.this, headerView ) );


        // The check is strictly greater than LOLLIPOP, so this runs from API 22 on; API 21 keeps
        // the platform's cookie default.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP )
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies( this, true );
        }
	}
	// </editor-fold>
	private ChaynsWebChromeClient m_webChromeClient;

    /**
     * The bus registrations here are matched by the unregistrations in onPause. Header padding is
     * injected again on each resume.
     */
    @Override
    public void onResume()
	{
        super.onResume();
        EventBus.getInstance().register( this );
        EventBus.getNotificationInstance().register( this );

        injectHeader();
    }

    /**
     * Adds padding to the top of the page body equal to the action bar height. It is skipped in
     * chayns-app mode, when the tag is not a Tab with injectHeader set, and when full height is
     * on. Example: with a bar height of 56, the script appends "padding-top:56px !important" to
     * the body's cssText.
     */
    public void injectHeader()
	{

        // don't inject header if connected to channels
        if ( SlitteApp.isChaynsApp() )
            return;

        // Get Header height & offset it
        int h = ActionBarManager.getActionBarHeightForWebView();

        // get tab
        Tab tab = null;

        if ( getTag() != null )
		{
            if ( getTag() instanceof Tab )
			{
                tab = ( Tab ) getTag();
            }
        }

        if ( tab != null && tab.isInjectHeader() && !isFullHeight() )
		{
			String jsScript = "javascript:(function() { document.body.style.cssText += 'padding-top:" + h + "px !important'; })()";
			// This goes through the overridden loadUrl, taking the javascript branch; the script
			// does not contain "GlobalData", so it does not call injectHeader again.
			this.loadUrl( jsScript );
        }
	}

    @Override
    public void onPause()
	{
        super.onPause();

		// The FTL game is turned off before unregistering, so it does not keep running while the
		// view is paused.
		chaynsWebView.enabledFTLGame(false);

		try
		{
            // The bus throws IllegalArgumentException when this object was never registered, for
            // example if onPause comes without a matching onResume; that case is only logged.
            EventBus.getInstance().unregister( this );
            EventBus.getNotificationInstance().unregister( this );
        }
		catch ( IllegalArgumentException e )
		{
            Log.v( TAG, "Not registered class unregistered" );
        }
		catch( Exception e )
		{
			e.printStackTrace();
		}

        // Fullscreen video is closed on pause so its container and the hidden action bar go back
        // to their normal state.
        if ( m_webChromeClient != null && m_webChromeClient.isCustomViewActive() )
		{
            m_webChromeClient.onHideCustomView();
        }
	}

	/**
	 * Despite its name, this returns the IChaynsWebView bridge, not the ChaynsCalls dispatcher.
	 */
	public IChaynsWebView getChaynsCalls()
	{
		return chaynsWebView;
	}

	public void stopHTML5Video()
	{
		if ( m_webChromeClient != null && m_webChromeClient.isCustomViewActive() )
		{
			m_webChromeClient.onHideCustomView();
		}
	}


    // <editor-fold defaultstate="collapsed" desc="loadUrl">
    @Override
    public void setWebViewClient(WebViewClient client)
	{
        super.setWebViewClient(client);
    }

    @Override
    public void loadUrl(String strUrl) {
        // Passes an empty callback, so every single-argument load, including the platform's own
        // calls, goes through marker parsing and URL rewriting.
        loadUrl(strUrl, () -> {});
    }

    public void loadUrl(String strUrl, ICallback callback)
    {
		// The log entry starts with a placeholder, which is replaced by the real URL only for
		// non-javascript loads, so script text is not logged.
		LogData logData = new LogData();
		logData.add("url", "{{JS cropped}}" );
		logData.add("oldUrl", this.getUrl());

		// A null URL returns before anything else, and the callback is not called.
		if(strUrl == null)
			return;
		if(!strUrl.startsWith("javascript:")) {
			// only add js-calls
			logData.addOrUpdate("url", strUrl );
		}

		Log.v( TAG, "Load URL", logData );

        Tab tabItem = null;
        if ( getTag() != null )
		{
            if ( getTag() instanceof Tab )
                tabItem = ( Tab ) getTag();
        }

        ColorManager.MODE colorMode = SettingsManager.getINSTANCE().getThemeMode();

        // When the PREF_DARK_MODE_TEST preference exists, it overrides the theme setting: true
        // forces DARK and false forces LIGHT.
        if ( Preferences.exists( SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST" ) )
        {
            boolean isDarkModeTest = Preferences.getPreference( SlitteApp.getAppContext(), "PREF_DARK_MODE_TEST", false );
            colorMode = isDarkModeTest ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
        }

        // ##colormode## is replaced in any letter case by the mode's enum ordinal; in chayns-app
        // mode, outside a SlitteActivity, it is always 0. Example: "?mode=##ColorMode##" with an
        // ordinal of 1 becomes "?mode=1". The values sent to pages depend on the declaration order
        // of ColorManager.MODE.
        if ( SlitteApp.isChaynsApp() )
		{
            if ( chaynsWebView.getActivity() instanceof SlitteActivity )
			{
                strUrl = strUrl.replaceAll( "(?i)##colormode##", String.valueOf( colorMode.ordinal() ) );
            }
			else
			{
                strUrl = strUrl.replaceAll( "(?i)##colormode##", String.valueOf( 0 ) );
            }
        }
		else
		{
            strUrl = strUrl.replaceAll( "(?i)##colormode##", String.valueOf( colorMode.ordinal() ) );
        }

        Log.v( TAG, "loadUrl", new LogData().add( "strUrl", strUrl ) );

        // check if url is a javascript function
        if ( strUrl.toLowerCase().startsWith( "javascript:" ) )
		{
            super.loadUrl( strUrl );

			if ( strUrl.contains( "GlobalData" ) )
			{
				injectHeader();
			}

            if ( callback != null )
            {
                //this is used to load something after loadUrl
                callback.callback();
            }
			return;
        }

        // DIfferent url file endings
        if ( strUrl.toLowerCase().contains( ".pdf" ) )
		{
            strUrl = "http://docs.google.com/gview?embedded=true&url=" + strUrl;
        }

        // start parsing of special tapp syntax
        String strParams[] = strUrl.split( "##" );

        // check every parameter
        for ( String strParam : strParams )
		{
            if ( strParam == null )
                continue;

			String strParam1 = strParam.toLowerCase();
            // handle caption button
            if ( strParam1.contains( "captionbutton=" ) )
			{
                initURLTabCaptionButton( strParam );
            }
			// handle tapp activated
            else if ( strParam1.contains( "onactivate=" ) )
			{
                // Example: "onActivate=myFn(x)" gives the parts "onActivate" and "myFn(x)", which
                // is cut at the first "(" to "myFn". The registered callback then loads
                // javascript:myFn("<data>") whenever tapp visibility changes. Only the text after
                // the first "=" and before the next "=" is used.
                String paramParts[] = strParam.split( "=" );
                if ( paramParts.length >= 2 )
				{
                    String callback1 = paramParts[ 1 ];
                    if ( callback1 != null && callback1.contains( "(" ) )
                        callback1 = callback1.substring( 0, callback1.indexOf( "(" ) );

                    final String methodePath = callback1;
                    chaynsWebView.setCallback( ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, new IValueCallback<String>()
					{
						@Override
						public void callback( String data )
						{
							loadUrl( "javascript:" + methodePath + "(\"" + data + "\")" );
						}
					} );
                }
            }
        }

        String strUrlLower = strUrl.toLowerCase();

        // handle document ready and full height
        m_documentReadySend = strUrlLower.contains( "##documentready##" );
        m_fullHeight = strUrlLower.contains( "fullheight=1" );

        // handle NFC
        if ( strUrlLower.contains( "##usenfc##" ) )
		{
            // check if device supports nfc
            if ( StaticMethods.isNFCCompatible( SlitteApp.getAppContext() ) )
			{
                // enable NFC
                chaynsWebView.getActivity().runOnUiThread( () -> EventBus.getInstance().post(new OnNFCEvent( true )) );
            }
        }

		Map<String, String> urlHeaders = new HashMap<>();

		// tappURLParameters
        if ( tabItem != null )
		{
            String additionalParams = SlitteApp.getTappURLParam( tabItem.getTappID() );
            if ( additionalParams != null )
			{
                if ( strUrl.contains( "?" ) )
                    strUrl += "&" + additionalParams;
                else
                    strUrl += "?" + additionalParams;
            }
        }

		// Always use latest token
		String strWebToken = LoginManager.getInstance().getWebToken();

		// Workaround to send the Access Token in HTTP Header
		if ( tabItem != null )
		{
			// The bearer header is added only for HTTPS tabs that ask for it and only when a token
			// exists; the header map is used only on the GET paths below.
			if ( tabItem.isSendAuthenticationHeader() && tabItem.isURLHTTPS() )
			{
				if ( strWebToken != null )
					urlHeaders.put( "Authorization", "Bearer " + strWebToken );
			}
		}

		boolean postURL = false;
        // Workaround to load A URL with POST and append Access Token
        if ( tabItem != null )
		{
            // POST is chosen only when the tab asks for it, its URL is HTTPS and a token exists.
            // The body is a single form field holding the token, built with getBytes() in the
            // platform default charset, and the POST paths send no Authorization header.
            postURL = tabItem.isLoadPostURL() && tabItem.isURLHTTPS();
            postURL = postURL && strWebToken != null;
        }

        byte[] postData = null;
        if ( postURL )
		{
            postData = ( "TobitAccessToken=" + strWebToken ).getBytes();
        }

        // facebook connect
        if ( strUrlLower.contains( "##facebookconnect##" ) || strUrlLower.contains( "##facebook-tobitcardlink##" ) )
		{
            if ( LoginManager.getInstance().isFBLoggedIn() )
			{
				if ( postURL )
					super.postUrl( SlitteURLHelper.replaceURLParams( strUrl ), postData );
				else
				{
					super.loadUrl( SlitteURLHelper.replaceURLParams( strUrl ), urlHeaders );

					// check Header/Footer/DocRdy
					SlitteActivity.getInstance().checkUrlTimeout( 1, false );
				}
				if ( callback != null )
					callback.callback();
				return;
            }
			else
			{
                LoginManager.getInstance().login( chaynsWebView.getActivity(), true );

				if ( postURL )
					super.postUrl( strUrl, postData );
				else
				{
					super.loadUrl( strUrl, urlHeaders );

					// check Header/Footer/DocRdy
					SlitteActivity.getInstance().checkUrlTimeout( 1, false );
				}
				if ( callback != null )
					callback.callback();
				return;
            }
        }

        // The general path. Unlike the marker block above, it checks that the SlitteActivity
        // instance exists before asking it to watch for a load timeout, and it does this for GET
        // only.
        if ( postURL )
            super.postUrl( SlitteURLHelper.replaceURLParams( strUrl ), postData );
        else
		{
			super.loadUrl( SlitteURLHelper.replaceURLParams( strUrl ), urlHeaders );

			// check Header/Footer/DocRdy
			if ( SlitteActivity.getInstance() != null )
				SlitteActivity.getInstance().checkUrlTimeout( 1, false );
		}

        // The callback runs synchronously once the load has been started, not when the page has
        // finished loading.
        if ( callback != null )
        {
            //this is used to load something after loadUrl
            callback.callback();
        }
    }
	// </editor-fold>

    public void onLoadFromCacheComplete( OnLoadFromCacheCompleteEvent _event )
	{
        // Reloads the event's own web view from its URL, and only when the device reports a
        // network connection.
        if ( _event.getWebView() != null && StaticMethods.hasNetworkConnection( getContext() ) )
		{
            _event.getWebView().loadUrl( _event.getURL() );
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Navigation Handling">


	@Override
    public boolean canGoBack()
	{
        // Reports true whenever a page back handler, a BACK_BUTTON callback, history or a
        // fullscreen video exists, so the host keeps sending back presses to goBack, which handles
        // each of these cases.
        if ( !TextUtils.isEmpty( m_strBackJSMethodeName ) || chaynsWebView.hasCallback( ChaynsWebViewCallback.BACK_BUTTON ) )
		{
            return true;
        }

        else if ( super.canGoBack() )
		{
            return true;
        }

        else if ( m_webChromeClient != null && m_webChromeClient.isCustomViewActive() )
		{
            return true;
        }


        return super.canGoBack();
    }

    @Override
    public void goBack()
	{
        Log.v( TAG, "goBack" );

        // Only the first matching case runs, in this order: close the video, run the page's back
        // expression, fire BACK_BUTTON, step back in history. For example, with a video open and a
        // back method set, a press only closes the video.
        if ( m_webChromeClient != null && m_webChromeClient.isCustomViewActive() )
		{
            m_webChromeClient.onHideCustomView();
        }
        else if ( !TextUtils.isEmpty( m_strBackJSMethodeName ) )
		{
            // The stored expression, for example "onBack()" from initURLTabBackEvent, is appended
            // verbatim to "javascript:" and loaded through super, which skips the colormode
            // substitution.
            super.loadUrl( "javascript:" + m_strBackJSMethodeName );
        }
        else if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BACK_BUTTON ) )
		{
            chaynsWebView.getCallback( ChaynsWebViewCallback.BACK_BUTTON ).callback( null );
        }
        else if ( super.canGoBack() )
		{
            super.goBack();
        }
    }

    public void checkReload()
	{
        // A REFRESH_REQUESTED callback lets the page handle the refresh itself and stops the
        // native reload entirely.
        if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.REFRESH_REQUESTED ) )
		{
            chaynsWebView.getCallback( ChaynsWebViewCallback.REFRESH_REQUESTED ).callback( null );
            return;
        }

        final Tab tab = ( Tab ) getTag();
        if ( tab == null )
            return;

        getChaynsCalls().setWatchDog( null );
        // This load bypasses the cache. The chrome client sets the cache mode back to LOAD_DEFAULT
        // once progress reaches 100.
        getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        Uri url = Uri.parse( tab.getUrl() );
		url = removeQueryParameter( url, "tappAction" );

		Log.d( TAG, "checkReload", new LogData().add( "url", url.toString() ) );
		loadUrl( url.toString(), () -> SlitteApp.removeTappURLParam( tab.getTappID() ) );
	}


    /**
     * Check Admin Switch button state
     */
    public void checkAdminReload() {
        // When the page registered ADMIN_SWITCH, it receives 1 in admin user mode and 0 otherwise,
        // and no reload happens. The fallback reload expects the tag to be a Tab.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.ADMIN_SWITCH)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.ADMIN_SWITCH).callback(SlitteActivity.getInstance().getUserMode() == Globals.eUserModes.Admin ? 1 : 0);
            return;
        }

        final Tab tab = (Tab) getTag();
        getChaynsCalls().setWatchDog(null);
        loadUrl(tab.getUrl(), () -> SlitteApp.removeTappURLParam(tab.getTappID()));
    }


    public void reset()
	{
        IValueCallback callback = null;

        // A running watchdog survives the reset only when its options are ongoing and a WATCHDOG
        // callback exists; in every other case the watchdog is cleared. The callback is saved
        // before removeCallbacks and put back afterwards.
        WatchdogCall.WatchDogOptions options = chaynsWebView.getWatchDogOptions();

        if ( options != null && chaynsWebView.getWatchDogOptions().isOngoing() && chaynsWebView.hasCallback( ChaynsWebViewCallback.WATCHDOG ) )
            callback = chaynsWebView.getCallback( ChaynsWebViewCallback.WATCHDOG );
        else
            chaynsWebView.setWatchDog( null );

        chaynsWebView.removeCallbacks();

        if ( callback != null )
            chaynsWebView.setCallback( ChaynsWebViewCallback.WATCHDOG, callback );

		this.setKeepScreenOn(false);

        EventBus.getInstance().post( new OnNFCEvent( false ) );

        // Change the Orientation to original mode
        if ( chaynsWebView.getActivity() != null && SlitteApp.getCurrentScreenOrientation() != -2 )
		{
            chaynsWebView.getActivity().setRequestedOrientation( SlitteApp.getCurrentScreenOrientation() );
            SlitteApp.setCurrentScreenOrientation( -2 );
        }

		chaynsWebView.enableBluetoothScan( false );

		chaynsWebView.enabledFTLGame( false );

        chaynsWebView.setOverScrollMode( View.OVER_SCROLL_IF_CONTENT_SCROLLS );

        // removeCallbacks above also removed the persistent QR_CODE callback, so in chayns-app
        // mode it is registered again here.
        if ( SlitteApp.isChaynsApp() )
		{
			chaynsWebView.setCallback( ChaynsWebViewCallback.QR_CODE, new IValueCallback<QRScanCall.QRScanCallResponse>()
			{
				@Override
				public void callback( QRScanCall.QRScanCallResponse data )
				{
					Gson gson = new Gson();
					final BaseChaynsCall.ChaynsCallReturn ccr = new BaseChaynsCall.ChaynsCallReturn( null, data );
					ChaynsWebView.this.chaynsWebView.loadUrl( "javascript:qrCodeScannerChaynsCallback(" + gson.toJson( ccr ) + ")" );
				}
			} );
		}
    }

    /**
     * Initialisiert den TabURLBackButton Callback
     *
     * @param _strParams Die Parameter als Rohstring
     */
    public void initURLTabBackEvent( String _strParams )
	{
        Log.v( TAG, "initURLTabBackEvent", new LogData().add( "strParams", _strParams ) );

        if ( _strParams == null )
            return;

        String strParms[] = _strParams.split( "," );

        if ( strParms != null && strParms.length == 1 )
		{
            if ( _strParams.toLowerCase().contains( "slitte://hidebackbutton" ) )
			{
                m_strBackJSMethodeName = "";
            }
        }

        else if ( strParms != null && strParms.length >= 2 )
        {
            if ( _strParams.toLowerCase().contains( "slitte://showbackbutton" ) )
			{
                m_strBackJSMethodeName = strParms[ 1 ].trim();
            }
        }
    }

    /**
     * Listet die Parameter und weißt sie den Attributen zu
     *
     * @param _strParams Strings mit Parametern und werten
     */
    public void initURLTabCaptionButton( String _strParams )
	{
        Log.v( TAG, "initURLTabCaptionButton", new LogData().add( "strParams", _strParams ) );

        if ( _strParams == null )
            return;

        String strMethodeName = "";
		String strButtonText;
        // With no "=" in the string, the show and hide links post a web-button event with a null
        // holder. Otherwise the text after the first "=" must hold at least two comma-separated
        // parts. Example: "captionbutton=\"Save%20now\",doSave()" gives the button text "Save now"
        // and the method "doSave()".
        String sttArg[] = _strParams.split( "=" );

        if ( sttArg.length == 1 )
		{
            if ( _strParams.toLowerCase().contains( "slitte://showcaptionbutton" ) )
			{
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( null, ( Tab ) getTag(), true ) );
            }
            else if ( _strParams.toLowerCase().contains( "slitte://hidecaptionbutton" ) )
			{
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( null, ( Tab ) getTag(), false ) );
            }
        }
        else if ( sttArg.length >= 2 )
		{
            String strParams[] = sttArg[ 1 ].split( "," );
            if ( strParams.length >= 2 )
			{
                strButtonText = strParams[ 0 ].replace( "\"", "" ).trim();

                strMethodeName = strParams[ 1 ].trim();

                try
				{
                    // URLDecoder also turns "+" into a space. If UTF-8 were unsupported, the text
                    // without quotes would be kept and only logged.
                    strButtonText = URLDecoder.decode( strButtonText, "UTF-8" );
                }
				catch ( UnsupportedEncodingException e )
				{
					e.printStackTrace();
					Log.e( TAG, "initURLTabCaptionButton", new LogData().add( "ex_message", e.getMessage() ) );
                }

                ActionBarWebButtonManager.WebButtonDataHolder holder = ActionBarWebButtonManager.getInstance().new WebButtonDataHolder();
                holder.strButtonText = strButtonText;
                holder.strMethodeName = strMethodeName;
                holder.webView = ChaynsWebView.this;
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( holder, ( Tab ) getTag(), true ) );
            }
        }
	}

    /**
     * Sets the clear history.
     *
     * @param _bClearHistory the new clear history
     */
    public void setClearHistory( boolean _bClearHistory )
	{
        m_clearHistory = _bClearHistory;
    }

    public boolean isClearHistory()
	{
        return m_clearHistory;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Facebook">

    /**
     * Setzt ob sich gerade nochmal neu bei Facebook eingeloggt wird
     *
     * @param _bHasInitiateFacebookConnect the new checks for initiate facebook connect
     */
    public void setHasInitiateFacebookConnect( boolean _bHasInitiateFacebookConnect )
	{
        m_bHasInitiateFacebookConnect = _bHasInitiateFacebookConnect;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Permission Handling">

    /**
     * Setzt FullHeight
     *
     * @param _fullHeight the new full height
     */
    public void setFullHeight( boolean _fullHeight )
	{
        // loadUrl overwrites this value on the next non-javascript load from the fullheight=1
        // check.
        m_fullHeight = _fullHeight;
    }

    /**
     * Get the FullHeight
     *
     * @return the FullHeight
     */
    public boolean isFullHeight()
	{
        return m_fullHeight;
    }

    /**
     * Sets the request permission.
     *
     * @param _permission the new request permission
     */
    public void setRequestPermissionURLParams( String _permission )
	{
        // The permission string is stored as a tapp URL param, and loadUrl appends it on the next
        // load of this tab; onRequestPermissionsChangedEvent reloads when such a param exists.
        Tab tab = ( Tab ) getTag();
        if ( tab != null )
            SlitteApp.addTappURLParam( tab.getTappID(), _permission );
    }

    /**
     * Sets the bluetooth callback function.
     *
     * @param _strCallback the new bluetooth callback function
     */
    public void setBluetoothCallbackFunction( String _strCallback )
	{
        setBluetoothCallbackFunction( _strCallback, false );
    }

    /**
     * Sets the bluetooth callback function.
     *
     * @param _strCallback the new bluetooth callback function
     */
    public void setBluetoothCallbackFunction( String _strCallback, boolean _bStopScanAfterPing )
	{
        // Without the stop-after-ping flag, this also controls the scanner: null stops it and any
        // name starts it. With the flag, only the name changes and the scan state is left alone.
        m_strBluetoothCallback = _strCallback;

        if ( !_bStopScanAfterPing )
		{
            if ( m_strBluetoothCallback == null )
			{
                BluetoothManagerOld.getInstance().stopScan();
            }
			else
			{
                BluetoothManagerOld.getInstance().startScan();
            }
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events">

    @Subscribe
    public void onNetworkChangeEvent( OnNetworkChangeEvent _event )
	{
        if ( _event != null )
		{
            if ( _event.getResponse() != null )
			{
                // A regained connection reloads the tab only if its URL has not finished loading.
                // The NETWORK_LISTENER callback then gets the response, which may be null, on
                // whatever thread the bus delivers on.
                if ( _event.getResponse().isConnected() )
                {
                    Tab tabItem = ( Tab ) getTag();
                    if ( tabItem != null )
                        if ( !tabItem.isUrlLoaded() ) // Only if url was not completely loaded
                            loadUrl( tabItem.getUrl() );
                }
            }


			if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NETWORK_LISTENER ) )
			{
				chaynsWebView.getCallback( ChaynsWebViewCallback.NETWORK_LISTENER ).callback( _event.getResponse() );
			}
        }
	}

    @Subscribe
    public void onRequestPermissionsChangedEvent( final OnRequestPermissionsChangedEvent _event )
	{
        Log.v( TAG, "onRequestPermissionsChangedEvent" );
        if ( chaynsWebView.getActivity() != null )
		{
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// On the UI thread, a stored tapp param triggers a history clear and a reload
					// so the param reaches the page. The REQUEST_PERMISSION callback then gets the
					// success flag once and is removed.
					Tab tabItem = ( Tab ) getTag();

					if ( tabItem != null )
					{
						if ( SlitteApp.getTappURLParam( tabItem.getTappID() ) != null )
						{
							clearHistory();
							loadUrl( tabItem.getUrl(), new ICallback()
							{
								@Override
								public void callback()
								{}
							} );
                        }

						// WebView has permission callback
						if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.REQUEST_PERMISSION ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.REQUEST_PERMISSION ).callback( _event.isSuccess() );
							// remove callback after use
							chaynsWebView.removeCallback( ChaynsWebViewCallback.REQUEST_PERMISSION );
						}
                    }
                }
            } );
        }
    }

    @Subscribe
    public void onLoggedOutEvent( OnLoggedOutEvent _event )
	{
        if ( chaynsWebView.getActivity() != null )
		{
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// After logout the bridge checks whether the access token changed and reacts
					// to that; this runs on the activity's UI thread.
					chaynsWebView.checkAccessTokenChange();
                }
            } );
        }
    }

    @Subscribe
    public void onLoggedInEvent( OnLoggedInEvent _event )
	{
        // The LOGIN callback fires for success and for failure alike and is removed after one use.
        if ( chaynsWebView.getCallback( ChaynsWebViewCallback.LOGIN ) != null )
		{
            chaynsWebView.getCallback( ChaynsWebViewCallback.LOGIN ).callback( _event.isSuccess() );
            chaynsWebView.removeCallback( ChaynsWebViewCallback.LOGIN );
        }

        // Only reload on success
        if ( _event.isSuccess() )
		{
            if ( chaynsWebView.getActivity() != null )
			{
                chaynsWebView.getActivity().runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						Tab tabItem = ( Tab ) getTag();

						// URLTab not loaded -> reload with new token
						if ( tabItem != null )
						{
							// A stored tapp param means the tab needs a full reload with the new
							// token; otherwise only the access-token change check runs.
							if ( SlitteApp.getTappURLParam( tabItem.getTappID() ) != null )
							{
								loadUrl( tabItem.getUrl(), new ICallback() { @Override public void callback() {} } );
                            }
							else
							{
                                chaynsWebView.checkAccessTokenChange();
                            }
                        }
                    }
                } );
            }

            if ( m_bHasInitiateFacebookConnect )
			{
                if ( chaynsWebView.getActivity() != null )
				{
                    chaynsWebView.getActivity().runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							// Example: FB id "123" and name Ann "Bo" give the call
							// facebookLogin('"123","Ann \"Bo\"","0"'), so the page receives a
							// single string. A null FB id becomes an empty string. The flag is
							// cleared afterwards, so this runs once per connect.
							String strFBID = LoginManager.getInstance().getFBID();
							String strName = LoginManager.getInstance().getName().replace("\"", "\\\"").trim();
							String strParams = "\"" + ( strFBID == null ? "" : strFBID ) + "\"" + ",\"" + strName + "\"";
							strParams += ",\"" + "0" + "\"";
							loadUrl( "javascript:" + "facebookLogin('" + strParams + "')" );
							m_bHasInitiateFacebookConnect = false;
                        }
                    } );
                }
            }
        }
    }

    @Subscribe
    public void onBluetoothDeviceFoundEvent( final OnBluetoothDeviceFoundEvent _event )
	{
        if ( chaynsWebView.getActivity() != null )
		{
            // A BLUETOOTH callback takes precedence over the JavaScript function name. On the name
            // path, the device's toJSON() text is inserted directly as the call argument.
            if ( m_strBluetoothCallback != null || chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH ) )
			{
                chaynsWebView.getActivity().runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH ).callback( _event.getDevice() );
						}

						else
						{
							loadUrl( "javascript:" + m_strBluetoothCallback + "(" + _event.getDevice().toJSON() + ")" );
                        }
                    }
                } );
            }
        }
    }

    @Subscribe
    public void onBluetoothDeviceReadDataEvent( final OnBluetoothDeviceReadDataEvent _event )
	{
        if ( chaynsWebView.getActivity() != null )
		{
            // A BLUETOOTH_CONNECT callback takes precedence. On the name path, the data goes
            // through String.valueOf and then Gson, so abc becomes fn("abc").
            if ( m_strBluetoothCallback != null || chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT ) )
			{
                chaynsWebView.getActivity().runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						Log.v( TAG, "Bluetooth Data", new LogData().add( "data", _event.getData() ) );

						if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT ).callback( _event.getData() );
						}
                        else
                            loadUrl( "javascript:" + m_strBluetoothCallback + "(" + new Gson().toJson( String.valueOf( _event.getData() ) ) + ")" );
                    }
                } );
            }
        }
    }

    @Subscribe
    public void onBluetoothErrorEvent( final OnBluetoothErrorEvent _event )
	{
        if ( chaynsWebView.getActivity() != null )
		{
            // Only the first registered of CONNECT, BLUETOOTH and WRITE receives the error, and it
            // is removed after use. Otherwise the named function gets the error in single quotes,
            // and the name is cleared directly, without going through
            // setBluetoothCallbackFunction, so the scanner is not stopped here.
            if ( m_strBluetoothCallback != null
                 || chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT )
                 || chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH )
                 || chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_WRITE ) )
			{
				chaynsWebView.getActivity().runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT ).callback( _event.getError() );
							chaynsWebView.removeCallback( ChaynsWebViewCallback.BLUETOOTH_CONNECT );
						}
						else if ( chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH ).callback( _event.getError() );
							chaynsWebView.removeCallback( ChaynsWebViewCallback.BLUETOOTH );
						}
						else if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_WRITE ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH_WRITE ).callback( _event.getError() );
							chaynsWebView.removeCallback( ChaynsWebViewCallback.BLUETOOTH_WRITE );
						}
						else
						{
							loadUrl( "javascript:" + m_strBluetoothCallback + "('" + _event.getError() + "')" );
                            m_strBluetoothCallback = null;
                        }
                    }
                } );
            }
        }
    }

    @Subscribe
    public void onBluetoothEnabledCallback( OnBluetoothEnabledCallback _event )
	{

        if ( chaynsWebView.getActivity() != null &&
                chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_ENABLED ) )
		{
            // The enabled state is read before switching threads. The callback is checked again on
            // the UI thread, because it may have been removed in between, and it is removed once
            // it has been called.
            final boolean enabled = BluetoothManagerOld.getInstance().isBluetoothEnabled();
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.BLUETOOTH_ENABLED ) )
						{
							chaynsWebView.getCallback( ChaynsWebViewCallback.BLUETOOTH_ENABLED ).callback( enabled );
							chaynsWebView.removeCallback( ChaynsWebViewCallback.BLUETOOTH_ENABLED );
						}
                    }
                } );
        }
    }


    /**
     * Wird ausgeführt um den Tab neu zu laden, wenn ein Fehler bei Facebook aufgetreten ist.
     */
    public void facebookReload()
	{
        Log.v( TAG, "facebookReload" );

        Tab arg = ( Tab ) getTag();

        if ( arg == null )
		{
            Log.e( "reload: ", "Args waren null!" );
            return;
        }

        if ( TextUtils.isEmpty( arg.getUrl() ) )
		{
            Log.v( "reload: ", "Kein URLTab" );
            return;
        }

        // in case of file upload event do not reload
        if ( !chaynsWebView.isChoosePicture() )
		{
			chaynsWebView.checkAccessTokenChange();
        }
	}

    /**
     * Reload tabItem will be indicated the next request will be executed no matter if the page is loaded already
     */
    public void setForceReloadOnNextLoad( boolean forceReload )
	{
        Log.v( TAG, "setForceReloadOnNextLoad" );
        m_bForceReload = forceReload;
    }


    /**
     * Reload Tapp method
     */
    @Override
	public void reload()
    {
        Log.v( TAG, "relaod" );

        Tab tab = null;
        if ( getTag() != null )
		{
            tab = ( Tab ) getTag();
        }

        if ( tab == null )
        {
            Log.v( TAG, "Reload canceled -> args null" );
            return;
        }

        String strUrl = tab.getUrl();

        if ( TextUtils.isEmpty( strUrl ) )
		{
            Log.v( TAG, "Reload canceled -> No tapp URL" );
            return;
        }

        // Check if there are JS callbacks registered by Tapp module and call them back then
        if ( tab.isUrlLoaded() && SlitteApp.getTappCallbacks( tab.getTappID() ) != null )
		{
            loadUrl( "javascript:" + SlitteApp.getTappCallbacks( tab.getTappID() ).replace( ";", "();" ) + "()" );
            SlitteApp.removeTappCallbacks( tab.getTappID() );
            return;
        }

        // check Access token change
        if ( chaynsWebView.checkAccessTokenChange() || chaynsWebView.getCallback( ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE ) != null && !m_bForceReload )
            return;

        boolean canReload = true;
        // Unless forced, the URL has to contain ##refresh## and must not contain ##norefresh##.
        // This only blocks pages that are already loaded, so a first load always goes ahead.
        if ( !m_bForceReload )
		{
            String strUrlLower = strUrl.toLowerCase();
            canReload = !strUrlLower.contains( "##norefresh##" );
            canReload = canReload && strUrlLower.contains( "##refresh##" );
        }

        // if result is false block
        boolean blockReload = !canReload;

        if ( tab.isUrlLoaded() && blockReload )
		{
            Log.v( TAG, "Reload canceled -> Reload not allowed" );
            return;
        }

        m_bForceReload = false;

        setClearHistory( true );
        Tab finalTab = tab;
        // The stored tapp param is appended during this load and removed in the callback that runs
        // right after the load starts.
        loadUrl( strUrl, () -> SlitteApp.removeTappURLParam( finalTab.getTappID() ));
    }


	/**
	 * Sets additional Tapp parameters, this will trigger and reload
	 *
	 * @param _addParams the additional params
	 */
	public void setAdditionalParams( String _addParams )
	{
		Log.v( TAG, "setAdditionalParams", new LogData().add( "strParams", _addParams ) );

		Tab arg = ( Tab ) getTag();

		if ( arg == null )
		{
			Log.e( "setAdditionalParams", "Args waren null!" );
			return;
		}

		String strParams = _addParams;

		String strUrl = arg.getUrl();

		if ( TextUtils.isEmpty( strUrl ) )
		{
			Log.v( "setAdditionalParams", "Kein URLTab" );
			return;
		}

		// URL has parameters
		if ( strUrl.contains( "?&" ) || strUrl.contains( "?" ) )
		{
			if ( strParams.startsWith( "?" ) )
			{
				strParams = strParams.replace( "?", "&" );
			}


		}
		// URL has no parameters
		else
		{
			if ( !strParams.startsWith( "?" ) )
			{
				if ( strParams.startsWith( "&" ) )
					strParams = strParams.substring( 1 );
				strParams = "?" + strParams;
			}
		}

		Tab tab = ( Tab ) getTag();
		if ( tab != null )
			SlitteApp.addTappURLParam( tab.getTappID(), strParams );
	}
	// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NFC">

    /**
     * Passes the person id or RFID of a recognized card to the registered NFC callbacks
     *
     * @param _event Das Nfc Event
     */
    @Subscribe
    public void onProCard( final OnProCardEvent _event )
	{
        Log.v( TAG, "onProCard" );
        if ( chaynsWebView.getActivity() != null )
		{
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Neither callback is removed after use. With an account, only NFC_PERSONID
					// gets the person id. Without one, NFC_PERSONID gets the RFID, or "" when it
					// is missing. Separately, NFC_RFID always gets the RFID or "". Example: no
					// account and RFID "04AB" means both callbacks receive "04AB".
					boolean showRFIDs = chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RFID );
					boolean showPersonIDs = chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_PERSONID );

					if ( showRFIDs || showPersonIDs )
					{
						if ( _event != null && _event.getAccount() != null )
						{
							if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_PERSONID ) )
							{
								chaynsWebView.getCallback( ChaynsWebViewCallback.NFC_PERSONID ).callback( _event.getAccount().getPersonId() );
							}
                        }
						else
						{
							String rfid = "";

							if ( _event != null && _event.getRFID() != null )
							{
								rfid = _event.getRFID();
							}

							// Send RFID
							if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_PERSONID ) )
							{
								chaynsWebView.getCallback( ChaynsWebViewCallback.NFC_PERSONID ).callback( rfid );
                            }
                        }
                    }


					if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RFID ) )
					{
						String rfid = "";

						if ( _event != null && _event.getRFID() != null )
						{
							rfid = _event.getRFID();
                        }

						if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RFID ) )
							chaynsWebView.getCallback( ChaynsWebViewCallback.NFC_RFID ).callback( rfid );
					}
				}
            } );
        }
    }

    // </editor-fold>


    /**
     * Passes the chosen picture to the registered upload callback
     *
     * @param _event the choose picture event
     */
    @Subscribe
    public void onChoosePictureEvent( final OnChoosePictureEvent _event )
	{

        // This handler does not check for a null activity. The UPLOAD_IMAGE callback is used once,
        // and the choose-picture flag is cleared even if no callback was registered, which lets
        // facebookReload reload again.
        chaynsWebView.getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.UPLOAD_IMAGE ) )
				{
					chaynsWebView.getCallback( ChaynsWebViewCallback.UPLOAD_IMAGE ).callback( _event.getURL() );
					chaynsWebView.removeCallback( ChaynsWebViewCallback.UPLOAD_IMAGE );
				}
				chaynsWebView.setIsChoosePicture( false );
            }
        } );
	}

    @Subscribe public void onFileUploadResultEvent( final OnFileUploadResultEvent event )
	{
		if ( event != null )
		{
			// The FILE_CHOOSER callback is used once; removing it also clears the upload server
			// URL so the next upload starts fresh.
			chaynsWebView.getActivity().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{

					if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.FILE_CHOOSER ) )
					{
						chaynsWebView.getCallback( ChaynsWebViewCallback.FILE_CHOOSER ).callback( event.getResponse() );
						// remove callback after use
						chaynsWebView.removeCallback( ChaynsWebViewCallback.FILE_CHOOSER );
						chaynsWebView.setFileUploadServerUrl( null );
					}
				}
			} );
		}
	}

    @Subscribe
    public void onNFCCardRecognitionEvent( OnNFCCardRecognitionEvent event )
	{
		boolean disconnected = false;

		// Every recognition event, including a null one, goes to NFC_RECOGNITION and leaves it
		// registered.
		if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RECOGNITION ) )
		{
			chaynsWebView.getCallback( ChaynsWebViewCallback.NFC_RECOGNITION ).callback( event );
		}

		// NFC card connected/disconnected
		if ( chaynsWebView.getNFCSilentDisconnectCallback() != null && event != null && !event.isConnected() )
		{
			if ( getTag() instanceof Tab )
			{
				Tab tabItem = ( Tab ) getTag();
				if ( tabItem != null )
				{
					disconnected = true;
					SlitteApp.addTappCallback( tabItem.getTappID(), chaynsWebView.getNFCSilentDisconnectCallback() );
					chaynsWebView.setNFCSilentDisconnectCallback( null );
				}
			}
		}

		if ( !disconnected )
		{
			if ( getTag() instanceof Tab )
			{
				Tab tabItem = ( Tab ) getTag();
				if ( tabItem != null )
				{
					SlitteApp.removeTappCallbacks( tabItem.getTappID() );
				}
			}
		}
    }

    /**
     * Dispatches the push message as chaynsPush event in the web view
     *
     * @param event push message
     */
    @Subscribe
    public void onPushArrivedEvent( final OnPushArrivedEvent event )
	{

        if ( event != null )
		{
            // Posted to the view's message queue. The push message is inserted as raw JavaScript,
            // so it has to be a valid JavaScript expression such as a JSON object.
            post( new Runnable()
			{
				@Override
				public void run()
				{
					String jsEventMessage = "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});if (typeof chaynsEventPush != 'undefined'){chaynsEventPush.chaynsData = " + event.getPushMessage() + ";window.dispatchEvent(chaynsEventPush);}";
					loadUrl( "javascript:" + jsEventMessage );
				}
			} );

        }
    }

    public void closeInternalFired( String parameter )
	{

		// The parameter is passed on unchanged, and the callback stays registered.
		if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.CLOSE_INTERNAL ) )
		{
			chaynsWebView.getCallback( ChaynsWebViewCallback.CLOSE_INTERNAL ).callback( parameter );
        }
    }




    /**
     * Passes the results of a Speech-To-Text voice command to the registered callback
     *
     * @param matchingStrings list of voice command matching strings
     */
    public void fireSpeechToTextCallback( ArrayList<String> matchingStrings )
	{

        // The callback stays registered, so every recognition result reaches the page.
        if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.SPEECH_TO_TEXT ) )
			chaynsWebView.getCallback( ChaynsWebViewCallback.SPEECH_TO_TEXT ).callback( matchingStrings );
    }

    public boolean isSendDocumentReady()
	{
        return m_documentReadySend;
    }


    public void fireQRCodeResult( final String _result, final RequestGeoLocationCall.GeoLocation _geoLocation )
	{
        final QRScanCall.QRScanCallResponse resp = new QRScanCall.QRScanCallResponse( _result, _geoLocation );


        // A QR_CODE_ADVANCED callback takes precedence and is used once. QR_CODE is removed after
        // use only outside chayns-app mode, which keeps the persistent callback from initFactories
        // and reset.
        if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.QR_CODE_ADVANCED ) )
		{
            chaynsWebView.getCallback( ChaynsWebViewCallback.QR_CODE_ADVANCED ).callback( resp );
            // remove callback after use
            chaynsWebView.removeCallback( ChaynsWebViewCallback.QR_CODE_ADVANCED );
        }
		else if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.QR_CODE ) )
		{
			chaynsWebView.getCallback( ChaynsWebViewCallback.QR_CODE ).callback( resp );

			// remove callback after use
			if ( !SlitteApp.isChaynsApp() )
				chaynsWebView.removeCallback( ChaynsWebViewCallback.QR_CODE );
		}
    }

    public void clearQRScannerCallback()
	{
        // Only the advanced scanner callback is dropped; a QR_CODE callback stays in place.
        if ( chaynsWebView != null )
		{
            if ( chaynsWebView.hasCallback( ChaynsWebViewCallback.QR_CODE_ADVANCED ) )
                chaynsWebView.removeCallback( ChaynsWebViewCallback.QR_CODE_ADVANCED );
        }
    }


    public boolean isNFCEnabled()
	{
        // True when either NFC identification callback is registered; NFC_RECOGNITION alone does
        // not count.
        return chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_PERSONID ) || chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RFID );
    }


    public boolean isNFCRecognitionOn()
	{
        return chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RECOGNITION );
    }


    public boolean isNFCRfidCallbackOn()
	{
        return chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_RFID );
    }


    public boolean isNFCPersonIDCallbackOn()
	{
        return chaynsWebView.hasCallback( ChaynsWebViewCallback.NFC_PERSONID );
    }

	// </editor-fold>

    public void setIsRestoredState( boolean isRestoredState )
	{
        m_isRestoredState = isRestoredState;
    }

    public boolean isRestoredState()
	{
        return m_isRestoredState;
    }


    public interface OnScrollWebViewCallback
	{
        void onScroll( int left, int top );
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt )
	{
        super.onScrollChanged( l, t, oldl, oldt );

		// Passes on only the new horizontal and vertical scroll offsets; the old ones are dropped.
		if ( m_onScrollCallback != null )
		{
			m_onScrollCallback.onScroll( l, t );
        }
    }

    public void setOnScrollListener( OnScrollWebViewCallback onScrollCallback )
	{
        m_onScrollCallback = onScrollCallback;
    }

    public int getWebViewVersion()
	{
        // The value read from the WebView package in init, or 0 if that lookup failed.
        return m_version;
    }


    public void setIamKioskMode( boolean iamKioskMode )
	{
        m_IamKioskMode = iamKioskMode;
    }

    public boolean iamKioskMode()
	{
        return m_IamKioskMode;
    }

    public boolean isWebViewLoading()
    {
        return isLoading;
    }

    public void setWebViewLoading(boolean loading)
    {
        isLoading = loading;
    }


	@Override
	public void setTappActionCallback( Callback<Map<String, Object>> tappActionCallback )
	{
		this.m_tappActionCallback = tappActionCallback;
	}

	public boolean executeTappActionCallBack( Uri url )
	{
		// Returns false with no callback, a null URL, or no tappAction parameter. Otherwise each
		// named parameter's first value goes into a map. Example: "?tappAction=open&id=7" gives
		// {tappAction=open, id=7}. The callback is not cleared here, so a later matching URL fires
		// it again.
		if ( m_tappActionCallback == null )
			return false;
		if ( url == null )
			return false;

		Set<String> params = url.getQueryParameterNames();


		if ( !params.contains( "tappAction" ) )
			return false;

		Map<String, Object> paramValues = new HashMap<>();

		for ( String key : params )
		{
			String val = url.getQueryParameter( key );
			if ( val == null )
				continue;

			paramValues.put( key, val );
		}

		Log.d( TAG, "executeTappActionCallBack", new LogData().add( "uri", url.toString() ) );
		m_tappActionCallback.callback( paramValues );
		return true;
	}

	public Uri removeQueryParameter( Uri url, String... parameterNames )
	{
		if (parameterNames == null) {
			return url;
		}

		if (parameterNames.length == 0) {
			return url;
		}

		// Quick check on the whole lowercased URL: if no name occurs anywhere in it, even in the
		// host or a value, the original Uri is returned as is.
		String urlString = url.toString().toLowerCase();

		boolean containsParameter = false;
		for ( String param : parameterNames )
		{
			if ( urlString.contains( param.toLowerCase() ) )
				containsParameter = true;
		}

		if ( !containsParameter )
			return url;

		Uri.Builder builder = new Uri.Builder()
				.scheme( url.getScheme() )
				.authority( url.getAuthority() )
				.path( url.getPath() )
				.encodedFragment( url.getFragment() );

		for ( String param : url.getQueryParameterNames() )
		{
			boolean isParameterMatch = false;
			for ( String p : parameterNames )
			{
				if ( param.trim().toLowerCase().equals( p.trim().toLowerCase() ) )
					isParameterMatch = true;
			}

			if ( !isParameterMatch )
			{
				builder.appendQueryParameter( param, url.getQueryParameter( param ) );
			}
		}

		return builder.build();
	}


    public class ChaynsWebChromeClient extends WebChromeClient
	{
        /**
         * Container taken from the activity while a video is shown; it and the stored callback
         * stay set after the video closes, while mTempCustomView marks whether one is active.
         */
        private FrameLayout customViewContainer = null;
        private CustomViewCallback mCallback = null;
        private View mTempCustomView = null;
        private View mVideoProgressView = null;

        // <editor-fold defaultstate="collapsed" desc="PopUp Handling">
        @Override
        public boolean onCreateWindow( WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg )
		{
            // A new WebView that is never added to a layout takes the popup. Its first page start
            // opens a WebActivity with that URL, then a plain client is set so later navigations
            // there open nothing. Downloads become ACTION_VIEW intents. Returning true after
            // sendToTarget reports that the window was created.
            WebView myWebView = new WebView( chaynsWebView.getActivity() );
            myWebView.setWebViewClient( new WebViewClient()
			{
				@Override
				public void onPageStarted( WebView view, String url, Bitmap favicon )
				{
					// opens a WebActivity
					Intent intent = new Intent( chaynsWebView.getActivity(), WebActivity.class );
					intent.putExtra( "INTENT_EXTRA_URL_EXTERN", url );
					intent.putExtra( "INTENT_EXTRA_TITLE", SlitteApp.getAppContext().getString( R.string.location_name ) );
					intent.putExtra( "INTENT_EXTRA_ICON", favicon );
					chaynsWebView.getActivity().startActivity( intent );
					view.setWebViewClient( new WebViewClient() );
				}
			} );

			myWebView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(
						String url,
						String userAgent,
						String contentDisposition,
						String mimeType,
						long contentLength
				) {
					Uri source  = Uri.parse(url);

					Intent intent = new Intent(Intent.ACTION_VIEW, source);

					chaynsWebView.getActivity().startActivity(intent);
				}
			});
            WebView.WebViewTransport transport = ( WebView.WebViewTransport ) resultMsg.obj;
            transport.setWebView( myWebView );
            resultMsg.sendToTarget();
            return true;
        }
        // </editor-fold>

		/**
		 * Method is used to handle permission requests
		 *
		 * @param request
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onPermissionRequest(final PermissionRequest request )
		{
			// On the UI thread, all requested resources are granted only when the request's host
			// matches the current page's host, ignoring case; any other origin is denied.
			chaynsWebView.getActivity().runOnUiThread( () ->
			{
				if ( isPageOrigin( request.getOrigin() ) )
					request.grant( request.getResources() );
				else
					request.deny();
			} );
		}

        // <editor-fold defaultstate="collapsed" desc="HTML5 Video">
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onHideCustomView()
		{
            super.onHideCustomView();

            // mTempCustomView is non-null only after onShowCustomView found a container and stored
            // mCallback, so mCallback is set whenever this continues.
            if ( mTempCustomView == null )
                return;

            if ( customViewContainer != null )
			{
                customViewContainer.setVisibility( View.GONE );
                mTempCustomView.setVisibility( View.GONE );
                customViewContainer.removeView( mTempCustomView );
            }

            if ( chaynsWebView.getActivity() instanceof BaseFragmentWebActivity && ( ( BaseFragmentWebActivity ) chaynsWebView.getActivity() ).getSupportActionBar() != null )
                ( ( BaseFragmentWebActivity ) chaynsWebView.getActivity() ).getSupportActionBar().show();

            mTempCustomView = null;
            mCallback.onCustomViewHidden();
        }

        @Override
        public Bitmap getDefaultVideoPoster()
		{
            // A freshly created ARGB_8888 bitmap has all pixels transparent, so videos show an
            // empty 1x1 poster instead of the default one.
            return Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 );
        }

        @Override
        public View getVideoLoadingProgressView()
		{

            // Inflated once and reused for every later video.
            if ( mVideoProgressView == null )
			{
                LayoutInflater inflater = LayoutInflater.from( getContext() );
                mVideoProgressView = inflater.inflate( R.layout.video_loading_progress, null );
            }

            return mVideoProgressView;
        }

		@Override
		public void onReceivedTitle( WebView view, String title )
		{
			// The activity title follows every title, including empty ones. Recovery runs only on
			// WebViews with known caching issues, only for the exact title "Webseite nicht
			// verfügbar" while online: the cache is cleared and the app restarts after 1000 ms, at
			// most once.
			chaynsWebView.getActivity().setTitle( title );

			if ( TextUtils.isEmpty( title ) )
			{
				return;
			}

			if ( !SlitteApp.isWebViewWithKnownCachingIssues() )
			{
				return;
			}

			if ( title.equalsIgnoreCase( "Webseite nicht verfügbar" ) && StaticMethods.hasNetworkConnection( SlitteApp.getAppContext() ) )
			{
				SlitteApp.clearCache();
				new Handler().postDelayed( () ->
										   {
											   if ( reloadForError )
												   return;
											   reloadForError = true;

											   try
											   {
												   StaticMethods.restartApp();
											   }
											   catch ( Exception e )
											   {
												   Log.e( TAG, e, "Failed to restart App, after possible service worker issues were detected" );
											   }
										   }, 1000 );
			}
		}
		// </editor-fold>

        @Override
        public void onProgressChanged( WebView view, int newProgress )
		{
            // Scales page progress 0 to 100 onto the window's 0 to 10000 progress range; for
            // example 50 becomes 5000.
            chaynsWebView.getActivity().getWindow().setFeatureInt( Window.FEATURE_PROGRESS, newProgress * 100 );
        }

        // <editor-fold defaultstate="collapsed" desc="Geo Location">
        @Override
        public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
		{
            // Location is allowed only for the current page's host. Passing false for retain means
            // the decision is not kept, so each request is checked again.
            callback.invoke( origin, origin != null && isPageOrigin( Uri.parse( origin ) ), false );
        }

		/** Whether the origin is the shown page's own host: only it gets the device's camera, microphone and location. */
		private boolean isPageOrigin( Uri origin )
		{
			String pageUrl = ChaynsWebView.this.getUrl();
			String pageHost = pageUrl != null ? Uri.parse( pageUrl ).getHost() : null;
			return pageHost != null && origin != null && pageHost.equalsIgnoreCase( origin.getHost() );
		}
		// </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="ErrorListener Handling">
        @Override
        public boolean onConsoleMessage( ConsoleMessage consoleMessage )
		{
			String sMessage = consoleMessage.message();
			if ( sMessage == null ) return super.onConsoleMessage( consoleMessage );

			if ( chaynsWebView.getErrorListener() != null )
			{
				// Only ERROR-level messages reach the error listeners. Each listener whose key
				// occurs in the message gets the line number, column 0, the source id and the
				// message, and several listeners can fire for one message.
				if ( consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR )
				{
					for ( Map.Entry<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> entry : chaynsWebView.getErrorListener().entrySet() )
					{
						// look for key in map
						if ( !sMessage.contains( entry.getKey() ) ) continue;

						AddErrorListenerCall.AddErrorListenerCallResponse res = new AddErrorListenerCall.AddErrorListenerCallResponse( consoleMessage.lineNumber(), 0, consoleMessage.sourceId(), sMessage );
						// call the value callback
						entry.getValue().callback( res );
					}
				}
			}

			// At any level, "net::ERR_FAILED" clears the cache on affected WebViews. After 2000 ms
			// it reloads the tab URL once, sharing the guard with the title recovery; a tag that
			// is not a Tab is caught and logged.
			if ( sMessage.contains( "net::ERR_FAILED" ) )
			{
				if ( SlitteApp.isWebViewWithKnownCachingIssues() )
				{
					// clear the cache for web views with known caching issues
					SlitteApp.clearCache();
				}

				new Handler().postDelayed( () ->
										   {
											   if ( reloadForError )
												   return;
											   reloadForError = true;

											   try
											   {
												   Tab tag = ( Tab ) ChaynsWebView.this.getTag();
												   // reload page
												   chaynsWebView.loadUrl( tag.getUrl() );
											   }
											   catch ( Exception e )
											   {
												   Log.e( "onConsoleMessage", e, "Failed to reload Tapp after clear cache" );
											   }
										   }, 2000 );
			}
			return super.onConsoleMessage( consoleMessage );
        }
		// </editor-fold>

        @Override
        public void onShowCustomView( View videoView, CustomViewCallback callback )
		{
            super.onShowCustomView( videoView, callback );

            // Only one video at a time: a second request while one is showing is refused right
            // away through its callback.
            if ( mTempCustomView != null )
			{
                callback.onCustomViewHidden();
                return;
            }

            mTempCustomView = videoView;
            // The video is shown only when the activity offers an HTML5 video container; the
            // action bar is also hidden for web activities. Without a container, the state is
            // reset and the request is refused.
            if ( chaynsWebView.getActivity() instanceof BaseFragmentActivity )
			{
                customViewContainer = ( ( BaseFragmentActivity ) chaynsWebView.getActivity() ).getHTML5VideoContainer();
                if ( customViewContainer != null )
				{
                    customViewContainer.setVisibility( View.VISIBLE );
                    customViewContainer.addView( videoView );
                    mCallback = callback;
                    if ( chaynsWebView.getActivity() instanceof BaseFragmentWebActivity && ( ( BaseFragmentWebActivity ) chaynsWebView.getActivity() ).getSupportActionBar() != null )
					{
                        ( ( BaseFragmentWebActivity ) chaynsWebView.getActivity() ).getSupportActionBar().hide();
                    }
                    return;
                }
            }

            mTempCustomView = null;
            callback.onCustomViewHidden();

        }

        public boolean isCustomViewActive()
		{
            // Checked by canGoBack, goBack, onPause and stopHTML5Video to decide whether a video
            // has to be closed first.
            return mTempCustomView != null;
        }

        public int getContentHeight()
		{
            // Returns the outer view's full vertical scroll range in pixels, not the page's own
            // content height.
            return ChaynsWebView.this.computeVerticalScrollRange();
        }
    }
}
