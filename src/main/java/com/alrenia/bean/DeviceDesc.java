package com.alrenia.bean;

/**
 * Device description, filled from the description text the device sends (AppUtils.parseDeviceDescTxt).
 * The field names are the keys of that text, so a parser that maps keys to fields by name fills them.
 * A key the device leaves out keeps the default below: "-1" for the size and protocol codes, which
 * the readers treat as unknown.
 */
public class DeviceDesc {
    private String firmware_version = "";
    private String product_type = "";
    private String protocol_version = "-1";
    private String photo_size = "-1";
    private String videc_save = "-1";
    private String stream_size = "-1";
    private int netMode;
    private int otaStep;                    // 1: an upgrade was started and must be finished
    private int camera_num;
    private int forward_rotation;
    private int rear_rotation;
    private int portrait_camera_state;
    private int videoType = 1;              // real-time stream format, 1 unless the device says 0
    private int headness_Cmd_10;            // 0: the headless flag also goes out in the old command form
    private boolean video_eis;
    private boolean vr_state;
    private boolean music_state;
    private boolean headness_state;
    private boolean bizhang_state;
    private boolean body_state;
    private boolean pano_state;
    private boolean plam_state;
    private boolean pip_state;
    private boolean light_state;
    private boolean fixedheight_state;
    private boolean gesture_state;
    private boolean rear_flip_state;
    private boolean switch_rear_state;

    public String getFirmware_version() {
        return firmware_version;
    }

    public String getProduct_type() {
        return product_type;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public String getPhoto_size() {
        return photo_size;
    }

    public String getVidec_save() {
        return videc_save;
    }

    public String getStream_size() {
        return stream_size;
    }

    public int getNetMode() {
        return netMode;
    }

    public int getOtaStep() {
        return otaStep;
    }

    public int getCamera_num() {
        return camera_num;
    }

    public int getForward_rotation() {
        return forward_rotation;
    }

    public void setForward_rotation(int forward_rotation) {
        this.forward_rotation = forward_rotation;
    }

    public int getRear_rotation() {
        return rear_rotation;
    }

    public void setRear_rotation(int rear_rotation) {
        this.rear_rotation = rear_rotation;
    }

    public int getPortrait_camera_state() {
        return portrait_camera_state;
    }

    public int getVideoType() {
        return videoType;
    }

    public int getHeadness_Cmd_10() {
        return headness_Cmd_10;
    }

    public boolean getVideo_eis() {
        return video_eis;
    }

    public boolean isVr_state() {
        return vr_state;
    }

    public void setVr_state(boolean vr_state) {
        this.vr_state = vr_state;
    }

    public boolean isMusic_state() {
        return music_state;
    }

    public void setMusic_state(boolean music_state) {
        this.music_state = music_state;
    }

    public boolean isHeadness_state() {
        return headness_state;
    }

    public void setHeadness_state(boolean headness_state) {
        this.headness_state = headness_state;
    }

    public boolean isBizhang_state() {
        return bizhang_state;
    }

    public boolean isBody_state() {
        return body_state;
    }

    public boolean isPano_state() {
        return pano_state;
    }

    public boolean isPlam_state() {
        return plam_state;
    }

    public boolean isPip_state() {
        return pip_state;
    }

    public boolean isLight_state() {
        return light_state;
    }

    public boolean isFixedheight_state() {
        return fixedheight_state;
    }

    public boolean isGesture_state() {
        return gesture_state;
    }

    public boolean isRear_flip_state() {
        return rear_flip_state;
    }

    public boolean isSwitch_rear_state() {
        return switch_rear_state;
    }
}
