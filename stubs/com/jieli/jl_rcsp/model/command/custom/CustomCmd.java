// Stand-in for the JieLi RCSP SDK class (not served by any registry): the custom command (op 0xF0) whose payload is
// the app's own protocol bytes, in both directions.
package com.jieli.jl_rcsp.model.command.custom;

import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.parameter.CustomParam;
import com.jieli.jl_rcsp.model.response.CustomResponse;

public class CustomCmd extends CommandBase {
    public static final int OP_CODE = 0xF0;

    public CustomCmd(byte[] data, boolean hasResponse) {
        super(OP_CODE, data, hasResponse);
    }

    /**
     * Null when the command carries no payload.
     */
    public CustomParam getParam() {
        byte[] data = getParamData();
        return data == null || data.length == 0 ? null : new CustomParam(data);
    }

    /**
     * Null until the device has answered.
     */
    public CustomResponse getResponse() {
        byte[] data = getResponseData();
        return data == null ? null : new CustomResponse(data);
    }
}
