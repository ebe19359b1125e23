/*
 * Singleton client that checks and reports a device's registration state with a remote service,
 * sending each request as JSON whose payload is SM4-CBC encrypted to hex and wrapped with a
 * company id. queryIdFromCode first fetches credentials for the maker id held by UomStateManager.
 * It overwrites corpID, sm4Key and the upload pair, initialises UomReporter and then chains into
 * queryBySn. The query, report and deregistration methods each build a small JSON body and hand it
 * to executeQuery or executeActivationReport, which encrypt it, post it over the cellular network
 * and answer asynchronously through the IActionListener. Both executors read the shared corpID and
 * sm4Key fields on every call.
 */
package com.Util.net;

import com.Util.uom.SM4Utils;
import com.fh.hdutil.UomStateManager;
import com.fh.util.Dbug;
import com.alrenia.interfaces.OperationListener;
import com.jieli.lib.stream.udp.IActionListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationUOMManager {

    private static final String TAG = "ActivationUOMManager";
    private static final String RAW_SM4_KEY = "";
    private static final String CORP_ID  = "";

    /**
     * Dashes are stripped so SM4Utils gets the key as one continuous string; key_id from the
     * network is stripped the same way in queryIdFromCode.
     */
    private static final String SM4_KEY = RAW_SM4_KEY.replaceAll("-", "");

    private static final String URL_VERIFY_FACTORY = "https://uom.caac.gov.cn/api/uom/openapi/uavreg/gqb/verifyRegisterFactory";
    private static final String URL_VERIFY_UNIT = "https://uom.caac.gov.cn/api/uom-uavreg/eqgb/openapi/verifyRegisterUnit";
    private static final String URL_ACTIVATION_REPORT = "https://uom.caac.gov.cn/api/uom/openapi/uavreg/gqb/reportActiveStateFactory";
    private static final String URL_DEREGISTER = "https://uom.caac.gov.cn/api/uom/openapi/uavreg/gqb/cancelRegisterFactory";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ActivationUOMManager instance;
    /**
     * These start from the constants and are overwritten from inside the network callback of
     * queryIdFromCode; every later request reads whatever values are current.
     */
    private String corpID = CORP_ID;
    private String sm4Key = SM4_KEY;
    /**
     * uploadKey and uploadId are only stored here and passed to UomReporter.init.
     */
    private String uploadKey = "";
    private String uploadId  = "";
    private ActivationUOMManager() {
    }

    /**
     * The first unsynchronised test skips the lock once the instance exists. The second test,
     * inside the lock, stops two threads that both saw null from creating two instances.
     */
    public static ActivationUOMManager getInstance() {
        if (instance == null) {
            synchronized (ActivationUOMManager.class) {
                if (instance == null) {
                    instance = new ActivationUOMManager();
                }
            }
        }
        return instance;
    }

    /**
     * Without a maker id it returns without calling the listener, so the caller gets neither
     * success nor error. On success the listener is passed on to queryBySn rather than called
     * here, so its final result is the registration value for the device's SN code.
     */
    public void queryIdFromCode(IActionListener<Integer> listener){
        if(UomStateManager.getInstance().getUommakerId()==null){
            return ;
        }else {
            Map<String,String> params = new HashMap<>();
            params.put("company_code",UomStateManager.getInstance().getUommakerId());
            // The maker id goes out as the company_code query parameter, with the headers from
            // UomStateManager, and the request is forced onto the cellular network.
            HttpManager.getInstance().getAsync("https://vendor.example/api//uom/getMappingId",UomStateManager.getInstance().getRxHeader(),params, NetworkClientHelper.NetworkType.CELLULAR, new OperationListener() {
                @Override
                public void onSuccess(String result) {
                    Dbug.i("测试UOM","getMappingId - onSuccess");
                    try {
                        JSONObject rep = new JSONObject(result);
                        int code = rep.getInt("code");
                        String msg = rep.getString("msg");
                        // Only code 1 replaces the credentials and continues with queryBySn. Any
                        // other code, or a JSON error, is reported to the listener through onError.
                        if (code == 1) {
                            JSONObject data = rep.getJSONObject("data");
                            // Missing fields default to empty strings, and an empty producer_id or
                            // key_id later makes both executors return without any callback.
                            corpID = data.optString("producer_id", "");
                            String rawKey = data.optString("key_id", "");
                            sm4Key = rawKey.replaceAll("-", ""); // 去除中划线
                            uploadKey = data.optString("upload_key", "");
                            uploadId = data.optString("upload_id", "");
                            // UomReporter receives the new upload pair before the SN query is
                            // started.
                            UomReporter.getInstance().init(uploadId, uploadKey, 1);
                            // queryBySn reads corpID and sm4Key when it builds its request, so it
                            // uses the credentials stored just above.
                            queryBySn(UomStateManager.getInstance().getUdidsnCode(),listener);
                        } else {
                            listener.onError(code, msg);
                        }

                    } catch (JSONException e) {
                        listener.onError(-1, "响应解析失败: " + e.getMessage());
                    }
                }
                @Override
                public void onFailure(String errorMsg) {
                    Dbug.i("测试UOM","getMappingId - onFailure");
                    listener.onError(-1, "网络请求失败: " + errorMsg);
                }
            });

        }


    }

    /**
     * 根据SN码查询
     */
    public void queryBySn(String sn, IActionListener<Integer> listener) {
        // For sn "ABC", executeQuery encrypts the text {"UPIC_MSN":"ABC"}.
        JSONObject body = new JSONObject();
        try {
            body.put("UPIC_MSN", sn);
        } catch (JSONException e) {
            listener.onError(-1, "参数构造失败: " + e.getMessage());
            return;
        }
        executeQuery(URL_VERIFY_FACTORY, body.toString(), listener);
    }

    /**
     * 根据厂商代号和UAS唯一识别码查询
     */
    public void queryByUasAndSn(String manufacturerCode, String uasCode, IActionListener<Integer> listener) {
        // The manufacturer code goes under UAS and the UAS code under SN, and the request goes to
        // the unit verification URL rather than the factory one.
        JSONObject body = new JSONObject();
        try {
            body.put("UAS", manufacturerCode);
            body.put("SN", uasCode);
        } catch (JSONException e) {
            listener.onError(-1, "参数构造失败: " + e.getMessage());
            return;
        }
        executeQuery(URL_VERIFY_UNIT, body.toString(), listener);
    }

    /**
     * 激活状态上报
     */
    public void reportActivation(String sn, String state, IActionListener<String> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("UPIC_MSN", sn);
            body.put("STATE", state);
        } catch (JSONException e) {
            listener.onError(-1, "参数构造失败: " + e.getMessage());
            return;
        }
        // A report succeeds with a token string rather than an integer, so it uses its own
        // executor instead of executeQuery.
        executeActivationReport(body.toString(), listener);

    }

    /**
     * 执行激活上报请求
     */
    private void executeActivationReport(String jsonBody, IActionListener<String> listener) {
        // If either credential is null or empty, it returns without calling the listener.
        if (corpID == null || sm4Key == null || corpID.isEmpty() || sm4Key.isEmpty()) {
            return ;
        }

        String encryptedBody;
        try {
            // Any exception from SM4Utils is reported to the listener as code -1.
            encryptedBody = SM4Utils.encryptCbcToHex(jsonBody, sm4Key);
        } catch (Exception e) {
            listener.onError(-1, "SM4加密失败: " + e.getMessage());
            return ;
        }

        // The request is {"id": corpID, "body": hexCiphertext}; only the inner body is encrypted,
        // and the id is sent as plain text.
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("id", corpID);
            requestParams.put("body", encryptedBody);
        } catch (JSONException e) {
            listener.onError(-1, "请求体构造失败: " + e.getMessage());
            return;
        }

        // No headers are passed (null), and the request is forced onto the cellular network.
        HttpManager.getInstance().postJsonAsync(
                URL_ACTIVATION_REPORT,
                null,
                requestParams.toString(),
                "application/json;charset=utf-8",
                NetworkClientHelper.NetworkType.CELLULAR,
                new OperationListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject rootJson = new JSONObject(result);
                            int code = rootJson.getInt("code");

                            // Only code 200 counts as success. The token is null when body or its
                            // token field is missing, and the listener still gets onSuccess.
                            if (code == 200) {
                                JSONObject body = rootJson.optJSONObject("body");
                                String token = null;
                                if (body != null) {
                                    //从 body 中获取 token 字段
                                    token = body.optString("token", null);
                                }
                                listener.onSuccess(token);

                            } else {
                                // Other codes are passed on as the error code together with msg,
                                // or with an empty message when msg is absent.
                                listener.onError(code, rootJson.optString("msg", ""));

                            }
                        } catch (Exception e) {
                            // Catching Exception also catches anything thrown by
                            // listener.onSuccess, in which case the listener then receives onError
                            // too.
                            listener.onError(-1, "响应解析失败: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        listener.onError(-1, "网络请求失败: " + errorMsg);
                    }
                }
        );
    }

    /**
     * 注销申请
     */
    public void requestDeregistration(String token, String type, String reason, IActionListener<Integer> listener) {
        // Deregistration reuses executeQuery, so its success also requires body.value to parse as
        // an integer.
        JSONObject body = new JSONObject();
        try {
            body.put("TOKEN", token);
            body.put("TYPE", type);
            body.put("REASON", reason);
        } catch (JSONException e) {
            listener.onError(-1, "参数构造失败: " + e.getMessage());
            return;
        }

        executeQuery(URL_DEREGISTER, body.toString(), listener);
    }

    /**
     * A missing code throws JSONException. A missing or null body leaves getBody() null, and a
     * missing name or value becomes an empty string through optString.
     */
    private UomVerifyResponse parseResponse(String jsonString) throws JSONException {
        JSONObject root = new JSONObject(jsonString);
        int code = root.getInt("code");
        String msg = root.optString("msg", "");

        UomVerifyResponse response = new UomVerifyResponse();
        response.setCode(code);
        response.setMsg(msg);

        if (root.has("body") && !root.isNull("body")) {
            JSONObject bodyObj = root.getJSONObject("body");
            UomVerifyResponse.Body bodyBean = new UomVerifyResponse.Body();
            bodyBean.setName(bodyObj.optString("name"));
            bodyBean.setValue(bodyObj.optString("value"));
            response.setBody(bodyBean);
        }
        return response;
    }

    /**
     * Hands the raw bytes to UomReporter and discards the outcome through an empty listener.
     */
    public void sendRawReport(byte[] fcsData,int seq,int dualTest){
        UomReporter.getInstance().sendRawReport(fcsData, 0, -1, new OperationListener() {
            @Override
            public void onSuccess(String msg) { }
            @Override
            public void onFailure(String err) { }
        });
    }

    /**
     * 执行标准查询请求
     */
    private void executeQuery(String url, String jsonBody, IActionListener<Integer> listener) {
        // Same guard as in executeActivationReport: it returns with no callback while either
        // credential is null or empty.
        if (corpID == null || sm4Key == null || corpID.isEmpty() || sm4Key.isEmpty()) {
            return;
        }

        String encryptedBody;
        try {
            encryptedBody = SM4Utils.encryptCbcToHex(jsonBody, sm4Key);
        } catch (Exception e) {
            listener.onError(-1, "SM4加密失败: " + e.getMessage());
            return ;
        }

        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("id", corpID);
            requestParams.put("body", encryptedBody);
        } catch (JSONException e) {
            listener.onError(-1, "请求体构造失败: " + e.getMessage());
            return;
        }


        // The logged body holds the company id and the ciphertext, not the plain JSON.
        Dbug.d(TAG, "Request URL: " + url);
        Dbug.d(TAG, "Request Body: " + requestParams.toString());

        HttpManager.getInstance().postJsonAsync(
                url,
                null,
                requestParams.toString(),
                "application/json;charset=utf-8",
                NetworkClientHelper.NetworkType.CELLULAR,
                new OperationListener() {
                    @Override
                    public void onSuccess(String result) {
                        Dbug.d(TAG,  "测试UOM uom onSuccess: "+result);
                        try {
                            UomVerifyResponse response = parseResponse(result);
                            // On 200 the value must be an integer string; for example, value "1"
                            // gives onSuccess(1). A null body throws NullPointerException and a
                            // non-numeric value throws NumberFormatException, and both reach the
                            // catch as code -1.
                            if (response.getCode() == 200) {
                                int value = Integer.parseInt(response.getBody().getValue());
                                listener.onSuccess(value);
                            } else {
                                listener.onError(response.getCode(), response.getMsg());
                            }
                        } catch (Exception e) {
                            listener.onError(-1, "响应解析失败: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                        // Transport failures use code -1, the same code as local encryption and
                        // parsing failures, so only the message text tells them apart.
                        listener.onError(-1, "网络请求失败: " + errorMsg);
                    }
                }
        );
    }



    /**
     * Holder for a parsed verification reply: a numeric code, a message and a name/value body, of
     * which executeQuery reads only the value.
     */
    public static class UomVerifyResponse {
        private int code;
        private String msg;
        private Body body;

        public int getCode() { return code; }
        public void setCode(int code) { this.code = code; }
        public String getMsg() { return msg; }
        public void setMsg(String msg) { this.msg = msg; }
        public Body getBody() { return body; }
        public void setBody(Body body) { this.body = body; }

        public static class Body {
            private String name;
            private String value;
            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getValue() { return value; }
            public void setValue(String value) { this.value = value; }
        }
    }

}
