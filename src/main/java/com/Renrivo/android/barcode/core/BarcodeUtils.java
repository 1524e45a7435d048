package com.Renrivo.android.barcode.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code images, encoded by zxing.
 */
public final class BarcodeUtils {

    private BarcodeUtils() {
    }

    /**
     * The text as a black-on-white QR code of the given size, or null if it can't be encoded.
     */
    public static Bitmap createQRCode(String text, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Without this hint zxing encodes QR codes in ISO-8859-1, and text outside that set
            // would not survive.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);

            // One ARGB int per pixel, row by row; 300x300 needs 90,000 ints.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The QR code as a Base64 PNG, or null if it can't be encoded.
     */
    public static String createQRCodeBase64(String text, int width, int height) {
        Bitmap bitmap = createQRCode(text, width, height);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP gives one line with no line breaks, fit for a data URL or JSON.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
