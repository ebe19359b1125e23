// Stand-in for the GL recording helpers' 2D texture quad (not served by any registry): draws a 2D
// texture (e.g. a frame buffer's) over the viewport. Made on the GL thread.
package com.yang.camera.objects;

import com.martin.ads.vrlib.filters.base.AbsFilter;

public class FBOFrameRect extends AbsFilter {

    public FBOFrameRect() {
        super(FRAGMENT_SHADER_2D);
        init();
    }

    public void drawFrame(int textureId) {
        onDrawFrame(textureId);
    }
}
