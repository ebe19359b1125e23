/*
 * Operation callback in which only onSuccess and onFailure are required and the other events
 * default to no-ops.
 */
package com.alrenia.interfaces;

public interface OperationListener {
    default void onStart() {}

    default void onCancelled() {}

    default void onProgress(int progress) {}

    void onSuccess(String orderPath);

    void onFailure(String error);
}
