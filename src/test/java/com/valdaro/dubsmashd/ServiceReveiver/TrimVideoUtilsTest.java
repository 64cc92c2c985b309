/*
 * Trims a bundled 2-second MP4 with TrimVideoUtils.startTrim from 700 to 1500 ms. The result is
 * read back with mp4parser to check that both tracks survive and that each lasts about one second.
 */
package com.valdaro.dubsmashd.ServiceReveiver;

import static org.junit.Assert.assertEquals;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class TrimVideoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutsFromTheKeyFrameBeforeStartToEnd() throws Exception {
        // clip.mp4: 2 s, H.264 at 10 fps with a key frame every 5 frames, AAC 16 kHz mono
        File src = tmp.newFile("clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, src.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        File dst = tmp.newFile("videoTrim1.mp4");

        // Times are in milliseconds. The cut starts from the key frame before 700 ms, at 500 ms,
        // and runs to 1500 ms, which gives 1.0 s.
        TrimVideoUtils.startTrim(src, dst, 700, 1500);

        Movie movie = MovieCreator.build(dst.getPath());
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            // Track duration is counted in timescale units, so dividing by the timescale gives
            // seconds. The tolerance allows for the durations not ending exactly at 1.0 s.
            double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            // the cut starts at the key frame at 0.5 s
            assertEquals(track.getHandler(), 1.0, seconds, 0.07);
        }
    }
}
