/*
 * Starts the app under Robolectric on the drone reached through the "stream" Wi-Fi and brings it
 * to the manual control screen with fly(). Each test then drives that screen and checks three
 * things: the text lines taken from phone.drone, what the video view draws, and the photos and
 * videos the app saves. heard() keeps every line taken in one list for the whole test. picture()
 * and background() sample the video view, and toasts() counts toasts by their text. Every test
 * gets a fresh AppStart, closed by end().
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.View;

import com.alrenia.bean.FileInfo;
import com.daldanex.bean.Song;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The type 0 drone's legacy control screen, on the stream drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyDroneTest {

    AppStart phone = new AppStart();
    /**
     * Lines already taken from phone.drone in this test, kept so that heard() can still match a
     * line taken by an earlier call.
     */
    final List<String> lines = new ArrayList<>();

    @After
    public void end() {
        // JUnit runs @After methods even when the test fails, so the app is ended after every
        // test.
        phone.end();
    }

    /** A first start on the stream drone's Wi-Fi, then Start as a new user taps it (twice). */
    void fly() throws Exception {
        phone.droneWifi("stream");
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        phone.step("startBtn");
        phone.step("startBtn");
        assertTrue(phone.current instanceof ManualCtrlActivity);
        // Both asserts must hold before any test goes on, so every test runs on the type 0 path.
        assertEquals(0, MainApplication.PLANE_TYPE);
    }

    /** Whether the drone printed a line starting so since the test began. */
    boolean heard(String start) {
        lines.addAll(phone.drone.takeLines());
        // Matching is by prefix over every line heard so far, in any order, so two asserts on two
        // lines don't show which line came first.
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    /** What the video view shows now. */
    Bitmap picture() {
        View view = phone.current.findViewById(R.id.jpegview);
        // A fresh ARGB_8888 bitmap the view's current size holds the frame drawn now, so two calls
        // made apart in time can be compared with sameAs. A view with width or height 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void legacyScreenShowsTheStreamFliesAndSavesAPhotoAndAVideo() throws Exception {
        fly();
        assertTrue(heard("stream started: front camera 1280x720"));
        Bitmap first = picture();
        phone.pump(500);
        // Two pictures 500 ms of pumped time apart must differ, so the view is showing new frames,
        // not a still.
        assertFalse(first.sameAs(picture()));

        phone.step("con_rockercon");
        phone.pump(1500);
        phone.drag("leftRudder", new float[]{0.5f, 0.5f}, new float[]{0.5f, 0.1f});
        assertTrue(heard("command 0068 1"));
        // the screen hands the stick's vertical axis to the fourth channel
        assertTrue(heard("sticks R=80 P=80 T=80 Y=FF"));

        phone.step("con_menu");
        phone.step("con_rev");
        assertTrue(heard("command 3100 1 -> 1"));

        File[] before = new File(AppUtils.getCameraPath()).listFiles();
        phone.step("con_takephoto");
        File[] after = new File(AppUtils.getCameraPath()).listFiles();
        // listFiles gives null for a folder that doesn't exist yet, counted here as 0 files; the
        // save must add exactly one file.
        assertEquals((before == null ? 0 : before.length) + 1, after.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(after[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(photo);
        // The photo is checked to decode as a bitmap whose width is MainApplication.PICTURE_WIDTH.
        assertEquals(MainApplication.PICTURE_WIDTH, photo.getWidth());

        phone.step("con_video");
        // Recording starts and stops on two taps of con_video, with 2 s of pumped time after each,
        // before the save toast is checked.
        phone.pump(2000);
        phone.step("con_video");
        phone.pump(2000);
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.savesuccess)));
        File video = new File(MainApplication.getApplication().record_list.get(0).getPath());
        // JCodec's MP4Demuxer reads the saved file's boxes itself and gives the video track's
        // codec, its width and its frame count.
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        DemuxerTrackMeta meta = mp4.getVideoTrack().getMeta();
        assertEquals(Codec.H264, meta.getCodec());
        assertEquals(MainApplication.getApplication().videoWidthSave, meta.getVideoCodecMeta().getSize().getWidth());
        // More than 3 frames come from about 2 s of recording.
        assertTrue(meta.getTotalFrames() > 3);

        phone.step("con_back");
        assertTrue(phone.current instanceof MainActivity);
    }

    @Test
    public void photoWithACardSwitchesTheDeviceToPhotoModeThenShoots() throws Exception {
        fly();
        // as a card report leaves it (the stand-in starts in video mode, status 0001 "0")
        MainApplication.getApplication().setSdcardExist(true);
        phone.step("con_takephoto");
        assertTrue(heard("command 0001 1 -> 1"));
        // Both commands must appear among the lines; the toast repeats the file name that the
        // second command's answer carries.
        assertTrue(heard("command 0013 1 -> 0 IMG_0001.JPG"));
        assertTrue(ShadowToast.showedToast("IMG_0001.JPG"));
    }

    /** The red and blue of the background of the picture (the stand-in's cameras: blue front, green VGA). */
    int[] background() {
        Bitmap picture = picture();
        // The sample is 5 px from the left edge at 60% of the height: on a 720-high view, 720 × 6
        // / 10 = 432. The method returns {green, blue}.
        int pixel = picture.getPixel(5, picture.getHeight() * 6 / 10);
        return new int[]{android.graphics.Color.green(pixel), android.graphics.Color.blue(pixel)};
    }

    @Test
    public void cameraSwitchReopensTheStreamAtVgaAndBackAndFlipSendsTheOppositeState() throws Exception {
        fly();
        // Index 1 is blue and index 0 is green; blue above green before the switch, then green
        // above blue after it.
        assertTrue(background()[1] > background()[0]);
        phone.step("con_menu");
        phone.step("con_vga");
        assertTrue(heard("command 0051 1"));
        assertTrue(heard("command 0050 5 0 -> 0 5 0 640 480"));
        // The 500 ms pump lets the reopened stream draw before the pixel is sampled again.
        phone.pump(500);
        assertTrue(background()[0] > background()[1]);
        phone.step("con_vga");
        assertTrue(heard("command 0050 5 1 -> 0 5 1 1280 720"));
        phone.pump(500);
        assertTrue(background()[1] > background()[0]);

        phone.step("con_rev");
        phone.step("con_rev");
        assertTrue(heard("command 3100 1 -> 1"));
        // Two taps of con_rev send 1 and then 0, each tap sending the opposite of the state the
        // drone reported.
        assertTrue(heard("command 3100 0 -> 0"));
    }

    @Test
    public void videoWithASongIsMergedWithTheSong() throws Exception {
        fly();
        phone.step("con_music");
        phone.step("tv_music_name");
        // the picker hands back one of the songs its service put in the phone's music folder, as its list does on a tap
        File file = new File(PathUtil.SD_MUSIC_PATH, "Time.mp3");
        assertTrue(file.isFile());
        Song song = new Song();
        song.path = file.getPath();
        song.songName = "Time";
        song.duration = 1045;
        // Finishing the picker with RESULT_OK and the song under "data" hands the song to
        // ManualCtrlActivity as an activity result once settle runs.
        phone.current.setResult(android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("data", song));
        phone.current.finish();
        phone.settle();
        assertTrue(phone.current instanceof ManualCtrlActivity);
        assertEquals("Time", ((android.widget.TextView) phone.current.findViewById(R.id.tv_music_name)).getText().toString());

        phone.step("con_video");
        phone.pump(2000);
        phone.step("con_video");
        // 8 s of pumped time after the stop, against 2 s for a plain video, comes before the save
        // toast is checked.
        phone.pump(8000);
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.savesuccess)));
        List<FileInfo> videos = MainApplication.getApplication().record_list;
        // The merged file is taken as the last entry of record_list.
        File merged = new File(videos.get(videos.size() - 1).getPath());
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(merged.getPath());
        // Track order is checked: H.264 video first, then the song as MPEG audio.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_MPEG, extractor.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
    }

    /** How many toasts with this text the app has shown. */
    static long toasts(String text) {
        // Counts every toast shown since the app started whose text equals this text. Each toast
        // shadow's text field is read by reflection, so the count depends on that field's name in
        // Robolectric.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(toast -> text.equals(org.robolectric.util.ReflectionHelpers.getField(
                        org.robolectric.Shadows.shadowOf(toast), "text"))).count();
    }

    @Test
    public void panoramaTakesOnePictureATurnAndStopsAfterTen() throws Exception {
        fly();
        phone.step("con_menu");
        phone.step("con_panorama");
        phone.step("yes");
        // 6 s is less than ten pictures at 1.3 s each, which take 13 s, so no stitch result can
        // have come yet.
        phone.pump(6000);
        // a picture each 1.3 s (a second's turn, then 300 ms still): the stitch comes after ten
        assertEquals(0, toasts("合成失败"));
        // After 16 s in all, the ten pictures (13 s) are done and exactly one failure toast has
        // been shown.
        phone.pump(10000);
        // the stitcher stand-in finds no overlap; the panorama is over
        assertEquals(1, toasts("合成失败"));
        phone.pump(3000);
        // 3 s later there is still one: the panorama doesn't start again after the failure.
        assertEquals(1, toasts("合成失败"));
    }
}
