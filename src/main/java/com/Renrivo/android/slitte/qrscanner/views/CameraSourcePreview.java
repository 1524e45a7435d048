/*
 * Hosts a SurfaceView that fills this view group and starts a camera source on it. Each start()
 * overload first stops any previous source, so only one source is held at a time. The source only
 * starts once the surface exists, either straight away in start() or later from surfaceCreated.
 * After a camera1 source starts, the long side / short side ratio of its preview size is reported
 * to the ratio callback.
 */
package com.Renrivo.android.slitte.qrscanner.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.qrscanner.camerasource.Camera2Source;
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;

/**
 * The preview of the sliding QR scanner's camera: a surface that the camera source starts on as soon as it exists.
 * For the camera1 source it reports the preview's aspect ratio (long side / short side).
 */
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {

    private static final String TAG = CameraSourcePreview.class.getSimpleName();

    private final SurfaceView m_surfaceView;
    /**
     * Set between surfaceCreated and surfaceDestroyed; startIfReady does nothing while it is
     * false.
     */
    private boolean m_surfaceAvailable;
    private CameraSource m_cameraSource;
    private Camera2Source m_camera2Source;
    private IValueCallback<Float> m_ratioCallback;

    public CameraSourcePreview(Context context) {
        super(context);
        m_surfaceView = new SurfaceView(context);
        m_surfaceView.getHolder().addCallback(this);
        addView(m_surfaceView);
    }

    /**
     * @param hiddenCamera the camera scans while the scanner is not shown; the preview runs all the same, as the
     *                     camera delivers no frames without it
     */
    public void start(CameraSource cameraSource, IValueCallback<Float> ratioCallback, boolean hiddenCamera) {
        // Stopping first releases any earlier camera before the new source tries to open one.
        stop();
        m_cameraSource = cameraSource;
        m_ratioCallback = ratioCallback;
        startIfReady();
    }

    public void start(Camera2Source camera2Source) {
        stop();
        m_camera2Source = camera2Source;
        startIfReady();
    }

    public void stop() {
        if (m_cameraSource != null) {
            m_cameraSource.stop();
            m_cameraSource = null;
        }
        if (m_camera2Source != null) {
            m_camera2Source.stop();
            m_camera2Source = null;
        }
    }

    private void startIfReady() {
        if (!m_surfaceAvailable) {
            return;
        }
        try {
            // Only one source can be set here, because each start() overload calls stop(), which
            // clears both.
            if (m_camera2Source != null) {
                m_camera2Source.start(m_surfaceView.getHolder());
            } else if (m_cameraSource != null) {
                m_cameraSource.start(m_surfaceView.getHolder());
                Camera.Size size = m_cameraSource.getPreviewSize();
                if (m_ratioCallback != null && size != null) {
                    // Example: a 1280x720 preview reports 1280 / 720 ≈ 1.78, whatever the
                    // orientation.
                    m_ratioCallback.callback(Math.max(size.width, size.height) / (float) Math.min(size.width, size.height));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to start the camera");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_surfaceAvailable = true;
        startIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; the source keeps running until stop() is called, and a new surface
        // starts it again through startIfReady.
        m_surfaceAvailable = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The surface is measured to exactly this view's size and then laid out at the origin, so
        // the preview always fills the view.
        m_surfaceView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        m_surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
