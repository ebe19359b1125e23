// Stand-in for the vrlib panorama library's image hotspot (not served by any registry). The flat
// views of this stand-in draw no hotspots, so the image and placement are taken and not kept.
package com.martin.ads.vrlib.filters.vr;

import android.content.Context;
import android.graphics.Bitmap;

import com.martin.ads.vrlib.math.PositionOrientation;

public class ImageHotspot extends AbsHotspot {

    public static ImageHotspot with(Context context) {
        return new ImageHotspot();
    }

    public ImageHotspot setPositionOrientation(PositionOrientation positionOrientation) {
        return this;
    }

    public ImageHotspot setBitmap(Bitmap bitmap) {
        return this;
    }

    public ImageHotspot setImagePath(String imagePath) {
        return this;
    }
}
