/*
 * Abstract base for the app's map views: it keeps the phone, drone, home and search positions that
 * subclasses draw. It turns the no-fly data in the AppFlyzoneSettingsUtil singleton into circles
 * and polygons through the abstract addPoint, drawPoint and drawNoFlyZone hooks. It also turns
 * accelerometer and magnetometer readings into a smoothed compass heading that is pushed to
 * setPhoneDirection and the RxMapListener. Call order matters: registeredListener must run before
 * onResume so a SensorManager exists, and onStop unregisters the listener that onResume
 * registered.
 */
package com.alrenia.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.Util.AppFlyzoneSettingsUtil;
import com.Util.GpsUtil;
import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alrenia.bean.map.AirportModel;
import com.alrenia.bean.map.AirportSubModel;
import com.alrenia.bean.map.FlyMapOpenaipItemBean;
import com.alrenia.bean.map.GeometryBean;
import com.alrenia.bean.map.RxFeaturesBean;
import com.alrenia.bean.map.RxLngLat;
import com.alrenia.bean.map.WaypointInfo;
import com.alrenia.interfaces.RxMapListener;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;

import java.util.ArrayList;
import java.util.List;

public abstract class RxMapBaseView extends RelativeLayout {
    protected MainApplication mApplication;
    protected Context mContext;
    protected final String TAG = this.getClass().getSimpleName();
    protected final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    protected final int MAPVIEW_ADD_POINT = 100;
    protected final int MAPVIEW_ADD_LINE = 101;
    protected final int MAPVIEW_ADD_PLOYGON = 102;
    protected final int GOOGLELOCATION = 110;
    protected final int maxWaypointNum = 20;
    protected final int flyRang = 1000;
    /**
     * Low-pass filtered sensor vectors; both start at zero, so early headings come from partly
     * filled values until the filter settles.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    protected float mCurrentAccuracy;
    /**
     * Filter weight: each sample contributes 10%, so a steady reading of 9.8 reaches about 0.98
     * after one event and about 6.4 after ten.
     */
    private final float alpha = 0.9f;

    /**
     * 磁力方向
     */
    protected float compassNumber;
    /**
     * 手机倾斜值
     */
    protected int pitchNumber;
    /**
     * 手机转动值
     */
    protected int rollNumber;

    private float SmoothFactorCompass = 0.95f; // 罗盘平滑因子 0-1f 数字越小平滑越好 但是延迟就会大 默认为 0.95
    private float SmoothThresholdCompass = 2; // 罗盘平滑阀值 超过该阀值不做处理
    /**
     * 水平分量值
     */
    protected int henceValue;

    /**
     * 仰角
     */
    protected int elevationNumber;

    /**
     * 指南针方向
     */
    protected float mCurrentDirection;
    /**
     * Chooses whether the sensor heading is used as is (portrait) or shifted by 90 degrees
     * (landscape) in the sensor callback.
     */
    protected boolean isPortrait = false;
    /**
     * 地图方向模式
     */
    protected int mapMode;

    protected boolean isMapRotation = false;
    /**
     * 当前地址信息
     */
    protected String currentAddr = "";
    /**
     * 当前定位的位置
     */
    protected int mCurrentWhere = 0;

    /**
     * 当前纬度
     */
    protected double mCurrentLat = 0.0;
    /**
     * 当前经度
     */
    protected double mCurrentLon = 0.0;
    /**
     * 当前飞机纬度
     */
    protected double mCurrentPlaneLat = 0.0;
    /**
     * 当前飞机经度
     */
    protected double mCurrentPlaneLon = 0.0;

    /**
     * 返航点纬度
     */
    protected double mRthLat = 0.0;
    /**
     * 返航点经度
     */
    protected double mRthLon = 0.0;

    /**
     * 显示点纬度
     */
    public double mShowLat = 0.0;

    /**
     * 显示点经度
     */
    public double mShowLon = 0.0;

    /**
     * 手动找飞机点纬度 非0时代表有效
     */
    protected double mFindPlaneLat = 0.0;
    /**
     * 手动找飞机点经度 非0时代表有效
     */
    protected double mFindPlaneLon = 0.0;

    /**
     * 当前精度
     */
    protected float mCurrentRadius = 30;
    /**
     * 当前锁定卫星数量
     */
    protected int mCurrentSatelliteNum = 8;
    /**
     * Holds the bearing value that subclasses keep; nothing in this class reads it.
     */
    protected float mCurrentBear = 0;

    /**
     * Twenty-one marker drawables, indices 0 to 20, one more than maxWaypointNum, so an index up
     * to maxWaypointNum stays in range.
     */
    protected int[] bitmapMaker = {R.drawable.ic_marker0, R.drawable.ic_marker1, R.drawable.ic_marker2,
            R.drawable.ic_marker3, R.drawable.ic_marker4, R.drawable.ic_marker5, R.drawable.ic_marker6,
            R.drawable.ic_marker7, R.drawable.ic_marker8, R.drawable.ic_marker9, R.drawable.ic_marker10,
            R.drawable.ic_marker11, R.drawable.ic_marker12, R.drawable.ic_marker13, R.drawable.ic_marker14,
            R.drawable.ic_marker15, R.drawable.ic_marker16, R.drawable.ic_marker17, R.drawable.ic_marker18,
            R.drawable.ic_marker19, R.drawable.ic_marker20};

    /**
     * 地图方向更变监听
     */
    protected RxMapListener mRxMapListener;

    /**
     * Starts true; only subclasses read or clear it.
     */
    protected boolean isFirstLoc = true;

    protected int currentID;
    protected int planePNum;
    public WaypointInfo selfWaypoint;

    public boolean isGpsSelf = false;
    public boolean isDeletPoint = false;
    public boolean isDrawPoint = false;
    public boolean isDrawLine = false;
    public boolean isCLocation = false;
    public List<WaypointInfo> wayPointList = new ArrayList<>();

    public int currentListNum;

    /**
     * Cleared at the start of each refreshAreaZoneData; rxLngLats gets one entry per circular zone
     * drawn, with centre, radius and height.
     */
    protected List<Integer> flyzoneHeightList = new ArrayList<>();
    protected List<RxLngLat> rxLngLats = new ArrayList<>();

    /**
     * 禁飞区高度
     */
    public int mFlyzoneHeight = 0;
    /**
     * 当前不在多边形禁飞区内为-1，其他代表具体禁飞区
     */
    public int testNoFlyzoneLocation = -1;

    public RxMapBaseView(Context context) {
        super(context);
    }

    public RxMapBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RxMapBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RxMapBaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Empty here; subclasses that build their map override it.
     */
    public void initView(Bundle savedInstanceState, RxMapListener listener) {
    }

    public abstract void restartLocal();

    /**
     * Reads mContext, so mContext must be set before this call; onResume does nothing until this
     * has stored the SensorManager.
     */
    public void registeredListener(RxMapListener mListener) {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mRxMapListener = mListener;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {

    }

    /**
     * Registers one listener for both sensors; getDefaultSensor can give null on devices without
     * that sensor.
     */
    public void onResume() {
        if (mSensorManager != null) {
            // 获取默认的加速度传感器
            acc_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // 获取默认的磁场传感器
            mag_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            mSensorManager.registerListener(mSensorEventListener, acc_sensor,
                    SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mSensorEventListener, mag_sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void onPause() {
    }

    /**
     * Removes the listener from every sensor at once, pairing with the two registrations in
     * onResume.
     */
    public void onStop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onDestroy() {

    }

    public void onLowMemory() {

    }

    public abstract void freshDronePlace();

    public abstract void resetMapRotation();

    public abstract void setUpViewEventToMapView(MotionEvent dispatchTouchEvent);

    public abstract boolean addPoint(double lat, double lng, boolean contiguous);

    public abstract void deleteOnePoint();

    public abstract void deleteAllPoint();

    public abstract void setAllGesturesEnabled(boolean enabled);

    public abstract void setScrollGesturesEnabled(boolean enabled);

    public abstract void setMyLocationEnabled(boolean enabled);

    public abstract void setMyLocationConfiguration(int normal);

    public abstract void setPlaneState(double getdJD, double getdWD);

    public abstract void setRthState(double getdJD, double getdWD);

    public abstract void animateMapStatus(boolean check);

    public abstract void animatePlaneStatus(boolean b);

    public abstract void setDroneDirection(float mCurrentDirection);

    public abstract void setPhoneDirection(float mCurrentDirection);

    public abstract void setMapType(int type);

    public void getMapScreenShot() {

    }

    // 开启定位图层
    public abstract void enableMyLocation();

    // 禁用定位图层
    public abstract void disableMyLocation();

    public abstract void drawDronePlace(double getdJD, double getdWD);

    public abstract void setMapStatus(double dJD, double dWD);

    /**
     * A search point counts only when both coordinates are non-zero, so a point exactly on the
     * equator or prime meridian reads as unset.
     */
    public boolean isFindDronePlace() {
        return mFindPlaneLat != 0 && mFindPlaneLon != 0;
    }

    public abstract void resetFindDronePlace();

    public abstract void getCurrentCity(double lat, double lon);

    public float getCurrentRadius() {
        return mCurrentRadius;
    }

    /**
     * Depends on mapMode, not on the isMapRotation field, which this method never reads.
     */
    public boolean isMapRotation() {
        return mapMode == 2;
    }

    public void setPortrait(boolean portrait) {
        isPortrait = portrait;
    }

    /**
     * Base answer is false; subclasses that check zones override this and isInLimitFlyzone.
     */
    public boolean isInNoFlyzone() {
        return false;
    }

    public boolean isInLimitFlyzone() {
        return false;
    }

    /**
     * 当前位置坐标WGS84
     */
    public RxLngLat getCurrentWGS84() {
        // The current position fields hold GCJ-02 coordinates, converted here to WGS84.
        return GpsUtil.gcj02_To_Wgs84(mCurrentLat, mCurrentLon);
    }

    /**
     * 当前飞机坐标WGS84
     */
    public RxLngLat getCurrentPlaneWGS84() {
        // The plane fields already hold the drone's WGS84 fix (see setPlaneState).
        return new RxLngLat(mCurrentPlaneLat, mCurrentPlaneLon);
    }

    /**
     * 当前地面站位置WGS84
     */
    public RxLngLat getSelfWGS84() {
        // Throws a NullPointerException if selfWaypoint has not been assigned; its coordinates are
        // treated as GCJ-02 and converted.
        return GpsUtil.gcj02_To_Wgs84(selfWaypoint.latitude, selfWaypoint.longitude);
    }

    /**
     * Runs the same GCJ-02 to WGS84 conversion on any coordinate pair.
     */
    public RxLngLat getWGS84(double getdJD, double getdWD) {
        return GpsUtil.gcj02_To_Wgs84(getdJD, getdWD);
    }

    /**
     * 获取飞机与当前位置的距离
     */
    public double getDistanceOfDrone() {
        // Unused below: the distance is measured in GCJ-02.
        RxLngLat wgs84 = getCurrentWGS84();
        // The drone fix is WGS84, so it is converted to GCJ-02 to match mCurrentLat/mCurrentLon
        // before measuring.
        RxLngLat rxLngLat = GpsUtil.wgs84_To_Gcj02(mCurrentPlaneLat, mCurrentPlaneLon);
        double distance = getDistance(rxLngLat.getLat(), rxLngLat.getLng(), mCurrentLat, mCurrentLon);
        return distance;
    }

    /**
     * Returns the distance in metres from Location.distanceBetween; the result is the same
     * whichever point is given first.
     */
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] distances = new float[1];
        Location.distanceBetween(lat2, lng2, lat1, lng1, distances);
        return distances[0];
    }

    /**
     * add FlyZone points
     */
    public abstract void drawPoint(double latitude, double longitude, int bgColor, int radius);

    public abstract void drawNoFlyZone(int type, int bgColor, boolean contiguous, int height);

    public abstract void animateMapStatus(boolean check, int type, Location location);

    /**
     * Rebuilds every zone overlay from the settings singleton: first the airport models (polygons,
     * their sub-areas, or plain circles), then either the feature set or the OpenAIP set, chosen
     * by FROM_ALTITUDEANGEL. Subclasses decide what addPoint, drawPoint and drawNoFlyZone do with
     * each shape.
     */
    public void refreshAreaZoneData() {
        flyzoneHeightList.clear();
        rxLngLats.clear();
        Dbug.i(TAG, "refreshAreaZoneData size:" + AppFlyzoneSettingsUtil.getInstance().mAirportModelArrayList.size());
        for (AirportModel mAirportModel : AppFlyzoneSettingsUtil.getInstance().mAirportModelArrayList) {
            // A model with polygon points or sub-areas is drawn as shapes; only a model with
            // neither becomes a circle.
            if (mAirportModel.getPolygon_points() != null || mAirportModel.getSub_areas() != null) {
                if (mAirportModel.getPolygon_points() != null) {
                    parsePoints(mAirportModel);
                } else {
                    Dbug.i(TAG, "getPolygonPoints == null");
                }
                if (mAirportModel.getSub_areas() != null) {
                    for (AirportSubModel airportSubModel : mAirportModel.getSub_areas()) {
                        parsePoints(airportSubModel);
                    }
                } else {
                    Dbug.i(TAG, "getSubAreas == null");
                }
            } else {
                //radius
                int radius = (int) mAirportModel.getRadius();
                double distance = getDistance(mCurrentLat, mCurrentLon, mAirportModel.getLat(), mAirportModel.getLng());
                // Only circles whose centre is closer than 100 km minus their radius are drawn;
                // with radius 5000 the centre must be under 95000 m from the current position.
                if (distance < 100000 - radius) {//100km
                    int alpha = 80;
                    int bgColor = AppUtils.hexToColorIntWithAlpha(mAirportModel.getColor(), alpha);
                    int height = (int) mAirportModel.getHeight();
                    // Any zone with a non-zero height is drawn in the fixed colour 0x30FFFF00
                    // instead of its own colour.
                    if (height != 0) {
                        bgColor = 0x30FFFF00;
                    }
                    RxLngLat rxLngLat = new RxLngLat(mAirportModel.getLat(), mAirportModel.getLng(), radius, height);
                    rxLngLats.add(rxLngLat);
                    drawPoint(mAirportModel.getLat(), mAirportModel.getLng(), bgColor, radius);
                }
            }
        }
        if (AppFlyzoneSettingsUtil.FROM_ALTITUDEANGEL) {
            Dbug.i("禁飞区数据", "size=" + AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.size());
            for (RxFeaturesBean mFeaturesBean : AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet) {
                String detailedCategory = mFeaturesBean.getDetailedCategory();
                int areaZoneSetting = getAreaZoneSetting(detailedCategory);
                // A hidden category returns -1 and is skipped; every colour returned has a top
                // byte from 0x60 to 0x6B, so it stays positive and passes this test.
                if (areaZoneSetting > 0) {
                    parsePoints(mFeaturesBean, areaZoneSetting);
                }
            }
        } else {
            // Starting colour for OpenAIP polygons; each polygon drawn moves it on, so
            // neighbouring polygons get different colours.
            int bgColor = 0x3BFF0000;
            Dbug.i(TAG, "mFeaturesBeanSet size=" + AppFlyzoneSettingsUtil.getInstance().mSetOpenaip.size());
            // Pretty printing does not affect parsing; the Gson instance is only used to read
            // coordinate strings.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            for (FlyMapOpenaipItemBean mFeaturesBean : AppFlyzoneSettingsUtil.getInstance().mSetOpenaip) {
                GeometryBean mGeometryBean = mFeaturesBean.getGeometry();
                // Only "Polygon" and "Point" geometries are drawn; any other type is skipped.
                // getGeometry and getType must not be null.
                if (mGeometryBean.getType().equals("Polygon")) {
                    String str = mGeometryBean.getCoordinates().toString();
                    parsePoints(gson, str, bgColor);
                    // Keeps the two high bytes and adds 0x10 to each of the two low bytes,
                    // wrapping within 16 bits: 0x3BFF0000 becomes 0x3BFF1010, then 0x3BFF2020.
                    bgColor = (bgColor & 0xFFFF0000) | ((bgColor + 0x1010) & 0xFFFF);
                } else if (mGeometryBean.getType().equals("Point")) {
                    String str = mGeometryBean.getCoordinates().toString();
                    parseOval(gson, str, bgColor);
                }
            }
        }
    }

    // 解析
    private void parsePoints(Gson gson, String str, int bgColor) {
        //三维数组
        List<List<List<Double>>> arrayList =
                gson.fromJson(str, new TypeToken<List<List<List<Double>>>>() {
                }.getType());
        // The coordinates string is read as rings of [lng, lat] pairs; each ring with more than
        // two positions becomes one shape.
        for (List<List<Double>> listPoint : arrayList) {
            if (listPoint.size() > 2) {
                boolean contiguous = false;
                for (List<Double> listElement : listPoint) {
                    // Only two-value positions are used; the order is swapped because addPoint
                    // takes latitude first.
                    if (listElement.size() == 2) {
                        boolean isAddPoint = addPoint(listElement.get(1), listElement.get(0), contiguous);
                        if (isAddPoint) {
                            // contiguous turns true after the first point addPoint accepts, so
                            // drawNoFlyZone learns whether the ring added any point.
                            contiguous = true;
                        }
                    }
                }
                // Type 2 is passed for feature and OpenAIP polygons; airport polygons use 3.
                drawNoFlyZone(2, bgColor, contiguous, 0);
            }
        }
    }

    /**
     * Draws each ring of a multi-polygon feature as a separate shape with the colour
     * getAreaZoneSetting picked.
     */
    private void parsePoints(RxFeaturesBean mFeaturesBean, int bgColor) {
        List<List<RxLngLat>> multiplePoints = mFeaturesBean.getMMultiple();
        for (List<RxLngLat> listPoint : multiplePoints) {
            boolean contiguous = false;
            for (RxLngLat mAirportPoint : listPoint) {
                double lat = mAirportPoint.getLat();
                double lng = mAirportPoint.getLng();
                boolean isAddPoint = addPoint(lat, lng, contiguous);
                if (isAddPoint) {
                    contiguous = true;
                }
            }
            drawNoFlyZone(2, bgColor, contiguous, 0);
        }
    }

    /**
     * A sub-area without polygon points is a circle, filtered by the same 100 km rule as airports
     * but with alpha 64.
     */
    private void parsePoints(AirportSubModel mAirportSubModel) {
        if (mAirportSubModel.getPolygonPoints() == null) {
            int radius = (int) mAirportSubModel.getRadius();
            double distance = getDistance(mCurrentLat, mCurrentLon, mAirportSubModel.getLat(), mAirportSubModel.getLng());
            if (distance < 100000 - radius) {//100km
                int alpha = 64;
                int bgColor = AppUtils.hexToColorIntWithAlpha(mAirportSubModel.getColor(), alpha);
                RxLngLat rxLngLat = new RxLngLat(mAirportSubModel.getLat(), mAirportSubModel.getLng(), radius, (int) mAirportSubModel.getHeight());
                rxLngLats.add(rxLngLat);
                drawPoint(mAirportSubModel.getLat(), mAirportSubModel.getLng(), bgColor, radius);
            }
        } else {
            // contiguous follows the same rule as the other parsers: true once any point is
            // accepted.
            boolean contiguous = false;
            for (RxLngLat listPoint : mAirportSubModel.getPolygonPoints()) {
                double lat = listPoint.getLat();
                double lng = listPoint.getLng();
                boolean isAddPoint = addPoint(lat, lng, contiguous);
                if (isAddPoint) {
                    contiguous = true;
                }
            }
            int alpha = 80;
            int bgColor = AppUtils.hexToColorIntWithAlpha(mAirportSubModel.getColor(), alpha);
            int height = (int) mAirportSubModel.getHeight();
            if (height != 0) {
                bgColor = 0x30FFFF00;
            }
            drawNoFlyZone(3, bgColor, contiguous, height);
        }
    }

    /**
     * getPolygon_points must not be null here; refreshAreaZoneData checks that before calling.
     */
    private void parsePoints(AirportModel mFeaturesBean) {
        boolean contiguous = false;
        for (RxLngLat listPoint : mFeaturesBean.getPolygon_points()) {
            double lat = listPoint.getLat();
            double lng = listPoint.getLng();
            boolean isAddPoint = addPoint(lat, lng, contiguous);
            if (isAddPoint) {
                contiguous = true;
            }
        }
        int alpha = 80;
        int bgColor = AppUtils.hexToColorIntWithAlpha(mFeaturesBean.getColor(), alpha);
        int height = (int) mFeaturesBean.getHeight();
        if (height != 0) {
            bgColor = 0x30FFFF00;
        }
        drawNoFlyZone(3, bgColor, contiguous, height);
    }

    /**
     * A GeoJSON point is [lng, lat]; any other length is ignored.
     */
    private void parseOval(Gson gson, String str, int bgColor) {
        List<Double> arrayList =
                gson.fromJson(str, new TypeToken<List<Double>>() {
                }.getType());
        if (arrayList.size() == 2) {
            double lng = arrayList.get(0);
            double lat = arrayList.get(1);
            // Every OpenAIP point gets the fixed radius 6500.
            drawPoint(lat, lng, bgColor, 6500);
        }
    }

    /**
     * Maps a category string to a fill colour, or to -1 when the matching show flag in the
     * settings is off or the category is never drawn. A null category or an unmatched string gets
     * the default 0x6BFF0000.
     */
    private int getAreaZoneSetting(String mDetailedCategory) {
        if (mDetailedCategory == null) {
            return 0x6BFF0000;
        }
        AppFlyzoneSettingsUtil instance = AppFlyzoneSettingsUtil.getInstance();
        // The first substring that matches decides, so order matters: "power:plant" and
        // "railway:station" are checked before the general "power:" and "railway:" branch, which
        // would otherwise hide them.
        if (mDetailedCategory.contains("aeroway")) {
            return instance.showAeroway ? 0x6BFF0000 : -1;
        } else if (mDetailedCategory.contains("military")) {
            return instance.showMilitary ? 0x6BFF0000 : -1;
        } else if (mDetailedCategory.contains("navigation:hazard")) {
            return instance.showHazard ? 0x68FF1010 : -1;
        } else if (mDetailedCategory.contains("prohibited")) {
            return instance.showProhibited ? 0x6BFF0000 : -1;
        } else if (mDetailedCategory.contains("amenity:charging_station")
                || mDetailedCategory.contains("amenity:fuel")
                || mDetailedCategory.contains("power:plant")
                || mDetailedCategory.contains("power:substation")
                || mDetailedCategory.contains("railway:station")) {
            return instance.showAmenityChargingStation ? 0x64FF3030 : -1;
        } else if (mDetailedCategory.contains("amenity:school")
                || mDetailedCategory.contains("amenity:kindergarten")
                || mDetailedCategory.contains("amenity:university")) {
            return instance.showAmenitySchool ? 0x60FF4040 : -1;
        } else if (mDetailedCategory.contains("amenity:hospital")) {
            return instance.showAmenityHospital ? 0x64FF3030 : -1;
        } else if (mDetailedCategory.contains("amenity:fire_station")) {
            return instance.showAmenityFireStation ? 0x68FF2020 : -1;
        } else if (mDetailedCategory.contains("amenity:police")) {
            return instance.showAmenityPolice ? 0x68FF1010 : -1;
        } else if (mDetailedCategory.contains("amenity:prison")) {
            return instance.showAmenityPrison ? 0x68FF1010 : -1;
        } else if (mDetailedCategory.contains("leisure:park")
                || mDetailedCategory.contains("leisure:nature_reserve")) {
            return instance.showPark ? 0x60FF5050 : -1;
        } else if (mDetailedCategory.contains("landuse:cemetery")) {
            return instance.showLanduseCemetery ? 0x60FF5050 : -1;
        } else if (mDetailedCategory.contains("sport:")
                || mDetailedCategory.contains("leisure:stadium")) {
            // Sport and stadium categories are governed by showLanduseCemetery, the same flag as
            // cemeteries.
            return instance.showLanduseCemetery ? 0x64FF3030 : -1;
        } else if (mDetailedCategory.contains("aerialway:")
                || mDetailedCategory.contains("building:")
                || mDetailedCategory.contains("highway:")
                || mDetailedCategory.contains("man_made:")
                || mDetailedCategory.contains("railway:")
                || mDetailedCategory.contains("power:")) {
            // These general prefixes are always hidden, whatever the settings.
            return -1;
        }
        return 0x6BFF0000;
    }

    private SensorManager mSensorManager;

    // 传感器
    private Sensor acc_sensor;

    // 传感器
    private Sensor mag_sensor;

    /**
     * Each event updates one filtered vector and then recomputes the orientation from both, so one
     * sensor's event also uses the other sensor's latest filtered values.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues[0] = alpha * accelerometerValues[0] + (1 - alpha) * event.values[0];
                accelerometerValues[1] = alpha * accelerometerValues[1] + (1 - alpha) * event.values[1];
                accelerometerValues[2] = alpha * accelerometerValues[2] + (1 - alpha) * event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues[0] = alpha * magneticValues[0] + (1 - alpha) * event.values[0];
                magneticValues[1] = alpha * magneticValues[1] + (1 - alpha) * event.values[1];
                magneticValues[2] = alpha * magneticValues[2] + (1 - alpha) * event.values[2];
            }

            // R is the rotation matrix and DIP the inclination matrix that getRotationMatrix
            // fills; both are 3x3 in row-major order.
            float[] R = new float[9];
            float[] DIP = new float[9];
            float[] values = new float[3];
            boolean unSupportSensors = false;
            // getRotationMatrix returns true only when it produced a matrix; the update below runs
            // only in that case.
            unSupportSensors = SensorManager.getRotationMatrix(R, DIP,
                    accelerometerValues, magneticValues);
            SensorManager.getOrientation(R, values);
            double elevation = SensorManager.getInclination(DIP);

            // Azimuth in radians is turned into whole degrees; negative values are moved into 0 to
            // 359.
            int number = (int) Math.toDegrees(values[0]);
            if (number < 0) {
                number = 360 + number;
            }

            // 处理跨越正北方向角度时的平滑性
            if (Math.abs(compassNumber - number) < 180) { // 正常情况
                if (Math.abs(compassNumber - number) > SmoothThresholdCompass) { // 超过阀值不做处理
                    // 不做处理
                } else {
                    // Example: compassNumber 10 and new reading 12 give 10 + 0.95 × 2 = 11.9,
                    // truncated to 11.
                    number = (int) (compassNumber + SmoothFactorCompass
                            * (number - compassNumber));
                }
            } else {
                // Wrap case: the real gap is 360 minus the raw difference, and the same 2-degree
                // threshold applies to it.
                if ((360.0 - Math.abs(number - compassNumber)) > SmoothThresholdCompass) { // 超过阀值不做处理
                    // 不做处理
                } else {
                    if (compassNumber > number) { // 从0临界点左侧跨越
                        // Example: compassNumber 359 and reading 1 give (359 + 0.95 × 2 + 360) %
                        // 360 = 0.9, truncated to 0.
                        number = (int) (((compassNumber + SmoothFactorCompass
                                * (((360 + number) - compassNumber) % 360)) + 360) % 360);
                    } else { // 从0临界点右侧跨越
                        number = (int) (((compassNumber - SmoothFactorCompass
                                * (((360 - number) + compassNumber) % 360)) + 360) % 360);
                    }
                }
            }

            // Changes smaller than one degree are dropped, so listeners see only whole-degree
            // steps.
            if (Math.abs(compassNumber - number) >= 1 && unSupportSensors) {
                // 更新
                compassNumber = number;

                pitchNumber = (int) Math.toDegrees(values[1]);

                rollNumber = (int) Math.toDegrees(values[2]);

                elevationNumber = (int) Math.toDegrees(elevation);

                // Combines rows 3 to 5 of DIP with the columns of R and projects the filtered
                // magnetic vector onto the result, then truncates it to an int.
                henceValue = (int) ((DIP[3] * R[0] + DIP[4] * R[3] + DIP[5] * R[6])
                        * magneticValues[0]
                        + (DIP[3] * R[1] + DIP[4] * R[4] + DIP[5] * R[7])
                        * magneticValues[1]
                        + (DIP[3] * R[2] + DIP[4] * R[5] + DIP[5] * R[8]) * magneticValues[2]);

                if (isPortrait) {
                    mCurrentDirection = compassNumber;
                } else {
                    // Landscape adds 90 without wrapping, so the value can run from 90 up to 449.
                    mCurrentDirection = compassNumber + 90;
                }
                // The subclass rotates its phone marker first; then the listener, if set, is told
                // the same heading.
                setPhoneDirection(mCurrentDirection);
                if (mRxMapListener != null) {
                    mRxMapListener.onDirectionChanged(mCurrentDirection);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are only logged; they do not affect the heading.
            Dbug.i(TAG, "onAccuracyChanged= " + accuracy);
        }
    };
}
