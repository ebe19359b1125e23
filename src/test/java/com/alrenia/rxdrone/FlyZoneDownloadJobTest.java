package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Util.AppFlyzoneSettingsUtil;
import com.alrenia.bean.map.RxFeaturesBean;
import com.fh.hdutil.PathUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** On the map, the download button with a GPS fix downloads the zones, saves and draws them; without a fix the toast shows. */
public class FlyZoneDownloadJobTest extends CloudJob {

    void download() throws Exception {
        phone.tap("user_map_noflyzone_set");
        phone.settle();
        phone.tap("video_map_download");
        phone.settle();
        phone.tap("tv_start_download");
    }

    @Test
    public void withAFixTheZonesAroundAreDownloadedSavedAndDrawnAndWithoutOneTheToastShows() throws Exception {
        phone.cloud(null);
        agree();
        phone.tap("mian_setting");
        phone.settle();
        download();
        assertEquals(phone.current.getString(R.string.msg_mapgps_fail), ShadowToast.getTextOfLatestToast());

        phone.location(22.70, 114.18);
        phone.step("back");
        download();
        File saved = new File(PathUtil.VERSION_PATH, "rx_area.txt");
        assertTrue(within(15000, saved::exists));
        phone.pump(500);

        // the office tower is a building, which the app leaves out
        assertEquals("[MIL-0071, PRH-0012, ZGSZ-CTR]", AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.stream()
                .map(RxFeaturesBean::getId).sorted().collect(Collectors.toList()).toString());
        String zones = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(zones.contains("MIL-0071") && zones.contains("ZGSZ-CTR"));
        // the map draws the zones within 12 km of the position: not the airport's
        List<?> drawn = ReflectionHelpers.getField(phone.current.findViewById(R.id.rxmap_amap), "mNoFlyZonePolygonLists");
        assertEquals(2, drawn.size());
    }
}
