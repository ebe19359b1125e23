package com.fh.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of local thumbnails: loadLocalThumbnail decodes a thumbnail file scaled down to
 * about the requested size, getBitmap returns what is cached for a path or null.
 */
public class ThumbLoader {

    private static ThumbLoader instance;
    private final LruCache<String, Bitmap> mCache;

    private ThumbLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ThumbLoader getInstance() {
        if (instance == null) {
            instance = new ThumbLoader();
        }
        return instance;
    }

    public void loadLocalThumbnail(Context context, String path, int width, int height) {
        if (mCache.get(path) != null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            mCache.put(path, bitmap);
        }
    }

    public Bitmap getBitmap(String path) {
        return mCache.get(path);
    }
}
