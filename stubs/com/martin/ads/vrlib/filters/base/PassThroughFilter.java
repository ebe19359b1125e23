// Stand-in for the vrlib panorama library's copy filter (not served by any registry): draws the
// texture unchanged.
package com.martin.ads.vrlib.filters.base;

import android.content.Context;

public class PassThroughFilter extends AbsFilter {

    public PassThroughFilter(Context context) {
        super(FRAGMENT_SHADER_2D);
    }
}
