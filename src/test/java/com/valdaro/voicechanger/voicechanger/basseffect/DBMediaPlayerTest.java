/*
 * Checks the effects DBMediaPlayer applies when it saves a WAV. Each test writes mono 8 kHz input
 * to a temporary file, prepares a player for saving, sets one effect, then reads the saved WAV
 * back with WavFile. The checks cover reverse, rate and echo, plus a false result rather than an
 * exception for an unreadable file.
 */
package com.valdaro.voicechanger.voicechanger.basseffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBMediaPlayerTest {

    /**
     * An 8 kHz rate, so RATE samples make one second.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String wav(short[] samples) throws Exception {
        // newFile gives each input a fresh unique name in the temporary folder.
        File f = tmp.newFile();
        new WavFile(samples, RATE, 1).write(f.getPath());
        return f.getPath();
    }

    /**
     * Saves the effected sound the way the screens do and reads the saved WAV back.
     */
    private short[] export(DBMediaPlayer player) throws Exception {
        // A fixed output name, so a second export from the same test overwrites the first.
        String out = new File(tmp.getRoot(), "voice_1.wav").getPath();
        assertTrue(player.saveToFile(out));
        WavFile saved = WavFile.read(out);
        // The saved file keeps the input's rate and single channel.
        assertEquals(RATE, saved.sampleRate);
        assertEquals(1, saved.channels);
        return saved.samples;
    }

    private static short[] ramp(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // Each sample is distinct: ramp(1000) runs from -5000 up to 4990 in steps of 10, so
            // any reordering shows.
            s[i] = (short) (i * 10 - 5000);
        }
        return s;
    }

    @Test
    public void reverseReversesTheSamples() throws Exception {
        short[] in = ramp(1000);
        DBMediaPlayer player = new DBMediaPlayer(wav(in));
        // Preparation for saving comes before the effect is set on the player.
        assertTrue(player.initMediaToSave());
        player.setReverse(true);
        short[] out = export(player);
        assertEquals(in.length, out.length);
        for (int i = 0; i < in.length; i++) {
            // Output sample i must equal input sample 999 minus i.
            assertEquals(in[in.length - 1 - i], out[i]);
        }
    }

    @Test
    public void rateChangesTheLength() throws Exception {
        String path = wav(ramp(1000));
        DBMediaPlayer player = new DBMediaPlayer(path);
        assertTrue(player.initMediaToSave());
        player.setAudioRate(2f);
        short[] fast = export(player);
        assertEquals(500, fast.length);
        // Rate 2 halves 1000 samples to 500. Output sample 10 equals input sample 20, i.e. -5000
        // plus 200, so every second sample is kept.
        assertEquals(-5000 + 20 * 10, fast[10]);
        player.setAudioRate(0.5f);
        // The same player is reused, so the new rate applies to the next save and 1000 samples
        // become 2000.
        assertEquals(2000, export(player).length);
    }

    @Test
    public void echoAddsADelayedCopy() throws Exception {
        short[] in = new short[RATE];
        // One second of silence with a single impulse at sample 0.
        in[0] = 10000;
        DBMediaPlayer player = new DBMediaPlayer(wav(in));
        assertTrue(player.initMediaToSave());
        player.setAudioEcho(true);
        short[] out = export(player);
        // The echo delay converted from milliseconds to samples at 8 kHz.
        int d = RATE * AudioEffects.ECHO_DELAY_MS / 1000;
        assertEquals(10000, out[0]);
        assertEquals(4000, out[d]);
        // Each repeat is 0.4 of the one before: 10000, then 4000, then 1600.
        assertEquals(1600, out[2 * d]);
        assertEquals(0, out[d - 1]);
        // The samples next to the first repeat stay 0, so each echo lands on exactly one sample.
        assertEquals(0, out[d + 1]);
    }

    @Test
    public void unreadableFileIsNotPrepared() throws Exception {
        File notWav = tmp.newFile();
        // An empty file neither prepares nor saves; both calls report false instead of throwing.
        assertEquals(false, new DBMediaPlayer(notWav.getPath()).prepareAudio());
        assertEquals(false, new DBMediaPlayer(notWav.getPath()).saveToFile(notWav.getPath() + ".wav"));
    }
}
