/*
 * Keeps one process-wide holder of the drone's local identity (serial code, product name and mode,
 * maker and user ids), its cached registration record and a registration flag, all in memory.
 * Callers fill it through the setters. They then read derived outputs: a JSON payload for a UOM
 * call, the registration status, and header and parameter maps for registration and logout
 * requests. Both parameter builders share one lazily created UomBean snapshot. The instance must
 * exist before the no-argument getInstance() is used, which means calling init or
 * getInstance(Context) first.
 */
package com.fh.hdutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.Util.PreferencesHelper;
import com.alrenia.bean.UomBean;

import java.util.HashMap;
import java.util.Map;

public class UomStateManager {

    /**
     * Single shared instance; created by init or getInstance(Context) and never reset here, so its
     * fields live as long as the process.
     */
    private static UomStateManager instance;
    private final Context appContext;
    private String udidsnCode, productName, productMode;   //本地的SN码,飞机型号,遥控型号
    private String uommakerId, uomuserId;
    private UomBean uomBean;
    private String udidsnCodeFromUom, uomuserIdFromUom;

    private String registrationUrl = "";
    public static final String RX_JSON_ADDRESS = "https://www.vendor.example/api/";
    public static final String RX_CHECK_VERSION_ADDRESS = RX_JSON_ADDRESS + "device_service/checkFirmware";
    public static final String RX_DOWNLOAD_FIRMWARE_ADDRESS = RX_JSON_ADDRESS + "device_service/downloadFirmware";
    private boolean isRegistration = false;


    // 私有构造方法
    private UomStateManager(Context context) {
        // Holding the application context instead of the caller's keeps this long-lived singleton
        // from retaining an Activity.
        this.appContext = context.getApplicationContext();
        loadFromSharedPreferences();
    }

    // 提供初始化入口（双重保险：Application + 懒加载）
    public static synchronized UomStateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UomStateManager.class) {
                if (instance == null) {
                    instance = new UomStateManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Throws until init or getInstance(Context) has run once, so it depends on start-up order.
     */
    public static UomStateManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppStateManager 尚未初始化，请先在 Application 中调用 init()");
        }
        return instance;
    }

    // 初始化方法
    public static void init(Context context) {
        if (instance == null) {
            instance = new UomStateManager(context);
        }
    }

    // 示例：保存字符串
    private void saveToSharedPreferences(String key, String value) {
        PreferencesHelper.putStringValue(appContext, key, value);
    }
    // 示例：从 SharedPreferences 加载数据
    private void loadFromSharedPreferences() {
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(appContext);
        String key = sp.getString("key", "defaultValue"); }

    public String getUdidsnCode() {
        return udidsnCode;
    }

    public void setUdidsnCode(String udidsnCode) {
        this.udidsnCode = udidsnCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductMode() {
        return productMode;
    }

    public void setProductMode(String productMode) {
        this.productMode = productMode;
    }

    public String getUommakerId() {
        return uommakerId;
    }

    public void setUommakerId(String uommakerId) {
        this.uommakerId = uommakerId;
    }

    public String getUomuserId() {
        return uomuserId;
    }

    public void setUomuserId(String uomuserId) {
        this.uomuserId = uomuserId;
    }

    public UomBean getUomBean() {
        return uomBean;
    }

    public void setUomBean(UomBean uomBean) {
        this.uomBean = uomBean;
    }


    //从本地获取信息，用呼叫UOM时用
    public String getDroneData(){
        String droneData;

        if(getUdidsnCode()!= null && ! getUdidsnCode().isEmpty()){
            droneData = new StringBuffer().
                    append("{\"uom_properties\":").
                    append("{\"product_id\":").
                    append("\"" + UomStateManager.getInstance().getUdidsnCode() + "\"").
                    append(",\"type\":").
                    append("\"uom_product_info\"").
                    append(",\"usccode\":").
                    append("\"" + UomStateManager.getInstance().getUommakerId() + "\"").
                    append(",\"product_type\":").
                    append("\"" + UomStateManager.getInstance().getProductMode() + "\"").
                    append(",\"product_sn\":").
                    append("\"" + UomStateManager.getInstance().getUdidsnCode() + "\"").
                    append("}").
                    append("}").
                    toString();
        }else {
            droneData = null;
        }
        return droneData;
    }

    //从缓存中获取是否已注册状态
    public boolean getResistrationStatus() {
        if ( udidsnCode != null && ! udidsnCode.isEmpty()) {
            if (uomBean != null && uomBean.getRegistration_marks()!= null){
                if (udidsnCode.equals(uomBean.getSerial_no())
                        && uomBean.getStatus().equals("正常") ) {
                    return true;
                }
            }else return isRegistration;
    }
        return false;
    }

    /**
     * Builds a new map on each call with a form-urlencoded UTF-8 content type and a fixed API key
     * header.
     */
    public Map<String, String> getRxHeader(){
        Map<String, String> header = new HashMap<>();

        header.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        header.put("X-Api-Key","YOUR_API_KEY");

        return header;
    }
    /**
     * Builds form fields for a registration request from uomBean. The five core fields are always
     * present, possibly with null values.
     */
    public Map<String, String> getRxRegisteredParams() {
        Map<String, String> map = new HashMap<>();

        // The bean built here from the local fields is kept and reused by later calls and by
        // getRxLogoutParams. Changing udidsnCode, productName, productMode or registrationUrl
        // afterwards has no effect on it until setUomBean replaces it. Its status follows
        // isRegistration at creation time.
        if (uomBean == null ) {
            uomBean = new UomBean();
            uomBean.setUrl(registrationUrl);
            uomBean.setSerial_no(udidsnCode);
            uomBean.setAircraft_name(productName);
            uomBean.setModel(productMode);
            if (isRegistration) uomBean.setStatus("正常");
            else uomBean.setStatus("注销");
        }
        map.put("serial_number",uomBean.getSerial_no());
        map.put("url",uomBean.getUrl());
        map.put("aircraft_model", uomBean.getModel());
        map.put("product_name", uomBean.getAircraft_name());
        map.put("status",uomBean.getStatus());

        // Optional fields are added only when the bean carries them, so a freshly built bean
        // yields just the five core fields.
        if (uomBean.getManufacturer() != null)
            map.put("manufacturer",uomBean.getManufacturer());
        if(uomBean.getType() != null)
            map.put("type", uomBean.getType());
        if (uomBean.getRegistration_marks()!= null)
            map.put("registration_mark",uomBean.getRegistration_marks());
        if (uomBean.getIssued_to()!= null)
            map.put("owner",uomBean.getIssued_to());
        if (uomBean.getMobile_phone()!= null)
            map.put("phone",uomBean.getMobile_phone());
        if (uomBean.getDate_of_registration() != null)
            map.put("registration_date",uomBean.getDate_of_registration());

        return map;
    }
    /**
     * Same lazy bean creation as the registration builder, but it sends only identity fields and
     * never the mark, owner, phone or date.
     */
    public Map<String, String> getRxLogoutParams() {
        Map<String, String> map = new HashMap<>();

        if (uomBean == null ) {
            uomBean = new UomBean();
            uomBean.setUrl(registrationUrl);
            uomBean.setSerial_no(udidsnCode);
            uomBean.setAircraft_name(productName);
            uomBean.setModel(productMode);
            uomBean.setStatus("注销");
        }
        map.put("serial_number",uomBean.getSerial_no());
        map.put("url",uomBean.getUrl());
        map.put("aircraft_model", uomBean.getModel());
        map.put("product_name", uomBean.getAircraft_name());

        if (uomBean.getManufacturer() != null)
            map.put("manufacturer",uomBean.getManufacturer());
        if(uomBean.getType() != null)
            map.put("type", uomBean.getType());

        // Status is forced to "注销" here even when a cached bean says otherwise.
        map.put("status","注销");

        return map;
    }

    public boolean isRegistration() {
        return isRegistration;
    }

    public void setRegistration(boolean registration) {
        isRegistration = registration;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    /**
     * Stores the ids reported by the UOM side separately from the locally set uomuserId and
     * udidsnCode; neither pair overwrites the other.
     */
    public void setIdFromUom(String uomuserId, String udidsnCodeFromUom) {
        this.uomuserIdFromUom = uomuserId;
        this.udidsnCodeFromUom = udidsnCodeFromUom;
    }

    public String getUomuserIdFromUom() {
        return uomuserIdFromUom;
    }

    public String getUdidsnCodeFromUom() {
        return udidsnCodeFromUom;
    }

}
