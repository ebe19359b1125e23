/*
 * Operation result that also carries a work state and a float progress, both set through chainable
 * setters. It reuses the parent's op, code, message and result, and overrides each parent setter
 * so that a chain such as setCode(...).setState(...) keeps the StateResult type.
 */
package com.alrenia.bean.result;

import com.jieli.jl_rcsp.util.RcspUtil;

/**
 * 状态操作结果
 */
public class StateResult<T> extends OpResult<T> {
    public final static int STATE_IDLE = 0;
    public final static int STATE_START = 1;
    public final static int STATE_WORKING = 2;

    private int state;//状态
    private float progress;//进度

    /**
     * Passes 0 as op and -1 as code; state and progress keep their field defaults of 0.
     */
    public StateResult() {
        this(STATE_IDLE, -1);
    }

    public StateResult(int op, int code) {
        super(op, code);
    }

    public int getState() {
        return state;
    }

    public StateResult<T> setState(int state) {
        this.state = state;
        return this;
    }

    public float getProgress() {
        return progress;
    }

    public StateResult<T> setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public StateResult<T> setOp(int op) {
        return (StateResult<T>) super.setOp(op);
    }

    @Override
    public StateResult<T> setCode(int code) {
        return (StateResult<T>) super.setCode(code);
    }

    @Override
    public StateResult<T> setMessage(String message) {
        return (StateResult<T>) super.setMessage(message);
    }

    @Override
    public StateResult<T> setResult(T result) {
        return (StateResult<T>) super.setResult(result);
    }

    /**
     * Formats op and code through RcspUtil.formatInt; state and progress print as raw numbers.
     */
    @Override
    public String toString() {
        return "StateResult{" +
                "op=" + RcspUtil.formatInt(getOp()) +
                ", state=" + state +
                ", progress=" + progress +
                ", code=" + RcspUtil.formatInt(getCode()) +
                ", message='" + getMessage() + '\'' +
                ", result=" + getResult() +
                '}';
    }
}
