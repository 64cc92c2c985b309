package com.valdaro.ringdroid.kk;

import com.valdaro.ringdroid.dg.CheapSoundFile;

import java.io.IOException;

/**
 * The sound KitKatMain and the editor load: the same MP4/M4A, MP3 and WAV reading as CheapSoundFile, which
 * also serves newer devices. SoundFile.ProgressListener is CheapSoundFile's.
 */
public class SoundFile extends CheapSoundFile {

    /** Returns null when the file's extension is not one that can be read (a name with none is read). */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        return (SoundFile) read(new SoundFile(), path, listener);
    }
}
