/*
 * Acts as the app's launch screen. It prepares app-wide helpers and the views in onCreate. On each
 * resume it hooks up Bluetooth events and a read-info callback, then starts the location scan
 * service. The start button picks the aircraft type from a BLE connection or the Wi-Fi address and
 * opens a control screen. The BLE path shows a connecting dialog and scans. A device whose name
 * matches is connected automatically, and the read-info result then posts handler message 22000,
 * which opens the control screen. Shared state includes connectedSSID, mApplication.PLANE_TYPE and
 * IjkVideoView.isBitmapShow, which later screens read.
 */
package com.alrenia.rxdrone;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.LangUtil;
import com.Util.MapManager;
import com.Util.PermissionHelper;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.Util.ble.BluetoothEventListener;
import com.Util.ble.BluetoothHelper;
import com.Util.ble.ConfigHelper;
import com.Util.ble.StreamingCtrlManager;
import com.Util.ble.WatchManager;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UDPClientManager;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.FlyCommand;
import com.fh.util.ToastUtils;
import com.alrenia.bean.ScanDevice;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.dialog.PwdDialog;
import com.alrenia.service.hdservice.CommunicationService;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.IjkVideoView;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.Util.PreferencesHelper;
import com.daldanex.service.ScanLocationService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ICommon, FlyCommand, View.OnClickListener {

    /**
     * Passed to startBLEScan as the scan length in milliseconds. The connecting dialog adds 7000
     * to it, so the dialog closes itself after 12000 ms.
     */
    private static final int SCAN_DEVICE_TIMEOUT = 5 * 1000;//自动搜索设备持续时间

    private RelativeLayout main_ac;
    private ImageView bg_top_logo, bg_main_img;
    private RelativeLayout btnRL_hfun;
    private LinearLayout ll_hfcam;
    private TextView text_setting, text_start, text_operation, startBtn_alrenia;
    private LinearLayout chooseWIFI;
    private ImageView openWifiSetting;
    private LinearLayout btnRL_hrwifi;
    private TextView openwifi, m_ssid, startBtn, main_help, main_ble, main_map, setting_rc, help_rc, mian_setting, settingBtn;
    private RelativeLayout view_4drc;
    private ImageView startBtn_drc, website;
    private LinearLayout linear_help, linear_set;
    /**
     * Reloaded from the "data" preferences in onStart. setRadioListener writes true before reading
     * it back, so it ends up true once onStart has run.
     */
    private boolean flight = true;
    /**
     * Editor for the "data" preferences, created in getEdit during onCreate and replaced in
     * onStart. setRadioListener needs it, and the lifecycle runs onCreate before onStart, so it is
     * set by then.
     */
    private SharedPreferences.Editor editor;
    private String connectedSSID;
    private MenuBroadcastReceiver mReceiver;
    /**
     * Language last applied to the labels; it starts at -1 before preferences are read. onStart
     * compares it with the application's languageMode and calls refresh only when another screen
     * has changed the language.
     */
    private int languageModeMain = -1;
    private NotifyDialog mConnectionMsgDialog;
    private NotifyDialog connectingDialog;

    /**
     * Message 22000 is the only one handled, and it opens HDManualCtrlActivity. Every sender
     * removes a pending 22000 first, so repeated triggers within the delay produce one launch.
     * Returning false lets no other handling depend on it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 22000) {
                startActivity(new Intent(MainActivity.this, HDManualCtrlActivity.class));
            }
            return false;
        }
    });

    //蓝牙相关
    protected WatchManager mWatchManager;
    protected BluetoothHelper mBluetoothHelper;
    private final ConfigHelper mConfigHelper = ConfigHelper.getInstance();
    /**
     * Mirrors the start flag of the last scan-status event. stopScan clears it, so a scan stopped
     * on purpose to connect does not raise the timeout dialog when its end event arrives.
     */
    boolean isBleScanStatus = false;
    /**
     * initBle runs on every resume. This flag makes the event listener get added only once per
     * activity instance.
     */
    boolean isInitBleSucceed = false;
    private final BluetoothEventListener mEventListener = new BluetoothEventListener() {
        @Override
        public void onAdapterStatus(boolean enable) {
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            // Status 1 shows the device name. Statuses 0 and 2 show the pairing prompt. Any other
            // converted value leaves the label unchanged.
            int convertedStatus = AppUtils.convertWatchConnectStatus(status);
            Dbug.i(TAG, "BluetoothTEST onConnection MainActivity = " + convertedStatus);
            if (convertedStatus == 1) {
                connectedSSID = device.getName();
                m_ssid.setText(connectedSSID);
            } else {
                if (convertedStatus == 2) {
                    connectedSSID = getString(R.string.pair_txt);
                    m_ssid.setText(connectedSSID);
                } else if (convertedStatus == 0) {
                    connectedSSID = getString(R.string.pair_txt);
                    m_ssid.setText(connectedSSID);
                }
            }
        }

        @Override
        public void onBtDiscoveryStatus(boolean ble, boolean start) {
            Dbug.i(TAG, "BluetoothTEST onBtDiscoveryStatus : " + ble + " ,bStart=" + start);
            // When a scan starts and a device is already connected but not in the discovered list,
            // a ScanDevice marked as connected (status 1) is built for it.
            if (start) {
                if (mWatchManager != null) {
                    BluetoothDevice device = mWatchManager.getConnectedDevice();
                    if (mWatchManager.isDeviceConnected(device)) {
                        if (!mBluetoothHelper.getBluetoothOp().getDiscoveredBluetoothDevices().contains(device)) {
                            ScanDevice scanDevice = new ScanDevice(device, new BleScanMessage(device.getAddress()));
                            scanDevice.setConnectStatus(1);
                        }
                    }
                    mConfigHelper.isSPPConnectWay();
                }
            } else {
                // Reaching the end of a scan while the connecting dialog is up and a scan was
                // running means no matching device connected in time. The dialog is replaced with
                // the failure dialog. The check reads isBleScanStatus before the next line
                // overwrites it.
                if (connectingDialog != null && connectingDialog.isShowing() && isBleScanStatus) {
                    ToastUtils.show(R.string.connection_timeout);
                    dismissConnectingDialog();
                    showNormalDialog();
                }
            }
            isBleScanStatus = start;

        }

        @Override
        public void onBtDiscovery(BluetoothDevice device, BleScanMessage bleMessage) {
            if (device != null) {
                Dbug.d(TAG, "BluetoothTEST onBtDiscovery : " + device.getName() + ",\n" + bleMessage);
                String name = device.getName();
                // Matches by substring, case-sensitive on the exact forms listed. For example,
                // "HF-1234" matches but "Hf-1234" does not. A match connects at once, and
                // connectBleDevice stops the scan first.
                if (name != null && (name.contains("hf") || name.contains("HF") || name.contains("JL707"))) {
                    connectBleDevice(new ScanDevice(device, bleMessage));

                }

            }
        }
    };

    /**
     * Set by startScan and consumed once by onResult. This way only a scan the user started leads
     * to the control screen.
     */
    boolean isUserClick;
    StreamingCtrlManager.OnReadInfoCallback onReadInfoCallback = new StreamingCtrlManager.OnReadInfoCallback() {
        @Override
        public void onResult(boolean isFirst) {
            Dbug.i(TAG, "BluetoothTEST onResult >> " + isUserClick);
            // A read-info result with no prior user scan is ignored. Otherwise the flag is cleared
            // so later results do nothing, and the launch is posted 1000 ms later, replacing any
            // pending one.
            if (isUserClick) {
                isUserClick = false;
                mHandler.removeMessages(22000);
                mHandler.sendEmptyMessageDelayed(22000, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Application setup runs before the layout is inflated. ToastUtils is set up before any
        // toast, because toasts can fire from later lifecycle callbacks.
        mApplication.initBugly();
        mApplication.initApp();
        setContentView(R.layout.activity_main);
        ToastUtils.init(this.getApplicationContext());
        PathUtil.initPath(this.getApplicationContext());
        PreferencesHelper.remove(getApplicationContext(), "device_version_msg");
        SoundPoolHelper.getInstance().init(this);
        com.fh.util.Dbug.openOrCloseDebug(false);

        // Order matters here. getEdit ends in refresh, and showUI changes visibility, so the views
        // must be found first.
        initViews();
        getEdit();
        initReceiver();

        DetectorThread.initOpencvJni(this);

        showUI();
    }

    @Override
    protected void onStart() {
        Dbug.i(TAG, "SwitchTest MainActivity onStart Start");
        super.onStart();
        // Uses the editor created in getEdit, which is why getEdit must have run in onCreate.
        setRadioListener();
        SharedPreferences sp0 = getSharedPreferences("data", Context.MODE_PRIVATE);
        flight = sp0.getBoolean("flight", true);
        editor = sp0.edit();

        // Picks up a language chosen on another screen while this one was stopped.
        if (mApplication.languageMode != languageModeMain) {
            languageModeMain = mApplication.languageMode;
            refresh();
        }

        Dbug.i(TAG, "SwitchTest MainActivity onStart End");
    }

    @Override
    protected void onResume() {
        Dbug.i(TAG, "SwitchTest MainActivity onResume Start");
        super.onResume();
        // initBle runs on every resume because onPause unregisters the read-info callback, and it
        // must be registered again. The camera type is reset to 0 and the screen size is refreshed
        // so rotation changes are seen.
        mApplication.initOther();
        initBle();
        mApplication.getDeviceSettingInfo().setCameraType(0);
        getScreenSize();
        initService();
        Dbug.i(TAG, "SwitchTest MainActivity onResume End");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only when the Bluetooth core was set up. That is the same condition under
        // which initBle could have registered the callback.
        if (mApplication.isInitBluetoothCoreSucceed) {
            StreamingCtrlManager.getInstance().unregisterOnReadInfoCallback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the connecting dialog from staying on screen while another activity is in front.
        dismissConnectingDialog();
    }

    @Override
    protected void onDestroy() {
        Dbug.i(TAG, "ConnectionMSG:destroy main");
        // Stops both communication services, which are two classes with the same simple name in
        // different packages.
        stopService(new Intent(this, CommunicationService.class));
        stopService(new Intent(this, com.alrenia.service.CommunicationService.class));
        closeUdpServer();
        // The receiver was registered on the application context, so it must be unregistered there
        // too. Clearing the field keeps a second destroy path from unregistering twice.
        if (mReceiver != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mHandler != null) {
            // Drops a pending 22000 launch and the delayed dialog dismiss, so neither runs after
            // the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        UDPClientGPS.getInstance().closeGpsUdp();
        ClientManager.release();
        UDPClientManager.release();

        // Disconnects any BLE device and removes the listener before the superclass tears down.
        uninitBle();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of OK for request 117 retries Bluetooth setup. Other codes, including the 0
        // used by the GPS dialog, are ignored here.
        if (requestCode == 117) {
            if (resultCode == Activity.RESULT_OK) {
                initBle();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        // Forces the app's chosen language back onto the resources, so a system configuration
        // change such as rotation does not revert the labels to the system language. refresh then
        // re-applies the texts.
        configuration.locale = LangUtil.getLanguage(MainApplication.getApplication().languageMode);
        getResources().updateConfiguration(configuration, displayMetrics);
        super.onConfigurationChanged(getResources().getConfiguration());
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // Pairs each permission with its grant result by index. Only request 116 acts on the
        // result, calling initBle when nothing was denied.
        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (permsRequestCode == 110) {
            if (deniedPermissions.isEmpty()) {
            } else {
            }
        } else if (permsRequestCode == 111) {
            if (deniedPermissions.isEmpty()) {
            } else {
            }
        } else if (permsRequestCode == 116) {
            if (deniedPermissions.isEmpty()) {
                initBle();
            } else {
            }
        }

    }

    @Override
    public void onConnected(final WifiInfo connectedWifi) {
        super.onConnected(connectedWifi);
        // An SSID that is null or empty is replaced by the "open Wi-Fi" text. If no IP is reported
        // yet, the label is left as it was.
        connectedSSID = connectedWifi.getSSID();
        Dbug.w(TAG, "ConnectionMSG: SSID=" + connectedSSID);
        if (connectedSSID == null || connectedSSID.isEmpty()) {
            connectedSSID = getString(R.string.open_wifi);
        }
        String ip = mWifiHelper.getConnectedWifiIp();
        if (ip == null || TextUtils.isEmpty(ip)) {
            return;
        }
        // runOnUiThread keeps the view updates on the main thread whichever thread delivered the
        // callback.
        runOnUiThread(() -> {
            setWifiName(connectedSSID);
            m_ssid.setText(connectedSSID);
        });
    }

    @Override
    public void onError(int code) {
        super.onError(code);
        Dbug.e(TAG, "ConnectionMSG:ConnectionMSG- onError >>> errCode = " + code);
        // While BLE is connected, the label keeps the BLE device name instead of showing a Wi-Fi
        // disconnect. The UDP server is closed either way.
        if (!mApplication.connectedBle) {
            runOnUiThread(() -> {
                connectedSSID = getString(R.string.disconnect_wifi);
                m_ssid.setText(connectedSSID);
            });
        }
        closeUdpServer();
    }

    private void initViews() {
        main_ac = findViewById(R.id.main_ac);
        bg_top_logo = findViewById(R.id.bg_top_logo);
        bg_main_img = findViewById(R.id.bg_main_img);
        btnRL_hfun = findViewById(R.id.btnRL_hfun);
        ll_hfcam = findViewById(R.id.ll_hfcam);
        text_setting = findViewById(R.id.text_setting);
        text_start = findViewById(R.id.text_start);
        text_operation = findViewById(R.id.text_operation);
        startBtn_alrenia = findViewById(R.id.startBtn_hfun);
        chooseWIFI = findViewById(R.id.wifi_drop_layout);
        openWifiSetting = findViewById(R.id.wifi_open_img);
        btnRL_hrwifi = findViewById(R.id.btnRL_hrwifi);
        openwifi = findViewById(R.id.openwifi);
        m_ssid = findViewById(R.id.m_ssid);
        startBtn = findViewById(R.id.startBtn);
        main_help = findViewById(R.id.main_help);
        main_ble = findViewById(R.id.main_ble);
        main_map = findViewById(R.id.main_map);
        setting_rc = findViewById(R.id.setting_rc);
        help_rc = findViewById(R.id.help_rc);
        mian_setting = findViewById(R.id.mian_setting);
        settingBtn = findViewById(R.id.hfun_settingBtn);
        view_4drc = findViewById(R.id.view_4drc);
        startBtn_drc = findViewById(R.id.startBtn_drc);
        website = findViewById(R.id.website);
        linear_help = findViewById(R.id.linear_help);
        linear_set = findViewById(R.id.linear_set);

        // Every clickable view routes to onClick, which sorts them by view id.
        findViewById(R.id.ll_start).setOnClickListener(this);
        findViewById(R.id.ll_operation).setOnClickListener(this);
        findViewById(R.id.linear_permission).setOnClickListener(this);
        findViewById(R.id.wifi_refresh).setOnClickListener(this);
        startBtn.setOnClickListener(this);
        startBtn_alrenia.setOnClickListener(this);
        startBtn_drc.setOnClickListener(this);
        main_ble.setOnClickListener(this);
        main_map.setOnClickListener(this);
        openwifi.setOnClickListener(this);
        m_ssid.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        website.setOnClickListener(this);
        main_help.setOnClickListener(this);
        linear_help.setOnClickListener(this);
        mian_setting.setOnClickListener(this);
        linear_set.setOnClickListener(this);
        openWifiSetting.setOnClickListener(this);
    }

    private void getEdit() {
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // If nothing is stored, the language defaults to -1 and the orientation mode to 2.
        mApplication.languageMode = sp.getInt("languageMode", -1);
        languageModeMain = mApplication.languageMode;
        flight = sp.getBoolean("flight", true);
        mApplication.portraitCodec = sp.getInt("orentation_mode", 2);

        // Keeps the editor for setRadioListener, then applies the texts for the language just
        // loaded.
        editor = sp.edit();
        refresh();
    }

    private void initReceiver() {
        if (mReceiver == null) {
            mReceiver = new MenuBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.dv.running2_init_ctp_socket_success");
        filter.addAction("com.jieli.dv.running2_device_connection_error");
        filter.addAction("com.jieli.dv.running2_device_wifi_disconnect");
        filter.addAction("com.jieli.dv.running2_sdcard_state");
        filter.addAction("com.jieli.dv.running2_dev_access");
        filter.addAction("com.jieli.dv.running2_5g_state");
        filter.addAction("device_pwd_set");
        // On Android O and later, the receiver is registered with RECEIVER_NOT_EXPORTED so only
        // this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    private void initService() {
        // The scan-location service is started with APP_COPYDATA_AND_GETDATA only while snapshot_list is empty and
        // the app is in the foreground.
        if (MainApplication.getApplication().snapshot_list.size() < 1 && !MainApplication.getApplication().isBackground()) {
            Intent intent = new Intent("com.daldanex.service.scanlocation");
            intent.setClass(this, ScanLocationService.class);
            intent.putExtra(ScanLocationService.EXTRA_CMD, ScanLocationService.APP_COPYDATA_AND_GETDATA);
            startService(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Several views share a handler. The three start views all go to startBtnClick, and four
        // setting ids go to goToSetting.
        if (id == R.id.startBtn || id == R.id.ll_start || id == R.id.startBtn_hfun) {
            startBtnClick();
        } else if (id == R.id.startBtn_drc) {
            // 该按钮点击不做处理
        } else if (id == R.id.main_ble) {
            toBle();
        } else if (id == R.id.main_map) {
            // The map needs the privacy agreement. The agreement flag is passed to MapManager
            // before the map screen opens.
            if (!mApplication.isHasAgree) {
                ToastUtils.show(R.string.read_policy);
                return;
            }
            new MapManager().setAgreePrivacy(getApplicationContext(), mApplication.isHasAgree);
            startActivity(new Intent(this, MapActivity.class));
        } else if (id == R.id.openwifi) {
            openWIFISetting();
        } else if (id == R.id.linear_permission) {//获取权限
            requestPermission();
        } else if (id == R.id.hfun_settingBtn || id == R.id.ll_setting || id == R.id.mian_setting || id == R.id.linear_set) {
            goToSetting();
        } else if (id == R.id.website) {
            sebsiteBtnClick();
        } else if (id == R.id.ll_operation) {
            toHfcamHelp();
        } else if (id == R.id.main_help || id == R.id.linear_help) {
            toHelp();
        } else if (id == R.id.wifi_refresh) {
            refreshWifi();
        } else if (id == R.id.wifi_open_img) {
            openWIFI();
        }
    }

    // 开始按钮点击处理
    private void startBtnClick() {
        // Guards run in this order: privacy agreement, an unfinished OTA (step 1) blocks start,
        // permissions, a 500 ms double-click filter, and then whether the Wi-Fi helper exists. The
        // first guard that fails stops the click.
        if (!mApplication.isHasAgree) {
            ToastUtils.show(R.string.read_policy);
            return;
        }
        if (mApplication.getDeviceDesc().getOtaStep() == 1) {
            ToastUtils.show(getString(R.string.must_continue_to_be_upgraded));
            return;
        }
        if (!requestPermissionsStart()) {
            return;
        }
        Dbug.i(TAG,"ConnectionMSG:MainConnectDevice click: " + ClientManager.getClient().isConnected());
        if (AppUtils.isFastDoubleClick(500)) {
            return;
        }
        if (mWifiHelper == null) {//wifi模块没初始化好
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        // A live BLE connection takes priority over Wi-Fi. The type becomes 3, bitmap display is
        // on, and the control screen opens after 10 ms.
        if (mApplication.connectedBle) {
            mApplication.PLANE_TYPE = 3;
            IjkVideoView.isBitmapShow = true;
            mHandler.removeMessages(22000);
            mHandler.sendEmptyMessageDelayed(22000, 10);
            return;
        }
        // With Wi-Fi switched off, the click goes to the Bluetooth path.
        if (mWifiHelper.isWifiClosed()) {//没有打开WiFi
            enterBle();
            return;
        }

        //连接上WIFI的情况, 根据网段判断机型
        String ip = mWifiHelper.getConnectedWifiIp();
        // The aircraft type follows the Wi-Fi address. An address under the first prefix gives
        // type 1, with bitmap display taken from the device's video EIS setting. The second prefix
        // gives type 2 and leaves isBitmapShow as it was. Only the exact third address gives type
        // 0 and opens ManualCtrlActivity. A host on that subnet with a different last number falls
        // to the last branch: type 1, bitmap off, and BLE.
        if (ip.contains("192.168.80.")) {
            mApplication.PLANE_TYPE = 1;
            IjkVideoView.isBitmapShow = mApplication.getDeviceDesc().getVideo_eis();
            mHandler.removeMessages(22000);
            mHandler.sendEmptyMessageDelayed(22000, 10);
        } else if (ip.contains("192.168.28.")) {
            mApplication.PLANE_TYPE = 2;
            mHandler.removeMessages(22000);
            mHandler.sendEmptyMessageDelayed(22000, 10);
        } else if (ip.equals("192.168.8.1")) {
            mApplication.PLANE_TYPE = 0;
            // The hold_mode extra comes from the "data" preferences and defaults to true when it
            // was never saved.
            startActivity(new Intent(this, ManualCtrlActivity.class).putExtra("online", true)
                    .putExtra("hold_mode", getSharedPreferences("data", MODE_PRIVATE).getBoolean("hold_mode", true)));
        } else {
            mApplication.PLANE_TYPE = 1;
            IjkVideoView.isBitmapShow = false;
            enterBle();
        }
        Dbug.i(TAG,"ConnectionMSG: type= " + mApplication.PLANE_TYPE);
    }

    private void toBle() {
        if (!mApplication.isHasAgree) {
            ToastUtils.show(R.string.read_policy);
            return;
        }
        enterBle();
    }


    private void openWIFISetting() {
        if (!mApplication.isHasAgree) {
            ToastUtils.show(R.string.read_policy);
            return;
        }
        // Opens the system Wi-Fi settings. The failure dialog's right button reuses this method,
        // so the privacy check applies there too.
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    //点击官网按钮后的处理事件
    private void sebsiteBtnClick() {
        // Hands the site to whichever installed app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.vendor-site.example/"));
        startActivity(intent);
    }

    //进去教程
    private void toHfcamHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    //进去说明书
    private void toHelp() {
        Intent intent = new Intent(this, PdfActivity.class);
        startActivity(intent);
    }

    //进入设置界面
    private void goToSetting() {
        Intent intent = new Intent(this, SettingActivity.class);
        // Passes the current PLANE_TYPE as "video_type", so the settings screen sees the type
        // chosen by the last start or BLE connection.
        intent.putExtra("video_type", mApplication.PLANE_TYPE);
        startActivity(intent);
    }

    //wifi开关
    private void openWIFI() {
        // A 1000 ms double-click filter stops repeated toggles while the radio changes state.
        if (AppUtils.isFastDoubleClick(1000)) {
            return;
        }
        if (mWifiHelper == null) {//wifi模块没初始化好
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        if (!mWifiHelper.isWifiOpened()) {//没有打开的情况下
            ToastUtils.show(getString(R.string.opening_wifi));
            // The icon is set to the target state before the switch is requested, without waiting
            // for the radio to confirm.
            openWifiSetting.setImageResource(R.drawable.btn_switch);
            mWifiHelper.openWifi();
            return;
        }
        openWifiSetting.setImageResource(R.drawable.btn_btn_switch_pre);
        mWifiHelper.closeWifi();
    }

    private void refreshWifi() {

    }

    private void requestPermission() {

    }

    /**
     * 快速连接失败提示对话框
     */
    private void showNormalDialog() {
        // Built once and reused. The left button does nothing, and the right button opens Wi-Fi
        // settings through the privacy-checked method.
        if (mConnectionMsgDialog == null) {
            mConnectionMsgDialog = NotifyDialog.newInstance(R.string.connection_timeout, R.string.connect_failed_tips,
                    R.string.choose_bluetooth, R.string.choose_wlan, () -> {
                    }, this::openWIFISetting);
        }
        mConnectionMsgDialog.show(getSupportFragmentManager(), "updateDialog");
    }

    private NotifyDialog set5GHz = null;

    private void show5GHzDialog() {
        if (set5GHz == null) {
            // Built once. Submit asks the connected device to switch its Wi-Fi to 5 GHz; cancel
            // does nothing.
            set5GHz = NotifyDialog.newInstance(R.string.set_5g, R.string.set_5g_message, R.string.cancel,
                    R.string.submit, () -> {
                    }, () -> {
                        DeviceClientCmd.getInstance().changeWifiOn5G(true);
                    });
        }
        set5GHz.show(getSupportFragmentManager(), "set5GDialog");
    }

    private NotifyDialog gpsUpdate = null;

    private void showGPSDialog() {
        if (gpsUpdate == null) {
            // Built once. Submit opens the system location settings with request code 0.
            gpsUpdate = NotifyDialog.newInstance(R.string.dialog_warning, R.string.dialog_gpswarning, R.string.cancel,
                    R.string.submit, () -> {
                    }, () -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    });
        }
        gpsUpdate.show(getSupportFragmentManager(), "setGPSDialog");
    }

    /**********************************************************显示提示框*****************************************************/
    //显示手机蓝牙搜索配置对话框
    private void showConnectingDialog() {
        // Returns early while a connecting dialog is showing, so dialogs do not stack. Otherwise
        // it creates a fresh cancelable dialog and schedules its dismissal after 12000 ms.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            Dbug.i(TAG, "It's show Dialog");
            return;
        }
        connectingDialog = NotifyDialog.newInstance(R.string.connecting_to_device, true);
        connectingDialog.setCancelable(true);
        if (!connectingDialog.isShowing()) {
            connectingDialog.show(getSupportFragmentManager(), connectingDialog.getClass().getSimpleName());
            mHandler.postDelayed(this::dismissConnectingDialog, SCAN_DEVICE_TIMEOUT + 7000);
        }
    }

    //关闭手机蓝牙搜索配置对话框
    private void dismissConnectingDialog() {
        // Does nothing when no dialog is showing, so onStop, the timeout and the scan-end path can
        // all call it.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }


    /**************************************************************** 蓝牙相关**********************************************************/
    private void initBle() {
        // Returns without doing anything until the privacy agreement is given and the Bluetooth
        // permission group is granted.
        if (!mApplication.isHasAgree) {
            return;
        }
        if (!PermissionHelper.hasPermissionsForGroup(this, PermissionHelper.PermissionGroup.BLUETOOTH)) {
            return;
        }
        // Core setup is called on every pass. The listener is added only the first time, but the
        // read-info callback is registered on every call to pair with its removal in onPause.
        mApplication.initBluetoothCore(this.getApplicationContext());
        if (!isInitBleSucceed) {
            if (mWatchManager == null) {
                mWatchManager = WatchManager.getInstance();
            }
            mBluetoothHelper = mWatchManager.getBluetoothHelper();
            mBluetoothHelper.addBluetoothEventListener(mEventListener);
            isInitBleSucceed = true;
        }

        StreamingCtrlManager.getInstance().registerOnReadInfoCallback(onReadInfoCallback);
    }

    private void uninitBle() {
        // Clears the app-wide BLE flag before disconnecting, so other screens stop treating BLE as
        // connected.
        MainApplication.getApplication().connectedBle = false;
        if (mBluetoothHelper != null) {
            if (mBluetoothHelper.isConnectedDevice()) {
                mBluetoothHelper.disconnectDevice(mBluetoothHelper.getConnectedBtDevice());
            }
            mBluetoothHelper.removeBluetoothEventListener(mEventListener);
        }
    }

    private void enterBle() {
        // Returns early whenever requestEnableBluetooth reports false.
        if (!requestEnableBluetooth()) {
            return;
        }
        if (mBluetoothHelper != null) {
            showConnectingDialog();
            if (mBluetoothHelper.isConnectedDevice()) {//相机连接上了
                // Already connected: sets fixed 640 by 480 picture and video sizes, format 0 for
                // front and rear, type 3 and bitmap display. It then launches the control screen
                // and closes the dialog it just opened.
                MainApplication.PICTURE_WIDTH = 640;
                MainApplication.PICTURE_HEIGHT = 480;
                MainApplication.PICTURE_SIZE = 10;
                MainApplication.getApplication().videoWidthSave = 640;
                MainApplication.getApplication().videoHeightSave = 480;
                mApplication.getDeviceSettingInfo().setFrontFormat(0);
                mApplication.getDeviceSettingInfo().setRearFormat(0);
                mApplication.PLANE_TYPE = 3;
                IjkVideoView.isBitmapShow = true;
                mHandler.removeMessages(22000);
                mHandler.sendEmptyMessageDelayed(22000, 10);
                dismissConnectingDialog();
            } else {//扫描
                startScan();
            }
        } else {//模块没初始化好
            // With no helper yet, this press only sets up Bluetooth; the user has to press again
            // to scan.
            initBle();
        }
    }

    private void startScan() {
        if (mBluetoothHelper != null) {
            // The flag is set even when a scan is already running, so the next read-info result
            // still leads to the control screen.
            isUserClick = true;
            if (!mBluetoothHelper.getBluetoothOp().isScanning()) {
                boolean start = mBluetoothHelper.getBluetoothOp().startBLEScan(SCAN_DEVICE_TIMEOUT);
                Dbug.i(TAG, "Bluetooth startScan >> " + start);
            }
        }
    }

    private void stopScan() {
        isBleScanStatus = false;
        if (mBluetoothHelper != null) {
            mBluetoothHelper.getBluetoothOp().stopBLEScan();
        }
    }

    private void connectBleDevice(ScanDevice device) {
        // Stopping the scan first also clears isBleScanStatus, so the scan-end event does not
        // treat the connection attempt as a timeout.
        stopScan();
        this.mBluetoothHelper.connectDevice(device.getDevice(), device.getBleScanMessage());
        mApplication.PLANE_TYPE = 3;
        IjkVideoView.isBitmapShow = true;
        // Shows the device name before the connection is confirmed. onConnection later overwrites
        // it with the real outcome.
        connectedSSID = device.getDevice().getName();
        m_ssid.setText(connectedSSID);
    }

    private void disconnectDevice(BluetoothDevice device) {
        if (mBluetoothHelper != null) {
            mBluetoothHelper.disconnectDevice(device);
        }
        // The label returns to the pairing prompt even when there is no helper to disconnect.
        connectedSSID = getString(R.string.pair_txt);
        m_ssid.setText(connectedSSID);
    }

    //获取屏幕宽高
    private void getScreenSize() {
        // Stores the current display size in pixels in static fields. It runs on every resume, so
        // a rotation updates the values.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        MainApplication.screenHeight = point.y;
        MainApplication.screenWidth = point.x;
    }

    //语言切换后刷新UI
    private void refresh() {
        // Loads each label again from resources, so the texts follow the locale set before this
        // call.
        startBtn_alrenia.setText(R.string.start_hf);
        mian_setting.setText(R.string.Setting);
        help_rc.setText(R.string.help);
        setting_rc.setText(R.string.Setting);
        main_help.setText(R.string.help);
        openwifi.setText(R.string.open_wifi);
        startBtn.setText(R.string.start_hf);
        text_setting.setText(R.string.Setting);
        text_start.setText(R.string.start_hf);
        text_operation.setText(R.string.instructions);
    }

    //设置保存
    private void setRadioListener() {
        // Writes flight as true and light_mode from the application, using commit so the values
        // are on disk before they are read back.
        editor.putBoolean("flight", true);
        editor.putBoolean("light_mode", mApplication.isLightShow);
        editor.commit();
        SharedPreferences sp0 = getSharedPreferences("data", Context.MODE_PRIVATE);
        flight = sp0.getBoolean("flight", true);
    }

    //根据WiFi名设置机型标志和背景图片
    private void setWifiName(String wifi) {
        if (wifi == null) {
            return;
        }
        // Sets isQuanzhi when the SSID contains "M8"; for example "HF-M8-01" sets it and "HF-01"
        // clears it.
        mApplication.isQuanzhi = (wifi.contains("M8")) ? true : false;
        bg_top_logo.setImageResource(R.mipmap.background_main_top);
        bg_main_img.setImageResource(R.mipmap.background_main);
    }

    //刷新UI
    private void showUI() {
        // Shows the Wi-Fi name, its row and the open-Wi-Fi button, and hides the help label.
        m_ssid.setVisibility(View.VISIBLE);
        btnRL_hrwifi.setVisibility(View.VISIBLE);
        openwifi.setVisibility(View.VISIBLE);
        main_help.setVisibility(View.GONE);
    }

    //请求修改系统设置的权限
    private void requestWrite() {
        // Only when the app cannot write system settings does it open that app's permission page,
        // built from the package name.
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    //广播回调
    PwdDialog pwdDialog;

    private class MenuBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            switch (intent.getAction()) {
                //CTP连接成功,请求设备状态
                case "com.jieli.dv.running2_init_ctp_socket_success":
                    // After the control socket connects, three status queries are sent in this
                    // order.
                    Toast.makeText(getApplicationContext(), R.string.connectsucces, Toast.LENGTH_LONG).show();
                    CommandHub.getInstance().requestStatus("1", "0001");
                    CommandHub.getInstance().requestStatus("1", "0027");
                    CommandHub.getInstance().requestStatus("1", "0009");
                    break;
                case "com.jieli.dv.running2_device_connection_error":
                    Toast.makeText(getApplicationContext(), R.string.connecterror, Toast.LENGTH_LONG).show();
                    break;
                case "com.jieli.dv.running2_device_wifi_disconnect":
                    Toast.makeText(getApplicationContext(), R.string.disconnect, Toast.LENGTH_LONG).show();
                    Dbug.i(TAG, "onReceive: 连接断开");
                    break;
                case "com.jieli.dv.running2_sdcard_state":
                    // A missing TF_state extra counts as offline. It returns instead of breaking,
                    // with the same effect since nothing follows the switch.
                    ToastUtils.show(intent.getBooleanExtra("TF_state", false) ? R.string.sdcard_online : R.string.sdcard_offline);
                    return;
                case "com.jieli.dv.running2_dev_access":
                    boolean b = intent.getBooleanExtra("allow_access", false);
                    Dbug.w(TAG, "ConnectionMSG isAllow : " + b);
                    if (b) {
                        ToastUtils.show(R.string.connectsucces);
                        // Access granted during an unfinished OTA (step 1) sends the user straight
                        // to settings.
                        if (mApplication.getDeviceDesc().getOtaStep() == 1) {
                            ToastUtils.show(MainActivity.this.getString(R.string.must_continue_to_be_upgraded));
                            goToSetting();
                        }
                        // The GPS UDP link starts only when neither the Wi-Fi flag nor a BLE
                        // connection is set.
                        if (!mApplication.connectedWifi && !BluetoothHelper.getInstance().isConnectedDevice()) {
                            UDPClientGPS.getInstance().startGpsUdp(50);
                        }
                    } else {
                        ToastUtils.show(R.string.dev_refused_access);
                    }
                    break;
                case "device_pwd_set":
                    // Created once. show is skipped while it is already visible.
                    if (pwdDialog == null) {
                        pwdDialog = new PwdDialog(MainActivity.this, false, false);
                    }
                    if (!pwdDialog.isShowing()) {
                        pwdDialog.show();
                    }
                    break;
            }

        }
    }

    private void onMountState(String state, String error_msg) {
        // "1" marks the card present and shows a toast. "0" marks it absent. "-1" returns early
        // when the message is empty and otherwise does nothing. Any other state is ignored.
        switch (state) {
            case "1":
                mApplication.setSdcardExist(true);
                ToastUtils.show(getString(R.string.sdcard_online));
                break;
            case "0":
                mApplication.setSdcardExist(false);
                break;
            case "-1":
                if (TextUtils.isEmpty(error_msg)) return;
                break;
        }
    }

}
