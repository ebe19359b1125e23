// Stand-in for the GL recording helpers' watermark (not served by any registry). The app only
// declares a field of this type and never makes or draws one.
package com.yang.camera.objects;

public class WaterSignature {
}
