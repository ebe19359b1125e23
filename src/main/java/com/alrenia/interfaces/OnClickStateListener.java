/*
 * Callback for a two-way choice: one method for confirm, one for cancel.
 */
package com.alrenia.interfaces;

public interface OnClickStateListener {
    void onConfirm();
    void onCancel();
}
