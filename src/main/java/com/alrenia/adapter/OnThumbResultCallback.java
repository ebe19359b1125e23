package com.alrenia.adapter;

/**
 * interface of get thumb bitmap data of media object.
 */
public interface OnThumbResultCallback {
    void onPrepare();
    /**
     * Gets raw bytes, and the receiver decodes them.
     */
    void onSuccess(byte[] thumbBitMapData);
    void onFailure(int executeID, String desc);
    void onFinish();
}
