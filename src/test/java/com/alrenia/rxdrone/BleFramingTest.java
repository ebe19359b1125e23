/*
 * Checks two receive paths of the Bluetooth camera link by feeding them bytes cut into 244-byte
 * notifications. The first path is the streaming TransferState, which splices stream packets into
 * frames and collects them in frames, or collects failures in errors. The second path is the
 * RcspDataHandler command queue, whose writes are collected in written and whose replies or
 * failures are collected in answers. Packets and RCSP frames come from BleCamera, so the tests can
 * mix answers into stream bytes or damage single bytes before feeding them in.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_rcsp.impl.streaming.StreamingTransferImpl.TransferState;
import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.ReceivedDataInfo;
import com.jieli.jl_rcsp.model.SendDataInfo;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.custom.CustomCmd;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameData;
import com.jieli.jl_rcsp.model.command.streaming.transfer.CameraParam;
import com.jieli.jl_rcsp.tool.CommandHelper;
import com.jieli.jl_rcsp.tool.datahandles.OnRcspHandlerListener;
import com.jieli.jl_rcsp.tool.datahandles.RcspDataHandler;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import drone.BleCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The framing the Bluetooth camera's jobs rest on, as the app reads it: RCSP answers matched to
 * their command among the stream bytes that share the notifications, and stream packets put
 * together into frames with their CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFramingTest {

    /**
     * One fixed device, used both to register commands with CommandHelper and to address every
     * send and receive.
     */
    final BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:A1:5E:7A:21:C0");
    final byte[] picture = new byte[5000];
    final List<FrameData> frames = new ArrayList<>();
    final List<BaseError> errors = new ArrayList<>();

    {
        // The fixed seed gives the same 5000-byte picture on every run.
        new Random(3).nextBytes(picture);
    }

    /** The stream as the phone receives it: the bytes in notifications of the camera's size. */
    List<byte[]> notifications(byte[]... parts) {
        // Joining all the parts before cutting means packet and notification boundaries need not
        // line up, as with a real link.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] bytes = all.toByteArray();
        List<byte[]> pieces = new ArrayList<>();
        // Cuts into 244-byte pieces, with a shorter last piece: 500 bytes, for example, become
        // 244, 244 and 12.
        for (int i = 0; i < bytes.length; i += 244) {
            pieces.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 244)));
        }
        return pieces;
    }

    /** Streams session 1 (a camera) and hands the pieces to it as the streaming transfer does. */
    void receive(List<byte[]> pieces) {
        // A new state on each call, so a partial frame from one call never carries over into the
        // next; that is why the two cases at 315 and 320 are kept apart.
        TransferState state = new TransferState(new Handler(Looper.getMainLooper()));
        // Only this one peripheral is registered, so packets of any other session are rejected.
        state.addPeripheralParams(Collections.singletonList(new CameraParam(1, 0, 0, 10, 640, 480)));
        for (byte[] piece : pieces) {
            // Each piece is parsed and then spliced; the callback fires only when a frame
            // completes or fails.
            state.splicingStreamingData(state.parseStreamingData(piece), new OnOperationCallback<FrameData>() {
                @Override
                public void onSuccess(FrameData frame) {
                    frames.add(frame);
                }

                @Override
                public void onFailed(BaseError error) {
                    errors.add(error);
                }
            });
        }
    }

    @Test
    public void packetsInNotificationsWithAnAnswerBetweenThemMakeTheFrame() {
        // Three packets, which fits 2048-byte payloads: 2048 + 2048 + 904 = 5000.
        List<byte[]> packets = BleCamera.packets(1, 7, 0, picture, 2048);
        assertEquals(3, packets.size());

        // An RCSP frame sits between packets 0 and 1, and the stream must step over it without
        // breaking the frame.
        receive(notifications(packets.get(0), BleCamera.frame(false, false, 0xF0, new byte[]{0, 5}), packets.get(1), packets.get(2)));

        assertTrue(errors.isEmpty());
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).isVideoFrame());
        assertArrayEquals(picture, frames.get(0).getData());
    }

    @Test
    public void aFrameWhoseCrcDoesNotMatchIsLostWithReason3() {
        List<byte[]> packets = BleCamera.packets(1, 7, 0, picture, 2048);
        // Flips the low bit of byte 100 in the middle packet, so the reassembled frame's CRC no
        // longer matches.
        packets.get(1)[100] ^= 1;

        receive(notifications(packets.get(0), packets.get(1), packets.get(2)));

        assertTrue(frames.isEmpty());
        assertEquals(12544, errors.get(0).getSubCode());
        assertEquals(3, errors.get(0).getCode());
        // The op code matches the second argument given to packets.
        assertEquals(7, errors.get(0).getOpCode());
    }

    @Test
    public void packetsWithoutTheirStartOrOfAnotherSessionAreNoFrame() {
        List<byte[]> packets = BleCamera.packets(1, 7, 0, picture, 2048);
        // The middle packet alone has no frame start to attach to.
        receive(notifications(packets.get(1)));
        assertEquals(4100, errors.get(0).getSubCode());
        assertEquals(2, errors.get(0).getCode());

        // Only errors is cleared, because frames is still empty at this point.
        errors.clear();
        receive(notifications(BleCamera.packets(9, 8, 0, picture, 2048).get(0)));
        assertEquals(8193, errors.get(0).getSubCode());
        assertEquals(9, errors.get(0).getSn());
        assertTrue(frames.isEmpty());
    }

    @Test
    public void aHeaderWhoseSumIsWrongIsNoPacket() {
        List<byte[]> packets = BleCamera.packets(1, 7, 0, picture, 100000);
        // Flips a bit of byte 12 of a single packet holding the whole picture; per the test name
        // this breaks the header's sum, and the packet is dropped without any error.
        packets.get(0)[12] ^= 1;

        receive(notifications(packets.get(0)));

        assertTrue(frames.isEmpty());
        assertTrue(errors.isEmpty());
    }

    /** The RCSP queue of the link, what it writes and what reaches the command's callback. */
    final List<byte[]> written = new ArrayList<>();
    /**
     * Holds either the answered command or the error, in the order they reached the callback.
     */
    final List<Object> answers = new ArrayList<>();
    /**
     * Every outgoing write is recorded, so retransmissions can be counted; commands and errors not
     * tied to a send are ignored.
     */
    final RcspDataHandler rcsp = new RcspDataHandler((d, data) -> written.add(data), new OnRcspHandlerListener() {
        @Override
        public void onReceivedCommand(BluetoothDevice d, CommandBase command) {
        }

        @Override
        public void onError(BluetoothDevice d, BaseError error) {
        }
    });

    void send(CommandBase command, int sn, int timeoutMs) {
        // The sn is set before the command is registered, so an incoming answer can be matched to
        // it.
        command.setOpCodeSn(sn);
        // Registering lets the handler find this command when its answer arrives; the test at 406
        // checks that it is gone again after failing.
        CommandHelper.getInstance().putCommandBase(device, command);
        rcsp.addSendData(new SendDataInfo(device, command, new BasePacket(1, 1, command.getId(), sn, 0, command.getParamData()),
                new RcspCommandCallback<CommandBase>() {
                    @Override
                    public void onCommandResponse(BluetoothDevice d, CommandBase cmd) {
                        answers.add(cmd);
                    }

                    @Override
                    public void onErrCode(BluetoothDevice d, BaseError error) {
                        answers.add(error);
                    }
                }, timeoutMs));
    }

    void hear(byte[]... pieces) {
        for (byte[] piece : pieces) {
            rcsp.addRecvData(new ReceivedDataInfo(device, piece));
        }
    }

    Object waitForAnswer() throws InterruptedException {
        // Waits up to 300 rounds, each sleeping 10 ms of real time and then advancing the main
        // looper by 10 ms; returns the first answer, or null if none came.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    @Test
    public void anAnswerSplitOverNotificationsAmongStreamBytesReachesItsCommandBySn() throws Exception {
        send(new CustomCmd(new byte[]{1, 2, 3}, true), 5, 2000);
        // The payload begins 0, 5, matching sn 5, and the response data checked at 394 is what
        // follows; the other answer carries 6, so it matches nothing pending.
        byte[] answer = BleCamera.frame(false, false, 0xF0, new byte[]{0, 5, 0x45, 0x46});

        // a stream piece, the answer to another command, then this one's answer in two pieces
        hear(Arrays.copyOfRange(BleCamera.packets(1, 7, 0, picture, 2048).get(1), 0, 244),
                BleCamera.frame(false, false, 0xF0, new byte[]{0, 6, 0x47}),
                Arrays.copyOfRange(answer, 0, 6), Arrays.copyOfRange(answer, 6, answer.length));

        CustomCmd command = (CustomCmd) waitForAnswer();
        // Exactly one callback: neither the stream bytes nor the answer for sn 6 reached this
        // command.
        assertEquals(1, answers.size());
        assertEquals(0, command.getStatus());
        assertArrayEquals(new byte[]{0x45, 0x46}, command.getResponse().getData());
        rcsp.release();
    }

    @Test
    public void aCommandNeverAnsweredIsSentThreeTimesMoreThenFails() throws Exception {
        // A 50 ms timeout makes the retries run out quickly.
        send(new CustomCmd(new byte[]{1}, true), 9, 50);

        BaseError error = (BaseError) waitForAnswer();

        assertEquals(12290, error.getSubCode());
        // Four writes: the first send and three more before the command fails.
        assertEquals(4, written.size());
        // After the failure, no command is registered any longer for this device under sn 9.
        assertNull(CommandHelper.getInstance().getCommandBase(device, new BasePacket(1, 1, 0xF0, 9, 0, null)));
        rcsp.release();
    }
}
