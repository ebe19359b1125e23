/*
 * Holds process-wide app state: static flags and picture and stream sizes, device description and
 * settings, file and music lists, connection flags and an activity stack, all reached through the
 * static getApplication(). onCreate stores the instance and replaces APP_ID. It then reads the
 * user-agreement flag and registers lifecycle callbacks that count started activities to drive
 * isBackground, and finally calls initOther, which sets up the network and OTA helpers once, and
 * only after agreement. sendCommandToService, CloseSocket and restartSdp start
 * CommunicationService with a "service_command" extra, and each drops its request while the app is
 * in the background. The lists and mMp3Map stay null until initApp creates them. initBluetoothCore
 * builds the Bluetooth options from ConfigHelper and starts BluetoothCore on its first call only.
 */
package com.alrenia.rxdrone;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.Util.FileUtil;
import com.Util.InstallationUUID;
import com.Util.LiveStreamManager;
import com.Util.PreferencesHelper;
import com.Util.WifiHelper;
import com.Util.ble.ConfigHelper;
import com.Util.net.NetworkClientHelper;
import com.Util.net.OtaService;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UomStateManager;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.bean.DeviceSettingInfo;
import com.alrenia.bean.FileInfo;
import com.alrenia.service.hdservice.CommunicationService;
import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.bean.ble.BleCharacteristic;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.impl.BluetoothCore;
import com.tencent.bugly.crashreport.CrashReport;
import com.daldanex.bean.Song;
import com.daldanex.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Other components read and write the public fields directly, so the values seen are whatever the
 * last writer left.
 */
public class MainApplication extends Application implements IConstant {

    public static final boolean APP_HELP_PDF = true;   //帮助文档是否为PDF格式
    public static final boolean APP_BAT_SHOW = false;   //飞机电量显示

    public static final boolean APP_CHINESE = true; //切换普通话

    public static final boolean APP_HGufo = false;
    public static final boolean APP_SMAO = false;
    public static final boolean APP_VOICE_SWITCH = true;       //控制中心UI新增语音指令开关
    public static final int APP_NAME = 1; //分辨当前app的属性

    public static final boolean APP_NAME_KE = false;
    public static String APP_ID = "ALRENIA_";
    public static final boolean SET_KAIFPV_LOGO = false; //界面左上角显示logo
    public static boolean isGuangJiao;
    public static boolean hasReadPixel = true;//判断是否已经识别图片大小
    private static MainApplication sInstance;
    public static float screenWidth;
    public static float screenHeight;//手机屏幕分辨率
    /**
     * These are plain mutable statics with defaults of 3840x2160, ratio 1 and stream 720; any code
     * in the process may overwrite them.
     */
    public static int PICTURE_WIDTH = 3840;
    public static int PICTURE_HEIGHT = 2160;//拍照的图片尺寸
    public static int PICTURE_SIZE = 1;     //拍照长宽比
    public static int STREAM_SIZE = 720;
    public static int PROTOCOL_PLANE = 0;
    public static int PLANE_TYPE = 0;
    public static int WIFI_Name = 0;
    public static boolean VIDEO1080P_SUPPORT = false;//保存获取到的视频分辨率格式
    public static boolean isFactoryMode = false;//保存是否是产测模式
    public static boolean isQuanzhi = false;  //是否是全志平台
    public final String WIFI_VERSION = "B8.2230.H0T17.02.HFWIFI";
    public final String WIFI_SSID = "wifi";
    public final boolean OPEN_UDATE = false;//远程升级
    public final boolean UDP_00 = true;
    public final boolean ORIENTATION_SET = true;
    public int portraitCodec = 2;
    public int languageMode = 0;
    /**
     * The list fields stay null until initApp runs; each call to initApp replaces them with new
     * empty lists.
     */
    public List<FileInfo> debug_list;
    public List<FileInfo> All_list;
    public List<FileInfo> snapshot_list;
    public List<FileInfo> record_list;
    public List<Song> music_list;
    public List<Song> music_LocalList;

    public int videoWidthSave = 1280;
    public int videoHeightSave = 720;
    public int videoRearWidthSave = 640;  //后置录像分辨率
    public int videoRearHeightSave = 480; //后置录像分辨率
    public int photoRearWidthSave = 640;  //后置拍照分辨率
    public int photoRearHeightSave = 480; //后置拍照分辨率

    /**
     * Like the lists, this map exists only after initApp.
     */
    public Map<String, Integer> mMp3Map;
    public boolean isRegistration = false; //连接成功后是否注册成功

    public Location mLocation;

    public boolean isInitBluetoothCoreSucceed = false;

    public boolean isBodyFollowShow;
    public boolean isLightShow;
    public boolean isRollShow;
    public boolean isPanoShow;
    public boolean isPalmFollowShow;
    public boolean isBzShow;
    public boolean isPipShow;
    private boolean isFrontLastTimePlaying = false; //前置最后一次停留时间的状态
    private boolean isRearLastTimePlaying = false; //后置最后一次停留时间的状态
    private boolean isAllowEnterBrowseMode = true;
    public boolean isGestureShow = true;
    public boolean connectedWifi = false;//wifi连接标志
    public boolean connectedBle = false;//蓝牙连接标志
    public boolean refuseWifi = false;//wiif弹框拒绝时的标志
    public boolean isChangePwd = false;//修改密码流程中标志
    public boolean isShowPwd = false;
    /**
     * The count goes up in onActivityStarted and down in onActivityStopped. isBackground starts
     * true, so service commands are dropped until the first activity has started.
     */
    private int foregroundActivityCount = 0;
    private boolean isBackground = true;


    public void onCreate() {
        super.onCreate();
        // Must come first, because the agreement lookup below reaches the app through the static
        // getApplication(), which returns sInstance.
        sInstance = this;
        // Replaces the "ALRENIA_" default with the installation UUID followed by "_".
        APP_ID = InstallationUUID.getInstallationUUID(this) + "_";

        // Read before initOther, because initOther does nothing unless this flag is true.
        isHasAgree = PreferencesHelper.getSharedPreferences(getApplication())
                .getBoolean("has_agreed_with_agreement", false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            public void onActivityStarted(Activity activity) {
                // Only the move from 0 to 1 marks the app as foreground. Example: A starts (1), B
                // starts (2), A stops (1) and the app stays foreground; B stops (0) and it goes to
                // background.
                if (foregroundActivityCount == 0) {
                    isBackground = false;
                }
                ++foregroundActivityCount;
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {

            }

            public void onActivityStopped(Activity activity) {
                --foregroundActivityCount;
                // Clamps at zero, so a stop with no matching start cannot leave a negative count
                // that delays the next move to foreground.
                if (foregroundActivityCount <= 0) {
                    foregroundActivityCount = 0;
                    isBackground = true;
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            public void onActivityDestroyed(Activity activity) {

            }
        });
        UomStateManager.getInstance(this);
        // When the user has not agreed yet, nothing is set up here; a later initOther call, made
        // after isHasAgree is set, does the work.
        initOther();

    }


    //使用bugly统计
    public void initBugly() {
        CrashReport.UserStrategy initial = new CrashReport.UserStrategy(this);
        // Uses appName, which is filled by initApp; if initApp has not run yet, the concatenation
        // yields "HF:null-国内".
        initial.setAppChannel("HF:" + getAppName() + "-国内");
        initial.setAppVersion(getVerName());
        initial.setAppPackageName(getPackageName());
        initial.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            // Builds a text report of the crash type, message, OS release, SDK level,
            // manufacturer, CPU ABI, app version and stack, and writes it to Debug.txt under the
            // crash path. The map returned to the crash reporter holds one fixed key and value.
            public Map<String, String> onCrashHandleStart(int crashType, String errorType,
                    String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                map.put("key", "testValue");
                String verName = "";
                String verCode = "";
                try {
                    PackageInfo pi = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_ACTIVITIES);
                    if (pi != null) {
                        String versionName = pi.versionName;
                        // A null versionName is recorded as the text "null"; if the package lookup
                        // throws, both fields stay empty strings.
                        verName = versionName == null ? "null" : versionName;
                        verCode = pi.versionCode + "";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 版本信息留空
                }

                StringBuilder sb = new StringBuilder();
                sb.append("--").append("CrashType=").append(crashType).append(" ,errorType=").append(errorType).append(" ,errorMessage=").append(errorMessage).append("\n");
                sb.append(" --").append("Build.VERSION.RELEASE=").append(Build.VERSION.RELEASE).append(" ,SDK:").append(Build.VERSION.SDK_INT);
                sb.append(" ,Vendor:").append(Build.MANUFACTURER);
                sb.append(" ,CPU ABI:").append(Build.CPU_ABI).append("\n");
                sb.append(" --").append("VersionName=").append(verName).append(" ,versionCode=").append(verCode).append("\n");
                sb.append(" --").append("ErrorStack=").append(errorStack);
                FileUtil.writeStringToSD(PathUtil.CRASH_PATH, "Debug.txt", sb.toString(), true);
                return map;
            }

            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                    String errorMessage, String errorStack) {
                try {
                    // Returns the same fixed bytes for every crash; the catch returns null instead
                    // of letting an exception escape the crash handler.
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });
        CrashReport.initCrashReport(getApplicationContext(), initial);
    }

    public void initApp() {
        // A stored "key_root_path_name" preference wins; when it is null or empty, the app label
        // from the manifest is used.
        appName = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("key_root_path_name", null);
        PackageManager packageManager = getPackageManager();
        if (TextUtils.isEmpty(appName)) {
            appName = getApplicationInfo().loadLabel(packageManager).toString();
        }
        try {
            // If the lookup throws, appVersion stays 0 and appVersionName stays null, and the rest
            // of initApp still runs.
            appVersion = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
            appVersionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Replaces any existing device description and settings with fresh objects, so state kept
        // from an earlier call is lost.
        deviceDesc = new DeviceDesc();
        deviceSettingInfo = new DeviceSettingInfo();
        UIUtils.init(this);
        debug_list = new ArrayList<>();
        All_list = new ArrayList<>();
        snapshot_list = new ArrayList<>();
        record_list = new ArrayList<>();
        music_list = new ArrayList<>();
        music_LocalList = new ArrayList<>();
        mMp3Map = new HashMap<>();
    }

    /**
     * Returns "" when the package lookup throws, and null when the package has no versionName.
     */
    private String getVerName() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /*初始化一些第三方和其他系统组件*/
    public void initOther() {
        // isInitSucceed is set before the helpers are called, so repeated calls, such as one from
        // onCreate and one after agreement, initialise them once only.
        if (isHasAgree && !isInitSucceed) {
            isInitSucceed = true;

            NetworkClientHelper.init(this);
            OtaService.init(this);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MainApplication getApplication() {
        return sInstance;
    }


    public void onLowMemory() {
        super.onLowMemory();
    }

    private DeviceSettingInfo deviceSettingInfo;
    private String appName;
    private int appVersion;
    private String appVersionName;
    private int captureSize;
    private boolean isUpgrading;


    public String getAppName() {
        return appName;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getCaptureSize() {
        return captureSize;
    }

    public void setCaptureSize(int captureSize) {
        this.captureSize = captureSize;
    }

    private String deviceUUID;

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        this.deviceUUID = uuid;
    }

    private boolean isModifySSID;
    private boolean isModifyPWD;//修改


    public boolean isModifySSID() {
        return isModifySSID;
    }

    public void setModifySSID(boolean modifyResult) {
        isModifySSID = modifyResult;
    }

    public boolean isModifyPWD() {
        return isModifyPWD;
    }

    public void setModifyPWD(boolean modifyResult) {
        isModifyPWD = modifyResult;
    }

    private boolean sdcardExist;

    public boolean isSdcardExist() {
        return sdcardExist;
    }

    public void setSdcardExist(boolean sdcardExist) {
        this.sdcardExist = sdcardExist;
    }

    public boolean getRearLastState() {
        return isRearLastTimePlaying;
    }

    public void setRearLastState(boolean isLastTime) {
        isRearLastTimePlaying = isLastTime;
    }
    public boolean getFrontLastState() {
        return isFrontLastTimePlaying;
    }

    public void setFrontLastState(boolean isLastTime) {
        isFrontLastTimePlaying = isLastTime;
    }

    public boolean isAllowEnterBrowseMode() {
        return isAllowEnterBrowseMode;
    }

    public void setAllowEnterBrowseMode(boolean allow) {
        this.isAllowEnterBrowseMode = allow;
    }

    private String mUuid;
    public boolean isHasAgree;
    private boolean isInitSucceed;

    public String getUUID() {
        return mUuid;
    }

    public void setUUID(String uuid) {
        mUuid = uuid;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        // Recreated on demand because releaseAppResource sets it to null; callers never receive
        // null.
        if (null == deviceSettingInfo) {
            deviceSettingInfo = new DeviceSettingInfo();
        }
        return deviceSettingInfo;
    }


    public String getAppVersionName() {
        return appVersionName;
    }


    /**
     * 设备信息
     */
    private DeviceDesc deviceDesc;

    /**
     * 设置设备信息
     *
     * @param deviceDesc
     */
    public void setDeviceDesc(DeviceDesc deviceDesc) {
        // A null argument is ignored, and the previous description is kept.
        if (null != deviceDesc) {
            this.deviceDesc = deviceDesc;
        }
    }


    public DeviceDesc getDeviceDesc() {
        if (null == deviceDesc) {
            deviceDesc = new DeviceDesc();
        }
        return deviceDesc;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    /**
     * Does nothing while the app is in the background. The ssid is added under the "connect_ip"
     * key only when it is non-null and non-empty; otherwise the service receives the command
     * alone.
     */
    public void sendCommandToService(int command, String ssid) {
        Dbug.i("connect-msg", "AppSendCommandToService22: ");
        if (isBackground()) return;
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", command);
        if (null != ssid && !TextUtils.isEmpty(ssid)) {
            intent.putExtra("connect_ip", ssid);
        }
        startService(intent);
    }

    public void CloseSocket() {
        Dbug.i("connect-msg", "CloseSocket: ");
        // Same background guard as sendCommandToService, with a fixed command code and no address
        // extra.
        if (isBackground()) return;
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", 2);
        startService(intent);
    }

    public void restartSdp() {
        Dbug.i("connect-msg", "restartSdp: ");
        // Same pattern again: the request is dropped in the background and sends a fixed command
        // code with no other extras.
        if (isBackground()) return;
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", 15);
        startService(intent);
    }

    public void onTerminate() {
        // WifiHelper is released only when the user has agreed.
        if (isHasAgree) {
            WifiHelper.getInstance(this).release();
        }
        super.onTerminate();

        // NetworkClientHelper throws when it was never initialised (no agreement yet).
        if (isInitSucceed) {
            NetworkClientHelper.unregisterAllNetworks();
        }
    }

    /**
     * 设置系统语言
     *
     * @param configuration
     * @param locale
     */
    public void updateConfiguration(Configuration configuration, Locale locale) {
        // Only changes the configuration object passed in; applying it to resources is left to the
        // caller.
        configuration.setLocale(locale);
    }

    /**
     * Created on the first pushActivity. popActivity, getTopActivity and popAllActivity all need
     * at least one earlier push, or they hit a null stack.
     */
    private Stack<BaseActivity> activityStack;

    public void setJPEG(boolean isJPEG) {
        this.isJPEG = isJPEG;
    }

    public boolean getJPEG() {
        return isJPEG;
    }

    private boolean isJPEG = false;

    public void pushActivity(BaseActivity baseActivity) {
        if (null == activityStack) {
            activityStack = new Stack<>();
        }
        activityStack.add(baseActivity);
    }

    public void popActivity(BaseActivity baseActivity) {
        // Removes only the first matching entry, so an activity pushed twice stays in the stack
        // once.
        activityStack.remove(baseActivity);
    }

    public BaseActivity getTopActivity() {
        // Throws if the stack is empty; it returns the most recently pushed activity that has not
        // been popped.
        return activityStack.lastElement();
    }

    public void popAllActivity() {
        // Calls finish on each non-null entry but leaves the stack as it is; entries go away only
        // through popActivity.
        for (BaseActivity baseActivity : activityStack) {
            if (null != baseActivity)
                baseActivity.finish();
        }
    }

    public boolean getConncetion() {
        // True when either the Bluetooth or the Wi-Fi link flag is set.
        return connectedBle || connectedWifi;
    }

    public static void sendToService(Context context, Intent intent) {
        try {
            // Any exception from startService is swallowed, so a refused start loses the intent
            // without notice.
            context.startService(intent);
        } catch (Exception e) {

        }
    }

    public void releaseAppResource() {
        Dbug.w("ConnectionMSG", "releaseAppResource");
        // Closes the client once, then closes it again only if it still reports being connected.
        ClientManager.getClient().close();
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().close();
        }
        LiveStreamManager.release();

        // Clearing these makes the next getDeviceSettingInfo or getDeviceDesc call return a fresh,
        // empty object.
        deviceSettingInfo = null;
        deviceDesc = null;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public boolean isAbnormalExitThread() {
        return false;
    }

    public void initBluetoothCore(Context context) {
        // One-time guard. The flag is set before setup, so later calls skip it even when
        // BluetoothCore was initialised by other code.
        if (!isInitBluetoothCoreSucceed) {
            isInitBluetoothCoreSucceed = true;
            // Set on the library constant before BluetoothCore.init below.
            BluetoothConstant.IS_CALLBACK_IN_MAIN = false;
            ConfigHelper configHelper = ConfigHelper.getInstance();
            BluetoothOption bluetoothOption = BluetoothOption.createDefaultOption()
                    // 1: SPP连接, 0: BLE连接
                    .setPriority(configHelper.isSPPConnectWay() ? 1 : 0)
                    .setScanFilterData("")
                    .setMtu(configHelper.getBleMtu())
                    .setNeedChangeBleMtu(false)
                    // -1: 过滤设备, 0: 扫描全部
                    .setBleScanStrategy(configHelper.isFilterDevice() ? -1 : 0)
                    .setUseMultiDevice(false);
            // The device-auth choice is read from ConfigHelper, like the priority, MTU and scan
            // strategy above.
            bluetoothOption.setUseDeviceAuth(configHelper.isUseDeviceAuth());

            // The write-without-response and notify characteristics are added to the option's list
            // before init, so BluetoothCore receives them at startup.
            List<BleCharacteristic> list = bluetoothOption.getBleConnectParam().getBleCharacteristicList();
            list.add(new BleCharacteristic(BluetoothConstant.UUID_SERVICE, ConfigHelper.UUID_DATA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            list.add(new BleCharacteristic(BluetoothConstant.UUID_SERVICE, ConfigHelper.UUID_DATA_NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            // If BluetoothCore is already initialised, the option built here is never applied.
            if (!BluetoothCore.isInit()) {
                BluetoothCore.init(context, bluetoothOption);
            }
        }
    }
}
