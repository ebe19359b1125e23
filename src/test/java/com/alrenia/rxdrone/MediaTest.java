/*
 * Robolectric tests that drive the app through an AppStart helper over media files placed in a
 * temporary folder. Each test starts with the first launch and accepts the agreement, then works
 * the album, the video player, the add-music flow or the music picker. They check the outcome
 * through MainApplication's lists, toasts, started intents, result intents and the files on disk.
 * The helper is ended after each test.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.SeekBar;

import com.alrenia.bean.FileInfo;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.bean.Song;
import com.fh.hdutil.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Album, player, sound-track replace and music picker, on media files made here. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppStart.
     */
    AppStart phone = new AppStart();

    @After
    public void end() {
        phone.end();
    }

    MainApplication app() {
        return MainApplication.getApplication();
    }

    /** The first start, agreed: the main screen copies the bundled songs. */
    void startAgreed() throws Exception {
        // The media are rooted in the rule's temporary folder, which is removed after each test.
        phone.media(folder.getRoot());
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();
    }

    /** The album as the control screen opens it (AlbumListActivity.start(this, true)). */
    void openAlbum() throws Exception {
        // isShowAddMusic set to true opens the album with its add-music buttons.
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class).putExtra("isShowAddMusic", true));
        phone.settle();
    }

    @Test
    public void albumListsSharesOpensAPhotoAndAsksBeforeDeleting() throws Exception {
        startAgreed();
        openAlbum();
        // The setup media give two photos and two videos.
        assertEquals(2, app().snapshot_list.size());
        assertEquals(2, app().record_list.size());

        // This first delete tap comes before the 1600 ms pump and only shows the scan_file toast.
        phone.tap("iv_del");
        assertEquals(phone.current.getString(R.string.scan_file), ShadowToast.getTextOfLatestToast());

        phone.pump(1600);
        phone.tap("select_all_photo");
        phone.tap("share_recod");
        // Sharing goes through a chooser, and the real SEND_MULTIPLE intent is in its
        // EXTRA_INTENT, carrying both selected photos.
        Intent chooser = shadowOf(phone.current).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        phone.tap("ivImage@1");
        phone.settle();
        assertTrue(phone.current instanceof GenericActivity);
        phone.step("back");

        phone.pump(1600);
        phone.tap("select_all_photo");
        phone.tap("iv_del");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog removes every selected photo, leaving the list empty.
        phone.tap("sure");
        phone.settle();
        assertEquals(0, app().snapshot_list.size());
    }

    @Test
    public void videoPlaysOverTheFilesLengthPausesAndDeletes() throws Exception {
        startAgreed();
        openAlbum();
        FileInfo video = null;
        // The loop keeps the last item with this name, and assertNotNull fails if there is none.
        for (FileInfo info : app().record_list) {
            if (info.getName().equals("REC_20260101121000")) {
                video = info;
            }
        }
        assertNotNull(video);
        // The player is started the way the album starts it, with path, list index, name and the
        // content Uri.
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("video_url", video.getPath())
                .putExtra("video_index", app().record_list.indexOf(video)).putExtra("video_name", video.getName()).setData(video.getUri()));
        phone.settle();

        SeekBar progress = phone.current.findViewById(R.id.video_player_progress);
        // The bar's range comes from the video file's length, and it has already moved after
        // settle().
        assertEquals(6, progress.getMax());
        assertTrue(progress.getProgress() >= 1);
        // Tapping play on a playing video pauses it.
        phone.tap("video_player_play_btn");
        assertFalse(((com.alrenia.widget.IjkVideoView) phone.current.findViewById(R.id.video_view)).isPlaying());

        phone.tap("video_player_del");
        phone.settle();
        assertFalse(new File(video.getPath()).exists());
        // One of the two videos is left after the delete.
        assertEquals(1, app().record_list.size());

        // a video opened by its path alone, as the album opens one without a Uri, is deleted too
        FileInfo other = app().record_list.get(0);
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("video_url", other.getPath())
                .putExtra("video_index", 0).putExtra("video_name", other.getName()));
        phone.settle();
        phone.tap("video_player_del");
        phone.settle();
        assertFalse(new File(other.getPath()).exists());
        assertEquals(0, app().record_list.size());
    }

    @Test
    public void addMusicWritesANewVideoWithTheSongAsItsSoundTrack() throws Exception {
        startAgreed();
        openAlbum();
        int videos = app().record_list.size();
        // Opens the music picker from an album item's add-music button.
        phone.tap("iv_add_music@3");
        phone.settle();
        assertTrue(phone.current instanceof MusicLibraryActivity);
        phone.tap("bt_ok@1");
        // 6000 ms of pumping lets the new video finish writing before the checks.
        phone.pump(6000);

        assertTrue(phone.current instanceof AlbumListActivity);
        assertEquals(phone.current.getString(R.string.savesuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(videos + 1, app().record_list.size());
        File made = null;
        // The new file is picked out in DCIM by a name that holds both "REC" and "p_"; the last
        // match is kept.
        for (File file : new File(PathUtil.DCIM_PATH).listFiles()) {
            if (file.getName().startsWith("REC") && file.getName().contains("p_")) {
                made = file;
            }
        }
        List<MediaFiles.Track> tracks = MediaFiles.read(made);
        assertEquals(2, tracks.size());
        assertEquals(MediaFiles.MJPEG, tracks.get(0).mime);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, tracks.get(1).mime);
        // the sound track runs the length of the video
        assertEquals(tracks.get(0).durationUs() / 100_000, tracks.get(1).durationUs() / 100_000, 1);
    }

    @Test
    public void musicPickerListsTheSongsPlaysAPreviewAndReturnsTheChoice() throws Exception {
        startAgreed();
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), MusicLibraryActivity.class));
        phone.settle();
        // the bundled songs the main screen copied
        assertEquals(13, app().music_list.size());

        phone.tap("iv_play@1");
        // mediaPlayer is read from the shared music control instance by reflection.
        android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(
                com.daldanex.utils.MusicControlUtils.getInstance(), "mediaPlayer");
        assertTrue(player.isPlaying());

        phone.tap("tab_location");
        phone.settle();
        // The local tab lists exactly one song.
        assertEquals(1, app().music_LocalList.size());
        Song song = app().music_LocalList.get(0);
        assertEquals("Run song", song.songName);
        phone.tap("bt_ok@1");
        assertTrue(phone.current.isFinishing());
        // Choosing a song finishes the picker with the Song under "data", compared here by path.
        assertEquals(song.path, ((Song) shadowOf(phone.current).getResultIntent().getParcelableExtra("data")).path);
    }
}
