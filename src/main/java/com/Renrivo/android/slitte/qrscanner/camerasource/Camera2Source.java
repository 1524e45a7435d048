/*
 * Runs the scanner camera through the camera2 API, showing its preview on a surface and sending
 * the luminance of each 640x480 frame to the detector. The Builder picks a camera by lens facing
 * when build() is called. start() opens that camera on a new HandlerThread, then createSession
 * points one request builder at both the preview surface and an ImageReader. Zoom, torch and tap
 * to focus all edit that same builder and resend it as the repeating request, so they only work
 * once the session is configured. m_thread and m_openingThread together let stop() run while an
 * open is still pending.
 */
package com.Renrivo.android.slitte.qrscanner.camerasource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.renrivo.utilities.logger.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The sliding QR scanner's camera through camera2: the preview on a surface, and 640x480 frames (their luminance)
 * to the barcode detector. Zoom in percent (0..100) of the camera's digital zoom, torch, tap to focus.
 */
public class Camera2Source {

    private static final String TAG = Camera2Source.class.getSimpleName();
    /**
     * Size requested from the ImageReader; detect() reads the actual size back from each Image
     * instead of using these constants.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    private final Context m_context;
    private final Detector<?> m_detector;
    /**
     * In chooseCamera, 1 selects the front lens and any other value selects the back lens.
     */
    private int m_facing;
    /**
     * Default autofocus mode for the preview request; autoFocus later overwrites it in m_request
     * with AF_MODE_AUTO.
     */
    private int m_focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    /**
     * AE mode set when the session is created; deactivateFlash puts it back after the torch forced
     * AE_MODE_ON.
     */
    private int m_aeMode = CaptureRequest.CONTROL_AE_MODE_ON;

    /**
     * Set by chooseCamera; it stays null when no lens of the wanted facing exists, and then
     * start() returns at once.
     */
    private String m_cameraId;
    private CameraCharacteristics m_characteristics;
    private CameraDevice m_camera;
    private CameraCaptureSession m_session;
    /**
     * One builder shared by createSession, autoFocus, setFlash and setZoom; every change stays in
     * it, and updatePreview rebuilds the repeating request from all settings made so far.
     */
    private CaptureRequest.Builder m_request;
    private ImageReader m_imageReader;
    private HandlerThread m_thread;
    /**
     * Equals m_thread while openCamera is pending; keepOpened clears it on the first device
     * callback, and stop() checks it to decide whether the thread may be quit yet.
     */
    private HandlerThread m_openingThread;
    private Handler m_handler;
    /**
     * Last value passed to setZoom, clamped to 0..100; getZoom reports it only while a session
     * exists.
     */
    private int m_zoom;

    private Camera2Source(Context context, Detector<?> detector) {
        m_context = context;
        m_detector = detector;
    }

    /**
     * Setters write directly into the single instance being built; build() runs chooseCamera, so
     * setFacing must come before build() to have any effect.
     */
    public static class Builder {
        private final Camera2Source m_source;

        public Builder(Context context, Detector<?> detector) {
            m_source = new Camera2Source(context, detector);
        }

        public Builder setFocusMode(int focusMode) {
            m_source.m_focusMode = focusMode;
            return this;
        }

        /**
         * @param flashMode the auto-exposure mode (CaptureRequest.CONTROL_AE_MODE_*, e.g. 2: flash when needed)
         */
        public Builder setFlashMode(int flashMode) {
            m_source.m_aeMode = flashMode;
            return this;
        }

        public Builder setFacing(int facing) {
            m_source.m_facing = facing;
            return this;
        }

        public Camera2Source build() {
            m_source.chooseCamera();
            return m_source;
        }
    }

    private void chooseCamera() {
        try {
            CameraManager manager = (CameraManager) m_context.getSystemService(Context.CAMERA_SERVICE);
            // Searches the camera ids in list order and keeps the first one whose lens faces the
            // wanted way; failures are only logged and leave m_cameraId null.
            int lensFacing = m_facing == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    m_cameraId = id;
                    m_characteristics = characteristics;
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e, "No camera2 camera");
        }
    }

    /**
     * @return whether the camera has more than the legacy camera2 support
     */
    public boolean isCamera2Native() {
        // Returns false when no camera was chosen, and for LEGACY devices, where camera2 is only
        // supported at the legacy hardware level.
        Integer level = m_characteristics != null ? m_characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) : null;
        return level != null && level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    @SuppressLint("MissingPermission")
    public void start(final SurfaceHolder holder) {
        // m_camera is only set in onOpened, so this check does not see an open that is still
        // pending.
        if (m_cameraId == null || m_camera != null) {
            return;
        }
        m_thread = new HandlerThread("Camera2Source");
        m_thread.start();
        // The callbacks compare against this local copy, so each one can tell whether its own
        // start() is still current or has since been stopped or replaced.
        final HandlerThread thread = m_thread;
        m_openingThread = thread;
        m_handler = new Handler(m_thread.getLooper());
        // Holds at most two images; acquireLatestImage below skips older queued frames, so
        // detection falls behind by at most one frame.
        m_imageReader = ImageReader.newInstance(FRAME_WIDTH, FRAME_HEIGHT, ImageFormat.YUV_420_888, 2);
        m_imageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                detect(image);
                // Closing hands the buffer back to the reader; without it, the two slots fill up
                // and no more frames arrive.
                image.close();
            }
        }, m_handler);
        try {
            ((CameraManager) m_context.getSystemService(Context.CAMERA_SERVICE)).openCamera(m_cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    synchronized (Camera2Source.this) {
                        // When stop() ran during the open, keepOpened closes this device and quits
                        // its thread instead, and the session is never created.
                        if (!keepOpened(thread, camera)) {
                            return;
                        }
                        m_camera = camera;
                        createSession(holder);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Only a device from the current start() triggers stop(); for a stale one,
                    // keepOpened has already closed it and quit its thread.
                    if (keepOpened(thread, camera)) {
                        stop();
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.w(TAG, "Camera error " + error);
                    camera.close();
                    if (keepOpened(thread, camera)) {
                        stop();
                    }
                }
            }, m_handler);
        } catch (Exception e) {
            // Clearing this lets stop() quit the thread, because no device callback will come.
            m_openingThread = null;
            Log.w(TAG, e, "Failed to open the camera");
        }
    }

    /**
     * Called on the camera thread, under the same lock as stop(), so the two cannot interleave.
     */
    private synchronized boolean keepOpened(HandlerThread thread, CameraDevice camera) {
        if (m_thread == thread) {
            m_openingThread = null;
            return true;
        }
        camera.close();
        thread.quitSafely();
        return false;
    }

    private void createSession(SurfaceHolder holder) {
        try {
            // The preview surface and the reader surface are both targets of the one request, so
            // each repeating capture feeds both the display and detect().
            m_request = m_camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            m_request.addTarget(holder.getSurface());
            m_request.addTarget(m_imageReader.getSurface());
            m_request.set(CaptureRequest.CONTROL_AF_MODE, m_focusMode);
            m_request.set(CaptureRequest.CONTROL_AE_MODE, m_aeMode);
            m_camera.createCaptureSession(Arrays.asList(holder.getSurface(), m_imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // updatePreview does nothing before this point, because it needs m_session.
                    m_session = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.w(TAG, "Camera session not configured");
                }
            }, m_handler);
        } catch (CameraAccessException e) {
            Log.w(TAG, e, "Failed to start the preview");
        }
    }

    private boolean updatePreview() {
        try {
            // False before the session is configured, which is what setZoom and setFlash then
            // return.
            if (m_session == null) {
                return false;
            }
            m_session.setRepeatingRequest(m_request.build(), null, m_handler);
            return true;
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to update the preview");
            return false;
        }
    }

    private void detect(Image image) {
        // Plane 0 of YUV_420_888 is the luminance plane; only it is read.
        Image.Plane luminance = image.getPlanes()[0];
        int width = image.getWidth(), height = image.getHeight();
        // NV21 is a full-size Y block followed by interleaved chroma at half size, e.g.
        // 640*480*3/2 = 460800 bytes, of which the last 153600 are filled with 128, the neutral
        // chroma value, giving a gray image.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        ByteBuffer buffer = luminance.getBuffer();
        for (int row = 0; row < height; row++) {
            // Rows can be padded, so each row starts at row * rowStride in the source, but only
            // width bytes are copied, to pack the rows tightly.
            buffer.position(row * luminance.getRowStride());
            buffer.get(nv21, row * width, width);
        }
        try {
            m_detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21).build());
        } catch (Exception e) {
            Log.w(TAG, e, "Failed to decode a frame");
        }
    }

    public void stop() {
        synchronized (this) {
            // The session is closed before the device and the reader, because it uses both.
            if (m_session != null) {
                m_session.close();
                m_session = null;
            }
            if (m_camera != null) {
                m_camera.close();
                m_camera = null;
            }
            if (m_imageReader != null) {
                m_imageReader.close();
                m_imageReader = null;
            }
            if (m_thread != null) {
                // While an open is still pending, the thread is left running so the open callback
                // can be delivered there; keepOpened then quits it.
                if (m_openingThread != m_thread) {
                    m_thread.quitSafely();
                }
                m_thread = null;
            }
            m_openingThread = null;
        }
    }

    public void autoFocus(final AutoFocusCallback callback, MotionEvent event, int viewWidth, int viewHeight) {
        Rect sensor = m_characteristics != null ? m_characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
        if (m_session == null || sensor == null || viewWidth <= 0 || viewHeight <= 0) {
            callback.onAutoFocus(false);
            return;
        }
        // Maps the touch point linearly onto the active sensor array. For example, a 4000x3000
        // sensor, a 1080x1440 view and a tap at (540, 720) give x = 2000, y = 1500 and half = 150,
        // so the region is (1850, 1350, 300, 300).
        int x = (int) (event.getX() / viewWidth * sensor.width());
        int y = (int) (event.getY() / viewHeight * sensor.height());
        int half = Math.min(sensor.width(), sensor.height()) / 20;
        // Only the left and top edges are clamped at 0.
        MeteringRectangle region = new MeteringRectangle(Math.max(0, x - half), Math.max(0, y - half), 2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX);
        try {
            m_request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
            // AUTO mode and the region remain in m_request after this, so later repeating requests
            // keep focusing on the tapped area.
            m_request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            m_request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            m_session.capture(m_request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // The trigger is reset to IDLE so that the resent repeating request does not
                    // start a new focus scan with every frame.
                    m_request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    updatePreview();
                    callback.onAutoFocus(true);
                }
            }, m_handler);
        } catch (Exception e) {
            callback.onAutoFocus(false);
        }
    }

    public boolean isFlashSupported() {
        Boolean available = m_characteristics != null ? m_characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : null;
        return available != null && available;
    }

    public boolean activateFlash() {
        return setFlash(CaptureRequest.FLASH_MODE_TORCH);
    }

    public boolean deactivateFlash() {
        return setFlash(CaptureRequest.FLASH_MODE_OFF);
    }

    private boolean setFlash(int mode) {
        if (!isFlashSupported() || m_request == null) {
            return false;
        }
        // Camera2 applies FLASH_MODE only under AE_MODE_ON or OFF, so the torch forces ON, and
        // switching off restores the configured AE mode.
        m_request.set(CaptureRequest.CONTROL_AE_MODE, mode == CaptureRequest.FLASH_MODE_TORCH ? CaptureRequest.CONTROL_AE_MODE_ON : m_aeMode);
        m_request.set(CaptureRequest.FLASH_MODE, mode);
        return updatePreview();
    }

    public Integer getZoom() {
        return m_session != null ? m_zoom : null;
    }

    /**
     * @param zoom percent of the camera's maximum digital zoom
     */
    public boolean setZoom(int zoom) {
        Rect sensor = m_characteristics != null ? m_characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
        Float maxZoom = m_characteristics != null ? m_characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) : null;
        if (sensor == null || maxZoom == null || m_request == null) {
            return false;
        }
        // Example: with max digital zoom 4 and zoom 50, factor = 1 + 3 * 0.5 = 2.5; on a 4000x3000
        // array the crop is 1600x1200 at (1200, 900), centred.
        m_zoom = Math.max(0, Math.min(100, zoom));
        float factor = 1f + (maxZoom - 1f) * m_zoom / 100f;
        int cropWidth = (int) (sensor.width() / factor), cropHeight = (int) (sensor.height() / factor);
        int left = (sensor.width() - cropWidth) / 2, top = (sensor.height() - cropHeight) / 2;
        m_request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        return updatePreview();
    }
}
