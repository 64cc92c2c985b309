/*
 * Shows a paged, two-column grid of video clips fetched as JSON from a server whose base address
 * is kept in shared preferences, and handles play and star (like) taps on its items. Pages load
 * through the NetWorking task: request number 0 on view creation or on an update broadcast, then
 * further offsets when the adapter asks for more. Star taps run SetGetStar, which updates the
 * local database and VideoClipsMainActivity's like cache, then posts "refresh" on the app's Otto
 * bus so subscribed screens redraw. Play taps count views in DubShowApp.VIDEO_COUNT, persisted to
 * preferences and a file, to decide when to offer an ad before playback. The inProgress and
 * noMoreData flags and itemsFromInternetCount are shared between the load path and the paging
 * callback.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valdaro.dubsmashd.Activities.DownloadAndDisplayActivity;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Activities.PurchaseActivity;
import com.valdaro.dubsmashd.Activities.VideoClipsMainActivity;
import com.valdaro.dubsmashd.Adapters.Manager.GridLayoutManagerRightToLeft;
import com.valdaro.dubsmashd.Adapters.VideoClipsAdapter;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DataManager.VideosDataManager;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;
import com.squareup.otto.Subscribe;

import ir.adad.client.AdListener;
import ir.adad.client.AdView;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the click listener and the load-more listener for the VideoClipsAdapter it creates,
 * so the adapter calls back into onClickPlay, onClickStar and onLoad.
 */
public class VideoClipMainFragmentNew extends Fragment implements VideoClipsAdapter.OnClickListener, VideoClipsAdapter.OnLoadMore {

    /**
     * Local broadcast action the receiver listens for while the fragment is resumed; a matching
     * intent with "whichOne" equal to 2 reloads the list from the first page.
     */
    final String ACTION_UPDATE_VIDEOS = "com.aria.dubsmashd.action.UPDATEVIDEOS";

    VideoClipsAdapter clipsAdapter;
    RecyclerView clipsView;

    Context mContext;

    AdView adView;
    ProgressBar progressBar;
    PullToRefreshBase<ListView> refreshView;
    RelativeLayout loading;
    FragmentActivity mActivity;
    NetWorking getInfos;
    Typeface font;
    SharedPreferences pref;
    SetGetStar setGetStar;

    Dialog waitDialog, simpleDialogConfirm;

    /**
     * Base URL for every request. Page, like and unlike paths are appended to it, so it is
     * expected to end with a slash.
     */
    String firstPart = "";
    final int TYPE_GET_INFOS = 0;

    int screenHeight, screenWidth;

    /**
     * Paging endpoint; the request number appended to it is the count of server rows already
     * received, for example "0" for the first page.
     */
    final String GET_NEW = "GetLatestInstaVideos?request_number=";

    /**
     * Set once a page comes back empty; while true, onLoad sends no further requests until a fresh
     * first-page load clears it.
     */
    boolean noMoreData = false;
    /**
     * True from a NetWorking task's onPreExecute to its onPostExecute; blocks overlapping page
     * loads from onCreateView and onLoad.
     */
    boolean inProgress = false;
    private View parentView;

    /**
     * Counts raw rows received from the server, including rows later dropped by the VIDEO_MODE
     * filter, so the next request offset follows the server's paging and not the number of visible
     * items.
     */
    int itemsFromInternetCount = 0;
    boolean isOnRefresh = false;

    /**
     * Like and unlike endpoints; the clip id is appended, giving for example firstPart + SET_STAR
     * + "42".
     */
    final public String SET_STAR = "LikeAddRemoveInstaVideo?action=add&video_id=", RESET_STAR = "LikeAddRemoveInstaVideo?action=remove&video_id=";
    /**
     * Request kinds for SetGetStar: TYPE_SET_STAR adds a like, and TYPE_GET_STAR is the kind used
     * to remove one. Both are compile-time constants so they can serve as switch cases.
     */
    final public int TYPE_SET_STAR = 2, TYPE_GET_STAR = 3;

    public VideoClipMainFragmentNew() {
    }

    /**
     * Caches the application context, the hosting activity, the custom font, the "DubsmashD"
     * preferences and the screen size before any view is built. The screen width is later passed
     * to the adapter for sizing items.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity().getApplicationContext();
        mActivity = (FragmentActivity) activity;
        font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/iran_sans.ttf");
        pref = mContext.getSharedPreferences("DubsmashD", 0);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // Registers for Otto events here and unregisters in onDestroy, so "refresh" posts reach
        // this fragment for its whole attached lifetime, not only while it is visible.
        DubShowApp.bus.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_videoclips_allnew, container, false);
        adView = (AdView) parentView.findViewById(R.id.banner_ad_view);
        adView.setAdListener(mAdListener);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        loading = (RelativeLayout) parentView.findViewById(R.id.rlLoadingMore);
        loading.setVisibility(View.GONE);
        // A stored value of five characters or fewer, or null, falls back to the built-in default
        // base URL.
        firstPart = mActivity.getSharedPreferences("DubsmashD", 0).getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5) firstPart = "http://203.0.113.10:9090/DubShow/";


        clipsView = (RecyclerView) parentView.findViewById(R.id.rvClips);
        // Two columns, vertical scrolling; the custom manager's name suggests right-to-left item
        // order for the Persian UI.
        GridLayoutManagerRightToLeft gridLayoutManager = new GridLayoutManagerRightToLeft(mContext, 2, LinearLayoutManager.VERTICAL, false);
        clipsView.setLayoutManager(gridLayoutManager);


        // Loads the first page (request number 0) as a fresh load, replacing any adapter, unless a
        // load is already running. The loadMore flag of false makes the task use the full progress
        // bar instead of the bottom loading row.
        if (!inProgress) {
            if (isNetworkConnected()) {
                // executeOnExecutor exists only from API 11; with the thread pool, this task can
                // run alongside other AsyncTasks such as a star request. Older devices fall back
                // to plain execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    getInfos = new NetWorking(TYPE_GET_INFOS, false);
                    getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_NEW + "0");
                } else {
                    getInfos = new NetWorking(TYPE_GET_INFOS, false);
                    getInfos.execute(firstPart + GET_NEW + "0");
                }
            } else
                Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        }

        return parentView;
    }

    /**
     * Every path ends by opening DownloadAndDisplayActivity with the same extras: video and image
     * addresses, link, text, like count, the clip id as "soundId", fixed "sid" and "soundName"
     * values, and the adapter position.
     */
    @Override
    public void onClickPlay(final VideoClipsObject info, final Integer position) {
        if (!CommonTasks.isNetworkConnected())
            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        else {
            // Users with the "golden" preference skip the view counter and the ad check entirely.
            boolean isGolden = pref.getBoolean("golden", false);
            if (isGolden) {
                Intent i = new Intent(mContext, DownloadAndDisplayActivity.class);
                Bundle b = new Bundle();
                b.putString("pd", info.getVideoAddress());
                b.putString("pp", info.getImageAddress());
                b.putString("mLink", info.getLink());
                b.putString("mText", info.getText());
                b.putInt("likes", info.getStarNumber());
                b.putString("sid", "-1");
                b.putString("soundId", String.valueOf(info.getId()));
                b.putString("soundName", "Clip");
                b.putBoolean("isResult", false);
                b.putInt("position", position);
                i.putExtras(b);
                startActivity(i);
            } else {
                // For non-golden users, the ad path is taken when the persisted counter is a
                // multiple of 8. This branch does not advance the counter, so it stays at 0 until
                // something else changes it.
                if (DubShowApp.VIDEO_COUNT % 8 == 0) {
                    Intent i = new Intent(mContext, DownloadAndDisplayActivity.class);
                    Bundle b = new Bundle();
                    b.putString("pd", info.getVideoAddress());
                    b.putString("pp", info.getImageAddress());
                    b.putString("mLink", info.getLink());
                    b.putString("mText", info.getText());
                    b.putInt("likes", info.getStarNumber());
                    b.putString("sid", "-1");
                    b.putString("soundId", String.valueOf(info.getId()));
                    b.putString("soundName", "Clip");
                    b.putBoolean("isResult", false);
                    b.putInt("position", position);
                    i.putExtras(b);
                    // The prepared intent is also kept in a static field on the application class,
                    // so it outlives this callback while the ad flow runs.
                    DubShowApp.videoIntent = i;

                    showWaitDialog(mActivity);

                    // The wait dialog stays up until the availability callback arrives. The
                    // callback dismisses it, then either offers an ad through the confirm dialog
                    // or, when no ad is available, starts playback directly.
                    CommonTasks.adAvailable(mActivity, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
                        @Override
                        public void isAvailable(boolean isAv) {
                            if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
                            if (isAv)
                                showConfirmDialog(mActivity, "ویدیو تبلیغاتی", "برای ادامه لازم است که یک ویدیو تبلبغاتی مشاهده کنید و یا نسخه ی طلایی را خریداری نمایید", false);
                            else {
                                Intent i = new Intent(mContext, DownloadAndDisplayActivity.class);
                                Bundle b = new Bundle();
                                b.putString("pd", info.getVideoAddress());
                                b.putString("pp", info.getImageAddress());
                                b.putString("mLink", info.getLink());
                                b.putString("mText", info.getText());
                                b.putInt("likes", info.getStarNumber());
                                b.putString("sid", "-1");
                                b.putString("soundId", String.valueOf(info.getId()));
                                b.putString("soundName", "Clip");
                                b.putBoolean("isResult", false);
                                b.putInt("position", position);
                                i.putExtras(b);
                                startActivity(i);
                            }
                        }
                    });
                } else {
                    // Pre-increment and then modulo keeps the counter in 0..7. For example, 3
                    // becomes 4, and 7 becomes 8 % 8 = 0, so the following tap goes through the ad
                    // branch. The new value is saved to preferences and to the file copy.
                    DubShowApp.VIDEO_COUNT = (++DubShowApp.VIDEO_COUNT) % 8;
                    setCount(DubShowApp.VIDEO_COUNT_STRING, DubShowApp.VIDEO_COUNT);

                    Intent i = new Intent(mContext, DownloadAndDisplayActivity.class);
                    Bundle b = new Bundle();
                    b.putString("pd", info.getVideoAddress());
                    b.putString("pp", info.getImageAddress());
                    b.putString("mLink", info.getLink());
                    b.putString("mText", info.getText());
                    b.putInt("likes", info.getStarNumber());
                    b.putString("sid", "-1");
                    b.putString("soundId", String.valueOf(info.getId()));
                    b.putString("soundName", "Clip");
                    b.putBoolean("isResult", false);
                    b.putInt("position", position);
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Toggles a like based on the starred-id set in VideoClipsMainActivity: ids not in it get an
     * add request, and ids already in it get a remove request under TYPE_GET_STAR. The set and
     * counts are updated only when the server reports success.
     */
    @Override
    public void onClickStar(VideoClipsObject info) {
        if (isNetworkConnected()) {
            if (!VideoClipsMainActivity.getStaredOnes().contains(info.getId())) {
                if (Build.VERSION.SDK_INT >= 11) {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info);
                    setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + SET_STAR + info.getId());
                } else {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info);
                    setGetStar.execute(firstPart + SET_STAR + info.getId());
                }
            } else {
                if (Build.VERSION.SDK_INT >= 11) {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info);
                    setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + RESET_STAR + info.getId());
                } else {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info);
                    setGetStar.execute(firstPart + RESET_STAR + info.getId());
                }
            }
        } else
            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the adapter when more items are needed. The offset never goes below the rows
     * already received; for example, pos 10 with 20 rows fetched requests number 20. Nothing
     * happens while a load runs or after an empty page.
     */
    @Override
    public void onLoad(Integer pos) {
        if (!inProgress && !noMoreData) {
            if (isNetworkConnected()) {

                if (pos < itemsFromInternetCount) {
                    pos = itemsFromInternetCount;
                }

                if (Build.VERSION.SDK_INT >= 11) {
                    getInfos = new NetWorking(TYPE_GET_INFOS, true);
                    getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_NEW + pos);
                } else {
                    getInfos = new NetWorking(TYPE_GET_INFOS, true);
                    getInfos.execute(firstPart + GET_NEW + pos);
                }
            } else
                Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }

    /**
     * A NetWorking task cancelled here does not reach onPostExecute, so it never touches the
     * destroyed views. A SetGetStar task in flight is not cancelled.
     */
    @Override
    public void onDestroy() {
        if (getInfos != null) {
            try {
                getInfos.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (simpleDialogConfirm != null && simpleDialogConfirm.isShowing())
            simpleDialogConfirm.dismiss();
        DubShowApp.bus.unregister(VideoClipMainFragmentNew.this);
        super.onDestroy();
    }

    /**
     * Each call builds a new dialog and overwrites the waitDialog reference. Callers check
     * isShowing first where reuse matters, so that an earlier visible dialog is not orphaned.
     */
    public void showWaitDialog(Context context) {
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView tvTitle = (TextView) waitDialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(font);
        waitDialog.show();
    }

    /**
     * Sends one like or unlike request. The dialog handling runs on the UI thread, the network
     * call in the background, and the local updates back on the UI thread.
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {
        JSONObject object = null;
        VideoClipsObject inf = new VideoClipsObject();
        String path = "";
        int type = 0;

        public SetGetStar(int type, VideoClipsObject inf) {
            this.type = type;
            this.inf = inf;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the wait dialog only if one is not already showing, for example when
            // onClickPlay's dialog is still up.
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
                showWaitDialog(mActivity);
        }

        @Override
        protected Void doInBackground(String... URL) {

            JSONParser jParser = new JSONParser();

            // Uses the parser's object variant; the page loader uses getJSONFromUrl, which yields
            // an array. A null result means the request or parse failed and leads to the error
            // toast.
            object = jParser.getJSONFrom(URL[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (object != null) {
                if (MainActivity.debug) Log.e("jsonObject", object.toString());
                try {
                    switch (type) {

                        case TYPE_SET_STAR:
                            // Only a response with a true "success" field changes local state; any
                            // other reply is silently ignored, apart from the dialog being
                            // dismissed.
                            if (object.has("success") && object.getBoolean("success")) {
                                // Opens the database for the single insert and closes it again;
                                // the in-memory starred set is updated between the two calls.
                                DubShowApp.database.open();
                                DubShowApp.database.insertStarVideo(inf.getId());
                                VideoClipsMainActivity.putStar(inf.getId());
                                DubShowApp.database.close();
                                // The cached like count, stored as a string, takes priority over
                                // the count received with the clip. For example, a cached "5"
                                // becomes "6"; if there is no cache entry, like_count 12 becomes
                                // "13". A non-numeric cached value is caught and leaves the cache
                                // unchanged.
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf.getId())) {
                                    try {
                                        int l = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf.getId())) + 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(l));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        int l = Integer.valueOf(inf.getStarNumber()) + 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(l));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (clipsAdapter != null) clipsAdapter.notifyDataSetChanged();
                                // Tells every bus subscriber, including this fragment's
                                // getMessage, to redraw so star state and counts agree across
                                // screens.
                                DubShowApp.bus.post("refresh");
                            }
                            break;

                        case TYPE_GET_STAR:
                            if (object.has("success") && object.getBoolean("success")) {
                                DubShowApp.database.open();
                                DubShowApp.database.removeStarVideo(inf.getId());
                                VideoClipsMainActivity.removeStar(inf.getId());
                                DubShowApp.database.close();
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf.getId())) {
                                    try {
                                        // Mirrors the add branch, decrementing instead; for
                                        // example, a cached "6" becomes "5".
                                        int l = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf.getId())) - 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(l));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        int l = Integer.valueOf(inf.getStarNumber()) - 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(l));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (clipsAdapter != null) clipsAdapter.notifyDataSetChanged();

                                DubShowApp.bus.post("refresh");

                            }
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mContext, "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
            // Dismissed on every outcome, including a failed request, so the dialog never stays up
            // after the task ends.
            if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
        }
    }

    /**
     * Otto delivers every posted String here; only "refresh" causes the adapter to rebind its rows
     * against the updated star and like caches.
     */
    @Subscribe
    public void getMessage(String s) {
        if (s.equals("refresh")) {
            if (clipsAdapter != null) {
                clipsAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onPause() {
        // A star request still in flight at pause is left to finish, so its reply still updates
        // the database and the like cache.
        if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpdateUIReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebinds rows on return, since likes may have changed in another screen while this one
        // was paused.
        if (clipsAdapter != null) clipsAdapter.notifyDataSetChanged();
        // Registered in onResume and unregistered in onPause, so update broadcasts are received
        // only while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mUpdateUIReceiver, new IntentFilter(ACTION_UPDATE_VIDEOS));
        super.onResume();
    }

    public BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Only broadcasts carrying "whichOne" equal to 2 trigger a reload; intents without
            // extras or with other values are ignored.
            if (bundle != null && bundle.containsKey("whichOne") && bundle.getInt("whichOne") == 2) {
                if (isNetworkConnected()) {
                    if (getInfos != null)
                        try {
                            // A cancelled task never reaches onPostExecute, so it cannot hide the
                            // bottom loading row or clear inProgress. The row is hidden by hand
                            // next, and the new task's own completion clears inProgress.
                            getInfos.cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    loading.setVisibility(View.GONE);
                    // Restarts from request number 0 as a fresh load. That load replaces the
                    // adapter and resets noMoreData and the row count.
                    if (Build.VERSION.SDK_INT >= 11) {
                        getInfos = new NetWorking(TYPE_GET_INFOS, false);
                        getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_NEW + "0");
                    } else {
                        getInfos = new NetWorking(TYPE_GET_INFOS, false);
                        getInfos.execute(firstPart + GET_NEW + "0");
                    }
                } else {
                    Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Walks the tree recursively, setting the app font on text views and descending into nested
     * groups. Only children of the root are visited, never the root itself.
     */
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTypeface(font);
            } else if (v instanceof Button) {
                Button b = (Button) v;
                b.setTypeface(font);
            } else if (v instanceof CheckBox) {
                CheckBox b = (CheckBox) v;
                b.setTypeface(font);
            } else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v);
        }
    }

    /**
     * Reads a counter from the same "DubsmashD" preferences, with 0 as the default.
     */
    public int getCount(String key) {
        SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    /**
     * commit writes to preferences synchronously, before the value is mirrored to external
     * storage. A failure of the file write is logged and does not undo the preference write.
     */
    public void setCount(String key, int count) {
        SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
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
     * Writes the value as text to DubShow/temp/strv under the external storage root, replacing any
     * previous content. Nothing is written when makeFile returns null.
     */
    public void setCountToSDVideo(String extra) throws IOException {

        String path = makeFile("strv", "temp");

        if (path != null) {
            FileOutputStream fout = new FileOutputStream(new File(path));
            OutputStreamWriter out = new OutputStreamWriter(fout);
            out.write(extra);
            out.flush();
            out.close();
        }
    }

    /**
     * Returns the full path, for example the storage root plus "/DubShow/temp/strv", without
     * creating the file. It returns null only when the folder is missing and cannot be created.
     */
    public String makeFile(String fileName, String fold) {
        File SDCardRoot = Environment.getExternalStorageDirectory();

        String dir = SDCardRoot + "/DubShow/" + fold + "/";
        boolean mDirCreated = (new File(dir)).exists();
        if (!mDirCreated) {
            if (!(new File(dir)).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            } else {
                // A .nomedia marker is added only when the folder is freshly created, which keeps
                // its contents out of media scans. A failure here is logged and does not affect
                // the returned path.
                String NOMEDIA = ".nomedia";
                File f = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + fold, NOMEDIA);
                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return dir + fileName;
    }

    /**
     * Keeps the new dialog in simpleDialogConfirm so onDestroy can dismiss it. With justInform,
     * only the relabelled cancel button stays visible.
     */
    public void showConfirmDialog(Context context, String title, String message, boolean justInform) {
        simpleDialogConfirm = new Dialog(context);
        simpleDialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialogConfirm.setContentView(R.layout.dialog_confirm_persian);

        TextView tvTitle = (TextView) simpleDialogConfirm.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) simpleDialogConfirm.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        tvTitle.setText(title);
        tvMessage.setTypeface(font);
        tvTitle.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bCancel);
        changeFonts(okay);
        changeFonts(cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is dismissed first, and the ad video is requested 100 ms later on the
                // main thread through a Handler created here.
                simpleDialogConfirm.dismiss();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeveloperInterface.getInstance(mActivity).showNewVideo(mActivity, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
                    }
                }, 100);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismissal is delayed by 200 ms, presumably to let the flat button's press
                // animation finish.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialogConfirm.dismiss();
                    }
                }, 200);
            }
        });

        if (justInform) {
            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }

        simpleDialogConfirm.show();
    }


    /**
     * Banner listener; only a remove-ads request acts, opening the purchase screen. The load,
     * failure and message callbacks are left empty.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad() {
        }

        @Override
        public void onMessageReceive(JSONObject jsonObject) {
        }

        @Override
        public void onRemoveAdsRequested() {
            Intent intent = new Intent(mContext, PurchaseActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Fetches one page of clips as a JSON array and turns it into adapter items. The loadMore flag
     * decides between appending with the bottom loading row and replacing with the full progress
     * bar.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {
        JSONArray jsonArray = null;
        int type = 0;
        boolean loadMore = false;

        public NetWorking(int type, boolean loadMore) {
            this.type = type;
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request starts, so a second onLoad call arriving
            // during the fetch is ignored.
            inProgress = true;
            if (loadMore) loading.setVisibility(View.VISIBLE);
            else progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... URL) {

            JSONParser jParser = new JSONParser();

            jsonArray = jParser.getJSONFromUrl(URL[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (jsonArray != null) {
                try {
                    switch (type) {

                        case TYPE_GET_INFOS:
                            if (jsonArray.length() > 0) {
                                // On a fresh load, this sum is later overwritten with the page
                                // length, so only load-more pages accumulate. For example, pages
                                // of 20 and then 20 give a next request number of 40.
                                itemsFromInternetCount += jsonArray.length();
                                ArrayList<VideoClipsObject> videosModel = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    VideoClipsObject inf = new VideoClipsObject();
                                    inf.setId(object.getString("id"));
                                    inf.setImageAddress(object.getString("image"));
                                    inf.setVideoAddress(object.getString("video"));
                                    // Each element needs all of these fields; a missing key throws
                                    // JSONException, which aborts the whole page without adding
                                    // any items.
                                    inf.setStarNumber(object.getInt("like_count"));
                                    inf.setDate(object.getString("date"));
                                    inf.setLink(object.getString("link"));
                                    inf.setText(object.getString("text"));
                                    inf.setType(object.getInt("type"));
                                    // mode 2 shows every type, otherwise only the matching type
                                    if (VideoClipsMainActivity.VIDEO_MODE == 2) {
                                        videosModel.add(inf);
                                    } else if (VideoClipsMainActivity.VIDEO_MODE == inf.getType())
                                        videosModel.add(inf);
                                }

                                // Load-more appends to the existing adapter. If none exists yet,
                                // for example when the first load failed, the page becomes the
                                // adapter's initial contents.
                                if (loadMore) {
                                    if (clipsAdapter != null) {
                                        clipsAdapter.addItems(videosModel);
                                    }else {
                                        clipsAdapter = new VideoClipsAdapter(mContext, videosModel, screenWidth);
                                    clipsAdapter.SetOnVideoClickListener(VideoClipMainFragmentNew.this);
                                    clipsAdapter.SetOnLoadMoreListener(VideoClipMainFragmentNew.this);
                                    clipsAdapter.setHasStableIds(true);
                                    clipsView.setAdapter(clipsAdapter);}

                                } else {
                                    // A fresh load resets paging: empty-page blocking is lifted,
                                    // the row count restarts at this page's length, and a new
                                    // adapter replaces the old one along with its items.
                                    noMoreData = false;
                                    itemsFromInternetCount = jsonArray.length();
                                    clipsAdapter = new VideoClipsAdapter(mContext, videosModel, screenWidth);
                                    clipsAdapter.SetOnVideoClickListener(VideoClipMainFragmentNew.this);
                                    clipsAdapter.SetOnLoadMoreListener(VideoClipMainFragmentNew.this);
                                    clipsAdapter.setHasStableIds(true);
                                    clipsView.setAdapter(clipsAdapter);
                                }

                                VideosDataManager dataManager = VideosDataManager.getInstance();
                                // Publishes the adapter's full item list to the shared data
                                // manager singleton after every non-empty page.
                                dataManager.setVideosNew(clipsAdapter.getItems());
                            } else {
                                // An empty page marks the end of the data; a null array (a failed
                                // request) does not, so a later scroll can retry.
                                noMoreData = true;
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mContext, "خطا در دریافت فایل از سرور", Toast.LENGTH_LONG).show();
            }
            // Hides whichever indicator onPreExecute showed and reopens loading. This runs after
            // success, empty pages, parse errors and failed requests alike.
            if (loadMore) loading.setVisibility(View.GONE);
            else progressBar.setVisibility(View.GONE);
            inProgress = false;
        }
    }
}
