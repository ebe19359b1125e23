/*
 * Builds stick frames with ProtocolOfRx and ProtocolOfHY and checks the bytes they produce: the
 * fixed header and trailer bytes, the XOR sums, the command flag bits, how speed and trim reshape
 * a stick value, and when a flip fires. Each test turns on rocker sending through sending() before
 * packaging, because before that an Rx protocol gives only idle frames.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.Util.protocol.ProtocolBase;
import com.Util.protocol.ProtocolOfHY;
import com.Util.protocol.ProtocolOfRx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the stick frames the app sends (ProtocolOfRx, ProtocolOfHY): sums, flag bits, scaling, flip. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * XOR of b[from] up to, but not including, b[to]. The sum starts at 0, so an empty range gives
     * 0.
     */
    static byte xor(byte[] b, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= b[i];
        }
        return sum;
    }

    /**
     * Turns on rocker sending and returns the same object, so a new protocol can be built and
     * enabled in one expression.
     */
    static ProtocolBase sending(ProtocolBase protocol) {
        protocol.setRockerSend(true);
        return protocol;
    }

    @Test
    public void idleFramesComeTenTimesThenNothingUntilTheSticksAreOn() {
        // With sending off, the first ten packaging calls each give the one-byte frame {0}, and
        // later calls give null. Once sending is on, the full 13-byte Rx frame appears.
        ProtocolOfRx rx = new ProtocolOfRx();
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new byte[]{0}, rx.packaging());
        }
        assertNull(rx.packaging());
        assertEquals(13, sending(rx).packaging().length);
    }

    @Test
    public void rxFrameCarriesTheChannelsAndBothSums() {
        ProtocolBase rx = sending(new ProtocolOfRx());
        rx.setChannel3(0xC0);
        rx.setData(0x1234);
        rx.setOneKeyFly(true);
        byte[] f = rx.packaging();
        // Rx layout checked here: 0x66 at byte 0 and channel 3 at byte 3. Byte 5 holds the flags
        // (one-key fly is 0x01) and byte 6 is the XOR of bytes 1 to 5. Byte 7 is 0x99. setData's
        // 0x1234 sits low byte first in bytes 8 and 9, byte 11 is the XOR of bytes 8 to 10, and
        // byte 12 is 0xA5.
        assertEquals(0x66, f[0] & 0xFF);
        assertEquals(0xC0, f[3] & 0xFF);
        assertEquals(0x01, f[5]);
        assertEquals(xor(f, 1, 6), f[6]);
        assertEquals(0x99, f[7] & 0xFF);
        assertEquals(0x34, f[8]);
        assertEquals(0x12, f[9]);
        assertEquals(xor(f, 8, 11), f[11]);
        assertEquals(0xA5, f[12] & 0xFF);
    }

    @Test
    public void hyFrameCarriesItsLengthAndSum() {
        ProtocolBase hy = sending(new ProtocolOfHY());
        hy.setChannel4(0x20);
        hy.stop();
        byte[] f = hy.packaging();
        // HY frames are 20 bytes long and byte 1 holds that length (0x14). Channel 4 is at byte 5,
        // stop's 0x02 is at byte 6, byte 18 is the XOR of bytes 2 to 17, and byte 19 is 0x99.
        assertEquals(20, f.length);
        assertEquals(0x14, f[1]);
        assertEquals(0x20, f[5]);
        assertEquals(0x02, f[6]);
        assertEquals(xor(f, 2, 18), f[18]);
        assertEquals(0x99, f[19] & 0xFF);
    }

    @Test
    public void eachRxCommandSetsItsOwnBitAndClearingKeepsHeadless() {
        // Each row is the byte-5 value one command alone must give, in the order of the calls
        // below. Each command gets its own protocol so that no flag carries over into another's
        // frame.
        int[][] bits = {{0x01}, {0x02}, {0x04}, {0x80}, {0x40}};
        ProtocolBase[] protocols = new ProtocolBase[bits.length];
        for (int i = 0; i < bits.length; i++) {
            protocols[i] = sending(new ProtocolOfRx());
        }
        protocols[0].setOneKeyFly(true);
        protocols[1].setOneKeyDown(true);
        protocols[2].stop();
        protocols[3].calibration();
        protocols[4].setLightState(true);
        for (int i = 0; i < bits.length; i++) {
            assertEquals(bits[i][0], protocols[i].packaging()[5] & 0xFF);
        }
        ProtocolBase rx = sending(new ProtocolOfRx());
        rx.noHead(true);
        rx.setOneKeyFly(true);
        rx.rth();
        byte[] f = rx.packaging();
        // Headless adds 0x10 to one-key fly's 0x01 in byte 5, and return-home sets bit 0 of byte
        // 10. After clearFlag1 and clearFlag2 only the headless 0x10 remains, so clearing does not
        // drop the headless mode.
        assertEquals(0x11, f[5] & 0xFF);
        assertEquals(0x01, f[10] & 0x01);
        rx.clearFlag1();
        rx.clearFlag2();
        f = rx.packaging();
        assertEquals(0x10, f[5] & 0xFF);
        assertEquals(0, f[10] & 0x01);
    }

    @Test
    public void eachHyCommandSetsItsOwnBit() {
        ProtocolBase hy = sending(new ProtocolOfHY());
        // In HY frames the flags sit in byte 6: calibration is 0x04 and the light is 0x20.
        // clearFlag1 comes first so that the light check sees 0x20 alone. Headless is bit 0 of
        // byte 7.
        hy.calibration();
        assertEquals(0x04, hy.packaging()[6]);
        hy.clearFlag1();
        hy.setLightState(true);
        assertEquals(0x20, hy.packaging()[6]);
        hy.noHead(true);
        assertEquals(0x01, hy.packaging()[7] & 0x01);
    }

    @Test
    public void speedScalesTheStickAroundTheCentreAndTrimShiftsIt() {
        ProtocolBase rx = sending(new ProtocolOfRx());
        // With no speed set, 0xFF passes through unchanged. Speed 0 pulls the full stick in to
        // 0xB3 while the centre 0x80 stays. Trim 0x88 moves the centre to 0x88, eight up. With
        // trim 0xF0 and speed 2, a stick of 0xFE comes out as 0xFF, the top of the byte, not a
        // wrapped value.
        rx.setChannel1(0xFF);
        assertEquals(0xFF, rx.getChannel1() & 0xFF);
        rx.setLocalSpeed(0);
        rx.setChannel1(0xFF);
        assertEquals(0xB3, rx.getChannel1() & 0xFF);
        rx.setChannel1(0x80);
        assertEquals(0x80, rx.getChannel1() & 0xFF);
        rx.setTrim1(0x88);
        rx.setChannel1(0x80);
        assertEquals(0x88, rx.getChannel1() & 0xFF);
        rx.setTrim1(0xF0);
        rx.setLocalSpeed(2);
        rx.setChannel1(0xFE);
        assertEquals(0xFF, rx.getChannel1() & 0xFF);
    }

    @Test
    public void flipFiresOnlyPastTheThresholdTowardsTheStick() {
        // With the roll check on, pitch at 0x80 + 0x40 sets no flip bit, but 0x80 + 0x41 sets 0x08
        // in byte 5. After clearFlag1, a stick that is still far out (0xFF) does not set the bit
        // again.
        ProtocolBase rx = sending(new ProtocolOfRx());
        rx.setRollCheckEnabled(true);
        rx.setChannel2(0x80 + 0x40);
        assertEquals(0, rx.packaging()[5] & 0x08);
        rx.setChannel2(0x80 + 0x41);
        byte[] f = rx.packaging();
        assertEquals(0x08, f[5] & 0x08);
        // pitch past the threshold forward: the flip goes that way (byte 2 full), once
        assertEquals(0xFF, f[2] & 0xFF);
        rx.clearFlag1();
        rx.setChannel2(0xFF);
        assertEquals(0, rx.packaging()[5] & 0x08);
    }
}
