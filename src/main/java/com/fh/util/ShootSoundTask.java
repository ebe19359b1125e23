/*
 * Plays a camera shutter sound on a background thread when the notification stream is not muted;
 * the click file is read from a fixed system path and the player releases itself once playback
 * completes.
 */
package com.fh.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class ShootSoundTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context mContext;
    private MediaPlayer shootMP ;

    public ShootSoundTask(Context context){
        this.mContext = context;
    }

    public ShootSoundTask(Activity context){
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        // Volume 0 on the notification stream skips playback entirely, so the sound follows the
        // device's notification mute.
        AudioManager meng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int volume  = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0 ){
            if (shootMP == null){
                // MediaPlayer.create returns null when the file cannot be opened, and the next
                // check then plays nothing.
                shootMP = MediaPlayer.create(mContext, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shootMP != null){
                // Releasing in the completion callback frees the player without the task waiting
                // for playback to end.
                shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                shootMP.start();
            }
        }
        Dbug.i("52gggg", "doInBackground: ");
        // The Boolean result is always null; onPostExecute does nothing beyond the superclass.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }
}
