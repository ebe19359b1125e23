/*
 * Gson fills the private fields by their names from the JSON keys, so renaming a field stops it
 * being filled; a key missing from the reply leaves false, 0 or null, and there are no setters.
 */
package com.alrenia.bean;

/**
 * Answer of the firmware-update check (the "data" object of the server's reply), read with Gson.
 */
public class FirmwareInfo {
    private boolean hasUpdate;
    private String firmwareVersion;
    private String downloadUrl;
    private String fileName;
    private int fileSize;
    private String md5;
    private String sha256;

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha256() {
        return sha256;
    }
}
