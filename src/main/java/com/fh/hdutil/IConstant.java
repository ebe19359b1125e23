package com.fh.hdutil;

/**
 * File-name prefixes of the media the app saves. The album lists only files whose title
 * contains one of them.
 */
public interface IConstant {

    /** Photos: IMG_20240102101112.jpg */
    String JPG_PREFIX = "IMG_";
    /** Videos: REC_1704190272000.mp4 */
    String REC_PREFIX = "REC";
}
