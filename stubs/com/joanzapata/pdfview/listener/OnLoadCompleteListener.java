// Stand-in for the android-pdfview listener (not served by any registry): told when the document is open.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
