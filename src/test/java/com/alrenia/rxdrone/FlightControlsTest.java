/*
 * Drives the app from a first start on the drone's Wi-Fi to the HD control screen and checks the
 * stick lines the drone prints after each press, drag, tilt or setting. Roll, pitch, throttle and
 * yaw are two hex digits, with 80 as the centre, and the two flag fields carry one-key commands.
 * awaitSticks keeps unmatched stick lines in the sticks list between calls, so a later wait can
 * still match the state already in force. Each helper consumes the drone's lines as it reads them.
 * A line taken by one helper is gone for the next.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import com.Util.SoundPoolHelper;
import com.alrenia.dialog.GpsFuncDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Flying from the HD control screen, with the type 1 drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightControlsTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own AppStart and an
     * empty sticks list.
     */
    AppStart phone = new AppStart();
    /**
     * Each group is two characters that value() reads as hex: group 1 is roll, 2 pitch, 3
     * throttle, 4 yaw, 5 flag1 and 6 flag2. The trailing .* accepts whatever follows flag2.
     */
    static final Pattern STICKS = Pattern.compile("sticks R=(..) P=(..) T=(..) Y=(..) flag1=(..) flag2=(..).*");
    /** The stick lines not yet looked at, the last one being the state in force. */
    final java.util.List<String> sticks = new java.util.ArrayList<>();

    @After
    public void end() {
        // This runs after every test, whether it passed or failed, so the app and drone started by
        // the test are shut down before the next one.
        phone.end();
    }

    /** First start on the drone's Wi-Fi, as far as the main screen. */
    void agreeOnDrone() throws Exception {
        phone.droneWifi("dv");
        phone.launch(AppStart.launcherIntent());
        // The launch has to settle before the agreement checkbox can be tapped.
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
    }

    /** The main screen's Start (twice: permissions) to the HD screen, its tips closed. */
    void fly() throws Exception {
        agreeOnDrone();
        flyAgain();
    }

    void flyAgain() throws Exception {
        phone.step("startBtn");
        phone.step("startBtn");
        phone.step("know");
        assertTrue(phone.current instanceof HDManualCtrlActivity);
        // This waits at most 50 × 100 ms = 5 s of pumped time, stopping early once
        // Compositor.shown holds a picture. It does not fail if no picture ever comes.
        for (int i = 0; i < 50 && Compositor.shown == null; i++) {
            phone.pump(100);
        }
        // The lines printed during start-up are discarded, so later waits only see lines caused by
        // the test's own actions.
        phone.drone.takeLines();
    }

    /** The drone's stick line in force, or the next one, with values matching; its channels R P T Y and flags. */
    Matcher awaitSticks(String regex) throws Exception {
        // The 8 s deadline is wall-clock time, not pumped time.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Only stick lines are kept. Any other line taken here is dropped, so a later
            // awaitLine cannot find it.
            for (String line : phone.drone.takeLines()) {
                if (STICKS.matcher(line).matches()) {
                    sticks.add(line);
                }
            }
            // The search runs oldest first. On a match, the lines before it are dropped but the
            // match stays, so an identical second wait returns at once if that state still holds.
            for (String line : sticks) {
                if (line.matches(regex)) {
                    sticks.subList(0, sticks.indexOf(line)).clear();
                    Matcher m = STICKS.matcher(line);
                    // The match is already known to succeed, but matches() must run before group()
                    // can be called.
                    m.matches();
                    return m;
                }
            }
            // When nothing matched, all lines but the newest are dropped, since the newest is the
            // state in force. With an empty list this is Math.max(0, -1) = 0, which clears
            // nothing.
            sticks.subList(0, Math.max(0, sticks.size() - 1)).clear();
            phone.pump(100);
        }
        fail("the drone saw no sticks matching " + regex);
        // This return is never reached because fail throws, but the compiler needs it.
        return null;
    }

    void awaitLine(String line) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // The line must equal a whole line in one batch. Unmatched lines taken here are lost.
            if (phone.drone.takeLines().contains(line)) {
                return;
            }
            phone.pump(100);
        }
        fail("the drone did not print " + line);
    }

    /** The phone's speaker: the sound pool the app plays its prompts on. */
    static ShadowSoundPool speaker() {
        // This reads the private mSoundPool of the helper singleton and returns Robolectric's
        // shadow of it, which records the resources played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(SoundPoolHelper.getInstance(), "mSoundPool"));
    }

    static int value(Matcher m, int group) {
        // For example, "C4" parses to 196.
        return Integer.parseInt(m.group(group), 16);
    }

    @Test
    public void sticksMoveTheirChannelsAndComeBackWhenReleased() throws Exception {
        // the screen shows the trims on a drone without a rear camera
        java.io.File desc = java.io.File.createTempFile("drone", ".json");
        // A copy of dv.json with camera_num set from 2 to 1 is written to a temporary file.
        java.nio.file.Files.write(desc.toPath(), new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/drone/dv.json")))
                .replace("\"camera_num\": \"2\"", "\"camera_num\": \"1\"").getBytes());
        System.setProperty("start.drone.desc", desc.getPath());
        try {
            fly();
        } finally {
            // The property is cleared in finally even if fly() throws, so it cannot reach later
            // tests in the same JVM.
            System.clearProperty("start.drone.desc");
        }
        phone.step("con_rockercon");
        awaitSticks("sticks R=80 P=80 T=80 Y=80 .*");
        // This drags from the middle of leftRudder to near its top, and the following waits show
        // the stick returning.
        phone.step("drag:leftRudder:0.5,0.5:0.5,0.1");
        // left stick up: throttle (T) up in the default left-hand mode, then back to the centre
        awaitSticks("sticks R=80 P=80 T=[C-F]. Y=80 .*");
        awaitSticks("sticks R=80 P=80 T=80 Y=80 .*");
        // a step of the first trim shifts the yaw centre (left-hand mode)
        phone.step("trim_1/addBtn");
        // (?!80) requires the yaw to have left 80. Group 4 is yaw, and one trim step must push it
        // above 0x80.
        assertTrue(value(awaitSticks("sticks R=80 P=80 T=80 Y=(?!80).*"), 4) > 0x80);
    }

    @Test
    public void withAltitudeHoldOffTheThrottleStaysWhereItIsLetGo() throws Exception {
        agreeOnDrone();
        phone.step("mian_setting");
        // switch_hold and its dialog_ok turn altitude hold off before flying again.
        phone.step("switch_hold");
        phone.step("dialog_ok");
        phone.step("back");
        flyAgain();
        phone.step("con_rockercon");
        phone.step("drag:leftRudder:0.5,0.5:0.5,0.1");
        awaitSticks("sticks R=80 P=80 T=[C-F]. .*");
        // The test pumps 1.5 s after the drag so that any drift of the throttle back to the centre
        // would show in the lines.
        phone.pump(1500);
        for (String line : phone.drone.takeLines()) {
            if (STICKS.matcher(line).matches()) {
                sticks.add(line);
            }
        }
        // The list cannot be empty here, because awaitSticks keeps the line it matched.
        Matcher held = STICKS.matcher(sticks.get(sticks.size() - 1));
        assertTrue(held.matches());
        // The throttle must still be at least 0xC0 after the wait.
        assertTrue(value(held, 3) >= 0xC0);
    }

    @Test
    public void rightHandFromSettingsPutsRollAndPitchOnTheLeftStick() throws Exception {
        agreeOnDrone();
        phone.step("mian_setting");
        phone.step("right_mode");
        phone.step("back");
        flyAgain();
        phone.step("con_rockercon");
        phone.step("drag:leftRudder:0.5,0.5:0.5,0.1");
        // In right-hand mode, pushing the left stick up moves pitch to A0–FF while throttle (group
        // 3) stays centred.
        Matcher moved = awaitSticks(".*P=[A-F].*");
        assertEquals(0x80, value(moved, 3));
    }

    @Test
    public void oneKeyCommandsSetTheirFlagForAboutASecond() throws Exception {
        // the flip button shows when the roll switch of Settings is on
        agreeOnDrone();
        phone.step("mian_setting");
        phone.step("switch_roll");
        phone.step("back");
        flyAgain();
        phone.step("con_rockercon");
        // The record of played sounds is cleared so the check below only reflects the takeoff tap.
        speaker().clearPlayed();
        phone.tap("con_takeoff");
        // Takeoff sets flag1 to 01. The wait at flag1=00 after it shows the flag clearing again.
        awaitSticks(".*flag1=01 .*");
        assertTrue(speaker().wasResourcePlayed(R.raw.en_master_i_will_fly));
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.con_land).getVisibility());
        // After takeoff the takeoff button is hidden and the land button replaces it.
        assertEquals(View.GONE, phone.current.findViewById(R.id.con_takeoff).getVisibility());
        awaitSticks(".*flag1=00 .*");
        phone.tap("con_stop");
        // Stop sets 02 and calibration sets 04 in flag1, while headless mode sets flag2 to 01.
        awaitSticks(".*flag1=02 .*");
        awaitSticks(".*flag1=00 .*");
        phone.tap("con_calibration");
        awaitSticks(".*flag1=04 .*");
        phone.step("con_menu");
        phone.step("con_nohead");
        awaitSticks(".*flag2=01 .*");
        // flip: armed by the button, fired by a stick pushed past the threshold
        phone.tap("con_roll");
        // The right stick is dragged from the middle to 95 % of its width, past the threshold that
        // fires the armed flip as flag1=08.
        phone.step("drag:rightRudder:0.5,0.5:0.95,0.5");
        awaitSticks(".*flag1=08 .*");
    }

    @Test
    public void withoutTheDroneOneKeyCommandsAskForIt() throws Exception {
        fly();
        phone.leaveWifi();
        // 500 ms of pumped time lets the app notice that the network is gone before the tap.
        phone.pump(500);
        phone.tap("con_takeoff");
        assertEquals(phone.current.getString(R.string.pair_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedButtonScalesTheStickRange() throws Exception {
        fly();
        phone.step("con_rockercon");
        int[] full = new int[3];
        for (int i = 0; i < 3; i++) {
            phone.step("con_speed");
            // Lines from the speed press are discarded so that the maximum below counts only this
            // drag.
            phone.drone.takeLines();
            phone.step("drag:rightRudder:0.5,0.5:0.95,0.5");
            // The maximum starts at 0, so a drag that printed no stick lines gives 0 for its
            // speed.
            int max = 0;
            for (String line : phone.drone.takeLines()) {
                // Only the roll group is needed, so a shorter pattern than STICKS is used.
                Matcher m = Pattern.compile("sticks R=(..) .*").matcher(line);
                if (m.matches()) {
                    max = Math.max(max, Integer.parseInt(m.group(1), 16));
                }
            }
            full[i] = max;
        }
        // 100 %, then 30 % and 60 %: the full push reaches less at the lower speeds
        assertEquals(0xFF, full[0]);
        // The lower speeds must order as 30 % < 60 % < 100 %, with full speed reaching 0xFF.
        assertTrue(full[1] < full[2] && full[2] < full[0]);
    }

    @Test
    public void tiltingThePhoneInGravityModeMovesRollAndPitch() throws Exception {
        fly();
        phone.step("con_rockercon");
        phone.step("con_menu");
        phone.step("con_zhongli");
        // The tilt reading must move pitch while throttle (group 3) stays at 0x80.
        phone.step("tilt:4,0,9");
        Matcher tilted = awaitSticks(".*P=(?!80).*");
        assertEquals(0x80, value(tilted, 3));
        // Pressing the gravity button again turns the mode off, and all four channels return to
        // 80.
        phone.step("con_zhongli");
        awaitSticks("sticks R=80 P=80 T=80 Y=80 .*");
    }

    @Test
    public void aDrawnPathBecomesStickValuesAndOffRecentres() throws Exception {
        fly();
        phone.step("con_rockercon");
        phone.step("con_menu");
        phone.step("con_drawline");
        View pad = phone.find("rocker_right_pathview");
        // an L: right, then down
        int[] at = new int[2];
        // Window coordinates are used because touch() dispatches through the root view.
        pad.getLocationInWindow(at);
        float x = at[0] + pad.getWidth() * 0.2f, y = at[1] + pad.getHeight() * 0.2f;
        // Every event shares this down time, which makes them one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        touch(pad, down, MotionEvent.ACTION_DOWN, x, y);
        // Five 60 px steps right reach x + 300, then five steps down reach y + 300.
        for (int i = 1; i <= 5; i++) {
            touch(pad, down, MotionEvent.ACTION_MOVE, x + i * 60, y);
        }
        for (int i = 1; i <= 5; i++) {
            touch(pad, down, MotionEvent.ACTION_MOVE, x + 300, y + i * 60);
        }
        touch(pad, down, MotionEvent.ACTION_UP, x + 300, y + 300);
        // The path plays back in order: first roll goes above 0x80, then roll returns to 80 while
        // pitch moves, then both recentre.
        Matcher right = awaitSticks("sticks R=(?!80).*");
        assertTrue(value(right, 1) > 0x80);
        Matcher turn = awaitSticks("sticks R=80 P=(?!80).*");
        assertTrue(value(turn, 2) != 0x80);
        awaitSticks("sticks R=80 P=80 .*");
        phone.step("con_drawline");
    }

    static void touch(View pad, long down, int action, float x, float y) {
        // The event time is the current uptime, with meta state 0.
        MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        pad.getRootView().dispatchTouchEvent(event);
        // A recycled event goes back to the pool and must not be used again.
        event.recycle();
    }

    @Test
    public void droneButtonsTakeAPhotoAndStartAndStopTheVideo() throws Exception {
        fly();
        speaker().clearPlayed();
        phone.step("drone:photo");
        // the photo is taken: the shutter sounds (HdCaptureTest checks that it is saved)
        for (int i = 0; i < 30 && !speaker().wasResourcePlayed(R.raw.camera_click); i++) {
            phone.pump(100);
        }
        assertTrue(speaker().wasResourcePlayed(R.raw.camera_click));
        // with its SD card in, the drone records too: the app asks it to start, then to stop
        phone.step("drone:video");
        awaitLine("ctp PUT VIDEO_CTRL {\"status\":\"1\"}");
        // One second of recording passes between the start and stop presses.
        phone.pump(1000);
        phone.step("drone:video");
        awaitLine("ctp PUT VIDEO_CTRL {\"status\":\"0\"}");
    }

    @Test
    public void portraitFromSettingsIsTheHdScreensOrientationWithItsFunctionMenu() throws Exception {
        agreeOnDrone();
        phone.step("mian_setting");
        phone.step("orentation_portrait");
        phone.step("back");
        flyAgain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.current.getRequestedOrientation());
        // Both the requested orientation and the resulting configuration are checked.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, phone.current.getResources().getConfiguration().orientation);
        phone.step("con_menu");
        // In portrait, the menu button opens a GpsFuncDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GpsFuncDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theHdScreenIsLandscapeByDefault() throws Exception {
        fly();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.current.getRequestedOrientation());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, phone.current.getResources().getConfiguration().orientation);
    }
}
