// Stand-in for the vrlib panorama library's text-label maker (not served by any registry): draws a
// line of text on a filled background into a Bitmap.
package com.martin.ads.vrlib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures the text with a Paint of the set colour, typeface and size, makes an ARGB_8888 bitmap
 * that size plus the padding on each side, fills the background and draws the text one ascent
 * below the top padding.
 */
public class TextImageGenerator {

    private int padding;
    private int textColor;
    private int backgroundColor;
    private Typeface typeface;
    private int textSize;

    public static TextImageGenerator newInstance() {
        return new TextImageGenerator();
    }

    public TextImageGenerator setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public TextImageGenerator setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextImageGenerator setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextImageGenerator setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TextImageGenerator setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public Bitmap addTextToImage(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text)) + padding * 2;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawText(text, padding, padding - metrics.ascent, paint);
        return bitmap;
    }
}
