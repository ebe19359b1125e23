// Stand-in for the RxFFmpeg/EpMedia-style editor interface this app uses (not served by any
// registry): the result of one EpEditor job.
package io.microshow.rxffmpeg;

public interface OnEditorListener {
    void onSuccess();

    void onFailure(String message);

    void onProgress(float progress);
}
