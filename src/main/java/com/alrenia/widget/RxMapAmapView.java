/*
 * Hosts an AMap map view and draws several things on it: the phone's position with a range circle;
 * aircraft, home and find-drone markers; user-placed waypoints; and fly-zone circles, lines and
 * polygons. The host must call initView first, which registers the listener, loads marker icons
 * and binds the map, and then forward the activity lifecycle calls so the map view pauses, resumes
 * and is destroyed with it. Map and POI taps go through mapTouch to add waypoints or a single self
 * point within 1000 of the phone, and marker taps select or delete them by z-index. Fly-zone
 * vertices are buffered by addPoint and passed as copies by drawNoFlyZone to a Handler that draws
 * them on the thread that built the view. Location fixes update the shared application location
 * and the range circle, then notify the listener.
 */
package com.alrenia.widget;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;

import com.Util.GpsUtil;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.IReGeoLocationCallback;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.map.RxLngLat;
import com.alrenia.bean.map.WaypointInfo;
import com.alrenia.interfaces.RxMapListener;
import com.alrenia.rxdrone.MainApplication;
import com.alrenia.rxdrone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the base map view on AMap and is itself the map-click, marker-click and POI-click
 * listener, registered in initMap.
 */
public class RxMapAmapView extends RxMapBaseView implements AMap.OnMapClickListener, AMap.OnMarkerClickListener, AMap.OnPOIClickListener {
	private MapView mMapView;
	private AMap mMap;

	/**
	 * Carries drawing work to the thread that constructs the view: what 100 draws a circle, 101 a
	 * line and 102 a polygon. It is built without an explicit looper, so that thread must have
	 * one.
	 */
	Handler mHandler;

	/**
	 * Time of the last map or POI tap in milliseconds; onMarkerClick ignores marker clicks within
	 * 200 ms of it.
	 */
	long mapTouchTime = 0;

	/**
	 * Set in onPause from whether the my-location layer was on, so onResume can turn it back on;
	 * disableMyLocation clears it.
	 */
	private boolean mResumeMyLocation = false;

	private AMapLocationClient mLocationClient;
	private UiSettings mUiSetting;

	// 自己的标记
	private Marker cPlaneMaker, cRthMaker, cSelfPlaneMaker;
	/**
	 * Circle of radius 1000 around the phone, moved on each location fix; it matches the 1000
	 * limit mapTouch puts on new points.
	 */
	private Circle mRangCircle;
	// 寻找飞机的标记
	private Marker findPlaneMaker;
	/**
	 * Line from the phone to the find-drone marker; updateFindDrone creates it together with
	 * findPlaneMaker, and resetFindDronePlace and onDestroy remove both together.
	 */
	private Polyline mFindPlacePolyline;

	/**
	 * Waypoint marker now showing the selected icon, or null; it gets its numbered icon back
	 * before another is selected or a new point is added.
	 */
	private Marker selectMarker;
	/**
	 * Waypoint markers in route order. Entry i matches wayPointList entry i and has z-index i,
	 * which markerClick reads back as the point id; waypointLines holds the segments between
	 * consecutive markers.
	 */
	private List<Marker> waypointMarkers = new ArrayList<>();
	private List<Polyline> waypointLines = new ArrayList<>();

	/**
	 * Vertices buffered by addPoint until drawNoFlyZone turns them into one shape and clears the
	 * buffer.
	 */
	private List<LatLng> mNoFlyZoneLatLngs = new ArrayList<>();
	/**
	 * Zone circles and polylines, kept only so clearFlyzoneOverlay can remove them.
	 */
	private List<BaseOverlay> mNoFlyZoneOverlayLists = new ArrayList<>();
	/**
	 * Zone polygons, kept apart because isInNoFlyzone tests the aircraft position against each
	 * one.
	 */
	private List<Polygon> mNoFlyZonePolygonLists = new ArrayList<>();

	/**
	 * Vertex copies of in-range zones; drawNoFlyZone files each into the no-fly or limit list by
	 * zone height.
	 */
	List<List<LatLng>> noflyzonePointsList = new ArrayList<>();
	List<List<LatLng>> limitflyzonePointsList = new ArrayList<>();

	// 定位图层显示方式
	private int mCurrentMode = 5;

	private BitmapDescriptor cPointBitmap, cPointBitmapPre;
	private BitmapDescriptor planeBitmap, rthBitmap, findPlaneBitmap, myLocationBitmap;
	private Bitmap compassBitmap;
	/**
	 * One icon per waypoint index, built from bitmapMaker; mapTouch and updateWaypointState give
	 * marker i icon i.
	 */
	private List<BitmapDescriptor> waypointBitmapLists;

	public RxMapAmapView(Context context) {
		super(context);
		initRxMapView(context);
	}

	public RxMapAmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRxMapView(context);
	}

	public RxMapAmapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initRxMapView(context);
	}

	public RxMapAmapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initRxMapView(context);
	}

	/**
	 * Shared by all four constructors: inflates the layout holding the MapView and creates the
	 * drawing handler; the map itself is bound later, in initView.
	 */
	private void initRxMapView(Context context) {
		mContext = context;
		inflate(context, R.layout.view_rx_map_amap, this);
		mApplication = MainApplication.getApplication();

		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						// The public drawPoint puts color in arg1 and range in arg2, so they are
						// passed here in the private method's radius, color order.
						drawPoint((LatLng) msg.obj, msg.arg2, msg.arg1);
						break;
					case 101:
						drawLine((List<LatLng>) msg.obj, 0xaaff0000);
						break;
					case 102:
						List<LatLng> points = (List<LatLng>) msg.obj;
						drawPolygons(points, msg.arg1);
						break;
				}
				return false;
			}
		});
	}

	@Override
	public void initView(Bundle savedInstanceState, RxMapListener listener) {
		registeredListener(listener);

		initPlaneBitmap();
		// 初始化地图
		initMap(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mMapView != null) {
			mMapView.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void enableMyLocation() {
		// Returns quietly when neither fine nor coarse location is granted; either one is enough.
		if (ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		startMapLocal();
	}

	@Override
	public void disableMyLocation() {
		// Also clears mResumeMyLocation so a later onResume does not turn the layer back on.
		if (mMap != null) mMap.setMyLocationEnabled(false);
		mResumeMyLocation = false;
		if (null != mLocationClient) {
			mLocationClient.stopLocation();
			mLocationClient = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
		if (mMapView != null) {
			mMapView.onResume();
		}
		// Turns the layer back on only if onPause found it on, and only while a location
		// permission is still granted.
		if (mMap != null && mResumeMyLocation) {
			if (ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			mMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
		if (mMapView != null) {
			mMapView.onPause();
		}
		if (mMap != null) {
			// Record the state before switching the layer off, for onResume.
			mResumeMyLocation = mMap.isMyLocationEnabled();
			mMap.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued draw messages are dropped first, so none runs against the map after it is cleared
		// and set to null below.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		disableMyLocation();
		clearOverlay();
		clearFlyzoneOverlay();
		if (mMap != null) {
			mMap.clear(true);
			mMap.setMyLocationEnabled(false);
		}
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		// remove mark
		if (cPlaneMaker != null) cPlaneMaker.remove();
		cPlaneMaker = null;
		if (cRthMaker != null) cRthMaker.remove();
		cRthMaker = null;
		if (cSelfPlaneMaker != null) cSelfPlaneMaker.remove();
		cSelfPlaneMaker = null;
		if (findPlaneMaker != null) {
			findPlaneMaker.remove();
			findPlaneMaker = null;
		}
		if (selectMarker != null) {
			selectMarker.remove();
			selectMarker = null;
		}
		if (mFindPlacePolyline != null) {
			mFindPlacePolyline.remove();
			mFindPlacePolyline = null;
		}
		if (mRangCircle != null) {
			mRangCircle.remove();
			mRangCircle = null;
		}

		// Icons are recycled after every marker using them is removed; waypointBitmapLists becomes
		// null, so initPlaneBitmap must run again before reuse.
		deinitPlaneBitmap();

		mLocationClient = null;
		mMap = null;
		mMapView = null;
	}


	@Override
	public void animateMapStatus(boolean isZoom) {
		// Falls back to the application's shared location when the phone position is still (0, 0)
		// or (Double.MIN_VALUE, Double.MIN_VALUE). The failure toast shows even when the fallback
		// succeeds, and if the position is still (0, 0) afterwards the camera stays put.
		if (mCurrentLat == 0 && mCurrentLon == 0) {
			ToastUtils.show(R.string.msg_mapgps_fail);
			if (mApplication.mLocation == null) return;
			mCurrentLat = mApplication.mLocation.getLatitude();
			mCurrentLon = mApplication.mLocation.getLongitude();
		}
		if (mCurrentLat == Double.MIN_VALUE && mCurrentLon == Double.MIN_VALUE) {
			ToastUtils.show(R.string.msg_mapgps_fail);
			if (mApplication.mLocation == null) return;
			mCurrentLat = mApplication.mLocation.getLatitude();
			mCurrentLon = mApplication.mLocation.getLongitude();
		}
		if (mCurrentLat == 0 && mCurrentLon == 0) {
			ToastUtils.show(R.string.msg_mapgps_fail);
			return;
		}
		LatLng ll = new LatLng(mCurrentLat, mCurrentLon);
		if (mMap != null){
			// Zoom is two levels below the map's maximum; with isZoom false only the center
			// changes.
			animateMapCenter(ll, mMap.getMaxZoomLevel()-2, isZoom);
		}
		// set phone direction
		setPhoneDirection(mCurrentDirection);
		drawRangCircle();
	}

	@Override
	public void animateMapStatus(boolean isZoom, int zoom, Location desLocation) {
		// Uses desLocation when given, otherwise the phone position; either is used as is, without
		// the GpsUtil step that setMapStatus applies.
		double lat = mCurrentLat;
		double lon = mCurrentLon;
		if (desLocation != null) {
			lat = desLocation.getLatitude();
			lon = desLocation.getLongitude();
		}
		LatLng ll = new LatLng(lat, lon);
		animateMapCenter(ll, zoom, isZoom);
	}

	@Override
	public void animatePlaneStatus(boolean isZoom) {
		// Centers on the converted aircraft position stored by setPlaneState.
		LatLng ll = new LatLng(mShowLat, mShowLon);
		if (mMap != null){
			animateMapCenter(ll, mMap.getMaxZoomLevel()-2, isZoom);
		}
	}

	@Override
	public void setUpViewEventToMapView(MotionEvent mapViewEvent) {
		if (mMap != null) {
			Projection p = mMap.getProjection();
			LatLng latLng = p.fromScreenLocation(new Point((int) mapViewEvent.getX(), (int) mapViewEvent.getY()));

		}

	}

	@Override
	public void setScrollGesturesEnabled(boolean scrollGesturesEnabled) {
		if (null != mUiSetting) {
			mUiSetting.setScrollGesturesEnabled(scrollGesturesEnabled);
		}
	}

	@Override
	public void setAllGesturesEnabled(boolean isEnable) {
		if (null != mUiSetting) {
			mUiSetting.setAllGesturesEnabled(isEnable);
		}
	}

	@Override
	public void setMyLocationEnabled(boolean enable) {
		// Turning the layer off needs no permission; turning it on is skipped when neither
		// location permission is granted.
		if (mMap == null) return;
		if (enable) {
			if (ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		mMap.setMyLocationEnabled(enable);
	}

	@Override
	public void setMapType(int mapType) {
		if (mMap != null) mMap.setMapType(mapType);
	}

	@Override
	public void setMapStatus(double lat, double lon) {
		// The input goes through GpsUtil.wgs84_To_Gcj02, like aircraft and zone points, and the
		// zoom is four levels below maximum.
		RxLngLat rxLngLat = GpsUtil.wgs84_To_Gcj02(lat, lon);
		LatLng ll = new LatLng(rxLngLat.getLat(), rxLngLat.getLng());
		if (mMap != null){
			animateMapCenter(ll, mMap.getMaxZoomLevel()-4, true);
		}
	}

	@Override
	public void setMyLocationConfiguration(int mapMode) {
		// mapMode 0 gives location type 5 and mapMode 1 gives 4, both resetting the bearing to
		// north. mapMode 2 gives 3 and keeps the bearing, and any other value keeps the previous
		// type. isCLocation is true only for 1.
		this.isCLocation = mapMode == 1 ? true : false;
		this.mapMode = mapMode;
		if (mMap != null) {
			if (mapMode == 0) {
				mCurrentMode = 5;
				resetMapRotation();
			} else if (mapMode == 1) {
				mCurrentMode = 4;
				resetMapRotation();
			} else if (mapMode == 2) {
				mCurrentMode = 3;
			}
			// The new type is written back only when the map returns a style.
			MyLocationStyle myLocationStyle = mMap.getMyLocationStyle();
			if (myLocationStyle != null) {
				myLocationStyle.myLocationType(mCurrentMode);
				mMap.setMyLocationStyle(myLocationStyle);
			}
		}
	}

	@Override
	public void resetMapRotation() {
		if (mMap != null) {
			// Bearing 0 through moveCamera, so the map turns back at once, without animation.
			CameraUpdate update = CameraUpdateFactory.changeBearing(0);
			mMap.moveCamera(update);
		}
	}

	@Override
	public void restartLocal() {
		if (mMap != null) {
			if (ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// Switching off then on restarts the map's location updates.
			mMap.setMyLocationEnabled(false);
			mMap.setMyLocationEnabled(true);
			Dbug.i("amap_location_result", "restart map location");
		}
	}

	@Override
	public void deleteAllPoint() {
		clearOverlay();
		wayPointList.clear();
		planePNum = 0;
		selectMarker = null;
		if (cSelfPlaneMaker != null) {
			cSelfPlaneMaker.remove();
			cSelfPlaneMaker = null;
		}
	}

	@Override
	public void deleteOnePoint() {
		// Pops the last entry of each list separately; planePNum follows the marker count, so
		// after removing point 2 of 0..2 the next point is numbered 2.
		if (wayPointList.size() > 0) {
			wayPointList.remove(wayPointList.size() - 1);
		}
		if (waypointMarkers.size() > 0) {
			waypointMarkers.get(waypointMarkers.size() - 1).remove();
			waypointMarkers.remove(waypointMarkers.size() - 1);
			planePNum = waypointMarkers.size();
		}
		if (waypointLines.size() > 0) {
			waypointLines.get(waypointLines.size() - 1).remove();
			waypointLines.remove(waypointLines.size() - 1);
		}
	}

	@Override
	public void setPlaneState(double lat, double lon) {
		// Raw coordinates go to mCurrentPlane* and converted ones to mShow*, which isInNoFlyzone
		// and animatePlaneStatus use. The marker is created on the first call after the map
		// exists, with z-index 103 above the find (102) and home (101) markers, and is not
		// clickable.
		mCurrentPlaneLat = lat;
		mCurrentPlaneLon = lon;
		RxLngLat rxLngLat = GpsUtil.wgs84_To_Gcj02(mCurrentPlaneLat, mCurrentPlaneLon);
		mShowLat = rxLngLat.getLat();
		mShowLon = rxLngLat.getLng();
		if (mMap != null) {
			LatLng ll = new LatLng(mShowLat, mShowLon);
			if (cPlaneMaker == null) {
				MarkerOptions ooC = new MarkerOptions().position(ll).icon(planeBitmap).anchor(0.5f, 0.5f).setFlat(true).zIndex(103);
				cPlaneMaker = mMap.addMarker(ooC);
				cPlaneMaker.setClickable(false);
				cPlaneMaker.setToTop();
			} else {
				cPlaneMaker.setPosition(ll);
				cPlaneMaker.setToTop();
			}
		}
	}

	@Override
	public void setRthState(double lat, double lon) {
		// Home coordinates are drawn as given, with no GpsUtil step.
		mRthLat = lat;
		mRthLon = lon;
		if (mMap != null) {
			LatLng latLng = new LatLng(mRthLat, mRthLon);
			if (cRthMaker == null) {
				MarkerOptions ooC = new MarkerOptions().position(latLng).icon(rthBitmap).anchor(0.5f, 0.5f).setFlat(true).zIndex(101);
				cRthMaker = mMap.addMarker(ooC);
				cRthMaker.setClickable(false);
				cRthMaker.setToTop();
			} else {
				cRthMaker.setPosition(latLng);
				cRthMaker.setToTop();
			}
		}
	}

	@Override
	public void setDroneDirection(float direction) {
		// Before the first setPlaneState there is no marker and the call does nothing.
		if (cPlaneMaker != null) cPlaneMaker.setRotateAngle(direction);
	}

	@Override
	public void setPhoneDirection(float direction) {
	}

	@Override
	public void drawDronePlace(double lat, double lon) {
		// Stores the target so freshDronePlace can redraw the marker and the line from the phone
		// after the phone moves.
		mFindPlaneLat = lat;
		mFindPlaneLon = lon;
		updateFindDrone(mFindPlaneLat, mFindPlaneLon);
	}

	@Override
	public void freshDronePlace() {
		// Skipped when either coordinate is 0, the cleared state set by resetFindDronePlace.
		if (mFindPlaneLat != 0 && mFindPlaneLon != 0) {
			updateFindDrone(mFindPlaneLat, mFindPlaneLon);
		}
	}

	@Override
	public void resetFindDronePlace() {
		mFindPlaneLat = 0;
		mFindPlaneLon = 0;
		if (mMap != null) {
			if (findPlaneMaker != null) {
				findPlaneMaker.remove();
				findPlaneMaker = null;
			}
			if (mFindPlacePolyline != null) {
				mFindPlacePolyline.remove();
				mFindPlacePolyline = null;
			}
		}
	}

	@Override
	public void getCurrentCity(double lat, double lon) {

	}

	@Override
	public void drawPoint(double lat, double lon, int color, int range) {
		RxLngLat rxLngLat = GpsUtil.wgs84_To_Gcj02(lat, lon);
		// The coordinate is converted here, but the circle is drawn later on the handler thread
		// and kept in mNoFlyZoneOverlayLists.
		mHandler.sendMessage(mHandler.obtainMessage(100, color, range, new LatLng(rxLngLat.getLat(), rxLngLat.getLng())));
	}

	@Override
	public boolean addPoint(double lat, double lon, boolean v) {
		// Buffers one converted vertex either way. The result is true only when v is false and
		// getDistance from the phone to the raw point is below 12000.
		if (mNoFlyZoneLatLngs == null) {
			mNoFlyZoneLatLngs = new ArrayList<>();
		}
		RxLngLat rxLngLat = GpsUtil.wgs84_To_Gcj02(lat, lon);
		mNoFlyZoneLatLngs.add(new LatLng(rxLngLat.getLat(), rxLngLat.getLng()));
		return !v && getDistance(mCurrentLat, mCurrentLon, lat, lon) < 12000;
	}

	@Override
	public void drawNoFlyZone(int drawType, int colorType, boolean isInRange, int mFlyzoneHeight) {
		// drawType 1 sends the buffer as a polyline, while 2 and 3 need at least three vertices
		// and send a polygon. Type 2 records and draws only when isInRange. Type 3 always draws
		// and, when in range, files the zone as a limit zone if mFlyzoneHeight is non-zero, or as
		// a no-fly zone otherwise. With fewer than three vertices the buffer is kept for the next
		// call.
		if (drawType == 1) {
			if (mNoFlyZoneLatLngs != null) {
				// A copy is sent because the buffer is cleared right after, before the handler
				// runs.
				mHandler.sendMessage(mHandler.obtainMessage(101, new ArrayList<>(mNoFlyZoneLatLngs)));
				mNoFlyZoneLatLngs.clear();
			}
		} else if (drawType == 2) {
			if (mNoFlyZoneLatLngs != null && mNoFlyZoneLatLngs.size() >= 3) {
				if (isInRange) {
					CopyOnWriteArrayList<LatLng> points = new CopyOnWriteArrayList<>(mNoFlyZoneLatLngs);
					noflyzonePointsList.add(points);
					// arg1 carries the fill color for drawPolygons; the handler does not read
					// arg2.
					mHandler.sendMessage(mHandler.obtainMessage(102, colorType, 0, points));
				}
				mNoFlyZoneLatLngs.clear();
			}
		} else if (drawType == 3) {
			if (mNoFlyZoneLatLngs != null && mNoFlyZoneLatLngs.size() >= 3) {
				CopyOnWriteArrayList<LatLng> points = new CopyOnWriteArrayList<>(mNoFlyZoneLatLngs);
				if (isInRange) {
					if (mFlyzoneHeight != 0) {//限飞区
						limitflyzonePointsList.add(points);
					} else {
						noflyzonePointsList.add(points);
					}
				}
				mHandler.sendMessage(mHandler.obtainMessage(102, colorType, 1, points));
				mNoFlyZoneLatLngs.clear();
			}
		}
	}

	@Override
	public void refreshAreaZoneData() {
		// Removes every zone shape and empties the vertex buffer and zone lists before the base
		// class refresh runs.
		clearFlyzoneOverlay();
		super.refreshAreaZoneData();
	}

	@Override
	public boolean isInNoFlyzone() {
		LatLng cLatLng = new LatLng(mCurrentLat, mCurrentLon);
		LatLng showLatLng = new LatLng(mShowLat, mShowLon);
		//保护区和自定义区，判断飞机坐标
		for (int i = 0; i < mNoFlyZonePolygonLists.size(); i++) {
			if (mNoFlyZonePolygonLists.get(i).contains(showLatLng)) {
				mFlyzoneHeight = 0;
				return true;
			}
		}
		//机场区，判断飞机坐标
		for (RxLngLat rxLngLat : rxLngLats) {
			double p2cDistance = getDistance(mShowLat, mShowLon, rxLngLat.getLat(), rxLngLat.getLng());
			if (p2cDistance < rxLngLat.getRadius()) {
				mFlyzoneHeight = 0;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInLimitFlyzone() {
		LatLng cLatLng = new LatLng(mCurrentLat, mCurrentLon);
		LatLng showLatLng = new LatLng(mShowLat, mShowLon);
		for (int i = 0; i < limitflyzonePointsList.size(); i++) {
			List<LatLng> points = limitflyzonePointsList.get(i);
		}
		return false;
	}

	@Override
	public void getMapScreenShot() {
		mMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {
			}

			@Override
			public void onMapScreenShot(Bitmap bitmap, int status) {
			}
		});
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Stamp the tap time before handling it, for onMarkerClick's 200 ms rule.
		mapTouchTime = System.currentTimeMillis();
		mapTouch(latLng);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		long t = System.currentTimeMillis();
		// A marker click within 200 ms of a map or POI tap is consumed with no action. For
		// example, a tap at t=1000 and a click at t=1150 returns true, while a click at t=1250
		// goes to markerClick.
		if (t - mapTouchTime > 200) {
			return markerClick(marker);
		}
		return true;
	}

	@Override
	public void onPOIClick(Poi poi) {
		mapTouchTime = System.currentTimeMillis();
		// POI taps act as map taps at the POI's coordinate.
		mapTouch(poi.getCoordinate());
	}

	private void initPlaneBitmap() {
		// Descriptors are created once here and shared by all markers until deinitPlaneBitmap
		// recycles them.
		planeBitmap = BitmapDescriptorFactory.fromResource(R.drawable.plane_path);
		rthBitmap = BitmapDescriptorFactory.fromResource(R.mipmap.img_angle_home);
		findPlaneBitmap = BitmapDescriptorFactory.fromResource(R.drawable.plane_path_red);
		cPointBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
		cPointBitmapPre = BitmapDescriptorFactory.fromResource(R.drawable.id_marker_pre);

		BitmapFactory.Options options = new BitmapFactory.Options();
		compassBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_compass_map, options);

		waypointBitmapLists = new ArrayList<>();
		for (int i = 0; i < bitmapMaker.length; i++) {
			BitmapDescriptor bit = BitmapDescriptorFactory.fromResource(bitmapMaker[i]);
			waypointBitmapLists.add(bit);
		}
	}

	private void deinitPlaneBitmap() {
		if (planeBitmap != null) planeBitmap.recycle();
		if (rthBitmap != null) rthBitmap.recycle();
		if (findPlaneBitmap != null) findPlaneBitmap.recycle();
		if (cPointBitmap != null) cPointBitmap.recycle();
		if (cPointBitmapPre != null) cPointBitmapPre.recycle();
		if (compassBitmap != null) compassBitmap.recycle();
		for (int i = 0; i < waypointBitmapLists.size(); i++) {
			if (waypointBitmapLists.get(i) != null) waypointBitmapLists.get(i).recycle();
		}
		waypointBitmapLists.clear();
		waypointBitmapLists = null;
	}

	private void initMap(Bundle savedInstanceState) {
		// Depends on the layout inflated in initRxMapView, since the MapView is looked up by id.
		mMapView = (MapView) findViewById(R.id.amapView);
		mMapView.setVisibility(VISIBLE);
		// 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
		mMapView.onCreate(savedInstanceState);

		mCurrentMode = 5;
		mMap = mMapView.getMap();
		mUiSetting = mMap.getUiSettings();
		mUiSetting.setCompassEnabled(true);
		mUiSetting.setZoomControlsEnabled(false);
		mUiSetting.setScaleControlsEnabled(false);
		mUiSetting.setMyLocationButtonEnabled(false);

		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnPOIClickListener(this);
		mMap.setTouchPoiEnable(false);

	}

	/**
	 * Sets the location style with a 4000 ms interval and the current type, enables the layer and
	 * attaches onMyLocationChangeListener, which updates mCurrentLat and mCurrentLon. Any
	 * exception from the map is printed and ignored.
	 */
	private void startMapLocal() {
		if (ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// 自定义系统定位蓝点
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle.interval(4000);
			myLocationStyle.myLocationType(mCurrentMode);
			myLocationStyle.strokeColor(0xFF2962FF);
			myLocationStyle.strokeWidth(4f);
			myLocationStyle.radiusFillColor(0x642962FF);
			mMap.setMyLocationStyle(myLocationStyle);
			// 设置定位监听
			mMap.setMyLocationEnabled(true);
			mMap.setOnMyLocationChangeListener(onMyLocationChangeListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private AMapLocationListener myLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
		}
	};

	private IReGeoLocationCallback iReGeoLocationCallback = new IReGeoLocationCallback() {
		@Override
		public void onReGeoLocation(com.amap.api.location.AMapLocation reGeoLocation) {
			Dbug.i(TAG, reGeoLocation.toStr());
			if (null != reGeoLocation) {
				// On success the address goes to currentAddr and to the listener with 0; other
				// codes are only logged.
				if (reGeoLocation.getErrorCode() == com.amap.api.location.AMapLocation.LOCATION_SUCCESS) {
					currentAddr = reGeoLocation.getAddress();
					String cityCode = reGeoLocation.getCityCode();
					if (mRxMapListener != null) {
						mRxMapListener.onAddrChanged(currentAddr, 0);
					}
				} else {
					Dbug.e("AmapError", "location Error, ErrCode:"
							+ reGeoLocation.getErrorCode() + ", errInfo:"
							+ reGeoLocation.getErrorInfo());
				}
			}
		}
	};

	/**
	 * ismove true moves and sets the zoom, while false keeps the current zoom; moveCamera jumps
	 * without animation.
	 */
	private void animateMapCenter(LatLng ll, float zoom, boolean ismove) {
		if (mMap != null) {
			CameraUpdate update;
			if (ismove) {
				update = CameraUpdateFactory.newLatLngZoom(ll, zoom);
			} else {
				update = CameraUpdateFactory.newLatLng(ll);
			}
			mMap.moveCamera(update);
		}
	}

	/**
	 * Does nothing unless the listener's onRxMapTouch returns true, so the listener must be set.
	 * In waypoint, line or self-point mode, a tap farther than 1000 from the phone is rejected,
	 * matching the range circle.
	 */
	private void mapTouch(LatLng latLng) {
		if (mRxMapListener.onRxMapTouch()) {
			if (isDrawPoint || isDrawLine || isGpsSelf) {
				double distance = getDistance(mCurrentLat, mCurrentLon, latLng.latitude, latLng.longitude);
				if (distance > 1000) {
					ToastUtils.show(mApplication.getString(R.string.out_fly));
					return;
				}
			}
			if (isDrawPoint || isDrawLine) {
				// Any selected waypoint goes back to its numbered icon first.
				if (selectMarker != null) {
					int last = waypointMarkers.indexOf(selectMarker);
					if (last != -1) {
						selectMarker.setIcon(waypointBitmapLists.get(last));
					}
					selectMarker = null;
				}
				// At most 20 waypoints; the check comes before the icon lookup, which uses the
				// current count as index.
				if (waypointMarkers.size() == 20) {
					ToastUtils.show(mApplication.getString(R.string.gps_limit));
					return;
				}
				// Icon comes from the current count and z-index from planePNum, and the segment
				// from the previous marker is drawn before the new marker is added. For example,
				// with two points the new one gets icon 2, z-index 2 and a line from point 1.
				MarkerOptions ooC = new MarkerOptions().position(latLng).icon(waypointBitmapLists.get(waypointMarkers
						.size())).anchor(0.5f, 0.5f).setFlat(true).zIndex(planePNum);
				if (waypointMarkers.size() > 0) {
					drawLine(waypointMarkers.get(waypointMarkers.size() - 1).getPosition(), latLng);
				}
				Marker marker = mMap.addMarker(ooC);
				marker.setClickable(true);
				marker.setToTop();
				// The point number is planePNum, so wayPointList entries line up with
				// waypointMarkers.
				wayPointList.add(new WaypointInfo(planePNum, latLng.latitude, latLng.longitude, (byte) 1, (byte)
						10));
				waypointMarkers.add(marker);
				planePNum++;
			} else if (isGpsSelf) {
				// Self-point mode keeps one point: the first tap creates selfWaypoint with number
				// -1, and later taps move it.
				if (selfWaypoint == null) {
					selfWaypoint = new WaypointInfo(-1, latLng.latitude, latLng.longitude, (byte) 1, (byte) 10);
				} else {
					selfWaypoint.setLatitude(latLng.latitude);
					selfWaypoint.setLongitude(latLng.longitude);
				}
				updateSelfPoint();
			}
		}
	}

	private boolean markerClick(Marker marker) {
		// The z-index serves as id: waypoints carry their index and the self point 100, so any
		// marker outside 0..100 returns false.
		currentID = (int) marker.getZIndex();
		Dbug.i(TAG, "markerClick = " + (marker.getId()) + ", ZIndex = " + marker.getZIndex() + ", infoID = " +
				currentID);
		if (currentID < 0 || currentID > 100) {
			return false;
		}
		if (isDeletPoint) {
			if (isGpsSelf) {
				if (cSelfPlaneMaker != null && cSelfPlaneMaker == marker) {
					cSelfPlaneMaker.remove();
					cSelfPlaneMaker = null;
				}
			} else {
				if (waypointMarkers == null || waypointMarkers.size() == 0) return false;
				int i = waypointMarkers.indexOf(marker);
				if (i != -1) {
					if (selectMarker != null) {
						int last = waypointMarkers.indexOf(selectMarker);
						if (last != -1) {
							selectMarker.setIcon(waypointBitmapLists.get(last));
						}
						selectMarker = null;
					}

					// Remove by index first, then the marker. Every segment is removed because
					// updateWaypointState redraws them all and renumbers the rest; deleting index
					// 1 of 0..2 leaves old point 2 as index 1, with icon 1 and one line.
					wayPointList.remove(i);
					waypointMarkers.remove(marker);
					marker.remove();
					for (Polyline polyline : waypointLines) {
						polyline.remove();
					}
					waypointLines.clear();
					updateWaypointState();
				}
			}
		} else {
			if (isGpsSelf) {
				if (selfWaypoint != null) {
					if (cSelfPlaneMaker != null && cSelfPlaneMaker == marker) {
						// Selecting the self point shows the selected icon and sends events 0 then
						// 2.
						cSelfPlaneMaker.setIcon(cPointBitmapPre);
						if (mRxMapListener != null) {
							mRxMapListener.onRxMakerClick(0);
							mRxMapListener.onRxMakerClick(2);
						}
					}
				}
			} else {
				if (waypointMarkers == null || waypointMarkers.size() == 0) return false;
				int i = waypointMarkers.indexOf(marker);
				if (i != -1) {
					if (selectMarker != null) {
						int last = waypointMarkers.indexOf(selectMarker);
						// Clicking the already selected marker changes nothing here but still
						// sends event 2 below.
						if (i != last) {
							if (last != -1) {
								selectMarker.setIcon(waypointBitmapLists.get(last));
							}
							selectMarker = marker;
							marker.setIcon(cPointBitmapPre);
							if (mRxMapListener != null) {
								mRxMapListener.onRxMakerClick(1);
							}
						}
					} else {
						selectMarker = marker;
						marker.setIcon(cPointBitmapPre);
						if (mRxMapListener != null) {
							mRxMapListener.onRxMakerClick(1);
						}
					}

					if (mRxMapListener != null) {
						mRxMapListener.onRxMakerClick(2);
					}
				}
			}
		}
		return true;
	}

	private void updateWaypointState() {
		// Expects wayPointList to have the same length as waypointMarkers, since entry i is
		// renumbered together with marker i.
		if (waypointMarkers == null || waypointMarkers.size() == 0) {
			planePNum = 0;
			return;
		}
		LatLng temp = null, temp2;
		for (int i = 0; i < waypointMarkers.size(); i++) {
			temp2 = new LatLng(waypointMarkers.get(i).getPosition().latitude, waypointMarkers.get(i).getPosition()
					.longitude);
			waypointMarkers.get(i).setIcon(waypointBitmapLists.get(i));
			waypointMarkers.get(i).setZIndex(i);
			waypointMarkers.get(i).setToTop();
			wayPointList.get(i).setNum(i);
			if (i > 0) {
				drawLine(temp, temp2);
			}
			temp = temp2;
		}
		planePNum = waypointMarkers.size();
	}

	private void updateSelfPoint() {
		// The self marker has z-index 100 so markerClick accepts it; moving it also resets the
		// selected icon to the normal one.
		if (selfWaypoint == null) return;
		LatLng ll = new LatLng(selfWaypoint.latitude, selfWaypoint.longitude);
		if (cSelfPlaneMaker == null) {
			MarkerOptions ooC = new MarkerOptions().position(ll).icon(cPointBitmap).anchor(0.5f, 0.5f).setFlat(true)
					.zIndex
							(100);
			cSelfPlaneMaker = mMap.addMarker(ooC);
			cSelfPlaneMaker.setClickable(true);
			cSelfPlaneMaker.setToTop();
		} else {
			cSelfPlaneMaker.setIcon(cPointBitmap);
			cSelfPlaneMaker.setPosition(ll);
			cSelfPlaneMaker.setToTop();
		}
	}

	/**
	 * The line runs from the phone position to the target, both used as given.
	 */
	private void updateFindDrone(double lat, double lon) {
		if (mMap != null) {
			LatLng latLngC = new LatLng(mCurrentLat, mCurrentLon);
			LatLng latLng = new LatLng(lat, lon);
			List<LatLng> latLngs = new ArrayList<>();
			latLngs.add(latLngC);
			latLngs.add(latLng);
			if (findPlaneMaker == null) {
				MarkerOptions ooC = new MarkerOptions().position(latLng).icon(findPlaneBitmap).anchor(0.5f, 0.5f)
						.setFlat(true).zIndex(102);
				findPlaneMaker = mMap.addMarker(ooC);
				findPlaneMaker.setClickable(false);
				findPlaneMaker.setToTop();

				PolylineOptions polylineOptions = new PolylineOptions().width(8).color(0xFFFF8C00).addAll(latLngs)
						.zIndex(-1);
				mFindPlacePolyline = mMap.addPolyline(polylineOptions);
			} else {
				findPlaneMaker.setPosition(latLng);
				findPlaneMaker.setToTop();
				mFindPlacePolyline.setPoints(latLngs);
			}
		}
	}

	private void drawRangCircle() {
		if (mMap != null) {
			LatLng latLng = new LatLng(mCurrentLat, mCurrentLon);
			// A hidden circle is replaced by a new one rather than shown again.
			if (mRangCircle == null || (mRangCircle != null && !mRangCircle.isVisible())) {
				CircleOptions circleOptions;
				circleOptions = new CircleOptions().center(latLng).radius(1000)
						.fillColor(0x4D0091EA)
						.strokeColor(0x7D0091EA)
						.strokeWidth(4)
						.zIndex(-3);
				mRangCircle = mMap.addCircle(circleOptions);
			} else {
				mRangCircle.setCenter(latLng);
			}
		}
	}

	/**
	 * Waypoint segment, stored in waypointLines for clearOverlay and redraws; it uses mMap without
	 * a null check, so call it only once the map exists.
	 */
	private void drawLine(LatLng startPoint, LatLng endPoint) {
		List<LatLng> latLngs = new ArrayList<>();
		latLngs.add(startPoint);
		latLngs.add(endPoint);
		PolylineOptions polylineOptions = new PolylineOptions().width(8).color(0xFF0048FF).addAll(latLngs).zIndex(-10);
		Polyline polyline = mMap.addPolyline(polylineOptions);
		waypointLines.add(polyline);
	}

	private void drawPoint(LatLng latLng, int rang, int color) {
		if (mMap != null) {
			// The stroke keeps the fill's RGB with alpha 0xF0; for example, fill 0x4D00FF00 gives
			// stroke 0xF000FF00. A fill whose RGB is 0xFFFF00 gets z-index -11, below the others
			// at -10.
			int strokeColor = (color & 0x00FFFFFF) | 0xF0000000;
			int zIndex = (color & 0x00FFFFFF) == 0x00ffff00 ? -11 : -10;
			CircleOptions options = new CircleOptions().center(latLng).radius(rang).fillColor(color)
					.strokeColor(strokeColor).strokeWidth(2).zIndex(zIndex);
			Circle circle = mMap.addCircle(options);
			mNoFlyZoneOverlayLists.add(circle);
		}
	}

	private void drawLine(List<LatLng> latLngs, int color) {
		if (mMap != null) {
			// Zone line, stored with the circles so clearFlyzoneOverlay can remove it.
			PolylineOptions options = new PolylineOptions().width(3).color(color).addAll(latLngs).zIndex(-10);
			Polyline polyline = mMap.addPolyline(options);
			mNoFlyZoneOverlayLists.add(polyline);
		}
	}

	private void drawPolygons(List<LatLng> latLngs, int color) {
		if (mMap != null) {
			// Colors and z-index follow drawPoint's rule; the polygon is stored apart for
			// isInNoFlyzone.
			int strokeColor = (color & 0x00FFFFFF) | 0xF0000000;
			int zIndex = (color & 0x00FFFFFF) == 0x00ffff00 ? -11 : -10;
			PolygonOptions polygonOptions = new PolygonOptions().fillColor(color).strokeColor(strokeColor)
					.strokeWidth(2)
					.zIndex(zIndex)
					.addAll(latLngs);
			Polygon polygon = mMap.addPolygon(polygonOptions);
			mNoFlyZonePolygonLists.add(polygon);
		}
	}

	/**
	 * Removes waypoint markers and segments only; wayPointList and planePNum are left to the
	 * caller.
	 */
	private void clearOverlay() {
		for (Marker marker : waypointMarkers) {
			marker.remove();
		}
		waypointMarkers.clear();
		for (Polyline polyline : waypointLines) {
			polyline.remove();
		}
		waypointLines.clear();
	}

	/**
	 * Also empties the vertex buffer and both zone point lists, so isInNoFlyzone finds no polygon
	 * until zones are drawn again.
	 */
	private void clearFlyzoneOverlay() {
		for (BaseOverlay baseOverlay : mNoFlyZoneOverlayLists) {
			if (baseOverlay instanceof Circle) {
				((Circle) baseOverlay).remove();
			}
			if (baseOverlay instanceof Polyline) {
				((Polyline) baseOverlay).remove();
			}
		}
		for (Polygon polygon : mNoFlyZonePolygonLists) {
			polygon.remove();
		}
		mNoFlyZoneOverlayLists.clear();
		mNoFlyZoneLatLngs.clear();
		noflyzonePointsList.clear();
		limitflyzonePointsList.clear();
		mNoFlyZonePolygonLists.clear();
	}

	private AMap.OnMyLocationChangeListener onMyLocationChangeListener = new AMap.OnMyLocationChangeListener() {
		@Override
		public void onMyLocationChange(Location location) {
			// Ignores fixes after onDestroy, when the view and map are null.
			if (location == null || mMapView == null || mMap == null) {
				return;
			}
			// A fix with both coordinates Double.MIN_VALUE is replaced by the shared application
			// location when one exists. Any other fix is copied into that shared location, which
			// is created on first use.
			if (location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE
					&& mApplication.mLocation != null) {
				mCurrentLat = mApplication.mLocation.getLatitude();
				mCurrentLon = mApplication.mLocation.getLongitude();
			} else {
				mCurrentLat = location.getLatitude();
				mCurrentLon = location.getLongitude();
				if (mApplication.mLocation == null) {
					mApplication.mLocation = new Location("Amap");
					mApplication.mLocation.setLatitude(mCurrentLat);
					mApplication.mLocation.setLongitude(mCurrentLon);
				} else {
					mApplication.mLocation.setLatitude(mCurrentLat);
					mApplication.mLocation.setLongitude(mCurrentLon);
				}
			}
			mCurrentAccuracy = location.getAccuracy();
			// The zones are drawn by their distance to the phone: draw them again once its
			// position is first known.
			if (isFirstLoc && (mCurrentLat != 0 || mCurrentLon != 0)) {
				isFirstLoc = false;
				refreshAreaZoneData();
			}
			Dbug.i(TAG, "onReceiveLocation: " + mCurrentLat + " ," + "lon=" +
					mCurrentLon + " ,r=" + mCurrentRadius + " ,S=" + mCurrentSatelliteNum + " " +
					",mCurrent=" +
					mCurrentDirection);
			// The range circle then follows the phone, and the listener, which must be set, gets
			// the position.
			drawRangCircle();
			mRxMapListener.onLocationChanged(mCurrentLat, mCurrentLon);
		}
	};
}
