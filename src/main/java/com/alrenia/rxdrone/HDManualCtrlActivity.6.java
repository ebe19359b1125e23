package com.alrenia.rxdrone;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceSettingInfo;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.recorder.Mp3AudioSource;
import com.alrenia.widget.recorder.Recorder;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.cyvoro.CyvoRo;
import com.task.OnVideoCaptureListener;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

    public IjkVideoView mStreamView1;
    private VideoRecord mRecordVideo;
    private VideoCapture mVideoCapture;
    private RealtimeStream mRealtimeStream;
    private ProtocolBase mProtocolBase;
    private CyvoRo cyvoRo;

    private int pictureWidth, pictureHeight;
    private int dataWidth, dataHeight;
    private Handler sendHandler;
    private boolean isRecordPrepared;
    private boolean isTakeOnMediaPhoto;
    private boolean isOpenSecondCamera;
    private byte[] aData;
    private Bitmap bmpThumb;


    private int videoFPS; //视频录制数据帧数统计
    private int frameRateTime;

    private boolean isSecondCamera;
    private boolean isSwitchCamera;

    private boolean isFix;
    private boolean chooseFix;
    private boolean isVga;

    boolean rtsSuccess;

    private boolean takeFromScreen;//相册拍照失败后，需要GLSurface拍照
    private float videoAngle, videoScale;

    private boolean isCapturePrepared;

    private int videoRate;

    private String savePathOfmpeg = "";

    private Handler workHandler;
    private final Handler mHandler;
    private Runnable rcRunnable;
    Runnable downloadRunnable;

    private int screenRotation = 1;
    private int filterNumber;
    private boolean followFBMode;
    private boolean followPalm;
    private boolean isPanorama;
    BitmapFactory.Options options;


    ProgressBar mLoadingView;


    int downTIme;
    int panoN;
    Recorder mGlTextureRecorder;
    Song song;
    boolean selectedMusic;


    private float pivotoldX;
    private float pivotoldY;
    private int mFuncNUm;
    LinearLayout tip_bizhang;
    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private MyProgressBar download_progress;
    ImageView con_bizhang;

    /**
     * Asks the device for the fixed stream. isFix is set only on a confirmed send, so closeRTS
     * takes the fixed close path only after a successful open.
     */
    private void openFixRTS(final int format, final int width, final int height, final int fps, final int rate) {

        // Message 27 with arg1 1 is sent before the request, whatever the send result.
        Message message= mHandler.obtainMessage();
        message.what=27;
        message.arg1=1;
        mHandler.sendMessage(message);

        Dbug.i(TAG, "ConnectionMSG openFixRTS-: "+isFix +",format="+format+",width="+width+",height="+height+",fps="+fps+",rate="+rate);
        if (ClientManager.getClient().isConnected()) {
            DeviceClientCmd.getInstance().openFixRTS(format, width, height, fps, rate, new SendResponse() {

                @Override
                public void onResponse(Integer bytes) {
                    // Any response other than 1 counts as a failed send and leaves isFix
                    // unchanged.
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:openFixRTS-SEND_FAILED-tcp: ");
                    }else {
                        isFix = true;
                    }

                }
            });

        }

    }

    /**
     * Opens the live stream once. A call while already playing is ignored.
     */
    private void openRTS(int type) {
        if (isPlaying()) {
            Dbug.e(TAG, "rts is playing, please stop it first.");
            return;
        }

        if (clientGPS != null && mApplication.PLANE_TYPE==2) {
            clientGPS.openRts();
        }

        int deviceMode = mApplication.getDeviceDesc().getNetMode();
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        Dbug.i(TAG, "ConnectionMSG:openrtstype=" + type + " ，mode= " + deviceMode + " ,cameraTyp= " + cameraType);
        int streamResolutionLevel = AppUtils.getStreamResolutionLevel();
        // This firmware is forced to level 5, which falls into the 640 branch below.
        if(mApplication.getDeviceDesc().getFirmware_version()
                .equals("79.2220.01.LX720.1CH")){
            streamResolutionLevel=5;
        }

        // Level 2 gives 1920, level 1 gives 1280, and every other level gives 640.
        if(streamResolutionLevel==2){
            mApplication.STREAM_SIZE=1920;

        }else if(streamResolutionLevel==1){
            mApplication.STREAM_SIZE=1280;

        }else {
            mApplication.STREAM_SIZE=640;

        }

        int[] rtsResolution = AppUtils.getRtsResolution(streamResolutionLevel);
        // Any non-zero camera type uses the saved rear photo size.
        if (cameraType != 0) {
            pictureWidth = mApplication.photoRearWidthSave;
            pictureHeight = mApplication.photoRearHeightSave;
        } else {
            pictureWidth = mApplication.PICTURE_WIDTH;
            pictureHeight = mApplication.PICTURE_HEIGHT;
        }
        dataWidth = rtsResolution[0];
        dataHeight = rtsResolution[1];
        int format = getRtsFormat();
        // chooseFix takes precedence over the second camera, which takes precedence over the
        // normal stream. Fixed and second streams use the front rate from getVideoRate(0).
        if (chooseFix) {
            Dbug.i(TAG, "ConnectionMSG:ConnectionMSG:openRTSisFix:: " );
            openFixRTS(format, rtsResolution[0], rtsResolution[1], getVideoRate(0), getSampleRate(0));
        } else if (isOpenSecondCamera) {
            DeviceClientCmd.getInstance().openSecondRTS(format, rtsResolution[0], rtsResolution[1], 25, getVideoRate(0), new SendResponse() {
                @Override
                public void onResponse(Integer bytes) {
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:openSecondRTS-SEND_FAILED-tcp: ");
                    }
                }
            });
        } else {
            if (cameraType == 0) {
                isVga = false;
            } else {
                isVga = true;
            }
            ClientManager.getClient().tryToOpenRTStream(cameraType, format, rtsResolution[0], rtsResolution[1], getVideoRate(cameraType), new SendResponse() {
                @Override
                public void onResponse(Integer bytes) {
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:tryToOpenRTStream-SEND_FAILED: ");
                    } else {
                        // A successful normal open clears isFix, so closeRTS uses
                        // tryToCloseRTStream.
                        isFix = false;
                    }
                }
            });
            Dbug.i(TAG, "ConnectionMSG:openRTSparam: "+cameraType + " " + format +" "+ rtsResolution[0] + "-" + rtsResolution[1] + " " + getVideoRate(cameraType) + " ,isVga= " + isVga + " ,notFix " );
        }
        // rcRunnable is posted 200 ms after the request, on every branch and whatever the
        // response.
        sendHandler.postDelayed(rcRunnable, 200);
    }

    private void closeRTS(int type) {
        Dbug.i(TAG, "ConnectionMSG:closeRTSt-- "+type);
        mBiZhang = false;
        mIsBiZhang = false;
        con_bizhang.setImageResource(R.drawable.bizhang);
        mFuncNUm = -1;
        tip_bizhang.setVisibility(View.GONE);

        mProtocolBase.setOV(false);
        if (followPalm || followFBMode) {
            returnCtrl();
        }

        rtsSuccess = false;
        // With a 1x1 data size and no playback, isFix is forced on. If a camera switch is in
        // progress, the close below then goes through closeFixRTS.
        if (dataWidth == 1 && dataHeight == 1) {
            if (!isPlaying()) {
                isFix = true;
            }
        }
        if (!isPlaying() && !isSwitchCamera) {
            Dbug.w(TAG, "It is not receiving");
        } else {
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            // The fixed stream wins over the second camera, which wins over the normal stream.
            // This mirrors the choice made in openRTS.
            if (isFix) {
                Message message= mHandler.obtainMessage();
                message.what=27;
                message.arg1=0;
                // Message 27 with arg1 0 pairs with the arg1 1 message sent in openFixRTS.
                mHandler.sendMessage(message);

                DeviceClientCmd.getInstance().closeFixRTS();
            } else if (isSecondCamera) {
                DeviceClientCmd.getInstance().closeSecondRTS();
                isSecondCamera = false;
            } else {
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer bytes) {
                        if (bytes != 1) {
                            Dbug.e(TAG, "CloseRTStream Send failed!!!");
                        }
                    }
                });

            }

        }
        // Local recording stops before the players are released. The players are released on
        // workHandler, so they may finish after this method returns.
        stopLocalRecording();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                deinitPlayer1();
                deinitPlayer();
            }
        });
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            // Nulling it makes initVideoC build a fresh capture next time.
            mVideoCapture = null;
        }
        if (mRealtimeStream != null) {
            mRealtimeStream.close();
        }

        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }

    }

    private void initVideoC() {
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(getApplicationContext(), mApplication.screenWidth,
                    mApplication.screenHeight);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setPictureSize(pictureWidth, pictureHeight);
            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {

                @Override
                public void onCompleted(final String mSavingPath) {
                    Dbug.i("dgpdgp", "onCompleted: " + mSavingPath);
                    isCapturePrepared = false;
                    savePathOfmpeg = mSavingPath;
                    mHandler.sendEmptyMessageDelayed(43, 1500);
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    ToastUtils.show(R.string.take_photo_failed);
                }

                @Override
                public void onSuccess(final byte[] bytes, boolean isThumb) {
                    // inSampleSize 8 cuts each side to an eighth: 1920x1080 decodes to 240x135.
                    // RGB_565 uses 2 bytes per pixel. The previous thumbnail is recycled first.
                    if (isThumb) {
                        if (bmpThumb != null && !bmpThumb.isRecycled()) {
                            bmpThumb.recycle();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmpThumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        mHandler.sendEmptyMessage(38);
                    } else {
                        Dbug.i("ggppptime", "onSuccess-MergePicture: " + panoN);
                        // A non-thumbnail result is a panorama frame. A frame that fails to decode
                        // is not counted.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            saveMergePicture(bitmap);
                        }
                    }
                }
            });
        }
    }

    private void savePhotoToLocal() {
        // 满足条件时用关键帧拍照，否则从播放画面截图
        boolean takeByKeyFrame =(filterNumber == 0 && !isSecondCamera && screenRotation != 0 && mApplication.PLANE_TYPE!=2 && mApplication.PLANE_TYPE!=3
                && (mApplication.getDeviceDesc().getRear_rotation() == 0 || mApplication.getDeviceSettingInfo().getCameraType() != 1)
                && !takeFromScreen);

        // Once savePictureJPEG sets takeFromScreen, photos stay on the screen path until it is
        // cleared.
        if (!takeByKeyFrame) {
            isTakeOnMediaPhoto = true;
            initVideoViewRecord();
            mStreamView1.take();
        } else {
            initVideoC();
            // This only marks a capture as pending. onCompleted and onFailed clear the flag.
            isCapturePrepared = true;
        }
        SoundPoolHelper.getInstance().play();
    }

    private void savePicture(byte[] out_yuv) {
        aData = out_yuv;
        // An NV21 buffer holds width*height*3/2 bytes: 1280x720 needs 1,382,400.
        YuvImage image = new YuvImage(out_yuv, ImageFormat.NV21, dataWidth, dataHeight, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, dataWidth, dataHeight), 99, stream);
        byte[] tmp = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);

        String fileName = AppUtils.getLocalPhotoName();
        savePathOfmpeg = AppUtils.getCameraPath() + File.separator + fileName;
        // Pivot offsets are passed negated.
        Bitmap nbmp = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        boolean isWrite = AppUtils.bitmapToFile(getApplicationContext(), nbmp, savePathOfmpeg, fileName, 99);
        // The thumbnail comes from an RGB_565 copy, so it survives when nbmp is recycled.
        bmpThumb = BitmapUtil.getBitmapSizeByC(nbmp.copy(Bitmap.Config.RGB_565, true), 256, 144, false);
        mHandler.sendEmptyMessage(38);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Bitmaps are recycled only after a successful write.
        if (isWrite) {
            nbmp.recycle();
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    private void savePictureJPEG(byte[] bytes) {
        String fileName = AppUtils.getLocalPhotoName();
        String savePath = AppUtils.getCameraPath() + File.separator + fileName;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A decode failure switches later photos to the screen path.
        if (bitmap == null) {
            ToastUtils.show(R.string.take_photo_failed);
            takeFromScreen = true;
            return;
        }
        // The thumbnail is cut from a copy before the source bitmap is recycled below.
        bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap.copy(Bitmap.Config.RGB_565, true), 256, 144, false);
        Bitmap nbmp = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        savePathOfmpeg = savePath;
        AppUtils.bitmapToFile(getApplicationContext(), nbmp, savePath, fileName, 89);
        mHandler.sendEmptyMessage(38);
        // Message 43 follows after 1500 ms, the same delay used by onCompleted.
        mHandler.sendEmptyMessageDelayed(43, 1500);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (nbmp != null && !nbmp.isRecycled()) {
            nbmp.recycle();
        }
        System.gc();
    }


    private void saveMergePicture(final Bitmap mBitmap) {
        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }

        // downTIme keeps the count before this frame, panoN the count after it. When panoN reaches
        // 12, the stitch is finished instead of adding this bitmap.
        downTIme = panoN;
        ++panoN;
        Dbug.i("ggppptime","全景图片数量"+panoN);
        mHandler.post(downloadRunnable);
        if (panoN >= 12) {

            // Pending message 35 is dropped before stitching begins.
            mHandler.removeMessages(35);

            mHandler.sendEmptyMessage(18);

            Message workMsg = new Message();
            workMsg.what = 1;
            workMsg.arg1 = 0;
            workHandler.sendMessage(workMsg);


            // Panorama mode is switched off on the capture before the stitch thread starts.
            mVideoCapture.setPano(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());

                    String fileName = AppUtils.getQJPhotoName();
                    String log = AppUtils.getCameraPath() + File.separator + fileName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    // Stitching runs on its own thread so the handler thread is not blocked.
                    // Toasts and view changes are posted back through mHandler.
                    Bitmap out = cyvoRo.finishStitcher(mApplication.getApplicationContext(), log, fileName, 0, 1, 10);


                    if (out != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), out, log, fileName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(log), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });


                        // Both outcomes release the stitcher and reset panoN to 0, so the next
                        // panorama counts from zero again. Until this thread gets here, panoN
                        // stays at 12 or more.
                        cyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                                mHandler.removeCallbacks(downloadRunnable);
                                download_progress.setVisibility(View.GONE);
                            }
                        });
                        cyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    }

                    // Message 17 is sent after success and failure alike, closing the pair opened
                    // by message 18 before the thread started.
                    mHandler.sendEmptyMessage(17);

                }

            }).start();


        } else {

            cyvoRo.setImage(mBitmap, 1.0f, true);
        }
    }

    private int getSampleRate(int cameraType) {
        DeviceSettingInfo deviceSettingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (cameraType == 1) {
                return deviceSettingInfo.getRearSampleRate();
            } else {
                return deviceSettingInfo.getFrontSampleRate();
            }
        }
        // Without device settings the sample rate defaults to 8000.
        return 8000;
    }

    private int getVideoRate(int cameraType) {
        DeviceSettingInfo deviceSettingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (cameraType == 1) {

                return deviceSettingInfo.getRearRate();
            } else {
                return deviceSettingInfo.getFrontRate();
            }
        }
        // Without device settings the frame rate defaults to 25.
        return 25;
    }


    private void startShareRecordingNew() {
        videoRate = getVideoRate(0);
        // This is the frame interval in ms: 25 fps gives 40. A rate of 0 would throw
        // ArithmeticException.
        frameRateTime = 1000 / videoRate;
        if (mGlTextureRecorder == null) {
            mGlTextureRecorder = new Recorder(HDManualCtrlActivity.this);
        }
        // Music is used only when selected and a path exists. Otherwise the audio source is set to
        // null, dropping any earlier mp3.
        if (selectedMusic && song != null && song.getPath() != null) {
            Mp3AudioSource mp3AudioSource = new Mp3AudioSource(song.getPath());
            mGlTextureRecorder.setAudioSource(mp3AudioSource);
        } else {
            mGlTextureRecorder.setAudioSource(null);
        }
        // 6,000,000 bits per second is 6 Mbit/s.
        mGlTextureRecorder.setVideoBitRate(6000000);
        mGlTextureRecorder.setFrameRate(videoRate);
        videoFPS = 0;
        isRecordPrepared = true;
        showVideoUI();
    }

    private void stopShareRecordingNew() {
        if (mGlTextureRecorder != null) {
            mGlTextureRecorder.stop();

        }
    }


    public void stopLocalRecording() {
        // The flag is cleared before the recorder stops.
        isRecordPrepared = false;
        stopShareRecordingNew();
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }

        hideVideoUI();

    }


}
