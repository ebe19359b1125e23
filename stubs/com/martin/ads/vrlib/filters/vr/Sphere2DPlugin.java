// Stand-in for the vrlib panorama library's sphere projection (not served by any registry): the
// sphere mesh is not rebuilt, so this stage passes the picture through flat.
package com.martin.ads.vrlib.filters.vr;

import com.martin.ads.vrlib.filters.base.PassThroughFilter;
import com.martin.ads.vrlib.utils.StatusHelper;

import java.util.List;

public class Sphere2DPlugin extends PassThroughFilter {

    public Sphere2DPlugin(StatusHelper statusHelper) {
        super(statusHelper.getContext());
    }

    public void setHotspotList(List<AbsHotspot> hotspotList) {
    }

    public void setSurfaceSize(int width, int height) {
    }
}
