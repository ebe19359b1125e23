package com.alrenia.rxdrone;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.FlyCommand;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.alrenia.dialog.EditDialog;
import com.alrenia.service.CommunicationService;
import com.alrenia.widget.AvcEncoder;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.RectView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.cyvoro.CyvoRo;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;

import java.io.File;
import org.opencv.core.Mat;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
    public MainApplication mApplication;
    private AVPlayer mAVPlayer;
    private MjpegView mjpegView;
    private MjpegView mjpegView1;
    private ImageView btn_speed;
    private ImageView open_palmVideo;
    private ImageView con_face;
    private ImageView vr;
    private TextView modeText;
    private ImageView gesture_thum;
    private RectView mRectView;//绘制矩形
    private ImageView palm_follow;
    private CyvoRo cyvoRo;
    private Bitmap bmp;
    private AvcEncoder avcCodec;
    RelativeLayout h_ac;
    private ImageView con_takeoff;
    private ImageView con_land;
    private ManualView manualView;
    private ProtocolBase mProtocolBase;
    private int isSpeed;
    private int speed;
    private boolean isRecording;
    private boolean isPanorama;
    private boolean isVr;
    private Handler holdHandler;


    private Handler mHandler;


    private boolean canRecord;
    private boolean online;
    private boolean isVga;
    private String savePhotoName;
    private String savePhotoPath;
    private Handler workHandler;
    private int panoSpeed;
    private AVIStreamer mAVIStreamer;
    private CommandHub mCommandHub;
    private int photoSaveWidth = 1280, photoSaveHeight = 720;
    private int frameRate = 15;
    private int panoN;
    private boolean isSelectRTSLevel;
    private int noCardRecordMax = 30;
    private boolean noCardRecording = false;
    private boolean noCardTaking = false;
    private int currentSizePosition = 1;
    Song song;
    int downTIme = 0;
    private boolean flyMode;
    private boolean isNeedZoomImg;
    boolean selectedMusic;
    private boolean isShowPtz;

    private void speed(View view) {
        // speed cycles 0, 1, 2 and wraps. The branch for 2 sets it to -1 so the next click lands
        // on 0. Starting from 0, the first click selects 1.
        speed++;
        if (speed == 0) {
            btn_speed.setImageResource(R.drawable.btn_speed_30);
            manualView.setSpeed(0);
            mProtocolBase.setLocalSpeed(0);
            isSpeed = 0;
        } else if (speed == 1) {
            btn_speed.setImageResource(R.drawable.btn_speed_60);
            manualView.setSpeed(1);
            mProtocolBase.setLocalSpeed(1);
            isSpeed = 1;
        } else if (speed == 2) {
            btn_speed.setImageResource(R.drawable.btn_speed_100);
            manualView.setSpeed(2);
            mProtocolBase.setLocalSpeed(2);
            isSpeed = 2;
            speed = -1;
        }
    }


    /**
     * 点击事件
     */
    private void back(View view) {
        finish();
    }


    private boolean palmVideo;
    private boolean followPalm;
    private boolean followFaceMode;
    private boolean mDetectionHand;
    //打开手掌跟随
    private void openPalmVideo(View view) {
        if (!online) {
            return;
        }
        // Camera type 1 refuses hand detection.
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        palmVideo = !palmVideo;

        palm_follow.setImageResource(R.drawable.bg_palm);
        // Toggling palm video always clears palm follow and its button.
        followPalm = false;
        modeText.setText(R.string.flight_mode);

        if (palmVideo) {
            mRectView.setLines(true);
            open_palmVideo.setImageResource(R.drawable.bg_palm1_press);
            mRectView.setVisibility(View.VISIBLE);
            // Detection starts only if it is not already running. Turning palm video off only
            // clears the flag.
            if (!mDetectionHand) {
                startDetection();
            }
        } else {

            mRectView.setVisibility(View.GONE);
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            mDetectionHand =  false;
        }

    }

    String colorG;
    private int isTracker;
    boolean canLand;

    private void chooseMode(View view) {
        if (!online) {
            return;
        }
        followFaceMode = !followFaceMode;
        // Switching mode stops hand detection. Mode 1 is used for face and mode 2 for body.
        mDetectionHand = false;

        if (followFaceMode) {
            con_face.setImageResource(R.drawable.bg_face);
            isTracker = 0;
            initOpencvMode(1);
        } else {
            isTracker = 0;
            initOpencvMode(2);
            con_face.setImageResource(R.drawable.bg_body);
        }
        colorG = "R"; //人脸 颜色
        // colorG is set to "R" again after 500 ms on the work thread.
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                colorG = "R";
            }
        }, 500);
    }

    private void openAlbum(View view) {
        // The album opens only while canRecord is true.
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }
        AlbumListActivity.start(this, false);
    }

    private void vga2(View view) {
        vga(view);
    }

    private void vga(View view) {
        Dbug.i("PreviewActivityTAG", "isFrontStreamPlaying: " + mAVPlayer.isFrontStreamPlaying() + ",isRearStreamPlaying:" + mAVPlayer.isRearStreamPlaying());

        if (!online) {
            return;
        }
        //是否是主机模式
        if (!flyMode) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        isSelectRTSLevel = true;
        isVga = !isVga;
        if (isVga) {
            // currentSizePosition is 0 for VGA and 1 otherwise.
            currentSizePosition = 0;
        } else {
            currentSizePosition = 1;
        }
        // mFirst is set again after a size change. Both streams are then stopped and the preview
        // hidden.
        mFirst = true;
        CommunicationService.isVga = isVga;

        tryToStop();
        mjpegView.setVisibility(View.GONE);
    }

    private void tryToStop() {
        // Only streams that are playing get the stop command, each followed by a status request.
        if (mAVPlayer.isFrontStreamPlaying()) {
            System.out.println("关闭流");
            mCommandHub.sendCommand("1", "0051", "1");
            mCommandHub.requestStatus("1", "0050");
        }
        if (mAVPlayer.isRearStreamPlaying()) {
            System.out.println("关闭流1");
            mCommandHub.sendCommand("1", "0062", "1");
            mCommandHub.requestStatus("1", "0061");
        }
    }

    private void vr(View view) {
        if (!online) {
            return;
        }
        isVr = !isVr;
        if (isVr) {
            mjpegView1.setVisibility(View.VISIBLE);
            mjpegView.setTranslate(0, 0);
            mjpegView1.setTranslate(0, 0);

            mjpegView1.setVr(true);
            mjpegView.setVr(true);
            mjpegView.clearCanvas();
            mjpegView1.clearCanvas();
            mjpegView.setBackground(null);
            mjpegView1.setBackground(null);
            h_ac.setBackground(null);
            // Before the views are shown side by side, both get reset offsets, no background and
            // size 1, 1. Leaving VR only hides the second view.
            if (isShowPtz)
                showPtz();
            mjpegView.setSize(1, 1);
            mjpegView1.setSize(1, 1);

        } else {
            mjpegView.setVr(false);
            mjpegView1.setVr(false);
            mjpegView1.setVisibility(View.GONE);
        }
    }

    private void takeoff(View view) {

        if (!online) {
            return;
        }
        canLand = true;
        mProtocolBase.setOneKeyFly(true);
        con_takeoff.setVisibility(View.GONE);
        con_land.setVisibility(View.VISIBLE);
        // holdRunnable runs 1000 ms after takeoff. canLand lets the land control act.
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * Each byte becomes two uppercase hex digits, so the result is twice the array length. Null
     * gives an empty string.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f after the shift drops the sign extension of negative bytes. For
        // example, byte -1 becomes "FF".
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
    }

    private void takeVideo(View view) {
        if (!online) {
            return;
        }
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }

        // Taps that AppUtils.isFastDoubleClick reports within 1500 ms are ignored, for both
        // starting and stopping.
        if (!AppUtils.isFastDoubleClick(1500)) {
            if (isRecording) {
                isRecording = false;
                avcCodec.StopThread();
                mjpegView.stopRecord();
                hideVideoUI();
                // canRecord stays false until the encoder reports the file in onSuccess, so album,
                // photo-video and new recordings wait for it.
                canRecord = false;
            } else {
                isRecording = true;
                Dbug.i("PreviewActivityTAG", "mjpegView-startRecord frameRate: " + frameRate);

                // VGA records 1280x720 at 25 fps. Otherwise the saved size from mApplication is
                // used at 15 fps. Both use a bit rate of 9000000.
                if (!isVga) {
                    mjpegView.setRecordSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
                    avcCodec = new AvcEncoder(mApplication.videoWidthSave, mApplication.videoHeightSave, 15, 9000000);
                } else {
                    mjpegView.setRecordSize(1280, 720);
                    avcCodec = new AvcEncoder(1280, 720, 25, 9000000);
                }


                // The callback reads the avcCodec field when each frame arrives, so the encoder
                // must be created above before recording starts.
                mjpegView.setVideoCallback(new IActionListener<Mat>() {
                    @Override
                    public void onSuccess(Mat obj) {
                        // 将Mat格式数据放进录制队列
                        avcCodec.MATQueue.add(obj);
                    }

                    @Override
                    public void onError(int errorId, String errorMsg) {

                    }
                });
                avcCodec.setJpeg(true);
                avcCodec.setH264CallBack(new AvcEncoder.H264CallBack() {
                    @Override
                    public void onSuccess(String path) {
                        oldVideoUrl = path;
                        Dbug.i("rxffmpeg", "onSuccess: " + path);
                        if (!selectedMusic) {
                            ToastUtils.show(R.string.savesuccess);
                        }
                        mHandler.sendEmptyMessage(17);
                        if (selectedMusic && song != null && song.getPath() != null) {
                            canRecord = false;
                            mHandler.sendEmptyMessageDelayed(28, 100);
                        } else {
                            pushData(true, path);
                            canRecord = true;
                        }

                    }


                    @Override
                    public void onFailed() {
                        ToastUtils.show("Save failed");
                    }

                    @Override
                    public void onRate() {

                    }

                    @Override
                    public void onFrame(byte[] buf) {

                    }
                });
                // Both callbacks are set before the view starts recording and the encoder thread
                // starts.
                mjpegView.startRecord();
                avcCodec.StartThread();
                showVideoUI();
            }
            // The sound plays on both start and stop.
            SoundPoolHelper.getInstance().play(2);
        }
    }

    String oldVideoUrl;

    private void knowIt1(View view) {
        // Removing before sending leaves one pending 29 message however often it is tapped.
        mHandler.removeMessages(29);
        mHandler.sendEmptyMessage(29);
    }

    private void knowIt(View view) {
        mHandler.removeMessages(29);
        mHandler.sendEmptyMessage(29);
    }

    /**
     * 全景拍照
     */
    private void panoImage(View view) {
        if (!online) {
            return;
        }

        if (AppUtils.isFastDoubleClick(1200)) {
            return;
        }
        if (isVr) {
            return;
        }
        if (isVga) {
            return;
        } else {

            if (panoN > 0) {
                return;
            }
            EditDialog dialog = new EditDialog(this);
            dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit), new EditDialog.OnclickListener() {
                @Override
                public void onNoClick() {
                    isPanorama = false;
                }

                @Override
                public void onYesClick(String text) {
                    isPanorama = true;
                    if (isPanorama) {
                        if (text.isEmpty()) {
                            text = "30";
                        }
                        // The entered speed is offset by 150, so the dialog's 0 to 100 range gives
                        // 150 to 250; an empty entry counts as 30, giving 180.
                        panoSpeed = (150 + Integer.parseInt(text));
                        mHandler.sendEmptyMessage(35);
                        ToastUtils.show(R.string.pano_tip);
                        showDownload();
                    } else {
                        CyvoRo.stitchImageRelease();
                    }
                    com.fh.util.Dbug.i("ggppptime", "onYesClick" + panoSpeed);
                }
            });
            dialog.setTitle("全景拍照");
            dialog.setMessage("选择速度范围 0 - 100");
            dialog.setDefaultNum("30");
            dialog.setRange(0, 100);
            dialog.show();
        }
    }

    private boolean mFirst;


    private void saveMergePicture(Bitmap mBitmap) {
        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }
        downTIme = panoN;
        // downTIme keeps the count from before this frame, and panoN counts calls since the last
        // merge. A panoN above 0 makes panoImage refuse to start another panorama.
        panoN += 1;

        com.fh.util.Dbug.i("ggppptime", "全景图片数量" + panoN);
        mHandler.post(downloadRunnable);
        // The tenth call does not pass its bitmap to setImage; it starts the merge of the frames
        // added by the first nine calls.
        if (panoN >= 10) {
            // Pending 35 messages are dropped, the same message panoImage sends to begin a
            // panorama.
            mHandler.removeMessages(35);
            mHandler.sendEmptyMessage(17);
            workHandler.sendEmptyMessage(1);
            // Stitching and saving run off the UI thread, and toasts are posted back through
            // mHandler. Both outcomes release the stitcher and reset panoN to 0, which lets
            // panoImage start again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                    String savePhotoName = AppUtils.getQJPhotoName();
                    String savePhotoPath = AppUtils.getCameraPath() + File.separator + savePhotoName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    Bitmap bitmap = cyvoRo.finishStitcher(mApplication.getApplicationContext(), savePhotoPath, savePhotoName, 0, 1, 10);
                    if (bitmap != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), bitmap, savePhotoPath, savePhotoName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(savePhotoPath), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        com.fh.util.Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    }
                    mHandler.sendEmptyMessage(17);
                }
            }).start();

        } else {
            cyvoRo.setImage(mBitmap, 1.0f, true);
        }
    }

    private void stopNoCardRecording() {
        noCardRecording = false;
        if (mAVIStreamer != null) {
            if (mAVIStreamer.isRecording()) {
                // In zoom mode, stopZoomImgThread ends the recording instead of stopRecording.
                if (isNeedZoomImg) {
                    stopZoomImgThread();
                } else {
                    mAVIStreamer.stopRecording();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "stopNoCardRecording Already stop recording=");
        }
    }

    private void initAVIStreamer(int frameRate, int videoWidth, int videoHeight, int recordInterval) {
        Dbug.i("PreviewActivityTAG", "initAVIStreamer frameRate=" + frameRate);
        // Without a device UUID the streamer is left unconfigured.
        if (TextUtils.isEmpty(mApplication.getDeviceUUID())) {
            Dbug.e("PreviewActivityTAG", "initAVIStreamer UUID is null");
            return;
        }
        // create dir
        Environment.getExternalStorageDirectory();
        String dirPath = AppUtils.getCameraPath() + File.separator;
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e("PreviewActivityTAG", "Record dir is null");
            return;
        }

        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            // mkdir creates only the last directory level. Failure throws IllegalAccessError.
            if (!rootDir.mkdir()) {
                throw new IllegalAccessError("Create " + dirPath + " failure.");
            }
        }

        Dbug.i("PreviewActivityTAG", "initAVIStreamer dirPath = " + dirPath);
        // Configuration is skipped when no streamer exists.
        if (mAVIStreamer != null) {
            mAVIStreamer.configureAudio(8000, 16, 1);
            mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
            mAVIStreamer.setFilePath(dirPath);
            mAVIStreamer.setDuration(recordInterval);
        }
    }

    private void startNoCardRecording() {
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            String sdCardState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                long sdCardFreeBytes = StorageUtil.getSdCardFreeBytes();
                // Recording starts only when external storage is mounted and has more than 50 MiB
                // free. Otherwise nothing happens and noCardRecording stays false.
                if (sdCardFreeBytes > (50 * 1024 * 1024)) {
                    long fileListSize = 100 * 1024 * 1024;
                    // The cap is checked in 100 MiB units. With the default 30 the threshold is
                    // 3000 MiB. With 1000 MiB free, (1000 / 5) * 4 / 100 gives a cap of 8.
                    // noCardRecordMax is only lowered here.
                    if (sdCardFreeBytes < (noCardRecordMax * fileListSize)) {
                        noCardRecordMax = (int) ((sdCardFreeBytes / 5) * 4 / fileListSize);
                    }

                    Dbug.e("PreviewActivityTAG", "startNoCardRecording startRecording=");
                    mAVIStreamer.startRecording();
                    Dbug.i("52gggg", "startNoCardRecording22: ");
                    noCardRecording = true;
                    showVideoUI();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "startNoCardRecording Already start recording=");
        }
    }

    private void takePhoto(View view) {
        // The shutter sound plays before the online check, so it also plays when offline.
        SoundPoolHelper.getInstance().play(1);
        if (!online) {
            return;
        }
        if (mApplication.isSdcardExist()) {
            if (mHandler != null) {
                // Message 43969 is sent only when mApplication reports an SD card. The local
                // capture below still runs either way.
                mHandler.sendEmptyMessage(43969);
            }
        }

        if (noCardTaking) {
            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
            return;
        }
        mjpegView.setPhotoCallback(new IActionListener<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap obj) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String dirPath = AppUtils.getCameraPath();
                        if (TextUtils.isEmpty(dirPath)) {
                            Dbug.e("PreviewActivityTAG", "Record dir is null");
                            return;
                        }
                        // The ARGB_4444 copy is only for the thumbnail. The file is written from
                        // obj scaled to photoSaveWidth x photoSaveHeight at quality 90.
                        bmp = obj.copy(Bitmap.Config.ARGB_4444, true);
                        savePhotoPath = dirPath;
                        savePhotoName = IConstant.JPG_PREFIX + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
                        String path = savePhotoPath + File.separator + savePhotoName;
                        boolean isSave = AppUtils.bitmapToFile(getApplicationContext(), BitmapUtil.getBitmapSizeByC(obj, photoSaveWidth, photoSaveHeight, false), savePhotoPath, savePhotoName, 90);
                        if (isSave) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp != null) {
                                        gesture_thum.setVisibility(View.VISIBLE);
                                        gesture_thum.setImageBitmap(bmp);
                                        // Removing thumRunnable first restarts the 1800 ms timer
                                        // that hides the thumbnail, so only one hide is pending.
                                        mHandler.removeCallbacks(thumRunnable);
                                        mHandler.postDelayed(thumRunnable, 1800);
                                        ToastUtils.show(path);
                                    }

                                }
                            });
                            FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(path), "image/jpeg");
                        }
                    }
                }).start();
            }

            @Override
            public void onError(int errorId, String errorMsg) {

            }
        });
        // The callback must be set before the shot is requested.
        mjpegView.startShot();

    }
}
