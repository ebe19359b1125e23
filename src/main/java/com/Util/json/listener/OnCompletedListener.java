package com.Util.json.listener;

/**
 * Result of an asynchronous job, called once when it is done.
 */
public interface OnCompletedListener<T> {
    void onCompleted(T result);
}
