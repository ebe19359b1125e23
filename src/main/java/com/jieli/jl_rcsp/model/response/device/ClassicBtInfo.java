/*
 * Holds a classic Bluetooth (EDR) address with its profile and status values, and converts them to
 * and from an 8-byte record. The record is 6 address bytes, then one profile byte, then one status
 * byte. parse fills the fields through the chained setters, and toData writes the same layout
 * back.
 */
package com.jieli.jl_rcsp.model.response.device;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 经典蓝牙信息
 */
public class ClassicBtInfo implements IDataOp {
    /**
     * edr蓝牙地址
     */
    private String edrAddr;

    /**
     * EDR Profile
     */
    private int edrProfile;

    /**
     * EDR协议状态
     */
    private int edrStatus;

    public ClassicBtInfo() {
        // Profile and status start at 0; the address stays null until it is set or parsed.
        this.edrProfile = 0;
        this.edrStatus = 0;
    }

    /**
     * 获取EDR蓝牙地址
     * @return EDR蓝牙地址
     */
    public String getEdrAddr() {
        return edrAddr;
    }

    /**
     * 获取EDR Profile
     * @return EDR Profile
     */
    public int getEdrProfile() {
        return edrProfile;
    }

    /**
     * 获取EDR连接状态
     * @return EDR连接状态
     */
    public int getEdrStatus() {
        return edrStatus;
    }

    @Override
    public int parse(byte[] data) {
        // Shorter input is rejected with 0 consumed, so the three reads below can't run past the
        // end. Longer input is accepted, but only its first 8 bytes are read.
        if (data == null || data.length < 8) return 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byte[] tmp = new byte[6];
        byteBuffer.get(tmp);
        this.setEdrAddr(CHexConver.hexDataCovetToAddress(tmp))
                .setEdrProfile(CHexConver.byteToInt(byteBuffer.get()))
                .setEdrStatus(CHexConver.byteToInt(byteBuffer.get()));
        // After the reads the position is 8, which is the number of bytes consumed.
        return byteBuffer.position();
    }

    public ClassicBtInfo setEdrAddr(String edrAddr) {
        this.edrAddr = edrAddr;
        return this;
    }

    public ClassicBtInfo setEdrProfile(int edrProfile) {
        this.edrProfile = edrProfile;
        return this;
    }

    public ClassicBtInfo setEdrStatus(int edrStatus) {
        this.edrStatus = edrStatus;
        return this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // If the address check fails, nothing is written and an empty array is returned, never
            // a partial record.
            if (CHexConver.checkBluetoothAddress(edrAddr)) {
                baos.write(CHexConver.addressCovertToByteArray(edrAddr));
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a profile of
                // 0x1FF is sent as 0xFF. The same holds for the status.
                baos.write(edrProfile);
                baos.write(edrStatus);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "ClassicBtInfo{" +
                "edrAddr='" + edrAddr + '\'' +
                ", edrProfile=" + edrProfile +
                ", edrStatus=" + edrStatus +
                '}';
    }
}
