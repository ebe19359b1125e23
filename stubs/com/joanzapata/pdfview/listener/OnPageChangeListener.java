// Stand-in for the android-pdfview listener (not served by any registry): told the page shown.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /**
     * page counts from 1.
     */
    void onPageChanged(int page, int pageCount);
}
