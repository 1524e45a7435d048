/*
 * Checks BarcodeUtils.createQRCode by decoding its bitmap with ZXing's QRCodeReader and comparing
 * the text, and checks that an empty value yields null from both the bitmap and the Base64
 * variants.
 */
package com.Renrivo.android.barcode.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeUtilsTest {

    @Test
    public void aDecoderReadsTheValueBackFromTheImage() throws Exception {
        // The umlaut and ß check that non-ASCII characters survive the encoding unchanged.
        String value = "pid=131-00734&lid=1214&ts=1733900000 Grüße";
        Bitmap qr = BarcodeUtils.createQRCode(value, 400, 400);
        assertEquals(400, qr.getWidth());

        int[] pixels = new int[400 * 400];
        qr.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // getPixels gives ARGB ints, which RGBLuminanceSource turns into luminance;
        // HybridBinarizer then thresholds that into black and white for the reader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)));
        assertEquals(value, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void anEmptyValueHasNoCode() {
        assertNull(BarcodeUtils.createQRCode("", 100, 100));
        assertNull(BarcodeUtils.createQRCodeBase64("", 100, 100));
    }
}
