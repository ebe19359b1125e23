package com.alrenia.interfaces;

/**
 * 地图操作回调，包含点击、旋转、位置变化、地址变化等事件
 */

public interface RxMapListener {

    /**
     * 地图点击
     *
     * @return 是否处理，true表示已处理，false表示由父类处理
     */
    boolean onRxMapTouch();

    /**
     * 覆盖物图标点击
     *
     * @param index 覆盖物下标
     * @return 是否处理，true表示已处理，false表示还需要父类处理
     */
    boolean onRxMakerClick(int index);

    /**
     * 地图移到某处位置的回调
     *
     * @param latitude  纬度
     * @param longitude 经度
     * @return 是否处理该回调, false 表示不处理
     */
    boolean onLocationChanged(double latitude, double longitude);

    /**
     * 地图角度改变
     *
     * @param direction 角度
     */
    void onDirectionChanged(float direction);

    /**
     * 地址发生改变
     *
     * @param address 地址
     * @param flag    标志位
     * @return 是否处理该回调, false 表示不处理
     */
    boolean onAddrChanged(String address, int flag);

}
