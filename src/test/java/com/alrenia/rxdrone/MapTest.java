package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Util.AppFlyzoneSettingsUtil;
import com.Util.FileUtil;
import com.amap.api.maps.AMap;
import com.alrenia.widget.RxMapAmapView;
import com.fh.hdutil.PathUtil;

import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map with the phone's position, and the no-fly zones handed to the map. */
@RunWith(RobolectricTestRunner.class)
// the map SDK keeps its last fix for the process, as on a phone: the test that starts without one runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    AppStart phone = new AppStart();

    @After
    public void end() {
        phone.end();
    }

    @Before
    public void setUp() {
        // the zones stay in the app's singleton for the process: each test starts the app anew
        AppFlyzoneSettingsUtil.getInstance().mAirportModelArrayList.clear();
        AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.clear();
    }

    void openMap() throws Exception {
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();
        phone.tap("main_map");
        phone.pump(4000);
        assertTrue(phone.current instanceof MapActivity);
    }

    @Test
    public void mapCentresOnTheFixOnceThereIsOneAndSwitchesItsType() throws Exception {
        openMap();
        phone.tap("video_map_fine");
        assertEquals(phone.current.getString(R.string.msg_mapgps_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(MapCalls.cameras.isEmpty());

        phone.location(40.0799, 116.55);
        phone.pump(4000);
        phone.tap("video_map_fine");
        double[] camera = MapCalls.cameras.get(MapCalls.cameras.size() - 1);
        // the map's location client hands on the fix in the map's own (GCJ-02) coordinates
        assertEquals(40.0799, camera[0], 0.01);
        assertEquals(116.55, camera[1], 0.01);

        phone.tap("video_map_mode");
        phone.tap("map_mode_1");
        assertEquals(AMap.MAP_TYPE_SATELLITE, MapCalls.mapType);
        phone.tap("map_mode_2");
        assertEquals(AMap.MAP_TYPE_NIGHT, MapCalls.mapType);
    }

    @Test
    public void zonesOfTheAirportsAndTheSavedFileAreDrawnAroundThePhone() throws Exception {
        // a saved zone file (as the zone download writes it) with one aerodrome polygon near the
        // phone and one far away; Airport.json has Beijing Capital 4 km from the phone
        PathUtil.initPath(RuntimeEnvironment.getApplication());
        FileUtil.writeStringToSD(PathUtil.VERSION_PATH, "rx_area.txt", "{\"bbox\":[116,40],\"features\":["
                + "{\"id\":\"1\",\"name\":\"near\",\"detailedCategory\":\"aeroway:aerodrome\",\"geometryType\":\"Polygon\","
                + "\"coordinates\":[[[116.55,40.07],[116.56,40.07],[116.56,40.08],[116.55,40.07]]]},"
                + "{\"id\":\"2\",\"name\":\"far\",\"detailedCategory\":\"military\",\"geometryType\":\"Polygon\","
                + "\"coordinates\":[[[121.5,31.2],[121.6,31.2],[121.6,31.3]]]}]}", true);
        phone.location(40.0799, 116.55);
        openMap();

        assertEquals(2, AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.size());
        assertEquals(4, AppFlyzoneSettingsUtil.getInstance().mAirportModelArrayList.size());
        // drawn: the near polygon and Beijing Capital's circle, nothing else
        RxMapAmapView map = phone.current.findViewById(R.id.rxmap_amap);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "noflyzonePointsList")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "rxLngLats")).size());
        assertTrue(MapCalls.added("polygon") >= 1);
        assertTrue(MapCalls.added("circle") >= 2);
    }
}
