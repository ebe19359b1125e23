// Stand-in for the ThinkJoy gesture SDK class (not served by any registry): one detected gesture,
// its type and the two corners of its rectangle.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.graphics.Point;

public class GestureInfo {
    public int type;
    public Point[] gestureRectangle = {new Point(), new Point()};
}
