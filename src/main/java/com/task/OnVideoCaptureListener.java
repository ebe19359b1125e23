package com.task;

/**
 * Callbacks of VideoCapture: a captured frame, the saved photo path, or a failed capture.
 */
public interface OnVideoCaptureListener {

    void onSuccess(byte[] bytes, boolean isThumb);

    void onCompleted(String savingPath);

    void onFailed();
}
