/*
 * Keeps one process-wide SoundPool: init must run before playSound, and later init calls reuse it.
 */
package com.dorrobex.wechatcamera;

import android.content.Context;
import android.media.SoundPool;

/**
 * Plays the overlay's short sounds. init loads them in order, so the shutter R.raw.cs1 is sound 1.
 */
public class SoundPlayer {

    private static SoundPool soundPool;

    public static void init(Context context) {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            // Loading is asynchronous, so a play before it ends may be silent.
            soundPool.load(context.getApplicationContext(), R.raw.cs1, 1);
        }
    }

    public static void playSound(int soundId) {
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }
}
