/*
 * Records from a fake microphone for about 100 ms and checks the hand-off. The second tap on the
 * record button must start the effects screen with the path of a 44.1 kHz WAV holding exactly the
 * samples the microphone gave, and then finish the recorder.
 */
package com.valdaro.voicechanger.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.basseffect.WavFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @After
    public void clearMicrophone() {
        // Removes the fake microphone so later tests do not read from it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theRecordingOpensTheEffectsOnItsWav() throws Exception {
        // the microphone hears a constant 1234, a few milliseconds per read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Fills exactly the requested range with 1234, sleeps 5 ms and reports every
                // requested sample as read.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1234);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        activity.findViewById(R.id.ivRecord).performClick();
        // Roughly 100 ms of recording, enough for about twenty 5 ms reads.
        Thread.sleep(100);
        activity.findViewById(R.id.ivRecord).performClick();

        // Takes the start made by a plain startActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectActivity.class.getName(), next.getComponent().getClassName());
        WavFile wav = WavFile.read(next.getStringExtra("KEY_PATH_AUDIO"));
        assertEquals(44100, wav.sampleRate);
        assertTrue(wav.samples.length > 0);
        // Every sample must be 1234, so any altered, zeroed or extra sample fails the test.
        for (short s : wav.samples) {
            assertEquals(1234, s);
        }
        assertTrue(activity.isFinishing());
    }
}
