package com.fh.lib;

import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrenia.rxdrone.R;

/**
 * Changes the media volume by a number of steps and shows the new level in a toast.
 */
public class VolumeToast {
    private final AudioManager mAudioManager;
    private final Toast mToast;
    private final ProgressBar mProgress;

    public VolumeToast(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.view_volume, null);
        mProgress = view.findViewById(R.id.view_volume_seek_progress);
        mProgress.setMax((int) getMaxVol());
        mToast = new Toast(context);
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
    }

    public float getMaxVol() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * steps is added to the current volume (negative lowers it), kept within 0..max.
     */
    public void show(int steps) {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + steps;
        volume = Math.max(0, Math.min((int) getMaxVol(), volume));
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        mProgress.setProgress(volume);
        mToast.show();
    }
}
