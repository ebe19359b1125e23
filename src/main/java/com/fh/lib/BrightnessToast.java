package com.fh.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrenia.rxdrone.R;
import com.fh.hdutil.AppUtils;

/**
 * Changes the brightness of the activity's window (not the system setting) by a number of steps
 * on a 0..255 scale and shows the new level in a toast.
 */
public class BrightnessToast {
    private static final float MAX_VALUE = 255f;
    private final Activity mActivity;
    private final Toast mToast;
    private final ProgressBar mProgress;

    public BrightnessToast(Activity activity) {
        mActivity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.view_brightness, null);
        mProgress = view.findViewById(R.id.view_brightness_seek_progress);
        mProgress.setMax((int) MAX_VALUE);
        mToast = new Toast(activity.getApplicationContext());
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static float getMaxValue() {
        return MAX_VALUE;
    }

    /**
     * steps is added to the current level (negative darkens), kept within 1..255 so the screen never
     * goes black.
     */
    public void showBrightnessProgress(int steps) {
        float current = mActivity.getWindow().getAttributes().screenBrightness;
        // Below 0 the window still follows the system level.
        int base = current < 0 ? AppUtils.getScreenBrightness(mActivity) : Math.round(current * MAX_VALUE);
        int level = Math.max(1, Math.min((int) MAX_VALUE, base + steps));
        AppUtils.setBrightness(mActivity, level);
        mProgress.setProgress(level);
        mToast.show();
    }
}
