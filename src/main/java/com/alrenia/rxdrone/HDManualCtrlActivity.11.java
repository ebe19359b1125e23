package com.alrenia.rxdrone;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.Util.UDPClientGPS;
import com.Util.WifiHelper;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ToastUtils;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.EditDialog;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.dialog.RenderDialog;
import com.alrenia.service.hdservice.HttpDownloadService;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.StabImageThread;
import com.alrenia.widget.TranRockerBgView;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.cyvoro.CyvoRo;
import com.task.IGpsListener;
import com.task.VideoCapture;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

    ImageView calibration;
    Button change_fix;
    ImageView con_backc;
    ImageView con_bizhang;
    ImageView con_body;
    ImageView con_drawline;
    ImageView con_face;
    ImageView con_file;
    ImageView con_file1;
    ImageView con_filter;
    Button con_fix;
    ImageView con_hide;
    ImageView con_land;
    ImageView con_light;
    ImageView con_menu;
    ImageView con_music;
    ImageView con_music_select;
    ImageView con_panorama;
    ImageView con_return;
    ImageView con_rockercon;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_rotation;
    ImageView con_stop;
    ImageView con_takeoff;
    ImageView hd_con_rev;
    TextView know;
    TextView know1;
    private int mHeightBase;
    private ProtocolBase mProtocolBase;
    public IjkVideoView mStreamView1;
    private int mWidthBase;
    TextView ptz;
    ImageView ptz_picture;
    StabImageThread stabThread;
    ImageView switchCamera;
    LinearLayout tip_bizhang;
    TranRockerBgView tranRudder;
    TextView video_stab_enable;
    TextView video_test_update;
    ImageView vr;
    private boolean isPortrait = false;
    private int filterNumber;
    private int splitNumber;
    private Runnable rcRunnable;
    private Runnable xuanRunnable;
    private final Handler mHandler;
    private boolean isVr;
    private boolean isVga;
    private boolean isFix;
    private boolean isRecording;
    private IGpsListener iGpsListener;


    private boolean isPanorama;
    private boolean isRotate;
    private boolean isMVMode;
    private boolean isShowPtz;
    private boolean isLightOn;

    private boolean drawline;
    private boolean isRoker;
    private boolean followFBMode;
    private boolean followPalm = false;
    private boolean followFaceMode;
    private boolean palmVideo;


    private VideoCapture mVideoCapture;


    private CyvoRo cyvoRo;


    private Handler sendHandler;


    private int mFuncNUm;
    private boolean mIsBiZhang;
    private boolean mBiZhang;


    private boolean isRecordPrepared;


    private float rudderLessX;
    private float rudderLessY;


    private int panoSpeed;
    int panoN;


    boolean firstRotate;


    boolean selectedMusic;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.con_backc) {
            back(v);
        } else if (id == R.id.con_stop) {
            stop(v);
        } else if (id == R.id.con_takephoto) {
            takePhoto(v);
        } else if (id == R.id.con_video) {
            takeVideo(v);
        } else if (id == R.id.con_speed) {
            speed(v);
        } else if (id == R.id.con_zhongli) {
            motionBtnClick(v);
        } else if (id == R.id.con_drawline) {
            drawline(v);
        } else if (id == R.id.con_rockercon) {
            rockercon(v);
        } else if (id == R.id.con_fix) {
            openFix(v);
        } else if (id == R.id.change_fix) {
            changeFix(v);
        } else if (id == R.id.con_calibration) {
            calibration(v);
        } else if (id == R.id.con_land) {
            land(v);
        } else if (id == R.id.con_takeoff) {
            takeoff(v);
        } else if (id == R.id.con_menu) {
            setMenu(v);
        } else if (id == R.id.con_nohead) {
            onHead(v);
        } else if (id == R.id.hd_con_rev) {
            hdRev(v);
        } else if (id == R.id.con_palm_follow) {
            setPalmFollow(v);
        } else if (id == R.id.con_palm) {
            openPalmVideo(v);
        } else if (id == R.id.con_face) {
            chooseMode(v);
        } else if (id == R.id.con_return) {
            retrun(v);
        } else if (id == R.id.con_roll) {
            roll(v);
        } else if (id == R.id.con_roll_center) {
            roll_center(v);
        } else if (id == R.id.con_vr) {
            vr(v);
        } else if (id == R.id.con_rotation) {
            rotationBtnClick(v);
        } else if (id == R.id.hd_con_vga || id == R.id.hd_con_vga2) {
            switchCamera(v);
        } else if (id == R.id.con_panorama) {
            pano();
        } else if (id == R.id.ptz || id == R.id.ptz_picture) {
            if (isVr) {
                ToastUtils.show(R.string.VRMode);
                return;
            }
            showPtz();
        } else if (id == R.id.con_music) {
            if (MainApplication.STREAM_SIZE == 1920) {
                ToastUtils.show(R.string.nosupport);
            }
            if (drawline) {
                ToastUtils.show(R.string.lineMode);
                return;
            }
            if (isVr) {
                ToastUtils.show(R.string.VRMode);
                return;
            }
            if (!isRecordPrepared) {
                isMVMode = true;
                visibleMusic(true);
            }
        } else if (id == R.id.con_return_control) {
            isMVMode = false;
            returnCtrl();
        } else if (id == R.id.con_rotate) {
            // Rotation is refused until pixels have been read, in portrait, or when camera type 1
            // is active, in that order.
            if (!MainApplication.hasReadPixel) {
                ToastUtils.show(R.string.recordtip);
                return;
            }
            if (isPortrait) {
                ToastUtils.show(R.string.func_msg_warn);
                return;
            }
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                ToastUtils.show(R.string.isrear);
                return;
            }
            setRotate();
        } else if (id == R.id.con_filter) {
            if (!MainApplication.hasReadPixel) {
                ToastUtils.show(R.string.recordtip);
                return;
            }
            // A filter number of 0 means no filter, which gets the plain icon; any other value
            // shows the pressed icon.
            new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
                @Override
                public void onFilteSuccess(int filterNum) {
                    filterNumber = filterNum;
                    if (filterNumber != 0) {
                        con_filter.setImageResource(R.drawable.bg_filter_select_press);
                    } else {
                        con_filter.setImageResource(R.drawable.bg_filter_select);
                    }
                    mStreamView1.setFilter(filterNumber);
                }

                @Override
                public void onSplitSuccess(int splitNum) {
                    splitNumber = splitNum;
                }
            }).show();
        } else if (id == R.id.con_hide) {
            rockercon(null);
        } else if (id == R.id.con_body) {
            setMode(null);
        } else if (id == R.id.con_file1 || id == R.id.con_file) {
            openAlbum(v);
        } else if (id == R.id.tv_music_name || id == R.id.iv_add_music) {
            selsectMusic(null);
        } else if (id == R.id.con_music_select) {
            if (selectedMusic) {
                showOrHideSelectedMuisc(false);
            }
        } else if (id == R.id.iv_music_del) {
            showOrHideSelectedMuisc(false);
        } else if (id == R.id.know1 || id == R.id.know) {
            // Message 29 is removed first so only one copy is ever queued. A tap here also
            // replaces the 3-second delayed one posted by setRotate.
            mHandler.removeMessages(29);
            mHandler.sendEmptyMessage(29);
        } else if (id == R.id.con_bizhang) {
            bizhang();
        } else if (id == R.id.con_light) {
            ToastUtils.show(R.string.func_mode_light_tip);
            isLightOn = !isLightOn;
            if (isLightOn) {
                con_light.setImageResource(R.drawable.btn_light_on);
            } else {
                con_light.setImageResource(R.drawable.btn_light_off);
            }
            mProtocolBase.setLightState(isLightOn);
        } else if (id == R.id.video_stab_enable) {
            if (stabThread != null) {
                stabThread.setStabEnable(!stabThread.getStabEnable());
                if (stabThread.getStabEnable()) {
                    video_stab_enable.setText("\u9632\u6296\u5f00\u542f");
                } else {
                    video_stab_enable.setText("\u9632\u6296\u5173\u95ed");
                }
            }
        } else if (id == R.id.video_test_update) {
            // The download service is started before the device is told to fetch from this phone's
            // Wi-Fi address on port 8080.
            startService(new Intent(this, HttpDownloadService.class));
            if (clientGPS != null) {
                // Only sent when a GPS client exists, i.e. after startGpsUdp has run.
                String url = "http://" + mWifiHelper.getWifiIP() + ":8080/download";
                clientGPS.updateDev(url);
            }
        }
    }

    private void pano() {
        // Panorama needs a live connection, must not be fixed, and must use the front camera
        // outside VR.
        if (!mApplication.getConncetion() || isFix) {
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (isVga) {
            ToastUtils.show(R.string.rear_cmarea);
            return;
        }
        // Ignored while a panorama count is still running, or on a second tap within 1000 ms.
        if (panoN > 0 || AppUtils.isFastDoubleClick(1000))
            return;
        EditDialog dialog = new EditDialog(this);
        dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit), new EditDialog.OnclickListener() {
            @Override
            public void onNoClick() {
                isPanorama = false;
            }

            @Override
            public void onYesClick(String msg) {
                // The dialog's value becomes a speed offset. Example: an empty entry defaults to
                // 25, giving panoSpeed 175; the range 0 to 50 maps to 150 to 200.
                sendHandler.post(rcRunnable);
                isPanorama = true;
                if (isPanorama) {
                    initVideoC();
                    mVideoCapture.setPano(isPanorama);
                    if (msg.isEmpty()) {
                        msg = "25";
                    }
                    panoSpeed = Integer.parseInt(msg) + 150;
                    mHandler.sendEmptyMessage(35);
                    ToastUtils.show(R.string.pano_tip);
                    showDownload(12);
                } else {
                    if (mVideoCapture != null) {
                        mVideoCapture.setPano(false);
                    }
                    CyvoRo.stitchImageRelease();
                }
                Dbug.i("ggppptime", "onYesClick" + msg + " , " + panoSpeed);
            }
        });
        dialog.setTitle(getString(R.string.pano_camera));
        dialog.setMessage("0 - 50");
        dialog.setDefaultNum("25");
        dialog.setRange(0, 50);
        dialog.show();
    }

    /**
     * Obstacle avoidance is turned on only after the user confirms the dialog. Turning it off
     * needs no confirmation and clears the follow and palm flags along with it.
     */
    private void bizhang() {
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (!mBiZhang) {
            NotifyDialog.newInstance(R.string.dialog_warning, R.string.bz_msg, R.string.cancel, R.string.Setting, new NotifyDialog.OnNegativeClickListener() {
                @Override
                public void onClick() {

                }
            }, new NotifyDialog.OnPositiveClickListener() {
                @Override
                public void onClick() {
                    if (!isRoker) {
                        // The control runnable is posted only when rocker mode is off. The 200 ms
                        // delay leaves time for the dialog to close.
                        sendHandler.postDelayed(rcRunnable, 200);
                    }
                    mBiZhang = true;
                    followFaceMode = false;
                    palmVideo = false;
                    startDetectionBiZhang();
                    con_bizhang.setImageResource(R.drawable.bizhang_pre);
                    // 12 marks avoidance as the active function; the off branch sets -1.
                    mFuncNUm = 12;
                    mProtocolBase.setOV(true);

                }
            }).show(getSupportFragmentManager(), "switchBz");
        } else {
            mFuncNUm = -1;
            followPalm = false;
            palmVideo = false;
            mBiZhang = false;
            mIsBiZhang = false;
            con_bizhang.setImageResource(R.drawable.bizhang);
            tip_bizhang.setVisibility(View.GONE);
            mProtocolBase.setOV(false);
            startDetectionBiZhang();
        }
    }

    /**
     * Steps are undone in order: follow mode, palm follow, then any recording. The music UI is
     * hidden only if MV mode is off.
     */
    private void returnCtrl() {
        if (followFBMode) {
            setMode(null);
        }
        if (followPalm) {
            setPalmFollow(null);
        }
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
        }
        if (!isMVMode) {
            cancelMusicFun();
            visibleMusic(false);
        }
    }


    /**
     * Stops rotation, clears the filter and split choices, and applies filter 0 to the stream.
     */
    private void cancelMusicFun() {
        if (isRotate) {
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
            resetRS();
        }
        isMVMode = false;
        showOrHideSelectedMuisc(false);
        filterNumber = 0;
        splitNumber = 0;
        mStreamView1.setFilter(filterNumber);
        con_filter.setImageResource(R.drawable.bg_filter_select);
    }

    /**
     * Toggles the pan view. Entering it clears the rudder offsets and zooms 3x. Leaving resets the
     * zoom. Renderers of any other type keep their zoom unchanged.
     */
    private void showPtz() {
        IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
        isShowPtz = !isShowPtz;
        if (isShowPtz) {
            rudderLessX = 0;
            rudderLessY = 0;
            if (mediaGles instanceof VideoTextureRenderer) {
                ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().setScale(3f, !isRotate);
            } else if (mediaGles instanceof BitmapSurfaceTexture) {
                ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().setScale(3f, !isRotate);
            }
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        } else {
            if (mediaGles instanceof VideoTextureRenderer) {
                ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().reset();
            } else if (mediaGles instanceof BitmapSurfaceTexture) {
                ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().reset();
            }
            ptz_picture.setVisibility(View.GONE);
            // INVISIBLE, not GONE, so the rudder keeps its space in the layout.
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The surface size is recorded before the toggle so resetRS works from the current size.
     */
    private void setRotate() {
        mWidthBase = mStreamView1.getSurfaceWidth();
        mHeightBase = mStreamView1.getSurfaceHeight();
        isRotate = !isRotate;
        if (isRotate) {
            // Rocker mode is switched off while rotation is on.
            if (isRoker) {

                isRoker = false;
                rokerOff();
                con_hide.setImageResource(R.drawable.mv_game);

            }
            con_rotate.setBackgroundResource(R.drawable.btn_rotate_press);
            // The hint message 29 is scheduled only once while firstRotate is true.
            if (firstRotate) {
                firstRotate = false;
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }
            resetRS();
        } else {
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
            resetRS();
        }
    }


    //gps相关
    private ProtocolOfGPS protocolGPS;

    /**
     * The GPS client is created and registered only once. The device address is the .1 host of
     * whichever of the two subnets the phone is on; on any other subnet nothing is started.
     */
    private void startGpsUdp() {
        String localIp;
        if (clientGPS == null) {
            clientGPS = UDPClientGPS.getInstance();
            clientGPS.registerGpsUdpListener(iGpsListener);
            clientGPS.setUpdate(false);
        }

        localIp = WifiHelper.getLocalIpAddress();

        if (localIp.contains("192.168.80.")) {
            try {

                clientGPS.startGpsUdp(50, "192.168.80.1");
                clientGPS.resume();
                // The control runnable is posted 200 ms after the UDP link starts.
                sendHandler.postDelayed(rcRunnable, 200);

            } catch (Exception e) {

            }
        } else if (localIp.contains("192.168.28.")) {
            try {

                clientGPS.startGpsUdp(50, "192.168.28.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Updates stop and the client pauses before the listener is removed and released, so no
     * callback arrives half-detached.
     */
    private void closeGpsUdp() {
        if (clientGPS != null) {

            clientGPS.setUpdate(false);
            clientGPS.pause();
            clientGPS.unregisterGpsUdpListener(iGpsListener);
            clientGPS.releaseListener();


        }
    }


    /**
     * Parses one packet received from the device, then any packets joined after it. Byte 3 is the
     * command id and bytes 4 and 5 carry the payload length. Null or packets shorter than 4 bytes
     * are ignored.
     */
    private void unpackRXData(byte[] data) {
        if (data == null) {
            return;
        }
        if (data != null && data.length >= 4) {
            int cmdId = BufChangeHex.byteToInt(data[3]);
            switch (cmdId) {
                case 0xA0:
                    // A short packet returns here, so the joined-packet check below is skipped for
                    // it too.
                    if (data.length < 7) {
                        return;
                    }
                    switch (BufChangeHex.byteToInt(data[6])) {
                        case 1:
                            takePhoto(null);
                            break;
                        case 2:
                            // Code 2 triggers takeVideo only when no recording is prepared, and
                            // code 4 only when one is. A repeated code then cannot flip the
                            // recording state twice.
                            if (!isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                        case 4:
                            if (isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                    }
                    break;
                case 0x64:
                    // 100
                    if (data.length < 18) {
                        return;
                    }
                    // data[4] is a signed byte; 0x10 fits in the positive range, so the comparison
                    // holds. Only then are the four id bytes 14 to 17 stored.
                    if (0x10 == data[4]) {
                        protocolGPS.verify = true;
                        protocolGPS.rxID0 = data[14];
                        protocolGPS.rxID1 = data[15];
                        protocolGPS.rxID2 = data[16];
                        protocolGPS.rxID3 = data[17];
                        Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  true");
                    } else {
                        protocolGPS.verify = false;
                        Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  false");
                    }
                    int hw_Version = BufChangeHex.byteToInt(data[7], data[6]);
                    int checkSum_Version = BufChangeHex.byteToInt(data[9], data[8]);
                    int sw_devVersion = BufChangeHex.byteToInt(data[11], data[10]);
                    // The hex string uses bytes 13 down to 10, high byte first.
                    String sw = BufChangeHex.toHex(new byte[]{data[13], data[12], data[11], data[10]});
                    Dbug.i("ReceiveDataGps0", "hw_Version= " + hw_Version
                            + ",checkSum_Version= " + checkSum_Version
                            + ",sw_devVersion= " + sw_devVersion
                            + " ,sw= " + sw);
                    // Any 0x64 reply, whether verified or not, clears both request flags.
                    protocolGPS.needInitialized = false;
                    protocolGPS.needNormalCmd = false;

                    break;
                case 0x65:
                    //  101
                    protocolGPS.needInitialized = false;
                    protocolGPS.setPlaneData(data);

                    break;
                case 0x66:
                    // 102
                    if (data.length < 7) {
                        return;
                    }
                    switch (BufChangeHex.byteToInt(data[6])) {
                        case 0x10:
                            ToastUtils.show(getString(R.string.calibration));
                            break;
                        case 0x11:
                            ToastUtils.show(getString(R.string.calibration_success));
                            break;
                        case 0x12:
                            ToastUtils.show(getString(R.string.calibration_fail));
                            break;
                    }
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x66 ");
                    break;
            }
            if (data.length >= 6) {
                byte dLe_low = data[5];
                byte dLe_hig = data[4];
                // The two length bytes are passed to bytesToInt in the order data[5], data[4].
                byte[] data_LEN = new byte[2];
                data_LEN[0] = dLe_low;
                data_LEN[1] = dLe_hig;
                int dataLength = BufChangeHex.bytesToInt(data_LEN);
                // a following packet starts with the 'F','H' marker right after this one
                int checkIndex = 8 + dataLength - 1;
                // The bound check keeps both marker reads inside the array. Without a marker, any
                // trailing bytes are dropped.
                if (checkIndex + 1 < data.length
                        && data[checkIndex] == 0x46
                        && data[checkIndex + 1] == 0x48) {
                    Dbug.i(TAG, "unpack data RX dataLength = " + checkIndex);
                    int len = data.length - checkIndex;
                    byte[] realData = new byte[len];
                    System.arraycopy(data, checkIndex, realData, 0, len);
                    unpackRXData(realData);
                }
            }
        }
    }
}
