/*
 * Holds the current remote-control state: four stick channels, two flag bytes and a two-byte data
 * field. It serialises them into fixed byte frames for the aircraft. Setters adjust the channel
 * bytes, with speed scaling, trim offset and clamping, and set or clear individual flag bits
 * through BufChangeHex. packaging and packageOf8 then read that state, apply lock and roll
 * overrides, and append XOR checksums. Momentary command bits stay set in the flags until
 * clearFlag1 or clearFlag2 is called, so each frame repeats them until then.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;

/**
 * <p>
 * 遥控器控制协议
 *
 */

public class Protocol1 {
    /**
     * Start marker at byte 0 of both frame formats.
     */
    private static final byte head = 0x66;


    /**
     * Each channel byte starts at 0x80, the midpoint of 0..255. The channelOriginal fields record
     * the raw value last passed to each setter, before scaling.
     */
    private byte channel1 = (byte) 0x80;
    private byte channel2 = (byte) 0x80;
    private byte channel3 = (byte) 0x80;
    private byte channel4 = (byte) 0x80;
    public int channelOriginal1 = 128;
    public int channelOriginal2 = 128;
    public int channelOriginal3 = 128;
    public int channelOriginal4 = 128;

    /**
     * flag1 is sent as byte 5 and covered by the first checksum; checkSum1 and checkSum2 are
     * recomputed on every build.
     */
    private byte flag1 = 0x00;
    private byte checkSum1 = 0x00;


    /**
     * Ends the first section at byte 7; tail closes the long frame at byte 12.
     */
    private final byte tail1 = (byte) 0x99;

    /**
     * data_h and data_l go to bytes 8 and 9, and flag2 goes to byte 10; all three are covered by
     * the second checksum.
     */
    private byte data_h = 0x00;
    private byte data_l = 0x00;
    private byte flag2 = 0x00;
    private byte checkSum2 = 0x00;


    private static final byte tail = (byte) 0xA5;
    private static final int PKG_LEN = 13;

    /**
     * A trim of 128 adds no offset; each step above or below shifts the stick value by one.
     */
    private int trim1 = 128, trim2 = 128, trim4 = 128;
    /**
     * Local speed scale; 4, 7 or 10 via setLocalSpeed, and 10 enables the raw-endpoint rule in the
     * single-argument channel setters.
     */
    private double speedPercent = 10;
    private int speed;
    /**
     * 0 means the sticks are used as set; 1 to 4 override one channel byte in every frame until a
     * clearFlag call resets it.
     */
    private int rollMode = 0;
    private boolean lockMode = false;

    public Protocol1() {
    }


    /**
     * Builds the 13-byte frame: marker, four channels, flag1, checksum, tail1, data_h, data_l,
     * flag2, checksum, tail. The stored channel fields are not changed by the overrides.
     */
    public byte[] packaging() { //长的
        byte[] head_buffer = new byte[PKG_LEN];
        head_buffer[0] = head;
        head_buffer[1] = channel1;
        head_buffer[2] = channel2;
        head_buffer[3] = channel3;
        head_buffer[4] = channel4;
        // Lock mode replaces all four channel bytes with fixed values.
        if (lockMode) {
            head_buffer[1] = (byte) 0xD9;
            head_buffer[2] = (byte) 0x25;
            head_buffer[3] = (byte) 0x25;
            head_buffer[4] = (byte) 0x25;
        }
        // Roll overrides run after the lock block, so a roll direction wins on channel 1 or 2 even
        // in lock mode.
        if (rollMode == 1) {    //横滚向前
            head_buffer[1] = (byte) 0x00;
        } else if (rollMode == 2) {   //横滚向后
            head_buffer[1] = (byte) 0xFF;
        } else if (rollMode == 3) {   //横滚向左
            head_buffer[2] = (byte) 0x00;
        } else if (rollMode == 4) {   //横滚向右
            head_buffer[2] = (byte) 0xFF;
        }

        head_buffer[5] = flag1;
        // XOR of bytes 1 to 5. With all channels at 0x80 and flag1 0, the four 0x80 values cancel
        // and the checksum is 0x00.
        byte cks = 0x00;
        for (int i = 1; i < 6; i++) {
            cks ^= head_buffer[i];
        }
        checkSum1 = cks;
        head_buffer[6] = (byte) (checkSum1 & 0xFF);

        head_buffer[7] = tail1;
        head_buffer[8] = data_h;
        head_buffer[9] = data_l;
        head_buffer[10] = flag2;

        // XOR of bytes 8 to 10. For data_h 0x10, data_l 0x00 and flag2 0x04 it is 0x14.
        byte cks2 = 0x00;
        for (int i = 8; i < 11; i++) {
            cks2 ^= head_buffer[i];
        }
        checkSum2 = cks2;

        head_buffer[11] = (byte) (checkSum2 & 0xFF);
        head_buffer[12] = tail;
        return head_buffer;
    }


    //短的
    public byte[] packageOf8() {
        // Same first eight bytes as packaging, without the data, flag2 and second checksum;
        // length() still reports 13.
        byte[] head_buffer = new byte[8];
        head_buffer[0] = head;
        head_buffer[1] = channel1;
        head_buffer[2] = channel2;
        head_buffer[3] = channel3;
        head_buffer[4] = channel4;
        if (lockMode) {
            head_buffer[1] = (byte) 0xD9;
            head_buffer[2] = (byte) 0x25;
            head_buffer[3] = (byte) 0x25;
            head_buffer[4] = (byte) 0x25;
        }
        if (rollMode == 1) {
            head_buffer[1] = (byte) 0x00;
        } else if (rollMode == 2) {
            head_buffer[1] = (byte) 0xFF;
        } else if (rollMode == 3) {
            head_buffer[2] = (byte) 0x00;
        } else if (rollMode == 4) {
            head_buffer[2] = (byte) 0xFF;
        }
        head_buffer[5] = flag1;
        byte cks = 0x00;
        for (int i = 1; i < 6; i++) {
            cks ^= head_buffer[i];
        }
        checkSum1 = cks;
        head_buffer[6] = (byte) (checkSum1 & 0xFF);
        head_buffer[7] = tail1;
        return head_buffer;
    }


    //单字节包
    public byte[] packageOf0() {
        return new byte[]{0x00};
    }


    /**
     * Scales with the given speed only; no trim offset or clamping is applied.
     */
    public void setChannel1(int channel_1, double speed) {
        channelOriginal1 = channel_1;
        channel1 = AppUtils.changeXonSpeedB(channel_1, speed);
    }

    public void setChannel2(int channel_2, double speed) {
        channelOriginal2 = channel_2;
        channel2 = AppUtils.changeXonSpeedB(channel_2, speed);
    }

    public void setChannel3(int channel_3, double speed) {
        channelOriginal3 = channel_3;
        channel3 = AppUtils.changeXonSpeedB(channel_3, speed);
    }

    public void setChannel4(int channel_4, double speed) {
        channelOriginal4 = channel_4;
        channel4 = AppUtils.changeXonSpeedB(channel_4, speed);
    }


    //螺距
    public void setChannel1(int channel_1) {
        channelOriginal1 = channel_1;
        int channel_plus_trim = ((int) AppUtils.changeXonSpeedB(channel_1, speedPercent) & 0xFF) + (trim1 - 128);
        if (channel_plus_trim <= 0x00) {
            channel_plus_trim = 0x00;
        } else if (channel_plus_trim >= 0xFF) {
            channel_plus_trim = 0xFF;
        }

        // 全速时按原始输入判断端点
        if (speedPercent == 10) {
            if (channel_1 >= 0xFF)
                channel1 = (byte) 0xFF;
            else if (channel_1 > 0)
                channel1 = (byte) channel_plus_trim;
            else
                channel1 = (byte) 0x00;

        } else
            channel1 = (byte) channel_plus_trim;
    }

    //升降
    public void setChannel2(int channel_2) {
        // Same scaling, trim and endpoint rules as setChannel1, using trim2.
        channelOriginal2 = channel_2;
        int channel_plus_trim = ((int) AppUtils.changeXonSpeedB(channel_2, speedPercent) & 0xFF) + (trim2 - 128);
        if (channel_plus_trim <= 0x00) {
            channel_plus_trim = 0x00;
        } else if (channel_plus_trim >= 0xFF) {
            channel_plus_trim = 0xFF;
        }

        if (speedPercent == 10) {
            if (channel_2 >= 0xFF)
                channel2 = (byte) 0xFF;
            else if (channel_2 > 0)
                channel2 = (byte) channel_plus_trim;
            else
                channel2 = (byte) 0x00;
        } else
            channel2 = (byte) channel_plus_trim;
    }

    //左右
    public void setChannel3(int channel_3) {
        // No speed scaling or trim; the input is just masked to 0..255, so -1 is sent as 0xFF.
        channelOriginal3 = channel_3 & 0xFF;
        channel_3 = channel_3 & 0xFF;
        channel3 = (byte) channel_3;
    }

    //煞停
    public void setChannel4(int channel_4) {
        // Same scaling, trim and endpoint rules as setChannel1, using trim4.
        channelOriginal4 = channel_4;
        int channel_plus_trim = ((int) AppUtils.changeXonSpeedB(channel_4, speedPercent) & 0xFF) + (trim4 - 128);
        if (channel_plus_trim <= 0x00) {
            channel_plus_trim = 0x00;
        } else if (channel_plus_trim >= 0xFF) {
            channel_plus_trim = 0xFF;
        }

        if (speedPercent == 10) {
            if (channel_4 >= 0xFF)
                channel4 = (byte) 0xFF;
            else if (channel_4 > 0)
                channel4 = (byte) channel_plus_trim;
            else
                channel4 = (byte) 0x00;

        } else
            channel4 = (byte) channel_plus_trim;
    }


    public void setLock(boolean b) {
    }


    /**
     * 锁定方向
     *
     * @param data 角度
     */
    public void setData(int data) {
        // Splits data into its two low-order bytes. The lowest byte is stored in data_h and the
        // next in data_l, which packaging writes to bytes 8 and 9. For example, 0x0123 gives
        // data_h 0x23 and data_l 0x01.
        int low = data & 0xFF;
        int high = (data >> 8) & 0xFF;    //此处需要加上FF
        data_h = (byte) low;
        data_l = (byte) high;
    }

    //视觉跟踪
    public void setFollow(boolean isFollow) {
        // Sets or clears index 2 of the array BufChangeHex returns for flag2, leaving the other
        // entries as they were.
        byte down = flag2;
        if (isFollow) {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[2] = 1;
            flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], (byte) 1, booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
        } else {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[2] = 0;
            flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], (byte) 0, booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
        }
    }

    //手掌跟随
    public void setPalmFollow(boolean isFollow) {
        // Sets or clears index 3 of the flag2 array.
        byte down = flag2;
        if (isFollow) {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[3] = 1;
            flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], (byte) 1, booleans[4], booleans[5], booleans[6], booleans[7]);
        } else {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[3] = 0;
            flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], (byte) 0, booleans[4], booleans[5], booleans[6], booleans[7]);
        }
    }

    //停止 待机
    public void stop(boolean isStop) {
        // Writes index 3 of flag2, the same entry setPalmFollow writes, so the two calls overwrite
        // each other.
        byte down = flag2;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[3] = isStop ? (byte) 1 : 0;
        flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }


    //一键飞行
    public void setOneKeyFly(boolean b) {
        // Sets index 7 of flag1; it stays set until clearFlag1 clears it.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[7] = 1;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //一键返航
    public void rth() {
        // Sets index 7 of flag2; only clearFlag2 clears it.
        byte down = flag2;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[7] = 1;
        flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //清楚按键标志位
    public void clearFlag1() {
        // Clears every flag1 entry except index 3, so the noHead setting survives. The roll
        // direction also goes back to stick control.
        rollMode = 0;
        byte i = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(i);
        booleans[0] = (byte) 0;
        booleans[1] = (byte) 0;
        booleans[2] = (byte) 0;
        booleans[4] = (byte) 0;
        booleans[5] = (byte) 0;
        booleans[6] = (byte) 0;
        booleans[7] = (byte) 0;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    public void clearFlag2() {
        // Clears only the return entry, index 7, and resets the roll direction; follow, speed and
        // other flag2 entries stay.
        rollMode = 0;
        byte i = flag2;
        byte[] booleans = BufChangeHex.getBooleanArray(i);
        booleans[7] = (byte) 0;
        flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //速度切换
    public void setSpeed(int up) {
        byte down = flag2;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        // Encodes the level into indexes 4 and 5 of flag2: 0 gives (1, 0), 1 gives (0, 1) and 2
        // gives (1, 1). Any other value leaves them unchanged.
        switch (up) {
            case 0:
                booleans[5] = (byte) 0;
                booleans[4] = (byte) 1;
                break;
            case 1:
                booleans[5] = (byte) 1;
                booleans[4] = (byte) 0;
                break;
            case 2:
                booleans[5] = (byte) 1;
                booleans[4] = (byte) 1;
        }
        flag2 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //速度切换 本地 4-7-10
    public void setLocalSpeed(int up) {
        // Only 0, 1 and 2 are mapped; other values keep the previous scale.
        if (up == 0) {
            speedPercent = 4;
        } else if (up == 1) {
            speedPercent = 7;
        } else if (up == 2) {
            speedPercent = 10;
        }
    }

    //一键降落
    public void setOneKeyDown(boolean b) {
        // Sets index 6 of flag1 until clearFlag1.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[6] = 1;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //校准指令
    public void calibration() {
        // Sets index 0 of flag1 until clearFlag1.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[0] = 1;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }


    //停止翻滚
    public void stop() {
        // Sets index 5 of flag1 until clearFlag1.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[5] = 1;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    public void roll() {
        // Sets index 4 of flag1 until clearFlag1.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        booleans[4] = 1;
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    /**
     * The chosen direction is applied while frames are built and persists until clearFlag1 or
     * clearFlag2.
     */
    public void rollDirect(int position) {
        //0->左右摇杆，1->前，2->后，3->左，4->右
        rollMode = position;
    }

    //无头模式（旧，标志位2）
    public void noHead_old(boolean isClose) {
        // Uses index 2 of flag1, which clearFlag1 does clear, unlike index 3 used by noHead.
        byte down = flag1;
        if (isClose) {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[2] = 1;
            flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], (byte) 1, booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
        } else {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[2] = 0;
            flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], (byte) 0, booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
        }
    }


    //无头模式（标志位3）
    public void noHead(boolean isClose) {
        byte down = flag1;
        if (isClose) {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[3] = 1;
            flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], (byte) 1, booleans[4], booleans[5], booleans[6], booleans[7]);
        } else {
            byte[] booleans = BufChangeHex.getBooleanArray(down);
            booleans[3] = 0;
            flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], (byte) 0, booleans[4], booleans[5], booleans[6], booleans[7]);
        }
    }

    //灯光状态
    public void setLightState(boolean isFlash) {
        // Index 1 of flag1; clearFlag1 also resets it.
        byte down = flag1;
        byte[] booleans = BufChangeHex.getBooleanArray(down);
        if (isFlash) {
            booleans[1] = (byte) 1;
        } else {
            booleans[1] = (byte) 0;
        }
        flag1 = BufChangeHex.getByteFromBit(booleans[0], booleans[1], booleans[2], booleans[3], booleans[4], booleans[5], booleans[6], booleans[7]);
    }

    //1通道微调
    public void setTrim1(int percent) {
        // The raw value is also written straight to channel 1 until the next setChannel1 call. The
        // cast wraps values outside 0..255, so 300 becomes 44.
        trim1 = percent;
        channel1 = (byte) percent;
    }

    //2通道微调
    public void setTrim2(int percent) {
        trim2 = percent;
        channel2 = (byte) percent;
    }

    //4通道微调
    public void setTrim4(int percent) {
        trim4 = percent;
        channel4 = (byte) percent;
    }

    public byte getChannel1() {
        return channel1;
    }

    public byte getChannel2() {
        return channel2;
    }


    public byte getChannel3() {
        return channel3;
    }

    public byte getChannel4() {
        return channel4;
    }

    /**
     * The long frame's size; packageOf8 and packageOf0 return shorter arrays.
     */
    public int length() {
        return PKG_LEN;
    }
}
