/*
 * Callback for a media player to report that playback failed or finished.
 */
package com.valdaro.voicechanger.voicechanger.basseffect;

public interface IDBMediaListener {
    void onMediaError();
    void onMediaCompletion();
}
