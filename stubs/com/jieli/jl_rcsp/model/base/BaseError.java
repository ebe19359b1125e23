// Stand-in for the JieLi RCSP SDK class (not served by any registry): an error with the op code and sn it concerns.
package com.jieli.jl_rcsp.model.base;

import com.jieli.jl_rcsp.constant.WatchError;

public class BaseError {
    private final int subCode;
    private final String message;
    private int code;
    private int opCode;
    private int sn;

    public BaseError(int subCode) {
        this(subCode, WatchError.getErrorDesc(subCode));
    }

    public BaseError(int subCode, String message) {
        this.subCode = subCode;
        this.message = message;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public BaseError setCode(int code) {
        this.code = code;
        return this;
    }

    public int getOpCode() {
        return opCode;
    }

    public BaseError setOpCode(int opCode) {
        this.opCode = opCode;
        return this;
    }

    public int getSn() {
        return sn;
    }

    public BaseError setSn(int sn) {
        this.sn = sn;
        return this;
    }

    @Override
    public String toString() {
        return "BaseError{subCode=" + subCode + ", code=" + code + ", opCode=" + opCode + ", sn=" + sn
                + ", message='" + message + "'}";
    }
}
