// Stand-in for the vrlib panorama library's display/interaction modes (not served by any registry).
package com.martin.ads.vrlib.constant;

public enum PanoMode {
    SINGLE_SCREEN,
    SINGLE_SCREEN_FIT,
    SINGLE_SCREEN_FILL,
    DUAL_SCREEN,
    TOUCH
}
