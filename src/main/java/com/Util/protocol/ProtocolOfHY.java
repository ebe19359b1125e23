/*
 * Builds the 20-byte HY control packet from the stick channels and the two flag bytes held in
 * ProtocolBase, and offers setters that change single elements of those flag bytes. Each setter
 * splits flag1 or flag2 into an eight-element array with BufChangeHex.getBooleanArray, changes one
 * or two elements, and rebuilds the whole byte through setCmd1, setCmd or getByteFromBit.
 * packaging reads that shared state on every call. One-shot commands (take-off, calibration, stop,
 * light, camera moves) depend on scheduleClearFlag1, scheduleClearCameraSet or the roll callback
 * to drop their bits again, while modes such as follow, headless, altitude hold and speed stay set
 * until changed. The setters and packaging are synchronized on the instance, so they take turns on
 * one lock.
 */
package com.Util.protocol;

import com.fh.util.BufChangeHex;

/**
 * HY协议
 *
 *  Header｜Length｜R｜P｜T｜Y｜Flag1｜Flag2｜d3｜d4｜d5｜d6｜d7｜d8｜d9｜d10｜Sum1｜Rails
 *
 * Header(0x66) Length(0x14)
 * Check Sum
 * 校验和为 R到d10每个字节的异或值，Sum为低八位
 *
 */
public class ProtocolOfHY extends ProtocolBase{

    private static final byte head = (byte)0x66;
    private static final byte tail = (byte)0xA5;//包尾
    /**
     * Total packet size: 1 header + 1 length + 4 channels + 2 flags + 10 data bytes + 1 checksum +
     * 1 tail = 20. length() also returns this value.
     */
    private final static int PKG_LEN = 20;//数据长度 总长度
    /**
     * Number of packets that carry the camera up/down bits after cameraUp or cameraDown resets
     * sendCameraSet to 0.
     */
    private final static int SEND_NUM = 1;//相机指令包最大发送数量
    /**
     * Written to byte 1. The int constant 20 narrows to a byte (0x14) without a cast because it is
     * a compile-time constant that fits.
     */
    private  byte length = PKG_LEN;  // default, need not to set again
    private  byte DistanceH = 0;
    private  byte DistanceL = 0;
    private  byte XpointH = 0;
    private  byte XpointL = 0;
    private  byte YpointH = 0;
    private  byte YpointL = 0;
    private  byte Reserve1 = 0;
    private  byte Reserve2 = 0;
    private  byte Reserve3 = 0;
    private  byte Reserve4 = 0;
    private  byte checkSum1 = 0;
    private final byte tail1 = (byte)0x99;//包尾
    private byte data_h = 0;
    private byte data_l = 0;
    private  byte checkSum2 = 0;


    private int speed = 0;

    /**
     * Pending camera request. cameraUp and cameraDown set it and clearCameraSet drops it. It is
     * enough on its own to make packaging build a full packet.
     */
    private boolean isSetCamera = false;

    public ProtocolOfHY() {

    }

    @Override
    public int length() {
        return PKG_LEN;
    }

/**
    Header｜Length｜R｜P｜T｜Y｜Flag1｜Flag2｜
    d3｜d4｜d5｜d6｜d7｜d8｜d9｜d10｜Sum1｜Rails
*/
    @Override
    synchronized public byte[] packaging() {


        //没有需要发送的指令时，直接发送无效的0x00 指令
        if (!isRokerSend && !isSendCmd && !isSetCamera){
            // With no stick, command or camera work pending, packageOf0 answers instead: a single
            // 0x00 byte for the first ten such calls, then null.
            return packageOf0();
        }

        //有指令发送时，先检测摇感,保证摇杆数据不会被覆盖
        checkRoll();
        // Trace with SEND_NUM 1: after cameraUp, sendCameraSet is 0, so this call sends the camera
        // bit and counts up to 1. On the next call 1 >= 1, so clearCameraSet drops the bits before
        // the buffer is built, and that packet goes out without them.
        if (isSetCamera){
            if (sendCameraSet>=SEND_NUM){
                clearCameraSet();
            }
            sendCameraSet++;
        }

        byte buffer[] = new byte[PKG_LEN];
        buffer[0] = head;
        buffer[1] = length;
        buffer[2] = channel1;
        buffer[3] = channel2;
        buffer[4] = channel3;
        buffer[5] = channel4;

        // rollMode 1 and 2 force byte 2 (R) to 0x00 or 0xFF, and 3 and 4 do the same to byte 3
        // (P). This overrides the stick value just copied in. A rollMode of 0, or any other value,
        // leaves the channels as they are.
        if(rollMode == 1){
            buffer[2] = 0x00;
        } else if(rollMode == 2){
            buffer[2] = (byte)0xff;
        } else if(rollMode == 3) {
            buffer[3] = 0x00;
        } else if(rollMode == 4){
            buffer[3] = (byte)0xff;
        }

        buffer[6] = flag1;
        buffer[7] = flag2;
        buffer[8] = DistanceH;//距离高位
        buffer[9] = DistanceL;//距离低位
        buffer[10] = XpointH;//X坐标高位
        buffer[11] = XpointL;//X坐标低位
        buffer[12] = YpointH;//Y坐标高位
        buffer[13] = YpointL;//Y坐标低位
        buffer[14] = Reserve1;
        buffer[15] = Reserve2;
        buffer[16] = Reserve3;
        buffer[17] = Reserve4;
        // The XOR of bytes 2 to 17, so the header and length bytes are left out and operand order
        // does not matter. For example, channels 0x80, 0x80, 0x80, 0x7F with all other bytes zero
        // give 0x80^0x80^0x80^0x7F = 0xFF.
        checkSum1 = (byte)(buffer[7]^buffer[2]^buffer[3]^buffer[4]^buffer[5]^buffer[6]^buffer[8]^buffer[9]^buffer[10]^buffer[11]^buffer[12]^buffer[13]^buffer[14]^buffer[15]^buffer[16]^buffer[17]);
        // Masking with 0xff and narrowing back to byte leaves checkSum1 unchanged. It sits just
        // before the 0x99 trailer.
        buffer[18] = (byte)(checkSum1&0xff);
        buffer[19] =  tail1;
        return buffer;
    }

    //返回无效包
    @Override
    synchronized public byte[] packageOf8() {
        // HY has no 8-byte form, so this always returns null.
        return null;
    }

    //返回无效包
    @Override
    synchronized public byte[] packageOf0() {
        // sendStart counts the idle placeholders already returned. Once it reaches 10, every later
        // idle call gets null for as long as sendStart stays at 10 or more.
        if (sendStart<10){
            sendStart++;
            return new byte[]{0x00};
        }
        return null;
    }



    @Override
    synchronized public void setData(int data){
        // Keeps the low 8 bits in data_h and bits 8 to 15 in data_l, and drops anything above bit
        // 15. For example, 0x12345 gives data_h 0x45 and data_l 0x23.
        data_h = (byte)(data&0xff);//低位
        data_l = (byte)((data>>8)&0xff);//高位
    }



    /**
     * 设置锁定
     * @param bln
     */
    @Override
    synchronized public void setLock(boolean bln){
    }

    /**
     * 设置定尾
     * @param bln
     */
    @Override
    synchronized public void setFollow(boolean bln){
        // Only element 5 of flag2 changes. The other seven elements are read back and passed
        // through, with element i going into the slot setCmd names bit(7−i).
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[5] = 1;
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3]
                    ,booleanArray[4],(byte)1,booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[5] = 0;
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3]
                    ,booleanArray[4],(byte)0,booleanArray[6],booleanArray[7]);
        }
    }

    @Override
    synchronized public void setPalmFollow(boolean bln) {
        // Element 2 of flag2 holds the right-hand follow state: 1 means follow and 0 means hold
        // the tail, per the inline notes. The other elements pass through.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[2] = 1;//右跟随 1
            setCmd(booleanArray[0],booleanArray[1],(byte)1,booleanArray[3]
                    ,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[2] = 0;//右定尾 0
            setCmd(booleanArray[0],booleanArray[1],(byte)0,booleanArray[3]
                    ,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        }
    }

    /**
     * 清楚指令
     */
    @Override
    synchronized public void clearFlag1(){
        // Resetting rollMode here also ends any forced R or P value in packaging.
        this.rollMode = 0;//置零
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[0] = 0;
        booleanArray[1] = 0;
        booleanArray[2] = 0;
        //翻滚
        booleanArray[4] = 0;
        //校准
        booleanArray[5] = 0;
        //急停
        booleanArray[6] = 0;
        //起飞/降落
        booleanArray[7] = 0;
        // Only element 3 of the old flag1 survives. Elements 0 to 2 and 4 to 7 (roll, calibration,
        // stop, take-off/landing) all become 0, which is how the scheduled clear ends the one-shot
        // commands below.
        setCmd1((byte)0,(byte)0,(byte)0,booleanArray[3],(byte)0,(byte)0,(byte)0,(byte)0);
    }

    /**
     * 第二指令
     */
    @Override
    synchronized public void clearFlag2(){
        // Also resets rollMode, so any forced R or P override in packaging ends.
        this.rollMode = 0;//置零
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        booleanArray[0] = 0;
        booleanArray[1] = 0;
        // Zeros only elements 0 and 1 of flag2, the camera down/up slots that setOVWarn and setOV
        // also use. Follow, speed, hold and headless elements pass through.
        setCmd((byte)0, (byte)0,booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }

    /**
     * 一键起飞
     * @param bln
     */
    @Override
    synchronized public void setOneKeyFly(boolean bln){
        // Raises element 7 of flag1 and leaves the reset to scheduleClearFlag1, so the take-off
        // request appears in packets only until that clear runs.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[7] = 1;//起飞
        setCmd1(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)1);
        scheduleClearFlag1();
    }


    @Override
    synchronized public void rth() {
    }

    /**
     * 设置速度模式
     */
    @Override
    synchronized public void setSpeed(int speed) {
        // Speed levels map to elements 4 and 5 of flag2: 0 gives (0,0), 1 gives (0,1), 2 gives
        // (1,0). Any other value rewrites flag2 with the same bits.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        if (speed == 0){
            booleanArray[4] = 0;
            booleanArray[5] = 0;
        } else if(speed == 1){
            booleanArray[4] = 0;
            booleanArray[5] = 1;
        } else if(speed == 2){
            booleanArray[4] = 1;
            booleanArray[5] = 0;
        }
        setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }

    /**
     * 一键降落
     * @param bln
     */
    @Override
    synchronized public void setOneKeyDown(boolean bln) {
        // Uses the same element 7 as setOneKeyFly. In HY, take-off and landing share one slot, as
        // the clearFlag1 note shows.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[7] = 1;
        setCmd1(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)1);
        scheduleClearFlag1();
    }

    /**
     * 校准磁力计
     */
    @Override
    synchronized public void calibration() {
        // Element 5 of flag1 is the calibration request. It stays set until the scheduled flag1
        // clear.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        //校准磁力计：
        // 1:校准磁力计，0：无效
        booleanArray[5] = 1;
        setCmd1(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],(byte)1,booleanArray[6],booleanArray[7]);
        scheduleClearFlag1();
    }

    /**
     * 急停
     */
    @Override
    synchronized public void stop() {
        // Element 6 of flag1 is the emergency-stop request. It is cleared with the rest of flag1
        // by the scheduled clear.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        //急停：1：急停 0：无效
        booleanArray[6] = 1;
        setCmd1(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],(byte)1,booleanArray[7]);
        scheduleClearFlag1();
    }

    /**
     * 翻滚
     */
    @Override
    synchronized public void roll() {
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[4] = 1;
        setCmd1(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],(byte)1,booleanArray[5],booleanArray[6],booleanArray[7]);
        // Roll does not call scheduleClearFlag1. It asks onProtocolCallBack to clear flag1
        // (argument 1). With no callback set, the roll bit stays until clearFlag1 runs by some
        // other route.
        if (onProtocolCallBack!=null){//需要清楚
            onProtocolCallBack.onClearFlag(1);
        }
    }

    /**
     * 灯光
     */
    @Override
    synchronized public void setLightState(boolean light) {
        // Each call raises element 2 of flag1 and the scheduled flag1 clear drops it, so the light
        // command goes out as a short pulse rather than a held state.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[2] = 1;
        setCmd1(booleanArray[0],booleanArray[1],(byte)1,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        scheduleClearFlag1();
    }

    /**
     * 无头模式标记
     */
    @Override
    synchronized public void noHead(boolean bln) {
        // Element 7 of flag2 is the headless mode. clearFlag2 keeps it, so it persists until
        // noHead is called again.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[7] = 1;//无头模式 1
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)1);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[7] = 0;//有头模式 0
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)0);
        }

    }

    /**
     * 定高
     */
    @Override
    synchronized public void hold(boolean bln){
        // Element 6 of flag2 is altitude hold. Like headless mode, it is left alone by clearFlag2
        // and clearCameraSet.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[6] = 1;//定高 1
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],(byte)1,booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[6] = 0;//定高 0
            setCmd(booleanArray[0],booleanArray[1],booleanArray[2],booleanArray[3],booleanArray[4],booleanArray[5],(byte)0,booleanArray[7]);
        }
    }

    /**
     * 设置OV
     * 1标记 打开；0标记 关闭
     */
    @Override
    synchronized public void setOV(boolean bln) {
        // Element 1 of flag2 is the same slot cameraUp raises, so clearCameraSet and clearFlag2
        // reset it as well.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        if (bln){
            booleanArray[1] = 1;
        } else {
            booleanArray[1] = 0;
        }
        flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }

    /**
     * 相机向上
     */
    @Override
    synchronized public void cameraUp() {
        // Resetting sendCameraSet to 0 restarts the per-packet count in packaging. The raised bit
        // then goes out in SEND_NUM packets before packaging, or scheduleClearCameraSet, calls
        // clearCameraSet.
        this.sendCameraSet = 0;
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        booleanArray[1] = (byte)1;
        setCmd(booleanArray[0],(byte)1,booleanArray[2],booleanArray[3]
                ,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        isSetCamera = true;
        scheduleClearCameraSet();
    }

    /**
     * 相机向下
     */
    @Override
    synchronized public void cameraDown() {
        // Mirrors cameraUp on element 0 of flag2, the slot setOVWarn also writes.
        this.sendCameraSet = 0;
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        booleanArray[0] = (byte)1;
        setCmd((byte)1,booleanArray[1],booleanArray[2],booleanArray[3]
                ,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        isSetCamera = true;
        scheduleClearCameraSet();
    }

    /**
     * 清楚相机设置标记
     */
    @Override
    synchronized public void clearCameraSet() {
        // Zeros elements 0 and 1 of flag2 and keeps the other six.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        booleanArray[0] = 0;
        booleanArray[1] = 0;
        setCmd((byte)0,(byte)0,booleanArray[2],booleanArray[3]
                ,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        // Dropping isSetCamera removes the camera request from packaging's pending check.
        isSetCamera = false;
    }

    @Override
    synchronized public void setOVWarn(boolean bln) {
        // Element 0 of flag2 is shared with cameraDown, so clearCameraSet and clearFlag2 also
        // reset it.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        if (bln){
            booleanArray[0] = 1;
        } else {
            booleanArray[0] = 0;
        }
        flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }

    /**
     * Replaces all of flag2 at once, so callers must pass back every element they want to keep.
     */
    private void setCmd(byte bit7,byte bit6,byte bit5,byte bit4,byte bit3,byte bit2,byte bit1,byte bit0){
        flag2 = BufChangeHex.getByteFromBit(bit7,bit6,bit5,bit4,bit3,bit2,bit1,bit0);
    }

    /**
     * Replaces all of flag1 at once; the same rule applies as for setCmd.
     */
    private void setCmd1(byte bit7,byte bit6,byte bit5,byte bit4,byte bit3,byte bit2,byte bit1,byte bit0){
        flag1 = BufChangeHex.getByteFromBit(bit7,bit6,bit5,bit4,bit3,bit2,bit1,bit0);
    }


}
