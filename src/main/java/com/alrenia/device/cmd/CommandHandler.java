/*
 * Turns topic-keyed notifications from a connected camera device into app state. handleCommand
 * copies setting values into the application's DeviceSettingInfo and stream parameters into
 * preference groups, and sends broadcast intents for events the UI reacts to. It also owns two
 * workers: an SDPServer for live streams and a HeartbeatTask for keep-alive. APP_ACCESS starts a
 * session: it syncs the clock, asks for registration data, fetches the device description (which
 * fills static fields through setDefautParam) and sends the language code. handleErrorCommand
 * handles failure notifications, and stopCommandHandler releases both workers.
 */
package com.alrenia.device.cmd;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.Util.LangUtil;
import com.Util.PreferencesHelper;
import com.Util.WifiHelper;
import com.Util.json.JSonManager;
import com.Util.json.listener.OnCompletedListener;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.UomStateManager;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.bean.FileInfo;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.task.DeviceDescription;
import com.task.HeartbeatTask;
import com.task.SDPServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class CommandHandler {
    /**
     * Log tag taken from the runtime class name and used for every Dbug call in this class.
     */
    private String tag = getClass().getSimpleName();
    private Context mContext;
    /**
     * Live-stream server, created lazily by startSdpServer and null while no stream is being
     * served. stopSdpServer sets it back to null, so the next stream-open notification builds a
     * new server with fresh parameters.
     */
    private SDPServer mSdpServer;
    /**
     * Keep-alive worker. It is created by the first KEEP_ALIVE_INTERVAL notification and replaced
     * on each later one. Until then, CTP_KEEP_ALIVE notifications have nothing to reset.
     */
    private HeartbeatTask mHeartbeatTask = null;
    private MainApplication mApplication;
    /**
     * Controls the registration check. APP_ACCESS sets it to true, and the first UOM_INFO after
     * that clears it while sending device_check_registration, so that broadcast goes out at most
     * once per access.
     */
    public boolean firstGetUomInfo = true;

    /**
     * Keeps the given context for sending broadcasts and looks up the application singleton once,
     * because almost every branch below writes into it.
     */
    public CommandHandler(Context mContext) {
        super();
        this.mContext = mContext;
        mApplication = MainApplication.getApplication();
    }

    /**
     * Entry point for each successful notification, chosen by its topic; unknown topics reach
     * default and are ignored. Most setting branches follow one pattern. When params are null, the
     * branch logs and changes nothing. Boolean flags are true only for the exact string "1", so
     * null or "0" gives false. Numeric values are applied only when non-empty and digits-only,
     * otherwise the old setting stays.
     */
    public void handleCommand(NotifyInfo data) {
        String topic = data.getTopic();
        // A null topic must be caught here, because a switch on a null String throws
        // NullPointerException. An empty topic would match no case anyway.
        if (TextUtils.isEmpty(topic)) {
            Dbug.e(tag, "Cmd topic is invalid");
            return;
        }
        // Keep-alives arrive once per heartbeat period, so they are left out of the log; every
        // other topic logs its full notification.
        if (!topic.equals("CTP_KEEP_ALIVE")) {
            Dbug.i(tag, "handleCommand data=" + data);
        }
        switch (topic) {
            case "SYSTEM_DEFAULT": {
                if (data.getParams() != null) {
                    String value = data.getParams().get("def");
                    boolean isDefault = "1".equals(value);
                    if (isDefault) {
                        // 恢复出厂设置时，关闭RTSP 开关保存状态
                        PreferencesHelper.putBooleanValue(mApplication, "rtsp_state", false);
                    }
                }
            }
            break;

            case "AUTO_SHUTDOWN": {
                if (data.getParams() != null) {
                    String aff = data.getParams().get("aff");
                    // The isEmpty check is needed because TextUtils.isDigitsOnly returns true for
                    // an empty string. isDigitsOnly also rejects signs, so "-1" is ignored while
                    // "2" calls setAutoShutdown(2). A digit string beyond int range would make
                    // parseInt throw, and nothing here catches it.
                    if (!TextUtils.isEmpty(aff) && TextUtils.isDigitsOnly(aff)) {
                        int index = Integer.parseInt(aff);
                        mApplication.getDeviceSettingInfo().setAutoShutdown(index);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "ANTI_TREMOR": {
                if (data.getParams() != null) {
                    String value = data.getParams().get("sok");
                    mApplication.getDeviceSettingInfo().setAntiTremor("1".equals(value));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "BAT_STATUS": {
                if (data.getParams() != null) {
                    String level = data.getParams().get("level");
                    if (!TextUtils.isEmpty(level) && TextUtils.isDigitsOnly(level)) {
                        int index = Integer.parseInt(level);
                        mApplication.getDeviceSettingInfo().setBatStatus(index);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "BEHIND_MEDIA_FILES_LIST":
            case "FORWARD_MEDIA_FILES_LIST": {
                if (data.getParams() != null) {
                    String type = data.getParams().get("type");
                    // A type of "0" means the device reports no files. The return leaves
                    // handleCommand entirely, not just this case.
                    if ("0".equals(type)) {
                        Dbug.e(tag, "Not found any device's files");
                        return;
                    }
                    String path = data.getParams().get("path");
                    Dbug.i(tag, "Device list info:" + data);
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "BURST_SHOT": {
                if (data.getParams() != null) {
                    String state = data.getParams().get("cyt");
                    mApplication.getDeviceSettingInfo().setBurstShot("1".equals(state));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "CAMERA_TYPE": {
                if (data.getParams() != null) {
                    if (data.getParams().get("type") != null) {
                        Dbug.i(tag, "Topic CAMERA_TYPE=" + data.toString());
                        if (data.getParams().get("type").equals("imx179") ||
                                (data.getParams().get("type").equals("imx175")) ||
                                (data.getParams().get("type").equals("f37")) ||
                                (data.getParams().get("type").equals("F37")) ||
                                (data.getParams().get("type").equals("1080p")) ||
                                (data.getParams().get("type").equals("1080P"))) {
                        } else if (data.getParams().get("type").equals("f37")) {
                        }
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "CTP_KEEP_ALIVE": {
                // Each keep-alive resets the heartbeat's timeout counter. If no task exists yet,
                // the message has no effect.
                if (mHeartbeatTask != null) {
                    mHeartbeatTask.resetTimeoutCount();
                }
            }
            break;

            case "APP_ACCESS": {
                // Re-arms the one-time registration check for the new session before the
                // registration request below can produce a UOM_INFO reply.
                firstGetUomInfo = true;
                // 同步时间
                Date date = Calendar.getInstance().getTime();
                // The phone's current time is formatted and sent as the device's date. Only
                // response code 1 counts as success; any other code is just logged.
                String time = TimeFormater.formatYMD_HMS(date);
                ClientManager.getClient().tryToSyncDevDate(time, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code.intValue() != 1) {
                            Dbug.e(tag, "Send failed");
                        }
                    }
                });
                DeviceClientCmd.getInstance().tryToGetRegistrationData();
                // While the application reports an upgrade in progress, the description fetch is
                // skipped. No allow_access true broadcast then comes from this access.
                if (mApplication.isUpgrading()) {

                } else {
                    handleDeviceDescriptionJSon();
                }
                // Any server left from an earlier session is released, so the next stream-open
                // notification creates a new one with that stream's parameters.
                stopSdpServer();
                sendLanguageCodeToDevice();
            }
            break;

            case "DOUBLE_VIDEO": {
                if (data.getParams() != null) {
                    String state = data.getParams().get("two");
                    mApplication.getDeviceSettingInfo().setDoubleVideo("1".equals(state));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "TF_CAP": {
                if (data.getParams() != null) {
                    String left = data.getParams().get("left");
                    String total = data.getParams().get("total");
                    // Both values default to 0 and are stored even when parsing fails. The catch
                    // covers non-numeric or overflowing text. For example, left "abc" with total
                    // "64" throws on left before total is read, so both stay 0.
                    int leftInt = 0, totalInt = 0;
                    try {
                        if (left != null) {
                            leftInt = Integer.parseInt(left);
                        }
                        if (total != null) {
                            totalInt = Integer.parseInt(total);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mApplication.getDeviceSettingInfo().setLeftStorage(leftInt);
                    mApplication.getDeviceSettingInfo().setTotalStorage(totalInt);
                }
            }
            break;

            case "GRA_SEN": {
                if (data.getParams() != null) {
                    String grav = data.getParams().get("gra");
                    if (!TextUtils.isEmpty(grav) && TextUtils.isDigitsOnly(grav)) {
                        int index = Integer.parseInt(grav);
                        mApplication.getDeviceSettingInfo().setGravitySensor(index);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "KEEP_ALIVE_INTERVAL": {
                if (data.getParams() != null) {
                    // The old task is stopped before reading timeout. A KEEP_ALIVE_INTERVAL
                    // without a timeout therefore leaves no heartbeat running.
                    stopHeartBeatTask();
                    String timeout = data.getParams().get("timeout");
                    if (timeout != null) {
                        // The value is not checked for digits before parseInt. startHeartBeatTask
                        // splits it into six periods, so timeout "30" gives a period of 5.
                        startHeartBeatTask(Integer.parseInt(timeout));
                    } else {
                        Dbug.e(tag, "KEEP_ALIVE_INTERVAL: value is null");
                    }
                    Dbug.i(tag, "ConnectdDevice- Topic.KEEP_ALIVE_INTERVAL TIMEOUT=" + timeout);
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "KEY_VOICE": {
                if (data.getParams() != null) {
                    String keyVoice = data.getParams().get("kvo");
                    mApplication.getDeviceSettingInfo().setKeyVoice("1".equals(keyVoice));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "LANGUAGE": {
                if (data.getParams() != null) {
                    String lan = data.getParams().get("lag");
                    if (!TextUtils.isEmpty(lan) && TextUtils.isDigitsOnly(lan)) {
                    } else {
                        Dbug.w(tag, "lan=" + lan);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "LIGHT_FRE": {
                if (data.getParams() != null) {
                    String fre = data.getParams().get("fre");
                    if (!TextUtils.isEmpty(fre) && TextUtils.isDigitsOnly(fre)) {
                        mApplication.getDeviceSettingInfo().setLightFrequece(Integer.parseInt(fre));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "MOVE_CHECK": {
                if (data.getParams() != null) {
                    String check = data.getParams().get("mot");
                    mApplication.getDeviceSettingInfo().setMoveCheck("1".equals(check));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "NET_OTA_SINGLE": {
                Dbug.i(tag, "NET_OTA_SINGLE:" + data);
                // Missing params give a null status, which is handled the same as "0": the only
                // effect is a log line.
                String status = data.getParams() != null ? data.getParams().get("status") : null;
                boolean opened = ("1".equals(status));
                if (opened) {
                    Dbug.e(tag, "NET_OTA_SINGLE: 1");
                    mContext.sendBroadcast(new Intent("device_file_upload"));
                } else {
                    Dbug.e(tag, "NET_OTA_SINGLE: 0");
                }
            }
            break;

            case "OPEN_RT_STREAM":
            case "OPEN_SECOND_RT_STREAM": {
                // Camera type 0 marks the front stream. Stream parameters go to the
                // front_view_info preference group, and PHOTO_CTRL and VIDEO_FINISH later compare
                // file camera types against this value.
                mApplication.getDeviceSettingInfo().setCameraType(0);
                startSdpServer(data, "front_view_info");
            }
            break;

            case "OPEN_PULL_RT_STREAM": {
                // Camera type 1 marks the rear stream, whose parameters go to the rear_view_info
                // group. The rear-camera preference flag is cleared whenever it was set.
                mApplication.getDeviceSettingInfo().setCameraType(1);
                String keyFront = AppUtils.getRearCameraKey(mApplication);
                if (PreferencesHelper.getSharedPreferences(mApplication).getBoolean(keyFront, false)) {
                    PreferencesHelper.putBooleanValue(mApplication, keyFront, false);
                }
                startSdpServer(data, "rear_view_info");
            }
            break;

            case "VIDEO_CTRL": {
                if (data.getParams() != null) {
                    Dbug.i(tag, "Topic VIDEO_CTRL=" + data.toString());
                    String status = data.getParams().get("status");
                    if (!TextUtils.isEmpty(status)) {
                        // Status "1" records state 1 (recording), and any other non-empty status
                        // records state 2. An empty or missing status leaves the state unchanged.
                        updateDeviceRecordState("1".equals(status));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_CTRL":
            case "VIDEO_FINISH": {
                if (data.getParams() != null) {
                    Dbug.i(tag, "Topic PHOTO_CTRL=" + data.toString());
                    String status = data.getParams().get("status");
                    if (!TextUtils.isEmpty(status)) {
                        updateDeviceRecordState("1".equals(status));
                    }
                    String desc = data.getParams().get("desc");
                    if (!TextUtils.isEmpty(desc)) {
                        // replaceAll takes a regex, so "\\\\" matches one backslash. Every
                        // backslash is removed, turning escaped quotes like \" into plain quotes
                        // before the text is parsed as JSON.
                        desc = desc.replaceAll("\\\\", "");
                        Dbug.w(tag, "-VIDEO_FINISH- desc = " + desc);
                        FileInfo file = JSonManager.parseFileInfo(desc);
                        if (file != null) {
                            // A fresh list is used when JSonManager holds none, so the first
                            // finished file still becomes a one-item list.
                            List<FileInfo> list = JSonManager.getInstance().getInfoList();
                            if (list == null) {
                                list = new ArrayList<FileInfo>();
                            }
                            // The file's camera type "1" counts as rear (1) and anything else as
                            // front (0). It must equal the type set by the last stream-open
                            // notification. Only then is the file put at index 0, newest first,
                            // and the list serialized again through convertJson.
                            if (("1".equals(file.getCameraType()) ? 1 : 0) ==
                                    mApplication.getDeviceSettingInfo().getCameraType()) {
                                list.add(0, file);
                                JSonManager.convertJson(list);
                            } else {
                                Dbug.e(tag, "Not cameraType");
                            }
                        }
                    } else {
                        Dbug.e(tag, "CMD:VIDEO_FINISH:desc is null");
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_DATE": {
                if (data.getParams() != null) {
                    String cmd = data.getParams().get("dat");
                    mApplication.getDeviceSettingInfo().setPhotoDate("1".equals(cmd));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_EXP": {
                if (data.getParams() != null) {
                    String exp = data.getParams().get("exp");
                    if (!TextUtils.isEmpty(exp) && TextUtils.isDigitsOnly(exp)) {
                        mApplication.getDeviceSettingInfo().setPhotoExp(Integer.parseInt(exp));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_ISO": {
                if (data.getParams() != null) {
                    String iso = data.getParams().get("iso");
                    if (!TextUtils.isEmpty(iso) && TextUtils.isDigitsOnly(iso)) {
                        mApplication.getDeviceSettingInfo().setPhotoIso(Integer.parseInt(iso));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_QUALITY": {
                if (data.getParams() != null) {
                    String qua = data.getParams().get("qua");
                    if (!TextUtils.isEmpty(qua) && TextUtils.isDigitsOnly(qua)) {
                        mApplication.getDeviceSettingInfo().setPhotoQualityIndex(Integer.parseInt(qua));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_RESO": {
                if (data.getParams() != null) {
                    String reso = data.getParams().get("res");
                    if (!TextUtils.isEmpty(reso) && TextUtils.isDigitsOnly(reso)) {
                        mApplication.getDeviceSettingInfo().setPhotoReso(Integer.parseInt(reso));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PHOTO_SHARPNESS": {
                if (data.getParams() != null) {
                    String acu = data.getParams().get("acu");
                    if (!TextUtils.isEmpty(acu) && TextUtils.isDigitsOnly(acu)) {
                        mApplication.getDeviceSettingInfo().setPhotoSharpness(Integer.parseInt(acu));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "PULL_VIDEO_STATUS": {
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    // Status "1" marks that a rear view exists; with params present, any other
                    // value clears it.
                    boolean existRearView = "1".equals(status);
                    mApplication.getDeviceSettingInfo().setExistRearView(existRearView);
                }
            }
            break;

            case "PULL_VIDEO_PARAM":
                // Playback parameters for the rear camera; VIDEO_PARAM sends the front camera's
                // into front_view_info.
                cachePlaybackVideoParam(data, "rear_view_info");
                break;

            case "BOARD_VOICE": {
                if (data.getParams() != null) {
                    String exp = data.getParams().get("bvo");
                    mApplication.getDeviceSettingInfo().setOpenBootSound("1".equals(exp));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "SD_STATUS": {
                if (data.getParams() != null) {
                    Dbug.i(tag, "TF Card state:" + data.getParams().get("online"));
                    Intent intent = new Intent("com.jieli.dv.running2_sdcard_state");
                    // Only "1" counts as card present. The broadcast below is sent in both cases
                    // and carries the result in the TF_state extra.
                    boolean sdcardOnline = "1".equals(data.getParams().get("online"));
                    if (sdcardOnline) {
                        mApplication.setSdcardExist(true);
                        intent.putExtra("TF_state", true);
                        // A card coming online triggers a media-file list request with argument 0.
                        // The response is ignored.
                        ClientManager.getClient().tryToRequestMediaFiles(0, new SendResponse() {
                            @Override
                            public void onResponse(Integer result) {
                            }
                        });
                    } else {
                        mApplication.setSdcardExist(false);
                        intent.putExtra("TF_state", false);
                        // Losing the card also sets the record state to 2 (not recording).
                        updateDeviceRecordState(false);
                    }
                    mContext.sendBroadcast(intent);
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "RT_TALK_CTL": {
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    mApplication.getDeviceSettingInfo().setRTVoice("1".equals(status));
                }
            }
            break;

            case "SELF_TIMER": {
                if (data.getParams() != null) {
                    String phm = data.getParams().get("phm");
                    if (!TextUtils.isEmpty(phm) && TextUtils.isDigitsOnly(phm)) {
                        mApplication.getDeviceSettingInfo().setSelfTime(Integer.parseInt(phm));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "SCREEN_PRO": {
                if (data.getParams() != null) {
                    String pro = data.getParams().get("pro");
                    if (!TextUtils.isEmpty(pro) && TextUtils.isDigitsOnly(pro)) {
                        mApplication.getDeviceSettingInfo().setScreenOn(Integer.parseInt(pro));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "AP_SSID_INFO": {
                String curSsid = WifiHelper.getInstance(mApplication).getCurrentConnectedSsid();
                // The client's current address is saved together with the SSID and password below,
                // so the three preferences describe the same connection.
                String currIp = ClientManager.getClient().getAddress();
                // Here break leaves the switch early, so missing params store nothing and leave
                // isShowPwd unchanged.
                if (data.getParams() == null) {
                    Dbug.e(tag, topic + ": params is null");
                    break;
                }
                String apSsid = data.getParams().get("ssid");
                String apPwd = data.getParams().get("pwd");
                // Decides isShowPwd and the password to store. A password containing "null" or an
                // empty one is stored as "" with false. A pending password change shows a success
                // toast and sets false. A password containing the fixed digit string broadcasts
                // device_pwd_set and sets true. Otherwise it is true only when the SSID contains
                // the password, e.g. SSID "CAM_1234" with password "1234".
                if (apPwd != null && !apPwd.isEmpty()) {
                    if (apPwd.contains("null")) {
                        mApplication.isShowPwd = false;
                        apPwd = "";
                    } else {
                        if (mApplication.isChangePwd) {
                            ToastUtils.show(R.string.setting_pwd_success);
                            mApplication.isShowPwd = false;
                        } else {
                            if (apPwd.contains("00099422")) {
                                mContext.sendBroadcast(new Intent("device_pwd_set"));
                                mApplication.isShowPwd = true;
                            } else {
                                if (apSsid != null && apSsid.contains(apPwd)) {
                                    mApplication.isShowPwd = true;
                                } else {
                                    mApplication.isShowPwd = false;
                                }
                            }
                        }
                    }
                } else {
                    mApplication.isShowPwd = false;
                    apPwd = "";
                }
                // The SSID is stored as received, so a missing ssid param is stored as null.
                PreferencesHelper.putStringValue(mApplication, "current_wifi_ssid", apSsid);
                PreferencesHelper.putStringValue(mApplication, "current_ip", currIp);
                PreferencesHelper.putStringValue(mApplication, "current_wifi_pwd", apPwd);
            }
            break;

            case "TV_MODE": {
                if (data.getParams() != null) {
                    String tvm = data.getParams().get("tvm");
                    if (!TextUtils.isEmpty(tvm) && TextUtils.isDigitsOnly(tvm)) {
                        mApplication.getDeviceSettingInfo().setTvMode(Integer.parseInt(tvm));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "UOM_INFO": {
                if (data.getParams() != null) {
                    String operation = data.getOperation();
                    String udidsn_code = data.getParams().get("udidsn_code");
                    String product_name = data.getParams().get("product_name");
                    String product_mode = data.getParams().get("product_mode");
                    String uommaker_id = data.getParams().get("uommaker_id");
                    String uomuser_id = data.getParams().get("uomuser_id");
                    // All five values are copied into UomStateManager even when null, replacing
                    // what the last UOM_INFO set.
                    UomStateManager.getInstance().setProductMode(product_mode);
                    UomStateManager.getInstance().setProductName(product_name);
                    UomStateManager.getInstance().setUommakerId(uommaker_id);
                    UomStateManager.getInstance().setUdidsnCode(udidsn_code);
                    UomStateManager.getInstance().setUomuserId(uomuser_id);
                    Dbug.i(tag, "测试UOM信息交互:firstGetUomInfo= " + firstGetUomInfo +" ,operation= " +
                            operation + " ,udidsn_code= " + udidsn_code + " ,product_name= "
                            + product_name + " ,product_mode= " + product_mode + " ,uommaker_id= " +
                            uommaker_id + " ,uomuser_id= " + uomuser_id + " ,topic= "  + topic
                            .toString());
                    if (uomuser_id == null || uomuser_id.isEmpty() || uomuser_id.equals
                            ("UAS-DEFAULT")) {
                        // The flag makes device_check_registration go out at most once per
                        // APP_ACCESS, whatever uomuser_id holds.
                        if (firstGetUomInfo) {
                            firstGetUomInfo = false;
                            Intent checkIntent = new Intent("device_check_registration");
                            mApplication.sendBroadcast(checkIntent);
                        }
                    } else {
                        if (firstGetUomInfo) {
                            firstGetUomInfo = false;
                            Intent checkIntent = new Intent("device_check_registration");
                            mApplication.sendBroadcast(checkIntent);
                        }
                    }

                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_DATE": {
                if (data.getParams() != null) {
                    String date = data.getParams().get("dat");
                    mApplication.getDeviceSettingInfo().setVideoDate("1".equals(date));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_EXP": {
                if (data.getParams() != null) {
                    String exp = data.getParams().get("exp");
                    if (!TextUtils.isEmpty(exp) && TextUtils.isDigitsOnly(exp)) {
                        mApplication.getDeviceSettingInfo().setVideoExp(Integer.parseInt(exp));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_INV": {
                if (data.getParams() != null) {
                    String inv = data.getParams().get("gap");
                    if (!TextUtils.isEmpty(inv) && TextUtils.isDigitsOnly(inv)) {
                        mApplication.getDeviceSettingInfo().setVideoInv(Integer.parseInt(inv));
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_LOOP": {
                if (data.getParams() != null) {
                    String cycle = data.getParams().get("cyc");
                    if (!TextUtils.isEmpty(cycle) && TextUtils.isDigitsOnly(cycle)) {
                        int index = Integer.parseInt(cycle);
                        mApplication.getDeviceSettingInfo().setVideoLoop(index);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_MIC": {
                if (data.getParams() != null) {
                    String mic = data.getParams().get("mic");
                    mApplication.getDeviceSettingInfo().setVideoMic("1".equals(mic));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_PARAM":
                cachePlaybackVideoParam(data, "front_view_info");
                break;

            case "VIDEO_PAR_CAR": {
                if (data.getParams() != null) {
                    String par = data.getParams().get("par");
                    mApplication.getDeviceSettingInfo().setVideoParCar("1".equals(par));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "VIDEO_WDR": {
                if (data.getParams() != null) {
                    String wdr = data.getParams().get("wdr");
                    mApplication.getDeviceSettingInfo().setVideoWdr("1".equals(wdr));
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "WIFI_MODE": {
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    boolean supportFreq = "1".equals(status);
                    mApplication.getDeviceSettingInfo().setSupport5G(supportFreq);
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "WIFI_RUN_MODE": {
                if (data.getParams() != null) {
                    String status = data.getParams().get("status");
                    boolean opened = ("1".equals(status));
                    if (opened) {
                        // The setting is kept as the string "1" or "0" rather than a boolean.
                        mApplication.getDeviceSettingInfo().setWifiMode("1");
                    } else {
                        mApplication.getDeviceSettingInfo().setWifiMode("0");
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
            }
            break;

            case "FORMAT": {
                Dbug.i(tag, "Topic=" + data.toString());
                // Formatting is only announced by broadcast; no setting here changes.
                mContext.sendBroadcast(new Intent("com.jieli.dv.running2_format_sdcard"));
            }
            break;

            case "UUID": {
                if (data.getParams() != null) {
                    String uuid = data.getParams().get("uuid");
                    if (!TextUtils.isEmpty(uuid)) {
                        Dbug.i(tag, "device uuid :" + uuid);
                        // The UUID is replaced only by a non-empty value, so an empty uuid keeps
                        // the previous one.
                        mApplication.setUUID(uuid);
                    }
                } else {
                    Dbug.e(tag, topic + ": params is null");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles notifications the device reports as failed. A failed APP_ACCESS sends the same
     * dev_access action that a parsed description sends, but with allow_access false, so one
     * receiver sees both outcomes. CLOSE_PULL_RT_STREAM with error type 15 sets the camera type
     * back to front (0). A VIDEO_CTRL failure shows its error type in a toast.
     */
    public void handleErrorCommand(NotifyInfo data) {
        String topic = data.getTopic();
        Dbug.e(tag, "handleErrorCommand data= " + data);
        if ("APP_ACCESS".equals(topic)) {
            Intent intent = new Intent("com.jieli.dv.running2_dev_access");
            intent.putExtra("allow_access", false);
            mContext.sendBroadcast(intent);
        } else if ("CLOSE_PULL_RT_STREAM".equals(topic)) {
            if (15 == data.getErrorType()) {
                mApplication.getDeviceSettingInfo().setCameraType(0);
            }
        }else if("VIDEO_CTRL".equals(data.getTopic())){
            ToastUtils.show("Error:"+data.getErrorType()+"-");
        }
    }

    /**
     * 把当前选中的language Code发给设备
     */
    private void sendLanguageCodeToDevice() {
        // Delegates to LangUtil with the stored context; APP_ACCESS calls it after the clock sync
        // and description request have started.
        LangUtil.sendLanguageCodeToDevice(mContext);
    }

    /**
     * 释放所有资源
     */
    public void stopCommandHandler() {
        // Both workers are stopped and set to null, so a later session can create them again from
        // scratch.
        stopSdpServer();
        stopHeartBeatTask();
    }

    /**
     * Reads width, height, sample rate, fps and format, and writes each valid one under live_*
     * keys in the LIVE_PARAM preference group. The defaults (8000 sample rate, 30 fps, format -1)
     * are passed to the server but never stored. For example, fps "25" with no rate starts the
     * server at 25 fps and 8000 Hz.
     */
    private void startSdpServer(NotifyInfo data, String LIVE_PARAM) {
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }
        String format = data.getParams().get("format");
        String fps = data.getParams().get("fps");
        String rate = data.getParams().get("rate");
        String width = data.getParams().get("w");
        String height = data.getParams().get("h");
        if (!TextUtils.isEmpty(width) && TextUtils.isDigitsOnly(width)) {
            int tmpWidth = Integer.parseInt(width);
            PreferencesHelper.putIntValue(LIVE_PARAM, "live_v_width", tmpWidth);
        }
        if (!TextUtils.isEmpty(height) && TextUtils.isDigitsOnly(height)) {
            int tmpHeight = Integer.parseInt(height);
            PreferencesHelper.putIntValue(LIVE_PARAM, "live_v_height", tmpHeight);
        }
        int sampleRate = 8000;
        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            sampleRate = Integer.parseInt(rate);
            PreferencesHelper.putIntValue(LIVE_PARAM, "live_a_sample", sampleRate);
        }
        int frameRate = 30;
        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            frameRate = Integer.parseInt(fps);
            PreferencesHelper.putIntValue(LIVE_PARAM, "live_v_fps", frameRate);
        }
        int format_type = -1;
        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            format_type = Integer.parseInt(format);
            PreferencesHelper.putIntValue(LIVE_PARAM, "live_v_format", format_type);
        }
        // Only format 1 turns the JPEG flag off. Any other code, including the -1 default for a
        // missing format, turns it on.
        if (format_type == 1) {
            mApplication.setJPEG(false);
        } else {
            mApplication.setJPEG(true);
        }
        // A server is built only when none exists. If one is running, new parameters still reach
        // preferences and the JPEG flag, but the server keeps its old frame rate, sample rate and
        // format until stopSdpServer runs.
        if (mSdpServer == null) {
            mSdpServer = new SDPServer(8082, format_type);
            mSdpServer.setFrameRate(frameRate);
            mSdpServer.setSampleRate(sampleRate);
            Dbug.i(tag, "format " + format_type + ", frameRate=" + frameRate + ", " +
                    "sampleRate=" + sampleRate);
            // The server listens on 8082, and RTP video and audio use ports 6666 and 1234. These
            // values are fixed and do not come from the notification.
            mSdpServer.setRtpVideoPort(6666);
            mSdpServer.setRtpAudioPort(1234);
            mSdpServer.start();
        }
    }

    /**
     * Stopping then setting null is what lets startSdpServer create a new server next time.
     * Calling it with no server does nothing.
     */
    private void stopSdpServer() {
        if (mSdpServer != null) {
            mSdpServer.stopRunning();
            mSdpServer = null;
        }
    }

    @SuppressWarnings("unused")
    private void tryToParseJSon(String path) {
        JSonManager.getInstance().parseJSonData(path, new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean updated) {
                Intent intent = new Intent("com.jieli.dv" +
                        ".running2_device_file_json_updated");
                intent.putExtra("device_file_json_updated", updated);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Stores playback stream parameters in the VIDEO_PARAM preference group and in
     * DeviceSettingInfo. Values go to the front camera when the topic is VIDEO_PARAM, otherwise to
     * the rear. Each field is written only when valid, so the defaults (format 1, 30 fps, 8000 Hz)
     * never reach storage.
     */
    private void cachePlaybackVideoParam(NotifyInfo data, String VIDEO_PARAM) {
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }
        String width = data.getParams().get("w");
        String height = data.getParams().get("h");
        String format = data.getParams().get("format");
        String fps = data.getParams().get("fps");
        String rate = data.getParams().get("rate");
        int level = -1;
        // Width and height are used only as a pair. For example, "1280" and "720" are stored and
        // passed to AppUtils.adjustRtsResolution, and the resulting level is saved as both the
        // record level and the level for that camera.
        if (!TextUtils.isEmpty(width) && TextUtils.isDigitsOnly(width) &&
                !TextUtils.isEmpty(height) && TextUtils.isDigitsOnly(height)) {
            int width_int = Integer.parseInt(width);
            int height_int = Integer.parseInt(height);
            PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_v_width", width_int);
            PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_a_height", height_int);
            level = AppUtils.adjustRtsResolution(width_int, height_int);
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                //cache front camera level
                mApplication.getDeviceSettingInfo().setFrontRecordLevel(level);
                mApplication.getDeviceSettingInfo().setFrontLevel(level);
            } else {
                //cache rear camera level
                mApplication.getDeviceSettingInfo().setRearRecordLevel(level);
                mApplication.getDeviceSettingInfo().setRearLevel(level);
            }
        }
        int format_type = 1;
        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            // Digits were already checked, so this catch fires only for values too large for an
            // int. Then the default of 1 is kept and still stored.
            try {
                format_type = Integer.parseInt(format);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontFormat(format_type);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_v_format", format_type);
            } else {
                //cache rear camera format
                mApplication.getDeviceSettingInfo().setRearFormat(format_type);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_v_format", format_type);
            }
        }
        int frame_rate = 30;
        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            try {
                // As above, only an overflowing fps reaches the catch, and then 30 is stored.
                frame_rate = Integer.parseInt(fps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontRate(frame_rate);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_v_fps", frame_rate);
            } else {
                //cache rear camera frame
                mApplication.getDeviceSettingInfo().setRearRate(frame_rate);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_v_fps", frame_rate);
            }
        }
        int sample_rate = 8000;
        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            try {
                // Only an overflowing rate falls back, and then 8000 is stored.
                sample_rate = Integer.parseInt(rate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontSampleRate(sample_rate);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_a_sample", sample_rate);
            } else {
                //cache rear camera sample
                mApplication.getDeviceSettingInfo().setRearSampleRate(sample_rate);
                PreferencesHelper.putIntValue(VIDEO_PARAM, "playback_a_sample", sample_rate);
            }
        }
    }

    //获取设备功能描述文件
    private void handleDeviceDescriptionJSon() {
        // Starts a DeviceDescription task that reports a file path. The callback reads and parses
        // the file and requires a non-empty firmware version and product type. Only then does it
        // store the description, apply setDefautParam and broadcast dev_access with allow_access
        // true. Every failure path only logs, so no allow_access false is sent from here.
        DeviceDescription mDescTxt = new DeviceDescription();
        mDescTxt.setOnResultCallback(new DeviceDescription.OnResultCallback() {

            @Override
            public void onResponse(final String descPath) {
                String descStr = AppUtils.readTxtFile(descPath);
                if (TextUtils.isEmpty(descStr)) {
                    Dbug.e(tag, "Device descTxt is empty!");
                    return;
                }
                DeviceDesc descObj = AppUtils.parseDeviceDescTxt(descStr);
                if (descObj == null || TextUtils.isEmpty(descObj.getFirmware_version())) {
                    Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
                    return;
                }
                String type = descObj.getProduct_type();
                if (TextUtils.isEmpty(type)) {
                    Dbug.e(tag, "Product type is empty!");
                    return;
                }
                // The description must be stored before setDefautParam, which reads it back from
                // the application rather than taking a parameter.
                mApplication.setDeviceDesc(descObj);
                setDefautParam();
                Intent intent = new Intent("com.jieli.dv.running2_dev_access");
                intent.putExtra("allow_access", true);
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onFailure(String message) {
                Dbug.e(tag, "handleDeviceDescription: fail to get desc txt");
            }

        });
        mDescTxt.start();
    }

    /**
     * The task is created and started only once, and each call just retunes it. The timeout is
     * split into six periods with a count of 6. For example, 30 gives period 5. Integer division
     * means a timeout under 6 gives period 0.
     */
    private void startHeartBeatTask(int timeout) {
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask(mContext);
            mHeartbeatTask.start();
        }
        Dbug.i(tag, "Timeout interval:" + timeout);
        mHeartbeatTask.setPeriodAndTimeout(timeout / 6, 6);
    }

    /**
     * Public so code holding this handler can end keep-alive checks on its own; calling it with no
     * task does nothing.
     */
    public void stopHeartBeatTask() {
        if (mHeartbeatTask != null) {
            mHeartbeatTask.stopRunning();
            mHeartbeatTask = null;
        }
    }

    /**
     * Record state 1 means recording and 2 means not recording. VIDEO_CTRL, PHOTO_CTRL,
     * VIDEO_FINISH and card removal all set it here.
     */
    private void updateDeviceRecordState(boolean isRecord) {
        if (isRecord) {
            mApplication.getDeviceSettingInfo().setRecordState(1);
        } else {
            mApplication.getDeviceSettingInfo().setRecordState(2);
        }
    }

    /**
     * Static, so it relies on the description already stored in the application. Protocol version,
     * photo size, video save and stream size must be non-null, since equals is called on each one.
     */
    public static void setDefautParam() {
        DeviceDesc mDescObj = MainApplication.getApplication().getDeviceDesc();
        if (mDescObj != null) {
            String picResolution = mDescObj.getPhoto_size();
            String videoResolution = mDescObj.getVidec_save();
            String rtsResolution = mDescObj.getStream_size();
            String version = mDescObj.getProtocol_version();
            // Protocol codes "-1", "2" and "3" all map to PROTOCOL_PLANE 2. Any other code is
            // parsed directly, so "4" gives 4 and non-numeric text throws NumberFormatException.
            if (version.equals("-1") || version.equals("2") || version.equals("3")) {
                MainApplication.PROTOCOL_PLANE = 2;
            } else {
                MainApplication.PROTOCOL_PLANE = Integer.parseInt(version);

            }
            MainApplication.getApplication().isGestureShow = mDescObj.isGesture_state();

            // Maps the photo size code to width, height and size index. For example, "3" gives
            // 3840x2160 with index 3. Codes 5, 6 and 7 all use index 5, "-2" matches "1", and an
            // unknown code leaves the previous values.
            if (picResolution.equals("0")) {
                MainApplication.PICTURE_WIDTH = 1280;
                MainApplication.PICTURE_HEIGHT = 720;
                MainApplication.PICTURE_SIZE = 0;
            } else if (picResolution.equals("1")) {
                MainApplication.PICTURE_WIDTH = 1920;
                MainApplication.PICTURE_HEIGHT = 1080;
                MainApplication.PICTURE_SIZE = 1;
            } else if (picResolution.equals("2")) {
                MainApplication.PICTURE_WIDTH = 2560;
                MainApplication.PICTURE_HEIGHT = 1440;
                MainApplication.PICTURE_SIZE = 2;
            } else if (picResolution.equals("3")) {
                MainApplication.PICTURE_WIDTH = 3840;
                MainApplication.PICTURE_HEIGHT = 2160;
                MainApplication.PICTURE_SIZE = 3;
            } else if (picResolution.equals("4")) {
                MainApplication.PICTURE_WIDTH = 6144;
                MainApplication.PICTURE_HEIGHT = 3456;
                MainApplication.PICTURE_SIZE = 4;
            } else if (picResolution.equals("5")) {
                MainApplication.PICTURE_WIDTH = 7680;
                MainApplication.PICTURE_HEIGHT = 4320;
                MainApplication.PICTURE_SIZE = 5;
            } else if (picResolution.equals("6")) {
                MainApplication.PICTURE_WIDTH = 10240;
                MainApplication.PICTURE_HEIGHT = 5760;
                MainApplication.PICTURE_SIZE = 5;
            } else if (picResolution.equals("7")) {
                MainApplication.PICTURE_WIDTH = 11520;
                MainApplication.PICTURE_HEIGHT = 6480;
                MainApplication.PICTURE_SIZE = 5;
            }  else if (picResolution.equals("-1")) {
                MainApplication.PICTURE_WIDTH = 640;
                MainApplication.PICTURE_HEIGHT = 480;
                MainApplication.PICTURE_SIZE = -1;
            } else if (picResolution.equals("-2")) {
                MainApplication.PICTURE_WIDTH = 1920;
                MainApplication.PICTURE_HEIGHT = 1080;
                MainApplication.PICTURE_SIZE = 1;
            }


            // Maps the recording resolution code. "-1" falls back to 1280x720, the same as "1",
            // and an unknown code leaves the saved size unchanged.
            if (videoResolution.equals("0")) {
                MainApplication.getApplication().videoWidthSave = 640;
                MainApplication.getApplication().videoHeightSave = 480;
            } else if (videoResolution.equals("1")) {
                MainApplication.getApplication().videoWidthSave = 1280;
                MainApplication.getApplication().videoHeightSave = 720;
            } else if (videoResolution.equals("2")) {
                MainApplication.getApplication().videoWidthSave = 1920;
                MainApplication.getApplication().videoHeightSave = 1080;
            } else if (videoResolution.equals("3")) {
                MainApplication.getApplication().videoWidthSave = 2048;
                MainApplication.getApplication().videoHeightSave = 1080;
            } else if (videoResolution.equals("4")) {
                MainApplication.getApplication().videoWidthSave = 2560;
                MainApplication.getApplication().videoHeightSave = 1440;
            } else if (videoResolution.equals("-1")) {
                MainApplication.getApplication().videoWidthSave = 1280;
                MainApplication.getApplication().videoHeightSave = 720;
            }

            // Stream codes 0 to 2 are saved as they are and "-1" is saved as level 1. Any other
            // code saves nothing.
            if (rtsResolution.equals("0")) {
                AppUtils.saveStreamResolutionLevel(0);
            } else if (rtsResolution.equals("1")) {
                AppUtils.saveStreamResolutionLevel(1);
            } else if (rtsResolution.equals("2")) {
                AppUtils.saveStreamResolutionLevel(2);
            } else if (rtsResolution.equals("-1")) {
                AppUtils.saveStreamResolutionLevel(1);
            }
        }
    }
}
