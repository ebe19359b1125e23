/*
 * Feeds raw datagrams to UdpClientImpl.handleReceived and collects the StateInfo replies a
 * registered listener gets on the main looper. Each reply is "CTP:", an id, a command, a decimal
 * character count and that many characters of space-separated parameters. The tests check that
 * replies split across datagrams are joined, that text parameters stay whole and that some
 * commands are not delivered.
 */
package com.jieli.lib.stream.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jieli.lib.stream.beans.StateInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply frames of the legacy drone's command channel: "CTP:" id, command, length, parameters. */
@RunWith(RobolectricTestRunner.class)
public class UdpClientImplTest {

    /**
     * Every StateInfo passed to onReceive, in the order it arrives.
     */
    final List<StateInfo> replies = new ArrayList<>();
    final UdpDeviceListener listener = new UdpDeviceListener() {
        @Override
        public void onCreateSuccess() {
        }

        @Override
        public void onError(int code, String msg) {
        }

        @Override
        public void onReceive(StateInfo info) {
            replies.add(info);
        }
    };

    @After
    public void end() {
        // UdpClientImpl is reached through getInstance, so the listener is removed after each test
        // to keep it out of the next one.
        UdpClientImpl.getInstance().unregisterUdpDeviceListener(listener);
    }

    void receive(String datagram) {
        UdpClientImpl.getInstance().registerUdpDeviceListener(listener);
        UdpClientImpl.handleReceived(datagram.getBytes(StandardCharsets.US_ASCII));
        // Runs whatever the client posted to the main looper, so replies are in the list when
        // receive returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesInOneDatagramOrSplitAcrossTwoAreEachDelivered() {
        // The first datagram holds two whole replies and the start of a third, "CTP:0001 00". The
        // second datagram brings the rest, giving command 0027 with parameter "1". The length 0022
        // counts the 22 characters of "0 5 1 1280 720 4 66666".
        receive("CTP:0001 0057 0001 4CTP:0001 0050 0022 0 5 1 1280 720 4 66666CTP:0001 00");
        receive("27 0001 1");
        assertEquals(3, replies.size());
        assertEquals("0057", replies.get(0).getCmdNumber());
        assertArrayEquals(new String[]{"0", "5", "1", "1280", "720", "4", "66666"}, replies.get(1).getParam());
        assertEquals("0027", replies.get(2).getCmdNumber());
        assertArrayEquals(new String[]{"1"}, replies.get(2).getParam());
        // split inside the parameters
        receive("CTP:0001 0050 0022 0 5 1 1280");
        receive(" 720 4 66666");
        assertEquals(4, replies.size());
        assertArrayEquals(new String[]{"0", "5", "1", "1280", "720", "4", "66666"}, replies.get(3).getParam());
    }

    @Test
    public void textRepliesStayWholeAndTheDeviceOwnCommandsAreNotDelivered() {
        // Command 0005's 11 characters arrive as the one parameter "hello world", not split at the
        // space. The 0020 reply that follows is not delivered, so only one reply is counted.
        receive("CTP:0001 0005 0011 hello worldCTP:0001 0020 0001 1");
        assertEquals(1, replies.size());
        assertArrayEquals(new String[]{"hello world"}, replies.get(0).getParam());
    }
}
