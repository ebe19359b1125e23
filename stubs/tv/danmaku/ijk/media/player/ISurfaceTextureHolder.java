// Stand-in for the ijkplayer interface of a player that keeps its own SurfaceTexture (not served by
// any registry). The stand-in player draws into a Surface instead, so nothing implements it here.
package tv.danmaku.ijk.media.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHolder {

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    SurfaceTexture getSurfaceTexture();

    void setSurfaceTextureHost(ISurfaceTextureHost surfaceTextureHost);
}
