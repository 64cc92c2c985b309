/*
 * Shows the mix sounds stored in the local database for the category named in the launching
 * intent. For each row the user can play, star, download, share or report the sound, or send it to
 * the cut editor or the voice-effect screen. Three name-keyed maps loaded from DubShowApp.database
 * (sInfo for ids, urlInfo for local paths, starInfo for star flags) feed shouldGetFromInternet,
 * which decides whether a row's audio must be fetched first. Uncached actions run through a
 * NetWorking task whose onPostExecute finishes the same action once the file is stored. In mix
 * mode the editor is started for result with mixWhichOne, and onActivityResult passes that result
 * back to this screen's caller.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.AppUtils.ShareMenu;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.ServiceReveiver.TrimVideoUtils;
import com.valdaro.dubsmashd.Tasks.CopySoundTask;
import com.valdaro.dubsmashd.Tasks.SaveAsM4ATask;
import com.valdaro.ringdroid.kk.KitKatMain;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in two modes: plain browsing, and mix mode when the launching intent carries a "mix" extra.
 * In mix mode a chosen sound must be longer than mixTime, and the editor's result is relayed back
 * to the caller.
 */
public class VideoMixItems extends Activity {

    /**
     * Also used as the Firebase Analytics event name logged in onCreate.
     */
    public static String TAG = VideoMixItems.class.getSimpleName();

    /**
     * Request code for EffectActivity. onActivityResult tests mixWhichOne before this code, so a
     * whichOne of 1001 would send the effect result down the editor branch.
     */
    private final Integer RESULT_MIX = 1001;
    /**
     * Pieces of the android.resource URI built by resIdToUri.
     */
    public static final String FORESLASH = "/";
    public static final String ANDROID_RESOURCE = "android.resource://";
    public final String GET_CATEGORY_ITEMS = "GetVideoMixItems";
    /**
     * Query fragment appended to firstPart, with the sound id concatenated after the '='. For
     * sound id 17 the request ends in GetAudio?audio_id=17.
     */
    public final String GET_SOUND = "GetAudio?audio_id=";
    /**
     * Star endpoints: SET_STAR adds a like and RESET_STAR removes it. Both take the sound id at
     * the end, the same way GET_SOUND does.
     */
    public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
    public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";
    /**
     * Type codes read by NetWorking and SetGetStar to choose what to fetch and how onPostExecute
     * reacts. TYPE_GET_STAR is paired with the RESET_STAR request, so its success path clears the
     * star.
     */
    public final int TYPE_GET_CATEGORY_ITEMS = 0;
    public final int TYPE_GET_SOUND = 1;
    public final int TYPE_SET_STAR = 2;
    public final int TYPE_GET_STAR = 3;
    public final int TYPE_DOWNLOAD = 4;
    public final int TYPE_SHARE = 5;
    public final int TYPE_REPORT = 6;
    ProgressBar progressBar;
    ListView list;
    DetailAdapter adapter;
    SharedPreferences pref = null;
    /**
     * Server base URL read from preferences in onCreate. Every request URL built in this activity
     * is firstPart followed by an endpoint fragment and an id.
     */
    String firstPart = "";
    /**
     * sInfo maps each sound name to the server id stored for it. shouldGetFromInternet compares
     * that id with a row's id to detect a sound that changed on the server.
     */
    HashMap<String, String> sInfo = null;
    /**
     * Maps a sound name to its local file path. An empty or missing value, or a file of 10000
     * bytes or less, makes shouldGetFromInternet ask for a download.
     */
    HashMap<String, String> urlInfo = null;
    /**
     * Maps a sound name to the string "true" or "false". Only an exact "true" shows the selected
     * star.
     */
    HashMap<String, String> starInfo = null;
    /**
     * The one player shared by all rows. It is created on play; stopPlaying, the play toggle, the
     * timer and onPause stop and release it and set it to null so later checks skip it.
     */
    MediaPlayer mediaPlayer = null;
    NetWorking getSound;
    ReportInappropriate report;
    boolean isPlaying = false;
    /**
     * Adapter position of the playing row, or -1. populateFrom reads it to choose the pause or
     * play icon, which is why every playback change calls notifyDataSetChanged.
     */
    int playingPosition = -1;
    /**
     * Play ImageView of the row last tapped. Completion listeners, the timer and NetWorking reset
     * its icon, so a play tap must set it before playback starts.
     */
    ImageView playButton;
    String cat = "";
    /**
     * Maps each sound name to the index i it had inside its own category's items array. It is
     * filled while a category response is parsed and read by processChanges.
     */
    HashMap<String, Integer> locations;
    ArrayList<String> mColors;
    String catID = "45";
    String mCategory = "";
    public Map<String, Integer> mColorMap;
    HashMap<String, String> colorInfo;
    /**
     * Default header colour. The "color" extra replaces it, even with null, and a null or bad
     * value only throws inside the guarded parseColor call.
     */
    String mColor = "#f6a09f";
    /**
     * Set by the play button before a download so that NetWorking starts playback of row
     * playAfterPosition when the file arrives. Row taps and effect taps clear it, so their
     * downloads lead to the editor or effect path instead.
     */
    boolean playAfterFlag = false;
    int playAfterPosition = 0;
    Dialog simpleDialog, simpleDialogSimple;
    /**
     * Mix settings copied from the intent. mixTime is compared with MediaPlayer durations and
     * passed to CountDownTimer, so it is in milliseconds. mixWhichOne is also the request code for
     * the editor.
     */
    boolean isMix = false;
    Double mixTime = 0D;
    int mixWhichOne = 0;
    /**
     * Camera flags passed unchanged to the editor and main screens under "icd" and "ifc".
     */
    boolean isCameraDefined = false;
    boolean isFrontCamera = false;
    Typeface font = null;
    boolean categorySeen = false;
    /**
     * Progress dialog shared by NetWorking, SetGetStar, ReportInappropriate, CopySoundTask and
     * SaveAsM4ATask. Most creators check isShowing first so dialogs do not stack, and several
     * tasks set the field to null after dismissing.
     */
    Dialog waitDialog = null, waitDialogSimple;
    CopySoundTask copySoundTask;
    /**
     * Status label of the row last tapped with the play button, paired with playButton.
     */
    private TextView status = null;
    ShareMenu shareMenu;
    ProgressBarIndeterminate progressBarIndeterminate;
    /**
     * Countdown that stops playback after mixTime milliseconds; endTimer cancels it.
     */
    CountDownTimer prepare;
    SaveAsM4ATask saveAsM4ATask;
    FirebaseAnalytics firebaseAnalytics;
    TrimTask trimTask;
    /**
     * Supplies the wait dialog and the toasts used by the copy and conversion callbacks.
     */
    DialogUtil dialogUtil;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_detail);

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs one "open" event under TAG each time the activity is created.
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        //settings
        pref = getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
        // Falls back to the built-in base URL when the preference holds null or five characters or
        // fewer. For example, a stored "http" (4 characters) is replaced.
        firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5) {
            firstPart = "http://203.0.113.10:9090/DubShow/";
        }

        dialogUtil = new DialogUtil(this);
        // Fills mColorMap before any row is bound.
        populateMap();

        // Loaded once here, then applied to labels, dialogs and buttons through the font field and
        // changeFonts.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        list = (ListView) findViewById(R.id.lvCategory);
        list.setDividerHeight(1);

        // "cat" becomes the header title, "color" the header colour, and "mcat" the category whose
        // sounds are listed. A "mix" key switches on mix mode and brings the time, request code
        // and camera flags.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cat = extras.getString("cat");
            mColor = extras.getString("color");

            if (extras.containsKey("mix")) {
                isMix = true;
                mixTime = extras.getDouble("time");
                mixWhichOne = extras.getInt("whichOne");
                isCameraDefined = extras.getBoolean("icd");
                isFrontCamera = extras.getBoolean("ifc");
            }

            mCategory = extras.getString("mcat");

        }

        ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
        mColors = new ArrayList<String>();
        // The database is opened once for the reads below and closed right after. Later accesses
        // use the same open/read/close bracket, except UpdateSounds, which keeps it open across
        // its background step.
        DubShowApp.database.open();
        colorInfo = new HashMap<String, String>();
        mColors = DubShowApp.database.getColors();
        infos = DubShowApp.database.getSoundsMix(mCategory);
        ArrayList<HashMap<String, String>> result = DubShowApp.database.getSoundIDMix();
        // getSoundIDMix returns three maps in a fixed order: index 0 holds ids, 1 holds local
        // paths and 2 holds star flags.
        sInfo = result.get(0);
        urlInfo = result.get(1);
        starInfo = result.get(2);
        DubShowApp.database.close();
        // false means the rows do not count as server results, so shouldGetFromInternet checks
        // only the cached path and ignores the stored ids.
        adapter = new DetailAdapter(infos, false);

        list.setAdapter(adapter);

        ImageView back = (ImageView) findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });


        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);
        TextView headerTitle = (TextView) findViewById(R.id.tvTitle);
        headerTitle.setTypeface(font);
        // Only a non-blank title colours and labels the header. A title of spaces only leaves the
        // layout defaults in place.
        if (cat != null && cat.replace(" ", "").length() > 0) {
            try {
                headerLayout.setBackgroundColor(Color.parseColor(mColor));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            headerTitle.setText(cat);
        }

    }

    public static Uri resIdToUri(Context context, int resId) {
        return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
                + FORESLASH + resId);
    }


    /**
     * Does nothing when no player exists. Otherwise it frees the player and marks no row as
     * playing. It does not touch the prepare timer; the play button calls endTimer itself.
     */
    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            playingPosition = -1;
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before pausing so its window is not left attached while the
        // activity is hidden.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // Cancelling the sound and report requests makes AsyncTask skip their onPostExecute, so
        // they cannot open dialogs or screens on a paused activity. cancel(true) also interrupts
        // the worker thread.
        if (getSound != null) {
            try {
                getSound.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (report != null) {
            try {
                report.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Playback stops whenever the activity leaves the foreground, so playingPosition returns
        // to -1 and the rows show the play icon when the user comes back.
        stopPlaying();

        stopPlaying();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows on return so they pick up star, path and playing-state changes made
        // while another screen was open.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps lower-case category names to colour resource ids. Names not listed have no entry.
     */
    public void populateMap() {
        mColorMap = new HashMap<String, Integer>();
        mColorMap.put("song", R.color.blue);
        mColorMap.put("aghaye khan", R.color.red);
        mColorMap.put("bache", R.color.green);
        mColorMap.put("cinema", R.color.black);
        mColorMap.put("football", R.color.green);
        mColorMap.put("funny", R.color.red);
        mColorMap.put("kolah ghermezi", R.color.blue);
        mColorMap.put("mosahebe", R.color.green);
    }

    public void showWaitDialog(Context context) {
        // Each call builds a fresh dialog and overwrites waitDialog. Callers therefore check
        // isShowing first, to avoid orphaning a dialog that is still visible.
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView titleTextView = (TextView) waitDialog
                .findViewById(R.id.tvTitle);

        titleTextView.setTypeface(font);

        waitDialog.show();
    }

    public void showWaitDialogSimple(Context context) {
        // Transparent, non-cancelable progress dialog used while TrimTask runs. The back key
        // cannot close it; only its cancel button can.
        waitDialogSimple = new Dialog(context, R.style.Theme_Transparent);
        waitDialogSimple.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialogSimple.setContentView(R.layout.dialog_wait_indeterminate);

        waitDialogSimple.setCancelable(false);

        TextView hint = (TextView) waitDialogSimple
                .findViewById(R.id.tvHint);

        hint.setTypeface(font);

        progressBarIndeterminate = (ProgressBarIndeterminate) waitDialogSimple.findViewById(R.id.progressBarIndeterminate);


        ButtonRectangle cancel = (ButtonRectangle) waitDialogSimple.findViewById(R.id.brCancel);

        changeFonts(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal and cancellation run 100 ms after the tap. The trim task is cancelled
                // only in mix mode, and only when one was started.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        waitDialogSimple.dismiss();

                        if (isMix) {
                            if (trimTask != null) {
                                try {
                                    trimTask.cancel(true);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }, 100);
            }
        });

        waitDialogSimple.show();
    }

    /**
     * True when the system reports an active network that is connected, whether or not it can
     * reach the server.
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
     * Decides whether a row's audio must be downloaded before use. When iFlag is set, a stored id
     * that differs from inf's id forces a download. Otherwise, and whenever iFlag is false, the
     * answer depends only on the cached path in urlInfo. Example: a path whose file holds 8000
     * bytes fails exists, so the result is true; the same file at 20000 bytes gives false.
     */
    public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag) {
        boolean shouldGet = false;
        Log.e("shouldGet", "flag: " + iFlag);
        // The numbered log messages trace which branch decided the result; "7", for example, means
        // the stored id differs from inf's id.
        if (iFlag) {
            Log.e("shouldGet", "0");
            if (sInfo.containsKey(inf.getName())) {
                Log.e("shouldGet", "1");
                // The name is known with the same id, so the download is skipped only when the
                // cached file is present and large enough.
                if (sInfo.get(inf.getName()).equals(inf.getId())) {
                    Log.e("shouldGet", "2");
                    if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
                        Log.e("shouldGet", "3");
                        if (exists(urlInfo.get(inf.getName()))) {
                            shouldGet = false;
                            Log.e("shouldGet", "3");
                        } else {
                            Log.e("shouldGet", "5");
                            shouldGet = true;
                        }
                    } else {
                        Log.e("shouldGet", "6");
                        shouldGet = true;
                    }
                } else {
                    Log.e("shouldGet", "7");
                    shouldGet = true;
                }
            } else {
                Log.e("shouldGet", "8");
                if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
                    Log.e("shouldGet", "9");
                    if (exists(urlInfo.get(inf.getName()))) {
                        shouldGet = false;
                        Log.e("shouldGet", "10");
                    } else {
                        Log.e("shouldGet", "11");
                        shouldGet = true;
                    }
                } else {
                    Log.e("shouldGet", "12");
                    shouldGet = true;
                }
            }
        } else {
            // Without iFlag the stored id is not consulted at all.
            Log.e("shouldGet", "13");
            if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
                Log.e("shouldGet", "14");
                if (exists(urlInfo.get(inf.getName()))) {
                    shouldGet = false;
                    Log.e("shouldGet", "15");
                } else {
                    Log.e("shouldGet", "16");
                    shouldGet = true;
                }
            } else {
                Log.e("shouldGet", "17");
                shouldGet = true;
            }
        }

        Log.e("shouldGet", "result: " + shouldGet);
        return shouldGet;
    }

    // a file of 10000 bytes or less counts as missing
    public boolean exists(String fileUri) {
        File source = new File(fileUri);
        // The length is turned into text and back into an int before the 10000-byte test. A
        // 10001-byte file counts as present; a 10000-byte one does not.
        if (source.exists() && Integer.parseInt(String.valueOf(source.length())) > 10000) {
            return true;
        } else return false;
    }

    /**
     * Formats a count for display. Below 1000 the input string is returned unchanged; thousands
     * get one decimal place and "K", millions one decimal place and "M". Example: "1250" gives
     * 1.25, which HALF_DOWN at one place turns into 1.2, so the result is "1.2K". "1000" gives
     * "1.0K" and "2500000" gives "2.5M". A non-numeric string makes Double.valueOf throw
     * NumberFormatException.
     */
    public String numberToDisplay(String number) {
        String resultString = "";
        Double num = Double.valueOf(number);
        if (num < 1000) {
            resultString = number;
        } else if (num >= 1000 && num < 1000000) {
            Double d = num / 1000;
            Double toBeTruncated = d.doubleValue();

            // new BigDecimal(double) keeps the exact binary value of its argument. So 1150 / 1000,
            // stored as slightly less than 1.15, rounds to 1.1 rather than 1.2.
            Double truncatedDouble = new BigDecimal(toBeTruncated)
                    .setScale(1, BigDecimal.ROUND_HALF_DOWN)
                    .doubleValue();
            resultString = truncatedDouble + "K";
        } else if (num >= 1000000) {
            Double d = num / 1000000;
            Double toBeTruncated = d.doubleValue();

            Double truncatedDouble = new BigDecimal(toBeTruncated)
                    .setScale(1, BigDecimal.ROUND_HALF_DOWN)
                    .doubleValue();
            resultString = truncatedDouble + "M";
        }

        return resultString;
    }

    /**
     * Copies the file at muri to <external storage>/DubShow/temp/ts.m4a and returns that path. It
     * returns "" when reading or writing fails, and a missing source throws FileNotFoundException
     * to the caller. Each call overwrites the previous ts.m4a.
     */
    public String saveAs(String muri) throws FileNotFoundException {
        FileInputStream fIn = new FileInputStream(new File(muri));

        String s = "";
        byte[] buffer;

        try {
            // The whole file is held in memory. The buffer is sized from available() and filled by
            // repeated reads until it is full or a read returns no more bytes.
            buffer = new byte[fIn.available()];
            int off = 0, n;
            while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) off += n;
        } catch (IOException e) {

            return s;
        } finally {
            try {
                fIn.close();
            } catch (IOException e) {
            }
        }

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/temp/";
        boolean exists = (new File(path)).exists();
        // Creates the temp folder and any missing parent folders before writing.
        if (!exists) {
            new File(path).mkdirs();
        }

        String filename = "ts.m4a";

        FileOutputStream save = null;

        try {
            save = new FileOutputStream(path + filename);
            save.write(buffer);
            save.flush();
            save.close();
        } catch (FileNotFoundException e) {
            return s;
        } catch (IOException e) {
            try {
                if (save != null) save.close();
            } catch (IOException e2) {
            }
            return s;
        }
        // Reached only after the write and close have succeeded.
        s = path + filename;
        return s;
    }

    /**
     * Returns one colour string from mColors, or "#1a1a1a" when the list is empty.
     */
    public String getRandomColor() {
        Random r = new Random();


        String s = "";
        if (mColors.size() != 0) {
            // nextInt can be negative, so the sign is flipped before taking the remainder. With 5
            // colours, a draw of -17 becomes 17 and picks index 2.
            int random = r.nextInt();
            if (random < 0)
                random *= -1;
            int index = random % mColors.size();

            s = mColors.get(index);
        } else {
            s = "#1a1a1a";
        }

        return s;
    }

    /**
     * Two-button dialog. Its OK button shows a toast and closes the dialog, and its cancel button
     * just closes it. It writes to the simpleDialog field, which the five-argument overload and
     * showActionDialog also use.
     */
    public void showConfirmDialog(Context context, String title, String message) {
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialog
                .findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialog
                .findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);

        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        // Button captions are set in code here and replace the text from the layout.
        okay.setText("تایید");
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(cancel);
        changeFonts(okay);
        okay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Toast.makeText(VideoMixItems.this, "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
                simpleDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                simpleDialog.dismiss();
            }
        });

        simpleDialog.show();
    }

    /**
     * Walks the view tree depth-first, setting the shared font on text views and recursing into
     * nested ViewGroups.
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

    @Override
    protected void onDestroy() {
        // Cancels the conversion and copy tasks so their callbacks cannot open dialogs or
        // activities after the activity is gone.
        if (saveAsM4ATask != null) {
            try {
                saveAsM4ATask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (copySoundTask != null) {
            try {
                copySoundTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dismissing the dialogs here avoids a leaked-window error when the activity is destroyed.
        // Each dismiss is guarded because the window may already be detached.
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        } catch (Exception e) {

        }

        try {
            if (waitDialogSimple != null && waitDialogSimple.isShowing()) {
                waitDialogSimple.dismiss();
            }
        } catch (Exception e) {

        }

        try {
            if (simpleDialog != null && simpleDialog.isShowing()) {
                simpleDialog.dismiss();
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Trims fileUri between startMilis and endMilis into <external
     * storage>/DubShow/temp/audiotrim.m4a and returns that path. It returns "" when the source
     * file does not exist, and an IOException from the trim reaches the caller. The output name is
     * fixed, so each trim replaces the previous one.
     */
    public String trim(String fileUri, int startMilis, int endMilis) throws IOException {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/temp/";

        File video = new File(fileUri);
        File video1 = new File(path + "audiotrim.m4a");

        String s = "";
        if (video.exists() == true) {
            Log.e("edit", "start: " + startMilis + " end: " + endMilis);
            TrimVideoUtils.startTrim(video, video1, startMilis, endMilis);
            Log.e("edit", "end");
            s = path + "audiotrim.m4a";
        }

        return s;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Results are handled only in mix mode; otherwise the returned data is ignored.
        if (isMix) {
            // The editor was started with request code mixWhichOne, so its OK result is passed
            // back unchanged to whoever started this screen, and this screen closes.
            if (resultCode == RESULT_OK && requestCode == mixWhichOne) {
                setResult(RESULT_OK, data);
                finish();
            } else if (resultCode == RESULT_OK && requestCode == RESULT_MIX) {

                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("uri")) {
                    String uri = extras.getString("uri");
                    String id = extras.getString("id");
                    String name = extras.getString("name");

                    SoundInfo soundInfo = new SoundInfo();
                    soundInfo.setUri(uri);
                    soundInfo.setId(id);
                    soundInfo.setName(name);

                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(uri));
                    intent.putExtra("was_get_content_intent", false);
                    // API 16 and up get the RingdroidEditActivity imported at the top of the file;
                    // older versions get the one in the other package.
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                    } else {
                        intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                    }
                    intent.putExtra("cut", true);
                    intent.putExtra("sid", uri);
                    intent.putExtra("soundId", id);
                    intent.putExtra("soundName", name);
                    // The mix settings this screen received are forwarded unchanged to the editor.
                    intent.putExtra("mix", true);
                    intent.putExtra("whichOne", mixWhichOne);
                    intent.putExtra("time", mixTime);
                    intent.putExtra("icd", isCameraDefined);
                    intent.putExtra("ifc", isFrontCamera);

                    startActivityForResult(intent, mixWhichOne);


                }
            }
        }

    }

    /**
     * Trims a file in the background, then opens the main recording screen with the trimmed file.
     * The cancelable simple wait dialog is shown while it runs.
     */
    public class TrimTask extends AsyncTask<String, Void, Boolean> {
        String file = "";
        double startMilis, endMilis;
        String resultUri = "";
        SoundInfo inf;

        /**
         * end is a boxed Double, so passing null throws NullPointerException when it is unboxed
         * into endMilis.
         */
        public TrimTask(String fileuri, double start, Double end, SoundInfo info) {
            file = fileuri;
            startMilis = start;
            endMilis = end;
            inf = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialogSimple(VideoMixItems.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Millisecond bounds are truncated to int, so 1500.9 becomes 1500. A failure
                // leaves resultUri empty, and no screen is opened.
                resultUri = trim(file, (int) startMilis, (int) endMilis);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (waitDialogSimple != null && waitDialogSimple.isShowing()) {
                waitDialogSimple.dismiss();
            }

            // An empty path, from a missing source or a failed trim, ends here with nothing
            // opened.
            if (resultUri != null && resultUri.length() > 0) {

                Intent i;
                // KitKatMain is used on API 16 and up and GingerMain on older versions. "ms" is
                // set to true, and the sound id and name travel with the file.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    i = new Intent(VideoMixItems.this, KitKatMain.class);
                } else {
                    i = new Intent(VideoMixItems.this, GingerMain.class);
                }
                Bundle extras = new Bundle();
                extras.putString("sid", resultUri);
                extras.putBoolean("ms", true);
                extras.putString("soundId", inf.getId());
                extras.putString("soundName", inf.getName());

                if (isMix) {
                    extras.putBoolean("mix", true);
                    extras.putInt("whichOne", mixWhichOne);
                    extras.putDouble("time", mixTime);
                }

                extras.putBoolean("icd", isCameraDefined);
                extras.putBoolean("ifc", isFrontCamera);

                i.putExtras(extras);

                // In mix mode the main screen is started for result with mixWhichOne, so
                // onActivityResult relays its result. Otherwise it is started plainly.
                if (isMix) {
                    startActivityForResult(i, mixWhichOne);
                } else {
                    startActivity(i);
                }
            }

        }
    }

    /**
     * Dialog variant used for the mix-duration errors. Both buttons only close it, OK after 100 ms
     * and cancel after 200 ms. It is stored in simpleDialogSimple and leaves simpleDialog
     * untouched.
     */
    public void showConfirmDialog(Context context, String title, String message, boolean justInform) {
        simpleDialogSimple = new Dialog(context);
        simpleDialogSimple.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialogSimple.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialogSimple
                .findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialogSimple
                .findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);

        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialogSimple.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialogSimple.findViewById(R.id.bCancel);
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialogSimple.dismiss();
                    }
                }, 100);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialogSimple.dismiss();
                    }
                }, 200);
            }
        });

        // information only: a single confirm button is left
        if (justInform) {
            // INVISIBLE keeps the hidden button's space in the layout, unlike the GONE used by the
            // five-argument overload.
            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }

        simpleDialogSimple.show();
    }

    /**
     * Cancels any earlier countdown, then starts one lasting mixTime milliseconds, with fractions
     * dropped (3000.7 gives 3000). It ticks every second but acts only when it ends.
     */
    private void startTimer() {
        endTimer();
        prepare = new CountDownTimer(mixTime.longValue(), 1000) {
            boolean pFlag = false;

            @Override
            public void onTick(long ms) {
            }

            @Override
            public void onFinish() {

                // At the end the player is stopped and the row state is reset as on playback
                // completion. playButton and status must already have been set by a play tap.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                playButton.setImageResource(R.drawable.play_black);
                status.setText("پخش");
                isPlaying = false;
                playingPosition = -1;

                // Rebinding the rows lets populateFrom clear the pause icon from whichever row
                // showed it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }.start();
    }

    /**
     * Does nothing when no timer was started; cancel errors are only logged.
     */
    private void endTimer() {
        if (prepare != null) {
            try {
                prepare.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Report dialog: OK sends an inappropriate-content report for id 200 ms after the tap,
     * provided a network is connected. With sendData false it becomes an information dialog whose
     * only button closes it.
     */
    public void showConfirmDialog(Context context, String title, String message, final String id, final boolean sendData) {
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialog
                .findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialog
                .findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);

        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        okay.setText("تایید");
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();

                        if (isNetworkConnected()) {
                            //send report here
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                report = new ReportInappropriate(id);
                                report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "InappropriateReport?audio_id=" + id);
                            } else {
                                report = new ReportInappropriate(id);
                                report.execute(firstPart + "InappropriateReport?audio_id=" + id);
                            }
                        } else
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                }, 200);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);

            }
        });

        if (!sendData) {
            cancel.setText("تایید");
            // GONE removes the OK button from the layout, unlike the INVISIBLE used by the
            // four-argument overload.
            okay.setVisibility(View.GONE);
        }

        simpleDialog.show();
    }

    /**
     * Action sheet for one row, with download, share and report entries. The caller supplies
     * shouldGetFromInternet and audioPathSD. When a download is needed a NetWorking task fetches
     * the file; otherwise CopySoundTask copies the cached file at audioPathSD.
     */
    public void showActionDialog(Context context, final SoundInfo inf, final boolean shouldGetFromInternet, final String audioPathSD) {
        simpleDialog = new Dialog(context, R.style.Theme_Transparent);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_more_action);
        LinearLayout root = (LinearLayout) simpleDialog.findViewById(R.id.root);
        // FontUtil applies the app font to the whole sheet at once.
        FontUtil.changeFonts(context, root);
        LinearLayout downloadLayout = (LinearLayout) simpleDialog.findViewById(R.id.llDownload);
        LinearLayout shareLayout = (LinearLayout) simpleDialog.findViewById(R.id.llShare);
        LinearLayout reportLayout = (LinearLayout) simpleDialog.findViewById(R.id.llReport);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View arg0) {
                simpleDialog.dismiss();
                // Download is refused when offline, even when the file is already cached locally.
                if (!CommonTasks.isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                } else {
                    if (shouldGetFromInternet) {
                        // TYPE_DOWNLOAD with background and effectAfter false. NetWorking stores
                        // the fetched file and shows the download toast in its onPostExecute.
                        getSound = new NetWorking(TYPE_DOWNLOAD, inf, false, false);

                        if (CommonTasks.isExecutorPoolAvailable()) {
                            getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                        } else {
                            getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                        }
                    } else {

                        // If CommonTasks already records this id as downloaded, only the toast is
                        // shown. Otherwise the cached file is copied, with the id as the task's
                        // second argument.
                        if (CommonTasks.downloaded(inf.getId())) {
                            Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                        } else {

                            // The prepare callback shows the shared wait dialog unless one is
                            // already visible, and the finish callback dismisses it. A non-empty
                            // result path means the copy succeeded.
                            copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                                @Override
                                public void processFinish(String result) {

                                    if (waitDialog != null && waitDialog.isShowing()) {
                                        waitDialog.dismiss();
                                    }

                                    if (result != null && !result.equals("")) {
                                        Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "دانلود نشد", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new CopySoundTask.CopyTaskPrepare() {
                                @Override
                                public void processPrepare() {
                                    if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                                        waitDialog = dialogUtil.getWaitDialog();
                                        waitDialog.show();
                                    }

                                }
                            });

                            if (CommonTasks.isExecutorPoolAvailable()) {
                                copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPathSD, inf.getId());
                            } else {
                                copySoundTask.execute(audioPathSD, inf.getId());
                            }
                        }
                    }
                }
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View arg0) {
                simpleDialog.dismiss();

                if (!CommonTasks.isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                } else {
                    // Share makes the same cached-or-download choice as download, but ends in a
                    // ShareMenu instead of a toast.
                    if (shouldGetFromInternet) {
                        getSound = new NetWorking(TYPE_SHARE, inf, false, false);
                        if (CommonTasks.isExecutorPoolAvailable()) {
                            getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                        } else {
                            getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                        }
                    } else {


                        if (CommonTasks.downloaded(inf.getId())) {
                            // Already copied: the path CommonTasks.getSharePath gives for this id
                            // is shared. A failure message from ShareMenu is shown as a toast.
                            shareMenu = new ShareMenu(VideoMixItems.this, VideoMixItems.this, CommonTasks.getSharePath(inf.getId()), new ShareMenu.MenuResponse() {
                                @Override
                                public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                    if (success) {
                                        startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                    } else {
                                        Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            shareMenu.show();
                        } else {

                            copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                                @Override
                                public void processFinish(String result) {

                                    if (waitDialog != null && waitDialog.isShowing()) {
                                        waitDialog.dismiss();
                                    }

                                    if (result != null && !result.equals("")) {
                                        // The path of the copied file, returned as result, is the
                                        // file that gets shared.
                                        shareMenu = new ShareMenu(VideoMixItems.this, VideoMixItems.this, result, new ShareMenu.MenuResponse() {
                                            @Override
                                            public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                                if (success) {
                                                    startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                                } else {
                                                    Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        shareMenu.show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "خطا در اشتراک گذاری، دوباره تلاش کنید", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, new CopySoundTask.CopyTaskPrepare() {
                                @Override
                                public void processPrepare() {
                                    if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                                        waitDialog = dialogUtil.getWaitDialog();
                                        waitDialog.show();
                                    }

                                }
                            });

                            if (CommonTasks.isExecutorPoolAvailable()) {
                                copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPathSD, inf.getId());
                            } else {
                                copySoundTask.execute(audioPathSD, inf.getId());
                            }
                        }


                    }
                }

            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The local report table is checked before anything is sent. A sound already
                // reported from this device gets the already-reported toast instead of a second
                // request.
                DubShowApp.database.open();
                boolean reportExists = DubShowApp.database.reportExists(inf.getId());
                DubShowApp.database.close();
                if (!reportExists) {
                    // Connectivity is checked here through CommonTasks, and again with
                    // isNetworkConnected when the delayed runnable runs 200 ms later. Either check
                    // failing shows the offline toast.
                    if (CommonTasks.isNetworkConnected()) {
                        //send report here
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                simpleDialog.dismiss();
                                if (isNetworkConnected()) {
                                    //send report here
                                    Log.e("Report URL", firstPart + "InappropriateReport?audio_id=" + inf.getId());
                                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                                        report = new ReportInappropriate(inf.getId());
                                        report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "InappropriateReport?audio_id=" + inf.getId());
                                    } else {
                                        report = new ReportInappropriate(inf.getId());
                                        report.execute(firstPart + "InappropriateReport?audio_id=" + inf.getId());
                                    }
                                } else
                                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                            }
                        }, 200);


                    } else {
                        simpleDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    simpleDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "شما قبلا این آیتم را گزارش کرده اید.", Toast.LENGTH_LONG).show();
                }

            }
        });

        simpleDialog.show();
    }


    /**
     * Adapter over a list of SoundInfo, with each row bound by DetailHolder.populateFrom.
     * isFromInternet reaches shouldGetFromInternet as iFlag through populateFrom.
     */
    class DetailAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        List<SoundInfo> adapterList = null;
        boolean isFromInternet = false;

        public DetailAdapter(List<SoundInfo> arr, boolean internetFlag) {
            adapterList = arr;
            isFromInternet = internetFlag;
        }

        /**
         * Replaces the contents in place: the list object given to the constructor is emptied and
         * refilled, so any other holder of that list sees the change. It does not call
         * notifyDataSetChanged.
         */
        public void setJSON(List<SoundInfo> arr) {
            adapterList.clear();
            adapterList.addAll(arr);
        }

        /**
         * Walks the rows, removes a row when sInfo has no entry for its name, then refreshes the
         * list.
         */
        public void deleteProcedure() {
            for (int i = 0; i < adapterList.size(); i++) {
                if (!sInfo.containsKey(adapterList.get(i).getName())) {
                    adapterList.remove(i);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Merges a fresh server list into the rows. Rows whose name is in locations take category,
         * id, likes, name and star from infos at that index, and names from infos not yet present
         * are appended. usedNames stops a name from being added twice. For example, with one
         * category, rows [a, b] and infos [b, c]: b is updated, c is appended and a is left as it
         * was.
         */
        public void processChanges(List<SoundInfo> infos) {
            SoundInfo inf = new SoundInfo();
            SoundInfo n = new SoundInfo();

            ArrayList<String> usedNames = new ArrayList<String>();

            for (int i = 0; i < adapterList.size(); i++) {
                inf = adapterList.get(i);
                if (locations.containsKey(inf.getName())) {
                    // locations holds the index the name had in its category's items array, and
                    // infos.get uses it directly.
                    n = infos.get(locations.get(inf.getName()));
                    adapterList.get(i).setCategory(n.getCategory());
                    adapterList.get(i).setId(n.getId());
                    adapterList.get(i).setLikes(n.getLikes());
                    adapterList.get(i).setName(n.getName());
                    adapterList.get(i).setStar(n.getStar());
                    usedNames.add(inf.getName());
                }
            }

            n = new SoundInfo();

            for (int i = 0; i < infos.size(); i++) {
                n = infos.get(i);
                if (!usedNames.contains(n.getName())) {
                    adapterList.add(n);
                    usedNames.add(n.getName());
                }
            }


            notifyDataSetChanged();

        }

        /**
         * A null list reports zero rows.
         */
        @Override
        public int getCount() {
            return adapterList == null ? 0 : adapterList.size();
        }

        @Override
        public SoundInfo getItem(int position) {
            return adapterList.get(position);
        }

        /**
         * Positions serve as item ids; no stable ids are reported.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Adds one to the likes of the first row with this name. The likes string is parsed with
         * Integer.valueOf and stored back as text, so "7" becomes "8". The rows are not refreshed
         * here.
         */
        public void increaseLike(String name) {
            SoundInfo inf = new SoundInfo();
            for (int i = 0; i < adapterList.size(); i++) {
                inf = adapterList.get(i);
                if (inf.getName().equals(name)) {
                    int r = Integer.valueOf(inf.getLikes()) + 1;
                    adapterList.get(i).setLikes(String.valueOf(r));
                    break;
                }
            }
        }

        /**
         * Counterpart of increaseLike that subtracts one, so "8" becomes "7" and "0" becomes "-1".
         */
        public void decreaseLike(String name) {
            SoundInfo inf = new SoundInfo();
            for (int i = 0; i < adapterList.size(); i++) {
                inf = adapterList.get(i);
                if (inf.getName().equals(name)) {
                    int r = Integer.valueOf(inf.getLikes()) - 1;
                    adapterList.get(i).setLikes(String.valueOf(r));
                    break;
                }
            }
        }


        /**
         * A recycled row reuses the DetailHolder kept in its tag. In both branches populateFrom
         * rebinds text, icons and listeners for the new position, because the old listeners
         * captured the previous row's SoundInfo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_detail, null);

                DetailHolder holder = new DetailHolder(convertView);
                SoundInfo cat = getItem(position);
                holder.populateFrom(cat, position, isFromInternet);

                convertView.setTag(holder);
            } else {
                DetailHolder holder = (DetailHolder) convertView.getTag();
                SoundInfo cat = getItem(position);
                holder.populateFrom(cat, position, isFromInternet);
            }

            return convertView;
        }


    }

    /**
     * Holds the views of one list row and binds them to a SoundInfo. Its click listeners capture
     * the bound SoundInfo and iFlag, and the play listener also captures the position.
     */
    public class DetailHolder {
        private TextView catTitle = null, likeNumber = null, mstatus = null;
        private RelativeLayout item = null;
        private ImageView play = null;
        private TextView detail = null;
        private ImageView star = null;
        private ImageView more = null;
        private ImageView effect = null;

        /**
         * Looks up the child views once per inflated row; getView then stores the holder as the
         * row's tag.
         */
        DetailHolder(View v) {
            catTitle = (TextView) v.findViewById(R.id.tvCategory);
            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            play = (ImageView) v.findViewById(R.id.ivPlay);
            star = (ImageView) v.findViewById(R.id.ivStar);
            more = (ImageView) v.findViewById(R.id.ivMore);
            effect = (ImageView) v.findViewById(R.id.ivEffect);
            mstatus = (TextView) v.findViewById(R.id.tvStatus);
            detail = (TextView) v.findViewById(R.id.tvDetail);
            likeNumber = (TextView) v.findViewById(R.id.tvNumber);
        }

        @SuppressLint("InlinedApi")
        void populateFrom(final SoundInfo inf, final int p, final boolean iFlag) {

            // Icon and label follow playingPosition, so after notifyDataSetChanged only the
            // playing row shows the pause state.
            if (playingPosition == p) {
                play.setImageResource(R.drawable.pause_black);
                mstatus.setText("توقف");
            } else {
                play.setImageResource(R.drawable.play_black);
                mstatus.setText("پخش");
            }

            mstatus.setTypeface(font);

            // The selected star and a green like count appear only for an exact "true" flag; a
            // missing name or "false" shows the unselected look.
            if (starInfo.containsKey(inf.getName()) && starInfo.get(inf.getName()).equals("true")) {
                star.setImageResource(R.drawable.star_selected);
                likeNumber.setTextColor(getResources().getColor(R.color.green));
            } else {
                star.setImageResource(R.drawable.star_unselected);
                likeNumber.setTextColor(getResources().getColor(R.color.grayLight));
            }

            // The More button works out at tap time whether a download is needed. It passes the
            // cached path only when no download is needed, and an empty path otherwise.
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
                    String path = "";
                    if (!shouldGetFromInternet) {
                        path = urlInfo.get(inf.getName());
                    }

                    showActionDialog(VideoMixItems.this, inf, shouldGetFromInternet, path);

                }
            });

            // likes are stored as "<like count>-<uploader name>"
            String[] likes_uploadername = null;
            if (inf.getLikes().contains("-"))
                likes_uploadername = inf.getLikes().split("-");

            // "12-xyz" splits into ["12", "xyz"] and shows the uploader text for xyz. "12-0",
            // "12-null", "12-" and a value with no "-" show the category. Only the second piece is
            // used, so "5-a-b" shows a.
            if (likes_uploadername != null && likes_uploadername.length > 1) {
                if (likes_uploadername[1] == null || likes_uploadername[1].equals("0") || likes_uploadername[1].equals("null")) {
                    detail.setText(inf.getCategory());
                } else {
                    // The detail view is made visible only in the uploader case; the category
                    // cases keep whatever visibility the layout or an earlier bind left.
                    detail.setVisibility(View.VISIBLE);
                    detail.setText("آپلود توسط " + likes_uploadername[1]);
                }

            } else {
                detail.setText(inf.getCategory());
            }
            detail.setTypeface(font);

            // Toggles the star on the server: a current "true" flag sends RESET_STAR with
            // TYPE_GET_STAR, and anything else sends SET_STAR with TYPE_SET_STAR. starInfo changes
            // only after SetGetStar sees a success response.
            star.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {

                    boolean setFlag = true;

                    if (starInfo.containsKey(inf.getName())) {
                        if (starInfo.get(inf.getName()).equals("true")) {
                            setFlag = false;
                        } else {
                            setFlag = true;
                        }
                    } else
                        setFlag = true;

                    if (isNetworkConnected()) {
                        //send star here
                        if (setFlag) {
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                new SetGetStar(TYPE_SET_STAR, inf).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + SET_STAR + inf.getId());
                            } else {
                                new SetGetStar(TYPE_SET_STAR, inf).execute(firstPart + SET_STAR + inf.getId());
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                new SetGetStar(TYPE_GET_STAR, inf).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + RESET_STAR + inf.getId());
                            } else {
                                new SetGetStar(TYPE_GET_STAR, inf).execute(firstPart + RESET_STAR + inf.getId());
                            }
                        }

                    } else
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();

                }
            });

            catTitle.setText(inf.getName());
            catTitle.setTypeface(font);

            // A name's colour is picked once at random and cached in colorInfo, so a title keeps
            // its colour when rows are recycled. A random colour that fails to parse is not
            // cached, and a new one is drawn on the next bind.
            if (colorInfo.containsKey(inf.getName())) {
                try {
                    String c = colorInfo.get(inf.getName());
                    catTitle.setTextColor(Color.parseColor(c));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String c = getRandomColor();
                    catTitle.setTextColor(Color.parseColor(c));
                    colorInfo.put(inf.getName(), c);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // Row tap: with a usable cached file the sound goes straight to the cut editor, after
            // a duration check in mix mode. Otherwise it is downloaded with playAfterFlag cleared,
            // so NetWorking continues to the editor.
            item.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {


                    boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
                    if (!shouldGetFromInternet) {
                        if (isMix) {


                            Log.e("Media", urlInfo.get(inf.getName()));
                            // A throwaway MediaPlayer reads the duration in milliseconds and is
                            // released at once. create returns null when the file cannot be
                            // opened, and that case shows the estimation-error dialog.
                            MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                            if (probe != null) {
                                int duration = probe.getDuration();
                                probe.release();
                                // The sound must be strictly longer than mixTime. With mixTime
                                // 5000, a 5000 ms sound gets the size-error dialog and a 5001 ms
                                // sound opens the editor.
                                if (duration > mixTime) {
                                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                    intent.putExtra("was_get_content_intent", false);
                                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                                        intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                    } else {
                                        intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                    }
                                    intent.putExtra("cut", true);
                                    intent.putExtra("sid", urlInfo.get(inf.getName()));
                                    intent.putExtra("soundId", inf.getId());
                                    intent.putExtra("soundName", inf.getName());
                                    intent.putExtra("mix", true);
                                    intent.putExtra("whichOne", mixWhichOne);
                                    intent.putExtra("time", mixTime);
                                    intent.putExtra("icd", isCameraDefined);
                                    intent.putExtra("ifc", isFrontCamera);

                                    startActivityForResult(intent, mixWhichOne);
                                } else {
                                    showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                                }

                            } else {
                                showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                            }
                        } else {
                            // Outside mix mode the editor is still started for result with
                            // mixWhichOne (0 unless set) and the mix extras. onActivityResult
                            // ignores the result because isMix is false.
                            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                            intent.putExtra("was_get_content_intent", false);
                            if (android.os.Build.VERSION.SDK_INT >= 16) {
                                intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                            } else {
                                intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                            }
                            intent.putExtra("cut", true);
                            intent.putExtra("sid", urlInfo.get(inf.getName()));
                            intent.putExtra("soundId", inf.getId());
                            intent.putExtra("soundName", inf.getName());
                            intent.putExtra("mix", true);
                            intent.putExtra("whichOne", mixWhichOne);
                            intent.putExtra("time", mixTime);
                            intent.putExtra("icd", isCameraDefined);
                            intent.putExtra("ifc", isFrontCamera);

                            startActivityForResult(intent, mixWhichOne);
                        }

                    } else {
                        if (isNetworkConnected()) {
                            // Cleared so that the finished download opens the editor rather than
                            // starting playback.
                            playAfterFlag = false;
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                            } else {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            // Play toggle with three cases: this row is playing (stop it), another row is playing
            // (stop that one and play this one), or nothing is playing (play this one). When the
            // file is not cached, playback stops and the sound is downloaded with playAfterFlag
            // set, so NetWorking starts it when it arrives.
            play.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {
                    // A pending download from an earlier tap is cancelled first, so its
                    // onPostExecute cannot start a second sound.
                    if (getSound != null) {
                        try {
                            getSound.cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Stored so that completion listeners, the timer and NetWorking update this
                    // row's button and label.
                    playButton = (ImageView) view;

                    status = mstatus;

                    if (!shouldGetFromInternet(inf, iFlag)) {
                        if (isPlaying && playingPosition == p) {
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                                endTimer();
                            }
                            playButton.setImageResource(R.drawable.play_black);
                            mstatus.setText("پخش");
                            playingPosition = -1;
                            isPlaying = false;

                        } else if (isPlaying) {
                            // Another row is playing. Its player is freed here, and its icon is
                            // corrected by the notifyDataSetChanged after this block.
                            if (MainActivity.debug) {
                                Log.e("mmplay", "2");
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                                endTimer();
                            }
                            isPlaying = false;

                            boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);

                            if (!shouldGetFromInternet) {
                                // MediaPlayer.create returns null when the file cannot be played,
                                // and that case goes to the editor path below instead of playing.
                                mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                                if (mediaPlayer != null) {
                                    // On natural completion the row is reset and the list is
                                    // rebound, so the pause icon clears.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer player) {
                                            playButton.setImageResource(R.drawable.play_black);
                                            mstatus.setText("پخش");
                                            isPlaying = false;
                                            playingPosition = -1;

                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    });

                                    mediaPlayer.start();

                                    playButton.setImageResource(R.drawable.pause_black);
                                    mstatus.setText("توقف");
                                    playingPosition = p;
                                    isPlaying = true;

                                } else {
                                    // Unplayable cached file in mix mode: the duration probe runs
                                    // again, and if it also fails the estimation-error dialog is
                                    // shown.
                                    if (isMix) {
                                        Log.e("Media", urlInfo.get(inf.getName()));
                                        MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                                        if (probe != null) {
                                            int duration = probe.getDuration();
                                            probe.release();
                                            if (duration > mixTime) {
                                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                                intent.putExtra("was_get_content_intent", false);
                                                if (android.os.Build.VERSION.SDK_INT >= 16) {
                                                    intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                                } else {
                                                    intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                                }
                                                intent.putExtra("cut", true);
                                                intent.putExtra("sid", urlInfo.get(inf.getName()));
                                                intent.putExtra("soundId", inf.getId());
                                                intent.putExtra("soundName", inf.getName());
                                                intent.putExtra("mix", true);
                                                intent.putExtra("whichOne", mixWhichOne);
                                                intent.putExtra("time", mixTime);
                                                intent.putExtra("icd", isCameraDefined);
                                                intent.putExtra("ifc", isFrontCamera);

                                                startActivityForResult(intent, mixWhichOne);
                                            } else {
                                                showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                                            }

                                        } else {
                                            showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                                        }
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                        intent.putExtra("was_get_content_intent", false);
                                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                                            intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                        } else {
                                            intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                        }
                                        intent.putExtra("cut", true);
                                        intent.putExtra("sid", urlInfo.get(inf.getName()));
                                        intent.putExtra("soundId", inf.getId());
                                        intent.putExtra("soundName", inf.getName());
                                        intent.putExtra("mix", true);
                                        intent.putExtra("whichOne", mixWhichOne);
                                        intent.putExtra("time", mixTime);
                                        intent.putExtra("icd", isCameraDefined);
                                        intent.putExtra("ifc", isFrontCamera);

                                        startActivityForResult(intent, mixWhichOne);
                                    }

                                }
                            }

                        } else {
                            // Nothing is playing: the same play-or-open-editor logic as the branch
                            // above.
                            boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);

                            if (!shouldGetFromInternet) {
                                mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                                if (mediaPlayer != null) {
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer player) {
                                            playButton.setImageResource(R.drawable.play_black);
                                            mstatus.setText("پخش");
                                            isPlaying = false;
                                            playingPosition = -1;

                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    });

                                    mediaPlayer.start();

                                    playButton.setImageResource(R.drawable.pause_black);
                                    mstatus.setText("توقف");
                                    playingPosition = p;
                                    isPlaying = true;

                                } else {
                                    if (isMix) {
                                        Log.e("Media", urlInfo.get(inf.getName()));
                                        MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                                        if (probe != null) {
                                            int duration = probe.getDuration();
                                            probe.release();
                                            if (duration > mixTime) {
                                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                                intent.putExtra("was_get_content_intent", false);
                                                if (android.os.Build.VERSION.SDK_INT >= 16) {
                                                    intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                                } else {
                                                    intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                                }
                                                intent.putExtra("cut", true);
                                                intent.putExtra("sid", urlInfo.get(inf.getName()));
                                                intent.putExtra("soundId", inf.getId());
                                                intent.putExtra("soundName", inf.getName());
                                                intent.putExtra("mix", true);
                                                intent.putExtra("whichOne", mixWhichOne);
                                                intent.putExtra("time", mixTime);
                                                intent.putExtra("icd", isCameraDefined);
                                                intent.putExtra("ifc", isFrontCamera);

                                                startActivityForResult(intent, mixWhichOne);
                                            } else {
                                                showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                                            }

                                        } else {
                                            showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                                        }
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                        intent.putExtra("was_get_content_intent", false);
                                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                                            intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                        } else {
                                            intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                        }
                                        intent.putExtra("cut", true);
                                        intent.putExtra("sid", urlInfo.get(inf.getName()));
                                        intent.putExtra("soundId", inf.getId());
                                        intent.putExtra("soundName", inf.getName());
                                        intent.putExtra("mix", true);
                                        intent.putExtra("whichOne", mixWhichOne);
                                        intent.putExtra("time", mixTime);
                                        intent.putExtra("icd", isCameraDefined);
                                        intent.putExtra("ifc", isFrontCamera);

                                        startActivityForResult(intent, mixWhichOne);
                                    }

                                }
                            }
                        }
                        // The rebind refreshes the visible rows from playingPosition, which is how
                        // the previously playing row loses its pause icon.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else if (isPlaying) {
                        // File not cached while something is playing: the old sound is stopped
                        // before the new one is fetched.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            endTimer();
                        }
                        isPlaying = false;
                        playingPosition = -1;
                        playButton.setImageResource(R.drawable.play_black);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // playAfterPosition is recorded even when offline, but only a download
                        // that starts will read it.
                        playAfterPosition = p;
                        if (isNetworkConnected()) {
                            playAfterFlag = true;
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                            } else {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Nothing is playing and the file is not cached: download it, then play it
                        // at this position.
                        playAfterPosition = p;
                        if (isNetworkConnected()) {
                            playAfterFlag = true;
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                            } else {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, false);
                                getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });

            // The effect button is shown when CommonTasks.isAboveJellyBean() is true; otherwise it
            // keeps the visibility set by the layout.
            if (CommonTasks.isAboveJellyBean()) {
                effect.setVisibility(View.VISIBLE);
            }
            // Effect tap: a cached sound longer than mixTime is converted by SaveAsM4ATask, then
            // to WAV by CommonTasks.saveSongAsWAV, and the WAV path opens EffectActivity for
            // RESULT_MIX. An uncached sound is downloaded with effectAfter set, and NetWorking
            // then runs the same chain.
            effect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
                    final String uri;
                    boolean cont = false;
                    if (!shouldGetFromInternet) {
                        MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                        if (probe != null) {
                            int duration = probe.getDuration();
                            probe.release();
                            // Same strict duration test as the editor paths, applied in both
                            // modes. Outside mix mode mixTime stays 0, so any positive duration
                            // passes.
                            if (duration > mixTime) {
                                cont = true;
                            } else {
                                showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                            }
                        } else {
                            showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                        }

                        if (cont) {
                            uri = urlInfo.get(inf.getName());
                            saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
                                @Override
                                public void processFinish(String result) {
                                    // A null or empty result means the M4A step failed, so the
                                    // wait dialog from processPrepare is closed and an error toast
                                    // is shown.
                                    if (result != null && !result.equals("")) {
                                        CommonTasks commonTasks = new CommonTasks(getApplicationContext());
                                        commonTasks.saveSongAsWAV(result, new CommonTasks.OnStart() {
                                            @Override
                                            public void onAction() {
                                                Log.e("saveSong", "start");
                                            }
                                        }, new CommonTasks.OnFinish() {
                                            @Override
                                            public void onAction(String path) {
                                                Log.e("saveSong", "end. path:" + path);
                                                // The wait dialog from processPrepare stays up
                                                // through both conversion steps and closes only here
                                                // or on failure.
                                                if (waitDialog != null && waitDialog.isShowing()) {
                                                    waitDialog.dismiss();
                                                }
                                                if (path != null && !path.equals("")) {
                                                    Intent intent = new Intent(VideoMixItems.this, EffectActivity.class);
                                                    intent.putExtra("soundId", inf.getId());
                                                    intent.putExtra("soundName", inf.getName());
                                                    intent.putExtra("mix", true);
                                                    intent.putExtra("KEY_PATH_AUDIO", path);
                                                    // RESULT_MIX makes onActivityResult route
                                                    // EffectActivity's result into the cut editor.
                                                    startActivityForResult(intent, RESULT_MIX);
                                                } else {
                                                    dialogUtil.showToast("خطا در پردازش صدا");
                                                }
                                            }
                                        });
                                    } else {
                                        if (waitDialog != null && waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                        }
                                        dialogUtil.showToast("خطا در پردازش صدا");
                                    }
                                }
                            }, new SaveAsM4ATask.SaveAsTaskPrepare() {
                                @Override
                                public void processPrepare() {
                                    // Unlike the copy callbacks, this replaces waitDialog without
                                    // checking whether one is already showing.
                                    waitDialog = dialogUtil.getWaitDialog();
                                    waitDialog.show();
                                }
                            });

                            if (CommonTasks.isExecutorPoolAvailable()) {
                                saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                            } else {
                                saveAsM4ATask.execute(uri);
                            }
                        }
                    } else {
                        if (isNetworkConnected()) {
                            playAfterFlag = false;
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                // effectAfter true with playAfterFlag false sends the finished
                                // download down the effect chain in NetWorking.
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, true);
                                getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                            } else {
                                getSound = new NetWorking(TYPE_GET_SOUND, inf, false, true);
                                getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                            }
                        } else {

                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        }

    }

    /**
     * Background request task whose type decides the work: TYPE_GET_SOUND downloads a mix sound,
     * TYPE_DOWNLOAD and TYPE_SHARE download a copy by id, and other types fetch a JSON array.
     * onPostExecute stores the result and continues the user's action.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {

        JSONArray jsonArray = null;
        SoundInfo inf = new SoundInfo();
        String path = "";
        String playingPath = "";
        int type;
        boolean background = false;
        boolean effectAfter = false;

        /**
         * bg hides the progress bar for JSON requests and marks a refresh for processChanges.
         * effectAfter selects the effect chain after a sound download.
         */
        public NetWorking(int t, SoundInfo i, boolean bg, boolean effectAfter) {
            type = t;
            inf = i;
            background = bg;
            this.effectAfter = effectAfter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Sound-fetching types show the wait dialog. JSON types show the progress bar and
            // reload the three maps, so later checks use the current database contents.
            if (type == TYPE_GET_SOUND || type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                    showWaitDialog(VideoMixItems.this);
                }
            } else {
                if (!background)
                    progressBar.setVisibility(View.VISIBLE);
                DubShowApp.database.open();
                ArrayList<HashMap<String, String>> result = DubShowApp.database.getSoundIDMix();
                sInfo = result.get(0);
                urlInfo = result.get(1);
                starInfo = result.get(2);
                DubShowApp.database.close();
            }

        }

        @Override
        protected Void doInBackground(String... urls) {

            JSONParser jsonparser = new JSONParser();

            if (type == TYPE_GET_SOUND) {
                // urls[0] is the request URL and urls[1] the sound name. The returned local path
                // becomes inf's uri, and onPostExecute treats a blank path as failure.
                path = jsonparser.DownloadSound(urls[0], urls[1]);
                inf.setUri(path);
            } else if (type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                // Download and share use the id-based download; the name in urls[1] is not read
                // here.
                path = jsonparser.DownloadSoundWithExtension(urls[0], inf.getId(), false);
                inf.setUri(path);
            } else {
                jsonArray = jsonparser.getJSONFromUrl(urls[0]);
            }

            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {


            // Only the JSON request types set jsonArray, so this block is skipped after sound
            // downloads.
            if (jsonArray != null) {
                if (MainActivity.debug)
                    Log.e("jsonArray", jsonArray.toString());
                try {

                    switch (type) {
                        case TYPE_GET_CATEGORY_ITEMS: {

                            if (jsonArray.length() > 0) {
                                ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
                                locations = new HashMap<String, Integer>();
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    // Response shape: an array of categories, each with a "name"
                                    // and an "items" array whose entries carry id, name,
                                    // like_count and uploader_name.
                                    JSONArray mJsonArray = jsonArray.getJSONObject(j).getJSONArray("items");
                                    String mCategory = jsonArray.getJSONObject(j).getString("name");
                                    JSONObject json = new JSONObject();
                                    for (int i = 0; i < mJsonArray.length(); i++) {
                                        json = mJsonArray.getJSONObject(i);

                                        SoundInfo info = new SoundInfo();
                                        info.setId(json.getString("id"));
                                        info.setName(json.getString("name"));
                                        // Likes and uploader are packed into one string,
                                        // "like_count-uploader_name", which populateFrom later
                                        // splits on "-".
                                        info.setLikes(json.getString("like_count") + "-" + json.getString("uploader_name"));
                                        info.setCategory(mCategory);

                                        infos.add(info);

                                        // Records i, the position inside this category's items
                                        // array.
                                        locations.put(info.getName(), i);

                                    }

                                }

                                // A background refresh first merges the existing rows with
                                // processChanges. In both cases a new adapter over infos then
                                // replaces the list's adapter.
                                if (background && adapter != null) {

                                    adapter.processChanges(infos);
                                }

                                adapter = new DetailAdapter(infos, false);
                                list.setAdapter(adapter);
                            }

                            break;
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (type == TYPE_GET_SOUND) {

                // A blank uri means the download failed, and the else branch shows the
                // server-error toast.
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
                    // The new path goes to the database and to urlInfo, so the next
                    // shouldGetFromInternet finds the file locally.
                    DubShowApp.database.updateSoundUriMix(inf.getName(), inf.getUri());
                    urlInfo.put(inf.getName(), inf.getUri());
                    DubShowApp.database.close();

                    // Started from the play button: the file plays now, and playAfterPosition
                    // becomes the playing row.
                    if (playAfterFlag) {
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                        if (mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer player) {
                                    playButton.setImageResource(R.drawable.play_black);
                                    if (status != null) {
                                        status.setText("پخش");
                                    }
                                    isPlaying = false;
                                    playingPosition = -1;

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            });

                            try {
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                            } catch (IllegalArgumentException e) {

                            } catch (Exception e) {

                            } finally {
                                // waitDialog is set to null even if dismissing threw, so the next
                                // task builds a new dialog.
                                waitDialog = null;
                            }
                            mediaPlayer.start();
                            if (playButton != null) {
                                playButton.setImageResource(R.drawable.pause_black);
                            }
                            if (status != null) {
                                status.setText("توقف");
                            }
                            playingPosition = playAfterPosition;
                            isPlaying = true;

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // The file could not be played, so the code falls back to the editor,
                            // with the mix-duration check in mix mode.
                            try {
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.dismiss();
                                }
                            } catch (IllegalArgumentException e) {

                            } catch (Exception e) {

                            } finally {
                                waitDialog = null;
                            }
                            if (isMix) {
                                Log.e("Media", urlInfo.get(inf.getName()));
                                MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                                if (probe != null) {
                                    int duration = probe.getDuration();
                                    probe.release();
                                    if (duration > mixTime) {
                                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                        intent.putExtra("was_get_content_intent", false);
                                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                                            intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                        } else {
                                            intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                        }
                                        intent.putExtra("cut", true);
                                        intent.putExtra("sid", urlInfo.get(inf.getName()));
                                        intent.putExtra("soundId", inf.getId());
                                        intent.putExtra("soundName", inf.getName());
                                        intent.putExtra("mix", true);
                                        intent.putExtra("whichOne", mixWhichOne);
                                        intent.putExtra("time", mixTime);
                                        intent.putExtra("icd", isCameraDefined);
                                        intent.putExtra("ifc", isFrontCamera);

                                        startActivityForResult(intent, mixWhichOne);
                                    } else {
                                        showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                                    }

                                } else {
                                    showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                intent.putExtra("was_get_content_intent", false);
                                if (android.os.Build.VERSION.SDK_INT >= 16) {
                                    intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                } else {
                                    intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                }
                                intent.putExtra("cut", true);
                                intent.putExtra("sid", urlInfo.get(inf.getName()));
                                intent.putExtra("soundId", inf.getId());
                                intent.putExtra("soundName", inf.getName());
                                intent.putExtra("mix", true);
                                intent.putExtra("whichOne", mixWhichOne);
                                intent.putExtra("time", mixTime);
                                intent.putExtra("icd", isCameraDefined);
                                intent.putExtra("ifc", isFrontCamera);

                                startActivityForResult(intent, mixWhichOne);
                            }

                        }

                        // Cleared once the play-after download has been handled.
                        playAfterFlag = false;

                    } else if (effectAfter) {

                        // Effect chain after a download: duration check, then M4A and WAV
                        // conversion, then EffectActivity for RESULT_MIX.
                        final String uri;
                        boolean cont = false;

                        uri = urlInfo.get(inf.getName());

                        // The probe reads the urlInfo entry that was set to inf's uri just above.
                        MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));

                        Log.e("Media", "" + Uri.parse(inf.getUri()));
                        if (probe != null) {
                            int duration = probe.getDuration();
                            probe.release();
                            if (duration > mixTime) {
                                cont = true;
                            } else {
                                showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                            }
                        } else {
                            showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                        }

                        // When the duration check fails the wait dialog is closed here, because no
                        // conversion will run to close it.
                        if (!cont) {

                            if (waitDialog != null && waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }

                        } else {

                            // the wait dialog stays up until the converted sound is ready
                            saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
                                @Override
                                public void processFinish(String result) {
                                    if (result != null && !result.equals("")) {
                                        CommonTasks commonTasks = new CommonTasks(getApplicationContext());
                                        commonTasks.saveSongAsWAV(result, new CommonTasks.OnStart() {
                                            @Override
                                            public void onAction() {
                                                Log.e("saveSong", "start");
                                            }
                                        }, new CommonTasks.OnFinish() {
                                            @Override
                                            public void onAction(String path) {
                                                Log.e("saveSong", "end. path:" + path);
                                                if (waitDialog != null && waitDialog.isShowing()) {
                                                    waitDialog.dismiss();
                                                }
                                                if (path != null && !path.equals("")) {
                                                    Intent intent = new Intent(VideoMixItems.this, EffectActivity.class);
                                                    intent.putExtra("soundId", inf.getId());
                                                    intent.putExtra("soundName", inf.getName());
                                                    intent.putExtra("mix", true);
                                                    intent.putExtra("KEY_PATH_AUDIO", path);
                                                    startActivityForResult(intent, RESULT_MIX);
                                                } else {
                                                    dialogUtil.showToast("خطا در پردازش صدا");
                                                }
                                            }
                                        });

                                    } else {
                                        if (waitDialog != null && waitDialog.isShowing()) {
                                            waitDialog.dismiss();
                                        }
                                        dialogUtil.showToast("خطا در پردازش صدا");
                                    }
                                }
                            }, new SaveAsM4ATask.SaveAsTaskPrepare() {
                                // Nothing to prepare: the download's wait dialog is still showing
                                // and stays up for the conversions.
                                @Override
                                public void processPrepare() {
                                }
                            });

                            if (CommonTasks.isExecutorPoolAvailable()) {
                                saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                            } else {
                                saveAsM4ATask.execute(uri);
                            }
                        }
                    } else {
                        // Neither play nor effect: the cut editor opens, with the duration check
                        // in mix mode.
                        try {
                            if (waitDialog != null && waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {

                        } catch (Exception e) {

                        } finally {
                            waitDialog = null;
                        }
                        if (isMix) {
                            MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
                            Log.e("Media", "" + Uri.parse(inf.getUri()));
                            if (probe != null) {
                                int duration = probe.getDuration();
                                probe.release();
                                if (duration > mixTime) {
                                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                                    intent.putExtra("was_get_content_intent", false);
                                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                                        intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                                    } else {
                                        intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                                    }
                                    intent.putExtra("cut", true);
                                    intent.putExtra("sid", urlInfo.get(inf.getName()));
                                    intent.putExtra("soundId", inf.getId());
                                    intent.putExtra("soundName", inf.getName());
                                    intent.putExtra("mix", true);
                                    intent.putExtra("whichOne", mixWhichOne);
                                    intent.putExtra("time", mixTime);
                                    intent.putExtra("icd", isCameraDefined);
                                    intent.putExtra("ifc", isFrontCamera);

                                    startActivityForResult(intent, mixWhichOne);
                                } else {
                                    showConfirmDialog(VideoMixItems.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", true);
                                }

                            } else {
                                showConfirmDialog(VideoMixItems.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", true);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(urlInfo.get(inf.getName())));
                            intent.putExtra("was_get_content_intent", false);
                            if (android.os.Build.VERSION.SDK_INT >= 16) {
                                intent.setClass(VideoMixItems.this, RingdroidEditActivity.class);
                            } else {
                                intent.setClass(VideoMixItems.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
                            }
                            intent.putExtra("cut", true);
                            intent.putExtra("sid", urlInfo.get(inf.getName()));
                            intent.putExtra("soundId", inf.getId());
                            intent.putExtra("soundName", inf.getName());
                            intent.putExtra("mix", true);
                            intent.putExtra("whichOne", mixWhichOne);
                            intent.putExtra("time", mixTime);
                            intent.putExtra("icd", isCameraDefined);
                            intent.putExtra("ifc", isFrontCamera);

                            startActivityForResult(intent, mixWhichOne);
                        }
                    }

                } else {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
                }


            } else if (type == TYPE_DOWNLOAD || type == TYPE_SHARE) {

                // Download and share: the wait dialog closes first, then a successful file is
                // recorded.
                try {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {

                } catch (Exception e) {

                } finally {
                    waitDialog = null;
                }

                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();

                    // A known name only has its path updated. A new name is inserted and added to
                    // all three maps, so later taps treat it as cached.
                    if (sInfo != null && sInfo.containsKey(inf.getName())) {
                        DubShowApp.database.updateSoundUri(inf.getName(), inf.getUri());
                        urlInfo.put(inf.getName(), inf.getUri());
                    } else {
                        DubShowApp.database.insertSound(inf);
                        sInfo.put(inf.getName(), inf.getId());
                        urlInfo.put(inf.getName(), inf.getUri());
                        starInfo.put(inf.getName(), inf.getStar());
                    }
                    DubShowApp.database.close();

                    // Download ends with a toast naming the folder; share opens a ShareMenu on the
                    // fetched file.
                    if (type == TYPE_DOWNLOAD) {
                        Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                    } else {
                        shareMenu = new ShareMenu(VideoMixItems.this, VideoMixItems.this, inf.getUri(), new ShareMenu.MenuResponse() {
                            @Override
                            public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                if (success) {
                                    startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                } else {
                                    Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        shareMenu.show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
                }

            } else {
                // JSON request types only hide the progress bar shown in onPreExecute.
                progressBar.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Adds or removes the star for one sound on the server. On success it mirrors the new flag
     * into starInfo and the database: TYPE_SET_STAR writes "true" and TYPE_GET_STAR writes
     * "false".
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = null;
        SoundInfo inf = new SoundInfo();
        String path = "";
        int type;

        public SetGetStar(int t, SoundInfo i) {
            type = t;
            inf = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the shared wait dialog unless one is already up.
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(VideoMixItems.this);
            }


        }

        @Override
        protected Void doInBackground(String... urls) {

            JSONParser jsonparser = new JSONParser();
            jsonObject = jsonparser.getJSONFrom(urls[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            if (jsonObject != null) {
                if (MainActivity.debug)
                    Log.e("jsonObject", jsonObject.toString());
                try {

                    switch (type) {
                        case TYPE_SET_STAR: {
                            // Only a response with "success" true changes anything; a false or
                            // missing flag leaves the star as it was.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                starInfo.put(inf.getName(), "true");
                                DubShowApp.database.open();
                                // The row's current likes string is written along with the flag;
                                // the like count itself is not changed here.
                                DubShowApp.database.updateSoundStarMix(inf.getName(), "true", inf.getLikes());
                                DubShowApp.database.close();
                                // Rebinding redraws the star icon from the updated starInfo.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        case TYPE_GET_STAR: {
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                starInfo.put(inf.getName(), "false");
                                DubShowApp.database.open();
                                DubShowApp.database.updateSoundStarMix(inf.getName(), "false", inf.getLikes());
                                DubShowApp.database.close();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null object means the request or the parse failed, so the connection-error
                // toast is shown.
                Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
            }

            // The dialog is dismissed and the field cleared in every outcome, including JSON
            // errors.
            try {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {

            } catch (Exception e) {

            } finally {
                waitDialog = null;
            }

        }
    }

    /**
     * Sends one inappropriate-content report and, on success, records the id locally, which is the
     * record the reportExists check in showActionDialog reads.
     */
    private class ReportInappropriate extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = null;
        String reportedId = "";

        public ReportInappropriate(String id) {
            reportedId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(VideoMixItems.this);
            }

        }

        @Override
        protected Void doInBackground(String... urls) {

            JSONParser parser = new JSONParser();
            jsonObject = parser.getJSONFrom(urls[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (jsonObject != null) {
                try {
                    Log.e("Result Report: ", jsonObject.toString());
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        DubShowApp.database.open();
                        // Stored only after the server confirms, so a failed report can be sent
                        // again.
                        DubShowApp.database.insertReport(reportedId);
                        DubShowApp.database.close();
                        Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
            }

            // Closes the shared wait dialog whatever the outcome.
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

        }
    }

    /**
     * Syncs the database's mix sounds with a server list, then reloads the maps and, when
     * requested, the list. The database is opened in onPreExecute and closed only in
     * onPostExecute, so it stays open across the background step.
     */
    private class UpdateSounds extends AsyncTask<Void, Void, Void> {

        ArrayList<SoundInfo> infos = null;
        ArrayList<String> dInfos = null;
        boolean bgFlag = false;

        /**
         * bg true keeps the current adapter after the reload.
         */
        public UpdateSounds(ArrayList<SoundInfo> inf, boolean bg) {
            infos = inf;
            bgFlag = bg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            DubShowApp.database.open();

        }

        @Override
        protected Void doInBackground(Void... urls) {

            ArrayList<String> usedNames = new ArrayList<String>();
            SoundInfo inf = new SoundInfo();
            dInfos = new ArrayList<String>();

            // Each server sound is written: a known name with the same id is updated with false, a
            // known name with a changed id with true, and an unknown name is inserted. In all
            // three cases sInfo takes the server id.
            for (int i = 0; i < infos.size(); i++) {
                inf = infos.get(i);
                if (sInfo.containsKey(inf.getName())) {
                    usedNames.add(inf.getName());
                    if (sInfo.get(inf.getName()).equals(inf.getId())) {
                        sInfo.put(inf.getName(), inf.getId());
                        DubShowApp.database.updateSoundMix(inf, false);
                    } else {
                        sInfo.put(inf.getName(), inf.getId());
                        DubShowApp.database.updateSoundMix(inf, true);
                    }
                } else {
                    usedNames.add(inf.getName());
                    sInfo.put(inf.getName(), inf.getId());
                    DubShowApp.database.insertSoundMix(inf);
                }
            }

            String deletedOnes = "";

            // remove stored sounds that are gone from the server and were never downloaded
            ArrayList<String> k = new ArrayList<String>();
            Set<String> keys = urlInfo.keySet();
            k.addAll(keys);
            // Example: stored names a (no path) and b (path set), with neither in the server list.
            // a is removed from the database and listed in dInfos; b is kept because it has a
            // downloaded file.
            for (int i = 0; i < k.size(); i++) {
                deletedOnes = k.get(i);
                if (!usedNames.contains(deletedOnes)) {
                    if (urlInfo.get(deletedOnes) == null || urlInfo.get(deletedOnes).length() <= 0) {
                        dInfos.add(deletedOnes);
                        DubShowApp.database.removeSoundMix(deletedOnes);
                    }

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void mresult) {

            ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
            // Reloads the rows for cat and all three maps before the database closes.
            infos.addAll(DubShowApp.database.getSoundsMix(cat));
            ArrayList<HashMap<String, String>> result = DubShowApp.database.getSoundIDMix();
            sInfo = result.get(0);
            urlInfo = result.get(1);
            starInfo = result.get(2);
            DubShowApp.database.close();


            if (!bgFlag) {
                adapter = new DetailAdapter(infos, false);
                list.setAdapter(adapter);
            }

        }
    }

}
