/*
 * Builds control commands for a connected device and hands each one to the shared client from
 * ClientManager.getClient(), either as a SettingCmd through tryToPut or as a RequestCmd through
 * tryToGet. Each method sets a topic and usually an operation (PUT or GET), adds parameters one
 * key at a time or as a string map, then sends at once and returns without waiting. Results arrive
 * later as an Integer code in a SendResponse. The callbacks here treat 1 as success and only log
 * other codes, while the stream-opening and stream-changing methods hand the code to the caller's
 * listener. The registration commands read their fields from the UomStateManager singleton at the
 * moment of the call.
 */
package com.fh.hdutil;

import androidx.collection.ArrayMap;

import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

public class DeviceClientCmd {

    private static String TAG = "DeviceClientCmd";

    public static final String OPEN_SECOND_RT_STREAM = "OPEN_SECOND_RT_STREAM";     //打开第二路данные
    public static final String CAMERA_TYPE = "CAMERA_TYPE";
    public static final String UOM_INFO = "UOM_INFO";   //注册获取数据
    public static final String NET_OTA_SINGLE = "NET_OTA_SINGLE";

    /**
     * Single shared instance, created by getInstance; apart from it the class keeps only the
     * constant operation names, so every caller gets the same behaviour.
     */
    private static DeviceClientCmd deviceClientCmd;

    private DeviceClientCmd() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeviceClientCmd getInstance() {
        if (deviceClientCmd == null) {
            deviceClientCmd = new DeviceClientCmd();
        }
        return deviceClientCmd;
    }

    /**
     * Operation words written into each command through setOperation.
     */
    private final String OPERATION_PUT = "PUT";
    private final String OPERATION_GET = "GET";
    private final String OPERATION_NOTIFY = "NOTIFY";

    /**
     * Sends the flip setting inverted: a revstate of 0 sends FLIP_VALUE "1", and any other value,
     * such as 1, -1 or 5, sends "0"; the reply code is ignored.
     */
    public void exchangeRev(int revstate) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("FLIGHT_FLIP");
        cmd.setOperation(OPERATION_PUT);
        if (revstate == 0) {
            Dbug.i(TAG, "值为1");
            cmd.setParams("FLIP_VALUE", "1");
        } else {
            Dbug.i(TAG, "值为0");
            cmd.setParams("FLIP_VALUE", "0");
        }
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {

            }
        });
    }

    /**
     * Asks the device for FLIGHT_FLIP; the callback discards the send code, so nothing here reacts
     * to a failed request.
     */
    public void requstFlip() {
        RequestCmd cmd = new RequestCmd();
        cmd.setTopic("FLIGHT_FLIP");
        cmd.setOperation(OPERATION_GET);
        ClientManager.getClient().tryToGet(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {

            }
        });
    }

    /**
     * Forwards controlDataStr unchanged as the DRONE_DATA parameter of a FLIGHT_CONTROL PUT; the
     * caller decides the string's format, and send failures are not reported.
     */
    public void sendControlCmd(String controlDataStr) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("FLIGHT_CONTROL");
        cmd.setOperation(OPERATION_PUT);
        cmd.setParams("DRONE_DATA", controlDataStr);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {

            }
        });
    }

    /**
     * Asks the device to open the fixed real-time stream; the argument named bitrate is sent under
     * the key fps and videobitrate under rate, so (1, 1280, 720, 30, 4000) yields format=1,
     * w=1280, h=720, fps=30, rate=4000, each as a decimal string.
     */
    public void openFixRTS(int format, int w, int h, int bitrate, int videobitrate, SendResponse response) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("OPEN_FIX_RT_STREAM");
        cmd.setOperation(OPERATION_PUT);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("format", String.valueOf(format));
        map.put("w", String.valueOf(w));
        map.put("h", String.valueOf(h));
        map.put("fps", String.valueOf(bitrate));
        map.put("rate", String.valueOf(videobitrate));
        cmd.setParams(map);
        // When the client is not connected nothing is sent and response is never called, so a
        // caller waiting on that callback gets no answer.
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // A code other than 1 is only logged; success or not, the code is still handed
                    // on to response below.
                    if (code != 1) {
                        Dbug.i(TAG, "openFixRTS-SEND_FAILED-tcp: ");
                    }
                    // the caller hears the result too: it marks the fixed stream open
                    if (response != null) {
                        response.onResponse(code);
                    }
                }
            });
        }
    }

    /**
     * Asks the device to close the fixed stream with status "1"; unlike openFixRTS it sends
     * without checking isConnected, and a failure is only logged.
     */
    public void closeFixRTS() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CLOSE_FIX_RT_STREAM");
        cmd.setOperation(OPERATION_PUT);
        cmd.setParams("status", "1");
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Sends the same parameter map as openFixRTS (fps from bitrate, rate from videobitrate) under
     * CHG_FIX_RT_STREAM, without a connection check.
     */
    public void changeFixRTS(int format, int w, int h, int bitrate, int videobitrate, SendResponse response) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CHG_FIX_RT_STREAM");
        cmd.setOperation(OPERATION_PUT);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("format", String.valueOf(format));
        map.put("w", String.valueOf(w));
        map.put("h", String.valueOf(h));
        map.put("fps", String.valueOf(bitrate));
        map.put("rate", String.valueOf(videobitrate));
        cmd.setParams(map);
        // The caller's listener is passed straight to the client, with no logging in between.
        ClientManager.getClient().tryToPut(cmd, response);
    }

    /**
     * Reads the fixed-stream state by sending a GET on the CLOSE_FIX_RT_STREAM topic; only a
     * failed send is logged.
     */
    public void checkFixRTS() {
        RequestCmd cmd = new RequestCmd();
        cmd.setTopic("CLOSE_FIX_RT_STREAM");
        cmd.setOperation(OPERATION_GET);
        ClientManager.getClient().tryToGet(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.e(TAG, "Send failed!!!");
                }
            }
        });
    }

    /**
     * Builds a SettingCmd marked GET for CAMERA_TYPE but sends it through tryToPut rather than
     * tryToGet.
     */
    public void TryToGetCameraType() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(CAMERA_TYPE);
        cmd.setOperation(OPERATION_GET);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if(code != 1){
                            Dbug.e(TAG,"Send failed!!!");
                        }
                    }

                }
        );
    }

    /**
     * Requests WIFI_RUN_MODE without calling setOperation, unlike the other GET requests here;
     * only a failed send is logged.
     */
    public void requestWifiHz() {
        RequestCmd cmd = new RequestCmd();
        cmd.setTopic("WIFI_RUN_MODE");
        ClientManager.getClient().tryToGet(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "requestWifiHz-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Requests WIFI_MODE, the topic that changeWifiOn5G writes, also without setOperation.
     */
    public void getWifiChange() {
        RequestCmd cmd = new RequestCmd();
        cmd.setTopic("WIFI_MODE");
        ClientManager.getClient().tryToGet(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "requestWifiHz-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Writes WIFI_MODE with status 1 when is5G is true and 0 otherwise; both branches build the
     * same command apart from that value, and both log success as well as failure.
     */
    public void changeWifiOn5G(boolean is5G) {
        if (is5G) {
            SettingCmd cmd = new SettingCmd();
            cmd.setTopic("WIFI_MODE");
            cmd.setOperation(OPERATION_PUT);
            cmd.setParams("status", String.valueOf(1));
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.i(TAG, "WIFI_MODE-SEND_FAILED: ");
                    } else {
                        Dbug.i(TAG, "WIFI_MODE-SEND_Success: ");
                    }
                }
            });
        } else {
            SettingCmd cmd = new SettingCmd();
            cmd.setTopic("WIFI_MODE");
            cmd.setOperation(OPERATION_PUT);
            cmd.setParams("status", String.valueOf(0));
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.i(TAG, "changeWifiOn5G-SEND_FAILED: ");
                    } else {
                        Dbug.i(TAG, "WIFI_MODE-SEND_Success: ");
                    }
                }
            });
        }
    }

    /**
     * Opens the second real-time stream; here frameRate fills fps and bitRate fills rate, and the
     * topic literal has the same text as the OPEN_SECOND_RT_STREAM constant.
     */
    public void openSecondRTS(int format, int w, int h, int frameRate, int bitRate, SendResponse response) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("OPEN_SECOND_RT_STREAM");
        cmd.setOperation(OPERATION_PUT);

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("format", String.valueOf(format));
        map.put("w", String.valueOf(w));
        map.put("h", String.valueOf(h));
        map.put("fps", String.valueOf(frameRate));
        map.put("rate", String.valueOf(bitRate));
        cmd.setParams(map);
        // As in openFixRTS, a disconnected client means no send and no call to response.
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToPut(cmd, response);
        }
    }

    /**
     * Works like closeFixRTS but for the second stream: status "1", no connection check, and
     * failures only logged.
     */
    public void closeSecondRTS() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CLOSE_SECOND_RT_STREAM");
        cmd.setOperation(OPERATION_PUT);
        cmd.setParams("status", "1");
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Reads registration data with a GET on UOM_INFO; only a failed send is logged.
     */
    public void tryToGetRegistrationData() {
        RequestCmd cmd = new RequestCmd();
        cmd.setTopic(UOM_INFO);
        cmd.setOperation(OPERATION_GET);
        ClientManager.getClient().tryToGet(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "requestWifiHz-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Sends registration data as a PUT on UOM_INFO, building the map from UomStateManager's values
     * at the moment of the call.
     */
    public void tryToPutRegistrationData() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(UOM_INFO);
        cmd.setOperation(OPERATION_PUT);
        ArrayMap<String, String> map = new ArrayMap<>();
        // Each of the five fields is added only when it is non-null and non-empty, so a blank
        // field is left out rather than sent as ""; if all five are missing, the map goes out
        // empty.
        if (UomStateManager.getInstance().getUdidsnCode()!=null &&!UomStateManager.getInstance().getUdidsnCode().isEmpty()) {
            map.put("udidsn_code", UomStateManager.getInstance().getUdidsnCode());
        }
        if (UomStateManager.getInstance().getProductName()!=null &&!UomStateManager.getInstance().getProductName().isEmpty()) {
            map.put("product_name", UomStateManager.getInstance().getProductName());
        }
        if (UomStateManager.getInstance().getProductMode()!=null && !UomStateManager.getInstance().getProductMode().isEmpty()) {
            map.put("product_mode", UomStateManager.getInstance().getProductMode());
        }
        if (UomStateManager.getInstance().getUommakerId()!=null && !UomStateManager.getInstance().getUommakerId().isEmpty()) {
            map.put("uommaker_id", UomStateManager.getInstance().getUommakerId());
        }
        if (UomStateManager.getInstance().getUomuserId()!=null && !UomStateManager.getInstance().getUomuserId().isEmpty()) {
            map.put("uomuser_id", UomStateManager.getInstance().getUomuserId());
        }
        cmd.setParams(map);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * Builds the same UOM_INFO PUT as tryToPutRegistrationData but with only four fields:
     * uomuser_id is never included.
     */
    public void tryToPutCancelRegistrationData() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(UOM_INFO);
        cmd.setOperation(OPERATION_PUT);
        ArrayMap<String, String> map = new ArrayMap<>();
        // Only null is filtered here, so an empty string is still sent; for example, a product
        // name of "" goes out as product_name="".
        if (UomStateManager.getInstance().getUdidsnCode()!=null) {
            map.put("udidsn_code", UomStateManager.getInstance().getUdidsnCode());
        }
        if (UomStateManager.getInstance().getProductName()!=null) {
            map.put("product_name", UomStateManager.getInstance().getProductName());
        }
        if (UomStateManager.getInstance().getProductMode()!=null) {
            map.put("product_mode", UomStateManager.getInstance().getProductMode());
        }
        if (UomStateManager.getInstance().getUommakerId()!=null) {
            map.put("uommaker_id", UomStateManager.getInstance().getUommakerId());
        }
        cmd.setParams(map);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.i(TAG, "CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }
}
