// Stand-in for Firebase ML Vision (firebase-ml-vision), which no registry serves (stubs/, README): only the members
// the app calls. A barcode found in a camera frame; CameraSource fills it from the frames it decodes.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    private final String rawValue;

    public FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
