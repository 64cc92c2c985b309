/*
 * Shows one tab of server video clips in a two-column, right-to-left grid and handles play and
 * like taps on them. The tab index from the arguments picks which list endpoint is appended to a
 * base URL read from preferences. NetWorking then fetches that JSON array off the main thread,
 * filters it by VideoClipsMainActivity.VIDEO_MODE, installs a new VideoClipsAdapter and hands the
 * list to VideosDataManager. Like taps go through SetGetStar, which on a successful reply updates
 * the local database and the starred set and like-count cache held statically by
 * VideoClipsMainActivity, then posts "refresh" on the app event bus so every registered fragment
 * redraws. While the fragment is resumed, a local broadcast reloads the list, and a play counter
 * kept in preferences and on external storage decides when a non-golden user is offered an ad
 * video first.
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
import android.support.v7.widget.GridLayoutManager;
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
 * Acts as the adapter's click listener. The host activity must implement OnChangeTabName, which is
 * called to rename the tab when an empty challenge list is replaced by the in-progress list.
 */
public class VideoClipsMainFragment extends Fragment implements VideoClipsAdapter.OnClickListener {

    /**
     * Callback the host activity implements. onAttach rejects any activity that doesn't, and
     * NetWorking calls it with the new tab title when it switches the challenge tab to the
     * in-progress list.
     */
    public interface OnChangeTabName {
        public void onChange(String name);
    }

    FragmentActivity mActivity;
    Context mContext;
    SharedPreferences pref;
    OnChangeTabName onChangeTabName;
    PullToRefreshBase<ListView> refreshView;
    RecyclerView clipsView;
    VideoClipsAdapter clipsAdapter;
    /**
     * Action a local broadcast must carry to reach mUpdateUIReceiver. The filter is registered in
     * onResume and removed in onPause, so broadcasts sent while paused are not seen.
     */
    final String ACTION_UPDATE_VIDEOS = "com.aria.dubsmashd.action.UPDATEVIDEOS";
    ProgressBar progressBar;
    Dialog simpleDialogConfirm, waitDialog;
    AdView adView;
    /**
     * Reloads this tab's list only when a broadcast's "whichOne" extra equals this fragment's
     * current tab index. Broadcasts meant for other tabs, intents without extras and intents
     * without that key are ignored, and when offline only a long toast is shown.
     */
    public BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("whichOne")) {
                    if (extras.getInt("whichOne") == whichOne) {
                        if (isNetworkConnected()) {

                            // A running load is cancelled before the new one starts, so its
                            // onPostExecute does not run later and replace the newer adapter.
                            if (getInfos != null) {
                                try {
                                    getInfos.cancel(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks
                            // instead of queueing behind them on the serial executor that
                            // execute() uses from API 11 on. Before API 11, execute() already runs
                            // tasks in parallel.
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                getInfos = new NetWorking(TYPE_GET_INFOS);
                                getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + urlAppend);
                            } else {
                                getInfos = new NetWorking(TYPE_GET_INFOS);
                                getInfos.execute(firstPart + urlAppend);
                            }
                        } else {
                            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        }
    };
    /**
     * Tab index from the "index" argument, with 0 trending, 1 month, 2 challenge and 3 in-progress
     * per the TYPE_GET_* constants. NetWorking may change it from challenge to in-progress, and
     * broadcasts are matched against its current value.
     */
    int whichOne = 0;
    /**
     * Base URL that every list and like request path is appended to; set in onCreateView.
     */
    String firstPart = "";
    /**
     * Only NetWorking type in use. Which list it fetches is chosen by the URL built from
     * urlAppend, not by this value.
     */
    final int TYPE_GET_INFOS = 0;
    private View parentView;
    /**
     * Filled in onAttach from the display metrics; the width is passed to each new adapter.
     */
    int screenHeight = 0, screenWidth = 0;
    /**
     * Endpoint names appended to firstPart. The TYPE_GET_* value held in whichOne selects one of
     * them in onCreateView and in the challenge fallback.
     */
    final String GET_MONTH = "GetMonthInstaVideos", GET_TRENDING = "GetTrendingInstaVideos", GET_CHALLENGE = "GetChallengeVideos", GET_PROGRESS = "GetInProgressVideos";
    final int TYPE_GET_MONTH = 1, TYPE_GET_TRENDING = 0, TYPE_GET_CHALLENGE = 2, TYPE_GET_PROGRESS = 3;
    String urlAppend = "";
    /**
     * Handle to the current list load, kept so a newer load or onDestroy can cancel it.
     */
    NetWorking getInfos;
    boolean isOnRefresh = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context used for preferences, toasts, local broadcasts and the connectivity
        // service.
        mContext = getActivity().getApplicationContext();

        mActivity = (FragmentActivity) activity;
        // Fails fast with ClassCastException, before any other setup, if the host cannot receive
        // tab renames.
        if (!(activity instanceof OnChangeTabName)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet MyVideosFragment.onChangeTabName");
        }
        onChangeTabName = (OnChangeTabName) activity;
        // Loaded once per attach and reused by the wait and confirm dialogs and by changeFonts.
        font = Typeface.createFromAsset(mActivity.getAssets(),
                "fonts/iran_sans.ttf");
        pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);

        // Without arguments, whichOne stays 0, which loads the trending list.
        Bundle extras = getArguments();
        if (extras != null) {
            whichOne = extras.getInt("index");
            Log.e("VideoClipsMainFragment", "whichOne:" + whichOne);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Registered here and unregistered in onDestroy, so "refresh" posts arrive even while the
        // fragment is not resumed. getMessage guards against a null adapter.
        DubShowApp.bus.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        // The view is rebuilt each time this runs, and a fresh list load is started with it.
        parentView = inflater.inflate(R.layout.fragment_videoclips, container,
                false);
        adView = (AdView) parentView.findViewById(R.id.banner_ad_view);
        adView.setAdListener(mAdListener);

        clipsView = (RecyclerView) parentView.findViewById(R.id.rvClips);
        // Two columns of clips, laid out right to left by the custom layout manager.
        GridLayoutManagerRightToLeft gridLayoutManager = new GridLayoutManagerRightToLeft(
                mContext, 2, GridLayoutManager.VERTICAL, false);
        clipsView.setLayoutManager(gridLayoutManager);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        // A stored value that is missing, null or five characters or fewer is replaced by the
        // built-in default. For example, a stored "http" (4 characters) falls back to the default.
        firstPart = mActivity.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE).getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5) {
            firstPart = "http://203.0.113.10:9090/DubShow/";
        }

        // Maps the tab index to an endpoint, and any index outside 0–3 loads the month list. For
        // index 2 the request URL is firstPart + "GetChallengeVideos".
        switch (whichOne) {
            case TYPE_GET_TRENDING:
                urlAppend = GET_TRENDING;
                break;
            case TYPE_GET_MONTH:
                urlAppend = GET_MONTH;
                break;
            case TYPE_GET_CHALLENGE:
                urlAppend = GET_CHALLENGE;
                break;
            case TYPE_GET_PROGRESS:
                urlAppend = GET_PROGRESS;
                break;
            default:
                urlAppend = GET_MONTH;
                break;
        }

        // When offline, only a toast is shown, and the grid stays empty until a matching update
        // broadcast reloads it.
        if (isNetworkConnected()) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                getInfos = new NetWorking(TYPE_GET_INFOS);
                getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + urlAppend);
            } else {
                getInfos = new NetWorking(TYPE_GET_INFOS);
                getInfos.execute(firstPart + urlAppend);
            }
        } else {
            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        }
        return parentView;
    }

    /**
     * Opens DownloadAndDisplayActivity for the tapped clip with the same extras in every branch.
     * Golden users go straight there. For others, DubShowApp.VIDEO_COUNT, which wraps at 8,
     * decides: at 0 the ad check runs, otherwise the counter is advanced and persisted and the
     * clip opens. For example, counter 6 becomes 7 and the clip plays; 7 becomes 0 and the clip
     * plays; the next tap, at 0, goes through the ad path.
     */
    @Override
    public void onClickPlay(final VideoClipsObject info, final Integer position) {

        if (!CommonTasks.isNetworkConnected()) {
            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG)
                    .show();
        } else {
            // The "golden" flag defaults to false when it was never stored.
            boolean isGolden = pref.getBoolean("golden", false);

            if (isGolden == true) {
                Intent i = new Intent(mContext,
                        DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", info.getVideoAddress());
                extras.putString("pp",
                        info.getImageAddress());
                extras.putString("mLink", info.getLink());
                extras.putString("mText", info.getText());
                extras.putInt("likes", info.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString(
                        "soundId",
                        String.valueOf(info.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", whichOne);
                i.putExtras(extras);
                startActivity(i);
            } else if (DubShowApp.VIDEO_COUNT % 8 == 0) {
                // Non-golden users are offered an ad video whenever the play counter wraps around
                Intent i = new Intent(mContext,
                        DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", info.getVideoAddress());
                extras.putString("pp",
                        info.getImageAddress());
                extras.putString("mLink", info.getLink());
                extras.putString("mText", info.getText());
                extras.putInt("likes", info.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString(
                        "soundId",
                        String.valueOf(info.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", whichOne);
                i.putExtras(extras);
                // The prepared intent is kept app-wide in DubShowApp.videoIntent. This fragment
                // only starts a clip itself in this branch when no ad is available.
                DubShowApp.videoIntent = i;
                // The wait dialog covers the asynchronous availability check and is dismissed
                // first thing in the callback.
                showWaitDialog(mActivity);
                CommonTasks.adAvailable(mActivity, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
                    @Override
                    public void isAvailable(boolean isAvailable) {
                        if(waitDialog != null && waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                        // When an ad exists, the user gets a two-button confirm dialog whose okay
                        // button plays the ad. When none exists, the clip opens at once.
                        if (isAvailable) {
                            showConfirmDialog(
                                    mActivity,
                                    "ویدیو تبلیغاتی",
                                    "برای ادامه لازم است که یک ویدیو تبلبغاتی مشاهده کنید و یا نسخه ی طلایی را خریداری نمایید",
                                    false);
                        } else {
                            Intent i = new Intent(mContext,
                                    DownloadAndDisplayActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("pd", info.getVideoAddress());
                            extras.putString("pp",
                                    info.getImageAddress());
                            extras.putString("mLink", info.getLink());
                            extras.putString("mText", info.getText());
                            extras.putInt("likes", info.getStarNumber());
                            extras.putString("sid", "-1");
                            extras.putString(
                                    "soundId",
                                    String.valueOf(info.getId()));
                            extras.putString("soundName", "Clip");
                            extras.putBoolean("isResult", false);
                            extras.putInt("position", position);
                            extras.putInt("whichOne", whichOne);
                            i.putExtras(extras);
                            startActivity(i);
                        }
                    }
                });

            } else {

                // Advance and persist before launching. Taking (count + 1) % 8 keeps the value in
                // 0–7, and setCount writes it both to preferences and to the external file.
                DubShowApp.VIDEO_COUNT = (DubShowApp.VIDEO_COUNT + 1) % 8;
                setCount(DubShowApp.VIDEO_COUNT_STRING,
                        DubShowApp.VIDEO_COUNT);

                Intent i = new Intent(mContext,
                        DownloadAndDisplayActivity.class);
                Bundle extras = new Bundle();
                extras.putString("pd", info.getVideoAddress());
                extras.putString("pp",
                        info.getImageAddress());
                extras.putString("mLink", info.getLink());
                extras.putString("mText", info.getText());
                extras.putInt("likes", info.getStarNumber());
                extras.putString("sid", "-1");
                extras.putString(
                        "soundId",
                        String.valueOf(info.getId()));
                extras.putString("soundName", "Clip");
                extras.putBoolean("isResult", false);
                extras.putInt("position", position);
                extras.putInt("whichOne", whichOne);
                i.putExtras(extras);
                startActivity(i);
            }
        }

    }

    /**
     * Like endpoints, with the clip id appended right after video_id=, e.g. firstPart + SET_STAR +
     * "42".
     */
    public final String SET_STAR = "LikeAddRemoveInstaVideo?action=add&video_id=";
    public final String RESET_STAR = "LikeAddRemoveInstaVideo?action=remove&video_id=";
    /**
     * Request kinds for SetGetStar: TYPE_SET_STAR adds a like and TYPE_GET_STAR removes one.
     */
    public final int TYPE_SET_STAR = 2;
    /**
     * Last like request started. A new tap replaces this reference without cancelling the earlier
     * task.
     */
    SetGetStar setGetStar;

    public final int TYPE_GET_STAR = 3;

    /**
     * Toggles the like. An id absent from VideoClipsMainActivity's starred set sends the add
     * request, and a present one sends the remove request. The set only changes when a successful
     * reply arrives, so taps made before then still see the old state and send the same kind of
     * request.
     */
    @Override
    public void onClickStar(VideoClipsObject info) {
        if (isNetworkConnected()) {

            if (!VideoClipsMainActivity.getStaredOnes().contains(info.getId())) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info);
                    setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (firstPart + SET_STAR + info.getId()));
                } else {
                    setGetStar = new SetGetStar(TYPE_SET_STAR, info);
                    setGetStar.execute((firstPart + SET_STAR + info.getId()));
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info);
                    setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (firstPart + RESET_STAR + info.getId()));
                } else {
                    setGetStar = new SetGetStar(TYPE_GET_STAR, info);
                    setGetStar.execute((firstPart + RESET_STAR + info.getId()));
                }
            }
        } else {
            Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one like or unlike GET to the server and applies the result locally, showing the wait
     * dialog while it runs and dismissing it after any reply or failure.
     */
    private class SetGetStar extends AsyncTask<String, Void, Void> {

        JSONObject jsonObject = null;
        int type;
        VideoClipsObject inf = new VideoClipsObject();
        String path = "";

        public SetGetStar(int type, VideoClipsObject info) {
            this.type = type;
            inf = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only opens a new wait dialog when none is showing, so overlapping requests share one
            // dialog instead of stacking.
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                showWaitDialog(mActivity);
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser jsonparser = new JSONParser();
            // Runs off the main thread. A null result, whatever its cause, is handled as a failed
            // request in onPostExecute.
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
                            // Local state changes only when the reply has "success" set to true. A
                            // missing key or a false value leaves everything unchanged and shows
                            // no message.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                // The database is opened around the single write and closed
                                // afterwards, with the in-memory starred set updated in between.
                                DubShowApp.database.open();
                                DubShowApp.database.insertStarVideo(inf.getId());
                                VideoClipsMainActivity.putStar(inf.getId());
                                DubShowApp.database.close();

                                // The cached count, stored as a string, takes precedence over the
                                // clip's JSON count. For example, a clip with like_count 5 and no
                                // cache entry gets "6", and a later like on a cached "6" gives
                                // "7". A non-numeric cached value is caught and the cache is left
                                // as it was.
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf.getId())) {

                                    try {
                                        int likes = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf.getId())) + 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(likes));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                } else {

                                    try {
                                        int likes = Integer.valueOf(inf.getStarNumber()) + 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(likes));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                                if (clipsAdapter != null)
                                    clipsAdapter.notifyDataSetChanged();
                                // Posted on the shared bus so every registered fragment, this one
                                // included, redraws its adapter.
                                DubShowApp.bus.post("refresh");
                            }
                            break;
                        case TYPE_GET_STAR:
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                DubShowApp.database.open();
                                DubShowApp.database.removeStarVideo(inf.getId());
                                VideoClipsMainActivity.removeStar(inf.getId());
                                DubShowApp.database.close();
                                if (clipsAdapter != null)
                                    clipsAdapter.notifyDataSetChanged();
                                DubShowApp.bus.post("refresh");

                                // Mirror of the add case: the cached or JSON count is lowered by
                                // one, so a cached "6" becomes "5".
                                if (VideoClipsMainActivity.getLikeNumbers().containsKey(inf.getId())) {
                                    try {
                                        int likes = Integer.valueOf(VideoClipsMainActivity.getLikeNumbers().get(inf.getId())) - 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(likes));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    try {
                                        int likes = Integer.valueOf(inf.getStarNumber()) - 1;
                                        VideoClipsMainActivity.putLikeNumber(inf.getId(), String.valueOf(likes));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else {
                // A null reply shows a long toast and changes no local state.
                Toast.makeText(mContext, "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
            }

            // Dismissed on every outcome of the reply.
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }

        }

    }

    /**
     * Only an active network that is connected counts.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is treated as
        // offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    @Override
    public void onDestroy() {
        // Only the list load is cancelled here; a star request is left to finish.
        if (getInfos != null) {
            try {
                getInfos.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the confirm dialog is closed here; the wait dialog is handled in onPause.
        if (simpleDialogConfirm != null && simpleDialogConfirm.isShowing()) {
            simpleDialogConfirm.dismiss();
        }

        // Pairs with the register call in onAttach.
        DubShowApp.bus.unregister(this);
        super.onDestroy();
    }

    /**
     * Each call builds a new untitled dialog and overwrites the waitDialog reference that the
     * dismiss checks elsewhere use.
     */
    public void showWaitDialog(Context context) {
        waitDialog = new Dialog(context);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_wait);
        TextView tvTitle = (TextView) waitDialog.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(font);
        waitDialog.show();
    }

    @Override
    public void onPause() {
        // A star request still in flight at pause is left to finish, so its reply still updates
        // the database and the like cache.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // Pairs with the registration in onResume, so update broadcasts sent while paused are
        // dropped.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                mUpdateUIReceiver);
        super.onPause();
    }

    @Subscribe
    public void getMessage(String s) {
        if (s.equals("refresh") && clipsAdapter != null) {
            clipsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Redraws so that likes changed while this fragment was paused appear in the grid.
        if (clipsAdapter != null) {
            clipsAdapter.notifyDataSetChanged();
        }

        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                (mUpdateUIReceiver),
                new IntentFilter(ACTION_UPDATE_VIDEOS));
        super.onResume();
    }

    /**
     * Fetches one clip list as a JSON array and rebuilds the grid from it. The progress bar is
     * shown before the request and hidden on every outcome in onPostExecute.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {

        JSONArray jsonArray = null;
        int type;



        public NetWorking(int type) {
            this.type = type;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser jsonparser = new JSONParser();
            // Runs off the main thread; a null array means the request or parse failed.
            jsonArray = jsonparser.getJSONFromUrl(urls[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (jsonArray != null) {


                try {
                    switch (type) {
                        case TYPE_GET_INFOS:
                            // Each item must carry id, image, video, like_count, date, link, text
                            // and type. A missing or mistyped key throws JSONException, which
                            // abandons the whole list, hides the progress bar and keeps the old
                            // adapter.
                            if (jsonArray.length() > 0) {
                                ArrayList<VideoClipsObject> infos = new ArrayList<VideoClipsObject>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray
                                            .getJSONObject(i);
                                    VideoClipsObject info = new VideoClipsObject();
                                    info.setId(jsonObject.getString("id"));
                                    info.setImageAddress(jsonObject
                                            .getString("image"));
                                    info.setVideoAddress(jsonObject
                                            .getString("video"));
                                    info.setStarNumber(jsonObject
                                            .getInt("like_count"));
                                    info.setDate(jsonObject.getString("date"));
                                    info.setLink(jsonObject.getString("link"));
                                    info.setText(jsonObject.getString("text"));
                                    info.setType(jsonObject.getInt("type"));
                                    // VIDEO_MODE 2 keeps every clip; any other value keeps only
                                    // clips whose type equals it. For example, with mode 1 an item
                                    // with type 0 is dropped.
                                    if (VideoClipsMainActivity.VIDEO_MODE == 2) {
                                        infos.add(info);
                                    } else if (VideoClipsMainActivity.VIDEO_MODE == info.getType()) {
                                        infos.add(info);
                                    }
                                }

                                // A new adapter replaces the old one on each load. Stable ids let
                                // the RecyclerView keep item views across notifyDataSetChanged
                                // calls.
                                clipsAdapter = new VideoClipsAdapter(mContext,
                                        infos, screenWidth);
                                clipsAdapter.SetOnVideoClickListener(VideoClipsMainFragment.this);
                                clipsAdapter.setHasStableIds(true);
                                clipsView.setAdapter(clipsAdapter);
                                // The filtered list is also published to the shared
                                // VideosDataManager by tab. Challenge and in-progress share one
                                // slot, so whichever of them loads later replaces the other.
                                VideosDataManager videosDataManager = VideosDataManager.getInstance();

                                switch (whichOne) {
                                    case TYPE_GET_TRENDING:
                                        videosDataManager.setVideosTrending(infos);
                                        break;
                                    case TYPE_GET_MONTH:
                                        videosDataManager.setVideosMonth(infos);
                                        break;
                                    case TYPE_GET_CHALLENGE:
                                        videosDataManager.setVideosChallengeOrProgress(infos);
                                        break;
                                    case TYPE_GET_PROGRESS:
                                        videosDataManager.setVideosChallengeOrProgress(infos);
                                        break;
                                    default:
                                        break;
                                }
                                progressBar.setVisibility(View.GONE);

                            } else {
                                progressBar.setVisibility(View.GONE);
                                // No challenge videos: switch this tab to the in-progress list
                                if (whichOne == TYPE_GET_CHALLENGE) {
                                    // Because whichOne changes before the reload, an empty
                                    // in-progress reply reaches this branch with whichOne 3 and
                                    // stops there, so the switch cannot repeat.
                                    whichOne = TYPE_GET_PROGRESS;
                                    urlAppend = GET_PROGRESS;
                                    onChangeTabName.onChange("درحال پیشرفت");
                                    // When offline, the tab is renamed but the in-progress list is
                                    // not loaded.
                                    if (isNetworkConnected()) {
                                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                                            getInfos = new NetWorking(TYPE_GET_INFOS);
                                            getInfos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + urlAppend);
                                        } else {
                                            getInfos = new NetWorking(TYPE_GET_INFOS);
                                            getInfos.execute(firstPart + urlAppend);
                                        }
                                    }
                                }
                            }

                            break;
                        default:
                            break;
                    }
                } catch (JSONException je) {

                    je.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // A null array hides the progress bar and shows a long toast, and the grid keeps
                // whatever it showed before.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "خطا در دریافت فایل از سرور",
                        Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Walks the view tree depth-first and gives the loaded font to each TextView it finds, buttons
     * and check boxes included, recursing into nested ViewGroups.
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
     * Shared typeface, set in onAttach.
     */
    Typeface font;

    /**
     * Persists the play counter under the given key with a synchronous commit, then mirrors it as
     * text to the external file. A failure writing the file is logged, and the preference value is
     * kept.
     */
    public void setCount(String key, int count) {
        SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",
                Context.MODE_PRIVATE);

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
     * Overwrites the file at the path from makeFile with the count as text, e.g. "7". If the
     * directory cannot be created, makeFile returns null and nothing is written.
     */
    public void setCountToSDVideo(String countToSD) throws IOException {
        String path = makeFile("strv", "temp");
        if (path != null) {
            FileOutputStream outputStream;
            outputStream = new FileOutputStream(new File(path));

            OutputStreamWriter streamWriter = new OutputStreamWriter(
                    outputStream);
            streamWriter.write(countToSD);
            streamWriter.flush();
            streamWriter.close();

        }

    }

    /**
     * Builds the path <external storage>/DubShow/<sub>/<fileName>, creating the directory when it
     * is missing; it does not create the file itself.
     */
    public String makeFile(String fileName, String sub) {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String path = SDCardRoot + "/DubShow/" + sub + "/";
        boolean exists = (new File(path)).exists();
        if (!exists) {
            if (!new File(path).mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            } else {
                // .nomedia is only added when the directory is newly created, and it tells the
                // media scanner to skip the folder.
                String NOMEDIA = ".nomedia";
                File nomediaFile = new File(Environment
                        .getExternalStorageDirectory()
                        + "/DubShow/" + sub + "/" + NOMEDIA);
                if (!nomediaFile.exists())
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        // Returned whether the directory already existed or was just made.
        return path + fileName;
    }

    /**
     * Builds a new untitled dialog with the given title and message, overwriting
     * simpleDialogConfirm, which onDestroy dismisses if it is showing.
     */
    public void showConfirmDialog(final Context context, String text, String message, boolean justInform) {
        simpleDialogConfirm = new Dialog(context);
        simpleDialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialogConfirm
                .setContentView(R.layout.dialog_confirm_persian);

        TextView tvTitle = (TextView) simpleDialogConfirm
                .findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) simpleDialogConfirm
                .findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        tvTitle.setText(text);
        tvMessage.setTypeface(font);
        tvTitle.setTypeface(font);

        ButtonFlat bOkay = (ButtonFlat) simpleDialogConfirm
                .findViewById(R.id.bOkay);
        ButtonFlat bCancel = (ButtonFlat) simpleDialogConfirm
                .findViewById(R.id.bCancel);

        // change the fonts to iran sans
        changeFonts(bOkay);
        changeFonts(bCancel);

        bOkay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The dialog closes first, and the ad request is posted 100 ms later on the main
                // thread's queue.
                simpleDialogConfirm.dismiss();
                Handler okayRunAdHandler = new Handler();
                Runnable okayRunAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Asks the video-ad SDK to show an ad, using the same minimum-value key as
                        // the availability check in onClickPlay.
                        DeveloperInterface.getInstance(mActivity)
                                .showNewVideo(mActivity, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
                    }
                };

                okayRunAdHandler.postDelayed(okayRunAdRunnable, 100);

            }
        });
        bCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog, after a 200 ms delay.
                Handler cancelRunAdHandler = new Handler();
                Runnable cancelRunAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        simpleDialogConfirm.dismiss();
                    }
                };

                cancelRunAdHandler.postDelayed(cancelRunAdRunnable, 200);
            }
        });

        // Inform mode keeps a single relabelled button. INVISIBLE rather than GONE keeps the okay
        // button's space in the layout.
        if (justInform) {
            bCancel.setText("تایید");
            bOkay.setVisibility(View.INVISIBLE);
        }

        simpleDialogConfirm.show();
    }

    /**
     * Banner ad listener set in onCreateView. Only a remove-ads request acts, opening
     * PurchaseActivity.
     */
    private AdListener mAdListener = new AdListener() {

        @Override
        public void onMessageReceive(JSONObject jsonMessage) {

        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdFailedToLoad() {
        }

        @Override
        public void onRemoveAdsRequested() {
            Intent intent = new Intent(mContext, PurchaseActivity.class);
            startActivity(intent);
        }
    };

}
