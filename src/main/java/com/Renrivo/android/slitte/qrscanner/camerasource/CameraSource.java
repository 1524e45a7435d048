/*
 * Runs the scanner camera through android.hardware.Camera and feeds its NV21 preview frames to the
 * detector. start() finds a camera by facing and sets the preview size, frame rate range, focus
 * mode and display orientation. It then gives the camera two callback buffers and a preview
 * callback that passes at most one frame at a time to a processing HandlerThread. processFrame
 * either hands the frame to the detector's own processor or runs detect itself and passes each
 * barcode's raw value to the Firebase-style callback. Zoom and flash read and write the camera
 * parameters, and stop() releases the camera and quits the thread.
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera (android.hardware.Camera) of the sliding QR scanner: shows its preview on a surface and hands each
 * preview frame to the barcode detector, one at a time (frames that come while one is decoded are dropped). With a
 * Firebase detector callback set, the barcodes found are handed to it; otherwise the frames go to the detector's
 * own processor. Zoom (0..getMaxZoom()) and torch.
 */
public class CameraSource {

    private static final String TAG = CameraSource.class.getSimpleName();
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    /**
     * Range of the zoom seek bar that seekBarZoom expects as input.
     */
    private static final int SEEK_BAR_MAX = 100;

    public interface AutoFocusMoveCallback {
        void onAutoFocusMoving(boolean start);
    }

    private final Context m_context;
    private final Detector<?> m_detector;
    private int m_facing = CAMERA_FACING_BACK;
    /**
     * Null means continuous picture focus; a mode the camera does not support is silently skipped
     * in start().
     */
    private String m_focusMode;
    /**
     * Target frames per second; chooseFpsRange compares it in the API's units of fps * 1000.
     */
    private float m_requestedFps = 30f;

    private Camera m_camera;
    /**
     * Quarter turns from 0 to 3, the form Frame.setRotation takes; computeRotation sets it in
     * start().
     */
    private int m_rotation;
    private Camera.Size m_previewSize;
    private HandlerThread m_processingThread;
    /**
     * True while a frame is queued or being decoded; the preview callback drops any new frame
     * until it goes back to false.
     */
    private final AtomicBoolean m_processing = new AtomicBoolean();
    /**
     * When set, processFrame runs detection itself and sends results here instead of to the
     * detector's processor.
     */
    private Callback<FirebaseVisionBarcode> m_fbDetectorCallback;
    private AutoFocusMoveCallback m_autoFocusMoveCallback;

    private CameraSource(Context context, Detector<?> detector) {
        m_context = context;
        m_detector = detector;
    }

    public static class Builder {
        private final CameraSource m_cameraSource;

        public Builder(Context context, Detector<?> detector) {
            m_cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            m_cameraSource.m_facing = facing;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            m_cameraSource.m_focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            m_cameraSource.m_requestedFps = fps;
            return this;
        }

        /**
         * No camera is looked up here; start() does that, so a missing facing only shows up as its
         * IOException.
         */
        public CameraSource build() {
            return m_cameraSource;
        }
    }

    public void setFbDetectorCallback(Callback<FirebaseVisionBarcode> callback) {
        m_fbDetectorCallback = callback;
    }

    /**
     * If the camera is already open, the callback is applied now; otherwise start() applies it.
     */
    public void setAutoFocusMoveCallback(AutoFocusMoveCallback callback) {
        m_autoFocusMoveCallback = callback;
        if (m_camera != null) {
            applyAutoFocusMoveCallback();
        }
    }

    /**
     * Opens the camera and shows its preview on the holder's surface.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (m_camera != null) {
            return this;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera id, in index order, whose facing matches.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == (m_facing == CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera facing " + m_facing);
        }
        m_camera = Camera.open(cameraId);
        Camera.Parameters parameters = m_camera.getParameters();

        // The size is kept so that processFrame and getPreviewSize use exactly what the camera was
        // given.
        m_previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(m_previewSize.width, m_previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A null result, when no ranges are reported, leaves the camera's default range in place.
        int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        String focusMode = m_focusMode != null ? m_focusMode : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }

        m_rotation = computeRotation(info);
        // Front cameras are mirrored, so the angle is counted the other way. Example: back
        // orientation 90 at display rotation 0 gives m_rotation 1 and 90 degrees; front
        // orientation 270 gives m_rotation 3 and (360 - 270) % 360 = 90.
        m_camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - m_rotation * 90) % 360 : m_rotation * 90);
        m_camera.setParameters(parameters);
        applyAutoFocusMoveCallback();

        m_processingThread = new HandlerThread("CameraSource frames");
        m_processingThread.start();
        final Handler processingHandler = new Handler(m_processingThread.getLooper());
        // NV21 uses 12 bits per pixel; at 1280x720 this is 1382400 + 1 = 1382401 bytes per buffer.
        int bufferSize = m_previewSize.width * m_previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // With two buffers, the camera can fill one while the other is being decoded.
        for (int i = 0; i < 2; i++) {
            m_camera.addCallbackBuffer(new byte[bufferSize]);
        }
        m_camera.setPreviewCallbackWithBuffer((data, camera) -> {
            // A dropped frame's buffer goes straight back to the camera, so capture never runs out
            // of buffers.
            if (!m_processing.compareAndSet(false, true)) {
                camera.addCallbackBuffer(data);
                return;
            }
            processingHandler.post(() -> {
                try {
                    processFrame(data);
                } finally {
                    m_processing.set(false);
                    // The buffer is only returned while the camera is still open, because stop()
                    // releases it and sets it to null under the same lock.
                    synchronized (CameraSource.this) {
                        if (m_camera != null) {
                            m_camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        });
        m_camera.setPreviewDisplay(holder);
        m_camera.startPreview();
        return this;
    }

    private void processFrame(byte[] data) {
        // Null before the first start(), in which case the frame is ignored.
        Camera.Size size = m_previewSize;
        if (size == null) {
            return;
        }
        try {
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                    .setTimestampMillis(System.currentTimeMillis())
                    .setRotation(m_rotation)
                    .build();
            // Without the callback, the detector's processor receives the frame and the results
            // are delivered there.
            if (m_fbDetectorCallback == null) {
                m_detector.receiveFrame(frame);
                return;
            }
            // Detection runs synchronously on the processing thread; items of any type other than
            // Barcode are skipped.
            SparseArray<?> items = m_detector.detect(frame);
            for (int i = 0; i < items.size(); i++) {
                if (items.valueAt(i) instanceof Barcode) {
                    m_fbDetectorCallback.callback(new FirebaseVisionBarcode(((Barcode) items.valueAt(i)).rawValue));
                }
            }
        } catch (Exception e) {
            // Exceptions are logged, so a failing frame only loses that frame; the finally block
            // in start() still frees the buffer.
            Log.w(TAG, e, "Failed to decode a frame");
        }
    }

    public synchronized void stop() {
        // Removing the preview callback before release stops new frames from being queued; frames
        // already posted see m_camera as null and do not return their buffer.
        if (m_camera != null) {
            m_camera.stopPreview();
            m_camera.setPreviewCallbackWithBuffer(null);
            m_camera.release();
            m_camera = null;
        }
        if (m_processingThread != null) {
            m_processingThread.quitSafely();
            m_processingThread = null;
        }
    }

    /**
     * @return the preview's size in the camera's (landscape) orientation, or null before start
     */
    public Camera.Size getPreviewSize() {
        return m_previewSize;
    }

    // region zoom and flash

    private Camera.Parameters getParameters() {
        try {
            // Null before start(), after stop(), or when getParameters throws on a released
            // camera; every zoom and flash method treats null as unsupported.
            return m_camera != null ? m_camera.getParameters() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Integer getZoom() {
        Camera.Parameters parameters = getParameters();
        return parameters != null && parameters.isZoomSupported() ? parameters.getZoom() : null;
    }

    public Integer getMaxZoom() {
        Camera.Parameters parameters = getParameters();
        return parameters != null && parameters.isZoomSupported() ? parameters.getMaxZoom() : null;
    }

    public synchronized boolean setZoom(int zoom) {
        Camera.Parameters parameters = getParameters();
        if (parameters == null || !parameters.isZoomSupported()) {
            return false;
        }
        // Clamped to 0..getMaxZoom(), so out-of-range values from callers are accepted.
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        m_camera.setParameters(parameters);
        return true;
    }

    /**
     * @param progress the zoom seek bar's position, 0..100
     */
    public void seekBarZoom(int progress) {
        Integer maxZoom = getMaxZoom();
        if (maxZoom != null) {
            // Integer arithmetic truncates: with maxZoom 60 and progress 50, the zoom is 60 * 50 /
            // 100 = 30.
            setZoom(maxZoom * progress / SEEK_BAR_MAX);
        }
    }

    /**
     * @return the position of a seek bar of this maximum that shows the current zoom
     */
    public int getSeekBarProgress(int max) {
        Integer zoom = getZoom();
        Integer maxZoom = getMaxZoom();
        // The inverse of seekBarZoom: zoom 30 out of 60 on a bar of max 100 gives 50; a maxZoom of
        // 0 yields 0 instead of dividing by zero.
        return zoom == null || maxZoom == null || maxZoom == 0 ? 0 : zoom * max / maxZoom;
    }

    public boolean isFlashSupported() {
        Camera.Parameters parameters = getParameters();
        List<String> modes = parameters != null ? parameters.getSupportedFlashModes() : null;
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean activateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private synchronized boolean setFlashMode(String mode) {
        // isFlashSupported is false whenever m_camera is null, so m_camera can be used below.
        if (!isFlashSupported()) {
            return false;
        }
        Camera.Parameters parameters = m_camera.getParameters();
        parameters.setFlashMode(mode);
        m_camera.setParameters(parameters);
        return true;
    }

    // endregion

    private void applyAutoFocusMoveCallback() {
        // Must only run while m_camera is non-null; both callers check this.
        if (m_autoFocusMoveCallback == null) {
            m_camera.setAutoFocusMoveCallback(null);
            return;
        }
        m_camera.setAutoFocusMoveCallback((start, camera) -> m_autoFocusMoveCallback.onAutoFocusMoving(start));
    }

    private int computeRotation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        // Falls back to ROTATION_0 when no WindowManager is available.
        switch (windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        return angle / 90;
    }

    /**
     * The preview size nearest to 1280x720 (enough for QR codes, cheap to decode).
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Picks the size with the smallest sum of width and height distance to 1280x720, keeping
        // the earlier size on ties; 1280x960 (distance 240) beats 1920x1080 (distance 1000). An
        // empty list makes get(0) throw.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - 1280) + Math.abs(size.height - 720) < Math.abs(best.width - 1280) + Math.abs(best.height - 720)) {
                best = size;
            }
        }
        return best;
    }

    private int[] chooseFpsRange(List<int[]> ranges) {
        // Example: at 30 fps, wanted = 30000; [30000, 30000] has distance 0 and beats [15000,
        // 30000] with 15000. Ties keep the earlier range.
        int wanted = (int) (m_requestedFps * 1000);
        int[] best = null;
        for (int[] range : ranges != null ? ranges : java.util.Collections.<int[]>emptyList()) {
            if (best == null || Math.abs(wanted - range[0]) + Math.abs(wanted - range[1]) < Math.abs(wanted - best[0]) + Math.abs(wanted - best[1])) {
                best = range;
            }
        }
        return best;
    }
}
