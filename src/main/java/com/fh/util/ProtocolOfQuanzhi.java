/*
 * Holds the state of a 20-byte control packet and serializes it on demand: setters and toggle
 * methods change four channel bytes and two flag bytes kept in fields, and packaging() copies them
 * into a fresh array with a fixed head, a length byte, an XOR checksum and a fixed tail. Toggle
 * methods read the current flag byte, split it into an array through BufChangeHex, change one
 * index and rebuild the byte, so the other bits survive. Camera bits and the roll mode act on the
 * next packets: packaging() counts camera packets and clears their bits, and rollMode overrides
 * channel bytes only in the emitted array.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;

public class ProtocolOfQuanzhi {
	/**
	 * PKG_LEN sets both the array size and the length byte sent at offset 1, while the checksum
	 * and tail are written at the fixed offsets 18 and 19, so changing it means changing those
	 * offsets too.
	 */
	private static final int PKG_LEN = 20;

	private int speed;

	private final static byte head = 0x66;
	private final static byte tail = (byte) 0xa5;
	
	private byte length = (byte) PKG_LEN;
	/**
	 * 0x80 is the starting value of each channel byte; the trim setters map their centre input 128
	 * to this same value.
	 */
	private byte channel1 = (byte) 0x80;
	private byte channel2 = (byte) 0x80;
	private byte channel3 = (byte) 0x80;
	private byte channel4 = (byte) 0x80;
	private byte flag1 = (byte) 0x00;
	private byte flag2 = (byte) 0x00;
	private byte DistanceH = (byte) 0x00;
	private byte DistanceL = (byte) 0x00;
	private byte XpointH = (byte) 0x00;
	private byte XpointL = (byte) 0x00;
	private byte YpointH = (byte) 0x00;
	private byte YpointL = (byte) 0x00;
	private byte Reserve1 = (byte) 0x00;
	private byte Reserve2 = (byte) 0x00;
	private byte Reserve3 = (byte) 0x00;
	private byte Reserve4 = (byte) 0x00;
	private byte checkSum1 = (byte) 0x00;
	private final byte tail1 = (byte) 0x99;
	
private byte data_h = (byte)0x00;;
	
	private byte data_l = (byte)0x00;
	
	private byte checkSum2 = (byte)0x00;
	
	private int trim1 = 0x80;
	private int trim2 = 0x80;
	private int trim4 = 0x80;
	
	public  ProtocolOfQuanzhi(){
		
	}

	/**
	 * Each call allocates a new array, so a returned packet does not change when the fields change
	 * later.
	 */
	public byte[] packaging() {
		// After cameraUp or cameraDown, the first two calls send the camera bits; the third finds
		// sendCameraSet at 2 and clears them before building, so that packet already goes out
		// without them.
		if (isSetCamera) {
			if (sendCameraSet >= 2) {
				clearCameraSet();
			}
			sendCameraSet++;
		}
		byte[] data = new byte[PKG_LEN];
		byte index = 0;
		data[index++] = head;
		data[index++] = length;
		data[index++] = channel1;
		data[index++] = channel2;
		data[index++] = channel3;
		data[index++] = channel4;
		// Applied after the channel bytes are copied, so it overwrites only the array: mode 1 or 2
		// forces offset 2 (channel1) to 0x00 or 0xff, mode 3 or 4 forces offset 3 (channel2); any
		// other value, such as the 0 set by clearFlag1 or clearFlag2, leaves them, and the channel
		// fields keep their values.
		if (rollMode == 1) {
			data[2] = (byte) 0x00;
		} else if (rollMode == 2) {
			data[2] = (byte) 0xff;
		} else if (rollMode == 3) {

			data[3] = (byte) 0x00;
		} else if (rollMode == 4) {
			data[3] = (byte) 0xff;
		}
		data[index++] = flag1;
		data[index++] = flag2;
		data[index++] = DistanceH;
		data[index++] = DistanceL;
		data[index++] = XpointH;
		data[index++] = XpointL;
		data[index++] = YpointH;
		data[index++] = YpointL;
		data[index++] = Reserve1;
		data[index++] = Reserve2;
		data[index++] = Reserve3;
		data[index++] = Reserve4;

		checkSum1 = (byte) 0x000;

		// checksum is the XOR of bytes 2..17
		checkSum1 = (byte) (data[6] ^ data[7] ^ data[2] ^ data[3] ^ data[4]
				^ data[5] ^ data[8] ^ data[9] ^ data[10] ^ data[11]
				^ data[12] ^ data[13] ^ data[14] ^ data[15] ^ data[16]
				^ data[17]);
		data[18] = (byte) (checkSum1 & 0x00ff);
		data[19] = tail1;

		return data;
	}


	
	
	/**
	 * isSetCamera marks camera bits pending in flag2 and sendCameraSet counts packets built since;
	 * rollMode is set by rollDirect and read only by packaging.
	 */
	private boolean isSetCamera = false;
	private int rollMode = 0;
	private int sendCameraSet = 0;

	/**
	 * Rebuilds flag2 from eight single-bit values; the toggle methods pass array index 0 in the
	 * first (bit7) slot through index 7 in the last.
	 */
	public void setCmd(byte bit7, byte bit6, byte bit5, byte bit4, byte bit3,
			byte bit2, byte bit1, byte bit0) {
		flag2 = BufChangeHex.getByteFromBit(bit7, bit6, bit5, bit4, bit3, bit2, bit1,
				bit0);
	}

	/**
	 * Same as setCmd but writes flag1; clearFlag1 and the flag1 toggles go through it.
	 */
	public void setCmd1(byte bit7, byte bit6, byte bit5, byte bit4, byte bit3,
			byte bit2, byte bit1, byte bit0) {
		flag1 = BufChangeHex.getByteFromBit(bit7, bit6, bit5, bit4, bit3, bit2, bit1,
				bit0);
	}

	/**
	 * Replaces flag1 entirely: the string given to bitsToByte starts with "0000" followed by the
	 * decimal form of each argument after check1Or0, so no earlier flag1 bit is kept.
	 */
	public void setFunction1(byte bit7, byte bit6, byte bit5, byte bit4) {
		flag1 = BufChangeHex.bitsToByte("0000" + (int) BufChangeHex.check1Or0(bit7)
				+ (int) BufChangeHex.check1Or0(bit6) + (int) BufChangeHex.check1Or0(bit5)
				+ (int) BufChangeHex.check1Or0(bit4));
	}

	public int length() {
		return PKG_LEN;
	}

	/**
	 * Overwrites flag1 as a whole byte, dropping any bits set by calibration, stop, roll, light or
	 * the one-key methods.
	 */
	public void setCmd(byte cmd) {
		flag1 = cmd;
	}

	/**
	 * The channel value is scaled through AppUtils.changeXonSpeedB with the given speed; the byte
	 * overloads below store their argument unchanged.
	 */
	public void setChannel1(int channel_1, double speed) {
		channel1 = AppUtils.changeXonSpeedB(channel_1, speed);
	}

	public void setChannel2(int channel_2, double speed) {
		channel2 = AppUtils.changeXonSpeedB(channel_2, speed);
	}

	public void setChannel3(int channel_3, double speed) {
		channel3 = AppUtils.changeXonSpeedB(channel_3, speed);
	}

	public void setChannel4(int channel_4, double speed) {
		channel4 = AppUtils.changeXonSpeedB(channel_4, speed);
	}

	public void setChannel1(byte channel_1) {
		channel1 = channel_1;
	}

	public void setChannel2(byte channel_2) {
		channel2 = channel_2;
	}

	public void setChannel3(byte channel_3) {
		channel3 = channel_3;
	}

	public void setChannel4(byte channel_4) {
		channel4 = channel_4;
	}
	/**
	 * data_h takes the low byte and data_l the high byte: degree 0x1234 gives data_h 0x34 and
	 * data_l 0x12; bits above 16 are dropped.
	 */
	public void setData(int degree) {
		this.data_h = (byte)(degree&0xff);
		this.data_l = (byte)((degree>>8)&0xff);
	}
	/**
	 * Sets or clears index 5 of flag2, the same index setSpeed writes, so whichever runs last
	 * decides it.
	 */
	public void setFollow(boolean b) {
		byte flag = this.flag2;
		if (b) {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[5] = 1;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], (byte) 1, cmd[6],
					cmd[7]);
		} else {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[5] = 0;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], (byte) 0, cmd[6],
					cmd[7]);
		}
	}
	/**
	 * Sets or clears index 2 of flag2, keeping the other seven indices.
	 */
	public void setPalmFollow(boolean b) {
		byte flag = this.flag2;
		if (b) {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[2] = 1;
			setCmd(cmd[0], cmd[1], (byte) 1, cmd[3], cmd[4], cmd[5],
					cmd[6], cmd[7]);
		} else {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[2] = 0;
			setCmd(cmd[0], cmd[1], (byte) 0, cmd[3], cmd[4], cmd[5],
					cmd[6], cmd[7]);
		}
	}
	/**
	 * Clears the roll mode and every flag1 index except 3, which keeps its value; bits set by
	 * light, roll, calibration, stop and the one-key methods stay in every packet until this is
	 * called.
	 */
	public void clearFlag1() {
		rollMode = 0;
		byte[] flagc = BufChangeHex.getBooleanArray(flag1);
		flagc[0] = 0;
		flagc[1] = 0;
		flagc[2] = 0;
		flagc[4] = 0;
		flagc[5] = 0;
		flagc[6] = 0;
		flagc[7] = 0;
		setCmd1((byte) 0, (byte) 0, (byte) 0, flagc[3], (byte) 0, (byte) 0,
				(byte) 0, (byte) 0);
	}

	/**
	 * Clears the roll mode and indices 0 and 1 of flag2, the ones written by the camera and
	 * setOV/setOVWarn methods, leaving follow, speed, hold and no-head bits.
	 */
	public void clearFlag2() {
		rollMode = 0;
		byte[] flagcf2 = BufChangeHex.getBooleanArray(flag2);
		flagcf2[0] = 0;
		flagcf2[1] = 0;
		setCmd((byte) 0, (byte) 0, flagcf2[2], flagcf2[3], flagcf2[4],
				flagcf2[5], flagcf2[6], flagcf2[7]);
	}

	/**
	 * Sets index 7 of flag1 and nothing else; setOneKeyDown writes the same index, so both leave
	 * flag1 the same.
	 */
	public void setOneKeyFly(boolean b) {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[7] = 1;
		setCmd1(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
				(byte) 1);
	}

	/**
	 * Speed 0, 1 and 2 write indices 4 and 5 of flag2 as 00, 01 and 10; any other value rebuilds
	 * flag2 unchanged.
	 */
	public void setSpeed(int speed) {
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		if (speed == 0) {
			cmd[4] = 0;
			cmd[5] = 0;
		} else if (speed == 1) {
			cmd[4] = 0;
			cmd[5] = 1;
		} else if (speed == 2) {
			cmd[4] = 1;
			cmd[5] = 0;
		}
		setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
	}
	/**
	 * Defaults to 9, the value setLocalSpeed gives for speed 2; values other than 0, 1 and 2 leave
	 * it as it is.
	 */
	private double speedPercent = 9;
	public void setLocalSpeed(int speed) {
		if (speed == 0) {
			speedPercent = 3;
		} else if (speed == 1) {
			speedPercent = 6;
		} else if (speed == 2) {
			speedPercent = 9;
		}
	}
	public void setOneKeyDown(boolean b) {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[7] = 1;
		setCmd1(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
				(byte) 1);
	}

	/**
	 * calibration, stop, roll and light each set one flag1 index (5, 6, 4 and 2) and leave it set;
	 * only clearFlag1 or a whole-byte write clears it.
	 */
	public void calibration() {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[5] = 1;
		setCmd1(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], (byte) 1, cmd[6],
				cmd[7]);
	}

	public void stop() {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[6] = 1;
		setCmd1(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], (byte) 1,
				cmd[7]);
	}

	public void roll() {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[4] = 1;
		setCmd1(cmd[0], cmd[1], cmd[2], cmd[3], (byte) 1, cmd[5], cmd[6],
				cmd[7]);
	}

	public void light() {
		byte[] cmd = BufChangeHex.getBooleanArray(flag1);
		cmd[2] = 1;
		setCmd1(cmd[0], cmd[1], (byte) 1, cmd[3], cmd[4], cmd[5], cmd[6],
				cmd[7]);
	}

	/**
	 * Sets or clears index 7 of flag2; hold below does the same with index 6.
	 */
	public void noHead(boolean b) {
		byte flag = this.flag2;
		if (b) {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[7] = 1;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
					(byte) 1);
		} else {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[7] = 0;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
					(byte) 0);
		}
	}

	public void hold(boolean b) {
		byte flag = this.flag2;
		if (b) {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[6] = 1;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], (byte) 1,
					cmd[7]);
		} else {
			byte[] cmd = BufChangeHex.getBooleanArray(flag);
			cmd[6] = 0;
			setCmd(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], (byte) 0,
					cmd[7]);
		}
	}

	/**
	 * Only stores the mode; it takes effect on the next packaging call and stays until clearFlag1
	 * or clearFlag2 resets it to 0.
	 */
	public void rollDirect(int mode) {
		this.rollMode = mode;
	}

	/**
	 * Writes index 1 of flag2, the index cameraUp sets, so a camera reset by packaging also clears
	 * a bit set here; setOVWarn does the same with index 0, shared with cameraDown.
	 */
	public void setOV(boolean check) {
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		if (check) {
			cmd[1] = 1;
		} else {
			cmd[1] = 0;
		}
		flag2 = BufChangeHex.getByteFromBit(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4],
				cmd[5], cmd[6], cmd[7]);
	}

	/**
	 * Resets the packet count before setting the bit, so a new camera command always gets two
	 * packets before packaging clears it, even if one was already pending.
	 */
	public void cameraUp() {
		sendCameraSet = 0;
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		cmd[1] = 1;
		setCmd(cmd[0], (byte) 1, cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
				cmd[7]);
		isSetCamera = true;
	}

	public void cameraDown() {
		sendCameraSet = 0;
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		cmd[0] = 1;
		setCmd((byte) 1, cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
				cmd[7]);
		isSetCamera = true;
	}

	/**
	 * Clears indices 0 and 1 of flag2 and ends the pending state; packaging calls it on the third
	 * packet after a camera command.
	 */
	public void clearCameraSet() {
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		cmd[0] = 0;
		cmd[1] = 0;
		setCmd((byte) 0, (byte) 0, cmd[2], cmd[3], cmd[4], cmd[5], cmd[6],
				cmd[7]);
		isSetCamera = false;
	}

	public void setOVWarn(boolean check) {
		byte[] cmd = BufChangeHex.getBooleanArray(flag2);
		if (check) {
			cmd[0] = 1;
		} else {
			cmd[0] = 0;
		}
		flag2 = BufChangeHex.getByteFromBit(cmd[0], cmd[1], cmd[2], cmd[3], cmd[4],
				cmd[5], cmd[6], cmd[7]);
	}

	public void setLock(boolean bLock) {
	}

	/**
	 * Maps trim 0..255 onto a narrower band around 128 by (trim-128)*0.4+128: 200 gives 156.8,
	 * truncated to 156 (0x9C), 0 gives 76 and 255 gives 178. This one writes channel4, setTrim2
	 * writes channel1 and setTrim4 writes channel2; a later setChannel call overwrites the result.
	 */
	public void setTrim1(int trim1){
		this.trim1 = trim1;

		double t = trim1 - 128;
		t = t*0.4;
		t = t+128;
		channel4 = (byte)t;
	}

	public void setTrim2(int trim2){
		this.trim2 = trim2;
		double t = trim2 - 128;
		t = t*0.4;
		t = t+128;
		channel1 = (byte)t;
	}

	public void setTrim4(int trim4){
		this.trim4 = trim4;
		double t = trim4 - 128;
		t = t*0.4;
		t = t+128;
		channel2 = (byte)t;
	}
}
