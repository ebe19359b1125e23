/*
 * Collects the string constants the app uses to name actions and the keys that go with them; as
 * interface fields they are implicitly public static final, so any class can read them. Most
 * action names are built by appending a lowercase suffix to ACTION_PREFIX. The KEY_ and
 * ACTION_KEY_ entries, along with ACTION_CONNECT and ACTION_DISCONNECT, are plain strings without
 * the prefix.
 */
package com.fh.hdutil;

public interface IActions {

    /**
     * Shared start of every prefixed action; changing it changes all of those values at once, and
     * any code that compares against the literal strings must change with it.
     */
    String ACTION_PREFIX = "com.jieli.dv.running2_";

    String ACTION_CMD_PHOTO = ACTION_PREFIX + "take_photo";
    String ACTION_CMD_COUNT = ACTION_PREFIX + "count_video";
    String ACTION_CMD_VIDEO = ACTION_PREFIX + "take_video";
    String ACTION_CMD_VIDEO_STOP = ACTION_PREFIX + "stop_video";
    String ACTION_CTP_CONNECTED = ACTION_PREFIX + "ctp_connected";
    String ACTION_BROWSE_FILE_OPERATION = ACTION_PREFIX + "browse_file_operation";
    String ACTION_CONNECT_INTERNET = ACTION_PREFIX + "connect_internet";
    String ACTION_CONNECTION_TIMEOUT = ACTION_PREFIX + "connection_timeout";
    /**
     * Has the same value as ACTION_FORMAT_SDCARD, since both are the prefix plus "format_sdcard",
     * so code that matches on the string cannot tell which constant was used.
     */
    String ACTION_FORMAT_TF_CARD = ACTION_PREFIX + "format_sdcard";

    String ACTION_DEVICE_WIFI_DISCONNECT = ACTION_PREFIX + "device_wifi_disconnect";


    String ACTION_DEVICE_WIFI_DISABLED = ACTION_PREFIX + "device_wifi_disabled";
    String ACTION_DEVICE_IN_USB_MODE = ACTION_PREFIX + "device_in_usb_mode";

     String ACTION_REJECT_CONNECTION = ACTION_PREFIX + "reject_connection";

    String ACTION_EMERGENCY_VIDEO_STATE = ACTION_PREFIX + "emergency_video_state";

    String ACTION_QUIT_APP = ACTION_PREFIX + "quit_application";

    /**
     * Unprefixed key name, used exactly as written.
     */
    String ACTION_KEY_VIDEO_STATE = "video_state";

    String ACTION_KEY_EMERGENCY_MSG = "emergency_msg";

    String ACTION_KEY_EMERGENCY_MSG_DETE_BODY = "dete_body";

    String ACTION_KEY_ERROR_CODE = "error_code";

    String ACTION_REQUEST_UI_DESCRIPTION = ACTION_PREFIX + "request_ui_description";

    String ACTION_HEARTBEAT_TIMEOUT = ACTION_PREFIX + "heartbeat_timeout";

    String ACTION_GENERIC_DATA = ACTION_PREFIX + "generic_data";

    String ACTION_SPECIAL_DATA = ACTION_PREFIX + "special_data";

    String ACTION_GET_VIDEO_INFO_ERROR = ACTION_PREFIX + "get_video_info_error";

    String ACTION_CONNECT_DEVICE = ACTION_PREFIX + "connect_device";

    String ACTION_RESPONDING_VIDEO_DESC_REQUEST = ACTION_PREFIX + "responding_video_desc_request";

    String ACTION_INIT_CTP_SOCKET_SUCCESS = ACTION_PREFIX + "init_ctp_socket_success";

    String ACTION_ACCOUT_CHANGE = ACTION_PREFIX + "account_change";

    String ACTION_DEVICE_STORAGE = ACTION_PREFIX + "device_storage";

    String ACTION_DEVICE_CAPACITY = ACTION_PREFIX + "device_capacity";

    String ACTION_ALLOW_FIRMWARE_UPGRADE = ACTION_PREFIX + "allow_firmware_upgrade";

    String ACTION_DEVICE_CONNECTION_ERROR = ACTION_PREFIX + "device_connection_error";

    String ACTION_DEVICE_FILE_JSON_UPDATED = ACTION_PREFIX + "device_file_json_updated";


    String ACTION_REAR_CAMERA_PLUG_STATE = ACTION_PREFIX + "rear_camera_plug_state";

    String ACTION_SEARCH_DEVICE = ACTION_PREFIX + "search_device";

    String ACTION_SELECT_STATE_CHANGE = ACTION_PREFIX + "select_state_change";

    String ACTION_RESET_DEVICE = ACTION_PREFIX + "reset_device";

    String ACTION_SDK_UPGRADE_SUCCESS = ACTION_PREFIX + "sdk_upgrade_success";

    /**
     * ACTION_CONNECT and ACTION_DISCONNECT are the only ACTION_ names outside the ACTION_KEY_
     * group whose value is just the name itself, with no prefix.
     */
    String ACTION_CONNECT = "ACTION_CONNECT";

    String ACTION_DISCONNECT = "ACTION_DISCONNECT";

    /**
     * Same text as the suffix of ACTION_DEVICE_FILE_JSON_UPDATED but without the prefix, so the
     * two strings differ and cannot stand in for each other.
     */
    String KEY_DEVICE_FILE_JSON_UPDATED = "device_file_json_updated";

    String ACTION_FLYING_DATA = ACTION_PREFIX + "flying_data";

    //5G切换满足的条件
    String ACTION_CHANGE_5G = ACTION_PREFIX + "5g_state";

    String ACTION_DEV_ACCESS = ACTION_PREFIX + "dev_access";

    String ACTION_PROJECTION_STATUS = ACTION_PREFIX + "projection_status";

    String ACTION_DEVICE_LANG_CHANGED = ACTION_PREFIX + "device_language_changed";

    String KEY_DEVICE_PWD_SET = "device_pwd_set";

    /**
     * Same string as ACTION_FORMAT_TF_CARD.
     */
    String ACTION_FORMAT_SDCARD = ACTION_PREFIX + "format_sdcard";

    String KEY_DEVICE_STORAGE_TOTAL = "device_storage_total";

    String KEY_DEVICE_STORAGE_AVAILABLE = "device_storage_available";

    String KEY_ALLOW_ACCESS = "allow_access";


    String ACTION_MODIFY_FLASH_SETTING = ACTION_PREFIX + "modify_flash_setting";


    String ACTION_LANGUAAGE_CHANGE = ACTION_PREFIX + "language_change";

    String ACTION_SDCARD_STATE = ACTION_PREFIX + "sdcard_state";

    String KEY_DEVICE_NEED_REGISTRATION = "device_need_registration";

    String KEY_DEVICE_CHECK_REGISTRATION = "device_check_registration";

    String KEY_DEVICE_FILE_UPLOAD = "device_file_upload";

    String ACTION_SDCARD_ONLINE = ACTION_PREFIX + "sdcard_online";


    String ACTION_UPGRADE_FILE = ACTION_PREFIX + "upgrade_file";


    String ACTION_CHANGE_SSID_SUCCESS = ACTION_PREFIX + "change_ssid_success";

    String KEY_TF_STATE = "TF_state";

    String ACTION_SELECT_FILES = ACTION_PREFIX + "select_files";


    String ACTION_CLOSE_DEV_WIFI = ACTION_PREFIX + "close_dev_wifi";


    String ACTION_CHANGE_PWD_SUCCESS = ACTION_PREFIX + "change_pwd_success";

}
