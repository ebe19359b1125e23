// Stand-in for OpenCV's Android loader (org.opencv.android is not in the served Java build of OpenCV):
// loads the native OpenCV library that org.openpnp:opencv ships for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
