/*
 * A lazily created, synchronized process-wide singleton with no state or operations beyond
 * getInstance.
 */
package com.valdaro.voicechanger.voicechanger.soundMng;

/**
 * Process-wide sound manager of the voice changer.
 */
public class SoundManager {

    private static SoundManager instance;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }
}
