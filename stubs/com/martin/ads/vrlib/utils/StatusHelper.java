// Stand-in for the vrlib panorama library's shared render state (not served by any registry): holds
// the context and the display mode the ortho filter draws with (one picture, or two side by side).
package com.martin.ads.vrlib.utils;

import android.content.Context;

import com.martin.ads.vrlib.constant.PanoMode;
import com.martin.ads.vrlib.constant.PanoStatus;

public class StatusHelper {

    private final Context context;
    private volatile PanoMode panoDisPlayMode = PanoMode.SINGLE_SCREEN;

    public StatusHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public PanoMode getPanoDisPlayMode() {
        return panoDisPlayMode;
    }

    public void setPanoDisPlayMode(PanoMode panoDisPlayMode) {
        this.panoDisPlayMode = panoDisPlayMode;
    }

    /**
     * Touch is the only interaction here (no gyroscope mode), so there is nothing to switch.
     */
    public void setPanoInteractiveMode(PanoMode panoInteractiveMode) {
    }

    /**
     * The sphere and cylinder views draw flat in this stand-in and share the ortho matrices.
     */
    public void setPanoMatrixAtMode(int mode) {
    }

    /**
     * There is no panorama playback to report a status for.
     */
    public void setPanoStatus(PanoStatus panoStatus) {
    }
}
