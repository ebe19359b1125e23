package com.alrenia.bean;

public class UomData {
    /* UOM服务器配置 */
    public int trueHeight = -1; // 是否使用真高（与气压、地面风速和航迹角中的一项不能同时存在），-1: 不使用 1: 使用（默认）
    public int comm = -1; // 链路类型，-1: 4G链路（默认）1: 有线以太网链路

    /* 数据上报 */
    public String uniqueId = ""; // 无人机ID号
    public String regMark = ""; // 飞行器登记号，从UOM获得
    public int aircraftCategory = 0; // 飞行器种类，0: 未知（默认）1: 固定翼 2: 多旋翼 3: 飞艇 4: 直升机
    public int stationType = 0; // 飞行站种类，0: 遥控器（默认）1: 移动站 2: 自驾仪
    /**
     * Since 0 means "keep last value", a station exactly on the prime meridian or equator cannot
     * be reported as such.
     */
    public double stationLongitude = 0; // 飞行站经度，单位：度，正东为正，范围（-180,180),0为默认值不改变上次的值,有效小数点后7位（默认）
    public double stationLatitude = 0; // 飞行站纬度，单位：度，正北为正，范围（-90,90),0为默认值不改变上次的值,有效小数点后7位（默认）
    public double stationHeight = 0; // 飞行站海拔高度，单位：m(海平面以上为正, 海平面以下为负)
    public double aircraftLongitude = 0; // 航空器经度，单位：度，正东为正，范围（-180,180),0为默认值不改变上次的值,有效小数点后7位（默认）
    public double aircraftLatitude = 0; // 航空器纬度，单位：度，正北为正，范围（-90,90),0为默认值不改变上次的值,有效小数点后7位（默认）
    public double trackAngle = 0; // 航迹角，单位：度，正北为0，范围（0,360）（与气压高、相对高和海拔高中的一项不能同时存在）
    public double groundSpeed = 0; // 地面速度，单位：m/s （与垂直速度中的气压高模式不能同时存在）
    public double geoHeight = 0;
    public int runState = 2; // 运行类型，1: 运行状态 2: 休眠状态 3: 断链状态 4: 测试状态 5: 故障状态
    /* 数据上报 end */

    /* 数据上报可选数据 */
    public int coordType = 0; // 坐标系类型 0: BD09（默认）1: WGS84 2: GCJ02
    public int hAcc = 10; // 水平精度，单位：m 10（默认）
    public int vAcc = 5; // 垂直精度，单位：m 5（默认）
    public int sAcc = 3; // 速度精度，单位：m/s 3（默认）
    public long timestamp = 0; // 时间戳（与UTC时间来源不能同时存在）
    public int timeAcc = 6; // 时间精度，单位：秒 6（默认）
    public int runCategory = 0; // 运行分类，枚举类型，默认为0（获取失败），具体参见UOM接口文档
    /**
     * Boxed so that null can mean "absent" apart from 0.0. Unboxing a null value throws
     * NullPointerException.
     */
    public Double relativeHeight = null; // 相对高，单位：m（海拔高、气压高、地面风速、航迹角中的一项不能同时存在）
    public Double verticalSpeed = null; // 垂直速度，单位：m/s
    public Double pressureHeight = null; // 气压高，单位：m（相对高、海拔高、地面速度、航迹角中的一项不能同时存在）
    /* 数据上报可选数据 end */
}
