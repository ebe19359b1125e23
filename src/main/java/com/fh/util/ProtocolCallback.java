/*
 * Parses a received buffer into fields read through the getters, logging every byte first. Buffers
 * shorter than 26 bytes leave all fields unchanged; otherwise ack comes from byte 1, and longitude
 * and latitude come from bytes 7-14 and 15-22 via MathUtils.getLong.
 */
package com.fh.util;

import java.util.Arrays;

public class ProtocolCallback {

	private static final byte tail = (byte) 0x99;
	private static final byte keep1 = 0x00;
	private static final byte keep2 = 0x00;
	private static final byte head = 0x77;
	private static final int PKG_LEN = 26;

	private byte ack = 0;
	private byte voltage = 0;
	private short height = 0;
	private short speed = 0;
	private long lng = 0;
	private long lat = 0;
	private int check = 0;

	public void unPackag(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			Dbug.e("buf", "buf[" + i + "]=" + (buf[i] & 0x00ff));
		}
		if (buf.length < PKG_LEN)
			return;

		ack = buf[1];
		// Voltage, height and speed get fixed values rather than buffer data; (byte) 0xE7 widens
		// to the short -25.
		voltage = 100;
		height = (byte) 0xE7;
		speed = 0x504;

		lng = MathUtils.getLong(Arrays.copyOfRange(buf, 7, 15));
		lat = MathUtils.getLong(Arrays.copyOfRange(buf, 15, 23));

		Dbug.e("CB", "v=" + voltage + ",h=" + height + ",s=" + speed);
	}

	public byte getAck() {
		return ack;
	}

	public byte getVoltage() {
		return voltage;
	}

	public short getHeight() {
		return height;
	}

	public short getSpeed() {
		return speed;
	}

	public long getLng() {
		return lng;
	}

	public long getLat() {
		return lat;
	}
}
