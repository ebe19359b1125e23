// Stand-in for the firework particle layer (not served by any registry). The app only passes this
// type through GLTextureRenderView.setParticleSystem, which draws nothing with it.
package com.yang.firework;

public class ParticleLayer {
}
