/*
 * Plays back a recorded video file named in the launching intent and lets the user share it to
 * other apps or save a copy. onCreate reads intent extras into flags (isMix, isMixResult,
 * isResultFlag, isJustShow, isDouble, isClip), and these decide which of the save and share panels
 * are visible and where back navigation goes. Saving runs SaveTask. On a background thread it
 * copies the file into the public Movies/DubShow folder and writes a JPEG thumbnail. On the UI
 * thread it then either hands both paths back to the caller as an activity result (mix mode) or
 * inserts a VideoInfo row into DubShowApp.database. savedFlag, destination and destinationPic are
 * shared between the task and the click handlers, and pressing back on an unsaved result asks
 * whether to save first.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cocosw.bottomsheet.BottomSheet;
import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.RectSurface;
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

public class DisplayResultActivityBI extends Activity {

    /**
     * Also used as the Firebase Analytics event name logged in onCreate.
     */
    public static String TAG = DisplayResultActivityBI.class.getSimpleName();
    /**
     * Assigned only when the intent carries extras, which is why onPause and onResume check it for
     * null.
     */
    VideoView vid;
    MediaPlayer player;
    SurfaceHolder holder;
    RectSurface surface;
    /**
     * Replaced by every showWaitDialog call; SaveTask and onDestroy dismiss whichever instance is
     * current.
     */
    Dialog waitDialog;
    Dialog simpleDialog;
    boolean isClip = false;
    boolean isMix = false;
    /**
     * mixTime and mixWhichOne are read from the intent in mix mode and only passed back unchanged
     * in the back-button extras.
     */
    Double mixTime = 0.0;
    int mixWhichOne = 0;
    /**
     * Read from the "fc" extra and returned to the caller in the mix-mode save result.
     */
    boolean frontCamera = false;
    /**
     * Set by onPause so that onResume resumes the video only after a lifecycle pause, not on the
     * first resume after onCreate.
     */
    boolean playOnresume = false;
    /**
     * getOutputMediaFile(int) builds a file only for MEDIA_TYPE_VIDEO and the two-argument variant
     * only for MEDIA_TYPE_IMAGE; any other type yields a null file.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    ImageView play;
    boolean isResultFlag = false;
    /**
     * Set only after a SaveTask succeeds; it blocks a second save from the save button and lets
     * back leave without the confirm dialog.
     */
    boolean savedFlag = false;
    /**
     * Output flag of copyFile, read by SaveTask right after the call; it is reset to true at the
     * start of every copy.
     */
    boolean copyFailed = false;
    boolean isPlaying = true;
    /**
     * Parsed from SOUND_ID_STRING; stays 0 when the extra is missing or not a number, and that 0
     * is what gets stored in the database row.
     */
    int SOUND_ID;
    String SOUND_ID_STRING;
    /**
     * Source video path from the "vl" extra; it keeps the empty default only when the intent has
     * no extras at all.
     */
    String path = "";
    String fileID = "";
    String destination = "";
    /**
     * destination and destinationPic are filled by SaveTask.doInBackground and read in its
     * onPostExecute on the UI thread.
     */
    String destinationPic = "";
    boolean hasDestination = false;
    String SOUND_NAME;
    Typeface font = null;
    boolean isMine = false;
    boolean isMixResult = false;
    Dialog getNamesDialog;
    EditText userEditText;
    EditText voiceEditText;
    boolean isJustShow = false;
    boolean isDouble = false;
    String videoDouble = "";
    
    FirebaseAnalytics firebaseAnalytics;
    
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
    /**
     * Name typed into the names dialog; used as the stored sound name only for mix-result saves.
     */
    String videoName = "";

    @Override
    protected void onDestroy() {
        // Dismissing dialogs that are still showing before the activity is destroyed avoids a
        // leaked-window error; exceptions here are only printed so super.onDestroy still runs.
        try {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
            if (simpleDialog != null) {
                if (simpleDialog.isShowing()) {
                    simpleDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_display_result_before_icecreamsandwich);

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //******************* firbase implementation
        Bundle eParams = new Bundle();
        // Every open of this screen logs one event with action "open" under the class-name event.
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        // Loaded once here and reused by the save/share labels, the wait and confirm dialogs and
        // changeFonts.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        TextView saveTextView = (TextView) findViewById(R.id.tvSave);
        TextView shareTextView = (TextView) findViewById(R.id.tvShare);
        saveTextView.setTypeface(font);
        shareTextView.setTypeface(font);

        // From API 19 an app can no longer broadcast ACTION_MEDIA_MOUNTED, so newer devices ask
        // for a scan of the public Movies folder, while older ones broadcast a remount of the
        // whole external storage root.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        } else {
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
        }

        // With no extras nothing below the check runs: vid stays null, path stays empty and every
        // flag stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // For isDouble, justShow, mix, bi and mixResult only the presence of the key matters;
            // fc and ms are read as booleans.
            if (extras.containsKey("isDouble")) {
                isDouble = true;
                videoDouble = extras.getString("video");
            }
            if (extras.containsKey("fc"))
                frontCamera = extras.getBoolean("fc");
            if (extras.containsKey("justShow"))
                isJustShow = true;
            if (extras.containsKey("mix")) {
                isMix = true;
                mixTime = extras.getDouble("time");
                mixWhichOne = extras.getInt("whichOne");
            }
            if (extras.containsKey("bi"))
                isClip = true;
            if (extras.containsKey("mixResult"))
                isMixResult = true;
            path = extras.getString("vl");
            if (extras.containsKey("ms"))
                isMine = extras.getBoolean("ms");
            fileID = extras.getString("sid");
            SOUND_ID_STRING = extras.getString("soundId");
            if (SOUND_ID_STRING != null) {
                // The string is trimmed first, so " 42 " gives 42; a value such as "abc" is only
                // logged and SOUND_ID keeps 0.
                try {
                    SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "soundId: " + SOUND_ID_STRING);
                }
            }
            SOUND_NAME = extras.getString("soundName");
            // getBoolean returns false when "isResult" is absent, which hides the save panel
            // further down.
            isResultFlag = extras.getBoolean("isResult");
            vid = (VideoView) findViewById(R.id.videoView);
            // Playback starts at once, and the MediaController gives the user seek and pause
            // controls over it.
            vid.setVideoPath(Uri.fromFile(new File(path)).getPath());
            vid.setMediaController(new MediaController(this));
            vid.start();
            vid.requestFocus();


            // The prepared callback only logs the real duration, and only when MainActivity.debug
            // is set.
            vid.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (MainActivity.debug)
                        Log.e("video org duration", "" + vid.getDuration());

                }
            });

            // isPlaying is cleared when playback completes and again in onPause.
            isPlaying = true;
            vid.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                }
            });
        }
        // Asks the media scanner to index the source file; the callback just logs the scanned path
        // and content URI.
        MediaScannerConnection.scanFile(DisplayResultActivityBI.this, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("Result", "Path:" + path);
                        Log.e("Result", "Uri:" + uri);

                    }
                });
        final RelativeLayout share = (RelativeLayout) findViewById(R.id.rlShare);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a grid bottom sheet built from the options_share menu; which is the id of
                // the tapped menu item.
                new BottomSheet.Builder(DisplayResultActivityBI.this).grid().sheet(R.menu.options_share).listener(
                        new DialogInterface.OnClickListener() {
                            // Held by the listener and overwritten by each case before the
                            // installed-app check.
                            String packageName;

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.telegram:
                                        packageName = "org.telegram.messenger";
                                        if (isAppAvailable(DisplayResultActivityBI.this, packageName)) {
                                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                                            myIntent.setType("video/*");
                                            myIntent.setPackage(packageName);
                                            Log.e("path", path);
                                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@example_user");
                                            startActivity(Intent.createChooser(myIntent, "Share"));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    case R.id.instagram:
                                        packageName = "com.instagram.android";
                                        if (isAppAvailable(DisplayResultActivityBI.this, packageName)) {
                                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                                            myIntent.setType("video/*");
                                            myIntent.setPackage(packageName);
                                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@example_user");
                                            startActivity(Intent.createChooser(myIntent, "Share"));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    case R.id.whatsapp:
                                        packageName = "com.whatsapp";
                                        if (isAppAvailable(DisplayResultActivityBI.this, packageName)) {
                                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                                            myIntent.setType("video/*");
                                            myIntent.setPackage(packageName);
                                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@example_user");
                                            startActivity(Intent.createChooser(myIntent, "Share"));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    case R.id.facebook:
                                        packageName = "com.facebook.katana";
                                        if (isAppAvailable(DisplayResultActivityBI.this, packageName)) {
                                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                                            myIntent.setType("video/*");
                                            myIntent.setPackage(packageName);
                                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@example_user");
                                            startActivity(Intent.createChooser(myIntent, "Share"));
                                        } else {
                                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    // The first tap per install (pref "firstContactUs" defaults to
                                    // true) clears the pref with commit and opens Help with a name
                                    // and confirm extra; every later tap opens the channel link
                                    // directly in the same app.
                                    case R.id.dubshow:
                                        packageName = "org.telegram.messenger";
                                        if (isAppAvailable(DisplayResultActivityBI.this, packageName)) {
                                            SharedPreferences shared = getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
                                            boolean firstContactUs = shared.getBoolean("firstContactUs", true);
                                            if (firstContactUs) {
                                                SharedPreferences.Editor editor = shared.edit();
                                                editor.putBoolean("firstContactUs", false);
                                                editor.commit();
                                                Intent intent = new Intent(DisplayResultActivityBI.this, Help.class);
                                                Bundle extras = new Bundle();
                                                extras.putString("name", "تماس با ما در تلگرام");
                                                extras.putBoolean("confirm", true);
                                                intent.putExtras(extras);
                                                startActivity(intent);
                                            } else {
                                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://telegram.me/ExampleChannel"));
                                                myIntent.setPackage(packageName);
                                                startActivity(myIntent);
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.", Toast.LENGTH_LONG).show();
                                        }
                                        break;

                                    // Unrestricted share: any app that accepts video/mp4 appears
                                    // in the chooser, with a hashtag as the text.
                                    case R.id.more:
                                        Log.e("ShareMore", "path:" + path);
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("video/mp4");
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "#dubshow");
                                        startActivity(Intent.createChooser(intent, "اشتراک گذاری"));
                                        break;
                                    default:
                                }
                            }
                        }).show();
            }
        });
        // In mix mode the file goes back to the caller through the activity result, so sharing is
        // hidden.
        if (isMix)
            share.setVisibility(View.GONE);
        final ImageView back = (ImageView) findViewById(R.id.ivback);
        // Branches in priority order: isDouble starts VideoDouble with the stored video without
        // finishing this screen; isResultFlag returns to the recording screen; otherwise the
        // activity just finishes.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDouble) {
                    Intent intent = new Intent(DisplayResultActivityBI.this, VideoDouble.class);
                    Bundle extras = new Bundle();
                    extras.putString("video", videoDouble);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    if (isResultFlag) {
                        Intent i;
                        // KitKatMain is chosen from API 16 upward and GingerMain below that.
                        if (Build.VERSION.SDK_INT >= 16) {
                            i = new Intent(DisplayResultActivityBI.this, KitKatMain.class);
                        } else {
                            i = new Intent(DisplayResultActivityBI.this, GingerMain.class);
                        }
                        // These extras mirror the keys read in onCreate, so the recording screen
                        // is reopened with the same sound and mode.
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
                        // In mix mode the built intent is not started; the caller gets
                        // RESULT_CANCELED instead.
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
            }
        });

        final RelativeLayout save = (RelativeLayout) findViewById(R.id.rlSave);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mix result first asks for a video name, and that dialog starts the save;
                // otherwise an already-saved video only gets a toast.
                if (isMixResult) {
                    showGetNamesDialog(DisplayResultActivityBI.this);
                } else if (savedFlag)
                    Toast.makeText(getApplicationContext(), "این ویدئو قبلا ذخیره شده است!", Toast.LENGTH_LONG).show();
                else {
                    // From Honeycomb on, AsyncTask.execute runs tasks one after another on a
                    // shared serial executor, so the pool executor is chosen to let the copy start
                    // without waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new SaveTask(false).execute();
                }
            }
        });

        // Visibility rules are applied in order, so later ones win: save shows only for results, a
        // mix result forces save on and share off, and justShow hides both. With isResult and
        // justShow both set, neither panel shows.
        if (isResultFlag)
            save.setVisibility(View.VISIBLE);
        else {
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
    }

    @Override
    public void onBackPressed() {
        // Both mix modes return RESULT_CANCELED; an unsaved result asks whether to save; a saved
        // result goes back normally and then calls CommonTasks.bannerOffline.
        if (isMix || isMixResult) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            if (isResultFlag) {
                if (savedFlag) {
                    super.onBackPressed();
                    CommonTasks.bannerOffline(DubShowApp.getAppContext());

                } else
                    showConfirmDialog(this, "ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟");

            } else
                super.onBackPressed();
        }
    }

    private void stopPlaying() {
        // Nulling the field after release makes a second call do nothing instead of touching a
        // released player.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing sets playOnresume so onResume knows to resume this video.
        if (vid != null) {
            vid.pause();
            isPlaying = false;
            playOnresume = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playOnresume && vid != null) {
            // The flag is cleared so a later resume without a pause in between does not resume
            // again.
            vid.resume();
            playOnresume = false;
        }
    }

    /**
     * The file is copied in 1 KB chunks until read() returns -1 at end of file. Errors are logged
     * only when MainActivity.debug is set and are not rethrown. copyFailed tells the caller
     * whether the copy worked.
     */
    private void copyFile(String file_a, String file_b) {
        InputStream fis = null;
        OutputStream fos = null;
        // Set to true before any I/O, so every exception path leaves it true and only a complete
        // copy clears it.
        copyFailed = true;
        try {
            String in = file_a;
            String out = file_b;
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            // Only i bytes are written because the last read can fill the buffer partly; a
            // 2500-byte file copies as 1024, 1024 and 452 bytes.
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
            fis.close();
            fos.flush();
            fos.close();
            copyFailed = false;
        } catch (FileNotFoundException ie) {
            if (MainActivity.debug)
                Log.e("tag", ie.getMessage());

        } catch (Exception e) {
            if (MainActivity.debug)
                Log.e("tag", e.getMessage());

        } finally {
            // These close calls run on every path; after a successful copy they repeat the earlier
            // closes, and any IOException is ignored.
            try { if (fis != null) fis.close(); } catch (IOException e) { }
            try { if (fos != null) fos.close(); } catch (IOException e) { }
        }
    }

    private Uri getOutputMediaFileUri(int type) {
        // Null when the target folder cannot be created, which SaveTask turns into a failed save.
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    private File getOutputMediaFile(int type) {
        // Targets <public Movies>/DubShow/<SOUND_NAME>_<yyyyMMdd_HHmmss>.mp4. A null SOUND_NAME
        // becomes the text "null" through string concatenation, and two saves within the same
        // second map to the same file name.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        File mediaFile = null;

        Date date = new Date();
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(date.getTime());
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + SOUND_NAME + "_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    public String getDatetime() {
        // Produces "yyyy-MM-dd HH:mm:ss" in Locale.US; SaveTask stores it as the row's date-time.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        CharSequence s = dateFormat.format(c.getTime());
        return s.toString();

    }

    public String saveBitmap(Bitmap bm, String uri, boolean edit, String w) {
        // With edit false the target is a new "IMG_<timestamp><w>" file under DubShow/temp, with
        // no extension; with edit true the given uri is overwritten. It returns the written path,
        // or null when bm is null or writing throws.
        String s = "";
        try {
            if (!edit) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                s = makeFile("IMG_" + timeStamp + w, "temp");
            } else
                s = uri;

            if (bm == null)
                return null;
            FileOutputStream fo = new FileOutputStream(s, false);
            // Written as JPEG at quality 100; the stream is opened with append false, so an
            // existing file is replaced.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.flush();
            fo.close();
            return s;
        } catch (Exception e) {

            Log.e("Could not save", e.toString());
            return null;
        }
    }

    public String makeFile(String fileName, String sub) {
        // Builds <external storage root>/DubShow/<sub>/<fileName>; it returns null only when the
        // folder is missing and cannot be created.
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/" + sub + "/";
        boolean dirExists = new File(path).exists();
        if (!dirExists) {
            if (!new File(path).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            }
            // The .nomedia marker tells the media scanner to skip the folder. It is made only when
            // the folder is created here, not when the folder already existed.
            String NOMEDIA = ".nomedia";
            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + sub + "/" + NOMEDIA);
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
     * end is true only when started from the confirm dialog on back, and it makes a non-mix save
     * finish the activity afterwards.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        boolean end = false;
        boolean failed = false;

        public SaveTask(boolean e) {
            end = e;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new wait dialog is shown only when none exists or the current one is hidden, so
            // repeated saves do not stack dialogs.
            if (waitDialog == null)
                showWaitDialog(DisplayResultActivityBI.this);
            else if (waitDialog != null && !waitDialog.isShowing())
                showWaitDialog(DisplayResultActivityBI.this);
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            Uri destinationUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            // Failure is recorded in the task's own flag, because onPostExecute cannot see a
            // return value from this Void task.
            if (destinationUri == null) {
                failed = true;
                return null;
            }
            destination = destinationUri.getPath();
            copyFile(path, destination);
            if (copyFailed) {
                // The partly written destination file is deleted so a failed copy leaves no
                // truncated video behind.
                new File(destination).delete();
                failed = true;
                return null;
            }
            // A MINI_KIND frame is taken from the saved copy; if no thumbnail can be made,
            // saveBitmap returns null and destinationPic becomes null.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(destination, MediaStore.Images.Thumbnails.MINI_KIND);
            destinationPic = saveBitmap(thumb, "", false, "i");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // savedFlag stays false on failure, so the user can press save again.
            if (failed) {
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                Toast.makeText(getApplicationContext(), "ذخیره ویدئو انجام نشد", Toast.LENGTH_LONG).show();
                return;
            }
            savedFlag = true;
            // In mix mode nothing is written to the database; the new video path, thumbnail path
            // and camera flag go back to the caller with RESULT_OK.
            if (isMix) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("uri", destination);
                extras.putString("thumbnail", destinationPic);
                extras.putBoolean("fc", frontCamera);
                intent.putExtras(extras);
                setResult(RESULT_OK, intent);
                if (waitDialog != null) {
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
                finish();

            } else {
                // A mix result is stored under the name typed in the names dialog; the activity
                // then always finishes with RESULT_OK.
                if (isMixResult) {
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
                    if (waitDialog != null) {
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }
                    Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
                    if (end) {
                        CommonTasks.bannerOffline(DubShowApp.getAppContext());
                        finish();
                    }
                    setResult(RESULT_OK);
                    finish();

                } else {
                    // A normal result is stored under SOUND_NAME; a clip (the "bi" extra) is also
                    // recorded with insertReportClips, and the screen stays open unless end is
                    // set.
                    DubShowApp.database.open();
                    String mdatetime = getDatetime();

                    VideoInfo video = new VideoInfo();
                    video.setSoundId(SOUND_ID);
                    video.setSoundName(SOUND_NAME);
                    video.setVideoUri(destination);
                    video.setThumbnailUri(destinationPic);
                    video.setDateTime(mdatetime);
                    DubShowApp.database.insertVideo(video);
                    if (isClip)
                        DubShowApp.database.insertReportClips(destination);
                    DubShowApp.database.close();
                    if (waitDialog != null) {
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }
                    Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
                    if (end) {
                        CommonTasks.bannerOffline(DubShowApp.getAppContext());
                        finish();
                    }
                }
            }
            // Runs after every successful branch, including those that called finish(), because
            // finish() does not stop this method; the scan makes the saved copy visible to gallery
            // apps.
            try {
                MediaScannerConnection.scanFile(DisplayResultActivityBI.this, new String[]{destination}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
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

    public void showWaitDialog(Context context) {
        // A fresh dialog is built on every call and replaces the waitDialog reference.
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView title = (TextView) waitDialog.findViewById(R.id.tvTitle);
        title.setTypeface(font);
        waitDialog.show();
    }

    public void showConfirmDialog(Context context, String hTitle, String message) {
        // Okay starts SaveTask(true) after a 200 ms delay, so the activity finishes once the save
        // succeeds. Cancel dismisses the dialog, calls bannerOffline and finishes without saving.
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView title = (TextView) simpleDialog.findViewById(R.id.tvTitle);
        TextView messageView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
        messageView.setText(message);
        title.setText(hTitle);
        messageView.setTypeface(font);
        title.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        // ButtonFlat is passed as a ViewGroup here, so the font reaches the text views nested
        // inside the button.
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new SaveTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new SaveTask(true).execute();
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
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

    protected void changeFonts(ViewGroup root) {
        // Walks the tree depth-first: text-bearing children get the shared font and nested
        // ViewGroups are recursed into.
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

    private static Uri getOutputMediaFileUri(int type, String w) {
        // Static image variant: the path is <public
        // Pictures>/DubShowVideos/IMG_<yyyyMMdd_HHmmss><w>.jpg, built by getOutputMediaFile below.
        return Uri.fromFile(getOutputMediaFile(type, w));
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile(int type, String w) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "DubShowVideos");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("DubShowVideos", "failed to create directory");
                return null;
            }
        }
        File mediaFile = null;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + w + ".jpg");
        }
        return mediaFile;
    }


    public static boolean isAppAvailable(Context context, String appName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the false answer.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void showGetNamesDialog(Context context) {
        // The dialog is not cancelable, so only its two buttons close it; the uploader-name field
        // is hidden and only the video name is asked for.
        getNamesDialog = new Dialog(context, R.style.Theme_Transparent);
        getNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getNamesDialog.setContentView(R.layout.dialog_set_username_uploader_new);

        getNamesDialog.setCancelable(false);
        // The font is reloaded here and the shared field is overwritten with the new instance.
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
        ButtonFlat okayLayout = (ButtonFlat) getNamesDialog
                .findViewById(R.id.bOkay);
        changeFonts(okayLayout);
        okayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Validation runs on the trimmed text: empty shows one toast, one or two
                        // characters show another, and three or more pass. "  ab " trims to "ab"
                        // and is rejected, while " abc " passes and is stored untrimmed, spaces
                        // included.
                        String voiceString = voiceEditText.getText().toString().trim();
                        if (voiceString.length() > 0) {
                            if ((voiceString != null && voiceString.length() > 2)) {
                                videoName = voiceEditText.getText().toString();
                                getNamesDialog.dismiss();
                                // The dialog is dismissed before the save starts, so the wait
                                // dialog from SaveTask is the only one showing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    new SaveTask(false).execute();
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
        ButtonFlat nokayLayout = (ButtonFlat) getNamesDialog
                .findViewById(R.id.bCancel);
        changeFonts(nokayLayout);
        nokayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Cancelling only closes the dialog; nothing is saved and the save button
                        // can be pressed again.
                        getNamesDialog.dismiss();

                    }
                }, 200);
            }
        });
        getNamesDialog.show();
    }
}
