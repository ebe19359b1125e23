package com.Util.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fh.util.Dbug;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jieli.lib.stream.udp.IActionListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the QR code of a picked image (e.g. a screenshot of a registration page) with zxing.
 */
public class QRCodeDecoder {
    private static final String TAG = "QRCodeDecoder";
    private static final String KEY_SERIAL = "serialNumber";

    /**
     * Decodes the QR code of the image at uri and takes the fields it carries: the leaf values of
     * a JSON text, or the query parameters of a link (also after a '#' route). When they hold a
     * serialNumber the map goes to the listener's onSuccess and null is returned. Otherwise the
     * decoded text is returned, so the caller can treat it as a link, and onError reports why no
     * fields came. Exactly one listener callback is posted per call, on the main thread.
     * Error codes: 1 the image cannot be read, 2 no QR code in it, 3 no serial number in the code.
     */
    public static String decodeAndExtractFromUriAsync(Context context, Uri uri, final IActionListener<Map<String, String>> listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Bitmap bitmap = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (IOException | SecurityException e) {
            Dbug.e(TAG, "open " + uri + " failed: " + e);
        }
        if (bitmap == null) {
            postError(mainHandler, listener, 1, "image cannot be read");
            return null;
        }

        String text = decode(bitmap);
        if (text == null) {
            postError(mainHandler, listener, 2, "no QR code found");
            return null;
        }
        Dbug.i(TAG, "QR text = " + text);

        final Map<String, String> info = extract(text);
        if (!info.containsKey(KEY_SERIAL)) {
            postError(mainHandler, listener, 3, "no serial number in QR code");
            return text;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(info);
            }
        });
        return null;
    }

    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            Dbug.w(TAG, "decode failed: " + e);
            return null;
        }
    }

    private static Map<String, String> extract(String text) {
        Map<String, String> info = new HashMap<>();
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) {
            try {
                putLeaves(new JSONObject(trimmed), info);
            } catch (JSONException e) {
                Dbug.w(TAG, "QR text is not JSON: " + e);
            }
            return info;
        }
        int query = trimmed.lastIndexOf('?');
        if (query < 0) {
            return info;
        }
        for (String pair : trimmed.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    info.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Dbug.w(TAG, "bad query pair " + pair);
                }
            }
        }
        return info;
    }

    private static void putLeaves(JSONObject object, Map<String, String> info) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                putLeaves((JSONObject) value, info);
            } else if (value != null && value != JSONObject.NULL) {
                info.put(key, String.valueOf(value));
            }
        }
    }

    private static void postError(Handler mainHandler, final IActionListener<Map<String, String>> listener, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, msg);
            }
        });
    }
}
