/*
 * Shows the user's favorite sounds from the local database in a paged list and carries out the
 * actions that list rows request. loadData re-reads the favorite count and three name-keyed maps
 * (server id, local file path, star flag as text) on every run, and grows the number of rows read
 * by ten for each scroll page. The adapter reports row actions through processAction, which starts
 * AsyncTask subclasses for starring, fetching, downloading, sharing, reporting and converting
 * sounds. Those tasks write the database first and then patch the same shared maps before handing
 * them back to the adapter. Picked audio and mp4 clips return through onActivityResult; clips are
 * reduced to their sound tracks, both go to the editor, and a successful edit is passed back to
 * this activity's caller.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Adapters.AdapterCallBack;
import com.valdaro.dubsmashd.Adapters.AdapterInteractCallBack;
import com.valdaro.dubsmashd.Adapters.Holder.SoundDetailHolder;
import com.valdaro.dubsmashd.Adapters.TempSoundAdapter;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.AppUtils.ShareMenu;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Tasks.CopySoundTask;
import com.valdaro.dubsmashd.Tasks.SaveAsM4ATask;
import com.valdaro.ringdroid.kk.KitKatMain;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends Activity {
    /**
     * Also used as the analytics event name logged in onCreate.
     */
    public static String TAG = MyFavoriteActivity.class.getSimpleName();

    /**
     * Request suffixes that go after firstPart and before a sound id; for example, id 42 gives
     * firstPart followed by GetAudio?audio_id=42.
     */
    public final String GET_SOUND = "GetAudio?audio_id=";
    public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
    public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";

    /**
     * Task kinds passed to NetWorking and SetGetStar and compared with the values the adapter puts
     * in its bundles. TYPE_GET_STAR selects the removal request built from RESET_STAR, not a read.
     */
    public final int TYPE_GET_SOUND = 1;
    public final int TYPE_SET_STAR = 2;
    public final int TYPE_GET_STAR = 3;
    public final int TYPE_DOWNLOAD = 4;
    public final int TYPE_SHARE = 5;
    public final int TYPE_REPORT = 6;

    ImageView add;
    TextView hint;
    ListView list;
    ProgressBarIndeterminate progressBarIndeterminate;
    View footerView;
    /**
     * simpleDialog is reused by every confirm and action dialog, so opening one replaces the
     * reference to the previous one; onDestroy dismisses whichever is current.
     */
    Dialog simpleDialog, chooseDialog;
    /**
     * waitDialog is shared by the report, clip separation, conversion and copy flows, and the
     * report, copy and post-fetch conversion flows check isShowing before creating another.
     * waitDialogSimple is shared in the same way by the star and sound fetch tasks.
     */
    Dialog waitDialog, waitDialogSimple;
    MyMPManager mediaManager;
    SeparateTask separateTask;
    SaveAsM4ATask saveAsM4ATask;
    CopySoundTask copySoundTask;
    DialogUtil dialogUtil;
    ReportInappropriate report;
    SetGetStar setGetStar;
    SharedPreferences setting;
    ShareMenu shareMenu;

    ArrayList<SoundInfo> sounds;
    ArrayList<String> mColors;
    HashMap<String, String> locations;
    /**
     * Keyed by sound name: sInfo holds the server id, urlInfo the local file path, starInfo the
     * star flag as the text true or false. loadData replaces all three with fresh database maps,
     * and the tasks add or overwrite entries after each database write.
     */
    HashMap<String, String> sInfo;
    HashMap<String, String> urlInfo;
    HashMap<String, String> starInfo;
    HashMap<String, String> colorInfo;
    /**
     * effectAfterFlag and playAfterFlag choose what follows a finished sound fetch: play it,
     * convert it for the effect screen, or open the recorder. playAfterPosition is the row
     * position handed to the player.
     */
    boolean effectAfterFlag = false;
    int playAfterPosition = 0;
    boolean showProgress = false;
    /**
     * Base server address read from preferences in onCreate; every request URL in this class
     * starts with it.
     */
    String firstPart = "";
    boolean playAfterFlag = false;
    /**
     * loadingMore is true from a load's onPreExecute until its onPostExecute and stops new loads
     * from starting. noMoreSound stops scroll paging once the window covers totalCount.
     */
    boolean loadingMore = false;
    boolean noMoreSound = false;
    int totalCount = 0;
    public TempSoundAdapter adapter = null;
    /**
     * Number of favorites requested from the database. It starts at 10 and each non-resume load
     * adds 10 before reading, so the first load reads 20.
     */
    private int NumberOfLoading = 10;
    boolean hasFirstPart = false;

    Typeface font = null;
    /**
     * Request codes that onActivityResult uses to tell picker results from editor results.
     */
    private int PICK_SOUND_ACTIVITY_REQUEST_CODE = 200;
    private int PICK_CLIP_ACTIVITY_REQUEST_CODE = 300;
    private static final int REQUEST_CODE_EDIT = 1;
    String fileUri = "";
    /**
     * getSound holds the latest NetWorking task so that processAction can cancel it; each new
     * fetch overwrites it.
     */
    NetWorking getSound, getResult;

    FirebaseAnalytics firebaseAnalytics;

    /**
     * Closes the shared wait dialog and cancels a running report. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so the report is not recorded and no toast appears.
     */
    @Override
    protected void onPause() {
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.dismiss();
        if (report != null) {
            try {
                report.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Releases the player first, then dismisses any open dialog and cancels the star, conversion,
     * copy and clip tasks. Each cancel sits in its own try block, so one exception does not skip
     * the others.
     */
    @Override
    protected void onDestroy() {
        mediaManager.onDestroy();
        try {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            if (simpleDialog != null && simpleDialog.isShowing())
                simpleDialog.dismiss();
            if (chooseDialog != null && chooseDialog.isShowing())
                chooseDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (setGetStar != null) {
            try {
                setGetStar.cancel(true);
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
        if (copySoundTask != null) {
            try {
                copySoundTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (separateTask != null) {
            try {
                separateTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Reloads the favorites without growing the window, which picks up database changes made while
     * the screen was away. On first start, the load launched in onCreate has already set
     * loadingMore, because AsyncTask runs onPreExecute synchronously inside execute, so this call
     * starts nothing.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        if (!loadingMore) {
            // From Honeycomb on, the task goes to the thread pool so it runs alongside other tasks
            // instead of waiting in the serial queue; older versions use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new loadData(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new loadData(true).execute();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_myfavorite);

        // Logs an open event under this class's simple name.
        firebaseAnalytics = FirebaseAnalytics.getInstance(MyFavoriteActivity.this);

        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;

        setting = getSharedPreferences("DubsmashD", 0);
        // Font applied to the text views of this screen and of the dialogs it builds.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        dialogUtil = new DialogUtil(this);

        mediaManager = new MyMPManager();
        sounds = new ArrayList<SoundInfo>();
        // The base address comes from the firstPart preference, with a built-in default.
        // hasFirstPart marks a stored value longer than five characters.
        firstPart = setting.getString("firstPart",
                "http://203.0.113.10:9090/DubShow/");
        if (firstPart != null && firstPart.length() > 5)
            hasFirstPart = true;
        mColors = new ArrayList<String>();
        colorInfo = new HashMap<String, String>();

        // The count and the colors are first read here. Each load refreshes totalCount.
        DubShowApp.database.open();
        totalCount = DubShowApp.database.getCountMyFavorite();
        mColors = DubShowApp.database.getColors();
        DubShowApp.database.close();

        hint = (TextView) findViewById(R.id.tvHint);
        TextView header = (TextView) findViewById(R.id.tvHeader);
        header.setTypeface(font);
        hint.setTypeface(font);
        add = (ImageView) findViewById(R.id.ivAdd);
        // The add image closes this screen and returns to the previous one.
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        list = (ListView) findViewById(R.id.lvSounds);
        // The footer is added here, before any adapter exists. Before Android 4.4, ListView
        // required footers to be added before setAdapter, and the adapter is only attached later
        // in loadData.
        footerView = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.footer_sounds, null, false);
        list.addFooterView(footerView);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The footer counts in totalItemCount, so the sum matches only when the footer row
                // is on screen. Example: 20 favorites plus the footer give 21; with rows 12 to 20
                // visible, 12 + 9 = 21, so the next page loads unless one is already loading or
                // all favorites are shown.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount) {
                    if (!loadingMore && !noMoreSound) {
                        footerView.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new loadData(false)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new loadData(false).execute();
                    }
                }
            }
        });

        // With no favorites at start, the hint shows and the loading footer hides; loadData
        // repeats the hint check after each load.
        if (totalCount == 0) {
            hint.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        }

        // First load; false makes the window grow from 10 to 20 before reading.
        if (!loadingMore) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new loadData(false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new loadData(false).execute();
        }
    }

    /**
     * Opens the sound editor on uri with an EDIT intent and waits for its result under
     * REQUEST_CODE_EDIT. The separated extra is added only for audio cut from a clip. API 16 and
     * above use the kk editor, older versions the dg editor. A failure to start is logged and not
     * reported to the user.
     */
    private void startRingdroidEditor(String uri, boolean isSeparated) {
        try {
            Intent intent = new Intent("android.intent.action.EDIT",
                    Uri.parse(uri));
            intent.putExtra("was_get_content_intent", false);
            if (isSeparated)
                intent.putExtra("separated", true);
            if (Build.VERSION.SDK_INT >= 16)
                intent.setClass(this, RingdroidEditActivity.class);
            else
                intent.setClass(this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    /**
     * Routes picker and editor results by request code. Audio picks go straight to the editor.
     * Clip picks are turned into a path, checked for an .mp4 extension and handed to SeparateTask,
     * which opens the editor when extraction works. Cancelled picks are silent; other non-OK codes
     * show an error toast.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent dataIntent) {
        if (requestCode == PICK_SOUND_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    // fileUri becomes a filesystem path, or a placeholder starting with unknown
                    // for schemes that are neither content nor file.
                    fileUri = getFilePathByUri(uri);
                    startRingdroidEditor(fileUri, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode != RESULT_CANCELED)
                Toast.makeText(getApplicationContext(),
                        "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
        } else if (requestCode == PICK_CLIP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUriVideos(uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
                    // Returns here because without a path there is nothing to check or extract.
                    return;
                }
                // The extension test ignores case: clip.MP4 passes, while clip.3gp gets the format
                // error dialog.
                if (getExtensionFromFilename(fileUri).equalsIgnoreCase(".mp4")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        separateTask = new SeparateTask();
                        separateTask
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        fileUri);
                    } else {
                        separateTask = new SeparateTask();
                        separateTask.execute(fileUri);
                    }
                } else
                    showConfirmDialog(this, "خطای فرمت فایل",
                            "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", null, 0, true);
            } else if (resultCode != RESULT_CANCELED)
                Toast.makeText(getApplicationContext(),
                        "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode == RESULT_OK) {
                // Passes the editor's data intent on unchanged as this activity's result before
                // finishing.
                setResult(RESULT_OK, dataIntent);
                finish();
            }
        }
    }

    /**
     * Reads the media DATA column from the first row the content resolver returns for contentUri;
     * for media store items that column holds a filesystem path.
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
     * Turns a picked audio uri into a path. Content uris are queried for the audio DATA column,
     * and if the cursor has no row the result stays unknown. File uris give their own path. Any
     * other scheme gives unknown_ plus the last path segment, for example unknown_track.mp3.
     */
    public String getFilePathByUri(Uri _uri) {
        String path = "unknown";
        Uri uri = _uri;
        if (uri.getScheme().toString().compareTo("content") == 0) {
            String[] proj = {MediaStore.Audio.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                Uri fileUri = Uri.parse(cursor.getString(column_index));
                path = cursor.getString(column_index);
            }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            path = uri.getPath();
        } else {
            path = path + "_" + uri.getLastPathSegment();
        }
        return path;
    }

    /**
     * Same three-way mapping as getFilePathByUri, reading the video DATA column instead of the
     * audio one.
     */
    public String getFilePathByUriVideos(Uri _uri) {
        String path = "unknown";
        Uri uri = _uri;
        if (uri.getScheme().toString().compareTo("content") == 0) {
            String[] proj = {MediaStore.Video.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                Uri fileUri = Uri.parse(cursor.getString(column_index));
                path = cursor.getString(column_index);
            }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            path = uri.getPath();
        } else {
            path = path + "_" + uri.getLastPathSegment();
        }
        return path;
    }

    /**
     * Confirm dialog that deletes a stored sound. Okay, after 100 ms, deletes the file if it
     * exists and removes the database row only when that delete succeeds; if the file is already
     * gone, the row is removed directly. On success, row poition leaves the adapter; on failure,
     * the file and row stay and a failure toast shows. With justInform, okay is hidden and cancel
     * becomes a single confirm button.
     */
    public void showConfirmDialog(final Context context, String title,
                                  String message, final SoundInfo sound, final int poition,
                                  boolean justInform) {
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
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        boolean s = false;
                        try {
                            File video = new File(sound.getUri());
                            if (video.exists()) {
                                boolean vresult = false;
                                try {
                                    vresult = video.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The row is removed only after the file is gone, so a failed
                                // delete leaves the database still pointing at the existing file.
                                if (vresult) {
                                    DubShowApp.database.open();
                                    DubShowApp.database.removeSoundWithUri(sound.getUri());
                                    DubShowApp.database.close();
                                    s = true;
                                }
                            } else {
                                DubShowApp.database.open();
                                DubShowApp.database.removeSoundWithUri(sound.getUri());
                                DubShowApp.database.close();
                                s = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (s) {
                            Toast.makeText(context, "حذف شد!",
                                    Toast.LENGTH_LONG).show();
                            if (adapter != null) {
                                adapter.removeData(poition);
                                adapter.notifyDataSetChanged();
                            }
                        } else
                            Toast.makeText(context, "حذف ناموفق، مجددا تلاش نمایید!",
                                    Toast.LENGTH_LONG).show();
                        simpleDialog.dismiss();
                    }
                }, 100);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });
        // Callers in this class that pass a null sound also pass justInform true, which hides the
        // okay button whose handler reads the sound.
        if (justInform) {
            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }
        simpleDialog.show();
    }

    /**
     * Walks root depth-first and sets the screen font on every text view it meets, buttons and
     * check boxes included, and visits nested view groups recursively.
     */
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView)
                ((TextView) v).setTypeface(font);
            else if (v instanceof Button)
                ((Button) v).setTypeface(font);
            else if (v instanceof CheckBox)
                ((CheckBox) v).setTypeface(font);
            else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v);
        }
    }

    /**
     * Returns true when the active network is reported as connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as not
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    /**
     * Negatives are flipped before the modulo.
     * Example: -7 with 3 colors gives index 1. With no colors loaded it returns "#1a1a1a".
     */
    public String getRandomColor() {
        Random r = new Random();
        if (mColors.size() != 0) {
            int random = r.nextInt();
            if (random < 0)
                random *= -1;
            int index = random % mColors.size();
            return mColors.get(index);
        }
        return "#1a1a1a";
    }

    /**
     * Dialog that offers two sources. Sounds opens a GET_CONTENT picker for any audio type; clips
     * opens the gallery video picker. Both results return through onActivityResult under their own
     * request codes.
     */
    public void showChooseDialog(Context context) {
        chooseDialog = new Dialog(context, R.style.Theme_Transparent);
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
        sounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        chooseDialog.dismiss();
                        // The connection check applies only below API 16; from API 16 on, the
                        // audio picker opens whether or not a network is up.
                        if (!isNetworkConnected() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            Toast.makeText(
                                    getApplicationContext(),
                                    "شما به اینترنت متصل نیستید.",
                                    Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent();
                            intent.setType("audio/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "انتخاب صدا"),
                                    PICK_SOUND_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }, 200);
            }
        });

        clips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent, "انتخاب کلیپ"),
                                PICK_CLIP_ACTIVITY_REQUEST_CODE);
                        chooseDialog.dismiss();
                    }
                }, 200);
            }
        });
        chooseDialog.show();
    }

    /**
     * Returns the text from the last dot to the end, dot included: a/b/clip.mp4 gives .mp4, and a
     * name with no dot gives an empty string, which never matches .mp4.
     */
    private String getExtensionFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot < 0)
            return "";
        return filename.substring(dot, filename.length());
    }

    // Writes only the sound tracks of the clip to an m4a file in the temp folder.
    public String separateAudioFromVideo(String videoPath) throws IOException {
        String result = "";
        File video = new File(videoPath);
        // The output folder sits under external storage. A .nomedia marker is created only when
        // this call makes the folder, which keeps media scanners from listing the temp files.
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/temp/";
        boolean exists = (new File(path)).exists();
        if (!exists) {
            if (new File(path).mkdirs()) {
                String NOMEDIA = ".nomedia";
                File nomediaFile = new File(Environment.getExternalStorageDirectory()
                        + "/DubShow/temp/" + NOMEDIA);
                if (!nomediaFile.exists()) {
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When the clip file is missing, nothing is written and the empty result makes
        // SeparateTask show its error dialog.
        if (video.exists()) {
            Movie mWithVideo = MovieCreator.build(videoPath);
            Movie mWOutVideo = new Movie();
            for (Track track : mWithVideo.getTracks()) {
                // soun is the ISO media handler type for audio tracks. Video and all other tracks
                // are dropped, so the rebuilt movie holds sound only.
                if (track.getHandler().equals("soun")) {
                    mWOutVideo.addTrack(track);
                }
            }
            DefaultMp4Builder b = new DefaultMp4Builder();
            Container c = b.build(mWOutVideo);
            // The output name is fixed, so each extraction overwrites the previous file.
            FileOutputStream fos = new FileOutputStream(path + "audioExtracted.m4a");
            try {
                c.writeContainer(fos.getChannel());
            } finally {
                // Closed in finally so that a failed write still releases the file.
                fos.close();
            }
            result = path + "audioExtracted.m4a";
        }
        return result;
    }

    /**
     * Shows the indeterminate wait dialog in the shared waitDialog field. Back cannot dismiss it.
     * Its cancel button closes it after 100 ms and cancels a running SeparateTask, whose
     * onPostExecute then does not run and so does not open the editor.
     */
    public void showWaitDialog(Context context) {
        waitDialog = new Dialog(context, R.style.Theme_Transparent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait_indeterminate);
        waitDialog.setCancelable(false);

        TextView hint = (TextView) waitDialog.findViewById(R.id.tvHint);
        hint.setTypeface(font);
        progressBarIndeterminate = (ProgressBarIndeterminate) waitDialog
                .findViewById(R.id.progressBarIndeterminate);

        ButtonRectangle cancel = (ButtonRectangle) waitDialog
                .findViewById(R.id.brCancel);
        changeFonts(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        waitDialog.dismiss();
                        if (separateTask != null)
                            try {
                                separateTask.cancel(true);
                            } catch (Exception e) {
                            }
                    }
                }, 100);
            }
        });


        waitDialog.show();
    }

    /**
     * Plain wait dialog stored in waitDialogSimple. SetGetStar and NetWorking check that none is
     * showing before calling this and close it in their onPostExecute.
     */
    public void showWaitDialogSimple(Context context) {
        waitDialogSimple = new Dialog(context);
        waitDialogSimple.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialogSimple.setContentView(R.layout.dialog_wait);

        TextView titleTextView = (TextView) waitDialogSimple
                .findViewById(R.id.tvTitle);
        titleTextView.setTypeface(font);
        waitDialogSimple.show();
    }

    /**
     * Confirm dialog with no task attached. After a 200 ms delay, okay shows a toast and closes,
     * and cancel just closes.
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
        okay.setText("تایید");
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(cancel);
        changeFonts(okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.",
                                Toast.LENGTH_LONG).show();
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });
        simpleDialog.show();
    }

    /**
     * Decides whether a sound must be fetched from the server. The answer is false only when
     * urlInfo has a non-empty path for the name and exists finds that file larger than 10000
     * bytes. With iFlag set, a name that sInfo maps to a different id forces a fetch regardless of
     * the file. Example: iFlag true, sInfo maps the name to id 7 but the sound's id is 9, so the
     * answer is true even with the file present.
     */
    public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag) {
        boolean shouldGetFromInternet = false;
        if (iFlag) {
            if (sInfo.containsKey(inf.getName())) {
                if (sInfo.get(inf.getName()).equals(inf.getId())) {
                    if (urlInfo.get(inf.getName()) != null
                            && urlInfo.get(inf.getName()).length() > 0) {
                        if (exists(urlInfo.get(inf.getName())))
                            shouldGetFromInternet = false;
                        else
                            shouldGetFromInternet = true;
                    } else
                        shouldGetFromInternet = true;
                } else {
                    shouldGetFromInternet = true;
                }
            } else {
                if (urlInfo.get(inf.getName()) != null
                        && urlInfo.get(inf.getName()).length() > 0) {
                    if (exists(urlInfo.get(inf.getName())))
                        shouldGetFromInternet = false;
                    else
                        shouldGetFromInternet = true;
                } else
                    shouldGetFromInternet = true;
            }
        } else {
            if (urlInfo.get(inf.getName()) != null
                    && urlInfo.get(inf.getName()).length() > 0) {
                if (exists(urlInfo.get(inf.getName())))
                    shouldGetFromInternet = false;
                else
                    shouldGetFromInternet = true;
            } else
                shouldGetFromInternet = true;
        }
        return shouldGetFromInternet;
    }

    /**
     * Counts a file as present only if it exists and is longer than 10000 bytes. Example: an
     * 8000-byte file returns false, so shouldGetFromInternet asks for a fresh fetch.
     */
    public boolean exists(String fileUri) {
        boolean result = false;
        File source = new File(fileUri);
        if (source.exists()) {
            if (Integer.parseInt(String.valueOf(source.length())) > 10000)
                result = true;
        }
        return result;
    }

    /**
     * Report confirm dialog. After 200 ms, okay closes the dialog and, when connected, starts
     * ReportInappropriate on firstPart plus InappropriateReport?audio_id= plus the id; offline, it
     * only shows a toast. When sendData is false, okay is removed from the layout and cancel
     * becomes the single confirm button.
     */
    public void showConfirmDialog(Context context, String title,
                                  String message, final String id, boolean sendData) {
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
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialog.dismiss();
                        if (isNetworkConnected()) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                report = new ReportInappropriate(id);
                                report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        firstPart + "InappropriateReport?audio_id=" + id);
                            } else {
                                report = new ReportInappropriate(id);
                                report.execute(firstPart
                                        + "InappropriateReport?audio_id=" + id);
                            }
                        } else
                            Toast.makeText(getApplicationContext(),
                                    "شما به اینترنت متصل نیستید.",
                                    Toast.LENGTH_LONG).show();
                    }
                }, 200);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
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
            okay.setVisibility(View.GONE);
        }
        simpleDialog.show();
    }

    /**
     * Dispatches a row action from the adapter by KEY_WHICH_ONE: 0 report dialog, 1 add or remove
     * a star, 2 fetch the sound and then play, convert or record it, 3 cancel that fetch, 4
     * convert a local sound for the effect screen, 5 the more-actions dialog. Bundle.getInt
     * returns 0 for a missing key, so a bundle without KEY_WHICH_ONE opens the report dialog;
     * values outside 0 to 5 do nothing.
     */
    @SuppressLint("NewApi")
    public void processAction(Bundle extras, final SoundInfo info) {
        Integer index = extras.getInt(SoundDetailHolder.KEY_WHICH_ONE);
        switch (index) {
            case 0: {
                String title = extras
                        .getString(SoundDetailHolder.KEY_DIALOG_TITLE);
                String context = extras
                        .getString(SoundDetailHolder.KEY_DIALOG_CONTEXT);
                String id = extras
                        .getString(SoundDetailHolder.KEY_DIALOG_SOUND_ID);
                boolean sendData = extras
                        .getBoolean(SoundDetailHolder.KEY_DIALOG_SEND_DATA);
                showConfirmDialog(this, title, context, id, sendData);
                break;
            }
            case 1: {
                Integer setOrGet = extras
                        .getInt(SoundDetailHolder.KEY_TASK_TYPE);
                Integer pos = extras
                        .getInt(SoundDetailHolder.KEY_TASK_POSITION);
                // Only the two star types start a request; any other task type passes through
                // without one. setGetStar keeps the latest task so that onDestroy can cancel it.
                if (setOrGet == TYPE_SET_STAR) {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info, pos);
                    if (CommonTasks.isExecutorPoolAvailable()) {
                        setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                firstPart + SET_STAR + info.getId());
                    } else
                        setGetStar.execute(firstPart + SET_STAR + info.getId());
                } else if (setOrGet == TYPE_GET_STAR) {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info, pos);
                    if (CommonTasks.isExecutorPoolAvailable()) {
                        setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                firstPart + RESET_STAR + info.getId());
                    } else
                        setGetStar.execute(firstPart + RESET_STAR + info.getId());
                }
                break;
            }
            case 4: {
                String uri = extras.getString(SoundDetailHolder.KEY_TASK_URI);
                // Chain for the effect screen. SaveAsM4ATask shows a wait dialog in its prepare
                // step and works on uri. A non-empty result goes to saveSongAsWAV, and a non-empty
                // final path opens EffectActivity with the sound id, name and path. An empty
                // result at either stage closes the wait dialog and shows a processing error
                // toast.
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
                                    if (waitDialog != null && waitDialog.isShowing())
                                        waitDialog.dismiss();
                                    if (path != null && !path.equals("")) {
                                        Intent intent = new Intent(MyFavoriteActivity.this, EffectActivity.class);
                                        intent.putExtra("soundId", info.getId());
                                        intent.putExtra("soundName", info.getName());
                                        intent.putExtra("KEY_PATH_AUDIO", path);
                                        startActivity(intent);
                                    } else
                                        dialogUtil.showToast("خطا در پردازش صدا");
                                }
                            });
                        } else {
                            if (waitDialog != null && waitDialog.isShowing())
                                waitDialog.dismiss();
                            dialogUtil.showToast("خطا در پردازش صدا");
                        }
                    }
                }, new SaveAsM4ATask.SaveAsTaskPrepare() {
                    @Override
                    public void processPrepare() {
                        waitDialog = dialogUtil.getWaitDialog();
                        waitDialog.show();
                    }
                });
                if (CommonTasks.isExecutorPoolAvailable()) {
                    saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                } else
                    saveAsM4ATask.execute(uri);
                break;
            }
            case 2: {
                // playAfterFlag becomes false when its key is absent. effectAfterFlag is updated
                // only when not playing and only if its key is present; otherwise it keeps its
                // last value, which NetWorking clears after starting a conversion, after a failed
                // fetch, or on cancel.
                if (extras.containsKey(SoundDetailHolder.KEY_TASK_PLAYAFTER)) {
                    playAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_PLAYAFTER);
                    if (extras.containsKey(SoundDetailHolder.KEY_TASK_POSITION))
                        playAfterPosition = extras.getInt(SoundDetailHolder.KEY_TASK_POSITION);
                } else
                    playAfterFlag = false;
                if (!playAfterFlag) {
                    if (extras.containsKey(SoundDetailHolder.KEY_TASK_EFFECTAFTER))
                        effectAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_EFFECTAFTER);
                }
                boolean or = extras.getBoolean(SoundDetailHolder.KEY_TASK_ONRESUME);
                // The sound name travels as the second task parameter and reaches DownloadSound
                // together with the URL.
                getSound = new NetWorking(TYPE_GET_SOUND, info, or);
                if (CommonTasks.isExecutorPoolAvailable()) {
                    getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart
                            + GET_SOUND + info.getId(), info.getName());
                } else
                    getSound.execute(firstPart + GET_SOUND + info.getId(), info.getName());
                break;
            }
            case 3: {
                // Cancelling makes NetWorking run onCancelled instead of onPostExecute, which
                // clears effectAfterFlag and skips playback, conversion and recording.
                if (getSound != null)
                    try {
                        getSound.cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
            }
            case 5: {
                // The row has already decided whether the sound must come from the server and
                // where its local copy is; both values go straight to the action dialog.
                boolean shouldGetFromInternet = extras.getBoolean(SoundDetailHolder.KEY_SHOULD_GET_FROM_INTERNET);
                String audioPathSD = extras.getString(SoundDetailHolder.KEY_TASK_URI);
                showActionDialog(this, info, shouldGetFromInternet, audioPathSD);
                break;
            }
        }
    }

    /**
     * More-actions dialog with download, share and report. Download and share close the dialog and
     * require a connection; then they fetch from the server when shouldGetFromInternet is set,
     * reuse an already downloaded copy, or copy audioPathSD with CopySoundTask. Report first
     * checks the local report table, so a sound already recorded as reported is not sent again.
     */
    public void showActionDialog(Context context, final SoundInfo inf, final boolean shouldGetFromInternet, final String audioPathSD) {
        simpleDialog = new Dialog(context, R.style.Theme_Transparent);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_more_action);

        LinearLayout root = (LinearLayout) simpleDialog.findViewById(R.id.root);
        FontUtil.changeFonts(context, root);

        LinearLayout downloadLayout = (LinearLayout) simpleDialog.findViewById(R.id.llDownload);
        LinearLayout shareLayout = (LinearLayout) simpleDialog.findViewById(R.id.llShare);
        LinearLayout reportLayout = (LinearLayout) simpleDialog.findViewById(R.id.llReport);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
                // The connection check comes before every branch, so the local copy branches are
                // also refused while offline.
                if (!CommonTasks.isNetworkConnected())
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                else {
                    if (shouldGetFromInternet) {
                        getSound = new NetWorking(TYPE_DOWNLOAD, inf, false);
                        if (CommonTasks.isExecutorPoolAvailable()) {
                            getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart
                                    + GET_SOUND + inf.getId(), inf.getName());
                        } else
                            getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                    } else if (CommonTasks.downloaded(inf.getId()))
                        Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                    else {
                        // Copies the local file under the sound id, and a non-empty result is the
                        // new path. The prepare step reuses a wait dialog that is already showing
                        // instead of stacking a second one.
                        copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                            @Override
                            public void processFinish(String result) {
                                if (waitDialog != null && waitDialog.isShowing())
                                    waitDialog.dismiss();
                                if (result != null && !result.equals(""))
                                    Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(getApplicationContext(), "دانلود نشد", Toast.LENGTH_LONG).show();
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
                        if (CommonTasks.isExecutorPoolAvailable())
                            copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPathSD, inf.getId());
                        else
                            copySoundTask.execute(audioPathSD, inf.getId());
                    }
                }
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
                if (!CommonTasks.isNetworkConnected())
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                else {
                    if (shouldGetFromInternet) {
                        getSound = new NetWorking(TYPE_SHARE, inf, false);
                        if (CommonTasks.isExecutorPoolAvailable()) {
                            getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart
                                    + GET_SOUND + inf.getId(), inf.getName());
                        } else
                            getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                    } else if (CommonTasks.downloaded(inf.getId())) {
                        // An already downloaded copy is shared from the path CommonTasks gives for
                        // the id. The menu answers with either an intent to show in a chooser or a
                        // message to toast.
                        shareMenu = new ShareMenu(MyFavoriteActivity.this, MyFavoriteActivity.this,
                                CommonTasks.getSharePath(inf.getId()), new ShareMenu.MenuResponse() {
                            @Override
                            public void processResponse(boolean success, Intent menuIntent,
                                                        String unSuccessString) {
                                if (success)
                                    startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                else
                                    Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                            }
                        });
                        shareMenu.show();
                    } else {
                        // Same copy as in the download branch, but the copied path then goes to
                        // the share menu; an empty result shows a share error toast.
                        copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                            @Override
                            public void processFinish(String result) {
                                if (waitDialog != null && waitDialog.isShowing())
                                    waitDialog.dismiss();
                                if (result != null && !result.equals("")) {
                                    shareMenu = new ShareMenu(MyFavoriteActivity.this, MyFavoriteActivity.this,
                                            result, new ShareMenu.MenuResponse() {
                                        @Override
                                        public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                            if (success)
                                                startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                            else
                                                Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    shareMenu.show();
                                } else
                                    Toast.makeText(getApplicationContext(), "خطا در اشتراک گذاری، دوباره تلاش کنید", Toast.LENGTH_LONG).show();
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
                        if (CommonTasks.isExecutorPoolAvailable())
                            copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPathSD, inf.getId());
                        else
                            copySoundTask.execute(audioPathSD, inf.getId());
                    }
                }
            }
        });
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DubShowApp.database.open();
                // reportExists becomes true once ReportInappropriate has recorded a successful
                // report for this id.
                boolean reportExists = DubShowApp.database.reportExists(inf.getId());
                DubShowApp.database.close();
                if (!reportExists) {
                    if (!CommonTasks.isNetworkConnected()) {
                        simpleDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    } else {
                        // After the 200 ms delay, connectivity is checked a second time with this
                        // activity's own isNetworkConnected before the report is sent.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                simpleDialog.dismiss();
                                if (isNetworkConnected()) {
                                    Log.e("Report URL", firstPart
                                            + "InappropriateReport?audio_id=" + inf.getId());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        report = new ReportInappropriate(inf.getId());
                                        report.executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                firstPart
                                                        + "InappropriateReport?audio_id="
                                                        + inf.getId());
                                    } else {
                                        report = new ReportInappropriate(inf.getId());
                                        report.execute(firstPart
                                                + "InappropriateReport?audio_id="
                                                + inf.getId());
                                    }
                                } else
                                    Toast.makeText(getApplicationContext(),
                                            "شما به اینترنت متصل نیستید.",
                                            Toast.LENGTH_LONG).show();
                            }
                        }, 200);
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
     * Sends one report request and records it locally. onPreExecute shows the shared wait dialog
     * unless one is showing, and the JSON is fetched on the worker thread. onPostExecute stores
     * the id and toasts only when the reply has success set to true; a null reply gives a
     * connection error toast, and a reply without success, or with false, gives no message. Each
     * onPostExecute path ends by closing the wait dialog.
     */
    private class ReportInappropriate extends AsyncTask<String, Void, Void> {
        String reportedId = "";
        JSONObject jsonObject = null;

        public ReportInappropriate(String id) {
            this.reportedId = id;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (waitDialog == null
                    || (waitDialog != null && !waitDialog.isShowing()))
                showWaitDialog(MyFavoriteActivity.this);
        }

        @Override
        protected Void doInBackground(String... URL) {
            JSONParser parser = new JSONParser();
            jsonObject = parser.getJSONFrom(URL[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsonObject != null) {
                try {
                    Log.e("Result Report: ", jsonObject.toString());
                    if (jsonObject.has("success")){
                        if (jsonObject.getBoolean("success")){
                            DubShowApp.database.open();
                            // This record is what reportExists finds before the next report for
                            // the same id.
                            DubShowApp.database.insertReport(reportedId);
                            DubShowApp.database.close();
                            Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getApplicationContext(),
                        "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.",
                        Toast.LENGTH_LONG).show();
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
        }
    }

    /**
     * Adds or removes a star on the server, then mirrors a success locally. When sInfo already
     * knows the name, only the stored star flag changes; otherwise the whole sound is inserted and
     * added to all three maps. Adding refreshes the adapter; removing also drops row position from
     * this favorites list. A null reply shows a server error toast, and the simple wait dialog
     * closes afterwards.
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {
        JSONObject jsonObject = null;
        SoundInfo inf = new SoundInfo();
        String path = "";
        int type;
        int position;

        public SetGetStar(int t, SoundInfo i, int p) {
            type = t;
            inf = i;
            position = p;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (waitDialogSimple == null
                    || (waitDialogSimple != null && !waitDialogSimple
                    .isShowing()))
                showWaitDialogSimple(MyFavoriteActivity.this);
        }

        @Override
        protected Void doInBackground(String... URL) {
            JSONParser jsonparser = new JSONParser();
            jsonObject = jsonparser.getJSONFrom(URL[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsonObject != null) {
                if (MainActivity.debug)
                    Log.e("jsonObject", jsonObject.toString());
                try {
                    switch (type) {
                        case TYPE_SET_STAR:
                            // has is checked first because JSONObject.getBoolean throws
                            // JSONException when the key is absent.
                            if(jsonObject.has("success"))
                                if (jsonObject.getBoolean("success")) {
                                    DubShowApp.database.open();
                                    if (sInfo != null && sInfo.containsKey(inf.getName())) {
                                        DubShowApp.database.updateSoundStar(
                                                inf.getName(), "true", inf.getLikes());
                                        starInfo.put(inf.getName(), "true");
                                    } else {
                                        DubShowApp.database.insertSound(inf);
                                        sInfo.put(inf.getName(), inf.getId());
                                        urlInfo.put(inf.getName(), inf.getUri());
                                        starInfo.put(inf.getName(), "true");
                                    }
                                    DubShowApp.database.close();
                                    if (adapter != null) {
                                        adapter.setData(sInfo, urlInfo, starInfo);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            break;
                        case TYPE_GET_STAR:
                            if(jsonObject.has("success"))
                                if (jsonObject.getBoolean("success")) {
                                    starInfo.put(inf.getName(), "false");
                                    DubShowApp.database.open();
                                    if (sInfo != null
                                            && sInfo.containsKey(inf.getName())) {
                                        DubShowApp.database.updateSoundStar(
                                                inf.getName(), "false",
                                                inf.getLikes());
                                        starInfo.put(inf.getName(), "false");
                                    } else {
                                        DubShowApp.database.insertSound(inf);
                                        sInfo.put(inf.getName(), inf.getId());
                                        urlInfo.put(inf.getName(), inf.getUri());
                                        starInfo.put(inf.getName(), "false");
                                    }
                                    DubShowApp.database.close();
                                    if (adapter != null) {
                                        adapter.setData(sInfo, urlInfo, starInfo);
                                        // Removing a star also takes the row out of the adapter at
                                        // the position the row reported.
                                        adapter.removeData(position);
                                    }
                                }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
            if (waitDialogSimple != null && waitDialogSimple.isShowing())
                waitDialogSimple.dismiss();
        }
    }

    /**
     * Fetches a sound file or a JSON array, depending on type. For GET_SOUND, DOWNLOAD and SHARE
     * it shows the simple wait dialog and downloads on the worker thread, storing the returned
     * path in inf. Other types instead reload the three maps from the database's getSoundID before
     * fetching JSON. onPostExecute records a non-blank path in the database and the maps, then
     * plays, converts or records, announces the download, or opens the share menu.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {
        JSONArray jsonArray = null;
        SoundInfo inf = new SoundInfo();
        String path = "";
        int type;
        boolean onResumeFlag = false;

        public NetWorking(int t, SoundInfo i, boolean onResume) {
            type = t;
            inf = i;
            onResumeFlag = onResume;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            switch (type) {
                case TYPE_GET_SOUND:
                case TYPE_DOWNLOAD:
                case TYPE_SHARE:
                    if (waitDialogSimple == null
                            || (waitDialogSimple != null && !waitDialogSimple
                            .isShowing()))
                        showWaitDialogSimple(MyFavoriteActivity.this);
                    break;
                default:
                    if (onResumeFlag && showProgress) {
                    }
                    DubShowApp.database.open();
                    ArrayList<HashMap<String, String>> result = DubShowApp.database
                            .getSoundID();
                    sInfo = result.get(0);
                    urlInfo = result.get(1);
                    starInfo = result.get(2);
                    DubShowApp.database.close();
                    break;
            }
        }

        @Override
        protected Void doInBackground(String... URL) {
            JSONParser jsonparser = new JSONParser();
            if (type == TYPE_GET_SOUND) {
                // DownloadSound gets the URL and the sound name, while the extension variant gets
                // the URL and the id. Either returned path, possibly blank, becomes the sound's
                // uri for onPostExecute to test.
                path = jsonparser.DownloadSound(URL[0], URL[1]);
                inf.setUri(path);
            } else if (type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                path = jsonparser.DownloadSoundWithExtension(URL[0],
                        inf.getId(), false);
                inf.setUri(path);
            } else
                jsonArray = jsonparser.getJSONFromUrl(URL[0]);
            return null;
        }

        @Override
        protected void onCancelled() {
            // Only a GET_SOUND cancel clears effectAfterFlag, so a later fetch without the effect
            // key does not start a conversion.
            if (type == TYPE_GET_SOUND)
                effectAfterFlag = false;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {
            if (type == TYPE_GET_SOUND) {
                // The simple wait dialog closes here. When an effect follows, SaveAsM4ATask shows
                // its own wait dialog.
                if (waitDialogSimple != null && waitDialogSimple.isShowing())
                    waitDialogSimple.dismiss();
                // A path that is empty after removing spaces counts as a failed download. Example:
                // a path of one space becomes empty and leads to the server error toast.
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
                    // Known names get only their path updated; new names are inserted with id,
                    // path and star, so the maps and the database stay in step.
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
                    // The order of priority is play, then effect conversion, then the recorder
                    // screen.
                    if (playAfterFlag) {
                        // The player gets the stored path and the row position. The three
                        // callbacks refresh the list, open the recorder for this sound, and push
                        // the current maps to the adapter; when each one fires is up to
                        // MyMPManager.
                        mediaManager.start(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())), playAfterPosition, "favorite",
                                new AdapterCallBack() {
                                    @Override
                                    public void onAction() {
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                }, new AdapterCallBack() {
                                    @Override
                                    public void onAction() {
                                        Intent i;
                                        // The recorder screen is KitKatMain from API 16 and
                                        // GingerMain below it; either gets the path as sid, plus
                                        // the sound id and name.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                            i = new Intent(MyFavoriteActivity.this, KitKatMain.class);
                                        else
                                            i = new Intent(MyFavoriteActivity.this, GingerMain.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("sid", urlInfo.get(inf.getName()));
                                        extras.putString("soundId", inf.getId());
                                        extras.putString("soundName", inf.getName());
                                        i.putExtras(extras);
                                        startActivity(i);
                                    }
                                }, new AdapterCallBack() {
                                    @Override
                                    public void onAction() {
                                        if (adapter != null) {
                                            adapter.setData(sInfo, urlInfo, starInfo);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    } else if (effectAfterFlag) {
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
                                            if (waitDialog != null && waitDialog.isShowing())
                                                waitDialog.dismiss();
                                            if (path != null && !path.equals("")) {
                                                Intent intent = new Intent(MyFavoriteActivity.this, EffectActivity.class);
                                                intent.putExtra("soundId", inf.getId());
                                                intent.putExtra("soundName", inf.getName());
                                                intent.putExtra("KEY_PATH_AUDIO", path);
                                                startActivity(intent);
                                            } else
                                                dialogUtil.showToast("خطا در پردازش صدا");
                                        }
                                    });
                                } else {
                                    if (waitDialog != null && waitDialog.isShowing())
                                        waitDialog.dismiss();
                                    dialogUtil.showToast("خطا در پردازش صدا");
                                }
                            }
                        }, new SaveAsM4ATask.SaveAsTaskPrepare() {
                            @Override
                            public void processPrepare() {
                                if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                                    waitDialog = dialogUtil.getWaitDialog();
                                    waitDialog.show();
                                }
                            }
                        });
                        if (CommonTasks.isExecutorPoolAvailable()) {
                            saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inf.getUri());
                        } else
                            saveAsM4ATask.execute(inf.getUri());
                        // Cleared right after the conversion starts, so only this fetch triggers
                        // it.
                        effectAfterFlag = false;
                    } else {
                        Intent i;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            i = new Intent(MyFavoriteActivity.this, KitKatMain.class);
                        else
                            i = new Intent(MyFavoriteActivity.this, GingerMain.class);
                        Bundle extras = new Bundle();
                        extras.putString("sid", inf.getUri());
                        extras.putString("soundId", inf.getId());
                        extras.putString("soundName", inf.getName());
                        i.putExtras(extras);
                        startActivity(i);
                    }
                } else {
                    effectAfterFlag = false;
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
                }
            } else if (type == TYPE_DOWNLOAD) {
                // While an effect is pending, the simple wait dialog stays open after a download
                // finishes.
                if (waitDialogSimple != null && waitDialogSimple.isShowing())
                    if (!effectAfterFlag)
                        waitDialogSimple.dismiss();
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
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
                    Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
            } else if (type == TYPE_SHARE) {
                if (waitDialogSimple != null && waitDialogSimple.isShowing())
                    if (!effectAfterFlag)
                        waitDialogSimple.dismiss();
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
                    if (sInfo != null && sInfo.containsKey(inf.getName())) {
                        DubShowApp.database.updateSoundUri(
                                inf.getName(), inf.getUri());
                        urlInfo.put(inf.getName(), inf.getUri());
                    } else {
                        DubShowApp.database.insertSound(inf);
                        sInfo.put(inf.getName(), inf.getId());
                        urlInfo.put(inf.getName(), inf.getUri());
                        starInfo.put(inf.getName(), inf.getStar());
                    }
                    DubShowApp.database.close();
                    // The share menu gets the downloaded path and answers with either a chooser
                    // intent or a message to toast.
                    shareMenu = new ShareMenu(MyFavoriteActivity.this, MyFavoriteActivity.this, inf.getUri(), new ShareMenu.MenuResponse() {
                        @Override
                        public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                            if (success)
                                startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                            else
                                Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                        }
                    });
                    shareMenu.show();
                } else
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
            } else {
                if (!onResumeFlag) {
                }
                if (showProgress) {
                }
            }
        }
    }

    /**
     * Extracts the sound tracks of a clip on the worker thread behind the cancellable wait dialog.
     * doInBackground returns null and reports through resultUri instead. A non-empty path opens
     * the editor with the separated flag, while an empty one, from a missing file or an
     * IOException, shows an error dialog.
     */
    public class SeparateTask extends AsyncTask<String, Void, Boolean> {
        String resultUri = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog(MyFavoriteActivity.this);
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
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            if (resultUri != null && resultUri.length() > 0)
                startRingdroidEditor(resultUri, true);
            else
                showConfirmDialog(MyFavoriteActivity.this, "خطای",
                        "خطا در جداسازی صدا از کلیپ، دوباره تلاش کنید.",
                        null, 0, true);
        }
    }

    /**
     * Reloads the favorites list from the database. onPreExecute marks a load in progress, opens
     * the database, and reads the count and the three maps; doInBackground reads the current
     * window of favorites; onPostExecute closes the database and hands the results to the adapter.
     * The database stays open from onPreExecute until onPostExecute, so the three steps depend on
     * running in that order.
     */
    public class loadData extends AsyncTask<String, Void, Boolean> {
        ArrayList<SoundInfo> mInfos;
        boolean isOnResume = false;

        public loadData(boolean onResume) {
            isOnResume = onResume;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any other step so that the scroll listener and onResume do not start a
            // second load.
            loadingMore = true;
            DubShowApp.database.open();
            totalCount = DubShowApp.database.getCountMyFavorite();
            ArrayList<HashMap<String, String>> result = DubShowApp.database
                    .getSoundIDMyFavorite();
            // The empty maps made here are replaced at once by the database maps, and locations
            // stays empty.
            sInfo = new HashMap<String, String>();
            urlInfo = new HashMap<String, String>();
            starInfo = new HashMap<String, String>();
            locations = new HashMap<String, String>();
            sInfo = result.get(0);
            urlInfo = result.get(1);
            starInfo = result.get(2);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            mInfos = new ArrayList<SoundInfo>();
            // Resume loads keep the window size, while other loads grow it by 10 first, so the
            // list grows only with scrolling and the first load.
            if (!isOnResume)
                NumberOfLoading += 10;
            mInfos = DubShowApp.database
                    .getSoundsMyFavorite(NumberOfLoading);
            return null;
        }

        protected void onPostExecute(Boolean result) {
            DubShowApp.database.close();
            loadingMore = false;
            // The adapter is built once, with its row action callback wired to processAction;
            // later loads reuse it with the new list and maps.
            if (adapter == null) {
                adapter = new TempSoundAdapter(getApplicationContext(), R.layout.item_trending, mInfos, false, new AdapterInteractCallBack() {
                    @Override
                    public void onAction(Bundle extras, SoundInfo info) {
                        processAction(extras, info);
                    }
                }, sInfo, urlInfo, starInfo, mColors, "favorite");
                list.setAdapter(adapter);
            } else {
                adapter.setData(mInfos);
                adapter.setData(sInfo, urlInfo, starInfo);
                adapter.notifyDataSetChanged();
            }
            // The footer hides after each load and comes back only when the scroll listener starts
            // the next page.
            footerView.setVisibility(View.GONE);
            // totalCount is re-read by each load. Example: with 25 favorites, the first
            // window of 20 leaves more to load. After one scroll the window is 30, which is at
            // least 25, so paging stops.
            if (totalCount > NumberOfLoading)
                noMoreSound = false;
            else
                noMoreSound = true;
            // The hint follows the freshly read count, so it shows again when the last favorite
            // has been removed and the screen reloads.
            if (totalCount == 0)
                hint.setVisibility(View.VISIBLE);
            else
                hint.setVisibility(View.GONE);
        }
    }
}
