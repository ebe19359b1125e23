package com.alrenia.rxdrone;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import com.Util.FileUtil;
import com.Util.LangUtil;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.RudderListener;
import com.fh.util.ActivtyUtil;
import com.fh.util.Dbug;
import com.fh.util.MsgCallback;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.device.cmd.CommandBus;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.widget.FFmpegDecodeThread;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.StabImageThread;
import com.alrenia.widget.TranRockerBgView;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.OnRecordStateListener;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import java.io.File;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Manual flight screen with live video, stick input, recording with optional music, and
 * orientation-dependent layout.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

    //录像
    private VideoRecord mRecordVideo;
    String oldVideoUrl;
   boolean selectedMusic;
    Song song;
    boolean isRearCamrea;

    FFmpegDecodeThread fFmpegDecodeThread;
    StabImageThread stabThread;
    private Handler hRecTime;
    private Runnable recTimeThread;
    ManualView manualView;
    TranRockerBgView tranRudder;
    ImageView takevideo;
    ImageView vr;

    public IjkVideoView mStreamView1;

    private RectView mRectView;
    private long mExitTime;

    //无人机底层通讯处理实例
    private ProtocolBase mProtocolBase;


    private MyProgressBar download_progress;
    int totalTimeD;
    private int downloadSpeed;
    Runnable downloadRunnable;

    private int dataWidth, dataHeight;
    private int rVideoWidth, rVideoHeight;

    /**
     * Starts as landscape until the real display rotation is read.
     */
    private int screenRotation = Surface.ROTATION_90;
    private boolean isPortrait = false;

    private boolean isVr;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isRotate;

    RelativeLayout rl_rec_time;
    private final Handler mHandler;
    private int secondCount, frameTotal;
    private boolean isIJKPlayerOpen, isRecordPrepared;
    private boolean recordSrcData;
    private boolean mIsBiZhang;

    private boolean isSecondCamera;
    private  int frameRateTime;
private int filterNumber;
    private void startRecordJL() {
        if (mRecordVideo == null) { //如果已经释放则重新申请
            mRecordVideo = new VideoRecord();
        }
        recordSrcData = true;
        mRecordVideo.setAddMusic(selectedMusic);
        // A saved width of 2048 records at 1920x1080. A width of 1920 without 1080p support
        // records at 1280x720. Otherwise the rear camera uses 640x480 and the front camera uses
        // the stream size.
        if ( mApplication.videoWidthSave ==  2048) {
            mRecordVideo.setResolution(1920, 1080);
        } else if (( mApplication.videoWidthSave ==  1920) && (!MainApplication. VIDEO1080P_SUPPORT)) {
            mRecordVideo.setResolution(1280, 720);
        } else {
            if (isRearCamrea) {
                mRecordVideo.setResolution(640, 480);
            } else {
                mRecordVideo.setResolution(rVideoWidth, rVideoHeight);
            }
        }
        mRecordVideo.prepare(new OnRecordStateListener() {

            @Override
            public void onPrepared() {
                isRecordPrepared = true;
                showVideoUI();
            }

            @Override
            public void onStop(String dstPath) {
                isRecordPrepared = false;
                stopLocalRecording();
                FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(dstPath), "video/mp4");
                oldVideoUrl = dstPath;
                if (selectedMusic &&  song != null &&  song.getPath() != null) {
                    // Pending message 28 is removed before the delayed one is queued, so only one
                    // stays pending. With music selected it fires after 1000 ms instead of calling
                    // pushData directly.
                    mHandler.removeMessages(28);
                    mHandler.sendEmptyMessageDelayed(28, 1000);

                } else {
                    pushData(true,dstPath);
                }

            }
            @Override
            public void onError(final String err) {
                String result = "";
                if (!TextUtils.isEmpty(err)) {
                    Dbug.e(TAG, "Record error:" + err);
                    result = err;
                }
                // The storage-permission hint is added even when err is empty, so the toast may
                // show only the hint.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//判断是否有权限
                    result += "--" + getString(R.string.request_sdcard_permission);
                }
                ToastUtils.show(result);
                // After an error the recorder is dropped, so the next startRecordJL builds a new
                // one.
                mRecordVideo = null;
                stopLocalRecording();
            }
        });
    }
    private void showVideoUI() {
        rl_rec_time.setVisibility(View.VISIBLE);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if (selectedMusic) {
            startMusicProcess();
        }
    }

    private void hideVideoUI() {
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        // Resets the recording counters so the next recording starts from zero.
        secondCount = 0;
        frameTotal = 0;
        hRecTime.removeCallbacks(recTimeThread);
        if (selectedMusic) {
            cancelMusicProcess();
            MusicControlUtils.getInstance().cmd_stop(this);
        }
    }


    private void startTimer() {
        secondCount = 0;
        frameTotal = 0;
        // The first tick is delayed by frameRateTime milliseconds. Music starts only when a song
        // with a path is selected.
        mHandler.postDelayed(recTimeThread, frameRateTime);
        if (selectedMusic &&  song != null &&  song.getPath() != null) {
            MusicControlUtils.getInstance().cmd_start(this, song.path);
        }
    }



private void showDownload(int state) {

    totalTimeD = state;
    downTIme = 0;
    download_progress.setVisibility(View.VISIBLE);
    download_progress.setMax(totalTimeD);
    download_progress.setProgress(0);
    // The progress bar steps every 1000-300 = 700 ms. Its maximum is the value passed in.
    downloadSpeed = 1000;
    downloadSpeed -= 300;
    mHandler.postDelayed(downloadRunnable, (long) downloadSpeed);
}


    private boolean isRoker;


    private void initPlayer1(String url) {
            if (mStreamView1 == null || TextUtils.isEmpty(url)) {
                Dbug.e(TAG, "init player fail");
                return;
            }
            // Any running stream is stopped before the new URI is set.
            mStreamView1.stopRunning(false);


            // The libraries are loaded before profiling begins. isIJKPlayerOpen records that
            // profiling began, so deinitPlayer ends it only once.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
            Uri uri = Uri.parse(url);
            mStreamView1.setVisibility(View.VISIBLE);

        Dbug.i("ConnectionMSG", "mStreamView1 getRear_rotation: " + mApplication.getDeviceDesc().getRear_rotation());
        mStreamView1.setGLSize(dataWidth, dataHeight);
        mStreamView1.setRealtime(true);
            mStreamView1.setVideoURI(uri);
            // The orientation layout is applied 600 ms after start.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
                    final int ori = mConfiguration.orientation; //获取屏幕方向
                    setVideoPortrait(ori);
                    mStreamView1.setVisibility(View.VISIBLE);
                }
            }, 600);
            mStreamView1.start();
            mStreamView1.setMode(0);
            mStreamView1.setFilter(filterNumber);


            mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));

            // Stabilisation runs only when the device reports EIS. The FFmpeg decode thread is
            // added only for front format 1, and deinitPlayer1 uses the same checks to release
            // them.
            if (mApplication.getDeviceDesc().getVideo_eis()) {
                initStabImageThread(); //位移纠正
                if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                    initFFmpegDecodeThread();
                    fFmpegDecodeThread.startDecoderThread(false);
                }
            }
    }

    //实时流视频格式
    private int getRtsFormat() {
        DeviceDesc desc = MainApplication.getApplication().getDeviceDesc();
        if (desc != null) {
            return desc.getVideoType();
        }
        // Falls back to 1 when no device description is available.
        return 1;
    }


    private void releasePlayer() {
        if (mStreamView1 != null) {
            mStreamView1.release(true);
            mStreamView1.stopPlayback();
        }
    }

    private void deinitPlayer() {
        Dbug.w(TAG, "deinit player");
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;

    }

    private void deinitPlayer1() {
        Dbug.w(TAG, "ConnectionMSG:deinit player");
        if (mStreamView1 != null && !mStreamView1.isBackgroundPlayEnabled()) {
            mStreamView1.stopPlayback();
            mStreamView1.release(true);
            mStreamView1.stopBackgroundPlay();
        } else {
            mStreamView1.enterBackground();
        }
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (fFmpegDecodeThread != null) {
                    fFmpegDecodeThread.release();
                }
            }
            if (stabThread != null) {
                stabThread.release();
            }
        }
    }


    private boolean isHold; //保持住摇杆

    public void manualViewInit() {
       manualView.setVisibility(View.VISIBLE);

            // The right stick starts at the 128,128 center, the same neutral value that onReset
            // sends.
            manualView.setRightRudderPoint(new Point(128, 128));
            manualView.setMsgCallback(new MsgCallback() {
                @Override
                public void onCallback(Message msg) {
                    switch (msg.what) {
                        case 131078:
                            Bundle bte = msg.getData();
                            // Stick values reach the protocol only while the manual view is
                            // visible.
                            if (manualView.getVisibility() == View.VISIBLE) {

                                mProtocolBase.setChannel1(bte.getInt("Channel1"));
                                int ch2 = bte.getInt("Channel2");
                                // While mIsBiZhang is set, Channel2 values above 128 are not
                                // forwarded. Values at or below 128 still pass. The other three
                                // channels are always sent.
                                if (!mIsBiZhang || ch2 <= 128) { //设置闭障
                                    mProtocolBase.setChannel2(bte.getInt("Channel2"));
                                }
                                mProtocolBase.setChannel3(bte.getInt("Channel3"));
                                mProtocolBase.setChannel4(bte.getInt("Channel4"));
                            }

                            break;
                    }
                }

                @Override
                public void onReset(Message msg) {
                    // When isHold is set, a reset puts all four channels back to the 128 center.
                    // Otherwise a reset leaves the channels untouched.
                    if (isHold) {
                        mProtocolBase.setChannel1(128);
                        mProtocolBase.setChannel2(128);
                        mProtocolBase.setChannel3(128);
                        mProtocolBase.setChannel4(128);

                    }
                }
            });


    }

    /**
     * Accumulated view-space offset driven by the transparent stick.
     */
    private float rudderLessX, rudderLessY;

    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    int x = rockerPosition.x;
                    int y = rockerPosition.y;

                    Dbug.i(TAG, "onSteeringWheelChanged:x= " + x + " ,y=" + (255 - y));
                    // The x offset from the 128 center is divided by 4 in integer math before
                    // being added, so x=200 moves rudderLessX by 72/4=18, and x=130 moves it by 0.
                    // Y is measured from 127, so y=0 moves rudderLessY by -31.
                    float viewTouchX = rudderLessX+(x-128)/4;
                    float viewTouchY = rudderLessY-(127-y)/4;
                    Dbug.i(TAG, "viewTouch-lessX: " +viewTouchX + " y:" +viewTouchY);

                    // The accumulated offsets are clamped to 0..screenWidth and 0..screenHeight.
                    // Each event adds to the previous value, so holding the stick keeps shifting
                    // it until the clamp stops it.
                    if (viewTouchX > MainApplication.screenWidth) {
                        rudderLessX = MainApplication.screenWidth;
                    } else if (viewTouchX < 0) {
                        rudderLessX = 0;
                    } else {
                        rudderLessX = viewTouchX;
                    }

                    if (viewTouchY > MainApplication.screenHeight) {
                        rudderLessY = MainApplication.screenHeight;
                    } else if (viewTouchY < 0) {
                        rudderLessY = 0;
                    } else {
                        rudderLessY = viewTouchY;
                    }

                    // The renderer pan uses the raw stick offset, not the accumulated one. x=255
                    // gives -127*0.0002 = -0.0254. Renderers other than these two types are not
                    // panned.
                    IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
                    if (mediaGles instanceof VideoTextureRenderer) {
                        ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().setTranslate(-(x-128)* 0.0002f, (127-y)* 0.0002f);
                    } else if (mediaGles instanceof BitmapSurfaceTexture){
                        ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().setTranslate(-(x-128)* 0.0002f, (127-y)* 0.0002f);
                    }
                }
        }});
    }

    int downTIme;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        android.content.res.Configuration conf = getResources().getConfiguration();
        // The chosen language is applied to the resources before super runs, so reloaded strings
        // use it.
        conf.locale = LangUtil.getLanguage(BaseActivity.mApplication.languageMode);
        getResources().updateConfiguration(conf, dm);
        super.onConfigurationChanged(getResources().getConfiguration());

        if (isRecordPrepared) {
            // Any pending 2560 is removed before sending, so only one is queued per change.
            mHandler.removeMessages(2560);
            mHandler.sendEmptyMessage(2560);
        }
        if (isVr) {
            vr(null);
        }
        setPortrait(newConfig.orientation);

        // screenRotation is read again before setRotate runs, so it sees the new rotation.
        screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (isRotate) {
            setRotate();
        }
        if (followPalm) {
            setPalmFollow(null);
        }
        if (palmVideo) {
            openPalmVideo(null);
        }

        if (followPalm || followFBMode) {
            returnCtrl();
        }
    }

    private void setVideoPortrait(int ori) {
        mStreamView1.setGLSize(dataWidth, dataHeight);
        screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // ROTATION_0 is treated as portrait. In portrait, VR is closed.
        if (screenRotation == Surface.ROTATION_0) {
            isPortrait = true;
            if (isSecondCamera) {
                if (mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                } else if (screenRotation == Surface.ROTATION_0) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);
                }
            } else {
                if (screenRotation == Surface.ROTATION_0) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);

                }
            }
            if (isVr) { //已经切换到竖屏，则需要关闭VR
                vr(null);
            }
        } else {
                // In landscape, a forward rotation of 90 uses render type 8. Square frames use
                // screen mode 3. Other frames use render type 7.
                if (mApplication.getDeviceDesc().getForward_rotation() ==90) {
                mStreamView1.setScreenRenderType(8);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                if (dataWidth == dataHeight) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    isPortrait = false;

                    mStreamView1.setScreenRenderType(7);
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
        }

        // Camera type 1 takes the rear rotation. Any other type takes the forward rotation.
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getRear_rotation());
        } else {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getForward_rotation());
        }
    }


    private void setPortrait(int ori) {
        // A layout change also hides the menu and turns the stick off.
        setVideoPortrait(ori);
        hideMenu();
        rokerOff();
        isRoker = false;
    }



    private void setRectView() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        // In portrait, the overlay height follows the video surface. Otherwise it fills the
        // parent.
        if (isPortrait) {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = mStreamView1.getSurfaceHeight();
            mRectView.setLayoutParams(p);
        } else {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mRectView.setLayoutParams(p);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and stores the time. A second press within 2000 ms closes
        // the stream and exits.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            closeRTS(3);
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        Dbug.i(TAG, "SwitchTest ControlActivity onStop Start");
        super.onStop();
        // Recording stops, follow mode is turned off, and the activity leaves the CommandBus, so
        // no commands are handled while it is hidden.
        stopLocalRecording();
        mProtocolBase.setFollow(false);
        CommandBus.getInstance().unregister(this);
        Dbug.i(TAG, "SwitchTest ControlActivity onStop End");
    }


}
