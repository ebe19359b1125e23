/*
 * Checks the rules the cloud jobs rest on, each test against the cloud that phone.cloud serves or
 * on plain values. The OtaService tests report through the screen handler and poll reported with
 * within(), which pumps the phone until the expected codes arrive or five seconds of real time
 * pass. The registry test collects listener answers the same way, in the order they come back. The
 * page and zone tests feed the parsers text built in place and read the results from UomBean and
 * the AppFlyzoneSettingsUtil singleton.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Util.AppFlyzoneSettingsUtil;
import com.Util.FileUtil;
import com.Util.net.ActivationUOMManager;
import com.Util.net.NetworkClientHelper;
import com.Util.net.OtaService;
import com.Util.net.UomRxManager;
import com.Util.uom.SM4Utils;
import com.alrenia.bean.UomBean;
import com.alrenia.bean.map.RxFeaturesBean;
import com.alrenia.bean.map.FlyMapOpenaipDataBean;
import com.alrenia.bean.map.RxFlyMapDataBean;
import com.alrenia.interfaces.OperationListener;
import com.task.FlyZoneDownloadAip;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UomStateManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jieli.lib.stream.udp.IActionListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the cloud jobs rest on: which firmware is offered (version compare), which download
 * is kept (hash check), SM4 as the registration API takes it, what the registry answers, how the
 * registration page and the zone files are read.
 */
public class CloudRulesTest extends CloudJob {

    /** What OtaService reported to the screen's handler: message codes, toasts as "21877 text". */
    final List<String> reported = new ArrayList<>();
    /**
     * Bound to the main looper, so a message is recorded only when the phone's pump runs that
     * looper. within() does this, which is why every wait on reported goes through it.
     */
    final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only a String obj is appended after the code, so a message with no text or a
            // non-String obj is recorded as its bare code, for example "21861".
            reported.add(msg.what + (msg.obj instanceof String ? " " + msg.obj : ""));
        }
    };

    /** The cloud on dir, and the app as a new user starts it: the network helper and OtaService run. */
    void online(File dir) throws Exception {
        // The cloud gets its data directory before agree() launches the app. Tests that need no
        // files of their own pass null.
        phone.cloud(dir);
        agree();
    }

    @Test
    public void theNewestFirmwareOfTheSameChipAndModelIsOfferedComparingVersionsPartByPart() throws Exception {
        // QZ.1.0.10.M8 beats QZ.1.0.4.M8 only if versions compare as numbers part by part (10 >
        // 4); as text, "10" sorts before "4". The M9 and XR files are higher but differ in model
        // or chip, so they must not be offered.
        firmware("QZ.1.0.4.M8.bin", "a");
        firmware("QZ.1.0.10.M8.bin", "b");
        firmware("QZ.2.0.0.M9.bin", "other model");
        firmware("XR.9.0.0.M8.bin", "other chip");
        online(data.getRoot());

        OtaService.getInstance().autoCheckAndUpdate("QZ.1.0.3.M8", screen);
        // The offered version is read only after 21861 arrives, so getNewVersion() is not read
        // before the check has finished.
        assertTrue(within(5000, () -> reported.contains("21861")));
        assertEquals("QZ.1.0.10.M8", OtaService.getInstance().getNewVersion());

        // an offered update holds the service until its download ends: the next check is a new start's
        OtaService.init(RuntimeEnvironment.getApplication());
        // Cleared so that the next assertion sees only what the second check reports.
        reported.clear();
        OtaService.getInstance().autoCheckAndUpdate("QZ.1.0.10.M8", screen);
        // Waits for any report, then requires exactly one toast: checking from the newest version
        // offers nothing.
        assertTrue(within(5000, () -> !reported.isEmpty()));
        assertEquals("[21877 检查更新失败：当前已是最新版本]", reported.toString());
    }

    @Test
    public void aDownloadWhoseHashDoesNotMatchIsRefusedAndDeletedAndAGoodOneIsKept() throws Exception {
        online(firmware("QZ.1.0.4.M8.bin", "the board's new firmware"));
        // The file a download is kept under. Its absence or presence is how the test tells a
        // refused download from a kept one.
        File saved = new File(PathUtil.DOWNLOAD_PATH, "QZ.1.0.4.M8-QZ.1.0.4.M8.bin");

        // Makes the cloud's next download not match its hash. The second round below then expects
        // a download that matches.
        phone.cloud.command("corrupt");
        OtaService.getInstance().autoCheckAndUpdate("QZ.1.0.3.M8", screen);
        assertTrue(within(5000, () -> reported.contains("21861")));
        // Confirming is only valid once the offer (21861) has arrived, hence the wait before it.
        OtaService.getInstance().confirmUpdate(screen);
        assertTrue(within(5000, () -> reported.contains("21866")));
        assertTrue(reported.contains("21877 下载失败：固件校验失败，文件可能已损坏"));
        // A refused download must not stay on disk, or a later check would find it in place.
        assertFalse(saved.exists());

        reported.clear();
        OtaService.getInstance().autoCheckAndUpdate("QZ.1.0.3.M8", screen);
        assertTrue(within(5000, () -> reported.contains("21861")));
        OtaService.getInstance().confirmUpdate(screen);
        // The good download ends with 21867 carrying the saved file's path.
        assertTrue(within(5000, () -> reported.contains("21867 " + saved.getPath())));
        // the file on the phone now matches: the next check downloads nothing and hands it on for upload
        reported.clear();
        OtaService.getInstance().autoCheckAndUpdate("QZ.1.0.3.M8", screen);
        // Waits for two reports because the toast and 21867 both come without a download. The
        // equality then also fixes their order: toast first.
        assertTrue(within(5000, () -> reported.size() == 2));
        assertEquals("[21877 文件已存在，直接上传, 21867 " + saved.getPath() + "]", reported.toString());
    }

    @Test
    public void sm4BodiesAreCbcWithAZeroIvAndPkcs7PaddingAsAnotherImplementationReadsThem() throws Exception {
        // 32 hex digits decode to the 16-byte key SM4 takes.
        String key = "0123456789abcdeffedcba9876543210";
        String json = "{\"UPIC_MSN\":\"RX72024A0001\",\"STATE\":\"1\"}";
        // The JSON is 39 bytes. PKCS7 pads it with nine bytes of 9 to 48 bytes, three 16-byte
        // blocks, so the hex is 96 characters.
        String hex = SM4Utils.encryptCbcToHex(json, key);

        // BouncyCastle decrypts independently of SM4Utils: CBC, PKCS7 padding, and new byte[16] as
        // the all-zero IV.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
        cipher.init(false, new ParametersWithIV(new KeyParameter(Hex.decode(key)), new byte[16]));
        // getOutputSize is an upper bound. n counts the bytes really written, and doFinal adds the
        // last block minus the padding it strips.
        byte[] in = Hex.decode(hex), out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        n += cipher.doFinal(out, n);
        assertEquals(json, new String(out, 0, n, StandardCharsets.UTF_8));
        assertEquals(json, SM4Utils.decryptCbcFromHex(hex, key));
        // The hex must be upper case, as the registration API takes it.
        assertEquals(hex.toUpperCase(), hex);
    }

    @Test
    public void theRegistryAnswersRegisteredOrNotAndACancelledRegistrationEnds() throws Exception {
        online(null);
        // Sets the maker ID and serial that queryIdFromCode asks about. It answers 0 for this
        // serial.
        UomStateManager.getInstance().setUommakerId("MK0001");
        UomStateManager.getInstance().setUdidsnCode("RX72024A0001");
        List<String> answers = new ArrayList<>();
        IActionListener<Integer> status = new IActionListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                answers.add(String.valueOf(result));
            }

            @Override
            public void onError(int code, String msg) {
                answers.add("error " + code);
            }
        };
        ActivationUOMManager uom = ActivationUOMManager.getInstance();
        uom.queryIdFromCode(status);
        assertTrue(within(5000, () -> answers.size() == 1));
        uom.queryBySn("RX72024A0002", status);
        // A different serial and a string that is no serial both answer 1, so an unknown serial is
        // not told apart from an unregistered one. The two 1s make the result independent of which
        // reply comes first.
        uom.queryBySn("NOT-A-PRODUCT", status);
        assertTrue(within(5000, () -> answers.size() == 3));
        assertEquals("[0, 1, 1]", answers.toString());

        String[] token = new String[1];
        // onError also fills token, so the wait below ends on failure too. An "error" token would
        // then make the later answers differ from those expected.
        uom.reportActivation("RX72024A0001", "1", new IActionListener<String>() {
            @Override
            public void onSuccess(String result) {
                token[0] = result;
            }

            @Override
            public void onError(int code, String msg) {
                token[0] = "error " + code;
            }
        });
        assertTrue(within(5000, () -> token[0] != null));
        // Deregistering with the activation's token answers 0. Afterwards the same serial queries
        // as 1, so the cancelled registration has ended.
        uom.requestDeregistration(token[0], "1", "sold", status);
        assertTrue(within(5000, () -> answers.size() == 4));
        uom.queryBySn("RX72024A0001", status);
        assertTrue(within(5000, () -> answers.size() == 5));
        assertEquals("[0, 1, 1, 0, 1]", answers.toString());
    }

    @Test
    public void theRegistrationPageIsReadLineByLineAndALoggedOutOneCountsAsCancelled() {
        // innerText turns each </p> into a line break, giving the label/value lines the parser
        // reads.
        String page = Browser.innerText("<p>登记标志</p><p>Registration Marks:</p><p>UAS02416783</p>"
                + "<p>2.航空器型号和制造人</p><p>Manufacturer And Manufacturer's Designation Of Aircraft:</p><p>RX720 / Alrenia</p>"
                + "<p>3.序号</p><p>Serial No.:</p><p>RX72024A0001</p><p>10.状态</p><p>Status:</p><p>正常</p>"
                + "<p>11.注册日期</p><p>Date Of Registration:</p><p>2025-03-18</p>");
        // JSON-encoded with HTML escaping off, as Browser hands back the value of
        // document.body.innerText.
        UomBean bean = UomRxManager.parse(new GsonBuilder().disableHtmlEscaping().create().toJson(page), "u");
        assertEquals("UAS02416783", bean.getRegistration_marks());
        // The "RX720 / Alrenia" line is split at " / " into model and manufacturer.
        assertEquals("RX720", bean.getModel());
        assertEquals("Alrenia", bean.getManufacturer());
        assertEquals("RX72024A0001", bean.getSerial_no());
        assertEquals("正常", bean.getStatus());

        // Plain text, not JSON, with a logged-out line added. The parser accepts it and sets the
        // status from that line.
        UomBean gone = UomRxManager.parse(page + "\n此无人机已注销", "u");
        assertEquals("注销", gone.getStatus());
        // An empty page still yields a bean, with no status.
        assertNull(UomRxManager.parse("", "u").getStatus());
    }

    @Test
    public void theAirspacesWithin250KmOfThePositionArriveAndAreKept() throws Exception {
        online(null);
        List<String> files = new ArrayList<>();
        int[] progress = new int[1];
        FlyZoneDownloadAip download = new FlyZoneDownloadAip();
        download.setOperationListener(new OperationListener() {
            @Override
            public void onProgress(int percent) {
                progress[0] = percent;
            }

            @Override
            public void onSuccess(String file) {
                files.add(file);
            }

            @Override
            public void onFailure(String error) {
                files.add("failed: " + error);
            }
        });
        // Latitude then longitude. The cloud must send only the zones near this point.
        download.setPosition(22.70, 114.18);
        download.start();
        // Waits on progress only. If onFailure ran first, files.get(0) holds "failed: …" and the
        // read below fails.
        assertTrue(within(5000, () -> progress[0] == 100));

        FlyMapOpenaipDataBean zones = FileUtil.readTxtToJsonReader(files.get(0), FlyMapOpenaipDataBean.class);
        AppFlyzoneSettingsUtil.getInstance().addAreaZoneData_openaip(zones);
        // Shenzhen's zones, not Beijing's
        assertEquals(2, AppFlyzoneSettingsUtil.getInstance().mSetOpenaip.size());
    }

    @Test
    public void zoneFilesKeepPolygonsOfTheShownCategoriesWithRingsOfThreePointsOrMore() {
        // A closed ring: four points, the last repeating the first, given longitude first as
        // GeoJSON orders them.
        String ring = "[[[114.1,22.7],[114.2,22.7],[114.2,22.8],[114.1,22.7]]]";
        // a is kept, b's category is not one shown, c has no category, d is a LineString, and e is
        // a Polygon whose second ring alone has three points.
        RxFlyMapDataBean zones = new Gson().fromJson("{\"features\":["
                + "{\"id\":\"a\",\"detailedCategory\":\"aeroway:aerodrome\",\"geometryType\":\"Polygon\",\"coordinates\":" + ring + "},"
                + "{\"id\":\"b\",\"detailedCategory\":\"highway:motorway\",\"geometryType\":\"Polygon\",\"coordinates\":" + ring + "},"
                + "{\"id\":\"c\",\"geometryType\":\"Polygon\",\"coordinates\":" + ring + "},"
                + "{\"id\":\"d\",\"detailedCategory\":\"military:range\",\"geometryType\":\"LineString\",\"coordinates\":[[114.1,22.7],[114.2,22.7]]},"
                + "{\"id\":\"e\",\"detailedCategory\":\"prohibited:x\",\"geometryType\":\"Polygon\",\"coordinates\":[[[114.1,22.7],[114.2,22.7]],"
                + "[[114.3,22.7],[114.4,22.7],[114.4,22.8]]]}]}", RxFlyMapDataBean.class);
        // Features that pass the filter go into mRxFeaturesBeanSet.
        AppFlyzoneSettingsUtil.getInstance().addAreaZoneData(zones);

        List<String> kept = AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.stream()
                .map(RxFeaturesBean::getId).sorted().collect(Collectors.toList());
        // Sorted before comparing, since the set's order is not fixed.
        assertEquals("[a, e]", kept.toString());
        RxFeaturesBean e = AppFlyzoneSettingsUtil.getInstance().mRxFeaturesBeanSet.stream()
                .filter(f -> f.getId().equals("e")).findFirst().get();
        // of its two rings only the one of three points encloses an area; points turn to latitude first
        assertEquals(1, e.getMMultiple().size());
        // Zero tolerance: the coordinates must be copied unchanged, only swapped from [lng, lat]
        // to latitude and longitude.
        assertEquals(22.7, e.getMMultiple().get(0).get(0).getLat(), 0);
        assertEquals(114.3, e.getMMultiple().get(0).get(0).getLng(), 0);
    }
}
