/*
 * Starts the app on a drone of a given type and checks what the HD screen's camera controls
 * produce. The tests look at photos and MP4s saved in the camera folder, the picture Compositor
 * shows, lines the drone prints, and fields of the activity read by reflection. Pictures are
 * judged by colour classes sampled at a height of the frame, such as blue sky, green, or
 * near-white ground. flyOnDvDescribed starts on an edited copy of the dv description. The helpers
 * run in order: agreeOn, then optional Settings steps, then fly.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Capture and view on the HD control screen on the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HdCaptureTest {

    /**
     * Each test instance gets its own AppStart, so no app state carries between tests.
     */
    AppStart phone = new AppStart();

    @After
    public void end() {
        // This runs after every test, pass or fail, so the app started by the test is shut down.
        phone.end();
    }

    /** A first start on the drone's Wi-Fi, then Start twice to the HD screen with its live picture, its tips closed. */
    void flyOn(String type) throws Exception {
        agreeOn(type);
        fly();
    }

    void agreeOn(String type) throws Exception {
        // The type names the drone description to start on. The tests here use "dv" and "qz".
        phone.droneWifi(type);
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
    }

    void fly() throws Exception {
        phone.step("startBtn");
        phone.step("startBtn");
        phone.step("know");
        // If the screen is not the HD screen, the failure message names the activity that is
        // showing instead.
        assertTrue(phone.current.toString(), phone.current instanceof HDManualCtrlActivity);
        // One second of pumped time gives the live picture time to start.
        phone.pump(1000);
    }

    /** Flies on the dv drone after these steps in Settings (the switches that show a mode's button), its menu open. */
    void flyWithSettings(String... steps) throws Exception {
        agreeOn("dv");
        phone.step("mian_setting");
        // Each step presses a view in Settings. A switch followed by dialog_ok confirms that
        // switch's prompt.
        for (String step : steps) {
            phone.step(step);
        }
        phone.step("back");
        fly();
        phone.step("con_menu");
    }

    /** The files the app saved in the phone's camera folder, named with the prefix. */
    static List<File> saved(String prefix) {
        List<File> found = new ArrayList<>();
        // the phone's DCIM/Camera: Robolectric keeps the public folder apart from the media store's
        for (File dcim : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM)}) {
            File[] files = new File(dcim, "Camera").listFiles();
            // listFiles returns null for a missing folder, which is treated as empty.
            for (File file : files == null ? new File[0] : files) {
                // Zero-length files are skipped, so an empty file does not count as saved.
                if (file.getName().startsWith(prefix) && file.length() > 0) {
                    found.add(file);
                }
            }
        }
        // Files from the public folder come first. Within a folder, the order is whatever
        // listFiles returns.
        return found;
    }

    /** The tracks of an MP4 file: video frames, and the seconds of each track. */
    static double[] tracks(File mp4) throws Exception {
        // try-with-resources closes the channel even when demuxing fails.
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack video = demuxer.getVideoTrack();
            // An MP4 with no audio track gives 0 seconds, so tracks[2] == 0 means a silent
            // recording.
            double audio = demuxer.getAudioTracks().isEmpty() ? 0 : demuxer.getAudioTracks().get(0).getMeta().getTotalDuration();
            // Index 0 holds the video frames, index 1 the video's seconds, and index 2 the first
            // audio track's seconds.
            return new double[]{video.getMeta().getTotalFrames(), video.getMeta().getTotalDuration(), audio};
        }
    }

    @Test
    public void photoSavesTheDevicesFullSizePhotoOfTheLivePicture() throws Exception {
        flyOn("dv");
        phone.step("con_takephoto");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.take_photo_success)));
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.gesture_thum).getVisibility());
        // The drone's line shows the photo was taken on its card, as its first image.
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.startsWith("photo taken: /DCIM/PHOTO/IMG_0001.JPG")));
        Bitmap photo = BitmapFactory.decodeFile(saved("IMG_dl_").get(0).getPath());
        // The saved photo must have the full PICTURE_WIDTH, not the width of the screen.
        assertEquals(MainApplication.PICTURE_WIDTH, photo.getWidth());
        // the front camera's blue sky, where the stand-in draws it
        int sky = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 5);
        assertTrue(Color.blue(sky) > 120 && Color.red(sky) < 60);
    }

    @Test
    public void videoRecordsAnMp4FromTheLiveFramesAndTheSdCardFollows() throws Exception {
        flyOn("dv");
        phone.step("con_video");
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.rl_rec_time).getVisibility());
        // Three seconds of pumped time are recorded, which should give at least 3 frames.
        phone.pump(3000);
        phone.step("con_video");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.savesuccess)));
        assertEquals(View.GONE, phone.current.findViewById(R.id.rl_rec_time).getVisibility());
        List<String> lines = phone.drone.takeLines();
        // indexOf is -1 when "recording stopped" is missing, so the order check also fails in that
        // case.
        assertTrue(lines.toString(), lines.contains("recording on the SD card")
                && lines.indexOf("recording on the SD card") < lines.indexOf("recording stopped"));
        File video = saved("REC_").get(0);
        double[] tracks = tracks(video);
        assertTrue("frames: " + tracks[0], tracks[0] >= 3);
        assertEquals(0, tracks[2], 0);
        // a frame of the front camera's picture: its blue sky (more blue than red difference)
        org.jcodec.common.model.Picture frame = org.jcodec.api.FrameGrab.getFrameFromFile(video, 1);
        // This is the chroma sample in the middle column, one fifth down. JCodec stores samples as
        // signed bytes around 0, so blue sky has positive plane 1 (Cb) and negative plane 2 (Cr).
        int at = (frame.getPlaneHeight(1) / 5) * frame.getPlaneWidth(1) + frame.getPlaneWidth(1) / 2;
        assertTrue(frame.getPlaneData(1)[at] > 20 && frame.getPlaneData(2)[at] < 0);
    }

    @Test
    public void pickedSongNamesTheMusicAndTheRecordingTakesItsSoundAndLength() throws Exception {
        flyOn("dv");
        phone.step("con_music");
        phone.step("tv_music_name");
        phone.step("tv_music_name");
        assertTrue(phone.current instanceof com.daldanex.activity.MusicLibraryActivity);
        phone.step("bt_ok");
        assertTrue(phone.current instanceof HDManualCtrlActivity);
        String name = ((TextView) phone.current.findViewById(R.id.tv_music_name)).getText().toString();
        // The chosen name must match a bundled .mp3 in SD_MUSIC_PATH.
        assertTrue(name, new File(com.fh.hdutil.PathUtil.SD_MUSIC_PATH, name + ".mp3").isFile());
        phone.step("con_video");
        // the bundled songs last 6 s: the recording stops itself at the song's end
        phone.pump(8000);
        assertEquals(View.GONE, phone.current.findViewById(R.id.rl_rec_time).getVisibility());
        double[] tracks = tracks(saved("REC_").get(0));
        assertTrue(tracks[0] > 0);
        // the song's sound, all of it
        assertEquals(6.0, tracks[2], 0.3);
    }

    /** The picture the screen shows after a second more of the stream. */
    Bitmap shown() throws Exception {
        phone.pump(1500);
        return Compositor.shown;
    }

    /** The stand-in's colour at a height of the picture (0 top, 1 bottom), in its middle. */
    static int colourAt(Bitmap picture, float y) {
        // For example, y = 0.15 samples the row 15 % from the top, at half the width.
        return picture.getPixel(picture.getWidth() / 2, (int) (picture.getHeight() * y));
    }

    static boolean blue(int c) {
        return Color.blue(c) > 110 && Color.red(c) < 60 && Color.green(c) < 100;
    }

    static boolean green(int c) {
        return Color.green(c) > 90 && Color.blue(c) < 100 && Color.red(c) < 60;
    }

    static boolean ground(int c) {
        // Ground is near white, with all three channels above 180.
        return Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) > 180;
    }

    boolean droneSaid(String line) {
        // Every call consumes the lines taken so far. Two calls in a row therefore see different
        // lines, and a line must arrive before the check that wants it.
        return phone.drone.takeLines().stream().anyMatch(said -> said.startsWith(line));
    }

    @Test
    public void rearCameraAndFlipChangeTheDvPicture() throws Exception {
        flyOn("dv");
        // Before any change, the front camera's blue sky is at the top of the picture.
        assertTrue(blue(colourAt(shown(), 0.15f)));
        phone.step("con_menu");
        phone.step("hd_con_vga");
        // The rear camera button makes the drone restart its stream on camera 1, whose picture is
        // green at the same height.
        assertTrue(droneSaid("stream started: camera 1"));
        assertTrue(green(colourAt(shown(), 0.15f)));
        phone.step("hd_con_rev");
        assertTrue(droneSaid("picture flipped"));
        Bitmap flipped = shown();
        // After the flip, the top of the picture shows ground and green appears lower, at 70 % of
        // the height.
        assertTrue(ground(colourAt(flipped, 0.1f)) && green(colourAt(flipped, 0.7f)));
    }

    /** Flies on a dv drone whose description has these values in place of its own (key, value, ...). */
    void flyOnDvDescribed(String... keyValues) throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(new File("stubs/drone/dv.json").toPath()));
        // Keys and values come in pairs, and a trailing odd key is ignored by i + 1 < length.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            String value = "\"" + keyValues[i] + "\": \"" + keyValues[i + 1] + "\"";
            // A key already present has its first quoted value replaced; an absent key is inserted
            // right after the first brace. For example, ("camera_num", "1") turns "camera_num":
            // "2" into "camera_num": "1".
            text = text.contains("\"" + keyValues[i] + "\"") ? text.replaceFirst("\"" + keyValues[i] + "\": \"[^\"]*\"", value)
                    : text.replaceFirst("\\{", "{" + value + ",");
        }
        File desc = File.createTempFile("drone", ".json");
        java.nio.file.Files.write(desc.toPath(), text.getBytes());
        System.setProperty("start.drone.desc", desc.getPath());
        try {
            flyOn("dv");
        } finally {
            // The property is cleared even if the start fails, so it cannot reach later tests.
            System.clearProperty("start.drone.desc");
        }
    }

    @Test
    public void aDroneWithOneCameraOffersNoRearCamera() throws Exception {
        flyOnDvDescribed("camera_num", "1");
        phone.step("con_menu");
        assertTrue(phone.find("hd_con_rev").isShown());
        // With one camera the flip button remains but the rear camera button is hidden, and the
        // front camera's blue still shows.
        assertTrue(!phone.find("hd_con_vga").isShown());
        assertTrue(blue(colourAt(shown(), 0.15f)));
    }

    @Test
    public void qzPhotoIsTheShownPictureAndRearAndFlipReachTheBoard() throws Exception {
        flyOn("qz");
        phone.step("con_takephoto");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.take_photo_success)));
        Bitmap photo = BitmapFactory.decodeFile(saved("IMG_").get(0).getPath());
        // On the qz drone, the photo is the shown picture, with blue sky at the top and ground at
        // 90 % of the height.
        assertTrue(blue(colourAt(photo, 0.15f)) && ground(colourAt(photo, 0.9f)));
        phone.step("con_menu");
        phone.step("hd_con_vga");
        // On qz, the rear camera and the flip are sent to the drone, which reports each one.
        assertTrue(droneSaid("camera rear"));
        assertTrue(green(colourAt(shown(), 0.15f)));
        phone.step("hd_con_rev");
        assertTrue(droneSaid("picture flipped"));
        assertTrue(ground(colourAt(shown(), 0.1f)));
    }

    @Test
    public void panoramaTurnsTheDroneTakesTwelveFramesAndShowsTheStitchersAnswer() throws Exception {
        flyWithSettings("switch_pano", "dialog_ok");
        phone.step("con_rockercon");
        phone.step("con_panorama");
        phone.tap("yes");
        // Sixteen seconds of pumped time let the turn and its frames finish.
        phone.pump(16000);
        // the native stitcher here reports failure: the code's failure toast, the count starts again
        assertTrue(ShadowToast.showedToast("\u5408\u6210\u5931\u8d25"));
        // A line with yaw AA shows the drone was turned during the panorama.
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.matches("sticks .* Y=AA .*")));
        // panoN back at 0 means the frame count starts again.
        assertEquals(0, (int) org.robolectric.util.ReflectionHelpers.getField(phone.current, "panoN"));
        assertEquals(View.GONE, phone.current.findViewById(R.id.download_progress).getVisibility());
    }

    <T> T field(String name) {
        // The cast happens at the caller's assignment, so a field of another type throws
        // ClassCastException there.
        return org.robolectric.util.ReflectionHelpers.getField(phone.current, name);
    }

    boolean detecting() {
        Object detector = field("detectorThread");
        // There is no detector until a mode creates one, and that counts as not detecting.
        return detector != null && ((com.alrenia.widget.DetectorThread) detector).isRunning();
    }

    @Test
    public void followAndPalmModesRunTheDetectorOnTheLiveFramesUntilSwitchedOff() throws Exception {
        flyWithSettings("switch_follow", "dialog_ok", "switch_palm", "dialog_ok");
        phone.step("con_body");
        // text_sure confirms the prompt of the body-following mode.
        phone.tap("text_sure");
        phone.pump(1500);
        assertTrue(detecting());
        assertTrue((Boolean) field("followFBMode"));
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.rect_view).getVisibility());
        // the native detector finds nobody: no box is followed, the sticks stay centred
        assertTrue(phone.drone.takeLines().stream().noneMatch(line -> line.matches("sticks .*Y=(?!80).*")));
        phone.step("con_return_control");
        // Returning control stops the detector and turns following off.
        assertTrue(!detecting() && !(Boolean) field("followFBMode"));
        phone.step("con_menu");
        phone.step("con_palm");
        // Palm and palm-follow each start the detector when pressed once and stop it when pressed
        // again.
        assertTrue(detecting() && (Boolean) field("palmVideo"));
        phone.step("con_palm");
        assertTrue(!detecting());
        phone.step("con_palm_follow");
        assertTrue(detecting() && (Boolean) field("followPalm"));
        phone.step("con_palm_follow");
        assertTrue(!detecting() && !(Boolean) field("followPalm"));
    }

    @Test
    public void obstacleWarningIsConfirmedRunsAndSeesNothingInTheWay() throws Exception {
        flyWithSettings("switch_bz", "dialog_ok");
        phone.step("con_bizhang");
        phone.tap("dialog_ok");
        phone.pump(1500);
        assertTrue(detecting() && (Boolean) field("mBiZhang"));
        // The detector sees no obstacle, so the obstacle tip stays hidden.
        assertEquals(View.GONE, phone.current.findViewById(R.id.tip_bizhang).getVisibility());
        phone.step("con_bizhang");
        assertTrue(!detecting() && !(Boolean) field("mBiZhang"));
    }

    @Test
    public void stabilisationShowsTheStabilisedFrames() throws Exception {
        flyOnDvDescribed("video_eis", "1");
        com.alrenia.widget.StabImageThread stab = field("stabThread");
        // The description's video_eis 1 starts the stabilisation thread with stabilisation
        // enabled, and the picture still shows the front camera.
        assertTrue(stab.isRunning() && stab.getStabEnable());
        assertTrue(blue(colourAt(shown(), 0.15f)));
    }

    @Test
    public void portraitOpensTheSecondCamerasStream() throws Exception {
        flyOnDvDescribed("portrait_camera_state", "1");
        phone.step("con_menu");
        phone.step("con_rotation");
        phone.pump(1500);
        // Turning the screen upright asks the drone for its second camera's stream.
        assertTrue(droneSaid("ctp PUT OPEN_SECOND_RT_STREAM"));
        // the second camera's picture (another colour) on the upright screen
        int c = colourAt(shown(), 0.15f);
        // The second camera's colour is red and blue above 90 with green below 70. The hex value
        // of the pixel is the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 90 && Color.blue(c) > 90 && Color.green(c) < 70);
    }

    @Test
    public void secondCameraRefusedGivesThePortraitWarning() throws Exception {
        // the screen opens upright, so the app asks for the second camera's stream at once
        flyOnDvDescribed("portrait_camera_state", "1", "second_stream", "0");
        // With second_stream 0, the drone refuses the stream and the app shows the portrait
        // warning.
        assertTrue(droneSaid("second stream refused (error 17)"));
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.portrait_warning_msg)));
    }

    @Test
    public void pictureInPictureShowsBothCamerasAndSwaps() throws Exception {
        flyWithSettings("switch_pip");
        phone.step("con_fix");
        phone.pump(1500);
        assertTrue(droneSaid("ctp PUT OPEN_FIX_RT_STREAM"));
        Bitmap both = shown();
        assertTrue(blue(colourAt(both, 0.5f)));
        // The rear camera's green inset sits near the top right, at 7/8 of the width and 1/10 of
        // the height, over the front camera's blue.
        assertTrue(green(both.getPixel(both.getWidth() * 7 / 8, both.getHeight() / 10)));
        phone.step("change_fix");
        // Swapping makes the rear camera large, so green fills the middle.
        assertTrue(droneSaid("picture-in-picture: rear camera large"));
        assertTrue(green(colourAt(shown(), 0.5f)));
    }

    @Test
    public void vrSplitsTheViewAndRefusesPictureInPicture() throws Exception {
        flyWithSettings("switch_pip");
        phone.step("con_vr");
        assertTrue((Boolean) field("isVr"));
        phone.step("con_fix");
        // While VR is on, picture-in-picture is refused with the VRMode toast.
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.VRMode)));
        phone.step("con_vr");
        assertTrue(!(Boolean) field("isVr"));
    }

    @Test
    public void zoomWindowRotateAndFilterReachTheVideoRenderer() throws Exception {
        flyOn("dv");
        com.alrenia.widget.media.VideoTextureRenderer renderer = (com.alrenia.widget.media.VideoTextureRenderer)
                ((com.alrenia.widget.IjkVideoView) phone.current.findViewById(R.id.videoview1)).getVideoTextureRenderer();
        phone.step("ptz");
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.ptz_picture).getVisibility());
        // The zoom window shows the picture at 3× scale, and pressing ptz again returns the scale
        // to 1×.
        assertEquals(3f, renderer.getTouchRenderHelper().getScale(), 0);
        phone.step("ptz");
        assertEquals(1f, renderer.getTouchRenderHelper().getScale(), 0);
        phone.step("con_rotate");
        assertTrue((Boolean) field("isRotate"));
        phone.step("con_filter");
        phone.tap("render_three");
        phone.pump(500);
        // The third filter choice gives filterNumber 2, counting from 0.
        assertEquals(2, (int) field("filterNumber"));
    }

    @Test
    public void albumButtonOpensTheAlbum() throws Exception {
        flyOn("dv");
        phone.step("con_file");
        assertTrue(phone.current instanceof com.daldanex.activity.AlbumListActivity);
        phone.step("back");
        assertTrue(phone.current instanceof HDManualCtrlActivity);
    }

    @Test
    public void followedBoxRightOfCentreTurnsTheDroneRight() throws Exception {
        flyOn("dv");
        phone.step("con_face");
        phone.step("con_rockercon");
        phone.drone.takeLines();
        HDManualCtrlActivity screen = (HDManualCtrlActivity) phone.current;
        // the first box found is where following starts; then a box in the right quarter of a
        // 640x480 frame turns the drone right, one in the left quarter turns it left
        screen.sendFollowData(new android.graphics.Rect(290, 200, 350, 280), false, false, true, true, 640, 480);
        screen.sendFollowData(new android.graphics.Rect(500, 200, 560, 280), false, false, true, true, 640, 480);
        phone.pump(300);
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.matches("sticks R=80 P=80 T=80 Y=(A|B|C|D|E|F).*")));
        screen.sendFollowData(new android.graphics.Rect(60, 200, 120, 280), false, false, true, true, 640, 480);
        phone.pump(300);
        // The box at 60–120 lies in the left quarter and must give a yaw with first digit 0–6,
        // below 0x70.
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.matches("sticks R=80 P=80 T=80 Y=[0-6].*")));
    }

    @Test
    public void photoKeepsTheOnScreenZoom() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        // The red rectangle spans 240–400 by 180–300, centred at (320, 240) of the 640×480 frame.
        new android.graphics.Canvas(frame).drawRect(240, 180, 400, 300, red);
        // twice the zoom: the red middle fills twice as much of the photo, the corners stay blue
        // (the transform recycles the frame it is given)
        Bitmap photo = com.fh.hdutil.BitmapUtil.adjustBitmapSizeByC(frame.copy(Bitmap.Config.ARGB_8888, false), 1280, 960, 0, 0, 0, 2f, null, false);
        // The output is 1280×960, twice the frame size. At zoom 2 the red covers 320–960 by
        // 240–720, so (340, 260) is red. At zoom 1 the red covers only 480–800 by 360–600, so the
        // same point is blue.
        assertEquals(Color.RED, photo.getPixel(640 - 300, 480 - 220));
        assertEquals(Color.BLUE, photo.getPixel(10, 10));
        Bitmap plain = com.fh.hdutil.BitmapUtil.adjustBitmapSizeByC(frame.copy(Bitmap.Config.ARGB_8888, false), 1280, 960, 0, 0, 0, 1f, null, false);
        assertEquals(Color.BLUE, plain.getPixel(640 - 300, 480 - 220));
    }
}
