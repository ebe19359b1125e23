/*
 * Receives events decoded from the device protocol: photo and video commands, gyro, compass and
 * inertial calibration progress, GPS and flight status, low battery, return-home and unlock
 * states, and raw protocol bytes. Only onTakePhoto and onTakeVideo must be implemented. Every
 * other method has an empty default, so an implementer overrides just the events it handles and
 * ignores the rest. The integer arguments are passed through as the caller gives them, and their
 * ranges are set by that caller.
 */
package com.alrenia.interfaces;

public interface OnProtocolCallBack {
    /**
     * 拍照
     */
    void onTakePhoto();

    /**
     * 录像
     *
     * @param recordFlag 开始录像：true，停止录像：false
     * @param bFromRc    来自遥控器
     */
    void onTakeVideo(boolean recordFlag, boolean bFromRc);

    default void onCaliGyro(int progress) {}

    default void onCaliMag(int calibrating, int progress, int result) {}

    default void onCaliIns(int step) {}

    default void onMsgReturn(int result) {}

    default void onShowMsg(int msgID) {}

    default void onUpdateGpsInfo() {}

    default void onGPSMode(int gpsMode) {}

    default void onTakeOff(int max) {}

    default void onFlightState(int speed, int distance, int height) {}

    default void onHeadness(boolean isHeadless) {}

    default void onLowBat(int voltage) {}

    default void onFlyState(float height, float power) {}

    default void onSendGpsPointsNext(int point) {}

    default void onGPSFine(boolean isGPSFine) {}

    default void onRcMode(int index) {}

    default void onComLand(int time) {}

    default void onFuncState(int status, int flycontrol_mode) {}

    default void onGPSRthMode(int status) {}

    default void onGPSFlyMode(int maxheight) {}

    default void onClearFlag(int type) {}

    default void onUnlock(int unlock_label) {}

    default void onProtocolDataSend(byte[] data) {}

}
