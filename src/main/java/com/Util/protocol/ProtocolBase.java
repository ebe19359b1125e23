/*
 * Builds and parses the byte frames exchanged with an aircraft and holds the control state they
 * carry. A static factory keeps a single shared instance and builds a new concrete protocol
 * whenever a different type is asked for. UI code writes stick channels, trims and speed into
 * synchronized fields, and subclasses read them to build outgoing packets. Incoming frames go
 * through unpackData, which passes photo, video, battery and altitude events to the registered
 * callback and forwards location-report payloads to ActivationUOMManager. A Handler, when set, is
 * used to reset one-shot flags one second after they are raised.
 */
package com.Util.protocol;

import android.os.Handler;

import com.Util.net.ActivationUOMManager;
import com.fh.hdutil.AppUtils;
import com.fh.util.BufChangeHex;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.rxdrone.MainApplication;

import java.util.Arrays;

/**
 * 协议基类
 */
public abstract class ProtocolBase {

    public final static int TYPE_RX = 0;
    public final static int TYPE_HY = 2;
    public final static int TYPE_RX_8 = 5;
    protected final boolean UDP_00 = false;
    private boolean mBatWarning;
    protected Handler mHandler;
    protected OnProtocolCallBack onProtocolCallBack;
    /**
     * Shared by all callers; it is replaced, not reused, when getInstance is called with a
     * different type than currentType.
     */
    protected static ProtocolBase instance;
    protected static int currentType = -1;
    //遥控器第1通道值
    protected byte channel1 = -128;
    //遥控器第2通道值
    protected byte channel2 = -128;
    //遥控器第3通道值
    protected byte channel3 = -128;
    //遥控器第4通道值
    protected byte channel4 = -128;
    //遥控器原值
    public int channelOriginal1 = 128;
    public int channelOriginal2 = 128;
    public int channelOriginal3 = 128;
    public int channelOriginal4 = 128;
    protected byte flag1 = 0;
    protected byte flag2 = 0;
    //微调
    protected int trim1 = 0x80;
    protected int trim2 = 0x80;
    protected int trim4 = 0x80;
    /**
     * Set to 4, 7 or 10 by setLocalSpeed; 10 is the only value for which the unscaled channel
     * limits override the trimmed result.
     */
    protected double speedPercent = 10;
    protected boolean isRoll = false;
    protected int rollMode = 0;
    protected boolean lockMode = false;
    protected boolean isRokerSend = false;
    protected int sendCameraSet = 0;
    protected int sendStart = 0;
    protected boolean isSendCmd = false;

    public static ProtocolBase getInstance(int type) {
        // An unknown type is stored as TYPE_RX, so a later call with the same unknown type again
        // differs from currentType and builds a new instance; TYPE_RX_8 shares the Rx
        // implementation but keeps its own type so switching between it and TYPE_RX also rebuilds.
        if (instance == null || currentType != type) {
            switch (type) {
                case TYPE_HY:
                    instance = new ProtocolOfHY();
                    currentType = TYPE_HY;
                    break;
                case TYPE_RX:
                    instance = new ProtocolOfRx();
                    currentType = TYPE_RX;
                    break;
                case TYPE_RX_8:
                    instance = new ProtocolOfRx();
                    currentType = TYPE_RX_8;
                    break;
                default:
                    instance = new ProtocolOfRx();
                    currentType = TYPE_RX;
                    break;
            }
        }
        return instance;
    }

    public static ProtocolBase getInstance() {
        // Returns null until the typed overload has been called at least once.
        return instance;
    }


    public synchronized void setHandler(Handler handler) {
        // A null argument is ignored so an existing handler is kept; use releaseHandler to clear
        // it.
        if (handler != null) mHandler = handler;
    }

    public synchronized void releaseHandler() {
        // Runnables already posted keep their handler reference, so clears scheduled before this
        // call still run.
        mHandler = null;
    }

    /**
     * 1秒后恢复
     */
    protected synchronized void scheduleClearFlag1() {
        // Without a handler nothing is scheduled and flag1 stays set until clearFlag1 is called
        // some other way.
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearFlag1();
                }
            }, 1000);
    }

    /**
     * 1秒后恢复
     */
    protected synchronized void scheduleClearFlag2() {
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearFlag2();
                }
            }, 1000);
    }

    protected synchronized void scheduleClearCameraSet() {
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearCameraSet();
                }
            }, 1000);
    }

    public void clearCameraSet() {

    }

    public abstract void clearFlag1();

    public abstract void clearFlag2();

    public synchronized void setRockerSend(boolean v){
        isRokerSend = v;
    }

    public synchronized void setChannel1(int channel,double speed){
        channelOriginal1 = channel;
        // The stored byte is whatever changeXonSpeedB returns for this speed; unlike the
        // one-argument setter, no trim is added and no clamping is done here.
        channel1 = AppUtils.changeXonSpeedB(channel,speed);
    }

    public synchronized void setChannel2(int channel,double speed){
        channelOriginal2 = channel;
        channel2 = AppUtils.changeXonSpeedB(channel,speed);
    }

    public synchronized void setChannel3(int channel,double speed){
        channelOriginal3 = channel;
        channel3 = AppUtils.changeXonSpeedB(channel,speed);
    }

    public synchronized void setChannel4(int channel,double speed){
        channelOriginal4 = channel;
        channel4 = AppUtils.changeXonSpeedB(channel,speed);
    }

    public synchronized void setChannel1(int channel) {
        channelOriginal1 = channel;
        // Masking with 0xff reads the scaled byte as 0 to 255 before the trim offset is added.
        int software = AppUtils.changeXonSpeedB(channel,speedPercent)&0xff;
        //处理微调
        software = software + (trim1 - 0x80);
        // Clamp into one unsigned byte, e.g. a scaled 0xF8 with trim1 0x90 gives 0x108, which
        // becomes 0xff.
        if (software <= 0) software = 0;
        else if (software >= 0xff) software = 0xff;
        int result;
        // At full speed a raw channel at or beyond either end forces that end, so trim cannot pull
        // a full stick off 0x00 or 0xff.
        if (speedPercent == 10) {
            if (channel >= 0xff) result = 0xff;
            else if (channel <= 0) result = 0x00;
            else result = software;
        } else {
            result = software;
        }
        channel1 = (byte) result;
    }

    public synchronized void setChannel2(int channel) {
        channelOriginal2 = channel;
        int software = AppUtils.changeXonSpeedB(channel,speedPercent)&0xff;
        //处理微调
        software = software + (trim2 - 0x80);
        if (software <= 0) software = 0;
        else if (software >= 0xff) software = 0xff;
        int result;
        if (speedPercent == 10) {
            if (channel >= 0xff) result = 0xff;
            else if (channel <= 0) result = 0x00;
            else result = software;
        } else {
            result = software;
        }
        channel2 = (byte) result;
    }

    public synchronized void setChannel3(int channel) {
        // No scaling or trim on this channel; the original is masked, so an input of -1 is kept as
        // 255 while the sent byte is 0xff.
        channelOriginal3 = channel & 0xff;
        channel3 = (byte) channel;
    }

    public synchronized void setChannel4(int channel) {
        channelOriginal4 = channel;
        int software = AppUtils.changeXonSpeedB(channel,speedPercent)&0xff;
        //处理微调
        software = software + (trim4 - 0x80);

        if (software <= 0) software = 0;
        else if (software >= 0xff) software = 0xff;
        int result;
        if (speedPercent == 10) {
            if (channel >= 0xff) result = 0xff;
            else if (channel <= 0) result = 0x00;
            else result = software;
        } else {
            result = software;
        }
        channel4 = (byte) result;
    }

    public synchronized void setTrim1(int trim) {
        trim1 = trim;
        // Also overwrites the sent channel with the raw trim value until the next setChannel1
        // recomputes it.
        channel1 = (byte) trim;
    }

    public synchronized void setTrim2(int trim) {
        trim2 = trim;
        channel2 = (byte) trim;
    }

    public synchronized void setTrim4(int trim) {
        trim4 = trim;
        channel4 = (byte) trim;
    }

    public synchronized byte getChannel1() {
        return channel1;
    }

    public synchronized byte getChannel2() {
        return channel2;
    }

    public synchronized byte getChannel3() {
        return channel3;
    }

    public synchronized byte getChannel4() {
        return channel4;
    }

    public synchronized void rollDirect(int v){
        rollMode = v;
    }

    public synchronized void setRollCheckEnabled(boolean enabled){
        isRoll = enabled;
    }

    protected synchronized void checkRoll(){
        if(isRoll){
            // Only fires once per enable: isRoll is cleared before roll so later stick movement
            // does not repeat it until setRollCheckEnabled(true) is called again.
            if(AppUtils.getSubtract(channelOriginal1,0x80) > 0x40){
                isRoll = false;
                // Direction comes from which side of 0x80 the stick is on; channel 1 gives 1 or 2
                // and channel 2 gives 3 or 4, and channel 1 is checked first if both are past the
                // threshold.
                if(channelOriginal1 < 0x80)rollDirect(1);
                else if(channelOriginal1 > 0x80)rollDirect(2);
                roll();
            }else if(AppUtils.getSubtract(channelOriginal2,0x80) > 0x40){
                isRoll = false;
                if(channelOriginal2 < 0x80)rollDirect(3);
                else if(channelOriginal2 > 0x80)rollDirect(4);
                roll();
            }
        }
    }

    public abstract void setData(int value);
    public abstract byte[] packageOf8();
    public abstract byte[] packageOf0();
    public abstract byte[] packaging();
    public abstract void rth();
    public abstract void setSpeed(int speed);
    public abstract void setLock(boolean isLock);
    public abstract void roll();
    public abstract void stop();
    public abstract int length();
    public abstract void calibration();
    public abstract void setLightState(boolean stateOpen);
    public abstract void setFollow(boolean open);
    public abstract void setPalmFollow(boolean open);
    public abstract void setOneKeyFly(boolean open);
    public abstract void setOneKeyDown(boolean open);

    public void hold(boolean open) {

    }

    public void cameraUp(){

    }

    public void cameraDown(){

    }

    public abstract void noHead(boolean open);

    public void noHead_old(boolean open) {

    }

    public void setOV(boolean open) {

    }

    public void setOVWarn(boolean open) {

    }

    public void unpackData(byte[] bytes) {
        // Expects a non-empty array, since bytes[0] is read in every path; a 0x5A frame carries
        // its command in bytes[4].
        if (bytes.length > 4 && bytes[0] == 0x5A) {
            switch (bytes[4]) {
                case 0x01:
                    if (onProtocolCallBack != null)
                        onProtocolCallBack.onTakePhoto();
                    break;
                case 0x02:
                    if (onProtocolCallBack != null)
                        onProtocolCallBack.onTakeVideo(true, true);
                    break;
                case 0x04:
                    if (onProtocolCallBack != null)
                        onProtocolCallBack.onTakeVideo(true, false);
                    break;
            }
        } else {
            if (bytes[0] == 0x66) {
                MainApplication.getApplication();
                // Short status layout: length byte 7 at index 1 and 0x99 at index 6; altitude is
                // bytes[3] in tenths, so 0x7B (123) reports 12.3.
                if (bytes.length > 6 && (bytes[1] & 0xff) == 7 && (bytes[6] & 0xff) == 0x99) {
                    // Once any full status layout is recognised this stays true for the instance,
                    // and the short command fallback below is no longer used.
                    protocolReturn = true;
                    //飞机实时高度
                    int alti = (bytes[3] & 0xff);
                    float altitude = alti / 10f;
                    BufChangeHex.getBooleanArray(bytes[2]);
                    byte[] arrByte_01 = BufChangeHex.getBooleanArray(bytes[4]);
                    //拍照
                    if (arrByte_01[6] == 1) {
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onTakePhoto();
                    }
                    //停止记录
                    if (arrByte_01[5] == 1) {
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onTakeVideo(false, false);
                    }
                    //低压
                    byte state = arrByte_01[4];
                    // The warning is edge-triggered: onLowBat fires only when the flag changes, so
                    // repeated low frames report once and recovery reports once.
                    if (state == 1 && !mBatWarning) {
                        mBatWarning = true;
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onLowBat(state);
                    } else if (state == 0 && mBatWarning) {
                        mBatWarning = false;
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onLowBat(state);
                    }

                    if (onProtocolCallBack != null)
                        onProtocolCallBack.onFlyState(altitude, 0);
                } else if (bytes.length > 14 && (bytes[1] & 0xff) == 15 && (bytes[14] & 0xff) == 0x99) {
                    protocolReturn = true;
                    int checkSum = 0;
                    for (int i = 2; i < 13; i++) {
                        checkSum = checkSum ^ bytes[i];
                    }
                    if (checkSum == bytes[13]) {
                        //飞机实时高度
                        float altitude = (bytes[3] & 0xff) / 10f;
                        // Two bytes combined by byteToInt and divided by 100, so a combined 250 is
                        // reported as 2.50.
                        float flyValue = BufChangeHex.byteToInt(bytes[11], bytes[12]) / 100f;
                        BufChangeHex.getBooleanArray(bytes[2]);
                        byte[] arrByte_01 = BufChangeHex.getBooleanArray(bytes[4]);
                        //拍照
                        if (arrByte_01[6] == 1) {
                            if (onProtocolCallBack != null)
                                onProtocolCallBack.onTakePhoto();
                        }
                        //停止记录
                        if (arrByte_01[5] == 1) {
                            if (onProtocolCallBack != null)
                                onProtocolCallBack.onTakeVideo(false, false);
                        }
                        //低压
                        byte state = arrByte_01[4];
                        if (state == 1 && !mBatWarning) {
                            mBatWarning = true;
                            if (onProtocolCallBack != null)
                                onProtocolCallBack.onLowBat(state);
                        } else if (state == 0 && mBatWarning) {
                            mBatWarning = false;
                            if (onProtocolCallBack != null)
                                onProtocolCallBack.onLowBat(state);
                        }
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onFlyState(altitude, flyValue);
                    }
                } else if (bytes.length > 7 && (bytes[1] & 0xff) == 0x3E && (bytes[7] & 0xff) == 0X99) {
                    protocolReturn = true;

                    byte[] booleanBat = BufChangeHex.getBooleanArray(bytes[5]);
                    if (booleanBat[7] == 1) {
                        if (onProtocolCallBack != null)
                            onProtocolCallBack.onTakePhoto();
                    }
                    if (onProtocolCallBack != null) {
                        if (booleanBat[6] == 1) {
                            onProtocolCallBack.onTakeVideo(true, true);
                        } else {
                            onProtocolCallBack.onTakeVideo(true, false);
                        }
                    }
                } else if (!protocolReturn) {
                    switch (bytes[2]) {
                        case 0x01:
                            if (onProtocolCallBack != null) {
                                onProtocolCallBack.onTakePhoto();
                            }
                            break;
                        case 0x02:
                            if (onProtocolCallBack != null) {
                                onProtocolCallBack.onTakeVideo(false, false);
                            }
                            break;
                    }
                }
            } else if ((bytes[0] & 0xff) == 0x58 && bytes.length>=5){
                byte[] uomData = unpackagingUomData(bytes);
                if (uomData != null){
                    ActivationUOMManager.getInstance().sendRawReport(uomData, 0, -1);
                }
            }
        }
    }

    /**
     * 打包经纬度和时间数据
     * @param latitude
     * @param longitude
     * @param timeStamp
     * @param domestic
     * @return
     */
    public byte[] packagingUomData(int latitude,int longitude,long timeStamp,boolean domestic){
        // Layout: header 0x68, marker 0xAF, length 0x11 (17) for the 4+4+8+1 payload bytes at
        // indexes 3 to 19, then a checksum at 20, 21 bytes in total.
        byte[] sendByte = new byte[21];
        byte[] lat = BufChangeHex.intToBytes2(latitude);
        byte[] lon = BufChangeHex.intToBytes2(longitude);
        byte[] time = BufChangeHex.longToBytes(timeStamp);
        sendByte[0] = 0x68;
        sendByte[1] = (byte) 0xAF;
        sendByte[2] = 0x11;
        //long
        sendByte[3] = lon[3];
        sendByte[4] = lon[2];
        sendByte[5] = lon[1];
        sendByte[6] = lon[0];
        //lat
        sendByte[7] = lat[3];
        sendByte[8] = lat[2];
        sendByte[9] = lat[1];
        sendByte[10] = lat[0];
        //time
        sendByte[11] = time[7];
        sendByte[12] = time[6];
        sendByte[13] = time[5];
        sendByte[14] = time[4];
        sendByte[15] = time[3];
        sendByte[16] = time[2];
        sendByte[17] = time[1];
        sendByte[18] = time[0];
        if(domestic){
            //网络型
            sendByte[19] = 0x01;
        }else{
            sendByte[19] = 0x00;
        }
        byte xor = 0x00;
        // The checksum XORs indexes 1 to 19, so the 0x68 header is left out, matching how
        // unpackagingUomData checks incoming frames.
        for(int i = 1;i<20;i++){
            xor = (byte) (xor ^sendByte[i]);
        }
        sendByte[20] = xor;
        return sendByte;
    }

    public byte[] unpackagingUomData(byte[] bytes){
        // Reads bytes[1] and bytes[2] before any length check, so callers must pass at least three
        // bytes.
        if(bytes[1] != (byte) 0xAF){
            return null;
        }
        int len = (bytes[2] & 0xff);
        // Total size must be header, marker, length byte, payload and checksum; a length byte of
        // 17 needs exactly 21 bytes.
        if(bytes.length != len + 4){
            return null;
        }
        // XOR starts at the marker and runs through the payload, leaving out the header, e.g. for
        // length 2 it covers indexes 1 to 4 and compares with index 5.
        byte xor = bytes[1];
        xor = (byte) (xor ^ bytes[2]);
        for(int i = 0;i<len;i++){
            xor = (byte) (xor ^bytes[3+i]);
        }
        if(xor != bytes[3+len]){
            return null;
        }
        // Returns only the payload, without framing or checksum; null means a wrong marker, size
        // or checksum.
        return Arrays.copyOfRange(bytes,3,3 + len);

    }

    public synchronized void setLocalSpeed(int value) {
        // Any value other than 0, 1 or 2 leaves speedPercent unchanged.
        switch (value) {
            case 0:
                speedPercent = 4;
                break;
            case 1:
                speedPercent = 7;
                break;
            case 2:
                speedPercent = 10;
                break;
        }
    }

    public void setSendStart(int sendStart) {
        this.sendStart = sendStart;
    }

    public void setSendCmd(boolean sendCmd) {
        isSendCmd = sendCmd;
    }

    /**
     * Set in unpackData and never cleared in this class; see the fallback branch there.
     */
    private boolean protocolReturn;

    public void setOnProtocolCallBack(OnProtocolCallBack onProtocolCallBack) {
        this.onProtocolCallBack = onProtocolCallBack;
    }
}
