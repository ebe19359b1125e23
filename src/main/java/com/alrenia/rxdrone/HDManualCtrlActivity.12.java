package com.alrenia.rxdrone;

import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.Util.FileUtil;
import com.Util.UDPClientVideo;
import com.Util.ble.BluetoothHelper;
import com.Util.ble.StreamingCtrlManager;
import com.Util.ble.WatchManager;
import com.Util.net.OtaService;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.listener.GpsDialogListener;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.ScanDevice;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.FirmwareUpgradeBleDialog;
import com.alrenia.dialog.GpsFuncDialog;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.interfaces.OperationListener;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.RecordingCallback;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.alrenia.widget.recorder.Recorder;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.IGpsListener;
import java.io.File;
import java.nio.IntBuffer;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions,IObserver<CmdInfo>, View.OnClickListener{

    ImageView con_light,switchCamera,vr;
    public IjkVideoView mStreamView1;
    TextView waitting;

    private boolean isPortrait = false;
    Recorder mGlTextureRecorder;
    private UDPClientVideo udpClientVideo;
    private Bitmap bmpThumb;
    private int screenRotation=1;
    private int pictureWidth;
    private int pictureHeight;
    private int rVideoWidth;
    private int rVideoHeight;
    private int frameTotal;
    private boolean hasFix;
    private boolean isRecordPrepared;
    private int filterNumber;
    private float videoScale;
    private float videoAngle;
    private float pivotoldX;
    private float pivotoldY;
    private boolean isTakeOnMediaPhoto;
    private final Handler mHandler;
    private boolean isSecondCamera;
    NotifyDialog checkVersionNotifyDialog, downloadNotifyDialog;
    boolean firstFrame;
    private ProtocolBase mProtocolBase;
    private boolean drawline;

    private void initVideoViewRecord(){
        mStreamView1.setVideoDstSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
        mStreamView1.setRecordCallback(new RecordingCallback() {
            @Override

            public void onBuffer(final IntBuffer buffer) {
                // The flag is cleared here, before the worker thread starts, so one photo request
                // saves exactly one frame even though onBuffer keeps firing for every frame.
                if (isTakeOnMediaPhoto) {
                    isTakeOnMediaPhoto = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Dbug.i(TAG, " 拍照 onBuffer");
                            String pictureName = AppUtils.getLocalPhotoName();
                            String path = AppUtils.getCameraPath() + File.separator + pictureName;
                            Bitmap bitmap = Bitmap.createBitmap(mStreamView1.getSurfaceWidth(), mStreamView1.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            // A duplicate with its own position is rewound and read from index 0,
                            // so the copy never moves the position of the buffer the caller passed
                            // in.
                            IntBuffer mBuffer = buffer.duplicate();
                            mBuffer.rewind();
                            // The buffer must hold at least surfaceWidth * surfaceHeight ints for
                            // this size, or the copy throws and no photo is written.
                            bitmap.copyPixelsFromBuffer(mBuffer);
                            Dbug.i(TAG, "isTakeOnMediaPhoto w=" + bitmap.getWidth() + " ,h=" + bitmap.getHeight());
                            Bitmap temPBitmap;
                            // && binds tighter than ||, so this reads (isSecondCamera && portrait
                            // camera state == 1) || screenRotation == 0.
                            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1 || screenRotation == 0) {
                                // 对于后置或者第二个相机是旋转了90度的。
                                // 缩略图按 9:16 比例缩放后旋转 -90 度，得到 16:9
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 144, 256, true);
                                // A 144x256 thumbnail rotated by -90 degrees becomes 256x144, the
                                // same shape as the other branch.
                                bmpThumb = BitmapUtil.setRotationByC(bmpThumb, -90);
                                // The output size is passed as height, width here because the
                                // source frame is rotated a quarter turn.
                                temPBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureHeight, pictureWidth, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, true);
                                pictureName = AppUtils.getLocalPhotoPName();
                                path = AppUtils.getCameraPath() + File.separator + pictureName;
                            } else {
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256, 144, true);
                                temPBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, true);
                            }
                            // Message 38 goes out before the file is written, so the handler can
                            // run while saving is still in progress.
                            mHandler.sendEmptyMessage(38);
                            boolean savePicture = AppUtils.bitmapToFile(mApplication.getApplicationContext(), temPBitmap, path, pictureName, 99);
                            // The bitmap is recycled only after a successful save; on failure it
                            // is left for the collector.
                            if (savePicture && !temPBitmap.isRecycled()) {
                                temPBitmap.recycle();
                            }
                            System.gc();
                            FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(path), "image/jpeg");

                        }
                    }).start();
                }
            }

            @Override
            public void onTextureID(int textureId) {
                if (isRecordPrepared) {
                    // State 0 starts a new recording and state 1 feeds frames to a running one;
                    // any other state drops the frame.
                    if (mGlTextureRecorder.getState() == 0) {

                        String filename = REC_PREFIX + "_" + System.currentTimeMillis() + ".mp4";
                        String videoType = PathUtil.DCIM_PATH;
                        IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
                        // A second camera or portrait screen swaps width and height, so the file
                        // keeps the upright frame shape.
                        if (isSecondCamera || isPortrait) {
                            //竖屏相机或 竖屏
                            mGlTextureRecorder.setVideoSize(rVideoHeight, rVideoWidth);
                        } else {
                            //横屏
                            mGlTextureRecorder.setVideoSize(rVideoWidth, rVideoHeight);
                        }
                        if (mediaGles != null) {
                            Dbug.i(TAG, "onSizeChange-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);

                            try {
                                if (mediaGles instanceof VideoTextureRenderer) {
                                    mGlTextureRecorder.start(((VideoTextureRenderer) mediaGles).getEglContext(), textureId, filename, "DCIM/Camera");
                                } else if (mediaGles instanceof BitmapSurfaceTexture) {
                                    mGlTextureRecorder.start(((BitmapSurfaceTexture) mediaGles).getEglContext(), textureId, filename, "DCIM/Camera");
                                }
                            } catch (Exception e) {
                            }
                            // The timer starts only when a renderer exists. The recording may
                            // still be absent here, because errors from start are swallowed above.
                            startTimer();
                        }
                        // frameTotal is reset on every start attempt, so the expected frame count
                        // begins at zero for each file.
                        frameTotal = 0;
                    } else if (mGlTextureRecorder.getState() == 1) {
                        mGlTextureRecorder.setTextureId(textureId);
                        mGlTextureRecorder.notifyNewFrame();
                        mGlTextureRecorder.updateExpectedFrames(frameTotal);
                    }
                }
            }

            @Override
            public void onError(String Message) {
                // Only messages containing "failed" show the tip and hide the waiting text. Every
                // error still stops a prepared recording and sends message 25.
                if (Message.contains("failed")) {
                    ToastUtils.show(R.string.recordtip);
                    waitting.setVisibility(View.GONE);
                }
                if (isRecordPrepared) {
                    // stopLocalRecording is posted to the UI thread because this callback may
                    // arrive on another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLocalRecording();
                        }
                    });
                }
                if (mHandler != null) mHandler.sendEmptyMessage(25);
            }
        }, false);
    }


    /*************************************************************
     *飞行模式Dialog
     *************************************************************/
    private GpsFuncDialog gpsFuncDialog;
    private void showFuncDialog() {

        // The dialog and its listener are built once and reused; the option flags below are
        // refreshed on every show.
        if (gpsFuncDialog == null) {
            gpsFuncDialog = new GpsFuncDialog(this, new GpsDialogListener() {
                @Override
                public void on_gps_dialog_listener(int type, int subType) {

                    Dbug.i(TAG, "gpsFuncDialog return= " + type);
                    // Any real choice clears the remembered function number, so the next show
                    // starts with no preselection. Type -1 keeps it.
                    if (type != -1){
                        mFuncNUm = -1;
                    }
                    switch (type) {
                        case 5:
                            openFix(null);
                            break;
                        case 13://补光
                            ToastUtils.show(R.string.func_mode_light_tip);
                            isLightOn = !isLightOn;
                            if (isLightOn){
                                // The icon is switched before the new state is sent, so it shows
                                // the intended state even if the device ignores the command.
                                con_light.setImageResource(R.drawable.btn_light_on);
                            }else {
                                con_light.setImageResource(R.drawable.btn_light_off);
                            }

                            mProtocolBase.setLightState(isLightOn);
                            break;
                        case 3://  主副摄像头
                            // A portrait second camera forces landscape before the switch, so the
                            // next camera's view starts in landscape.
                            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state()==1){
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            switchCamera(null);
                            break;
                        case 7://全景
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                // The portrait-only rejections return early, so menuShow stays
                                // unchanged in those cases.
                                return;
                            }
                            pano();
                            break;
                        case 9://无头模式
                            onHead(null);
                            break;
                        case 4://模式切换
                            setMode(null);
                            break;
                        case 8://VR模式
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            vr(null);
                            break;
                        case 12://避障模式
                            bizhang();
                            break;
                        case 10://视觉巡线
                            drawline(null);
                            break;
                        case 11:
                            hdRev(null);
                            break;
                        case 2:
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            openPalmVideo(null);
                            break;
                        case 6:
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            setPalmFollow(null);
                            break;
                        case 14:
                            rotationBtnClick(null);
                            break;
                        case 0:
                            motionBtnClick(null);
                            break;
                    }
                    menuShow = false;

                }
            },1);
        }
        boolean exist;
        // Plane type 2 detects a rear camera by camera count > 1; other types read the device
        // setting. Either way the rear option also needs the device's switch flag.
        if (MainApplication.PLANE_TYPE == 2) {
            exist = mApplication.getDeviceDesc().getCamera_num() > 1;
        } else {
            exist = mApplication.getDeviceSettingInfo().isExistRearView();
        }
        gpsFuncDialog.setRearExit(exist && mApplication.getDeviceDesc().isSwitch_rear_state());
        // Picture-in-picture is offered only after hasFix is set.
        gpsFuncDialog.setPIPExit(hasFix && mApplication.isPipShow );
        gpsFuncDialog.setPanoExit(mApplication.isPanoShow );
        gpsFuncDialog.setBodyFollowMode(mApplication.isBodyFollowShow );
        gpsFuncDialog.setPalmFollowMode(mApplication.isPalmFollowShow );
        gpsFuncDialog.setPalmMode(mApplication.isGestureShow );
        gpsFuncDialog.setBizhangMode(mApplication .isBzShow );
        gpsFuncDialog.setNoHeadMode(mApplication.getDeviceDesc().isHeadness_state());
        gpsFuncDialog.setVRMode(mApplication.getDeviceDesc().isVr_state());
        gpsFuncDialog.setRotationMode(true);
        gpsFuncDialog.show(mFuncNUm);
    }

    private boolean menuShow;
    private boolean isLightOn;
    private IGpsListener iGpsListener;
    private int mFuncNUm;

    private void closeUdpVideo() {
        if (udpClientVideo != null) {
            udpClientVideo.closeUdp();
            udpClientVideo.releaseListener();
            udpClientVideo = null;
        }
        // The view and the UDP server are stopped even when no client exists, so this can run more
        // than once.
        mStreamView1.stopRunning(false);
        closeUdpServer();
    }

    @Override
    protected IGpsListener getGpsListener() {
        return iGpsListener;
    }

    private IGpsListener iGpsListenerFrame;
    @Override
    protected void initUdpVideo(final String ip, final int port) {
        if (udpClientVideo == null) {
            Dbug.i(TAG, "initUdpVideo null");
            if (udpClientVideo == null) {
                udpClientVideo = UDPClientVideo.getInstance();
                udpClientVideo.registerListener(iGpsListenerFrame);
            }
            // A new client always starts on port 7070. The port argument is used only when
            // restarting a client whose socket is still open.
            udpClientVideo.startUdp(ip,7070);
        } else {
            Dbug.i(TAG, "initUdpVideo");
            // A client with a closed socket is dropped without restarting; the next call creates a
            // fresh instance.
            if (!udpClientVideo.getSocketState()) {
                udpClientVideo = null;
            } else {
                udpClientVideo.startUdp(ip,port);
            }
        }

        // The GL view is configured on the UI thread. It is set up even when clientGPS is null,
        // and only openRts is skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStreamView1.initGLSize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
                mStreamView1.setGLSize(640 ,480);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
                mStreamView1.setMode(0);
                mStreamView1.setFilter(filterNumber);
                mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));
                if (clientGPS==null) return;
                if (MainApplication.PLANE_TYPE == 2) {
                    clientGPS.openRts();
                }
            }
        });
    }

    private void openBleRts(){
        if (BluetoothHelper.getInstance().isConnectedDevice()) {
            // firstFrame is set before the stream opens, so the first frame that arrives sees it
            // as true.
            firstFrame = true;
            StreamingCtrlManager.getInstance().openRts();
        }
    }
    private void closeBleRts(){
        StreamingCtrlManager.getInstance().closeRts();
    }

    /************************************************************
     *  BLE 相关操作
     ************************************************************/
    private void startScan() {
        // Returning while a scan is running avoids starting a second, overlapping scan.
        if (WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().isScanning()) {
            return;
        }
        // The scan stops by itself after 3000 ms.
        boolean isScanning = WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().startBLEScan(3000L);
        Dbug.i(TAG, "Bluetooth startScan >> " + isScanning);
    }

    private void stopScan() {
        WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().stopBLEScan();
    }

    private void connectBleDevice(ScanDevice scanDevice) {
        // The scan is stopped before connecting, so scanning does not compete with the connection.
        stopScan();
        WatchManager.getInstance().getBluetoothHelper().connectDevice(scanDevice.getDevice(), scanDevice.getBleScanMessage());

    }

    private void disconnectDevice(BluetoothDevice device) {
        WatchManager.getInstance().getBluetoothHelper().disconnectDevice(device);
    }

    private void showCheckVersionDialog() {
        checkVersionNotifyDialog = NotifyDialog.newInstance(R.string.update_tip_m, R.string.update_version_download,
                R.string.dialog_cancel, R.string.dialog_ok, new NotifyDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick() {
                    }
                }, new NotifyDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick() {
                        OtaService.getInstance().confirmUpdate(mHandler);
                    }
                });
        checkVersionNotifyDialog.show(getSupportFragmentManager(), "checkversionDialog");
    }
    private void showDownloadDialog() {
        downloadNotifyDialog = NotifyDialog.newInstance(R.string.update_tip_m, 2, R.string.downloading_tip);
        downloadNotifyDialog.show(getSupportFragmentManager(), "downloadDialog");
    }
    //OTA 固件升级对话框
    private void showUploadDialog(final String path){
        File file = new File(path);

        if (file.exists()) {
            // The BLE stream is closed for the upgrade and reopened only on cancel; success or
            // failure leaves it closed.
            closeBleRts();
            FirmwareUpgradeBleDialog upgradeDialog = new FirmwareUpgradeBleDialog(this, path, new OperationListener() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(String error) {

                }

                @Override
                public void onCancelled() {
                    openBleRts();
                }
            });
            upgradeDialog.show();
        }
    }

    private void initPlayer(String videoPath) {
    }
}
