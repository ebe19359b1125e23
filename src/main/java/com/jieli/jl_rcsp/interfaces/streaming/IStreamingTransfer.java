package com.jieli.jl_rcsp.interfaces.streaming;

import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralResult;

import java.util.List;

/**
 * 流式传输
 */
public interface IStreamingTransfer {

    /**
     * 获取外设信息
     * @param id 外设标识，可以用于设备的唯一标识
     * @return 外设信息
     */
    PeripheralInfo findPeripheralInfo(int id);

    /**
     *  设备是否支持流式传输
     * @return true：支持，false：不支持
     */
    boolean isSupportStreamTransfer();

    /**
     * 获取当前流式传输状态
     * @return true：正在传输，false：未传输
     */
    boolean isTransferring();

    /**
     * 添加流式传输状态回调
     * @param callback 流式传输状态回调
     */
    void addOnStreamingStateCallback(OnStreamingStateCallback callback);

    /**
     * 移除流式传输状态回调
     * @param callback 流式传输状态回调
     */
    void removeOnStreamingStateCallback(OnStreamingStateCallback callback);

    /**
     * 获取外设信息列表
     * @return 外设信息列表
     */
    List<PeripheralInfo> getPeripheralInfos();

    /**
     * 读取外设信息列表
     * @param callback 回调设备参数
     */
    void readPeripheralInfos(OnOperationCallback<List<PeripheralInfo>> callback);

    /**
     * 获取传输的外设参数
     * @return 外部参数
     */
    List<PeripheralParam> getPeripheralParams(PeripheralInfo peripheralInfo);

    /**
     * 开始流式传输
     * @param params 传输参数
     * @param callback 回调传输结果
     */
    void startStreamingTransfer(List<PeripheralParam> params, OnOperationCallback<List<PeripheralResult>> callback);

    /**
     * 停止流式传输
     * @param params 停止流式传输的设备参数，只需要各设备的MCU标识和外设标识
     * @param callback 回调传输结果
     */
    void stopStreamingTransfer(List<PeripheralParam> params, OnOperationCallback<Boolean> callback);

}
