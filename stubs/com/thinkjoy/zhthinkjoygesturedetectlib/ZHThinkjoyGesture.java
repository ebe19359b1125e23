// Stand-in for the ThinkJoy gesture SDK class (not served by any registry). The vendor's native
// detector cannot be had, so this plain version detects nothing: the result list stays empty.
// Each call takes one frame interval, as a detection pass would, so loops that call it back to
// back do not spin.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.List;

public class ZHThinkjoyGesture {
    private static final long PASS_MS = 40;
    private static ZHThinkjoyGesture instance;

    public static synchronized ZHThinkjoyGesture getInstance(Context context) {
        if (instance == null) {
            instance = new ZHThinkjoyGesture();
        }
        return instance;
    }

    public void init() {
    }

    public void gestureDetect(Bitmap bitmap, List<GestureInfo> result) {
        SystemClock.sleep(PASS_MS);
    }

    /** data is a camera frame in the given format (1 = NV21) of width x height. */
    public void gestureDetect(byte[] data, int format, int width, int height, List<GestureInfo> result) {
        SystemClock.sleep(PASS_MS);
    }
}
