/*
 * A plain mutable record: every setter stores its argument as given, with no check that the phone
 * fields (path, uri) and the device fields (cachePath, cameraType) are filled consistently. Unset
 * fields stay null, 0 or false.
 */
package com.alrenia.bean;

import android.net.Uri;

/**
 * A photo or video in the album lists, either found on the phone (path, uri) or described by the
 * device (cameraType "1" for the rear camera). isSelected and isLastSelected are read directly by
 * the album screen.
 */
public class FileInfo {
    private String name;
    private String path;
    /**
     * Null until a caller sets it; getCachePath then returns that path unchanged.
     */
    private String cachePath;               // local copy of a device file
    private Uri uri;
    private long size;
    private String createTime;
    private int duration;
    private int source;
    private int type;
    /**
     * Held as a String, so a comparison with the rear camera needs the text "1", not the number.
     */
    private String cameraType;
    private boolean video;
    /**
     * Public so the album can read and write it directly; setSelected writes this same field, so
     * both routes change one state.
     */
    public boolean isSelected;
    public boolean isLastSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Same effect as assigning isSelected directly.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Writes the public isLastSelected field; there is no getter, readers use the field.
     */
    public void setIsLastSelected(boolean isLastSelected) {
        this.isLastSelected = isLastSelected;
    }
}
