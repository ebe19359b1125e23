package com.alrenia.bean.result;

/**
 * Result of an operation: the operation code, the result code (0 = success), an optional message
 * and an optional result object. The setters return this so calls can be chained.
 */
public class OpResult<T> {
    private int op;
    private int code;
    private String message;
    private T result;

    public OpResult(int op, int code) {
        this.op = op;
        this.code = code;
    }

    public OpResult(int op, int code, String message) {
        this(op, code);
        this.message = message;
    }

    public int getOp() {
        return op;
    }

    public OpResult<T> setOp(int op) {
        this.op = op;
        return this;
    }

    public int getCode() {
        return code;
    }

    public OpResult<T> setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public OpResult<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public T getResult() {
        return result;
    }

    public OpResult<T> setResult(T result) {
        this.result = result;
        return this;
    }
}
