package com.Util.qr;

import android.graphics.Bitmap;

import com.fh.util.Dbug;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a black-on-white QR code bitmap (zxing). The text is encoded as UTF-8, so JSON
 * with non-Latin product names reads back unchanged.
 */
public class QRCodeGenerator {
    private static final String TAG = "QRCodeGenerator";

    /**
     * Returns a width x height bitmap, or null when the text does not fit in a QR code.
     */
    public static Bitmap generateQRCode(String content, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            Dbug.e(TAG, "generateQRCode failed: " + e);
            return null;
        }
    }
}
