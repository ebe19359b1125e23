/*
 * Builds the settings screen from two sources read in onCreate: the private "data" preferences and
 * the capability flags of the application's DeviceDesc. The init methods then bind views, set each
 * control's starting state and attach listeners. Each change either goes through the one shared
 * editor and is committed at once, or is written to fields on mApplication and MainApplication
 * that other screens read. A FtpHandlerThread started in onCreate is handed mHandler, whose update
 * messages close the progress dialog and show a toast after a delay. A receiver on the application
 * context handles device access and upload broadcasts until onDestroy tears everything down.
 */
package com.alrenia.rxdrone;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.FileUtil;
import com.Util.MapManager;
import com.Util.TCPClientGPS;
import com.Util.net.OtaService;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.FtpHandlerThread;
import com.fh.util.SettingChange;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.dialog.PdfDialog;
import com.alrenia.dialog.PwdDialog;
import com.alrenia.dialog.UserAgreementDialog;
import com.alrenia.service.hdservice.HttpDownloadService;
import com.alrenia.widget.MultiRadioGroup;
import com.alrenia.widget.SwitchButton;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.Util.PreferencesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements ICommon, IConstant {

    private static final String tag = "settingactivity";

    private LinearLayout scroll, orentation_portrait_l;
    private RelativeLayout operation, help_bg, set_bg, lan_bg, photo_bg, video_bg, orentation_bg;
    private RelativeLayout set_toolbar, setting_bg;
    private TextView help_btn, update_btn, reset_parm, wifi_name, tv_wifiversion_a;
    private TextView user_beian, user_beian_x;
    private TextView tv_wifiappversion_a;
    private TextView dev_pwd_set;
    private LinearLayout sw_ll;

    private TextView titleSetting;
    private TextView debug_send;
    private TextView user_debug_send;
    private TextView user_agreement_set, user_policy_set,user_map_noflyzone_set,user_uom_set;
    private TextView choose_app_name, app_num;
    private RadioGroup handMode;
    private RadioGroup operateGroup, pictureGroup, videoGroup, orentationGroup;
    private MultiRadioGroup language_mode;
    private RadioButton languageZH,languageEN,languageFR,languageDE,languageJA,languageIT;
    private RadioButton languageRU,languagePL,languageES,languageKO,languagePt;
    /**
     * Control layout index read from key operateMode, default 2. The values 0, 1, 2 and 3 select
     * the classical, sensery, rocker and hide buttons, and the operation group's listener writes
     * the same numbers back.
     */
    private int operateMode = 0;
    /**
     * Loaded in onCreate from "data": issave from saveparam, rightmode from right, holdMode from
     * hold_mode (default true) and rollMode from roll_mode. holdMode and rollMode are then kept
     * equal to their switches by the checked-change listeners.
     */
    private boolean issave, rightmode, holdMode, rollMode;
    /**
     * Intent extra video_type, default 1. getDeviceVersion reads the version from stored JSON when
     * this is 0 and from DeviceDesc otherwise.
     */
    private int type;
    /**
     * One editor on the "data" preferences, shared by every listener on this screen. Each listener
     * calls commit right after its put, so the write is synchronous and also carries any put that
     * has not been committed yet.
     */
    private SharedPreferences.Editor editor;
    private SwitchButton switchHold, switchFollow, switchPalm, switchPano, switchLight, switchRoll, switchBz, switchPip;
    private SwitchButton switchOrentationPortrait;//方向切换
    private SwitchButton switch_saveparams;
    /**
     * Device capability flags copied from DeviceDesc once in onCreate. When the matching switch is
     * turned on, they decide between a confirm dialog and the unsupported toast. A later change in
     * DeviceDesc is not seen until the activity is created again.
     */
    private boolean palmFollowMode, bodyFollowMode, panoMode, bzMode;
    private NotifyDialog notifyDialog;
    /**
     * Kept apart from notifyDialog. showConfirmDialog dismisses this prompt before its own check,
     * so a confirm message replaces a pending stop prompt.
     */
    private NotifyDialog stopUpgradingDialog;
    private FtpHandlerThread mWorkHandlerThread;
    private LinearLayout linearHold, linearFollow, linearPalm, linearRoll, linearPano, linear_light, linearBz, linearPip;
    private UserAgreementDialog userAgreementDialog;
    private SettingChange setLanguage;
    private int lastLanguage = 0;
    /**
     * Created on the first tap of the password entry and reused for every later tap.
     */
    PwdDialog pwdDialog;

    /**
     * Tap counter and window start for the title-bar gesture in initTextView. The window runs 3800
     * ms from firstClick.
     */
    private int clickTime = 0;
    private long firstClick = 0;

    /**
     * Created as a field, so it binds to the looper of the thread that constructs the activity,
     * which is the main thread; its callbacks can therefore touch dialogs and views. It is handed
     * to the worker through setUIHandler, and UploadFirmwareTask sends the two update results to
     * it. onDestroy removes every pending message and runnable.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_STATE://更新状态发送
                    // UPDATE_STATE carries a status string in obj, matched against the localized
                    // upload success and failure strings. A null obj or any other string is
                    // ignored.
                    String str = (String) msg.obj;
                    if (str != null) {
                        if (str.equals(getString(R.string.upload_file_success))) {
                            Dbug.e(tag, "upload_file_success == 2333333");
                            // After a successful upload the command is sent, and the dialog stays
                            // up for a fixed 10 s before it closes with the success toast. No
                            // reply from the device is awaited here.
                            CommandHub.getInstance().sendCommand("1", "0035", "1");//开始升级
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(SettingActivity.this, getString(R.string.update_succ), Toast.LENGTH_SHORT).show();
                                }
                            }, 10000);
                        } else if (str.equals(getString(R.string.upload_file_failed))) {//升级失败
                            Dbug.e(tag, "upload_file_failed == 555555");
                            closeProgressDialog();
                            Toast.makeText(SettingActivity.this, getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // Failure closes the dialog after 1 s and success after 5 s. Both delays run on
                // this handler, so removeCallbacksAndMessages in onDestroy cancels any that are
                // still pending.
                case UI_UPDATE_FAIL:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            ToastUtils.show(R.string.update_fail);
                        }
                    }, 1000);
                    break;
                case UI_UPDATE_SUCC:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(SettingActivity.this, getString(R.string.update_succ), Toast.LENGTH_SHORT).show();
                        }
                    }, 5000);
                    break;
            }
            // Returning false lets Handler.handleMessage run as well. That method isn't overridden
            // here, so nothing more happens.
            return false;
        }
    });

    /**
     * Message codes for mHandler. They are package-private so that UploadFirmwareTask, in the same
     * package, can send the two update results.
     */
    static final int UPDATE_STATE = 260;
    static final int UI_UPDATE_FAIL = 21872;
    static final int UI_UPDATE_SUCC = 21874;

    private boolean supported2K = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, which Android enforces with an
        // exception. The preference and DeviceDesc reads come before the init methods because
        // those methods use the loaded fields for each control's starting state.
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);

        // Defaults when a key is absent: saveparam false, right false, operateMode 2 (rocker),
        // hold_mode true and roll_mode false.
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        issave = sp.getBoolean("saveparam", false);
        rightmode = sp.getBoolean("right", false);
        operateMode = sp.getInt("operateMode", 2);
        holdMode = sp.getBoolean("hold_mode", true);//默认开启锁定模式
        rollMode = sp.getBoolean("roll_mode", false);
        type = getIntent().getIntExtra("video_type", 1);
        editor = sp.edit();
        // These reads call methods on getDeviceDesc's result without a null check, so DeviceDesc
        // must exist before this screen opens. getDeviceVersion is the only method here that tests
        // it for null.
        bodyFollowMode = mApplication.getDeviceDesc().isBody_state();
        palmFollowMode = mApplication.getDeviceDesc().isPlam_state();
        panoMode = mApplication.getDeviceDesc().isPano_state();
        bzMode = mApplication.getDeviceDesc().isBizhang_state();

        // There is one worker per activity instance. refresh creates a new instance; the old
        // instance's onDestroy quits its thread and the new onCreate starts another.
        mWorkHandlerThread = new FtpHandlerThread("personal_setting_thread", getApplicationContext(), mApplication);
        mWorkHandlerThread.start();
        mWorkHandlerThread.setUIHandler(mHandler);

        ImageView set_back = findViewById(R.id.set_back);
        set_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // showUI sets visibility on the linear rows that initSwitchBtnView binds, so it must run
        // after it. The receiver is registered last and is paired with the unregister in
        // onDestroy.
        initParmView();
        initSwitchBtnView();
        initUdateView();
        initTextView();
        initRadioButton();
        setColor();
        showUI();
        registerBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes an interrupted upgrade. When DeviceDesc reports OTA step 1, the progress dialog
        // is opened before the file check, and tryToOta runs only if updateb8.ufw exists as a
        // regular file under PathUtil.VERSION_PATH.
        if (mApplication.getDeviceDesc().getOtaStep() == 1) {
            openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));
            firmwarePath = PathUtil.VERSION_PATH + File.separator + "updateb8.ufw";
            File file = new File(firmwarePath);
            if(file.exists() && file.isFile())
                tryToOta();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the download service, end OTA, unregister the receiver from the
        // application context it was registered on, and drop every pending message and delayed
        // runnable so that none runs against this finished activity. Then quit the worker before
        // super.onDestroy.
        Intent intent = new Intent(this, HttpDownloadService.class);
        stopService(intent);
        destroyOta();
        MainApplication.getApplication().unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mWorkHandlerThread.quit();
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a String throws NullPointerException for a null action. The filter
            // admits only the two named actions, and both are non-null.
            switch (intent.getAction()) {
                case "com.jieli.dv.running2_dev_access":
                    // A missing extra counts as refused. When access is granted and an upgrade was
                    // left at step 1, the user is told the upgrade must continue, the progress
                    // dialog opens and the upgrade is tried again.
                    boolean isAllow = intent.getBooleanExtra("allow_access", false);
                    Dbug.w(tag, "isAllow : " + isAllow);
                    if (!isAllow) {
                        ToastUtils.show(mApplication.getString(R.string.dev_refused_access));
                    } else {
                        if (mApplication.getDeviceDesc().getOtaStep() == 1) {
                            ToastUtils.show(getString(R.string.must_continue_to_be_upgraded));
                            openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));
                            tryToOta();
                        }
                    }
                    break;
                case "device_file_upload":
                    // An upload broadcast starts GPS UDP on the TCPClientGPS singleton, with the
                    // argument 50 passed through as written.
                    TCPClientGPS.getInstance().startGpsUdp(50);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered on the application context rather than the activity, so onDestroy must unregister
     * from that same context, or the receiver outlives the screen. From API 26 the overload taking
     * RECEIVER_NOT_EXPORTED is used; older versions use the two-argument form.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.dv.running2_dev_access");
        filter.addAction("device_file_upload");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MainApplication.getApplication().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            MainApplication.getApplication().registerReceiver(mReceiver, filter);
    }

    /**
     * Asks whether any codec on the device can encode H.264 at 2048x1080 with semi-planar YUV
     * input, VBR and a 1 s key-frame interval. findEncoderForFormat returns null when none
     * matches, so the result is true only when an encoder name is found. The bit rate is 12960 *
     * 1024 = 13,271,040 bit/s and the input cap is 2048 * 1080 = 2,211,840 bytes.
     */
    private boolean getEncodecSupport() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 2048, 1080);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12960 * 1024);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048 * 1080);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        format.setInteger(MediaFormat.KEY_WIDTH, 2048);
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String name = list.findEncoderForFormat(format);
        boolean ret = name != null;
        Dbug.i("MdeiaCodecTest", "findEncoderForFormat: " + ret);
        return ret;
    }

    /**
     * The most recent progress dialog. openProgressDialog replaces it and closeProgressDialog
     * dismisses it, but neither clears the reference.
     */
    ProgressDialog pDialog;

    /**
     * Each call closes any dialog still showing, then builds a new one and stores it in pDialog.
     * closeProgressDialog only reaches the most recent one.
     */
    private void openProgressDialog(String title, String msg) {
        closeProgressDialog();
        pDialog = new ProgressDialog(SettingActivity.this);
        // 设置ProgressDialog 标题
        pDialog.setTitle(title);
        // 设置ProgressDialog 提示信息
        pDialog.setMessage(msg);
        // 设置ProgressDialog 的进度条是否不明确
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog was ever opened or the last one is already gone. The handler's
     * delayed runnables and the OTA paths all close the dialog through this method.
     */
    private void closeProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Set in onResume to updateb8.ufw inside PathUtil.VERSION_PATH before the existence check; it
     * stays empty until then.
     */
    String firmwarePath = "";

    private void tryToOta() {
    }

    private void destroyOta() {
        Dbug.i(tag, "destroy Ota");
    }

    private void showConfirmDialog(String msg) {
        showConfirmDialog(0, msg);
    }

    /**
     * Any stop prompt is dismissed first. Then at most one confirm dialog is kept, so a second
     * call while one is showing returns without displaying its new info text. The OK button only
     * dismisses, and setCancelable(true) lets back close it too.
     */
    private void showConfirmDialog(int errCode, String info) {
        if (null != stopUpgradingDialog && stopUpgradingDialog.isShowing()) {
            Dbug.i(tag, "Dismiss stop-Upgrading-Dialog");
            stopUpgradingDialog.dismiss();
        }
        if (null != notifyDialog && notifyDialog.isShowing()) {
            Dbug.i(tag, "It's show Dialog");
            return;
        }
        notifyDialog = NotifyDialog.newInstance(getString(R.string.upgrade), info, R.string.dialog_ok, new NotifyDialog.OnConfirmClickListener() {
            @Override
            public void onClick() {
                notifyDialog.dismiss();
            }
        });
        notifyDialog.setCancelable(true);
        if (!notifyDialog.isShowing())
            notifyDialog.show(getSupportFragmentManager(), notifyDialog.getClass().getSimpleName());
    }

    // 显示停止升级对话框
    private void showStopUpgradingDialog(String info){
        // A second call while the prompt is showing returns here, so the first info text stays on
        // screen.
        if (null != stopUpgradingDialog && stopUpgradingDialog.isShowing()){
            Dbug.i(tag, "It's show stopUpgrading Dialog");
            return;
        }
        // Cancel runs cancelUpgrade and then destroyOta. The OK listener adds no action of its
        // own.
        stopUpgradingDialog = NotifyDialog.newInstance(getString(R.string.upgrade), info, R.string.dialog_ok, R.string.dialog_cancel, new NotifyDialog.OnNegativeClickListener() {
            @Override
            public void onClick() {
                cancelUpgrade();//升级对话框 取消或停止升级
                destroyOta();
            }
        }, new NotifyDialog.OnPositiveClickListener() {
            @Override
            public void onClick() {
            }
        });
        // Not cancelable, so back does not dismiss the prompt; the user has to pick one of its two
        // buttons.
        stopUpgradingDialog.setCancelable(false);
        if (!stopUpgradingDialog.isShowing()) {
            stopUpgradingDialog.show(getSupportFragmentManager(), stopUpgradingDialog.getClass().getSimpleName());
        }
    }

    public void cancelUpgrade() {
        Dbug.i(tag, "Cancel upgrade");
    }

    private void goToHelp(View v) {
        Dbug.i("SettingActivity", "goToHelp: help点击操作");
    }

    private void initParmView() {//常规界面
        reset_parm = (TextView) findViewById(R.id.set_resetparm);
        switch_saveparams = (SwitchButton) findViewById(R.id.switch_save);
        // The saved state is applied before the listener is attached, so this call does not write
        // saveparam again.
        switch_saveparams.setChecked(issave);
        switch_saveparams.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//监听器
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store isChecked, so saveparam follows the switch directly.
                if (isChecked) {
                    editor.putBoolean("saveparam", isChecked);
                } else {
                    editor.putBoolean("saveparam", isChecked);
                }
                editor.commit();
            }
        });
    }

    private void initSwitchBtnView() {//常规界面
        sw_ll = (LinearLayout) findViewById(R.id.sw_ll);
        linearHold = (LinearLayout) findViewById(R.id.linear_hold);
        linearFollow = (LinearLayout) findViewById(R.id.linear_follow);
        linearPalm = (LinearLayout) findViewById(R.id.linear_palm);
        linearRoll = (LinearLayout) findViewById(R.id.linear_roll);
        linearPano = (LinearLayout) findViewById(R.id.linear_pano);
        linear_light = (LinearLayout) findViewById(R.id.linear_light);
        linearBz = (LinearLayout) findViewById(R.id.linear_bz);
        linearPip = (LinearLayout) findViewById(R.id.linear_pip);
        switchHold = (SwitchButton) findViewById(R.id.switch_hold);
        switchFollow = (SwitchButton) findViewById(R.id.switch_follow);
        switchPalm = (SwitchButton) findViewById(R.id.switch_palm);
        switchRoll = (SwitchButton) findViewById(R.id.switch_roll);
        switchPano = (SwitchButton) findViewById(R.id.switch_pano);
        switchLight = (SwitchButton) findViewById(R.id.switch_light);
        switchBz = (SwitchButton) findViewById(R.id.switch_bz);
        switchPip = findViewById(R.id.switch_pip);
        switchOrentationPortrait = findViewById(R.id.switch_orentation_portrait);

        switchHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when holdMode is false; the checked-change listener further down keeps
                // holdMode equal to the switch. In the warning, cancel turns the switch back on
                // and confirm leaves it off.
                if (!holdMode) {
                    NotifyDialog.newInstance(R.string.dialog_warning, R.string.switch_msg, R.string.cancel, R.string.Setting,
                            new NotifyDialog.OnNegativeClickListener() {
                                @Override
                                public void onClick() {
                                    switchHold.setChecked(true);
                                }
                            },
                            new NotifyDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick() {
                                    switchHold.setChecked(false);
                                }
                            }
                    ).show(getSupportFragmentManager(), "switchHold");
                }
            }
        });
        // Follow, palm and pano share one three-way choice. If the application flag says the icon
        // is shown, it is turned off at once. Otherwise a device that supports the mode gets a
        // warning dialog, where cancel keeps the feature off and confirm turns the switch and flag
        // on. An unsupported device gets a toast.
        switchFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//开启/关闭 跟随 图标显示/隐藏
                if (mApplication.isBodyFollowShow) {//如果跟随已开启
                    switchFollow.setChecked(false);
                    mApplication.isBodyFollowShow = false;
                    return;
                }
                if (bodyFollowMode)
                    NotifyDialog.newInstance(R.string.dialog_warning, R.string.switch_msg, R.string.cancel, R.string.Setting,
                            new NotifyDialog.OnNegativeClickListener() {
                                @Override
                                public void onClick() {
                                    switchFollow.setChecked(false);
                                    mApplication.isBodyFollowShow = false;
                                }
                            },
                            new NotifyDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick() {
                                    switchFollow.setChecked(true);
                                    mApplication.isBodyFollowShow = true;
                                }
                            }
                    ).show(getSupportFragmentManager(), "switchFollow");
                else {
                    // On an unsupported device only the toast is shown. This branch changes
                    // neither the switch nor isBodyFollowShow.
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });
        switchPalm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//开启/关闭 手势 图标显示/隐藏
                if (mApplication.isPalmFollowShow) {//如果手势已开启
                    switchPalm.setChecked(false);
                    mApplication.isPalmFollowShow = false;
                    return;
                }
                if (palmFollowMode)
                    NotifyDialog.newInstance(R.string.dialog_warning, R.string.switch_msg, R.string.cancel, R.string.Setting,
                            new NotifyDialog.OnNegativeClickListener() {
                                @Override
                                public void onClick() {
                                    switchPalm.setChecked(false);
                                    mApplication.isPalmFollowShow = false;
                                }
                            },
                            new NotifyDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick() {
                                    switchPalm.setChecked(true);
                                    mApplication.isPalmFollowShow = true;
                                }
                            }
                    ).show(getSupportFragmentManager(), "switchPalm");
                else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });

        switchPano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as follow and palm, keyed on isPanoShow and panoMode.
                if (mApplication.isPanoShow) {
                    switchPano.setChecked(false);
                    mApplication.isPanoShow = false;
                    return;
                }
                if (panoMode)
                    NotifyDialog.newInstance(R.string.dialog_warning, R.string.switch_msg, R.string.cancel, R.string.Setting,
                            new NotifyDialog.OnNegativeClickListener() {
                                @Override
                                public void onClick() {
                                    switchPano.setChecked(false);
                                    mApplication.isPanoShow = false;
                                }
                            },
                            new NotifyDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick() {
                                    switchPano.setChecked(true);
                                    mApplication.isPanoShow = true;
                                }
                            }
                    ).show(getSupportFragmentManager(), "switchPano");
                else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }

        });

        // The light switch has no confirm step. The checked-change listener copies every state
        // into isLightShow, and the click listener adds nothing.
        switchLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.isLightShow = isChecked;
            }
        });
        switchLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // isBzShow is written only in this listener, from whatever state the switch reports.
        switchBz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.isBzShow = isChecked;
            }
        });
        switchBz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off is immediate. Turning on needs obstacle-avoidance support and a
                // confirmed warning that uses its own message text. The tap has already toggled
                // the switch (and isBzShow with it), so an unchecked switch was just turned off.
                if (!switchBz.isChecked()) {
                    return;
                }
                if (bzMode)
                    NotifyDialog.newInstance(R.string.dialog_warning, R.string.bz_msg, R.string.cancel, R.string.Setting,
                            new NotifyDialog.OnNegativeClickListener() {
                                @Override
                                public void onClick() {
                                    switchBz.setChecked(false);
                                }
                            },
                            new NotifyDialog.OnPositiveClickListener() {
                                @Override
                                public void onClick() {
                                    switchBz.setChecked(true);
                                }
                            }
                    ).show(getSupportFragmentManager(), "switchBz");
                else {
                    // On an unsupported device the switch is turned back off before the toast;
                    // follow, palm and pano leave their switches unchanged in this case.
                    switchBz.setChecked(false);
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });

        // The pip switch has no click handling; every checked change goes straight to isPipShow.
        switchPip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplication.isPipShow = isChecked;
            }
        });
        // Hold and roll commit to "data" on every change and update their fields. Roll also sets
        // isRollShow on the application singleton, and the starting state below is read back from
        // there.
        switchHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("hold_mode", isChecked);
                editor.commit();
                holdMode = isChecked;
            }
        });
        switchRoll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("roll_mode", isChecked);
                editor.commit();
                rollMode = isChecked;
                MainApplication.getApplication().isRollShow = isChecked;
            }
        });
        // Checked means auto (0) and unchecked means landscape (2). The value 1 comes only from
        // the orientation radio group, which writes the same orentation_mode key.
        switchOrentationPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //保存横竖屏模式
                if(isChecked)
                    mApplication.portraitCodec = 0;
                else
                    mApplication.portraitCodec = 2;
                editor.putInt("orentation_mode", mApplication.portraitCodec);
                editor.commit();
            }
        });
        // Starting states are set after all listeners are attached, from holdMode and the
        // application-level flags. The orientation switch is on only when portraitCodec is 0.
        switchHold.setChecked(holdMode);
        switchFollow.setChecked(mApplication.isBodyFollowShow);//设置跟随图标显示状态
        switchPalm.setChecked(mApplication.isPalmFollowShow);
        switchRoll.setChecked(mApplication.isRollShow);
        switchPano.setChecked(mApplication.isPanoShow);
        switchLight.setChecked(mApplication.isLightShow);
        switchBz.setChecked(mApplication.isBzShow);
        switchPip.setChecked(mApplication.isPipShow);
        switchOrentationPortrait.setChecked(mApplication.portraitCodec == 0);//设置画面旋转模式
    }

    private void initUdateView() {//常规界面
        help_btn = (TextView) findViewById(R.id.help_btn);
        help_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap for which AppUtils.isFastDoubleClick(1500) returns true starts nothing.
                if (AppUtils.isFastDoubleClick(1500)) {
                    return;
                }
                startActivity(new Intent(SettingActivity.this, PdfActivity.class));
            }
        });

        update_btn = (TextView) findViewById(R.id.update_btn);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Stream resolution index cycled by the test view's label. It starts at 0 whatever level is
     * stored.
     */
    private int i = 0;

    private void initTestView() {//常规界面
        choose_app_name = (TextView) findViewById(R.id.choose_app_name);
        app_num = (TextView) findViewById(R.id.app_num);

        // The label starts from the stored level, but i starts at 0, so the first tap always shows
        // level 1, even when another level was stored.
        int[] resolution = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
        app_num.setText(resolution[0] + ":" + resolution[1]);
        choose_app_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increment, then wrap, so successive taps step through 1, 2, 3, 4, 0, 1. Each
                // step is shown as width:height and saved as the stream level.
                if (++i > 4)
                    i = 0;
                int[] resolution = AppUtils.getRtsResolution(i);
                app_num.setText(resolution[0] + ":" + resolution[1]);
                AppUtils.saveStreamResolutionLevel(i);
                editor.commit();
            }
        });
    }

    private void initTextView() {//关于界面
        tv_wifiappversion_a = (TextView) findViewById(R.id.wifiapp_version_a);

        titleSetting = (TextView) findViewById(R.id.title_setting);
        debug_send = (TextView) findViewById(R.id.debug_send);
        debug_send.setVisibility(View.VISIBLE);
        debug_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback requires the user agreement; without it only the read_policy toast is
                // shown. The map entry below uses the same gate.
                if (!mApplication.isHasAgree) {
                    ToastUtils.show(R.string.read_policy);
                    return;
                }
                Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        titleSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The debug-share entry appears on the eighth tap. Taps one to seven within 3800
                // ms of firstClick raise clickTime to 7, and the next tap sees clickTime > 6. That
                // test runs before the time check, so once 7 is reached even a late tap reveals
                // the entry, and then the count restarts at 1.
                long curTime = System.currentTimeMillis();
                // firstClick is set while clickTime is 0, and again when the count is set back to
                // 1 below, which moves the window start.
                if (clickTime == 0) {
                    firstClick = curTime;
                }else if(clickTime > 6) {
                    user_debug_send.setVisibility(View.VISIBLE);
                    ToastUtils.show("打开调试模式");
                }
                if ((curTime - firstClick) < 3800) {
                    clickTime++;
                } else {
                    clickTime = 1;
                    firstClick = curTime;
                }
            }
        });
        // Assigned after the title listener that uses it. That order works because the listener
        // only runs on a later tap, after initTextView has returned.
        user_debug_send = (TextView) findViewById(R.id.user_debug_send);
        user_debug_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = PathUtil.CRASH_PATH + File.separator + "Debug.txt";
                File file = new File(fileName);
                if(file.exists() && file.isFile()) {
                    FileUtil.ShareFile(file, "text/*", SettingActivity.this);
                }else{
                    ToastUtils.show("没有保存调试信息");
                }
            }
        });

        user_beian = (TextView) findViewById(R.id.user_beian);
        user_beian_x= (TextView) findViewById(R.id.user_beian_x);
        String apptag = getString(R.string.app_name);
        if(apptag.equals("HF UFO")){
            user_beian.setText("ICP备案号：" + getString(R.string.beian_alrenia) + " >");
        }else if(apptag.equals("XA UFO")){
            user_beian.setText("ICP备案号：" + getString(R.string.beian_xaufo) + " >");
        }else{
            user_beian.setVisibility(View.GONE);
            user_beian_x.setVisibility(View.GONE);
        }
        user_beian_x.setText("Copyright © 2017-2024 Examplesoft " + getString(R.string.app_name) + ". ALL Rights Reserved");
        // Opens a fixed registry web page with ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app can handle the intent.
        user_beian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://beian.miit.gov.cn/#/home");   //设置网址地址
                intent.setData(content_url);
                startActivity(intent);
            }
        });
        dev_pwd_set = (TextView) findViewById(R.id.device_pwd_set);
        dev_pwd_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the first tap and reused after that; show is skipped while the dialog
                // is already on screen.
                if (pwdDialog == null) {
                    pwdDialog = new PwdDialog(SettingActivity.this, true, true);
                }
                if (!pwdDialog.isShowing())
                    pwdDialog.show();
            }
        });
        // The password entry is made visible here only when isShowPwd is set; otherwise it keeps
        // its layout visibility.
        if(mApplication.isShowPwd)
            dev_pwd_set.setVisibility(View.VISIBLE);
        user_map_noflyzone_set = (TextView) findViewById(R.id.user_map_noflyzone_set);
        user_map_noflyzone_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mApplication.isHasAgree) {
                    ToastUtils.show(R.string.read_policy);
                    return;
                }
                // The agreement flag is handed to MapManager before the map opens; the check above
                // guarantees it is true at this point.
                MapManager gdmap = new MapManager();
                gdmap.setAgreePrivacy(getApplicationContext(), mApplication.isHasAgree);
                Intent intent = new Intent(SettingActivity.this, MapActivity.class);
                startActivity(intent);
            }
        });
        user_uom_set = (TextView) findViewById(R.id.user_uom_set);
        user_uom_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSettingActivity.start(SettingActivity.this,3);
            }
        });

        // These two entries are shown unconditionally, unlike the password entry.
        user_uom_set.setVisibility(View.VISIBLE);
        user_map_noflyzone_set.setVisibility(View.VISIBLE);

        user_agreement_set = (TextView) findViewById(R.id.user_agreement_set);
        user_agreement_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the system locale from Resources.getSystem, not the language chosen in the
                // app. The test runs on "language-COUNTRY": "zh-TW" and "en-CN" pick the Chinese
                // file, while "en-US" or "de-DE" pick the English one.
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                else
                    locale = Resources.getSystem().getConfiguration().locale;
                //当前应用语言
                String language = locale.getLanguage();
                String region_area = language + "-" + locale.getCountry();
                boolean isZh = region_area.contains("zh") || region_area.contains("CN");
                String filename = isZh ? "user_agreement.html" : "user_agreement_en.html";
                PdfDialog pdfDialog = new PdfDialog(SettingActivity.this, filename);
                pdfDialog.show();
            }
        });
        user_policy_set = (TextView) findViewById(R.id.user_policy_set);
        user_policy_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same locale test as the agreement entry, choosing between the two policy files
                // instead.
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                else
                    locale = Resources.getSystem().getConfiguration().locale;
                //当前应用语言
                String language = locale.getLanguage();
                String region_area = language + "-" + locale.getCountry();
                boolean isZh = region_area.contains("zh") || region_area.contains("CN");
                String filename = isZh ? "user_policy_hf.html" : "user_policy_en.html";
                PdfDialog pdfDialog = new PdfDialog(SettingActivity.this, filename);
                pdfDialog.show();
            }
        });
        //升级模块
        OtaService otaService = OtaService.getInstance();
        // When OtaService.getInstance returns null the label shows "Unknow"; otherwise it shows
        // getNewVersion from a second getInstance call.
        if(otaService != null)
            tv_wifiappversion_a.setText(getString(R.string.firmware_version) + ":" + OtaService.getInstance().getNewVersion());
        else
            tv_wifiappversion_a.setText(getString(R.string.firmware_version) + ":" + "Unknow");
        // reset_parm was already bound in initParmView, and binding the same id again returns the
        // same view. Reset writes 128 to trim1, trim2 and trim4 and commits before the toast.
        reset_parm = (TextView) findViewById(R.id.set_resetparm);
        reset_parm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editor.putInt("trim1", 128);
                editor.putInt("trim2", 128);
                editor.putInt("trim4", 128);
                editor.commit();
                Toast.makeText(SettingActivity.this, R.string.reset_suc, Toast.LENGTH_SHORT).show();
            }
        });
        wifi_name = (TextView) findViewById(R.id.wifi_name);
        //初始化wifi相关
        wifi_name.setText("wifi");
        wifi_name.setVisibility(View.GONE);
        tv_wifiversion_a = (TextView) findViewById(R.id.wifi_version_a);
        // The equipment version comes from DeviceDesc.getFirmware_version. A null version prints
        // as "null" through string concatenation.
        tv_wifiversion_a.setText(getString(R.string.equipment_version) + ":" + mApplication.getDeviceDesc().getFirmware_version());
    }

    /**
     * 创建radiobotton
     */
    public void initRadioButton() {//按键设置界面
        handMode = (RadioGroup) findViewById(R.id.hand_mode);
        operateGroup = (RadioGroup) findViewById(R.id.operation_mode);
        pictureGroup = (RadioGroup) findViewById(R.id.photo_mode);
        videoGroup = (RadioGroup) findViewById(R.id.video_mode);
        orentationGroup = (RadioGroup) findViewById(R.id.orentation_mode);
        language_mode = (MultiRadioGroup) findViewById(R.id.language_mtg);
        RadioButton right = (RadioButton) findViewById(R.id.left_mode);
        RadioButton left = (RadioButton) findViewById(R.id.right_mode);
        // The variable named right holds the left_mode button, and left holds right_mode.
        // left_mode is checked when the stored right flag is false and right_mode when it is true,
        // which matches the listener below.
        right.setChecked(!rightmode);
        left.setChecked(rightmode);
        /**
         * 左右手设置
         */
        handMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the left_mode id stores false; any other checked id, including right_mode,
                // stores true.
                if (group.getCheckedRadioButtonId() == R.id.left_mode) {
                    editor.putBoolean("right", false);
                } else {
                    editor.putBoolean("right", true);
                }
                editor.commit();
            }
        });

        RelativeLayout image1 = (RelativeLayout) findViewById(R.id.imageview1);
        RelativeLayout image2 = (RelativeLayout) findViewById(R.id.imageview2);
        ImageView bigimage_l = (ImageView) findViewById(R.id.imageview3);
        ImageView bigimage_r = (ImageView) findViewById(R.id.imageview4);

        RadioButton classical_mode = (RadioButton) findViewById(R.id.classical_mode);// 设置经典模式的控制按钮
        RadioButton sensery_mode = (RadioButton) findViewById(R.id.sensery_mode);// 设置感应模式的控制按钮
        RadioButton rocker_mode = (RadioButton) findViewById(R.id.rocker_mode);// 设置摇杆模式的控制按钮
        RadioButton hide_mode = (RadioButton) findViewById(R.id.hide_mode);// 设置隐藏模式的控制按钮
        classical_mode.setChecked(false);
        sensery_mode.setChecked(false);
        rocker_mode.setChecked(false);
        hide_mode.setChecked(false);

        // A stored value outside 0 to 3 leaves all four buttons unchecked, since each was cleared
        // just above.
        if (operateMode == 0) {
            classical_mode.setChecked(true);
        } else if (operateMode == 1) {
            sensery_mode.setChecked(true);
        } else if (operateMode == 2) {
            rocker_mode.setChecked(true);
        } else if (operateMode == 3) {
            hide_mode.setChecked(true);
        }

        // Maps the checked button back to 0 to 3. An id outside the four commits with nothing put,
        // so operateMode keeps its old value.
        operateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getCheckedRadioButtonId() == R.id.classical_mode) {// 设置经典模式
                    editor.putInt("operateMode", 0);
                } else if (group.getCheckedRadioButtonId() == R.id.sensery_mode) {// 设置感应模式
                    editor.putInt("operateMode", 1);
                } else if (group.getCheckedRadioButtonId() == R.id.rocker_mode) {// 设置摇杆模式
                    editor.putInt("operateMode", 2);
                } else if (group.getCheckedRadioButtonId() == R.id.hide_mode) {// 设置隐藏模式
                    editor.putInt("operateMode", 3);
                }
                editor.commit();
            }
        });

        languageZH = (RadioButton) findViewById(R.id.language_zh);
        languageEN = (RadioButton) findViewById(R.id.language_en);
        languageDE = (RadioButton) findViewById(R.id.language_de);
        languageFR = (RadioButton) findViewById(R.id.language_fr);
        languageJA = (RadioButton) findViewById(R.id.language_ja);
        languageIT = (RadioButton) findViewById(R.id.language_it);
        languageRU = (RadioButton) findViewById(R.id.language_ru);
        languagePL = (RadioButton) findViewById(R.id.language_pl);
        languageES = (RadioButton) findViewById(R.id.language_es);
        languageKO = (RadioButton) findViewById(R.id.language_ko);
        languagePt = (RadioButton) findViewById(R.id.language_pt);

        // Picks the starting language button from languageMode. Each listed code checks one
        // button, -1 follows the system locale, and any other code checks none. This runs before
        // the listener is attached, so it does not trigger a language change and restart.
        if(mApplication.languageMode == 1) {
            languageZH.setChecked(true);
        }else if(mApplication.languageMode == 5) {
            languageEN.setChecked(true);
        }else if(mApplication.languageMode == 7) {
            languageDE.setChecked(true);
        }else if(mApplication.languageMode == 6) {
            languageFR.setChecked(true);
        }else if(mApplication.languageMode == 3) {
            languageJA.setChecked(true);
        }else if(mApplication.languageMode == 8) {
            languageIT.setChecked(true);
        }else if(mApplication.languageMode == 16) {
            languageRU.setChecked(true);
        }else if(mApplication.languageMode == 15) {
            languagePL.setChecked(true);
        }else if(mApplication.languageMode == 11) {
            languageES.setChecked(true);
        }else if(mApplication.languageMode == 4) {
            languageKO.setChecked(true);
        }else if(mApplication.languageMode == 10) {
            languagePt.setChecked(true);
        }else if(mApplication.languageMode == -1){
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            else
                locale = Resources.getSystem().getConfiguration().locale;
            //当前应用语言
            String language = locale.getLanguage();
            // These are contains tests on the language code. A code that matches none of them,
            // such as "nl", falls back to Chinese. The fallback is only shown; it is not stored in
            // languageMode.
            if (language.contains("zh")){//Zh-Chi
                languageZH.setChecked(true);
            }else if (language.contains("en")){//English
                languageEN.setChecked(true);
            }else if (language.contains("fr")){//Français
                languageFR.setChecked(true);
            }else if (language.contains("de")){//Deutsch
                languageDE.setChecked(true);
            }else if (language.contains("it")){//Italiano
                languageIT.setChecked(true);
            }else if (language.contains("ja")){//日本語
                languageJA.setChecked(true);
            }else if (language.contains("ko")){//한국어
                languageKO.setChecked(true);
            }else if (language.contains("ru")){//ру́сский
                languageRU.setChecked(true);
            }else if (language.contains("pl")){//Polski
                languagePL.setChecked(true);
            }else if (language.contains("es")){//Español
                languageES.setChecked(true);
            }else if (language.contains("pt")){//Português(Paiz)
                languagePt.setChecked(true);
            }else{
                languageZH.setChecked(true);
            }
        }
        language_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //设置语言监听
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each button sets a string code for changeAppLanguageOnId and the same number in
                // languageMode; for example, Korean gives "4" and 4. An unmatched id still applies
                // "1" and stores the previous languageMode.
                String language = "1";
                if (checkedId == R.id.language_zh) {//Zh-Chi
                    language = "1";
                    mApplication.languageMode = 1;//中文
                } else if (checkedId == R.id.language_en) {//English
                    language = "5";
                    mApplication.languageMode = 5;//英语
                } else if (checkedId == R.id.language_de) {
                    language = "7";
                    mApplication.languageMode = 7;//德语
                } else if (checkedId == R.id.language_fr) {
                    language = "6";
                    mApplication.languageMode = 6;//法语
                } else if (checkedId == R.id.language_ja) {
                    language = "3";
                    mApplication.languageMode = 3;//日语
                } else if (checkedId == R.id.language_it) {
                    language = "8";
                    mApplication.languageMode = 8;//意大利语
                } else if (checkedId == R.id.language_ru) {
                    language = "16";
                    mApplication.languageMode = 16;//俄语
                } else if (checkedId == R.id.language_pl) {
                    language = "15";
                    mApplication.languageMode = 15;//波兰语
                } else if (checkedId == R.id.language_es) {
                    language = "11";
                    mApplication.languageMode = 11;//西班牙语
                } else if (checkedId == R.id.language_ko) {
                    language = "4";
                    mApplication.languageMode = 4;//韩语
                } else if (checkedId == R.id.language_pt) {
                    language = "10";
                    mApplication.languageMode = 10;//葡萄牙语
                }
                // The choice is committed before refresh finishes this activity. The new instance
                // rebuilds the buttons from mApplication.languageMode, which was set above.
                editor.putInt("languageMode", mApplication.languageMode);
                editor.commit();
                AppUtils.changeAppLanguageOnId(SettingActivity.this, language);
                refresh();
            }
        });

        RadioButton save_1m = (RadioButton) findViewById(R.id.save_1m);
        RadioButton save_2m = (RadioButton) findViewById(R.id.save_2m);
        RadioButton save_8m = (RadioButton) findViewById(R.id.save_8m);
        RadioButton save_4k = (RadioButton) findViewById(R.id.save_4k);
        RadioButton save_6k = (RadioButton) findViewById(R.id.save_6k);
        RadioButton save_8k = (RadioButton) findViewById(R.id.save_8k);
        RadioButton save_10k = (RadioButton) findViewById(R.id.save_10k);
        RadioButton save_12k = (RadioButton) findViewById(R.id.save_12k);


        // All photo buttons are cleared first, so only the one that PICTURE_SIZE picks below ends
        // up checked.
        save_1m.setChecked(false);
        save_2m.setChecked(false);
        save_8m.setChecked(false);
        save_4k.setChecked(false);
        save_6k.setChecked(false);
        save_8k.setChecked(false);
        save_10k.setChecked(false);
        save_12k.setChecked(false);

        // The device's photo_size level trims or extends the list. "0" hides 2m through 6k; "1"
        // and "-1" hide 8m through 6k; "2" hides 4k and 6k; "3" hides 6k; "4" to "7" show 6k and
        // then add 8k, 10k and 12k in turn. Any other value keeps the layout visibility.
        // getPhoto_size must not be null, since equals is called on it.
        if (mApplication.getDeviceDesc().getPhoto_size().equals("0")) {
            save_2m.setVisibility(View.GONE);
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("1")) {
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("2")) {
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("3")) {
            save_6k.setVisibility(View.GONE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("4")) {
            save_6k.setVisibility(View.VISIBLE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("5")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("6")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
            save_10k.setVisibility(View.VISIBLE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("7")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
            save_10k.setVisibility(View.VISIBLE);
            save_12k.setVisibility(View.VISIBLE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("-1")) {
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        }
        //分辨率配置
        if (MainApplication.PICTURE_SIZE == 0) {
            // A PICTURE_SIZE of -1 (the 480 entry), or any value above 7, falls to the else and
            // checks 1m.
            save_1m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 1) {
            save_2m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 2) {
            save_8m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 3) {
            save_4k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 4) {
            save_6k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 5) {
            save_8k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 6) {
            save_10k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 7) {
            save_12k.setChecked(true);
        } else {
            save_1m.setChecked(true);
        }
        // Writes the chosen size into the static PICTURE_WIDTH, PICTURE_HEIGHT and PICTURE_SIZE.
        // Nothing is put to preferences here, so the choice lives only in MainApplication's
        // statics.
        pictureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //设置拍照监听
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();

                // save_480 maps to PICTURE_SIZE -1, a value the startup chain above never selects.
                // As a second example, save_4k sets 3840x2160 and size 3.
                if (id == R.id.save_480) {//-1
                    MainApplication.PICTURE_WIDTH = 640;
                    MainApplication.PICTURE_HEIGHT = 480;
                    MainApplication.PICTURE_SIZE = -1;
                } else if (id == R.id.save_1m) {//0
                    MainApplication.PICTURE_WIDTH = 1280;
                    MainApplication.PICTURE_HEIGHT = 720;
                    MainApplication.PICTURE_SIZE = 0;
                } else if (id == R.id.save_2m) {//1
                    MainApplication.PICTURE_WIDTH = 1920;
                    MainApplication.PICTURE_HEIGHT = 1080;
                    MainApplication.PICTURE_SIZE = 1;
                } else if (id == R.id.save_8m) {//2
                    MainApplication.PICTURE_WIDTH = 2560;
                    MainApplication.PICTURE_HEIGHT = 1440;
                    MainApplication.PICTURE_SIZE = 2;
                } else if (id == R.id.save_4k) {//3
                    MainApplication.PICTURE_WIDTH = 3840;
                    MainApplication.PICTURE_HEIGHT = 2160;
                    MainApplication.PICTURE_SIZE = 3;
                } else if (id == R.id.save_6k) {//4
                    MainApplication.PICTURE_WIDTH = 6144;
                    MainApplication.PICTURE_HEIGHT = 3450;
                    MainApplication.PICTURE_SIZE = 4;
                } else if (id == R.id.save_8k) {//5
                    MainApplication.PICTURE_WIDTH = 7680;
                    MainApplication.PICTURE_HEIGHT = 4320;
                    MainApplication.PICTURE_SIZE = 5;
                } else if (id == R.id.save_10k) {//6
                    MainApplication.PICTURE_WIDTH = 10240;
                    MainApplication.PICTURE_HEIGHT = 5760;
                    MainApplication.PICTURE_SIZE = 6;
                } else if (id == R.id.save_12k) {//7
                    MainApplication.PICTURE_WIDTH = 11520;
                    MainApplication.PICTURE_HEIGHT = 6480;
                    MainApplication.PICTURE_SIZE = 7;
                }
            }
        });

        RadioButton save_720P = (RadioButton) findViewById(R.id.save_720P);
        RadioButton save_2k = (RadioButton) findViewById(R.id.save_2k);
        RadioButton save_1080p = (RadioButton) findViewById(R.id.save_1080p);
        RadioButton save_video_4k = (RadioButton) findViewById(R.id.save_video_4k);
        RadioButton save_video_6k = (RadioButton) findViewById(R.id.save_video_6k);
        RadioButton save_video_8k = (RadioButton) findViewById(R.id.save_video_8k);

        // Only three of the video buttons are cleared and checked here. A videoWidthSave of 640 or
        // 2560 falls to the else and checks 720P.
        save_720P.setChecked(false);
        save_2k.setChecked(false);
        save_1080p.setChecked(false);
        if (mApplication.videoWidthSave == 1280) {
            save_720P.setChecked(true);
        } else if (mApplication.videoWidthSave == 2048) {
            save_2k.setChecked(true);
        } else if (mApplication.videoWidthSave == 1920) {
            save_1080p.setChecked(true);
        } else {
            save_720P.setChecked(true);
        }

        // Sets the recording size on the application and, for some choices, the stream resolution
        // level. 480P saves level 0 and 720P saves level 1; 1080p saves level 2 when
        // VIDEO1080P_SUPPORT is set and level 1 otherwise. 2k and video_4k change only the size
        // and leave the stored level as it was.
        videoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();

                if (id == R.id.save_480P) {
                    MainApplication.getApplication().videoWidthSave = 640;
                    MainApplication.getApplication().videoHeightSave = 480;
                    AppUtils.saveStreamResolutionLevel(0);
                } else if (id == R.id.save_720P) {
                    MainApplication.getApplication().videoWidthSave = 1280;
                    MainApplication.getApplication().videoHeightSave = 720;
                    AppUtils.saveStreamResolutionLevel(1);
                } else if (id == R.id.save_2k) {
                    MainApplication.getApplication().videoWidthSave = 2048;
                    MainApplication.getApplication().videoHeightSave = 1080;
                } else if (id == R.id.save_1080p) {
                    MainApplication.getApplication().videoWidthSave = 1920;
                    MainApplication.getApplication().videoHeightSave = 1080;
                    ToastUtils.show(R.string.choose_1080_tip);
                    if (!MainApplication.VIDEO1080P_SUPPORT) {
                        AppUtils.saveStreamResolutionLevel(1);
                    } else {
                        AppUtils.saveStreamResolutionLevel(2);
                    }
                } else if(id == R.id.save_video_4k){
                    ToastUtils.show(R.string.choose_1080_tip);
                    MainApplication.getApplication().videoWidthSave = 2560;
                    MainApplication.getApplication().videoHeightSave = 1440;
                }
            }
        });
        // A getVidec_save value of "1" hides both 1080p and 2k, "2" shows only 1080p, "3" shows
        // only 2k, and any other value hides both. As with photo_size, it must not be null.
        if (mApplication.getDeviceDesc().getVidec_save().equals("1")) {
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getVidec_save().equals("2")) {
            save_1080p.setVisibility(View.VISIBLE);
            save_2k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getVidec_save().equals("3")) {
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.VISIBLE);
        } else {
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.GONE);
        }

        RadioButton orentation_auto = (RadioButton) findViewById(R.id.orentation_auto);
        RadioButton orentation_portrait = (RadioButton) findViewById(R.id.orentation_portrait);
        RadioButton orentation_landscape = (RadioButton) findViewById(R.id.orentation_landscape);
        orentation_auto.setChecked(false);
        orentation_portrait.setChecked(false);
        orentation_landscape.setChecked(false);
        // A portraitCodec of 0, 1 or 2 checks auto, portrait or landscape. The orientation switch
        // also sets 0 and 2, and both controls write orentation_mode.
        if (mApplication.portraitCodec == 0) {//默认自动
            orentation_auto.setChecked(true);
        } else if (mApplication.portraitCodec == 1) {
            orentation_portrait.setChecked(true);
        } else if (mApplication.portraitCodec == 2) {
            orentation_landscape.setChecked(true);
        }
        orentationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();
                if (id == R.id.orentation_auto) {
                    mApplication.portraitCodec = 0;
                    editor.putInt("orentation_mode", 0);
                } else if (id == R.id.orentation_portrait) {
                    mApplication.portraitCodec = 1;
                    editor.putInt("orentation_mode", 1);
                } else if (id == R.id.orentation_landscape) {
                    mApplication.portraitCodec = 2;
                    editor.putInt("orentation_mode", 2);
                }
                editor.commit();
            }
        });
    }

    /**
     * 刷新页面
     */
    public void refresh() {
        // Restarts the screen in place: finish, then start the same intent with no animation, and
        // overridePendingTransition(0, 0) drops the transition as well. The old instance's
        // onDestroy tears down its worker, receiver and handler work, and the new instance
        // rebuilds everything in the new language.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    private void setColor() {
        setting_bg = (RelativeLayout) findViewById(R.id.setting_bg);
        set_toolbar = (RelativeLayout) findViewById(R.id.set_toolbar);
        scroll = (LinearLayout) findViewById(R.id.scroll);
        operation = (RelativeLayout) findViewById(R.id.operation);
        help_bg = (RelativeLayout) findViewById(R.id.help_bg);
        set_bg = (RelativeLayout) findViewById(R.id.set_bg);

        lan_bg = (RelativeLayout) findViewById(R.id.lan_bg);
        photo_bg = (RelativeLayout) findViewById(R.id.photo_bg);
        video_bg = (RelativeLayout) findViewById(R.id.video_bg);
        orentation_bg = (RelativeLayout) findViewById(R.id.orentation_bg);
        orentation_portrait_l = (LinearLayout) findViewById(R.id.orentation_portrait_l);

        // The photo and video sections are hidden only for one specific app name while no client
        // is connected. The portrait row is made visible in every case.
        if (!ClientManager.getClient().isConnected() && getString(R.string.app_name).equals("KAI FPV")) {
            photo_bg.setVisibility(View.GONE);
            video_bg.setVisibility(View.GONE);
        }
        orentation_portrait_l.setVisibility(View.VISIBLE);

    }

    /**
     * Rows keep their layout visibility unless turned on here. Roll is always turned on and the
     * others only when DeviceDesc reports the capability; this method never hides a row.
     */
    private void showUI() {//根据不同UI修改默认图标显示
        //图标显示（默认显示）
        linearRoll.setVisibility(View.VISIBLE);
        //其他图标显示配置文件设置的内容
        if(mApplication.getDeviceDesc().isFixedheight_state()){//定高锁定
            linearHold.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isLight_state()){
            linear_light.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isBody_state()){
            linearFollow.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isPlam_state()){
            linearPalm.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isPano_state()){
            linearPano.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isBizhang_state()){
            linearBz.setVisibility(View.VISIBLE);
        }
        if(mApplication.getDeviceDesc().isPip_state()){
            linearPip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "-null" when no version is found. With type 0 the JSON stored under
     * device_version_msg is parsed by ParseHelper, and a null parse result keeps the default.
     * Otherwise DeviceDesc's firmware version is used when DeviceDesc exists.
     */
    private String getDeviceVersion() {
        String devVer = "-null";
        if (type == 0) {
            SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
            String deviceVersionJson = sp.getString("device_version_msg", null);
            DeviceVersionInfo versionInfo = ParseHelper.parseDeviceVersionText(deviceVersionJson);
            Dbug.i(tag, "ac52");
            if (versionInfo != null) {
                devVer = versionInfo.getFirmwareVersion();
            }
        } else {
            Dbug.i(tag, "ac54");
            DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
            if (deviceDesc != null) {
                devVer = deviceDesc.getFirmware_version();
                Dbug.i(tag, "ac56");
            }
        }
        return devVer;
    }

    /**
     * Joins Build fields into label:value lines separated by newlines, with no trailing newline.
     * getRadioVersion returns null when the radio version is unknown, and that prints as "null".
     */
    private String getDeviceInfo() {
        StringBuffer deviceInfo = new StringBuffer();
        String MAINBOARD = "主板：" + android.os.Build.BOARD;
        deviceInfo.append(MAINBOARD);
        String SYSBOOT = "系统启动程序版本号：" + android.os.Build.BOOTLOADER;
        deviceInfo.append("\n" + SYSBOOT);
        String SYSCOMP = "系统定制商：" + android.os.Build.BRAND;
        deviceInfo.append("\n" + SYSCOMP);
        String CUPINS = "cpu指令集：" + android.os.Build.CPU_ABI;
        deviceInfo.append("\n" + CUPINS);
        String CUPINS2 = "cpu指令集2：" + android.os.Build.CPU_ABI2;
        deviceInfo.append("\n" + CUPINS2);
        String PC = "设置参数：" + android.os.Build.DEVICE;
        deviceInfo.append("\n" + PC);
        String SHOWPC = "显示屏参数：" + android.os.Build.DISPLAY;
        deviceInfo.append("\n" + SHOWPC);
        String GUBAN = "无线电固件版本：" + android.os.Build.getRadioVersion();
        deviceInfo.append("\n" + GUBAN);
        String STBS = "硬件识别码：" + android.os.Build.FINGERPRINT;
        deviceInfo.append("\n" + STBS);
        String YIN = "硬件名称：" + android.os.Build.HARDWARE;
        deviceInfo.append("\n" + YIN);
        String WLB = "HOST:" + android.os.Build.HOST;
        deviceInfo.append("\n" + WLB);
        String WLBS = "修订版本列表：" + android.os.Build.ID;
        deviceInfo.append("\n" + WLBS);
        String SCS = "硬件制造商：" + android.os.Build.MANUFACTURER;
        deviceInfo.append("\n" + SCS);
        String VER = "版本：" + android.os.Build.MODEL;
        deviceInfo.append("\n" + VER);
        String SNAME = "硬件序列号：" + android.os.Build.SERIAL;
        deviceInfo.append("\n" + SNAME);
        String CHANGSHANG = "手机制造商：" + android.os.Build.PRODUCT;
        deviceInfo.append("\n" + CHANGSHANG);
        String BB = "描述Build的标签：" + Build.TAGS;
        deviceInfo.append("\n" + BB);
        String BBS = "TIME:" + android.os.Build.TIME;
        deviceInfo.append("\n" + BBS);
        String LEIXING = "builder类型：" + android.os.Build.TYPE;
        deviceInfo.append("\n" + LEIXING);
        String LIU = "USER:" + android.os.Build.USER;
        deviceInfo.append("\n" + LIU);

        return deviceInfo.toString();
    }

    /**
     * 得到全部的RAM：
     */
    public void getTotalMemory() {
        // Logs each line of /proc/meminfo under the deviceInfo tag with a "---" prefix. A read
        // failure is caught, and nothing is reported.
        String path = "/proc/meminfo";// 系统内存信息文件
        String line;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            while ((line = reader.readLine()) != null) {
                Dbug.i("deviceInfo", "---" + line);
            }
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * 得到硬件信息
     */
    public void getHardware() {
        // Same logging pattern for /proc/hardware, with each line prefixed by "-hw-". A missing
        // file ends in the empty catch.
        String path = "/proc/hardware";// 系统信息文件
        String line;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            while ((line = reader.readLine()) != null) {
                Dbug.i("deviceInfo", "-hw-" + line);
            }
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * 得到fb
     */
    public void getfb() {
        // Same logging pattern for /proc/fb, with each line prefixed by "-fb-".
        String path = "/proc/fb";// 系统信息文件
        String line;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            while ((line = reader.readLine()) != null) {
                Dbug.i("deviceInfo", "-fb-" + line);
            }
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Logs /proc/cpuinfo line by line with the same "---" prefix that getTotalMemory uses.
     */
    public void getCpuInfo() {
        String path = "/proc/cpuinfo";// 系统CPU信息文件
        String line;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            while ((line = reader.readLine()) != null) {
                Dbug.i("deviceInfo", "---" + line);
                if (line.contains("Hardware")) {
                    if (line.contains("Qualcomm")) {
                        if (line.contains("SDM")) {
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * The KB step divides as float, so the fraction is kept through the later steps.
     * For example 1536 gives "1.50KB" and 1,572,864 gives "1.50MB". Values below 1024, including
     * negatives, print with two decimals and no suffix. GB is the largest unit.
     */
    public String formatSize(long size) {
        String suffix = null;
        float fSize = 0;

        if (size >= 1024) {
            suffix = "KB";
            fSize = size / 1024f;
            if (fSize >= 1024) {
                suffix = "MB";
                fSize /= 1024;
            }
            if (fSize >= 1024) {
                suffix = "GB";
                fSize /= 1024;

            }
        } else {
            fSize = size;
        }
        // "#0.00" prints at least one integer digit and exactly two decimals, so 512 gives
        // "512.00" and 0.5 gives "0.50". DecimalFormat rounds half-even by default.
        DecimalFormat df = new DecimalFormat("#0.00");
        StringBuilder resultBuffer = new StringBuilder(df.format(fSize));
        if (suffix != null) resultBuffer.append(suffix);

        return resultBuffer.toString();
    }

    /**
     * The dialog and its listener are built once and reused on later calls. Disagree dismisses
     * first, then clears isHasAgree and has_agreed_with_agreement; agree sets both to true before
     * dismissing. The text links use the same locale test as the agreement and policy entries:
     * type 1 opens the agreement, type 2 the policy, and any other type opens nothing.
     */
    private void showUserDialog() {
        if (userAgreementDialog == null) {
            userAgreementDialog = new UserAgreementDialog(this, new UserAgreementDialog.OnUserAgreementListener() {
                @Override
                public void onNegativeClick() {//取消
                    userAgreementDialog.dismiss();
                    mApplication.isHasAgree = false;
                    com.Util.PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", false);
                }

                @Override
                public void onPositiveClick() {//同意
                    mApplication.isHasAgree = true;
                    com.Util.PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", true);
                    userAgreementDialog.dismiss();
                }

                @Override
                public void onTextClick(int type) {//1:用户协议 2:隐私政策
                    Locale locale;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                    else
                        locale = Resources.getSystem().getConfiguration().locale;
                    //当前应用语言
                    String language = locale.getLanguage();
                    String region_area = language + "-" + locale.getCountry();
                    boolean isZh = region_area.contains("zh") || region_area.contains("CN");
                    if (type == 1) {
                        String filename = isZh ? "user_agreement.html" : "user_agreement_en.html";
                        PdfDialog pdfDialog = new PdfDialog(SettingActivity.this, filename);
                        pdfDialog.show();
                    } else if (type == 2) {
                        String filename = isZh ? "user_policy_hf.html" : "user_policy_en.html";
                        PdfDialog pdfDialog2 = new PdfDialog(SettingActivity.this, filename);
                        pdfDialog2.show();
                    }
                }
            });
        }
        userAgreementDialog.show();
    }

}
