// Stand-in for the vrlib panorama library's filter list (not served by any registry): in the order
// of the filter numbers the screens use (0 = none).
package com.martin.ads.vrlib.filters.advanced;

public enum FilterType {
    NORMAL,
    GRAY,
    SEPIA,
    NEGATIVE,
    WARM,
    COOL,
    VIVID,
    FADE
}
