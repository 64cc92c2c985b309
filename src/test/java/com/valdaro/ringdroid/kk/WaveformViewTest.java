/*
 * Loads the M4A fixture into a waveform view and checks that its last pixel marks the sound's end.
 * It also checks that every pixel converts to time and back, in both milliseconds and seconds,
 * without drifting.
 */
package com.valdaro.ringdroid.kk;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lastPixelIsTheSoundsLengthAndConversionsRoundTrip() throws Exception {
        SoundFile sound = SoundFile.create(
                SoundFileTest.copyFixture(tmp.getRoot(), "ts.m4a").getPath(), null);
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        view.setSoundFile(sound);
        // Heights are computed with an argument of 2f before any position is read.
        view.recomputeHeights(2f);

        // At this setting there is one pixel per frame, so the last position equals the frame
        // count of 45.
        assertEquals(sound.getNumFrames(), view.maxPos());
        // The last pixel maps to the duration rounded to whole milliseconds.
        assertEquals(Math.round(sound.getDuration()), view.pixelsToMillisecs(view.maxPos()));
        // Each pixel from 0 through the last must survive both round trips exactly, so rounding in
        // either conversion must land back on the same pixel.
        for (int pixel = 0; pixel <= view.maxPos(); pixel++) {
            assertEquals(pixel, view.millisecsToPixels(view.pixelsToMillisecs(pixel)));
            assertEquals(pixel, view.secondsToPixels(view.pixelsToSeconds(pixel)));
        }
    }
}
