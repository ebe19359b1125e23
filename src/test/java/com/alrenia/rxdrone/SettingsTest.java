package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alrenia.dialog.PwdDialog;
import com.alrenia.fragment.DeviceHelpUomFragment;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, help, links and the debug log, from the main screen.
 * Same sandbox as StartChainTest: MainActivity loads the native stand-in, which one class loader alone may hold.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new AppStart for each test, since JUnit builds a fresh test instance per test method.
     */
    AppStart phone = new AppStart();
    SharedPreferences data;

    @Before
    public void setUp() {
        // The same preferences file the settings screen writes, which the tests read back to check
        // what was stored.
        data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    @After
    public void stopDrone() {
        phone.end();
        // Clears the description file that
        // wifiPasswordDialogRefusesShortPasswordsAndChangesTheDrones sets, so later drones start
        // with their default description.
        System.clearProperty("start.drone.desc");
    }

    /** The first start: the user agrees on the agreement dialog and comes to the main screen. */
    void openMain() throws Exception {
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        // The box must be ticked before tv_agree, or the dialog refuses and stays open.
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        assertTrue(phone.current instanceof MainActivity);
    }

    void openSettings() throws Exception {
        phone.step("linear_set");
        assertTrue(phone.current instanceof SettingActivity);
    }

    /** Starts the dv drone stand-in, the main screen, and waits for the CTP session. */
    void openMainOnDrone() throws Exception {
        phone.droneWifi("dv");
        openMain();
        // Connected alone is not enough: the screens read the firmware version from the device
        // description, so the wait lasts until that is filled in too.
        waitFor(() -> ClientManager.getClient().isConnected()
                && !android.text.TextUtils.isEmpty(MainApplication.getApplication().getDeviceDesc().getFirmware_version()), 15);
    }

    void waitFor(BooleanSupplier condition, int seconds) throws Exception {
        // Polls every 200 ms, five times a second, for up to the given seconds. The final
        // assertion fails the test when the condition never held. For example, 15 seconds allows
        // 75 pumps.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            phone.pump(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    View view(int id) {
        // Looks in the top window, so this also finds views inside a dialog shown over the
        // activity.
        return phone.top().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Intent leaving() {
        // Takes the next started intent from the shadow's queue, so each call consumes one intent.
        return shadowOf(phone.current).getNextStartedActivity();
    }

    @Test
    public void crashIsWrittenToDebugLogThatEightTitleTapsShare() throws Exception {
        openMain();
        openSettings();
        assertFalse(view(R.id.user_debug_send).isShown());
        // Eight taps on the title reveal the hidden debug-send row. Before any crash, tapping it
        // only gives the "nothing saved" toast.
        phone.step("title_setting*8");
        assertTrue(view(R.id.user_debug_send).isShown());
        phone.tap("user_debug_send");
        assertEquals("没有保存调试信息", ShadowToast.getTextOfLatestToast());

        // The crash step makes the app append its error type, message and version name to
        // Debug.txt in CRASH_PATH.
        phone.step("crash");
        String log = new String(Files.readAllBytes(new File(PathUtil.CRASH_PATH, "Debug.txt").toPath()));
        assertTrue(log, log.contains("errorType=java.lang.IllegalStateException ,errorMessage=crash step"));
        assertTrue(log, log.contains("VersionName=1.0"));

        phone.tap("user_debug_send");
        // Sending the debug log opens a chooser that wraps an ACTION_SEND carrying that Debug.txt
        // as its stream.
        Intent chooser = leaving();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Crash/Debug.txt"));
    }

    @Test
    public void websiteButtonOpensTheBrowser() throws Exception {
        openMain();
        phone.tap("website");
        Intent browser = leaving();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor-site.example/", browser.getDataString());
    }

    @Test
    public void helpShowsTheManualOfTheAppLanguageWithPageCounter() throws Exception {
        openMain();
        openSettings();
        phone.step("language_zh");
        phone.step("help_btn");
        assertTrue(phone.current instanceof PdfActivity);
        // With Chinese chosen, only help.pdf is copied to the cache, not help_en.pdf, and the
        // counter starts at page 1 of 3.
        assertEquals("1/3", text(R.id.text));
        assertTrue(new File(phone.current.getCacheDir(), "help.pdf").isFile());
        assertFalse(new File(phone.current.getCacheDir(), "help_en.pdf").exists());
        PDFView pdf = phone.current.findViewById(R.id.pdfView);
        Bitmap page = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
        pdf.draw(new Canvas(page));
        // Samples every second pixel in both directions and counts those whose low byte (blue) is
        // below 128 as dark. More than 100 dark samples shows that the rendered page holds text,
        // not a blank view.
        int ink = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                ink += (page.getPixel(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        assertTrue("the page shows text", ink > 100);

        phone.step("touch:exit");
        assertTrue(phone.current instanceof SettingActivity);
    }

    @Test
    public void tutorialEntryOpensTheHelpPictures() throws Exception {
        openMain();
        phone.step("ll_operation");
        assertTrue(phone.current instanceof HelpActivity);
        ViewPager pages = phone.current.findViewById(R.id.help_viewpager);
        // The help pager has two pictures, and the right arrow moves it to index 1.
        assertEquals(2, pages.getAdapter().getCount());
        phone.tap("help_backright");
        assertEquals(1, pages.getCurrentItem());
        phone.step("help_back");
        assertTrue(phone.current instanceof MainActivity);
    }

    @Test
    public void controlPreferencesPersist() throws Exception {
        openMain();
        openSettings();
        // These taps store "right" as true, operateMode as 0 and saveparam as true.
        phone.tap("right_mode");
        phone.tap("classical_mode");
        phone.tap("switch_save");
        // the altitude hold row shows for a drone that reports it; its switch warns before it turns off
        view(R.id.switch_hold).performClick();
        // The first click only opens the warning. Cancelling keeps hold_mode true, and the second
        // click confirmed with OK turns it off.
        phone.settle();
        phone.step("dialog_cancle");
        assertTrue(data.getBoolean("hold_mode", false));
        view(R.id.switch_hold).performClick();
        phone.settle();
        phone.step("dialog_ok");
        // After the reset toast, the stored choices above still read as set and trim1 reads 128.
        phone.tap("set_resetparm");
        assertEquals(phone.current.getString(R.string.reset_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(data.getBoolean("right", false));
        assertEquals(0, data.getInt("operateMode", -1));
        assertTrue(data.getBoolean("saveparam", false));
        assertFalse(data.getBoolean("hold_mode", true));
        assertEquals(128, data.getInt("trim1", 0));

        // (the HD screen reads these keys in getEditor; starting it here would load the native
        // stand-in into this test's class loader, which other test classes then cannot load)
    }

    @Test
    public void featureSwitchesAreRefusedWhenTheDescriptionDoesNotReportThem() throws Exception {
        openMain();
        openSettings();
        // With the default description, the follow and panorama rows stay hidden. Clicking the
        // follow switch anyway is refused with the toast and leaves isBodyFollowShow false, while
        // the roll row shows.
        assertFalse(view(R.id.linear_follow).isShown());
        assertFalse(view(R.id.linear_pano).isShown());
        view(R.id.switch_follow).performClick();
        assertEquals(phone.current.getString(R.string.nosupport_1080), ShadowToast.getTextOfLatestToast());
        assertFalse(MainApplication.getApplication().isBodyFollowShow);
        assertTrue(view(R.id.linear_roll).isShown());
    }

    @Test
    public void photoAndVideoRadiosSetSizesAndStreamLevel() throws Exception {
        openMain();
        openSettings();
        // the default description ("-1") offers no photo size above 2M and no video size above 720P
        assertFalse(view(R.id.save_8m).isShown());
        assertFalse(view(R.id.save_1080p).isShown());
        // save_1m sets the picture to 1280 by 720 with size index 0. save_480P sets the saved
        // video width to 640 and stream level 0.
        phone.tap("save_1m");
        assertEquals(1280, MainApplication.PICTURE_WIDTH);
        assertEquals(720, MainApplication.PICTURE_HEIGHT);
        assertEquals(0, MainApplication.PICTURE_SIZE);
        phone.tap("save_480P");
        assertEquals(640, MainApplication.getApplication().videoWidthSave);
        assertEquals(0, AppUtils.getStreamResolutionLevel());
    }

    @Test
    public void orientationPersistsAcrossStarts() throws Exception {
        openMain();
        openSettings();
        phone.tap("orentation_portrait");
        // Portrait is stored as 1. Going back and starting again from the launcher must show the
        // radio checked once more.
        assertEquals(1, data.getInt("orentation_mode", -1));
        phone.step("back");
        phone.step("launcher");
        openSettings();
        assertTrue(((CompoundButton) view(R.id.orentation_portrait)).isChecked());
    }

    @Test
    public void choosingChineseChangesTheTexts() throws Exception {
        openMain();
        openSettings();
        phone.step("language_zh");
        // Chinese is stored as 1, and the settings screen stays open with its texts already in
        // Chinese. The main screen follows, and switching back gives English again.
        assertEquals(1, data.getInt("languageMode", -1));
        assertTrue(phone.current instanceof SettingActivity);
        assertEquals("设置", text(R.id.title_setting));
        phone.step("back");
        assertEquals("开始", text(R.id.startBtn));
        phone.step("linear_set");
        phone.step("language_en");
        assertEquals("Settings", text(R.id.title_setting));
    }

    @Test
    public void wifiPasswordDialogRefusesShortPasswordsAndChangesTheDrones() throws Exception {
        // Starts the drone with a description file that, in this test, leads the app to open
        // PwdDialog right after connecting. stopDrone clears the property.
        System.setProperty("start.drone.desc", "stubs/drone/dv-factory-pwd.json");
        openMainOnDrone();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PwdDialog && ShadowDialog.getLatestDialog().isShowing(), 5);
        // A three-character password, typed into both fields, brings the error toast and leaves
        // the confirm button disabled.
        phone.step("text:pwd_setting_et=abc");
        phone.step("text:pwd_setting_comfir_et=abc");
        assertEquals(phone.current.getString(R.string.msg_pwd_error), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.tv_confirm_pwd).isEnabled());

        phone.step("text:pwd_setting_et=skyhawk99");
        phone.step("text:pwd_setting_comfir_et=skyhawk99");
        phone.step("tv_confirm_pwd");
        // The nine-character password reaches the drone, which prints its new access point name
        // with that password.
        assertTrue(phone.drone.takeLines().contains("AP now RX-HD-80A1B2 / skyhawk99"));
        // the drone's answer brings the success toast
        waitFor(() -> phone.current.getString(R.string.setting_pwd_success).equals(ShadowToast.getTextOfLatestToast()), 5);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the drone's Wi-Fi restarts with the new password; the phone joins it again and the app reconnects
        java.util.List<String> lines = new java.util.ArrayList<>();
        // The addAll result is ANDed with false, so each poll only gathers the taken lines and the
        // contains check alone decides. Gathering into lines means a line taken on an earlier poll
        // still counts.
        waitFor(() -> lines.addAll(phone.drone.takeLines()) && false || lines.contains("access allowed"), 10);
    }

    @Test
    public void versionLinesShowDeviceFirmwareAndNewestFirmware() throws Exception {
        openMain();
        openSettings();
        assertEquals(phone.current.getString(R.string.equipment_version) + ":"
                + MainApplication.getApplication().getDeviceDesc().getFirmware_version(), text(R.id.wifi_version_a));
        // Here the newest-firmware line shows "Unknow" after its label.
        assertEquals(phone.current.getString(R.string.firmware_version) + ":Unknow", text(R.id.wifiapp_version_a));
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndSharesItWithTheDebugLog() throws Exception {
        openMain();
        // a crash's report, as Bugly's callback writes it (one crash a test JVM: Bugly ends it on a second)
        com.Util.FileUtil.writeStringToSD(PathUtil.CRASH_PATH, "Debug.txt", "--CrashType=0", true);
        openSettings();
        phone.step("debug_send");
        assertTrue(phone.current instanceof FeedbackActivity);
        // An empty message is refused with a toast. Once text is entered, OK shares it with the
        // log as the stream and finishes the feedback screen.
        phone.tap("ok");
        assertEquals(phone.current.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        phone.step("text:feedback=The picture freezes");
        phone.tap("ok");
        Intent share = leaving().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The picture freezes", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Crash/Debug.txt"));
        assertTrue(phone.current.isFinishing());
    }

    @Test
    public void icpRecordLinkShowsOnlyForTheListedAppNames() throws Exception {
        openMain();
        openSettings();
        assertEquals("RxDrone", phone.current.getString(R.string.app_name));
        // The row is hidden for the app name RxDrone, yet a click on it still starts a view intent
        // for the ICP record site.
        assertFalse(view(R.id.user_beian).isShown());
        view(R.id.user_beian).performClick();
        assertEquals("https://beian.miit.gov.cn/#/home", leaving().getDataString());
    }

    @Test
    public void uomAndMapEntriesOpenTheirScreens() throws Exception {
        openMain();
        openSettings();
        // The UOM entry opens DeviceSettingActivity with DeviceHelpUomFragment in its container.
        // Back and then the no-fly-zone entry opens MapActivity.
        phone.step("user_uom_set");
        assertTrue(phone.current instanceof DeviceSettingActivity);
        assertNotNull(phone.current.findViewById(R.id.container_for_fragment));
        assertTrue(((DeviceSettingActivity) phone.current).getSupportFragmentManager()
                .findFragmentById(R.id.container_for_fragment) instanceof DeviceHelpUomFragment);
        phone.step("back");
        phone.step("user_map_noflyzone_set");
        assertTrue(phone.current instanceof MapActivity);
    }
}
