/*
 * Lists the user's saved videos from the app database in a pull-to-refresh list, where each row
 * shows a colored sound name, a Persian-calendar date, a thumbnail loaded in the background, and
 * open and delete actions. onResume starts NoNetWorking, which reads the videos (and the color
 * palette while it is empty) off the UI thread and then either refills the existing adapter or
 * creates one. A pull-to-refresh reloads the videos on the UI thread, replaces the adapter, and
 * runs GetDataTask only to end the refresh indicator. Scrolling posts "hide" or "show" on the app
 * bus. Delete goes through a confirm dialog that removes the files and the database row and then
 * drops that position from the adapter.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdaro.dubsmashd.Activities.DisplayResultActivity;
import com.valdaro.dubsmashd.Activities.DisplayResultActivityBI;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.Roozh;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the list's refresh listener in onCreateView, so onRefresh runs on each pull
 * gesture.
 */
public class MyVideosFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    Context mContext;
    FragmentActivity mActivity;

    PullToRefreshListView list;
    NoNetWorking noNetWorking;
    VideoListAdapter adapter;

    private View parentView;

    /**
     * Static, so the AsyncImageLoad instances started from any row share one cache; onAttach
     * replaces it with a new, empty cache on every attach.
     */
    public static LruCache bitmapCache;

    /**
     * mColors is the palette read from the database; colorInfo remembers the color picked for each
     * sound name, so rows with the same name, and the same row when it is rebound, keep one color
     * while this view exists.
     */
    ArrayList<String> mColors;
    HashMap<String,String> colorInfo;

    final String ACTION_COLOR_RECEIVED = "com.aria.dubsmashd.action.COLORRECEIVED";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context, not the activity, is what gets passed to AsyncImageLoad.
        mContext = getActivity().getApplicationContext();
        mActivity = (FragmentActivity) activity;

        // 20 * 1024 * 1024 = 20,971,520 is the max size handed to LruCache.
        final int cacheSize = 20 * 1024 * 1024;
        bitmapCache = new LruCache(cacheSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_myvideos, container, false);
        Log.e("MyVideosFragment", "OnCreateView");

        // The font must be loaded before any row is populated or any dialog is shown, since
        // populateFrom, showConfirmDialog and changeFonts all read it.
        font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/iran_sans.ttf");

        // Both collections are recreated with each new view, so the empty mColors makes
        // NoNetWorking reload the palette and colors are picked afresh.
        colorInfo = new HashMap<String,String>();
        mColors = new ArrayList<>();

        (list = (PullToRefreshListView) parentView.findViewById(R.id.lvVideos)).setOnRefreshListener(this);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the first visible row with the last one seen: moving from row 3 to row
                // 4 posts "hide", moving from 4 back to 3 posts "show", and an unchanged row posts
                // nothing. The stored value starts at 0.
                if (firstVisibleItem>mPreviousVisibleItem) {
                    DubShowApp.bus.post("hide");
                } else if (firstVisibleItem<mPreviousVisibleItem){
                    DubShowApp.bus.post("show");
                }
                mPreviousVisibleItem=firstVisibleItem;
            }
        });
        return parentView;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Runs the database read on the UI thread, unlike onResume, and builds a brand-new adapter
        // from the fresh list instead of refilling the old one.
        DubShowApp.database.open();
        ArrayList<VideoInfo> videos = DubShowApp.database.getVideos();
        DubShowApp.database.close();
        adapter = new VideoListAdapter(videos);
        list.setAdapter(adapter);
        // The task does no background work; it only defers onRefreshComplete until its
        // onPostExecute runs on the UI thread.
        new MyVideosFragment.GetDataTask(refreshView).execute();
    }

    private int mPreviousVisibleItem;

    public void onResume() {
        super.onResume();
        Log.e("MyVideosFragment","Resume");
        // From API 11 the task is put on the thread pool executor so it can run alongside other
        // AsyncTasks; older versions use plain execute().
        if (Build.VERSION.SDK_INT >= 11) {
            noNetWorking = new NoNetWorking();
            noNetWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            noNetWorking = new NoNetWorking();
            noNetWorking.execute();
        }
    }

    private class NoNetWorking extends AsyncTask<String, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute on the UI thread.
         */
        ArrayList<VideoInfo> videos ;

        protected Void doInBackground(String... params) {
            DubShowApp.database.open();
            videos = DubShowApp.database.getVideos();
            // Loads the palette only while it is empty; the null check matters because mColors is
            // replaced by whatever getColors returns.
            if(mColors != null && mColors.size() == 0) {
                mColors = DubShowApp.database.getColors();
            }
            DubShowApp.database.close();
            return null;
        }

        protected void onPostExecute(Void args) {
            // setJSON clears the adapter's own list and copies the new rows into it, so the same
            // adapter and scroll state are kept.
            if(adapter != null) {
                adapter.setJSON(videos);
                adapter.notifyDataSetChanged();
            }else{
                adapter = new VideoListAdapter(videos);
                list.setAdapter(adapter);
            }
        }
    }

    /**
     * Holds the most recent confirm dialog so onDestroy can dismiss it; each showConfirmDialog
     * call overwrites it.
     */
    Dialog simpleDialog;
    @Override
    public void onDestroy() {
        try {
            if (simpleDialog != null) {
                if (simpleDialog.isShowing()) {
                    simpleDialog.dismiss();
                }
            }
        }catch (Exception e){e.printStackTrace();}

        super.onDestroy();
    }

    /**
     * cat is the video to delete and p is the adapter position captured when its row was bound; on
     * success that position is removed from the adapter.
     */
    public void showConfirmDialog(final Context context, String title, String message,final VideoInfo cat,final int p){
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView tvTitle=(TextView)simpleDialog.findViewById(R.id.tvTitle);
        TextView tvMsg=(TextView)simpleDialog.findViewById(R.id.tvMessage);
        tvMsg.setText(message);
        tvTitle.setText(title);
        tvMsg.setTypeface(font);
        tvTitle.setTypeface(font);
        ButtonFlat bOkay= (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat bcancel= (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);

        // ButtonFlat is passed as a ViewGroup, so changeFonts walks its children and sets the font
        // on any text views inside.
        changeFonts(bOkay);
        changeFonts(bcancel);

        bOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created on the UI thread, so after 100 ms the deletion, including
                // file and database work, runs on the UI thread.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean s=false;
                        try {
                            File video = new File(cat.getVideoUri());
                            // If the video file exists but cannot be deleted, neither the
                            // thumbnail nor the database row is touched and the failure toast is
                            // shown. If the file is already gone, the thumbnail and row are
                            // removed anyway.
                            if (video.exists()) {
                                boolean vresult=false;
                                try{
                                    vresult=video.delete();
                                }catch (Exception e){e.printStackTrace();}
                                if(vresult){
                                    File pic = new File(cat.getThumbnailUri());
                                    if (pic.exists()) {
                                        try {
                                            pic.delete();
                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                    DubShowApp.database.open();
                                    DubShowApp.database.removeVideo(cat);
                                    DubShowApp.database.close();
                                    s=true;
                                }else{
                                    if(MainActivity.debug)Log.e("Delet Video","no success");
                                }
                            }else {
                                File pic = new File(cat.getThumbnailUri());
                                if (pic.exists()) {
                                    try {
                                        pic.delete();
                                    }catch (Exception e){e.printStackTrace();}
                                }
                                DubShowApp.database.open();
                                DubShowApp.database.removeVideo(cat);
                                DubShowApp.database.close();
                                s=true;
                            }
                        }catch (Exception e){e.printStackTrace();}

                        // s is set only after removeVideo has run; any exception before that
                        // leaves it false and shows the failure message.
                        if(s){
                            Toast.makeText(context,"حذف شد!", Toast.LENGTH_LONG).show();
                            if(adapter != null) {
                                // Removing by index shifts every later item down by one;
                                // notifyDataSetChanged makes the list rebind its rows so their
                                // captured positions match the list again.
                                adapter.removeJSON(p);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            Toast.makeText(context,"حذف ناموفق، مجددا تلاش نمایید!", Toast.LENGTH_LONG).show();
                        }
                        simpleDialog.dismiss();
                    }
                },100);
            }
        });
        bcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler=new Handler();
                // Cancel only closes the dialog, after a 200 ms delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialog.dismiss();
                    }
                },200);
            }
        });

        simpleDialog.show();
    }

    /**
     * Its only effect is the onRefreshComplete call in onPostExecute, which stops the
     * pull-to-refresh indicator.
     */
    public class GetDataTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> mRefreshedView;

        public GetDataTask(PullToRefreshBase<?> refreshedView) {
            mRefreshedView = refreshedView;
        }

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            mRefreshedView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    Typeface font = null;

    private final Random mRandom = new Random();

    public String getRandomColor() {
        String c = "";
        // The generator is created once and shared by all calls. A negative value is
        // flipped before the modulo: for example, with -7 and 3 colors, 7 % 3 = 1 picks
        // mColors.get(1).
        Random r = mRandom;
        // With no palette loaded, the fixed color "#1a1a1a" is returned.
        if (mColors.size() != 0) {
            int random = r.nextInt();
            if (random < 0) {
                random *= -1;
            }
            random = random % mColors.size();
            c = mColors.get(random);
        } else {
            c = "#1a1a1a";
        }
        return c;
    }


    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups; one holder is
     * stored in each row's tag.
     */
    public class VideoListHolder{

        private TextView name = null;
        private TextView date = null;
        private RelativeLayout item = null;
        private ImageView thumbnail = null, delete = null;

        VideoListHolder(View row){
            name = (TextView)row.findViewById(R.id.tvName);
            date = (TextView)row.findViewById(R.id.tvDate);
            item = (RelativeLayout)row.findViewById(R.id.rlItem);
            thumbnail = (ImageView)row.findViewById(R.id.ivthumbnail);
            delete = (ImageView)row.findViewById(R.id.ivDelete);

        }

        @SuppressLint("InlinedApi")
        void populateFrom(final VideoInfo cat, final int p){

            name.setText(cat.getSoundName());
            name.setTypeface(font);

            // A color is set only once the palette is loaded; if mColors is still empty, a
            // recycled row keeps whatever text color it had before.
            if(mColors != null && mColors.size() > 0) {
                if(colorInfo.containsKey(cat.getSoundName())){
                    try {
                        String c = colorInfo.get(cat.getSoundName());
                        name.setTextColor(Color.parseColor(c));
                    }catch (Exception e){e.printStackTrace();}
                }else {
                    try {
                        String c = getRandomColor();
                        name.setTextColor(Color.parseColor(c));
                        colorInfo.put(cat.getSoundName(), c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Expects getDateTime in the form "year-month-day time" with one space; the date
                // part is converted to the Persian calendar and the time part is appended
                // unchanged. Any parse failure is caught, and the date view keeps its previous
                // text.
                String ymd = cat.getDateTime().split(" ")[0];
                String time = cat.getDateTime().split(" ")[1];
                int year = Integer.valueOf(ymd.split("-")[0]);
                int month = Integer.valueOf(ymd.split("-")[1]);

                int day = Integer.valueOf(ymd.split("-")[2]);

                Roozh mRoozh = new Roozh();
                mRoozh.GregorianToPersian(year, month, day);
                date.setText(mRoozh.getYear() + "/" + mRoozh.getMonth() + "/" + mRoozh.getDay() + " " + time);
            }catch (Exception e){e.printStackTrace();}
            date.setTypeface(font);

            new AsyncImageLoad(mContext, bitmapCache, thumbnail, Uri.parse("file://" + cat.getThumbnailUri())).execute();
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // API 14 and above opens DisplayResultActivity, older versions open
                    // DisplayResultActivityBI. Both receive the same extras: the video path, sid
                    // "-1", the sound id and name, and isResult false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Intent i = new Intent(mActivity, DisplayResultActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("vl",cat.getVideoUri());
                        extras.putString("sid","-1");
                        extras.putInt("soundId", cat.getSoundId());
                        extras.putString("soundName", cat.getSoundName());
                        extras.putBoolean("isResult",false);
                        i.putExtras(extras);
                        startActivity(i);
                    }else{
                        Intent i = new Intent(mActivity, DisplayResultActivityBI.class);
                        Bundle extras = new Bundle();
                        extras.putString("vl",cat.getVideoUri());
                        extras.putString("sid","-1");
                        extras.putInt("soundId", cat.getSoundId());
                        extras.putString("soundName", cat.getSoundName());
                        extras.putBoolean("isResult",false);
                        i.putExtras(extras);
                        startActivity(i);
                    }
                }
            });

            // The listener captures cat and p from this bind, so after a removal a row shows the
            // correct position only once it has been rebound.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(mActivity,"حذف ویدئو","آیا مطمئن هستید؟",cat,p);
                }
            });
        }
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so setJSON and removeJSON
     * change that same list.
     */
    class VideoListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        List<VideoInfo> adapterList =null;

        public VideoListAdapter(List<VideoInfo> arr) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapterList = arr;
        }

        /**
         * Clears first and then copies all of arr, so the adapter ends up with exactly the new
         * rows.
         */
        public void setJSON(List<VideoInfo> arr){
            adapterList.clear();
            adapterList.addAll(arr);
        }

        public void removeJSON(int p){
            adapterList.remove(p);
        }

        /**
         * Reports 0 when the list is null, so the ListView shows nothing instead of failing.
         */
        public int getCount() {
            return adapterList == null ? 0 : adapterList.size();
        }

        public VideoInfo getItem(int position) {
            return adapterList.get(position);
        }

        public long getItemId(int position) {
            // The id is just the position, so ids shift whenever an earlier row is removed.
            return position;
        }

        /**
         * Reuses convertView when the list supplies one and takes its holder from the tag; both
         * branches repopulate fully, because a recycled row still shows the previous item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=convertView;

            if(row==null){

                // Inflated with a null parent, so the layout params of the item's root are not
                // applied from the parent.
                row= mInflater.inflate(R.layout.item_videos, null);

                VideoListHolder holder=new VideoListHolder(row);
                VideoInfo cat = getItem(position);
                holder.populateFrom(cat,position);

                row.setTag(holder);
            }else{
                VideoListHolder holder=(VideoListHolder)row.getTag();
                VideoInfo cat = getItem(position);
                holder.populateFrom(cat,position);
            }
            return row;
        }
    }

    /**
     * Walks the view tree depth first and sets the fragment font on every text-bearing child,
     * descending into nested ViewGroups. The font field must already be loaded, or null is
     * applied.
     */
    protected void changeFonts(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);

            if (v instanceof TextView)
                ((TextView) v).setTypeface(font);
            else if(v instanceof Button)
                ((Button) v).setTypeface(font);
            else if(v instanceof CheckBox)
                ((CheckBox) v).setTypeface(font);

            else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v);
        }
    }
}
