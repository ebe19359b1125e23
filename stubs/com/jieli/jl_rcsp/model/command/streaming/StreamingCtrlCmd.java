// Stand-in for the JieLi RCSP SDK class (not served by any registry): the streaming control command (op 0x37).
// Its payload, in both directions, is the param: sub-op then data (numbers big-endian):
//   0 read peripherals: -            answer: count, PeripheralInfo entries
//   1 start transfer: version, send MTU (2), count, PeripheralParam entries
//                                    answer: version, send MTU (2), count, PeripheralResult entries
//   2 stop transfer: count, indexes  answer: status only
//   3 report a lost frame: index, seq (2), reason   (sent without waiting for an answer)
package com.jieli.jl_rcsp.model.command.streaming;

import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.CameraInfo;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;
import com.jieli.jl_rcsp.model.command.streaming.transfer.CameraParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.MicParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamingCtrlCmd extends CommandBase {
    public static final int OP_CODE = 0x37;

    private Param param;
    private Response response;

    public StreamingCtrlCmd(Param param, boolean hasResponse) {
        super(OP_CODE, hasResponse);
        this.param = param;
    }

    public static StreamingCtrlCmd buildReadPeripheralsCmd() {
        return new StreamingCtrlCmd(new Param(0, new byte[0]), true);
    }

    public static StreamingCtrlCmd buildStartStreamingTransferCmd(int version, int sendMtu, List<PeripheralParam> params) {
        return new StreamingCtrlCmd(new StartTransferParam(version, sendMtu, params), true);
    }

    public static StreamingCtrlCmd buildStopStreamingTransferCmd(int[] indexs) {
        return new StreamingCtrlCmd(new StopTransferParam(indexs), true);
    }

    public static StreamingCtrlCmd buildReportStreamingErrorCmd(int index, int seq, int reason) {
        return new StreamingCtrlCmd(new ReportErrorInfoParam(index, seq, reason), false);
    }

    /**
     * Maps a peripheral result code to an OpResult code: 0 accepted, 1 already transferring.
     */
    public static int code2Error(int code) {
        switch (code) {
            case 0:
                return 0;
            case 1:
                return 4352;
            default:
                return 4100;
        }
    }

    public Param getParam() {
        return param;
    }

    public StreamingCtrlCmd setParam(Param param) {
        this.param = param;
        return this;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    @Override
    public byte[] getParamData() {
        return param == null ? new byte[0] : param.toData();
    }

    @Override
    public byte[] getResponseData() {
        return getParamData();
    }

    @Override
    public void setParamData(byte[] data) {
        if (data == null || data.length == 0) return;
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        switch (data[0]) {
            case 1:
                param = new StartTransferParam(body);
                break;
            case 2:
                param = new StopTransferParam(body);
                break;
            case 3:
                param = new ReportErrorInfoParam(body);
                break;
            default:
                param = new Param(data[0], body);
                break;
        }
    }

    @Override
    public void setResponseData(byte[] data) {
        super.setResponseData(data);
        if (data == null || data.length == 0) return;
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        switch (data[0]) {
            case 0:
                response = new ReadPeripheralsResponse(body);
                break;
            case 1:
                response = new StartTransferResponse(body);
                break;
            default:
                response = new Response();
                break;
        }
    }

    public static class Param {
        private final int op;
        private final byte[] data;

        public Param(int op, byte[] data) {
            this.op = op;
            this.data = data;
        }

        public int getOp() {
            return op;
        }

        public byte[] toData() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(op);
            out.write(data, 0, data.length);
            return out.toByteArray();
        }
    }

    public static class StartTransferParam extends Param {
        private final int version;
        private final int sendMtu;
        private final List<PeripheralParam> peripherals;

        public StartTransferParam(int version, int sendMtu, List<PeripheralParam> peripherals) {
            super(1, startData(version, sendMtu, peripherals));
            this.version = version;
            this.sendMtu = sendMtu;
            this.peripherals = peripherals;
        }

        StartTransferParam(byte[] data) {
            super(1, data);
            version = data.length > 0 ? data[0] & 0xFF : 0;
            sendMtu = data.length > 2 ? ((data[1] & 0xFF) << 8) | (data[2] & 0xFF) : 0;
            peripherals = new ArrayList<>();
            int pos = 4;
            for (int i = 0; data.length > 3 && i < (data[3] & 0xFF) && pos < data.length; i++) {
                int type = data[pos] & 0xFF;
                PeripheralParam param = type == 1 ? new MicParam() : type == 2 ? new CameraParam()
                        : new PeripheralParam(type, 0, 0, new byte[0]);
                int len = param.parse(Arrays.copyOfRange(data, pos, data.length));
                if (len <= 0) break;
                peripherals.add(param);
                pos += len;
            }
        }

        private static byte[] startData(int version, int sendMtu, List<PeripheralParam> peripherals) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(version);
            out.write(sendMtu >> 8);
            out.write(sendMtu);
            out.write(peripherals.size());
            for (PeripheralParam param : peripherals) {
                byte[] bytes = param.toData();
                out.write(bytes, 0, bytes.length);
            }
            return out.toByteArray();
        }

        public int getVersion() {
            return version;
        }

        public int getSendMtu() {
            return sendMtu;
        }

        public List<PeripheralParam> getPeripherals() {
            return peripherals;
        }
    }

    public static class StopTransferParam extends Param {
        private final int[] indexs;

        public StopTransferParam(int[] indexs) {
            super(2, stopData(indexs));
            this.indexs = indexs;
        }

        StopTransferParam(byte[] data) {
            super(2, data);
            int count = data.length > 0 ? Math.min(data[0] & 0xFF, data.length - 1) : 0;
            indexs = new int[count];
            for (int i = 0; i < count; i++) {
                indexs[i] = data[i + 1] & 0xFF;
            }
        }

        private static byte[] stopData(int[] indexs) {
            byte[] data = new byte[indexs.length + 1];
            data[0] = (byte) indexs.length;
            for (int i = 0; i < indexs.length; i++) {
                data[i + 1] = (byte) indexs[i];
            }
            return data;
        }

        public int[] getIndexs() {
            return indexs;
        }
    }

    public static class ReportErrorInfoParam extends Param {

        public ReportErrorInfoParam(int index, int seq, int reason) {
            super(3, new byte[]{(byte) index, (byte) (seq >> 8), (byte) seq, (byte) reason});
        }

        ReportErrorInfoParam(byte[] data) {
            super(3, data);
        }
    }

    public static class Response {
    }

    public static class ReadPeripheralsResponse extends Response {
        private final List<PeripheralInfo> peripheralInfos = new ArrayList<>();

        ReadPeripheralsResponse(byte[] data) {
            int pos = 1;
            for (int i = 0; data.length > 0 && i < (data[0] & 0xFF) && pos < data.length; i++) {
                PeripheralInfo info = (data[pos] & 0xFF) == 2 ? new CameraInfo() : new PeripheralInfo();
                int len = info.parse(Arrays.copyOfRange(data, pos, data.length));
                if (len <= 0) break;
                peripheralInfos.add(info);
                pos += len;
            }
        }

        public List<PeripheralInfo> getPeripheralInfos() {
            return peripheralInfos;
        }
    }

    public static class StartTransferResponse extends Response {
        private final int version;
        private int sendMtu;
        private final List<PeripheralResult> results = new ArrayList<>();

        public StartTransferResponse(int version) {
            this.version = version;
        }

        StartTransferResponse(byte[] data) {
            version = data.length > 0 ? data[0] & 0xFF : 0;
            sendMtu = data.length > 2 ? ((data[1] & 0xFF) << 8) | (data[2] & 0xFF) : 0;
            int pos = 4;
            for (int i = 0; data.length > 3 && i < (data[3] & 0xFF) && pos < data.length; i++) {
                PeripheralResult result = new PeripheralResult(0, 0, 0, new byte[0]);
                int len = result.parse(Arrays.copyOfRange(data, pos, data.length));
                if (len <= 0) break;
                results.add(result);
                pos += len;
            }
        }

        public List<PeripheralResult> getResults() {
            return results;
        }

        public int getSendMtu() {
            return sendMtu;
        }

        public void setSendMtu(int sendMtu) {
            this.sendMtu = sendMtu;
        }

        public byte[] toData() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(version);
            out.write(sendMtu >> 8);
            out.write(sendMtu);
            out.write(results.size());
            for (PeripheralResult result : results) {
                byte[] bytes = result.toData();
                out.write(bytes, 0, bytes.length);
            }
            return out.toByteArray();
        }
    }
}
