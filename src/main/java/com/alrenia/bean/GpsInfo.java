/*
 * Mutable holder of flight status values, all kept in public fields with no accessors or checks,
 * so any code holding a reference can read or overwrite them. Some values appear in pairs with a
 * "_last" or "last" counterpart stored beside the current one. showString logs a fixed subset of
 * these values through Dbug.v.
 */
package com.alrenia.bean;

import com.fh.util.Dbug;

/**
 * jl 飞行信息
 *
 */
public class GpsInfo {

    /**
     * These and the other byte fields are signed, holding -128 to 127. Values above 127 written
     * into them become negative.
     */
    public byte planeLightOn;
    public byte planeVisionFollow;
    public byte planeRFFollow;
    public byte planeGpsNum;
    public byte planePTZAdj;
    public byte planeGpsQuality;
    public byte planeGpsMode;
    public byte planeWifiReset;
    public byte planeFactoryRst;
    public byte planeFastMode;
    public byte planeCurrOver;
    public byte planeCtrlPanel;
    public byte planeBox_x;
    public byte planeBox_y;
    public byte planeDis_valid;
    public byte planeCaliProgress;

    public byte comLand;
    public byte isLanding;
    public byte isCircleFly;
    public byte isReturn;
    public byte locationGpsBaseData;
    public byte navState;
    public byte isUping;

    public byte lastTakeoff;
    public byte planeArmed_last;

    public double latitudePlane;
    public double longitudePlane;
    /**
     * An explicit 0 is the same as Java's default, so these doubles start equal to latitudePlane
     * and longitudePlane, which have no initializer.
     */
    public double rollGps = 0;
    public double pitchGps = 0;
    public double yawGps = 0;
    public double distanceGps = 0;
    public double distanceMaxGps = 0;
    public double heigthGps = 0;
    public double heigthMaxGps = 0;
    public double speedGpsH = 0;
    public double speedMaxGpsH = 0;
    public double speedGpsV = 0;
    public double speedMaxGpsV = 0;
    public double numPointMaxGps = 0;

    public double planeBatVal;
    public double planeControlBatVal;

    public byte planeArmed;
    public byte planeFlyMode;
    public byte planeFollowDistance;

    public byte planeSign;
    public byte planeSignLast;
    public byte planeBatLow;

    public byte planeGoHomeStatu;
    public byte planeGoHomeStatu_last;

    /**
     * These two flag words are int, while planeFlagBit below is a single byte.
     */
    public int planeFlagBit0; // 控制状态反馈
    public int planeFlagBit1; // 控制状态反馈
    public byte planeFlagBit;  // 飞机内部状态标志 陀螺仪校准状态反馈
    public byte planeFlagBit_last;

    public byte planeDisplay;

    public boolean planeGpsFine;
    public byte planeFlyMode_last;

    // gps 搜星是否足够
    public boolean gpsNoGps;
    public boolean gpsHasGps;

    public boolean gpsFollowStatus;
    public boolean gpsSurroundStatus;
    public boolean gpsTakeoffStatus;
    public boolean gpsLandStatus;
    public boolean gpsReturnStatus;
    public boolean gpsWaypointStatus;
    public boolean gpsLockAndUnlock;

    public byte takeoff;
    public byte landFinish;
    public byte photo;
    public byte video;
    public byte videoOn;
    /**
     * Starts at -1 rather than the default 0, so it differs from an IsMotoUnlock value of 0 until
     * it is assigned.
     */
    public byte lastIsMotoUnlock = -1;
    public byte IsMotoUnlock;

    // 手机校准标记
    public byte IsImuCalReq;     // 陀螺仪校准请求
    public byte IsAccCalReq;   // 加速度校准请求
    public byte IsMagCalReq;   // 磁力计校准请求
    public byte IsLowVoltage;     // 电池低压，；装好电池
    public byte IsLowVtg1;        // 电池低压1：返航失效
    public byte IsLowVtg2;        // 电池低压2：自动降落
    public byte IsLowVtg3;        // 电池低压3：不能起飞
    public byte RcIsFailed;
    public byte GyroFailed;
    public byte IsAltFailed;
    public byte IsAhrsRst;
    public byte MagFailed;
    public byte GpsFailed;
    public byte OptFlowFailed;
    public byte BarometerFailed;
    public byte MagCalState;

    /**
     * Builds one comma-separated line of twelve values in a fixed order and logs it with the tag
     * "GpsInfo". The labels for latitudePlane and longitudePlane are shortened to "latitude" and
     * "longitude". The final entry, planeGpsNum, has no trailing comma.
     */
    public void showString() {
        StringBuilder strBuilder = new StringBuilder() ;
        strBuilder.append("latitude = ").append(latitudePlane).append(",");
        strBuilder.append("longitude = ").append(longitudePlane).append(",");
        strBuilder.append("rollGps = ").append(rollGps).append(",");
        strBuilder.append("pitchGps = ").append(pitchGps).append(",");
        strBuilder.append("yawGps = ").append(yawGps).append(",");
        strBuilder.append("distanceGps = ").append(distanceGps).append(",");
        strBuilder.append("heigthGps = ").append(heigthGps).append(",");
        strBuilder.append("speedGpsH = ").append(speedGpsH).append(",");
        strBuilder.append("speedGpsV = ").append(speedGpsV).append(",");
        strBuilder.append("planeBatVal = ").append(planeBatVal).append(",");
        strBuilder.append("planeArmed = ").append(planeArmed).append(",");
        strBuilder.append("planeGpsNum = ").append(planeGpsNum);
        Dbug.v("GpsInfo",strBuilder.toString()) ;
    }
}
