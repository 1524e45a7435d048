package com.Renrivo.android.barcode.activities;

import android.app.Activity;

/**
 * The barcode camera screen; its result extra carries the scanned code under the key the QR scanners
 * (QRScannerActivity, QRScannerSlidingDialog) write.
 */
public class CameraActivity extends Activity {

    /**
     * Renaming this value breaks the scanners that write the same key.
     */
    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
}
