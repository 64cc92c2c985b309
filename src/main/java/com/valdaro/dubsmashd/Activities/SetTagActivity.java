/*
 * Takes an audio file handed over in intent extras, has the user attach one to three tags and pick
 * one category, then passes a local copy of the audio on to the effects screen. There are two ways
 * to get that local copy. GetDataTask uploads the file as multipart through uploadThenDownload and
 * getJSONObj_post, then streams the server's reply into a temp file. SendAudioTask instead copies
 * the file with saveAs and may upload it afterwards. Both background tasks write to shared fields:
 * isDownloadCompleted, downloadedFilePath, progress and fileUri. The button handlers and the
 * category dialog read those fields to decide whether to wait, send metadata through SendDataTask
 * and makePostRequest, and then call startEffectActivity or finish. A Handler on the main thread
 * copies the progress figure into the wait dialog's bar, and onDestroy cancels the tasks and
 * deletes the temporary input file.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Tasks.SaveAsM4ATask;
import com.valdaro.voicechanger.voicechanger.EffectActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class SetTagActivity extends Activity
{
    /**
     * Created in showSelectDialog for each dialog; CategoryHolder click listeners call
     * notifyDataSetChanged on it, so it must point at the adapter of the dialog currently showing.
     */
    CategoryAdapter adapter;
    Typeface font;
    /**
     * Static, and replaced by a new 20 MiB LruCache on each onCreate; every AsyncImageLoad started
     * by CategoryHolder receives this same cache.
     */
    public static LruCache bitmapCache;
    DialogUtil dialogUtil;
    /**
     * Prefix used by resIdToUri to build a URI that addresses a packaged resource by its numeric
     * id.
     */
    public static final String ANDROID_RESOURCE = "android.resource://";
    public static final String FORESLASH = "/";

    ImageView addTag;
    /**
     * Row with the tag input; plusTag hides it once three tags exist and the remove handler shows
     * it again when the list drops below three.
     */
    RelativeLayout addTagLayout;
    EditText tagEntered;

    LinearLayout container;
    /**
     * Ordered, distinct, trimmed tags of at least three characters each, never more than three.
     * Index 0, 1 and 2 become the three "tags" form values in SendDataTask.
     */
    ArrayList<String> tags;
    TextView hint;

    /**
     * Main action button; its label is switched between the add, continue and record texts by
     * plusTag, its remove handler and the category dialog.
     */
    ButtonRectangle count;
    /**
     * Holds the id of the chosen category, at most one entry; every send path treats size 1 (or
     * above 0) as "a category has been picked".
     */
    ArrayList<String> selectedOne;
    Dialog waitDialog;
    Dialog selectDialog;
    /**
     * Kept so that onDestroy can cancel the upload/download task.
     */
    GetDataTask getData;

    /**
     * Category whose id is sent as the "category" value; the holder's click handler replaces it
     * with an empty CategoryInfo when the selection is cleared.
     */
    CategoryInfo mCategoryInfo;
    SoundInfo resultFile;
    public static String TAG = SetTagActivity.class.getSimpleName();

    /**
     * Set by the "mix" extra; when true, each completion path calls finish instead of
     * startEffectActivity.
     */
    boolean isMix = false;
    /**
     * True only when the KitKat path receives a ".m4a" file; in that mode one to three tags are
     * enough instead of exactly three.
     */
    boolean isM4A = false;
    /**
     * Set in SendDataTask.onPreExecute on the UI thread; the continue button and the category
     * dialog check it so they start the metadata post at most once.
     */
    boolean dataSentFlag = false;
    /**
     * True once a usable local file exists. It lets the category dialog continue at once instead
     * of showing the wait dialog, and lets the back key leave without a confirmation.
     */
    boolean isDownloadCompleted = false;
    /**
     * Display name exactly as received; fileName below is the server-side name derived from it in
     * onCreate.
     */
    String fileNameOriginal = "";
    String fileName = "";
    String fileExtention = "";
    /**
     * Path of the audio to upload or copy; SendAudioTask overwrites it with the path of the saved
     * copy.
     */
    String fileUri = "";
    String uploader = "";
    /**
     * Set by the "separated" extra; on API 16 and up the file is converted through the server,
     * below that it is used locally as is.
     */
    boolean isSeparated = false;
    boolean isKitKat = false;
    /**
     * Copy of the original KitKat input path, so onDestroy can delete that file even after
     * SendAudioTask has overwritten fileUri.
     */
    String fileUriKitKat = "";
    /**
     * From the "publish" extra. It chooses the server endpoint in uploadThenDownload and controls
     * whether SendDataTask posts anything at all.
     */
    boolean publish = false;

    /**
     * Assigned only inside showWaitDialog; the handler touches it only after displayProgressFlag
     * has been set, which happens after that dialog is built.
     */
    ProgressBarDeterminate progreesBarDeterminate;
    boolean displayProgressFlag = false;
    /**
     * Percentage from 0 to 100, written by the upload and download loops on a background thread
     * and read by the handler on the main thread.
     */
    int progress = 0;
    /**
     * Created when the activity is constructed, so it is bound to the main looper; background code
     * sends it empty messages to refresh the bar from the current progress value.
     */
    Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            if (displayProgressFlag) {
                progreesBarDeterminate.setProgress( progress );
            }
            return false;
        }
    });
    /**
     * Byte size of the file being uploaded. The progress formulas divide by twice this value, so
     * the first half of the bar covers the upload and the second half the download; it must be
     * non-zero.
     */
    private int totalSize = 0;
    private int uploadedSize = 0;
    private int downloadedSize = 0;
    /**
     * Response body stream of the last download, opened in getJSONObj_post.
     */
    InputStream is = null;
    /**
     * Local file that gets recorded in the database and handed to startEffectActivity; set by
     * getJSONObj_post, by SendAudioTask, or directly in onCreate for separated files below API 16.
     */
    String downloadedFilePath = "";
    /**
     * Returns everything from the last dot on, dot included, e.g. "x/song.m4a" gives ".m4a"; the
     * name must contain a dot, because otherwise substring starts at -1 and throws.
     */
    private String getExtensionFromFilename(String filename) {
        return filename.substring(filename.lastIndexOf('.'), filename.length());
    }
    FirebaseAnalytics firebaseAnalytics;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_tag);

        // Logs one "open" event under this class's simple name as the event name.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        dialogUtil = new DialogUtil(this);
        Bundle extras = getIntent().getExtras();
        // Only the presence of the "kitkat", "mix" and "separated" keys matters, not their values;
        // "publish" alone is read as a boolean.
        if( extras != null )
        {
            if(extras.containsKey("kitkat")) {
                isKitKat = true;
            } else {
                isKitKat = false;
            }
            if( extras.containsKey("mix"))
                isMix = true;
            fileUri = extras.getString("vUri");
            uploader = extras.getString("uName");
            fileName = extras.getString("vName");
            fileNameOriginal = fileName;
            // fileExtention is appended directly to the server name, so the "ext" extra has to
            // carry its leading dot just as the path-derived value does.
            if( isKitKat ) {
                fileExtention = getExtensionFromFilename( fileUri );
            } else {
                fileExtention = extras.getString("ext");
            }
            if(extras.containsKey("publish"))
                publish = extras.getBoolean("publish");
            // The server name is the current millis, an underscore, and the name with spaces
            // removed, cut to 34 characters, plus the extension. For example, "My Song" with
            // ".m4a" becomes "<millis>_MySong.m4a", and a 40-character name keeps only its first
            // 34 characters.
            String temp = System.currentTimeMillis() + "_" + fileName.replace(" ", "");
            if (temp.length() > 35 && fileName.replace(" ", "").length() > 34) {
                fileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "").substring(0, 34) + fileExtention;
            }else {
                fileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "") + fileExtention;
            }
            if( extras.containsKey("separated"))
            {
                isSeparated = true;
                // Below API 16 a separated file needs no conversion, so it is marked complete and
                // its own path serves as the downloaded file.
                if(Build.VERSION.SDK_INT >= 16) {
                    isDownloadCompleted = false;
                } else {
                    isDownloadCompleted = true;
                    downloadedFilePath = fileUri;
                }
            }
            if( isKitKat )
                fileUriKitKat = fileUri;
            Log.e("mInfo", fileName + " " + fileNameOriginal + " " + fileUri + " " + uploader);
        }

        selectedOne = new ArrayList<>();
        mCategoryInfo = new CategoryInfo();
        // The cache's maximum size is given as 20 * 1024 * 1024.
        final int cacheSize = 1024 * 1024 * 20; // 20 MiB
        bitmapCache = new LruCache<>(cacheSize);
        font = Typeface.createFromAsset(this.getAssets(), "fonts/iran_sans.ttf");

        tags = new ArrayList<>();
        TextView header = (TextView) findViewById(R.id.tvHeader);
        header.setTypeface(font);
        hint = (TextView) findViewById(R.id.tvHint);
        hint.setTypeface(font);

        tagEntered = (EditText) findViewById(R.id.etTag);
        tagEntered.setTypeface(font);

        addTagLayout = (RelativeLayout) findViewById(R.id.rlAddTag);
        container = (LinearLayout) findViewById(R.id.llContainer);
        count = (ButtonRectangle) findViewById(R.id.brContinue);
        changeFonts(count);
        // Two modes. In KitKat m4a mode the button accepts the typed text as a last tag and
        // continues with one to three tags. Otherwise it acts as an add button until exactly three
        // tags exist, then continues. Continuing means either sending metadata and moving on, or
        // opening the category dialog first.
        count.setOnClickListener( new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Fewer than three tags: try to take the typed text as a tag before continuing; an
                // empty or short field still continues if at least one tag already exists.
                if( isKitKat && isM4A )
                {
                    Log.e("SETTAGS", tags.size() + "" + tags.contains(tagEntered.getText().toString()));
                    if( tags.size() < 3 )
                    {
                        String mtagString = tagEntered.getText().toString().trim();
                        // The duplicate check runs before the length check, so text that matches
                        // an existing tag gets the duplicate toast.
                        if( !tags.contains( mtagString ) ) {
                            if (mtagString != null && mtagString.length() > 2) {
                                // Added straight to tags rather than through plusTag, so no
                                // removable tag view is inflated for it and the field keeps its
                                // text.
                                tags.add( mtagString );
                                // With a category already chosen, metadata is sent (once) and the
                                // flow continues; without one, the category dialog opens and its
                                // okay button continues the flow.
                                if (selectedOne.size() == 1) {
                                    if( !dataSentFlag ) {
                                        // Missing second and third tags repeat the first. For
                                        // example ["rock"] gives t = ta = tag = "rock", and
                                        // ["aaa","bbb"] gives "aaa", "bbb", "aaa".
                                        String t = "", ta = "", tag = "";
                                        if (isKitKat && isM4A) {
                                            t = tags.get(0);
                                            if (tags.size() > 1 )
                                                ta = tags.get(1);
                                            else
                                                ta = tags.get(0);
                                            if (tags.size() > 2 )
                                                tag = tags.get(2);
                                            else
                                                tag = tags.get(0);
                                        }
                                        // On API 11 and up, plain execute() runs tasks one at a
                                        // time, so the thread pool is used to keep the post from
                                        // waiting behind another AsyncTask such as GetDataTask.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                                        } else {
                                            new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                                        }
                                    }
                                    // In mix mode the activity just closes; otherwise the local
                                    // file goes to the effect pipeline under id "-1".
                                    if( isMix ) {
                                        finish();
                                    }else
                                        startEffectActivity( SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal );
                                } else {
                                    showSelectDialog( SetTagActivity.this );
                                }
                            } else {
                                // The typed text is empty or too short: continue with the tags
                                // already present, or show the length toast if there are none.
                                if (tags.size() > 0) {
                                    if (selectedOne.size() == 1) {
                                        if( !dataSentFlag ) {
                                            String t = "", ta = "", tag = "";
                                            if (isKitKat && isM4A) {
                                                t = tags.get(0);
                                                if (tags.size() > 1 )
                                                    ta = tags.get(1);
                                                else
                                                    ta = tags.get(0);
                                                if (tags.size() > 2 )
                                                    tag = tags.get(2);
                                                else
                                                    tag = tags.get(0);
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                                            }
                                        }
                                        if( isMix ) {
                                            finish();
                                        }else
                                            startEffectActivity( SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal );
                                    } else {
                                        showSelectDialog( SetTagActivity.this );
                                    }
                                } else
                                    Toast.makeText( getApplicationContext(),"برچسب وارد شده حداقل باید سه کاراکتر داشته باشد.", Toast.LENGTH_LONG ).show();
                            }
                        } else
                            Toast.makeText( getApplicationContext(),"برچسب وارد شده تکراری است", Toast.LENGTH_LONG ).show();
                    } else if( tags.size() == 3 ) {
                        if (selectedOne.size() == 1) {
                            if( !dataSentFlag ){
                                String t = "", ta = "", tag = "";
                                if (isKitKat && isM4A) {
                                    t = tags.get(0);
                                    if (tags.size() > 1 )
                                        ta = tags.get(1);
                                    else
                                        ta = tags.get(0);
                                    if (tags.size() > 2 )
                                        tag = tags.get(2);
                                    else
                                        tag = tags.get(0);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                                }
                            }
                            if( isMix ) {
                                finish();
                            }else
                                startEffectActivity( SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal );
                        } else {
                            showSelectDialog( SetTagActivity.this );
                        }
                    }
                } else {
                    // Outside m4a mode the button continues only with exactly three tags; with
                    // fewer it behaves like the add icon.
                    if( tags.size() == 3 ) {
                        if (selectedOne.size() == 1) {
                            if( !dataSentFlag ){
                                String t = "", ta = "", tag = "";
                                // Always false on this branch, since isKitKat && isM4A was false
                                // above; the else below indexes all three tags, which is safe
                                // because size is 3 here.
                                if (isKitKat && isM4A) {
                                    t = tags.get(0);
                                    if (tags.size() > 1 )
                                        ta = tags.get(1);
                                    else
                                        ta = tags.get(0);
                                    if (tags.size() > 2 )
                                        tag = tags.get(2);
                                    else
                                        tag = tags.get(0);
                                } else {
                                    t = tags.get(0);
                                    ta = tags.get(1);
                                    tag = tags.get(2);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                                }
                            }
                            if( isMix ) {
                                finish();
                            }else
                                startEffectActivity( SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal );
                        } else {
                            showSelectDialog( SetTagActivity.this );
                        }
                    } else {
                        // Same validation as the add icon: not a duplicate, and more than two
                        // characters after trimming.
                        String tagString2 = tagEntered.getText().toString().trim();
                        if( tags.size() < 3 ) {
                            if( !tags.contains( tagString2 ) ) {
                                if (tagString2 != null && tagString2.length() > 2) {
                                    plusTag(tagString2);
                                } else
                                    Toast.makeText( getApplicationContext(),"برچسب وارد شده حداقل باید سه کاراکتر داشته باشد.", Toast.LENGTH_LONG ).show();
                            } else
                                Toast.makeText( getApplicationContext(),"برچسب وارد شده تکراری است", Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            }
        });
        // The add icon accepts a tag only while fewer than three exist; when the list is full it
        // shows a mode-specific toast instead.
        addTag = (ImageView) findViewById(R.id.ivAdd);
        addTag.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagString = tagEntered.getText().toString().trim();
                if( tags.size() < 3 ) {
                    if( !tags.contains( tagString ) ) {
                        if (tagString != null && tagString.length() > 2) {
                            plusTag(tagString);
                        } else
                            Toast.makeText( getApplicationContext(),"برچسب وارد شده حداقل باید سه کاراکتر داشته باشد.", Toast.LENGTH_LONG ).show();
                    } else
                        Toast.makeText( getApplicationContext(),"برچسب وارد شده تکراری است", Toast.LENGTH_LONG ).show();
                }
                else if( isKitKat && isM4A) {
                    Toast.makeText( getApplicationContext(),"حداقل یک و حداکثر سه برچسب وارد کنید", Toast.LENGTH_LONG ).show();
                } else {
                    Toast.makeText( getApplicationContext(),"سه برچسب برای صدا وارد کنید", Toast.LENGTH_LONG ).show();
                }
            }
        });

        // Chooses how the local file is produced. Separated files on API 16+ and every non-m4a
        // file go through the server with GetDataTask. Separated files below API 16 and KitKat m4a
        // files are copied locally with SendAudioTask.
        if (isSeparated) {
            if( Build.VERSION.SDK_INT >= 16 ) {
                // The network is checked only when the task starts; without a connection the
                // information dialog closes the activity.
                if (isNetworkConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getData = new GetDataTask();
                        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getData = new GetDataTask();
                        getData.execute();
                    }
                } else {
                    showConfirmDialog("با توجه به قطع ارتباط شما با اینترنت عملیات لغو شد.", "خطا", true);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new SendAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SendAudioTask().execute();
                }
            }
        } else {
            if( isKitKat ) {
                if( fileExtention.equalsIgnoreCase(".m4a") ) {
                    // Relaxed tag rules; the hint and the button label are changed to match the
                    // one-to-three mode.
                    isM4A = true;
                    hint.setText("حداقل یک و حداکثر سه برچسب وارد کنید");
                    count.setText("ادامه");
                    // The m4a copy starts at once and needs no network for the copy itself; the
                    // upload inside it runs only when publish is set and the device is online.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new SendAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new SendAudioTask().execute();
                    }
                } else {
                    if (isNetworkConnected()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            getData = new GetDataTask();
                            getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            getData = new GetDataTask();
                            getData.execute();
                        }
                    } else {
                        showConfirmDialog("با توجه به قطع ارتباط شما با اینترنت عملیات لغو شد.", "خطا", true);
                    }
                }
            } else {
                if (isNetworkConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getData = new GetDataTask();
                        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getData = new GetDataTask();
                        getData.execute();
                    }
                } else {
                    showConfirmDialog("با توجه به قطع ارتباط شما با اینترنت عملیات لغو شد.", "خطا", true);
                }
            }
        }


    }


    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away; a failure here is only logged so
        // the cleanup below still runs.
        try{
            if ( waitDialog != null && waitDialog.isShowing() ) {
                waitDialog.dismiss();
            }
            if ( selectDialog != null && selectDialog.isShowing() ) {
                selectDialog.dismiss();
            }
            if ( confirmDialog != null && confirmDialog.isShowing() ) {
                confirmDialog.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Both tasks are cancelled with interruption; a cancelled task skips onPostExecute and so
        // does not touch this finished activity.
        if (saveAsM4ATask != null) {
            try {
                saveAsM4ATask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if( getData != null ) {
            try {
                getData.cancel(true);
            } catch (Exception e) {}
        }

        // In the plain path the input file is a temporary copy that is not needed after upload, so
        // it is deleted; separated inputs are left in place.
        if( !isSeparated && !isKitKat ) {
            try {
                File video = new File( fileUri );
                boolean vresult = video.delete();
                Log.e( "delete_temp", vresult + "" );
            } catch( Exception e ) { }
        }

        // Deletes the original KitKat input, not fileUri, which may by now point at the saved
        // copy.
        if( isKitKat ) {
            try {
                File video = new File( fileUriKitKat );
                boolean vresult = video.delete();
                Log.e( "delete_temp", vresult + "" );
            } catch( Exception e ) { }
        }

        super.onDestroy();
    }

    /**
     * Adds one tag: inflates a removable tag view, appends the tag to tags, updates the input row
     * and the button label, and clears the field. Callers check the length and duplicates first.
     */
    public void plusTag( final String tagString ) {
        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View addView = vi.inflate(R.layout.item_tag, null);

        final TextView name = (TextView) addView.findViewById( R.id.tvTag );
        final ImageView remove = (ImageView) addView.findViewById( R.id.ivRemove );

        name.setText(tagString);
        name.setTypeface( font );
        remove.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records whether the list was full before this removal, because only in
                        // that case was the input row hidden and in need of being shown again.
                        boolean displayAddLayout = false;
                        if( tags.size() == 3 )
                            displayAddLayout = true;
                        Log.e("SETTAGS", name.getText().toString() + " - " + tagString);
                        // Removes by value; tags are distinct, so exactly this tag goes.
                        tags.remove( tagString );
                        if( isKitKat && isM4A && tags.size() > 0 )
                            count.setText("ادامه");
                        else
                            count.setText( "اضافه" );
                        container.removeView(addView);
                        if( displayAddLayout ) {
                            addTagLayout.setVisibility( View.VISIBLE );
                            if( isKitKat && isM4A && tags.size() > 0 )
                                count.setText("ادامه");
                            else
                                count.setText("اضافه");
                        }
                    }
                }
        );
        tags.add( tagString );
        if( isKitKat && isM4A && tags.size() > 0 )
            count.setText("ادامه");
        // The third tag fills the list: the input row is hidden and the button becomes the
        // continue button.
        if( tags.size() == 3 ) {
            addTagLayout.setVisibility( View.GONE );
            count.setText("ادامه");
        }

        // After the second tag, the next entry is the last one, so the keyboard offers the done
        // action.
        if( tags.size() == 2 )
            tagEntered.setImeOptions( EditorInfo.IME_ACTION_DONE );
        else
            tagEntered.setImeOptions( EditorInfo.IME_ACTION_NONE );
        tagEntered.setText("");
        container.addView(addView);
    }

    /**
     * Builds a non-cancelable dialog with a determinate bar from 0 to 100. Cancel closes the
     * dialog and the activity after 100 ms; the running tasks are then cancelled in onDestroy.
     */
    public void showWaitDialog(Context context)
    {
        waitDialog = new Dialog(context, R.style.Theme_Transparent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait_determinate);
        waitDialog.setCancelable(false);
        TextView hint = (TextView) waitDialog.findViewById( R.id.tvHint );
        hint.setTypeface( font );

        // From here on the field handler can write progress into this bar, once
        // displayProgressFlag is true.
        progreesBarDeterminate = (ProgressBarDeterminate) waitDialog.findViewById( R.id.progressDeterminate );
        progreesBarDeterminate.setMax( 100 );

        ButtonRectangle cancel = (ButtonRectangle) waitDialog.findViewById( R.id.brCancel );
        changeFonts( cancel );
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                waitDialog.dismiss();
                                finish();
                            }
                        }, 100);
                    }
                }
        );
        waitDialog.show();
    }

    // applies the app font to all text views under root
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Button and CheckBox both extend TextView, so the first branch already covers them;
            // recursion happens only for child groups that are not text views.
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

    ListView list;
    /**
     * Loads the categories from the app database each time and shows them single-select. Okay
     * needs a selection. If the local file is ready it sends metadata and moves on. Otherwise it
     * shows the wait dialog, and GetDataTask.onPostExecute finishes the flow when the download
     * ends.
     */
    public void showSelectDialog(Context context) {
        selectDialog = new Dialog(context,R.style.Theme_Transparent);
        selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectDialog.setContentView(R.layout.dialog_select_category_new);
        selectDialog.setCancelable(false);
        ArrayList<CategoryInfo> categoryItems = new ArrayList<>();
        list = (ListView) selectDialog.findViewById( R.id.lvCategories );
        // The database is opened only for this read and closed right after the adapter is set,
        // since the rows were already copied into categoryItems.
        DubShowApp.database.open();
        categoryItems.addAll(DubShowApp.database.getCategories());
        adapter = new CategoryAdapter( categoryItems );
        list.setAdapter( adapter );
        DubShowApp.database.close();
        TextView header = (TextView) selectDialog.findViewById( R.id.tvTitle );
        header.setTypeface( font );
        ButtonFlat selectLayout = (ButtonFlat) selectDialog.findViewById(R.id.bOkay);
        ButtonFlat cancelLayout = (ButtonFlat) selectDialog.findViewById(R.id.bCancel);
        changeFonts(cancelLayout);
        changeFonts(selectLayout);
        selectLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( selectedOne.size() > 0 ) {
                    Handler handler = new Handler();
                    // The 200 ms delay lets the button's touch feedback show before the dialog
                    // disappears.
                    handler.postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            selectDialog.dismiss();
                            if( isDownloadCompleted ) {
                                if( !dataSentFlag ){
                                    String t = "", ta = "", tag = "";
                                    if (isKitKat && isM4A) {
                                        t = tags.get(0);
                                        if (tags.size() > 1 )
                                            ta = tags.get(1);
                                        else
                                            ta = tags.get(0);
                                        if (tags.size() > 2 )
                                            tag = tags.get(2);
                                        else
                                            tag = tags.get(0);
                                    } else {
                                        // Outside m4a mode this dialog is reached only when three
                                        // tags exist, so indexes 1 and 2 are present.
                                        t = tags.get(0);
                                        ta = tags.get(1);
                                        tag = tags.get(2);
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                                    }
                                }
                                count.setText("ضبط");
                                if( isMix ) {
                                    finish();
                                }else
                                    startEffectActivity( SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal );
                            } else {
                                showWaitDialog(SetTagActivity.this);
                                // Enables bar updates and sends one message right away so the bar
                                // shows progress already made before the dialog existed.
                                displayProgressFlag = true;
                                handler.sendMessage(new Message());
                            }
                        }
                    }, 200 );
                } else
                    Toast.makeText( context, "لطفا یکی از دسته بندی ها را انتخاب کنید" , Toast.LENGTH_LONG ).show();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        selectDialog.dismiss();
                    }
                }, 200 );
            }
        });
        selectDialog.show();
    }
    public static Uri resIdToUri(Context context, int resId) {
        return Uri.parse( ANDROID_RESOURCE + context.getPackageName() + FORESLASH + resId );
    }

    /**
     * Runs uploadThenDownload(false) off the main thread; success means a downloaded file of at
     * least 20000 bytes now sits at downloadedFilePath.
     */
    public class GetDataTask extends AsyncTask<Void, Integer, Void> {
        boolean success = false;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate( Integer ... values )
        {
            handler.sendMessage(new Message());
        }
        @Override
        protected Void doInBackground( Void ... params )
        {
            success = uploadThenDownload(false);
            return null;
        }
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute( Void result )
        {
            if( success ) {
                // Records the downloaded file as a sound with id "-1", zero likes and category
                // "mine".
                SoundInfo info = new SoundInfo();
                info.setId( "-1" );
                info.setName( fileNameOriginal );
                info.setLikes( "0" );
                info.setCategory("mine");
                info.setUri( downloadedFilePath );

                DubShowApp.database.open();
                DubShowApp.database.insertSound(info);
                DubShowApp.database.close();

                // A selection made earlier means the user already pressed okay and is waiting on
                // the wait dialog, so the flow continues from here without another tap.
                if( selectedOne.size() > 0 ) {
                    count.setText( "ضبط" );
                }
                if ( waitDialog != null && waitDialog.isShowing() ) {
                    waitDialog.dismiss();
                }
                // The network is checked again because the metadata post is a separate request.
                if( isNetworkConnected() && selectedOne.size() > 0) {
                    String t = "", ta = "", tag = "";
                    if (isKitKat && isM4A) {
                        t = tags.get(0);
                        if (tags.size() > 1 )
                            ta = tags.get(1);
                        else
                            ta = tags.get(0);
                        if (tags.size() > 2 )
                            tag = tags.get(2);
                        else
                            tag = tags.get(0);
                    } else {
                        t = tags.get(0);
                        ta = tags.get(1);
                        tag = tags.get(2);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                    } else {
                        new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                    }
                }

                // With no category chosen yet, the activity stays open; the later okay tap sees
                // isDownloadCompleted and continues on its own.
                if( selectedOne.size() > 0 ) {
                    if (isMix) {
                        finish();
                    } else
                        startEffectActivity(SetTagActivity.this, downloadedFilePath, "-1", fileNameOriginal);
                }
            } else {
                // The failure dialog is informational, so its only button closes the activity.
                showConfirmDialog("لطفا مجددا تلاش کنید.", "خطا", true);
                if ( waitDialog != null && waitDialog.isShowing() ) {
                    waitDialog.dismiss();
                }
            }
        }
    }

    /**
     * Builds a multipart body with a "fileName" text field and the file as "file", then picks the
     * endpoint. justSendFlag gives AddMP4Audio, publish gives AddAudioSendPreview, and otherwise
     * AudioConvertor is used. It returns true when getJSONObj_post yields a non-empty string.
     */
    public boolean uploadThenDownload(boolean justSendFlag) {
        String resultString;
        boolean result = false;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType contentType = ContentType.create("text/plain", "UTF-8");
        builder.addTextBody( "fileName", fileName, contentType);
        File file = new File( fileUri );
        // The long length goes through a string into an int, so the file must be under 2^31 bytes
        // or parseInt throws; the counter restarts at zero for each upload.
        totalSize = Integer.parseInt(String.valueOf(file.length()));
        uploadedSize = 0;
        Log.e("filename", fileName + "");
        FileBody fileBody = new FileBody( file );

        builder.addPart("file", fileBody);
        SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
        // The base URL comes from the "firstPart" preference; a stored value of five characters or
        // fewer is replaced by the built-in default.
        String firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if( firstPart == null || firstPart.length() <= 5 )
            firstPart = "http://203.0.113.10:9090/DubShow/";
        if( justSendFlag )
            resultString = getJSONObj_post(firstPart + "AddMP4Audio", builder, justSendFlag);
        else if( publish ) {
            Log.e("Method", "AddAudioSendPreview");
            resultString = getJSONObj_post( firstPart + "AddAudioSendPreview", builder, justSendFlag );
        }else {
            Log.e("Method", "AudioConvertor");
            resultString = getJSONObj_post(firstPart + "AudioConvertor", builder, justSendFlag);
        }

        if( resultString != null && resultString.length() > 0 )
            result = true;

        return result;
    }

    // Returns the server reply, or the downloaded file path when justSend is false; empty on failure
    public String getJSONObj_post(String url, MultipartEntityBuilder builder, boolean justSend) {
        Log.e("url", url + " " + fileUri);
        String result = "";
        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setContentCharset(params, "utf-8");
            // Sets a 30-second socket read timeout; no connection timeout is configured here.
            HttpConnectionParams.setSoTimeout(params, 30000);
            // Turns off "Expect: 100-continue", so the body is sent without waiting for an interim
            // reply from the server.
            params.setBooleanParameter("http.protocol.expect-continue", false);

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("enctype", "multipart/form-data");
            if(builder!=null) {
                final HttpEntity multipart = builder.build();

                // Passes every call to the built multipart entity except writeTo, which wraps the
                // output stream so the bytes written can be counted for the progress bar.
                class ProgressiveEntity implements HttpEntity {
                    @Override
                    public void consumeContent() throws IOException {
                        multipart.consumeContent();
                    }

                    @Override
                    public InputStream getContent() throws IOException,IllegalStateException {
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

                        // Forwards every call straight to the wrapped stream. FilterOutputStream's
                        // own array writes go byte by byte, so overriding them keeps bulk writes
                        // intact.
                        class ProxyOutputStream extends FilterOutputStream {
                            public ProxyOutputStream(OutputStream proxy) {
                                super(proxy);
                            }

                            @Override
                            public void write(int idx) throws IOException {
                                out.write(idx);
                            }

                            @Override
                            public void write(byte[] bts) throws IOException {
                                out.write(bts);
                            }

                            @Override
                            public void write(byte[] bts, int st, int end) throws IOException {
                                // The third argument is a byte count, not an end index, as
                                // OutputStream.write defines it.
                                out.write(bts, st, end);
                            }

                            @Override
                            public void flush() throws IOException {
                                out.flush();
                            }

                            @Override
                            public void close() throws IOException {
                                out.close();
                            }
                        }


                        // Only the three-argument write adds to uploadedSize; bytes sent through
                        // the single-byte or one-array write pass through uncounted.
                        class ProgressiveOutputStream extends ProxyOutputStream {

                            public ProgressiveOutputStream(OutputStream proxy) {
                                super(proxy);
                            }

                            @Override
                            public void write(byte[] bts, int st, int end) throws IOException {
                                out.write(bts, st, end);
                                uploadedSize = uploadedSize + end;
                                Log.e("fileUploadedsize",uploadedSize+"");
                                // The upload fills the first half of the bar. For example,
                                // totalSize 1,000,000 with 500,000 bytes sent gives
                                // 100*500000/2000000 = 25. The product is int math, so it stays
                                // exact only while uploadedSize is under about 21.4 million.
                                int p = (100 * uploadedSize) / (totalSize * 2);
                                if( p > 100 )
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
                HttpResponse response;
                response = httpClient.execute(httpPost);
                HttpEntity mEntity = response.getEntity();
                // In conversion mode the reply body is the converted audio, written to a temp file
                // whose generated name has no extension.
                if (!justSend)
                {
                    is= mEntity.getContent();
                    File SDCardRoot = Environment.getExternalStorageDirectory();
                    String path = SDCardRoot + "/DubShow/temp/";
                    String filename = generateFileName(fileNameOriginal);
                    if(!new File(path).exists())
                        new File(path).mkdirs();
                    InputStream input =  new BufferedInputStream(is);
                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(path + filename);
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            total += count;
                            Log.e("file download","total: "+total+" len: "+data.length);
                            // The download fills the second half, computed in long because total
                            // is a long. With totalSize 1,000,000 and 500,000 bytes received,
                            // 100*1500000/2000000 = 75. The reply can be larger than the input, so
                            // the value is capped at 100.
                            int p = (int) ((100 * (totalSize + total)) / (totalSize * 2));
                            if( p > 100 )
                                p = 100;
                            progress = p;
                            handler.sendMessage(new Message());
                            output.write(data, 0, count);
                        }
                        // The bar is forced to full once the stream ends, whatever the size ratio
                        // was.
                        progress = 100;
                        handler.sendMessage(new Message());
                        output.flush();
                    } finally {
                        if (output != null)
                            output.close();
                        input.close();
                    }
                    // Both fields are set before the size check, so a too-small file still marks
                    // the download complete and leaves its path in downloadedFilePath.
                    isDownloadCompleted = true;
                    downloadedFilePath = path + filename;

                    int resultSize = Integer.parseInt(String.valueOf(new File(downloadedFilePath).length()));
                    // A result under 20000 bytes counts as failure and yields an empty string,
                    // which uploadThenDownload reports as false.
                    if ( resultSize < 20000 )
                        return "";
                    result = downloadedFilePath;
                    return result;
                } else {
                    // Upload-only mode reads the reply body as UTF-8 text; any non-empty reply
                    // counts as success.
                    result = EntityUtils.toString(mEntity,"UTF-8");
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


        // Still "" when builder was null or any exception was caught above.
        return result;
    }
    /**
     * Returns false when there is no active network, otherwise whether that network reports itself
     * connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnected();
    }
    /**
     * With justInform true, okay is hidden and cancel is relabelled, so the single visible button
     * closes the activity. With false, as from the back key, okay closes the activity and cancel
     * only dismisses the dialog.
     */
    private void showConfirmDialog( String message, String title, final boolean justInform )
    {
        confirmDialog = new Dialog( SetTagActivity.this );
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_confirm_persian);
        confirmDialog.setCancelable(false);

        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/iran_sans.ttf");
        TextView titleTextView = ( TextView )confirmDialog.findViewById( R.id.tvTitle );
        TextView messageTextView = (TextView) confirmDialog.findViewById(R.id.tvMessage);
        messageTextView.setText( message );
        titleTextView.setText( title );
        messageTextView.setTypeface( font );
        titleTextView.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) confirmDialog.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) confirmDialog.findViewById(R.id.bCancel);

        changeFonts(okay);
        changeFonts(cancel);

        okay.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmDialog.dismiss();
                if( justInform )
                    finish();
                else {
                    finish();
                }
            }
        });
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                confirmDialog.dismiss();
                if( justInform )
                    finish();
            }
        });
        if( justInform ) {
            cancel.setText( "تایید" );
            okay.setVisibility( View.INVISIBLE );
        }
        confirmDialog.show();
    }

    /**
     * Dismissed in onDestroy if still showing.
     */
    Dialog confirmDialog;
    @Override
    public void onBackPressed() {
        if( !isDownloadCompleted )
            showConfirmDialog("دیگر امکان استفاده از صدا میسر نخواهد بود، آیا مطمئن هستید؟", "لغو عملیات", false);
        else
            super.onBackPressed();
    }
    /**
     * Posts the sound's metadata as URL-encoded UTF-8 form data to AddInfoUserAudio. fileName,
     * name, category and uploader are read from the activity's fields, and the three tags go as
     * repeated "tags" values in order. Returns the reply text, or "" when the request fails.
     */
    public String makePostRequest(String f,String n,String c,String u, String t, String ta, String tag) {
        SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
        String firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        // Same base URL rule as uploadThenDownload: the preference, or the default when it is
        // missing or five characters or shorter.
        if( firstPart == null || firstPart.length() <= 5 )
            firstPart = "http://203.0.113.10:9090/DubShow/";
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, "utf-8");
        params.setBooleanParameter("http.protocol.expect-continue", false);
        DefaultHttpClient httpClient = new DefaultHttpClient( params );
        HttpPost httpPost = new HttpPost( firstPart + "AddInfoUserAudio" );
        List<NameValuePair> nameValuePair = new ArrayList<>(2);
        Log.e("filename", fileName + "");
        nameValuePair.add(new BasicNameValuePair( "fileName", fileName ));
        nameValuePair.add(new BasicNameValuePair( "name", fileNameOriginal ));
        nameValuePair.add(new BasicNameValuePair( "category", mCategoryInfo.getId() ));
        nameValuePair.add(new BasicNameValuePair( "uploader", uploader ));
        nameValuePair.add(new BasicNameValuePair( "tags", t ));
        nameValuePair.add(new BasicNameValuePair( "tags", ta ));
        nameValuePair.add(new BasicNameValuePair( "tags", tag ));

        try {
            httpPost.setEntity( new UrlEncodedFormEntity( nameValuePair, "UTF-8") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse response = httpClient.execute( httpPost );
            String s = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.e("post", s + " * " );
            return s;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Takes a snapshot of the metadata when it is created and posts it only when publish is true;
     * any exception from the post is swallowed, so failure leaves no trace beyond the log.
     */
    public class SendDataTask extends AsyncTask<Void, Integer, Void> {
        String fname = "", name = "", cat = "", up = "";
        String t = "", ta = "", tag = "";
        boolean publish = false;
        public SendDataTask( String f, String n, String c, String u, String t, String ta, String tag, boolean publish ) {
            this.fname = f; this.name = n; this.cat = c; this.up = u;
            this.t = t; this.ta = ta; this.tag = tag; this.publish = publish;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so any button or dialog handler
            // that runs afterwards already sees the flag and does not start a second post.
            dataSentFlag = true;
            Log.e( "post", "onpre" );
        }
        @Override
        protected Void doInBackground( Void ... params )
        {
            Log.e("post", "doback");
            if( publish ) {
                try {
                    makePostRequest(fname, name, cat, up, t, ta, tag);
                } catch (Exception e) { }
            }
            return null;
        }
        @Override
        protected void onPostExecute( Void result )
        {
            Log.e("post", "onpost");
        }
    }

    /**
     * Backs the category list; setJSON and updateIcons change rows in place and leave the refresh
     * to the caller through notifyDataSetChanged.
     */
    class CategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<CategoryInfo> adapterList = null;

        public CategoryAdapter( List<CategoryInfo> arr )
        {
            adapterList = arr;
        }
        /**
         * Clears and refills the list passed to the constructor, so the caller's own list changes
         * too.
         */
        public void setJSON( List<CategoryInfo> arr )
        {
            adapterList.clear();
            adapterList.addAll(arr);
        }
        @Override
        public int getCount() {
            return adapterList == null ? 0 : adapterList.size();
        }
        /**
         * Sets the icon path on each row whose category name is a key in uris; names that are not
         * present are left as they are.
         */
        public void updateIcons( HashMap<String, String> uris ) {
            CategoryInfo inf = new CategoryInfo();
            for( int i = 0; i < adapterList.size(); i++ ) {
                inf = adapterList.get(i);
                if( uris.containsKey(inf.getName()) )
                {
                    adapterList.get(i).setUri( uris.get(inf.getName()) );
                }
            }
        }

        @Override
        public CategoryInfo getItem(int position) {
            return adapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows reuse the holder stored in the view tag, so binding happens in both
            // branches; only a new row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_category_simple, null);
                CategoryHolder holder = new CategoryHolder( convertView );
                CategoryInfo cat = getItem(position);
                holder.populateFrom(cat);
                convertView.setTag(holder);
            } else {
                CategoryHolder holder = (CategoryHolder) convertView.getTag();
                CategoryInfo cat = getItem(position);
                holder.populateFrom(cat);
            }
            return convertView;
        }
    }
    /**
     * Caches one row's views and binds a CategoryInfo to them, including selection styling and the
     * tap handler that selects the category.
     */
    public class CategoryHolder
    {
        private TextView catTitle = null;
        private TextView catNumber = null;
        private RelativeLayout item = null;
        private RelativeLayout selected = null;
        private ImageView icon = null;
        private ImageView next = null;
        private View bar = null;

        CategoryHolder( View v )
        {
            catTitle = (TextView) v.findViewById( R.id.tvCategory );
            catNumber = (TextView) v.findViewById( R.id.tvNumber );
            item = (RelativeLayout) v.findViewById( R.id.rlItem );
            selected = (RelativeLayout) v.findViewById( R.id.selected );
            icon = (ImageView) v.findViewById( R.id.ivCategoryIcon );
            next = (ImageView) v.findViewById( R.id.ivNext );
            bar = v.findViewById( R.id.vBar );
        }
        @SuppressLint("InlinedApi")
        void populateFrom(final CategoryInfo cat)
        {
            catTitle.setTypeface(font);
            catNumber.setTypeface(font);
            catTitle.setText(cat.getName());
            catNumber.setText(cat.getNumber());
            // A non-empty stored path is loaded as a file URI; otherwise the bundled music icon is
            // loaded through its resource URI. Either way a new AsyncImageLoad runs on each bind,
            // using the shared bitmapCache.
            if( cat.getUri() != null && cat.getUri().length() > 0 )
                new AsyncImageLoad( getApplicationContext(), bitmapCache, icon, Uri.parse("file://" + cat.getUri()) ).execute();
            else
                new AsyncImageLoad( getApplicationContext(), bitmapCache, icon, resIdToUri( getApplicationContext(), R.drawable.music_blue ) ).execute();
            // An unparsable color string throws IllegalArgumentException, which is caught; the
            // title and bar then keep whatever colors the recycled row had before.
            try {
                catTitle.setTextColor(Color.parseColor(cat.getColor()));
                bar.setBackgroundColor(Color.parseColor(cat.getColor()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Binding the selected row also re-points mCategoryInfo at that row's object.
            if( selectedOne.contains(cat.getId()) ) {
                mCategoryInfo = cat;
                next.setVisibility(View.GONE);
                item.setBackgroundColor( getResources().getColor( R.color.grayLight ) );
                selected.setBackgroundColor(getResources().getColor(R.color.grayLight));
            } else {
                next.setVisibility( View.GONE );
                item.setBackgroundColor( getResources().getColor( R.color.white ) );
                selected.setBackgroundColor(getResources().getColor(R.color.white));
            }
            item.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Tapping the selected row clears the selection; tapping another row replaces
                    // it, so selectedOne never holds more than one id.
                    if( selectedOne.contains(cat.getId()) ) {
                        selectedOne.clear();
                        mCategoryInfo = new CategoryInfo();
                    } else {
                        selectedOne.clear();
                        selectedOne.add(cat.getId());
                        mCategoryInfo = cat;
                    }
                    adapter.notifyDataSetChanged();
                }
            } );
        }
    }
    /**
     * Copies the input to a temp file off the main thread, marks it complete and records it in the
     * database. When publishing and online, it uploads the copy with uploadThenDownload(true);
     * afterwards it sends metadata if a category was already chosen.
     */
    public class SendAudioTask extends AsyncTask<Void, Integer, Void> {
        boolean success = false;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate( Integer ... values )
        {
        }
        @Override
        protected Void doInBackground( Void ... params )
        {
            try {
                // fileUri now points at the copy, so the upload below sends that copy. saveAs
                // returns "" on read or write errors, and both fields are then empty while
                // isDownloadCompleted is still set.
                fileUri = saveAs( fileUri, fileNameOriginal );
                downloadedFilePath = fileUri;
                isDownloadCompleted = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The database row is written even if the copy failed and fileUri kept its old value.
            SoundInfo info = new SoundInfo();
            info.setId( "-1" );
            info.setName( fileNameOriginal );
            info.setLikes( "0" );
            info.setCategory("mine");
            info.setUri( fileUri );

            DubShowApp.database.open();
            DubShowApp.database.insertSound(info);
            DubShowApp.database.close();
            if( publish && isNetworkConnected() )
                success = uploadThenDownload(true);
            return null;
        }
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute( Void result )
        {
            // The metadata post needs the upload to have succeeded, a category to be chosen
            // already, and the network to still be up.
            if( success && selectedOne.size() > 0 && isNetworkConnected() ) {
                String t = "", ta = "", tag = "";
                if (isKitKat && isM4A) {
                    t = tags.get(0);
                    if (tags.size() > 1 )
                        ta = tags.get(1);
                    else
                        ta = tags.get(0);
                    if (tags.size() > 2 )
                        tag = tags.get(2);
                    else
                        tag = tags.get(0);
                } else {
                    t = tags.get(0);
                    ta = tags.get(1);
                    tag = tags.get(2);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                } else {
                    new SendDataTask(fileName, fileNameOriginal, mCategoryInfo.getId(), uploader, t, ta, tag, publish).execute();
                }
            }
        }
    }

    /**
     * Reads the whole file into memory, creates the temp directory if missing, and writes the
     * bytes under a generated name: no extension on KitKat, ".mp4" otherwise. Returns the new
     * path, "" on read or write errors, and throws FileNotFoundException when the input cannot be
     * opened.
     */
    public String saveAs(String muri, String name) throws FileNotFoundException
    {
        FileInputStream fIn = new FileInputStream(new File(muri));
        byte[] buffer;
        String s = "";
        try
        {
            // available() on a local FileInputStream gives the bytes left in the file, so the
            // buffer is sized to the whole file.
            buffer = new byte[fIn.available()];
            int off = 0;
            int n;
            // A single read may return fewer bytes than requested, so it loops until the buffer is
            // full or the stream ends.
            while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) {
                off += n;
            }
        } catch (IOException e) { return s; }
        finally
        {
            try {
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/temp/";

        boolean exists = (new File( path )).exists();
        // The ".nomedia" marker, which keeps media scanners out of the folder, is created only
        // when this call itself creates the directory.
        if (!exists && new File(path).mkdirs()) {
            String NOMEDIA = ".nomedia";
            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/" + NOMEDIA);
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String filename;
        if(isKitKat) {
            filename = generateFileName(name);
        } else {
            filename = generateFileName(name) + ".mp4";

        }
        FileOutputStream save = null;
        try {
            save = new FileOutputStream(path + filename);
            save.write(buffer);
            save.flush();
            save.close();

        } catch (FileNotFoundException e ) {
            return s;
        } catch (IOException e) {
            try {
                if (save != null) save.close();
            } catch (IOException e2) {}
            return s;
        }
        s = path + filename;
        return s;
    }
    /**
     * Returns a "yyyyMMdd_HHmmss" timestamp (15 characters) plus "_", one character of the name
     * and one of the timestamp, both picked by a clock-seeded Random. For example, with name "abc"
     * and random 7 it appends name[7%3=1] = 'b' and timestamp[7%15=7]. An empty name yields the
     * timestamp alone.
     */
    private String generateFileName(String fileName)
    {
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date.getTime());
        String result = timeStamp;
        Random r = new Random(new Date().getTime());
        if( fileName.length() != 0 )
        {
            int random = r.nextInt();
            if(random < 0)
                random *= -1;
            int index = random % fileName.length();
            int indexSecond = random % result.length();
            result = result + "_" + fileName.charAt(index) + result.charAt(indexSecond);
        }
        return result;
    }
    /**
     * Reads an int from the "DubsmashD" preferences, 0 when the key is absent.
     */
    public int getCount( String key ) {
        SharedPreferences pref = getSharedPreferences( "DubsmashD", MODE_PRIVATE );
        return pref.getInt(key, 0);
    }
    /**
     * Saves synchronously with commit, then also writes the value as text to the "strs" file under
     * the temp folder; a failed file write is only logged.
     */
    public void setCount( String key, int count ) {
        SharedPreferences pref = getSharedPreferences( "DubsmashD", MODE_PRIVATE );

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt( key, count );
        editor.commit();

        try {
            setCountToSD(String.valueOf(count));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwrites the file with the decimal text of the count; when makeFile returns null, nothing
     * is written.
     */
    public void setCountToSD( String countToSD ) throws IOException {
        String path = makeFile("strs", "temp");
        if (path != null) {
            FileOutputStream outputStream = new FileOutputStream(new File(path));
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            streamWriter.write(countToSD);
            streamWriter.flush();
            streamWriter.close();
        }
    }

    /**
     * Makes sure the folder named by sub exists under the app's folder on external storage, adds a
     * ".nomedia" marker when it creates it, and returns the file path inside it. Returns null only
     * when the folder was missing and could not be created.
     */
    public String makeFile(String fileName, String sub)
    {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/" + sub + "/";
        boolean exists = (new File( path )).exists();
        if (!exists) {
            if( !new File( path ).mkdirs() ) {
                Log.d("temp", "failed to create directory");
                return null;
            }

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


    SaveAsM4ATask saveAsM4ATask;
    @SuppressLint("NewApi")
    private void startEffectActivity(final Context mContext,final String mResult, final String soundId,final String soundName){
        Log.e( "saveSong", "start:" + mResult );
        saveAsM4ATask = new SaveAsM4ATask( new SaveAsM4ATask.SaveAsTaskResponse() {
            @Override
            public void processFinish( final String result ) {
                final CommonTasks commonTasks= new CommonTasks(mContext );
                commonTasks.saveSongAsWAV( result, new CommonTasks.OnStart() {
                    @Override
                    public void onAction() {

                    }
                }, new CommonTasks.OnFinish() {
                    @Override
                    public void onAction( String path ) {
                        Log.e( "saveSong", "end. path:" + path );
                        if( waitDialog != null && waitDialog.isShowing() )
                            waitDialog.dismiss();
                        if( path != null && !path.equals("") ){
                            Intent i = new Intent( SetTagActivity.this, EffectActivity.class );
                            Bundle extras = new Bundle();
                            extras.putString( "soundId", soundId );
                            extras.putString( "soundName", soundName );
                            extras.putString( "KEY_PATH_AUDIO", path );
                            i.putExtras(extras);
                            startActivity(i);
                            finish();
                        }else {
                            // The toast is posted through runOnUiThread, because the finish
                            // callback is not assumed to run on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext,"خطا در پردازش صدا",Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        }, new SaveAsM4ATask.SaveAsTaskPrepare() {
            @Override
            public void processPrepare() {
                // Replaces waitDialog with DialogUtil's dialog, so the finish callback and
                // onDestroy dismiss this one.
                waitDialog = dialogUtil.getWaitDialog();
                waitDialog.show();
            }
        });
        // Runs on the thread pool when CommonTasks.isExecutorPoolAvailable() reports true, and
        // through plain execute otherwise.
        if(CommonTasks.isExecutorPoolAvailable()){
            saveAsM4ATask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, mResult );
        }else {
            saveAsM4ATask.execute( mResult );
        }
    }
}
