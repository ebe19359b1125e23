/*
 * Builds the Rx control packet from the stick channels, lock and roll state and the two flag bytes
 * held in ProtocolBase: 13 bytes in full, or 8 bytes when currentType is 5. The first eight bytes
 * carry the header, R, P, T, Y, flag1, an XOR check and 0x99. The full form adds the two setData
 * bytes, flag2, a second XOR check and 0xA5. Command setters split flag1 or flag2 into eight
 * elements with BufChangeHex.getBooleanArray, change one, and rebuild the byte with
 * getByteFromBit. One-shot commands then call scheduleClearFlag1 or scheduleClearFlag2 (roll uses
 * the callback), while headless, light, follow and speed stay set.
 */
package com.Util.protocol;

import com.fh.util.BufChangeHex;

/**
 * Rx协议
 *  Header｜R｜P｜T｜Y｜Flag1｜Sum1｜
 *  Rails｜Data_h｜Data_l｜Flag2｜Sum2｜Tail
 *
 * Sum1: R到Flag1每个字节的异或值
 * Sum2: Data_h到Flag2每个字节的异或值
 */
public class ProtocolOfRx extends ProtocolBase {

    private static final byte head = (byte)0x66;
    private static final byte tail = (byte)0xA5;//包尾
    /**
     * Size of the full packet. The 8-byte form from packageOf8 matches its first eight bytes.
     */
    private final static int PKG_LEN = 13;//数据长度
    private final byte tail1 = (byte)0x99;//包尾
    /**
     * Low and high bytes of the last setData value, sent as bytes 8 and 9.
     */
    private byte data_h = 0;
    private byte data_l = 0;
    private byte checkSum1 = 0;
    private byte checkSum2 = 0;

    public ProtocolOfRx() {
    }

    @Override
    public int length() {
        return PKG_LEN;
    }

    /**
     * Header｜R｜P｜T｜Y｜Flag1｜Sum1｜
     * Rails｜Data_h｜Data_l｜Flag2｜Sum2｜Tail
     */
    @Override
    synchronized public byte[] packaging() {
        //没有需要发送的指令时，直接发送无效的0x00 指令
        if (!isRokerSend && !isSendCmd){
            // With neither stick nor command work pending, packageOf0 returns a single 0x00 byte
            // for the first ten such calls, then null.
            return packageOf0();
        }

        //此类型只发送8字节包
        if (currentType==5){
            // In type 5 only the 8-byte form is sent, so data and flag2 never go out. packageOf8
            // repeats the idle check and calls checkRoll itself.
            return packageOf8();
        }

        //有指令发送时，先检测摇感,保证摇杆数据不会被覆盖
        checkRoll();

        byte buffer[] = new byte[PKG_LEN];
        buffer[0] = head;
        buffer[1] = channel1;
        buffer[2] = channel2;
        buffer[3] = channel3;
        buffer[4] = channel4;
        // Lock mode replaces all four stick bytes with fixed values. The roll overrides below run
        // afterwards, so a nonzero rollMode still wins on R or P.
        if(lockMode){
            buffer[1] =(byte) 0xd9;
            buffer[2] = (byte)0x25;
            buffer[3] = (byte)0x25;
            buffer[4] = (byte)0x25;
        }

        // rollMode 1 and 2 force R to 0x00 or 0xFF, and 3 and 4 do the same for P. Any other value
        // keeps the stick or lock bytes.
        if(rollMode == 1){
            buffer[1] = 0x00;
        } else if(rollMode == 2){
            buffer[1] = (byte)0xff;
        } else if(rollMode == 3) {
            buffer[2] = 0x00;
        } else if(rollMode == 4){
            buffer[2] = (byte)0xff;
        }
        buffer[5] = flag1;

        // Sum1 is the XOR of bytes 1 to 5 (sticks and flag1), leaving the header out. For example,
        // R=0x80, P=0x80, T=0x00, Y=0x80 and flag1=0x01 give 0x81.
        checkSum1 = (byte)( buffer[1]^buffer[2]^buffer[3]^buffer[4]^buffer[5]);
        buffer[6] = (byte)(checkSum1&0xff);
        buffer[7] =  tail1;
        buffer[8] = data_h;
        buffer[9] = data_l;
        buffer[10] = flag2;
        // Sum2 covers only bytes 8 to 10. For example, after setData(0x1234) with flag2 at 0 it is
        // 0x34^0x12 = 0x26.
        checkSum2 = (byte)(buffer[8]^buffer[9]^buffer[10]);
        buffer[11] = (byte)(checkSum2&0xff);
        buffer[12] =  tail;
        return buffer;
    }
    /**
     * Header｜R｜P｜T｜Y｜Flag1｜Sum1｜Rails
     */
    @Override
    synchronized public byte[] packageOf8() {
        //没有需要发送的指令时，直接发送无效的0x00 指令
        if (!isRokerSend && !isSendCmd){
            return packageOf0();
        }
        //有指令发送时，先检测摇感,保证摇杆数据不会被覆盖
        checkRoll();
        
        // Same field order and Sum1 rule as the first eight bytes of packaging, so both forms
        // begin identically.
        byte buffer[] = new byte[8];
        buffer[0] = head;
        buffer[1] = channel1;
        buffer[2] = channel2;
        buffer[3] = channel3;
        buffer[4] = channel4;
        if(lockMode){
            buffer[1] =(byte) 0xd9;
            buffer[2] = (byte)0x25;
            buffer[3] = (byte)0x25;
            buffer[4] = (byte)0x25;
        }

        if(rollMode == 1){
            buffer[1] = 0x00;
        } else if(rollMode == 2){
            buffer[1] = (byte)0xff;
        } else if(rollMode == 3) {
            buffer[2] = 0x00;
        } else if(rollMode == 4){
            buffer[2] = (byte)0xff;
        }
        buffer[5] = flag1;
        checkSum1 = (byte)(buffer[5]^buffer[1]^buffer[2]^buffer[3]^buffer[4]);
        buffer[6] = (byte)(checkSum1&0xff);
        buffer[7] =  tail1;
        return buffer;
    }
    //返回无效包
    @Override
    synchronized public byte[] packageOf0() {
        // Once sendStart reaches 10, idle calls return null for as long as it stays there.
        if (sendStart<10){
            sendStart++;
            return new byte[]{0x00};
        }
        return null;
    }


    @Override
    synchronized public void setData(int data){
        // The low 8 bits go to data_h and bits 8 to 15 to data_l, so byte 8 carries the low byte.
        // Bits above 15 are dropped: 0x12345 gives 0x45 and 0x23.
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

    @Override
    synchronized public void setFollow(boolean bln){
        // Element 2 of flag2 is the follow mode. No clear is scheduled, and clearFlag2 keeps it.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[2] = 1;
            flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,(byte)1,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[2] = 0;
            flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,(byte)0,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        }
    }

    @Override
    /**
     * 右手跟随
     */
    synchronized public void setPalmFollow(boolean bln){
        // Element 3 of flag2 is right-hand follow and persists the same way as setFollow's
        // element.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[3] = 1;
            flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,booleanArray[2],(byte)1,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
            booleanArray[3] = 0;
            flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,booleanArray[2],(byte)0,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        }
    }

    @Override
    synchronized public void setOneKeyFly(boolean bln){
        // Take-off uses element 7 of flag1 and is dropped by the scheduled flag1 clear.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[7] = 1;//起飞
        flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)1);
        scheduleClearFlag1();
    }

    @Override
    synchronized public void rth() {
        // Element 7 of flag2 is the return request. scheduleClearFlag2 drops it, and clearFlag2
        // touches only this element, so follow and speed survive.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        booleanArray[7] = 1;
        flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)1);
        scheduleClearFlag2();
    }

    /**
     * 清楚指令
     */
    @Override
    synchronized public void clearFlag1(){
        // Resetting rollMode also ends any forced R or P value in packaging.
        this.rollMode = 0;//置零
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[0] = 0;
        booleanArray[1] = 0;
        booleanArray[2] = 0;
        //翻滚
        booleanArray[4] = 0;
        //急停
        booleanArray[5] = 0;
        //降落
        booleanArray[6] = 0;
        //起飞
        booleanArray[7] = 0;
        // Only element 3, the headless slot that noHead writes, survives. The calibration (0),
        // light (1), noHead_old (2), roll, stop, landing and take-off elements all become 0.
        flag1 = BufChangeHex.getByteFromBit((byte)0,(byte)0,(byte)0
                ,booleanArray[3],(byte)0,(byte)0,(byte)0,(byte)0);
    }

    @Override
    synchronized public void clearFlag2(){
        // Also resets rollMode, like clearFlag1.
        this.rollMode = 0;//置零
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        //返航
        booleanArray[7] = 0;
        flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],(byte)0);
    }

    @Override
    synchronized public void setSpeed(int speed){
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag2);
        // Speed levels map to elements 4 and 5 of flag2: 0 gives (1,0), 1 gives (0,1), 2 gives
        // (1,1). Other values leave flag2 as it was.
        switch (speed){
            case 0:
                booleanArray[4] = 1;
                booleanArray[5] = 0;
                break;
            case 1:
                booleanArray[4] = 0;
                booleanArray[5] = 1;
                break;
            case 2:
                booleanArray[4] = 1;
                booleanArray[5] = 1;
                break;
        }
        flag2 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }
    @Override
    synchronized public void setOneKeyDown(boolean bln){
        // Landing has its own element 6 of flag1, separate from take-off's element 7. The
        // scheduled flag1 clear drops it.
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[6] = 1;//降落
        flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],(byte)1,booleanArray[7]);
        scheduleClearFlag1();

    }
    @Override
    synchronized public void calibration(){
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        // Calibration is element 0 of flag1, which clearFlag1 zeros.
        booleanArray[0] = 1;//校准
        flag1 = BufChangeHex.getByteFromBit((byte)1,booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        scheduleClearFlag1();
    }
    @Override
    synchronized public void stop() {
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        // Emergency stop is element 5 of flag1, held only until the scheduled flag1 clear.
        booleanArray[5] = 1;//急停
        flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],(byte)1,booleanArray[6],booleanArray[7]);
        scheduleClearFlag1();
    }

    @Override
    synchronized public void roll() {
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        booleanArray[4] = 1;//翻滚
        flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],(byte)1,booleanArray[5],booleanArray[6],booleanArray[7]);
        // Roll asks onProtocolCallBack to clear flag1 (argument 1) instead of scheduling the clear
        // here. With no callback set, the bit stays until clearFlag1 runs.
        if (onProtocolCallBack!=null){//需要清楚
            onProtocolCallBack.onClearFlag(1);
        }
    }
    @Override
    synchronized public void noHead(boolean bln) {
        // Element 3 of flag1 holds headless mode. It is the one element clearFlag1 keeps, so the
        // mode survives one-shot clears.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
            booleanArray[3] = 1;//无头模式 1
            flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                    ,(byte)1,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
            booleanArray[3] = 0;//有头模式 0
            flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                    ,(byte)0,booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);

        }

    }


    @Override
    synchronized public void noHead_old(boolean bln) {
        // Writes element 2 of flag1 instead of element 3. clearFlag1 zeros element 2, so this
        // state ends at the next flag1 clear.
        if (bln){
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
            booleanArray[2] = 1;//无头模式 1
            flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,(byte)1,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        } else {
            byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
            booleanArray[2] = 0;//有头模式 0
            flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1]
                    ,(byte)0,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
        }
    }
    @Override
    synchronized public void setLightState(boolean light) {
        byte[] booleanArray = BufChangeHex.getBooleanArray(flag1);
        // Element 1 of flag1 follows the argument and no clear is scheduled, but clearFlag1 still
        // zeros it.
        if (light){
            booleanArray[1] = 1;
        } else {
            booleanArray[1] = 0;
        }
        flag1 = BufChangeHex.getByteFromBit(booleanArray[0],booleanArray[1],booleanArray[2]
                ,booleanArray[3],booleanArray[4],booleanArray[5],booleanArray[6],booleanArray[7]);
    }
}
