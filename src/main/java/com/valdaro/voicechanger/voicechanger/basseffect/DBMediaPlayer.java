/*
 * Reads a WAV through WavFile, renders the effected samples once into a cache, and either writes
 * them to a WAV or streams them to an AudioTrack on a worker thread, CHUNK_FRAMES at a time. A
 * setter that really changes an effect stops playback, drops the cache and rewinds, so the next
 * start or save renders again. The play loop runs only while mPlaying is set and mPlayThread still
 * names its thread, which is how pause, release and effect changes end it. prepareAudio or
 * initMediaToSave must succeed before anything plays or saves.
 */
package com.valdaro.voicechanger.voicechanger.basseffect;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays a 16-bit PCM WAV file with a voice effect applied, or saves the effected sound to another
 * WAV file. The effect is computed on the samples (AudioEffects) and played through an AudioTrack.
 * Positions and the duration are in milliseconds of the effected sound; reversed, playback runs
 * from getDuration() towards 0. Listener calls arrive on the main thread.
 */
public class DBMediaPlayer {

    private static final String TAG = DBMediaPlayer.class.getSimpleName();
    /**
     * Frames per AudioTrack.write, and the floor of the track buffer: 4096 frames of 16-bit stereo
     * are 16384 bytes.
     */
    private static final int CHUNK_FRAMES = 4096;

    private final String mPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IDBMediaListener mListener;
    private WavFile mSource;
    /**
     * Interleaved effected samples, or null when they must be rendered again; render,
     * settingsChanged and releaseAudio change it only while holding this object's lock.
     */
    private short[] mRendered;
    private boolean mReverse, mFlanger, mEcho;
    private float mPitch, mRate = 1f;
    private float[] mReverb, mEq;
    private volatile boolean mPlaying;
    /**
     * Next frame of mRendered to play.
     */
    private volatile int mFrame;
    /**
     * The live playback thread; a loop whose thread is no longer this one exits, so a thread that
     * outlives the join in stopPlayback cannot keep writing.
     */
    private volatile Thread mPlayThread;

    public DBMediaPlayer(String path) {
        mPath = path;
    }

    public void setOnDBMediaListener(IDBMediaListener listener) {
        mListener = listener;
    }

    /**
     * Loads the WAV for playback; false if it cannot be read.
     */
    public boolean prepareAudio() {
        return load();
    }

    /**
     * Loads the WAV for saveToFile; false if it cannot be read.
     */
    public boolean initMediaToSave() {
        return load();
    }

    private boolean load() {
        try {
            mSource = WavFile.read(mPath);
            mRendered = null;
            mFrame = 0;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + mPath, e);
            mSource = null;
            return false;
        }
    }

    /**
     * Writes the effected sound to outPath as a WAV file and returns when it is written.
     */
    public boolean saveToFile(String outPath) {
        if (mSource == null) {
            return false;
        }
        try {
            // render() runs here on the caller's thread if nothing is cached.
            new WavFile(render(), mSource.sampleRate, mSource.channels).write(outPath);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + outPath, e);
            return false;
        }
    }

    public void setReverse(boolean reverse) {
        // Only a real change stops playback and clears the cache, so setting the same value again
        // while playing does nothing.
        if (reverse != mReverse) {
            mReverse = reverse;
            settingsChanged();
        }
    }

    public void setAudioPitch(float pitch) {
        if (pitch != mPitch) {
            mPitch = pitch;
            settingsChanged();
        }
    }

    public void setAudioRate(float rate) {
        if (rate != mRate) {
            mRate = rate;
            settingsChanged();
        }
    }

    public void setAudioReverb(float[] reverb) {
        if (!Arrays.equals(reverb, mReverb)) {
            mReverb = reverb;
            settingsChanged();
        }
    }

    public void setFlangerEffect(boolean flanger) {
        if (flanger != mFlanger) {
            mFlanger = flanger;
            settingsChanged();
        }
    }

    public void setAudioEcho(boolean echo) {
        if (echo != mEcho) {
            mEcho = echo;
            settingsChanged();
        }
    }

    public void setAudioEQ(float[] eq) {
        if (!Arrays.equals(eq, mEq)) {
            mEq = eq;
            settingsChanged();
        }
    }

    /**
     * A new effect stops the playback and starts the next one at the beginning.
     */
    private void settingsChanged() {
        // Playback is stopped before rewinding; otherwise a still-running loop could advance
        // mFrame again after it is set to 0.
        stopPlayback();
        synchronized (this) {
            mRendered = null;
        }
        mFrame = 0;
    }

    /**
     * Splits out each channel as floats and applies the effects in a fixed order: rate, pitch, eq,
     * flanger, echo, reverb, reverse; equalize, echo and reverse change the array in place. Being
     * synchronized, a save and a play thread that both find no cache compute it only once.
     */
    private synchronized short[] render() {
        if (mRendered == null) {
            int channels = mSource.channels, rate = mSource.sampleRate;
            float speed = mRate;
            int frames = mSource.samples.length / channels;
            float[][] out = new float[channels][];
            for (int c = 0; c < channels; c++) {
                float[] x = new float[frames];
                for (int i = 0; i < frames; i++) {
                    x[i] = mSource.samples[i * channels + c];
                }
                x = AudioEffects.changeRate(x, speed);
                x = AudioEffects.shiftPitch(x, mPitch, rate);
                if (mEq != null) {
                    AudioEffects.equalize(x, mEq, rate);
                }
                if (mFlanger) {
                    x = AudioEffects.flanger(x, rate);
                }
                if (mEcho) {
                    AudioEffects.echo(x, rate);
                }
                if (mReverb != null) {
                    x = AudioEffects.reverb(x, mReverb, rate);
                }
                if (mReverse) {
                    AudioEffects.reverse(x);
                }
                out[c] = x;
            }
            int n = out[0].length;
            short[] rendered = new short[n * channels];
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < channels; c++) {
                    // Rounded, then clamped to the 16-bit range: 40000.4 becomes 32767 and -12.5
                    // becomes -12, since Math.round rounds halves up.
                    rendered[i * channels + c] =
                            (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out[c][i])));
                }
            }
            mRendered = rendered;
        }
        return mRendered;
    }

    private int frameCount() {
        return mSource == null ? 0
                : AudioEffects.rateLength(mSource.samples.length / mSource.channels, mRate);
    }

    public int getDuration() {
        // Long arithmetic keeps frames times 1000 from overflowing; 88200 frames at 44100 Hz give
        // 2000 ms.
        return mSource == null ? 0 : (int) (frameCount() * 1000L / mSource.sampleRate);
    }

    public void seekTo(int ms) {
        if (mSource == null) {
            return;
        }
        // Milliseconds become a frame clamped to 0..frameCount: 500 ms at 44100 Hz is frame 22050.
        int frame = (int) Math.min(frameCount(), Math.max(0, (long) ms * mSource.sampleRate / 1000));
        // Reversed, positions count down from the end, so with 88200 frames a seek to 500 ms sets
        // mFrame to 66150.
        mFrame = mReverse ? frameCount() - frame : frame;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Plays from the current position, or from the beginning once the end was reached.
     */
    public synchronized void startAudio() {
        if (mPlaying || mSource == null) {
            return;
        }
        mPlaying = true;
        final int channels = mSource.channels, sampleRate = mSource.sampleRate;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Rendering on the play thread keeps the first start after a change from blocking
                // the caller.
                play(render(), channels, sampleRate);
            }
        }, TAG);
        mPlayThread.start();
    }

    private void play(short[] data, int channels, int sampleRate) {
        int total = data.length / channels;
        if (mFrame >= total) {
            mFrame = 0;
        }
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT), CHUNK_FRAMES * channels * 2);
        AudioTrack track = null;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't play " + mPath, e);
            if (track != null) {
                track.release();
            }
            mPlaying = false;
            notifyListener(false);
            return;
        }
        while (mPlaying && mPlayThread == Thread.currentThread() && mFrame < total) {
            // write counts shorts, so the position advances by written / channels frames.
            int n = Math.min(CHUNK_FRAMES, total - mFrame);
            int written = track.write(data, mFrame * channels, n * channels);
            // A failed or empty write ends the loop with mPlaying still true, so completed is true
            // and, with mFrame short of total, onMediaError is reported.
            if (written <= 0) {
                break;
            }
            mFrame += written / channels;
        }
        boolean completed = mPlaying && mPlayThread == Thread.currentThread();
        if (completed) {
            // stop() lets the samples already written play out.
            track.stop();
            try {
                // Waits one buffer's length before release so the tail is heard: a 16384-byte
                // buffer at 44100 Hz stereo gives 16384000 / 176400 = 92 ms.
                Thread.sleep(bufferSize * 1000L / (sampleRate * channels * 2));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // Stopped from outside: pause and flush drop what is queued so the sound ends at once.
            track.pause();
            track.flush();
        }
        track.release();
        // A stopped loop leaves mPlaying to its stopper and sends no callback.
        if (completed) {
            mPlaying = false;
            notifyListener(mFrame >= total);
        }
    }

    private void notifyListener(final boolean completed) {
        // mListener is read when the message runs on the main thread, so a null one drops the
        // callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    if (completed) {
                        mListener.onMediaCompletion();
                    } else {
                        mListener.onMediaError();
                    }
                }
            }
        });
    }

    public void pauseAudio() {
        stopPlayback();
    }

    private void stopPlayback() {
        mPlaying = false;
        Thread thread = mPlayThread;
        // A play thread that stops itself skips the join, which would wait on its own end;
        // otherwise this waits at most 1 s.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mPlayThread = null;
    }

    /**
     * Stops playing and frees the samples; prepareAudio or initMediaToSave loads them again.
     */
    public void releaseAudio() {
        stopPlayback();
        synchronized (this) {
            mSource = null;
            mRendered = null;
        }
    }
}
