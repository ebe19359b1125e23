/*
 * Shows a bundled help PDF in a PDFView with a page counter, picking the Chinese or English asset
 * from the app's language mode. Mode 1 opens help.pdf, mode -1 follows the system locale, and any
 * other mode opens help_en.pdf. Page changes update the text view as current over total. On
 * configuration changes the app's chosen locale is written back into the resources before the
 * framework sees the new configuration, so that language choice is kept.
 */
package com.alrenia.rxdrone;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.LangUtil;
import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.util.Locale;

public class PdfActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnDrawListener {
    PDFView pdfView;
    String pdfName;
    TextView text;
    ImageButton exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_help);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        text = (TextView) findViewById(R.id.text);
        exit = (ImageButton) findViewById(R.id.exit);
        AppUtils.getAppLanguage();
        if(MainApplication.getApplication().languageMode == 1){
            displayFromAssets("help.pdf");
        }else if(MainApplication.getApplication().languageMode == -1){
            Locale locale;
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 the first entry of the system locale list is used; older releases
                // expose a single locale field.
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                locale = Resources.getSystem().getConfiguration().locale;
            }
            // Language and country are joined, so a match on either counts: zh-TW contains zh and
            // en-CN contains CN, both opening help.pdf, while en-US opens help_en.pdf.
            String Language = locale.getLanguage() + "-"+locale.getCountry();
            if(Language.contains("CN")||Language.contains("zh")){
                displayFromAssets("help.pdf");
            }else{
                displayFromAssets("help_en.pdf");
            }
        }else {
            displayFromAssets("help_en.pdf");
        }

        // finish runs on the first touch event the button receives, the press itself, without
        // waiting for release or a click.
        exit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
        Dbug.e("et","pdf");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // The resources get the app-chosen locale first, then super receives the patched
        // configuration, so a rotation or system change does not swap the language back.
        config.locale = LangUtil.getLanguage(MainApplication.getApplication().languageMode);
        getResources().updateConfiguration(config, dm);
        super.onConfigurationChanged(getResources().getConfiguration());
    }

    private void display(String assetFileName, boolean jumpToFirstPage) {
        if (jumpToFirstPage) {
            pdfName = assetFileName;
            setTitle(assetFileName);
        }
        File file = new File(assetFileName, "qcl.pdf");
        pdfView.fromFile(file)
                .defaultPage(1)
               .onPageChange(this)
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Shows for example 3/12, using the page numbers the viewer reports.
        text.setText(page + "/" + pageCount);
    }

    @Override
    public void loadComplete(int nbPages) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void displayFromAssets(String assetFileName) {
        // Loads from the APK assets with vertical swiping and no minimap; this activity receives
        // the page, load and draw callbacks.
        pdfView.fromAsset(assetFileName)
                .defaultPage(1)
                .onPageChange(this)
                .onLoad(this)
                .onDraw(this)
                .showMinimap(false)
                .swipeVertical(true)
                .enableSwipe(true)
                .load();
    }

    private void displayFromFile(File file) {
        pdfView.fromFile(file)
                .defaultPage(6)
                .onPageChange(this)
                .onLoad(this)
                .onDraw(this)
                .showMinimap(false)
                .swipeVertical(true)
                .enableSwipe(true)
                .load();

    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
    }
}
