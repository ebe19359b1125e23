/*
 * Stand-in for libopencvjni.so, the native panorama / detection / stabilisation library that the
 * phone build carried (not available here). Built on this machine with gcc against the JDK's jni.h.
 * It exports the functions of com.nortavel.openCVJni that Java code calls and does no image work:
 * the stitcher reports that it could not stitch, the detector finds nothing, the stabiliser leaves
 * frames as they are and the obstacle check sees no obstacle.
 */
#include <jni.h>

#define ERR_NEED_MORE_IMGS 1
#define ERR_HOMOGRAPHY_EST_FAIL 2

static int added_images = 0;

static jint stitch_status(void) {
    return added_images < 2 ? ERR_NEED_MORE_IMGS : ERR_HOMOGRAPHY_EST_FAIL;
}

JNIEXPORT jint JNICALL Java_com_nortavel_openCVJni_stitchImageStart(JNIEnv *env, jclass cls, jlong addrRgba,
        jint stitchType, jint blendType, jint rectangleType, jfloat compressedScale, jfloat seamEstMegaPix) {
    return stitch_status();
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_stitchImageRelease(JNIEnv *env, jclass cls) {
    added_images = 0;
}

JNIEXPORT jint JNICALL Java_com_nortavel_openCVJni_addImage(JNIEnv *env, jclass cls, jlong mAddr, jfloat scale) {
    return ++added_images;
}

JNIEXPORT jintArray JNICALL Java_com_nortavel_openCVJni_stitchImageMat(JNIEnv *env, jclass cls, jobjectArray paths,
        jlong addrRgba, jint stitchType, jint blendType, jfloat megaMinPix, jfloat megaMaxPix,
        jint megaMaxAreaInPix, jfloat scale, jint type) {
    jint status = (paths == NULL || (*env)->GetArrayLength(env, paths) < 2) ? ERR_NEED_MORE_IMGS : ERR_HOMOGRAPHY_EST_FAIL;
    jintArray ret = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, ret, 0, 1, &status);
    return ret;
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_DeteFaceAndPlamInit(JNIEnv *env, jclass cls, jstring path) {
}

/* Result format read by DetectorThread: "x:y:w:h:type" entries joined by "---"; "" = nothing found. */
JNIEXPORT jstring JNICALL Java_com_nortavel_openCVJni_DeteFaceAndPlam(JNIEnv *env, jclass cls, jlong mat) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_SetInixy(JNIEnv *env, jclass cls, jint x, jint y) {
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_SetModel(JNIEnv *env, jclass cls, jint model) {
}

JNIEXPORT jboolean JNICALL Java_com_nortavel_openCVJni_stabInit(JNIEnv *env, jclass cls, jint kpNum, jdouble quality,
        jdouble minDistance, jint borderSize, jboolean dyn, jboolean show) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_nortavel_openCVJni_stabAInit(JNIEnv *env, jclass cls, jdouble scaleRatio,
        jdouble scaleUpRatio, jboolean dyn) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_nortavel_openCVJni_stabResize(JNIEnv *env, jclass cls, jboolean larger) {
    return JNI_TRUE;
}

/* No stabilised frame is produced: the caller keeps the source frame. */
JNIEXPORT jboolean JNICALL Java_com_nortavel_openCVJni_stabImage(JNIEnv *env, jclass cls, jlong src, jlong dst, jlong mask) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_biZhangInit(JNIEnv *env, jclass cls, jdouble alpha, jdouble beta,
        jdouble w, jdouble h, jboolean longline) {
}

JNIEXPORT void JNICALL Java_com_nortavel_openCVJni_biZhangStabRelease(JNIEnv *env, jclass cls) {
}

/* 1 = obstacle ahead, 0 = clear. */
JNIEXPORT jint JNICALL Java_com_nortavel_openCVJni_biZhangStabMat(JNIEnv *env, jclass cls, jlong img) {
    return 0;
}
