/*
 * Runs the two sound conversions of CommonTasks on real files and checks the bytes they produce.
 * Each conversion reports through OnStart and then OnFinish, and both append to events. awaitPath
 * pumps the main looper until both have arrived, then hands back the path. The WAV result is
 * checked field by field in its header, the M4A result by opening it with mp4parser. A source that
 * cannot be read must still finish, with an empty path.
 */
package com.valdaro.dubsmashd.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.voicechanger.voicechanger.basseffect.WavFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The sound conversions the effect screens rest on: M4A to WAV, WAV to M4A.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTasksSoundTest {

    /**
     * Filled in call order: "start" from onStart, then the output path from onFinish, which
     * awaitPath expects in exactly that order.
     */
    private final List<String> events = new ArrayList<>();

    private CommonTasks.OnStart onStart = new CommonTasks.OnStart() {
        @Override
        public void onAction() {
            events.add("start");
        }
    };

    private CommonTasks.OnFinish onFinish = new CommonTasks.OnFinish() {
        @Override
        public void onAction(String path) {
            // Asserting the main looper here means the conversion must post its finish back to the
            // main thread; a call from a worker thread fails the test.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            events.add(path);
        }
    };

    /**
     * Polls up to 2000 times at 10 ms, about 20 s, and idles the main looper each time so that
     * posted callbacks run; it stops as soon as both events are in.
     */
    private String awaitPath() throws InterruptedException {
        for (int i = 0; i < 2000 && events.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("start", events.get(0));
        assertEquals(2, events.size());
        return events.get(1);
    }

    /**
     * Copies a classpath resource into the cache directory, because the conversions take a file
     * path, not a stream.
     */
    private static File fixture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (InputStream in = CommonTasksSoundTest.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    @Test
    public void m4aDecodesToWavThatReadsBack() throws Exception {
        // tone.m4a: 0.5 s of a 440 Hz sine, AAC-LC, 16 kHz mono
        new CommonTasks(RuntimeEnvironment.getApplication()).saveSongAsWAV(fixture("tone.m4a").getPath(), onStart, onFinish);
        // Fields of the canonical 44-byte header, read little-endian: format 1 (PCM) at 20, 1
        // channel at 22, 16000 Hz at 24, 16 bits at 34, data size at 40.
        File wav = new File(awaitPath());

        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals("WAVE", new String(bytes, 8, 4));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(16000, b.getInt(24));
        assertEquals(16, b.getShort(34));
        int dataSize = b.getInt(40);
        // Data size equal to file length minus 44 means no extra chunks come between the header
        // and the samples.
        assertEquals(bytes.length - 44, dataSize);
        // 0.5 s × 16000 samples/s × 2 bytes = 16000 bytes at least; below 24000 (0.75 s) leaves
        // room for padding the decoder adds.
        assertTrue("about half a second of samples", dataSize >= 16000 && dataSize < 24000);
        // Scans each 16-bit sample after the header for the largest magnitude.
        int peak = 0;
        for (int i = 44; i < bytes.length; i += 2)
            peak = Math.max(peak, Math.abs(b.getShort(i)));
        assertTrue("decoded sound, not silence: " + peak, peak > 3000);
    }

    @Test
    public void wavEncodesToM4aThatMp4parserOpens() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice_1.wav");
        // 16000 bytes = 8000 samples = 0.5 s at 16 kHz, filled with a 440 Hz sine of amplitude
        // 8000.
        byte[] pcm = new byte[16000 * 2 / 2];
        ByteBuffer s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pcm.length / 2; i++)
            s.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // The header goes first, then the raw samples, so the file reads as a plain WAV.
            out.write(WavFile.header(pcm.length, 16000, 1));
            out.write(pcm);
        }

        new CommonTasks(RuntimeEnvironment.getApplication()).saveSongAsM4A(wav.getPath(), onStart, onFinish);
        String m4a = awaitPath();

        Movie movie = MovieCreator.build(m4a);
        // One sound track with an AAC sample entry, timescale equal to the input's 16000 Hz, and
        // at least one encoded sample.
        assertEquals(1, movie.getTracks().size());
        Track track = movie.getTracks().get(0);
        assertEquals("soun", track.getHandler());
        assertEquals("mp4a", track.getSampleDescriptionBox().getSampleEntry().getType());
        assertEquals(16000, track.getTrackMetaData().getTimescale());
        assertTrue(track.getSamples().size() > 0);
    }

    @Test
    public void failureIsReportedAsEmptyPath() throws Exception {
        // The missing file still produces a "start" first; the finish then carries "".
        new CommonTasks(RuntimeEnvironment.getApplication()).saveSongAsWAV("/no/such/file.m4a", onStart, onFinish);
        assertEquals("", awaitPath());
    }
}
