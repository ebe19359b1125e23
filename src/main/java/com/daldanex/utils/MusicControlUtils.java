package com.daldanex.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.daldanex.bean.PlayCmd;

import java.io.IOException;

/**
 * Plays one song at a time (the preview in the music picker, the soundtrack while recording) and
 * sends the com.RxDrone.* broadcasts that the album and music screens listen for.
 */
public class MusicControlUtils {
    private static final String TAG = "MusicControlUtils";
    private static MusicControlUtils instance;
    private MediaPlayer mediaPlayer;
    /**
     * The list last chosen with changeMusicList, so a refresh keeps showing the same one.
     */
    private boolean isSystemMusic = true;

    private MusicControlUtils() {
    }

    public static synchronized MusicControlUtils getInstance() {
        if (instance == null) {
            instance = new MusicControlUtils();
        }
        return instance;
    }

    /**
     * Plays the file at path from its start, stopping any song that is playing. When it plays to
     * its end, start_raw is broadcast so the music list resets its play button.
     */
    public void cmd_start(Context context, String path) {
        cmd_stop(context);
        final Context appContext = context.getApplicationContext();
        final MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
                mp.release();
                Intent intent = new Intent("com.RxDrone.MUSCIPLAY_BROADCAST");
                intent.putExtra("CMD", PlayCmd.Type.start_raw);
                appContext.sendBroadcast(intent);
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            mediaPlayer = player;
        } catch (IOException e) {
            Log.e(TAG, "cmd_start: cannot play " + path, e);
            player.release();
        }
    }

    public void cmd_stop(Context context) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The local photo and video lists were scanned again.
     */
    public void sedScanMsg(Context context) {
        context.sendBroadcast(new Intent("com.RxDrone.SCAN_SUCCESS_BROADCAST"));
    }

    /**
     * Puts the album pages into selection mode.
     */
    public void sedSelectSwitchStatusMsg(Context context, boolean status) {
        Intent intent = new Intent("com.RxDrone.SWITCH_STATUS_BROADCAST");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    /**
     * Takes the album pages out of selection mode.
     */
    public void cancelSelectSwitchStatusMsg(Context context, boolean status) {
        Intent intent = new Intent("com.RxDrone.SWITCH_CANCEL_BROADCAST");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    /**
     * The album items changed (selection, a new file): the pages redraw them.
     */
    public void changeNotify(Context context) {
        context.sendBroadcast(new Intent("com.RxDrone.SWITCH_CHANGE_BROADCAST"));
    }

    /**
     * Switches the music list between the system songs (true) and the local ones (false).
     */
    public void changeMusicList(Context context, boolean systemMusic) {
        isSystemMusic = systemMusic;
        Intent intent = new Intent("com.RxDrone.CHANGE_LIST");
        intent.putExtra("SystemMusic", systemMusic);
        context.sendBroadcast(intent);
    }

    /**
     * The music lists were loaded again: the music list reloads and shows the list last chosen.
     */
    public void refreshMusicList(Context context) {
        Intent intent = new Intent("com.RxDrone.REFRESHDATA");
        intent.putExtra("SystemMusic", isSystemMusic);
        context.sendBroadcast(intent);
    }
}
