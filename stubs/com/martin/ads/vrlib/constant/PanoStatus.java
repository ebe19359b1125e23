// Stand-in for the vrlib panorama library's player status (not served by any registry).
package com.martin.ads.vrlib.constant;

public enum PanoStatus {
    IDLE
}
