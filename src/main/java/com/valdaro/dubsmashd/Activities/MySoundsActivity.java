/*
 * Shows the user's own saved sounds in a paged list read from the app database. Each row can be
 * played, deleted, opened on the recording screen or sent through a voice-effect pipeline, and new
 * sounds are added by picking an audio file or by extracting the audio track of an MP4 clip. When
 * started with a "mix" extra, choosing a sound instead uploads it to a conversion endpoint,
 * downloads the converted preview and opens a waveform editor in cut mode, and results are passed
 * back to the launching screen. Background work runs in AsyncTasks that share activity fields
 * (wait dialogs, byte counters, progress, the MediaPlayer, the playing row) with the UI thread,
 * and onActivityResult routes each returned request code to the next step. Clip import requires
 * the golden flag in SharedPreferences, no pending ad according to AdManager, or a watched
 * rewarded video.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.ServiceReveiver.TrimVideoUtils;
import com.valdaro.dubsmashd.Tasks.SaveAsM4ATask;
import com.valdaro.ringdroid.kk.KitKatMain;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class MySoundsActivity extends Activity implements LimitedVersionDialog.SelectOption {

    /**
     * Request code for the editor opened outside mix mode; a RESULT_OK reply with this code is
     * forwarded to this activity's caller, which then finishes this activity.
     */
    private static final int REQUEST_CODE_EDIT = 101010;
    public static String TAG = MySoundsActivity.class.getSimpleName();

    /**
     * Request code for EffectActivity in mix mode; its reply carries "uri", "id" and "name" extras
     * that go through the duration check and upload in onActivityResult.
     */
    private final Integer RESULT_MIX = 1001;
    /**
     * Mix-mode state copied from the launching intent's "time", "whichOne", "icd" and "ifc" extras
     * in onCreate and forwarded to the screens opened from here; mixWhichOne also serves as the
     * request code for those launches. Outside mix mode mixTime stays 0.0, so any sound with a
     * positive duration passes the length checks.
     */
    boolean isMix = false;
    Double mixTime = 0.0;
    int mixWhichOne = 0;
    boolean isCameraDefined = false;
    boolean isFrontCamera = false;

    /**
     * Paging flags. loadingMore is true from a loadData task's onPreExecute until its
     * onPostExecute. noMoreSound is set once totalCount no longer exceeds the page size. The
     * scroll listener starts a new page only when both are false.
     */
    boolean loadingMore = false;
    boolean noMoreSound = false;
    int totalCount = 0;

    SharedPreferences setting;
    ListView list;
    public SoundAdapter adapter = null;
    /**
     * Number of rows requested from the database. Each load not coming from onResume adds 10
     * before querying, so the first load from onCreate asks for 20 rows.
     */
    private int NumberOfLoading = 10;
    View footerView;
    /**
     * Adapter position of the row whose sound is playing, or -1 when nothing plays; populateFrom
     * reads it to draw the pause icon on that row alone.
     */
    int playingPosition = -1;
    Typeface font = null;
    boolean isPlaying = false;
    MediaPlayer mediaPlayer = null;
    ImageView playButton;
    /**
     * Request codes for the system audio picker and video picker; their replies are handled in the
     * first two branches of onActivityResult.
     */
    private int PICK_SOUND_ACTIVITY_REQUEST_CODE = 200;
    private int PICK_CLIP_ACTIVITY_REQUEST_CODE = 300;
    String fileUri = "";
    boolean isGolden = false;
    TextView hint;
    ImageView add;
    ProgressBarDeterminate progreesBarDeterminate;
    Dialog simpleDialog;
    Dialog chooseDialog;
    ProgressBarIndeterminate progressBarIndeterminate;
    Dialog waitDialog;

    private TextView status = null;
    /**
     * Byte counters for the upload-then-download progress. totalSize is the source file length,
     * uploadedSize grows as multipart bytes are written, and the shared progress field combines
     * them into a value from 0 to 100.
     */
    private int totalSize = 0;
    private int uploadedSize = 0;
    private int downloadedSize = 0;
    boolean isDownloadCompleted = false;
    String fileNameOriginal = "";
    InputStream is = null;
    String downloadedFilePath = "";
    GetDataTask getDataTask;
    /**
     * Gate read by the progress Handler so the determinate bar is touched only after GetDataTask
     * has created it.
     */
    boolean displayProgressFlag = false;
    Dialog waitDialogDeterminate;
    int progress = 0;
    TrimTask trimTask;
    SeparateTask separateTask;
    SaveAsM4ATask saveAsM4ATask ;
    /**
     * Display color cached per sound name, so a row keeps its title color each time it is rebound;
     * the palette in mColors is loaded from the database in onCreate.
     */
    HashMap<String, String> colorInfo;
    ArrayList<String> mColors;
    LimitedVersionDialog limitedVersionDialog;
    FirebaseAnalytics firebaseAnalytics;
    DialogUtil dialogUtil;
    /**
     * Loads the first NumberOfLoading sounds tagged "mine" from DubShowApp.database on a
     * background thread and hands them to the adapter. The constructor flag tells whether the call
     * comes from onResume; in that case the page size is kept instead of grown by 10.
     */
    public class loadData extends AsyncTask<String, Void, Boolean> {
        ArrayList<SoundInfo> mInfos;
        boolean isOnResume = false;
        public loadData(boolean onResume){
            super();
            isOnResume = onResume;
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs synchronously inside execute on the calling UI thread, so
            // loadingMore is already true when onCreate returns, and the onResume that follows
            // skips its own load.
            loadingMore = true;
        }
        protected Boolean doInBackground(String... params) {

            mInfos = new ArrayList<SoundInfo>();

            // The database is opened and closed around both queries. totalCount counts every
            // matching sound, while getSounds returns at most NumberOfLoading of them.
            DubShowApp.database.open();

            totalCount = DubShowApp.database.getCountMySound("mine");

            if (!isOnResume)
                NumberOfLoading = NumberOfLoading + 10;

            mInfos = DubShowApp.database.getSounds(NumberOfLoading, "mine");
            DubShowApp.database.close();

            return null;
        }
        protected void onPostExecute(Boolean result) {

            loadingMore = false;

            // The first completion creates the adapter around this task's list. Later completions
            // copy the new rows into that same list through setJSON, so the adapter instance and
            // the ListView binding stay the same.
            if (adapter == null) {

                adapter = new SoundAdapter(mInfos);
                list.setAdapter(adapter);
            } else {

                adapter.setJSON(mInfos);
                adapter.notifyDataSetChanged();

            }

            footerView.setVisibility(View.GONE);

            // Example: with 25 stored sounds and a page size of 20, noMoreSound stays false, so
            // scrolling to the end loads again with 30; that load sees 25 <= 30 and stops further
            // paging.
            if (totalCount > NumberOfLoading) {

                noMoreSound = false;

            } else {

                noMoreSound = true;

            }

            // The hint shows when the database count is zero, and the check after it hides the
            // hint whenever rows came back, so a non-empty list does not show it.
            if (totalCount == 0) {
                hint.setVisibility(View.VISIBLE);
            } else {
                hint.setVisibility(View.GONE);
            }

            if (mInfos.size() > 0)
                hint.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onPause() {

        // Stops and releases the player so audio does not continue after the activity leaves the
        // foreground; stopPlaying also clears the playing row.
        stopPlaying();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Dismisses any dialog still on screen so its window is not leaked when the activity is
        // destroyed; the limited-version dialog is closed through its own method.
        try{
            if(limitedVersionDialog!=null)
                limitedVersionDialog.dismissDialog();
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (simpleDialog != null && simpleDialog.isShowing())
                simpleDialog.dismiss();

            if (chooseDialog != null && chooseDialog.isShowing())
                chooseDialog.dismiss();
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Cancels background tasks so they do not call back into a destroyed activity. Each cancel
        // has its own try, so a failure in one does not skip the other.
        if (separateTask != null) {

            try {

                separateTask.cancel(true);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        if (saveAsM4ATask != null) {

            try {

                saveAsM4ATask.cancel(true);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the golden flag so a purchase made in PurchaseActivity takes effect when the
        // user comes back to this screen.
        setting = getSharedPreferences("DubsmashD", 0);

        isGolden = setting.getBoolean("golden", false);

        // Refreshes the list at the current page size, since loadData(true) does not grow it, and
        // picks up sounds added or deleted on other screens; skipped while a load is still
        // running.
        if (!loadingMore) {

            // From Honeycomb on, AsyncTask.execute runs tasks one after another on a serial
            // executor, so the thread-pool executor is used to let this load run alongside other
            // tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new loadData(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new loadData(true).execute();
            }
        }
    }

    /**
     * Reads an integer stored as text in the file "strs" under the DubShow temp directory. The
     * file is read in 100-character chunks that are appended to a string. A body that does not
     * parse as an integer, or a null path from makeFile, yields 0. A missing file makes the
     * FileInputStream constructor throw FileNotFoundException to the caller.
     */
    public int getCountFromSD() throws IOException{
        int result = 0;

        String path = makeFile("strs", "temp");

        if (path != null) {

            FileInputStream inputStream = new FileInputStream(path);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            char[] inputBuffer = new char[100];
            String s = "";
            int charRead;
            try {
                // read returns -1 at end of stream, which ends the loop; each chunk is turned into
                // a string from only the charRead characters actually filled.
                while ((charRead = streamReader.read(inputBuffer)) > 0) {
                    //Convert the chars to a string
                    String readString =
                            String.copyValueOf(inputBuffer, 0, charRead);
                    s += readString;
                    inputBuffer = new char[100];
                }
            } finally {
                streamReader.close();
            }

            try{
                result = Integer.valueOf(s);
            }catch (Exception ee){
                ee.printStackTrace();
            }

        }

        return result;
    }
    /**
     * Builds the path of fileName inside DubShow/subDirectory on external storage, creating the
     * directory on first use. A .nomedia marker is added only when the directory is newly created,
     * so media scanners skip its contents. If mkdirs fails the method returns null instead of a
     * path. Example: makeFile("strs", "temp") gives <external root>/DubShow/temp/strs.
     */
    public String makeFile(String fileName , String subDirectory) {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot +"/DubShow/"+subDirectory+"/";
        boolean exists = (new File(path)).exists();
        if (!exists) {
            if (!new File(path).mkdirs()) {
                Log.d("temp","failed to create directory");
                return null;
            }
            String NOMEDIA = ".nomedia";

            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/"+subDirectory+"/" + NOMEDIA);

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
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView; Android throws if it is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_my_sounds);

        // The activity registers itself as the dialog's listener, so the dialog's two choices
        // arrive in watchVideo and buyGolden below.
        limitedVersionDialog = new LimitedVersionDialog(this);
        limitedVersionDialog.setSelectPicListener(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        setting = getSharedPreferences("DubsmashD", 0);

        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        sounds = new ArrayList<SoundInfo>();
        dialogUtil = new DialogUtil(this);
        Bundle extras = getIntent().getExtras();

        // A "mix" key switches the activity into mix mode. Choosing a sound then leads to the
        // upload-and-cut flow, and results are returned to the caller instead of screens being
        // opened with startActivity.
        if (extras != null && extras.containsKey("mix")) {

            isMix = true;

            mixTime = extras.getDouble("time");
            mixWhichOne = extras.getInt("whichOne");
            isCameraDefined = extras.getBoolean("icd");
            isFrontCamera = extras.getBoolean("ifc");
        }
        isGolden = setting.getBoolean("golden", false);

        mColors = new ArrayList<String>();
        colorInfo = new HashMap<String , String>();

        // The count and the color palette are read once here; the count drives the empty-state
        // hint before the first page has loaded.
        DubShowApp.database.open();

        totalCount = DubShowApp.database.getCountMySound("mine");

        mColors = DubShowApp.database.getColors();

        DubShowApp.database.close();

        hint = (TextView) findViewById(R.id.tvHint);
        TextView header = (TextView)findViewById(R.id.tvHeader);
        header.setTypeface(font);
        hint.setTypeface(font);
        add = (ImageView) findViewById(R.id.ivAdd);

        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showChooseDialog(MySoundsActivity.this);

            }
        });

        list = (ListView) findViewById(R.id.lvSounds);
        // The footer is shown while a page is loading and hidden by loadData when it completes. It
        // is attached here, before loadData sets the adapter.
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_sounds, null, false);
        list.addFooterView(footerView);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: 20 sounds plus the footer make totalItemCount 21. First item 10 with 10
                // visible gives 20, so nothing loads. Once the footer scrolls into view (first 11,
                // visible 10), lastInScreen equals 21 and loadData(false) requests the next page.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && !loadingMore && !noMoreSound) {
                    footerView.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new loadData(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new loadData(false).execute();
                    }
                }

            }
        });

        // With an empty database the hint shows at once and the footer is hidden; in mix mode the
        // hint text is replaced with a message for that mode.
        if (totalCount == 0) {
            hint.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
            if (isMix)
                hint.setText("لیست صداهای شما خالی است.");
        }

        // First page load; loadData(false) grows NumberOfLoading from 10 to 20 before querying.
        if (!loadingMore) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new loadData(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new loadData(false).execute();
            }
        }
    }
    /**
     * LimitedVersionDialog callback. Closes the dialog and starts the rewarded-video flow, whose
     * reward arrives in onActivityResult with request code 36.
     */
    @Override
    public void watchVideo() {

        if(limitedVersionDialog!=null)
            limitedVersionDialog.dismissDialog();

        watchVideoProcess();
    }

    /**
     * LimitedVersionDialog callback. Closes the dialog and opens PurchaseActivity; onResume
     * re-reads the golden flag when the user returns.
     */
    @Override
    public void buyGolden() {
        if (limitedVersionDialog != null)
            limitedVersionDialog.dismissDialog();

        Intent intent = new Intent(this, PurchaseActivity.class);

        startActivity(intent);
    }
    /**
     * Stops and releases the current player and resets the playing state. It does nothing when no
     * player exists, so onPause can call it whether or not something is playing.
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
    /**
     * Returns the length of the sound at uri as reported by MediaPlayer.getDuration, in
     * milliseconds, using a throwaway player that is released right away. Returns null when
     * MediaPlayer.create cannot open the source. Callers compare the result directly with mixTime.
     */
    private Integer getSoundDuration(String uri) {
        MediaPlayer probe = MediaPlayer.create(getApplicationContext(), Uri.parse(uri));
        if (probe == null)
            return null;
        int duration = probe.getDuration();
        probe.release();
        return duration;
    }
    /**
     * Opens a Ringdroid editor on uri. Audio separated from a clip goes to the dg editor, as does
     * every sound before Jelly Bean; otherwise the kk editor is used. Mix mode uses request code
     * 1373921, whose result onActivityResult does not forward. Outside mix mode REQUEST_CODE_EDIT
     * is used, and a RESULT_OK reply finishes this activity with the editor's data. A failure to
     * start is only logged.
     */
    private void startRingdroidEditor(String uri , boolean isSeparated) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_EDIT, Uri.parse(uri));

            intent.putExtra("was_get_content_intent", false);
            if (isSeparated)
                intent.putExtra("separated", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isSeparated)
                intent.setClass(this, RingdroidEditActivity.class);
            else
                intent.setClass(this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);

            if (isMix) {
                intent.putExtra("mix", true);
                startActivityForResult(intent, 1373921);
            } else {
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }

        } catch (Exception e) {

            Log.e("Ringdroid", "Couldn't start editor");
        }
    }
    /**
     * Routes results by request code in this order: audio picker, clip picker, the effect screen
     * in mix mode, then everything else. The last group covers screens opened in mix mode, the
     * rewarded video with code 36 and the editor opened with REQUEST_CODE_EDIT.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent dataIntent) {
        if (requestCode == PICK_SOUND_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {

                    // CommonTasks.getPath turns the picked audio URI into a file path before the
                    // editor opens; any exception here is only logged.
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUri(uri);

                    startRingdroidEditor(fileUri, false);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {
                // A cancelled picker is silent; any other result that is not OK shows a toast.
                if (resultCode != RESULT_CANCELED)
                    Toast.makeText(getApplicationContext(),
                            "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == PICK_CLIP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {

                    // If the path lookup fails, a toast is shown and the method returns, so
                    // SeparateTask does not run with whatever fileUri held before.
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUriVideos(uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
                    return;
                }

                // Only names ending in .mp4, in any letter case, go to SeparateTask, which
                // extracts the audio track; other formats get an informational dialog. Example:
                // "clip.MP4" yields ".MP4" and passes, while "clip.3gp" yields ".3gp" and is
                // refused.
                if (getExtensionFromFilename(fileUri).equalsIgnoreCase(".mp4")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        separateTask = new SeparateTask();
                        separateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri);
                    } else {
                        separateTask = new SeparateTask();
                        separateTask.execute(fileUri);
                    }

                } else {

                    showConfirmDialog(MySoundsActivity.this, "خطای فرمت فایل", "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", null, 0 , true);
                }
            } else {
                if (resultCode != RESULT_CANCELED)
                    Toast.makeText(getApplicationContext(),
                            "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == RESULT_MIX) {

            // The effect screen returns the processed sound's uri, id and name. The sound goes
            // through the same duration and network checks as a row tap in mix mode before
            // GetDataTask uploads it.
            if (resultCode == RESULT_OK) {
                Bundle extras = dataIntent.getExtras();

                if (extras != null && extras.containsKey("uri")) {
                    String uri = extras.getString("uri");
                    String id = extras.getString("id");
                    String name = extras.getString("name");

                    SoundInfo soundInfo = new SoundInfo();
                    soundInfo.setUri(uri);
                    soundInfo.setId(id);
                    soundInfo.setName(name);

                    Integer duration = getSoundDuration(uri);

                    if (duration != null) {

                        // The sound must be strictly longer than mixTime; a duration equal to it
                        // or shorter gets an error dialog.
                        if (duration > mixTime) {

                            if (isNetworkConnected()) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    getDataTask = new GetDataTask(soundInfo);
                                    getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    getDataTask = new GetDataTask(soundInfo);
                                    getDataTask.execute();
                                }

                            } else {

                                showConfirmDialog(MySoundsActivity.this, "خطای ارتباطی", "شما به اینترنت متصل نیستید.", null, 0, true);
                            }
                        } else {

                            showConfirmDialog(MySoundsActivity.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", null, 0, true);
                        }
                    } else {

                        showConfirmDialog(MySoundsActivity.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", null, 0, true);
                    }

                }
            }

        } else {

            // In mix mode any other RESULT_OK reply is passed straight back to this activity's
            // caller, which then finishes this activity. Replies from the editor opened with
            // 1373921 by startRingdroidEditor are the exception and are ignored.
            if (isMix) {
                if (resultCode == RESULT_OK) {

                    if (requestCode != 1373921) {
                        setResult(RESULT_OK, dataIntent);
                        finish();
                    }
                }

            } else {

                // Code 36 is the request code passed to showNewVideo in watchVideoProcess. All
                // three extras (connection, availability, award) must be present before the reply
                // is evaluated.
                if(requestCode == 36){

                    if(dataIntent!=null && dataIntent.hasExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE") && dataIntent.hasExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE") && dataIntent.hasExtra("TAPSELL_DIRECT_AWARD_RESPONSE")){

                        boolean connected = dataIntent.getBooleanExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE", false);
                        boolean available = dataIntent.getBooleanExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE", false);
                        // The award defaults to -1 when it cannot be read, so only a positive
                        // award counts as a watched ad; AdManager records the time and
                        // proceedUnlimited opens the clip picker.
                        int award = dataIntent.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE",-1);

                        if(!connected){

                            Toast.makeText(getApplicationContext(), "خطا در اتصال به سرور", Toast.LENGTH_LONG).show();

                        }else if(!available) {

                            Log.e("addAvailable","false");

                            CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");

                        }else if(award>0) {

                            //ad is viewed successfully
                            AdManager.registerAdTime();

                            proceedUnlimited();
                        }

                    }

                }else if (requestCode == REQUEST_CODE_EDIT) {
                    // Outside mix mode, a RESULT_OK from the editor opened with REQUEST_CODE_EDIT
                    // is forwarded to the caller and this activity finishes.
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK, dataIntent);
                        finish();
                    }
                }
            }
        }
    }
    /**
     * Looks up the file path in the media DATA column for contentUri. It reads the first row of
     * the cursor and closes the cursor before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();

        return result;
    }
    /**
     * Both path helpers delegate to CommonTasks.getPath with the application context; the audio
     * picker uses this one and the video picker the next.
     */
    public String getFilePathByUri(Uri uri){

        return CommonTasks.getPath(getApplicationContext(),uri);
    }
    public String getFilePathByUriVideos(Uri uri){

        return CommonTasks.getPath(getApplicationContext(),uri);
    }
    /**
     * Shows the shared two-button dialog, stored in simpleDialog so onDestroy can dismiss it. With
     * justInform true it is a plain message: the confirm button is hidden and the cancel button is
     * relabelled as the only choice. Otherwise confirming deletes sound, found at adapter position
     * poition, from disk and from the database.
     */
    public void showConfirmDialog(Context context, String title, String message, SoundInfo sound, int poition ,boolean justInform) {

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

        okay.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // The delete runs 100 ms later through a Handler made on the UI thread, so the
                // toasts and the adapter update happen on that thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        boolean s = false;

                        try {
                            File video = new File(sound.getUri());

                            // An existing file is removed from the database only if File.delete
                            // succeeds. A file that is already gone is just removed from the
                            // database, so rows whose files have vanished can still be cleared.
                            // Either path sets s to report success.
                            if (video.exists()) {
                                boolean vresult = false;
                                try {
                                    vresult = video.delete();

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                if (vresult) {

                                    DubShowApp.database.open();

                                    DubShowApp.database.removeSoundWithUri(sound.getUri());

                                    DubShowApp.database.close();

                                    s = true;
                                }
                            } else {
                                // delete only from database

                                DubShowApp.database.open();

                                DubShowApp.database.removeSoundWithUri(sound.getUri());

                                DubShowApp.database.close();
                                s = true;

                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        if (s) {

                            Toast.makeText(context, "حذف شد!", Toast.LENGTH_LONG).show();

                            // On success the row is removed from the adapter's list by position
                            // and the list redraws; the position is the one captured when the row
                            // was bound.
                            if (adapter != null) {

                                adapter.removeJSON(poition);
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(context, "حذف ناموفق، مجددا تلاش نمایید!", Toast.LENGTH_LONG).show();
                        }

                        simpleDialog.dismiss();

                    }
                }, 100);

            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        simpleDialog.dismiss();
                    }
                }, 200);

            }
        });

        if (justInform) {

            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }

        simpleDialog.show();
    }

    /**
     * Applies the activity font to each TextView under root, recursing into nested ViewGroups.
     * Used here on the material-design buttons, which this method receives as ViewGroups.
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
    ArrayList<SoundInfo> sounds;

    /**
     * List adapter over a List of SoundInfo. The list object it holds is the one from the first
     * loadData and is refilled in place by setJSON. Item ids are simply positions.
     */
    class SoundAdapter extends BaseAdapter {
        List<SoundInfo> adapterJSONArr = null;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SoundAdapter(List<SoundInfo> arr) {
            adapterJSONArr = arr;
        }

        /**
         * Replaces the contents in place by clearing the held list and copying arr into it. arr
         * therefore has to be a different list object, as loadData supplies a new one on each run;
         * passing the held list itself would leave it empty.
         */
        public void setJSON(List<SoundInfo> arr) {

            adapterJSONArr.clear();
            adapterJSONArr.addAll(arr);
        }

        /**
         * Removes by index; p must lie in 0..getCount()-1, otherwise List.remove throws
         * IndexOutOfBoundsException.
         */
        public void removeJSON(int p) {

            adapterJSONArr.remove(p);
        }

        public int getCount() {

            return adapterJSONArr == null ? 0 : adapterJSONArr.size();
        }

        public SoundInfo getItem(int position) {
            return adapterJSONArr.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows. A new row view gets a DiaryHolder stored as its tag, and a reused view's
         * holder is rebound to the new position, so icons and listeners come from populateFrom on
         * every bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.item_detail_my_sound, null);
                DiaryHolder holder = new DiaryHolder(convertView);
                SoundInfo sound = getItem(position);
                holder.populateFrom(sound, position);
                convertView.setTag(holder);
            } else
                ((DiaryHolder) convertView.getTag()).populateFrom(
                        getItem(position), position);

            return convertView;
        }
    }

    /**
     * Holds the views of one list row and rebinds them in populateFrom. It also carries the row's
     * play, delete, record and effect click handlers, which capture the SoundInfo and position
     * current at binding time.
     */
    public class DiaryHolder {
        private TextView catTitle = null;
        private TextView mstatus = null;
        private RelativeLayout item = null;
        private ImageView play = null;
        private ImageView more = null;
        private ImageView effect = null;

        DiaryHolder(View v) {

            catTitle = (TextView) v.findViewById(R.id.tvCategory);
            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            play = (ImageView) v.findViewById(R.id.ivPlay);
            more = (ImageView) v.findViewById(R.id.ivMore);
            mstatus = (TextView) v.findViewById(R.id.tvStatus);
            effect = (ImageView) v.findViewById(R.id.ivEffect);

        }

        void populateFrom(final SoundInfo inf, final int p) {
            // The pause icon and stop label go only to the row whose position matches
            // playingPosition, and every other row is reset; this is how notifyDataSetChanged
            // clears a row that was playing before.
            if (playingPosition == p) {

                play.setImageResource(R.drawable.pause_black);
                mstatus.setText("توقف");

            } else {
                play.setImageResource(R.drawable.play_black);
                mstatus.setText("پخش");
            }

            mstatus.setTypeface(font);

            catTitle.setText(inf.getName());
            catTitle.setTypeface(font);

            // The title color comes from colorInfo when the name has been seen before. Otherwise a
            // random palette color is picked and remembered under the name. A parse failure is
            // logged and leaves the default color.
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

            // The more button asks for delete confirmation of this row's sound at this row's
            // position.
            more.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showConfirmDialog(MySoundsActivity.this, "حذف صدا", "آیا مطمئن هستید؟", inf, p, false);
                }
            });

            // Row tap. In mix mode the sound is checked for length and network and then uploaded
            // by GetDataTask. Otherwise the recording screen opens: KitKatMain from Jelly Bean on,
            // GingerMain before.
            item.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (isMix) {

                        Integer duration = getSoundDuration(inf.getUri());

                        if (duration != null) {

                            if (duration > mixTime) {

                                if (isNetworkConnected()) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                        getDataTask = new GetDataTask(inf);
                                        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        getDataTask = new GetDataTask(inf);
                                        getDataTask.execute();

                                    }
                                } else {

                                    showConfirmDialog(MySoundsActivity.this, "خطای ارتباطی", "شما به اینترنت متصل نیستید.", null, 0, true);
                                }

                            } else {

                                showConfirmDialog(MySoundsActivity.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", null, 0, true);
                            }
                        } else {

                            showConfirmDialog(MySoundsActivity.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", null, 0, true);
                        }

                    } else {

                        Intent i;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            i = new Intent(MySoundsActivity.this, KitKatMain.class);
                        } else {
                            i = new Intent(MySoundsActivity.this, GingerMain.class);
                        }

                        // The recording screen receives the sound's URI in "sid" together with its
                        // id and name; "icd" and "ifc" carry the camera choice from the launching
                        // intent.
                        Bundle extras = new Bundle();

                        extras.putString("sid", inf.getUri());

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

                        if (isMix) {
                            startActivityForResult(i, mixWhichOne);
                        } else {

                            startActivity(i);
                        }
                    }

                }
            });

            // Play toggle with three cases. Tapping the playing row stops it. Tapping another row
            // while something plays releases the old player and starts this one. Tapping with
            // nothing playing starts this one. When MediaPlayer.create cannot open the URI, the
            // second case opens the recording screen, and the third uses the mix upload flow in
            // mix mode and the recording screen otherwise.
            play.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {

                    Log.e("infoUri", inf.getUri());

                    // The tapped icon and this row's status label are stored in activity fields;
                    // the completion listeners below update the icon through the playButton field.
                    playButton = (ImageView) arg0;

                    status = mstatus;

                    if (isPlaying) {

                        if (playingPosition == p) {

                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                            playButton.setImageResource(R.drawable.play_black);
                            mstatus.setText("پخش");
                            playingPosition = -1;
                            isPlaying = false;
                        } else {

                            if (MainActivity.debug)
                                Log.e("mmplay", "2");

                            // The old player is stopped and released here, and the field is then
                            // overwritten by the create call below.
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }

                            isPlaying = false;

                            boolean shouldGetFromInternet = false;

                            if (!shouldGetFromInternet) {

                                mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(inf.getUri()));

                                if (mediaPlayer != null) {
                                    // When playback completes, the row returns to its play state
                                    // and the whole list redraws, since populateFrom draws icons
                                    // from playingPosition.
                                    mediaPlayer
                                            .setOnCompletionListener(new OnCompletionListener() {

                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    playButton.setImageResource(R.drawable.play_black);
                                                    mstatus.setText("پخش");
                                                    isPlaying = false;
                                                    playingPosition = -1;

                                                    if (adapter != null)
                                                        adapter.notifyDataSetChanged();
                                                }
                                            });

                                    mediaPlayer.start();
                                    playButton.setImageResource(R.drawable.pause_black);

                                    mstatus.setText("توقف");
                                    playingPosition = p;
                                    isPlaying = true;
                                } else {

                                    // No player could be created for this URI, so the row falls
                                    // back to opening the recording screen with the sound.
                                    Intent i;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        i = new Intent(MySoundsActivity.this, KitKatMain.class);
                                    } else {
                                        i = new Intent(MySoundsActivity.this, GingerMain.class);
                                    }

                                    Bundle extras = new Bundle();

                                    extras.putString("sid", inf.getUri());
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

                                    if (isMix) {

                                        startActivityForResult(i, mixWhichOne);
                                    } else {

                                        startActivity(i);

                                    }
                                }
                            }
                        }

                    } else {

                        boolean shouldGetFromInternet = false;

                        if (!shouldGetFromInternet) {

                            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(inf.getUri()));

                            if (mediaPlayer != null) {
                                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        playButton.setImageResource(R.drawable.play_black);
                                        mstatus.setText("پخش");
                                        isPlaying = false;
                                        playingPosition = -1;

                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                });
                                mediaPlayer.start();
                                playButton.setImageResource(R.drawable.pause_black);
                                mstatus.setText("توقف");
                                playingPosition = p;
                                isPlaying = true;
                            } else if (isMix) {
                                Integer duration = getSoundDuration(inf.getUri());

                                if (duration != null) {

                                    if (duration > mixTime) {

                                        if (isNetworkConnected()) {

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                                getDataTask = new GetDataTask(inf);
                                                getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                getDataTask = new GetDataTask(inf);
                                                getDataTask.execute();

                                            }
                                        } else {

                                            showConfirmDialog(MySoundsActivity.this, "خطای ارتباطی", "شما به اینترنت متصل نیستید.", null, 0, true);
                                        }
                                    } else {

                                        showConfirmDialog(MySoundsActivity.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", null, 0, true);
                                    }
                                } else {

                                    showConfirmDialog(MySoundsActivity.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", null, 0, true);
                                }
                            } else {
                                Intent i;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    i = new Intent(MySoundsActivity.this, KitKatMain.class);
                                } else {
                                    i = new Intent(MySoundsActivity.this, GingerMain.class);
                                }

                                Bundle extras = new Bundle();

                                extras.putString("sid", inf.getUri());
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

                                if (isMix) {

                                    startActivityForResult(i, mixWhichOne);
                                } else {

                                    startActivity(i);
                                }
                            }
                        }
                    }

                    // Redraws all rows so the icon of any previously playing row goes back to
                    // play.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                }
            });

            // The effect button is made visible only when CommonTasks.isAboveJellyBean returns
            // true; populateFrom never sets it to any other visibility.
            if (CommonTasks.isAboveJellyBean())
                effect.setVisibility(View.VISIBLE);

            // Effect flow. After the same length and network checks used in mix mode,
            // SaveAsM4ATask processes the sound and shows a wait dialog through its prepare
            // callback. Its result is passed to CommonTasks.saveSongAsWAV, and EffectActivity
            // opens on the returned path. In mix mode EffectActivity is started for RESULT_MIX, so
            // its output comes back to onActivityResult.
            effect.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {

                    boolean cont = false;

                    String uri = inf.getUri();

                    Integer duration = getSoundDuration(uri);
                    if (duration != null) {

                        if (duration > mixTime) {

                            if (isNetworkConnected()) {

                                cont = true;

                            } else {

                                showConfirmDialog(MySoundsActivity.this, "خطای ارتباطی", "شما به اینترنت متصل نیستید.", null, 0, true);
                            }
                        } else {

                            showConfirmDialog(MySoundsActivity.this, "خطا", "اندازه ی صدای انتخاب شده مناسب نمی باشد، با صدای دیگری امتحان کنید.", null, 0, true);
                        }
                    } else {

                        showConfirmDialog(MySoundsActivity.this, "خطا", "اشکال در تخمین اندازه ی صدای انتخاب شده، لطفا مجددا تلاش نمایید.", null, 0, true);
                    }

                    if (cont) {

                        saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
                            @Override
                            public void processFinish(String result) {

                                // A null or empty result from SaveAsM4ATask means processing
                                // failed: the wait dialog is closed and a toast is shown.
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

                                            // The wait dialog opened in processPrepare is
                                            // dismissed only once saveSongAsWAV reports back, so
                                            // it covers both steps; a null or empty path shows a
                                            // toast.
                                            if (path != null && !path.equals("")) {

                                                Intent intent = new Intent(MySoundsActivity.this, EffectActivity.class);

                                                intent.putExtra("soundId", inf.getId());
                                                intent.putExtra("soundName", inf.getName());

                                                if (isMix)
                                                    intent.putExtra("mix", true);

                                                intent.putExtra("KEY_PATH_AUDIO", path);
                                                if (isMix) {
                                                    startActivityForResult(intent, RESULT_MIX);
                                                } else {
                                                    startActivity(intent);
                                                }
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
                            // Shows the wait dialog that the completion callbacks above dismiss;
                            // it is kept in the shared waitDialog field.
                            @Override
                            public void processPrepare() {

                                waitDialog = dialogUtil.getWaitDialog();
                                waitDialog.show();
                            }
                        });

                        // CommonTasks.isExecutorPoolAvailable decides between the thread-pool
                        // executor and plain execute, as the SDK checks do elsewhere.
                        if (CommonTasks.isExecutorPoolAvailable()) {

                            saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                        } else {

                            saveAsM4ATask.execute(uri);
                        }
                    }
                }
            });
        }

    }

    /**
     * Asks ConnectivityManager for the active network. No active network counts as offline;
     * otherwise NetworkInfo.isConnected decides.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }
    /**
     * Picks a palette entry by making a random int non-negative and reducing it modulo the palette
     * size. Example: -17 with 5 colors becomes 17, giving index 2. An empty palette gives a fixed
     * fallback color string.
     */
    public String getRandomColor() {

        Random r = new Random();
        String s;
        if (mColors.size() != 0) {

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
     * Shows the add dialog with two choices, each acting after a 200 ms delay. Sounds: below Jelly
     * Bean an offline device only gets a toast; otherwise the system audio picker opens with
     * PICK_SOUND_ACTIVITY_REQUEST_CODE. Clips: golden users, or anyone for whom
     * AdManager.shouldDisplayAd returns false, get the video picker directly; others get the
     * LimitedVersionDialog.
     */
    public void showChooseDialog(Context context) {

        chooseDialog = new Dialog(context,R.style.Theme_Transparent);
        chooseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseDialog.setContentView(R.layout.dialog_audio_or_video);

        TextView titleTextView = (TextView) chooseDialog.findViewById(R.id.tvTitle);

        titleTextView.setTypeface(font);
        LinearLayout sounds = (LinearLayout) chooseDialog.findViewById(R.id.llSounds);
        LinearLayout clips = (LinearLayout) chooseDialog.findViewById(R.id.llClips);
        TextView s = (TextView) chooseDialog.findViewById(R.id.tvSounds);
        TextView c = (TextView) chooseDialog.findViewById(R.id.tvClips);

        s.setTypeface(font);
        c.setTypeface(font);

        sounds.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Handler handlerS = new Handler();

                handlerS.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Being offline blocks the audio picker only below Jelly Bean; from Jelly
                        // Bean on the picker opens regardless of connectivity.
                        if (!isNetworkConnected() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            Toast.makeText(getApplicationContext() , "شما به اینترنت متصل نیستید." , Toast.LENGTH_LONG).show();
                        }else{

                            Intent intent = new Intent();
                            intent.setType("audio/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "انتخاب صدا"), PICK_SOUND_ACTIVITY_REQUEST_CODE);
                        }

                        chooseDialog.dismiss();
                    }
                }, 200);
            }
        });

        clips.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        chooseDialog.dismiss();
                        if (isGolden || !AdManager.shouldDisplayAd()) {

                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(intent, "انتخاب کلیپ"), PICK_CLIP_ACTIVITY_REQUEST_CODE);
                        } else {

                            limitedVersionDialog.showDialog();
                        }
                    }
                }, 200);
            }
        });


        chooseDialog.show();
    }


    /**
     * Returns the suffix from the last dot, dot included, or an empty string for null or for names
     * with no dot. Example: "/sdcard/a.b/clip.Mp4" gives ".Mp4".
     */
    private String getExtensionFromFilename(String filename) {

        // no extension found
        if (filename == null || filename.lastIndexOf('.') < 0)
            return "";

        return filename.substring(filename.lastIndexOf('.'), filename.length());
    }

    /**
     * Copies only the audio track of the MP4 at videoPath into DubShow/temp/audioExtracted.m4a and
     * returns that path. Returns an empty string when the video file does not exist. Each call
     * overwrites the same output file. Parse or write failures propagate as IOException to
     * SeparateTask.
     */
    public String separateAudioFromVideo(String videoPath) throws IOException {

        String result = "";

        File video = new File(videoPath);

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot +"/DubShow/temp/";

        boolean exists = (new File(path)).exists();
        // The .nomedia marker is written only when this call creates the directory.
        if (!exists && new File(path).mkdirs()) {
            String NOMEDIA = ".nomedia";

            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/"+NOMEDIA);

            if(!nomediaFile.exists()){

                try {

                    nomediaFile.createNewFile();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        if (video.exists()) {

            Movie mWithVideo = MovieCreator.build(videoPath);
            Movie mWOutVideo = new Movie();
            // "soun" is the ISO base media handler type for audio tracks; video and other tracks
            // are left out of the new Movie.
            for (Track track : mWithVideo.getTracks()) {
                if (track.getHandler().equals("soun"))
                    mWOutVideo.addTrack(track);
            }
            DefaultMp4Builder b = new DefaultMp4Builder();
            Container c = b.build(mWOutVideo);
            // The stream is closed in finally even if writing the container fails.
            FileOutputStream fos = new FileOutputStream(path+"audioExtracted.m4a");
            try {
                c.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }

            result = path+"audioExtracted.m4a";
        }

        return result;
    }
    /**
     * Shows a non-cancelable indeterminate wait dialog stored in waitDialog, so the back button
     * cannot close it. Its cancel button closes it after 100 ms and cancels trimTask in mix mode
     * or separateTask otherwise.
     */
    public void showWaitDialog(Context context){

        waitDialog = new Dialog(context, R.style.Theme_Transparent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait_indeterminate);
        waitDialog.setCancelable(false);

        TextView hint = (TextView)waitDialog.findViewById(R.id.tvHint);
        hint.setTypeface(font);

        progressBarIndeterminate = (ProgressBarIndeterminate) waitDialog.findViewById(R.id.progressBarIndeterminate);

        ButtonRectangle cancel = (ButtonRectangle) waitDialog.findViewById(R.id.brCancel);

        changeFonts(cancel);

        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        waitDialog.dismiss();

                        if (isMix) {

                            if (trimTask != null) {
                                try {
                                    trimTask.cancel(true);
                                } catch (Exception e) {
                                }
                            }
                        }else{
                            if (separateTask != null) {
                                try {
                                    separateTask.cancel(true);
                                } catch (Exception e) {}
                            }
                        }
                    }
                }, 100);

            }});

        waitDialog.show();
    }
    /**
     * Extracts the clip's audio off the UI thread behind the wait dialog, then opens the dg editor
     * on the extracted file in separated mode. An empty result shows an error dialog instead.
     */
    public class SeparateTask extends AsyncTask<String, Void, Boolean> {

        public SeparateTask() {
            super();
        }

        String resultUri = "";


        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showWaitDialog(MySoundsActivity.this);
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // A caught IOException leaves resultUri empty, which onPostExecute reports as an
                // error.
                resultUri = separateAudioFromVideo(params[0]);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (waitDialog != null && waitDialog.isShowing()) {

                waitDialog.dismiss();
            }

            if (resultUri != null && resultUri.length() > 0) {

                startRingdroidEditor(resultUri, true);

            } else {

                showConfirmDialog(MySoundsActivity.this, "خطا", "خطا در جداسازی صدا از کلیپ، دوباره تلاش کنید.", null, 0, true);
            }

        }
    }
    /**
     * Cuts the range from startMilis to endMilis out of the file through trim, then opens the
     * recording screen on audiotrim.m4a with the sound's id and name plus the mix extras. An empty
     * result only closes the wait dialog, with no message.
     */
    public class TrimTask extends AsyncTask<String, Void, Boolean> {


        public TrimTask(String fileuri, double start, Double end, SoundInfo info) {
            super();

            file = fileuri;
            startMilis = start;
            endMilis = end;
            inf = info;
        }

        String file = "";
        double startMilis;
        double endMilis;
        SoundInfo inf;
        String resultUri = "";


        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showWaitDialog(MySoundsActivity.this);
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // The int casts drop any fractional part, so 1500.9 becomes 1500.
                resultUri = trim(file , (int) startMilis , (int) endMilis);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (waitDialog != null && waitDialog.isShowing()) {

                waitDialog.dismiss();
            }

            if (resultUri != null && resultUri.length() > 0) {

                Intent i;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    i = new Intent(MySoundsActivity.this, KitKatMain.class);
                } else {
                    i = new Intent(MySoundsActivity.this, GingerMain.class);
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

                if(isMix) {

                    startActivityForResult(i, mixWhichOne);


                } else  {
                    startActivity(i);
                }
            }

        }
    }

    /**
     * Writes the selected range of fileUri to DubShow/temp/audiotrim.m4a through
     * TrimVideoUtils.startTrim and returns that path. When the source file does not exist it
     * returns an empty string without calling the trimmer.
     */
    public String trim(String fileUri , int startMilis , int endMilis) throws IOException {

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot +"/DubShow/temp/";

        File video = new File(fileUri);

        File trimmed = new File(path+"audiotrim.m4a");

        boolean exists = (new File(path)).exists();
        if (!exists && new File(path).mkdirs()) {
            String NOMEDIA = ".nomedia";

            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/"+NOMEDIA);

            if(!nomediaFile.exists()){

                try {

                    nomediaFile.createNewFile();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        String s = "";

        if (video.exists()) {

            Log.e("edit", "start: " + startMilis + " end: " + endMilis);
            TrimVideoUtils.startTrim(video, trimmed, startMilis, endMilis);
            Log.e("edit", "end");
            s = path+"audiotrim.m4a";
        }

        return s;
    }
    /**
     * Posts the file at fileUri as multipart form data under a generated name and returns whether
     * the server call produced a non-empty result. With justSendFlag the AddMP4Audio endpoint is
     * used and the response body is the result. Otherwise AudioConvertor is used and the response
     * is saved as preview.m4a. It runs on a background thread and resets uploadedSize and
     * totalSize for the progress bar.
     */
    public boolean uploadThenDownload(boolean justSendFlag ,String fileName , String fileUri){

        boolean result = false;

        fileNameOriginal = fileName;

        String fileExtention = ".m4a";
        // The upload name is a millisecond timestamp, an underscore, the name without spaces and
        // .m4a; a name longer than 34 characters after removing spaces is cut to 34. Example: a
        // 40-character name becomes timestamp_ plus its first 34 characters plus .m4a, while a
        // 20-character name is kept whole.
        String temp = System.currentTimeMillis()+"_"+fileName.replace(" ","");
        String s;
        if (temp.length() > 35 && fileName.replace(" ","").length() > 34) {
            s= System.currentTimeMillis()+"_"+fileName.replace(" ","").substring(0, 34) + fileExtention;
        } else {
            s = System.currentTimeMillis()+"_"+fileName.replace(" ","") + fileExtention;
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        ContentType contentType = ContentType.create("text/plain", "UTF-8");

        builder.addTextBody("fileName", s, contentType);

        File file = new File(fileUri);
        // totalSize is the denominator for both halves of the progress computation in
        // getJSONObj_post.
        totalSize = Integer.parseInt(String.valueOf(file.length()));
        uploadedSize = 0;
        Log.e("filename", "" + s);
        FileBody fileBody = new FileBody(file);
        builder.addPart("file", fileBody);
        // The base URL comes from the "firstPart" preference; a missing value, or one of five
        // characters or fewer, falls back to the built-in default.
        SharedPreferences shared = getSharedPreferences("DubsmashD", 0);
        String firstPart = shared.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5)
            firstPart = "http://203.0.113.10:9090/DubShow/";

        String resultString;
        if (justSendFlag)
            resultString = getJSONObj_post(firstPart + "AddMP4Audio", builder, justSendFlag);
        else
            resultString = getJSONObj_post(firstPart + "AudioConvertor", builder, justSendFlag);

        if (resultString != null && resultString.length() > 0)
            result = true;

        return result;
    }
    /**
     * Sends the multipart built by builder to url with a 30-second socket timeout, wrapping the
     * entity so each counted write updates progress. When justSend is false the response body is
     * streamed to DubShow/temp/preview.m4a and its path returned, or an empty string if the saved
     * file is under 20000 bytes. When true the body text is returned. Every exception is logged
     * and leaves the result empty.
     */
    public String getJSONObj_post(String url, MultipartEntityBuilder builder, boolean justSend) {

        Log.e("url", url + " " + fileUri);

        HttpResponse response = null;
        String result = "";

        try {
            HttpParams params = new BasicHttpParams();
            final int TIMEOUT_MILLISEC = 30000;  // = 30 seconds
            HttpProtocolParams.setContentCharset(params, "utf-8");
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISEC);
            // Turns off the Expect: 100-continue handshake so the body is sent without waiting for
            // an interim server reply.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            HttpPost httpPost = new HttpPost(url);

            httpPost.setHeader("enctype", "multipart/form-data");

            if (builder != null) {

                final HttpEntity multipart = builder.build();

                // Passes every HttpEntity method through to the built multipart entity except
                // writeTo, which routes the bytes through a counting stream.
                class ProgressiveEntity implements HttpEntity {

                    @Override
                    public void consumeContent() throws IOException {
                        multipart.consumeContent();
                    }

                    @Override
                    public InputStream getContent() throws IOException,
                            IllegalStateException {
                        return multipart.getContent();
                    }

                    @Override
                    public Header getContentEncoding() {
                        return multipart.getContentEncoding();
                    }

                    @Override
                    public long getContentLength() {
                        return multipart.getContentLength();
                    }

                    @Override
                    public Header getContentType() {
                        return multipart.getContentType();
                    }

                    @Override
                    public boolean isChunked() {
                        return multipart.isChunked();
                    }

                    @Override
                    public boolean isRepeatable() {
                        return multipart.isRepeatable();
                    }

                    @Override
                    public boolean isStreaming() {
                        return multipart.isStreaming();
                    }

                    @Override
                    public void writeTo(OutputStream outstream) throws IOException {
                        // Pass-through stream in which each write calls out directly, which avoids
                        // FilterOutputStream's default of writing arrays one byte at a time.
                        class ProxyOutputStream extends FilterOutputStream {
                            /**
                             * @see java.io.FilterOutputStream#FilterOutputStream(java.io.OutputStream)
                             */
                            public ProxyOutputStream(OutputStream proxy) {
                                super(proxy);
                            }

                            public void write(int idx) throws IOException {
                                out.write(idx);
                            }

                            public void write(byte[] bts) throws IOException {
                                out.write(bts);
                            }

                            public void write(byte[] bts, int st, int end) throws IOException {
                                out.write(bts, st, end);
                            }

                            public void flush() throws IOException {
                                out.flush();
                            }

                            public void close() throws IOException {
                                out.close();
                            }
                        }

                        // reports the upload progress as the first half of the total
                        class ProgressiveOutputStream extends ProxyOutputStream {
                            public ProgressiveOutputStream(OutputStream proxy) {
                                super(proxy);
                            }

                            /**
                             * Only this three-argument form is counted, and its third argument is
                             * the byte count. The upload fills the first half of the bar: with
                             * totalSize 1,000,000 and 500,000 bytes written, p = 50,000,000 /
                             * 2,000,000 = 25. p is capped at 100 and posted to the main thread
                             * through handler.
                             */
                            public void write(byte[] bts, int st, int end) throws IOException {
                                out.write(bts, st, end);

                                uploadedSize += end;
                                Log.e("fileUploadedsize", "" + uploadedSize);
                                int p = (uploadedSize * 100) / (totalSize * 2);
                                if (p > 100)
                                    p = 100;
                                progress = p;
                                handler.sendMessage(new Message());
                            }
                        }

                        multipart.writeTo(new ProgressiveOutputStream(outstream));

                    }
                }

                final ProgressiveEntity myEntity = new ProgressiveEntity();
                httpPost.setEntity(myEntity);

                response = httpClient.execute(httpPost);

                HttpEntity httpEntity = response.getEntity();

                // Converter mode. The response body is the converted audio and is saved to
                // DubShow/temp/preview.m4a, replacing any earlier preview.
                if (!justSend) {
                    String filename = "preview.m4a";
                    is = httpEntity.getContent();

                    File SDCardRoot = Environment.getExternalStorageDirectory();

                    String path = SDCardRoot + "/DubShow/temp/";

                    // create the directory if it does not exist
                    if (!new File(path).exists()) {
                        new File(path).mkdirs();
                    }

                    //create the file
                    InputStream input = new BufferedInputStream(is);
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(path + filename);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int len = 0;
                        int count = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            //publishing the progress....
                            len = data.length;
                            // The download fills the second half: with totalSize 1,000,000 and
                            // 300,000 bytes received, p = 100 × 1,300,000 / 2,000,000 = 65. The
                            // sum is computed as a long because total is a long.
                            int p = (int) (100 * (totalSize + total) / (totalSize * 2));

                            Log.e("file download", "total: " + total + " len: " + len);
                            if (p > 100)
                                p = 100;
                            progress = p;


                            handler.sendMessage(new Message());
                            output.write(data, 0, count);

                        }

                        // Sets the bar to full once the stream ends, whatever the last ratio was.
                        progress = 100;

                        handler.sendMessage(new Message());

                        output.flush();
                    } finally {
                        if (output != null)
                            output.close();
                        input.close();
                    }

                    isDownloadCompleted = true;
                    downloadedFilePath = path + filename;

                    int resultSize = Integer.parseInt(String.valueOf(new File(downloadedFilePath).length()));

                    // A saved preview under 20000 bytes is treated as a failed conversion and
                    // reported as an empty result, which uploadThenDownload turns into false.
                    if (resultSize < 20000) {

                        return "";
                    }

                    result = downloadedFilePath;
                } else {

                    result = EntityUtils.toString(httpEntity, "UTF-8");
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Created during field initialization on the thread that constructs the activity, so messages
     * sent from upload and download threads run this callback on the main thread. Messages carry
     * nothing: the callback reads the shared progress field and updates the bar only when
     * displayProgressFlag is set. Returning false leaves normal Handler dispatch in place.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (displayProgressFlag)
                progreesBarDeterminate.setProgress(progress);

            return false;
        }
    });
    /**
     * Mix-mode upload. Shows the determinate progress dialog and runs uploadThenDownload in
     * converter mode for the sound. On success it opens a Ringdroid editor in cut mode on the
     * downloaded preview with all mix extras, using mixWhichOne as request code so the reply
     * reaches onActivityResult. On failure it shows a retry dialog. The wait dialog is dismissed
     * in both outcomes.
     */
    public class GetDataTask extends AsyncTask<Void, Integer, Void> {

        SoundInfo mSoundInfo;

        public GetDataTask(SoundInfo info) {
            super();

            mSoundInfo = info;
        }

        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Enables the Handler's bar updates; the bar itself is created by
            // showWaitDialogDeterminate just below, before doInBackground can send any message.
            displayProgressFlag = true;

            showWaitDialogDeterminate(MySoundsActivity.this);

        }

        protected void onProgressUpdate(final Integer... values) {
            handler.sendMessage(new Message());
        }

        @Override
        protected Void doInBackground(Void... params) {

            success = uploadThenDownload(false, mSoundInfo.getName(), mSoundInfo.getUri());

            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {

            if (success) {

                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(downloadedFilePath));
                intent.putExtra("was_get_content_intent", false);

                // Jelly Bean and newer use the kk editor and older versions the dg editor, the
                // same choice startRingdroidEditor makes for sounds that were not separated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.setClass(MySoundsActivity.this, RingdroidEditActivity.class);
                else
                    intent.setClass(MySoundsActivity.this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);

                intent.putExtra("cut", true);
                intent.putExtra("sid", downloadedFilePath);
                intent.putExtra("soundId", mSoundInfo.getId());
                intent.putExtra("soundName", mSoundInfo.getName());
                intent.putExtra("mix", true);
                intent.putExtra("whichOne", mixWhichOne);
                intent.putExtra("time", mixTime);
                intent.putExtra("icd", isCameraDefined);
                intent.putExtra("ifc", isFrontCamera);

                if (waitDialogDeterminate != null && waitDialogDeterminate.isShowing()) {

                    waitDialogDeterminate.dismiss();
                }

                startActivityForResult(intent, mixWhichOne);

            } else {

                showConfirmDialog(MySoundsActivity.this, "خطا", "لطفا مجددا تلاش کنید.", null, 0, true);

                if (waitDialogDeterminate != null && waitDialogDeterminate.isShowing()) {

                    waitDialogDeterminate.dismiss();
                }
            }

        }
    }
    /**
     * Builds the non-cancelable determinate dialog and stores its bar in progreesBarDeterminate,
     * with a 0–100 range matching the progress values. Its cancel button closes the dialog and
     * cancels getDataTask after 100 ms.
     */
    public void showWaitDialogDeterminate(Context context) {

        waitDialogDeterminate = new Dialog(context, R.style.Theme_Transparent);
        waitDialogDeterminate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialogDeterminate.setContentView(R.layout.dialog_wait_determinate);
        waitDialogDeterminate.setCancelable(false);

        TextView hint = (TextView) waitDialogDeterminate.findViewById(R.id.tvHint);

        hint.setTypeface(font);

        progreesBarDeterminate = (ProgressBarDeterminate) waitDialogDeterminate.findViewById(R.id.progressDeterminate);

        progreesBarDeterminate.setMax(100);

        ButtonRectangle cancel = (ButtonRectangle) waitDialogDeterminate.findViewById(R.id.brCancel);

        changeFonts(cancel);

        cancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        waitDialogDeterminate.dismiss();

                        if (getDataTask != null) {

                            try {
                                // A task cancelled this way gets onCancelled instead of
                                // onPostExecute, so the editor does not open afterwards.
                                getDataTask.cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, 100);

            }
        });

        waitDialogDeterminate.show();
    }

    /**
     * Rewarded-video path. When offline, only a toast is shown. Otherwise a wait dialog covers
     * CommonTasks.adAvailable, and if an ad is available the Tapsell SDK shows it with request
     * code 36, which onActivityResult handles. waitDialog is replaced here, so onDestroy dismisses
     * this instance.
     */
    private void watchVideoProcess() {

        if(!CommonTasks.isNetworkConnected()){

            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();

        }else {

            DialogUtil dialogUtil = new DialogUtil(this);
            waitDialog = dialogUtil.getWaitDialog();
            waitDialog.show();

            CommonTasks.adAvailable(this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
                @Override
                public void isAvailable(boolean isAvailable) {

                    if(waitDialog!=null && waitDialog.isShowing())
                        waitDialog.dismiss();

                    if(isAvailable) {

                        Log.e("adAvailable", "" + isAvailable);

                        DeveloperInterface t = DeveloperInterface.getInstance(MySoundsActivity.this);
                        t.showNewVideo(MySoundsActivity.this, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);

                    }else {

                        Log.e("adAvailable", "" + isAvailable);

                        CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                    }
                }
            });
        }
    }
    /**
     * Opens the system video picker under PICK_CLIP_ACTIVITY_REQUEST_CODE. It is called after a
     * rewarded ad and is the same step that golden users reach directly from showChooseDialog.
     */
    private void proceedUnlimited() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "انتخاب کلیپ"), PICK_CLIP_ACTIVITY_REQUEST_CODE);

    }

}
