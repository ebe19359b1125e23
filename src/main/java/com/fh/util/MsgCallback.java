package com.fh.util;

import android.os.Message;

/**
 * Callback from ManualView and MotionView to the control screen: onCallback carries the stick
 * values, onReset tells that the sticks went back to the centre.
 */
public interface MsgCallback {

    void onCallback(Message msg);

    void onReset(Message msg);
}
