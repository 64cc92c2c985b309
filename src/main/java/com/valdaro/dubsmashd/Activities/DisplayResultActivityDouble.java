/*
 * Shows a recorded or combined video on a square surface, lets the user play or stop it, share it
 * to other apps or save a named copy, and routes back navigation by mode flags read from the
 * launching intent in onCreate. onResume builds a MediaPlayer for path, and surfaceCreated
 * attaches it to the surface, starting it by itself only on the first showing. Saving runs through
 * showGetNamesDialog, which checks the typed name and starts SaveTask. SaveTask copies the file
 * into the public Movies folder and writes a thumbnail. It then either returns the paths to the
 * caller or inserts a VideoInfo row through DubShowApp.database. The flags isMix, isMixResult,
 * isResultFlag, isJustShow and isDouble decide which buttons show and what back and saving do.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.RectSurfaceClips;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity registers itself as the surface holder callback in onResume. A player built before
 * the surface exists therefore gets its display in surfaceCreated.
 */
public class DisplayResultActivityDouble extends Activity implements
        SurfaceHolder.Callback {

    /**
     * Holds the video extra, read only in double mode; the back arrow hands it back to VideoDouble
     * when it leaves a result.
     */
    String videoDouble = "";
    RectSurfaceClips surface;
    MediaPlayer player;
    SurfaceHolder holder;
    ImageView play;
    Dialog getNamesDialog, simpleDialog, waitDialog;
    EditText userEditText, voiceEditText;
    /**
     * True only until the activity is first paused or restarted. surfaceCreated starts playback by
     * itself only while this holds, so a screen the user returns to stays stopped until the play
     * button is tapped.
     */
    boolean automatedStart = true;
    boolean isMix = false;
    /**
     * Set from the time and whichOne extras of a mix launch and passed through unchanged in the
     * main screen's extras when the back arrow leaves a result.
     */
    Double mixTime = 0.0;
    int mixWhichOne = 0;
    /**
     * Set from the fc extra; it is returned with the saved paths when a mix save finishes.
     */
    boolean frontCamera = false;

    /**
     * isPlaying starts true to match the automatic start. savedFlag becomes true after a
     * successful SaveTask; the save button then refuses a second save, and back leaves without
     * asking.
     */
    boolean isResultFlag = false, savedFlag = false, isPlaying = true;
    String SOUND_ID_STRING;
    public static String TAG = DisplayResultActivityDouble.class.getSimpleName();
    FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onRestart() {
        // Coming back from a stopped state turns off the automatic start in surfaceCreated.
        automatedStart = false;
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so each
        // open one is dismissed first. A failure here is only printed.
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (simpleDialog != null && simpleDialog.isShowing()) {
                simpleDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("Display", "OnDestroy");
        super.onDestroy();
    }

    /**
     * path comes from the vl extra and feeds the players, the share intents and the copy. fileID
     * is the sid extra, which is only passed back out by the back arrow.
     */
    String path = "", fileID = "";
    String SOUND_NAME;
    int SOUND_ID;
    public static final int MEDIA_TYPE_IMAGE = 1, MEDIA_TYPE_VIDEO = 2;
    /**
     * Set by SaveTask: destination is the copied video's path, and destinationPic is the thumbnail
     * path, or null if the thumbnail could not be written.
     */
    String destination = "", destinationPic = "";
    boolean hasDestination = false;
    Typeface font = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the title bar is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result_double);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Each opening is logged as an analytics event named after the class, with action open.
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;

        // The same typeface object is reused by the wait, confirm and name dialogs through the
        // font field.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        TextView saveTextView = (TextView) findViewById(R.id.tvSave);
        TextView shareTextView = (TextView) findViewById(R.id.tvShare);
        saveTextView.setTypeface(font);
        shareTextView.setTypeface(font);

        // On API 19 and later, a scan request is sent for the public Movies folder. Older versions
        // get a media-mounted broadcast for the external storage root, which makes the media
        // scanner rescan it.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            DisplayResultActivityDouble.this.sendBroadcast(mediaScanIntent);
        } else {
            DisplayResultActivityDouble.this
                    .sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + Environment
                            .getExternalStorageDirectory())));
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the presence of the key switches on double mode, whatever its value. Only that
            // mode reads the video extra and resizes the preview.
            if(extras.containsKey("isDouble")){
                isDouble = true;
                videoDouble = extras.getString("video");
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int device_width = metrics.widthPixels;

                // square preview: height follows the screen width
                RelativeLayout prev = (RelativeLayout) findViewById(R.id.rlPrev);
                // On a 1080 px wide screen, both dimensions become 1080 px.
                ViewGroup.LayoutParams paramsPrev = prev.getLayoutParams();
                paramsPrev.height = device_width;
                paramsPrev.width = device_width;

                prev.setLayoutParams(paramsPrev);
            }
            // fc and ms use their boolean value, while justShow, mix and mixResult act on the
            // key's presence alone.
            if (extras.containsKey("fc"))
                frontCamera = extras.getBoolean("fc");
            if (extras.containsKey("justShow"))
                isJustShow = true;
            if (extras.containsKey("mix")) {
                isMix = true;
                // getDouble and getInt return 0.0 and 0 when a mix launch leaves out time or
                // whichOne.
                mixTime = extras.getDouble("time");
                mixWhichOne = extras.getInt("whichOne");

            }
            if (extras.containsKey("mixResult"))
                isMixResult = true;
            path = extras.getString("vl");
            fileID = extras.getString("sid");

            // trim lets a value such as " 12 " parse as 12. A value such as "12a" fails to parse
            // and only produces a log line, so SOUND_ID keeps its previous value, which is 0 on a
            // fresh activity.
            SOUND_ID_STRING = extras.getString("soundId");
            if (SOUND_ID_STRING != null) {
                try {
                    SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "soundId: " + SOUND_ID_STRING);
                }
            }
            if (extras.containsKey("ms"))
                isMine = extras.getBoolean("ms");
            SOUND_NAME = extras.getString("soundName");
            // A missing isResult reads as false, which hides the save button below and makes back
            // simply finish.
            isResultFlag = extras.getBoolean("isResult");
        }

        // Asks the media scanner to index the shown file; the callback only logs the path and URI
        // it gets back.
        MediaScannerConnection.scanFile(this, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("Result", "Path:" + path);
                        Log.e("Result", "Uri:" + uri);
                    }
                });

        RelativeLayout share = (RelativeLayout) findViewById(R.id.rlShare);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens a grid sheet built from the options_share menu; the id of the picked item
                // selects the case below. Every app-specific case first checks that its package is
                // installed and shows a toast if it is not.
                new BottomSheet.Builder(
                        DisplayResultActivityDouble.this)
                        .grid()
                        .sheet(R.menu.options_share)
                        .listener(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        String packageName;
                                        switch (which) {
                                            // This item uses the same messaging package as
                                            // R.id.telegram, but it opens a channel link instead
                                            // of sending the video. The first time, tracked by
                                            // firstContactUs in the DubsmashD preferences, it
                                            // shows the Help screen with name and confirm extras
                                            // instead. commit writes the flag synchronously before
                                            // that screen starts.
                                            case R.id.dubshow:
                                                packageName = "org.telegram.messenger";
                                                if (DisplayResultActivityDouble
                                                        .isAppAvailable(
                                                                DisplayResultActivityDouble.this,
                                                                packageName)) {
                                                    SharedPreferences sp = getSharedPreferences("DubsmashD",
                                                            Context.MODE_PRIVATE);
                                                    if (sp.getBoolean(
                                                            "firstContactUs", true)) {
                                                        SharedPreferences.Editor e = sp.edit();
                                                        e.putBoolean(
                                                                "firstContactUs",
                                                                false);
                                                        e.commit();
                                                        Intent i = new Intent(
                                                                DisplayResultActivityDouble.this,
                                                                Help.class);
                                                        Bundle extras = new Bundle();
                                                        extras.putString(
                                                                "name",
                                                                "تماس با ما در تلگرام");
                                                        extras.putBoolean(
                                                                "confirm",
                                                                true);
                                                        i.putExtras(extras);
                                                        startActivity(i);
                                                    } else {
                                                        // Later taps open the channel link directly,
                                                        // restricted by setPackage to the messaging app.
                                                        Intent myIntent = new Intent(
                                                                Intent.ACTION_VIEW,
                                                                Uri.parse("https://telegram.me/SampleChannel"));

                                                        myIntent.setPackage(packageName);
                                                        startActivity(myIntent);
                                                    }
                                                    break;
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                                }

                                            case R.id.instagram:
                                                packageName = "com.instagram.android";
                                                if (DisplayResultActivityDouble
                                                        .isAppAvailable(
                                                                DisplayResultActivityDouble.this,
                                                                packageName)) {
                                                    // Sends the file as a stream with an account
                                                    // caption, limited by setPackage to this package.
                                                    // The chooser wrapper is kept even though only that
                                                    // package can match.
                                                    Intent myIntent = new Intent(
                                                            Intent.ACTION_SEND);
                                                    myIntent.setType("video/*");
                                                    myIntent.setPackage(packageName);
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            Uri.fromFile(new File(
                                                                    path)));
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_TEXT,
                                                            "@sampleaccount");
                                                    startActivity(Intent
                                                            .createChooser(
                                                                    myIntent,
                                                                    "Share"));
                                                    break;
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "شما این برنامه را نصب نکرده اید",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                                }
                                            case R.id.telegram:
                                                packageName = "org.telegram.messenger";
                                                if (DisplayResultActivityDouble
                                                        .isAppAvailable(
                                                                DisplayResultActivityDouble.this,
                                                                packageName)) {
                                                    // Builds the same send intent as the previous case,
                                                    // differing only in the package name; the path is
                                                    // also logged here. The two cases that follow repeat
                                                    // this pattern with their own packages.
                                                    Intent myIntent = new Intent(
                                                            Intent.ACTION_SEND);
                                                    myIntent.setType("video/*");
                                                    myIntent.setPackage(packageName);
                                                    Log.e("path", path);

                                                    myIntent.putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            Uri.fromFile(new File(
                                                                    path)));
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_TEXT,
                                                            "@sampleaccount");
                                                    startActivity(Intent
                                                            .createChooser(
                                                                    myIntent,
                                                                    "Share"));
                                                    break;
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "شما این برنامه را نصب نکرده اید",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                                }
                                            case R.id.facebook:
                                                packageName = "com.facebook.katana";
                                                if (DisplayResultActivityDouble
                                                        .isAppAvailable(
                                                                DisplayResultActivityDouble.this,
                                                                packageName)) {
                                                    Intent myIntent = new Intent(
                                                            Intent.ACTION_SEND);
                                                    myIntent.setType("video/*");
                                                    myIntent.setPackage(packageName);
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            Uri.fromFile(new File(
                                                                    path)));
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_TEXT,
                                                            "@sampleaccount");
                                                    startActivity(Intent
                                                            .createChooser(
                                                                    myIntent,
                                                                    "Share"));
                                                    break;
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "شما این برنامه را نصب نکرده اید",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                                }
                                            case R.id.whatsapp:
                                                packageName = "com.whatsapp";
                                                if (DisplayResultActivityDouble
                                                        .isAppAvailable(
                                                                DisplayResultActivityDouble.this,
                                                                packageName)) {
                                                    Intent myIntent = new Intent(
                                                            Intent.ACTION_SEND);
                                                    myIntent.setType("video/*");
                                                    myIntent.setPackage(packageName);
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            Uri.fromFile(new File(
                                                                    path)));
                                                    myIntent.putExtra(
                                                            Intent.EXTRA_TEXT,
                                                            "@sampleaccount");
                                                    startActivity(Intent
                                                            .createChooser(
                                                                    myIntent,
                                                                    "Share"));
                                                    break;
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "شما این برنامه را نصب نکرده اید",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    break;
                                                }
                                            case R.id.more:
                                                Log.e("ShareMore", "path:" + path);
                                                // Needs no installed check, because the intent names
                                                // no package: any app handling video/mp4 can appear
                                                // in the chooser. The caption is a hashtag rather
                                                // than an account.
                                                Intent myIntent = new Intent(
                                                        Intent.ACTION_SEND);
                                                myIntent.setType("video/mp4");
                                                myIntent.putExtra(
                                                        Intent.EXTRA_STREAM,
                                                        Uri.fromFile(new File(
                                                                path)));
                                                myIntent.putExtra(
                                                        Intent.EXTRA_TEXT,
                                                        "#dubshow");
                                                startActivity(Intent
                                                        .createChooser(
                                                                myIntent,
                                                                "اشتراک گذاری"));
                                                break;
                                        }
                                    }
                                }).show();
            }
        });

        // A mix hands its result back to the calling screen, so sharing is not offered.
        if (isMix) {
            share.setVisibility(View.GONE);
        }

        ImageView back = (ImageView) findViewById(R.id.ivback);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the system back key, the back arrow never asks to save. In double mode, a
                // result reopens VideoDouble with the same source video; anything else just
                // finishes.
                if(isDouble){
                    if(isResultFlag){
                        Intent i = new Intent(DisplayResultActivityDouble.this, VideoDouble.class);
                        Bundle extras = new Bundle();
                        extras.putString("video", videoDouble);
                        i.putExtras(extras);
                        startActivity(i);
                        finish();
                    }else
                        finish();
                }else if (isResultFlag) {
                    Intent i;
                    // Other results go back to the recording screen: KitKatMain on API 16 and
                    // later, GingerMain before that. The intent carries sid, soundId and
                    // soundName, plus ms and the mix values when they are set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        i = new Intent(DisplayResultActivityDouble.this,
                                KitKatMain.class);

                    } else {
                        i = new Intent(DisplayResultActivityDouble.this,
                                GingerMain.class);
                    }
                    Bundle extras = new Bundle();
                    extras.putString("sid", fileID);
                    extras.putString("soundId", SOUND_ID_STRING);
                    extras.putString("soundName", SOUND_NAME);
                    if (isMine)
                        extras.putBoolean("ms", true);
                    if (isMix) {
                        extras.putBoolean("mix", true);
                        extras.putInt("whichOne", mixWhichOne);
                        extras.putDouble("time", mixTime);
                    }

                    i.putExtras(extras);

                    // For a mix, the intent built above is not used: the activity reports
                    // cancellation to its caller and closes.
                    if (isMix) {
                        setResult(RESULT_CANCELED, null);
                        finish();
                    } else {
                        startActivity(i);
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        RelativeLayout save = (RelativeLayout) findViewById(R.id.rlSave);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A mix result can be saved any number of times; other results are refused once
                // savedFlag is set.
                if (isMixResult)
                    showGetNamesDialog(DisplayResultActivityDouble.this);
                else if (savedFlag) {
                    Toast.makeText(getApplicationContext(),
                            "این ویدئو قبلا ذخیره شده است!", Toast.LENGTH_LONG)
                            .show();
                } else {
                    showGetNamesDialog(DisplayResultActivityDouble.this);
                }
            }
        });
        // The visibility rules are applied in order, and later ones override earlier ones. Save
        // shows only for results, a mix result forces save visible and share hidden, and justShow
        // hides both whatever was set before.
        if (isResultFlag) {
            save.setVisibility(View.VISIBLE);

        } else {
            save.setVisibility(View.GONE);
        }
        if (isMixResult) {
            save.setVisibility(View.VISIBLE);
            share.setVisibility(View.GONE);
        }
        if (isJustShow) {
            save.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
        }

        play = (ImageView) findViewById(R.id.ivPlayPause);
        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopping here releases the player rather than pausing it. The next tap builds a
                // new player from path, so playback restarts at the beginning. That new player is
                // given the display directly because the surface already exists.
                if (isPlaying) {
                    stopPlaying();
                    ((ImageView) v)
                            .setImageResource(R.drawable.play_blue);
                    isPlaying = false;
                } else {
                    stopPlaying();
                    player = MediaPlayer.create(
                            DisplayResultActivityDouble.this, Uri.fromFile(new File(path)));
                    if (player != null) {
                        player.setDisplay(holder);
                        // At the end of the video, the player is released and the icon reset, so
                        // the next tap again starts from the beginning.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                stopPlaying();
                                play.setImageResource(R.drawable.play_blue);
                                isPlaying = false;
                            }
                        });
                        player.start();
                        ((ImageView) v)
                                .setImageResource(R.drawable.pause_blue);
                        isPlaying = true;
                    } else {
                        // MediaPlayer.create returns null when the file cannot be opened. Nothing
                        // plays then, and neither the icon nor isPlaying changes.
                        if (MainActivity.debug)
                            Log.e("DisplayResultActivity", "MediaPlayer is Null");

                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Mixes report cancellation, and an unsaved result asks whether to save. A saved result or
        // any other screen leaves normally, with bannerOffline called after saved results.
        if (isMix || isMixResult) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (isResultFlag) {

            if (savedFlag) {
                super.onBackPressed();
                CommonTasks.bannerOffline(DubShowApp.getAppContext());
            } else {
                showConfirmDialog(DisplayResultActivityDouble.this,
                        "ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟");
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Mode flags set from onCreate's extras. isMine, from the ms extra, is only passed back out by
     * the back arrow.
     */
    boolean isMine = false, isMixResult = false, isJustShow = false, isDouble = false;

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // Runs after onResume registers the callback. The player built there is attached here and
        // started only while automatedStart is still true.
        if (player != null && holder != null) {
            player.setDisplay(holder);
            if (automatedStart)
                player.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * Every path that ends playback goes through here. A released player cannot be used again, and
     * the null checks elsewhere rely on player being set to null.
     */
    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Leaving the screen releases the player and marks playback stopped. Clearing automatedStart
     * means the player built by the next onResume waits for a tap.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPlaying();
        play.setImageResource(R.drawable.play_blue);
        isPlaying = false;
        automatedStart = false;
    }

    @Override
    protected void onResume() {
        // Each resume looks up the surface, adds this callback and builds a fresh player for path.
        // That player has no display until surfaceCreated runs.
        super.onResume();

        surface = (RectSurfaceClips) findViewById(R.id.surface);
        holder = surface.getHolder();
        holder.addCallback(this);

        player = MediaPlayer.create(DisplayResultActivityDouble.this, Uri.fromFile(new File(path)));
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopPlaying();
                    play.setImageResource(R.drawable.play_blue);
                    isPlaying = false;
                }
            });
        } else {
            if (MainActivity.debug)
                Log.e("DisplayResultActivity", "MediaPlayer is Null");
        }
    }

    /**
     * Copies the shown video off the main thread while a wait dialog is up, then records the
     * result on the main thread. end is taken from endAfterSave when the task is created; it makes
     * a non-mix save close the screen afterwards.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        boolean end = false;

        public SaveTask(boolean end) {
            this.end = end;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows a new wait dialog unless the current one is already visible.
            if (waitDialog == null || waitDialog != null && !waitDialog.isShowing()) {
                showWaitDialog(DisplayResultActivityDouble.this);
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... arg0) {
            // The output file is Movies/DubShow/<SOUND_NAME>_yyyyMMdd_HHmmss.mp4, and a null
            // SOUND_NAME becomes the text null in the name. If the folder cannot be made,
            // copyFailed is set and nothing else runs.
            File outFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (outFile == null) {
                copyFailed = true;
                return null;
            }
            destination = Uri.fromFile(outFile).getPath();

            // copyFile sets copyFailed itself. The thumbnail step runs either way, and
            // onPostExecute checks the flag.
            copyFile(path, destination);

            Bitmap bitmap = null;

            // The thumbnail is taken from the copy, not the source. If no frame can be read, the
            // bitmap is null, saveBitmap returns null and destinationPic stays null.
            bitmap = ThumbnailUtils.createVideoThumbnail(destination,
                    MediaStore.Video.Thumbnails.MINI_KIND);

            destinationPic = saveBitmap(bitmap, "", false, "i");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed copy stops here: the dialog closes, a toast reports the failure, and
            // savedFlag stays false, so the user can try again.
            if (copyFailed) {
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "ذخیره ویدئو انجام نشد", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            savedFlag = true;
            // A mix stores no row. It returns the copy's path, the thumbnail and the camera flag
            // to the caller with RESULT_OK, then finishes.
            if (isMix) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("uri", destination);
                extras.putString("thumbnail", destinationPic);
                extras.putBoolean("fc", frontCamera);
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                finish();
            } else if (isMixResult) {
                // A mix result is stored as a VideoInfo row named by the typed videoName, tagged
                // with SOUND_ID and the current local time. It then returns RESULT_OK and finishes
                // whether or not end was set.
                DubShowApp.database.open();
                String mdatetime = getDatetime();
                VideoInfo video = new VideoInfo();
                video.setSoundId(SOUND_ID);
                video.setSoundName(videoName);
                video.setVideoUri(destination);
                video.setThumbnailUri(destinationPic);
                video.setDateTime(mdatetime);
                DubShowApp.database.insertVideo(video);
                DubShowApp.database.close();

                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();

                Toast.makeText(getApplicationContext(),
                        "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG)
                        .show();

                if (end) {
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());
                    finish();
                }
                setResult(RESULT_OK);
                finish();
            } else {
                // Ordinary results store the same row plus a double report for the destination
                // path. The screen stays open unless end is set; savedFlag then makes later back
                // presses leave without asking.
                DubShowApp.database.open();
                String mdatetime = getDatetime();
                VideoInfo video = new VideoInfo();
                video.setSoundId(SOUND_ID);
                video.setSoundName(videoName);
                video.setVideoUri(destination);
                video.setThumbnailUri(destinationPic);
                video.setDateTime(mdatetime);
                DubShowApp.database.insertVideo(video);
                DubShowApp.database.insertReportDouble(destination);
                DubShowApp.database.close();
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();

                Toast.makeText(getApplicationContext(),
                        "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG)
                        .show();
                Log.e("videoUri", destination);
                if (end) {
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());
                    finish();
                }
            }
            // Runs for every successful branch, including those that already called finish, since
            // finish does not stop this method. It indexes the copy so the system media store can
            // list it.
            try {
                MediaScannerConnection.scanFile(DisplayResultActivityDouble.this,
                        new String[]{destination}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e("Result", "Path:" + path);
                                Log.e("Result", "Uri:" + uri);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies the file byte for byte in 1 KiB chunks. Errors are logged and recorded in
     * copyFailed so the caller can tell whether the copy happened.
     */
    private void copyFile(String inputPath, String outputPath) {
        // in and out are set to null after each close, so the finally block closes only a stream
        // that an exception left open.
        InputStream in = null;
        OutputStream out = null;
        // Reset first, so a failure from an earlier copy does not carry over into this one.
        copyFailed = false;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // A 2500-byte file is read as 1024, 1024 and 452 bytes. Only the counted bytes are
            // written each time, so the last chunk carries no leftover buffer bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;
        } catch (FileNotFoundException fnfe1) {
            copyFailed = true;
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            copyFailed = true;
            Log.e("tag", e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Only MEDIA_TYPE_VIDEO yields a file; other types, or a folder that cannot be created, give
     * null. Names have one-second resolution, so two saves in the same second with the same
     * SOUND_NAME get the same path, and the later copy truncates and rewrites it.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        File mediaFile = null;
        Date d = new Date();
        // Locale.US keeps the digits ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(d.getTime());
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + SOUND_NAME + "_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    /**
     * Returns the local time as yyyy-MM-dd HH:mm:ss with ASCII digits; SaveTask stores it as the
     * row's date.
     */
    public String getDatetime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        String formattedDate = df.format(c.getTime());
        return formattedDate.toString();
    }

    /**
     * Builds <external storage>/DubShow/<sub>/<fileName>. On first use it creates the folder and
     * an empty .nomedia file, which tells the media scanner to skip the folder. It returns null if
     * the folder cannot be made, and reuses an existing folder without checking for .nomedia.
     */
    public String makeFile(String fileName, String sub) {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/" + sub + "/";
        boolean exists = (new File(path)).exists();
        if (!exists) {
            if (!new File(path).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            }

            String NOMEDIA = ".nomedia";
            File nomediaFile = new File(Environment
                    .getExternalStorageDirectory()
                    + "/DubShow"
                    + "/"
                    + sub
                    + "/" + NOMEDIA);
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path + fileName;
    }

    /**
     * With flag set, the bitmap is written to the given path; otherwise it goes to a new temp file
     * named IMG_, the timestamp and w, with no extension. For w "i" that gives
     * IMG_yyyyMMdd_HHmmssi. The image is written as JPEG at quality 100. The method returns the
     * path, or null on any failure, and deletes a partly written file when the stream had opened.
     */
    public String saveBitmap(Bitmap bm, String path, boolean flag, String w) {
        FileOutputStream stream = null;
        String sorcepath = null;
        try {
            if (flag)
                sorcepath = path;
            else {

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());

                sorcepath = makeFile(("IMG_" + timeStamp + w), "temp");
            }
            stream = new FileOutputStream(sorcepath, false);

            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            return sorcepath;
        } catch (Exception e) {
            if (MainActivity.debug)
                Log.e("Could not save", e.toString());
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                new File(sorcepath).delete();
            }
        }
        return null;
    }

    private static Uri getOutputMediaFileUri(int type, String w) {
        return Uri.fromFile(getOutputMediaFile(type, w));
    }

    /**
     * Create a File for saving an image
     **/
    private static File getOutputMediaFile(int type, String w) {
        // The folder is under the public Pictures directory. Names are IMG_, the timestamp, w and
        // .jpg, and any type other than MEDIA_TYPE_IMAGE yields null.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "DubShowVideos");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("DubShowVideos", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        File mediaFile = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + w + ".jpg");
        }

        return mediaFile;
    }

    /**
     * Replaces waitDialog with a fresh dialog each time; SaveTask and onDestroy dismiss whichever
     * one is current.
     */
    public void showWaitDialog(Context c) {
        waitDialog = new Dialog(c);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);

        TextView t = (TextView) waitDialog.findViewById(R.id.tvTitle);
        t.setTypeface(font);

        waitDialog.show();
    }

    /**
     * Builds the save prompt shown when backing out of an unsaved result. Both buttons act after a
     * 200 ms delay on the main thread.
     */
    public void showConfirmDialog(Context c, String title, String message) {
        simpleDialog = new Dialog(c);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView tvTitle = (TextView) simpleDialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) simpleDialog
                .findViewById(R.id.tvMessage);

        tvMessage.setText(message);
        tvTitle.setText(title);

        tvMessage.setTypeface(font);
        tvTitle.setTypeface(font);
        ButtonFlat bYes = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat bNo = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);

        changeFonts(bYes);
        changeFonts(bNo);

        bYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The name dialog opens 200 ms after the tap, on the main thread. The confirm dialog
                // is dismissed only after it has opened.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The video is named first, as from the save button; that save then
                        // closes the screen.
                        endAfterSave = true;
                        showGetNamesDialog(DisplayResultActivityDouble.this);
                        simpleDialog.dismiss();
                    }
                }, 200);

            }
        });
        bNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Declining closes the prompt, calls bannerOffline and leaves without saving, so
                // savedFlag stays false.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        simpleDialog.dismiss();
                        CommonTasks.bannerOffline(DubShowApp.getAppContext());
                        finish();
                    }
                }, 200);

            }
        });

        simpleDialog.show();
    }

    /**
     * Walks the view tree depth first. It sets font on each TextView descendant and recurses into
     * nested groups; views of other kinds are left as they are.
     */
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(font);
            } else if (v instanceof CheckBox) {
                ((CheckBox) v).setTypeface(font);
            } else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and this
     * method turns that into false. appName must be a package name, as in the share cases.
     */
    public static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    final String HAS_BANNER = "hasBanner";
    final String BANNER_ID_IFANY = "bannerID";
    final String BANNER_LINK = "bannerLink";
    final String BANNER_DOWNLOADED = "bannerDownloaded";
    final String BANNER_URI = "bannerURI";

    final String HAS_INTERESTITIAL = "hasInterestitial";
    final String INTERESTITIAL_ID_IFANY = "interestitialID";
    final String INTERESTITIAL_LINK = "interestitialLink";
    final String INTERESTITIAL_DOWNLOADED = "interestitialDownloaded";
    final String INTERESTITIAL_URI = "interestitialURI";

    protected void showGetNamesDialog(Context c) {
        // The dialog cannot be dismissed with back or an outside tap, so only its two buttons
        // close it. The font is reloaded from the assets on each call.
        getNamesDialog = new Dialog(c, R.style.Theme_Transparent);
        getNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getNamesDialog.setContentView(R.layout.dialog_set_username_uploader_new);
        getNamesDialog.setCancelable(false);

        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        TextView header = (TextView) getNamesDialog.findViewById(R.id.tvTitle);
        header.setTypeface(font);
        userEditText = (EditText) getNamesDialog
                .findViewById(R.id.etUploaderName);
        voiceEditText = (EditText) getNamesDialog.findViewById(R.id.etVoiceName);

        userEditText.setTypeface(font);
        voiceEditText.setTypeface(font);
        voiceEditText.setHint("نام ویدیو");
        // Only the name field is used; the uploader field from the shared layout is hidden.
        userEditText.setVisibility(View.GONE);
        header.setText("نامی برای ویدیو انتخاب کنید.");

        ButtonFlat okayLayout = (ButtonFlat) getNamesDialog
                .findViewById(R.id.bOkay);

        changeFonts(okayLayout);

        okayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        String voiceString = voiceEditText
                                .getText().toString().trim();

                        // The name is trimmed only for checking. Empty input gets one toast, one
                        // or two characters get another, and three or more start the save. For
                        // example, "  ab " trims to length 2 and is refused, while " abc " passes
                        // and is stored as typed, spaces included.
                        if (voiceString.length() > 0) {
                            if (voiceString != null
                                    && voiceString.length() > 2) {
                                videoName = voiceEditText.getText().toString();
                                getNamesDialog.dismiss();
                                // From API 11 on, the task runs on the thread pool executor, so it
                                // does not wait behind other AsyncTasks on the default serial
                                // executor. endAfterSave is read at this moment, so it must
                                // already be set when OK is tapped.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new SaveTask(endAfterSave).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new SaveTask(endAfterSave).execute();
                                }
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "نام ویدیو باید حداقل سه کاراکتر داشته باشد.",
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "نام ویدیو نمیتواند خالی باشد.", Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }, 200);
            }
        });

        ButtonFlat nokayLayout = (ButtonFlat) getNamesDialog
                .findViewById(R.id.bCancel);

        changeFonts(nokayLayout);

        nokayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Cancel clears endAfterSave, so a later save from the save button does
                        // not close the screen.
                        endAfterSave = false;
                        getNamesDialog.dismiss();

                    }
                }, 200);
            }
        });

        getNamesDialog.show();
    }

    /**
     * Name typed in the dialog; SaveTask stores it as the row's sound name.
     */
    String videoName = "";
    /**
     * Written by copyFile and doInBackground on the worker thread and read in onPostExecute on the
     * main thread.
     */
    boolean copyFailed = false;
    // Set when saving was confirmed on leaving, so the save from the name dialog closes the screen
    boolean endAfterSave = false;
}
