package com.alrenia.rxdrone;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.Util.FileUtil;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.TimeFormate;
import com.alrenia.bean.FileInfo;
import com.alrenia.bean.MediaTaskInfo;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.GpsFuncDialog;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.MediaTask;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.bean.Song;

import io.microshow.rxffmpeg.VideoUitls;
import java.io.File;
import java.util.List;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

    private final Handler mHandler;

    private boolean issave;
    private boolean isMotion;

    public IjkVideoView mStreamView1;
    public int MAX_VID_DURATION;
    RelativeLayout ptz_layout;
    TextView current_time, total_time;
    private SeekBar musicProgress;
    Song song;
    ManualView manualView;
    ImageView con_return, con_drawline, con_rotation;
    ImageView onhead, vr, zhongliBtn, palm_follow, open_palmVideo, con_panorama, con_face, con_music_select;
    Button con_fix;
    ImageView con_body, rollView;
    MicroTrimView trim1, trim2, trim3, trim4;
    ImageView ivAddMusic, ivMusicDel;
    ImageView hd_con_rev, switchCamera, bat_warnning, con_light, con_bizhang;
    TextView tvMusicName;
    boolean selectedMusic;
    private boolean isRecordPrepared;
    private GpsFuncDialog gpsFuncDialog;
    private boolean isSecondCamera;
    private boolean followFBMode;
    private boolean menuShow;
    private boolean isPortrait = false;
    private int screenRotation = 1;
    private int operationgMode;
    private String downloadDir;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    private List<FileInfo> selectedList;
    private boolean isMVMode;

    private void setTrim() {
        this.trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);


        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        if (issave) {
            if (this.trim1 != null) {
                // Each trim position falls back to 128 when no value was saved. Positions are
                // restored only when issave is true, after the callbacks are attached.
                this.trim1.setPosition(sharedPreferences.getInt("trim1", 128));
                this.trim2.setPosition(sharedPreferences.getInt("trim2", 128));
                this.trim3.setPosition(sharedPreferences.getInt("trim3", 128));
                this.trim4.setPosition(sharedPreferences.getInt("trim4", 128));
            }
        }
        // This only ever switches the view to right mode. It never resets it to left here.
        if (this.rightmode) {
            this.manualView.setRight(true);
        }
    }

    private void showMenu() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A rotation of 0 is the display's natural orientation, and the layout treats it as
        // portrait.
        screenRotation = display.getRotation();
        if (screenRotation == 0) {
            isPortrait = true;
            // In portrait with portrait_camera_state 1, the second camera gets aspect 3 and mode 0
            // while the first gets aspect 0 and mode 0. Any other state gets aspect 3 and mode 3.
            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                if (mApplication.getDeviceDesc().getPortrait_camera_state() != 1) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);
                }
            }
        } else {
            isPortrait = false;
            if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                // A square stream in landscape uses screen mode 3. Non-square streams and a
                // forward rotation of 90 use mode 0.
                if (dataWidth == dataHeight) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
        }
        // Portrait shows the function dialog instead of the landscape button set.
        if (isPortrait) {
            showFuncDialog();
        } else {
            if (mApplication.getDeviceDesc().isHeadness_state()) {
                onhead.setVisibility(View.VISIBLE);
            }
            con_drawline.setVisibility(View.VISIBLE);
            if (mApplication.isBodyFollowShow) {
                con_body.setVisibility(View.VISIBLE);
            }
            if (mApplication.isPalmFollowShow) {
                palm_follow.setVisibility(View.VISIBLE);
            }
            if (mApplication.isPanoShow) {
                con_panorama.setVisibility(View.VISIBLE);
            }
            if (mApplication.isGestureShow) {
                open_palmVideo.setVisibility(View.VISIBLE);
            }
            if (mApplication.isBzShow) {
                con_bizhang.setVisibility(View.VISIBLE);
            }
            con_rotation.setVisibility(View.VISIBLE);
            zhongliBtn.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            hd_con_rev.setVisibility(View.VISIBLE);
            if (mApplication.getDeviceDesc().isVr_state()) {
                vr.setVisibility(View.VISIBLE);
            }
            if (mApplication.isLightShow)
                con_light.setVisibility(View.VISIBLE);
            else
                con_light.setVisibility(View.INVISIBLE);

            // Plane type 2 decides rear-camera support by camera count greater than 1. Other types
            // use the rear-view flag from the settings.
            if (MainApplication.PLANE_TYPE == 2 ?
                    mApplication.getDeviceDesc().getCamera_num() > 1 : mApplication.getDeviceSettingInfo().isExistRearView()) {
                if (mApplication.getDeviceDesc().isSwitch_rear_state()) {
                    switchCamera.setVisibility(View.VISIBLE);
                }
                if (hasFix && mApplication.isPipShow) {
                    con_fix.setVisibility(View.VISIBLE);
                }
                if (MainApplication.getApplication().isRollShow)
                    rollView.setVisibility(View.VISIBLE);
                else
                    rollView.setVisibility(View.GONE);
            } else {
                // Without a rear camera, rollView is only made visible here and is never hidden.
                if (MainApplication.getApplication().isRollShow)
                    rollView.setVisibility(View.VISIBLE);
            }
            bat_warnning.setVisibility(View.INVISIBLE);
        }

    }

    private void hideMenu() {
        // The dialog opened from showMenu in portrait is dismissed along with the buttons.
        if (gpsFuncDialog != null && gpsFuncDialog.isShowing()) {
            gpsFuncDialog.dismiss();
        }
        menuShow = false;
        con_panorama.setVisibility(View.GONE);
        open_palmVideo.setVisibility(View.GONE);
        con_fix.setVisibility(View.GONE);
        con_body.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        rollView.setVisibility(View.GONE);
        zhongliBtn.setVisibility(View.GONE);
        vr.setVisibility(View.GONE);
        onhead.setVisibility(View.GONE);
        con_return.setVisibility(View.GONE);
        palm_follow.setVisibility(View.GONE);
        hd_con_rev.setVisibility(View.GONE);
        con_drawline.setVisibility(View.GONE);
        // In MV mode the PTZ layout stays hidden when the menu closes.
        if (!isMVMode)
            ptz_layout.setVisibility(View.VISIBLE);
        con_bizhang.setVisibility(View.GONE);
        con_light.setVisibility(View.GONE);
        con_rotation.setVisibility(View.GONE);
    }

    /**
     * 初始化飞行手势操作
     */
    private void initFlyMode() {
        manualViewInit();
    }

    private void showFlyMode() {
        if (!followFBMode)
            con_face.setVisibility(View.GONE);
        manualView.setRight(rightmode);
        manualView.setMode(this.operationgMode);
        manualView.setVisibility(View.VISIBLE);
        // Rocker data sending is switched on whenever the stick view is shown.
        mProtocolBase.setRockerSend(true);
    }

    private void hideFlyMode() {
        // All function icons, mFuncNUm and the motion flag are reset together, so the next
        // showFlyMode starts with nothing active.
        con_face.setImageResource(R.drawable.bg_body);
        palm_follow.setImageResource(R.drawable.bg_palm);
        mFuncNUm = -1;
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        manualView.setVisibility(View.INVISIBLE);
        zhongliBtn.setImageResource(R.drawable.bg_motion);
        isMotion = false;
        manualView.setMotionPress(true);
    }

    public boolean getMotionReady() {
        // In right mode the left stick's motion readiness is returned, otherwise the right
        // stick's.
        if (this.rightmode) {
            return manualView.getLeftMotionReady();
        } else {
            return manualView.getRightMotionReady();
        }
    }

    /**
     * 某些型号的机才有后摄.防止新机型没有后摄的时候显示遥控转换镜头按钮
     */
    private void syncRearCamera() {
        // The view is touched inside runOnUiThread. This only ever hides the switch button and
        // never shows it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean back = mApplication.getDeviceSettingInfo().isExistRearView();
                if (back)
                    return;
                switchCamera.setVisibility(View.GONE);
            }
        });
    }

    private ProtocolBase mProtocolBase;

    private void selsectMusic(View view) {//选择音乐
        if (requestPermissionsMusic()) {
            MusicLibraryActivity.startForResult(this, 10086);
        }
    }

    /**
     * 添加新视频到媒体库
     *
     * @param isVideo  是否为视频
     * @param savePath 文件路径
     */
    private void pushData(boolean isVideo, String savePath) {
        // A null path, or a path that is not an existing regular file, is silently ignored.
        if (savePath != null) {
            File file = new File(savePath);
            if (file.isFile()) {
                String createTime = TimeFormate.formatYMD_HMS(file.lastModified());
                FileInfo info = new FileInfo();
                info.setName(file.getName());
                info.setPath(savePath);
                info.setVideo(isVideo);
                info.setSize(file.length());
                info.setCreateTime(createTime);
                info.setSource(1);
                info.setSelected(false);
                info.setType(1);
                if (isVideo) {
                    // The cast applies before the division, so this is integer division and
                    // truncates. A getDuration result of 65400 stores 65.
                    info.setDuration((int) (VideoUitls.getDuration(info.getPath())) / 1000);
                    // Videos go to record_list and everything else to snapshot_list.
                    MainApplication.getApplication().record_list.add(info);
                } else {
                    MainApplication.getApplication().snapshot_list.add(info);
                }
                FileUtil.notifyUpdate(this, new File(savePath), "video/mp4");
            }
        }
    }

    private void showOrHideSelectedMuisc(boolean isSelected) {
        // Selection changes are ignored while isRecordPrepared is set, so the song name and
        // MAX_VID_DURATION stay fixed for a prepared recording.
        if (!isRecordPrepared) {
            if (isSelected) {
                if (song != null) {
                    selectedMusic = true;
                    // Integer division truncates. A song.duration of 185999 gives 185, which later
                    // becomes the SeekBar maximum in startMusicProcess.
                    MAX_VID_DURATION = (song.duration / 1000);
                    tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
                    tvMusicName.setSelected(true);
                    tvMusicName.setFocusable(true);
                    // View.setFocusable(int) exists only from API 26, so the guard keeps older
                    // devices from calling a missing method.
                    if (Build.VERSION.SDK_INT >= 26)
                        tvMusicName.setFocusable(View.FOCUSABLE);
                    ivAddMusic.setVisibility(View.GONE);
                    con_music_select.setVisibility(View.GONE);
                    // The delete icon is shown only when the song name itself is visible.
                    if (tvMusicName.getVisibility() == View.VISIBLE)
                        ivMusicDel.setVisibility(View.VISIBLE);
                }
            } else {
                selectedMusic = false;
                tvMusicName.setText(R.string.select_music);
                tvMusicName.setFocusable(false);
                MAX_VID_DURATION = 0;
                // The select button comes back only when the name view is visible. The delete icon
                // is hidden either way.
                if (tvMusicName.getVisibility() == View.VISIBLE)
                    con_music_select.setVisibility(View.VISIBLE);
                ivMusicDel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConnected(WifiInfo connectionInfo) {
        super.onConnected(connectionInfo);
        String deviceIP = mWifiHelper.getConnectedWifiIp();
        if (deviceIP == null || TextUtils.isEmpty(deviceIP))
            return;
        // Only these two address prefixes trigger any action. Any other connected address does
        // nothing beyond the superclass handling.
        if (deviceIP.contains("192.168.80.")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    visibleView(true);
                }
            });
        } else if (deviceIP.contains("192.168.28.")) {
            // Removing any pending message 42 before posting a new one means several connections
            // within 500 ms produce a single delayed message.
            mHandler.removeMessages(42);
            mHandler.sendEmptyMessageDelayed(42, 500);
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        // On error the client is closed before the UDP video stream.
        ClientManager.getClient().close();
        closeUdpVideo();

    }

    private int secondCount;
    private int frameTotal;
    private boolean hasFix;
    private int dataWidth;
    private int dataHeight;

    private void startMusicProcess() {
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        musicProgress.setMax(MAX_VID_DURATION);
        String totalTime = Common.intToTime2(MAX_VID_DURATION);
        total_time.setText("" + totalTime);
        current_time.setText("00:00");
        musicProgress.setProgress(0);
        // The per-recording counters restart at zero together with the progress bar.
        secondCount = 0;
        frameTotal = 0;
    }

    private void cancelMusicProcess() {
        musicProgress.setVisibility(View.GONE);
        total_time.setVisibility(View.GONE);
        current_time.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 10086 carrying a Parcelable "data" extra updates
        // the song. It is cast to Song without a type check.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10086) {
                if (data != null) {
                    Parcelable parcelable = data.getParcelableExtra("data");
                    if (parcelable != null) {
                        song = (Song) parcelable;
                        showOrHideSelectedMuisc(true);
                    }
                }
            }
        }
    }

    private void download(FileInfo fileInfo) {
        // downloadDir is filled once, and only when a UUID exists. After that it is reused while
        // it is non-empty.
        if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
            downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH, AppUtils.checkCameraDir(fileInfo), "Download", null);
        }
        String SDCardPath = PathUtil.VERSION_PATH + File.separator + AppUtils.getLocalPhotoName("te");
        boolean exist = AppUtils.checkFileExist(SDCardPath);
        // A task is queued only when the target file is absent. downloadFileInfo and fileOp must
        // be set first because handlerTaskList reads them.
        if (!exist) {
            downloadFileInfo = fileInfo;
            fileOp = 163;
            handlerTaskList(false, SDCardPath);
        }
    }

    private int mFuncNUm;

    private boolean rightmode;
    private MediaTask photoTask;
    private FileInfo downloadFileInfo;
    private int fileOp;

    private void handlerTaskList(boolean result, String path) {
        // A new worker is created and started when there is none or the previous one was
        // interrupted. An existing live worker is reused.
        if (photoTask == null || photoTask.isInterrupted()) {
            Dbug.i("handlerTask", "handlerTaskList-null: ");
            photoTask = new MediaTask(this, "photo_task");
            photoTask.setUIHandler(mHandler);
            photoTask.start();
        }
        // Nothing is queued when downloadFileInfo is null, even though the worker may just have
        // been started.
        if (downloadFileInfo != null) {
            if (photoTask != null) {
                MediaTaskInfo info = new MediaTaskInfo();
                info.setInfo(downloadFileInfo);
                info.setOp(fileOp);
                // The save path is set on the shared worker before the task is handed over, so it
                // applies to this task.
                photoTask.setSavePath(path);
                photoTask.tryToStartTask(info);
            }
        }
    }

    private void cancelLoading() {
        // Only the first selected entry's downloaded file is deleted. A null or empty list does
        // nothing.
        if (selectedList != null && selectedList.size() > 0) {
            FileInfo fileInfo = selectedList.get(0);
            if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
                downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH,
                        AppUtils.checkCameraDir(fileInfo), "Download", null);
            }
            String path = downloadDir + File.separator + AppUtils.getDownloadFilename(fileInfo);
            if (AppUtils.checkFileExist(path)) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

}
