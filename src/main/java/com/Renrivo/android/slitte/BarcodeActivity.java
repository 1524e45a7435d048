/*
 * Encodes the intent's text as a square QR bitmap and shows it centred on a white ImageView that
 * is the whole content view.
 */
package com.Renrivo.android.slitte;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.barcode.core.BarcodeUtils;

/**
 * Shows the text of INTENT_QR_CODE_DATA as a QR code filling the screen's width; a tap closes it.
 */
public class BarcodeActivity extends AppCompatActivity {

    public static final String INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(INTENT_QR_CODE_DATA);
        // Without text there is nothing to encode, so the screen closes at once.
        if (text == null) {
            finish();
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The side is 80% of the shorter display side: 1080×1920 px gives (int)(1080 × 0.8) = 864,
        // so the code is 864×864.
        int size = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.8f);
        Bitmap qrCode = BarcodeUtils.createQRCode(text, size, size);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFFFFFFFF);
        // CENTER shows the bitmap at its own pixel size without scaling.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageBitmap(qrCode);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        setTitle(R.string.location_name);
    }
}
