/*
 * Shows a pull-to-refresh list of mix sound categories, first filled from the local database and
 * then replaced by categories fetched from the server. onCreate reads stored categories, colours
 * and three name-keyed maps from DubShowApp.database. When online and
 * VideoMixActivity.isDataPresent is false, it starts a NetWorking task. NetWorking parses the
 * returned JSON array, refills the adapter's list and hands every parsed sound to
 * UpdateCategories, which inserts, updates or removes database rows by checking them against those
 * maps. Tapping a category opens VideoMixItems with the mix settings from the launching intent,
 * and an OK result from it is passed back up and ends this activity.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements PullToRefreshBase.OnRefreshListener<ListView>{

    public static String TAG = CategoryActivity.class.getSimpleName();
    FirebaseAnalytics firebaseAnalytics;
    /**
     * Sound name to id, loaded from the database; UpdateCategories compares each fetched id
     * against it to choose insert or update, and writes the fetched id back.
     */
    HashMap<String, String> sInfo;
    /**
     * Sound name to a stored string; a name absent from a fetch is removed from the database only
     * when its value here is null or empty.
     */
    HashMap<String, String> urlInfo;
    HashMap<String,String> starInfo;
    ArrayList<String> mColors;
    Dialog simpleDialogRefresh;
    /**
     * Set in onCreate only when no categories are stored, so the progress bar appears only while a
     * first, empty list is being loaded.
     */
    boolean showProgress = false;
    Typeface font;
    public final String GET_CATEGORIES = "GetVideoMixItems";
    public final int TYPE_GET_CATEGORIES = 0;
    public final static String FORESLASH = "/";
    public static final String ANDROID_RESOURCE = "android.resource://";
    /**
     * Category name to the colour string picked for it, so a row keeps the same colour each time
     * its view is rebound.
     */
    HashMap<String,String> colorInfo;
    PullToRefreshListView list;
    ProgressBar progressBar;
    CategoryAdapter adapter;
    /**
     * Server base URL read from preferences; the endpoint name GET_CATEGORIES is appended to form
     * the request URL.
     */
    String firstPart;

    /**
     * These mix settings are copied from the launching intent only when it has a "mix" key, and
     * are forwarded to VideoMixItems on every tap.
     */
    boolean isMix = false;
    Double mixTime = 0.0;
    int mixWhichOne = 0;
    boolean isCameraDefined = false;
    boolean isFrontCamera = false;
    String cat = "";
    String mColor = "#f6a09f";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_category_mix);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        DubShowApp.seenOthers = true;
        Bundle param = new Bundle();
        param.putString("action","open");
        firebaseAnalytics.logEvent(TAG, param);
        SharedPreferences pref = getSharedPreferences("DubsmashD",MODE_PRIVATE);
        font = Typeface.createFromAsset(getAssets(),
                "fonts/iran_sans.ttf");
        colorInfo = new HashMap<String, String>();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ArrayList<String> categoryItems = new ArrayList<String>();
        TextView header = (TextView) findViewById(R.id.tvHeader);
        header.setTypeface(font);
        list = (PullToRefreshListView) findViewById(R.id.lvCategory);
        list.setOnRefreshListener(this);
        Bundle extra = getIntent().getExtras();
        if(extra != null){
            cat = extra.getString("cat");
            mColor = extra.getString("color");
            if(extra.containsKey("mix")){
                isMix = true;
                mixTime = extra.getDouble("time");
                mixWhichOne = extra.getInt("whichOne");
                isCameraDefined = extra.getBoolean("icd");
                isFrontCamera = extra.getBoolean("ifc");
            }
        }
        // The database is open only around these synchronous reads and is closed again below;
        // UpdateCategories opens it separately for its writes.
        DubShowApp.database.open();
        firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        categoryItems.addAll(DubShowApp.database.getCategoriesMix());
        mColors = DubShowApp.database.getColors();
        // The first three entries of the returned list are used as sInfo, urlInfo and starInfo, so
        // the list needs at least three maps or get throws here.
        ArrayList<HashMap<String,String>> result = DubShowApp.database.getSoundIDMix();
        sInfo = result.get(0);
        urlInfo = result.get(1);
        starInfo = result.get(2);
        // The adapter holds categoryItems itself, so a later setJSON changes this same list
        // object.
        adapter = new CategoryAdapter(categoryItems);
        list.setAdapter(adapter);
        DubShowApp.database.close();
        // The offline dialog is skipped once the user has saved "neverShowMix"; its message
        // differs by whether any categories are already stored.
        if(!isNetworkConnected() && !pref.getBoolean("neverShowMix",false)) {
            if(categoryItems.size() > 0) {
                showRefreshDialog(CategoryActivity.this, "دریافت صداهای جدید", "برای دریافت صداهای جدید " + "ابتدا به اینترنت متصل شوید سپس صفحه را بروز نمایید.\n(برای بروز رسانی صفحه، آنرا به سمت پایین کشیده سپس رها کنید)");
            }else {
                showRefreshDialog(CategoryActivity.this, "دریافت صداها", "برای دریافت صداها " + "ابتدا به اینترنت متصل شوید سپس صفحه را بروز نمایید.\n(برای بروز رسانی صفحه، آنرا به سمت پایین کشیده سپس رها کنید)");
            }
        }
        adapter = new CategoryAdapter(categoryItems);
        list.setAdapter(adapter);
        if (categoryItems.size() == 0) {
            showProgress = true;
        }
        // VideoMixActivity.isDataPresent is a static flag set after any non-empty fetch, so
        // reopening this screen reuses the database copy; a pull to refresh skips this check.
        if(isNetworkConnected() && !VideoMixActivity.isDataPresent) {
            // On API 11 and later the task runs on THREAD_POOL_EXECUTOR, in parallel with other
            // AsyncTasks instead of queueing on the serial default executor.
            if (Build.VERSION.SDK_INT >= 11) {
                new NetWorking(TYPE_GET_CATEGORIES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {firstPart+GET_CATEGORIES});
            }else {
                new NetWorking(TYPE_GET_CATEGORIES).execute(new String[] {firstPart+GET_CATEGORIES});
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the destroyed
        // activity.
        if (simpleDialogRefresh != null && simpleDialogRefresh.isShowing()) {
            simpleDialogRefresh.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if(isNetworkConnected()) {
            if (Build.VERSION.SDK_INT >= 11) {
                new NetWorking(TYPE_GET_CATEGORIES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {firstPart+GET_CATEGORIES});
            }else {
                new NetWorking(TYPE_GET_CATEGORIES).execute(new String[] {firstPart+GET_CATEGORIES});
            }
        }else
            Toast.makeText(getApplicationContext(),"شما به اینترنت متصل نیستید.",Toast.LENGTH_LONG).show();
        // GetDataTask has no background work, so the pull indicator is released right away, not
        // when the fetch started above finishes.
        if (Build.VERSION.SDK_INT >= 11) {
            new GetDataTask(refreshView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        }else {
            new GetDataTask(refreshView).execute(new Void[] {});
        }

    }
    /**
     * Calls onRefreshComplete on the UI thread after its empty background step returns, which ends
     * the pull-to-refresh indicator of the given view.
     */
    public class GetDataTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> mRefreshedView;
        public GetDataTask(PullToRefreshBase<?> refreshedView) {
            mRefreshedView = refreshedView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mRefreshedView.onRefreshComplete();
            super.onPostExecute(result);
        }


    }
    public static Uri resIdToUri(Context context, int resId) {
        return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
                + FORESLASH + resId);
    }
    /**
     * List adapter over category names; each row is bound through a CategoryHolder kept in the
     * view's tag.
     */
    class CategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<String> adapterList = null;
        public CategoryAdapter(ArrayList<String> arr) {
            adapterList = arr;
        }

        public ArrayList<String> getList() {
            return adapterList;
        }
        /**
         * Clears and refills the existing list in place instead of replacing it; the caller must
         * call notifyDataSetChanged afterwards.
         */
        public void setJSON(List<String> arr) {
            adapterList.clear();
            adapterList.addAll(arr);
        }
        @Override
        public int getCount() {
            return adapterList == null ? 0 : adapterList.size();
        }

        @Override
        public String getItem(int position) {
            return adapterList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view is inflated and given a holder only when none is recycled; a recycled view
         * reuses the holder in its tag, and both paths rebind the row to this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
                convertView = mInflater.inflate(R.layout.item_category_mix, null);
                CategoryHolder holder = new CategoryHolder(convertView);
                String cat = getItem(position);
                holder.populateFrom(cat);
                convertView.setTag(holder);
            }else {
                CategoryHolder holder = (CategoryHolder) convertView.getTag();
                String cat = getItem(position);
                holder.populateFrom(cat);
            }
            return convertView;
        }
    }
    public class CategoryHolder {
        private TextView catTitle = null;
        private TextView catNumber = null;
        private RelativeLayout item = null;
        private View bar = null;
        CategoryHolder(View v) {
            catTitle = (TextView) v.findViewById(R.id.tvCategory);
            catNumber = (TextView) v.findViewById(R.id.tvNumber);
            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            bar = v.findViewById(R.id.vBar);
        }
        @SuppressLint("InlinedApi")
        void populateFrom(final String cat) {
            catTitle.setTypeface(font);
            catTitle.setText(cat);
            // A colour that Color.parseColor rejects is caught and printed, and the row keeps
            // whatever colours it had before.
            if(colorInfo.containsKey(cat)){
                try {
                    String c = colorInfo.get(cat);
                    catTitle.setTextColor(Color.parseColor(c));
                    bar.setBackgroundColor(Color.parseColor(c));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    // colorInfo.put comes after both parse calls, so a random colour that fails to
                    // parse is not remembered and a new one is drawn on the next bind.
                    String c = getRandomColor();
                    catTitle.setTextColor(Color.parseColor(c));
                    bar.setBackgroundColor(Color.parseColor(c));
                    colorInfo.put(cat,c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Opens VideoMixItems for a result with request code 1, passing fixed colour and title
            // extras and the tapped category under "mcat"; onActivityResult handles the reply.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CategoryActivity.this,VideoMixItems.class);
                    Bundle extra = new Bundle();
                    extra.putBoolean("mix",true);
                    extra.putInt("whichOne",mixWhichOne);
                    extra.putString("color","#69b9ff");
                    extra.putString("cat","صداهای میکس");
                    extra.putBoolean("icd",isCameraDefined);
                    extra.putBoolean("ifc",isFrontCamera);
                    extra.putDouble("time",mixTime);
                    extra.putString("mcat",cat);
                    intent.putExtras(extra);
                    startActivityForResult(intent,1);
                }
            });
        }
    }
    /**
     * Fetches a JSON array from the URL off the UI thread, then handles it according to type; the
     * switch has one case, TYPE_GET_CATEGORIES.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {
        JSONArray jsonArray = null;
        int type;

        public NetWorking(int t) {
            type = t;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown only for a first load; onPostExecute hides it on every
            // outcome.
            if(showProgress) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser jsonparser = new JSONParser();
            jsonArray = jsonparser.getJSONFromUrl(urls[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null array after a failed fetch, or an empty array, leaves the list and the
            // database unchanged.
            if (jsonArray != null) {
                try {
                   switch (type) {
                       case TYPE_GET_CATEGORIES:
                           if(jsonArray.length() > 0) {
                               VideoMixActivity.isDataPresent = true;
                               ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
                               ArrayList<String> newCats = new ArrayList<String>();
                               // Each element must be an object with a "name" string and an
                               // "items" array; a missing key throws JSONException, which drops
                               // the whole update, including categories already parsed.
                               for(int j = 0 ;j < jsonArray.length() ; j++) {
                                   JSONArray mJsonArray = jsonArray.getJSONObject(j).getJSONArray("items");
                                   String mCategory = jsonArray.getJSONObject(j).getString("name");
                                   newCats.add(mCategory);
                                   JSONObject json = new JSONObject();
                                   for (int i = 0; i < mJsonArray.length(); i++) {
                                       json = mJsonArray.getJSONObject(i);
                                       SoundInfo info = new SoundInfo();
                                       info.setId(json.getString("id"));
                                       info.setName(json.getString("name"));
                                       // Likes are packed as like_count, a dash and uploader_name;
                                       // for example, a count of 12 and an uploader of abc give
                                       // "12-abc".
                                       info.setLikes(json.getString("like_count") + "-" + json.getString("uploader_name"));
                                       info.setCategory(mCategory);
                                       infos.add(info);
                                   }
                               }
                               // Reusing the adapter refills its list in place, so the list view
                               // keeps its adapter and only redraws.
                               if(adapter != null) {
                                   adapter.setJSON(newCats);
                                   adapter.notifyDataSetChanged();
                               }else {
                                   adapter = new CategoryAdapter(newCats);
                                   list.setAdapter(adapter);
                               }
                               // The database sync starts after the list shows the new categories,
                               // so the screen is not held up by the writes.
                               if (Build.VERSION.SDK_INT >= 11) {
                                   new UpdateCategories(infos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                               } else {
                                   new UpdateCategories(infos).execute(new Void[]{});
                               }
                           }
                           break;
                   }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Syncs the fetched sounds into the database: it inserts new names, updates known names and
     * removes stale ones.
     */
    private class UpdateCategories extends AsyncTask<Void, Void, Void> {
        ArrayList<SoundInfo> infos =null;
        ArrayList<String> dInfos = null;
        ArrayList<SoundInfo> categoryForGettingIcon = new ArrayList<>();
        public UpdateCategories(ArrayList<SoundInfo> inf) {
            infos = inf;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened here on the UI thread and closed in onPostExecute, so the database stays open
            // for the whole background run.
            DubShowApp.database.open();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String> usedNames = new ArrayList<String>();
            dInfos = new ArrayList<String>();
            // For a known name, updateSoundMix gets true when the fetched id differs from the
            // stored one and false when it matches; an unknown name is inserted. Every fetched
            // name is recorded in usedNames.
            for(int i = 0 ; i < infos.size() ; i ++) {
                SoundInfo inf = infos.get(i);
                if(sInfo.containsKey(inf.getName())) {
                    usedNames.add(inf.getName());
                    if(sInfo.get(inf.getName()).equals(inf.getId())) {
                        sInfo.put(inf.getName(),inf.getId());
                        DubShowApp.database.updateSoundMix(inf, false);
                    }else {
                        sInfo.put(inf.getName(),inf.getId());
                        DubShowApp.database.updateSoundMix(inf, true);
                    }
                }else {
                    usedNames.add(inf.getName());
                    sInfo.put(inf.getName(),inf.getId());
                    DubShowApp.database.insertSoundMix(inf);
                }
            }
            // Every urlInfo name not in this fetch is a removal candidate, but it is removed only
            // when its value is null or empty; a stale name with a non-empty value stays in the
            // database.
            ArrayList<String> k = new ArrayList<String>();
            Set<String> keys = urlInfo.keySet();
            k.addAll(keys);
            for(int i = 0 ; i < k.size() ; i ++) {
                String deletedOnes = k.get(i);
                if(!usedNames.contains(deletedOnes)) {
                    if(urlInfo.get(deletedOnes)==null || urlInfo.get(deletedOnes).length() <=0) {
                        dInfos.add(deletedOnes);
                        DubShowApp.database.removeSoundMix(deletedOnes);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            DubShowApp.database.close();
        }
    }
    /**
     * Picks a stored colour, or "#1a1a1a" when none exist. Example: nextInt gives -7, flipped to 7,
     * and with 5 colours that is index 2.
     */
    public String getRandomColor(){
        String s;
        Random r = new Random();
        if(mColors.size() != 0) {
            int random = r.nextInt();
            if(random < 0) random *=-1;
            int index = random % mColors.size();
            s = mColors.get(index);
        }else {
            s = "#1a1a1a";
        }
        return s;
    }
    /**
     * The active network counts only when it is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnected();
    }
    /**
     * Shows a dialog with one visible button. The okay button is hidden and the cancel button is
     * relabelled, so the only action saves the checkbox into "neverShowMix", which onCreate reads.
     */
    public void showRefreshDialog(Context context, String title, String message){
        simpleDialogRefresh = new Dialog(context);
        simpleDialogRefresh.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialogRefresh.setContentView(R.layout.dialog_confirm_persian);
        TextView titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
        TextView messageTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage);
        final CheckBox neverShow = (CheckBox)simpleDialogRefresh.findViewById(R.id.cbNeverShowAgain);
        neverShow.setVisibility(View.VISIBLE);
        neverShow.setTypeface(font);
        messageTextView.setText(message);
        titleTextView.setText(title);

        messageTextView.setTypeface(font);
        titleTextView.setTypeface(font);
        ButtonFlat okay = (ButtonFlat) simpleDialogRefresh.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialogRefresh.findViewById(R.id.bCancel);

        changeFonts(cancel);

        changeFonts(okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Dismissal is posted 200 ms later through a Handler on the UI thread's looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialogRefresh.dismiss();
                    }
                }, 200);

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                        SharedPreferences.Editor e = pref.edit();
                        // The checkbox state is written either way, and commit writes it
                        // synchronously before the dialog closes.
                        if (neverShow.isChecked()) {
                            e.putBoolean("neverShowMix", true);

                        } else {
                            e.putBoolean("neverShowMix", false);
                        }
                        e.commit();
                        simpleDialogRefresh.dismiss();
                    }
                }, 200);

            }
        });
        okay.setVisibility(View.INVISIBLE);
        cancel.setText("تایید");
        simpleDialogRefresh.show();
    }
    /**
     * Walks the view tree depth-first, setting the font on each TextView child and recursing into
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
            } else if (v instanceof ViewGroup) {
                changeFonts((ViewGroup) v);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for request code 1 is passed unchanged to this activity's caller and closes
        // this screen; any other result keeps it open.
        if((requestCode == 1) && (resultCode == Activity.RESULT_OK)){
            setResult(Activity.RESULT_OK,data);
            finish();
        }
    }
}
