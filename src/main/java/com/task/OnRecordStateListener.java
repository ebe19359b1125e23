package com.task;

/**
 * States of a VideoRecord: ready to take frames, stopped with the saved file, or failed.
 */
public interface OnRecordStateListener {
    void onPrepared();

    void onStop(String dstPath);

    void onError(String err);
}
