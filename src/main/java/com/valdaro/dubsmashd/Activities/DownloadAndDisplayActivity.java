/*
 * Plays one server-hosted video clip in a VideoView and offers actions on it: starring, sharing,
 * saving into the public Movies folder, extracting its audio for the sound editor, opening a
 * split-screen view, and stepping to neighbouring clips of a list. onCreate copies the launching
 * extras into fields, wires every button and starts NetWorking, which points the VideoView at a
 * URL from the shared HttpProxyCacheServer. Share, save, dub and double reuse a local copy named
 * after SOUND_ID_STRING when one exists; otherwise SaveVideoTask downloads it first and branches
 * on its type. Clip switching rewrites the same fields through prepareVideoClip, so each handler
 * reads the current clip's values.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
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
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.coremedia.iso.boxes.Container;
import com.danikula.videocache.HttpProxyCacheServer;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.AppUtils.RectSurface;
import com.valdaro.dubsmashd.DataManager.VideosDataManager;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import icepick.Icepick;
import icepick.State;

import ir.adad.client.Adad;
import ir.adad.client.InterstitialAdListener;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LimitedVersionDialog.SelectOption so the limited-version dialog shown by the double
 * button can call back into watchVideo or buyGolden.
 */
public class DownloadAndDisplayActivity extends Activity implements LimitedVersionDialog.SelectOption {

    /**
     * Type codes for the two getOutputMediaFile overloads: the instance one builds a file only for
     * MEDIA_TYPE_VIDEO, the static one only for MEDIA_TYPE_IMAGE, and both return null for any
     * other value.
     */
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    public static String TAG = DownloadAndDisplayActivity.class.getSimpleName();

    /**
     * Dialog references are kept as fields so onDestroy and the task callbacks can dismiss
     * whichever one is still on screen; each show method replaces its field with a newly built
     * Dialog.
     */
    Dialog waitDialogIndeterminate;
    Dialog simpleDialog;
    Dialog getNamesDialog;
    Dialog waitDialog;

    /**
     * Gate for the double action, created in onCreate with this activity as its listener, and
     * dismissed in onDestroy, watchVideo and buyGolden.
     */
    LimitedVersionDialog limitedVersionDialog;

    /**
     * Saved and restored by Icepick across recreation. onPrepared starts playback only while it is
     * true, and watchVideo clears it so a clip that gets prepared again after the rewarded video
     * does not start by itself.
     */
    @State
    boolean playVideo = true;

    /**
     * Set only from the presence of a reverse extra, not its value. It swaps which index-moving
     * path each arrow takes, so with reverse on the next arrow moves to position-1 and the
     * previous arrow to position+1.
     */
    boolean reverse = false;

    //List the clips come from: 0 trending, 1 month, 2 new, 3 preview
    private Integer whichOne = 2;

    EditText userEditText;
    EditText voiceEditText;

    /**
     * Numeric form of SOUND_ID_STRING, written into VideoInfo by SaveTask; when the string does
     * not parse, the field keeps whatever it held before, which is 0 on a first launch.
     */
    int SOUND_ID;

    /**
     * True when a position extra was supplied, and set again by every clip switch in
     * prepareVideoClip.
     */
    public boolean isGallery = false;
    boolean isClip = false;
    boolean isMix = false;

    /**
     * Mix-mode values read from the extras and handed back unchanged by the back button when it
     * reopens the sound editor.
     */
    Double mixTime = 0.0;

    int mixWhichOne = 0;

    boolean frontCamera = false;

    int screenHeight = 0;
    int screenWidth = 0;

    /**
     * Once the player reports one of the two error codes handled in the error listener, this stays
     * true and NetWorking loads the raw address instead of the proxy URL for every later load on
     * this screen.
     */
    boolean playerErrorFlag = false;
    /**
     * Asks onResume to call vid.resume(); onPause sets it, onResume and prepareVideoClip clear it,
     * and the ad listener clears it when an interstitial appears.
     */
    boolean playOnresume = false;

    /**
     * Set by SaveTask after the copy reached disk; onBackPressed in result mode leaves without a
     * save prompt only when this is true.
     */
    boolean savedFlag = false;

    /**
     * Like count from the launching intent or bundle, used by SetGetStar as the base value when
     * VideoClipsMainActivity has no cached count for the clip.
     */
    int likeNumbers = 0;

    String SOUND_ID_STRING;

    VideoView vid;

    String path = "";
    /**
     * The sid extra, passed back under the same key when the back button reopens the sound editor.
     */
    String fileID = "";

    Typeface font = null;

    String SOUND_NAME;

    SurfaceHolder holder;
    MediaPlayer player;

    boolean isMine = false;
    boolean isMixResult = false;
    boolean isJustShow = false;

    RectSurface surface;
    ProgressBar progressBar;
    TextView percent;

    ImageView preview;

    /**
     * Preview image address: Glide loads it into preview on every onResume and on clip switches,
     * and it is handed to VideoDouble as picPrev.
     */
    String pathPreview = "";

    RelativeLayout previewLayout;
    RelativeLayout share;
    RelativeLayout save;
    RelativeLayout doubleVideo;
    RelativeLayout saveSecond;
    RelativeLayout saveToGallery;

    ImageView star;
    ImageView downloadAgain;
    TextView saveTextViewSecond;
    ImageView prevVideo;
    ImageView nextVideo;
    /**
     * Index of the current clip inside the list chosen by whichOne. It is null when the activity
     * was opened without a position extra, which makes both availability checks return false, so
     * the arrows never move.
     */
    public Integer position;

    //Address the clip is downloaded from
    String pathDownload = "";

    //Main base part of all links
    String firstPart = "";

    /**
     * Optional external link and its label. When mText is non-empty and not the literal text null,
     * and mLink is non-null, the secondary button shows mText and opens mLink while save and
     * double are hidden.
     */
    String mLink = "";
    String mText = "";

    //This boolean informs that this activity is opened for showing the result of recording or not!
    boolean isResultFlag = false;
    /**
     * Singleton holding the four clip lists that the arrows step through; whichOne picks the list
     * and position the index within it.
     */
    VideosDataManager videosDataManager;
    //Adad
    final String HAS_BANNER = "hasBanner";
    final String BANNER_ID_IFANY = "bannerID";
    final String BANNER_LINK = "bannerLink";
    final String BANNER_DOWNLOADED = "bannerDownloaded";
    final String BANNER_URI = "bannerURI";

    /**
     * Keys in the DubsmashD preferences file; of the ones declared here, the completion listener
     * reads only the interstitial keys, to decide between a locally downloaded image with a link
     * and an Adad interstitial.
     */
    final String HAS_INTERESTITIAL = "hasInterestitial";
    final String INTERESTITIAL_ID_IFANY = "interestitialID";
    final String INTERESTITIAL_LINK = "interestitialLink";
    final String INTERESTITIAL_DOWNLOADED = "interestitialDownloaded";
    final String INTERESTITIAL_URI = "interestitialURI";

    FirebaseAnalytics firebaseAnalytics;

    String videoName = "";

    /**
     * Relative endpoints that the star listener joins with firstPart and the clip id: add is
     * chosen when the id is absent from VideoClipsMainActivity.getStaredOnes(), remove when it is
     * present.
     */
    final public String SET_STAR = "LikeAddRemoveInstaVideo?action=add&video_id=";
    final public String RESET_STAR = "LikeAddRemoveInstaVideo?action=remove&video_id=";

    /**
     * SetGetStar modes; TYPE_GET_STAR is the removal path, which deletes the local star and
     * decrements the cached like count.
     */
    public final int TYPE_SET_STAR = 2;
    public final int TYPE_GET_STAR = 3;

    //tasks
    SaveVideoTask saveVideoTask;
    /**
     * Most recently started task of each kind, kept so onDestroy, the indeterminate dialog's
     * cancel button and prepareVideoClip can cancel it. Only the latest instance is held; starting
     * another one replaces the reference while the earlier task keeps running.
     */
    SetGetStar setGetStar;
    SeparateTask separateTask;
    NetWorking netWorking;

    //type of saveVideoTask
    final int TYPE_SHARE = 0;
    /**
     * SaveVideoTask modes choosing what happens to the downloaded file: TYPE_SHARE opens the share
     * sheet, TYPE_DUB extracts the audio, TYPE_DOUBLE opens VideoDouble and TYPE_SAVE_TO_GALLERY
     * only confirms the save with a toast.
     */
    final int TYPE_DUB = 1;
    final int TYPE_DOUBLE = 2;
    final int TYPE_SAVE_TO_GALLERY = 3;

    @Override
    protected void onDestroy() {
        // One try block covers all four dismissals, so an exception from an earlier one skips the
        // ones after it but still lets the task cancellation below run.
        try {
            if (limitedVersionDialog != null) {
                limitedVersionDialog.dismissDialog();
            }

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

            if (simpleDialog != null && simpleDialog.isShowing()) {
                simpleDialog.dismiss();
            }

            if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                waitDialogIndeterminate.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (netWorking != null) {
            try {
                netWorking.cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (saveVideoTask != null) {
            try {
                saveVideoTask.cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (separateTask != null) {
            try {
                separateTask.cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Builds the screen in a fixed order: ads, SDK and saved state first, then views and
     * listeners, then the launch extras, which start the first load, and finally button visibility
     * and the play report. Visibility is decided after the extras are read because it depends on
     * the mode flags, mText and mLink taken from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-golden users get an Adad interstitial prepared here so the completion listener can
        // show it when the clip ends; prepareVideoClip prepares another one on each clip switch.
        if (!CommonTasks.isGolden(this)) {
            Adad.prepareInterstitialAd(adListener);
        }
        Log.e("bundleTest", "onCreate");
        setContentView(R.layout.activity_download_and_display);
        // Initialises the rewarded-video SDK that watchVideoProcess uses and whose result arrives
        // in onActivityResult.
        DeveloperInterface.getInstance(this).init("YOUR_TAPSELL_KEY", this);
        // Restores the @State field playVideo from the saved bundle; on a first launch the bundle
        // is null and the field keeps its default of true.
        Icepick.restoreInstanceState(this, savedInstanceState);

        limitedVersionDialog = new LimitedVersionDialog(this);
        limitedVersionDialog.setSelectPicListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        // Records a first visit to the videos section, but only when neither flag was already set.
        if (!DubShowApp.seenOthers && !DubShowApp.seenVideos) {
            DubShowApp.seenVideos = true;
        }

        videosDataManager = VideosDataManager.getInstance();

        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        // The stored base address is read and, if null or five characters or shorter, replaced by
        // the default, yet the assignment right after replaces firstPart with
        // JSONParser.serverAddress's result in every case.
        firstPart = getSharedPreferences("DubsmashD", MODE_PRIVATE).getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5) {
            firstPart = "http://203.0.113.10:9090/DubShow/";
        }
        firstPart = JSONParser.serverAddress("http://203.0.113.10:9090/DubShow/");

        TextView saveTextView = (TextView) findViewById(R.id.tvSave);
        TextView doubleTextView = (TextView) findViewById(R.id.tvDouble);
        saveTextViewSecond = (TextView) findViewById(R.id.tvSaveSecond);
        nextVideo = (ImageView) findViewById(R.id.ivNextVideo);
        prevVideo = (ImageView) findViewById(R.id.ivPrevVideo);

        // With reverse off the next arrow needs prevClipAvailable, which checks position+1, and
        // moves forward; with reverse on it needs nextClipAvailable and moves back. Each move
        // hides both arrows until the new clip finishes, and opens the wait dialog that onPrepared
        // dismisses.
        nextVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("reverse", "next: " + reverse);
                if (reverse) {
                    if (nextClipAvailable()) {
                        playOnresume = true;
                        prevNextInvisible();
                        showWaitDialog(DownloadAndDisplayActivity.this);
                        // The argument getPrevClip runs before prepareBundlePrev changes position,
                        // so it reads the neighbour of the clip still showing.
                        prepareVideoClip(prepareBundlePrev(getPrevClip()));
                    } else {
                        Toast.makeText(getApplicationContext(), "ویدیو بعدی موجود نیست.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (prevClipAvailable()) {
                        playOnresume = true;
                        prevNextInvisible();
                        showWaitDialog(DownloadAndDisplayActivity.this);
                        prepareVideoClip(prepareBundleNext(getNextClip()));
                    } else {
                        Toast.makeText(getApplicationContext(), "ویدیو بعدی موجود نیست.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Both arrows start hidden and appear only when a clip finishes playing, in the completion
        // listener.
        prevNextInvisible();
        // Mirrors the next arrow: with reverse off it moves to position-1 after nextClipAvailable,
        // with reverse on to position+1 after prevClipAvailable.
        prevVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("reverse", "prev: " + reverse);
                if (reverse) {
                    if (prevClipAvailable()) {
                        playOnresume = true;
                        prevNextInvisible();
                        showWaitDialog(DownloadAndDisplayActivity.this);
                        prepareVideoClip(prepareBundleNext(getNextClip()));
                    } else {
                        Toast.makeText(getApplicationContext(), "ویدیو قبلی موجود نیست.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (nextClipAvailable()) {
                        playOnresume = true;
                        prevNextInvisible();
                        showWaitDialog(DownloadAndDisplayActivity.this);
                        prepareVideoClip(prepareBundlePrev(getPrevClip()));
                    } else {
                        Toast.makeText(getApplicationContext(), "ویدیو قبلی موجود نیست.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        saveTextViewSecond.setTypeface(font);
        doubleTextView.setTypeface(font);

        TextView shareTextView = (TextView) findViewById(R.id.tvShare);

        previewLayout = (RelativeLayout) findViewById(R.id.rlImages);
        downloadAgain = (ImageView) findViewById(R.id.ivPlayVideo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        percent = (TextView) findViewById(R.id.tvPercent);
        percent.setTypeface(font);
        // The percent label's background is the ring bitmap from Progress, drawn here with an
        // empty arc; onProgressUpdate redraws it with the published percentage.
        percent.setBackgroundDrawable(new BitmapDrawable(Progress(0)));
        star = (ImageView) findViewById(R.id.ivStar);
        // Toggles the star through the server: the request goes to the add endpoint when the id is
        // not yet starred, otherwise to the remove endpoint, and SetGetStar updates the icon only
        // after a success reply. On API 11 and later the task runs on the thread pool so it does
        // not wait behind other AsyncTasks on the default serial executor.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    if (!VideoClipsMainActivity.getStaredOnes().contains(SOUND_ID_STRING)) {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            setGetStar = new SetGetStar(TYPE_SET_STAR, SOUND_ID_STRING);
                            setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + SET_STAR + SOUND_ID_STRING);
                        } else {
                            setGetStar = new SetGetStar(TYPE_SET_STAR, SOUND_ID_STRING);
                            setGetStar.execute(firstPart + SET_STAR + SOUND_ID_STRING);
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            setGetStar = new SetGetStar(TYPE_GET_STAR, SOUND_ID_STRING);
                            setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + RESET_STAR + SOUND_ID_STRING);
                        } else {
                            setGetStar = new SetGetStar(TYPE_GET_STAR, SOUND_ID_STRING);
                            setGetStar.execute(firstPart + RESET_STAR + SOUND_ID_STRING);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        preview = (ImageView) findViewById(R.id.ivPreviewPic);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // Forces the preview to a square as wide as the screen; a 1080 by 1920 display gives a
        // 1080 by 1080 preview.
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.height = screenWidth;
        params.width = screenWidth;
        preview.setLayoutParams(params);

        // Retry control: swaps the retry icon for the percent label and starts a fresh NetWorking
        // for the current pathDownload, provided a network is connected.
        downloadAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percent.setVisibility(View.VISIBLE);
                downloadAgain.setVisibility(View.GONE);
                if (isNetworkConnected()) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        netWorking = new NetWorking();
                        netWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, "Clip");
                    } else {
                        netWorking = new NetWorking();
                        netWorking.execute(pathDownload, "Clip");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        saveTextView.setTypeface(font);
        shareTextView.setTypeface(font);


        // All clip-specific state comes from the launching extras. Without extras no clip is
        // loaded and vid stays null, so onPause, onResume and prepareVideoClip skip their playback
        // steps.
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // Only the presence of the key matters; a reverse extra carrying false still turns
            // reverse on.
            if (extras.containsKey("reverse")) {
                reverse = true;
            } else {
                reverse = false;
            }
            // Without this key the new-clips list (2) is assumed.
            if (extras.containsKey("whichOne")) {
                whichOne = extras.getInt("whichOne");
            } else {
                whichOne = 2;
            }
            Log.e("DAndDActivity", "whichOne:" + whichOne);
            // A position means the clip came from one of the lists, which is what makes arrow
            // navigation possible.
            if (extras.containsKey("position")) {
                position = extras.getInt("position");
                isGallery = true;
            } else {
                isGallery = false;
            }
            if (extras.containsKey("fc")) {
                frontCamera = extras.getBoolean("fc");
            }
            if (extras.containsKey("justShow")) {
                isJustShow = true;
            }
            // Mix mode reads the same whichOne key as above, so in mix mode whichOne and
            // mixWhichOne hold the same number.
            if (extras.containsKey("mix")) {
                isMix = true;
                mixTime = extras.getDouble("time");
                mixWhichOne = extras.getInt("whichOne");
            }
            if (extras.containsKey("bi")) {
                isClip = true;
            }
            if (extras.containsKey("mixResult")) {
                isMixResult = true;
            }

            pathPreview = extras.getString("pp");
            pathDownload = extras.getString("pd");
            mLink = extras.getString("mLink");
            mText = extras.getString("mText");
            likeNumbers = extras.getInt("likes");

            if (extras.containsKey("ms")) {
                isMine = extras.getBoolean("ms");
            }
            fileID = extras.getString("sid");
            // A non-numeric id is only logged, and SOUND_ID keeps its earlier value while
            // SOUND_ID_STRING is still used untrimmed for file names and server URLs; for example
            // " 42 " parses to 42, but the local file is named " 42 .mp4".
            SOUND_ID_STRING = extras.getString("soundId");
            if (SOUND_ID_STRING != null) {
                try {
                    SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "soundId: " + SOUND_ID_STRING);
                }
            }
            SOUND_NAME = extras.getString("soundName");

            // Absent key reads as false, so only launches from a recording show the result
            // behaviour.
            isResultFlag = extras.getBoolean("isResult");

            // The VideoView is looked up only here, inside the extras branch.
            vid = (VideoView) findViewById(R.id.videoView);
            // Starts the first load; without a connection only a toast appears and the preview
            // stays in place.
            if (isNetworkConnected()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    netWorking = new NetWorking();
                    netWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, "Clip");
                } else {
                    netWorking = new NetWorking();
                    netWorking.execute(pathDownload, "Clip");
                }
            } else {
                Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
            }
        }

        // Initial star icon from the starred-id set held by VideoClipsMainActivity; a null set
        // shows the unselected icon.
        if (VideoClipsMainActivity.getStaredOnes() != null && VideoClipsMainActivity.getStaredOnes().contains(SOUND_ID_STRING)) {
            star.setImageResource(R.drawable.star_selected);
        } else {
            star.setImageResource(R.drawable.star_unselected);
        }

        share = (RelativeLayout) findViewById(R.id.rlShare);
        // Shares the local Movies/DubShow copy when it exists; otherwise SaveVideoTask(TYPE_SHARE)
        // downloads it and its onPostExecute opens the sheet with the saved path.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileExists(SOUND_ID_STRING)) {
                    String result = createPath(SOUND_ID_STRING);
                    showShareOptions(result);
                } else {
                    if (isNetworkConnected()) {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            saveVideoTask = new SaveVideoTask(TYPE_SHARE);
                            saveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, SOUND_ID_STRING);
                        } else {
                            saveVideoTask = new SaveVideoTask(TYPE_SHARE);
                            saveVideoTask.execute(pathDownload, SOUND_ID_STRING);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        saveToGallery = (RelativeLayout) findViewById(R.id.rlSaveToGallery);
        TextView saveToGalleryTextView = (TextView) findViewById(R.id.tvSaveToGallery);
        saveToGalleryTextView.setTypeface(font);
        // The download itself is the save: SaveVideoTask writes to the same Movies/DubShow path
        // that fileExists checks, so an existing file only gets the confirmation toast.
        saveToGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileExists(SOUND_ID_STRING)) {
                    Toast.makeText(getApplicationContext(), "ذخیره شد", Toast.LENGTH_LONG).show();
                } else {
                    if (isNetworkConnected()) {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            saveVideoTask = new SaveVideoTask(TYPE_SAVE_TO_GALLERY);
                            saveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, SOUND_ID_STRING);
                        } else {
                            saveVideoTask = new SaveVideoTask(TYPE_SAVE_TO_GALLERY);
                            saveVideoTask.execute(pathDownload, SOUND_ID_STRING);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Mix mode hides share and save-to-gallery; the result-mode rules further down may change
        // save but never bring these two back.
        if (isMix) {
            share.setVisibility(View.GONE);
            saveToGallery.setVisibility(View.GONE);
        }

        ImageView back = (ImageView) findViewById(R.id.ivback);
        // From a recording result, back reopens the sound editor (KitKatMain on API 16 and later,
        // GingerMain below) with the same sound extras plus the mix values, except that in mix
        // mode it just returns RESULT_CANCELED to the caller. From any other launch it only
        // finishes, without the save prompt that onBackPressed shows.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isResultFlag) {
                    Intent i;
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        i = new Intent(DownloadAndDisplayActivity.this, KitKatMain.class);
                    } else {
                        i = new Intent(DownloadAndDisplayActivity.this, GingerMain.class);
                    }
                    Bundle extras = new Bundle();
                    extras.putString("sid", fileID);
                    extras.putString("soundId", SOUND_ID_STRING);
                    extras.putString("soundName", SOUND_NAME);
                    if (isMine) {
                        extras.putBoolean("ms", true);
                    }
                    if (isMix) {
                        extras.putBoolean("mix", true);
                        extras.putInt("whichOne", mixWhichOne);
                        extras.putDouble("time", mixTime);
                    }
                    i.putExtras(extras);

                    if (isMix) {
                        setResult(Activity.RESULT_CANCELED, null);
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

        doubleVideo = (RelativeLayout) findViewById(R.id.rlDouble);
        // Non-golden users see the limited-version dialog whenever AdManager.shouldDisplayAd
        // allows it; its callbacks lead to a rewarded video, then proceedUnlimited through
        // onActivityResult, or to the purchase screen. Golden status is read straight from the
        // preference here.
        doubleVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences preference = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                boolean isGolden = preference.getBoolean("golden", false);
                if (!isGolden && AdManager.shouldDisplayAd()) {
                    limitedVersionDialog.showDialog();
                } else {
                    proceedUnlimited();
                }
            }
        });

        saveSecond = (RelativeLayout) findViewById(R.id.rlSaveSecond);
        saveSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length check already excludes the empty string; a link that no installed
                // activity can open throws and is only logged.
                if (mLink != null && !mLink.equals("") && mLink.length() > 1) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        save = (RelativeLayout) findViewById(R.id.rlSave);
        // Dub action: an existing local copy goes straight to SeparateTask for audio extraction,
        // otherwise SaveVideoTask(TYPE_DUB) downloads the clip and then starts SeparateTask
        // itself.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileExists(SOUND_ID_STRING)) {
                    String result = createPath(SOUND_ID_STRING);
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        separateTask = new SeparateTask();
                        separateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                    } else {
                        separateTask = new SeparateTask();
                        separateTask.execute(result);
                    }
                } else {
                    if (isNetworkConnected()) {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            saveVideoTask = new SaveVideoTask(TYPE_DUB);
                            saveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, SOUND_ID_STRING);
                        } else {
                            saveVideoTask = new SaveVideoTask(TYPE_DUB);
                            saveVideoTask.execute(pathDownload, SOUND_ID_STRING);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // These flag checks run in order and later assignments win: result mode shows save,
        // mix-result shows save and hides share and gallery, and just-show hides all three.
        if (isResultFlag) {
            save.setVisibility(View.VISIBLE);
        } else {
            save.setVisibility(View.GONE);
        }

        if (isMixResult) {
            save.setVisibility(View.VISIBLE);
            share.setVisibility(View.GONE);
            saveToGallery.setVisibility(View.GONE);
        }
        if (isJustShow) {
            save.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            saveToGallery.setVisibility(View.GONE);
        }

        // Whatever the flags above decided, save and double are made visible again here, so from
        // this point only the mText and mLink check can hide them.
        save.setVisibility(View.VISIBLE);
        doubleVideo.setVisibility(View.VISIBLE);
        // The literal text null counts as no text; with a label and a link the secondary button
        // replaces save and double.
        if (mText != null && !mText.equals("null") && mText.length() > 0 && mLink != null) {
            saveSecond.setVisibility(View.VISIBLE);
            saveTextViewSecond.setText(mText);
            save.setVisibility(View.GONE);
            doubleVideo.setVisibility(View.GONE);
        } else {
            saveSecond.setVisibility(View.GONE);
        }

        // Tells the server this clip was played; ReportClick only logs the outcome.
        if (isNetworkConnected()) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                new ReportClick(SOUND_ID_STRING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "PlayedInstaVideo?video_id=" + SOUND_ID_STRING);
            } else {
                new ReportClick(SOUND_ID_STRING).execute(firstPart + "PlayedInstaVideo?video_id=" + SOUND_ID_STRING);
            }
        }

    }

    @Override
    public void onBackPressed() {
        if (isMix || isMixResult) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else {
            if (isResultFlag) {
                if (savedFlag) {
                    super.onBackPressed();
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());
                } else {
                    showConfirmDialog(this, "ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟");
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stops and releases the MediaPlayer field and nulls it, so a second call does nothing; the
     * VideoView's own player is handled separately.
     */
    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * A star request still in flight at pause is left to finish, so its reply still updates the
     * database and the like cache. While an Adad interstitial is showing, the video is not paused
     * and playOnresume is not set.
     */
    @Override
    protected void onPause() {
        // Dismissed before pausing so the dialog does not outlive a window that may be destroyed;
        // the callbacks that dismiss it later check isShowing first.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        super.onPause();
        // Pausing records playOnresume so onResume resumes the same clip; vid is null when there
        // were no launch extras.
        if (vid != null && !adDisplayed) {
            vid.pause();
            isPlaying = false;
            playOnresume = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pathPreview != null) {
            Glide.with(this).load(pathPreview).into(preview);
        }
        adDisplayed = false;
        if (playOnresume && vid != null) {
            vid.resume();
            playOnresume = false;
        }
    }

    boolean isPlaying = true;

    /**
     * Results of SaveTask's background step, read in its onPostExecute: the copied video path
     * (empty when no output file could be made) and the thumbnail path, which is null when the
     * JPEG could not be written.
     */
    String destination = "";
    String destinationPic = "";

    boolean hasDestination = false;

    /**
     * Copies in 1 KB chunks. Errors are logged only when MainActivity.debug is set, and the
     * partial destination file is removed, so SaveTask can tell a failed copy by its absence.
     */
    private void copyFile(String inputPath, String outputPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Streams are closed and nulled on success so the finally block's closeQuietly calls
            // have nothing left to close; on failure those calls release them.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (FileNotFoundException e) {
            new File(outputPath).delete();
            if (MainActivity.debug) {
                Log.e("tag", e.getMessage());
            }
        } catch (Exception e) {
            new File(outputPath).delete();
            if (MainActivity.debug) {
                Log.e("tag", e.getMessage());
            }
        } finally {
            CommonTasks.closeQuietly(in);
            CommonTasks.closeQuietly(out);
        }
    }

    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Builds Movies/DubShow/SOUND_NAME_yyyyMMdd_HHmmss.mp4. Two saves of the same sound within one
     * second map to the same file, and null comes back when the folder cannot be created or the
     * type is not MEDIA_TYPE_VIDEO.
     */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DubShow");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        Date date = new Date();
        // Locale.US keeps the digits ASCII whatever the device locale, so the name stays the same
        // pattern on any device.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date.getTime());
        if (type == MEDIA_TYPE_VIDEO) {
            //Name being saved as soundName_Date.mp4
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + SOUND_NAME + "_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void watchVideo() {
        if (limitedVersionDialog != null) {
            limitedVersionDialog.dismissDialog();
        }
        playOnresume = false;
        playVideo = false;
        watchVideoProcess();
    }

    @Override
    public void buyGolden() {
        if (limitedVersionDialog != null) {
            limitedVersionDialog.dismissDialog();
        }
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    /**
     * Timestamp stored with each saved VideoInfo, in yyyy-MM-dd HH:mm:ss form with ASCII digits
     * from Locale.US.
     */
    public String getDatetime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return simpleDateFormat.format(calendar.getTime()).toString();
    }

    /**
     * Writes bm as a quality-100 JPEG, either over replacePath or into a new DubShow/temp file
     * named IMG_ plus a timestamp plus w, with no extension; w "i" gives IMG_yyyyMMdd_HHmmssi.
     * Returns the path, or null on any failure, including a null bitmap or makeFile returning
     * null.
     */
    public String saveBitmap(Bitmap bm, String replacePath, boolean replace, String w) {
        String path;
        try {
            if (replace) {
                path = replacePath;
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                path = makeFile("IMG_" + timeStamp + w, "temp");
            }
            FileOutputStream out = new FileOutputStream(path, false);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
            return null;
        }
        return path;
    }

    /**
     * Returns external storage/DubShow/sub/fileName, creating the folder and a .nomedia marker
     * when the folder is missing so media scanners skip its contents; returns null when the folder
     * cannot be created. The marker is written only in the same call that creates the folder.
     */
    public String makeFile(String fileName, String sub) {
        final File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard + "/DubShow/" + sub + "/";
        boolean exist = (new File(path)).exists();
        if (!exist) {
            if (!(new File(path)).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            }
            final String NOMEDIA = ".nomedia";
            File nomedia = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + sub + "/" + NOMEDIA);
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path + fileName;
    }

    /**
     * Static variants that build Pictures/DubShowVideos/IMG_ plus a timestamp plus w plus .jpg,
     * only for MEDIA_TYPE_IMAGE, returning null otherwise or when the folder cannot be made.
     */
    private static Uri getOutputMediaFileUri(int type, String w) {
        return Uri.fromFile(getOutputMediaFile(type, w));
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile(int type, String w) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "DubShowVideos");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("DubShowVideos", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + w + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Builds a new wait dialog on every call and stores it in waitDialog. SaveTask and SetGetStar
     * call this only when no wait dialog is showing; the arrow handlers call it directly, and
     * onPrepared dismisses it.
     */
    public void showWaitDialog(Context context) {
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView titleTextView = (TextView) waitDialog.findViewById(R.id.tvTitle);
        titleTextView.setTypeface(font);
        waitDialog.show();
    }

    /**
     * Save prompt used by onBackPressed in result mode: okay starts SaveTask(true), which finishes
     * the activity once the save succeeds, and cancel finishes without saving. Both buttons act
     * after a 200 ms Handler delay on the main thread.
     */
    public void showConfirmDialog(Context context, String title, String message) {

        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);
        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            new SaveTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new SaveTask(true).execute();
                        }
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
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
     * Walks root recursively and applies font to every TextView found. Buttons and CheckBoxes are
     * TextView subclasses, so the first branch already handles them; any other ViewGroup is
     * descended into.
     */
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTypeface(font);
            } else if (v instanceof Button) {
                Button bt = (Button) v;
                bt.setTypeface(font);
            } else if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                cb.setTypeface(font);
            } else if (v instanceof ViewGroup) {
                changeFonts((ViewGroup) v);
            }
        }

    }

    /**
     * Asks the PackageManager for the package; NameNotFoundException means it is not installed,
     * which the share sheet turns into a toast.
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

    /**
     * Asks for a video name; only the name field is shown and the dialog cannot be dismissed with
     * back. The trimmed text is checked: empty gives one toast, one or two characters give a
     * length toast, three or more store the untrimmed text in videoName and start SaveTask(false).
     * "  ab " is rejected, while " abc " passes with its spaces kept.
     */
    protected void showGetNamesDialog(Context context) {
        getNamesDialog = new Dialog(context, R.style.Theme_Transparent);
        getNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getNamesDialog.setContentView(R.layout.dialog_set_username_uploader_new);
        getNamesDialog.setCancelable(false);
        // The font is loaded again here, replacing the one set in onCreate with an equivalent
        // typeface.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        TextView header = (TextView) getNamesDialog.findViewById(R.id.tvTitle);
        header.setTypeface(font);

        userEditText = (EditText) getNamesDialog.findViewById(R.id.etUploaderName);
        voiceEditText = (EditText) getNamesDialog.findViewById(R.id.etVoiceName);

        userEditText.setTypeface(font);
        voiceEditText.setTypeface(font);

        voiceEditText.setHint("نام ویدیو");

        userEditText.setVisibility(View.GONE);
        header.setText("نامی برای ویدیو انتخاب کنید.");

        ButtonFlat okayLayout = (ButtonFlat) getNamesDialog.findViewById(R.id.bOkay);
        changeFonts(okayLayout);
        okayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        String voiceString = voiceEditText.getText().toString().trim();
                        if (voiceString.length() > 0) {
                            if (voiceString != null && voiceString.length() > 2) {
                                videoName = voiceEditText.getText().toString();
                                getNamesDialog.dismiss();
                                if (android.os.Build.VERSION.SDK_INT >= 11) {
                                    new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new SaveTask(false).execute();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "نام ویدیو باید حداقل سه کاراکتر داشته باشد.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "نام ویدیو نمیتواند خالی باشد.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 200);
            }
        });

        ButtonFlat nokayLayout = (ButtonFlat) getNamesDialog.findViewById(R.id.bCancel);
        changeFonts(nokayLayout);
        nokayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        getNamesDialog.dismiss();
                    }
                }, 200);
            }
        });

        getNamesDialog.show();
    }

    /**
     * True only when the active network is connected; a network that is still connecting returns
     * false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }

    /**
     * Returns false only when bUri names a file at least size bytes long; a null or one-character
     * path, a missing or shorter file, or any exception gives true. A 500-byte file against size
     * 1000 gives true, and one of 1000 bytes gives false. A file longer than Integer.MAX_VALUE
     * fails parseInt and also gives true.
     */
    private boolean downloadAgain(String bUri, int size) {
        boolean result = true;
        getSharedPreferences("DubsmashD", MODE_PRIVATE);
        if (bUri != null) {
            try {
                if (bUri != null && bUri.length() > 1) {
                    File f = new File(bUri);
                    int siz = Integer.parseInt(String.valueOf(f.length()));
                    if (siz >= size) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Downloads murl through the caching proxy into createPath(mfileName). The first connection
     * only reports the Content-Length, and url.openStream opens a second one for the bytes. A
     * short read deletes the file and returns an empty result; an unknown length of -1 never
     * triggers that check. Any exception deletes the partial file and also returns an empty
     * result.
     */
    public String DownloadVideoClip(String murl, String mfileName, NetWorking netWorking) {
        String dest = "";
        try {
            HttpProxyCacheServer proxy = DubShowApp.getProxy(DownloadAndDisplayActivity.this);
            String proxyUrl = proxy.getProxyUrl(murl);
            URL url = new URL(proxyUrl);
            URLConnection conexion = url.openConnection();
            // 1800000 ms is a 30-minute limit on establishing the first connection.
            conexion.setConnectTimeout(1800000);
            conexion.connect();

            int lenghtOfFile = conexion.getContentLength();

            dest = createPath(mfileName);
            Log.e("Uri Dest", dest);
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(dest);

            byte data[] = new byte[1024];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                Log.e("Uri Count", total + "");
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            Log.e("Uri result", dest + "");
            // Completeness check: for example 700000 bytes received against a declared 1000000
            // deletes the file and returns an empty result.
            if (total < lenghtOfFile) {
                Log.e("Uri Exception", "First  total:" + total + " file:" + lenghtOfFile);
                try {
                    File currupt = new File(dest);
                    if (currupt.exists()) {
                        currupt.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dest = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Uri Exception", "second");
            try {
                String path = createPath(mfileName);
                File currupt = new File(path);
                if (currupt.exists()) {
                    currupt.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dest = "";
        }
        return dest;
    }

    /**
     * Maps name to Movies/DubShow/name.mp4, creating the folder when needed; null comes back only
     * when the folder is missing and cannot be created. Going through Uri.fromFile and getPath
     * yields a plain filesystem path, so an id of 42 gives a path ending in Movies/DubShow/42.mp4.
     */
    private String createPath(String name) {
        String result;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DubShow");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                result = null;
            } else {
                File mediaFile = new File(mediaStorageDir.getPath() + File.separator + name + ".mp4");
                Uri uri = Uri.fromFile(mediaFile);
                result = uri.getPath();
            }

        } else {
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + name + ".mp4");
            Uri uri = Uri.fromFile(mediaFile);
            result = uri.getPath();
        }

        return result;
    }

    /**
     * Checks Movies/DubShow/SOUND_ID_STRING.mp4, taking the id from the field rather than from
     * name; every caller here passes SOUND_ID_STRING, so the two agree. When the folder has to be
     * created during the call the file cannot exist yet, and false comes back.
     */
    private boolean fileExists(String name) {
        boolean exist;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DubShow");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                exist = false;
            } else {
                File mediaFile = new File(mediaStorageDir.getPath() + File.separator + SOUND_ID_STRING + ".mp4");
                exist = mediaFile.exists();
            }

        } else {
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + SOUND_ID_STRING + ".mp4");
            exist = mediaFile.exists();
        }

        return exist;
    }

    /**
     * Draws a 100 by 100 ring: a full circle of radius 46 centred at (52,52) as the track, then an
     * arc in the accent colour starting at the top (270 degrees) and sweeping clockwise by
     * progress*360/100 in integer arithmetic; 25 gives 90 degrees and 33 gives 118.
     */
    public Bitmap Progress(int progress) {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#38465e"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        Canvas canvas = new Canvas(bmp);
        canvas.drawCircle(52, 52, 46, paint);

        paint.setColor(Color.parseColor("#fc6264"));
        RectF rect = new RectF(6, 6, 98, 98);
        canvas.drawArc(rect, 270, (progress * 360) / 100, false, paint);

        return bmp;
    }

    /**
     * Back cannot close this dialog; its own cancel button, after 100 ms, cancels the current
     * SaveVideoTask and SeparateTask and then dismisses it. A cancelled task skips onPostExecute,
     * so the dismiss it would have made never runs, and the button's own dismiss covers that.
     */
    public void showWaitDialogIndeterminate(Context context, String mTitle) {
        waitDialogIndeterminate = new Dialog(context, R.style.Theme_Transparent);
        waitDialogIndeterminate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialogIndeterminate.setContentView(R.layout.dialog_wait_indeterminate_material);
        waitDialogIndeterminate.setCancelable(false);
        TextView hint = (TextView) waitDialogIndeterminate.findViewById(R.id.tvHint);
        hint.setTypeface(font);
        hint.setText(mTitle);
        ButtonRectangle cancel = (ButtonRectangle) waitDialogIndeterminate.findViewById(R.id.brCancel);
        changeFonts(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (saveVideoTask != null) {
                            try {
                                saveVideoTask.cancel(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (separateTask != null) {
                            try {
                                separateTask.cancel(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        waitDialogIndeterminate.dismiss();
                    }
                }, 100);
            }
        });
        waitDialogIndeterminate.show();
    }

    /**
     * Same download-and-verify logic as DownloadVideoClip, plus a finally block that quietly
     * closes both streams and disconnects an HTTP connection whether the copy succeeded or failed.
     * SaveVideoTask uses it; because the file is named after the clip id, later fileExists checks
     * find the copy and skip the network.
     */
    public String downloadVideoClipFromCache(String murl, String mfileName) {
        String dest = "";
        URLConnection conexion = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            HttpProxyCacheServer proxy = DubShowApp.getProxy(DownloadAndDisplayActivity.this);
            String proxyUrl = proxy.getProxyUrl(murl);

            URL url = new URL(proxyUrl);
            conexion = url.openConnection();
            conexion.setConnectTimeout(1800000);
            conexion.connect();

            int lenghtOfFile = conexion.getContentLength();

            dest = createPath(mfileName);
            Log.e("Uri Dest", dest);
            input = new BufferedInputStream(url.openStream());

            output = new FileOutputStream(dest);

            byte data[] = new byte[1024];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                Log.e("Uri Count", total + "");
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            Log.e("Uri result", dest + "" + "total:" + total + " file:" + lenghtOfFile);
            if (total < lenghtOfFile) {
                Log.e("Uri Exception", "First  total:" + total + " file:" + lenghtOfFile);
                try {
                    File currupt = new File(dest);
                    if (currupt.exists()) {
                        currupt.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dest = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Uri Exception", "second");
            try {
                String path = createPath(mfileName);
                File currupt = new File(path);
                if (currupt.exists()) {
                    currupt.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            dest = "";
        } finally {
            CommonTasks.closeQuietly(input);
            CommonTasks.closeQuietly(output);
            if (conexion instanceof HttpURLConnection) {
                ((HttpURLConnection) conexion).disconnect();
            }
        }
        return dest;
    }

    /**
     * Opens a grid bottom sheet from R.menu.options_share. Each app entry checks that its package
     * is installed, toasting otherwise, then sends a file Uri of path with ACTION_SEND through a
     * chooser limited to that package. The dubshow entry does not share: the first time it opens
     * the Help screen and clears firstContactUs, later it opens a link in that messaging app.
     */
    private void showShareOptions(final String path) {
        new BottomSheet.Builder(this).grid().sheet(R.menu.options_share).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String appCode = "";
                switch (which) {
                    case R.id.dubshow:
                        appCode = "org.telegram.messenger";

                        if (isAppAvailable(DownloadAndDisplayActivity.this, appCode)) {
                            SharedPreferences preferences = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                            boolean firstTelegramContact = preferences.getBoolean("firstContactUs", true);
                            if (firstTelegramContact) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("firstContactUs", false);
                                // commit writes the flag synchronously, so it is stored before the
                                // Help screen starts.
                                editor.commit();

                                Intent intent = new Intent(DownloadAndDisplayActivity.this, Help.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "تماس با ما در تلگرام");
                                bundle.putBoolean("confirm", true);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/DubShow"));
                                myIntent.setPackage(appCode);
                                startActivity(myIntent);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.instagram:
                        appCode = "com.instagram.android";

                        if (isAppAvailable(DownloadAndDisplayActivity.this, appCode)) {
                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("video/*");
                            myIntent.setPackage(appCode);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(Intent.EXTRA_SUBJECT, "@dubshowir");
                            startActivity(Intent.createChooser(myIntent, "Share"));
                        } else {
                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.telegram:
                        appCode = "org.telegram.messenger";

                        if (isAppAvailable(DownloadAndDisplayActivity.this, appCode)) {
                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("video/*");
                            myIntent.setPackage(appCode);
                            Log.e("path", path);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(Intent.EXTRA_SUBJECT, "@dubshowir");

                            startActivity(Intent.createChooser(myIntent, "Share"));
                        } else {
                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                        }

                        break;
                    case R.id.facebook:
                        appCode = "com.facebook.katana";

                        if (isAppAvailable(DownloadAndDisplayActivity.this, appCode)) {
                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("video/*");
                            myIntent.setPackage(appCode);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(Intent.EXTRA_SUBJECT, "@dubshowir");
                            startActivity(Intent.createChooser(myIntent, "Share"));
                        } else {
                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.whatsapp:
                        appCode = "com.whatsapp";

                        if (isAppAvailable(DownloadAndDisplayActivity.this, appCode)) {
                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("video/*");
                            myIntent.setPackage(appCode);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(Intent.EXTRA_SUBJECT, "@dubshowir");
                            startActivity(Intent.createChooser(myIntent, "Share"));
                        } else {
                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                        }
                        break;

                    // The more entry sets no package, letting the chooser list every app that
                    // accepts video/mp4.
                    case R.id.more:
                        Log.e("ShareMore", "path:" + path);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/mp4");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "#dubshow");
                        startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری"));
                        break;
                }
            }
        }).show();
    }

    //This function Separates Audio from an input string (Input must be just the exact address of the video or audio file without any additional chars)
    //Output would be the address of the audio extracted
    public String separateAudioFromVideo(String videoPath) throws IOException {
        String result = "";

        // Keeps only tracks whose handler type is soun, the ISO media handler for audio, and
        // rebuilds them into DubShow/temp/audioExtracted.m4a, so each extraction overwrites the
        // previous one. A missing video file returns an empty result; parse and write errors
        // surface as IOException.
        File videoFile = new File(videoPath);

        final File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard + "/DubShow/temp/";
        boolean exist = (new File(path)).exists();
        // The .nomedia marker is written only when this call created the temp folder.
        if (!exist && (new File(path)).mkdirs()) {
            final String NOMEDIA = ".nomedia";
            File nomedia = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/" + NOMEDIA);
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (videoFile.exists()) {
            Movie mWithVideo = MovieCreator.build(videoPath);
            Movie mWOutVideo = new Movie();

            for (Track track : mWithVideo.getTracks()) {
                if (track.getHandler().equals("soun"))
                    mWOutVideo.addTrack(track);
            }

            DefaultMp4Builder builder = new DefaultMp4Builder();

            Container c = builder.build(mWOutVideo);
            FileOutputStream fos = new FileOutputStream(path + "audioExtracted.m4a");
            try {
                c.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }

            result = path + "audioExtracted.m4a";
        }

        return result;
    }

    /**
     * Opens the sound editor (KitKatMain on API 16 and later, GingerMain below) with the extracted
     * audio path under sid, soundId -1, a name built from a fixed prefix and the clip id, and icd
     * and ifc set to false; a failure to start is only logged.
     */
    private void startRingdroidEditor(String uri, boolean isSeparated) {

        try {
            Intent i;
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                i = new Intent(this, KitKatMain.class);
            } else {
                i = new Intent(this, GingerMain.class);
            }
            Bundle extras = new Bundle();
            extras.putString("sid", uri);
            extras.putString("soundId", "-1");
            extras.putString("soundName", "ویدیو" + SOUND_ID_STRING);
            extras.putBoolean("icd", false);
            extras.putBoolean("ifc", false);
            i.putExtras(extras);
            startActivity(i);
        } catch (Exception ex) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * Switches the screen to another clip in place. It cancels any star request, whose reply would
     * otherwise set the shared star icon for the new clip, pauses playback, copies the bundle into
     * the fields onCreate fills, shows the new preview, starts NetWorking, refreshes the star and
     * buttons and reports the play. Mode flags such as isMix are not read here and keep their
     * launch values.
     */
    private void prepareVideoClip(Bundle extras) {

        if (!CommonTasks.isGolden(this)) {
            Adad.prepareInterstitialAd(adListener);
        }

        if (extras != null) {

            if (setGetStar != null) {
                try {
                    setGetStar.cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (vid != null) {
                vid.pause();
                isPlaying = false;
                playOnresume = false;
            }

            preview.setVisibility(View.GONE);

            // Every clip reached through the arrows comes from a list, so navigation stays
            // enabled.
            isGallery = true;

            pathPreview = extras.getString("pp");
            pathDownload = extras.getString("pd");
            mLink = extras.getString("mLink");
            mText = extras.getString("mText");
            likeNumbers = extras.getInt("likes");
            fileID = extras.getString("sid");
            SOUND_ID_STRING = extras.getString("soundId");
            if (SOUND_ID_STRING != null) {
                try {
                    SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "soundId: " + SOUND_ID_STRING);
                }
            }
            SOUND_NAME = extras.getString("soundName");

            isResultFlag = extras.getBoolean("isResult");


            Glide.with(this).load(pathPreview).into(preview);
            preview.setVisibility(View.VISIBLE);
            // Replaces the click listener the completion listener may have attached, so tapping
            // the new clip's preview no longer opens the previous interstitial link.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            if (isNetworkConnected()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    netWorking = new NetWorking();
                    netWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, "Clip");
                } else {
                    netWorking = new NetWorking();
                    netWorking.execute(pathDownload, "Clip");
                }
            } else {
                Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
            }

            if (VideoClipsMainActivity.getStaredOnes() != null && VideoClipsMainActivity.getStaredOnes().contains(SOUND_ID_STRING)) {
                star.setImageResource(R.drawable.star_selected);
            } else {
                star.setImageResource(R.drawable.star_unselected);
            }

            // Unlike onCreate, the else branch here also restores save and double, because the
            // previous clip may have hidden them.
            if (mText != null && !mText.equals("null") && mText.length() > 0 && mLink != null) {
                saveSecond.setVisibility(View.VISIBLE);
                saveTextViewSecond.setText(mText);
                save.setVisibility(View.GONE);
                doubleVideo.setVisibility(View.GONE);
            } else {
                saveSecond.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                doubleVideo.setVisibility(View.VISIBLE);
            }

            if (isNetworkConnected()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    new ReportClick(SOUND_ID_STRING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "PlayedInstaVideo?video_id=" + SOUND_ID_STRING);
                } else {
                    new ReportClick(SOUND_ID_STRING).execute(firstPart + "PlayedInstaVideo?video_id=" + SOUND_ID_STRING);
                }
            }
        }
    }

    /**
     * True when position+1 is a valid index in the list chosen by whichOne (0 trending, 1 month, 2
     * new, 3 preview); position 4 in a list of 5 gives false. A null manager, position or list, or
     * any other whichOne, gives false. Guards getNextClip.
     */
    private boolean prevClipAvailable() {
        boolean result = false;
        Log.e("Position,whichOne", "p:" + position + "w:" + whichOne);
        if (videosDataManager == null || position == null) {
            Log.e("Available", "dataManager is null");
        } else {

            switch (whichOne) {
                case 0:
                    if (videosDataManager.getVideosTrending() == null) {
                        Log.e("Available", "trending is null");
                    } else {
                        if (position + 1 < videosDataManager.getVideosTrending().size()) {
                            Log.e("Available", "true");
                            result = true;
                        } else {
                            Log.e("Available", "false");
                        }
                    }
                    break;
                case 1:
                    if (videosDataManager.getVideosMonth() == null) {
                        Log.e("Available", "month is null");
                    } else {
                        if (position + 1 < videosDataManager.getVideosMonth().size()) {
                            Log.e("Available", "true");
                            result = true;
                        } else {
                            Log.e("Available", "false");
                        }
                    }
                    break;
                case 2:
                    if (videosDataManager.getVideosNew() != null) {
                        if (position + 1 < videosDataManager.getVideosNew().size()) {
                            result = true;
                        }
                    }
                    break;
                case 3:
                    if (videosDataManager.getVideosPreview() != null) {
                        if (position + 1 < videosDataManager.getVideosPreview().size()) {
                            result = true;
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * True when position-1 is at least 0 and below the list size; position 0 gives false, and
     * position 3 in a list of 2 gives false because 2 is not below 2. Null inputs and unknown
     * whichOne give false. Guards getPrevClip.
     */
    private boolean nextClipAvailable() {
        boolean result = false;
        if (videosDataManager == null || position == null) {
            Log.e("Position,whichOne", "p:" + position + "w:" + whichOne);
        } else {
            switch (whichOne) {
                case 0:
                    if (videosDataManager.getVideosTrending() == null) {
                        Log.e("Available", "trending is null");
                    } else {
                        if (position - 1 < 0) {
                            Log.e("Available", "position is negative");
                        } else if (position - 1 < videosDataManager.getVideosTrending().size()) {
                            Log.e("Available", "true");
                            result = true;
                        } else {
                            Log.e("Available", "false");
                        }
                    }
                    break;
                case 1:
                    if (videosDataManager.getVideosMonth() != null) {
                        if (position - 1 >= 0) {
                            if (position - 1 < videosDataManager.getVideosMonth().size()) {
                                result = true;
                            }
                        }
                    }
                    break;
                case 2:
                    if (videosDataManager.getVideosNew() != null) {
                        if (position - 1 >= 0) {
                            if (position - 1 < videosDataManager.getVideosNew().size()) {
                                result = true;
                            }
                        }
                    }
                    break;
                case 3:
                    if (videosDataManager.getVideosPreview() != null) {
                        if (position - 1 >= 0) {
                            if (position - 1 < videosDataManager.getVideosPreview().size()) {
                                result = true;
                            }
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Advances position before building the bundle, so the stored position already names the new
     * clip. In prepareBundleNext(getNextClip()) the argument is evaluated first, so getNextClip
     * still reads the old position+1. Keys match those prepareVideoClip reads, with fixed sid -1,
     * soundName Clip and isResult false.
     */
    private Bundle prepareBundleNext(VideoClipsObject info) {
        Bundle bundle;

        position++;

        pathPreview = info.getImageAddress();

        bundle = new Bundle();
        bundle.putString("pd", info.getVideoAddress());
        bundle.putString("pp", info.getImageAddress());
        bundle.putString("mLink", info.getLink());
        bundle.putString("mText", info.getText());
        bundle.putInt("likes", info.getStarNumber());
        bundle.putString("sid", "-1");
        bundle.putString("soundId", String.valueOf(info.getId()));
        bundle.putString("soundName", "Clip");
        bundle.putBoolean("isResult", false);
        bundle.putInt("position", position);
        bundle.putInt("whichOne", whichOne);

        return bundle;
    }

    /**
     * Mirror of prepareBundleNext: position drops by one after getPrevClip has read position-1,
     * and the same fixed values are written.
     */
    private Bundle prepareBundlePrev(VideoClipsObject info) {
        Bundle bundle;

        position--;

        pathPreview = info.getImageAddress();

        bundle = new Bundle();
        bundle.putString("pd", info.getVideoAddress());
        bundle.putString("pp", info.getImageAddress());
        bundle.putString("mLink", info.getLink());
        bundle.putString("mText", info.getText());
        bundle.putInt("likes", info.getStarNumber());
        bundle.putString("sid", "-1");
        bundle.putString("soundId", String.valueOf(info.getId()));
        bundle.putString("soundName", "Clip");
        bundle.putBoolean("isResult", false);
        bundle.putInt("position", position);
        bundle.putInt("whichOne", whichOne);

        return bundle;
    }

    /**
     * Reads index position+1 from the current list; callers must check prevClipAvailable first,
     * since a short list throws IndexOutOfBoundsException, and an unknown whichOne yields an empty
     * VideoClipsObject.
     */
    private VideoClipsObject getNextClip() {
        VideoClipsObject info;
        switch (whichOne) {
            case 0:
                info = videosDataManager.getVideosTrending().get(position + 1);
                break;
            case 1:
                info = videosDataManager.getVideosMonth().get(position + 1);
                break;
            case 2:
                info = videosDataManager.getVideosNew().get(position + 1);
                break;
            case 3:
                info = videosDataManager.getVideosPreview().get(position + 1);
                break;
            default:
                info = new VideoClipsObject();
                break;
        }

        return info;
    }

    /**
     * Reads index position-1 from the current list; callers must check nextClipAvailable first, as
     * position 0 would ask for index -1.
     */
    private VideoClipsObject getPrevClip() {
        VideoClipsObject info;
        switch (whichOne) {
            case 0:
                info = videosDataManager.getVideosTrending().get(position - 1);
                break;
            case 1:
                info = videosDataManager.getVideosMonth().get(position - 1);
                break;
            case 2:
                info = videosDataManager.getVideosNew().get(position - 1);
                break;
            case 3:
                info = videosDataManager.getVideosPreview().get(position - 1);
                break;
            default:
                info = new VideoClipsObject();
                break;
        }

        return info;
    }

    /**
     * Called from the completion listener, so the arrows appear only after a clip has played to
     * its end.
     */
    private void prevNexVisible() {
        prevVideo.setVisibility(View.VISIBLE);
        nextVideo.setVisibility(View.VISIBLE);
    }

    private void prevNextInvisible() {
        prevVideo.setVisibility(View.GONE);
        nextVideo.setVisibility(View.GONE);
    }

    /**
     * Reuses the confirm layout with relabelled buttons; okay opens PurchaseActivity after 200 ms,
     * cancel only closes. It shares the simpleDialog field with showConfirmDialog, so onDestroy
     * dismisses whichever of the two was built last.
     */
    public void showPurchaseDialog(Context context, String title, String message) {
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);
        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);

        okay.setText("پرداخت");
        cancel.setText("لغو");

        changeFonts(okay);
        changeFonts(cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                        //To Purchase here
                        Intent i = new Intent(DownloadAndDisplayActivity.this, PurchaseActivity.class);
                        startActivity(i);
                    }
                }, 200);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });

        simpleDialog.show();
    }

    /**
     * Opens VideoDouble with the local copy's path and the preview address; when no copy exists,
     * SaveVideoTask(TYPE_DOUBLE) downloads one and opens VideoDouble from its onPostExecute.
     */
    private void proceedUnlimited() {

        Log.e("bundleTest", "proceedUnlimited");

        if (fileExists(SOUND_ID_STRING)) {
            Intent intent = new Intent(DownloadAndDisplayActivity.this, VideoDouble.class);
            Bundle bundle = new Bundle();
            bundle.putString("video", createPath(SOUND_ID_STRING));
            bundle.putString("picPrev", pathPreview);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            if (isNetworkConnected()) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    saveVideoTask = new SaveVideoTask(TYPE_DOUBLE);
                    saveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, SOUND_ID_STRING);
                } else {
                    saveVideoTask = new SaveVideoTask(TYPE_DOUBLE);
                    saveVideoTask.execute(pathDownload, SOUND_ID_STRING);
                }
            } else {
                Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request code for the rewarded video, matched in onActivityResult.
     */
    final int TYPE_ADD_AD = 36;

    /**
     * Shows a wait dialog while CommonTasks.adAvailable asks the rewarded-video provider; the
     * callback dismisses it and either shows a video, whose result returns to onActivityResult
     * under TYPE_ADD_AD, or shows a no-ad message.
     */
    private void watchVideoProcess() {
        if (CommonTasks.isNetworkConnected()) {
            DialogUtil dialogUtil = new DialogUtil(this);
            waitDialog = dialogUtil.getWaitDialog();
            waitDialog.show();
            CommonTasks.adAvailable(this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
                @Override
                public void isAvailable(boolean result) {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    if (result) {
                        Log.e("adAvailable", "" + result);
                        DeveloperInterface.getInstance(DownloadAndDisplayActivity.this).showNewVideo(
                                DownloadAndDisplayActivity.this,
                                TYPE_ADD_AD,
                                CommonTasks.KEY_TAPSELL_MIN_VALUE,
                                32);
                    } else {
                        Log.e("adAvailable", "" + result);
                        CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TYPE_ADD_AD) {
            if (data != null && data.hasExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE") &&
                    data.hasExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE") &&
                    data.hasExtra("TAPSELL_DIRECT_AWARD_RESPONSE")) {
                boolean connected = data
                        .getBooleanExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE", false);
                boolean availability = data
                        .getBooleanExtra(
                                "TAPSELL_DIRECT_AVAILABLE_RESPONSE",
                                false);
                int award = data
                        .getIntExtra(
                                "TAPSELL_DIRECT_AWARD_RESPONSE",
                                -1);

                if (!connected) {
                    Toast.makeText(getApplicationContext(), "خطا در اتصال به سرور", Toast.LENGTH_LONG).show();
                } else {

                    if (!availability) {
                        Log.e("addAvailable", "false");
                        CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                    } else {
                        if (award > 0) {
                            AdManager.registerAdTime();
                            proceedUnlimited();
                        }
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.e("bundleTest", "onSave");
        super.onSaveInstanceState(outState, outPersistentState);

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.e("bundleTest", "onRestore");
    }

    @SuppressLint("StaticFieldLeak")
    public class NetWorking extends AsyncTask<String, Integer, Void> {

        String videoUri = "";

        /**
         * Lets code outside the task push a percentage, which onProgressUpdate then draws on the
         * main thread.
         */
        public void publish(int param) {
            publishProgress(param);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Redraws the ring and writes the value followed by " %", for example 40 %.
            percent.setBackgroundDrawable(new BitmapDrawable(Progress(values[0])));
            percent.setText(values[0] + " %");
        }

        @Override
        protected Void doInBackground(String... params) {
            videoUri = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                MediaController mediacontroller = new MediaController(DownloadAndDisplayActivity.this);
                mediacontroller.setAnchorView(vid);
                // The proxy serves the clip from its disk cache when it has it; after a player
                // error the raw address is used instead.
                if (!playerErrorFlag) {
                    HttpProxyCacheServer proxy = DubShowApp.getProxy(DownloadAndDisplayActivity.this);
                    String proxyUrl = proxy.getProxyUrl(videoUri);
                    vid.setMediaController(mediacontroller);
                    vid.setVideoPath(proxyUrl);
                } else {
                    Uri video = Uri.parse(videoUri);
                    vid.setMediaController(mediacontroller);
                    vid.setVideoURI(video);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            vid.requestFocus();

            vid.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Close the progress bar and play the video
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.GONE);
                    Log.e("bundleTest", "videoStart");
                    if (playVideo) {
                        vid.start();
                    }
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
            });

            vid.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // When the clip ends, a downloaded interstitial image, if the preferences mark one
                // as present and downloaded, is shown in the preview with a click-through link and
                // a clicked report; otherwise an Adad interstitial is shown when
                // CommonTasks.showAdad allows it. The arrows appear afterwards in every case.
                @Override
                public void onCompletion(MediaPlayer mp) {
                    final SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                    if (pref.getBoolean(HAS_INTERESTITIAL, false) == true) {
                        if (pref.getBoolean(INTERESTITIAL_DOWNLOADED, false) == true) {
                            new AsyncImageLoad(getApplicationContext(), DubShowApp.bitmapCache, preview, Uri.parse("file://" + pref.getString(INTERESTITIAL_URI, ""))).execute();
                            preview.setVisibility(View.VISIBLE);
                            previewLayout.setVisibility(View.VISIBLE);
                            preview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String mLink = pref.getString(INTERESTITIAL_LINK, "");
                                    if (!mLink.equals("") && mLink.length() > 1) {
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                                            startActivity(i);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        CommonTasks.sendBannerAction(pref.getString(INTERESTITIAL_ID_IFANY, "-1"), "clicked");
                                    }
                                }
                            });
                        } else {
                            if (CommonTasks.showAdad(DownloadAndDisplayActivity.this)) {
                                Adad.showInterstitialAd(DownloadAndDisplayActivity.this);
                            }
                        }
                    } else {
                        if (CommonTasks.showAdad(DownloadAndDisplayActivity.this)) {
                            Adad.showInterstitialAd(DownloadAndDisplayActivity.this);
                        }
                    }
                    prevNexVisible();
                }
            });

            vid.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Only error code 1 combined with extra -1007 or -1005 is handled: it sets
                // playerErrorFlag and reloads, so the retry uses the raw address. Returning true
                // there suppresses VideoView's own error dialog and completion callback; any other
                // error returns false and gets the default handling.
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("what extra", what + " " + extra);

                    boolean result = false;
                    if (what == 1 && (extra == -1007 || extra == -1005)) {
                        playerErrorFlag = true;
                        if (isNetworkConnected()) {
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                netWorking = new NetWorking();
                                netWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathDownload, "Clip");
                            } else {
                                netWorking = new NetWorking();
                                netWorking.execute(pathDownload, "Clip");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }
                        result = true;
                    }
                    return result;
                }
            });

        }
    }

    /**
     * Runs separateAudioFromVideo off the main thread. The outcome travels in resultUri rather
     * than in the returned value, and onPostExecute opens the editor when it is non-empty or shows
     * an error toast otherwise.
     */
    public class SeparateTask extends AsyncTask<String, Void, Boolean> {
        String resultUri = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the indeterminate dialog only when none is showing, so a chain from
            // SaveVideoTask(TYPE_DUB), which leaves its dialog open, keeps the same one.
            if (waitDialogIndeterminate == null || (waitDialogIndeterminate != null && !waitDialogIndeterminate.isShowing())) {
                showWaitDialogIndeterminate(DownloadAndDisplayActivity.this, "بارگذاری");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                resultUri = separateAudioFromVideo(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                waitDialogIndeterminate.dismiss();
            }

            if (resultUri != null && resultUri.length() > 0) {
                startRingdroidEditor(resultUri, true);
            } else {
                Toast.makeText(getApplicationContext(), "خطا در جداسازی صدا از تصویر، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads params[0] through the caching proxy into Movies/DubShow/params[1].mp4 and then
     * acts by type. Success means a result longer than one character; on failure the dialog closes
     * and a toast specific to the type is shown.
     */
    private class SaveVideoTask extends AsyncTask<String, String, String> {
        int type = 0;

        public SaveVideoTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String mTitle = "بارگذاری";
            // Save-to-gallery gets its own title; every other type shows the generic loading
            // title.
            if (type == TYPE_SAVE_TO_GALLERY) {
                mTitle = "ذخیره سازی";
            }
            showWaitDialogIndeterminate(DownloadAndDisplayActivity.this, mTitle);
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadVideoClipFromCache(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.length() > 1) {
                switch (type) {
                    case TYPE_SHARE:
                        if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                            waitDialogIndeterminate.dismiss();
                        }

                        showShareOptions(result);
                        break;
                    // TYPE_DUB leaves the dialog open on purpose; SeparateTask sees it showing and
                    // closes it when extraction ends.
                    case TYPE_DUB:
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            separateTask = new SeparateTask();
                            separateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                        } else {
                            separateTask = new SeparateTask();
                            separateTask.execute(result);
                        }
                        break;
                    case TYPE_DOUBLE:
                        if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                            waitDialogIndeterminate.dismiss();
                        }

                        Intent intent = new Intent(DownloadAndDisplayActivity.this, VideoDouble.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("video", result);
                        bundle.putString("picPrev", pathPreview);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case TYPE_SAVE_TO_GALLERY:
                        if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                            waitDialogIndeterminate.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "ذخیره شد", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                            waitDialogIndeterminate.dismiss();
                        }
                        break;
                }
            } else {
                if (waitDialogIndeterminate != null && waitDialogIndeterminate.isShowing()) {
                    waitDialogIndeterminate.dismiss();
                }

                switch (type) {
                    case TYPE_SHARE:
                        Toast.makeText(getApplicationContext(), "خطا در اشتراک گذاری ویدیو", Toast.LENGTH_LONG).show();
                        break;
                    case TYPE_DUB:
                        Toast.makeText(getApplicationContext(), "خطا در پیش پردازش ویدیو", Toast.LENGTH_LONG).show();
                        break;
                    case TYPE_DOUBLE:
                        Toast.makeText(getApplicationContext(), "خطا در پیش پردازش ویدیو", Toast.LENGTH_LONG).show();
                        break;
                    case TYPE_SAVE_TO_GALLERY:
                        Toast.makeText(getApplicationContext(), "خطا در ذخیره سازی ویدیو", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        boolean end = false;

        public SaveTask(boolean e) {
            end = e;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(DownloadAndDisplayActivity.this);
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... voids) {

            File outFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            // Without a writable output folder, destination is cleared and the copy and thumbnail
            // steps are skipped.
            if (outFile == null) {
                destination = "";
                return null;
            }
            destination = Uri.fromFile(outFile).getPath();

            copyFile(path, destination);

            // Kind 1 is MINI_KIND; a null bitmap here makes saveBitmap return null, leaving
            // destinationPic null.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(destination, 1);

            destinationPic = saveBitmap(bitmap, "", false, "i");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!new File(destination).exists()) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "ذخیره ویدئو انجام نشد", Toast.LENGTH_LONG).show();
                return;
            }
            savedFlag = true;
            if (isMix) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("uri", destination);
                bundle.putString("thumbnail", destinationPic);
                bundle.putBoolean("fc", frontCamera);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                finish();
            } else if (isMixResult) {
                DubShowApp.database.open();
                String mdatetime = getDatetime();
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setSoundId(SOUND_ID);
                videoInfo.setSoundName(videoName);
                videoInfo.setVideoUri(destination);
                videoInfo.setThumbnailUri(destinationPic);
                videoInfo.setDateTime(mdatetime);
                DubShowApp.database.insertVideo(videoInfo);
                DubShowApp.database.close();

                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();

                // With end set the activity finishes here; in mix-result mode the setResult and
                // finish below run either way.
                if (end) {
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());
                    finish();
                }
                // -1 equals Activity.RESULT_OK, telling the caller a mixed video was saved.
                setResult(-1);
                finish();
            } else {
                DubShowApp.database.open();
                String mdatetime = getDatetime();
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setSoundId(SOUND_ID);
                videoInfo.setSoundName(SOUND_NAME);
                videoInfo.setVideoUri(destination);
                videoInfo.setThumbnailUri(destinationPic);
                videoInfo.setDateTime(mdatetime);
                DubShowApp.database.insertVideo(videoInfo);
                // Clips opened with the bi extra also add a report row keyed by the saved path.
                if (isClip) {
                    DubShowApp.database.insertReportClips(destination);
                }
                DubShowApp.database.close();
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
                if (end) {
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());
                    finish();
                }
            }
        }
    }

    /**
     * Calls the star endpoint and, on a success reply, updates the local star table,
     * VideoClipsMainActivity's starred set and cached like count, and the icon. The id is captured
     * at construction, so the update targets the clip that was starred. A null reply gives an
     * error toast, and the wait dialog closes in every case.
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = null;
        String inf = "";
        String path = "";
        int type;

        public SetGetStar(int t, String i) {
            type = t;
            inf = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(DownloadAndDisplayActivity.this);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            JSONParser jsonparser = new JSONParser();
            jsonObject = jsonparser.getJSONFrom(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsonObject != null) {
                if (MainActivity.debug) {
                    Log.e("jsonObject", jsonObject.toString());
                }
                try {
                    switch (type) {
                        case TYPE_SET_STAR:
                            if (jsonObject.has("success") && jsonObject.getBoolean("success") == true) {
                                DubShowApp.database.open();
                                DubShowApp.database.insertStarVideo(inf);
                                VideoClipsMainActivity.putStar(inf);
                                DubShowApp.database.close();

                                // The cached count takes priority over likeNumbers; a cached "7"
                                // becomes "8". A non-numeric cached value throws inside the try
                                // and is left unchanged.
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf)) {
                                    try {
                                        int value = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf));
                                        ++value;
                                        VideoClipsMainActivity.putLikeNumber(inf, String.valueOf(value));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    try {
                                        int value = Integer.valueOf(likeNumbers);
                                        ++value;
                                        VideoClipsMainActivity.putLikeNumber(inf, String.valueOf(value));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                star.setImageResource(R.drawable.star_selected);
                            }
                            break;
                        case TYPE_GET_STAR:
                            if (jsonObject.has("success") && jsonObject.getBoolean("success") == true) {
                                DubShowApp.database.open();
                                DubShowApp.database.removeStarVideo(inf);
                                VideoClipsMainActivity.removeStar(inf);
                                DubShowApp.database.close();

                                // Removal mirrors the add path, decrementing the cached count or
                                // likeNumbers; "8" becomes "7".
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf)) {
                                    try {
                                        int value = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf));
                                        --value;
                                        VideoClipsMainActivity.putLikeNumber(inf, String.valueOf(value));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    try {
                                        int value = Integer.valueOf(likeNumbers);
                                        --value;
                                        VideoClipsMainActivity.putLikeNumber(inf, String.valueOf(value));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                star.setImageResource(R.drawable.star_unselected);
                            }
                            break;

                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
            }

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ReportClick extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = null;
        String reportedId = "";

        public ReportClick(String id) {
            reportedId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            JSONParser jsonparser = new JSONParser();
            jsonObject = jsonparser.getJSONFrom(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsonObject != null) {
                try {
                    Log.e("Result Report: id: " + reportedId, jsonObject.toString());
                    if (jsonObject.has("success") && jsonObject.getBoolean("success") == true) {
                        Log.e("Video Clicked", "Sent");
                    } else {
                        Log.e("Video Clicked", "Not Sent");
                    }
                } catch (JSONException e) {
                    Log.e("Video Clicked", "Not Sent");
                    e.printStackTrace();
                }
            } else {
                Log.e("Video Clicked", "Not Sent");
            }
        }
    }

    //Adad
    //This boolean becomes true when ad is displayed and active
    boolean adDisplayed = false;
    /**
     * Adad interstitial callbacks, registered in onCreate and prepareVideoClip for non-golden
     * users. Only display and remove-ads requests act here: display sets adDisplayed, remove-ads
     * opens PurchaseActivity.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener() {

        public void onAdLoaded() {
            //Interstitial Ad is loaded
        }

        public void onAdFailedToLoad() {
            //Interstitial Ad is failed to load
        }

        public void onInterstitialAdDisplayed() {
            //Interstitial Ad is displayed on the screen
            adDisplayed = true;
            playOnresume = false;
        }

        public void onInterstitialClosed() {
            //Interstitial Ad is closed
            Log.e("AdadListener", "onInterstitialClosed");
        }

        public void onRemoveAdsRequested() {
            //User has requested to remove ads
            Intent intent = new Intent(DownloadAndDisplayActivity.this, PurchaseActivity.class);
            startActivity(intent);
            Log.e("AdadListener", "onRemoveAdsRequested");
        }

        public void onMessageReceive(JSONObject message) {
            //Developer defined event has received from Ad Server
        }
    };
}
