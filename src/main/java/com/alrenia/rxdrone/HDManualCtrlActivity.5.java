package com.alrenia.rxdrone;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import com.Util.LiveStreamManager;
import com.Util.PreferencesHelper;
import com.Util.json.JSonManager;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.device.cmd.CommandBus;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.utils.Code;

public class HDManualCtrlActivity extends BaseActivity
        implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {
    private HandlerThread sendThread;
    private Handler sendHandler;
    ImageView open_palmVideo, palm_follow, takephoto, takevideo;
    ManualView manualView;
    private boolean chooseFix;
    private boolean isOnPause;
    Button con_fix;
    private int mFuncNUm;
    private boolean clickButton;
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    private int dataWidth, dataHeight, filterNumber = 0;
    private ProtocolBase mProtocolBase;
    private boolean isTakeOnMediaPhoto;
    private boolean isSecondCamera;
    boolean isRegistered, isRearCamrea;
    private OnRealTimeListener realtimePlayerListener;
    private Handler rcHandler, workHandler, hRecTime;
    public IjkVideoView mStreamView1;
    private RealtimeStream mRealtimeStream;
    boolean firstFrame;
    private int recordStatus, mCameraType, revstate;
    private int screenRotation = 1;
    private boolean isAdjustResolution, takeFromScreen;
    private boolean isSecondCameraExit,isOpenSecondCamera,isSwitchCamera;
    private int playbackMode;
    private boolean isMVMode;
    private boolean rtsOpenFailed;
    private boolean hasFix;
    private boolean followFBMode;
    private final BroadcastReceiver mReceiver;
    private final Handler mHandler;

    private boolean isHold;

    private void handleCommand(CmdInfo cmdInfo) {
        String retParm;
        // set for the rear stream, so that it is not taken as the second camera
        boolean isPullStream = false;
        switch (cmdInfo.getTopic()) {
            case "APP_TAKE_PHOTO":
                takePhoto(takephoto);
                break;
            case "VIDEO_CTRL":
                if (cmdInfo.getParams() == null) return;
                retParm = cmdInfo.getParams().get("status");
                if (!TextUtils.isEmpty(retParm)) {
                    if ("1".equals(retParm)) {
                        recordStatus = 1;
                    } else {
                        recordStatus = 2;
                    }
                    Dbug.w(TAG, "state=" + retParm + ", dir=" + cmdInfo.getParams().get("path"));
                }
                break;
            case "PHOTO_CTRL":
                if (cmdInfo.getParams() == null) return;
                Dbug.i(TAG, "ConnectionMSG:-PHOTO_CTRL- photoDesc = " + cmdInfo.toString());
                retParm = cmdInfo.getParams().get("desc");
                if (!TextUtils.isEmpty(retParm)
                        && (!isTakeOnMediaPhoto || filterNumber != 0)) {
                    // The regex "\\\\" matches one literal backslash, so every backslash is
                    // removed before JSON parsing. For example, {\"name\":\"a.jpg\"} becomes
                    // {"name":"a.jpg"}.
                    String photoDesc = retParm.replaceAll("\\\\", "");
                    Dbug.w(TAG, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                    // Pending message 2561 is cancelled only when filterNumber is zero.
                    if (filterNumber == 0) {
                        mHandler.removeMessages(2561);
                    }
                    FileInfo info = JSonManager.parseFileInfo(photoDesc);
                    download(info);
                    showDownload(10);
                    Dbug.i(TAG, "ConnectionMSG:PHOTO_CTRL: " + info.toString());
                }
                break;
            // The next three cases fall through with no break, so every open-stream topic ends in
            // the OPEN_RT_STREAM setup.
            case "OPEN_PULL_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_REAR_RTS: ");
                isPullStream = true;
            case "OPEN_SECOND_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                // A pull stream falls through here too, but must not be marked as the second
                // camera.
                if (!isPullStream) {
                    isSecondCamera = true;
                }
            case "OPEN_FIX_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_FIX_RT_STREAM: ");
            case "OPEN_RT_STREAM": {
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_FRONT_RTS: "+cmdInfo.toString());
                SharedPreferences preferences;
                boolean isFront = mApplication.getDeviceSettingInfo().getCameraType() == 0;
                if (isFront) {
                    preferences = PreferencesHelper.getSharedPreferences("front_view_info");
                } else {
                    preferences = PreferencesHelper.getSharedPreferences("rear_view_info");
                }
                String format = cmdInfo.getParams().get("format");
                String fps = cmdInfo.getParams().get("fps");
                String rate = cmdInfo.getParams().get("rate");
                String w = cmdInfo.getParams().get("w");
                String h = cmdInfo.getParams().get("h");
                // If w or h is missing or not all digits, the value from the previous stream is
                // kept.
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w))
                    dataWidth = Integer.parseInt(w);
                if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h))
                    dataHeight = Integer.parseInt(h);
                firstFrame = true;
                mRealtimeStream = LiveStreamManager.getInstance(mApplication.getDeviceDesc().getNetMode());
                // The saved resolution, defaulting to 640x480, is applied only when live_v_format
                // is 0.
                if (preferences.getInt("live_v_format", 0) == 0) {
                    int width = preferences.getInt("live_v_width", 640);
                    int height = preferences.getInt("live_v_height", 480);
                    mRealtimeStream.setResolution(width, height);
                }
                // The reported fps is stored as both the front and the rear rate. The stream
                // itself still uses the saved live_v_fps, which defaults to 30.
                if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
                    int frameRate = Integer.parseInt(fps);
                    mApplication.getDeviceSettingInfo().setFrontRate(frameRate);
                    mApplication.getDeviceSettingInfo().setRearRate(frameRate);
                }
                mRealtimeStream.setFrameRate(preferences.getInt("live_v_fps", 30));
                mRealtimeStream.setSampleRate(preferences.getInt("live_a_sample", 8000));
                // Fields start at 0, so if no size was ever reported, 0 == 0 and takeFromScreen
                // becomes true.
                if (dataWidth == dataHeight) {
                    takeFromScreen = true;
                } else {
                    takeFromScreen = false;
                }
                initPlayer1("tcp://127.0.0.1:8082");
                isRearCamrea = !isFront;
                // These pending-switch flags are cleared only once a stream has actually opened.
                // The close handler below reads them to decide whether to reopen.
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                }
                if (chooseFix) {
                    chooseFix = false;
                }
                if (isOpenSecondCamera) {
                    isOpenSecondCamera = false;
                }
                checkCameraType();
                break;
            }
            case "APP_VIDEO_REC":
                retParm = cmdInfo.getParams().get("status");
                if ("1".equals(retParm)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300);
                }
                break;
            case "VIDEO_FINISH":
                if (cmdInfo.getParams() == null) return;
                if ("1".equals(cmdInfo.getParams().get("status"))) {
                    recordStatus = 1;
                } else {
                    recordStatus = 2;
                }
                retParm = cmdInfo.getParams().get("desc");
                if (!TextUtils.isEmpty(retParm)) {
                    String replaceParm = retParm.replaceAll("\\\\", "");
                    Dbug.w(TAG, "-VIDEO_FINISH- desc = " + replaceParm);
                }
                break;
            case "VIDEO_CYC_SAVEFILE": {
                if (cmdInfo.getParams() == null) return;
                boolean retStatus = "1".equals(cmdInfo.getParams().get("status"));
                Dbug.w(TAG, "cyc save video : " + retStatus);
                break;
            }
            // CLOSE_FIX_RT_STREAM sets hasFix and then falls through into the shared close
            // handling, as does CLOSE_SECOND_RT_STREAM.
            case "CLOSE_FIX_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-CLOSE_FIX_RT_STREAM: ");
                hasFix = true;
            case "CLOSE_SECOND_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-CLOSE_SECOND_RT_STREAM: ");
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM": {
                if (cmdInfo.getParams() == null) return;
                boolean result = "1".equals(cmdInfo.getParams().get("status"));
                Dbug.i(TAG, "close rt stream result : "
                        + result + ", isRTPlaying : " + isPlaying());
                // The stream is reopened only when the close succeeded and a resolution change,
                // camera switch, second-camera open or fix choice is pending. A plain close leaves
                // the stream closed.
                if (result && (isAdjustResolution || isSwitchCamera || isOpenSecondCamera || chooseFix)) {
                    if (isAdjustResolution) {
                        isAdjustResolution = false;
                    }
                    if (isSwitchCamera) {
                        isSwitchCamera = false;
                    }
                    Dbug.e(TAG, " ");
                    int protocol = mApplication.getDeviceDesc().getNetMode();
                    int port;
                    // In net mode 1, the front camera and the second camera both use 2224, and any
                    // other camera uses 2225. Every other mode uses 2229.
                    if (protocol == 1) {
                        port = (mApplication.getDeviceSettingInfo().getCameraType() == 0 || isOpenSecondCamera)
                                ? 2224 : 2225;
                    } else {
                        port = 2229;
                    }
                    createStream(port);
                }
                break;
            }
            case "PULL_APP_PHOTO":
                takePhoto(takephoto);
                break;
            case "PULL_APP_VIDEO":
                takeVideo(takevideo);
                break;
            case "PULL_VIDEO_STATUS": {
                if (cmdInfo.getParams() == null) return;
                String simpleName = cmdInfo.getParams().get("status");
                if ("1".equals(simpleName)) {
                    SharedPreferences pref = PreferencesHelper.getSharedPreferences(mApplication);
                    pref.getBoolean(AppUtils.getRearCameraKey(mApplication), false);
                    // If workHandler is still null, the status is dropped and nothing is
                    // scheduled.
                    if (workHandler != null) {
                        workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                                    Dbug.w(TAG, "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                    // Without a rear view, a running stream for camera type 1 is
                                    // closed. Message 7 is then rescheduled 500 ms later; removing
                                    // it first keeps at most one pending.
                                    if (isPlaying() && mCameraType == 1) {
                                        closeRTS(1);
                                        mHandler.removeMessages(7);
                                        mHandler.sendEmptyMessageDelayed(7, 500);
                                    }
                                }
                                syncRearCamera();
                            }
                        }, 100);
                    }
                }
                break;
            }
            case "NET_SCR":
                Dbug.w(TAG, " getTopic=" + cmdInfo.getTopic());
                cmdInfo.getParams();
                break;
            case "FLIGHT_FLIP":
                // The flag is cleared before the params check, so a reply without params still
                // consumes the click.
                if (clickButton) {
                    clickButton = false;
                    if (cmdInfo.getParams() == null) return;
                    String ret = cmdInfo.getParams().get("fsd");
                    if (ret != null) {
                        revstate = Integer.valueOf(ret);
                        DeviceClientCmd.getInstance().exchangeRev(revstate);
                    }
                }
                break;

            case "FILES_DELETE": {
                if (cmdInfo.getParams() == null) return;
                String status = cmdInfo.getParams().get("path");
                if (TextUtils.isEmpty(status)) {
                    // nothing is done when no path is reported
                }
                break;
            }
            case "SD_STATUS":
                Dbug.i(TAG, "tf status=" + cmdInfo);
                break;
            case "RT_TALK_CTL":
                if (cmdInfo.getParams() == null) return;
                "1".equals(cmdInfo.getParams().get("status"));
                break;
            default:
                break;
        }
    }

    private void handleCommandError(CmdInfo cmdInfo) {
        Dbug.e(TAG, "handleCommandError "+cmdInfo);
        switch (cmdInfo.getErrorType()) {
            case 6:
                // Error 6 only changes the UI when it answers a fix-stream close: the fix button
                // is hidden and hasFix is reset.
                if (cmdInfo.getTopic().equals("CLOSE_FIX_RT_STREAM")) {
                    con_fix.setVisibility(View.GONE);
                    hasFix = false;
                }
                break;
            case 11:
                // this error type is ignored
                break;
            case 15:
                syncRearCamera();
                break;
            // Error 16 means the device has no rear camera, so the camera type falls back to 0
            // (front).
            case 16:
                ToastUtils.show(R.string.no_rearCamera);
                syncRearCamera();
                mApplication.getDeviceSettingInfo().setCameraType(0);
                Dbug.w(TAG, "The device does not support rear camera");
                break;
            case 17:
                rtsOpenFailed = true;
                // When the second stream fails, a warning is shown and the rotation handler is
                // run. Any other failed stream is closed with closeRTS(2).
                if (cmdInfo.getTopic().equals("OPEN_SECOND_RT_STREAM")) {
                    Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                    ToastUtils.show(R.string.portrait_warning_msg);
                    isSecondCamera = true;
                    rotationBtnClick(null);
                    isSecondCameraExit = false;
                } else {
                    closeRTS(2);
                }
                break;
            default:
                // Error types not listed above are split further by topic, for logging only.
                String topic = cmdInfo.getTopic();
                switch (topic) {
                    case "MULTI_COVER_FIGURE":
                        Dbug.e(TAG, "data : " + cmdInfo.toString());
                        break;
                    case "VIDEO_CYC_SAVEFILE":
                        Dbug.w(TAG,
                                "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(cmdInfo.getErrorType()));
                        break;
                    default:
                        Dbug.e(TAG, "Device command error:" + cmdInfo);
                        break;
                }
        }
    }

    /**
     * mCameraType is only overwritten when the device setting differs from it.
     */
    private void checkCameraType() {
        final int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        if (mCameraType == cameraType) {
            return;
        }
        mCameraType = cameraType;
    }

    private void updateModeUI(int playback) {
        if (playbackMode != playback) {
            playbackMode = playback;
        }
        syncRearCamera();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenRotation = windowManager.getDefaultDisplay().getRotation();
        // The second camera is used only in rotation 0 with portrait camera state 1. Unlike the
        // close handler, the port chosen below ignores that flag.
        if (screenRotation == 0 && mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
            isOpenSecondCamera = true;
        } else {
            isOpenSecondCamera = false;
        }
        int protocol = mApplication.getDeviceDesc().getNetMode();
        int port;
        if (protocol == 1) {
            port = mApplication.getDeviceSettingInfo().getCameraType() != 0
                    ? 2225 : 2224;
        } else {
            port = 2229;
        }
        tryToOpenStream(port);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommandBus.getInstance().register(this);
    }

    private void registerBroadcast() {
        // isRegistered guards registration, because onResume calls this on every resume.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("com.jieli.dv.running2_projection_status");
            filter.addAction("com.jieli.dv.running2_format_sdcard");
            filter.addAction("com.jieli.dv.running2_emergency_video_state");
            filter.addAction("gesture_take");
            filter.addAction("gesture_takevideo");
            filter.addAction("time_finish");
            filter.addAction("time_finish_video");
            filter.addAction("dete_body");
            filter.addAction("com.jieli.dv.running2_heartbeat_timeout");
            filter.addAction("com.jieli.dv.running2_connection_timeout");
            filter.addAction("stop_record");
            filter.addAction("ACTION_CONNECT");
            filter.addAction("ACTION_CONNECT");
            filter.addAction("com.jieli.dv.running2_take_video");
            filter.addAction("com.jieli.dv.running2_take_photo");
            filter.addAction("com.jieli.dv.running2_dev_access");
            // Only API 26 and above have the registerReceiver overload that takes flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
            isRegistered = true;
        }
    }


    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    private boolean isPlayingAll() {
        // Plane types 2 and 3 count as playing even without a receiving stream.
        return ((mRealtimeStream != null && mRealtimeStream.isReceiving()) || MainApplication.PLANE_TYPE == 2 || MainApplication.PLANE_TYPE == 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerBroadcast();
        Dbug.i(TAG, "ConnectionMSG:HD onResume isRegistered= " + isRegistered+ " ,playing " + isPlayingAll());
        // These handlers are created once and kept across resumes. sendHandler needs sendThread to
        // be started already, since it uses its looper.
        if (hRecTime == null)
            hRecTime = new Handler();
        if (rcHandler == null)
            rcHandler = new Handler();
        if (sendHandler == null)
            sendHandler = new Handler(sendThread.getLooper(), null);
        if (!followFBMode) {
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            palm_follow.setImageResource(R.drawable.bg_palm);
            mFuncNUm = -1;
        }
        if (isMVMode) {
            visibleMusic(isMVMode);
        }
        if (isOnPause) {
            isOnPause = false;
        }
        // initComm makes client calls, so it runs on workHandler rather than on the UI thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                initComm();
            }
        });
        // Channel 3 is sent as 128 while holding and 0 otherwise, matching the hold state given to
        // manualView.
        manualView.setHold(!isHold);
        if (!isHold) {
            mProtocolBase.setChannel3(0);
        } else {
            mProtocolBase.setChannel3(128);
        }
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenRotation = windowManager.getDefaultDisplay().getRotation();
        manualView.initSensor(mApplication.getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    private void initComm() {
        // Device settings are pushed and the stream is opened only while the command client is
        // connected. 257 is the playback mode passed on.
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToSetTimeWatermark(false, sendResponse);
            ClientManager.getClient().tryToSetPhotoQuality(2, sendResponse);
            DeviceClientCmd.getInstance().checkFixRTS();
            updateModeUI(257);
        }
        if (mApplication.connectedBle) {
            // initComm runs on workHandler, so the view change must be posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStreamView1.setVisibility(View.VISIBLE);
                }
            });
        } else if (mApplication.connectedWifi){
            startGpsUdp();
            // The GPS client's stream is opened only for plane type 2.
            if (clientGPS != null && MainApplication.PLANE_TYPE == 2) {
                clientGPS.openRts();
            }
        }
    }

    public void tryToOpenStream(int port) {
        createStream(port);
    }

    /**
     * Net mode 0 needs the device address plus the port; mode 1 needs only the port. Negative or
     * other modes create nothing.
     */
    private void createStream(int port) {
        int protocol = mApplication.getDeviceDesc().getNetMode();
        if (protocol < 0) {
            Dbug.e(TAG, "Unknown protocol:" + protocol);
            return;
        }

        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        // The listener is registered before the receiving check, so an already running stream also
        // reports to this activity.
        mRealtimeStream.registerStreamListener(
                realtimePlayerListener);
        Dbug.i(TAG, "ConnectionMSG- createStream==protocol=" + protocol+", port="+port
                +", "+mRealtimeStream.isReceiving());
        // A stream that is already receiving is left as it is and not created again.
        if (mRealtimeStream.isReceiving()) {
            Dbug.w(TAG, "It's streaming");
            return;
        }
        boolean constructed = false;
        if (protocol == 0) {
            String address = ClientManager.getClient().getAddress();
            if (!TextUtils.isEmpty(address)) {
                constructed = mRealtimeStream.create(port, address);
            } else {
                Dbug.e(TAG, "IP is null");
            }
        } else if (protocol == 1) {
            constructed = mRealtimeStream.create(port);
        } else {
            Dbug.e(TAG, "Unknown protocol:" + protocol);
        }

        if (constructed) {
            // The socket timeout is 5 * 1000 = 5000 ms.
            mRealtimeStream.setSoTimeout(5 * 1000);
            mRealtimeStream.useDeviceTimestamp(true);
            mRealtimeStream.configure(6666, 1234);
            // Any pending message 26 is removed before the new one is scheduled 100 ms later, so
            // only one is ever queued.
            mHandler.removeMessages(26);
            mHandler.sendEmptyMessageDelayed(26, 100);
            Dbug.i(TAG, "ConnectionMSG Create client success");
        } else {
            // A stream that failed to construct is closed, so the next call starts from a closed
            // stream.
            if (mRealtimeStream != null) mRealtimeStream.close();
            Dbug.i(TAG, "ConnectionMSG Create client failed");
        }
    }
}
