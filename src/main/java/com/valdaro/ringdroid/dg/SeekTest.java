package com.valdaro.ringdroid.dg;

import android.content.SharedPreferences;

/**
 * Whether playing a byte range of the sound file starts at the right frame. ClipMain then plays
 * the selection alone; otherwise it plays the whole file from a time.
 */
public class SeekTest {

    /**
     * Always false: CheapSoundFile reads MP4, whose frames no byte range plays on its own
     * (getSeekableFrameOffset is -1), so the whole-file path is the one that plays correctly.
     */
    public static boolean CanSeekAccurately(SharedPreferences prefs) {
        return false;
    }
}
