package com.alrenia.rxdrone;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.Util.FileUtil;
import com.Util.ble.BluetoothEventListener;
import com.Util.ble.StreamingCtrlManager;
import com.Util.ble.WatchManager;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.fh.util.OnUSBCallBack;
import com.fh.util.ProtocolOfQZ;
import com.fh.util.ToastUtils;
import com.alrenia.bean.FileInfo;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.service.hdservice.HttpDownloadService;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.RenderImageThread;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.task.MediaTask;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.activity.AlbumListActivity;
import java.util.List;

/**
 * Manual flight screen. It shows the live stream and joystick view, and toggles VR, face/body
 * follow, palm video, palm follow and MV mode. These modes exclude one another through the flags
 * checked at the top of each click handler.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {
    LinearLayout video_layout;
    private boolean isRecording;//录像标志
    private boolean menuShow;//主菜单隐藏显示标志
    ManualView manualView;//摇杆视图
    public IjkVideoView mStreamView1;
    private MyProgressBar download_progress;
    private Handler rcHandler;
    private final Handler mHandler;
    private Handler sendHandler;
    private HandlerThread sendThread;
    private Handler workHandler;

    ImageView bat_warnning;
    ImageView btn_speed;
    ImageView calibration;
    ImageView con_backc;
    ImageView con_drawline;
    ImageView con_face;
    ImageView con_file;
    ImageView con_file1;
    ImageView con_filter;
    ImageView con_hide;
    ImageView con_menu;
    ImageView con_music;
    ImageView con_music_select;
    ImageView con_return;
    ImageView con_rockercon;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_rotation;
    ImageView hd_ac;
    ImageView open_palmVideo;
    ImageView palm_follow;
    ImageView return_control;
    ImageView rollView;
    ImageView switchCamera;
    ImageView switchCamera2;
    TextView tvMusicName;
    ImageView vr;
    TextView waitting;
    private boolean drawline;

    boolean isRegistered;
    private int mSpeed;

    private boolean isRoker;//是否启用双摇杆
    private boolean isSwitchCamera;
    private boolean isSecondCamera;
    private ProtocolBase mProtocolBase;
    private boolean isPortrait = false;

    private boolean isVr;//是否开启vr模式
    private boolean isShowPtz;//是否显示云台操作界面
    private float videoAngle;
    private boolean followFaceMode;//是否处于人脸追踪状态
    DetectorThread detectorThread;
    private int followMode;//1人脸跟随模式，2人体跟随模式
    private boolean followFBMode;
    private boolean isOnPause;
    private MediaScannerConnection mMediaScannerConnection;
    private VideoCapture mVideoCapture;
    private boolean followPalm;//是否处于掌心跟随状态
    Runnable holdRunnable;

    private boolean mIsBiZhang;//避障模式
    private Bitmap bmpThumb;
    private Runnable thumRunnable;
    private boolean palmVideo;
    private RectView mRectView;

    private boolean isRecordPrepared;
    private VideoRecord mRecordVideo;
    private MediaTask photoTask;
    private List<FileInfo> selectedList;
    private int dataWidth;
    private int dataHeight;
    private boolean isOpenSecondCamera;//是否打开两个预览
    private boolean isFix;
    private boolean isMVMode;//是否处于mv模式
    Runnable downloadRunnable;

    private RealtimeStream mRealtimeStream;
    private OnRealTimeListener realtimePlayerListener;
    private final BroadcastReceiver mReceiver;
    private Runnable switchCameraRunnable;
    private final BluetoothEventListener mEventListener;
    private OnUSBCallBack onUSBCallBack;

    RelativeLayout ptz_layout;
    private int mFuncNUm;

    /**
     * Brings the screen back to an idle state before it leaves the foreground. Control channels
     * are reset, VR is left, recording is stopped, stream and capture objects are dropped, and
     * every follow/palm/draw-line mode is cleared.
     */
    @Override
    protected void onPause() {
        Dbug.i(TAG, "SwitchTest ControlActivity onPause Start");
        super.onPause();
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProtocolBase.setLocalSpeed(mSpeed);
        if (clientGPS != null && MainApplication.PLANE_TYPE == 2)
            clientGPS.closeRts();
        mIsBiZhang = false;
        mProtocolBase.setChannel1(128);
        mProtocolBase.setChannel2(128);
        mProtocolBase.setChannel3(128);
        mProtocolBase.setChannel4(128);

        // vr() toggles isVr, so it is called only while VR is on. Its early returns (no
        // connection, isFix, rear camera) leave isVr unchanged.
        if (isVr)
            vr(null);
        closeRTS(4);
        isSwitchCamera = false;
        // Stops the recording both when it is running and when it has only been prepared.
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
            waitting.setVisibility(View.GONE);
        }
        isOnPause = true;

        if (followFBMode)
            setMode(null);

        // The listener is detached while the reference is still held; once the field is nulled it
        // can no longer be reached.
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream = null;
        }
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. mReceiver must therefore be registered whenever onPause runs.
        unregisterReceiver(mReceiver);
        isRegistered = false;
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        followPalm = false;
        palmVideo = false;
        followFBMode = false;
        palm_follow.setImageResource(R.drawable.bg_palm);
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.drawable.bg_trail);
        // -1 means no palm function. openPalmVideo sets 2 and setPalmFollow sets 6.
        mFuncNUm = -1;


        // The task is stopped first, then released and its thread ended. The field is nulled so a
        // later pause skips this block.
        if (photoTask != null) {
            photoTask.tryToStopTask();
            if (selectedList != null)
                selectedList.clear();
            photoTask.release();
            photoTask.interrupt();
            photoTask.quit();
            photoTask = null;
        }
        // Drops a pending download update so the progress bar is not shown again after it is
        // hidden here.
        mHandler.removeCallbacks(downloadRunnable);
        download_progress.setVisibility(View.GONE);

        if (bmpThumb != null)
            mHandler.post(thumRunnable);


        Dbug.i(TAG, "ConnectionMSG:HD onPause isRegistered= " + isRegistered);
        if (isRegistered) {
            unregisterReceiver(mReceiver);
            isRegistered = false;
        }
        manualView.uninitSensor();
        Dbug.i(TAG, "SwitchTest ControlActivity onPause End");

    }


    /**
     * ProtocolOfQZ, StreamingCtrlManager and WatchManager are reached through getInstance() and
     * outlive this activity. Every listener registered with them must be removed here, or they
     * keep calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Dbug.i(TAG, "SwitchTest ControlActivity onDestroy Start");

        ProtocolOfQZ.getInstance().unregisterListener(onUSBCallBack);
        ProtocolOfQZ.getInstance().unregisterProtocolListener();
        ProtocolOfQZ.getInstance().unregisterGpsListener();
        closeBleRts();
        StreamingCtrlManager.getInstance().unregisterGpsListener();
        StreamingCtrlManager.getInstance().unregisterOnReadInfoCallback();
        WatchManager.getInstance().getBluetoothHelper().removeBluetoothEventListener(mEventListener);

        stopService(new Intent(this, HttpDownloadService.class));
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        followPalm = false;
        palmVideo = false;
        isOnPause = false;
        releasePlayer();

        // A recycled bitmap can no longer be drawn, so the field is nulled as well.
        if (bmpThumb != null) {
            bmpThumb.recycle();
            bmpThumb = null;
        }
        // A null token makes removeCallbacksAndMessages drop every pending message and runnable on
        // that handler.
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (rcHandler != null) {
            rcHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }

        // The recorder is closed only when it was prepared.
        if (isRecordPrepared && mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        // HandlerThread.getLooper() returns null for a thread that was never started, so
        // sendThread must have been started before this runs.
        sendThread.getLooper().quit();
        sendThread.quit();
        closeGpsUdp();
        closeUdpVideo();
        super.onDestroy();
        Dbug.i(TAG, "SwitchTest ControlActivity onDestroy END");
    }


    /**
     * 切换摄像头
     */
    void switchCamera(View v) {
        // Order of refusals: follow modes, then connection, then rear-camera availability, then
        // VR. Only the first failing check shows its toast.
        if (followFBMode) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if (followPalm) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if (!mApplication.getConncetion()) {
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        hd_ac.setImageResource(R.color.black);
        // PLANE_TYPE 2 reads the camera count from the device description. Other types read the
        // rear-view flag from the settings info.
        if (MainApplication.PLANE_TYPE == 2) {
            if (mApplication.getDeviceDesc().getCamera_num() < 2) {
                ToastUtils.show(R.string.no_rearCamera);
                return;
            }
        } else {
            if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                ToastUtils.show(R.string.no_rearCamera);
                return;
            }
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        mRectView.setVisibility(View.GONE);
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        palm_follow.setImageResource(R.drawable.bg_palm);
        mFuncNUm = -1;
        // The switch path depends on PLANE_TYPE: 2 goes through clientGPS, 3 through
        // StreamingCtrlManager, and any other value posts switchCameraRunnable on mHandler.
        if (MainApplication.PLANE_TYPE == 2) {
            if (clientGPS != null)
                clientGPS.swRearRts();
        } else if (MainApplication.PLANE_TYPE == 3) {
            StreamingCtrlManager.getInstance().switchCamera();
        } else {
            if (mHandler != null)
                mHandler.post(switchCameraRunnable);
        }
    }


    void rotationBtnClick(View view) {

        // Portrait_camera_state 0 only rotates the screen, 2 only toggles the second camera, and 1
        // does both.
        if (mApplication.getDeviceDesc().getPortrait_camera_state() != 2) {
            if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // Going to portrait clears isSecondCamera. With state 1 the block below then takes
                // the else branch and opens the second camera. Example: landscape with
                // isSecondCamera true becomes portrait with the second camera opened.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isSecondCamera = false;
            }
        }
        if (mApplication.getDeviceDesc().getPortrait_camera_state() != 0) {
            if (isSecondCamera) {
                con_rotation.setImageResource(R.drawable.btn_qiehuan_p);
                mApplication.getDeviceSettingInfo().setCameraType(0);
                isSwitchCamera = true;
                closeRTS(5);
                isSecondCamera = false;
                isOpenSecondCamera = false;
            } else {
                con_rotation.setImageResource(R.drawable.btn_qiehuan_p_pre);
                isOpenSecondCamera = true;
                closeRTS(6);
                isSecondCamera = true;
            }
        }
        // Every press of this button also ends draw-line mode.
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.drawable.bg_trail);
    }


    /**
     * vr模式切换
     */
    void vr(View view) {

        if (!mApplication.getConncetion()) {
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        // Palm follow is switched off before VR is entered; setPalmFollow toggles it.
        if (followPalm) {
            setPalmFollow(null);
        }

        isVr = !isVr;
        // Leaving VR restores the normal layout. In portrait, aspect 3 is used only for the second
        // camera with portrait_camera_state 1, otherwise 0. In landscape the aspect is always 3.
        // Screen mode 3 is used only for square frames and a forward rotation other than 90.
        // Example: 720x720 gives mode 3, 1280x720 gives mode 0.
        if (!isVr) {
            video_layout.setBackgroundColor(getResources().getColor(R.color.tranlate, getTheme()));
            if (isPortrait) {
                if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1)
                    (mStreamView1).setAspectRatio(3);
                else
                    mStreamView1.setAspectRatio(0);
                mStreamView1.setScreenMode(0);

            } else {
                if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                    (mStreamView1).setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                } else {
                    if (dataWidth == dataHeight) {
                        (mStreamView1).setAspectRatio(3);
                        mStreamView1.setScreenMode(3);
                    } else {
                        (mStreamView1).setAspectRatio(3);
                        mStreamView1.setScreenMode(0);
                    }
                }
            }

            mStreamView1.invalidate();
            visibleView(false);
        } else {
            // Entering VR resets the video angle and closes the PTZ panel if it is shown.
            video_layout.setBackgroundColor(getResources().getColor(R.color.black, getTheme()));
            (mStreamView1).setBackground(null);
            (mStreamView1).setAspectRatio(3);
            (mStreamView1).invalidate();
            hd_ac.setImageResource(R.color.black);
            videoAngle = 0;
            if (isShowPtz)
                showPtz();
            resetRS();
            (mStreamView1).setScreenMode(1);
        }
        // Called on both paths so the rectangle view always matches isVr.
        mRectView.setVR(isVr, MainApplication.screenWidth, MainApplication.screenHeight);
    }

    void roll_center(View v) {
        roll(v);
    }

    void roll(View view) {
        if (!mApplication.getConncetion())
            return;
        mProtocolBase.setRollCheckEnabled(true);
        rollView.setImageResource(R.drawable.bg_roll_press);
        con_roll_center.setImageResource(R.drawable.bg_roll_press);
        // Earlier posts are not removed here, so repeated taps each schedule holdRunnable 4 s
        // later.
        mHandler.postDelayed(holdRunnable, 4000);
    }


    void retrun(View view) {
        if (!mApplication.getConncetion())
            return;
        mProtocolBase.rth();

        con_return.setImageResource(R.drawable.btn_return_home);
        // Cancels any pending holdRunnable, including one scheduled by roll(), and reschedules it
        // 1 s from now.
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * 选择模式
     */
    void chooseMode(View view) {
        if (!isPlayingAll())
            return;
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        // Each press flips between face (followMode 1) and body (followMode 2).
        followFaceMode = !followFaceMode;
        if (followFaceMode) {
            con_face.setImageResource(R.drawable.bg_face);
            followMode = 1;
        } else {
            con_face.setImageResource(R.drawable.bg_body);
            followMode = 2;
        }
        // A detector already running in body mode is re-initialised in place; any other state
        // builds it through setDetector.
        if (detectorThread != null && detectorThread.isRunning() && detectorThread.isBody()) {
            detectorThread.init(followMode);
            return;
        }
        setDetector(followMode, true);
    }

    void openPalmVideo(View view) {
        if (!isPlayingAll())
            return;
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        setRectView();
        // Palm video and palm follow exclude each other, so enabling either one clears the other's
        // flag and icon.
        palmVideo = !palmVideo;
        palm_follow.setImageResource(R.drawable.bg_palm);
        followPalm = false;
        if (palmVideo) {
            mFuncNUm = 2;
            mRectView.setLines(true);
            open_palmVideo.setImageResource(R.drawable.bg_palm1_press);
            mRectView.setVisibility(View.VISIBLE);
            startPalmVideo();

        } else {
            mFuncNUm = -1;
            mRectView.setVisibility(View.GONE);
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            stopDeteThread();
        }
    }


    void setPalmFollow(View view) {
        if (!isPlayingAll()) {
            return;
        }
        // Palm follow is refused while drawing a line, in fix mode, in VR, or on the rear camera.
        if (drawline) {
            ToastUtils.show(R.string.huaxian);
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        setRectView();
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        palmVideo = false;
        followPalm = !followPalm;
        if (!followPalm) {
            mFuncNUm = -1;
            mProtocolBase.setPalmFollow(false);
            mRectView.setVisibility(View.GONE);
            palm_follow.setImageResource(R.drawable.bg_palm);
            stopDeteThread();
        } else {
            // The device flag is sent before the local detector starts. The PTZ panel is closed
            // because palm follow uses the full view.
            mProtocolBase.setPalmFollow(true);
            mRectView.setLines(false);
            palm_follow.setImageResource(R.drawable.bg_palm_pre);
            mFuncNUm = 6;
            mRectView.setVisibility(View.VISIBLE);
            startPalmFollow();
            resetRS();
            if (isShowPtz)
                showPtz();
        }
    }

    private void openAlbum(View view) {
        // The scanner connection is created once and reused. Scanning starts only in
        // onMediaScannerConnected, while the album opens at once without waiting for the scan.
        if (mMediaScannerConnection == null) {
            mMediaScannerConnection = new MediaScannerConnection(HDManualCtrlActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    FileUtil.scanFile(mMediaScannerConnection, AppUtils.getCameraPath(), false);
                    FileUtil.scanFile(mMediaScannerConnection, AppUtils.getCameraPath(), true);
                }

                @Override
                public void onScanCompleted(String s, Uri uri) { }
            });
        }
        if (!mMediaScannerConnection.isConnected())
            mMediaScannerConnection.connect();

        AlbumListActivity.start(this, true);
    }


    /**
     * Switches the control bar between MV mode (true) and flight controls (false).
     */
    private void visibleMusic(boolean ischecked) {
        if (ischecked) {
            if (mApplication.getConncetion())
                hd_ac.setImageResource(R.color.black);
            if (isRoker) {
                con_hide.setImageResource(R.drawable.mv_game_pre);
            } else {
                con_hide.setImageResource(R.drawable.mv_game);
            }

            // These static flags are read by RenderImageThread, so they change rendering for every
            // instance, not only this screen.
            RenderImageThread.iSMVmode = true;
            RenderImageThread.isRev = true;
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.INVISIBLE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.INVISIBLE);
            switchCamera2.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.INVISIBLE);
            con_music.setVisibility(View.INVISIBLE);
            con_backc.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);

            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            bat_warnning.setVisibility(View.INVISIBLE);
        } else {
            RenderImageThread.iSMVmode = false;
            RenderImageThread.isRev = false;
            hd_ac.setImageResource(R.color.black);
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);

            con_rockercon.setVisibility(View.VISIBLE);

            con_music.setVisibility(View.VISIBLE);
            con_backc.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);

            con_music_select.setVisibility(View.INVISIBLE);
            tvMusicName.setVisibility(View.INVISIBLE);
            con_rotate.setVisibility(View.GONE);
            // On return, the PTZ panel is shown only when the main menu is hidden and MV mode is
            // off.
            if (!menuShow) {
                if (!isMVMode)
                    ptz_layout.setVisibility(View.VISIBLE);
            }
        }
    }

}
