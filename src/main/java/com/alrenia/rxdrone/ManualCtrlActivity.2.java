package com.alrenia.rxdrone;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.Util.protocol.ProtocolBase;
import com.fh.beans.StreamInfo;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.fh.util.ToastUtils;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MjpegView;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.libyuv.util.YuvUtil;
import com.valtetor.util.CommandManager;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Manual flight screen. It shows the live stream in two MjpegViews, records it, handles photo and
 * video requests to the device, and writes stick and trim values through ProtocolBase.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand,
        OnRecordListener, VideoManager.Callback {
    private MjpegView mjpegView;
    private MjpegView mjpegView1;
    TextView waitting, tip_text3;
    private AVIStreamer mAVIStreamer;
    private BitmapFactory.Options mOptions;
    private AVPlayer mAVPlayer;
    private Bitmap mBitmap;
    private int light = 0;
    /**
     * The default frame size (1280 x 720) is used when resizing the views after a photo and for
     * the zoom StreamInfo.
     */
    private int dataHeight = 720;

    private int secondCount = 0;
    private int dataWidth = 1280;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                // Fetched lazily because a message can arrive before mCommandHub has been
                // assigned.
                if (mCommandHub == null) {
                    mCommandHub = CommandHub.getInstance();
                }
                switch (msg.what) {
                    case 17:
                        waitting.setVisibility(View.GONE);
                        break;
                    case 28:
                        mergeLocationVideo(song);
                        break;
                    case 29:
                        con_tips.setVisibility(View.GONE);
                        con_tips1.setVisibility(View.GONE);
                        tip_text3.setVisibility(View.GONE);
                        break;
                    // The 300 ms sleep blocks this handler's thread before panorama capture is
                    // re-enabled.
                    case 35:
                        mProtocolBase.setChannel4(128);
                        mHandler.removeMessages(35);
                        SystemClock.sleep(300);
                        isPanoramaA = true;
                        break;
                    // A record command is sent only when status 0001 is "0". Otherwise a mode
                    // change to "0" is sent and isVideoTask marks the request as pending.
                    case 43968: {
                        String devMode = mCommandManager.getDeviceStatus("0001");
                        Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devMode = " + devMode);
                        if ("0".equals(devMode)) {
                            String devState = mCommandManager.getDeviceStatus("0027");
                            Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devState = " + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0014", "1");
                            } else if (!TextUtils.isEmpty(devState) && !"-1".equals(devState)) {
                                mCommandHub.sendCommand("1", "0015", "1");
                            } else {
                                mCommandHub.requestStatus("1", "0027");
                            }
                        } else {
                            mCommandHub.sendCommand("1", "0001", "0");
                            isVideoTask = true;
                        }
                        break;
                    }
                    // A photo command needs status 0001 to be "1". State "0" sends 0013, state "1"
                    // sends nothing, and any other state (including null) requests status 0009
                    // again.
                    case 43969: {
                        String devMode = mCommandManager.getDeviceStatus("0001");
                        Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devMode = " + devMode);
                        if ("1".equals(devMode)) {
                            String devState = mCommandManager.getDeviceStatus("0009");
                            Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devState = " + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0013", "1");
                            } else if (!"1".equals(devState)) {
                                mCommandHub.requestStatus("1", "0009");
                            }
                        } else {
                            // While status 0001 is "0" and status 0027 is "1", no mode change is
                            // sent.
                            if ("0".equals(devMode) && "1".equals(mCommandManager.getDeviceStatus("0027"))) {
                                return false;
                            }
                            mCommandHub.sendCommand("1", "0001", "1");
                            isPhotoTask = true;
                        }
                        break;
                    }
                    case 43971:
                        ((Integer) msg.obj).intValue();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });
    private boolean noCardRecording = false;
    private boolean cameraType = true;
    private boolean isRTSVoiceOpen = false;
    private boolean isPhotoStyle = false;
    private boolean isVideoTask = false;
    private boolean isPhotoTask = false;
    private final int MSG_NET_RECONNECT = 241;
    private boolean canRecord = true;
    private boolean booleanConnect = false;

    private int mWheelRadius = 636;
    float scaleWidth = 1f, oldScaleWidth = 1f;
    float oldAngleWidth = 0f;
    private int filterNumber = 0;
    private int splitNumber = 0;
    private boolean isMVMode = false;
    private boolean isFilter = false;
    private int channel1 = 0xA5, channel2 = 0x55;
    private float rudderLessX = 0f;
    private float rudderLessY = 0f;
    private boolean isShowPtz = false;
    private float pivotX, pivotY;
    private int mCount = 0;
    private boolean candete = true;
    private boolean isNeedZoomImg = false;
    private boolean zoomRecording = false;
    /**
     * Receives the zoomed frames and appends them to the AVI streamer as video (type 2).
     */
    private IActionListener<StreamInfo> mIActionListener = new IActionListener<StreamInfo>() {
        @Override
        public void onSuccess(StreamInfo result) {
            if (result != null) {
                if (null != mAVIStreamer) {
                    boolean ret = mAVIStreamer.addData(2, result.getData(), result.getData().length);
                    // The wait toast is shown for every frame that is added.
                    if (ret) {
                        frameCount++;
                        ToastUtils.show(R.string.wait);
                        zoomRecording = true;
                    } else {
                        Dbug.i("PreviewActivityTAG", "zoom add data failed : " + frameCount
                                + ", type : " + result.getType() + ", data size : " + result.getData().length);
                        // A frame that fails to append ends here, before the success log.
                        return;
                    }
                }
                Dbug.i("PreviewActivityTAG", "zoom image success." +
                        "seq : " + frameCount
                        + ", type : " + result.getType() + ", data size : " + result.getData().length);
            } else {
                Dbug.i("52gggg", "stopRecording: ");
            }
        }

        @Override
        public void onError(int errCode, String errMsg) {
            Dbug.e("PreviewActivityTAG", "zoom image failed. code : " + errCode + ", message : " + errMsg);
            // Only error 1580 ends the zoom recording, and only if one is running. Other codes are
            // just logged.
            if (errCode == 1580) {
                if (null != mAVIStreamer) {
                    if (mAVIStreamer.isRecording()) {
                        ToastUtils.show(R.string.savesuccess);
                        Dbug.e("PreviewActivityTAG", "停止录像");
                        zoomRecording = false;
                        mAVIStreamer.stopRecording();
                    }
                }
            }
        }
    };
    private boolean Recording = false;
    /**
     * Holds at most 1000 frames between capture and the writer thread.
     */
    private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(1000);
    // Drains the buffered frames into the AVI streamer while recording
    private Runnable runnable_save_video = new Runnable() {
        @Override
        public void run() {
            Recording = true;
            while (Recording) {
                if (!noCardRecording) {
                    while (!mBufList.isEmpty()) {
                        // Once the streamer is gone, buffered frames have nowhere to go and are
                        // dropped.
                        if (mAVIStreamer == null) {
                            mBufList.clear();
                            break;
                        }
                        // Recording is cleared as soon as one frame is taken, so the outer loop
                        // ends after this drain; with an empty queue it stays true and the loop
                        // keeps polling.
                        Recording = false;
                        if (isNeedZoomImg) {
                            StreamInfo info = new StreamInfo();
                            info.setData(mBufList.poll());
                            info.setType(2);
                            addZoomData(info);
                            continue;
                        }
                        byte[] frame = mBufList.poll();
                        // Relies on this runnable being the only consumer, so poll() after the
                        // isEmpty() check returns a frame.
                        if (!mAVIStreamer.addData(2, frame, frame.length)) {
                            com.fh.util.Dbug.e("PreviewActivityTAG", "Write video failed");
                        }
                    }
                    if (mAVIStreamer != null) {
                        mAVIStreamer.stopRecording();
                    }
                } else if (!mBufList.isEmpty() && mBufList.size() >= 30) {
                    for (int i = 0; i < 30; i++) {
                        if (isNeedZoomImg) {
                            StreamInfo info = new StreamInfo();
                            info.setData(mBufList.poll());
                            info.setType(2);
                            addZoomData(info);
                        } else if (mAVIStreamer != null) {
                            byte[] frame = mBufList.poll();
                            mAVIStreamer.addData(2, frame, frame.length);
                        }
                    }
                }
                // Waits 450 ms only when less than a full batch is queued, so a backlog of 30 or
                // more is written without pausing.
                if (mBufList.size() < 30) {
                    try {
                        SystemClock.sleep(450);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private int frameCount = 0;
    private int addFrameCount = 0;
    private ProtocolBase mProtocolBase;
    private float downX = 0, downY = 0;
    public MainApplication mApplication;
    private float mWidthRatio;
    private float mHeightRatio;
    private boolean yuvtest;
    private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(final byte[] videoData, int streamType, int rtsChannel) {
            // Only the first frame fixes the screen-to-frame ratios and the Mat sizes. For
            // example, a 1920x1080 screen and a 1280x720 frame give mWidthRatio = mHeightRatio =
            // 1.5.
            if (mFirst) {
                mFirst = false;
                mBitmap = BitmapFactory.decodeByteArray(videoData, 0, videoData.length, mOptions);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                if (mBitmap == null) return;
                int width = mBitmap.getWidth();
                int height = mBitmap.getHeight();
                MainApplication.screenHeight = size.y;
                MainApplication.screenWidth = size.x; // 获取屏幕的宽
                // Adding 0.0f forces float division. Otherwise 1920 / 1280 would truncate to 1.
                mWidthRatio = size.x / (width + 0.0f);
                mHeightRatio = size.y / (height + 0.0f);
                initHeight = MainApplication.screenHeight / 2.0f;
                // The integer division runs before the cast. For example, 1920 * 4 / 13 = 590 (not
                // 590.77), 1920 / 10 = 192, and 1920 / 2 = 960.
                cBodyWidth = (float) (size.x * 4 / 13);
                cPalmWidth = (float) (size.x / 10);
                pScreenWidth = size.x / 2;
                // Mat takes rows (height) first, then columns (width). The colour Mat has 4
                // channels and the gray Mat has 1.
                mMat = new Mat(height, width, CvType.CV_8UC4);
                mMatGray = new Mat(height, width, CvType.CV_8UC1);
                mjpegView.setJpegWidthAndHeightAndLevel(width, height, light);
            }

            if (yuvtest) {
                yuvtest = false;
                long startTime = System.currentTimeMillis();
                byte[] outNV12 = new byte[dataWidth * dataWidth * 3 / 2];
                YuvUtil.ARGBToNV12(videoData, outNV12, dataWidth, dataWidth, dataHeight);
                Dbug.i("yuv耗时测试", "onVideo: " + (System.currentTimeMillis() - startTime));
            }
            // Each panorama frame queues message 35 one second later. The first of those to fire
            // sets channel 4 back to 128 and removes the rest.
            if (isPanoramaA) {
                mHandler.sendEmptyMessageDelayed(35, 1000);
                mProtocolBase.setChannel4(panoSpeed);
                byte[] buff = new byte[videoData.length];
                System.arraycopy(videoData, 0, buff, 0, videoData.length);
                bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length, mOptions);
                saveMergePicture(bmp);
            }
            // While hand or face detection is on, mBitmap is re-decoded from every frame so it
            // holds the latest image.
            if (mDetectionHand || mDetectionFace) {
                mBitmap = BitmapFactory.decodeByteArray(videoData, 0, videoData.length, mOptions);
            }
            // The first frame after a photo only resizes both views to dataWidth x dataHeight.
            // That frame is neither recorded nor drawn.
            if (isPhotoStyle) {
                isPhotoStyle = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.GONE);
                        mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                        mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
            // The frame is copied before it is handed on, either to the zoom path or straight to
            // the streamer as type 2 (video). Audio goes in as type 1.
            if (noCardRecording) {
                byte[] buf = new byte[videoData.length];
                System.arraycopy(videoData, 0, buf, 0, videoData.length);
                if (isNeedZoomImg) {
                    StreamInfo streamInfo = new StreamInfo(2, dataWidth, dataHeight, buf);
                    addZoomData(streamInfo);
                } else {
                    if (null != mAVIStreamer && videoData != null) {
                        mAVIStreamer.addData(2, buf, buf.length);
                    }
                }
            }
            // Front frames are drawn only for rtsChannel 1 while the front stream plays. Types 2
            // and 5 go to both views, and type 4 goes only to mjpegView.
            if ((mAVPlayer.isFrontStreamPlaying()) && (1 == rtsChannel)) {
                switch (streamType) {
                    case 2:
                        // Only mjpegView is checked, so mjpegView1 must be set whenever mjpegView
                        // is.
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    // cameraType is read and written only inside posted runnables. This makes the
                    // GONE/VISIBLE toggle happen once per switch between types 5 and 4, not once
                    // per frame.
                    case 5:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraType) {
                                    cameraType = false;
                                    mjpegView.setVisibility(View.GONE);
                                    mjpegView.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    case 4:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cameraType) {
                                    cameraType = true;
                                    mjpegView.setVisibility(View.GONE);
                                    mjpegView.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                        }
                        break;
                    default:
                        break;
                }
            } else if ((2 == rtsChannel) && (mAVPlayer.isRearStreamPlaying())) {
                switch (streamType) {
                    case 6:
                    case 7:
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onAudio(byte[] data) {
            // Audio is recorded only in no-card mode, and it is played through mjpegView only
            // while RTS voice is open.
            if (noCardRecording) {
                if (null != mAVIStreamer) {
                    mAVIStreamer.addData(1, data, data.length);
                }
            }
            if (isRTSVoiceOpen) {
                if (mjpegView != null) {
                    mjpegView.writeAudioData(data);
                }
            }
        }

        // Sets the flag that makes the next video frame resize the views instead of being drawn.
        @Override
        public void onPhoto(byte[] data) {
            if (!isPhotoStyle) {
                isPhotoStyle = true;
            }
            if (mjpegView != null) {
                mjpegView.drawThumbnail(data);
            }
        }
    };
    private float cBodyWidth, cPalmWidth, pScreenWidth;
    private boolean mRefreshData = false;
    private boolean bFirstFrame_video = true;
    private Mat mMat;
    private Mat mMatGray;
    Lock lock_Gesture = new ReentrantLock();
    List<GestureInfo> mGestureInfos = new ArrayList<GestureInfo>();
    List<Rect> mRects = new ArrayList<Rect>();
    Rect mRect = new Rect();
    Rect palmRect = new Rect(0, 0, 0, 0);
    private boolean mDetectionHand = false;
    private boolean mDetectionFace = false;
    private boolean mFirst = true;
    private int isTracker = 0;
    private int point_num = 0;
    private boolean resetRotaton = false;
    boolean shace = true;
    View.OnTouchListener onRectTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rectTouch(v, event);
            return true;
        }
    };
    View.OnTouchListener onRudderLTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rudderLTouch(v, event);
            return true;
        }
    };
    View.OnTouchListener onRudderRTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rudderRTouch(v, event);
            return true;
        }
    };
    View.OnTouchListener viewTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ManualCtrlActivity.this.viewTouch(v, event);
            return true;
        }
    };
    private ImageView record_flag;
    private PackageInfo info;
    private boolean canLand = false;

    private Handler hRecTime;
    private Handler timeHandler = new Handler();
    /**
     * time counts passes of this runnable, not milliseconds. A 1 ms repost runs as often as the
     * handler allows.
     */
    Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            time++;
            timeHandler.postDelayed(timerunnable, 1);
        }
    };
    private TextView tvRecTime;
    private boolean longPress = false;
    private boolean motionPress = false;
    private boolean classicalSend = true;
    boolean selectedMusic = false;
    Song song;
    public int MAX_VID_DURATION = 0;
    private boolean isPanoramaA;
    private Bitmap bmp;
    private int panoSpeed;
    private boolean isRotate = false;
    boolean firstRotate = true;

    private boolean isHold = false;
    /**
     * Shows the current value and then increments it, so the first tick shows 0 seconds. After
     * that it updates every 1000 ms.
     */
    Runnable recTimeThread = new Runnable() {
        @Override
        public void run() {
            String s = Common.intToTime(secondCount++);
            tvRecTime.setText(s);
            hRecTime.postDelayed(recTimeThread, 1000);
        }
    };
    private Handler hRecFlag;
    // Blinks the recording indicator
    Runnable recFlagThread = new Runnable() {
        @Override
        public void run() {
            // Switches the background every 300 ms, so one full on/off blink takes 600 ms.
            if (isFlagShow) {
                record_flag.setBackgroundResource(0);
            } else {
                record_flag.setBackgroundResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;
            hRecFlag.postDelayed(recFlagThread, 300);
        }
    };
    private boolean isFlagShow;

    RelativeLayout con_tips, con_tips1;

    int time;

    /**
     * Releasing a stick puts its channel back to 128. Message 1 resets all four channels, and
     * messages 20–23 reset one channel each. None of this happens while isHold is set.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 1:
                        if (!isHold) {
                            mProtocolBase.setChannel1(128);
                            mProtocolBase.setChannel2(128);
                            mProtocolBase.setChannel3(128);
                            mProtocolBase.setChannel4(128);
                        }
                        break;
                    case 2:
                        Dbug.i("PreviewActivityTAG", "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP-HD");
                        if (null != mApplication) {
                            mApplication.CloseSocket();
                        }
                        break;
                    case 9:
                        ClientManager.getClient().isConnected();
                        break;
                    case 11:
                        finish();
                        break;
                    case 20:
                        if (!isHold) {
                            mProtocolBase.setChannel1(128);
                        }
                        break;
                    case 21:
                        if (!isHold) {
                            mProtocolBase.setChannel2(128);
                        }
                        break;
                    case 22:
                        if (!isHold) {
                            mProtocolBase.setChannel3(128);
                        }
                        break;
                    case 23:
                        if (!isHold) {
                            mProtocolBase.setChannel4(128);
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    };
    String color = "";
    String colorG = "R";
    private boolean isRoker = false;
    private boolean followPalm = false;
    private CommandManager mCommandManager;
    private CommandHub mCommandHub;
    private int isSpeed = 0;
    boolean isfull = true;
    private boolean palmVideo = false;
    private boolean followFaceMode = false;
    private boolean isRecording = false;
    private boolean flyMode = false;
    private boolean rightmode;

    /**
     * rightmode swaps both the preference key and the channel. In right mode this button stores
     * "trim2" and drives trim 1; otherwise it stores "trim1" and drives trim 4.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim2", value);
                } else {
                    editor.putInt("trim1", value);
                }
                // commit() writes synchronously on the calling thread, so each trim press does a
                // disk write while issave is on.
                editor.commit();
            }
            if (rightmode) {
                mProtocolBase.setTrim1(value);
            } else {
                mProtocolBase.setTrim4(value);
            }
        }
    };
    /**
     * Mirror of trim1CB, so the two buttons trade keys and channels when rightmode changes.
     */
    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim1", value);
                } else {
                    editor.putInt("trim2", value);
                }
                editor.commit();
            }
            if (rightmode) {
                mProtocolBase.setTrim4(value);
            } else {
                mProtocolBase.setTrim1(value);
            }
        }
    };
    /**
     * Stores "trim4" and drives trim 2 whatever rightmode is. trim4CB does the same.
     */
    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }
            Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + value);
            mProtocolBase.setTrim2(value);
        }
    };
    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }
            mProtocolBase.setTrim2(value);
        }
    };
    private SharedPreferences.Editor editor;
    private boolean issave = false;
    private final int unknow_model = -1;
    private final int body_model = 2;
    private final int face_model = 1;
    private final int plam_model = 4;
    private final int v_plam_model = 5;
    private float initHeight;
    private float pivotoldX, pivotoldY;
}
