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
    static final double FRAME_MS = 1024 * 1000.0 / 22050;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File copyFixture(File dir, String name) throws IOException {
        File file = new File(dir, name);
        InputStream in = SoundFileTest.class.getResourceAsStream(FIXTURE);
        try {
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
        assertEquals(2000, sound.getDuration(), FRAME_MS);
        int[] gains = sound.getFrameGains();
        for (int i = 1; i < 10; i++) {
            assertTrue("silent frame " + i + " below the tone", gains[i] * 10 < gains[30]);
        }
    }

    @Test
    public void unknownExtensionGivesNullAndCancelStopsReading() throws IOException {
        File sound = copyFixture(tmp.getRoot(), "a.m4a");
        File renamed = new File(tmp.getRoot(), "a.mp3");
        assertTrue(sound.renameTo(renamed));
        assertNull(CheapSoundFile.create(renamed.getPath(), null));

        CheapSoundFile cancelled = CheapSoundFile.create(copyFixture(tmp.getRoot(), "b.m4a").getPath(),
                new CheapSoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        return false;
                    }
                });
        assertNotNull(cancelled);
        assertEquals(0, cancelled.getNumFrames());
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoMp4Throws() throws IOException {
        File notMp4 = tmp.newFile("text.m4a");
        Files.write(notMp4.toPath(), "not a movie".getBytes("UTF-8"));
        SoundFile.create(notMp4.getPath(), null);
    }
}
