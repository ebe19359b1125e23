// Stand-in for the vrlib panorama library's hotspot base (not served by any registry): a label
// placed in the panorama sphere. The flat views of this stand-in draw no hotspots.
package com.martin.ads.vrlib.filters.vr;

public abstract class AbsHotspot {
}
