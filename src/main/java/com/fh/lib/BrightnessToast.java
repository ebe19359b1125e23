package com.fh.lib;

import android.app.Activity;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrenia.rxdrone.R;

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
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        float current = lp.screenBrightness;
        if (current < 0) {
            // The window still follows the system level.
            current = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, (int) (MAX_VALUE / 2)) / MAX_VALUE;
        }
        int level = Math.max(1, Math.min((int) MAX_VALUE, Math.round(current * MAX_VALUE) + steps));
        lp.screenBrightness = level / MAX_VALUE;
        mActivity.getWindow().setAttributes(lp);
        mProgress.setProgress(level);
        mToast.show();
    }
}
