/*
 * Runs barcode detection for the vision barcode API. The constructor copies the parcel's barcode
 * formats into RecognitionOptions, start creates the BarhopperV2 engine, zzb recognizes barcodes
 * in one frame and maps their corner points through the input image's matrix, and stop closes the
 * engine. The engine is the only mutable state: detection creates it on demand if start was not
 * called, and after stop a later start or detection builds a fresh one. Results are returned as a
 * list wrapped in an IObjectWrapper.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzrk;
import com.google.android.gms.vision.Frame;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides barcode reading implementation.
 */
final class zzb extends IBarcodeDetector.zza {

    /**
     * Engine wrapper for low-level barcode detection.
     */
    private BarhopperV2 zzbjd;

    /**
     * Options for barcode detection.
     */
    private final RecognitionOptions zzbjc;

    /**
     * Creates a barcode detector implementation.
     */
    zzb(BarcodeDetectorOptionsParcel barcodeDetectorOptionsParcel) {
        zzbjc = new RecognitionOptions();
        zzbjc.setBarcodeFormats(barcodeDetectorOptionsParcel.zzbjp);
    }

    @Override
    public void start() {
        // A second start keeps the existing engine and only logs a warning.
        if (zzbjd != null) {
            Log.w("BarcodeDetectorImpl", "Barcode engine has been started already.");
            return;
        }

        zzbjd = new BarhopperV2();
        zzbjd.create();
    }

    @Override
    public IObjectWrapper zzb(IObjectWrapper imageObjectWrapper, zzrk firebaseinputimage) {
        // Detection before start logs a warning but still works, because the engine is created
        // here.
        if (zzbjd == null) {
            Log.w("BarcodeDetectorImpl", "Start method should be called first before detection.");
            zzbjd = new BarhopperV2();
            zzbjd.create();
        }

        Frame frame = ObjectWrapper.unwrap(imageObjectWrapper);
        Barcode[] barcodes;
        // A bitmap frame is recognized directly; otherwise the grayscale buffer is used, with its
        // width and height taken from the input image rather than the frame.
        if (frame.getBitmap() != null) {
            barcodes =
                    zzbjd.recognize(
                            frame.getBitmap(),
                            zzbjc);
        } else {
            barcodes =
                    zzbjd.recognize(
                            firebaseinputimage.width,
                            firebaseinputimage.height,
                            frame.getGrayscaleImageData().array(),
                            zzbjc);
        }

        List<com.google.firebase.ml.vision.barcode.zza> barcodesList = new ArrayList<>();
        Matrix matrix = firebaseinputimage.zzpy();
        for (Barcode barcode : barcodes) {
            // Barcodes without corner points, or any barcode when the matrix is null, are passed
            // through with their points unchanged.
            if (barcode.cornerPoints != null && matrix != null) {
                // Eight floats hold four interleaved x,y pairs, the layout Matrix.mapPoints works
                // on.
                float[] points = new float[8];
                for (int i = 0; i < barcode.cornerPoints.length; ++i) {
                    points[i * 2] = barcode.cornerPoints[i].x;
                    points[i * 2 + 1] = barcode.cornerPoints[i].y;
                }
                // All points are copied out before mapping and written back afterwards, so the
                // in-place reassignment below never reads a corner that has already been
                // overwritten.
                matrix.mapPoints(points);

                // Shift the corner points by the frame rotation.
                int rotation = firebaseinputimage.rotation;
                for (int i = 0; i < barcode.cornerPoints.length; ++i) {
                    // Mapped point i lands in corner (i + rotation) mod n; with 4 corners and
                    // rotation 1, mapped point 0 goes to corner 1 and mapped point 3 to corner 0.
                    Point cornerPoint = barcode.cornerPoints[(i + rotation) % barcode.cornerPoints.length];
                    // The int cast truncates toward zero, so a mapped 12.7 becomes 12.
                    cornerPoint.x = (int) points[i * 2];
                    cornerPoint.y = (int) points[i * 2 + 1];
                }
            }
            barcodesList.add(new com.google.firebase.ml.vision.barcode.zza(barcode));
        }
        return ObjectWrapper.wrap(barcodesList);
    }

    @Override
    public void stop() {
        // Stop does nothing when no engine exists; clearing the field lets a later start create a
        // new one.
        if (zzbjd != null) {
            zzbjd.close();
            zzbjd = null;
        }
    }
}
