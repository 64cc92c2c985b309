/*
 * Static helpers for the screens plus two instance conversions. Each conversion runs a Job through
 * an AsyncTask: onStart on the main thread, the work in the background with any exception logged
 * and turned into "", then onFinish with the path on the main thread. Decoding uses the platform
 * MediaCodec for non-AAC sound and jcodec for AAC. It writes a 44-byte placeholder WAV header and
 * patches it once the data size is known. Encoding feeds PCM to a MediaCodec AAC encoder, writes
 * ADTS frames to a side file and muxes them into MP4 with mp4parser. The other helpers use the
 * "DubsmashD" preferences and files under the DubShow folders.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.valdaro.dubsmashd.Activities.Help;
import com.valdaro.dubsmashd.Activities.Interstitial;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Tasks.BannerActionsTask;
import com.valdaro.voicechanger.voicechanger.basseffect.WavFile;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

/**
 * Helpers shared by the screens: device checks, the "DubsmashD" preferences, files under
 * /DubShow/, sound conversions and the ad gates.
 */
public class CommonTasks {

    /**
     * Taken from the video library's default minimum award, so callers of adAvailable can pass the
     * library's own floor.
     */
    public static final int KEY_TAPSELL_MIN_VALUE = DeveloperInterface.DEFAULT_MIN_AWARD;
    private static final String PREFS = "DubsmashD";
    /**
     * Preference key for the yyyy-MM-dd date of the last app-used report, compared with today() by
     * shouldSendAppUsed.
     */
    static final String KEY_APP_USED = "appUsedDay";
    private static final String MSG_NO_CONNECTION = "شما به اینترنت متصل نیستید.";
    static final String HAS_BANNER = "hasBanner";
    static final String BANNER_ID_IFANY = "bannerID";
    static final String BANNER_DOWNLOADED = "bannerDownloaded";
    static final String BANNER_URI = "bannerURI";
    static final String HAS_INTERESTITIAL = "hasInterestitial";
    static final String INTERESTITIAL_DOWNLOADED = "interestitialDownloaded";
    static final String INTERESTITIAL_URI = "interestitialURI";
    static final String GET_BANNER_IMAGE = "GetBannerImage?banner_id=";
    /**
     * The house interstitial is shown at most this many times; a tap on it sets "display" to 3.
     */
    static final int INTERESTITIAL_MAX_DISPLAY = 3;

    /**
     * Called on the main thread before the background work starts.
     */
    public interface OnStart {
        void onAction();
    }

    /**
     * Receives the output path on the main thread, or "" when the job threw.
     */
    public interface OnFinish {
        void onAction(String path);
    }

    /** The conversions need no context; callers pass theirs. */
    public CommonTasks(Context context) {
    }

    // ---------------------------------------------------------------- sound conversions

    /**
     * Decodes the sound in an MP4/M4A file (AAC by jcodec, others by the platform's MediaCodec) to a
     * 16-bit PCM WAV under /DubShow/temp/ and reports its path on the main thread ("" on failure).
     */
    public void saveSongAsWAV(final String inPath, OnStart onStart, OnFinish onFinish) {
        run(onStart, onFinish, new Job() {
            public String work() throws Exception {
                // makeFile can return null when the folder can't be made; opening the output then
                // throws and the caller gets "". Each call reuses temp/ts.wav, so a later
                // conversion overwrites an earlier result.
                return decodeToWav(inPath, makeFile("ts.wav", "temp"));
            }
        });
    }

    /**
     * Encodes a 16-bit PCM WAV to AAC in an M4A file under /DubShow/temp/ and reports its path on
     * the main thread ("" on failure).
     */
    public void saveSongAsM4A(final String wavPath, OnStart onStart, OnFinish onFinish) {
        run(onStart, onFinish, new Job() {
            public String work() throws Exception {
                // Likewise reuses temp/voice.m4a, with a voice.m4a.aac side file during encoding.
                return encodeToM4A(wavPath, makeFile("voice.m4a", "temp"));
            }
        });
    }

    private interface Job {
        String work() throws Exception;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, so both callbacks must be non-null
     * and onFinish is reached on failure too. AsyncTask expects to be started from the main
     * thread.
     */
    private void run(final OnStart onStart, final OnFinish onFinish, final Job job) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                onStart.onAction();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return job.work();
                } catch (Exception e) {
                    Log.e("CommonTasks", "conversion failed", e);
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String path) {
                onFinish.onAction(path);
            }
        };
        // executeOnExecutor exists only from Honeycomb. The pool lets a conversion run beside
        // other AsyncTasks rather than queue behind them on the serial default.
        if (isExecutorPoolAvailable())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Only the first audio track decides. A non-AAC track goes to platformDecodeToWav, which takes
     * over and releases the extractor. An AAC track, or no audio track at all, leads to the jcodec
     * path below, where a file without audio makes get(0) throw.
     */
    static String decodeToWav(String inPath, String outPath) throws Exception {
        // a sound that is not AAC (the camcorder's AMR) is decoded by the platform
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inPath);
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            MediaFormat format = extractor.getTrackFormat(t);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                if (!mime.equals("audio/mp4a-latm")) {
                    extractor.selectTrack(t);
                    return platformDecodeToWav(extractor, format, outPath);
                }
                break;
            }
        }
        extractor.release();
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(inPath)));
        RandomAccessFile out = null;
        try {
            DemuxerTrack track = demuxer.getAudioTracks().get(0);
            AACDecoder decoder = new AACDecoder(track.getMeta().getCodecPrivate());
            // Scratch room for one decoded frame, cleared before each decode.
            ByteBuffer pcm = ByteBuffer.allocate(1 << 16);
            out = new RandomAccessFile(outPath, "rw");
            out.setLength(0);
            // Reserves the 44-byte WAV header as zeros; it is rewritten once the data length is
            // known.
            out.write(new byte[44]);
            AudioFormat format = null;
            Packet packet;
            while ((packet = track.nextFrame()) != null) {
                pcm.clear();
                AudioBuffer decoded = decoder.decodeFrame(packet.getData(), pcm);
                format = decoded.getFormat();
                // Reads samples in the decoder's byte order and rewrites them little-endian, as
                // WAV requires; an odd trailing byte is dropped.
                ByteBuffer data = decoded.getData().order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                ByteBuffer le = ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
                while (data.remaining() >= 2)
                    le.putShort(data.getShort());
                out.write(le.array(), 0, le.position());
            }
            // The data size is whatever follows the header: a 1,764,044-byte file gives 1,764,000
            // bytes, which is 10 s of 44.1 kHz stereo.
            int dataSize = (int) out.length() - 44;
            out.seek(0);
            // Rate and channel count come from the last decoded frame. With no frames, format
            // stays null and this throws, which run() turns into "".
            out.write(WavFile.header(dataSize, format.getSampleRate(), format.getChannels()));
            out.close();
            return outPath;
        } finally {
            closeQuietly(out);
            demuxer.close();
        }
    }

    @SuppressLint("NewApi")
    private static String platformDecodeToWav(MediaExtractor extractor, MediaFormat format, String outPath) throws Exception {
        RandomAccessFile out = new RandomAccessFile(outPath, "rw");
        out.setLength(0);
        out.write(new byte[44]);
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        try {
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // A negative index means no input buffer was free within the timeout; the next
                    // pass tries again.
                    int i = codec.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        int n = extractor.readSampleData(inputs[i], 0);
                        // readSampleData returns a negative count at the end of the track. An
                        // empty buffer flagged end-of-stream is then queued so the decoder can
                        // flush.
                        inputDone = n < 0;
                        codec.queueInputBuffer(i, 0, inputDone ? 0 : n, inputDone ? 0 : extractor.getSampleTime(), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10000);
                // The decoder may replace its output buffers, so the array is fetched again. Other
                // negative codes, such as timeouts or format changes, are skipped.
                if (o == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (o >= 0) {
                    // 16-bit PCM in the device's (little-endian) order
                    byte[] pcm = new byte[info.size];
                    outputs[o].position(info.offset);
                    outputs[o].get(pcm);
                    out.write(pcm);
                    codec.releaseOutputBuffer(o, false);
                    // The loop ends only on a buffer carrying the end-of-stream flag, after its
                    // PCM is written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
            // Read after draining, the output format gives the real rate and channel count, which
            // can differ from the input track's.
            MediaFormat pcmFormat = codec.getOutputFormat();
            int dataSize = (int) out.length() - 44;
            out.seek(0);
            out.write(WavFile.header(dataSize, pcmFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), pcmFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
            return outPath;
        } finally {
            codec.stop();
            codec.release();
            extractor.release();
            out.close();
        }
    }

    @SuppressLint("NewApi")
    static String encodeToM4A(String wavPath, String outPath) throws Exception {
        WavFile wav = WavFile.read(wavPath);
        int rate = wav.sampleRate, channels = wav.channels;
        // Two little-endian bytes per 16-bit sample.
        byte[] pcm = new byte[wav.samples.length * 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(wav.samples);

        // AAC-LC by MediaCodec; each output frame gets an ADTS header so mp4parser can mux it.
        String aacPath = outPath + ".aac";
        OutputStream aac = new FileOutputStream(aacPath);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, channels);
        // Profile 2 is AAC-LC, the same profile adtsHeader writes into each frame.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        // 64 kbit/s per channel, so 128000 for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        try {
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One AAC frame holds 1024 samples per channel at 2 bytes each, so stereo chunks are
            // 4096 bytes.
            int offset = 0, frameBytes = 1024 * 2 * channels;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int i = codec.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        // Each chunk is capped by the frame size, the input buffer's capacity and
                        // the bytes left.
                        int n = Math.min(Math.min(frameBytes, inputs[i].capacity()), pcm.length - offset);
                        inputs[i].clear();
                        inputs[i].put(pcm, offset, n);
                        // Presentation time comes from the sample frames already fed: offset 8192
                        // in stereo is 2048 frames, which at 44100 Hz is 46439 µs.
                        long timeUs = offset / (2L * channels) * 1000000L / rate;
                        offset += n;
                        // The last chunk carries the end-of-stream flag. An empty WAV sends it at
                        // once with a zero-length chunk.
                        inputDone = offset >= pcm.length;
                        codec.queueInputBuffer(i, 0, n, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10000);
                if (o == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (o >= 0) {
                    // The codec-config buffer is not written, because each ADTS header carries
                    // rate and channels itself.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        byte[] frame = new byte[info.size];
                        outputs[o].position(info.offset);
                        outputs[o].get(frame);
                        aac.write(adtsHeader(frame.length, rate, channels));
                        aac.write(frame);
                    }
                    codec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            aac.close();
        }

        // AACTrackImpl parses the ADTS stream back into frames, which is why each frame got a
        // header above.
        Movie movie = new Movie();
        FileDataSourceImpl source = new FileDataSourceImpl(aacPath);
        movie.addTrack(new AACTrackImpl(source));
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(outPath);
        try {
            container.writeContainer(fos.getChannel());
        } finally {
            fos.close();
            source.close();
        }
        new File(aacPath).delete();
        return outPath;
    }

    /**
     * Builds a 7-byte ADTS header without CRC. The first two bytes hold the sync word and the
     * MPEG-4 flag; the next carries profile LC, the sampling-frequency index and the channel
     * configuration. Then comes a 13-bit frame length that includes these 7 bytes, buffer fullness
     * all ones, and one raw data block. A rate missing from the table falls back to index 4
     * (44100). Example: a 300-byte stereo frame at 44100 gives len 307 and the bytes FF F1 50 80
     * 26 7F FC.
     */
    static byte[] adtsHeader(int frameLength, int rate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int freq = 4;
        for (int i = 0; i < rates.length; i++)
            if (rates[i] == rate)
                freq = i;
        int len = frameLength + 7;
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (freq << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (len >> 11)), (byte) ((len >> 3) & 0xFF),
                (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC};
    }

    // ---------------------------------------------------------------- environment and device

    public static boolean isExecutorPoolAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAboveJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) DubShowApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return ni != null && ni.isConnected();
    }

    /**
     * A missing package throws NameNotFoundException, which is read as false.
     */
    public static boolean isAppAvailable(Context context, String appName) {
        try {
            context.getPackageManager().getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi is 30 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * Degrees to rotate the camera preview for the screen's rotation. Front cameras are mirrored,
     * so their sum is subtracted from 360: orientation 270 at rotation 0 gives 90. Back cameras
     * subtract the rotation: orientation 90 at rotation 90 gives 0.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    public static Uri resIdToUri(int resId) {
        // An android.resource URI built from the app's package name and the numeric resource id.
        return Uri.parse("android.resource://" + DubShowApp.getAppContext().getPackageName() + "/" + resId);
    }

    public static String getRandomColor() {
        // The database is opened and closed around the read; an empty colour table falls back to a
        // fixed dark grey.
        DubShowApp.database.open();
        ArrayList<String> colors = DubShowApp.database.getColors();
        DubShowApp.database.close();
        if (colors.size() == 0)
            return "#1a1a1a";
        return colors.get(new Random().nextInt(colors.size()));
    }

    public static String getDatetime() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- messages

    public static void showMessage(String message) {
        Toast.makeText(DubShowApp.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void ToastNoConnection() {
        showMessage(MSG_NO_CONNECTION);
    }

    // ---------------------------------------------------------------- preferences and licence

    public static SharedPreferences getDefaultSharedPreferences() {
        return DubShowApp.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The paid flag, set only by a confirmed purchase.
     */
    public static boolean isGolden(Context context) {
        // False until a purchase sets it; this is the same preferences file PurchaseActivity
        // writes.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("golden", false);
    }

    /**
     * Stores the count, then mirrors it to the card through the application object; a card error
     * is only printed, and the preference stays written.
     */
    public static void setCountVideo(Context context, String key, int count) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, count).commit();
        try {
            ((DubShowApp) DubShowApp.getAppContext()).setCountToSDVideo(String.valueOf(count));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "app used" report goes out at most once a day.
     */
    public static boolean shouldSendAppUsed() {
        // True on first use, when no date is stored, and whenever the stored date is not today;
        // setAppUsed stores today after a report.
        return !today().equals(getDefaultSharedPreferences().getString(KEY_APP_USED, ""));
    }

    public static void setAppUsed() {
        getDefaultSharedPreferences().edit().putString(KEY_APP_USED, today()).commit();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- ads and house banners

    /**
     * Asks Tapsell whether a rewarded video of at least minAward is available and answers once,
     * on the main thread.
     */
    public static void adAvailable(Context context, int minAward, boolean nonSkippable, final IAdAvailable callback) {
        // The handler is bound to the main looper, so the callback runs there whatever thread the
        // library answers on.
        final Handler main = new Handler(Looper.getMainLooper());
        DeveloperInterface.getInstance(context).checkCtaAvailability(context, minAward, nonSkippable ? 32 : 31,
                new CheckCtaAvailabilityResponseHandler() {
                    @Override
                    public void onResponse(final Boolean isConnected, final Boolean isAvailable) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null flag counts as false; the answer is true only when both
                                // flags are true.
                                callback.isAvailable(Boolean.TRUE.equals(isConnected) && Boolean.TRUE.equals(isAvailable));
                            }
                        });
                    }
                });
    }

    public static boolean showAdad(Context context) {
        // Banner ads go only to unpaid users who are online.
        return !isGolden(context) && isNetworkConnected();
    }

    public static void sendBannerAction(String bannerId, String action) {
        BannerActionsTask task = new BannerActionsTask(bannerId, action);
        // Same executor choice as the conversions use.
        if (isExecutorPoolAvailable())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Keeps the house banner's image on the card (downloads it when missing or broken) and, for
     * users who have not paid, shows the downloaded house interstitial on every second call, up
     * to INTERESTITIAL_MAX_DISPLAY times.
     */
    public static void bannerOffline(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref.getBoolean(HAS_BANNER, false)) {
            if (!pref.getBoolean(BANNER_DOWNLOADED, false)) {
                // A stored server base wins over the fallback from JSONParser.serverAddress. A
                // base of five characters or fewer, or no connection, skips the download.
                String firstPart = pref.getString("firstPart", JSONParser.serverAddress("http://203.0.113.10:9090/DubShow/"));
                if (firstPart != null && firstPart.length() > 5 && isNetworkConnected()) {
                    final String url = firstPart + GET_BANNER_IMAGE;
                    final String id = pref.getString(BANNER_ID_IFANY, "-1");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread. A result under 5000 bytes is treated as
                            // broken and leaves the flag false, so the next call tries again.
                            String uri = new JSONParser().DownloadBannerImage(url, id);
                            if (uri != null && new File(uri).length() >= 5000)
                                pref.edit().putString(BANNER_URI, uri).putBoolean(BANNER_DOWNLOADED, true).commit();
                        }
                    }).start();
                }
            } else if (new File(pref.getString(BANNER_URI, "")).length() < 5000) {
                // A stored image that is missing (length 0) or under 5000 bytes clears the flag,
                // so the next call downloads it again.
                pref.edit().putBoolean(BANNER_DOWNLOADED, false).commit();
            }
        }

        // The interstitial needs an unpaid user, an announced and downloaded interstitial, and its
        // file still present.
        if (!isGolden(context) && pref.getBoolean(HAS_INTERESTITIAL, false) && pref.getBoolean(INTERESTITIAL_DOWNLOADED, false)
                && new File(pref.getString(INTERESTITIAL_URI, "")).exists()) {
            // count starts at -1, so calls alternate: the first stores 0, and the second reads 1,
            // shows the interstitial and resets count to -1. Once display reaches the maximum,
            // count only keeps growing.
            int count = pref.getInt("count", -1) + 1;
            int display = pref.getInt("display", 0);
            SharedPreferences.Editor editor = pref.edit();
            if (count >= 1 && display < INTERESTITIAL_MAX_DISPLAY) {
                editor.putInt("count", -1).putInt("display", display + 1).commit();
                // NEW_TASK because the context passed in may not be an activity.
                context.startActivity(new Intent(context, Interstitial.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                editor.putInt("count", count).commit();
            }
        }
    }

    // ---------------------------------------------------------------- files, paths and media

    private static String root() {
        return Environment.getExternalStorageDirectory() + "/DubShow/";
    }

    /**
     * /DubShow/sub/name; the folder is made (with a .nomedia file) when missing. Null if it can't be.
     */
    static String makeFile(String name, String sub) {
        // Delegates to the application object; may return null.
        return ((DubShowApp) DubShowApp.getAppContext()).makeFile(name, sub);
    }

    /**
     * Tries these in order: a file URI's own path; on API 19 and up, a document URI resolved by
     * its provider's authority; any content URI by its _data column; otherwise null. Document ids
     * have the form type:rest and are split on ':'.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // The volume part of the id is not looked at; the rest is taken relative to
                    // the primary external storage.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                case "com.android.providers.downloads.documents":
                    // A "raw:" id already holds the path; substring(4) strips that prefix.
                    if ("raw".equals(split[0]))
                        return DocumentsContract.getDocumentId(uri).substring(4);
                    // A non-numeric id leaves the switch and falls through to the plain content
                    // query below.
                    if (!split[0].matches("\\d+"))
                        break;
                    return queryData(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(split[0])), null, null);
                case "com.android.providers.media.documents":
                    // The types video and image pick their tables; any other type is looked up in
                    // audio.
                    Uri content = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return queryData(context, content, "_id=?", new String[]{split[1]});
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return queryData(context, uri, null, null);
        return null;
    }

    /**
     * Reads the _data column of the first row, or gives null when the provider returns no cursor
     * or no rows. getColumnIndexOrThrow throws when the column is absent. The cursor is closed
     * whenever one is returned.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * An unresolved content URI gives "unknown", and a scheme other than content or file gives
     * "unknown_" plus the last path segment.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String path = queryData(context, uri, null, null);
            return path == null ? "unknown" : path;
        }
        return "file".equals(uri.getScheme()) ? uri.getPath() : "unknown_" + uri.getLastPathSegment();
    }

    public static String getFilePathByUriVideos(Context context, Uri uri) {
        return getFilePathByUri(context, uri);
    }

    public static String getExtensionFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        // The suffix keeps its dot and is taken after the last one: "a.tar.gz" gives ".gz", and a
        // name without a dot gives "".
        return dot < 0 ? "" : filename.substring(dot);
    }

    /**
     * Errors are only logged, so callers check the destination, as copyAudioFromSD does by
     * comparing sizes.
     */
    public static void copyFile(String srFile, String dtFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srFile);
            out = new FileOutputStream(dtFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            out.close();
        } catch (Exception e) {
            Log.e("CommonTasks", "copy failed: " + e.getMessage());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Null-safe; a close failure is printed and swallowed.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void scanFile(String path) {
        MediaScannerConnection.scanFile(DubShowApp.getAppContext(), new String[]{path}, null, null);
    }

    public static void scanMoviesDirectory(Context context) {
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // scanned.
        File[] files = moviesDir().listFiles();
        if (files == null)
            return;
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    private static File moviesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow");
    }

    /**
     * A new file in Movies/DubShow named DubShow_yyyyMMdd_HHmmss.mp4 (no '-' in it).
     */
    public static Uri getOutputMediaFileUri(int type) {
        File dir = moviesDir();
        dir.mkdirs();
        // The name has one-second resolution, so two calls within the same second get the same
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "DubShow_" + timeStamp + ".mp4"));
    }

    public static String saveBitmap(Bitmap bm, String replacePath, boolean replace, String suffix) {
        try {
            // With replace, the given path is overwritten; otherwise a new
            // temp/IMG_<timestamp><suffix> file is used. A null path from makeFile makes the
            // stream throw, and the method returns null.
            String s = replace ? replacePath
                    : makeFile("IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix, "temp");
            FileOutputStream stream = new FileOutputStream(s, false);
            try {
                // JPEG at quality 100, whatever the suffix says.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } finally {
                stream.close();
            }
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the sound to /DubShow/temp/ts.m4a and returns that path, or "" on an I/O error.
     */
    public static String saveAs(String path) throws FileNotFoundException {
        // A missing source throws FileNotFoundException from here, before the try; errors after
        // opening give "". The whole file is read into memory.
        FileInputStream in = new FileInputStream(new File(path));
        try {
            byte[] buffer = new byte[(int) new File(path).length()];
            new DataInputStream(in).readFully(buffer);
            in.close();
            String out = makeFile("ts.m4a", "temp");
            FileOutputStream save = new FileOutputStream(out);
            save.write(buffer);
            save.close();
            return out;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSharePath(String soundId) {
        return root() + "DownloadedSounds/" + soundId + ".m4a";
    }

    public static boolean downloaded(String soundId) {
        return new File(getSharePath(soundId)).exists();
    }

    public static String copyAudioFromSD(String srcPath, String soundId) {
        String dst = getSharePath(soundId);
        // The DownloadedSounds folder is made first, because copyFile does not make folders.
        new File(dst).getParentFile().mkdirs();
        copyFile(srcPath, dst);
        // A size mismatch marks a partial copy, which is deleted; a missing file then yields "".
        if (new File(dst).length() != new File(srcPath).length())
            new File(dst).delete();
        if (!new File(dst).exists())
            return "";
        // Only a complete copy is handed to the media scanner.
        scanFile(dst);
        return dst;
    }

    /**
     * The intent for an item of R.menu.options_share. When the chosen app is missing, a plain
     * chooser is returned.
     */
    public static Intent getShareIntent(int which, String videoPath) {
        // The dubshow item opens the channel. With the messenger app installed, the first time
        // goes to the Help screen with a confirm flag, and later times open the channel in that
        // app. Without it, the link goes to whatever app handles it. Other items send the video to
        // the chosen package, or to a general chooser when that app is absent or the id is
        // unknown.
        Context context = DubShowApp.getAppContext();
        String telegram = "org.telegram.messenger";
        if (which == R.id.dubshow) {
            SharedPreferences preferences = getDefaultSharedPreferences();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/DubShow"));
            if (isAppAvailable(context, telegram)) {
                if (preferences.getBoolean("firstContactUs", true)) {
                    preferences.edit().putBoolean("firstContactUs", false).commit();
                    intent = new Intent(context, Help.class);
                    intent.putExtra("name", "تماس با ما در تلگرام");
                    intent.putExtra("confirm", true);
                } else {
                    intent.setPackage(telegram);
                }
            }
            // Added so the intent can be started from a non-activity context such as the
            // application.
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Menu ids without a mapping give null and go straight to the general chooser.
        String pkg = which == R.id.telegram ? telegram
                : which == R.id.whatsapp ? "com.whatsapp"
                : which == R.id.instagram ? "com.instagram.android"
                : which == R.id.facebook ? "com.facebook.katana" : null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
        if (pkg != null && isAppAvailable(context, pkg)) {
            intent.setType("video/*");
            intent.setPackage(pkg);
            intent.putExtra(Intent.EXTRA_TEXT, "@dubshowir");
            return Intent.createChooser(intent, "Share");
        }
        // The message appears only when a known app was chosen but is not installed.
        if (pkg != null)
            showMessage("شما این برنامه را نصب نکرده اید");
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_TEXT, "#dubshow");
        return Intent.createChooser(intent, "اشتراک گذاری");
    }

    // ---------------------------------------------------------------- backups on the card

    public static String getGCMFromSD() throws IOException {
        // Reads temp/strg; throws IOException when the folder can't be made or the file is absent.
        return readText(makeFile("strg", "temp"));
    }

    public static void setGCMToSD(String gcm) throws IOException {
        writeText(makeFile("strg", "temp"), gcm);
    }

    public static void setVideoHistoryToSD(String jsonArray) throws IOException {
        writeText(makeFile("strh", "temp"), jsonArray);
    }

    /**
     * The latest videos as last stored by setVideoHistoryToSD, in stored order; empty when none.
     */
    public static ArrayList<VideoClipsObject> getVideoClipsHistory() {
        // Each entry needs all eight fields. The first bad or missing one stops parsing, and the
        // entries read before it are still returned.
        ArrayList<VideoClipsObject> videos = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(readText(makeFile("strh", "temp")));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                VideoClipsObject info = new VideoClipsObject();
                info.setId(json.getString("id"));
                info.setImageAddress(json.getString("image"));
                info.setVideoAddress(json.getString("video"));
                info.setStarNumber(json.getInt("like_count"));
                info.setDate(json.getString("date"));
                info.setLink(json.getString("link"));
                info.setText(json.getString("text"));
                info.setType(json.getInt("type"));
                videos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Reads the whole file into memory as UTF-8. A null path, as makeFile gives when the folder
     * can't be made, throws IOException.
     */
    private static String readText(String path) throws IOException {
        if (path == null)
            throw new IOException("no folder");
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    /**
     * Replaces any existing content with the text in UTF-8.
     */
    private static void writeText(String path, String text) throws IOException {
        if (path == null)
            throw new IOException("no folder");
        FileOutputStream out = new FileOutputStream(path);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
