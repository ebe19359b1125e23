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

/** Capture and view on the HD control screen (J24, J25, J43) on the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HdCaptureTest {

    AppStart phone = new AppStart();

    @After
    public void end() {
        phone.end();
    }

    /** A first start on the drone's Wi-Fi, then Start twice to the HD screen with its live picture. */
    void flyOn(String type) throws Exception {
        phone.droneWifi(type);
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        phone.step("startBtn");
        phone.step("startBtn");
        assertTrue(phone.current.toString(), phone.current instanceof HDManualCtrlActivity);
        phone.pump(1000);
    }

    /** The files the app saved in the phone's camera folder, named with the prefix. */
    static List<File> saved(String prefix) {
        List<File> found = new ArrayList<>();
        // the phone's DCIM/Camera: Robolectric keeps the public folder apart from the media store's
        for (File dcim : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM)}) {
            File[] files = new File(dcim, "Camera").listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().startsWith(prefix) && file.length() > 0) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /** The tracks of an MP4 file: video frames, and the seconds of each track. */
    static double[] tracks(File mp4) throws Exception {
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack video = demuxer.getVideoTrack();
            double audio = demuxer.getAudioTracks().isEmpty() ? 0 : demuxer.getAudioTracks().get(0).getMeta().getTotalDuration();
            return new double[]{video.getMeta().getTotalFrames(), video.getMeta().getTotalDuration(), audio};
        }
    }

    @Test
    public void photoSavesTheDevicesFullSizePhotoOfTheLivePicture() throws Exception {
        flyOn("dv");
        phone.step("con_takephoto");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.take_photo_success)));
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.gesture_thum).getVisibility());
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.startsWith("photo taken: /DCIM/PHOTO/IMG_0001.JPG")));
        Bitmap photo = BitmapFactory.decodeFile(saved("IMG_dl_").get(0).getPath());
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
        phone.pump(3000);
        phone.step("con_video");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.savesuccess)));
        assertEquals(View.GONE, phone.current.findViewById(R.id.rl_rec_time).getVisibility());
        List<String> lines = phone.drone.takeLines();
        assertTrue(lines.indexOf("SD recording started") < lines.indexOf("SD recording stopped"));
        File video = saved("REC_").get(0);
        double[] tracks = tracks(video);
        assertTrue("frames: " + tracks[0], tracks[0] >= 3);
        assertEquals(0, tracks[2], 0);
        // a frame of the front camera's picture: its blue sky (more blue than red difference)
        org.jcodec.common.model.Picture frame = org.jcodec.api.FrameGrab.getFrameFromFile(video, 1);
        int at = (frame.getPlaneHeight(1) / 5) * frame.getPlaneWidth(1) + frame.getPlaneWidth(1) / 2;
        assertTrue(frame.getPlaneData(1)[at] > 20 && frame.getPlaneData(2)[at] < 0);
    }

    @Test
    public void pickedSongNamesTheMusicAndTheRecordingTakesItsSoundAndLength() throws Exception {
        flyOn("dv");
        phone.step("con_music");
        phone.step("iv_add_music");
        phone.step("iv_add_music");
        assertTrue(phone.current instanceof com.daldanex.activity.MusicLibraryActivity);
        phone.step("bt_ok");
        assertTrue(phone.current instanceof HDManualCtrlActivity);
        String name = ((TextView) phone.current.findViewById(R.id.tv_music_name)).getText().toString();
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
        return picture.getPixel(picture.getWidth() / 2, (int) (picture.getHeight() * y));
    }

    static boolean blue(int c) {
        return Color.blue(c) > 110 && Color.red(c) < 60 && Color.green(c) < 100;
    }

    static boolean green(int c) {
        return Color.green(c) > 90 && Color.blue(c) < 100 && Color.red(c) < 60;
    }

    static boolean ground(int c) {
        return Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) > 180;
    }

    boolean droneSaid(String line) {
        return phone.drone.takeLines().stream().anyMatch(said -> said.startsWith(line));
    }

    @Test
    public void rearCameraAndFlipChangeTheDvPicture() throws Exception {
        flyOn("dv");
        assertTrue(blue(colourAt(shown(), 0.15f)));
        phone.step("hd_con_vga");
        assertTrue(droneSaid("stream started: camera 1"));
        assertTrue(green(colourAt(shown(), 0.15f)));
        phone.step("hd_con_rev");
        assertTrue(droneSaid("picture flipped"));
        Bitmap flipped = shown();
        assertTrue(ground(colourAt(flipped, 0.1f)) && green(colourAt(flipped, 0.7f)));
    }

    @Test
    public void aDroneWithOneCameraGivesTheNoRearCameraToast() throws Exception {
        File desc = File.createTempFile("drone", ".json");
        java.nio.file.Files.write(desc.toPath(), new String(java.nio.file.Files.readAllBytes(new File("stubs/drone/dv.json").toPath()))
                .replace("\"camera_num\": \"2\"", "\"camera_num\": \"1\"").getBytes());
        System.setProperty("start.drone.desc", desc.getPath());
        try {
            flyOn("dv");
        } finally {
            System.clearProperty("start.drone.desc");
        }
        phone.step("hd_con_vga");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.no_rearCamera)));
        assertTrue(blue(colourAt(shown(), 0.15f)));
    }

    @Test
    public void qzPhotoIsTheShownPictureAndRearAndFlipReachTheBoard() throws Exception {
        flyOn("qz");
        phone.step("con_takephoto");
        assertTrue(ShadowToast.showedToast(phone.current.getString(R.string.take_photo_success)));
        Bitmap photo = BitmapFactory.decodeFile(saved("IMG_").get(0).getPath());
        assertTrue(blue(colourAt(photo, 0.15f)) && ground(colourAt(photo, 0.9f)));
        phone.step("hd_con_vga");
        assertTrue(droneSaid("camera rear"));
        assertTrue(green(colourAt(shown(), 0.15f)));
        phone.step("hd_con_rev");
        assertTrue(droneSaid("picture flipped"));
        assertTrue(ground(colourAt(shown(), 0.1f)));
    }

    @Test
    public void panoramaTurnsTheDroneTakesTwelveFramesAndShowsTheStitchersAnswer() throws Exception {
        flyOn("dv");
        phone.step("con_rockercon");
        phone.step("con_panorama");
        phone.tap("yes");
        phone.pump(16000);
        // the native stitcher here reports failure: the code's failure toast, the count starts again
        assertTrue(ShadowToast.showedToast("\u5408\u6210\u5931\u8d25"));
        assertTrue(phone.drone.takeLines().stream().anyMatch(line -> line.matches("sticks .* Y=AA .*")));
        assertEquals(0, (int) org.robolectric.util.ReflectionHelpers.getField(phone.current, "panoN"));
        assertEquals(View.GONE, phone.current.findViewById(R.id.download_progress).getVisibility());
    }
}
