/*
 * Holds interleaved 16-bit samples with their rate and channel count: read walks a file's RIFF
 * chunks, taking the format from the fmt chunk and the samples from the data chunk, and write
 * emits the 44-byte header from header followed by the samples in little-endian order. A file read
 * and written again keeps its samples, rate and channels but not its other chunks.
 */
package com.valdaro.voicechanger.voicechanger.basseffect;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16-bit PCM WAV files: samples are interleaved by channel.
 */
public class WavFile {

    public final short[] samples;
    public final int sampleRate;
    public final int channels;

    public WavFile(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Reads a PCM 16-bit WAV file; other encodings throw IOException.
     */
    public static WavFile read(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            byte[] head = new byte[12];
            in.readFully(head);
            // Only the RIFF and WAVE tags are checked; the RIFF size between them is ignored.
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a WAV file: " + path);
            }
            int format = 0, channels = 0, rate = 0, bits = 0;
            byte[] chunkHead = new byte[8];
            // Reads chunks until data; a file that ends first makes readFully throw EOFException,
            // an IOException.
            while (true) {
                in.readFully(chunkHead);
                ByteBuffer bb = ByteBuffer.wrap(chunkHead).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunkHead, 0, 4, "US-ASCII");
                int size = bb.getInt(4);
                if ("fmt ".equals(id)) {
                    // Chunks are padded to even length, so a 17-byte fmt chunk reads 18 bytes.
                    byte[] fmt = new byte[size + (size & 1)];
                    in.readFully(fmt);
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Fields at offsets 0, 2, 4 and 14: format tag (1 PCM, 0xfffe extensible),
                    // channels, sample rate, bits per sample.
                    format = f.getShort(0) & 0xffff;
                    channels = f.getShort(2);
                    rate = f.getInt(4);
                    bits = f.getShort(14);
                } else if ("data".equals(id)) {
                    // A data chunk before fmt leaves format and bits at 0 and is rejected here.
                    if ((format != 1 && format != 0xfffe) || bits != 16 || channels < 1) {
                        throw new IOException("Only 16-bit PCM WAV is supported: " + path);
                    }
                    // A size above 2^31 - 1 reads as negative and means read to end of file; a
                    // short file yields fewer bytes, not an error.
                    byte[] data = readUpTo(in, size < 0 ? Integer.MAX_VALUE : size);
                    // An odd trailing byte is dropped by the division.
                    short[] samples = new short[data.length / 2];
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    return new WavFile(samples, rate, channels);
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } finally {
            in.close();
        }
    }

    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Each read asks for no more than remains up to max, so at most max bytes are kept.
        while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public void write(String path) throws IOException {
        OutputStream out = new FileOutputStream(new File(path));
        try {
            out.write(header(samples.length * 2, sampleRate, channels));
            ByteBuffer bb = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            bb.asShortBuffer().put(samples);
            out.write(bb.array());
        } finally {
            out.close();
        }
    }

    /**
     * The 44-byte header of a PCM 16-bit WAV file holding dataBytes bytes of samples.
     */
    public static byte[] header(int dataBytes, int sampleRate, int channels) {
        ByteBuffer bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // For one second of 44100 Hz stereo: data 176400 bytes, RIFF size 176436, byte rate
        // 176400, block align 4.
        bb.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + dataBytes)
                .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataBytes);
        return bb.array();
    }
}
