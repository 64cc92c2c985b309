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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The sound track of an MP4/M4A file (which may also hold a video track), read without decoding:
 * every sample of the audio track is one frame, and its size in bytes stands for the frame's gain,
 * since a compressed AAC frame grows with what it carries. The track header gives the real length,
 * which leaves out what the track's edit list cuts (such as the encoder's priming). Parsing the
 * sample table works the same on every API level and on the host.
 * <p>
 * MP3 and WAV files are read too, each frame from the file's own bytes: an MP3 frame as it stands
 * (its gain the global gain of its first granule, 0 where that codes no sound), a WAV frame as WAV_FRAME samples of 16-bit PCM
 * (its gain its loudest sample). Their parts are written in their own type.
 */
public class CheapSoundFile {

    /** Called while reading; returning false stops reading. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final String[] EXTENSIONS = {"m4a", "mp4", "mp3", "wav"};

    /** MP3 bit rates in kbit/s by the header's index: MPEG-1 layer III, then MPEG-2 and 2.5 layer III. */
    private static final int[][] MP3_BIT_RATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /** MPEG-1 sample rates by the header's index; MPEG-2 halves them and MPEG-2.5 quarters them. */
    private static final int[] MP3_SAMPLE_RATES = {44100, 48000, 32000};
    private static final int WAV_FRAME = 1024;

    private File mInputFile;
    private String mFiletype;
    private int[] mFrameOffsets;
    private int[] mFrameLengths;
    private int mSampleRate;
    private int mChannels;
    private int mNumFrames;
    private int[] mFrameGains;
    private double mDurationMs;
    private double mFrameMs;

    protected CheapSoundFile() {
    }

    /**
     * Reads the file at path. Returns null when its extension is not one this class reads (a name
     * with no extension, as the app keeps downloaded sounds, is read); a file that cannot be
     * parsed or holds no sound track throws.
     */
    public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
        return read(new CheapSoundFile(), path, listener);
    }

    /** Reads path into soundFile, as create does. */
    protected static CheapSoundFile read(CheapSoundFile soundFile, String path, ProgressListener listener)
            throws IOException {
        String name = new File(path).getName().toLowerCase();
        for (String extension : EXTENSIONS) {
            if (!name.contains(".") || name.endsWith("." + extension)) {
                soundFile.mInputFile = new File(path);
                soundFile.mFiletype = name.endsWith(".mp3") || name.endsWith(".wav")
                        ? name.substring(name.length() - 3) : "m4a";
                if (soundFile.mFiletype.equals("mp3")) {
                    soundFile.readMp3(readAll(soundFile.mInputFile), listener);
                } else if (soundFile.mFiletype.equals("wav")) {
                    soundFile.readWav(readAll(soundFile.mInputFile), listener);
                } else {
                    soundFile.readFile(soundFile.mInputFile, listener);
                }
                return soundFile;
            }
        }
        return null;
    }

    private void readFile(File file, ProgressListener listener) throws IOException {
        checkFileType(file);
        FileDataSourceImpl source = new FileDataSourceImpl(file);
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(source);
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
            if (isoFile != null) {
                isoFile.close();
            }
            source.close();
        }
    }

    /** The frames of an MP3, after its ID3v2 tag if it has one; bytes that start no frame are passed over. */
    private void readMp3(byte[] data, ProgressListener listener) throws IOException {
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        startFrames(data.length / 24 + 1);
        int samplesPerFrame = 0;
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                    | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            int version = header >> 19 & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            int bitRate = header >> 12 & 15;
            int sampleRate = header >> 10 & 3;
            if ((header >>> 21) != 0x7ff || version == 1 || (header >> 17 & 3) != 1
                    || bitRate == 0 || bitRate == 15 || sampleRate == 3) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            mSampleRate = MP3_SAMPLE_RATES[sampleRate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            samplesPerFrame = mpeg1 ? 1152 : 576;
            int length = samplesPerFrame / 8 * MP3_BIT_RATES[mpeg1 ? 0 : 1][bitRate] * 1000 / mSampleRate
                    + (header >> 9 & 1);
            if (pos + length > data.length) {
                break;
            }
            // The side information follows the header (and its CRC); the first granule's
            // part2_3_length (0: it codes no sound) comes after main_data_begin, the private bits
            // and scfsi, and its global gain after that and big_values.
            boolean mono = (header >> 6 & 3) == 3;
            int sideInfo = pos + ((header >> 16 & 1) == 0 ? 6 : 4);
            int bit = sideInfo * 8 + (mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10));
            int gain = bits(data, bit, 12) == 0 ? 0 : bits(data, bit + 21, 8);
            // An encoder's Xing or Info frame, its tag after the side information, holds no sound.
            int tag = sideInfo + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            String tagName = tag + 4 <= pos + length ? new String(data, tag, 4, "ISO-8859-1") : "";
            if (!tagName.equals("Xing") && !tagName.equals("Info")
                    && !addFrame(pos, length, gain, (double) pos / data.length, listener)) {
                break;
            }
            pos += length;
        }
        if (samplesPerFrame == 0) {
            throw new IOException("No MP3 frames in " + mInputFile);
        }
        mFrameMs = samplesPerFrame * 1000.0 / mSampleRate;
        mDurationMs = mNumFrames * mFrameMs;
    }

    /** The samples of a 16-bit PCM WAV in frames of WAV_FRAME samples. */
    private void readWav(byte[] data, ProgressListener listener) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, "ISO-8859-1"))
                || !"WAVE".equals(new String(data, 8, 4, "ISO-8859-1"))) {
            throw new IOException("Not a WAV file: " + mInputFile);
        }
        int pos = 12;
        int format = 0;
        int bits = 0;
        while (pos + 8 <= data.length) {
            String chunk = new String(data, pos, 4, "ISO-8859-1");
            long size = buffer.getInt(pos + 4) & 0xffffffffL;
            if (chunk.equals("fmt ")) {
                format = buffer.getShort(pos + 8);
                mChannels = buffer.getShort(pos + 10);
                mSampleRate = buffer.getInt(pos + 12);
                bits = buffer.getShort(pos + 22);
            } else if (chunk.equals("data")) {
                break;
            }
            pos = (int) Math.min(data.length, pos + 8 + size + (size & 1));
        }
        if (format != 1 || bits != 16 || mChannels < 1 || pos + 8 > data.length) {
            throw new IOException("Not 16-bit PCM: " + mInputFile);
        }
        int end = (int) Math.min(data.length, pos + 8 + (buffer.getInt(pos + 4) & 0xffffffffL));
        int block = 2 * mChannels;
        startFrames((end - pos) / (WAV_FRAME * block) + 1);
        for (int start = pos + 8; start + block <= end; start += WAV_FRAME * block) {
            int length = Math.min(WAV_FRAME * block, (end - start) / block * block);
            int gain = 0;
            for (int i = start; i < start + length; i += block) {
                gain = Math.max(gain, Math.abs((int) buffer.getShort(i)));
            }
            if (!addFrame(start, length, gain, (double) start / end, listener)) {
                break;
            }
        }
        mFrameMs = WAV_FRAME * 1000.0 / mSampleRate;
        mDurationMs = (double) (end - pos - 8) / block * 1000 / mSampleRate;
    }

    /** count bits (at most 16) of data from the bit at index bit, the first bit the highest. */
    private static int bits(byte[] data, int bit, int count) {
        int window = (data[bit / 8] & 0xff) << 16 | (data[bit / 8 + 1] & 0xff) << 8 | (data[bit / 8 + 2] & 0xff);
        return window >> (24 - bit % 8 - count) & ((1 << count) - 1);
    }

    private void startFrames(int capacity) {
        mFrameOffsets = new int[capacity];
        mFrameLengths = new int[capacity];
        mFrameGains = new int[capacity];
    }

    /** Keeps one more frame of an MP3 or WAV; false when the listener stops reading. */
    private boolean addFrame(int offset, int length, int gain, double fraction, ProgressListener listener) {
        if (mNumFrames % 500 == 0 && listener != null && !listener.reportProgress(fraction)) {
            return false;
        }
        mFrameOffsets[mNumFrames] = offset;
        mFrameLengths[mNumFrames] = length;
        mFrameGains[mNumFrames] = gain;
        mNumFrames++;
        return true;
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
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

    /** The type parts are written in: "mp3", "wav" or "m4a" (for MP4 files of any name). */
    public String getFiletype() {
        return mFiletype;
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
     * Writes lengthMs of the sound track from startFrame to outputFile as an M4A (an MP3 or WAV as
     * one of its own type), in whole frames of the track's own duration, so the file is within half
     * a frame of lengthMs long.
     */
    public void writeFile(File outputFile, int startFrame, double lengthMs) throws IOException {
        int endFrame = Math.min(startFrame + (int) Math.round(lengthMs / mFrameMs), mNumFrames);
        if (mFrameOffsets != null) {
            byte[] data = readAll(mInputFile);
            FileOutputStream output = new FileOutputStream(outputFile);
            try {
                if (mFiletype.equals("wav")) {
                    int size = 0;
                    for (int i = startFrame; i < endFrame; i++) {
                        size += mFrameLengths[i];
                    }
                    output.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                            .put("RIFF".getBytes("ISO-8859-1")).putInt(36 + size)
                            .put("WAVEfmt ".getBytes("ISO-8859-1")).putInt(16).putShort((short) 1)
                            .putShort((short) mChannels).putInt(mSampleRate).putInt(mSampleRate * 2 * mChannels)
                            .putShort((short) (2 * mChannels)).putShort((short) 16)
                            .put("data".getBytes("ISO-8859-1")).putInt(size).array());
                }
                for (int i = startFrame; i < endFrame; i++) {
                    output.write(data, mFrameOffsets[i], mFrameLengths[i]);
                }
            } finally {
                output.close();
            }
            return;
        }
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
