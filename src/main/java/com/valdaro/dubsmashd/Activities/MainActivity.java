/*
 * Home screen that links the bottom tiles, the popup menu and the side drawer to the app's
 * creation tools, shows a horizontal strip of preview clips, and runs the ad and promotion cycle.
 * onCreate reads the server base URL and golden flag from the "DubsmashD" preferences, starts a
 * device report and an ad query through NetWorking, and builds an unstarted preview task that
 * onResume launches. NetWorking parses the ad reply, stores banner, interstitial, promo-video and
 * inner-ad state in preferences, and starts image downloads or SaveVideoService; onResume and
 * showExitDialog later read that state to decide which dialogs appear. Gated actions pass through
 * LimitedVersionDialog, a rewarded video requested with code 36, and tapsellActivityResult, which
 * resumes the action recorded in AdManager through proceedUnlimited.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.valdaro.dubsmashd.Activities.Fragments.MainFragment;
import com.valdaro.dubsmashd.Adapters.MyDatabaseAdapter;
import com.valdaro.dubsmashd.Adapters.NavDrawerListAdapter;
import com.valdaro.dubsmashd.Adapters.PreviewVideosAdapter;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.ChromeMenu;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DataManager.VideosDataManager;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.NavDrawerItem;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.ServiceReveiver.SaveVideoService;
import com.valdaro.dubsmashd.Tasks.GetNewVideosTask;
import com.valdaro.dubsmashd.Tasks.ShowInnerAdTask;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.voicechanger.voicechanger.RecordActivity;

import icepick.Icepick;
import icepick.State;

import ir.adad.client.Adad;
import ir.adad.client.InterstitialAdListener;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends BaseTapsellActivity implements PreviewVideosAdapter.OnVideoClickListener, LimitedVersionDialog.SelectOption {
    @State
    boolean showAdad = true;
    /**
     * Static, so the adapter is reachable without an activity reference; every onCreate replaces
     * it, and on a fresh start the same instance is handed to the new MainFragment.
     */
    public static MyDatabaseAdapter db;
    /**
     * True only between onResume and onPause. The inner-ad download callback in NetWorking checks
     * it, so a download that finishes while this screen is in the background stores the ad without
     * showing a dialog.
     */
    public static boolean isMainActive = false;
    public static final int KEY_DOUBLE = 0;
    public static final int KEY_FROM_VIDEO = 1;
    public static final int KEY_CLIPS = 2;
    public static final int REQUEST_VIDEO = 3;
    private static final int REQUEST_CODE_EDIT = 1;
    private static final int REQUEST_CODE_MENU = 2;
    /**
     * Request codes for the system pickers, routed in onActivityResult. They never change and
     * differ from the codes 1, 2, 3 and 36 that this class uses for its other results.
     */
    private int PICK_SOUND_ACTIVITY_REQUEST_CODE = 200;
    private int PICK_CLIP_ACTIVITY_REQUEST_CODE = 300;
    private int PICK_CLIP_DOUBLE_ACTIVITY_REQUEST_CODE = 400;
    /**
     * Path most recently resolved from a picker result; each successful pick overwrites it before
     * it is passed to the editor, SeparateTask or VideoDouble.
     */
    String fileUri = "";
    /**
     * NetWorking reads this before starting SaveVideoService so a second promo-video download is
     * not started while it is set; this class only reads it.
     */
    public static boolean downloadInProgress = false;
    /**
     * Gates the extra logging in backupDatabase and in the notification-extras parsing in
     * onResume.
     */
    public static boolean debug = false;
    ////////Broadcast
    final String ACTION_ADDRESS_RECEIVED = "com.aria.dubsmashd.action.ADDRESSRECEIVED";
    /**
     * Registered in onCreate and unregistered in onDestroy, it replaces firstPart, the server base
     * URL, with the broadcast's "fp" extra. Only requests built after the broadcast use the new
     * value. A broadcast whose extras lack "fp" sets firstPart to null, which the length checks
     * before the ad and banner requests treat as unusable.
     */
    public BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                firstPart = extras.getString("fp");
            }
        }
    };

    ////////Ads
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
    final String HAS_VIDEO = "hasVideo";
    final String VIDEO_ID_IFANY = "videoID";
    final String VIDEO_LINK = "videoLink";
    final String VIDEO_DOWNLOADED = "videoDownloaded";
    final String VIDEO_URI = "videoURI";
    /**
     * VIDEO_NAME is the file name given to the promo video when saveAs copies it out.
     * VIDEO_REJECTED becomes true once the user declines or has opened the video, and onResume
     * offers the video only while it is false.
     */
    final String VIDEO_NAME = "videoName";
    final String VIDEO_REJECTED = "videoRejected";

    /**
     * Notification ids already shown as dialogs by this activity instance. onResume reads the same
     * launch intent on every resume, and this list keeps that notification's dialog from appearing
     * again each time.
     */
    ArrayList<String> ids;

    SharedPreferences pref;

    /**
     * Copy of the "golden" preference, read in onCreate and refreshed in every onResume; doAction
     * uses it to skip the ad gate, so a purchase made in another screen takes effect when the user
     * comes back.
     */
    boolean isGolden = false;
    /////// NavDrawer
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private TypedArray navMenuColor;

    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;


    /**
     * Server base URL to which endpoint names such as GET_AD are appended directly; the built-in
     * default ends with a slash for that reason.
     */
    String firstPart = "";
    Fragment fragment_main = null;


    /**
     * Endpoint suffixes appended to firstPart. GET_BANNER_IMAGE ends with an open query parameter;
     * NetWorking passes the banner id to DownloadBannerImage as a separate argument instead of
     * concatenating it.
     */
    public final String GET_AD = "GetAd";
    public final String GET_BANNER = "GetBanner";
    public final String GET_BANNER_IMAGE = "GetBannerImage?banner_id=";
    /**
     * Request kinds for NetWorking. TYPE_GET_AD fetches and parses the ad JSON;
     * TYPE_GET_BANNER_IMAGE downloads an image file, and the constructor's isBanner flag chooses
     * whether it is stored as the banner or as the interstitial.
     */
    final int TYPE_GET_BANNER = 0;
    final int TYPE_GET_BANNER_IMAGE = 1;
    final int TYPE_GET_AD = 2;
    Typeface font;
    Typeface fontD, fontO;

    /**
     * KEY_HAS_INNER_AD and KEY_INNER_AD name entries in the server reply; the id, title, link and
     * description keys name fields inside the nested inner-ad object; the last three are
     * preference keys for the local image path and the downloaded and already-displayed flags.
     */
    final String KEY_HAS_INNER_AD = "has_innerAd";
    final String KEY_INNER_AD = "innerAd";
    final String KEY_INNER_AD_ID = "id";
    final String KEY_INNER_AD_TITLE = "title";
    final String KEY_INNER_AD_LINK = "link";
    final String KEY_INNER_AD_DESCRIPTION = "description";
    final String KEY_INNER_AD_URI = "innerAdUri";
    final String KEY_INNER_AD_DOWNLOADED = "innerAdDownloaded";
    final String KEY_INNER_AD_DISPLAYED = "innerAdDisplayed";

    private DrawerLayout drawerLayout;
    private ListView mDrawerList;
    protected ListFragment mFrag;


    LinearLayout home;
    LinearLayout videos;
    LinearLayout recordVideo;
    LinearLayout sing;
    LinearLayout more;
    RelativeLayout allVideos;
    /**
     * Kept so the cancel button of the wait dialog can stop an audio extraction that is still
     * running.
     */
    SeparateTask separateTask;
    RelativeLayout videoTabs;
    RecyclerView videosView;
    ProgressBar progressBar;
    ImageView refresh;
    /**
     * An AsyncTask can run only once, so onCreate builds one unstarted, onResume starts it only
     * while its status is PENDING, and the refresh button replaces it with a new instance.
     * onDestroy cancels whichever instance is current.
     */
    GetNewVideosTask newVideosTask;
    ShowInnerAdTask showInnerAdTask;
    LimitedVersionDialog limitedVersionDialog;
    /**
     * Display size in pixels, read once in onCreate; the preview strip is sized from it and the
     * height is passed to PreviewVideosAdapter.
     */
    int screenHeight;
    int screenWidth;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBar actionBar;
    ProgressBarIndeterminate progressBarIndeterminate;


    /**
     * Null active network info means there is no default network, which is reported as
     * disconnected. Several paths in this class call CommonTasks.isNetworkConnected instead; this
     * method serves the device and ad requests, NetWorking, the search dialog and doAction case 3.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnected();
    }

    FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onBackPressed() {
        // Back first closes the drawer when it is open on the right. Otherwise it does not exit
        // directly but shows the exit dialog, whose yes, banner and support actions call finish.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
        } else {
            showExitDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away. One try covers them all, so an
        // exception from one dismissal skips the ones after it.
        try {
            if (exitDialog != null && exitDialog.isShowing())
                exitDialog.dismiss();
            if (limitedVersionDialog != null)
                limitedVersionDialog.dismissDialog();
            if (simpleDialog != null && simpleDialog.isShowing())
                simpleDialog.dismiss();
            if (searchDialog != null && searchDialog.isShowing())
                searchDialog.dismiss();
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            if (simpleDialogConfirm != null && simpleDialogConfirm.isShowing())
                simpleDialogConfirm.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A cancelled AsyncTask does not run onPostExecute, so these tasks' UI callbacks do not
        // run against this destroyed activity.
        if (newVideosTask != null){
            try{
                newVideosTask.cancel(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (showInnerAdTask != null){
            try{
                showInnerAdTask.cancel(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Logs a JustVideoSeen analytics event only when the session watched videos but used
        // nothing else, as recorded by the two DubShowApp flags.
        if (DubShowApp.seenVideos && !DubShowApp.seenOthers) {
            Bundle eParams = new Bundle();
            eParams.putString("action", "seen");
            firebaseAnalytics.logEvent("JustVideoSeen", eParams);
            Log.e("JustVidesSeen", "true");
        }
        super.onDestroy();
        // Matches the registration in onCreate; without it the local broadcast manager would keep
        // holding this activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores @State fields such as showAdad before anything reads them.
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // Runs the base-class setup used by the rewarded-video flow before any ad request in this
        // class.
        setupTapsell();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Golden users never load the interstitial. For others it is preloaded here and shown
        // later from onResume, where the listener below only logs its events.
        if (!CommonTasks.isGolden(this))
            Adad.prepareInterstitialAd(mInterstitialAdListener);

        // Loading fonts from assets folder
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        fontD = Typeface.createFromAsset(getAssets(), "fonts/lhandw.TTF");
        fontO = Typeface.createFromAsset(getAssets(), "fonts/mvboli.ttf");

        // Starts empty for each instance, so a notification dialog already shown by an earlier
        // instance can be shown again by a new one.
        ids = new ArrayList<String>();

        limitedVersionDialog = new LimitedVersionDialog(this);
        // The dialog reports the user's choice through watchVideo and buyGolden, which this class
        // implements as LimitedVersionDialog.SelectOption.
        limitedVersionDialog.setSelectPicListener(this);

        //////////BroadCast
        LocalBroadcastManager.getInstance(this).registerReceiver(
                (mUpdateUIReceiver),
                new IntentFilter(ACTION_ADDRESS_RECEIVED)
        );


        ///////Typeface setup
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        // Applies the app font to every text view under the root layout before the individual
        // views are wired up.
        FontUtil.changeFonts(root, font);

        videoTabs = (RelativeLayout) findViewById(R.id.llVideoTab);
        // The preview strip is one fifth of the screen height and full width; on a 1080 x 1920
        // screen it becomes 1080 x 384 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        ViewGroup.LayoutParams params = videoTabs.getLayoutParams();
        params.height = screenHeight / 5;
        params.width = screenWidth;
        videoTabs.setLayoutParams(params);
        videosView = (RecyclerView) findViewById(R.id.rvVideos);
        videosView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        // Horizontal list stacked from its end, so the end of the content is what shows first.
        llm.setStackFromEnd(true);
        videosView.setLayoutManager(llm);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        refresh = (ImageView) findViewById(R.id.ivRetry);
        // Retry builds a new GetNewVideosTask because the previous one may already have run.
        // Prepare hides the retry icon and shows the spinner; Response keeps the list only when it
        // has exactly VIDEO_TO_DISPLAY_COUNT entries and otherwise falls back to the cached
        // history, which fillVideos checks again.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonTasks.isNetworkConnected()) {
                    newVideosTask = new GetNewVideosTask(new GetNewVideosTask.Prepare() {
                        @Override
                        public void processPrepare() {
                            refresh.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }, new GetNewVideosTask.Response() {
                        @Override
                        public void processFinish(ArrayList<VideoClipsObject> videos) {
                            if (videos != null && videos.size() == GetNewVideosTask.VIDEO_TO_DISPLAY_COUNT)
                                fillVideos(videos);
                            else {
                                fillVideos(CommonTasks.getVideoClipsHistory());
                            }
                        }
                    });
                    // A task built a moment ago is PENDING, so it is started once, on the thread
                    // pool when CommonTasks reports it usable, with firstPart and "0" as its
                    // arguments.
                    if (newVideosTask.getStatus() == AsyncTask.Status.PENDING) {
                        if (CommonTasks.isExecutorPoolAvailable())
                            newVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart, "0");
                        else
                            newVideosTask.execute(firstPart, "0");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        home = (LinearLayout) findViewById(R.id.llHome);
        videos = (LinearLayout) findViewById(R.id.llVideos);
        recordVideo = (LinearLayout) findViewById(R.id.llRecordVideo);
        sing = (LinearLayout) findViewById(R.id.llSing);
        more = (LinearLayout) findViewById(R.id.llMore);
        allVideos = (RelativeLayout) findViewById(R.id.llAllVideos);
        // Opens the full clip list for a result; because REQUEST_CODE_MENU is used, an "index" the
        // list returns is run through doAction like a tapped tile.
        allVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonTasks.isNetworkConnected()) {
                    CommonTasks.showMessage("شما به اینترنت متصل نیستید.");
                } else {
                    Intent intent = new Intent(MainActivity.this, VideoClipsMainActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_MENU);
                }
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction(ChromeMenu.MENU_INDEX_HOME);
            }
        });
        videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonTasks.isNetworkConnected()) {
                    CommonTasks.showMessage("شما به اینترنت متصل نیستید.");
                } else {
                    doAction(ChromeMenu.MENU_INDEX_VIDEOS);
                }
            }
        });

        // Above Jelly Bean, as CommonTasks judges it, this tile runs the record-video action with
        // the wave icon; on older systems it runs the double action with a microphone icon.
        if (CommonTasks.isAboveJellyBean()) {
            recordVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAction(ChromeMenu.MENU_INDEX_RECORD_VIDEO);
                }
            });
            ImageView ivRecordVideo = (ImageView) findViewById(R.id.ivRecordVideo);
            ivRecordVideo.setImageResource(R.drawable.wave_white);
        } else {
            recordVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAction(ChromeMenu.MENU_INDEX_DOUBLE);
                }
            });
            ImageView ivRecordVideo = (ImageView) findViewById(R.id.ivRecordVideo);
            ivRecordVideo.setImageResource(R.drawable.ic_action_microphone);
        }
        sing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction(ChromeMenu.MENU_INDEX_SING);
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a popup anchored to the tile; the chosen index goes to doAction, the same
                // dispatcher the tiles use.
                ChromeMenu chromeMenu = new ChromeMenu(MainActivity.this, "", new ChromeMenu.OnItemSelected() {
                    @Override
                    public void itemSelected(Integer index) {
                        doAction(index);
                    }
                });
                chromeMenu.show(v);
            }
        });


        // Base URL and golden flag come from the app's private "DubsmashD" preferences, with a
        // built-in default URL when none is stored.
        pref = this.getSharedPreferences("DubsmashD", MODE_PRIVATE);
        firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        isGolden = pref.getBoolean("golden", false);


        // If GCM Id is Passed To Server we Send Details of Device
        if (pref.getBoolean("GCMPassedToServer", false) && isNetworkConnected() && CommonTasks.shouldSendAppUsed()) {
            // executeOnExecutor exists from API level 11; older systems fall back to execute(),
            // and the same split recurs throughout this class.
            if (Build.VERSION.SDK_INT >= 11) {
                new ReportDevice()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ReportDevice().execute();
            }
        }


        db = new MyDatabaseAdapter(getApplicationContext());
        //Get Ad
        if (isNetworkConnected() && firstPart != null && firstPart.length() > 5) {
            if (Build.VERSION.SDK_INT >= 11) {
                new NetWorking(TYPE_GET_AD, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_AD);
            } else {
                new NetWorking(TYPE_GET_AD, false).execute(firstPart + GET_AD);
            }
        }

        // Only a fresh start adds MainFragment. After recreation the fragment manager has already
        // restored it, so the existing one is looked up instead of adding a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            fragment_main = new MainFragment(db);
            t.replace(R.id.fragment, fragment_main);
            t.commit();
        } else {
            fragment_main = getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

        // Assigns drawerLayout and mDrawerList, which onBackPressed and processMenu rely on.
        setupMenuandToolbar();

        // Built but not started here: onResume starts it while it is still PENDING and the device
        // is online. Offline, the cached history is shown at once instead.
        newVideosTask = new GetNewVideosTask(new GetNewVideosTask.Prepare() {
                @Override
                public void processPrepare() {
                    refresh.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, new GetNewVideosTask.Response() {
                @Override
                public void processFinish(ArrayList<VideoClipsObject> videos) {
                    if (videos != null && videos.size() == GetNewVideosTask.VIDEO_TO_DISPLAY_COUNT)
                        fillVideos(videos);
                    else {
                        fillVideos(CommonTasks.getVideoClipsHistory());
                    }
                }
            });
        if (!CommonTasks.isNetworkConnected())
            fillVideos(CommonTasks.getVideoClipsHistory());
    }

    @Override
    public void onVideoClick(VideoClipsObject clipsObject, Integer index) {
        // A tap on a preview item goes straight to the gated playback in launchePlay.
        launchePlay(clipsObject, index);
    }

    @Override
    public void watchVideo() {
        // Called when the user picks the ad option; AdManager.getWhichOne still holds the action
        // index that doAction or launchePlay recorded before the dialog opened.
        if (limitedVersionDialog != null)
            limitedVersionDialog.dismissDialog();
        watchVideoProcess(AdManager.getWhichOne());
    }

    @Override
    public void buyGolden() {
        // The purchase screen is started without a result; the new golden state is picked up by
        // the next onResume.
        if (limitedVersionDialog != null)
            limitedVersionDialog.dismissDialog();
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    /**
     * Of these callbacks only onRemoveAdsRequested acts, opening the purchase screen; the others
     * only log or do nothing.
     */
    private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded() {
            Log.e("Adad", "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad() {
            Log.e("Adad", "onAdFailedToLoaded");
        }

        @Override
        public void onInterstitialAdDisplayed() {
            Log.e("Adad", "onDisplayed");
        }

        @Override
        public void onInterstitialClosed() {

        }

        @Override
        public void onMessageReceive(JSONObject message) {
            Log.e("Adad", "onMessageReceived");
        }

        @Override
        public void onRemoveAdsRequested() {
            Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
            startActivity(intent);
        }
    };

    @SuppressLint("NewApi")
    private void bannerOffline() {
        //Banner Offline
        if (pref.getBoolean(HAS_BANNER, false)) {
            if (!pref.getBoolean(BANNER_DOWNLOADED, false)) {
                Log.e("Banner Status", "Download, id:" + pref.getString(BANNER_ID_IFANY, "-1"));
                if (firstPart != null && firstPart.length() > 5 && isNetworkConnected()) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new NetWorking(TYPE_GET_BANNER_IMAGE, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_BANNER_IMAGE, pref.getString(BANNER_ID_IFANY, "-1"));
                    } else {
                        new NetWorking(TYPE_GET_BANNER_IMAGE, true).execute(firstPart + GET_BANNER_IMAGE, pref.getString(BANNER_ID_IFANY, "-1"));
                    }
                }
            } else {
                try {
                    String bUri = pref.getString(BANNER_URI, "");
                    Log.e("Banner Status", "uri: " + bUri);
                    if (bUri != null && bUri.length() > 1) {
                        File resultFile = new File(bUri);
                        int resultSize = Integer.parseInt(String.valueOf(resultFile.length()));
                        Log.e("Banner Status", "size: " + resultSize);
                        if (resultSize < 5000) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(BANNER_DOWNLOADED, false);
                            editor.commit();
                        }
                    } else {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(BANNER_DOWNLOADED, false);
                        editor.commit();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Dialog simpleDialog;
    Dialog simpleDialogConfirm;
    Dialog exitDialog;
    Dialog searchDialog;

    int whichOne = 0;

    public synchronized void showConfirmDialog(Context context, String title, String message, final String link, final String imageUri, final boolean isInnerAd, final String bannerId) {
        // Inner ads are skipped for golden users or once KEY_INNER_AD_DISPLAYED is set; calls with
        // isInnerAd false, such as notification dialogs, always show.
        if (!(isInnerAd && (CommonTasks.isGolden(this) || CommonTasks.getDefaultSharedPreferences().getBoolean(KEY_INNER_AD_DISPLAYED, false)))) {
            // An inner ad is shown only once
            if (isInnerAd) {
                SharedPreferences preferences = CommonTasks.getDefaultSharedPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(KEY_INNER_AD_DISPLAYED, true);
                editor.commit();
            }
            simpleDialog = new Dialog(context);
            simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            simpleDialog.setContentView(R.layout.dialog_confirm_persian);
            TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
            TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);

            final RelativeLayout bannerLayout = (RelativeLayout) simpleDialog.findViewById(R.id.rlBanner);

            final GifImageView banner = (GifImageView) simpleDialog.findViewById(R.id.ivBanner);
            if (isInnerAd && imageUri != null && imageUri.length() > 1) {
                bannerLayout.setVisibility(View.VISIBLE);
                new AsyncImageLoad(getApplicationContext(), DubShowApp.bitmapCache, banner, Uri.parse("file://" + imageUri))
                        .execute();

                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (link != null && !link.equals("") && link.length() > 1) {
                            try {
                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(link));
                                startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            CommonTasks.sendBannerAction(bannerId, "clicked");

                        }
                        simpleDialog.dismiss();
                    }
                });

            }

            messageTextView.setText(message);
            titleTextView.setText(title);
            messageTextView.setTypeface(font);
            titleTextView.setTypeface(font);
            ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
            okay.setText("مشاهده");
            ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
            cancel.setText("لغو");
            changeFonts(okay);
            changeFonts(cancel);

            // The action runs 100 ms after the tap on a main-thread handler. A link of one
            // character or less only closes the dialog; a longer one is opened as a VIEW intent
            // and, for inner ads, reported as clicked.
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (link != null && link.length() > 1) {
                                try {
                                    Intent i = new Intent("android.intent.action.VIEW", Uri.parse(link));
                                    startActivity(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (isInnerAd)
                                    CommonTasks.sendBannerAction(bannerId, "clicked");
                            }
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
                    }, 100);
                }
            });
            // A "visited" report goes out every time the dialog is shown, carrying whatever id was
            // passed; notification dialogs pass "-1".
            CommonTasks.sendBannerAction(bannerId, "visited");
            simpleDialog.show();
        }
    }

    /**
     * Walks the view tree depth first, giving every text view, buttons and checkboxes included,
     * the app font and recursing into nested groups.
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
     * Copies the private "DubsmashD" database file to backupDBDubsmash at the root of external
     * storage, only when that storage is writable and the database file exists. The nested finally
     * closes the destination channel even if closing the source throws; any failure is printed and
     * swallowed.
     */
    public void backupDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//" + getBaseContext().getPackageName() + "//databases//DubsmashD";
                String backupDBPath = "backupDBDubsmash";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(currentDB).getChannel();
                        dst = new FileOutputStream(backupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        try {
                            if (src != null)
                                src.close();
                        } finally {
                            if (dst != null)
                                dst.close();
                        }
                    }
                    if (debug)
                        Log.e("backup database", "true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeSize() {
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so a late inner-ad download does not open its dialog over another screen.
        isMainActive = false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        isMainActive = true;
        VideosDataManager videosDataManager = VideosDataManager.getInstance();
        // Each return to this screen drops cached video data other than the previews, so the
        // strip's list survives.
        videosDataManager.clearButPreviews();
        // Starts the preview task at most once: after it has run its status is no longer PENDING,
        // so later resumes skip it.
        if (CommonTasks.isNetworkConnected() && newVideosTask != null && newVideosTask.getStatus() == AsyncTask.Status.PENDING) {
            if (CommonTasks.isExecutorPoolAvailable())
                newVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart, "0");
            else
                newVideosTask.execute(firstPart, "0");
        }
        Log.e("MainActivity", "OnResume");
        SharedPreferences setting = getSharedPreferences("DubsmashD", MODE_PRIVATE);
        isGolden = setting.getBoolean("golden", false);

        // A malformed stored inner ad leaves jsonMemory null, which skips both the inner ad and
        // the interstitial below.
        JSONObject jsonMemory = null;
        try {
            jsonMemory = new JSONObject(setting.getString(KEY_INNER_AD, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonMemory != null) {
            // An inner ad takes priority over the interstitial. It is shown when an id is stored,
            // its image is marked downloaded and it has not been displayed; either branch then
            // clears showAdad so only one of the two is offered.
            if (jsonMemory.has(KEY_INNER_AD_ID) && setting.getBoolean(KEY_INNER_AD_DOWNLOADED, false) && !setting.getBoolean(KEY_INNER_AD_DISPLAYED, false)) {
                try {
                    showConfirmDialog(this, jsonMemory.getString(KEY_INNER_AD_TITLE), jsonMemory.getString(KEY_INNER_AD_DESCRIPTION), jsonMemory.getString(KEY_INNER_AD_LINK), setting.getString(KEY_INNER_AD_URI, ""), true, jsonMemory.getString(KEY_INNER_AD_ID));
                    showAdad = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (showAdad) {
                // The interstitial is shown one second later and only if CommonTasks.showAdad
                // still agrees; showAdad is cleared at once, not when the ad actually appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonTasks.showAdad(MainActivity.this))
                            Adad.showInterstitialAd(MainActivity.this);
                    }
                }, 1000);
                showAdad = false;

            }
        }
        //      If intent has a link or any extra we navigate to that link.
        Bundle extras = getIntent().getExtras();
        // A launch intent carrying "notif" becomes a dialog built from its title, description and
        // link, each defaulting to "". A notification without a link longer than one character
        // shows nothing and is not added to ids, so it is checked again on each resume.
        if (extras != null) {
            if (debug)
                Log.e("extras", "not null");
            if (extras.containsKey("notif")) {
                if (debug)
                    Log.e("extras", "has notif");
                String title = "";
                String desc = "";
                String link = "";
                String id = "";
                if (extras.containsKey("title")) {
                    if (debug)
                        Log.e("extras", "has title" + extras.getString("title"));
                    title = extras.getString("title");
                }
                if (extras.containsKey("description")) {
                    if (debug)
                        Log.e("extras", "has desc" + extras.getString("description"));
                    desc = extras.getString("description");
                }
                if (extras.containsKey("link")) {
                    if (debug)
                        Log.e("extras", "has link" + extras.getString("link"));
                    link = extras.getString("link");
                }
                if (extras.containsKey("id")) {
                    if (debug)
                        Log.e("extras", "has id" + extras.getString("id"));
                    id = extras.getString("id");
                }
                if (!ids.contains(id)) {
                    if (link != null && link.length() > 1) {
                        showConfirmDialog(this, title, desc, link, "", false, "-1");
                        ids.add(id);
                    }
                }
            }
        }

        //      If has video We Ask to see that and be rejoiced .
        Log.e("Resume", "has:" + setting.getBoolean(HAS_VIDEO, false) + "\n downloaded" + setting.getBoolean(VIDEO_DOWNLOADED, false)
                + "\n reject:" + !setting.getBoolean(VIDEO_REJECTED, true));
        // VIDEO_REJECTED defaults to true, so a promo video is offered only when the flag was
        // explicitly written as false, the video is present and it is marked downloaded.
        if (setting.getBoolean(HAS_VIDEO, false) && setting.getBoolean(VIDEO_DOWNLOADED, false) && !setting.getBoolean(VIDEO_REJECTED, true))
            showVideoDialog(this, "ویدیو", "یک ویدیو برای شما آماده شده است. آیا تمایل دارید آن را مشاهده فرمایید.", setting.getString(VIDEO_URI, ""), setting.getString(VIDEO_NAME, ""));

        Log.e("onResume", "main, " + AdManager.getAdSuccess() + " " + AdManager.getWhichOne());

    }

    /**
     * Returns the text from the last dot on, including the dot: "clip.MP4" gives ".MP4", which the
     * mp4 check compares ignoring case, and a name with no dot gives "". A dot only in a folder
     * name, as in "/a.b/clip", gives ".b/clip", which fails that check.
     */
    private String getExtensionFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot < 0)
            return "";
        return filename.substring(dot, filename.length());
    }

    /**
     * Callback for reporting a new tab title to a listener.
     */
    public interface OnChangeTabName {
        void onChange(String title);
    }


    Dialog videoDialog;

    /**
     * Reads the "strs" file in DubShow/temp as text in chunks of up to 100 characters and parses
     * it as an integer. It returns 0 when the folder can't be made or the text isn't a number,
     * while a missing file makes the FileInputStream throw to the caller.
     */
    public int getCountFromSD() throws IOException {
        int result = 0;
        String path = makeFile("strs", "temp");
        if (path != null) {
            FileInputStream inputStream = new FileInputStream(path);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            char[] inputBuffer = new char[100];
            int charRead;
            String s = "";
            try {
                while ((charRead = streamReader.read(inputBuffer)) > 0) {
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    s += readString;
                    inputBuffer = new char[100];
                }
            } finally {
                streamReader.close();
            }
            try {
                result = Integer.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Builds <external storage>/DubShow/<sub>/<fileName>, creating the folder on first use
     * together with an empty .nomedia file so media scanners skip it. Returns null only when the
     * folder is missing and can't be created; the file itself is not created.
     */
    public String makeFile(String fileName, String sub) {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/" + sub + "/";
        boolean exists = new File(path).exists();
        if (!exists) {
            if (!new File(path).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            } else {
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
        }
        return path + fileName;
    }


    EditText searchEditText;

    /**
     * Search dialog; each press of the search button is handled 100 ms later on a main-thread
     * handler and needs a network connection.
     */
    protected void showSearchDialog(Context context) {
        searchDialog = new Dialog(context);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search_new);
        searchEditText = (EditText) searchDialog.findViewById(R.id.etSearch);
        searchEditText.setTypeface(font);
        TextView title = (TextView) searchDialog.findViewById(R.id.tvTitle);
        title.setTypeface(font);

        ButtonFlat searchLayout = (ButtonFlat) searchDialog.findViewById(R.id.bfSearch);

        changeFonts(searchLayout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isNetworkConnected()) {
                            String tagString = searchEditText.getText().toString().trim();
                            // Input is trimmed first. Empty input and input of one or two
                            // characters get different messages; three characters or more open
                            // SearchActivityOnline with the text as "query" and close the dialog.
                            if (tagString.length() > 0) {
                                if (tagString != null && tagString.length() > 2) {
                                    Intent intent = new Intent(MainActivity.this, SearchActivityOnline.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("query", tagString);
                                    intent.putExtras(extras);
                                    startActivity(intent);

                                    searchDialog.dismiss();
                                } else {
                                    Toast.makeText(getApplicationContext(), "کلمه وارد شده حداقل باید سه کاراکتر داشته باشد.", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(context, "کلمه ای وارد نشده است", Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 100);

            }
        });
        searchDialog.show();
    }

    protected void showExitDialog(Context context) {
        exitDialog = new Dialog(context);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit_new);

        TextView title = (TextView) exitDialog.findViewById(R.id.tvTitle);
        TextView support = (TextView) exitDialog.findViewById(R.id.tvSupport);
        title.setTypeface(font);
        support.setTypeface(font);
        final RelativeLayout bannerLayout = (RelativeLayout) exitDialog.findViewById(R.id.rlBanner);

        final GifImageView banner = (GifImageView) exitDialog.findViewById(R.id.ivBanner);
        // The banner shows only when one is configured and marked downloaded. A file under 5000
        // bytes is flagged for download again but still loaded this time; an empty stored path
        // also hides the banner layout.
        if (pref.getBoolean(HAS_BANNER, false)) {
            if (pref.getBoolean(BANNER_DOWNLOADED, false)) {
                bannerLayout.setVisibility(View.VISIBLE);
                try {
                    String bUri = pref.getString(BANNER_URI, "");
                    Log.e("Banner Status", "uri: " + bUri);
                    if (bUri != null && bUri.length() > 1) {
                        File resultFile = new File(bUri);
                        int resultSize = Integer.parseInt(String.valueOf(resultFile.length()));
                        Log.e("Banner Status", "size: " + resultSize);
                        if (resultSize < 5000) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(BANNER_DOWNLOADED, false);
                            editor.commit();
                        }
                    } else {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(BANNER_DOWNLOADED, false);
                        editor.commit();
                        bannerLayout.setVisibility(View.GONE);
                    }
                    new AsyncImageLoad(getApplicationContext(), DubShowApp.bitmapCache, banner, Uri.parse("file://" + pref.getString(BANNER_URI, "")))
                            .execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Tapping the banner opens its stored link when it is longer than one character, reports
        // the click with the stored banner id, then closes the dialog and finishes the activity.
        bannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mLink = pref.getString(BANNER_LINK, "");
                if (mLink != null && !mLink.equals("") && mLink.length() > 1) {
                    try {
                        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(mLink));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CommonTasks.sendBannerAction(pref.getString(BANNER_ID_IFANY, "-1"), "clicked");
                }
                exitDialog.dismiss();
                finish();
            }
        });
        ButtonRectangle noLayout = (ButtonRectangle) exitDialog.findViewById(R.id.bCancel);
        ButtonRectangle yesLayout = (ButtonRectangle) exitDialog.findViewById(R.id.bOkay);

        changeFonts(yesLayout);
        changeFonts(noLayout);
        final RelativeLayout supportLayout = (RelativeLayout) exitDialog.findViewById(R.id.rlSupport);


        // No closes the dialog after 200 ms; yes closes it and finishes the activity, which is how
        // back ends up leaving this screen.
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        exitDialog.dismiss();
                    }
                }, 200);

            }
        });


        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        exitDialog.dismiss();
                        finish();

                    }
                }, 200);

            }
        });


        // Opens the app's store page and then, 100 ms later, closes the dialog and finishes the
        // activity.
        supportLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://cafebazaar.ir/app/com.valdaro.dubsmashd/?l=fa"));
                startActivity(i);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        exitDialog.dismiss();
                        finish();
                    }
                }, 100);


            }

        });

        exitDialog.show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // OK from the first-run help screen opened by doAction case 7 continues into recording
        // with the same extras as that case's direct path: justRecord and a time of 5000.0.
        if (requestCode == REQUEST_VIDEO) {
            if (resultCode == RESULT_OK) {
                Intent vintent = new Intent(this, RecordingMain.class);
                Bundle extras = new Bundle();
                extras.putBoolean("justRecord", true);
                extras.putDouble("time", 5000.0);
                vintent.putExtras(extras);
                startActivity(vintent);
            }
        } else if (requestCode == REQUEST_CODE_MENU) {
            // Screens opened with REQUEST_CODE_MENU can return an "index", which runs through
            // doAction as if the user had tapped that action.
            if (resultCode == RESULT_OK) {
                Bundle extras = dataIntent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("index"))
                        doAction(extras.getInt("index"));
                }
            }
        } else if (requestCode == PICK_SOUND_ACTIVITY_REQUEST_CODE) {
            // A picked sound is resolved to a file path and opened in the audio editor as
            // unseparated; any failure is printed and nothing else happens.
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUri(uri);
                    startRingdroidEditor(fileUri, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else
                Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
        } else if (requestCode == PICK_CLIP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUriVideos(uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only .mp4 files, compared ignoring case, go to SeparateTask for audio
                // extraction; other files get a one-button format message through the SoundInfo
                // overload of showConfirmDialog.
                if (getExtensionFromFilename(fileUri).equalsIgnoreCase(".mp4")) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        separateTask = new SeparateTask();
                        separateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri);
                    } else {
                        separateTask = new SeparateTask();
                        separateTask.execute(fileUri);
                    }
                } else {
                    showConfirmDialog(this, "خطای فرمت فایل", "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", null, 0, true);
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else
                Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
        } else if (requestCode == PICK_CLIP_DOUBLE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = getFilePathByUriVideos(uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
                    return;
                }
                // A valid .mp4 path is handed to VideoDouble under the "video" extra; other
                // formats get the same format message as above.
                if (getExtensionFromFilename(fileUri).equalsIgnoreCase(".mp4")) {
                    Intent intent = new Intent(this, VideoDouble.class);
                    Bundle extras = new Bundle();
                    extras.putString("video", fileUri);
                    intent.putExtras(extras);
                    startActivity(intent);

                } else {
                    showConfirmDialog(this, "خطای فرمت فایل", "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", null, 0, true);
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else
                Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
        } else if (requestCode == 36)
            super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    @Override
    public void tapsellActivityResult(boolean isAvailable, int whichOne) {
        // whichOne 2 means clip playback: the intent stored by launchePlay is started even when no
        // ad could be shown. For the other actions a missing ad just shows a message.
        if (!isAvailable){
            if (whichOne == 2)
                try {
                    if (DubShowApp.videoIntent != null)
                        startActivity(DubShowApp.videoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else
                CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
        } else {
            if (whichOne == 2) {
                // Only a watched ad advances the playback counter, e.g. 0 becomes 1, so the next
                // seven plays skip the ad gate; the counter is stored in preferences and on
                // external storage.
                DubShowApp.VIDEO_COUNT = (DubShowApp.VIDEO_COUNT + 1) % 8;
                setCount(DubShowApp.VIDEO_COUNT_STRING, DubShowApp.VIDEO_COUNT);

                try {
                    if (DubShowApp.videoIntent != null)
                        startActivity(DubShowApp.videoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Other actions are unlocked once: AdManager records the ad time and
                // proceedUnlimited reopens the picker for the recorded action.
                AdManager.registerAdTime();
                proceedUnlimited(AdManager.getWhichOne());
            }
        }
    }

    /**
     * Writes the counter both to the "DubsmashD" preferences and as text to the "strv" file, so
     * the value lives in two places; a failure writing the file is printed and ignored.
     */
    public void setCount(String key, int count) {
        SharedPreferences pref = this.getSharedPreferences("DubsmashD", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, count);
        editor.commit();
        try {
            setCountToSDVideo(String.valueOf(count));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the content of the "strv" file in DubShow/temp with the given text; when the folder
     * can't be created nothing is written.
     */
    public void setCountToSDVideo(String countToSD) throws IOException {
        String path = makeFile("strv", "temp");
        if (path != null) {
            FileOutputStream outputStream = new FileOutputStream(new File(path));
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            streamWriter.write(countToSD);
            streamWriter.flush();
            streamWriter.close();
        }
    }

    public String getFilePathByUri(Uri uri) {
        // Both path helpers delegate to CommonTasks.getPath with the application context.
        return CommonTasks.getPath(getApplicationContext(), uri);
    }

    public String getFilePathByUriVideos(Uri uri) {
        return CommonTasks.getPath(getApplicationContext(), uri);
    }

    /**
     * Opens an audio editor on the path through an ACTION_EDIT intent with an explicit class.
     * Audio extracted from a clip always goes to the dg editor with a "separated" extra; other
     * audio uses the kk editor from Jelly Bean on and the dg editor before. Launch failures are
     * only logged.
     */
    private void startRingdroidEditor(String uri, boolean isSeparated) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT,
                    Uri.parse(uri));
            intent.putExtra("was_get_content_intent", false);
            if (isSeparated)
                intent.putExtra("separated", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isSeparated)
                intent.setClass(this, RingdroidEditActivity.class);
            else
                intent.setClass(this, com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Log.e("Ringdroid",
                    "Couldn't start editor");
        }
    }

    /**
     * Plain message dialog; sound and poition are not read. Both buttons only close it, after 100
     * and 200 ms.
     */
    public void showConfirmDialog(Context context, String title, String message, SoundInfo sound, int poition, boolean justInform) {
        simpleDialogConfirm = new Dialog(context);
        simpleDialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialogConfirm.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialogConfirm.findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialogConfirm.findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);
        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bCancel);
        changeFonts(okay);
        changeFonts(cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        simpleDialogConfirm.dismiss();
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
                        simpleDialogConfirm.dismiss();
                    }
                }, 200);
            }
        });

        // With justInform the cancel button becomes the single acknowledgement button and the
        // other is hidden; INVISIBLE keeps its space in the layout.
        if (justInform) {
            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }
        simpleDialogConfirm.show();
    }

    private void processMenu(Integer position) {
        Handler handler = new Handler();
        // Cases 0 to 6 follow the order of the seven drawer items built in setupMenuandToolbar;
        // any other position only updates the selection and closes the drawer.
        switch (position) {
            case 0:
                Intent intent = new Intent(MainActivity.this, MySoundsActivity.class);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(MainActivity.this, MyVideosActivity.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(MainActivity.this, MyFavoriteActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(MainActivity.this, PurchaseActivity.class);
                startActivity(intent);
                break;
            case 4:
                handler.postDelayed(new Runnable() {
                    public void run() {
                        String packageName = "org.telegram.messenger";
                        // The messenger link is opened only when that app is installed, and
                        // setPackage sends it to that app rather than to a browser.
                        if (CommonTasks.isAppAvailable(getApplicationContext(), packageName)) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.example/channel"));
                            myIntent.setPackage(packageName);
                            startActivity(myIntent);
                        } else {
                            Toast.makeText(getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 200);
                break;
            case 5:
                handler.postDelayed(new Runnable() {
                    public void run() {
                        String address = "https://telegram.example/joinchat/group";
                        try {
                            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(address));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
                break;
            case 6:
                intent = new Intent(MainActivity.this, HelpListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Whatever the case, the tapped row is marked checked and the drawer closes.
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        drawerLayout.closeDrawers();
    }

    Dialog waitDialog;

    /**
     * Full-screen wait dialog that the back key can't close. Its cancel button closes it after 100
     * ms and cancels any running SeparateTask, with errors from the cancel ignored.
     * watchVideoProcess and SaveAsTask reuse the same waitDialog field.
     */
    public void showWaitDialog(Context context) {
        waitDialog = new Dialog(context, R.style.Theme_Transparent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait_indeterminate);
        waitDialog.setCancelable(false);


        TextView hint = (TextView) waitDialog.findViewById(R.id.tvHint);
        hint.setTypeface(font);
        progressBarIndeterminate = (ProgressBarIndeterminate) waitDialog.findViewById(R.id.progressBarIndeterminate);
        ButtonRectangle cancel = (ButtonRectangle) waitDialog.findViewById(R.id.brCancel);
        changeFonts(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Drawer rows map one to one onto processMenu positions.
            processMenu(position);
        }
    }

    /**
     * The strip is filled only with a list of exactly VIDEO_TO_DISPLAY_COUNT clips; null or any
     * other size shows the retry icon instead. An accepted list also becomes the preview set in
     * VideosDataManager, which onResume keeps when clearing the rest.
     */
    private void fillVideos(ArrayList<VideoClipsObject> videos) {
        if (videos == null) {
            refresh.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (videos.size() != GetNewVideosTask.VIDEO_TO_DISPLAY_COUNT) {
            refresh.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            PreviewVideosAdapter videosAdapter = new PreviewVideosAdapter(MainActivity.this, videos, screenHeight);
            videosAdapter.SetOnVideoClickListener(MainActivity.this);
            videosView.setAdapter(videosAdapter);
            progressBar.setVisibility(View.GONE);
            videosView.setVisibility(View.VISIBLE);
            VideosDataManager videosDataManager = VideosDataManager.getInstance();
            videosDataManager.setVideosPreview(videos);
        }
    }

    public void launchePlay(final VideoClipsObject clipsObject, final Integer position) {
        // Records clip playback (2) as the pending action before any branch, so proceedUnlimited
        // and tapsellActivityResult know to start DubShowApp.videoIntent.
        AdManager.setWhichOne(2);
        final DialogUtil dialogUtil;
        if (!CommonTasks.isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        } else {
            // Reads the golden flag fresh from preferences rather than the cached field; golden
            // users play at once and never move the counter.
            boolean isGolden = pref.getBoolean("golden", false);
            if (isGolden) {
                Intent i = new Intent(MainActivity.this, DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", clipsObject.getVideoAddress());
                extras.putString("pp", clipsObject.getImageAddress());
                extras.putString("mLink", clipsObject.getLink());
                extras.putString("mText", clipsObject.getText());
                extras.putBoolean("reverse", true);
                extras.putInt("likes", clipsObject.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString("soundId", String.valueOf(clipsObject.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", 3);
                i.putExtras(extras);
                startActivity(i);
            } else if (DubShowApp.VIDEO_COUNT % 8 == 0) {
                //showAd
                Intent i = new Intent(MainActivity.this, DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", clipsObject.getVideoAddress());
                extras.putString("pp", clipsObject.getImageAddress());
                extras.putString("mLink", clipsObject.getLink());
                extras.putString("mText", clipsObject.getText());
                extras.putBoolean("reverse", true);
                extras.putInt("likes", clipsObject.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString("soundId", String.valueOf(clipsObject.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", 3);
                i.putExtras(extras);
                // Stored in the application object so the ad result handlers can start playback
                // after the ad.
                DubShowApp.videoIntent = i;

                dialogUtil = new DialogUtil(this);

                // The confirm dialog offers the ad; confirming closes it and shows the rewarded
                // video, declining only closes it and plays nothing.
                checkAdAvailability(new OnAdAvailable() {
                    @Override
                    public void adResult(boolean isAvailable) {
                        if (isAvailable) {
                            simpleDialogConfirm = dialogUtil.showConfirmDialog("ویدیو تبلیغاتی",
                                    "برای ادامه لازم است که یک ویدیو تبلبغاتی مشاهده کنید و یا نسخه ی طلایی را خریداری نمایید", false, new DialogUtil.Confirm() {
                                        @Override
                                        public void processConfirm() {
                                            simpleDialogConfirm.dismiss();
                                            showTapsellAd();
                                        }
                                    }, new DialogUtil.Reject() {
                                        @Override
                                        public void processReject() {
                                            simpleDialogConfirm.dismiss();
                                        }
                                    });
                            simpleDialogConfirm.show();
                        } else {
                            // When no ad is available playback goes ahead without advancing the
                            // counter, so the next play checks for an ad again.
                            Intent i = new Intent(MainActivity.this, DownloadAndDisplayActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("pd", clipsObject.getVideoAddress());
                            extras.putString("pp", clipsObject.getImageAddress());
                            extras.putString("mLink", clipsObject.getLink());
                            extras.putString("mText", clipsObject.getText());
                            extras.putBoolean("reverse", true);
                            extras.putInt("likes", clipsObject.getStarNumber());
                            extras.putString("sid", "-1");
                            extras.putString("soundId", String.valueOf(clipsObject.getId()));
                            extras.putString("soundName", "Clip");
                            extras.putBoolean("isResult", false);
                            extras.putInt("position", position);
                            extras.putInt("whichOne", 3);
                            i.putExtras(extras);
                            startActivity(i);
                        }

                    }
                });

            } else {
                Log.e("adAvailable", "not on limit");
                DubShowApp.VIDEO_COUNT = (DubShowApp.VIDEO_COUNT + 1) % 8;
                // The advanced counter is persisted through CommonTasks so it carries over to
                // later sessions.
                CommonTasks.setCountVideo(this, DubShowApp.VIDEO_COUNT_STRING, DubShowApp.VIDEO_COUNT);
                //      NO Ad
                Intent i = new Intent(MainActivity.this, DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", clipsObject.getVideoAddress());
                extras.putString("pp", clipsObject.getImageAddress());
                extras.putString("mLink", clipsObject.getLink());
                extras.putString("mText", clipsObject.getText());
                extras.putBoolean("reverse", true);
                extras.putInt("likes", clipsObject.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString("soundId", String.valueOf(clipsObject.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", 3);
                i.putExtras(extras);
                startActivity(i);
            }
        }
    }

    private void setupMenuandToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView search = (ImageView) toolbar.findViewById(R.id.ivSearch);
        // here we are adding setOnClickListener() when any icon of the menu at top of the screen.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog(MainActivity.this);
            }
        });

        TextView d = (TextView) toolbar.findViewById(R.id.tvHeaderHelpLeft);
        TextView o = (TextView) toolbar.findViewById(R.id.tvHeader);
        d.setTypeface(fontD);
        o.setTypeface(fontO);

        // The drawer is toggled by this custom toolbar button on the end side; the toggle's own
        // indicator is disabled below.
        final ImageView toggleView = (ImageView) toolbar.findViewById(R.id.context_btn);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });


        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        TextView ds = (TextView) navigationView.findViewById(R.id.tvHeaderHelpLeft);
        TextView os = (TextView) navigationView.findViewById(R.id.tvHeader);
        ds.setTypeface(fontD);
        os.setTypeface(fontO);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        navMenuColor = getResources().obtainTypedArray(R.array.nav_drawer_colors);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // Seven entries built from three parallel resource arrays of titles, icons and colours; a
        // missing icon or colour yields -1. processMenu's cases 0 to 6 follow this order.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), navMenuColor.getResourceId(0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1), navMenuColor.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1), navMenuColor.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1), navMenuColor.getResourceId(3, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1), navMenuColor.getResourceId(4, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1), navMenuColor.getResourceId(5, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1), navMenuColor.getResourceId(6, -1)));

        // Recycle the typed array
        navMenuIcons.recycle();
        navMenuColor.recycle();

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(adapter);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                // Rebuilding the options menu on open and close keeps it in step with the drawer
                // state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Syncing after the listener is set aligns the toggle with the drawer's current state.
        actionBarDrawerToggle.syncState();
    }

    private void doAction(Integer index) {
        switch (index) {
            case 0:
                // Gated action: a non-golden user whom AdManager says should see an ad gets
                // LimitedVersionDialog, and setWhichOne records 0 so proceedUnlimited can reopen
                // this picker after a rewarded ad. Otherwise the gallery picker opens at once and
                // its result goes to VideoDouble.
                if (!isGolden && AdManager.shouldDisplayAd()) {
                    AdManager.setWhichOne(0);
                    limitedVersionDialog.showDialog();
                } else {
                    startActivityForResult(Intent.createChooser(
                            new Intent(Intent.ACTION_PICK,
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                            "انتخاب کلیپ"),
                            PICK_CLIP_DOUBLE_ACTIVITY_REQUEST_CODE);
                }
                break;
            case 1:
                Intent i = new Intent(this, VideoMixActivity.class);
                startActivity(i);
                break;
            case 2:
                Intent ira;
                ira = new Intent(this, RecordActivity.class);
                startActivity(ira);
                break;
            case 3:
                // The sound picker is refused only when offline on API levels below 16.
                if (!isNetworkConnected() && Build.VERSION.SDK_INT < 16) {
                    Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "انتخاب صدا"), PICK_SOUND_ACTIVITY_REQUEST_CODE);
                }
                break;
            case 4:
                // Same gate as case 0 but recording 1, whose picker result goes to audio
                // extraction.
                if (!isGolden && AdManager.shouldDisplayAd()) {
                    AdManager.setWhichOne(1);
                    limitedVersionDialog.showDialog();
                } else {
                    startActivityForResult(Intent.createChooser(
                            new Intent(Intent.ACTION_PICK,
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                            "انتخاب کلیپ"),
                            PICK_CLIP_ACTIVITY_REQUEST_CODE);
                }
                break;
            case 5:
                // Case 5 asks local receivers to refresh categories through a broadcast carrying
                // "message" = "cats".
                Intent iC = new Intent("com.aria.dubsmashd.action.UPDATECATEGORIES");
                Bundle eC = new Bundle();
                eC.putString("message", "cats");
                iC.putExtras(eC);
                LocalBroadcastManager.getInstance(this).sendBroadcast(iC);
                break;
            case 6:
                Intent mIntent = new Intent(this, VideoClipsMainActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_MENU);
                break;
            case 7:
                SharedPreferences preferences = this.getSharedPreferences("DubsmashD", MODE_PRIVATE);
                // The first recording goes through the help screen for a result and
                // onActivityResult continues into recording; later ones start recording directly
                // with the same extras.
                if (preferences.getBoolean("firstRecording", true)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("firstRecording", false);
                    editor.commit();
                    Intent hintent = new Intent(this, Help.class);
                    Bundle extras = new Bundle();
                    extras.putString("name", "ضبط ویدیو");
                    extras.putBoolean("confirm", true);
                    extras.putBoolean("video", true);
                    hintent.putExtras(extras);
                    startActivityForResult(hintent, REQUEST_VIDEO);
                } else {
                    Intent vintent = new Intent(this, RecordingMain.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("justRecord", true);
                    extras.putDouble("time", 5000.0);
                    vintent.putExtras(extras);
                    startActivity(vintent);
                }
                break;
            case 8:
                // Opened for a result with REQUEST_CODE_MENU, so an index it returns runs through
                // doAction.
                Intent s = new Intent(this, ClipsActivity.class);
                startActivityForResult(s, REQUEST_CODE_MENU);
                break;
            default:
                break;
        }

    }

    /**
     * Shows a wait dialog while CommonTasks checks for a rewarded video at the configured minimum
     * value, closing it before acting on the answer. If one exists it is shown with request code
     * 36, whose result onActivityResult forwards to the superclass; otherwise a message says no ad
     * is available.
     */
    private void watchVideoProcess(int whichOne) {
        if (!CommonTasks.isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        } else {
            DialogUtil dialogUtil = new DialogUtil(this);
            waitDialog = dialogUtil.getWaitDialog();
            waitDialog.show();
            CommonTasks.adAvailable(this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
                @Override
                public void isAvailable(boolean isAvailable) {
                    if (waitDialog != null && waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (isAvailable) {
                        Log.e("adAvailable", "" + isAvailable);
                        DeveloperInterface.getInstance(MainActivity.this).showNewVideo(MainActivity.this, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
                    } else {
                        Log.e("adAvailable", "" + isAvailable);
                        CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                    }
                }
            });
        }
    }

    /**
     * Resumes the action recorded in AdManager: 0 and 1 reopen the gallery picker under the double
     * or extraction request code, 2 starts the stored clip intent, and other values do nothing.
     */
    private void proceedUnlimited(int whichOne) {
        switch (whichOne) {
            case 0:
                startActivityForResult(Intent.createChooser(
                        new Intent(Intent.ACTION_PICK,
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                        "انتخاب کلیپ"),
                        PICK_CLIP_DOUBLE_ACTIVITY_REQUEST_CODE);
                break;
            case 1:
                startActivityForResult(Intent.createChooser(
                        new Intent(Intent.ACTION_PICK,
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                        "انتخاب کلیپ"),
                        PICK_CLIP_ACTIVITY_REQUEST_CODE);
                break;
            case 2:
                try {
                    if (DubShowApp.videoIntent != null)
                        startActivity(DubShowApp.videoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves @State fields such as showAdad so the restore in onCreate can bring them back.
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Extracts audio off the main thread between a wait dialog and the editor. The outcome travels
     * in resultUri, not in the Boolean result; an I/O failure leaves it "", which leads to the
     * error dialog.
     */
    public class SeparateTask extends AsyncTask<String, Void, Boolean> {
        String resultUri = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog(MainActivity.this);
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
                showConfirmDialog(MainActivity.this, "خطای", "خطا در جداسازی صدا از کلیپ، دوباره تلاش کنید.", null, 0, true);
        }
    }

    public String separateAudioFromVideo(String videoPath) throws IOException {
        String result = "";
        File video = new File(videoPath);
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/temp/";
        boolean exists = new File(path).exists();
        if (!exists) {
            if (!new File(path).mkdirs()) {
            } else {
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
        }
        // A missing input file returns "", which SeparateTask treats as failure.
        if (video.exists()) {
            // Load the movie with the MP4Parser
            Movie mWithVideo = MovieCreator.build(videoPath);
            Movie mWOutVideo = new Movie();
            // Now get all tracks of the movie
            for (Track track : mWithVideo.getTracks()) {
                // Remove everything but the audio!
                if (track.getHandler().equals("soun")) {
                    mWOutVideo.addTrack(track);
                }
            }
            // Finally build the MP4 file and writing it on storage
            DefaultMp4Builder b = new DefaultMp4Builder();
            Container c = b.build(mWOutVideo);
            // Fixed output name, so each extraction overwrites the previous one in DubShow/temp.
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
     * Offers the downloaded promo video; link is its local file path. Watching copies it out
     * through SaveAsTask, while cancelling marks it rejected and deletes the file so onResume
     * stops offering it.
     */
    public void showVideoDialog(Context context, String title, String message, final String link, final String filename) {
        videoDialog = new Dialog(context);
        videoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) videoDialog.findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) videoDialog.findViewById(R.id.tvMessage);
        messageTextView.setText(message);
        titleTextView.setText(title);
        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) videoDialog.findViewById(R.id.bOkay);
        okay.setText("مشاهده");
        ButtonFlat cancel = (ButtonFlat) videoDialog.findViewById(R.id.bCancel);
        cancel.setText("لغو");
        changeFonts(okay);
        changeFonts(cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new SaveAsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link, filename);
                        } else {
                            new SaveAsTask().execute(link, filename);
                        }
                        videoDialog.dismiss();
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
                        SharedPreferences setting = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putBoolean(VIDEO_REJECTED, true);
                        editor.commit();
                        try {
                            File video = new File(setting.getString(VIDEO_URI, ""));
                            video.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        videoDialog.dismiss();

                    }
                }, 100);
            }
        });


        videoDialog.show();
    }

    /**
     * Copies the promo video off the main thread behind the wait dialog, then opens it in the
     * result screen. The copied path travels in the result field, left "" or null on failure.
     */
    private class SaveAsTask extends AsyncTask<String, Void, Void> {

        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog(MainActivity.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                result = saveAs(params[0], params[1]);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SharedPreferences setting = getSharedPreferences("DubsmashD", MODE_PRIVATE);
            // On success the original is deleted, the video is marked rejected so it is not
            // offered again, and VIDEO_URI is repointed at the copy before the click is reported.
            if (result != null && result.length() > 1) {
                try {
                    File video = new File(setting.getString(VIDEO_URI, ""));
                    video.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();

                SharedPreferences.Editor editor = setting.edit();
                editor.putBoolean(VIDEO_REJECTED, true);
                editor.putString(VIDEO_URI, result);
                editor.commit();


                // A stored base URL of five characters or fewer, such as an empty string, falls
                // back to the built-in default.
                String firstPart = setting.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
                if (firstPart == null || firstPart.length() <= 5)
                    firstPart = "http://203.0.113.10:9090/DubShow/";
                if (Build.VERSION.SDK_INT >= 11) {
                    new ReportVideo()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "VideoClick?video_id=" + setting.getString(VIDEO_ID_IFANY, "-1"));
                } else {
                    new ReportVideo()
                            .execute(firstPart + "VideoClick?video_id=" + setting.getString(VIDEO_ID_IFANY, "-1"));
                }
                Intent i = new Intent(MainActivity.this, DisplayResultActivityBI.class);
                Bundle extras = new Bundle();
                extras.putString("vl", result);
                extras.putString("sid", "-1");
                extras.putInt("soundId", -1);
                extras.putString("soundName", "ad");
                extras.putBoolean("isResult", false);
                i.putExtras(extras);
                startActivity(i);
            } else {
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
                // A failed copy only shows an error; the original file and flags stay as they
                // were, so the offer comes back on the next resume.
                Toast.makeText(getApplicationContext(), "خطا در پخش فایل!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a promo-video click to the server; the reply is only logged and nothing depends on it.
     */
    private class ReportVideo extends AsyncTask<String, Void, Void> {
        JSONObject jsonObject = null;

        public ReportVideo() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                    Log.e("Video Report:", jsonObject.toString());
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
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

    /**
     * Copies a file into a DubShow folder under the public Movies directory and returns the new
     * path. It returns "" when reading, the name check or writing fails, and null when the folder
     * can't be created; callers check for null and a length above one.
     */
    public String saveAs(String muri, String filename) throws FileNotFoundException {
        FileInputStream fIn = new FileInputStream(new File(muri));
        String s = "";
        byte[] buffer;
        try {
            // The buffer is sized by available(), which for a local file stream is the number of
            // bytes left; the loop reads until the buffer is full or the stream ends.
            buffer = new byte[fIn.available()];
            int off = 0;
            int n;
            while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) {
                off += n;
            }
        } catch (IOException e) {
            return s;
        } finally {
            try {
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        try {
            File target = new File(mediaStorageDir, filename);
            // Rejects names that resolve outside the folder: "../x.mp4" canonicalises to a path in
            // Movies itself, which lacks the "DubShow/" prefix, so "" is returned.
            if (!target.getCanonicalPath().startsWith(mediaStorageDir.getCanonicalPath() + File.separator)) {
                return s;
            }
        } catch (IOException e) {
            return s;
        }
        FileOutputStream save = null;
        try {
            save = new FileOutputStream(mediaStorageDir.getPath() + File.separator + filename);
            save.write(buffer);
            save.flush();
            save.close();
        } catch (FileNotFoundException e) {
            return s;
        } catch (IOException e) {
            try {
                if (save != null) save.close();
            } catch (IOException e2) {}
            return s;
        }
        s = mediaStorageDir.getPath() + File.separator + filename;

        return s;
    }

    /**
     * Runs either the ad query or one banner-image download, chosen by type; isBanner picks which
     * preference keys the image updates. onPostExecute applies the result on the main thread.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {
        int type;
        JSONObject jsonObject = null;
        String bannerUri = "";
        String bannerID = "";
        boolean isBanner = false;
        String prevUri = "";

        public NetWorking(int t, boolean isBanner) {
            type = t;
            this.isBanner = isBanner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... URL) {
            JSONParser jsonparser = new JSONParser();
            if (type == TYPE_GET_AD) {
                Log.e("Request AD", URL[0]);
                jsonObject = jsonparser.getJSONFrom(URL[0]);
            } else {
                Log.e("Request Banner", URL[0] + URL[1]);
                bannerID = URL[1];
                // The previous file path is captured before downloading so the old image can be
                // deleted once the new one is accepted.
                if (isBanner)
                    prevUri = pref.getString(BANNER_URI, "");
                else
                    prevUri = pref.getString(INTERESTITIAL_URI, "");
                bannerUri = jsonparser.DownloadBannerImage(URL[0], bannerID);
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void result) {
            // Ad replies need parsed JSON; image downloads carry their result in bannerUri, so
            // they go ahead without JSON.
            if (jsonObject != null || type == TYPE_GET_BANNER_IMAGE) {
                SharedPreferences.Editor editor = pref.edit();
                try {
                    switch (type) {
                        case TYPE_GET_BANNER_IMAGE:
                            if (bannerUri != null && bannerUri.length() > 0) {
                                if (isBanner) {
                                    // A downloaded image is accepted only at 5000 bytes or more.
                                    // For a smaller or missing file downloadAgain returns true and
                                    // clears the downloaded flag, so a later ad query fetches it
                                    // again.
                                    if (!downloadAgain(bannerUri, 5000, BANNER_DOWNLOADED)) {
                                        editor.putString(BANNER_URI, bannerUri);
                                        editor.putBoolean(BANNER_DOWNLOADED, true);
                                        editor.putString(BANNER_ID_IFANY, bannerID);
                                        editor.commit();

                                        try {
                                            if (prevUri != null && prevUri.length() > 1) {
                                                File temp = new File(prevUri);
                                                if (temp.exists())
                                                    temp.delete();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    if (!downloadAgain(bannerUri, 5000, INTERESTITIAL_DOWNLOADED)) {
                                        editor.putString(INTERESTITIAL_URI, bannerUri);
                                        editor.putBoolean(INTERESTITIAL_DOWNLOADED, true);
                                        editor.putString(INTERESTITIAL_ID_IFANY, bannerID);
                                        // Besides path, flag and id, accepting an interstitial
                                        // also resets the "count" and "display" entries.
                                        editor.putInt("count", -1);
                                        editor.putInt("display", 0);
                                        editor.commit();

                                        try {
                                            if (prevUri != null && prevUri.length() > 1) {
                                                File temp = new File(prevUri);
                                                if (temp.exists())
                                                    temp.delete();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // An empty download result clears the stored path and flag and
                                // sets the id back to "-1".
                                if (isBanner) {
                                    editor.putString(BANNER_URI, "");
                                    editor.putBoolean(BANNER_DOWNLOADED, false);
                                    editor.putString(BANNER_ID_IFANY, "-1");
                                    editor.commit();
                                } else {
                                    editor.putString(INTERESTITIAL_URI, "");
                                    editor.putBoolean(INTERESTITIAL_DOWNLOADED, false);
                                    editor.putString(INTERESTITIAL_ID_IFANY, "-1");
                                    editor.putInt("count", -1);
                                    editor.putInt("display", 0);
                                    editor.commit();
                                }
                            }
                            break;
                        case TYPE_GET_AD:
                            Log.e("Result Ad", jsonObject.toString());

                            boolean hasVideo = false;
                            String videoID, videoName;


                            // Video data is handled only when the reply has "has_Video"; id and
                            // name are read only when it is true.
                            if (jsonObject.has("has_Video")) {
                                hasVideo = jsonObject.getBoolean("has_Video");
                                videoID = "";
                                videoName = "";
                                if (hasVideo) {
                                    videoID = jsonObject.getString("id_Video");
                                    videoName = jsonObject.getString("name_video");
                                }
                                editor = pref.edit();
                                String vID = pref.getString(VIDEO_ID_IFANY, "-1");
                                // A new video id, or the same id not yet downloaded, resets the
                                // video state and starts SaveVideoService unless
                                // downloadInProgress is set. E.g. a stored id "7" and a reply id
                                // "9" start a new download even if "7" was complete.
                                if (hasVideo && (!videoID.equals(vID) || !pref.getBoolean(VIDEO_DOWNLOADED, false))) {
                                    Log.e("DownloadVideo", "0" + downloadInProgress);
                                    if (hasVideo) {
                                        Log.e("DownloadVideo", "1" + downloadInProgress);
                                        editor.putBoolean(VIDEO_REJECTED, false);
                                        editor.putBoolean(VIDEO_DOWNLOADED, false);
                                        editor.putBoolean(HAS_VIDEO, hasVideo);
                                        editor.putString(VIDEO_ID_IFANY, videoID);
                                        editor.putString(VIDEO_NAME, videoName);
                                        editor.commit();
                                        if (isNetworkConnected() && !downloadInProgress) {
                                            Log.e("DownloadVideo", "2" + downloadInProgress);
                                            Intent intent = new Intent(MainActivity.this, SaveVideoService.class);
                                            MainActivity.this.startService(intent);
                                        }
                                    }
                                } else {
                                    Log.e("DownloadVideo", "3" + downloadInProgress);
                                    // For an id already marked downloaded, the file is fetched
                                    // again only when the video has not been rejected and its file
                                    // is missing or under 10000 bytes.
                                    if (!pref.getBoolean(VIDEO_REJECTED, true) && hasVideo && downloadAgain(pref.getString(VIDEO_URI, ""), 10000, VIDEO_DOWNLOADED)) {
                                        Log.e("DownloadVideo", "4" + downloadInProgress);
                                        editor.putBoolean(VIDEO_REJECTED, false);
                                        editor.putBoolean(VIDEO_DOWNLOADED, false);
                                        editor.putBoolean(HAS_VIDEO, hasVideo);
                                        editor.putString(VIDEO_ID_IFANY, videoID);
                                        editor.putString(VIDEO_NAME, videoName);
                                        editor.commit();
                                        if (isNetworkConnected() && !downloadInProgress) {
                                            Log.e("DownloadVideo", "5" + downloadInProgress);
                                            Intent intent = new Intent(MainActivity.this, SaveVideoService.class);
                                            MainActivity.this.startService(intent);
                                        }
                                    }
                                }
                            }
                            if (jsonObject.has(KEY_HAS_INNER_AD) && jsonObject.getBoolean(KEY_HAS_INNER_AD)) {
                                final JSONObject json = jsonObject.getJSONObject(KEY_INNER_AD);

                                final SharedPreferences memory = CommonTasks.getDefaultSharedPreferences();
                                final JSONObject jsonMemory = new JSONObject(memory.getString(KEY_INNER_AD, "{}"));
                                final String prevInnerAdUri = memory.getString(KEY_INNER_AD_URI, "");
                                // Only an inner ad whose id differs from the stored one is
                                // downloaded; a reply repeating the stored id starts nothing here.
                                if (!jsonMemory.has(KEY_INNER_AD_ID) || !jsonMemory.getString(KEY_INNER_AD_ID).equals(json.getString(KEY_INNER_AD_ID))) {
                                    Log.e("InnerAd", "0");
                                    if (CommonTasks.isNetworkConnected()) {
                                        Log.e("InnerAd", "1");
                                        showInnerAdTask = new ShowInnerAdTask(new ShowInnerAdTask.Prepare() {
                                            @Override
                                            public void processPrepare() {
                                                // Nothing done here.
                                            }
                                        }, new ShowInnerAdTask.Response() {
                                            @Override
                                            public void processFinish(String bannerUri) {
                                                Log.e("InnerAd", "response 0");
                                                if (bannerUri != null && bannerUri.length() > 0) {
                                                    Log.e("InnerAd", "response 1");
                                                    // An image of at least 5000 bytes replaces the
                                                    // stored inner ad, resets its displayed flag,
                                                    // deletes the old file, and is shown at once if this
                                                    // screen is in front; otherwise onResume shows it
                                                    // later.
                                                    if (!downloadAgain(bannerUri, 5000, KEY_INNER_AD_DOWNLOADED)) {
                                                        Log.e("InnerAd", "response 2");
                                                        SharedPreferences.Editor editor = memory.edit();
                                                        editor.putString(KEY_INNER_AD_URI, bannerUri);
                                                        editor.putBoolean(KEY_INNER_AD_DOWNLOADED, true);
                                                        editor.putString(KEY_INNER_AD, json.toString());
                                                        editor.putBoolean(KEY_INNER_AD_DISPLAYED, false);
                                                        editor.commit();
                                                        Log.e("InnerAd", "response prev:" + prevInnerAdUri + " - cur:" + bannerUri);
                                                        try {
                                                            if (prevInnerAdUri != null && prevInnerAdUri.length() > 1) {
                                                                File temp = new File(prevInnerAdUri);
                                                                if (temp.exists())
                                                                    temp.delete();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        Log.e("InnerAd", "response ima:" + isMainActive);

                                                        if (isMainActive) {
                                                            try {
                                                                showConfirmDialog(MainActivity.this, json.getString(KEY_INNER_AD_TITLE), json.getString(KEY_INNER_AD_DESCRIPTION), json.getString(KEY_INNER_AD_LINK), bannerUri, true, json.getString(KEY_INNER_AD_ID));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        });
                                        if (CommonTasks.isExecutorPoolAvailable())
                                            showInnerAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.getString(KEY_INNER_AD_ID));
                                        else
                                            showInnerAdTask.execute(json.getString(KEY_INNER_AD_ID));
                                    }
                                }
                            }

                            boolean hasBanner = false;
                            boolean hasInterestitial = false;
                            String bannerLink = "";
                            String interestitialLink = "";
                            String bannerID = "";
                            String interestitialID = "";
                            // Banner and interstitial data are processed only when the reply
                            // carries both has_ flags.
                            if (jsonObject.has("has_Banner") && jsonObject.has("has_Interstitial")) {
                                hasBanner = jsonObject.getBoolean("has_Banner");
                                hasInterestitial = jsonObject.getBoolean("has_Interstitial");
                                if (hasBanner) {
                                    bannerLink = jsonObject.getString("link_Banner");
                                    bannerID = jsonObject.getString("id_Banner");
                                }
                                if (hasInterestitial) {
                                    interestitialLink = jsonObject.getString("link_Interstitial");
                                    interestitialID = jsonObject.getString("id_Interstitial");
                                }
                                String bID = pref.getString(BANNER_ID_IFANY, "-1");
                                String iID = pref.getString(INTERESTITIAL_ID_IFANY, "-1");
                                editor = pref.edit();
                                // A new banner id, or one not yet downloaded, clears the
                                // downloaded flag and starts an image download when online.
                                if (hasBanner && (!bannerID.equals(bID) || !pref.getBoolean(BANNER_DOWNLOADED, false))) {
                                    if (hasBanner) {
                                        editor.putBoolean(BANNER_DOWNLOADED, false);

                                        if (isNetworkConnected()) {
                                            if (Build.VERSION.SDK_INT >= 11)
                                                new NetWorking(TYPE_GET_BANNER_IMAGE, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_BANNER_IMAGE, bannerID);
                                            else
                                                new NetWorking(TYPE_GET_BANNER_IMAGE, true).execute(firstPart + GET_BANNER_IMAGE, bannerID);
                                        }
                                    }
                                } else if (hasBanner && pref.getBoolean(BANNER_DOWNLOADED, false) && pref.getBoolean(HAS_BANNER, false)
                                        && downloadAgain(pref.getString(BANNER_URI, ""), 5000, BANNER_DOWNLOADED) && isNetworkConnected()) {
                                    if (Build.VERSION.SDK_INT >= 11)
                                        new NetWorking(TYPE_GET_BANNER_IMAGE, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_BANNER_IMAGE, bannerID);
                                    else
                                        new NetWorking(TYPE_GET_BANNER_IMAGE, true).execute(firstPart + GET_BANNER_IMAGE, bannerID);
                                }
                                // Same rules for the interstitial; each download started here also
                                // sets "count" to 2.
                                if (hasInterestitial && (!interestitialID.equals(iID) || !pref.getBoolean(INTERESTITIAL_DOWNLOADED, false))) {
                                    if (hasInterestitial) {
                                        editor.putBoolean(INTERESTITIAL_DOWNLOADED, false);
                                        if (isNetworkConnected()) {
                                            editor.putInt("count", 2);
                                            if (Build.VERSION.SDK_INT >= 11)
                                                new NetWorking(TYPE_GET_BANNER_IMAGE, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_BANNER_IMAGE, interestitialID);
                                            else
                                                new NetWorking(TYPE_GET_BANNER_IMAGE, false).execute(firstPart + GET_BANNER_IMAGE, interestitialID);
                                        }
                                    }
                                } else if (hasInterestitial && downloadAgain(pref.getString(INTERESTITIAL_URI, ""), 5000, INTERESTITIAL_DOWNLOADED) && isNetworkConnected()) {
                                    editor.putInt("count", 2);
                                    if (Build.VERSION.SDK_INT >= 11)
                                        new NetWorking(TYPE_GET_BANNER_IMAGE, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_BANNER_IMAGE, interestitialID);
                                    else
                                        new NetWorking(TYPE_GET_BANNER_IMAGE, false).execute(firstPart + GET_BANNER_IMAGE, interestitialID);
                                }
                                // This final commit writes the flags, links and ids whether or not
                                // any download was started; the downloads started above commit
                                // their own results when they finish.
                                editor.putBoolean(HAS_BANNER, hasBanner);
                                editor.putBoolean(HAS_INTERESTITIAL, hasInterestitial);
                                editor.putString(BANNER_LINK, bannerLink);
                                editor.putString(INTERESTITIAL_LINK, interestitialLink);
                                editor.putString(BANNER_ID_IFANY, bannerID);
                                editor.putString(INTERESTITIAL_ID_IFANY, interestitialID);
                                editor.commit();
                            }

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Returns true (and marks the field as not downloaded) when the file is missing or smaller than size
    private boolean downloadAgain(String bUri, int size, String fieldToUpdate) {
        boolean result = true;
        try {
            if (bUri != null && bUri.length() > 1) {
                File resultFile = new File(bUri);
                int resultSize = Integer.parseInt(String.valueOf(resultFile.length()));
                if (resultSize < size) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(fieldToUpdate, false);
                    editor.commit();
                } else
                    result = false;
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(fieldToUpdate, false);
                editor.commit();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Reports app use to the server's UsedApp endpoint with the push id, phone name and system and
     * app versions. A reply with "success" true makes CommonTasks record the report; anything else
     * is only logged.
     */
    private class ReportDevice extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObject = null;

        public ReportDevice() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... URL) {
            SharedPreferences pref = MainActivity.this.getSharedPreferences("DubsmashD", MODE_PRIVATE);
            // The URL is rebuilt from preferences inside the task, so it uses the stored base URL
            // and not a broadcast update held in firstPart.
            String url = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/") + "UsedApp?gcm=" + pref.getString("GCMID", "-1")
                    + "&phone=" + DubShowApp.NAME_PHONE + "&android_v=" + DubShowApp.VERSION_PHONE + "&app_v=" + DubShowApp.VERSION_APP;
            JSONParser parser = new JSONParser();
            jsonObject = parser.getJSONFrom(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsonObject != null) {
                try {
                    Log.e("Result Report:", jsonObject.toString());
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        Log.e("Device Report", "Sent");
                        CommonTasks.setAppUsed();
                    } else {
                        Log.e("Device Report", "Not Sent");
                    }
                } catch (JSONException e) {
                    Log.e("Device Report", "Not Sent");
                    e.printStackTrace();
                }
            } else {
                Log.e("Device Report", "Not Sent");
            }
        }
    }

    private class initBanner extends AsyncTask<String, Void, Void> {

        public initBanner() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... URL) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
