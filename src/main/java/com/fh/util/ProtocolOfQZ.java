/*
 * Builds outgoing command frames for a device and parses the frames it sends back, as one shared
 * instance. Every frame is the four bytes in header, a length byte, a function code, a payload and
 * a one-byte XOR check; most builders store payload and code in updateBuf and funcValue and then
 * call packageGpsMessage. Incoming bytes enter unpackageData, which splits them into frames, keeps
 * an incomplete tail for the next call, and routes each frame to unpackageFFData or
 * unpackageCmdData depending on whether its length byte is 0xFF. Results go out through the
 * registered USB, TCP, protocol and GPS listeners, and file or thumbnail chunks are written to
 * disk in arrival order on one background thread. getDescSuccess tracks the startup exchange that
 * sendInitMessage steps through as replies come in.
 */
package com.fh.util;

import android.text.TextUtils;

import com.Util.json.JSonManager;
import com.Util.json.listener.OnCompletedListener;
import com.alrenia.bean.FileInfo;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;
import com.task.IGpsListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javolution.io.Struct;

/**
 * 设备通信协议的封包与解包
 */

public class ProtocolOfQZ {
    private static final String tag = ProtocolOfQZ.class.getName();
    /**
     * Index into mFileInfoList of the next thumbnail to fetch; reset to 0 when a new non-empty
     * list is parsed and advanced after each finished thumbnail.
     */
    int downloadThumNum = 0;
    /**
     * Filled by tryToParseJSon from the parsed list; downloadFilesThumb and saveDownloadFile read
     * it to walk through the thumbnails.
     */
    List<FileInfo> mFileInfoList;
    /**
     * Single listener slot used by every parser branch; registerListener replaces whatever was
     * there before.
     */
    protected OnUSBCallBack onUSBCallBack;
    private HashSet<OnUSBCallBack> onUSBCallBacks;
    private ITcpListener onITcpListener;

    protected OnProtocolCallBack protocolCallBack;
    protected IGpsListener iGpsListener;

    /**
     * Start marker that every frame begins with in both directions; splitPackets cuts the incoming
     * stream at it, and the tail check in unpackageData compares against the same four bytes.
     */
    byte[] header = {(byte) 0xCC, (byte) 0x5A, 0x01, (byte) 0x82};
    /**
     * Startup stage: 0 before the description reply, 1 after it, 2 after an SD-card reply, 3 after
     * the time-setting reply; sendInitMessage picks the next request from this value.
     */
    private int getDescSuccess = 0;
    private boolean sendDesc = true;
    private boolean sendDate = true;
    private boolean sendSDState = true;
    /**
     * Current stream size, starting at the 1280x720 that rate code 0x03 maps to; only a 0x4A reply
     * changes it.
     */
    private int dataWidth = 1280;
    private int dataHeight = 720;

    /**
     * Text of the file list gathered so far across numbered chunks; cleared after each parse or
     * whenever a chunk arrives out of sequence.
     */
    private String filesList = "";
    /**
     * Sequence number of the last accepted list chunk, or -1 when no chunk is pending, so the next
     * accepted chunk must be numbered one higher.
     */
    private int filesListStringNum = -1;
    /**
     * Sequence number of the last file chunk accepted by saveDownloadFile; 0 means no chunk of the
     * current file has been taken yet.
     */
    private int filesDownloadNum = 0;//文件下载片
    /**
     * Reporting guard: once set to 0, no further success or failure is sent to the TCP listener
     * until a new download resets it to -1.
     */
    private int downloadResult = -1; //下载结果 0失败 1成功
    /**
     * Bytes written so far and expected size of the current file; their ratio gives the progress
     * percentage.
     */
    private long filesDownloadSize = 0;//下载文件大小
    private long filesTotalSize = 0;//下载文件总大小

    FileOutputStream mFileOutputStream;
    /**
     * Set when the last frame of a read was cut short; the next unpackageData call puts packBuf in
     * front of the new bytes before splitting.
     */
    private boolean needSplicingBuf;//标记是否拼接数据
    private byte[] packBuf; //保存的不完整的数据包
    /**
     * Payload and function code staged by each builder for packageGpsMessage; they are overwritten
     * by every builder call, so a builder must package right after setting them.
     */
    private byte[] updateBuf;
    private byte funcValue;

    private static ProtocolOfQZ sProtocolOfQZ;

    /**
     * Target of a full file download; thumbnails go to fileCachePath instead, so the two kinds
     * keep separate destinations.
     */
    String filePath;
    String fileCachePath;

    /**
     * Kept together with mFileOutputStream so that openStream does nothing while a file is already
     * being written.
     */
    private boolean isStreamOpen = false;

    /**
     * A single worker thread, so chunks queued by unpackageFFData are written one at a time in the
     * order they arrived, away from the thread that receives the bytes.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ProtocolOfQZ() {

    }

    /**
     * Created on first use; later calls return the same object, so all parser and stream state is
     * shared by every caller.
     */
    public static ProtocolOfQZ getInstance() {
        if (sProtocolOfQZ == null) {
            sProtocolOfQZ = new ProtocolOfQZ();
        }
        return sProtocolOfQZ;
    }

    /**
     * 注册监听器
     */
    public boolean registerListener(OnUSBCallBack onUSBCallBack) {
        // Only one listener is held; a second call replaces the first.
        this.onUSBCallBack = onUSBCallBack;
        return onUSBCallBack != null ? true : false;
    }

    public void unregisterListener(OnUSBCallBack onUSBCallBack) {
        // Empties the single slot whatever listener is passed; the argument is used only to remove
        // it from the set.
        this.onUSBCallBack = null;
        if (onUSBCallBack != null && onUSBCallBacks != null) {
            onUSBCallBacks.remove(onUSBCallBack);
        }
    }

    public boolean registerProtocolListener(OnProtocolCallBack protocolCallBack) {
        this.protocolCallBack = protocolCallBack;
        return protocolCallBack != null ? true : false;
    }

    public void unregisterProtocolListener() {
        this.protocolCallBack = null;
    }

    /**
     * 注册监听器
     */
    public boolean registerGpsListener(IGpsListener gpsListener) {
        this.iGpsListener = gpsListener;
        return gpsListener != null ? true : false;
    }

    public void unregisterGpsListener() {
        this.iGpsListener = null;
    }

    /**
     * 释放监听器
     */
    public void releaseListener() {
        if (onUSBCallBacks != null) {
            onUSBCallBacks.clear();
            onUSBCallBacks = null;
        }
        onUSBCallBack = null;
    }

    public void setOnITcpListener(ITcpListener onITcpListener) {
        this.onITcpListener = onITcpListener;
    }

    public void releaseOnITcpListener() {
        onITcpListener = null;
    }

    /**
     * Loops over a clone of the set so listeners can add or remove themselves during the callback
     * without breaking the iteration.
     */
    public void notifyResultShow(final int msg) {
        if (onUSBCallBacks != null) {
            //防止多线程操作
            HashSet<OnUSBCallBack> temp = (HashSet<OnUSBCallBack>) onUSBCallBacks.clone();
            for (OnUSBCallBack listener : temp) {
                listener.onShowMsg(msg);
            }
        }
    }

    /**
     * 解包BLE返回数据
     */
    public void unpackageData(byte[] buffer) {
        // Inputs shorter than 5 bytes are dropped here without touching any kept tail.
        if (buffer == null || buffer.length < 5) return;
        //接收数据不完整，需要拼接
        if (needSplicingBuf && packBuf != null) {
            byte[] newBuf = new byte[buffer.length + packBuf.length];
            System.arraycopy(packBuf, 0, newBuf, 0, packBuf.length);
            System.arraycopy(buffer, 0, newBuf, packBuf.length, buffer.length);
            buffer = newBuf;
            needSplicingBuf = false;
        }

        List<byte[]> packetList = BufChangeHex.splitPackets(buffer, header); //需要待解析的数据，首包为CC5A0182
        byte data[];

        // Every piece except the last is treated as a complete frame; the last piece may be cut
        // short and is checked below.
        for (int i = 0; i < packetList.size() - 1; i++) {
            data = packetList.get(i);
            if (data.length < 5) continue;
            if (data[4] == (byte) 0xFF) { //解析技术返回数据
                unpackageFFData(data);
            } else {
                unpackageCmdData(data);
            }
        }
        int index = packetList.size() - 1;
        data = packetList.get(index); // 保存的不完整的数据包
        // A tail of 6 bytes or fewer cannot be judged yet, so it is kept for splicing.
        if (data.length > 6) {
            if (data[0] == (byte) 0xCC && data[1] == 0x5A && data[2] == 0x01 && data[3] == (byte) 0x82) {
                if (data[4] != (byte) 0xFF) {// Cmd的Len中从sessionID开始
                    int len = data.length;
                    // For a normal frame the length byte counts everything after itself except the
                    // check byte, so the full size is that byte plus 5. Example: CC 5A 01 82 05 48
                    // 01 01 00 xx is 10 bytes with length byte 5, so result is 0 and it is parsed
                    // now.
                    int result = (data[4] & 0xFF) + 5 - len; // 包中数据长度 - 数据包长度
                    if (result == 0) { // 完整数据包
                        needSplicingBuf = false;
                        packBuf = null;
                        unpackageCmdData(data); // 解析内容
                    } else { //数据不完整，等待接收完整
                        needSplicingBuf = true;
                        packBuf = data;
                    }
                } else if (data.length > 10) {
                    // For 0xFF frames the real length is the two-byte field at bytes 9 and 10, and
                    // the frame is whole when it is that value plus 5 bytes long.
                    int dataNum = BufChangeHex.byteToInt(data[10], data[9]);
                    if (data.length == dataNum + 5) {
                        // CC 5A 01 82 FF 00 F1 00 01 00 26 ... 00
                        // CC 5A 01 82 FF 00 F1 00 01 00 25 ... 0C
                        // FF时Cmd中从CMD开始
                        Dbug.i(tag, "测试下载 刚好最后一包");
                        unpackageFFData(data); // 解析内容
                    } else {
                        needSplicingBuf = true;
                        packBuf = data;
                    }
                } else {
                    needSplicingBuf = true;
                    packBuf = data;
                }
            } else {
                // A tail that does not start with the header cannot be placed, so it is dropped
                // rather than carried on.
                needSplicingBuf = false;
                packBuf = null;
            }
        } else {
            needSplicingBuf = true;
            packBuf = data;
        }
    }

    /**
     * 解析设备返回数据
     */
    //解析返回值
    private void unpackageFFData(byte[] data) {
        // Routes by function code at byte 5 and, for downloads, by sub-code at byte 6; 0x05
        // carries a data chunk, 0x02 and 0x04 are only logged.
        if (data == null || data.length < 7) return;
        if (data[5] == (byte) 0x45) { //解析功能参数
            unpackageDescData(data);
        } else if (data[5] == (byte) 0x54) {//解析文件列表
            unpackageListData(data);
        } else if (data[5] == (byte) 0x55) {//解析文件
            if (data[6] == 0x05) { // 保存文件
                if (fileCachePath == null || fileCachePath.isEmpty()) return;
                // The path is copied at dispatch time so a chunk queued now is still written to
                // this file even if a new download changes the field before the task runs.
                final String cachePath = fileCachePath;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the single executor thread, so chunks are written in the order
                        // their frames were parsed.
                        saveDownloadFile(data, cachePath, true);
                    }
                });

            } else if (data[6] == 0x02) { // 下载文件异常
                Dbug.i(tag, "测试AOA 0x55 文件异常");
            }
        } else if (data[5] == (byte) 0x56) {//解析文件
            if (data[6] == 0x05) {
                Dbug.i(tag, "测试下载 0x05 文件保存");
                if (filePath == null || filePath.isEmpty()) return;
                final String savePath = filePath;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveDownloadFile(data, savePath, false);
                    }
                });

            } else if (data[6] == 0x02) {
                // 下载文件异常
                Dbug.i(tag, "测试下载 0x56 文件异常");
            } else if (data[6] == 0x04) {
                // 取消文件下载
                Dbug.i(tag, "测试下载 0x56 取消文件下载");
            }
        }
    }

    /*** 解析返回值   */
    private void unpackageCmdData(byte[] data) {
        // Frames that do not start with the header are handed to unpackageDescData, which needs at
        // least 12 bytes.
        if (data == null || data.length < 5) return; //CC5A0182FF001B00010046
        byte[] value;
        if (data[0] == (byte) 0xCC && data[1] == 0x5A && data[2] == 0x01 && data[3] == (byte) 0x82) {
            final int msgLen = data[4] & 0xFF;
            // Payload length without the function code and the byte after it; used by the 0x5B and
            // 0xFF branches to require enough content.
            int contentLen = msgLen - 2;
            int allLen = data.length;
            // A normal frame must hold at least 3 more bytes than its length byte, e.g. length 5
            // needs 8 bytes; 0xFF frames carry their length elsewhere and skip this check.
            if (allLen >= 3 + msgLen || (data[4] == (byte) 0xFF)) { //检验数据完整性
                final byte funcNum = data[5];
                if (funcNum == 0x39) { //相机模式

                    if (onUSBCallBack != null) {
                        onUSBCallBack.onShowMsg(R.string.func_mode_camera);
                    }
                } else if (funcNum == (byte) 0x40) {//升级固件

                    if (data.length >= 8) {
                        if (data[7] == 0x00) {//升级成功
                            if (onUSBCallBack != null) {
                                onUSBCallBack.onShowMsg(R.string.update_succ);
                            }
                        } else {//升级失败
                            if (onUSBCallBack != null) {
                                onUSBCallBack.onShowMsg(R.string.update_fail);
                            }
                        }
                    }
                } else if (funcNum == (byte) 0x41) {//接渠模式
                    if (onUSBCallBack != null) {
                        onUSBCallBack.onShowMsg(R.string.func_mode_rev);
                    }
                } else if (funcNum == 0x42) {//升级完成

                    if (onUSBCallBack != null) {
                        onUSBCallBack.onShowMsg(R.string.update_succ);
                    }
                } else if (funcNum == 0x43) {//升级失败

                    if (onUSBCallBack != null) {
                        onUSBCallBack.onShowMsg(R.string.update_fail);
                    }
                } else if (funcNum == 0x45) {//返回功能参数
                    unpackageDescData(data);
                } else if (funcNum == 0x48) {//内存卡相关

                    // Byte 6 is the sub-command echoed from getDeviceSD (1) or formatDeviceSD (2),
                    // and byte 7 is the device's status code.
                    if (data.length >= 8) {
                        if (data[6] == 0x01) {//获取SD卡状态
                            if (data[7] == 0x01) {//SD卡在线
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onShowMsg(R.string.sdcard_online);
                                    onUSBCallBack.onSDStateReturn(1, 1);
                                }
                                MainApplication.getApplication().setSdcardExist(true);
                            } else if (data[7] == 0x02) {//SDcard不在线或者不存在
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onShowMsg(R.string.sdcard_offline);
                                    onUSBCallBack.onSDStateReturn(1, 2);
                                }
                                MainApplication.getApplication().setSdcardExist(false);
                            } else if (data[7] == 0x03) {//SDcard内存不足
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onShowMsg(R.string.sdcard_error);
                                    onUSBCallBack.onSDStateReturn(1, 3);
                                }
                                MainApplication.getApplication().setSdcardExist(true);
                            } else if (data[7] == 0x04) {//无SDcard
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onSDStateReturn(1, 4);
                                }
                                MainApplication.getApplication().setSdcardExist(true);
                            } else if (data[7] == 0x05) {//未插卡
                                MainApplication.getApplication().setSdcardExist(true);
                            }
                        } else if (data[6] == 0x02) {//格式化
                            if (data[7] == 0x01) {//格式化成功
                                if (onITcpListener != null) {
                                    onITcpListener.onTcpResult(4);
                                }
                            }
                        }
                        // Any 0x48 reply of 8 or more bytes, the format reply included, moves the
                        // startup stage to 2, so sendInitMessage next sends the time.
                        getDescSuccess = 2;
                        if (sendDate) {
                            sendDate = false;
                        }
                    }

                } else if (funcNum == 0x49) {//拍照录像

                    // Byte 6 echoes the sub-command sent by setDevicePhoto or setDeviceVideo (2
                    // start, 3 stop) and byte 7 is 0 for success or 1 for failure.
                    if (data.length >= 8) {
                        if (data[7] == 0x00) {//成功
                            if ((data[6] & 0xFF) == 02) {//开始录像
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onTakeReturn(2, 2);
                                }
                            } else if ((data[6] & 0xFF) == 03) {//停止录像
                                if (onUSBCallBack != null) {
                                    onUSBCallBack.onTakeReturn(2, 3);
                                }
                            }
                        } else if (data[7] == 0x01) {//失败
                            if (onUSBCallBack != null) {
                                onUSBCallBack.onShowMsg(R.string.sdcard_error);
                            }
                        }
                    }

                } else if (funcNum == 0x4A) {//图传码率
                    int rate = 0;
                    boolean isSuccess = false;

                    // Byte 9 is the rate code; bytes 7 and 8 are passed to the listener unchanged.
                    if (data.length > 9) {
                        rate = data[9] & 0xFF;
                        if (rate == 0x01) {//320*240
                            if (dataHeight != 240) {
                                dataWidth = 320;
                                dataHeight = 240;
                                isSuccess = true;
                            }
                        } else if (rate == 0x02) {//640*480
                            if (dataHeight != 480) {
                                dataWidth = 640;
                                dataHeight = 480;
                                isSuccess = true;
                            }
                        } else if (rate == 0x03) {//1280*720
                            if (dataHeight != 720) {
                                dataWidth = 1280;
                                dataHeight = 720;
                                isSuccess = true;
                            }
                        } else if (rate == 0x04) {//1920*1080
                            if (dataHeight != 1080) {
                                dataWidth = 1920;
                                dataHeight = 1080;
                                isSuccess = true;
                            }
                        }

                        // The listener hears only about an actual change: a repeated code leaves
                        // isSuccess false. Example: code 0x02 while at 1280x720 switches to
                        // 640x480 and reports rate 2; a second 0x02 reports nothing.
                        if (onUSBCallBack != null && isSuccess) {
                            onUSBCallBack.onRateReturn((data[7] & 0xFF), (data[8] & 0xFF), rate);
                        }
                    }

                } else if (funcNum == 0x50) {//修改wifi密码

                    if (data.length >= 7) {
                        if (data[6] == 0x01) {//成功
                            Dbug.i(tag, "测试AOA 修改密码 成功");
                        } else {
                            Dbug.i(tag, "测试AOA 修改密码 失败");
                        }

                    }

                } else if (funcNum == 0x51) {//修改wifi时间

                    if (data.length >= 7) {
                        if (data[6] == 0x01) {//成功
                            Dbug.i(tag, "测试AOA 修改日期 成功");
                        } else {//失败
                            Dbug.i(tag, "测试AOA 修改日期 失败");
                        }
                        // Marks the time-setting reply as received, whatever its result; from
                        // stage 3 on sendInitMessage returns null.
                        getDescSuccess = 3;
                    }

                } else if (funcNum == 0x52) {//删除文件
                    if (data.length >= 8) {
                        // The delete result goes to the TCP listener as 2 for success and 3 for
                        // failure.
                        if (data[7] == 0x01) {//成功
                            Dbug.i(tag, "测试AOA 删除 成功");
                            if (onITcpListener != null) {
                                onITcpListener.onTcpResult(2);
                            }
                        } else {//失败
                            Dbug.i(tag, "测试AOA 删除 失败");
                            if (onITcpListener != null) {
                                onITcpListener.onTcpResult(3);
                            }
                        }
                    }

                } else if (funcNum == (byte) 0x55) { //下载

                    if (data.length >= 7) {
                        if (data[6] == 0x02) { // 下载文件异常
                            Dbug.i(tag, "测试下载 0x55 文件异常");
                        }
                    }
                } else if (funcNum == (byte) 0x56) { //下载文件

                    if (data.length >= 7) {
                        if (data[6] == 0x02) { // 下载文件异常
                            Dbug.i(tag, "测试下载 0x56 文件异常");
                        }
                    }
                } else if (funcNum == 0x57) { //下载2

                    // Only logs the 0x57 download replies; the chunk number read at bytes 7-10 is
                    // not used further.
                    if (data.length >= 11) {
                        if (data[6] == 0x05) {
                            Dbug.i(tag, "测试下载 0x05 文件保存");
                            int dataNum = BufChangeHex.byteToInt(data[10], data[9], data[8], data[7]);
                        } else if (data[6] == 0x02) { // 下载文件异常
                            Dbug.i(tag, "测试下载 0x57 文件异常");
                        } else if (data[6] == 0x04) {
                            Dbug.i(tag, "测试下载 0x57 取消文件下载");
                        }
                    }
                } else if(funcNum == 0x59) {//图形识别
                    if (data.length >= 8) {
                        // Byte 6 is the mode echoed from openVisionFollow or closeVisionFollow: 0
                        // reports onVisionStart(0, 0), 1 reports the follow result in byte 7, any
                        // other mode reports that mode and byte 7.
                        if (data[6] == 0x00) {
                            String switchId = "0x59";
                            Dbug.i(tag, "测试识别 " + switchId);
                            if (data[7] == 0x01) {
                                Dbug.i(tag, "测试识别 " + switchId + " 关闭成功");
                            } else {
                                Dbug.i(tag, "测试识别 " + switchId + " 关闭失败");
                            }

                            if (onUSBCallBack != null) {
                                onUSBCallBack.onVisionStart(0, 0);
                            }
                        } else if(data[6] == 0x01) {
                            String switchId = "0x59";
                            Dbug.i(tag, "测试识别 " + switchId);
                            if (data[7] == 0x01) {
                                Dbug.i(tag, "测试识别 " + switchId + " 跟踪成功");
                            }else{
                                Dbug.i(tag, "测试识别 " + switchId + " 跟踪失败");
                            }
                            if (onUSBCallBack != null) {
                                onUSBCallBack.onVisionFollow(data[7]);
                            }
                        } else {//success  fail
                            int switchId = data[6];
                            if (onUSBCallBack != null) {
                                onUSBCallBack.onVisionStart(switchId, data[7]);
                            }
                        }

                    }
                } else if (funcNum == (byte) 0x5B) { //获取机模uom  0x5B

                    // Requires a length byte of at least 10 and a frame long enough for it; the
                    // copy then runs from byte 7 up to index msgLen - 3, so it is never empty.
                    if (contentLen >= 8 && data.length >= 3 + msgLen) {
                        value = Arrays.copyOfRange(data, 7, msgLen - 3);
                        createGetFlyUomMsg(value);
                    }
                } else if (funcNum == 0x5D) {//设备端拍照录像

                    // Byte 6 is a shutter action from the device itself: 1 photo, 2 start
                    // recording, 3 stop recording, 4 stop with the first flag false.
                    if (data.length >= 7) {
                        if (data[6] == 1) {
                            // 拍照
                            Dbug.i(tag, "测试识别 0x5D 拍照");
                            if (protocolCallBack != null) {
                                protocolCallBack.onTakePhoto();
                            }
                        } else if (data[6] == 2) {
                            // 录像 开
                            Dbug.i(tag, "测试识别 0x5D 录像开");
                            if (protocolCallBack != null) {
                                protocolCallBack.onTakeVideo(true, true);
                            }
                        } else if (data[6] == 3) {
                            // 录像 关
                            Dbug.i(tag, "测试识别 0x5D 录像关");
                            if (protocolCallBack != null) {
                                protocolCallBack.onTakeVideo(true, false);
                            }
                        } else if (data[6] == 4) {
                            Dbug.i(tag, "测试识别 0x5D 录像关");
                            if (protocolCallBack != null) {
                                protocolCallBack.onTakeVideo(false, false);
                            }
                        }
                    }
                } else if (funcNum == (byte) 0xFF) {  //获取飞塔GPS  0xFF
                    // Same bounds as the 0x5B branch; the copied bytes go to the GPS listener
                    // without further decoding.
                    if (contentLen >= 8 && data.length >= 3 + msgLen) {
                        value = Arrays.copyOfRange(data, 7, msgLen - 3);
                        if (this.iGpsListener != null) {
                            iGpsListener.onGpsResult(value);
                        }
                    }
                }
            }
        } else {
            unpackageDescData(data);
        }
    }

    /**
     * 解析描述参数 功能参数
     */
    private void unpackageDescData(byte[] data) {
        int length = data.length;

        // Needs the 11 header and length bytes before the text plus a trailing byte, which is
        // dropped from the text.
        if (length < 12) {
            Dbug.e(tag, "unpackageDescData: buffer too short, length=" + length);
            return;
        }
        byte[] _data = Arrays.copyOfRange(data, 11, data.length - 1);
        String desc = new String(_data, StandardCharsets.UTF_8);
        Dbug.i(tag, "测试AOA 收到desc=" + desc);

        if (onUSBCallBack != null) {
            onUSBCallBack.onDescReturn(desc);
        }
        // Moves the startup stage to 1; sendDate is raised only if requestMessage armed
        // sendSDState, so the flag flips once per request.
        getDescSuccess = 1;
        if (sendSDState) {
            sendSDState = false;
            sendDate = true;
        }
    }

    /*** 解析描述参数 功能参数 （TCP） */
    public void unpackageADescData(byte[] data) {

        // The whole array is taken as UTF-8 description text, without a frame around it; the stage
        // update matches unpackageDescData.
        String desc = new String(data, StandardCharsets.UTF_8);
        Dbug.i(tag, "测试AOA 收到desc=" + desc);

        if (onUSBCallBack != null) {
            onUSBCallBack.onDescReturn(desc);
        }
        getDescSuccess = 1;
        if (sendSDState) {
            sendSDState = false;
            sendDate = true;
        }
    }

    private void unpackageListData(byte[] data) {
        if (data.length < 12) return;
        //数据包总序号
        int sumLenValue = BufChangeHex.convertTwoUnsignInt(data[8], data[7]);
        //包的长度
        int totalLen = BufChangeHex.byteToInt(data[10], data[9]);
        // Frames whose declared length at bytes 9-10 is below 6 are ignored without changing the
        // chunk state.
        if (totalLen < 6) {
            return;
        }
        byte[] _data = Arrays.copyOfRange(data, 11, data.length - 1);
        String mediaList = new String(_data, StandardCharsets.UTF_8);
        if (!TextUtils.isEmpty(mediaList)) {
            int num = filesListStringNum;
            // Example: chunks 0, 1, 0xFFFF are joined and parsed as one list; chunks 0 then 2
            // reset the state at 2, and a later 0xFFFF chunk is then parsed alone.
            if (sumLenValue == 0xFFFF) {
                if (filesListStringNum == -1) {
                    filesList = mediaList;
                } else {
                    filesList += mediaList;
                }
                tryToParseJSon(filesList);
                filesListStringNum = -1;
                filesList = "";
            } else if (sumLenValue == ++num) {
                filesListStringNum = sumLenValue;
                if (filesListStringNum < 0) {
                    filesListStringNum = -1;
                    filesList = "";
                } else {
                    filesList += mediaList;
                }
            } else {
                filesListStringNum = -1;
                filesList = "";
            }
        } else {
            Dbug.e(tag, " mediaList is empty!!");
        }
    }

    /**
     * 封装BLE发送的数据
     */
    private byte[] packageGpsMessage() {
        // Frame size is 4 header bytes, length, function code, payload and check byte, i.e. 7 plus
        // the payload length.
        byte[] message = new byte[7 + updateBuf.length];
        message[0] = (byte) 0xCC;
        message[1] = 0x5A;
        message[2] = 0x01;
        message[3] = (byte) 0x82;
        // The length byte counts function code, payload and check byte; it is kept to 8 bits, so
        // only payloads up to 253 bytes fit it.
        message[4] = (byte) (2 + updateBuf.length);
        message[5] = funcValue;
        // For delete (0x52) the length byte is 0xFF and the real length travels inside the
        // payload, as deleteFile writes it.
        if (funcValue == (byte) 0x52) {
            message[4] = (byte) 0xFF;
        }
        // Check byte is the XOR of 0x82, the length byte, 0x01, the function code and each payload
        // byte; sign extension of bytes only affects bits dropped at the end. Example: openRts
        // gives 0x82^0x02^0x01^0x36 = 0xB7, so the frame is CC 5A 01 82 02 36 B7.
        int value = 0xFFFFFFFF & 0x82;
        value = value ^ message[4];
        value = value ^ 0x01;
        value = value ^ funcValue;
        for (int i = 0; i < updateBuf.length; i++) {
            message[i + 6] = updateBuf[i];
            value = value ^ updateBuf[i];
        }
        message[5 + updateBuf.length + 1] = (byte) (value & 0xFF);
        return message;
    }

    /**
     * Same framing and check byte as the no-argument version, but takes payload and code as
     * arguments and leaves updateBuf and funcValue untouched.
     */
    private byte[] packageGpsMessage(byte[] buf, byte cmd) {
        byte[] message = new byte[7 + buf.length];
        message[0] = (byte) 0xCC;
        message[1] = 0x5A;
        message[2] = 0x01;
        message[3] = (byte) 0x82;
        message[4] = (byte) (2 + buf.length);
        message[5] = cmd;
        if (cmd == (byte) 0x52) {
            message[4] = (byte) 0xFF;
        }
        int value = 0xFFFFFFFF & 0x82;
        value = value ^ message[4];
        value = value ^ 0x01;
        value = value ^ cmd;
        for (int i = 0; i < buf.length; i++) {
            message[i + 6] = buf[i];
            value = value ^ buf[i];
        }
        message[5 + buf.length + 1] = (byte) (value & 0xFF);
        return message;
    }

    /**
     * 开启遥控
     */
    public byte[] openRts() {
        updateBuf = new byte[0];
        funcValue = 0x36;
        return packageGpsMessage();
    }

    /**
     * 关闭遥控
     */
    public byte[] closeRts() {
        updateBuf = new byte[0];
        funcValue = 0x37;
        return packageGpsMessage();
    }

    /**
     * 切换遥控,切前后摄
     */
    public byte[] swFrontRts() {
        updateBuf = new byte[0];
        funcValue = 0x38;
        return packageGpsMessage();
    }

    public byte[] swRearRts() {
        updateBuf = new byte[0];
        funcValue = 0x39;
        return packageGpsMessage();
    }

    /*
     * 开启接渠模式
     */
    public byte[] revRts() {
        updateBuf = new byte[0];
        funcValue = 0x41;
        return packageGpsMessage();
    }

    /*
     * 获取接渠模式
     */
    public byte[] getRevRts() {
        updateBuf = new byte[0];
        funcValue = 0x5C;
        return packageGpsMessage();
    }

    /**
     * 升级固件
     */
    public byte[] updateDev(String name) {
        // The name is sent null-terminated, encoded with the platform's default charset.
        String value = name + "\0";
        updateBuf = value.getBytes();
        funcValue = 0x40;
        return packageGpsMessage();

    }

    /**
     * 设置wifi 名称
     */
    public byte[] setWifiName(String name) {
        String value = name + "\0";
        updateBuf = value.getBytes();
        funcValue = 0x44;
        return packageGpsMessage();
    }

    /**
     * 发送初始化数据
     */
    public byte[] sendInitMessage() {
        // Returns the next startup request for the current stage: description, then SD state, then
        // time; null once stage 3 is reached or for any other value.
        if (getDescSuccess == 0) {
            return requestMessage();
        } else if (getDescSuccess == 1) {
            return getDeviceSD();
        } else if (getDescSuccess == 2) {
            return setDeviceTime();
        }
        return null;
    }

    /**
     * 获取功能参数
     */
    public byte[] requestMessage() {
        updateBuf = new byte[0];
        funcValue = 0x45;
        // Arms the flag that unpackageDescData consumes to set sendDate when the description reply
        // arrives.
        sendSDState = true;
        return packageGpsMessage();
    }

    /**
     * 重启设备
     */
    public byte[] restartDevice() {
        updateBuf = new byte[0];
        funcValue = 0x46;
        return packageGpsMessage();
    }

    /**
     * 关闭设备
     */
    public byte[] closeDevice() {
        updateBuf = new byte[0];
        funcValue = 0x47;
        return packageGpsMessage();
    }

    /**
     * 获取设备内存卡状态
     */
    public byte[] getDeviceSD() {
        funcValue = 0x48;
        // Payload is sub-command 1 (query) followed by 0; the reply is read in the 0x48 branch of
        // unpackageCmdData.
        updateBuf = new byte[2];
        updateBuf[0] = 1;
        updateBuf[1] = 0;
        return packageGpsMessage();
    }

    /**
     * 格式化内存卡
     */
    public byte[] formatDeviceSD() {
        funcValue = 0x48;
        // Sub-command 2 asks for a format; a success reply reports 4 to the TCP listener.
        updateBuf = new byte[2];
        updateBuf[0] = 2;
        updateBuf[1] = 0;
        return packageGpsMessage();
    }

    /**
     * 设置设备时间
     */
    public byte[] setDeviceTime() {
        Date date = Calendar.getInstance().getTime();
        // Sends the current local time, formatted by TimeFormater.formatYMD_HMS, through the same
        // 0x51 command as setWifiTime.
        return setWifiTime(TimeFormater.formatYMD_HMS(date));
    }

    /**
     * 照片
     */
    public byte[] setDevicePhoto() {
        byte[] value = new byte[1];
        value[0] = 0x01;
        funcValue = 0x49;
        updateBuf = value;
        return packageGpsMessage();
    }

    /**
     * 视频状态
     */
    public byte[] setDeviceVideo(boolean isVideo) {
        // Payload 0x02 starts and 0x03 stops recording, the same sub-codes the 0x49 reply echoes
        // back in byte 6.
        byte[] value = new byte[1];
        if (isVideo) {
            value[0] = 0x02;
        } else {
            value[0] = 0x03;
        }
        funcValue = 0x49;
        updateBuf = value;
        return packageGpsMessage();
    }

    /*
     * 图传码率
     * */
    public byte[] getDeviceVideoValue() {
        byte[] value = new byte[1];
        value[0] = 0x01;
        funcValue = 0x4A;
        updateBuf = value;
        return packageGpsMessage();
    }

    /**
     * 设置wifi密码
     */
    public byte[] setWifiPwd(String pwd) {
        String value = pwd + "\0";
        updateBuf = value.getBytes();
        funcValue = 0x50;
        return packageGpsMessage();
    }

    /**
     * 设置wifi时间
     */
    public byte[] setWifiTime(String time) {
        String value = time + "\0";
        updateBuf = value.getBytes();
        funcValue = 0x51;
        return packageGpsMessage();
    }

    /**
     * 删除指定文件
     */
    public byte[] deleteFile(List<String> filesList) {
        // Builds a bracketed list of quoted names, e.g. ["a","b"]; once the text passes 50000
        // characters the loop stops after the current name and adds no trailing comma.
        StringBuffer idStr = new StringBuffer();
        idStr.append("[");
        for (int i = 0; i < filesList.size(); i++) {
            idStr.append("\"");
            idStr.append(filesList.get(i));
            idStr.append("\"");
            if (idStr.length() > 50000) {
                break;
            }
            if (filesList.size() > 0 && i != filesList.size() - 1) {
                idStr.append(",");
            }
        }
        idStr.append("]");
        byte[] fileBytes = idStr.toString().getBytes();
        // Stored length is the list bytes plus 7, low byte first, after a 01 FF FF prefix.
        // Example: ["a"] is 5 bytes, so fileLen is 12 and the prefix is 01 FF FF 0C 00.
        int fileLen = (fileBytes.length + 7);
        byte[] fileLenBuf = {0x01, (byte) 0xFF, (byte) 0xFF, (byte) (fileLen & 0xFF), (byte) ((fileLen >> 8) & 0xFF)};
        updateBuf = new byte[fileBytes.length + 5];
        System.arraycopy(fileLenBuf, 0, updateBuf, 0, fileLenBuf.length);
        System.arraycopy(fileBytes, 0, updateBuf, fileLenBuf.length, fileBytes.length);
        funcValue = 0x52;
        return packageGpsMessage();
    }

    /**
     * 获取文件列表
     */
    public byte[] getWifiFiles() {
        updateBuf = new byte[1];
        updateBuf[0] = 0x01;
        funcValue = 0x54;
        return packageGpsMessage();
    }

    /*
     * 缩略图下载
     * */
    public synchronized byte[] downloadFilesThumb(FileInfo element) {
        // When this thumbnail is already cached, the list is scanned from downloadThumNum for the
        // first entry without a cache file; if every one exists, the last entry examined is
        // requested.
        File file = new File(element.getCachePath());
        //如果该缓存文件存在，则不再进行下载
        if (file.exists()) {
            for (int i = downloadThumNum; i < mFileInfoList.size(); i++) {
                element = mFileInfoList.get(i);
                file = new File(element.getCachePath());
                if (!file.exists()) {
                    downloadThumNum = i;
                    break;
                }
            }
        }
        // The thumbnail is requested by the video name with .mp4 swapped for .jpeg, prefixed by
        // the byte 0x01.
        String fileName = element.getName().replace(".mp4", ".jpeg");
        byte[] fileNameBuf = fileName.getBytes(StandardCharsets.UTF_8);
        int nameLen = fileNameBuf.length;
        byte[] headBuf = new byte[]{(byte) 0x01};
        byte[] buf = new byte[fileNameBuf.length + 1];
        System.arraycopy(headBuf, 0, buf, 0, headBuf.length);
        System.arraycopy(fileNameBuf, 0, buf, headBuf.length, fileNameBuf.length);
        // Sets where the following 0x55 chunks are saved and restarts the chunk counter; any
        // stream still open from an earlier download is closed first.
        fileCachePath = element.getCachePath();
        Dbug.i(tag, "测试AOA 下载文件名-" + fileName + " - " + fileCachePath);
        filesDownloadNum = 0;
        closeStream();
        return packageGpsMessage(buf, (byte) 0x55);
    }

    /**
     * 下载文件
     */
    public synchronized byte[] downloadFiles(FileInfo element) {
        // The name is encoded with the platform's default charset, unlike the thumbnail request
        // which uses UTF-8.
        String fileName = element.getName();
        byte[] fileNameBuf = fileName.getBytes();
        int nameLen = fileNameBuf.length;
        byte[] headBuf = new byte[]{(byte) 0x01};
        updateBuf = new byte[fileNameBuf.length + 1];
        System.arraycopy(headBuf, 0, updateBuf, 0, headBuf.length);
        System.arraycopy(fileNameBuf, 0, updateBuf, headBuf.length, fileNameBuf.length);
        funcValue = 0x56;
        filePath = element.getPath();
        // Resets size, counters and result so progress starts at 0 and one success or failure can
        // be reported for this file.
        filesTotalSize = element.getSize();
        filesDownloadSize = 0;
        filesDownloadNum = 0;
        downloadResult = -1;
        closeStream();
        Dbug.i(tag, "测试下载 下载文件名-" + fileName + " - " + filePath);
        return packageGpsMessage();
    }

    /**
     * 下载文件 0x57
     */
    public synchronized byte[] downloadFiles2(FileInfo element) {
        String fileName = element.getName();
        byte[] fileNameBuf = fileName.getBytes();
        int nameLen = fileNameBuf.length;
        byte[] headBuf = new byte[]{(byte) 0x01};
        updateBuf = new byte[fileNameBuf.length + 1];
        System.arraycopy(headBuf, 0, updateBuf, 0, headBuf.length);
        System.arraycopy(fileNameBuf, 0, updateBuf, headBuf.length, fileNameBuf.length);
        funcValue = 0x57;
        filePath = element.getPath();
        filesTotalSize = element.getSize();
        filesDownloadSize = 0;
        filesDownloadNum = 0;
        downloadResult = -1;
        closeStream();
        Dbug.i(tag, "测试下载 下载文件名-" + fileName + " - " + filePath);
        return packageGpsMessage();
    }

    /**
     * 取消下载文件
     */
    public synchronized byte[] cancleDownloadFiles() {
        // Payload 3 on the same 0x56 code; clearing the counters and closing the stream makes any
        // late chunk look out of sequence to saveDownloadFile.
        byte[] headBuf = new byte[]{3};
        updateBuf = headBuf;
        funcValue = 0x56;
        filesDownloadSize = 0;
        filesDownloadNum = 0;
        closeStream();
        Dbug.i(tag, "测试下载 取消下载-");
        return packageGpsMessage();
    }

    /**
     * 取消下载文件 0x57
     */
    public synchronized byte[] cancleDownloadFiles2() {
        byte[] headBuf = new byte[]{3};
        updateBuf = headBuf;
        funcValue = 0x57;
        filesDownloadSize = 0;
        filesDownloadNum = 0;
        closeStream();
        Dbug.i(tag, "测试下载 取消下载-");
        return packageGpsMessage();
    }

    public byte[] sendDownPosition(int x, int y) {
        funcValue = 0x59;
        // Payload is 0x01 followed by the first two bytes that BufChangeHex.intToBytes1 gives for
        // x and then for y.
        updateBuf = new byte[5];
        byte[] xBuf = BufChangeHex.intToBytes1(x);
        byte[] yBuf = BufChangeHex.intToBytes1(y);
        updateBuf[0] = 0x01;
        updateBuf[1] = xBuf[0];
        updateBuf[2] = xBuf[1];
        updateBuf[3] = yBuf[0];
        updateBuf[4] = yBuf[1];
        return packageGpsMessage();
    }

    public byte[] openVisionFollow(int mode) { // 视觉模式 开
        funcValue = 0x59;
        updateBuf = new byte[1];
        // The mode is cut to its low 8 bits; closeVisionFollow sends the same command with mode 0.
        updateBuf[0] = (byte) mode;
        return packageGpsMessage();
    }

    public byte[] closeVisionFollow() { //视觉模式 关
        funcValue = 0x59;
        updateBuf = new byte[1];
        updateBuf[0] = 0x00;
        return packageGpsMessage();
    }

    /* 获取uomData */
    public byte[] getUOMData() {
        // Payload 0x01 asks the device for its record; the reply is decoded in the 0x5B branch and
        // stored through createGetFlyUomMsg.
        funcValue = (byte) 0x5B;
        updateBuf = new byte[1];
        updateBuf[0] = 0x01;
        return packageGpsMessage();
    }

    /* 发送遥控数据 */
    public byte[] sendControl(byte[] control) {
        funcValue = (byte) 0xFF;
        // The control bytes become the payload as they are, so the length byte is 2 plus their
        // count.
        updateBuf = control;
        return packageGpsMessage();
    }

    /* 将UOMMsg结构体拆分，还原，重新生成一个结构体，保存到成员，提供以后使用 */
    GetFlyUomMsg getFlyUomMsg;

    private void createGetFlyUomMsg(byte[] bytes) {
        getFlyUomMsg = new GetFlyUomMsg();
        // Copies the received bytes into the struct's own buffer and maps the struct onto it from
        // offset 0; more bytes than the struct's size would make put throw
        // BufferOverflowException.
        getFlyUomMsg.setByteBuffer(getFlyUomMsg.getByteBuffer().put(bytes), 0);
        Dbug.i(tag, "测试AOA 收到uom=" + getFlyUomMsg);
    }

    /**
     * Packed, little-endian layout of 248 bytes: four one-byte length fields, a two-byte length
     * field and fixed string fields of 128, 32, 32, 32 and 18 bytes.
     */
    public static class GetFlyUomMsg extends Struct {
        public final Struct.Unsigned8 AllPacketLen = new Struct.Unsigned8();
        public final Struct.Unsigned8 MakerNameLen = new Struct.Unsigned8();
        public final Struct.UTF8String MakerName = new Struct.UTF8String(128);
        public final Struct.Unsigned8 ProductNameLen = new Struct.Unsigned8();
        public final Struct.UTF8String ProductName = new Struct.UTF8String(32);
        public final Struct.Unsigned8 ProductModeLen = new Struct.Unsigned8();
        public final Struct.UTF8String ProductId = new Struct.UTF8String(32);
        public final Struct.Unsigned16 UdidOrSnCodelen = new Struct.Unsigned16();
        public final Struct.UTF8String UdidOrSnCode = new Struct.UTF8String(32);
        public final Struct.UTF8String Usccode = new Struct.UTF8String(18);

        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public boolean isPacked() {
            return true;
        }

        @Override
        public boolean isUnion() {
            return false;
        }
    }

    public byte[] setUOMMsg(String vendorName, String modelName, String modelUUID, String modelUdid) {
        GetFlyUomMsg getFlyUOMMsg = new GetFlyUomMsg();
        short strVendorNameLen = (short) vendorName.getBytes(StandardCharsets.UTF_8).length;
        short strModelNameLen = (short) modelName.getBytes(StandardCharsets.UTF_8).length;
        short strModelUUIDLen = (short) modelUUID.getBytes(StandardCharsets.UTF_8).length;
        short modelUdidLen = (short) modelUdid.getBytes(StandardCharsets.UTF_8).length;
        // Total of the four string lengths in UTF-8 bytes; it is stored in the one-byte
        // AllPacketLen field.
        short length = (short) (strVendorNameLen + strModelNameLen + strModelUUIDLen + modelUdidLen);

        getFlyUOMMsg.AllPacketLen.set(length);
        getFlyUOMMsg.MakerNameLen.set(strVendorNameLen);
        getFlyUOMMsg.MakerName.set(vendorName);
        getFlyUOMMsg.ProductNameLen.set(strModelNameLen);
        getFlyUOMMsg.ProductName.set(modelName);
        getFlyUOMMsg.ProductModeLen.set(strModelUUIDLen);
        getFlyUOMMsg.ProductId.set(modelUUID);

        getFlyUOMMsg.UdidOrSnCodelen.set(modelUdidLen);
        getFlyUOMMsg.UdidOrSnCode.set(modelUdid);
        //提取byte数组
        ByteBuffer buffer = getFlyUOMMsg.getByteBuffer();
        // Copies the struct's whole backing buffer, fixed-size string fields included, so the
        // payload size does not depend on how long the strings are.
        byte[] data = new byte[buffer.limit()];
        buffer.rewind();
        buffer.get(data);
        return setUOMData(data);
    }

    public byte[] setUOMData(byte[] data) {
        funcValue = (byte) 0x5B;
        // Prefixes the record with 0x02 so the device tells this write apart from the 0x01 query
        // sent by getUOMData.
        updateBuf = new byte[data.length + 1];
        updateBuf[0] = 0x02;
        System.arraycopy(data, 0, updateBuf, 1, data.length);
        return packageGpsMessage();
    }

    public boolean isGetDescSuccess() {
        // True from the moment the description reply has arrived, including the later stages 2 and
        // 3.
        return getDescSuccess >= 1;
    }

    public int getDataWidth() {
        return dataWidth;
    }

    public int getDataHeight() {
        return dataHeight;
    }

    /**
     * Lets a caller move the startup stage directly, for example back to 0 to make sendInitMessage
     * ask for the description again.
     */
    public void setGetDescSuccess(int value) {
        getDescSuccess = value;
    }

    private void tryToParseJSon(String name) {
        Dbug.i(tag, "测试AOA 文件列表= " + name);
        // Parsing is done by JSonManager; the list is taken only when a USB listener is registered
        // at completion time.
        JSonManager.getInstance().parseUsbJSonData(name, new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean success) {
                if (onUSBCallBack == null) return;
                if (success) { //根据解析成功与否类型，告诉上层显示
                    onUSBCallBack.onListReturn(0, 1);
                    mFileInfoList = JSonManager.getInstance().getInfoList();
                    // Restarts the thumbnail walk at the first entry whenever a non-empty list
                    // arrives.
                    if (mFileInfoList.size() > 0) {
                        downloadThumNum = 0;
                    }
                } else {
                    onUSBCallBack.onListReturn(0, -1);
                }
            }
        });
    }

    // 保存下载到本地
    private synchronized void saveDownloadFile(byte[] data, String filePath, boolean isThumb) {
        if (data.length < 12) return;
        // Chunk number is read from bytes 7-8 and 0xFFFF marks the last chunk; file bytes run from
        // index 11 up to, but not including, the final byte.
        int dataNum = BufChangeHex.convertTwoUnsignInt(data[8], data[7]);
        int totalLen = BufChangeHex.byteToInt(data[10], data[9]); // 包内容长度
        byte[] _data = Arrays.copyOfRange(data, 11, data.length - 1); // 包内容数据
        Dbug.i(tag, "测试下载 dataNum = " + dataNum);
        if (dataNum == 0xFFFF) {// 数据包为最后一包
            Dbug.i(tag, "测试下载 dataNum 0xFF");
            // A file sent as a single final chunk has no numbered first chunk, so the stream is
            // opened here.
            if (filesDownloadNum == 0) { //此时只有一包，且包完整
                openStream(filePath);
                writeData(_data);
            } else {
                writeData(_data);
            }
            closeStream(); //下载完成

            // Reports success (1) unless a failure was already reported for this download.
            if (onITcpListener != null && (downloadResult != 0)) { //成功
                downloadResult = 1;
                onITcpListener.onTcpResult(downloadResult);
            }

            // Moves the thumbnail cursor on, but never past the last entry of the list.
            if (isThumb) {
                if (mFileInfoList.size() > downloadThumNum + 1) {
                    downloadThumNum++;
                }
            }
            filesDownloadNum = 0;
            return;
        }

        // Each chunk must be numbered exactly one above the last accepted one. Example: 1, 2,
        // 0xFFFF writes and closes the file; 1 then 3 fails at 3 because 2 was expected.
        if (dataNum != (filesDownloadNum + 1)) { //非法包（丢弃包、定义包、乱序包等）
            Dbug.i(tag, "测试下载 取消下载-遗漏" + filesDownloadNum + " - " + dataNum);
            filesDownloadNum = 0; //下载文件失败，需要重新下载
            closeStream();
            if (onITcpListener != null && (downloadResult != 0)) {
                downloadResult = 0;
                onITcpListener.onTcpResult(downloadResult); //失败
            }

            // The partial file is deleted on a separate thread after a 100 ms pause, so the stream
            // close above has finished first.
            new Thread(new Runnable() { // 删除当前下载的文件
                @Override
                public void run() {
                    try {

                        Thread.sleep(100);

                    } catch (InterruptedException e) {

                        throw new RuntimeException(e);

                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }).start();

            return;
        }

        filesDownloadNum = dataNum; // 当前有效数据包
        // At 0xFFFE the counter wraps to 0 so the next chunk must be numbered 1; openStream does
        // nothing while the stream is open, so that chunk is added to the same file.
        if (filesDownloadNum == 0xFFFE) { //0x FF FE为增长上线，如果该包正常的话重置为0，否则非法
            filesDownloadNum = 0;
        }
        // The first chunk opens the file, replacing any older contents, and every later chunk is
        // added to the open stream.
        if (dataNum == 1) { // 首包
            openStream(filePath);
            writeData(_data);
        } else if (dataNum > 1) { // 其余包
            writeData(_data);
        } else { // 非法包
            filesDownloadNum = 0; // 数据包序号错误
            closeStream();
            if (onITcpListener != null && (downloadResult != 0)) {
                downloadResult = 0;
                onITcpListener.onTcpResult(downloadResult); //失败
            }
        }
    }

    /**
     * Synchronized and fsynced after every chunk. If no stream is open, the data is silently
     * skipped. A failed write closes the stream, reports a failure and is not counted toward the
     * size.
     */
    private synchronized void writeData(byte[] data) {
        if (mFileOutputStream != null) {
            try {

                mFileOutputStream.write(data, 0, data.length);
                mFileOutputStream.getFD().sync();
                filesDownloadSize = filesDownloadSize + data.length; // 已下载大小
                if (onITcpListener != null && filesTotalSize > 0) {
                    // The multiplication is done in long before the cast; e.g. 512 of 2048 bytes
                    // reports 25.
                    onITcpListener.onProgress((int) (filesDownloadSize * 100 / filesTotalSize)); //下载进度
                }
            } catch (IOException e) {
                Dbug.i(tag, "测试下载 writeData-" + e.getMessage());
                closeStream();
                if (onITcpListener != null && (downloadResult != 0)) {
                    downloadResult = 0;
                    onITcpListener.onTcpResult(downloadResult); //失败
                }
            }
        }
    }

    private synchronized void openStream(String filePath) {
        // Opens a new stream only when none is active, so repeated calls during a download keep
        // the current file.
        if (mFileOutputStream == null || !isStreamOpen) {
            try {
                File file = new File(filePath);
                // Opens in overwrite mode, so any bytes already in the file are replaced by the
                // new ones.
                mFileOutputStream = new FileOutputStream(file, false);
                isStreamOpen = true;
            } catch (FileNotFoundException e) {
                Dbug.i(tag, "测试下载 openStream-" + e.getMessage());
                // On failure the field stays null, so later writeData calls for this download
                // write nothing.
                if (onITcpListener != null && (downloadResult != 0)) {
                    downloadResult = 0;
                    onITcpListener.onTcpResult(downloadResult); //失败
                }
            } catch (NullPointerException e) {
                Dbug.i(tag, "测试下载 openStream-" + e.getMessage());
            }
        }
    }

    private synchronized void closeStream() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (IOException e) {
                Dbug.i(tag, "测试下载 closeStream-" + e.getMessage());
            } finally {
                // Runs even when close throws, so the next openStream always creates a fresh
                // stream.
                isStreamOpen = false;
                mFileOutputStream = null;
            }
        }
    }

    public void shutdown() {
        // Stops the writer from taking new chunks while already queued ones still run; executing a
        // task after this throws RejectedExecutionException.
        executor.shutdown();
    }

    public void setSendSDState(boolean sendSDState) {
        this.sendSDState = sendSDState;
    }

    public boolean getNeedSplicingBuf() {
        // True while an incomplete tail is waiting to be joined with the next bytes passed to
        // unpackageData.
        return needSplicingBuf;
    }

}
