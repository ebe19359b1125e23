/*
 * Handler that reaches its Callback only through a WeakReference. Messages that arrive after the
 * callback has been garbage-collected are dropped instead of delivered.
 */
package com.daldanex.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {
    private WeakReference<Callback> mRef;

    public SafeHandler(Callback callback) {
        mRef = new WeakReference<Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Callback cb = mRef.get();
        if (cb != null) {
            cb.handleMessage(msg);
        }
    }
}
