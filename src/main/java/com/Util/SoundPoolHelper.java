package com.Util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.alrenia.rxdrone.R;

/**
 * UI sounds from res/raw through one SoundPool.
 * Effects: 1 shutter, 2 button/record, 3 obstacle warning; play() is the shutter.
 * Voice prompts: 3 landed, 4 will be landing, 5 "I will fly"; initVoice(1) picks the Chinese
 * set, any other value the English one.
 */
public class SoundPoolHelper {

    private static SoundPoolHelper instance;

    private Context mContext;
    private SoundPool mSoundPool;
    private final SparseIntArray mEffects = new SparseIntArray();
    private final SparseIntArray mVoices = new SparseIntArray();
    private int mVoiceLang = 3;

    private SoundPoolHelper() {
    }

    public static synchronized SoundPoolHelper getInstance() {
        if (instance == null) {
            instance = new SoundPoolHelper();
        }
        return instance;
    }

    /**
     * Creates the pool once and loads the effects and the voice set chosen so far.
     */
    public synchronized void init(Context context) {
        if (mSoundPool != null) {
            return;
        }
        mContext = context.getApplicationContext();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build();
        mEffects.put(1, mSoundPool.load(mContext, R.raw.camera_click, 1));
        mEffects.put(2, mSoundPool.load(mContext, R.raw.button46, 1));
        mEffects.put(3, mSoundPool.load(mContext, R.raw.oa_warning2, 1));
        loadVoices();
    }

    /**
     * Picks the voice-prompt language; a change is loaded now if the pool exists, else by init().
     */
    public synchronized void initVoice(int lang) {
        boolean changed = lang != mVoiceLang;
        mVoiceLang = lang;
        if (mSoundPool != null && changed) {
            loadVoices();
        }
    }

    private void loadVoices() {
        for (int i = 0; i < mVoices.size(); i++) {
            mSoundPool.unload(mVoices.valueAt(i));
        }
        mVoices.clear();
        if (mVoiceLang == 1) {
            mVoices.put(3, mSoundPool.load(mContext, R.raw.chinese_land, 1));
            mVoices.put(4, mSoundPool.load(mContext, R.raw.chinese_will_be_landing, 1));
            mVoices.put(5, mSoundPool.load(mContext, R.raw.chinese_master_i_will_fly, 1));
        } else {
            mVoices.put(3, mSoundPool.load(mContext, R.raw.en_land, 1));
            mVoices.put(4, mSoundPool.load(mContext, R.raw.en_will_be_landing, 1));
            mVoices.put(5, mSoundPool.load(mContext, R.raw.en_master_i_will_fly, 1));
        }
    }

    public void play() {
        play(1);
    }

    public synchronized void play(int id) {
        playSound(mEffects.get(id));
    }

    public synchronized void playVoice(int id) {
        playSound(mVoices.get(id));
    }

    private void playSound(int soundId) {
        if (mSoundPool != null && soundId != 0) {
            mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
