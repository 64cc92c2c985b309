/*
 * Checks the sound file readers against fixtures copied from test resources into a temporary
 * folder. For an M4A with a video track, an MP3 and a WAV it checks frame counts, durations,
 * per-frame gains and written parts. It also checks null for an unknown extension, an empty result
 * after a cancelled read, and an IOException for a file that is not MP4. copyFixture and FRAME_MS
 * are shared with the other ringdroid tests.
 */
package com.valdaro.ringdroid.kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdaro.ringdroid.dg.CheapSoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SoundFileTest {

    /** 2 s of AAC at 22050 Hz (1024 samples a frame), silent for 0.5 s, beside a video track. */
    static final String FIXTURE = "/ringdroid/sound.m4a";
    /**
     * One AAC frame: 1024 samples at 22050 Hz is about 46.44 ms. Tests use it as the unit of
     * tolerance for lengths.
     */
    static final double FRAME_MS = 1024 * 1000.0 / 22050;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File copyFixture(File dir, String name) throws IOException {
        return copy(FIXTURE, dir, name);
    }

    static File copy(String resource, File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The resource path is absolute on the classpath. A missing resource gives a null stream,
        // and the copy then fails with an exception.
        InputStream in = SoundFileTest.class.getResourceAsStream(resource);
        try {
            // REPLACE_EXISTING lets a name be reused in the same folder. The finally block closes
            // the stream even when the copy fails.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        return file;
    }

    @Test
    public void soundTrackOfAnMp4WithVideoGivesFramesGainsAndRealLength() throws IOException {
        SoundFile sound = SoundFile.create(copyFixture(tmp.getRoot(), "ts.m4a").getPath(), null);

        // 2 s plus the encoder's priming frame, rounded up to whole frames
        assertEquals(45, sound.getNumFrames());
        // The length is checked against the real 2 s within one frame, not against the frame count
        // times the frame size.
        assertEquals(2000, sound.getDuration(), FRAME_MS);
        int[] gains = sound.getFrameGains();
        for (int i = 1; i < 10; i++) {
            // Frames 1 to 9 start before about 420 ms, within the silent half second, and must
            // each stay under a tenth of frame 30, which starts near 1.39 s.
            assertTrue("silent frame " + i + " below the tone", gains[i] * 10 < gains[30]);
        }
    }

    @Test
    public void unknownExtensionGivesNullAndCancelStopsReading() throws IOException {
        File sound = copyFixture(tmp.getRoot(), "a.m4a");
        File renamed = new File(tmp.getRoot(), "a.ogg");
        assertTrue(sound.renameTo(renamed));
        // The same M4A bytes under an .ogg name give null, so the reader is chosen by extension
        // and not by content.
        assertNull(CheapSoundFile.create(renamed.getPath(), null));

        CheapSoundFile cancelled = CheapSoundFile.create(copyFixture(tmp.getRoot(), "b.m4a").getPath(),
                new CheapSoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        // Returning false asks the reader to stop. The test expects a non-null
                        // file with no frames read.
                        return false;
                    }
                });
        assertNotNull(cancelled);
        assertEquals(0, cancelled.getNumFrames());
    }

    @Test
    public void mp3IsReadFromItsFramesAfterItsTagAndAPartIsItsWholeFrames() throws IOException {
        // 1 s of silence, then 4 s of a tone: MPEG-1 layer III, 44.1 kHz mono, 1152 samples a frame
        SoundFile sound = SoundFile.create(copy("/ringdroid/song.mp3", tmp.getRoot(), "song.mp3").getPath(), null);
        // One MP3 frame: 1152 samples at 44100 Hz is about 26.12 ms.
        double frameMs = 1152 * 1000.0 / 44100;
        assertEquals("mp3", sound.getFiletype());
        assertEquals(5000, sound.getDuration(), 2 * frameMs); // with the encoder's delay and padding
        // The duration must be exactly the frame count times the frame length, within 0.001 ms.
        assertEquals(sound.getDuration(), sound.getNumFrames() * frameMs, 0.001);
        int[] gains = sound.getFrameGains();
        // Frames 2 to 29 fall between roughly 52 ms and 783 ms, in the leading second of silence.
        // Frame 100 starts near 2.6 s, in the tone.
        for (int i = 2; i < 30; i++) {
            assertTrue("silent frame " + i + " below the tone", gains[i] < gains[100]);
        }

        File part = new File(tmp.getRoot(), "part.mp3");
        // The part must come back as 1000 ms within half a frame.
        sound.writeFile(part, 50, 1000);
        SoundFile cut = SoundFile.create(part.getPath(), null);
        assertEquals(1000, cut.getDuration(), frameMs / 2);
        // Its first gain equals source frame 50, so the part starts exactly on that frame and
        // copies it unchanged.
        assertEquals(gains[50], cut.getFrameGains()[0]);
    }

    @Test
    public void wavIsReadFromItsSamplesAndAPartGetsItsOwnHeader() throws IOException {
        // 0.25 s of silence, then 0.75 s of a tone: 16-bit PCM, 8 kHz mono, 1024 samples a frame
        SoundFile sound = SoundFile.create(copy("/ringdroid/song.wav", tmp.getRoot(), "song.wav").getPath(), null);
        assertEquals("wav", sound.getFiletype());
        // 8000 samples in frames of 1024 is 7.8, counted as 8 frames, while the duration stays
        // exactly 1000 ms.
        assertEquals(8, sound.getNumFrames());
        assertEquals(1000, sound.getDuration(), 0.001);
        // Frame 0 covers samples 0 to 1023, inside the 2000 silent samples. Frame 2 starts at
        // sample 2048, inside the tone.
        assertEquals(0, sound.getFrameGains()[0]);
        assertTrue(sound.getFrameGains()[2] > 3000); // the tone peaks at an eighth of full scale

        File part = new File(tmp.getRoot(), "part.wav");
        sound.writeFile(part, 2, 500);
        // A 44-byte header plus 4 whole frames of 1024 two-byte samples makes 8236 bytes, although
        // 500 ms is only 4000 samples, or 3.9 frames.
        assertEquals(44 + 4 * 1024 * 2, part.length());
        SoundFile cut = SoundFile.create(part.getPath(), null);
        // 4096 samples at 8000 Hz is 512 ms.
        assertEquals(4 * 1024 * 1000.0 / 8000, cut.getDuration(), 0.001);
        // Frame 1 of the part equals source frame 3, so the part starts at source frame 2.
        assertEquals(sound.getFrameGains()[3], cut.getFrameGains()[1]);
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoMp4Throws() throws IOException {
        File notMp4 = tmp.newFile("text.m4a");
        // The .m4a name passes the extension check, so the failure comes from parsing the content.
        Files.write(notMp4.toPath(), "not a movie".getBytes("UTF-8"));
        SoundFile.create(notMp4.getPath(), null);
    }
}
