// Stand-in for the JieLi OTA SDK class (not served by any registry): an OTA error, the RCSP SDK's BaseError under the
// OTA SDK's name.
package com.jieli.jl_bt_ota.model.base;

public class BaseError extends com.jieli.jl_rcsp.model.base.BaseError {

    public BaseError(int code, String message) {
        super(code, message);
    }
}
