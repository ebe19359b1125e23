package com.fh.listener;

import android.graphics.Point;

/**
 * Stick callback of the rocker views: action is the view's ACTION_* code, rockerPosition the
 * stick position in channel units.
 */
public interface RudderListener {

    void onSteeringWheelChanged(int action, Point rockerPosition);
}
