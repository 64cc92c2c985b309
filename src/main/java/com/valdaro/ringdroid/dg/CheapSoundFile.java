package com.valdaro.ringdroid.dg;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The sound track of an MP4/M4A file (which may also hold a video track), read without decoding:
 * every sample of the audio track is one frame, and its size in bytes stands for the frame's gain,
 * since a compressed AAC frame grows with what it carries. The track header gives the real length,
 * which leaves out what the track's edit list cuts (such as the encoder's priming). Parsing the
 * sample table works the same on every API level and on the host.
 */
public class CheapSoundFile {

    /** Called while reading; returning false stops reading. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final String[] EXTENSIONS = {"m4a", "mp4"};

    private File mInputFile;
    private int mNumFrames;
    private int[] mFrameGains;
    private double mDurationMs;
    private double mFrameMs;

    protected CheapSoundFile() {
    }

    /**
     * Reads the file at path. Returns null when its extension is not one this class reads; a file
     * that cannot be parsed or holds no sound track throws.
     */
    public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
        return read(new CheapSoundFile(), path, listener);
    }

    /** Reads path into soundFile, as create does. */
    protected static CheapSoundFile read(CheapSoundFile soundFile, String path, ProgressListener listener)
            throws IOException {
        String name = new File(path).getName().toLowerCase();
        for (String extension : EXTENSIONS) {
            if (name.endsWith("." + extension)) {
                soundFile.readFile(new File(path), listener);
                return soundFile;
            }
        }
        return null;
    }

    private void readFile(File file, ProgressListener listener) throws IOException {
        mInputFile = file;
        checkFileType(file);
        IsoFile isoFile = new IsoFile(new FileDataSourceImpl(file));
        try {
            MovieBox movie = isoFile.getMovieBox();
            TrackBox track = movie == null ? null : findSoundTrack(movie);
            if (track == null) {
                throw new IOException("No sound track in " + file);
            }
            SampleSizeBox sizes = track.getSampleTableBox().getSampleSizeBox();
            int count = (int) sizes.getSampleCount();
            mFrameGains = new int[count];
            mNumFrames = count;
            for (int i = 0; i < count; i++) {
                if (i % 500 == 0 && listener != null && !listener.reportProgress((double) i / count)) {
                    mNumFrames = i;
                    break;
                }
                mFrameGains[i] = (int) sizes.getSampleSizeAtIndex(i);
            }
            long timescale = track.getMediaBox().getMediaHeaderBox().getTimescale();
            List<TimeToSampleBox.Entry> times = track.getSampleTableBox().getTimeToSampleBox().getEntries();
            mFrameMs = times.isEmpty() ? 0 : times.get(0).getDelta() * 1000.0 / timescale;
            long trackDuration = track.getTrackHeaderBox().getDuration();
            if (trackDuration > 0) {
                mDurationMs = trackDuration * 1000.0 / movie.getMovieHeaderBox().getTimescale();
            } else {
                // No usable header length: add up the samples' own durations.
                long ticks = 0;
                for (TimeToSampleBox.Entry entry : times) {
                    ticks += entry.getCount() * entry.getDelta();
                }
                mDurationMs = ticks * 1000.0 / timescale;
            }
        } finally {
            isoFile.close();
        }
    }

    /** MP4 files open with an ftyp box; the parser would loop on anything else. */
    private static void checkFileType(File file) throws IOException {
        byte[] head = new byte[8];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(head);
        } finally {
            in.close();
        }
        if (!"ftyp".equals(new String(head, 4, 4, "ISO-8859-1"))) {
            throw new IOException("Not an MP4 file: " + file);
        }
    }

    private static TrackBox findSoundTrack(MovieBox movie) {
        for (TrackBox track : movie.getBoxes(TrackBox.class)) {
            if ("soun".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                return track;
            }
        }
        return null;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    /** The real length of the sound in milliseconds. */
    public double getDuration() {
        return mDurationMs;
    }

    /**
     * The byte offset from which a player could start at frame, or -1: MP4 frames are found
     * through the file's tables, so no byte range of it plays on its own.
     */
    public int getSeekableFrameOffset(int frame) {
        return -1;
    }

    /**
     * Writes lengthMs of the sound track from startFrame to outputFile as an M4A, in whole frames
     * of the track's own duration, so the file is within half a frame of lengthMs long.
     */
    public void writeFile(File outputFile, int startFrame, double lengthMs) throws IOException {
        int endFrame = Math.min(startFrame + (int) Math.round(lengthMs / mFrameMs), mNumFrames);
        FileDataSourceImpl input = new FileDataSourceImpl(mInputFile);
        try {
            Movie cut = new Movie();
            for (Track track : MovieCreator.build(input).getTracks()) {
                if ("soun".equals(track.getHandler())) {
                    cut.addTrack(new CroppedTrack(track, startFrame, endFrame));
                    break;
                }
            }
            Container container = new DefaultMp4Builder().build(cut);
            FileOutputStream output = new FileOutputStream(outputFile);
            try {
                container.writeContainer(output.getChannel());
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }
}
