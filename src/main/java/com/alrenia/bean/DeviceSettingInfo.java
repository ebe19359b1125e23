/*
 * Holds one snapshot of the device settings as plain fields: each setter stores its argument
 * unchecked and each getter returns the last value stored, so values outside the ranges the field
 * comments give are kept as they come. Until a setter runs, every field keeps the Java default (0,
 * false or null) except the two frame rates, which start at 25. No method is synchronized, so if
 * one thread writes while another reads, any ordering between them must come from the callers.
 */
package com.alrenia.bean;

/**
 * In-memory copy of the device settings. CommandHandler stores each value the device reports; the
 * screens read the camera, stream and record state back from here.
 */
public class DeviceSettingInfo {
    /**
     * Starts at 0, so an instance that has not been told otherwise reads as the front camera.
     */
    private int cameraType;            // camera whose stream is open: 0 front, 1 rear
    /**
     * False until set, so a fresh instance reports no rear camera.
     */
    private boolean existRearView;
    /**
     * Starts at 0, which is neither 1 nor 2, so a fresh instance is in neither the recording nor
     * the stopped state.
     */
    private int recordState;            // 1 recording, 2 stopped
    private int frontFormat;
    private int rearFormat;
    private int frontLevel;
    private int rearLevel;
    private int frontRecordLevel;
    private int rearRecordLevel;
    // frames a second until the device reports its stream (the screens' default when there are no settings)
    private int frontRate = 25;
    /**
     * Kept apart from frontRate: setting one rate never changes the other.
     */
    private int rearRate = 25;
    /**
     * Both sample rates stay 0 until they are set; readers get 0, not a preset default as with the
     * frame rates.
     */
    private int frontSampleRate;
    private int rearSampleRate;
    private int autoShutdown;
    private boolean antiTremor;
    private int batStatus;
    private boolean burstShot;
    private boolean doubleVideo;
    private int leftStorage;
    private int totalStorage;
    private int gravitySensor;
    private boolean keyVoice;
    private int lightFrequece;
    private boolean moveCheck;
    private boolean photoDate;
    private int photoExp;
    private int photoIso;
    private int photoQualityIndex;
    private int photoReso;
    private int photoSharpness;
    private boolean openBootSound;
    private boolean RTVoice;
    private int selfTime;
    private int screenOn;
    private int tvMode;
    private boolean videoDate;
    private int videoExp;
    private int videoInv;
    private int videoLoop;
    private boolean videoMic;
    private boolean videoParCar;
    private boolean videoWdr;
    private boolean support5G;
    /**
     * Null until set, so a check written as "1".equals(wifiMode) reads false rather than throwing.
     */
    private String wifiMode;            // "1" open, "0" closed

    public int getCameraType() {
        return cameraType;
    }

    /**
     * Stored as given; a value other than 0 or 1 is not rejected here.
     */
    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Reads the flag written by setExistRearView, the only method here that changes it.
     */
    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    /**
     * Reads 0 before the first setRecordState call.
     */
    public int getRecordState() {
        return recordState;
    }

    /**
     * No check against 1 and 2; whatever the caller passes is what getRecordState returns.
     */
    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public int getFrontFormat() {
        return frontFormat;
    }

    public void setFrontFormat(int frontFormat) {
        this.frontFormat = frontFormat;
    }

    public void setRearFormat(int rearFormat) {
        this.rearFormat = rearFormat;
    }

    public void setFrontLevel(int frontLevel) {
        this.frontLevel = frontLevel;
    }

    public void setRearLevel(int rearLevel) {
        this.rearLevel = rearLevel;
    }

    public void setFrontRecordLevel(int frontRecordLevel) {
        this.frontRecordLevel = frontRecordLevel;
    }

    public void setRearRecordLevel(int rearRecordLevel) {
        this.rearRecordLevel = rearRecordLevel;
    }

    /**
     * Returns 25 until setFrontRate runs, then the last value set.
     */
    public int getFrontRate() {
        return frontRate;
    }

    /**
     * Replaces the default of 25; 0 or a negative rate is stored as well.
     */
    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    /**
     * Returns 25 until setRearRate runs.
     */
    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    /**
     * Returns 0 until setFrontSampleRate runs.
     */
    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }

    public void setAutoShutdown(int autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    public void setAntiTremor(boolean antiTremor) {
        this.antiTremor = antiTremor;
    }

    public void setBatStatus(int batStatus) {
        this.batStatus = batStatus;
    }

    public void setBurstShot(boolean burstShot) {
        this.burstShot = burstShot;
    }

    public void setDoubleVideo(boolean doubleVideo) {
        this.doubleVideo = doubleVideo;
    }

    public void setLeftStorage(int leftStorage) {
        this.leftStorage = leftStorage;
    }

    public void setTotalStorage(int totalStorage) {
        this.totalStorage = totalStorage;
    }

    public void setGravitySensor(int gravitySensor) {
        this.gravitySensor = gravitySensor;
    }

    public void setKeyVoice(boolean keyVoice) {
        this.keyVoice = keyVoice;
    }

    public void setLightFrequece(int lightFrequece) {
        this.lightFrequece = lightFrequece;
    }

    public void setMoveCheck(boolean moveCheck) {
        this.moveCheck = moveCheck;
    }

    public void setPhotoDate(boolean photoDate) {
        this.photoDate = photoDate;
    }

    public void setPhotoExp(int photoExp) {
        this.photoExp = photoExp;
    }

    public void setPhotoIso(int photoIso) {
        this.photoIso = photoIso;
    }

    public void setPhotoQualityIndex(int photoQualityIndex) {
        this.photoQualityIndex = photoQualityIndex;
    }

    public void setPhotoReso(int photoReso) {
        this.photoReso = photoReso;
    }

    public void setPhotoSharpness(int photoSharpness) {
        this.photoSharpness = photoSharpness;
    }

    public void setOpenBootSound(boolean openBootSound) {
        this.openBootSound = openBootSound;
    }

    public void setRTVoice(boolean RTVoice) {
        this.RTVoice = RTVoice;
    }

    public void setSelfTime(int selfTime) {
        this.selfTime = selfTime;
    }

    public void setScreenOn(int screenOn) {
        this.screenOn = screenOn;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }

    public void setVideoDate(boolean videoDate) {
        this.videoDate = videoDate;
    }

    public void setVideoExp(int videoExp) {
        this.videoExp = videoExp;
    }

    public void setVideoInv(int videoInv) {
        this.videoInv = videoInv;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public void setVideoMic(boolean videoMic) {
        this.videoMic = videoMic;
    }

    public void setVideoParCar(boolean videoParCar) {
        this.videoParCar = videoParCar;
    }

    public void setVideoWdr(boolean videoWdr) {
        this.videoWdr = videoWdr;
    }

    public void setSupport5G(boolean support5G) {
        this.support5G = support5G;
    }

    /**
     * Keeps the String reference it is given, null included.
     */
    public void setWifiMode(String wifiMode) {
        this.wifiMode = wifiMode;
    }
}
