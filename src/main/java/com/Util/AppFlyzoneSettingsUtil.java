/*
 * Holds the app-wide no-fly-zone state. This includes zone features parsed from two input shapes,
 * chosen by FROM_ALTITUDEANGEL, an airport list read from an asset, thirteen per-category display
 * switches, and bbox, a list of recorded centre coordinates. Incoming beans go through the add or
 * parseLocal methods, whose parsers keep Polygon features in mRxFeaturesBeanSet or mSetOpenaip and
 * attach converted point lists to LineString geometries. saveAreaZoneData records the current
 * centre in bbox and writes bbox plus the matching set as JSON to rx_area.txt. getUpdateFlyZone
 * then reads bbox to report whether a position is covered. The singleton is created lazily without
 * locking.
 */
package com.Util;

import android.content.Context;

import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alrenia.bean.map.AirportModel;
import com.alrenia.bean.map.FeaturesBean;
import com.alrenia.bean.map.FlyMapDataBean;
import com.alrenia.bean.map.FlyMapOpenaipDataBean;
import com.alrenia.bean.map.FlyMapOpenaipItemBean;
import com.alrenia.bean.map.GeometryBean;
import com.alrenia.bean.map.PropertiesBean;
import com.alrenia.bean.map.RxFeaturesBean;
import com.alrenia.bean.map.RxFlyMapDataBean;
import com.alrenia.bean.map.RxLngLat;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.text.Charsets;

public class AppFlyzoneSettingsUtil {

    private static AppFlyzoneSettingsUtil instance = null;
    /**
     * Mutable switch that picks the save method and the bbox coverage test. Both branches share
     * the same bbox list.
     */
    public static boolean FROM_ALTITUDEANGEL = true;
    public static final boolean FROM_RX = true;

    private AppFlyzoneSettingsUtil() {
    }

    public static AppFlyzoneSettingsUtil getInstance() {

        if (instance == null) {
            instance = new AppFlyzoneSettingsUtil();
        }
        return instance;
    }

    /**
     * Centre that saveAreaZoneData appends to bbox, so it should be set before saving.
     */
    public double cLatitude;
    public double cLongitude;
    public ArrayList<AirportModel> mAirportModelArrayList = new ArrayList<>();
    /**
     * Concurrent sets, so they can be iterated while a parser adds to them. Duplicates are
     * filtered by the beans' equals and hashCode.
     */
    public Set<RxFeaturesBean> mRxFeaturesBeanSet = new CopyOnWriteArraySet<>();
    public Set<FlyMapOpenaipItemBean> mSetOpenaip = new CopyOnWriteArraySet<>();

    public boolean shouldShowTips = true;
    public boolean shouldDrawFlyZone = false;

    /**
     * Packed copy of the thirteen show flags. The index order must stay the same in
     * getLimitFlyArray and updateLimitFlyArray.
     */
    private boolean[] limitFlyArray = new boolean[13];
    /**
     * Flat list of coordinate pairs as written by the save methods: longitude at each even index,
     * latitude at the next odd one. For example, [lng0, lat0, lng1, lat1] holds two centres.
     */
    private List<Double> bbox = new ArrayList<>();

    public boolean showAeroway = true,
            showMilitary = true,
            showHazard = true,
            showProhibited = true,
            showAmenityPolice = true,
            showAmenityPrison = true,
            showAmenityHospital = true,
            showAmenityFireStation = true,
            showAmenityChargingStation = true,
            showAmenitySchool = true,
            showSport = true,
            showPark = true,
            showLanduseCemetery = true;

    /**
     * Refills the array from the current flags and returns the internal array itself. Edits to it
     * take effect once updateLimitFlyArray is called.
     */
    public boolean[] getLimitFlyArray() {
        limitFlyArray[0] = showAeroway;
        limitFlyArray[1] = showMilitary;
        limitFlyArray[2] = showHazard;
        limitFlyArray[3] = showProhibited;
        limitFlyArray[4] = showAmenityPolice;
        limitFlyArray[5] = showAmenityPrison;
        limitFlyArray[6] = showAmenityHospital;
        limitFlyArray[7] = showAmenityFireStation;
        limitFlyArray[8] = showAmenityChargingStation;
        limitFlyArray[9] = showAmenitySchool;
        limitFlyArray[10] = showSport;
        limitFlyArray[11] = showPark;
        limitFlyArray[12] = showLanduseCemetery;
        return limitFlyArray;
    }

    /**
     * Adopts the caller's array as the backing store, so it must hold at least 13 entries, then
     * copies those entries into the flags.
     */
    public void setLimitFlyArray(boolean[] array) {
        limitFlyArray = array;
        updateLimitFlyArray();
    }

    public void updateLimitFlyArray() {
        showAeroway = limitFlyArray[0];
        showMilitary = limitFlyArray[1];
        showHazard = limitFlyArray[2];
        showProhibited = limitFlyArray[3];
        showAmenityPolice = limitFlyArray[4];
        showAmenityPrison = limitFlyArray[5];
        showAmenityHospital = limitFlyArray[6];
        showAmenityFireStation = limitFlyArray[7];
        showAmenityChargingStation = limitFlyArray[8];
        showAmenitySchool = limitFlyArray[9];
        showSport = limitFlyArray[10];
        showPark = limitFlyArray[11];
        showLanduseCemetery = limitFlyArray[12];
    }

    public boolean getUpdateFlyZone(double lat, double lon) {
        // Both a Double.MIN_VALUE pair and a (0, 0) pair count as no position, so no update is
        // reported.
        if (lat == Double.MIN_VALUE && lon == Double.MIN_VALUE)
            return false;

        if (lat == 0 && lon == 0)
            return false;

        Dbug.i("禁飞区数据", "size=" + mRxFeaturesBeanSet.size());
        // With both sets empty nothing has been loaded yet, so any real position reports that an
        // update is needed.
        if (mSetOpenaip.size() == 0 && mRxFeaturesBeanSet.size() == 0)
            return true;

        if (FROM_ALTITUDEANGEL) {
            if (bbox != null && bbox.size() > 0) {
                // GpsUtil.getFlyAreaNum gives two integer codes, which are compared with each bbox
                // pair truncated by intValue. For example, a stored pair 113.9, 22.5 matches codes
                // 113 and 22, and the method returns false.
                int[] mLocalCode = GpsUtil.getFlyAreaNum(lat, lon);
                for (int k = 0; k < bbox.size() / 2; k++) {
                    if (mLocalCode[0] == bbox.get(k * 2).intValue() && mLocalCode[1] == bbox.get(k * 2 + 1).intValue()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            if (bbox != null && bbox.size() > 0) {
                for (int k = 0; k < bbox.size() / 2; k++) {
                    // The odd index is passed as latitude and the even index as longitude. Any
                    // recorded centre closer than 250 * 1000, in the units GpsUtil.getDistance
                    // returns, counts as covered.
                    double distance = GpsUtil.getDistance(lat, lon, bbox.get(k * 2 + 1), bbox.get(k * 2));
                    if (distance < 250 * 1000) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public void saveAreaZoneData() {
        if (FROM_ALTITUDEANGEL) {
            saveAreaZoneData_1();
        } else {
            saveAreaZoneData_openaip();
        }
    }

    /**
     * Parses every bean into the shared set, then clears the caller's list, so the list is empty
     * afterwards.
     */
    public void addAreaZoneData(List<FlyMapDataBean> mFlyMapDataBeans) {
        Gson gson = new GsonBuilder().create();

        if (mFlyMapDataBeans == null || mFlyMapDataBeans.size() == 0)
            return;

        for (FlyMapDataBean flyMapDataBean : mFlyMapDataBeans) {
            parseFlyMapDataBean(flyMapDataBean, gson);
        }

        mFlyMapDataBeans.clear();
    }

    public void addAreaZoneData(RxFlyMapDataBean mFlyMapDataBeans) {
        Gson gson = new GsonBuilder().create();

        if (mFlyMapDataBeans == null)
            return;

        parseFlyMapDataBean(mFlyMapDataBeans, gson);
    }

    public void parseLocalAreaZoneData(RxFlyMapDataBean mFlyMapDataBeans) {
        // Replaces bbox with the loaded bean's list, so coverage checks and later saves use the
        // loaded centres. The bean must not be null, because getBbox runs before any check.
        bbox = mFlyMapDataBeans.getBbox();
        Gson gson = new GsonBuilder().create();

        parseFlyMapDataBean(mFlyMapDataBeans, gson);
    }

    private void saveAreaZoneData_1() {
        Gson gson = new GsonBuilder().create();
        RxFlyMapDataBean mFlyMapDataBeans = new RxFlyMapDataBean();

        // Appends the centre as a longitude, latitude pair unless both values already occur
        // somewhere in bbox. The match is by value anywhere in the list, not by pair position.
        if (!bbox.contains(cLongitude) || !bbox.contains(cLatitude)) {
            bbox.add(cLongitude);
            bbox.add(cLatitude);
        }
        mFlyMapDataBeans.setBbox(bbox);

        // Copies the concurrent set into a list for serialization.
        mFlyMapDataBeans.setFeatures(new ArrayList<>(getInstance().mRxFeaturesBeanSet));

        String jsons = gson.toJson(mFlyMapDataBeans, new TypeToken<RxFlyMapDataBean>() {
        }.getType());
        FileUtil.writeStringToSD(PathUtil.VERSION_PATH, "rx_area.txt", jsons, true);
    }

    /**
     * Handles the FlyMapDataBean shape and skips features that lack geometry or properties.
     * LineString positions become RxLngLat lists on the geometry. Qualifying Polygons are copied
     * into new RxFeaturesBean entries with their raw coordinates. Ring lists for those entries are
     * built only by the RxFlyMapDataBean parser.
     */
    private void parseFlyMapDataBean(FlyMapDataBean mFlyMapDataBeans, Gson gson) {
        if (mFlyMapDataBeans != null) {
            List<FeaturesBean> features = mFlyMapDataBeans.getFeatures();
            if (features != null) {
                for (FeaturesBean mFlyMapDataBean : features) {
                    if (mFlyMapDataBean == null) {
                        continue;
                    }
                    GeometryBean bean = mFlyMapDataBean.getGeometry();
                    PropertiesBean properties = mFlyMapDataBean.getProperties();
                    if (bean != null && properties != null) {
                        if ("Point".equals(bean.getType())) {
                            List<Double> mLngLat = gson.fromJson(bean.getCoordinates().toString(), new TypeToken<List<Double>>() {
                            }.getType());
                            double mLngDouble = mLngLat.get(0);
                            double mLatDouble = mLngLat.get(1);
                        } else if ("LineString".equals(bean.getType())) {
                            List<List<Double>> points = gson.fromJson(bean.getCoordinates().toString(), new TypeToken<List<List<Double>>>() {
                            }.getType());
                            List<RxLngLat> mLngLatList = new ArrayList<>();
                            for (List<Double> point : points) {
                                // Only two-element positions are kept, with longitude and latitude
                                // swapped. For example, [114.1, 22.3] becomes RxLngLat(22.3,
                                // 114.1), while a three-element position is dropped.
                                if (point.size() == 2) {
                                    double mLngDouble = point.get(0);
                                    double mLatDouble = point.get(1);
                                    mLngLatList.add(new RxLngLat(mLatDouble, mLngDouble));
                                }
                            }
                            if (mLngLatList.size() > 0) {
                                bean.setMultiple(mLngLatList);
                            }
                        } else if ("Polygon".equals(bean.getType())) {

                            String detailedCategory = properties.getDetailedCategory();
                            // A null category excludes the polygon, and so does any category
                            // containing one of the four prefixes. For example, "landuse:cemetery"
                            // is kept and "building:yes" is not.
                            if (detailedCategory != null && !detailedCategory.contains("aerialway:")
                                    && !detailedCategory.contains("building:")
                                    && !detailedCategory.contains("highway:")
                                    && !detailedCategory.contains("man_made:")) {
                                RxFeaturesBean rxFeaturesBean = new RxFeaturesBean();
                                rxFeaturesBean.setCoordinates(mFlyMapDataBean.getGeometry().getCoordinates());
                                rxFeaturesBean.setId(mFlyMapDataBean.getId());
                                rxFeaturesBean.setName(mFlyMapDataBean.getProperties().getName());
                                rxFeaturesBean.setDetailedCategory(mFlyMapDataBean.getProperties().getDetailedCategory());
                                rxFeaturesBean.setGeometryType(mFlyMapDataBean.getGeometry().getType());
                                getInstance().mRxFeaturesBeanSet.add(rxFeaturesBean);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same rules to RxFeaturesBean, but stores the bean itself and expands its Polygon
     * coordinates into ring lists.
     */
    private void parseFlyMapDataBean(RxFlyMapDataBean mFlyMapDataBeans, Gson gson) {
        if (mFlyMapDataBeans != null) {
            List<RxFeaturesBean> features = mFlyMapDataBeans.getFeatures();
            if (features != null) {
                for (RxFeaturesBean mFlyMapDataBean : features) {
                    if (mFlyMapDataBean == null) {
                        continue;
                    }
                    if ("Point".equals(mFlyMapDataBean.getGeometryType())) {
                        List<Double> mLngLat = gson.fromJson(mFlyMapDataBean.getCoordinates().toString(), new TypeToken<List<Double>>() {
                        }.getType());
                        double mLngDouble = mLngLat.get(0);
                        double mLatDouble = mLngLat.get(1);
                    } else if ("LineString".equals(mFlyMapDataBean.getGeometryType())) {
                        List<List<Double>> points = gson.fromJson(mFlyMapDataBean.getCoordinates().toString(), new TypeToken<List<List<Double>>>() {
                        }.getType());
                        List<RxLngLat> mLngLatList = new ArrayList<>();
                        for (List<Double> point : points) {
                            if (point.size() == 2) {
                                double mLngDouble = point.get(0);
                                double mLatDouble = point.get(1);
                                mLngLatList.add(new RxLngLat(mLatDouble, mLngDouble));
                            }
                        }
                        if (mLngLatList.size() > 0) {
                            mFlyMapDataBean.setMultiple(mLngLatList);
                        }
                    } else if ("Polygon".equals(mFlyMapDataBean.getGeometryType())) {

                        String detailedCategory = mFlyMapDataBean.getDetailedCategory();
                        if (detailedCategory != null && !detailedCategory.contains("aerialway:")
                                && !detailedCategory.contains("building:")
                                && !detailedCategory.contains("highway:")
                                && !detailedCategory.contains("man_made:")) {
                            // 多面表面
                            List<List<List<Double>>> coordinates = gson.fromJson(mFlyMapDataBean.getCoordinates().toString(), new TypeToken<List<List<List<Double>>>>() {
                            }.getType());
                            for (List<List<Double>> list : coordinates) {
                                if (list.size() > 2) {
                                    List<RxLngLat> mLngLatList = new ArrayList<>();
                                    for (List<Double> points : list) {
                                        if (points.size() == 2) {
                                            double mLngDouble = points.get(0);
                                            double mLatDouble = points.get(1);
                                            mLngLatList.add(new RxLngLat(mLatDouble, mLngDouble));
                                        }
                                    }
                                    if (mLngLatList.size() > 0) {
                                        mFlyMapDataBean.addMMultiple(mLngLatList);
                                    }
                                }
                            }

                            // The bean is added even if none of its rings produced points.
                            getInstance().mRxFeaturesBeanSet.add(mFlyMapDataBean);
                        }
                    }
                }
            }
        }
    }

    private void saveAreaZoneData_openaip() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        FlyMapOpenaipDataBean mFlyMapDataBeans = new FlyMapOpenaipDataBean();

        if (!bbox.contains(cLongitude) || !bbox.contains(cLatitude)) {
            bbox.add(cLongitude);
            bbox.add(cLatitude);
        }
        mFlyMapDataBeans.setBbox(bbox);

        mFlyMapDataBeans.setItems(new ArrayList<>(getInstance().mSetOpenaip));

        String jsons = gson.toJson(mFlyMapDataBeans, new TypeToken<FlyMapOpenaipDataBean>() {
        }.getType());
        FileUtil.writeStringToSD(PathUtil.VERSION_PATH, "rx_area.txt", jsons, true);
    }

    public void addAreaZoneData_openaip(FlyMapOpenaipDataBean mFlyMapDataBeans) {
        Gson gson = new GsonBuilder().create();

        if (mFlyMapDataBeans == null)
            return;

        parseFlyMapDataBean_openaip(mFlyMapDataBeans, gson);
    }

    public void parseLocalAreaZoneData_openaip(FlyMapOpenaipDataBean mFlyMapDataBeans) {
        bbox = mFlyMapDataBeans.getBbox();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        parseFlyMapDataBean_openaip(mFlyMapDataBeans, gson);
    }

    /**
     * Stores Polygon items only, and stores them unchanged. LineStrings get converted point lists
     * but are not stored. Null and other geometries are skipped.
     */
    private void parseFlyMapDataBean_openaip(FlyMapOpenaipDataBean mFlyMapDataBeans, Gson gson) {
        if (mFlyMapDataBeans != null) {
            List<FlyMapOpenaipItemBean> items = mFlyMapDataBeans.getItems();
            if (items != null) {
                for (FlyMapOpenaipItemBean mFlyMapDataBean : items) {
                    if (mFlyMapDataBean == null) {
                        continue;
                    }

                    GeometryBean mGeometry = mFlyMapDataBean.getGeometry();
                    if (mGeometry == null) {
                        continue;
                    }
                    if ("Point".equals(mGeometry.getType())) {
                        List<Double> mLngLat = gson.fromJson(mGeometry.getCoordinates().toString(), new TypeToken<List<Double>>() {
                        }.getType());
                        double mLngDouble = mLngLat.get(0);
                        double mLatDouble = mLngLat.get(1);
                    } else if ("LineString".equals(mGeometry.getType())) {
                        List<List<Double>> points = gson.fromJson(mGeometry.getCoordinates().toString(), new TypeToken<List<List<Double>>>() {
                        }.getType());
                        List<RxLngLat> mLngLatList = new ArrayList<>();
                        for (List<Double> point : points) {
                            if (point.size() == 2) {
                                double mLngDouble = point.get(0);
                                double mLatDouble = point.get(1);
                                mLngLatList.add(new RxLngLat(mLatDouble, mLngDouble));
                            }
                        }
                        if (mLngLatList.size() > 0) {
                            mGeometry.setMultiple(mLngLatList);
                        }
                        // This continue skips the add below, so LineString items never reach
                        // mSetOpenaip.
                        continue;
                    } else if ("Polygon".equals(mGeometry.getType())) {
                        // 多边形原样保存
                    } else {
                        continue;
                    }
                    getInstance().mSetOpenaip.add(mFlyMapDataBean);

                }
            }
        }
    }

    /**
     * Reads the Airport.json asset as UTF-8 and parses it into airport models. Any exception
     * replaces the list with an empty one.
     */
    public void parseLocalAirport(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("Airport.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String jsonSting = new String(buffer, Charsets.UTF_8);
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<AirportModel>>() {
            }.getType();
            mAirportModelArrayList = gson.fromJson(jsonSting, listType);
        } catch (Exception e) {
            mAirportModelArrayList = new ArrayList<>();
        }
    }
}
