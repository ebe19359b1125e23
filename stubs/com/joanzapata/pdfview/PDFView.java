// Stand-in for android-pdfview's PDFView (not served by any registry): renders the document with
// pdfbox-android (PdfRenderer's pdfium is not there under Robolectric), one page at a time fitted
// to the view's width, turned by a swipe.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private Bitmap mPageBitmap;
    private int mCurrentPage;
    private OnPageChangeListener mOnPageChangeListener;
    private OnDrawListener mOnDrawListener;
    private boolean mSwipeVertical;
    private boolean mEnableSwipe = true;
    private final GestureDetector mGestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A fling here turns one whole page and nothing else, and this stub has no pinch or
            // double-tap zoom, which the library's PDFView does offer.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float delta = mSwipeVertical ? velocityY : velocityX;
                float across = mSwipeVertical ? velocityX : velocityY;
                if (Math.abs(delta) > Math.abs(across)) {
                    // A swipe up (or left) goes to the next page.
                    showPage(mCurrentPage + (delta < 0 ? 1 : -1));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The asset is copied to the cache folder first, so both sources load from a file.
     */
    public Configurator fromAsset(String assetName) {
        File file = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + assetName + ": " + e.getMessage());
        }
        return new Configurator(file);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Options of one load, given in a chain that ends with load().
     */
    public class Configurator {
        private final File mFile;
        private int mDefaultPage = 1;
        private OnPageChangeListener mPageChange;
        private OnLoadCompleteListener mLoad;
        private OnDrawListener mDraw;
        private boolean mVertical;
        private boolean mSwipe = true;

        private Configurator(File file) {
            mFile = file;
        }

        /**
         * Counts from 1.
         */
        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mPageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mLoad = listener;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            mDraw = listener;
            return this;
        }

        /**
         * This small version draws no minimap.
         */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            mVertical = vertical;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            mSwipe = enable;
            return this;
        }

        /**
         * Opens the file and renders the first page on the calling thread, so loadComplete and the
         * first onPageChanged run before load() returns; the library's PDFView instead decodes the
         * document in a background task and calls back later.
         */
        public void load() {
            recycle();
            mOnPageChangeListener = mPageChange;
            mOnDrawListener = mDraw;
            mSwipeVertical = mVertical;
            mEnableSwipe = mSwipe;
            try {
                PDFBoxResourceLoader.init(getContext().getApplicationContext());
                mDocument = PDDocument.load(mFile);
                mRenderer = new PDFRenderer(mDocument);
            } catch (IOException e) {
                Log.e(TAG, "cannot open " + mFile + ": " + e.getMessage());
                return;
            }
            if (mLoad != null) {
                mLoad.loadComplete(mDocument.getNumberOfPages());
            }
            showPage(mDefaultPage - 1);
        }
    }

    private void showPage(int index) {
        if (mDocument == null || mDocument.getNumberOfPages() == 0) {
            return;
        }
        mCurrentPage = Math.max(0, Math.min(mDocument.getNumberOfPages() - 1, index));
        renderPage();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(mCurrentPage + 1, mDocument.getNumberOfPages());
        }
    }

    // Renders the current page at the view's width; before layout, onSizeChanged does it.
    private void renderPage() {
        if (mRenderer == null || getWidth() == 0) {
            return;
        }
        PDPage page = mDocument.getPage(mCurrentPage);
        try {
            Bitmap bitmap = mRenderer.renderImage(mCurrentPage, getWidth() / page.getMediaBox().getWidth());
            if (mPageBitmap != null) {
                mPageBitmap.recycle();
            }
            mPageBitmap = bitmap;
        } catch (IOException e) {
            Log.e(TAG, "cannot draw page " + (mCurrentPage + 1) + ": " + e.getMessage());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageBitmap == null) {
            return;
        }
        float top = Math.max(0, (getHeight() - mPageBitmap.getHeight()) / 2f);
        canvas.drawBitmap(mPageBitmap, 0, top, null);
        if (mOnDrawListener != null) {
            mOnDrawListener.onLayerDrawn(canvas, mPageBitmap.getWidth(), mPageBitmap.getHeight(), mCurrentPage + 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mEnableSwipe && mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    private void recycle() {
        mRenderer = null;
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException ignored) {
            }
            mDocument = null;
        }
    }
}
