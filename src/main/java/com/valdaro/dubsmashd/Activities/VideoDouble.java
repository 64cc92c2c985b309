/*
 * Records the user's voice over a muted source video and muxes the two into one MP4. The video
 * path, and optionally a ready preview picture, come from the intent. onResume creates the player
 * and a microphone MediaRecorder. A tap on the start button starts both together and runs a
 * countdown timer that moves the progress bar through the Handler. When playback completes, the
 * recorder is released and AppendTask runs append() off the UI thread; it keeps the video's
 * non-sound tracks, adds the recorded sound trimmed by the measured start delay, writes the file
 * and then opens DisplayResultActivityDouble. onPause tears down the player, recorder, timer and
 * task, so each resume rebuilds them.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.coremedia.iso.boxes.Container;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.RectSurfaceClips;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class VideoDouble extends Activity implements SurfaceHolder.Callback {

    public static String TAG = VideoDouble.class.getSimpleName();
    MediaPlayer player;
    RectSurfaceClips surface;
    SurfaceHolder holder;

    private static String fileName = null;
    MediaRecorder recorder;
    private boolean startRecording = true;

    Dialog waitDialog;
    /**
     * Milliseconds measured between player.start() and recorder.start() returning; append() uses
     * it to trim and pad the recorded sound.
     */
    int delay = 0;
    String tag = "VideoDouble";
    boolean automatedStart = false;

    SharedPreferences pref;
    /**
     * Set once the player is bound to the surface; the start button ignores taps until then.
     */
    boolean surfacePrepared = false;
    AppendTask appendTask;
    Typeface font = null;
    String videoPath = "";
    CreatePreviewTask createPreviewTask;
    FirebaseAnalytics firebaseAnalytics;
    boolean isplaying = false;
    /**
     * Whether prepare() succeeded on the current recorder; a failed prepare leaves recorder null.
     */
    boolean recorderPrepared = false;
    String previewPicPath = "";
    ImageView previewPic, start;
    ProgressBarDeterminate progreesBarDeterminate;
    TextView percent;
    CountDownTimer prepare;
    /**
     * Elapsed playback time in ms, written by the timer and read by the handler.
     */
    int progress = 0;
    /**
     * Built without a Looper, so it posts to the thread that constructs the activity (the main
     * thread), where the views may be touched.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message arg0) {
            progreesBarDeterminate.setProgress(progress);
            // Integer math: progress 1500 of maxDuration 6000 gives 1500*100/6000 = 25, shown as
            // "25 %".
            int p = progress * 100 / maxDuration;
            percent.setText(p + " %");
            return false;
        }
    });
    /**
     * Video duration in ms from the last startTimer call; the handler divides by it.
     */
    int maxDuration = 0;
    /**
     * Path of the muxed output, set in append() and handed on by showPreview.
     */
    String videoResult = "";
    /**
     * Path the recorder writes to, set by prepareMediaRecorder to the temp recorderResult.mp4.
     */
    String recordedResult = "";
    /**
     * Thumbnail file made by CreatePreviewTask and deleted in onDestroy; stays empty when the
     * intent supplies a preview picture.
     */
    String pathToDelete = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_double);

        firebaseAnalytics = FirebaseAnalytics.getInstance(VideoDouble.this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        previewPic = (ImageView) findViewById(R.id.ivPreviewPic);

        pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        progreesBarDeterminate = (ProgressBarDeterminate) findViewById(R.id.progressDeterminate);
        percent = (TextView) findViewById(R.id.tvHint);
        percent.setTypeface(font);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        RelativeLayout prev = (RelativeLayout) findViewById(R.id.rlPrev);
        ViewGroup.LayoutParams paramsPrev = prev.getLayoutParams();
        // The preview box is made square, using the screen width for both sides.
        int customHeight = width;
        paramsPrev.height = customHeight;
        paramsPrev.width = customHeight;
        prev.setLayoutParams(paramsPrev);
        start = (ImageView) findViewById(R.id.ivStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while playing, before surfaceCreated has bound the player, or
                // when onResume could not create the player.
                if (!isplaying && surfacePrepared && player != null) {
                    if (recorderPrepared) {
                        previewPic.setVisibility(View.GONE);
                        // The player starts first and both starts are timed, so delay is how long
                        // recorder.start() took after playback began; 40 ms means the recording
                        // lags the video by about 40 ms.
                        player.start();
                        long playerTime = System.currentTimeMillis();
                        recorder.start();
                        long recorderTime = System.currentTimeMillis();
                        startTimer(player.getDuration());
                        isplaying = true;
                        delay = (int) (recorderTime - playerTime);
                        Log.e("DelayTime", "" + delay);
                    } else {
                        // With no prepared recorder the tap only warns and re-prepares, so the
                        // next tap can start; the old recorder is released first so it is not
                        // leaked.
                        Toast.makeText(getApplicationContext(), "لطفا مجددا تلاش کنید!", Toast.LENGTH_LONG).show();
                        releaseMediaRecorder();
                        try {
                            recorderPrepared = prepareMediaRecorder();
                        } catch (Exception e) {
                            e.printStackTrace();
                            recorderPrepared = false;
                        }
                    }
                }
            }
        });
        boolean hasPreview = false;
        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            videoPath = bundle.getString("video"); // Path to local video

            // "picPrev" is optional; when present Glide shows it and no thumbnail is generated.
            if (bundle.containsKey("picPrev")) {
                previewPicPath = bundle.getString("picPrev");
                Glide.with(VideoDouble.this).load(previewPicPath).into(previewPic);
                hasPreview = true;
            }

        }

        fileName = makeFile("audiorecorded.wav", "temp");

        if (!hasPreview) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                createPreviewTask = new CreatePreviewTask();
                // The thread-pool executor lets the thumbnail work run beside other AsyncTasks
                // instead of queuing on the default serial executor.
                createPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                createPreviewTask = new CreatePreviewTask();
                createPreviewTask.execute();
            }
        }

    }

    /**
     * Stops, releases and nulls the player, so later calls and the button check see no player.
     */
    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Cancels any earlier timer first so only one drives the bar. It ticks every 10 ms; with
     * duration 6000 and 4500 ms left, progress becomes 1500. onFinish pins progress to the full
     * duration because the last tick may land short of it.
     */
    private void startTimer(final int duration) {
        endTimer();

        maxDuration = duration;
        prepare = new CountDownTimer(duration, 10) {

            boolean pFlag = false;

            public void onTick(long millisUntilFinished) {
                progress = duration - (int) millisUntilFinished;

                handler.sendMessage(new Message());
            }

            public void onFinish() {
                progress = duration;
                handler.sendMessage(new Message());
            }
        }.start();
    }

    private void endTimer() {
        if (prepare != null) {

            try {
                prepare.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause released the player, so each resume rebuilds it from videoPath and shows the
        // still preview over the surface again.
        previewPic.setVisibility(View.VISIBLE);
        surface = (RectSurfaceClips) findViewById(R.id.surface);
        holder = surface.getHolder();
        holder.addCallback(this);
        // MediaPlayer.create returns null when the file cannot be opened; the null checks below
        // and the button guard cover that.
        player = MediaPlayer.create(this, Uri.fromFile(new File(videoPath)));
        if (player != null) {
            // Muted so the source plays silently while the microphone records.
            player.setVolume(0f, 0f);
        }

        try {
            // Any leftover recorder is released before a fresh one is prepared; a thrown exception
            // counts as not prepared.
            releaseMediaRecorder();
            recorderPrepared = prepareMediaRecorder();
        } catch (Exception e) {
            e.printStackTrace();
            recorderPrepared = false;
        }
        if (player != null) {
            // The bar's max is the duration in ms, matching the progress values the timer writes.
            progreesBarDeterminate.setMax(player.getDuration());
            progreesBarDeterminate.setProgress(0);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                    // The recorder is stopped and released before AppendTask reads its file, since
                    // MediaRecorder only finalises the MP4 on stop.
                    releaseMediaRecorder();
                    isplaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        appendTask = new AppendTask();
                        appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        appendTask = new AppendTask();
                        appendTask.execute();
                    }
                }
            });
        } else {
            Log.e(tag, "onresume, player is null");
        }
    }

    /**
     * stop() throws when the recorder never started or captured nothing. That is swallowed so
     * reset and release still run, and nulling the field makes repeat calls no-ops.
     */
    private void releaseMediaRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.reset();   // clear recorder configuration
            recorder.release(); // release the recorder object
            recorder = null;
        }
    }

    /**
     * Implemented methods
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }


    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // Playback can only target the surface once it exists; setting surfacePrepared here is
        // what enables the start button.
        if (player != null && holder != null) {
            player.setDisplay(holder);
            surfacePrepared = true;
            if (automatedStart) {
                player.start();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * Lifecycle methods
     */
    @Override
    protected void onPause() {
        // cancel(true) keeps onPostExecute from running, so a pause during muxing does not open
        // the result screen.
        try {
            if (appendTask != null)
                appendTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        super.onPause();
        // Player and recorder are released on every pause; onResume recreates them.
        stopPlaying();
        releaseMediaRecorder();
        if (prepare != null) {
            endTimer();
        }
        isplaying = false;
        automatedStart = false;
    }

    @Override
    protected void onDestroy() {

        if (createPreviewTask != null) {
            try {
                createPreviewTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only a path longer than one character is tried, which skips the empty default.
        if (pathToDelete != null && pathToDelete.length() > 1) {
            try {
                File fi = new File(pathToDelete);
                if (fi.exists())
                    fi.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Builds <external storage>/DubShow/<dir>/<fileName>; ("recorderResult.mp4", "temp") gives
     * .../DubShow/temp/recorderResult.mp4. It creates the directory if missing and returns null if
     * that fails. The .nomedia marker is only added when the directory is newly made, and the file
     * itself is not created.
     */
    public String makeFile(String fileName, String dir) {
        //// Make file
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String dirPath = SDCardRoot + "/DubShow/" + dir + "/";
        String NOMEDIA = ".nomedia";
        String name = fileName;
        boolean exists = (new File(dirPath)).exists();
        if (!exists) {
            if (!(new File(dirPath)).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            } else {
                File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + dir + "/" + NOMEDIA);

                if (!nomediaFile.exists()) {
                    try {

                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return (dirPath + name);
    }


    /**
     * Runs on AppendTask's background thread. Nothing is written unless both the recorded file and
     * the source video exist; errors from parsing or writing propagate to the task, which then
     * reports failure.
     */
    public void append() throws Exception {
        String audioPath = recordedResult;
        String videoSourcePath = videoPath;
        File audioFile = new File(audioPath);
        File videoFile = new File(videoSourcePath);
        if (audioFile.exists() && videoFile.exists()) {
            // This local shadows the field and holds the recorded audio's duration in ms; it stays
            // 0 if the player cannot read it, which leaves the sound uncropped.
            int maxDuration = 0;

            try {
                MediaPlayer audio = MediaPlayer.create(getApplicationContext(), Uri.parse(audioPath));
                maxDuration = audio.getDuration();
                if (audio != null) {
                    try {
                        audio.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audio.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            FileDataSourceImpl audio = new FileDataSourceImpl(audioFile);
            FileDataSourceImpl video = null;
            try {
                video = new FileDataSourceImpl(videoFile);


                MovieCreator movieCreator = new MovieCreator();
                Movie videoMovie = movieCreator.build(video);
                Movie audioMovie = movieCreator.build(audio);

                List<Track> videoTracks = videoMovie.getTracks();

                // The movie's track list is emptied so the wanted tracks can be added back one by
                // one.
                videoMovie.setTracks(new LinkedList<Track>());
                List<Track> audioTracks = audioMovie.getTracks();


                // keep every track of the source video except its sound
                for (Track t : videoTracks) {
                    // "soun" is the MP4 handler type of audio tracks, so the source's own sound is
                    // dropped.
                    if (!t.getHandler().equals("soun")) {

                        videoMovie.addTrack(t);

                    }
                }
                // add the recorded sound, shifted by the recorder start delay
                for (Track t : audioTracks) {
                    int sz = 0;
                    if (maxDuration != 0)
                        sz = delay * t.getSamples().size() / maxDuration;
                    Log.e("sampleSize", "" + sz);
                    CroppedTrack sound = new CroppedTrack(t, sz, t.getSamples().size());

                    try {
                        // Silence of delay ms in the same format goes after the trimmed sound, so
                        // the length stays close to the original; if it cannot be built, only the
                        // trimmed sound is added.
                        Track silence = new SilenceTrackImpl(t, delay);

                        videoMovie.addTrack(new AppendTrack(sound, silence));
                    } catch (Exception e) {
                        videoMovie.addTrack(sound);

                    }
                }
                // Fixed output path, so each dub overwrites the previous DubShow.mp4.
                videoResult = getOutputMediaFileUri(MEDIA_TYPE_VIDEO)
                        .getPath();
                Container out = new DefaultMp4Builder().build(videoMovie);
                FileOutputStream fos = new FileOutputStream(new File(videoResult));
                try {
                    // The finally closes the stream even if writing fails, and the outer finally
                    // closes both data sources.
                    out.writeContainer(fos.getChannel());
                } finally {
                    fos.close();
                }
            } finally {
                audio.close();
                if (video != null) {
                    video.close();
                }
            }


        }
    }

    /**
     * The only type getOutputMediaFile accepts.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Create a file Uri for saving an image or video
     */
    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DubShow");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        File mediaFile;
        // Movies/DubShow/DubShow.mp4 for MEDIA_TYPE_VIDEO; any other type, or a directory that
        // cannot be made, gives null.
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "DubShow.mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    public void showWaitDialog(Context context) {
        // A new dialog is made on each call; the field keeps the latest one so onPause and
        // AppendTask can dismiss it.
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView title = (TextView) waitDialog.findViewById(R.id.tvTitle);
        title.setTypeface(font);
        waitDialog.show();
    }

    private void showPreview() {
        Intent previewIntent = new Intent(this,
                DisplayResultActivityDouble.class);
        Bundle bundle = new Bundle();
        // "vl" carries the muxed file; the source path goes under "video".
        bundle.putString("vl", videoResult);
        bundle.putString("sid", "-3");

        bundle.putString("soundId", "-3");
        bundle.putString("soundName", "DubShow");

        bundle.putBoolean("isResult", true);
        bundle.putBoolean("ms", false);
        bundle.putBoolean("fc", false);
        bundle.putBoolean("isDouble", true);

        bundle.putString("video", videoPath);

        previewIntent.putExtras(bundle);
        startActivity(previewIntent);
        // finish() removes this screen from the back stack once the result opens.
        finish();
    }

    /**
     * Calls follow MediaRecorder's required order: source, format, encoder, output file, then
     * prepare. An IOException from prepare releases the recorder and returns false; other
     * exceptions reach the caller.
     */
    private boolean prepareMediaRecorder() throws Exception {
        boolean flag = true;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        // The same temp path is used each time, so each recording replaces the last.
        recordedResult = makeFile("recorderResult.mp4", "temp");

        recorder.setOutputFile(recordedResult);

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releaseMediaRecorder();
            flag = false;
        }
        return flag;
    }

    private class CreatePreviewTask extends AsyncTask<Void, Void, Void> {

        String resultUri = "";

        public CreatePreviewTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            // Takes a frame from videoPath; if that fails, saveBitmap returns null and no preview
            // is loaded.
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            resultUri = saveBitmap(bmp, "", false, "tmp");
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void b) {
            // Only a usable path is loaded into previewPic through the shared bitmap cache and
            // remembered for deletion.
            if (resultUri != null && resultUri.length() > 1) {
                AsyncImageLoad asyncImageLoad = new AsyncImageLoad
                        (getApplicationContext(), DubShowApp.bitmapCache,
                                previewPic, Uri.parse("file://" + resultUri));
                asyncImageLoad.execute();

                pathToDelete = resultUri;
            }
        }
    }

    private class AppendTask extends AsyncTask<Void, Void, Void> {

        /**
         * Cleared when append() throws; decides between opening the result and showing an error
         * toast.
         */
        boolean doAppend = true;

        public AppendTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids stacking a second dialog over one already shown.
            if (waitDialog == null
                    || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(VideoDouble.this);
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                append();
            } catch (Exception e) {
                e.printStackTrace();
                doAppend = false;
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void b) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            if (doAppend) {
                showPreview();
            } else {
                Toast.makeText(getApplicationContext(), "خطا در دوبله کلیپ، لطفا مجددا امتحان کنید!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With createFlag true the bitmap goes to path as given; otherwise it goes to temp/tmpPrev,
     * deleting any old copy first. It writes JPEG at quality 100 and returns the path, or null on
     * any exception, including a null bitmap or path. The stream is closed on both routes.
     */
    public String saveBitmap(Bitmap bitmap, String path, boolean createFlag, String folderName) {
        FileOutputStream out = null;
        try {
            String sdPath = path;
            if (!createFlag) {
                sdPath = makeFile("tmpPrev", "temp");
                try {
                    File temp = new File(sdPath);
                    if (temp.exists())
                        temp.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            out = new FileOutputStream(sdPath, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return sdPath;
        } catch (Exception e) {
            if (MainActivity.debug)
                Log.e("Could not save", e.toString());
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

            return null;
        }
    }
}
