package com.fh.util;

/**
 * Only onShowMsg is abstract. Every other callback defaults to doing nothing, so a listener
 * overrides just the events it handles.
 */
public interface OnUSBCallBack {
    /**
     * 提示消息
     * @param code 提示码
     */
    void onShowMsg(int code);

    /**
     * 描述返回
     * @param msg 描述
     */
    default void onDescReturn(String msg){}

    /**
     * 列表返回
     */
    default void onListReturn(int cmd,int msg){}

    /**
     * 速率返回
     */
    default void onRateReturn(int rate,int type,int size){}

    /**
     * SD状态返回
     */
    default void onSDStateReturn(int cmd,int msg){}

    /**
     * 拍摄返回
     */
    default void onTakeReturn(int cmd,int msg){}

    /**
     * 视觉跟踪开启
     */
    default void onVisionStart(int cmd,int result){}

    /**
     * 视觉跟踪返回
     */
    default void onVisionFollow(int result){};
}
