// Stand-in for the vrlib panorama library's cylinder projection (not served by any registry): the
// cylinder mesh is not rebuilt, so this stage passes the picture through flat and its offsets and
// hotspots have nothing to act on.
package com.martin.ads.vrlib.filters.vr;

import com.martin.ads.vrlib.filters.base.PassThroughFilter;
import com.martin.ads.vrlib.utils.StatusHelper;

import java.util.List;

public class Cylinder2DPlugin extends PassThroughFilter {

    public Cylinder2DPlugin(StatusHelper statusHelper) {
        super(statusHelper.getContext());
    }

    public void setHotspotList(List<AbsHotspot> hotspotList) {
    }

    public void setSurfaceSize(int width, int height) {
    }

    public void setMode() {
    }

    public void setDeltaX(float deltaX) {
    }

    public void setDeltaY(float deltaY) {
    }

    public void setmTransX(float transX) {
    }
}
