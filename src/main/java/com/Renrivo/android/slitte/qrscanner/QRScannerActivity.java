/*
 * Shows a slide-in panel with a Camera2 preview, feeds camera frames to a Play Services vision
 * BarcodeDetector limited to QR codes, and returns the first decoded text as the activity result,
 * optionally with a location fix. onCreate builds the panel from intent extras and loads its
 * animations. onResume starts a background HandlerThread, a fresh detector and the TextureView;
 * when the texture becomes available the camera is opened, and onOpened sizes the preview surface
 * and ImageReader and starts a repeating capture session. Each ImageReader frame goes through
 * sendImageToDetector to the detector processor, which calls setScanResult and finishes. onPause
 * always tears the camera down and finishes, and the auto-close timer, the finish broadcast, the
 * out animation and camera errors also end the activity.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.FontManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields are shared between the main thread and the camera background thread: onResume and
 * onPause build and tear down the camera objects in a fixed order, while the ImageReader listener
 * runs on mBackgroundHandler and reads mPreviewViewSize and mBarcodeDetector.
 */
@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class QRScannerActivity extends AppCompatActivity {

    /* -------------------------------------- Constants -------------------------------------- */

    private static final String TAG = QRScannerActivity.class.getName();

    // Bundle key for the scanned text: setScanResult stores the decoded value here, or an empty
    // string, and the auto-close task stores null here.
    public static String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
    // Bundle key for the serialized GeoLocation; it is only filled when INTENT_EXTRA_GEOLOCATION
    // was present and a fix arrived before the result was set.
    public static String INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE";
    // Read in configureDialogStyle; a missing or empty value hides tvSubtitle, and with no title
    // as well the whole header row is hidden.
    public static final String INTENT_EXTRA_DIALOG_SUBTITLE = "INTENT_EXTRA_DIALOG_SUBTITLE";
    public static final String INTENT_EXTRA_DIALOG_TITLE = "INTENT_EXTRA_DIALOG_TITLE";
    // Int extra giving the auto-close delay in milliseconds, passed directly to Timer.schedule; a
    // missing value defaults to -1, and zero or negative disables the timer.
    public static final String INTENT_EXTRA_AUTO_CLOSE = "INTENT_EXTRA_AUTO_CLOSE";
    // Only the presence of this extra matters; it builds the pixel grid and starts its random
    // blinking loop.
    public static final String INTENT_EXTRA_CCANIMATION = "INTENT_EXTRA_CCANIMATION";
    // Presence starts a single location request, provided fine location permission is granted and
    // Play Services are available.
    public static final String INTENT_EXTRA_GEOLOCATION = "INTENT_EXTRA_GEOLOCATION";
    // Presence makes getCameraId look for a front-facing lens instead of a back-facing one.
    public static final String INTENT_EXTRA_FRONT_CAMERA = "INTENT_EXTRA_FRONT_CAMERA";

    // Presence sets noPermissions, which makes onResume and onPause skip all camera work and shows
    // llNoPermission.
    public static final String NO_PERMISSIONS = "NO_PERMISSIONS";
    // Without this extra the root layout gets a bottom margin equal to the bottom navigation
    // height.
    public static final String NO_BOTTOM_NAV = "NO_BOTTOM_NAV";

    // Action the dynamically registered receiver accepts; receiving it ends the scan with an empty
    // result.
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";

    // Passed as the result code to setResult, so callers see this value instead of RESULT_OK on
    // both scan and timeout results.
    public static int REQUEST_IMAGE_CAPTURE = 44812;

    /* ---------------------------------- Member variables ---------------------------------- */

    private Timer mAutoCloseTimer = null;

    private LinearLayout mainLayoutQR;
    private TextureView mTvCameraPreview;
    // Set in onSurfaceTextureAvailable; while it is null, setupCameraDevice will not open the
    // camera and the image listener drops frames.
    private Size mPreviewViewSize = null;
    private BarcodeDetector mBarcodeDetector;
    // Created with a capacity of one image, so each frame must be closed before the next can be
    // acquired.
    private ImageReader mImageReader;
    // Created in configurePreviewSurface from the TextureView and released in onDestroy; the
    // listener returns false from onSurfaceTextureDestroyed, so the view leaves this release to
    // the activity.
    private SurfaceTexture mPreviewTexture = null;
    private Surface mPreviewSurface = null;
    // Set from the onOpened callback; the null checks in configureImageReader,
    // getBestTextureViewSize and onConfigured depend on it.
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private CameraCharacteristics mCameraCharacteristics;
    // One builder shared by the session start, the flash toggle and pinch zoom; each change is
    // rebuilt and re-submitted as the repeating request, so the flash and crop settings carry over
    // into one another.
    protected CaptureRequest.Builder captureRequestBuilder;
    protected CameraCaptureSession mCameraCaptureSession;

    // Looper of the camera background thread, created in onResume and cleared in onPause; it
    // carries ImageReader callbacks and the repeating request callbacks.
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    // Loaded in setAnimations; the end of mainViewOutAnimation finishes the activity, so any call
    // to hide() also closes the scanner.
    private Animation mainViewInAnimation;
    private Animation mainViewOutAnimation;
    private Animation fillerLayoutInAnimation;
    private Animation fillerLayoutOutAnimation;
    private View fillerLayout;


    private boolean withDialogTitle;
    private boolean withDialogSubTitle;
    // When true, the camera pipeline is never built; set from the NO_PERMISSIONS extra or by
    // showNoPermissionsDialog.
    private boolean noPermissions;
    private boolean withGeoLocation;
    // Written by the GPS callback and read in setScanResult; it stays null if no fix arrived
    // before the scan finished.
    private RequestGeoLocationCall.GeoLocation geoLocation;
    private boolean ccAnimation;
    // Handler and runnable of the blinking loop, which reposts itself every 300 ms until onDestroy
    // removes the callbacks.
    private Handler tobitLogoHandler;
    private Runnable ccAnimationRunnable;
    // Holds every pixel view built by createTobitLogo in creation order; the blinking loop walks
    // this list.
    private ArrayList<ImageView> tobitLogoImages = new ArrayList<>();

    // Read from FLASH_INFO_AVAILABLE in setCameraDevice; the flash button does nothing while it is
    // false, and isTorchOn tracks which flash mode was last requested.
    private boolean isFlashSupported;
    private boolean isTorchOn;

    /* ---------------------------------- Lifecycle methods ---------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets no enter animation and a fade-out for the outgoing screen when the scanner opens.
        overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
        super.onCreate(savedInstanceState);

        // A cancelled Timer cannot schedule again, so this instance is used for the first schedule
        // and onTouch replaces it after each cancel.
        mAutoCloseTimer = new Timer();
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // within the app reach finishActivityReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishActivityReceiver, new IntentFilter(BROADCAST_FINISH_ACTIVITY), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishActivityReceiver, new IntentFilter(BROADCAST_FINISH_ACTIVITY));
        }

        setContentView(R.layout.qrscanner_activity_main);
        // Keeps the display on while the preview runs, so a slow scan does not let the screen time
        // out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failure to lock portrait is only printed, and the scanner then follows the current
        // orientation.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // fillerLayout must be looked up before configureDialogStyle, which attaches its click
        // listener, and before setAnimations, whose end listener hides it.
        this.fillerLayout = findViewById(R.id.backgroundOverlay);
        // Order matters: configureDialogStyle assigns mainLayoutQR and, through createTobitLogo,
        // fills tobitLogoImages and sets ccAnimation; setAnimations reads all of these, and show()
        // in onStart needs mainLayoutQR and the loaded animations.
        configureDialogStyle();
        configureBtnClose();
        configureFlashBtn();
        setAnimations();
    }

    // Sets noPermissions so that later onResume and onPause calls skip camera setup, and reveals
    // the no-permissions text.
    private void showNoPermissionsDialog() {
        noPermissions = true;
        TextView tvNoPermissions = findViewById(R.id.tvNoPermissions);
        tvNoPermissions.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // show() runs on every onStart, so the slide-in and fade-in replay whenever the activity
        // becomes visible.
        show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background thread starts first because the ImageReader and the repeating request
        // take its handler; the detector is created next so frames have a target; the preview view
        // comes last because it may open the camera.
        if (!noPermissions) {
            startBackgroundThread();
            configureBarcodeDetector();
            setTvCameraPreview((TextureView) findViewById(R.id.tvCameraPreview));
            // The countdown restarts on each resume; resetAutoCloseTimer in onPause cancels it.
            setAutoCloseTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled first so that the close task cannot fire while the camera is
        // being torn down.
        resetAutoCloseTimer();
        if (!noPermissions) {
            // The camera objects are closed before the thread that receives their callbacks is
            // quit and joined.
            closeCamera();
            stopBackgroundThread();
        }
        // The scanner never survives being paused; leaving the screen ends it without setting a
        // result here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws when the receiver is not registered, so failures are only
            // printed and teardown continues.
            unregisterReceiver(finishActivityReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The blinking runnable reposts itself from a finally block, so it keeps running until its
        // callbacks are removed here.
        if (tobitLogoHandler != null && ccAnimationRunnable !=null) {
            tobitLogoHandler.removeCallbacks(ccAnimationRunnable);
        }

        // The Surface is released before the SurfaceTexture it wraps.
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
        }
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
    }


    // Needs mainLayoutQR and the in animations, so it must run after configureDialogStyle and
    // setAnimations; the panel slides in while the overlay fades in over the same 200 ms.
    public void show() {
        mainLayoutQR.setVisibility(View.VISIBLE);
        mainLayoutQR.startAnimation(mainViewInAnimation);
        fillerLayout.startAnimation(fillerLayoutInAnimation);
    }

    // Starts only the out animations; the end listener on mainViewOutAnimation hides both views
    // and finishes without setting a result.
    public void hide() {
        mainLayoutQR.startAnimation(mainViewOutAnimation);
        fillerLayout.startAnimation(fillerLayoutOutAnimation);
    }


    /**
     * konfiguriere Dialog Stil mit Titel und Untertitel
     */
    private void configureDialogStyle() {

        // Title and subtitle stay null unless their extras exist; TextUtils.isEmpty treats null
        // and "" alike, so either value hides the view.
        String title = null;
        String subTitle = null;
        Intent intent = getIntent();

        if (intent != null) {

            if (intent.hasExtra(NO_PERMISSIONS)) {
                noPermissions = true;
            }

            if (intent.hasExtra(INTENT_EXTRA_DIALOG_TITLE)) {
                title = intent.getStringExtra(INTENT_EXTRA_DIALOG_TITLE);
            }

            if (intent.hasExtra(INTENT_EXTRA_DIALOG_SUBTITLE)) {
                subTitle = intent.getStringExtra(INTENT_EXTRA_DIALOG_SUBTITLE);
            }

            // The root RelativeLayout's bottom margin is set to the bottom_navigation_height
            // dimension, keeping the panel above the navigation bar.
            if (!intent.hasExtra(NO_BOTTOM_NAV)) {
                RelativeLayout rlRoot = findViewById(R.id.rlRoot);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlRoot.getLayoutParams();
                int margin = (int) getResources().getDimension(R.dimen.bottom_navigation_height);

                params.bottomMargin = margin;
                rlRoot.requestLayout();
            }

            // The grid is built before ccAnimation is set; setAnimations, which runs later in
            // onCreate, needs both the flag and a non-empty tobitLogoImages list to start
            // blinking.
            if (intent.hasExtra(INTENT_EXTRA_CCANIMATION)) {
                createTobitLogo();
                ccAnimation = true;
            }

            // withGeoLocation is set even when no fix can be requested; on API levels below 23 or
            // without fine location permission no request is made, and the result simply carries
            // no location.
            if (intent.hasExtra(INTENT_EXTRA_GEOLOCATION)) {
                withGeoLocation = true;

                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(SlitteActivity.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // If Play Services are not usable and the error can be resolved by the
                        // user, the standard error dialog is shown; any other error is ignored and
                        // no location is requested.
                        int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

                        if (res != ConnectionResult.SUCCESS) {

                            // Show error dialog
                            if (GooglePlayServicesUtil.isUserRecoverableError(res)) {
                                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(res, this, BaseFragmentActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES);
                                if (dialog != null) {
                                    dialog.show();
                                }
                            }
                        } else {
                            // Only requested when the API client is already connected; the
                            // callback keeps the first fix, stores longitude and latitude as
                            // string preferences, then stops updates, so at most one fix is taken.
                            if (SlitteApp.isGoogleApiClientConnected()) {
                                GPSManager.getINSTANCE().startLiveLocationData(loc -> {
                                    geoLocation = new RequestGeoLocationCall.GeoLocation(loc.getLatitude(), loc.getLongitude(), loc.getSpeed());
                                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(loc.getLongitude()));
                                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(loc.getLatitude()));
                                    GPSManager.getINSTANCE().stopLiveLocationData();
                                });
                            }
                        }
                    }
                }
            }
        }
        // The font file named by FontManager is loaded from assets once and applied to both title
        // and subtitle.
        Typeface font = Typeface.createFromAsset(getAssets(), FontManager.getFontName());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTypeface(font);

        // The title colour from ColorManager is applied only when SlitteApp.isChaynsApp() is
        // false.
        if (!SlitteApp.isChaynsApp()) {
            tvTitle.setTextColor(ColorManager.getINSTANCE().getTitle());
        }

        // A tap on the dimmed overlay runs hide(), which ends the activity through the out
        // animation's listener.
        fillerLayout.setOnClickListener(v -> hide());

        mainLayoutQR = findViewById(R.id.mainLayoutQR);

        // Giving the panel its own click listener makes it consume taps, so taps inside the panel
        // do not fall through to the overlay and close it.
        mainLayoutQR.setOnClickListener(v -> Log.v(TAG, "CP clicked..."));
        LinearLayout llHeaders = findViewById(R.id.llHeaders);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
            withDialogTitle = true;
        }

        TextView tvSubtitle = findViewById(R.id.tvSubtitle);
        tvSubtitle.setTypeface(font);

        if (TextUtils.isEmpty(subTitle)) {
            tvSubtitle.setVisibility(View.GONE);


        } else {
            tvSubtitle.setText(subTitle);
            withDialogSubTitle = true;
        }

        // The header container is hidden only when both title and subtitle are empty.
        if (!withDialogTitle && !withDialogSubTitle) {
            llHeaders.setVisibility(View.GONE);
        }

        LinearLayout llNoPermission = findViewById(R.id.llNoPermission);
        // Returns early when the layout has no llNoPermission view, leaving the permission state
        // shown only through tvNoPermissions.
        if (llNoPermission == null) {
            return;
        }
        llNoPermission.setVisibility(noPermissions ? View.VISIBLE : View.GONE);
    }

    // Builds eight rows into llTobitLogo, each a RelativeLayout with a start-aligned group and/or
    // an end-aligned group of tobit_pixel images; per row i the counts are 0: 4 start, 1: 3+1, 2:
    // 2+2, 3: 1+3, 4: 2 end, 5: 1+1, 6: 3 start, 7: 5 start, which makes 28 pixels in all, each
    // added to tobitLogoImages.
    private void createTobitLogo() {

        LinearLayout llLogo = findViewById(R.id.llTobitLogo);
        Random r = new Random();

        for (int i = 0; i < 8; i++) {
            RelativeLayout rl = new RelativeLayout(this);
            rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout linearLayout1 = new LinearLayout(this);
            linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout1.setGravity(Gravity.START);

            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout2.setGravity(Gravity.END);
            // ALIGN_PARENT_END pins the second group to the right edge of the row, while the first
            // group stays at the start.
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_END);

            switch (i) {
                case 7:
                    // Rows 7, 6 and 5 indent their start group by one, two and three
                    // tobit_logo_padding units; the other rows start flush.
                    linearLayout1.setPadding((int) getResources().getDimension(R.dimen.tobit_logo_padding), 0, 0, 0);

                    for (int z = 0; z < 5; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        // nextInt(3) yields 0, 1 or 2, so the sum is 2, 3 or 4 and is even for two
                        // of the three values; each pixel starts visible at alpha 0.7 with
                        // probability 2/3, otherwise at alpha 0.
                        boolean visible = ((r.nextInt(3) + 2) % 2 == 0);
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }
                    rl.addView(linearLayout1, layoutParams1);
                    break;
                case 6:
                    linearLayout1.setPadding((int) getResources().getDimension(R.dimen.tobit_logo_padding) * 2, 0, 0, 0);

                    for (int z = 0; z < 3; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }
                    rl.addView(linearLayout1, layoutParams1);
                    break;
                case 5:
                    linearLayout1.setPadding((int) getResources().getDimension(R.dimen.tobit_logo_padding) * 3, 0, 0, 0);

                    for (int z = 0; z < 1; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }

                    for (int z = 0; z < 1; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout2.addView(image);
                        tobitLogoImages.add(image);
                    }

                    rl.addView(linearLayout1, layoutParams1);
                    rl.addView(linearLayout2, layoutParams2);

                    break;
                case 4:
                    for (int z = 0; z < 2; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout2.addView(image);
                        tobitLogoImages.add(image);
                    }
                    rl.addView(linearLayout2, layoutParams2);
                    break;
                case 3:

                    for (int z = 0; z < 1; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }

                    for (int z = 0; z < 3; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout2.addView(image);
                        tobitLogoImages.add(image);
                    }

                    rl.addView(linearLayout1, layoutParams1);
                    rl.addView(linearLayout2, layoutParams2);

                    break;
                case 2:

                    for (int z = 0; z < 2; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }

                    for (int z = 0; z < 2; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout2.addView(image);
                        tobitLogoImages.add(image);
                    }

                    rl.addView(linearLayout1, layoutParams1);
                    rl.addView(linearLayout2, layoutParams2);
                    break;
                case 1:

                    for (int z = 0; z < 3; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }

                    for (int z = 0; z < 1; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout2.addView(image);
                        tobitLogoImages.add(image);
                    }

                    rl.addView(linearLayout1, layoutParams1);
                    rl.addView(linearLayout2, layoutParams2);
                    break;
                case 0:

                    for (int z = 0; z < 4; z++) {
                        ImageView image = new ImageView(this);
                        image.setImageResource(R.drawable.tobit_pixel);
                        boolean visible = (r.nextInt(3) + 2) % 2 == 0;
                        image.setAlpha(visible ? 0.7f : 0f);
                        linearLayout1.addView(image);
                        tobitLogoImages.add(image);
                    }

                    rl.addView(linearLayout1, layoutParams1);
                    break;
            }
            // Rows are appended in loop order, so row 0 with four start pixels is added first and
            // row 7 last.
            llLogo.addView(rl);
        }
    }

    private void setAnimations() {


        // Resource animations are loaded and then forced to 200 ms with no start offset, so each
        // in and out pair runs together.
        mainViewInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        fillerLayoutInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mainViewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        fillerLayoutOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);


        mainViewInAnimation.setStartOffset(0);
        mainViewInAnimation.setDuration(200);

        fillerLayoutInAnimation.setStartOffset(0);
        fillerLayoutInAnimation.setDuration(200);

        mainViewOutAnimation.setStartOffset(0);
        mainViewOutAnimation.setDuration(200);

        fillerLayoutOutAnimation.setStartOffset(0);
        fillerLayoutOutAnimation.setDuration(200);

        // Only the main out animation carries a listener; because the overlay fade uses the same
        // 200 ms, both views are hidden together before finish(), and the exit transition is
        // suppressed.
        mainViewOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainLayoutQR.setAnimation(null);
                mainLayoutQR.setVisibility(View.GONE);

                fillerLayout.setAnimation(null);
                fillerLayout.setVisibility(View.GONE);

                finish();
                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fillerLayoutOutAnimation.setInterpolator(new AccelerateInterpolator());
        fillerLayoutInAnimation.setInterpolator(new DecelerateInterpolator());
        mainViewOutAnimation.setInterpolator(new AccelerateInterpolator());
        mainViewInAnimation.setInterpolator(new DecelerateInterpolator());


        // The blinking loop runs only when the CC extra was given and createTobitLogo produced
        // pixels.
        if (ccAnimation) {

            if (tobitLogoImages != null && (tobitLogoImages.size() > 0)) {

                final Random r = new Random();

                tobitLogoHandler = new Handler();
                ccAnimationRunnable = new Runnable() {
                    public void run() {
                        try {
                            for (int i = 0; i < tobitLogoImages.size(); i++) {

                                // Here the sum is 1, 2 or 3 and only 2 is even, so each tick shows
                                // a pixel with probability 1/3; the tick animates every pixel from
                                // its current alpha to the new one over 400 ms, longer than the
                                // 300 ms period, so a new animator may start from a mid-fade
                                // value.
                                boolean visible = (r.nextInt(3) + 1) % 2 == 0;
                                float newAlpha = visible ? 0.7f : 0f;
                                float currentAlpha = tobitLogoImages.get(i).getAlpha();

                                ObjectAnimator animator = ObjectAnimator.ofFloat(tobitLogoImages.get(i), "alpha", currentAlpha, newAlpha);
                                animator.setTarget(tobitLogoImages.get(i));
                                animator.setDuration(400);
                                animator.start();
                            }
                        } finally {
                            // Always reschedule, even if animating the pixels throws
                            tobitLogoHandler.postDelayed(this, 300);
                        }
                    }
                };

                // The first tick runs synchronously inside onCreate, and every later tick is
                // posted from the finally block.
                ccAnimationRunnable.run();
            }
        }
    }

    // The btGoSettings button opens this package's system app-details screen, where the user can
    // grant the missing permissions.
    private void configureBtnClose() {

        Button btnClose = findViewById(R.id.btGoSettings);
        btnClose.setOnClickListener(view -> {
            Uri packageUri = Uri.fromParts("package", getPackageName(), null);

            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(packageUri);

            startActivity(settingsIntent);
        });

        // The button colour defaults to the active dialog button colour; a visible site view
        // overrides it with a light-mode ColorManager built from that view's colour string,
        // otherwise isChaynsApp() selects the default scheme colour.
        int buttonColor = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();

        if (SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
            // Color.parseColor throws on a string it cannot parse, so getChaynsSiteViewColor must
            // return a valid colour string whenever the site view is visible.
            ColorManager tcca = new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT);
            buttonColor = tcca.getDialogButtonBackgroundActive();
        } else if (SlitteApp.isChaynsApp()) {
            buttonColor = SlitteApp.getDefaultColorSchemeColor();
        }

        // The rounded_corner resource must inflate to a GradientDrawable, because the background
        // is cast to it in order to tint it.
        btnClose.setBackgroundResource(R.drawable.rounded_corner);
        GradientDrawable drawable = (GradientDrawable) btnClose.getBackground();
        drawable.setColor(buttonColor);
    }

    // The colour is chosen with the same rules as in configureBtnClose and is used as the lit tint
    // of the bolt icon.
    private void configureFlashBtn() {

        int buttonColor = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();

        if (SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
            ColorManager tcca = new ColorManager(Color.parseColor(SlitteActivity.getInstance().getChaynsSiteViewColor()), ColorManager.MODE.LIGHT);
            buttonColor = tcca.getDialogButtonBackgroundActive();
        } else if (SlitteApp.isChaynsApp()) {
            buttonColor = SlitteApp.getDefaultColorSchemeColor();
        }

        final int color = buttonColor;

        final Button btnFlash = findViewById(R.id.btnFlash);
        Bitmap icon = SlitteActivity.getInstance().iconAsBitmap("fa-bolt", false, false, false);
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        // mutate() gives this drawable its own state, so changing its colour filter does not alter
        // other drawables that share the icon's state.
        drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
        btnFlash.setBackground(drawable);
        btnFlash.setAlpha(0.5f);

        // Each click flips FLASH_MODE between OFF and TORCH in the shared builder and re-submits
        // the repeating request; isTorchOn and the icon tint change only after the request
        // succeeds, so on an exception, such as a missing session, both stay unchanged.
        btnFlash.setOnClickListener(view -> {
            try {
                if (!isFlashSupported)
                    return;
                if (isTorchOn) {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    mCameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                    drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
                    btnFlash.setBackground(drawable);
                    isTorchOn = false;
                } else {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    mCameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                    drawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    btnFlash.setBackground(drawable);
                    isTorchOn = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    // Drops the frame while no detector exists or the activity is finishing; otherwise copies the
    // Y plane bytes and then the plane 2 bytes into one array, labels it NV21 with the image's
    // width and height, and hands it to the detector.
    private void sendImageToDetector(Image image) {

        if (mBarcodeDetector == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        try {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            // remaining() counts the bytes from the buffer position to its limit; for example,
            // with 786,432 Y bytes the plane 2 bytes start at index 786,432 of data, and the array
            // length is the sum of both.
            int ySize = yBuffer.remaining();
            int vSize = vBuffer.remaining();

            byte[] data = new byte[ySize + vSize];

            yBuffer.get(data, 0, ySize);
            vBuffer.get(data, ySize, vSize);

            ByteBuffer converted = ByteBuffer.wrap(data);
            Frame barcodeFrame = new Frame.Builder().setImageData(converted, image.getWidth(), image.getHeight(), ImageFormat.NV21).build();

            // receiveFrame runs detection and passes any results to the processor attached in
            // configureBarcodeDetector; exceptions are logged and the frame is lost.
            mBarcodeDetector.receiveFrame(barcodeFrame);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send Image to detector", new LogData().add("ex", e));
        }
    }


    /* ---------------------------------- Auxiliary methods ---------------------------------- */

    private void setAutoCloseTimer() {

        // Returns without scheduling when the timer was never created, the intent is missing, or
        // the delay is not positive; a value of 30000, for example, closes the scanner after 30
        // seconds.
        if (mAutoCloseTimer == null) {
            return;
        }

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        int timeout = intent.getIntExtra(INTENT_EXTRA_AUTO_CLOSE, -1);

        if (timeout <= 0) {
            return;
        }

        // Runs on the Timer's own thread; unlike setScanResult it stores null instead of "" and
        // never adds a location, so callers can tell a timeout from a scan.
        TimerTask closeTask = new TimerTask() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(INTENT_QR_CODE_RESULT, null);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(REQUEST_IMAGE_CAPTURE, intent);
                finish();
            }
        };

        mAutoCloseTimer.schedule(closeTask, timeout);
    }

    // cancel() stops every pending task and leaves the timer unusable, and purge() drops cancelled
    // tasks from its queue; this is why onTouch creates a new Timer before scheduling again.
    private void resetAutoCloseTimer() {

        if (mAutoCloseTimer == null) {
            return;
        }

        mAutoCloseTimer.cancel();
        mAutoCloseTimer.purge();
    }

    // Both the ImageReader surface and the preview surface are targets of one request, so every
    // preview frame also reaches the detector; if the reader or surface is missing, the exception
    // is printed and no session starts.
    private void startCaptureSession() {

        try {
            captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(mImageReader.getSurface());
            captureRequestBuilder.addTarget(mPreviewSurface);

            List<Surface> surfaces = Arrays.asList(mImageReader.getSurface(), mPreviewSurface);
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {

                    // With no camera device held, the configured session is neither stored nor
                    // started.
                    if (mCameraDevice == null) {
                        return;
                    }

                    /* --- Use automatic 3A control --- */
                    mCameraCaptureSession = cameraCaptureSession;
                    // CONTROL_MODE_AUTO lets the device run its own auto-exposure, auto-focus and
                    // white balance for the preview.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                    /* Finally start request */
                    try {
                        // The repeating request keeps frames flowing to both surfaces until it is
                        // replaced by the flash or zoom code or the session closes.
                        mCameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onClosed(@NonNull CameraCaptureSession session) {
                    // The field is cleared only when the closed session is the one still stored,
                    // so a callback from an older session cannot clear a newer one.
                    if (mCameraCaptureSession != null && mCameraCaptureSession.equals(session)) {
                        mCameraCaptureSession.close();
                        mCameraCaptureSession = null;
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Log.v(TAG, "CameraCaptureSession -> onConfigureFailed");
                }
            }, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Releases the device, session, image reader and detector in that order; a new detector is
    // built on the next onResume.
    private void closeCamera() {

        if (mCameraDevice != null) {
            mCameraDevice.close();
        }

        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
        }

        if (mImageReader != null) {
            mImageReader.close();
        }

        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
        }
    }

    // The camera opens only after onSurfaceTextureAvailable has stored mPreviewViewSize; the lens
    // direction comes from the front-camera extra.
    @SuppressWarnings("MissingPermission")
    private void setupCameraDevice(int width, int height) {

        if (mPreviewViewSize == null) {
            return;
        }

        boolean shouldUseFrontCamera = shouldUseFrontCamera();
        getCameraDevice(shouldUseFrontCamera);
    }

    // Caches the CameraManager on first use; setCameraDevice reads mCameraManager directly and
    // relies on getCameraDevice having filled it before the camera opened.
    private CameraManager getCameraManager() {

        if (mCameraManager != null) {
            return mCameraManager;
        }

        mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        return mCameraManager;
    }

    // Only the presence of INTENT_EXTRA_FRONT_CAMERA counts; its value is ignored.
    private boolean shouldUseFrontCamera() {

        Intent intent = getIntent();

        if (intent == null) {
            return false;
        }

        boolean shouldUseFrontCamera = intent.hasExtra(INTENT_EXTRA_FRONT_CAMERA);
        return shouldUseFrontCamera;
    }

    // On Android M and above, a missing CAMERA permission makes this return silently, so no
    // preview appears and no result is set.
    private void getCameraDevice(boolean shouldUseFrontCamera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        CameraManager cameraManager = getCameraManager();

        try {
            String cameraId = getCameraId(shouldUseFrontCamera);

            if (cameraId == null) {
                return;
            }

            // With a null handler, the state callbacks run on the calling thread's looper, here
            // the main thread, so setCameraDevice also runs there.
            cameraManager.openCamera(cameraId, mCameraDeviceStateCallback, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Returns the first id, in list order, whose LENS_FACING matches the requested direction;
    // cameras with no facing value or another facing are skipped, and null means no camera is
    // opened.
    private String getCameraId(boolean shouldUseFrontCamera) throws CameraAccessException {
        CameraManager cameraManager = getCameraManager();

        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristic.get(CameraCharacteristics.LENS_FACING);

            if (facing != null) {
                if (shouldUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return cameraId;
                }

                if (!shouldUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            }
        }

        return null;
    }

    // After reading the characteristics and flash support, it sizes the preview buffer, creates
    // the ImageReader, resizes the TextureView and starts the session; the session must come last
    // because it needs both surfaces.
    private void setCameraDevice(CameraDevice cameraDevice) {

        mCameraDevice = cameraDevice;

        if (mCameraDevice == null) {
            return;
        }

        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraDevice.getId());
            // Check if the flash is supported.
            Boolean available = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE entry counts as no flash.
            isFlashSupported = available == null ? false : available;
        } catch (Exception ex) {
            Log.w(TAG, "setCameraDevice", new LogData().add("ex_message", ex.getMessage()));
        }


        Size bestSizes = getBestPreviewSize(mCameraCharacteristics);
        configurePreviewSurface(bestSizes);
        configureImageReader();
        setAspectRatioTextureView();

        startCaptureSession();
    }

    // Moves the texture listener to the new view, sets its height to the screen height in pixels,
    // and makes the flCameraPreview container square; for example, a 1080 px wide screen with a 60
    // px side margin gives a 1020 by 1020 container.
    private void setTvCameraPreview(TextureView textureView) {

        if (mTvCameraPreview != null) {
            mTvCameraPreview.setSurfaceTextureListener(null);
        }

        mTvCameraPreview = textureView;

        if (mTvCameraPreview == null) {
            return;
        }

        mTvCameraPreview.setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTvCameraPreview.getLayoutParams();
        params.height = height;

        int margin = (int) getResources().getDimension(R.dimen.qrscanner_camera_textureview_sideMargin);

        FrameLayout fl = findViewById(R.id.flCameraPreview);
        final LinearLayout.LayoutParams cameraViewLayoutParams = (LinearLayout.LayoutParams) fl.getLayoutParams();
        cameraViewLayoutParams.height = cameraViewLayoutParams.width = width - margin;

        int topMargin = (int) getResources().getDimension(R.dimen.qrscanner_camera_textureview_topMargin);
        cameraViewLayoutParams.topMargin = topMargin;

        fl.requestLayout();
        mTvCameraPreview.requestLayout();

        mTvCameraPreview.setSurfaceTextureListener(surfaceTextureListener);
        mTvCameraPreview.setOnTouchListener((v, event) -> onTouch(v, event));
        // On the first resume mPreviewViewSize is still null, so this call does nothing and the
        // camera opens from onSurfaceTextureAvailable instead.
        setupCameraDevice(mTvCameraPreview.getWidth(), mTvCameraPreview.getHeight());
    }

    // Pinch zoom: maxZoom is ten times the maximum digital zoom, capped at 45, and each
    // multi-touch move changes zoom_level by one step between 1 and maxZoom. With a 4000 by 3000
    // active array and a maximum of 4.0 (maxZoom 40), level 5 gives cropW = 3900/100*5 = 195,
    // rounded down to 192, and cropH = 2925/100*5 = 145, rounded down to 144.
    public boolean onTouch(View v, MotionEvent event) {

        if (mCameraCharacteristics == null || mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) == null) {
            return false;
        }

        float maxZoom = (mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)) * 10;

        if (maxZoom > 45) {
            maxZoom = 45;
        }

        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (event.getPointerCount() > 1) {

            float currentFingerSpacing;
            currentFingerSpacing = getFingerSpacing(event);

            if (finger_spacing != 0) {
                if (currentFingerSpacing > finger_spacing && maxZoom > zoom_level) {
                    zoom_level++;
                } else if (currentFingerSpacing < finger_spacing && zoom_level > 1) {
                    zoom_level--;
                }

                int minW = (int) (rect.width() / (maxZoom));
                int minH = (int) (rect.height() / (maxZoom));
                int difW = rect.width() - minW;
                int difH = rect.height() - minH;
                int cropW = (difW / 100 * (int) zoom_level);
                int cropH = (difH / 100 * (int) zoom_level);
                // Subtracting the two low bits rounds the crop down to a multiple of 4: 195 & 3 is
                // 3, giving 192.
                cropW -= cropW & 3;
                cropH -= cropH & 3;
                Rect zoom = new Rect(cropW, cropH, rect.width() - cropW, rect.height() - cropH);

                // Every zoom step restarts the auto-close countdown with a fresh Timer, because
                // the cancelled one cannot schedule again.
                resetAutoCloseTimer();
                mAutoCloseTimer = new Timer();
                setAutoCloseTimer();

                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }
            // The first multi-touch event only records a baseline, because finger_spacing is 0
            // until then; later events compare against the previous event's spacing.
            finger_spacing = currentFingerSpacing;
        }

        // The request is re-submitted on every touch event, including single-finger ones; a
        // missing builder or session shows up as a caught exception, and the touch is still
        // consumed.
        try {
            mCameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // Euclidean distance in pixels between the first two pointers; callers must make sure there
    // are at least two.
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Last measured spacing between two fingers in pixels, and the current zoom step used as the
    // crop multiplier in onTouch.
    public float finger_spacing = 0;
    public int zoom_level = 1;

    /* ---------------------------------- Camera helpers ---------------------------------- */

    /**
     * Starts a background thread and its Looper for the camera functions
     */
    protected void startBackgroundThread() {
        // The thread must be started before getLooper() is called, so that the Handler binds to
        // its looper.
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the background thread and its Looper
     */
    protected void stopBackgroundThread() {
        // quitSafely lets messages already due run, and join then waits for the thread to end; the
        // fields are cleared only if the join completes without an exception.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void configureBarcodeDetector() {
        // Only QR codes are decoded; other barcode formats are ignored.
        int barcodeFormats = Barcode.QR_CODE;
        mBarcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(barcodeFormats).build();

        // A non-operational detector gets no processor, so frames still reach it but no result is
        // ever delivered.
        if (!mBarcodeDetector.isOperational()) {
            Log.w(TAG, "BarcodeDetector not operational");
            return;
        }

        Log.v(TAG, "BarcodeDetector operational");
        mBarcodeDetector.setProcessor(mBarcodeDetectorProcessor);
    }

    // The texture's buffer size is set to the chosen camera size so the camera output matches it,
    // and the Surface wrapping the texture becomes a capture target.
    private void configurePreviewSurface(Size previewSize) {
        mPreviewTexture = mTvCameraPreview.getSurfaceTexture();
        mPreviewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Log.v(TAG, "Configure SurfaceTexture", new LogData().add("w", String.valueOf(previewSize.getWidth())).add("h", String.valueOf(previewSize.getHeight())));
        mPreviewSurface = new Surface(mPreviewTexture);
    }

    /**
     * Sizes the TextureView based on the screen width, aspect ratio and density.
     */
    private void setAspectRatioTextureView() {

        // At density 3 or more, screens with a width-to-height ratio of at most 0.6 get a view
        // 1.05 times the screen width wide and one screen width tall; for 1080 by 2340 (ratio
        // 0.46) that is 1134 by 1080. Wider ratios get one screen width by 1.3 times it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightDimen = (int) getResources().getDimension(R.dimen.qrscanner_camera_textureview_height);

        int DSI_width = metrics.widthPixels;
        int DSI_height = metrics.heightPixels;

        float aspectRatio = DSI_width / (float) DSI_height;
        // Asks for a camera size at least as large as a screen-width square; only the
        // lower-density branch below uses the result.
        Size newSize = getBestTextureViewSize(DSI_width, DSI_width);

        // better use of the screen for high dpi devices
        if (metrics.density >= 3.0f) {

            float relative;
            int adjustedHeight;
            int adjustedWidth;

            if (aspectRatio <= 0.6f) {
                relative = 1.05f;

                adjustedHeight = DSI_width;
                adjustedWidth = (int) (DSI_width * relative);
            } else {
                relative = 1.3f;

                adjustedHeight = (int) (DSI_width * relative);
                adjustedWidth = DSI_width;
            }
            updateTextureViewSize(adjustedWidth, adjustedHeight);
            return;
        }

        float relative;

        // A square camera size gets a height factor of 1.2, or 1.0 for tall screens above density
        // 2; other sizes get 1.3333, so a 1440 by 1080 choice gives a 1440 by 1919 view.
        if (newSize.getHeight() == newSize.getWidth()) {
            relative = aspectRatio <= 0.6f && metrics.density > 2.0f ? 1.0f : 1.2f;
        } else {
            relative = 1.3333f;
        }


        int adjustedHeight = (int) (newSize.getWidth() * relative);

        updateTextureViewSize(newSize.getWidth(), adjustedHeight);
        Log.v(TAG, "setAspectRatioTextureView", new LogData().add("newSize w", newSize.getWidth()).add("newsize h", newSize.getHeight()).add("DSI_width", DSI_width).add("adjustedHeight", adjustedHeight));
    }

    private void updateTextureMatrix() {
    }

    // Replaces the view's layout params with new FrameLayout params, so only the new width and
    // height are kept.
    private void updateTextureViewSize(int viewWidth, int viewHeight) {
        Log.v(TAG, "TextureView", new LogData().add("w", viewWidth).add("h", viewHeight));
        mTvCameraPreview.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
    }

    // Returns the requested size unchanged when no camera, characteristics or configuration map is
    // available; otherwise it picks from the supported YUV sizes.
    private Size getBestTextureViewSize(int viewWidth, int viewHeight) {

        Size bestSize = new Size(viewWidth, viewHeight);

        if (mCameraDevice == null) {
            return bestSize;
        }

        if (mCameraCharacteristics == null) {
            return bestSize;
        }

        StreamConfigurationMap configurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (configurationMap == null) {
            return bestSize;
        }

        Size[] supportedImageFormats = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        List<Size> possibleSizes = new ArrayList<>();

        // Collect the supported sizes with an aspect ratio of 1:1 or 4:3.
        for (int i = 0; i < supportedImageFormats.length; i++) {

            Size size = supportedImageFormats[i];
            float f = ((float) size.getWidth()) / size.getHeight();

            // Exact float comparison works for exact ratios: 1440/1080 and 4f/3f round to the same
            // float, while 1920 by 1080 is left out.
            if (f == 1f || f == (4f / 3f)) {
                possibleSizes.add(size);
            }
        }

        // If no size is exactly 1:1 or 4:3, all YUV sizes stay in the candidate list.
        if (possibleSizes.size() > 0) {
            supportedImageFormats = possibleSizes.toArray(new Size[possibleSizes.size()]);
        }

        Size choosenSize = chooseOptimalSize(supportedImageFormats, bestSize);
        return choosenSize;
    }

    private void configureImageReader() {

        if (mCameraDevice == null) {
            return;
        }

        if (mCameraCharacteristics == null) {
            return;
        }

        // The reader aims at 1024 by 768: the smallest supported size covering it, or else the
        // largest smaller size; returning early leaves mImageReader null, and startCaptureSession
        // then fails.
        Size baseSize = new Size(1024, 768);
        StreamConfigurationMap configurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (configurationMap == null) {
            return;
        }

        Size[] supportedImageFormats = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        Size bestSizes = chooseOptimalSize(supportedImageFormats, baseSize);

        // With maxImages 1, only one frame can be held at a time, so the listener must close each
        // image before the next can be acquired.
        mImageReader = ImageReader.newInstance(bestSizes.getWidth(), bestSizes.getHeight(), ImageFormat.YUV_420_888, 1);
        Log.v(TAG, "Configure ImageReader", new LogData().add("w", String.valueOf(mImageReader.getWidth())).add("h", String.valueOf(mImageReader.getHeight())));

        mImageReader.setOnImageAvailableListener(mImageAvailableListener, mBackgroundHandler);
    }

    /* ---------------------------------- Listeners ---------------------------------- */

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // This is where the camera actually opens on first display: the size recorded here
            // unblocks setupCameraDevice.
            mPreviewViewSize = new Size(width, height);
            Log.v(TAG, "PreviewViewSize", new LogData().add("w", String.valueOf(mPreviewViewSize.getWidth())).add("h", String.valueOf(mPreviewViewSize.getHeight())));
            setupCameraDevice(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.v(TAG, "onSurfaceTextureDestroyed");
            // Returning false leaves the SurfaceTexture unreleased by the view; onDestroy releases
            // it.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    // The callbacks run on the main looper because openCamera was given a null handler.
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.v(TAG, "CameraDevice -> onOpened");
            setCameraDevice(cameraDevice);
        }

        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            Log.v(TAG, "CameraDevice -> onDisconnected");
            cameraDevice.close();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            Log.v(TAG, "CameraDevice -> onDisconnected");
            cameraDevice.close();
        }

        // On any camera error the device is closed and the scan ends with an empty result string.
        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            Log.v(TAG, "CameraDevice -> onError", new LogData().add("i", String.valueOf(i)));
            cameraDevice.close();
            setScanResult(null);
            finish();
            finish();
        }
    };

    // Runs on mBackgroundHandler; each acquired image is closed right after detection, which frees
    // the reader's single slot for the next frame.
    private ImageReader.OnImageAvailableListener mImageAvailableListener = reader -> {

        if (mPreviewViewSize == null) {
            return;
        }

        Image image = reader.acquireNextImage();

        if (image == null) {
            return;
        }

        sendImageToDetector(image);
        image.close();
    };

    // Uses the first non-empty batch of detections: valueAt(0) takes the first entry in
    // SparseArray key order, and removing the processor afterwards stops any further results.
    private Detector.Processor<Barcode> mBarcodeDetectorProcessor = new Detector.Processor<Barcode>() {

        @Override
        public void release() {
            Log.v(TAG, "mBarcodeDetectorProcessor -> release");
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {

            if (detections == null) {
                return;
            }

            SparseArray<Barcode> results = detections.getDetectedItems();

            if (results.size() < 1) {
                return;
            }

            Barcode result = results.valueAt(0);

            handleResultPlay(result.rawValue);
            mBarcodeDetector.setProcessor(null);
        }
    };

    // Public entry point that turns a raw QR value into the activity result and finishes.
    public void handleResultPlay(String rawResult) {
        setScanResult(rawResult);
    }

    // Converts null to "" so a scan result is never null; attaches the location only when it was
    // requested and a fix arrived, then sets result code REQUEST_IMAGE_CAPTURE and finishes.
    private void setScanResult(@Nullable String rawResult) {

        if (rawResult == null) {
            rawResult = "";
        }

        Log.v(TAG, "Set ActivityResult", new LogData().add("rawResult", rawResult));

        Bundle bundle = new Bundle();
        bundle.putString(INTENT_QR_CODE_RESULT, rawResult);

        if (withGeoLocation) {
            if (geoLocation != null) {
                bundle.putSerializable(INTENT_QR_GEO_RESULT, geoLocation);
            }
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(REQUEST_IMAGE_CAPTURE, intent);
        finish();
    }

    // Returns null when the characteristics, configuration map or YUV size list is missing;
    // otherwise it matches against the view's current pixel size, and a 0 by 0 view size makes
    // every option big enough, so the smallest area wins.
    @Nullable
    private Size getBestPreviewSize(@Nullable CameraCharacteristics characteristics) {

        if (characteristics == null) {
            return null;
        }

        StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (configurationMap == null) {
            return null;
        }

        Size[] supportedImageFormats = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);

        if (supportedImageFormats == null) {
            return null;
        }

        // Find the resolution which best fits the preview view
        Size viewSize = new Size(mTvCameraPreview.getWidth(), mTvCameraPreview.getHeight());
        Size bestSize = chooseOptimalSize(supportedImageFormats, viewSize);


        return bestSize;
    }

    /**
     * Returns best matching size as next biggerSize of suggestedSize or next smallerSize
     *
     * @param choices       Supported image sizes
     * @param suggestedSize Desired size as guideline
     * @return bestMatch (one of choices)
     */
    private static Size chooseOptimalSize(Size[] choices, Size suggestedSize) {

        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        final int suggestedSizeWidth = suggestedSize.getWidth();
        final int suggestedSizeHeight = suggestedSize.getHeight();
        int w;
        int h;

        for (Size option : choices) {
            w = option.getWidth();
            h = option.getHeight();

            if (w >= suggestedSizeWidth && h >= suggestedSizeHeight) {
                bigEnough.add(option);
            } else {
                notBigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.w(TAG, "Couldn't find any suitable size.", new LogData().add("w", String.valueOf(choices[0].getWidth())).add("h", String.valueOf(choices[0].getHeight())));
            return choices[0];
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Long.signum reduces the long area difference to -1, 0 or 1 so that it fits the int
         * return value.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    // Ignores intents that are null, have an empty action or carry a different action; on a match
    // it sets an empty scan result, which finishes the activity, and applies a fade-out
    // transition.
    private BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            if (!intent.getAction().equals(BROADCAST_FINISH_ACTIVITY)) {
                return;
            }

            setScanResult(null);
            overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
        }
    };
}
