/*
 * Runs a scanner panel inside a SlidingUpPanelLayout that switches between a QR camera preview and
 * a site search list as the panel slides. A camera1 CameraSource or a Camera2Source feeds frames
 * to a QR-only BarcodeDetector, and camera1 also reports Firebase barcodes. Both detection paths
 * drop repeats of the last value, then setScanResult puts the value into the activity result and
 * plays a success or failure animation. The panel's progress is fed into setMainAlpha, which fades
 * and resizes the handle, icons and preview, and shows the search list past a breakpoint. Typed
 * queries and the nearby list are fetched through one shared OkHttpClient, 20 rows at a time, into
 * one SiteSearchAdapter. The host is expected to call onPause and onResume, which release and
 * rebuild the camera source, and startCamera and stopCamera to toggle scanning.
 */
package com.Renrivo.android.slitte.qrscanner;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.SiteSearchAdapter;
import com.Renrivo.android.slitte.data.model.SiteNearbyResult;
import com.Renrivo.android.slitte.data.model.SiteSearchCheckBox;
import com.Renrivo.android.slitte.data.model.SiteSearchResult;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState;
import com.Renrivo.android.slitte.qrscanner.camerasource.Camera2Source;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.qrscanner.views.CameraSourcePreview;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.gson.Gson;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the panel's state: view references bound once in configureDialogStyle, the camera and
 * detector lifecycle, permission flags and paging counters. View work has to happen on the UI
 * thread, so network and detector callbacks reach it through runOnUiThread, View.post or a
 * main-looper Handler.
 */
public class QRScannerSlidingDialog {
    private static final String TAG = QRScannerSlidingDialog.class.getName();
    private static final String NO_PERMISSIONS = "NO_PERMISSIONS";
    /**
     * Fixed at 1, so useCamera2 starts false and startCamera picks camera1. Only the value 2
     * selects Camera2Source, and it also keeps that source when it reports no native camera2
     * support.
     */
    private static final Integer forcedCameraSource = 1;
    /**
     * Decides which of mCameraSource or mCamera2Source the start, zoom, flash and focus helpers
     * talk to. startCamera recomputes it, and the create methods turn it off when Camera2Source
     * reports no native support.
     */
    private boolean useCamera2 = forcedCameraSource != null && forcedCameraSource == 2;
    /**
     * Selects createCameraSourceFront over createCameraSourceBack whenever a source is built or
     * rebuilt.
     */
    private boolean usingFrontCamera = false;
    /**
     * Set once startCamera has created a source and cleared by stopCamera. While it is true,
     * startCamera returns before building anything, so repeated calls do not create a second
     * source.
     */
    private boolean cameraStarted;
    /**
     * Set only after the permission flow returns a final answer. From then on startCamera stops
     * prompting, and setMainAlpha refreshes the no-permission notice.
     */
    private boolean cameraPermissionAsked;
    private boolean locationPermissionAsked;
    /**
     * Gates the flash toggle, the overlay visibility and the camera stop in stopCamera. It is set
     * from the permission callbacks, from the system check for hidden scans and from setSettings.
     */
    private boolean hasCameraPermission;
    private boolean hasLocationPermission;
    /**
     * Only cancelled by resetAutoCloseTimer. Null means there is nothing to cancel.
     */
    private Timer mAutoCloseTimer;
    /**
     * True while setMainAlpha is applying a non-zero alpha, and false once the alpha reaches 0.
     */
    private boolean isAlphaChanging;
    /**
     * Remembers the showRotationAnimation value of the last dash animation, so showDashAnimation
     * can skip a repeat while the panel rests collapsed. setScanResult resets it to true, and
     * setMainAlpha clears it while the site view is visible.
     */
    private boolean sameAnimation = true;
    /**
     * True from the start of showDashAnimation until its margin animation ends.
     */
    boolean dashAnimationStarted;
    private EditText etSearchInput;
    private TextView tvNoResults;
    /**
     * take is the page size sent to both endpoints, and skipIndex is the offset of the page last
     * requested. loading gates scroll paging: the scroll listener clears it when it asks for the
     * next page, and only a full page in a response sets it again.
     */
    private int take = 20;
    private int skipIndex;
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Set by each response from the size of the page it returned. The scroll listener asks for
     * more only while it is true.
     */
    private boolean hasMoreResults;
    private View vTouchDrag;
    private RelativeLayout llHandle;
    private LinearLayout mNoPermissionsLayout;
    private RecyclerView rvSiteSearch;
    private ImageView ivQRRounded;
    private RelativeLayout rlMagnifier;
    private RelativeLayout rlScannerContent;
    private RelativeLayout rlCameraOverlay, vQrFrame;
    private SiteSearchAdapter siteSearchAdapter;
    private LinearLayout mMainLayout;
    private SeekBar zoomSeekBar;
    private DisplayMetrics displayMetrics;
    private CameraSourcePreview mPreview;
    /**
     * At most one of the two sources is built per start, always with a fresh detector.
     * stopCameraSource stops all three and sets them back to null.
     */
    private BarcodeDetector mBarcodeDetector = null;
    private CameraSource mCameraSource = null;
    private Camera2Source mCamera2Source = null;
    /**
     * Forwards each touch to the preview's own handler. On finger down with camera2, it asks
     * Camera2Source to focus at the touch point, passing the view size so the point can be scaled.
     * Returning false leaves the event unconsumed.
     */
    private final View.OnTouchListener CameraPreviewTouchListener = (v, e) -> {
        v.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (useCamera2) {
                if (mCamera2Source != null) {
                    mCamera2Source.autoFocus(success -> {
                    }, e, v.getWidth(), v.getHeight());
                }
            }
        }
        return false;
    };
    private RelativeLayout rlRoundContainer;
    private RelativeLayout vRounded;
    private FrameLayout flCameraPreview;
    private FrameLayout flCameraPreviewHolder;
    private View topBorderView;
    private CardView cvHandle;
    private ImageView searchIcon, qrIcon;
    private View blackGradient;
    private ConstraintLayout clZoom;
    private LinearLayout llCameraControls;
    private SlidingUpPanelLayout mParentView;
    private int screenHeight;
    private int screenWidth;
    private View mMainView;
    private Activity mActivity;
    private InputMethodManager imm;
    private boolean withQrButtonAnimation;
    private float mInitialMotionY;
    /**
     * Raw value of the last accepted barcode. Detections equal to it are ignored until the delayed
     * reset in handleDetections, or stopCamera, empties it again.
     */
    private String mLastDetectedBarcodeValue = "";
    /**
     * True when startCamera runs the scanner without showing the preview. In that mode the preview
     * holder stays invisible, the camera stops itself after a delay, and results go through the QR
     * button animation.
     */
    private boolean hiddenCamera;
    /**
     * One-shot flag: setScanResult drops the next result and clears the flag.
     */
    private boolean ignoreScanResult;
    private String searchQuery;
    /**
     * Shared by text search and nearby search. Every new request begins with cancelAll, so a newer
     * query drops any older call still in flight.
     */
    private OkHttpClient mOkSiteSearchClient = new OkHttpClient();
    /**
     * Built in the constructor and handed to each camera1 source, so Firebase detections take the
     * same dedupe path as Play Services ones.
     */
    private com.Renrivo.android.chayns.calls.data.Callback<FirebaseVisionBarcode> fbDetectorCallback;
    private Button btnFlash;
    private boolean mIsFlashActive = false;
    /**
     * Visible pixel ImageViews registered by createTobitAnimationPixel. startTobitLogoAnimation
     * fades each of them to a random alpha.
     */
    private ArrayList<ImageView> mTobitLogoImages = new ArrayList<>();
    private LinearLayout llTobitLogo;
    private Handler tobitLogoHandler;
    private Random mTobitIconAlphaRandom = new Random();
    /**
     * Pinch-to-zoom. The four fields are captured when the gesture begins and cleared when it
     * ends. onScale does nothing while any of them is null, for example when no camera source
     * existed at gesture start.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        Integer zoomStartOffset = null;
        Float zoomFactor = null;
        Float startSpan = null;
        Float onePercentPixels = null;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a screenWidth of 1080 gives onePercentPixels 5.4. Spreading the fingers by
            // 54 px counts as 10 percent, and with zoomFactor 0.5 that adds round(10 × 0.5) = 5 to
            // the zoom level captured at the start.
            if (zoomStartOffset == null || zoomFactor == null || onePercentPixels == null || startSpan == null) {
                return super.onScale(detector);
            }
            float currentSpan = detector.getCurrentSpan();
            float diffInPixels = currentSpan - startSpan;
            float percentChange = diffInPixels / onePercentPixels;
            // The change is measured from the span at gesture start and added to the starting
            // level, not to the current level, so rounding does not build up over many scale
            // events.
            int percentChangeTotal = Math.round(percentChange * zoomFactor);
            int newZoomValue = zoomStartOffset + percentChangeTotal;
            setZoom(newZoomValue);
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // getCurrentZoom and getZoomFactor return null without a camera source, which keeps
            // onScale inactive for the whole gesture.
            zoomStartOffset = getCurrentZoom();
            zoomFactor = getZoomFactor();
            // Divides the width into 200 steps, so spreading the fingers by the full screen width
            // counts as 200 percent.
            onePercentPixels = screenWidth / 200f;
            startSpan = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Cleared so that a stray onScale after the gesture has ended changes nothing.
            zoomStartOffset = null;
            zoomFactor = null;
            onePercentPixels = null;
            startSpan = null;
            super.onScaleEnd(detector);
        }
    };
    private boolean wasActivityResumed = false;

    /**
     * Binds to views inside mainView, wires the listeners, styles the buttons and registers with
     * the EventBus. siteSearchCheckBoxes is created first because getNearSites reads its size
     * further down in the constructor.
     */
    public QRScannerSlidingDialog(Activity activity, View mainView, SlidingUpPanelLayout slidingUpPanelLayout) {
        mActivity = activity;
        mMainView = mainView;
        mParentView = slidingUpPanelLayout;
        siteSearchCheckBoxes = new ArrayList<>();
        mMainLayout = (LinearLayout) mMainView.findViewById(R.id.mainLayoutQR);
        mNoPermissionsLayout = (LinearLayout) mMainView.findViewById(R.id.llNoPermission);
        configureDialogStyle();
        configureBtnClose();
        configureFlashButton();
        EventBus.getInstance().register(this);

        // With coarse location already granted, nearby sites load at once. getNearSites still
        // returns quietly if no coordinates have been stored yet.
        if (doesHaveLocationPermission()) {
            getNearSites(0);
        }
        llTobitLogo = (LinearLayout) mainView.findViewById(R.id.llTobitLogo);
        // Firebase results from camera1 arrive here and go through the same filtering as Play
        // Services detections.
        fbDetectorCallback = new com.Renrivo.android.chayns.calls.data.Callback<FirebaseVisionBarcode>() {
            @Override
            public void callback(FirebaseVisionBarcode barcode) {
                handleDetections(barcode);
            }
        };
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows the library's error
     * dialog if the error is user-resolvable and returns false, which makes startCamera abort
     * before changing any state.
     */
    private boolean checkGooglePlayAvailability() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(mActivity, result,
                        2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The detector is limited to QR codes, so other barcode formats in view are not reported.
     */
    private BarcodeDetector createBarcodeDetector() {
        BarcodeDetector detector = new BarcodeDetector.Builder(mActivity)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        return detector;
    }

    /**
     * Receives detection batches from the detector. A null batch is ignored, and everything else
     * goes to handleDetections.
     */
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
            handleDetections(detections);
        }
    };

    /**
     * Builds a fresh detector and source, then starts it. If camera2 was requested but the
     * Camera2Source reports no native support and camera2 is not forced, useCamera2 is turned off
     * and the method calls itself once. That second call takes the camera1 branch, so the
     * recursion ends there.
     */
    private void createCameraSourceFront() {
        mBarcodeDetector = createBarcodeDetector();
        // The processor is attached only when the detector is operational, so until then no Play
        // Services results arrive. The Firebase callback on camera1 is separate from this.
        if (mBarcodeDetector.isOperational()) {
            mBarcodeDetector.setProcessor(mBarcodeDetectorProcessor);
        }
        // forcedCameraSource == 2 also enters this branch, so a forced camera2 is built even while
        // useCamera2 is false.
        if (useCamera2 || forcedCameraSource == 2) {
            mCamera2Source = new Camera2Source.Builder(mActivity, mBarcodeDetector)
                    .setFocusMode(1)
                    .setFlashMode(2)
                    .setFacing(1)
                    .build();
            if (!mCamera2Source.isCamera2Native() && forcedCameraSource != 2) {
                useCamera2 = false;
                createCameraSourceFront();
                return;
            }
            startCameraSource();
        } else {
            // The camera1 source uses continuous-video focus at a requested 30 fps and reports
            // Firebase barcodes through the shared callback.
            mCameraSource = new CameraSource.Builder(mActivity, mBarcodeDetector)
                    .setFacing(1)
                    .setFocusMode("continuous-video")
                    .setRequestedFps(30.0f)
                    .build();
            mCameraSource.setFbDetectorCallback(fbDetectorCallback);
            startCameraSource();
        }
    }

    /**
     * Same as createCameraSourceFront but with the other facing value. Its camera1 branch keeps
     * the source's default focus mode and logs autofocus movement instead.
     */
    private void createCameraSourceBack() {
        mBarcodeDetector = createBarcodeDetector();
        if (mBarcodeDetector.isOperational()) {
            mBarcodeDetector.setProcessor(mBarcodeDetectorProcessor);
        }
        if (useCamera2 || forcedCameraSource == 2) {
            mCamera2Source = new Camera2Source.Builder(mActivity, mBarcodeDetector)
                    .setFocusMode(1)
                    .setFlashMode(2)
                    .setFacing(0)
                    .build();
            if (!mCamera2Source.isCamera2Native() && forcedCameraSource != 2) {
                useCamera2 = false;
                createCameraSourceBack();
                return;
            }
            startCameraSource();
        } else {
            mCameraSource = new CameraSource.Builder(mActivity, mBarcodeDetector)
                    .setFacing(0)
                    .setRequestedFps(30.0f)
                    .build();
            mCameraSource.setFbDetectorCallback(fbDetectorCallback);
            mCameraSource.setAutoFocusMoveCallback(start -> Log.d(TAG, "AutoFocus -> " + start));
            startCameraSource();
        }
    }

    /**
     * Hands the current source to mPreview, and does nothing when that source is missing. Only the
     * camera1 path passes updatePreviewMargin as the callback that receives the preview's aspect
     * ratio, and passes hiddenCamera along.
     */
    private void startCameraSource() {
        if (useCamera2) {
            if (mCamera2Source == null) {
                return;
            }
            Log.i(TAG, "Starting camera2");
            mPreview.start(mCamera2Source);
            // The camera2 path refreshes flash support here, because updatePreviewMargin, which
            // does it for camera1, is not called on this path.
            configureFlashButton();
        } else {
            if (mCameraSource == null) {
                return;
            }
            Log.i(TAG, "Starting camera1");
            mPreview.start(mCameraSource, f -> QRScannerSlidingDialog.this.updatePreviewMargin(f), hiddenCamera);
        }
    }

    private FrameLayout.LayoutParams previewLayoutParams;

    /**
     * Sizes the preview to the full screen width with a height of width × ratio, then moves it up
     * with a negative top margin. Example: width 1080, ratio 1.3333, density 3, no navigation bar.
     * The 20 dp margin is 60 px, squareSize is 540 and diff = 719 − 540 = 179, so topMargin is
     * −239 and the preview is 1439 px tall.
     */
    private void updatePreviewMargin(Float ratio) {
        int margin = 20;

        // With a navigation bar, the fixed part of the upward shift shrinks from 20 dp to 1 dp.
        if (SlitteApp.hasNavigationBar(mActivity)) {
            margin = 1;
        }

        final float scale = Resources.getSystem().getDisplayMetrics().density;
        int px = (int) (margin * scale);

        int squareSize = (int) (screenWidth / 2.f);
        int diff = (int) (screenWidth * ratio / 2.f) - squareSize;

        px = px + diff;

        previewLayoutParams = new FrameLayout.LayoutParams(
                screenWidth,
                (int) (screenWidth * ratio));
        previewLayoutParams.topMargin = -px;
        mPreview.setLayoutParams(previewLayoutParams);
        // After 3 s the preview holder is shown, or kept invisible for a hidden scan, and the
        // background turns white. new Handler() binds to the Looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flCameraPreview != null) {
                    if (hiddenCamera) {
                        flCameraPreview.setVisibility(View.INVISIBLE);
                    } else {
                        flCameraPreview.setVisibility(View.VISIBLE);
                    }
                }
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
            }
        }, 3000);
        // Reads flash support again now that a camera1 source is running, so the button shows only
        // when the flash is supported.
        configureFlashButton();
    }

    /**
     * Stops the preview and any source that exists, detaches the processor before releasing the
     * detector, and sets all three fields to null. After this, isFlashSupported, getCurrentZoom
     * and the seek bar listener all see no camera.
     */
    private void stopCameraSource() {
        Log.i(TAG, "Stopping camera preview");
        mPreview.stop();
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        if (mCamera2Source != null) {
            mCamera2Source.stop();
        }
        if (mBarcodeDetector != null) {
            mBarcodeDetector.setProcessor(null);
            mBarcodeDetector.release();
        }
        mCameraSource = null;
        mCamera2Source = null;
        mBarcodeDetector = null;
    }

    /**
     * Does nothing until onPause has run at least once, so the first resume after construction
     * never touches the camera. onPause sets mCameraSource to null, so the first branch runs only
     * if a source was built in between. Otherwise a new source is built for the current facing.
     */
    public void onResume() {
        if (!wasActivityResumed) {
            return;
        }
        if (!useCamera2 && mCameraSource != null) {
            startCameraSource();
        } else {
            if (usingFrontCamera) {
                createCameraSourceFront();
            } else {
                createCameraSourceBack();
            }
        }
    }

    /**
     * Records that a pause happened so onResume may rebuild the camera, releases the camera and
     * detector, and hides the soft keyboard.
     */
    public void onPause() {
        wasActivityResumed = true;
        stopCameraSource();

        if (imm != null && etSearchInput != null) {
            imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
        }
    }

    /**
     * Releases the camera and detector, then unregisters from the notification EventBus. Any
     * exception during the unregister is printed and swallowed.
     */
    public void onDestroy() {
        stopCameraSource();
        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
        }
        try {
            EventBus.getNotificationInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps alphaIn onto the scanner's look. The breakpoint alphaApp is (screenWidth + 52 dp +
     * status bar) / (screenHeight − 52 dp), rounded to two places. Up to alphaApp the camera
     * layers fade in and the handle turns from grey to white; beyond it they fade back out.
     * Example: width 1080, height 2280, density 3 (156 px) and a 72 px status bar give div = 1308
     * / 2124 ≈ 0.616, so alphaApp is 0.62.
     */
    public void setMainAlpha(float alphaIn) {
        float slideOffset = ((SlidingUpPanelLayout) mParentView).getCurrentSlideOffset();
        PanelState panelState = ((SlidingUpPanelLayout) mParentView).getPanelState();
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        final float scaleSize_dp = 52.0f;
        int scaleSize_px = (int) (scaleSize_dp * scale);
        float statusBarHeight = SlitteApp.getStatusBarHeight();
        // statusBarHeight is a float, so the whole division is done in floating point and the
        // ratio is not truncated to an integer.
        float div = (screenWidth + scaleSize_px + statusBarHeight) / (screenHeight - scaleSize_px);
        float sub = (float) 1 - div;
        // Rounded half-up to two decimals. sub keeps the unrounded div, so the two phases meet
        // near, but not exactly at, the rounded breakpoint.
        float alphaApp = new BigDecimal(div).setScale(2, RoundingMode.HALF_UP).floatValue();

        float alpha = alphaIn / alphaApp;
        float scaledAlpha = alpha;

        RelativeLayout.LayoutParams cvHandleLayoutParams = (RelativeLayout.LayoutParams) cvHandle.getLayoutParams();
        RelativeLayout.LayoutParams vRoundedLayoutParams = (RelativeLayout.LayoutParams) vRounded.getLayoutParams();
        RelativeLayout.LayoutParams rlRoundContainerLayoutParams = (RelativeLayout.LayoutParams) rlRoundContainer.getLayoutParams();
        RelativeLayout.LayoutParams siLayoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        RelativeLayout.LayoutParams qrLayoutParams = (RelativeLayout.LayoutParams) qrIcon.getLayoutParams();

        int mainColor = mActivity.getResources().getColor(R.color.account_grey);
        int qrIconColor = mActivity.getResources().getColor(R.color.white);
        int whiteCol = Color.WHITE;

        // Example with alphaApp 0.62: an alphaIn of 0.31 gives alpha 0.5. That is a half blend
        // from account_grey toward white for the handle, and from white toward black for the
        // background. scaledAlpha keeps this unclamped ratio to choose the branch below.
        if (alphaIn <= alphaApp) {
            mainColor = (int) new ArgbEvaluator().evaluate(alpha, mActivity.getResources().getColor(R.color.account_grey), whiteCol);
            qrIconColor = (int) new ArgbEvaluator().evaluate(alpha, mActivity.getResources().getColor(R.color.white), mActivity.getResources().getColor(R.color.black));
        } else {
            // Past the breakpoint, with div ≈ 0.616 and sub ≈ 0.384: an alphaIn of 0.808 gives
            // flipAlpha ≈ 0.192 / 0.384 = 0.5. The handle is then halfway back to grey and the
            // camera layers are at half alpha. At alphaIn 1, flipAlpha is 0.
            float flipAlpha = ((float) 1 - alphaIn) / sub;
            float reverseAlpha = (float) 1 - flipAlpha;

            if (reverseAlpha > 0) {
                mainColor = (int) new ArgbEvaluator().evaluate(reverseAlpha, whiteCol, mActivity.getResources().getColor(R.color.account_grey));
                alpha = flipAlpha;
            }
        }

        // A zero or negative input hides the camera layers completely instead of leaving a
        // leftover ratio.
        if (alphaIn <= 0) {
            alpha = 0;
        }

        float finalAlpha = alpha;
        int finalMainColor = mainColor;
        int finalQrIconColor = qrIconColor;
        // All view changes run on the UI thread. The computed values are first copied into
        // effectively final locals so the lambda can capture them.
        mActivity.runOnUiThread(() -> {
            isAlphaChanging = true;
            if (finalAlpha == 0) {
                isAlphaChanging = false;
            }

            cvHandle.setCardBackgroundColor(finalMainColor);

            llCameraControls.setVisibility(View.VISIBLE);
            rlCameraOverlay.setVisibility(View.VISIBLE);
            flCameraPreview.setVisibility(View.VISIBLE);
            flCameraPreview.setAlpha(finalAlpha);
            rlCameraOverlay.setAlpha(finalAlpha);
            zoomSeekBar.setAlpha(finalAlpha);
            btnFlash.setAlpha(finalAlpha);
            blackGradient.setAlpha(finalAlpha);
            topBorderView.setAlpha((float) 1 - finalAlpha);
            mNoPermissionsLayout.setVisibility(View.GONE);

            // scaledAlpha ≤ 1 means alphaIn has not passed alphaApp. In that case the search list
            // is hidden and the handle and icons follow the camera fade. Otherwise the list fades
            // in as 1 − finalAlpha.
            if (scaledAlpha <= 1) {
                int smallWidth = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
                int bigWidth = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);
                int smallHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
                int bigHeight = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);

                int cvHandleLeftMargin = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);
                // The left margin shrinks linearly to 0 at full alpha. The width works out to
                // smallWidth × alpha + (bigWidth − smallWidth). Example: small 40, big 100 and
                // alpha 0.5 give 20 + 60 = 80.
                cvHandleLayoutParams.leftMargin = (int) (cvHandleLeftMargin - (cvHandleLeftMargin * finalAlpha));
                cvHandleLayoutParams.width = (int) (smallWidth - (smallWidth * ((float) 1 - finalAlpha)) + (bigWidth - smallWidth));

                rvSiteSearch.setVisibility(View.GONE);
                // While the site view is visible, the icons and margins are left alone and
                // sameAnimation is cleared, so a later showDashAnimation(true, …) is not skipped
                // as a repeat.
                if (!SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
                    cvHandle.setAlpha(finalAlpha);
                    llHandle.requestLayout();

                    // The icons fade and shrink twice as fast as the camera fades in, reaching
                    // alpha and scale 0 at finalAlpha 0.5.
                    searchIcon.setAlpha((float) 1 - (finalAlpha * 2));
                    searchIcon.setScaleX((float) 1 - (finalAlpha * 2));
                    searchIcon.setScaleY((float) 1 - (finalAlpha * 2));
                    qrIcon.setAlpha((float) 1 - (finalAlpha * 2));
                    qrIcon.setScaleX((float) 1 - (finalAlpha * 2));
                    qrIcon.setScaleY((float) 1 - (finalAlpha * 2));

                    float roundedTopMarginStart = mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
                    float roundedContainerTopMarginStart = mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);
                    int qricontopmargin = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_qricon_topmargin);
                    int searchiconTopMargin = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_searchicon_topmargin);

                    // The rounded view's margin reaches 0 at finalAlpha 1/3 and the container's
                    // margin at 1/2. Past those points the margins turn negative and keep moving
                    // the views up.
                    vRoundedLayoutParams.topMargin = (int) (roundedTopMarginStart - (roundedTopMarginStart * (3 * finalAlpha)));
                    rlRoundContainerLayoutParams.topMargin = (int) (roundedContainerTopMarginStart - (roundedContainerTopMarginStart * (2 * finalAlpha)));
                    android.util.Log.d("MainAlpha", "finalAlpha: " + finalAlpha + ", cvHandleLayoutParams.topMargin: " + cvHandleLayoutParams.topMargin);
                    rlRoundContainer.setAlpha((float) 1 - (3 * finalAlpha));
                    vRounded.requestLayout();
                } else {
                    sameAnimation = false;
                }

                // After a permission answer, refreshes the no-permission notice and background.
                // setHasPermission skips that refresh while the panel is collapsed, so it is
                // repeated here as the panel opens.
                if (cameraPermissionAsked) {
                    setHasPermission();
                }
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(finalQrIconColor);
            } else {
                // Shows the location notice only after a refused prompt. Nearby sites are
                // requested only while the row list is empty, so repeated slide events do not
                // fetch them again.
                if (locationPermissionAsked && !hasLocationPermission) {
                    showNoLocationPermission();
                }
                mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
                rvSiteSearch.setVisibility(View.VISIBLE);
                rvSiteSearch.setAlpha(((float) 1 - finalAlpha));
                if (siteSearchCheckBoxes == null || siteSearchCheckBoxes.size() < 1) {
                    getNearSites(0);
                }
            }
        });
    }

    /**
     * Animates the handle between its two shapes over 200 ms. true shrinks the handle from the
     * large to the small width and restores the full-height drag strip. false grows it back and
     * sets scanner_dragview_background on topBorderView 100 ms after the margin animation ends.
     * The call is skipped when the panel rests COLLAPSED or NONINFOCENTER, the mode matches the
     * previous call and no preview is requested. Exceptions are printed and swallowed.
     */
    public void showDashAnimation(boolean showRotationAnimation, boolean showCameraPreview) {
        try {
            PanelState panelState = ((SlidingUpPanelLayout) mParentView).getPanelState();
            if ((panelState == PanelState.COLLAPSED || panelState == PanelState.NONINFOCENTER)
                    && sameAnimation == showRotationAnimation && !showCameraPreview) {
                return;
            }
            sameAnimation = showRotationAnimation;
            dashAnimationStarted = true;

            topBorderView.setBackground(null);
            // reverse() on an animator that has not started plays it from its end value back to
            // its start. So the true branch fades the container from 0 to 1, and the false branch
            // fades it from 1 to 0.
            ValueAnimator diminish = ValueAnimator.ofFloat(1, 0);
            diminish.setDuration(200);
            diminish.addUpdateListener(animation -> {
                float f = (float) animation.getAnimatedValue();
                rlRoundContainer.setAlpha(f);
                cvHandle.setAlpha(f);
            });

            ValueAnimator swell = ValueAnimator.ofFloat(0, 1);
            swell.setDuration(200);
            swell.addUpdateListener(valueAnimator -> {
                float f = (float) valueAnimator.getAnimatedValue();
                cvHandle.setAlpha(f);
            });

            ValueAnimator rotate = ValueAnimator.ofFloat(45, 0);
            rotate.setDuration(200);
            rotate.addUpdateListener(valueAnimator -> {
                float f = (float) valueAnimator.getAnimatedValue();
                cvHandle.setRotation(f);
            });

            int roundedTopMarginStart = 0, roundedTopMarginEnd = 0;
            int cvHandleTopMarginStart = 0, cvHandleTopMarginEnd = 0;
            int roundedContainerTopMarginStart = 0, roundedContainerTopMarginEnd = 0;
            int cvHandleWidthStart = 0, cvHandleWidthEnd = 0;
            float parentOffsetStart = 0, parentOffsetEnd = 0f;

            Drawable background = null;

            if (showRotationAnimation) {
                diminish.reverse();
                swell.reverse();

                roundedTopMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
                int cvHandleLeftMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);
                cvHandleWidthEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
                cvHandleWidthStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);

                cvHandleTopMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_end);
                cvHandleTopMarginStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_start);

                int cvHandleSmallHeightEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
                int cvHandleLargeHeightEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);

                roundedContainerTopMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);

                int dragViewHeightSmall = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_short);
                int dragViewHeighLarge = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_long);
                // The drag strip goes back to full height for the small handle, and is halved for
                // the large one in the other branch.
                resizeDragView(true);
                parentOffsetStart = 0.03f;
                parentOffsetEnd = 0f;
            } else {
                diminish.start();
                swell.start();

                roundedTopMarginStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedview_topmargin);
                int cvHandleLeftMarginStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_leftmargin);
                background = mActivity.getResources().getDrawable(R.drawable.scanner_dragview_background);
                cvHandleWidthStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallwidth);
                cvHandleWidthEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largewidth);

                cvHandleTopMarginStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_end);
                cvHandleTopMarginEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_topmargin_start);

                int cvHandleSmallHeightEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_smallhight);
                int cvHandleLargeHeightEnd = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_cvhandle_largehight);

                roundedContainerTopMarginStart = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_roundedcontainer_topmargin);

                int dragViewHeightSmall = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_short);
                int dragViewHeighLarge = (int) mActivity.getResources().getDimension(R.dimen.qrscanner_dragview_height_long);
                resizeDragView(false);
                parentOffsetStart = 0f;
                parentOffsetEnd = 0.03f;
            }

            RelativeLayout.LayoutParams vRoundedLayoutParams = (RelativeLayout.LayoutParams) vRounded.getLayoutParams();

            int finalRoundedTopMarginStart = roundedTopMarginStart;
            int finalRoundedTopMarginEnd = roundedTopMarginEnd;
            // A custom Animation that rewrites the layout margin on every frame and requests
            // layout, because a view animation by itself only changes drawing, not layout params.
            // Start and end values are copied into final locals for the anonymous class.
            Animation vRoundedMarginAnimationIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    vRoundedLayoutParams.topMargin = finalRoundedTopMarginStart + (int) ((finalRoundedTopMarginEnd - finalRoundedTopMarginStart) * interpolatedTime);
                    vRounded.requestLayout();
                }
            };
            vRoundedMarginAnimationIn.setDuration(200);
            vRounded.startAnimation(vRoundedMarginAnimationIn);

            Drawable finalBackground = background;
            vRoundedMarginAnimationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dashAnimationStarted = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topBorderView.setBackground(finalBackground);
                        }
                    }, 100);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            RelativeLayout.LayoutParams rrcvHandleLayoutParams = (RelativeLayout.LayoutParams) rlRoundContainer.getLayoutParams();

            int finalRoundedContainerTopMarginStart = roundedContainerTopMarginStart;
            int finalRoundedContainerTopMarginEnd = roundedContainerTopMarginEnd;
            Animation vRoundedContainerMarginAnimationIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    rrcvHandleLayoutParams.topMargin = finalRoundedContainerTopMarginStart + (int) ((finalRoundedContainerTopMarginEnd - finalRoundedContainerTopMarginStart) * interpolatedTime);
                    rlRoundContainer.requestLayout();
                }
            };
            vRoundedContainerMarginAnimationIn.setDuration(200);
            rlRoundContainer.startAnimation(vRoundedContainerMarginAnimationIn);

            RelativeLayout.LayoutParams cvHandleLayoutParams = (RelativeLayout.LayoutParams) cvHandle.getLayoutParams();

            int finalCvHandleTopMarginStart = cvHandleTopMarginStart;
            int finalCvHandleTopMarginEnd = cvHandleTopMarginEnd;
            int finalCvHandleWidthEnd = cvHandleWidthEnd;
            int finalCvHandleWidthStart = cvHandleWidthStart;
            // Moves the handle's top margin and changes its width together, so the handle changes
            // shape and position in one 200 ms step.
            Animation cvHandleMarginAnimationIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    cvHandleLayoutParams.topMargin = finalCvHandleTopMarginStart + (int) ((finalCvHandleTopMarginEnd - finalCvHandleTopMarginStart) * interpolatedTime);
                    cvHandleLayoutParams.width = finalCvHandleWidthStart + (int) ((finalCvHandleWidthEnd - finalCvHandleWidthStart) * interpolatedTime);
                    cvHandle.requestLayout();
                }
            };
            cvHandleMarginAnimationIn.setDuration(200);
            cvHandle.startAnimation(cvHandleMarginAnimationIn);

            SlidingUpPanelLayout.LayoutParams params = (SlidingUpPanelLayout.LayoutParams) mMainView.getLayoutParams();

            float finalParentOffsetEnd = parentOffsetEnd;
            float finalParentOffsetStart = parentOffsetStart;
            Animation secondAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                }
            };
            secondAnimation.setDuration(200);
            mMainView.startAnimation(secondAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the flash button again, resets it to the outline icon at 0.8 alpha, and hides it
     * unless the active source supports flash. It is called again after each camera start, because
     * support is unknown while no source exists.
     */
    private void configureFlashButton() {
        btnFlash = (Button) mMainView.findViewById(R.id.btnFlash);
        setFlashButtonIcon(Iconify.FAIconStyle.REGULAR);
        btnFlash.setAlpha(0.8f);
        btnFlash.setOnClickListener(this::btnFlash_OnClick);
        btnFlash.setVisibility(isFlashSupported() ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders the lightbulb icon in the given style and tints it with SRC_ATOP. mutate() keeps the
     * tint from reaching other drawables that share the same state.
     */
    private void setFlashButtonIcon(Iconify.FAIconStyle style) {
        if (btnFlash == null) {
            return;
        }
        Bitmap flashBitmap = SlitteApp.faIconAsBitmap("fa-lightbulb-on", false, style);
        Drawable bottomNavCalendar = new BitmapDrawable(mActivity.getResources(), flashBitmap);
        bottomNavCalendar.mutate();
        bottomNavCalendar.setColorFilter(mActivity.getResources().getColor(R.color.bolt_inactive_color), PorterDuff.Mode.SRC_ATOP);
        btnFlash.setBackground(bottomNavCalendar);
    }

    /**
     * Applies an incoming bundle, where the NO_PERMISSIONS flag forces the no-camera state. Then,
     * on API 23+ with fine location granted, Play Services available and the API client connected,
     * it takes one live location fix. A user-recoverable Play Services error shows the recovery
     * dialog instead. Any other failed check returns silently.
     */
    public void setSettings(Bundle data) {
        if (data == null) {
            return;
        }
        if (data.getBoolean(NO_PERMISSIONS)) {
            hasCameraPermission = false;
            setHasPermission();
        }
        // CHECK API level and permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (ContextCompat.checkSelfPermission(SlitteActivity.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        if (result != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(result)) {
                return;
            }

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, mActivity,
                    BaseFragmentActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES);
            if (dialog != null) {
                dialog.show();
            }

            return;
        }
        if (!SlitteApp.isGoogleApiClientConnected()) {
            return;
        }
        // The fix is saved as strings under the same preference keys that doSiteSearch and
        // getNearSites read. Live updates stop after the first fix.
        GPSManager.getINSTANCE().startLiveLocationData(location -> {
            geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));

            GPSManager.getINSTANCE().stopLiveLocationData();
        });
    }

    /**
     * Does nothing before configureDialogStyle has bound the overlay, or while camera permission
     * is missing. Without permission, the overlay stays as setHasPermission left it.
     */
    public void showHideOverlay(boolean show) {
        if (rlCameraOverlay == null) {
            return;
        }
        if (hasCameraPermission) {
            rlCameraOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The keyboard action searches only for queries longer than this, which means two characters
     * or more. Typing calls doSiteSearch without this check.
     */
    private static final int MIN_SEARCH_QUERY_LENGTH = 1;
    /**
     * Text search rows gathered across pages. A skip of 0 replaces the list, and emptying the
     * field clears it. siteNearbyCheckBoxes is the matching list for nearby results.
     */
    private ArrayList<SiteSearchCheckBox> siteSearchCheckBoxes;
    private ArrayList<SiteSearchCheckBox> siteNearbyCheckBoxes;
    /**
     * The last location fix, sent with every scan result. It stays null until a fix arrives.
     */
    private RequestGeoLocationCall.GeoLocation geoLocation;

    /**
     * Binds every view, wires the handle, drag, search, list, zoom and preview listeners, and
     * sizes the scan frame, controls and preview from the screen width. It runs once, from the
     * constructor, before any camera exists. The preview starts with a 4:3 guess of 1.3333 until
     * camera1 reports the real ratio.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void configureDialogStyle() {
        tvNoResults = (TextView) mMainView.findViewById(R.id.tvNoResults);
        flCameraPreview = (FrameLayout) mMainView.findViewById(R.id.flCameraPreview);

        tvNoPermissions = (TextView) mMainView.findViewById(R.id.tvNoPermissions);
        flCameraPreviewHolder = (FrameLayout) mMainView.findViewById(R.id.flCameraPreviewHolder);
        llCameraControls = (LinearLayout) mMainView.findViewById(R.id.llCameraControls);
        rlCameraOverlay = mMainView.findViewById(R.id.rlCameraOverlay);
        rlCameraOverlay.setPivotX(rlCameraOverlay.getMeasuredWidth());
        rlCameraOverlay.setPivotY(rlCameraOverlay.getMeasuredHeight());
        llHandle = (RelativeLayout) mMainView.findViewById(R.id.llHandle);
        llHandle.setOnClickListener(this::llHandle_OnClick);
        llHandle.setOnTouchListener(this::llHandle_OnTouch);
        ivQRRounded = mMainView.findViewById(R.id.ivQRRounded);
        rlMagnifier = (RelativeLayout) mMainView.findViewById(R.id.rlMargnifier);
        rlScannerContent = (RelativeLayout) mMainView.findViewById(R.id.rlScannerContent);
        vTouchDrag = mMainView.findViewById(R.id.vTouchDrag);
        // Raised on the Z axis so the drag strip is drawn above, and receives touches before,
        // overlapping siblings.
        vTouchDrag.setZ(100);
        vTouchDrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llHandle_OnClick(view);
            }
        });
        // A long press opens the head scanner view when the camera permission is granted.
        // Otherwise it prompts once through PermissionManager, ignoring ASKED. A refusal shows the
        // notice and hands the same callback back through putCustomCallback after 400 ms.
        // Returning true consumes the press, so no click follows it.
        vTouchDrag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (!cameraPermissionAsked) {
                        PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<PermissionManager.PermissionStatus>() {
                            @Override
                            public void callback(PermissionManager.PermissionStatus type) {
                                if (type == PermissionManager.PermissionStatus.ASKED) {
                                    return;
                                }

                                cameraPermissionAsked = true;

                                if (type != PermissionManager.PermissionStatus.GRANTED) {
                                    hasCameraPermission = false;
                                    setHasPermission();
                                    IValueCallback o = this;
                                    new Handler().postDelayed(() -> {
                                        PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.PHOTO, o);
                                    }, 400);
                                    return;
                                }
                                hasCameraPermission = true;
                                SlitteActivity.getInstance().initializeQrHeadView();
                            }
                        });
                    }
                } else {
                    SlitteActivity.getInstance().initializeQrHeadView();
                }
                return true;
            }
        });
        ((SlidingUpPanelLayout) mParentView).setDragView(vTouchDrag);
        // The rounded view gets the same touch and click handlers as the handle, and is also
        // registered with the panel.
        vRounded = mMainView.findViewById(R.id.vRounded);
        rlRoundContainer = mMainView.findViewById(R.id.rlRoundContainer);

        SlidingUpPanelLayout parentView = ((SlidingUpPanelLayout) mParentView);
        if (parentView != null) {
            parentView.setRoundedView(vRounded);
        }
        vRounded.setOnTouchListener(this::llHandle_OnTouch);
        vRounded.setOnClickListener(this::llHandle_OnClick);
        topBorderView = mMainView.findViewById(R.id.topBorder);
        cvHandle = mMainView.findViewById(R.id.cvHandle);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        llIcons = (RelativeLayout) mMainView.findViewById(R.id.llIcons);
        final Button btnClearSearch = (Button) mMainLayout.findViewById(R.id.btnClearSearch);

        Drawable d = new BitmapDrawable(mActivity.getResources(), SlitteApp.faIconAsBitmap("fa-times-circle", false, Iconify.FAIconStyle.REGULAR));
        d.mutate();
        d.setColorFilter(mActivity.getResources().getColor(R.color.site_search_input_color), PorterDuff.Mode.SRC_ATOP);

        btnClearSearch.setBackground(d);

        etSearchInput = (EditText) mMainView.findViewById(R.id.searchInput);

        // On the keyboard action, a non-empty query searches only if it differs from searchQuery
        // (ignoring case) and is longer than the minimum. Typing already sets searchQuery through
        // doSiteSearch, so confirming just-typed text sends no second request. An empty field
        // expands the panel, drops focus and hides the keyboard after 200 ms.
        etSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (etSearchInput.getText().length() > 0) {
                if (searchQuery == null || !searchQuery.equalsIgnoreCase(etSearchInput.getText().toString())) {
                    searchQuery = etSearchInput.getText().toString();
                    if (searchQuery.length() > MIN_SEARCH_QUERY_LENGTH) {
                        doSiteSearch(searchQuery, 0);
                    }
                }
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } else {
                ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.EXPANDED);
                etSearchInput.clearFocus();
                new Handler().postDelayed(() -> {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }, 200);
            }
            return true;
        });
        // Gaining focus switches the panel to SEARCH on a later pass of the message loop, not
        // inside the focus callback.
        etSearchInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                return;
            }
            new Handler().postDelayed(() -> {
                ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.SEARCH);
            }, 0);
        });

        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("etSearchInput", "start: " + start + ", before: " + before + ", count:" + count);
                // Deleting text (before > count) while fewer than three new characters are
                // inserted cancels requests in flight, hides the spinner and empties the adapter
                // and row list. This happens before afterTextChanged sends the new search.
                // Example: a backspace has before 1 and count 0.
                if (before > count && count < 3) {
                    showHideWaitCursor(false);
                    if (mOkSiteSearchClient != null) {
                        mOkSiteSearchClient.dispatcher().cancelAll();
                    }
                    if (siteSearchAdapter != null) {
                        siteSearchAdapter.clearSearchList();
                    }
                    if (siteSearchCheckBoxes != null) {
                        siteSearchCheckBoxes.clear();
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchTerm = s.toString();
                if (searchTerm.length() <= 0) {
                    clearSearchResults();
                    getNearSites(0);
                    btnClearSearch.setVisibility(View.GONE);
                    tvNoResults.setVisibility(View.GONE);
                } else {
                    doSiteSearch(searchTerm, 0);
                    btnClearSearch.setVisibility(View.VISIBLE);
                }
            }
        });

        // A tap moves the panel to SEARCH. After 300 ms it makes the field focusable again, forces
        // the keyboard open and requests focus.
        etSearchInput.setOnClickListener(v -> {
            ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.SEARCH);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateSearchEditTextFocus(true);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                etSearchInput.requestFocus();
            }, 300);
        });
        btnClearSearch.setOnClickListener(v -> clearSearchResults());

        // Stable ids let the RecyclerView match rows across the full list replacements done by
        // updateSearchList.
        siteSearchAdapter = new SiteSearchAdapter(mActivity, R.id.lvSiteSearch, new ArrayList<>());
        siteSearchAdapter.setHasStableIds(true);

        rvSiteSearch = (RecyclerView) ((LinearLayout) mMainLayout).findViewById(R.id.lvSiteSearch);
        rvSiteSearch.setAdapter(siteSearchAdapter);
        rvSiteSearch.setLayoutManager(new LinearLayoutManager(mActivity));
        rvSiteSearch.setOnTouchListener(this::rvSiteSearch_OnTouch);

        // This manager replaces the one set just above, and it is the instance the scroll listener
        // asks for positions.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        rvSiteSearch.setLayoutManager(mLayoutManager);

        // Infinite scroll. On a downward scroll, once the last visible position reaches the item
        // count and the last response was a full page, it moves skipIndex by one page of 20. It
        // then asks nearby or text search for that page, depending on whether the field is empty.
        // Example: 20 items with rows 12–19 visible give 8 + 12 = 20 ≥ 20, so the page at skip 20
        // is fetched.
        rvSiteSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (hasMoreResults) {
                                // Closes the gate so further scroll events do not request the same
                                // page again until a full response opens it.
                                loading = false;
                                skipIndex += 20;
                                if (etSearchInput.getText().length() <= 0) {
                                    getNearSites(skipIndex);
                                } else {
                                    doSiteSearch(etSearchInput.getText().toString(), skipIndex);
                                }
                            }
                        }
                    }
                }
            }
        });
        rlScannerContent.setOnClickListener(this::mainLayoutQR_OnClick);
        btnFlash = (Button) mMainView.findViewById(R.id.btnFlash);
        zoomSeekBar = (SeekBar) mMainView.findViewById(R.id.camera_zoom_sb);
        zoomSeekBar.setProgress(0);
        // Every progress change is passed to camera1's seekBarZoom, including changes made from
        // code by setZoom and stopCamera. With camera2 active, or no camera, mCameraSource is null
        // and the change is ignored.
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCameraSource == null) {
                    return;
                }
                Log.d("Seekbar", "progress: " + progress);
                mCameraSource.seekBarZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        searchIcon = mMainView.findViewById(R.id.search_icon);
        qrIcon = mMainView.findViewById(R.id.qr_icon);
        ImageView ivSearch = mMainView.findViewById(R.id.ivSearch);
        // Each icon bitmap is wrapped, mutated and tinted separately, so the grey and input
        // colours do not leak between drawables.
        Bitmap qrCodeBitmap = SlitteActivity.getInstance().iconAsBitmap("ts_qr_code", false, false, false);
        Drawable myDrawableQR = new BitmapDrawable(mActivity.getResources(), qrCodeBitmap);
        myDrawableQR.mutate();
        myDrawableQR.setColorFilter(mActivity.getResources().getColor(R.color.account_grey), PorterDuff.Mode.SRC_ATOP);
        qrIcon.setImageDrawable(myDrawableQR);
        Bitmap searchBitmap = SlitteActivity.getInstance().iconAsBitmap("fa-circle", false, false, true);
        Drawable myDrawableS = new BitmapDrawable(mActivity.getResources(), searchBitmap);
        myDrawableS.mutate();
        myDrawableS.setColorFilter(mActivity.getResources().getColor(R.color.account_grey), PorterDuff.Mode.SRC_ATOP);
        searchIcon.setImageDrawable(myDrawableS);
        Bitmap search = SlitteActivity.getInstance().iconAsBitmap("fa-search", false, false, true);
        Drawable searchDrawable = new BitmapDrawable(mActivity.getResources(), search);
        searchDrawable.mutate();
        searchDrawable.setColorFilter(mActivity.getResources().getColor(R.color.site_search_input_color), PorterDuff.Mode.SRC_ATOP);
        ivSearch.setImageDrawable(searchDrawable);
        // The screen size in pixels drives every width-based size below, as well as the zoom and
        // alpha maths elsewhere.
        displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
        blackGradient = mMainView.findViewById(R.id.blackGradient);

        boolean hasNavigationBar = SlitteApp.hasNavigationBar(mActivity);
        float dens = Resources.getSystem().getDisplayMetrics().density;
        // Places the camera overlay once, after the first layout has produced real heights; the
        // listener removes itself first so it runs only once. The top margin centres a frame-sized
        // box between the bottom of the handle plus search field and screenWidth, then lifts it 15
        // dp. Example: width 1080, handle and field 300 px, frame 540 px, density 3: v = 390 − 270
        // − 45 = 75, so the margin is 375.
        rlCameraOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rlCameraOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams siLayoutParams = (RelativeLayout.LayoutParams) rlCameraOverlay.getLayoutParams();
                EditText linLayout = (EditText) mMainLayout.findViewById(R.id.searchInput);
                int s = llHandle.getHeight() + linLayout.getHeight();
                final float scale = Resources.getSystem().getDisplayMetrics().density;
                int margin = 15;
                int px = (int) (margin * scale);
                // vQrFrame is assigned further down in this method. The listener only fires after
                // layout, and by then it is set.
                float v = (screenWidth - s) / 2f - (vQrFrame.getHeight() / 2f) - px;
                siLayoutParams.topMargin = (int) (v + s);
            }
        });

        // The preview view is created without a source. startCameraSource attaches one later, and
        // addCameraSurfaceView can swap in a fresh instance.
        mPreview = new CameraSourcePreview(mActivity);
        mPreview.setOnTouchListener(CameraPreviewTouchListener);

        previewLayoutParams = new FrameLayout.LayoutParams(
                screenWidth,
                (int) (screenWidth * 1.3333f));
        // updatePreviewMargin replaces previewLayoutParams with a shifted copy, so the addView
        // below uses the adjusted params, not the ones just built. It also schedules the 3 s
        // reveal.
        updatePreviewMargin(1.3333f);
        flCameraPreviewHolder.addView(mPreview, previewLayoutParams);
        rlChaynsLoading = mMainView.findViewById(R.id.rlChaynsLoading);
        ImageView whiteBow = mMainView.findViewById(R.id.whiteBow);

        // Spins the loading bow around its centre endlessly, one full linear turn per second.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        ImageView logo = mMainView.findViewById(R.id.ivAnimatedLogo);
        // The animated logo is loaded from an APNG asset and sized to a square a quarter of the
        // screen width.
        AssetStreamLoader loader = new AssetStreamLoader(mActivity, "ticon_animated_200.png");
        APNGDrawable drawable = new APNGDrawable(loader);
        logo.setImageDrawable(drawable);
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logoLayoutParams.width = (int) ((float) screenWidth / 4f);
        logoLayoutParams.height = (int) ((float) screenWidth / 4f);
        logo.requestLayout();

        // The scan frame is a square half the screen width. This matches squareSize in
        // updatePreviewMargin.
        vQrFrame = mMainView.findViewById(R.id.vQrFrame);
        RelativeLayout.LayoutParams qrFrameParams = (RelativeLayout.LayoutParams) vQrFrame.getLayoutParams();
        qrFrameParams.width = (int) (screenWidth / 2f);
        qrFrameParams.height = (int) (screenWidth / 2f);
        vQrFrame.requestLayout();

        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) btnFlash.getLayoutParams();
        LinearLayout.LayoutParams zoomParams = (LinearLayout.LayoutParams) zoomSeekBar.getLayoutParams();
        LinearLayout rlControls = mMainView.findViewById(R.id.rlControls);
        RelativeLayout.LayoutParams rlControlParams = (RelativeLayout.LayoutParams) rlControls.getLayoutParams();
        // Puts the centre of the controls column screenWidth/8 from the right edge, in the middle
        // of the right quarter. Example: width 1080 and a 120 px column give 135 − 60 = 75.
        int margin = (int) ((float) screenWidth / 8f - (rlControlParams.width / 2f));
        rlControlParams.setMarginEnd(margin);
        rlControlParams.rightMargin = margin;
        // The controls column is as tall as the scan frame.
        rlControlParams.height = (int) ((float) screenWidth / 2f);

        int seekBarMargin = 15;
        int seekBarPx = (int) (seekBarMargin * dens);
        // Example: width 1080, button height 120 px, density 3. zoomSize = 540 − 120 + 45 = 465.
        // The seek bar's top margin is (int)(232.5 − 120) + 12 = 124, and the button's is
        // (int)(112.5 + 28.2) = 140.
        float zoomSize = (float) screenWidth / 2f - buttonParams.height + seekBarPx;
        int topSeperation = (int) (4 * dens);
        zoomParams.width = (int) (zoomSize);
        float seekBarMarginTop = (zoomSize / 2.0f) - (buttonParams.height);
        zoomParams.topMargin = (int) (seekBarMarginTop) + topSeperation;
        zoomSeekBar.requestLayout();

        buttonParams.topMargin = (int) (seekBarMarginTop + (topSeperation * 2.35));

        rlControls.requestLayout();
        whiteBow.startAnimation(rotate);
    }

    private RelativeLayout rlChaynsLoading;
    private TextView tvNoPermissions;
    private RelativeLayout llIcons;

    /**
     * Scales the drag strip vertically about the height taken from its layout params: full height
     * when min is true, half height otherwise. Only the scale changes, not the layout.
     */
    public void resizeDragView(boolean min) {
        if (vTouchDrag != null) {
            LinearLayout.LayoutParams vTouchDragLayoutParams = (LinearLayout.LayoutParams) vTouchDrag.getLayoutParams();
            vTouchDrag.setPivotY(vTouchDragLayoutParams.height);
            if (min) {
                vTouchDrag.setScaleY(1f);
            } else {
                vTouchDrag.setScaleY(0.5f);
            }
        }
    }

    /**
     * Uses View.post, so it can be called from OkHttp callback threads. It does nothing before the
     * spinner view is bound.
     */
    private void showHideWaitCursor(boolean show) {
        if (rlChaynsLoading == null) {
            return;
        }
        rlChaynsLoading.post(() -> {
            rlChaynsLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Turns focusability on or off for both touch and non-touch modes, so a tap does not focus the
     * field until the click handler allows it.
     */
    public void updateSearchEditTextFocus(boolean active) {
        if (etSearchInput == null) {
            return;
        }
        etSearchInput.setFocusable(active);
        etSearchInput.setFocusableInTouchMode(active);
    }

    /**
     * Colours the settings button. The default is the dialog colour. When SlitteActivity reports
     * its site view visible, it uses a light ColorManager built from that view's colour string,
     * and an unparsable string keeps the default. When SlitteApp's app flag is set, it uses the
     * app's default scheme colour. The background is set to rounded_corner first so it can be cast
     * to GradientDrawable and filled.
     */
    private void configureBtnClose() {
        Button btnClose = mMainView.findViewById(R.id.btGoSettings);
        btnClose.setOnClickListener(this::btnClose_OnClick);
        int colorWhite = ColorManager.getINSTANCE().getDialogButtonBackgroundActive();

        if (SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
            try {
                String chaynsSiteViewColor = SlitteActivity.getInstance().getChaynsSiteViewColor();
                ColorManager cm = new ColorManager(Color.parseColor(chaynsSiteViewColor), ColorManager.MODE.LIGHT);
                int dialogButtonBackgroundActive = cm.getDialogButtonBackgroundActive();
                colorWhite = dialogButtonBackgroundActive;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (SlitteApp.isChaynsApp()) {
            int deftColor = SlitteApp.getDefaultColorSchemeColor();
            colorWhite = deftColor;
        }

        btnClose.setBackgroundResource(R.drawable.rounded_corner);
        GradientDrawable shape = (GradientDrawable) btnClose.getBackground();
        shape.setColor(colorWhite);
    }

    private void btnClose_OnClick(View v) {
        // open the app's system settings page
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    /**
     * Calls handleClick on a later pass of the calling thread's looper, so the panel reacts after
     * the current touch dispatch has finished.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void llHandle_OnClick(View v) {
        if (mParentView == null) {
            return;
        }
        new Handler().postDelayed(() -> {
            ((SlidingUpPanelLayout) mParentView).handleClick();
        }, 0);
    }

    /**
     * Detects a downward swipe. The Y position is stored on finger down. On release, a move of
     * more than 100 px steps the panel from SEARCH to EXPANDED, or from EXPANDED to COLLAPSED, and
     * hides the keyboard after 200 ms. Example: down at 40 and up at 190 gives 150, which is one
     * step down. Returning false lets click handling still run.
     */
    public boolean llHandle_OnTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        float newY = event.getY();
        float change = newY - mInitialMotionY;
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = newY;
                break;
            case MotionEvent.ACTION_UP: {
                if (change > 100) {
                    if (((SlidingUpPanelLayout) mParentView).getPanelState() == PanelState.SEARCH) {
                        ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.EXPANDED);
                    } else if (((SlidingUpPanelLayout) mParentView).getPanelState() == PanelState.EXPANDED) {
                        ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.COLLAPSED);
                    }
                    new Handler().postDelayed(() -> {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }, 200);
                }
                mInitialMotionY = 0;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Toggles the flash on whichever source exists and supports it, changing mIsFlashActive only
     * when the source reports success. The button then shows the solid icon at full alpha when on,
     * or the outline icon at half alpha when off. Without camera permission the tap is ignored.
     * Exceptions are logged.
     */
    private void btnFlash_OnClick(View v) {
        try {
            if (!hasCameraPermission) {
                return;
            }
            if (mCameraSource != null && mCameraSource.isFlashSupported()) {
                if (mIsFlashActive) {
                    if (mCameraSource.deactivateFlash()) {
                        mIsFlashActive = false;
                    }
                } else {
                    if (mCameraSource.activateFlash()) {
                        mIsFlashActive = true;
                    }
                }
            }
            if (mCamera2Source != null && mCamera2Source.isFlashSupported()) {
                if (mIsFlashActive) {
                    if (mCamera2Source.deactivateFlash()) {
                        mIsFlashActive = false;
                    }
                } else {
                    if (mCamera2Source.activateFlash()) {
                        mIsFlashActive = true;
                    }
                }
            }
            if (mIsFlashActive) {
                setFlashButtonIcon(Iconify.FAIconStyle.SOLID);
                btnFlash.setAlpha(1f);
            } else {
                setFlashButtonIcon(Iconify.FAIconStyle.REGULAR);
                btnFlash.setAlpha(0.5f);
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Failed to toggle flash");
        }
    }

    /**
     * Hides the keyboard as soon as the result list is touched or dragged. Returning false keeps
     * scrolling working.
     */
    private boolean rvSiteSearch_OnTouch(View v, MotionEvent e) {
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * A tap on the scanner area leaves search mode only when the field is empty and no text search
     * rows exist. It expands the panel and hides the keyboard after 200 ms.
     */
    private void mainLayoutQR_OnClick(View v) {
        if (TextUtils.isEmpty(etSearchInput.getText()) && siteSearchCheckBoxes.isEmpty()) {
            ((SlidingUpPanelLayout) mParentView).setPanelState(PanelState.EXPANDED);
            new Handler().postDelayed(() -> {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }, 200);
        }
    }

    /**
     * Turns a raw barcode value into the activity result and feedback. The value, or an empty
     * string for null, and the current geoLocation go into the result intent. A value containing
     * any of the four marker substrings selects the success animation; anything else selects the
     * failure one.
     */
    private void setScanResult(String rawResult) {
        if (ignoreScanResult) {
            ignoreScanResult = false;
            return;
        }
        // When the app is not in the foreground, its launcher intent brings it forward before the
        // result is handled.
        if (!SlitteApp.isActivityInForground()) {
            Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
            mActivity.startActivity(launchIntent);
        }

        if (rawResult == null) {
            rawResult = "";
        }

        Log.v(TAG, "SetScanResult", new LogData().add("rawResult", rawResult));

        Bundle conData = new Bundle();
        conData.putString("INTENT_QR_CODE_RESULT", rawResult);
        conData.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation);

        Intent intent = new Intent();
        intent.putExtras(conData);
        mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, intent);
        // Resetting this makes the next collapsed showDashAnimation(false, …) call a skipped
        // repeat.
        sameAnimation = true;
        if ((rawResult.contains("app.example")) ||
                rawResult.contains("Gutschein?c=") ||
                rawResult.contains("Voucher?c=") ||
                rawResult.contains("Gutscheine?c=")) {
            changeQRAnimation(true, intent);
        } else {
            changeQRAnimation(false, intent);
        }
    }

    /**
     * Replaces the preview view with a new instance in the same holder and layout params, and
     * keeps the focus touch listener. Errors are printed and swallowed.
     */
    public void addCameraSurfaceView() {
        try {
            flCameraPreviewHolder.removeView(mPreview);
            mPreview = new CameraSourcePreview(mActivity);
            mPreview.setOnTouchListener(CameraPreviewTouchListener);
            flCameraPreviewHolder.addView(mPreview, previewLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the success or cross APNG on the main thread and then ends the scan. A hidden scan
     * delivers the result only after the animation ends and only on success, starting
     * SlitteActivity with a launcher intent first when another activity is current. A visible scan
     * delivers the result at once whatever the outcome. Both paths stop the camera and vibrate.
     */
    private void changeQRAnimation(boolean success, Intent intent) {
        // Captured now, because stopCamera clears hiddenCamera and may do so before the posted
        // runnable runs.
        final boolean isCameraHidden = hiddenCamera;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AssetStreamLoader loader;
                if (success) {
                    loader = new AssetStreamLoader(mActivity, "success_anim.png");
                } else {
                    loader = new AssetStreamLoader(mActivity, "cross_anim.png");
                }
                APNGDrawable aniDraw = new APNGDrawable(loader);
                if (isCameraHidden) {
                    aniDraw.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            if (mActivity instanceof SlitteActivity) {
                                if (success) {
                                    if (!(SlitteApp.getCurrentActivity() instanceof SlitteActivity)) {
                                        Intent intent = new Intent(mActivity, SlitteActivity.class);
                                        intent.setAction(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        mActivity.startActivity(intent);
                                    }
                                    ((SlitteActivity) mActivity).sendQRScannerResult(intent);
                                }
                            }
                            stopCamera();
                            super.onAnimationEnd(drawable);
                        }
                    });
                    // With the button animation mode on, the APNG plays in the rounded QR image.
                    // Otherwise it plays on the head button after the rounded image has been
                    // dimmed.
                    if (withQrButtonAnimation) {
                        ivQRRounded.setImageDrawable(aniDraw);
                    } else {
                        colorRoundedQR(true);
                        SlitteActivity.getInstance().animateQrHeadButton(aniDraw);
                    }
                } else {
                    ((SlitteActivity) mActivity).sendQRScannerResult(intent);
                    stopCamera();
                }
                ivQRRounded.setAlpha(1f);
                try {
                    //vibrate device
                    Vibrator vibrator = (Vibrator) SlitteApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern is no delay followed by 200 ms of vibration, and a repeat index
                    // of −1 plays it once.
                    vibrator.vibrate(new long[]{0, 200}, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the no-camera notice in white text on black, or hides it on white, and shows the
     * overlay only when permission is held. It is skipped while the panel is COLLAPSED, so
     * setMainAlpha repeats it as the panel opens.
     */
    private void setHasPermission() {
        PanelState panelState = ((SlidingUpPanelLayout) mParentView).getPanelState();
        if (panelState == PanelState.COLLAPSED) {
            return;
        }
        mNoPermissionsLayout.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
        if (!hasCameraPermission) {
            tvNoPermissions.setText(mActivity.getResources().getString(R.string.no_camera_permissions));
            tvNoPermissions.setTextColor(Color.WHITE);
        }
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(hasCameraPermission ? Color.WHITE : Color.BLACK);
        rlCameraOverlay.setVisibility(!hasCameraPermission ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Takes the first barcode in the batch, ignoring an empty batch and a value equal to the last
     * one. It stores the new value and schedules a reset on the UI thread after 1 s; the reset
     * clears the value only if it is still the current one. Example: A at 0 s blocks A until 1 s.
     * If B arrives at 0.5 s, the check at 1 s sees B and leaves it in place. Failures are logged
     * and dropped.
     */
    private void handleDetections(Detector.Detections<Barcode> detections) {
        try {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() < 1) {
                return;
            }
            Barcode barcode = barcodes.valueAt(0);

            if (barcode.rawValue.equals(mLastDetectedBarcodeValue)) {
                return;
            }
            SlitteActivity.getInstance().runOnUiThread(() -> {
                new Handler().postDelayed(() -> {
                    if (!barcode.rawValue.equals(mLastDetectedBarcodeValue)) {
                        return;
                    }
                    mLastDetectedBarcodeValue = "";
                }, 1000);
            });
            mLastDetectedBarcodeValue = barcode.rawValue;
            setScanResult(barcode.rawValue);
            Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.rawValue));
        } catch (Exception e) {
            Log.d(TAG, e, "Failed to handle result");
        }
    }

    /**
     * The same filter for Firebase results from camera1, reading the value through getRawValue.
     */
    private void handleDetections(FirebaseVisionBarcode barcode) {
        try {
            if (barcode.getRawValue().equals(mLastDetectedBarcodeValue)) {
                return;
            }
            SlitteActivity.getInstance().runOnUiThread(() -> {
                new Handler().postDelayed(() -> {
                    if (!barcode.getRawValue().equals(mLastDetectedBarcodeValue)) {
                        return;
                    }
                    mLastDetectedBarcodeValue = "";
                }, 1000);
            });
            mLastDetectedBarcodeValue = barcode.getRawValue();
            setScanResult(barcode.getRawValue());
            Log.d(TAG, "Barcode detected", new LogData().add("barcode", barcode.getRawValue()));
        } catch (Exception e) {
            Log.d(TAG, e, "Failed to handle result");
        }
    }

    /**
     * Marks both permissions as asked or not asked, which controls whether startCamera and
     * checkLocationPermission prompt again. It also returns the view to the scanner state with the
     * notice hidden.
     */
    public void setPermissionsAsked(boolean permissionAsked) {
        cameraPermissionAsked = permissionAsked;
        locationPermissionAsked = permissionAsked;
        mNoPermissionsLayout.setVisibility(View.GONE);
        mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
        rlCameraOverlay.setVisibility(View.VISIBLE);
    }

    //LOCATION Permission
    private boolean doesHaveLocationPermission() {
        // Only coarse location is checked here, while setSettings requires fine location before it
        // asks for a fix.
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the location prompt once per flag, ignoring ASKED. A refusal shows the location notice
     * and hands the callback back to PermissionManager after 400 ms. A grant takes one fix, stores
     * it, records the permission, shows the list and loads the first nearby page. The load waits
     * for the fix because getNearSites returns early without stored coordinates.
     */
    private void checkLocationPermission() {
        if (locationPermissionAsked) {
            return;
        }
        PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<PermissionManager.PermissionStatus>() {
            @Override
            public void callback(PermissionManager.PermissionStatus type) {
                if (type == PermissionManager.PermissionStatus.ASKED) {
                    return;
                }

                locationPermissionAsked = true;

                if (type != PermissionManager.PermissionStatus.GRANTED) {
                    hasLocationPermission = false;
                    showNoLocationPermission();
                    IValueCallback o = this;

                    new Handler().postDelayed(() -> {
                        PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.LOCATION, o);
                    }, 400);
                    return;
                }
                GPSManager.getINSTANCE().startLiveLocationData(location -> {
                    geoLocation = new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));

                    GPSManager.getINSTANCE().stopLiveLocationData();
                    hasLocationPermission = true;
                    rvSiteSearch.setVisibility(View.VISIBLE);
                    getNearSites(0);
                });
            }
        });
    }

    /**
     * Acts only after a refused prompt, and only while the panel is in SEARCH. It then shows the
     * notice in black text, hides the camera overlay and writes null to both stored coordinate
     * preferences.
     */
    private void showNoLocationPermission() {
        if (locationPermissionAsked && !hasLocationPermission) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((SlidingUpPanelLayout) mParentView).getPanelState() == PanelState.SEARCH) {
                        tvNoPermissions.setText(mActivity.getResources().getString(R.string.no_loction_permissions));
                        tvNoPermissions.setTextColor(Color.BLACK);
                        mNoPermissionsLayout.setVisibility(View.VISIBLE);
                        rlCameraOverlay.setVisibility(View.GONE);
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
                    }
                }
            });
        }
    }

    //CAMERA Permission

    public void startCamera(boolean hiddenCamera, boolean withQRButtonAnimation) {
        // Starts scanning, either visibly or hidden, and aborts first when Play Services are
        // unavailable. A hidden scan with permission makes the preview transparent, tints the QR
        // buttons, and schedules stopCamera after 2 s with the button animation or 4 s without.
        // With permission and no camera running, it builds a source for the current facing.
        // Without permission it either starts directly or prompts, and a grant runs the same
        // setup.
        if (!checkGooglePlayAvailability()) {
            return;
        }
        this.hiddenCamera = hiddenCamera;
        this.withQrButtonAnimation = withQRButtonAnimation;
        if (hiddenCamera && hasCameraPermission) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mMainView.findViewById(R.id.mainLayoutBackground).setBackgroundColor(Color.WHITE);
                    flCameraPreview.setAlpha(0f);
                }
            });
            if (withQrButtonAnimation) {
                colorRoundedQR(false);
            } else {
                colorRoundedQR(true);
                SlitteActivity.getInstance().colorQrHeadButton(false);
            }
            int stopTime;
            if (withQrButtonAnimation) {
                stopTime = 2000;
            } else {
                stopTime = 4000;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the timer fires, so a scan that was already stopped, or
                    // switched to visible by a later call, is not stopped again.
                    if (QRScannerSlidingDialog.this.hiddenCamera) {
                        stopCamera();
                    }
                }
            }, stopTime);
        } else {
            if (withQrButtonAnimation) {
                colorRoundedQR(true);
            }
            SlitteActivity.getInstance().colorQrHeadButton(true);
        }
        // A second call while the camera is running only updates the mode and colours; the source
        // is not rebuilt.
        if (cameraStarted) {
            return;
        }
        if (hasCameraPermission) {
            // With forcedCameraSource at 1 this sets useCamera2 to false. The API-level choice
            // applies only when no forced value exists.
            if (forcedCameraSource != null) {
                useCamera2 = forcedCameraSource == 2;
            } else {
                useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }

            if (usingFrontCamera) {
                createCameraSourceFront();
            } else {
                createCameraSourceBack();
            }

            // Cleared so that a code scanned in the previous session can be accepted again
            // immediately.
            mLastDetectedBarcodeValue = "";
            if (mActivity instanceof SlitteActivity) {
                tvNoResults.setVisibility(View.GONE);
                ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
            }
            mPreview.setVisibility(View.VISIBLE);
            cameraStarted = true;
            // The dark gradient over the preview is shown only for a visible scan.
            if (!this.hiddenCamera) {
                blackGradient.setVisibility(View.VISIBLE);
            }
        } else {
            // Only the first permission attempt prompts. After a final answer, later calls without
            // permission do nothing.
            if (!cameraPermissionAsked) {
                if (hiddenCamera) {
                    // A hidden scan never prompts. It goes ahead only when the system already
                    // grants the camera: it records the permission and calls startCamera once
                    // more, which then takes the permission branch.
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    hasCameraPermission = true;
                    startCamera(this.hiddenCamera, this.withQrButtonAnimation);
                    return;
                }
                // Same handling as the long-press prompt, except that a grant also refreshes the
                // notice and runs the full camera setup.
                PermissionManager.checkCustomPermission(mActivity, PermissionManager.PERMISSIONS.PHOTO, new IValueCallback<PermissionManager.PermissionStatus>() {
                    @Override
                    public void callback(PermissionManager.PermissionStatus type) {
                        if (type == PermissionManager.PermissionStatus.ASKED) {
                            return;
                        }
                        cameraPermissionAsked = true;
                        if (type != PermissionManager.PermissionStatus.GRANTED) {
                            hasCameraPermission = false;
                            setHasPermission();
                            IValueCallback o = this;
                            new Handler().postDelayed(() -> {
                                PermissionManager.putCustomCallback(PermissionManager.PERMISSIONS.PHOTO, o);
                            }, 400);
                            return;
                        }
                        hasCameraPermission = true;
                        setHasPermission();

                        if (forcedCameraSource != null) {
                            useCamera2 = forcedCameraSource == 2;
                        } else {
                            useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                        }

                        if (usingFrontCamera) {
                            createCameraSourceFront();
                        } else {
                            createCameraSourceBack();
                        }

                        mLastDetectedBarcodeValue = "";
                        if (mActivity instanceof SlitteActivity) {
                            ((SlitteActivity) mActivity).setShowSlidingQRScanner(true);
                            tvNoResults.setVisibility(View.GONE);
                        }
                        mPreview.setVisibility(View.VISIBLE);
                        cameraStarted = true;
                        if (!QRScannerSlidingDialog.this.hiddenCamera) {
                            blackGradient.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    public FrameLayout getFlCameraPreview() {
        return flCameraPreview;
    }

    /**
     * nextInt(3) + 2 is 2, 3 or 4, so the remainder is 0 in two of the three cases. A pixel
     * therefore starts at 0.7 alpha with probability 2/3, and at 0 otherwise.
     */
    private float getRandomTobitIconAlpha() {
        int shouldBeVisible = (mTobitIconAlphaRandom.nextInt(3) + 2) % 2;
        if (shouldBeVisible == 0) {
            return 0.7f;
        }
        return 0.0f;
    }

    /**
     * Builds an 8-row grid of pixel images in the grid container, each pixel at most 10 dp on a
     * side. Each row is a RelativeLayout holding a left-aligned LinearLayout. The switch sets
     * which cells in that row are blank placeholders and which are pixels that join the animated
     * list.
     */
    private void prepareTobitLogoAnimation(Context context) {
        int adder = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        for (int i = 0; i < 8; i++) {
            RelativeLayout rl = new RelativeLayout(context);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(llParams);

            LinearLayout ln = new LinearLayout(context);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            ln.setGravity(Gravity.START);

            RelativeLayout.LayoutParams linParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout ln2 = new LinearLayout(context);
            ln2.setOrientation(LinearLayout.HORIZONTAL);
            ln2.setGravity(Gravity.END); // right side

            RelativeLayout.LayoutParams ln2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ln2Params.addRule(RelativeLayout.ALIGN_PARENT_END);


            switch (i) {
                case 0: { // 4 icons
                    for (int c = 0; c < 4; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 1: { // 3 icons, 4 invisible, 1 icon
                    for (int c = 0; c < 3; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    for (int c = 0; c < 4; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 2: { // 2 icons, 4 invisible, 2 icons
                    for (int c = 0; c < 2; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    for (int c = 0; c < 4; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    for (int c = 0; c < 2; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 3: { // 1 icon, 4 invisible, 3 icons
                    createTobitAnimationPixel(ln, adder, false);

                    for (int c = 0; c < 4; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    for (int c = 0; c < 3; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 4: { // 6 invisible, 2 icons
                    for (int c = 0; c < 6; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    for (int c = 0; c < 2; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 5: { // 3 invisible, 1 icon, 3 invisible, 1 icon
                    for (int c = 0; c < 3; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    createTobitAnimationPixel(ln, adder, false);

                    for (int c = 0; c < 3; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 6: { // 2 invisible, 3 icons
                    for (int c = 0; c < 2; c++)
                        createTobitAnimationPixel(ln, adder, true);

                    for (int c = 0; c < 3; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }
                case 7: { // 1 invisible, 5 icons
                    createTobitAnimationPixel(ln, adder, true);

                    for (int c = 0; c < 5; c++)
                        createTobitAnimationPixel(ln, adder, false);

                    rl.addView(ln, linParams);
                    break;
                }

                default:
                    break;
            }

            llTobitLogo.addView(rl);
        }
    }

    /**
     * Adds one pixel image capped at adder pixels on each side. Invisible cells still take up
     * space, while visible ones get a random starting alpha and are registered for the animation.
     */
    private void createTobitAnimationPixel(LinearLayout parent, int adder, boolean invisible) {
        ImageView view = new ImageView(parent.getContext());
        view.setImageResource(R.drawable.tobit_pixel);
        view.setAdjustViewBounds(true);
        view.setMaxWidth(adder);
        view.setMaxHeight(adder);

        view.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
        if (!invisible) {
            view.setAlpha(getRandomTobitIconAlpha());
            mTobitLogoImages.add(view);
        }
        parent.addView(view);
    }

    /**
     * The first pass runs directly on the caller's thread; after that the runnable repeats every
     * 300 ms. Each pass fades every pixel over 400 ms to 0.7 or 0, so a new fade starts before the
     * previous one ends. (r.nextInt(3) + 1) % 2 is 0 only when nextInt returns 1, so each pass a
     * pixel targets 0.7 with probability 1/3. The repost sits in finally, so a failing pass does
     * not stop the loop.
     */
    private void startTobitLogoAnimation() {
        if (mTobitLogoImages != null && mTobitLogoImages.size() > 0) {

            final Random r = new Random();
            tobitLogoHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < mTobitLogoImages.size(); i++) {
                            final ImageView v = mTobitLogoImages.get(i);
                            float shouldBeVisible = (r.nextInt(3) + 1) % 2;
                            if (shouldBeVisible == 0) {
                                shouldBeVisible = 0.7f;
                            } else {
                                shouldBeVisible = 0.0f;
                            }
                            ObjectAnimator animation = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), shouldBeVisible);
                            animation.setTarget(v);
                            animation.setDuration(400);
                            animation.start();
                        }
                    } finally {
                        int posting = 300;

                        tobitLogoHandler.postDelayed(this, posting);
                    }
                }
            };

            runnable.run();
        }
    }

    /**
     * Cancels the timer and purges its queue. A cancelled java.util.Timer cannot schedule tasks
     * again, so any later auto-close needs a new Timer.
     */
    private void resetAutoCloseTimer() {
        if (mAutoCloseTimer == null) {
            return;
        }
        mAutoCloseTimer.cancel();
        mAutoCloseTimer.purge();
    }

    /**
     * Tints the search_medium drawable and puts it on the rounded QR image on the main thread.
     * With nightLight false it is badge red at full alpha; otherwise it uses the status bar colour
     * dimmed to 0.3. mutate() keeps the tint off other users of that drawable.
     */
    private void colorRoundedQR(boolean nightLight) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int colorRed = mActivity.getResources().getColor(R.color.chayn_app_statusbar_color);
                float alpha = 1.0f;
                if (!nightLight) {
                    colorRed = mActivity.getResources().getColor(R.color.badge_red);
                    alpha = 1.0f;
                } else {
                    alpha = 0.3f;
                }
                Drawable myIcon = mActivity.getResources().getDrawable(R.drawable.search_medium);
                Drawable myIconWrap = myIcon.mutate();
                myIconWrap.setColorFilter(colorRed, PorterDuff.Mode.SRC_ATOP);
                ivQRRounded.setAlpha(alpha);
                ivQRRounded.setImageDrawable(myIconWrap);
            }
        });
    }

    public void setIgnoreScanResult(boolean ignoreResult) {
        this.ignoreScanResult = ignoreResult;
    }

    /**
     * Stops scanning and resets the mode. The timer is cancelled, and the last barcode value is
     * cleared in finally, on the calling thread. The UI work is queued to the UI thread. There the
     * QR buttons are always recoloured, but the source is stopped only when permission is held and
     * the camera was started. On SlitteActivity it also restarts the video background and clears
     * the scanner flags and callback.
     */
    public void stopCamera() {
        resetAutoCloseTimer();
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    colorRoundedQR(true);
                    SlitteActivity.getInstance().colorQrHeadButton(true);
                    if (!hasCameraPermission) {
                        return;
                    }

                    if (!cameraStarted) {
                        return;
                    }

                    stopCameraSource();
                    mPreview.setVisibility(View.INVISIBLE);
                    if (mActivity instanceof SlitteActivity) {
                        ((SlitteActivity) mActivity).startVideoBackground(true);
                        ((SlitteActivity) mActivity).setShowSlidingQRScanner(false);
                        ((SlitteActivity) mActivity).setShowSlidingQRScannerGyro(false);
                        ((SlitteActivity) mActivity).clearQRScannerCallback();
                    }
                    cameraStarted = false;
                    blackGradient.setVisibility(View.INVISIBLE);
                    // The zoom bar is reset after the source has been released, so the seek bar
                    // listener finds no camera and ignores the change.
                    zoomSeekBar.setProgress(0);
                    cameraStarted = false;
                    hiddenCamera = false;
                    withQrButtonAnimation = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLastDetectedBarcodeValue = "";
        }
    }

    // SITE SEARCH
    private Callback mSearchRequestCallback = new Callback() {
        // Cancelled calls come from the cancelAll at the start of each new request, which manages
        // the spinner itself. Only other failures hide it here.
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, e, "Search request failed");
            if (!call.isCanceled()) showHideWaitCursor(false);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                if (response.body() == null) {
                    Log.d(TAG, "Search response is null");
                    showNoResults();
                    return;
                }
                showHideWaitCursor(false);
                if (response.code() == 200) {
                    JSONArray jArray = new JSONArray(response.body().string());
                    // Example: 20 rows means another page may exist and reopens the scroll gate,
                    // while 13 rows ends paging.
                    if (jArray.length() >= 20) {
                        hasMoreResults = true;
                        loading = true;
                    } else {
                        hasMoreResults = false;
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < jArray.length(); i++) {
                        SiteSearchResult sr = gson.fromJson(jArray.getJSONObject(i).toString(), SiteSearchResult.class);
                        sr.setIcon("https://icons.example/l/" + sr.getSiteId() + "?size=60");
                        SiteSearchCheckBox ssc = new SiteSearchCheckBox(sr);
                        if (!siteSearchCheckBoxes.contains(ssc)) {
                            siteSearchCheckBoxes.add(new SiteSearchCheckBox(sr));
                        }
                    }
                    mActivity.runOnUiThread(() -> {
                        if (siteSearchAdapter != null && etSearchInput.getText().length() > 0) {
                            siteSearchAdapter.updateSearchList(new ArrayList<>(siteSearchCheckBoxes));
                        }
                        if (siteSearchCheckBoxes.size() < 1) {
                            showNoResults();
                        } else {
                            tvNoResults.setVisibility(View.GONE);
                        }
                        if (rvSiteSearch != null) {
                            rvSiteSearch.invalidate();
                        }
                    });
                } else {
                    showNoResults();
                }
            } catch (Exception e) {
                Log.w(TAG, e, "Unhandled error while processing search response");
            }
        }
    };

    /**
     * Can be called from any thread; the text is set and shown on the UI thread.
     */
    private void showNoResults() {
        try {
            mActivity.runOnUiThread(() -> {
                String noResultsText = mActivity.getResources().getString(R.string.qrscanner_noresults);
                tvNoResults.setText(noResultsText);
                tvNoResults.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a page of text search. It cancels calls in flight, hides the permission notice, and
     * for an empty query only clears the list. Stored coordinates add the distance field and
     * lat/lng parameters. The trimmed query is URL-encoded into the path, and the user's web token
     * is sent as a bearer header.
     */
    private void doSiteSearch(String query, int skipIndex) {
        mOkSiteSearchClient.dispatcher().cancelAll();
        mNoPermissionsLayout.setVisibility(View.GONE);
        if (TextUtils.isEmpty(query)) {
            if (siteSearchAdapter != null) {
                siteSearchAdapter.clearSearchList();
            }
            return;
        }
        String lat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
        String longi = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
        String selectedFields = "?select=LocationId,LocationName,SiteId,Timestamp,IsAdmin,UserIsKnown,LastLoginTime,Longitude,Latitude,IsFavourite";
        String pos = "";
        if (lat != null && longi != null) {
            selectedFields += ",distance";
            pos = "&lat=" + lat + "&lng=" + longi;
        }
        // Stores the offset given by the caller, which is also the value the scroll listener moved
        // forward.
        this.skipIndex = skipIndex;
        String searchUrl = "https://search.example/SiteSearchApi/location/search/" + Uri.encode(query.trim()) + "/" + selectedFields + pos + "&skip=" + skipIndex + "&take=" + take;
        // Skip 0 starts a new row list and clears the adapter; later pages append to the existing
        // rows.
        if (skipIndex == 0) {
            siteSearchCheckBoxes = new ArrayList<>();
            siteSearchAdapter.clearSearchList();
        }
        showHideWaitCursor(true);
        tvNoResults.setVisibility(View.GONE);
        Request request = new Request.Builder()
                .url(searchUrl)
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .build();
        mOkSiteSearchClient.newCall(request).enqueue(mSearchRequestCallback);
        // searchQuery is set only after the request is queued, and the keyboard action handler
        // compares against it.
        this.searchQuery = query;
    }

    /**
     * Resets paging at once, then clears the field, adapter and rows on the UI thread. Clearing a
     * non-empty field also runs the text watcher's empty-field branch, which reloads nearby sites.
     * Without location permission it tries to show the location notice, which appears only in
     * SEARCH.
     */
    public void clearSearchResults() {
        skipIndex = 0;
        hasMoreResults = false;
        mActivity.runOnUiThread(() -> {
            if (etSearchInput != null) {
                etSearchInput.getText().clear();
            }

            if (siteSearchAdapter != null) {
                siteSearchAdapter.clearSearchList();
            }
            if (siteSearchCheckBoxes != null) {
                siteSearchCheckBoxes.clear();
            }

            if (!hasLocationPermission) {
                showNoLocationPermission();
            }
        });
    }

    /**
     * Loads one page of sites with a radius parameter of 5000 around the stored coordinates, after
     * cancelling calls in flight. Without coarse location it starts the permission flow instead.
     * It sends no request while text search rows are present, so it does not replace them, or
     * while no coordinates have been stored.
     */
    private void getNearSites(int skipIndex) {
        mOkSiteSearchClient.dispatcher().cancelAll();
        if (!doesHaveLocationPermission()) {
            checkLocationPermission();
            return;
        }
        mNoPermissionsLayout.setVisibility(View.GONE);
        if (siteSearchCheckBoxes.size() > 0) {
            return;
        }
        String lat = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", null);
        String longi = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", null);
        if (lat == null || longi == null) {
            return;
        }
        String location = "lat=" + lat + "&longi=" + longi + "&";
        String searchUrl = "https://data.example/dataagg/v1.0/location/nearby?" + location + "radius=5000" + "&skip=" + skipIndex + "&take=" + take;
        tvNoResults.setVisibility(View.GONE);
        Request request = new Request.Builder()
                .url(searchUrl)
                .header("User-Agent", SlitteApp.getUserAgent())
                .header("Authorization", "Bearer " + LoginManager.getInstance().getWebToken())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("Keep-Alive", "timeout=10")
                .build();
        mOkSiteSearchClient.newCall(request).enqueue(mSitesNearbyCallback);
    }

    /**
     * Handles nearby pages, where the array sits under locations in a JSON object. When the shared
     * skipIndex is 0, the nearby rows start over. Unlike text search, a missing body or a non-200
     * status shows nothing, and the adapter always takes the nearby rows.
     */
    private Callback mSitesNearbyCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, e, "Search request failed");
            if (!call.isCanceled()) showHideWaitCursor(false);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                if (response.body() == null) {
                    Log.d(TAG, "Search response is null");
                    return;
                }
                showHideWaitCursor(false);
                if (response.code() == 200) {
                    if (QRScannerSlidingDialog.this.skipIndex == 0) {
                        siteNearbyCheckBoxes = new ArrayList<>();
                    }
                    String body = response.body().string();
                    JSONObject jSearch = new JSONObject(body);
                    JSONArray jArray = jSearch.getJSONArray("locations");
                    // take − 1 = 19 rows already count as a full page that reopens paging; 18 or
                    // fewer end it.
                    if (jArray.length() >= take - 1) {
                        hasMoreResults = true;
                        loading = true;
                    } else {
                        hasMoreResults = false;
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < jArray.length(); i++) {
                        SiteNearbyResult sr = gson.fromJson(jArray.getJSONObject(i).toString(), SiteNearbyResult.class);
                        sr.setIcon("https://icons.example/l/" + sr.getSiteId() + "?size=60");
                        SiteSearchCheckBox ssc = new SiteSearchCheckBox(sr);
                        if (!siteNearbyCheckBoxes.contains(ssc)) {
                            siteNearbyCheckBoxes.add(new SiteSearchCheckBox(sr));
                        }
                    }
                    mActivity.runOnUiThread(() -> {
                        if (siteSearchAdapter != null) {
                            siteSearchAdapter.updateSearchList(new ArrayList<>(siteNearbyCheckBoxes));
                        }
                        if (siteNearbyCheckBoxes.size() < 1) {
                            showNoResults();
                        } else {
                            tvNoResults.setVisibility(View.GONE);
                        }
                        if (rvSiteSearch != null) {
                            rvSiteSearch.invalidate();
                        }
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, e, "Unhandled error while processing search response");
            }
        }
    };

    /**
     * Returns the pinch listener so it can be passed to a ScaleGestureDetector.
     */
    public ScaleGestureDetector.SimpleOnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }

    /**
     * Returns the active source's zoom level, 0 when the source reports none, and null when no
     * source exists, which keeps the pinch gesture inactive.
     */
    private Integer getCurrentZoom() {
        if (useCamera2) {
            if (mCamera2Source == null) {
                return null;
            }
            Integer zoom = mCamera2Source.getZoom();
            return zoom == null ? 0 : zoom;
        } else {
            if (mCameraSource == null) {
                return null;
            }
            Integer zoom = mCameraSource.getZoom();
            return zoom == null ? 0 : zoom;
        }
    }

    /**
     * Scales pinch percentages into zoom steps: camera1 divides its max zoom by 100, and camera2
     * divides its current zoom by 100. A reported 0 becomes 1, giving 0.01, while a null zoom
     * gives 0, so pinches change nothing. Example: a max zoom of 60 gives 0.6, so a 10 percent
     * pinch adds 6 steps.
     */
    private Float getZoomFactor() {
        if (useCamera2) {
            if (mCamera2Source == null) {
                return null;
            }
            Integer zoomFactor = mCamera2Source.getZoom();
            if (zoomFactor == null) {
                return 0f;
            }
            zoomFactor = zoomFactor == 0 ? 1 : zoomFactor;
            return zoomFactor / 100f;
        } else {
            if (mCameraSource == null) {
                return null;
            }
            Integer zoomFactor = mCameraSource.getMaxZoom();
            if (zoomFactor == null) {
                return 0f;
            }
            zoomFactor = zoomFactor == 0 ? 1 : zoomFactor;
            return zoomFactor / 100f;
        }
    }

    /**
     * Applies a level to the active source and updates the seek bar only if the source accepts it.
     * Camera1 maps its zoom back to a progress value for the bar's max; camera2 leaves the bar
     * where it is. The result is clamped to 0..max, and setting it runs the seek bar listener,
     * which passes the value to camera1's seekBarZoom.
     */
    private void setZoom(int level) {
        if (useCamera2) {
            boolean success = mCamera2Source.setZoom(level);
            if (!success) {
                return;
            }
        } else {
            boolean success = mCameraSource.setZoom(level);
            if (!success) {
                return;
            }
        }
        if (zoomSeekBar == null) {
            return;
        }
        int progress = zoomSeekBar.getProgress();
        if (!useCamera2) {
            progress = mCameraSource.getSeekBarProgress(zoomSeekBar.getMax());
        }
        if (progress > zoomSeekBar.getMax()) {
            progress = zoomSeekBar.getMax();
        } else if (progress < 0) {
            progress = 0;
        }
        zoomSeekBar.setProgress(progress);
    }

    /**
     * Returns false whenever the active source is missing, which is why configureFlashButton hides
     * the button until a camera has started.
     */
    private boolean isFlashSupported() {
        if (useCamera2) {
            if (mCamera2Source == null) {
                return false;
            }
            return mCamera2Source.isFlashSupported();
        } else {
            if (mCameraSource == null) {
                return false;
            }
            return mCameraSource.isFlashSupported();
        }
    }

    /**
     * Leaving SEARCH clears the query and results. Entering it shows the location notice when
     * location was refused.
     */
    public void onParentStateChange(PanelState newState) {
        if (newState != PanelState.SEARCH) {
            clearSearchResults();
        } else {
            showNoLocationPermission();
        }
    }

    public void setSameAnimation(boolean sameAnimation) {
        this.sameAnimation = sameAnimation;
    }
}
