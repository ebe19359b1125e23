// Stand-in for the JieLi OTA SDK class (not served by any registry): builds OTA errors with their texts.
package com.jieli.jl_bt_ota.model;

import com.jieli.jl_bt_ota.model.base.BaseError;

public class OTAError {

    public static BaseError buildError(int code) {
        switch (code) {
            case 4114:
                return buildError(code, "Device is not connected or its info is not known.");
            case 20484:
                return buildError(code, "The device takes resource packages (.zip) only.");
            default:
                return buildError(code, "OTA failed(" + code + ").");
        }
    }

    public static BaseError buildError(int code, String message) {
        return new BaseError(code, message);
    }
}
