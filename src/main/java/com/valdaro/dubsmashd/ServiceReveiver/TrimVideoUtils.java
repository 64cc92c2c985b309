/*
 * Cuts every track of src with one common start time, so audio stays aligned with the cut video,
 * then writes the cropped tracks with DefaultMp4Builder. The source stays open until the container
 * is written, because the cropped tracks read their samples from it.
 */
package com.valdaro.dubsmashd.ServiceReveiver;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Cuts an MP4/M4A between two times with mp4parser.
 */
public class TrimVideoUtils {

    /**
     * Writes src from startMs to endMs into dst, overwriting it. With a video track, the start
     * moves back to the sync sample before it.
     */
    public static void startTrim(File src, File dst, int startMs, int endMs) throws IOException {
        FileDataSourceImpl source = new FileDataSourceImpl(src);
        try {
        Movie movie = MovieCreator.build(source);
        List<Track> tracks = movie.getTracks();
        // The original list is kept in a local variable and the movie is emptied, so only the
        // cropped tracks are written.
        movie.setTracks(new LinkedList<Track>());
        double start = startMs / 1000.0, end = endMs / 1000.0;
        for (Track track : tracks) {
            // The first track that has sync samples decides the start, and that start is then
            // applied to every track.
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = syncTime(track, start);
                break;
            }
        }
        for (Track track : tracks) {
            long scale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            // A from of -1 means the start has not been reached yet. A to equal to the sample
            // count keeps every sample up to the track's end when end lies past it.
            long from = -1, to = durations.length, time = 0;
            for (int i = 0; i < durations.length; i++) {
                // The times are compared in track ticks. For example, with a timescale of 1000 and
                // a start of 2.5 s, the first sample starting at 2500 ticks or later is chosen.
                if (from < 0 && time >= start * scale)
                    from = i;
                if (time >= end * scale) {
                    to = i;
                    break;
                }
                time += durations[i];
            }
            // A track whose start lies after its last sample, or whose range is empty, is left
            // out.
            if (from >= 0 && from < to)
                movie.addTrack(new CroppedTrack(track, from, to));
        }
        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            out.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
        } finally {
            source.close();
        }
    }

    /**
     * The time of the last sync sample at or before seconds.
     */
    private static double syncTime(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples();
        double result = 0, time = 0;
        int s = 0;
        // Sync sample numbers are 1-based. For example, with 1 s samples, sync samples 1 and 4,
        // and seconds = 5.5, the result is 3.0.
        for (int i = 0; i < durations.length && time <= seconds; i++) {
            if (s < sync.length && sync[s] == i + 1) {
                result = time;
                s++;
            }
            time += (double) durations[i] / track.getTrackMetaData().getTimescale();
        }
        return result;
    }
}
