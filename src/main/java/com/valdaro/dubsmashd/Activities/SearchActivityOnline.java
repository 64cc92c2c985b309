/*
 * Searches a remote sound catalogue by tag and lets the user play, star, report, download, share
 * or apply effects to the results. onCreate reads the server base URL from preferences and the
 * search text from the intent. It then loads three name-keyed maps from the app database: ids,
 * local file paths and star flags. The NetWorking search task fills searchResult, and loadData
 * hands the adapter ten more rows each time the list is scrolled to its footer. Row actions come
 * back through processAction, which starts tasks whose onPostExecute updates the database and the
 * three maps together and then refreshes the adapter. These tasks share one waitDialog, and the
 * lifecycle callbacks cancel them and dismiss open dialogs.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.google.firebase.analytics.FirebaseAnalytics;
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
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivityOnline extends Activity {
    /**
     * Used as the analytics event name logged when the screen opens.
     */
    public static String TAG = SearchActivityOnline.class.getSimpleName();
    /**
     * Path fragments appended to firstPart, with the encoded query or sound id appended after
     * them. For example, firstPart + GET_SOUND + "42" asks for the sound whose id is 42.
     */
    public final String GET_SEARCH_ITEMS = "Search?tag=";
    public final String GET_SOUND = "GetAudio?audio_id=";
    public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
    public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";
    /**
     * Type codes handed to NetWorking and SetGetStar; each task branches on them in onPreExecute,
     * doInBackground and onPostExecute to decide what to fetch and how to apply the result.
     */
    public final int TYPE_GET_SEARCH_ITEMS = 0;
    public final int TYPE_GET_SEARCH_ITEMS_RESUME = 4;
    public final int TYPE_GET_SOUND = 1;
    public final int TYPE_SET_STAR = 2;
    public final int TYPE_GET_STAR = 3;
    public final int TYPE_DOWNLOAD = 4;
    public final int TYPE_SHARE = 5;
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * Created by the first loadData to finish and null before that, so every caller checks it for
     * null before pushing data or redrawing.
     */
    public TempSoundAdapter adapter;

    /**
     * Set in processAction when a fetch is requested. They are read when a TYPE_GET_SOUND fetch
     * finishes, to start playback at playAfterPosition instead of opening the editor.
     */
    boolean playAfterFlag = false;
    int playAfterPosition = 0;
    Dialog simpleDialog;
    Dialog searchDialog;
    /**
     * Shared by every task that blocks the screen. Most tasks create a new one only when none is
     * showing, and whichever task finishes dismisses it.
     */
    Dialog waitDialog = null;
    MyMPManager mediaManager;
    Typeface font;
    ProgressBar progressBar;
    ButtonRectangle tryAgain;
    SharedPreferences setting;
    EditText searchEditText;
    TextView hint;
    ImageView playButton;
    DialogUtil dialogUtil;
    FirebaseAnalytics firebaseAnalytics;

    /**
     * getSound holds the most recent single-sound fetch (play, download or share) so that onPause
     * and the cancel action can stop it. getResult holds the current search request.
     */
    NetWorking getSound;
    NetWorking getResult;
    SetGetStar setGetStar;
    ReportInappropriate report;
    CopySoundTask copySoundTask;
    SaveAsM4ATask saveAsM4ATask;
    /**
     * sInfo maps a sound name to its id, urlInfo maps the name to a local file path, and starInfo
     * maps it to "true" or "false". All three come from the database in onCreate, are updated
     * alongside the database by each task, and are handed to the adapter.
     */
    HashMap<String, String> sInfo;
    HashMap<String, String> urlInfo;
    HashMap<String, String> starInfo;
    boolean showProgress = false;
    /**
     * loadingMore is true while a loadData is running, and noMoreSound is true once every search
     * result is in the adapter. The scroll listener starts a new page only when both are false.
     */
    boolean loadingMore = false;
    boolean noMoreSound = false;
    /**
     * Number of results in the latest search response; loadData never shows more than this.
     */
    int totalCount = 0;
    ArrayList<SoundInfo> sounds;

    /**
     * How many results the adapter currently holds. It grows by ten per loadData, is capped at
     * totalCount, and a new search response resets it to 0.
     */
    private int NumberOfLoading = 0;
    private int PICK_SOUND_ACTIVITY_REQUEST_CODE = 200;
    ShareMenu shareMenu;

    /**
     * Every result of the latest search, in response order; loadData copies a prefix of it into
     * the adapter.
     */
    ArrayList<SoundInfo> searchResult;
    /**
     * Base URL put in front of every request path; onCreate replaces it with a default when the
     * stored value is missing or too short.
     */
    String firstPart = "";
    String fileUri = "";
    /**
     * Current search text, taken from the "query" intent extra and replaced by whatever the search
     * dialog accepts.
     */
    String query = "";
    ListView list;
    View footerView;
    /**
     * Colour strings read from the database, passed to the adapter and used by getRandomColor.
     */
    HashMap<String, String> colorInfo;
    ArrayList<String> mColors;

    String tag = "SearchActivity";
    /**
     * When true, a finished TYPE_GET_SOUND fetch converts the file and opens EffectActivity
     * instead of the editor. The wait dialog is also kept open so the conversion continues behind
     * it.
     */
    public boolean effectAfterFlag = false;
    Typeface fontD = null;
    Typeface fontO = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);
        DubShowApp.seenOthers=true;
        dialogUtil = new DialogUtil(this);
        mediaManager = new MyMPManager();
        tryAgain = (ButtonRectangle) findViewById(R.id.brTryAgain);
        // Preferences file "DubsmashD" opened in private mode (0).
        setting = getSharedPreferences("DubsmashD", 0);
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        changeFonts(tryAgain);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        sounds = new ArrayList<SoundInfo>();
        searchResult = new ArrayList<SoundInfo>();
        colorInfo = new HashMap<String, String>();
        mColors = new ArrayList<String>();
        // A stored value that is null or has five characters or fewer falls back to the default;
        // for example, a stored "http" of four characters is replaced.
        firstPart = setting.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5)
            firstPart = "http://203.0.113.10:9090/DubShow/";

        Bundle extras = getIntent().getExtras();
        // Without a "query" extra the query stays empty, and an empty string is still sent as the
        // tag below.
        if (extras != null && extras.containsKey("query"))
            query = extras.getString("query");


        // getSoundID returns a list whose first three entries are the id, path and star maps. The
        // database is opened only around these reads and closed straight after.
        DubShowApp.database.open();
        mColors = DubShowApp.database.getColors();
        ArrayList<HashMap<String, String>> result = DubShowApp.database.getSoundID();
        sInfo = result.get(0);
        urlInfo = result.get(1);
        starInfo = result.get(2);
        DubShowApp.database.close();

        hint = (TextView) findViewById(R.id.tvHint);
        TextView header = (TextView) findViewById(R.id.tvHeader);
        header.setTypeface(font);
        hint.setTypeface(font);
        list = (ListView) findViewById(R.id.lvSounds);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds the loading indicator. It is added before any adapter is set, which
        // ListView requires on older Android releases.
        footerView = inflater.inflate(R.layout.footer_sounds, null, false);
        list.addFooterView(footerView);
        list.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index just past the last visible row. For example, with the first visible row 5
                // and 6 rows visible, lastInScreen is 11; with ten result rows plus the footer,
                // totalItemCount is also 11, so the next page is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                Log.e(tag, "" + (lastInScreen == totalItemCount) + " - " + (loadingMore == false) + " - " + (noMoreSound == false));
                // Loads only when the bottom is reached, no page load is running and more results
                // remain; the footer stays visible until loadData finishes.
                if (lastInScreen == totalItemCount && loadingMore == false && noMoreSound == false) {
                    footerView.setVisibility(View.VISIBLE);
                    // On Honeycomb and newer the task runs on the thread pool, so it does not
                    // queue behind other tasks on the default serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new loadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new loadData().execute();
                }
            }
        });
        // The retry button opens the search dialog rather than repeating the last request.
        tryAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(SearchActivityOnline.this);
            }
        });
        // Without a connection no search is sent here and no message is shown.
        if (isNetworkConnected()) {
            String encodedQuery = query;
            try {
                // Encodes spaces and non-ASCII letters for the query string. UTF-8 is always
                // supported, so the fallback to the raw query does not happen in practice.
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getResult = new NetWorking(TYPE_GET_SEARCH_ITEMS, null, true);
                getResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SEARCH_ITEMS + encodedQuery);
            } else {
                getResult = new NetWorking(TYPE_GET_SEARCH_ITEMS, null, true);
                getResult.execute(firstPart + GET_SEARCH_ITEMS + encodedQuery);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback first, then closes any open dialog; the try block keeps a dismiss failure
        // from skipping the task cancellations below.
        mediaManager.onDestroy();
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (simpleDialog != null && simpleDialog.isShowing())
                simpleDialog.dismiss();

            if (searchDialog != null && searchDialog.isShowing()) {
                searchDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each running task is cancelled so its onPostExecute does not run against a destroyed
        // activity; AsyncTask calls onCancelled instead. getSound and report are cancelled in
        // onPause, which always runs before onDestroy.
        if (setGetStar != null)
            try {
                setGetStar.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (saveAsM4ATask != null)
            try {
                saveAsM4ATask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (copySoundTask != null)
            try {
                copySoundTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (getResult != null)
            try {
                getResult.cancel(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cancelling the fetch runs NetWorking.onCancelled, which clears effectAfterFlag for a
        // play fetch, so returning later does not start an effect conversion.
        if (getSound != null)
            try {
                getSound.cancel(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (report != null)
            try {
                report.cancel(true);

            } catch (Exception e) {
                e.printStackTrace();
            }

        // Playback never continues while the screen is paused.
        mediaManager.stop();

        super.onPause();
    }

    /**
     * Simple two-button confirmation. The confirm button only shows a toast and closes the dialog,
     * and the dialog replaces whatever simpleDialog held before.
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
        okay.setText("تایید");
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(cancel);
        changeFonts(okay);
        okay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
                simpleDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
            }
        });
        simpleDialog.show();
    }

    /**
     * Walks the view tree depth first, setting the shared font on every TextView (buttons and
     * checkboxes included, since they extend TextView) and recursing into nested groups.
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
     * Only checks that the active network is connected; it does not test whether the server is
     * reachable.
     */
    public boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnected();
    }

    /**
     * Returns false only when a local file is already usable. That means urlInfo has a non-empty
     * path for the name, and exists accepts the file. With iFlag set, a name already in sInfo must
     * also carry the same id. For example, a stored id "7" against a requested id "9" returns
     * true, so the sound is fetched again.
     */
    public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag) {
        boolean shouldGetFromInternet;
        if (iFlag) {
            if (sInfo.containsKey(inf.getName())) {
                if (sInfo.get(inf.getName()).equals(inf.getId())) {
                    if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
                        if (exists(urlInfo.get(inf.getName())))
                            shouldGetFromInternet = false;
                        else
                            shouldGetFromInternet = true;
                    } else
                        shouldGetFromInternet = true;
                } else
                    shouldGetFromInternet = true;
            } else {
                if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
                    if (exists(urlInfo.get(inf.getName())))
                        shouldGetFromInternet = false;
                    else
                        shouldGetFromInternet = true;
                } else
                    shouldGetFromInternet = true;
            }
        } else {
            if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0) {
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
     * A file counts as present only if it exists and is larger than 10000 bytes; for example, an
     * 8000-byte file returns false.
     */
    public boolean exists(String fileUri) {
        File source = new File(fileUri);
        return source.exists() && Integer.parseInt(String.valueOf(source.length())) > 10000;
    }

    /**
     * Replaces the waitDialog field. Callers check that no wait dialog is showing first, so an
     * earlier dialog is not left open without a reference.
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
     * Picks one of the stored colours, or "#1a1a1a" when none are stored. A negative draw is
     * flipped before the modulo, so -7 with five colours gives index 2.
     */
    public String getRandomColor() {
        Random r = new Random();
        int random;
        String s = "#1a1a1a";
        if (mColors.size() != 0) {
            // nextInt covers the whole int range, so the sign is flipped before taking the
            // remainder.
            random = r.nextInt();
            if (random < 0)
                random = random * -1;
            random = random % mColors.size();
            s = mColors.get(random);
        }
        return s;
    }

    /**
     * Opens a dialog prefilled with the current query; a new search starts only from its search
     * button.
     */
    protected void showSearchDialog(Context context) {
        searchDialog = new Dialog(context);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search_new);


        TextView header = (TextView) searchDialog.findViewById(R.id.tvTitle);
        header.setTypeface(font);
        searchEditText = (EditText) searchDialog.findViewById(R.id.etSearch);
        searchEditText.setTypeface(font);
        searchEditText.setText(query);
        ButtonFlat searchLayout = (ButtonFlat) searchDialog.findViewById(R.id.bfSearch);
        changeFonts(searchLayout);
        searchLayout.setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Checks run in order: connection, then non-empty after trimming, then at least
                // three characters. For example, "ab" passes the second check but fails the third
                // and shows the length toast.
                if (isNetworkConnected()) {
                    String tagString = searchEditText.getText().toString().trim();
                    if (tagString.length() > 0) {
                        if (tagString != null && tagString.length() > 2) {
                            query = tagString;
                            String encodedQuery = query;
                            try {
                                encodedQuery = URLEncoder.encode(query, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // The empty-state retry button and hint are hidden before the new
                            // request. The progress bar is shown by NetWorking.onPreExecute.
                            tryAgain.setVisibility(View.GONE);
                            hint.setVisibility(View.GONE);
                            searchDialog.dismiss();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                getResult = new NetWorking(TYPE_GET_SEARCH_ITEMS, null, true);
                                getResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SEARCH_ITEMS + encodedQuery);

                            } else {
                                getResult = new NetWorking(TYPE_GET_SEARCH_ITEMS, null, true);
                                getResult.execute(firstPart + GET_SEARCH_ITEMS + encodedQuery);
                            }

                        } else
                            Toast.makeText(getApplicationContext(), "کلمه وارد شده حداقل باید سه کاراکتر داشته باشد.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "کلمه ای وارد نشده است", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                }
            }
        });
        searchDialog.show();
    }

    /**
     * Report confirmation used by row actions. When sendData is false, the confirm button is
     * hidden and the cancel button is relabelled to confirm, so the dialog only informs.
     */
    public void showConfirmDialog(Context context, String title, String message, final String id, boolean sendData) {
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
        okay.setText("تایید");
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is built on the UI thread, so after 200 ms the runnable closes the
                // dialog and starts the report from the main thread. The connection is checked
                // again at that moment.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialog.dismiss();

                        if (isNetworkConnected()) {
                            /* Send E-Report To Server */
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

        cancel.setOnClickListener(new OnClickListener() {
            @Override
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
        if (!sendData) {
            cancel.setText("تایید");
            okay.setVisibility(View.GONE);
        }
        simpleDialog.show();
    }

    @SuppressLint("NewApi")
    public void processAction(Bundle extras, final SoundInfo info) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without KEY_WHICH_ONE falls into
        // the report case.
        Integer index = extras.getInt(SoundDetailHolder.KEY_WHICH_ONE);
        switch (index) {
            case 0: // report confirmation
                String title = extras.getString(SoundDetailHolder.KEY_DIALOG_TITLE);
                String context = extras.getString(SoundDetailHolder.KEY_DIALOG_CONTEXT);
                String id = extras.getString(SoundDetailHolder.KEY_DIALOG_SOUND_ID);
                boolean sendData = extras.getBoolean(SoundDetailHolder.KEY_DIALOG_SEND_DATA);
                showConfirmDialog(this, title, context, id, sendData);
                break;
            case 1: // add or remove star
                // TYPE_SET_STAR (2) sends the add request and TYPE_GET_STAR (3) sends the remove
                // request through RESET_STAR. Any other value, including a missing key read as 0,
                // starts nothing.
                Integer setOrGet = extras.getInt(SoundDetailHolder.KEY_TASK_TYPE);
                if (setOrGet == TYPE_SET_STAR) {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info);
                    if (CommonTasks.isExecutorPoolAvailable())
                        setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + SET_STAR + info.getId());
                    else
                        setGetStar.execute(firstPart + SET_STAR + info.getId());
                } else if (setOrGet == TYPE_GET_STAR) {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info);
                    if (CommonTasks.isExecutorPoolAvailable())
                        setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + RESET_STAR + info.getId());
                    else
                        setGetStar.execute(firstPart + RESET_STAR + info.getId());
                }
                break;
            case 2: // fetch sound from server
                // playAfterFlag is reset to false when the key is absent, but playAfterPosition
                // keeps its previous value unless a position is supplied.
                if (extras.containsKey(SoundDetailHolder.KEY_TASK_PLAYAFTER)) {
                    playAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_PLAYAFTER);
                    if (extras.containsKey(SoundDetailHolder.KEY_TASK_POSITION))
                        playAfterPosition = extras.getInt(SoundDetailHolder.KEY_TASK_POSITION);
                } else
                    playAfterFlag = false;
                // The effect flag is read only when no playback follows. When the key is absent,
                // or playback is requested, it keeps its previous value.
                if (!playAfterFlag && extras.containsKey(SoundDetailHolder.KEY_TASK_EFFECTAFTER)) {
                    effectAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_EFFECTAFTER);
                }
                boolean onResume = extras.getBoolean(SoundDetailHolder.KEY_TASK_ONRESUME);
                // The sound name goes as the second parameter because a play fetch passes it to
                // DownloadSound along with the URL.
                getSound = new NetWorking(TYPE_GET_SOUND, info, onResume);
                if (CommonTasks.isExecutorPoolAvailable())
                    getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + info.getId(), info.getName());
                else
                    getSound.execute(firstPart + GET_SOUND + info.getId(), info.getName());
                break;
            // Cancelling runs NetWorking.onCancelled, which clears effectAfterFlag for a play
            // fetch.
            case 3: // cancel fetching
                if (getSound != null)
                    try {
                        getSound.cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
            case 4: // open local sound in the effect screen
                // Converts an already local file. SaveAsM4ATask produces a file, saveSongAsWAV
                // converts that, and the final path opens EffectActivity. An empty or null result
                // at either step closes the wait dialog and shows an error toast.
                String uri = extras.getString(SoundDetailHolder.KEY_TASK_URI);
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
                                        Intent intent = new Intent(SearchActivityOnline.this, EffectActivity.class);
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
                        // Unlike the other prepare callbacks, this replaces waitDialog without
                        // checking whether one is already showing.
                        waitDialog = dialogUtil.getWaitDialog();
                        waitDialog.show();
                    }
                });
                if (CommonTasks.isExecutorPoolAvailable())
                    saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                else
                    saveAsM4ATask.execute(uri);
                break;
            case 5: // more actions dialog
                // The adapter decides whether the sound must come from the server and supplies the
                // local path used when it need not.
                showActionDialog(SearchActivityOnline.this, info, extras.getBoolean(SoundDetailHolder.KEY_SHOULD_GET_FROM_INTERNET), extras.getString(SoundDetailHolder.KEY_TASK_URI));
                break;
            default:
                break;
        }

    }

    /**
     * Pushes the three shared maps to the adapter again and redraws the rows each time the screen
     * returns to the foreground. Nothing happens before the first loadData has built an adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setData(sInfo, urlInfo, starInfo);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Dialog with download, share and report options for one sound. shouldGetFromInternet picks
     * between a server fetch through NetWorking and a CopySoundTask that copies the file at
     * audioPathSD. These are captured by the listeners below, so they must not be reassigned in
     * this method.
     */
    public void showActionDialog(Context context, SoundInfo inf, boolean shouldGetFromInternet, String audioPathSD) {
        simpleDialog = new Dialog(context, R.style.Theme_Transparent);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_more_action);
        LinearLayout root = (LinearLayout) simpleDialog.findViewById(R.id.root);
        FontUtil.changeFonts(context, root);
        LinearLayout downloadLayout = (LinearLayout) simpleDialog.findViewById(R.id.llDownload);
        LinearLayout shareLayout = (LinearLayout) simpleDialog.findViewById(R.id.llShare);
        LinearLayout reportLayout = (LinearLayout) simpleDialog.findViewById(R.id.llReport);
        downloadLayout.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
                // The connection is required even for the local copy branches below.
                if (!CommonTasks.isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (shouldGetFromInternet) {
                    getSound = new NetWorking(TYPE_DOWNLOAD, inf, false);
                    if (CommonTasks.isExecutorPoolAvailable())
                        getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                    else
                        getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                } else {
                    // A sound already in the downloads folder only gets the toast; otherwise the
                    // local file at audioPathSD is copied under the sound id.
                    if (CommonTasks.downloaded(inf.getId())) {
                        Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                    } else {
                        copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                            @Override
                            public void processFinish(String result) {
                                if (waitDialog != null && waitDialog.isShowing())
                                    waitDialog.dismiss();
                                if (result != null && !result.equals("")) {
                                    Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "دانلود نشد", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new CopySoundTask.CopyTaskPrepare() {
                            @Override
                            public void processPrepare() {
                                // A new wait dialog is created only when none is showing, so a
                                // copy started during another task reuses the visible one.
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
        shareLayout.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
                if (!CommonTasks.isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (shouldGetFromInternet) {
                    getSound = new NetWorking(TYPE_SHARE, inf, false);
                    if (CommonTasks.isExecutorPoolAvailable())
                        getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_SOUND + inf.getId(), inf.getName());
                    else
                        getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
                } else {
                    if (CommonTasks.downloaded(inf.getId())) {
                        // The share path comes from the sound id; ShareMenu reports back with a
                        // ready intent, which is opened in a chooser, or with a message to show.
                        shareMenu = new ShareMenu(SearchActivityOnline.this, getApplicationContext(), CommonTasks.getSharePath(inf.getId()), new ShareMenu.MenuResponse() {
                            @Override
                            public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                if (success) {
                                    startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                } else
                                    Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                            }
                        });
                        shareMenu.show();
                    } else {
                        // Copies the local file first and shares the path it returns; an empty or
                        // null result shows the share error toast instead.
                        copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
                            @Override
                            public void processFinish(String result) {
                                if (waitDialog != null && waitDialog.isShowing())
                                    waitDialog.dismiss();
                                if (result != null && !result.equals("")) {
                                    shareMenu = new ShareMenu(SearchActivityOnline.this, getApplicationContext(), result, new ShareMenu.MenuResponse() {
                                        @Override
                                        public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                            if (success) {
                                                startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                            } else
                                                Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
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
                        if (CommonTasks.isExecutorPoolAvailable())
                            copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPathSD, inf.getId());
                        else
                            copySoundTask.execute(audioPathSD, inf.getId());
                    }
                }
            }
        });
        reportLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The local report table blocks a second report of the same id;
                // ReportInappropriate adds an id only after the server confirms success.
                DubShowApp.database.open();
                boolean reportExists = DubShowApp.database.reportExists(inf.getId());
                DubShowApp.database.close();
                if (!reportExists) {
                    if (CommonTasks.isNetworkConnected()) {
                        // Same delayed close and second connection check as the report
                        // confirmation dialog, with the report URL logged first.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                simpleDialog.dismiss();

                                if (isNetworkConnected()) {
                                    /* Send E-Report To Server */
                                    Log.e("Report URL", firstPart + "InappropriateReport?audio_id=" + inf.getId());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
                        Toast.makeText(context, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    simpleDialog.dismiss();
                    Toast.makeText(context, "شما قبلا این آیتم را گزارش کرده اید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        simpleDialog.show();
    }

    /**
     * Sends one report request for reportedId. On a "success": true reply it records the id
     * locally and shows a toast. A null reply shows a connection error. A reply without success
     * shows nothing, and the wait dialog is always closed.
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
            // Reuses a wait dialog that another task is already showing.
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
                showWaitDialog(SearchActivityOnline.this);
        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser parser = new JSONParser();
            // Runs on the background thread; jsonObject stays null when getJSONFrom returns null,
            // which onPostExecute treats as a connection failure.
            jsonObject = parser.getJSONFrom(urls[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (jsonObject != null) {
                try {
                    Log.e("Result Report: ", jsonObject.toString());
                    // Checking has first avoids a JSONException when the key is missing; a false
                    // value leaves the report unrecorded so it can be sent again.
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        DubShowApp.database.open();
                        DubShowApp.database.insertReport(reportedId);
                        DubShowApp.database.close();
                        Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();

        }
    }

    /**
     * One task type for the search and for the three single-sound fetches. type decides the
     * request, the progress indicator and how the result is applied. inf is null for a search, and
     * only the search branch runs without touching it.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {
        int type;
        JSONArray jsonArray = null;
        SoundInfo inf = new SoundInfo();
        String path = "";
        boolean onResumeFlag = false;

        public NetWorking(int t, SoundInfo i, boolean onResume) {
            type = t;
            inf = i;
            onResumeFlag = onResume;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sound fetches block the screen with the shared wait dialog; a search only shows the
            // progress bar.
            if (type == TYPE_GET_SOUND || type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
                    showWaitDialog(SearchActivityOnline.this);
            } else if (type == TYPE_GET_SEARCH_ITEMS) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser jsonparser = new JSONParser();
            // A play fetch downloads by URL and sound name, and download or share fetches download
            // by URL and sound id. The returned path is stored on inf, and a blank path marks
            // failure in onPostExecute.
            if (type == TYPE_GET_SOUND) {
                path = jsonparser.DownloadSound(urls[0], urls[1]);
                inf.setUri(path);
            } else if (type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                path = jsonparser.DownloadSoundWithExtension(urls[0], inf.getId(), false);
                inf.setUri(path);
            } else {
                // Only the search branch sets jsonArray; for sound fetches it stays null, so
                // onPostExecute goes straight to the type checks below.
                jsonArray = jsonparser.getJSONFromUrl(urls[0]);
            }
            return null;
        }

        /**
         * After cancel(true) onPostExecute never runs, so this clears the effect flag that a
         * finished play fetch would otherwise have used.
         */
        @Override
        protected void onCancelled() {
            if (type == TYPE_GET_SOUND)
                effectAfterFlag = false;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {
            if (jsonArray != null) {

                if (MainActivity.debug)
                    Log.e("jsonArray", jsonArray.toString());
                try {
                    switch (type) {
                        case TYPE_GET_SEARCH_ITEMS:
                            // totalCount is the size of this response. The previous results are
                            // dropped and each result is appended to searchResult. loadData reads
                            // only the first totalCount entries.
                            searchResult.clear();
                            // Reset so the next loadData starts again from the first ten results.
                            NumberOfLoading = 0;
                            totalCount = jsonArray.length();
                            if (jsonArray.length() > 0) {
                                JSONObject j = new JSONObject();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    j = jsonArray.getJSONObject(i);
                                    SoundInfo info = new SoundInfo();
                                    info.setId(j.getString("id"));
                                    info.setName(j.getString("audio_name"));
                                    // Likes field packs the like count and uploader name joined by
                                    // "-", for example "12" and "uploader" give "12-uploader".
                                    info.setLikes(j.getString("like_count") + "-" + j.getString("uploader_name"));
                                    info.setCategory(j.getString("category_name"));
                                    searchResult.add(info);
                                }
                                progressBar.setVisibility(View.GONE);
                                // If a page load is already running, none is started here; its own
                                // onPostExecute or the next scroll picks up the new results.
                                if (!loadingMore) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        new loadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        new loadData().execute();
                                }

                            } else {
                                // An empty response shows the hint and retry button and hides the
                                // progress bar and footer.
                                if (totalCount == 0) {
                                    progressBar.setVisibility(View.GONE);
                                    hint.setVisibility(View.VISIBLE);
                                    footerView.setVisibility(View.GONE);
                                    tryAgain.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == TYPE_GET_SEARCH_ITEMS) {
                progressBar.setVisibility(View.GONE);
                hint.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
                tryAgain.setVisibility(View.VISIBLE);
            }
            if (type == TYPE_GET_SOUND) {
                // The dialog stays open when an effect conversion follows, so that task can reuse
                // it.
                if (waitDialog != null && waitDialog.isShowing() && !effectAfterFlag) {
                    waitDialog.dismiss();
                }
                // A path that is blank once spaces are removed counts as a failed download; for
                // example, " " goes to the error toast.
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
                    // For a known name, the database row's path and id are updated and the id
                    // entry is replaced. A new name gets a database row plus entries in all three
                    // maps, with the star value taken from inf.
                    if (sInfo != null && sInfo.containsKey(inf.getName())) {
                        DubShowApp.database.updateSoundUriId(inf.getName(), inf.getUri(), inf.getId());
                        urlInfo.put(inf.getName(), inf.getUri());
                        sInfo.remove(inf.getName());
                        sInfo.put(inf.getName(), inf.getId());
                    } else {
                        DubShowApp.database.insertSound(inf);
                        sInfo.put(inf.getName(), inf.getId());
                        urlInfo.put(inf.getName(), inf.getUri());
                        starInfo.put(inf.getName(), inf.getStar());
                    }
                    DubShowApp.database.close();
                    // The player is given the stored path, start position and "search" label, plus
                    // three callbacks. They redraw the rows, open the editor with this sound's
                    // path and id, and push the maps to the adapter again.
                    if (playAfterFlag) {
                        mediaManager.start(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())), playAfterPosition, "search", new AdapterCallBack() {
                            @Override
                            public void onAction() {
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }, new AdapterCallBack() {
                            @Override
                            public void onAction() {
                                Intent i = null;
                                // Jelly Bean and newer open KitKatMain and older releases open
                                // GingerMain; both receive the path as "sid" with the id and name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    i = new Intent(SearchActivityOnline.this, KitKatMain.class);
                                } else {
                                    i = new Intent(SearchActivityOnline.this, GingerMain.class);

                                }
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
                    } else {
                        // Converts the downloaded file and opens EffectActivity, as the local-file
                        // effect action does. The flag is cleared once the conversion starts so
                        // the next fetch does not repeat it.
                        if (effectAfterFlag) {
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
                                                    Intent intent = new Intent(SearchActivityOnline.this, EffectActivity.class);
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
                                    // Reuses the wait dialog still open from the download, since
                                    // it was not dismissed above.
                                    if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                                        waitDialog = dialogUtil.getWaitDialog();
                                        waitDialog.show();
                                    }
                                }
                            });
                            if (CommonTasks.isExecutorPoolAvailable())
                                saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inf.getUri());
                            else
                                saveAsM4ATask.execute(inf.getUri());
                            effectAfterFlag = false;
                        } else {
                            // Without playback or effect, the editor opens straight away with the
                            // downloaded path.
                            Intent i = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                i = new Intent(SearchActivityOnline.this, KitKatMain.class);
                            } else {
                                i = new Intent(SearchActivityOnline.this, GingerMain.class);
                            }
                            Bundle extras = new Bundle();
                            extras.putString("sid", inf.getUri());
                            extras.putString("soundId", inf.getId());
                            extras.putString("soundName", inf.getName());
                            i.putExtras(extras);
                            startActivity(i);
                        }
                    }
                } else {
                    // A failed play fetch clears the effect flag, closes the wait dialog and shows
                    // the server error toast.
                    effectAfterFlag = false;
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
                }
            } else if (type == TYPE_DOWNLOAD || type == TYPE_SHARE) {
                if (waitDialog != null && waitDialog.isShowing() && !effectAfterFlag)
                    waitDialog.dismiss();
                if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0) {
                    DubShowApp.database.open();
                    // For a known name only the path is updated; unlike a play fetch, the stored
                    // id is left as it was.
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
                    // The downloads folder named in the toast is the same one used by the local
                    // copy branch in showActionDialog.
                    if (type == TYPE_DOWNLOAD) {
                        Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
                    } else {
                        // Shares the file just downloaded; ShareMenu returns either a ready intent
                        // for the chooser or a message to show.
                        shareMenu = new ShareMenu(SearchActivityOnline.this, getApplicationContext(), inf.getUri(), new ShareMenu.MenuResponse() {
                            @Override
                            public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
                                if (success) {
                                    startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
                                } else
                                    Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
                            }
                        });
                        shareMenu.show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends one star add or remove request for inf. On "success": true it updates the database and
     * starInfo, then refreshes the adapter. A null reply shows a connection error, and the wait
     * dialog is closed in every case.
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {
        int type;
        JSONObject jsonObject = null;
        SoundInfo inf = new SoundInfo();
        String path = "";

        public SetGetStar(int t, SoundInfo i) {
            type = t;
            inf = i;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
                showWaitDialog(SearchActivityOnline.this);
        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser jsonparser = new JSONParser();
            // Runs on the background thread; a null result is reported as a connection error in
            // onPostExecute.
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
                        case TYPE_SET_STAR:
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                DubShowApp.database.open();
                                // A known name only has its star flag and like count updated. An
                                // unknown one is inserted in full with its current path, and added
                                // to all three maps.
                                if (sInfo != null && sInfo.containsKey(inf.getName())) {
                                    DubShowApp.database.updateSoundStar(inf.getName(), "true", inf.getLikes());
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
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                // starInfo becomes "false" whether or not the name is already
                                // stored; the branches below then update the database to match.
                                starInfo.put(inf.getName(), "false");
                                DubShowApp.database.open();
                                if (sInfo != null && sInfo.containsKey(inf.getName())) {
                                    DubShowApp.database.updateSoundStar(inf.getName(), "false", inf.getLikes());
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
                                    adapter.notifyDataSetChanged();
                                }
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
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
        }
    }

    /**
     * Adds the next page of search results to the list. Each run copies the first NumberOfLoading
     * results, not just the new ten, and replaces the adapter's data with them. For example, with
     * 23 results the windows are 10, 20 and 23, and noMoreSound turns true after the third.
     */
    public class loadData extends AsyncTask<String, Void, Boolean> {
        ArrayList<SoundInfo> mInfos;

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so the scroll listener
            // cannot start a second load in between.
            loadingMore = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.e(tag, "numberOfLoading: " + NumberOfLoading);
            mInfos = new ArrayList<>();
            loadingMore = true;
            NumberOfLoading = NumberOfLoading + 10;
            // The cap keeps the copy loop within searchResult. If this runs before any result
            // arrives, totalCount 0 makes the window 0, an empty adapter is built and noMoreSound
            // becomes true.
            if (NumberOfLoading > totalCount) {
                NumberOfLoading = totalCount;
            }
            for (int i = 0; i < NumberOfLoading; i++)
                mInfos.add(searchResult.get(i));
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared on the UI thread so the next scroll to the footer can start another page.
            loadingMore = false;
            if (adapter == null) {
                // The first run builds the adapter and wires its row actions to processAction;
                // later runs only swap in the longer list and the current maps.
                adapter = new TempSoundAdapter(getApplicationContext(), R.layout.item_trending, mInfos, false, new AdapterInteractCallBack() {
                    @Override
                    public void onAction(Bundle extras, SoundInfo info) {
                        processAction(extras, info);
                    }
                }, sInfo, urlInfo, starInfo, mColors, "search");
                list.setAdapter(adapter);
            } else {
                adapter.setData(mInfos);
                adapter.setData(sInfo, urlInfo, starInfo);
                adapter.notifyDataSetChanged();
            }
            footerView.setVisibility(View.GONE);
            // noMoreSound is true once the window covers every result; a new search response
            // starts a fresh loadData that sets it again.
            if (totalCount > NumberOfLoading)
                noMoreSound = false;
            else
                noMoreSound = true;
        }

    }
}
