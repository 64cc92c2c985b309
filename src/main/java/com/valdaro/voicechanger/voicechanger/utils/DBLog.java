package com.valdaro.voicechanger.voicechanger.utils;

import android.util.Log;

/**
 * Debug logging of the voice changer.
 */
public class DBLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
