package com.Renrivo.android.slitte.qrscanner;

/**
 * The result code of the sliding QR scanner, the same as QRScannerActivity's.
 */
public class QRScannerDialog {

    /**
     * Results of both scanners arrive under this one code, so the two must stay equal.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 44812;
}
