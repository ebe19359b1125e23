// Stand-in for the ijkplayer interface (not served by any registry) through which a player hands a
// SurfaceTexture it no longer needs back to its owner.
package tv.danmaku.ijk.media.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHost {

    void releaseSurfaceTexture(SurfaceTexture surfaceTexture);
}
