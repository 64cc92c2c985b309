/*
 * Shows a grid of sound categories, first from the local database and then refreshed from a
 * server. When connected, NetWorkingFirstPart fetches a base address and chains to NetWorking,
 * which downloads the category list and rebuilds the adapter. NetWorking then chains to
 * UpdateCategories, which syncs the database and starts UpdateIcon downloads one category at a
 * time. The cInfo, idInfo and urlInfo maps are shared by these tasks and by the click handler. A
 * local broadcast received while resumed restarts the same chain, and returning from a detail
 * screen re-reads the maps through initDB.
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
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.valdaro.dubsmashd.Activities.DetailActivity;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Adapters.CategoryAdapter;
import com.valdaro.dubsmashd.Adapters.Manager.GridLayoutManagerRightToLeft;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment implements CategoryAdapter.OnCategoryClickListener {
	
	
	private View parentView;
	private int mPreviousVisibleItem;
	/**
	 * Pixel size of the display, measured in onAttach; screenWidth is passed to every
	 * CategoryAdapter built here.
	 */
	int screenWidth, screenHeight;
	ProgressBar progressBar;
	/**
	 * Lowercase category name to color resource id, filled by populateMap when the fragment
	 * attaches.
	 */
	public Map<String, Integer> mColorMap;
	RecyclerView categoryView;
	CategoryAdapter categoryAdapter;

	/**
	 * Stored number, id and icon URI of each category, keyed by category name. All three are null
	 * until NetWorking.onPreExecute or initDB loads them from the database.
	 */
	HashMap<String, String> cInfo, idInfo, urlInfo;
	/**
	 * Queue for the sequential icon download: allIcons holds the categories to fetch, and usedIds
	 * holds the ids already handed to an UpdateIcon task.
	 */
	ArrayList<CategoryInfo> allIcons;
	ArrayList<String> usedIds;
	UpdateIcon updateIcon;
	Context mContext;
	FragmentActivity mActivity;
	
	/**
	 * Local broadcast actions: the first two are sent by the tasks below, and the third is the one
	 * mUpdateUIReceiver listens for.
	 */
	final String ACTION_ADDRESS_RECEIVED = "com.aria.dubsmashd.action.ADDRESSRECEIVED";
	final String ACTION_COLOR_RECEIVED   = "com.aria.dubsmashd.action.COLORRECEIVED";
	final String ACTION_UPDATE_CATEGORIES   = "com.aria.dubsmashd.action.UPDATECATEGORIES";

	/**
	 * Appended to firstPart to form the category list URL.
	 */
	public final String GET_CATEGORIES = "GetCategories";
	/**
	 * Request types for NetWorking; its switch acts only on TYPE_GET_CATEGORIES.
	 */
	public final int TYPE_GET_CATEGORIES = 0;
	public final int TYPE_GET_FIRSTPART = 1;

	/**
	 * Reacts only to intents that carry extras. It first empties the grid with a blank adapter,
	 * then either restarts the network chain with the progress bar shown or, when offline, refills
	 * the grid from the database.
	 */
	public BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle!=null)
			{
				ArrayList<CategoryInfo> mcategoryItems = new ArrayList<CategoryInfo>();
				categoryAdapter = new CategoryAdapter(mContext, mcategoryItems, screenWidth);
				categoryAdapter.SetOnVideoClickListener(CategoryFragment.this);
				categoryAdapter.setHasStableIds(true);
		        categoryView.setAdapter(categoryAdapter);
				if(CommonTasks.isNetworkConnected()){
					// From API 11, AsyncTask.execute runs tasks one at a time, so
					// executeOnExecutor with the thread pool lets this task run alongside the
					// others; older versions only have execute.
					if(Build.VERSION.SDK_INT >= 11)
					{
						new NetWorkingFirstPart(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
					}
					else
					{
						new NetWorkingFirstPart(true).execute("");
					}
				}
				else
				{
					ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>(); 
					// The database is opened only around the reads and closed right after them,
					// the same pattern onCreateView uses.
					DubShowApp.database.open();
					SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
					firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
					categoryItems.addAll(DubShowApp.database.getCategories());
			        categoryAdapter = new CategoryAdapter(mContext, categoryItems, screenWidth);
			        categoryAdapter.SetOnVideoClickListener(CategoryFragment.this);
			        categoryAdapter.setHasStableIds(true);
			        categoryView.setAdapter(categoryAdapter);
					DubShowApp.database.close();
				}
			}
		}
	};
	public CategoryFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept for preferences, broadcasts and adapters; screen size
		// must be measured here because onCreateView passes screenWidth to the adapter.
		mContext = getActivity().getApplicationContext();
		mActivity = (FragmentActivity) activity;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		populateMap();
	}
/**
 * Base server address; starts empty, is read from preferences in onCreateView or the receiver, and
 * is replaced when NetWorkingFirstPart gets a usable reply.
 */
String firstPart = "";
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.activity_category, container, false);    	
		SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
		// Loaded before showRefreshDialog, which applies it to the dialog text.
		font = Typeface.createFromAsset(mActivity.getAssets(),"fonts/iran_sans.ttf");
		progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
		ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>(); 
		DubShowApp.database.open();
		firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
		// Stored categories are shown immediately, before any network call returns.
		categoryItems.addAll(DubShowApp.database.getCategories());
		categoryView = (RecyclerView) parentView.findViewById(R.id.rvCategory);
		GridLayoutManagerRightToLeft gridLayoutManager = new GridLayoutManagerRightToLeft(mContext, 3, 1, false);
		categoryView.setLayoutManager(gridLayoutManager);
        categoryAdapter = new CategoryAdapter(mContext, categoryItems, screenWidth);
        categoryAdapter.SetOnVideoClickListener(CategoryFragment.this);
        categoryAdapter.setHasStableIds(true);
        categoryView.setAdapter(categoryAdapter);
        DubShowApp.database.close();
        // The offline hint appears only if the user has not ticked the never-show box; its wording
        // depends on whether the database already had categories.
        if(!isNetworkConnected(mContext) && !pref.getBoolean("neverShow", false))
        {
	        if(categoryItems.size() > 0)
	        	showRefreshDialog(mActivity, "دریافت صداهای جدید", "برای دریافت صداهای جدید ابتدا به اینترنت متصل شوید سپس صفحه را بروز نمایید.\n(برای بروز رسانی صفحه، آنرا به سمت پایین کشیده سپس رها کنید)");
	        else
	        	showRefreshDialog(mActivity, "دریافت صداها", "برای دریافت صداها ابتدا به اینترنت متصل شوید سپس صفحه را بروز نمایید.\n(برای بروز رسانی صفحه، آنرا به سمت پایین کشیده سپس رها کنید)");
        }
        // The spinner is shown only when nothing is stored, so a screen with cached categories
        // refreshes silently.
        boolean showProgress = false;
        if(categoryItems.size() == 0)
        	showProgress = true;
        if(isNetworkConnected(mContext))
        {
			if(Build.VERSION.SDK_INT >= 11)
			{
				new NetWorkingFirstPart(showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
			}
			else
			{
				new NetWorkingFirstPart(showProgress).execute("");
			}
        }

		return parentView;
	}

	/**
	 * Sets reload so that onResume re-reads the maps after the detail screen closes. Update is
	 * true only when connected, both maps are loaded and contain the name, and the stored number
	 * or id differs from the clicked item. Example: a stored number of "12" and a clicked item
	 * with number "15" gives update true. The maps hold values read before UpdateCategories wrote
	 * the server list.
	 */
	@Override
	public void onCategoryClick(CategoryInfo info) {
		reload = true;
		Intent i = new Intent(mActivity, DetailActivity.class);
		Bundle extras = new Bundle();
		extras.putString("cat", info.getName());
		extras.putString("catID", info.getId());
		extras.putString("color", info.getColor());
		if (isNetworkConnected(mContext) && cInfo != null && idInfo != null && cInfo.containsKey(info.getName()) && idInfo.containsKey(info.getName())
		&& (!cInfo.get(info.getName()).equals(info.getNumber()) || !idInfo.get(info.getName()).equals(info.getId())) ) {
			extras.putBoolean("update", true);
		}
		else
		{
			extras.putBoolean("update", false);
		}
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Fixed color per known category name; names not listed here have no entry.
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

	/**
	 * Copies the app database file to the root of external storage under a fixed name. This
	 * happens only when storage is writable and the source file exists, and any exception is
	 * swallowed. File collapses the doubled slashes in the path.
	 */
	@SuppressWarnings("resource")
	public void backupDatabase() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				String currentDBPath = "//data//" + mContext.getPackageName() + "//databases//DubsmashD";
				String backupDBPath = "CPbackupDBInsert"; 
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// Transfers the whole source length, starting at offset 0 in the destination.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close(); 
					
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Overwrites the app's database file with the bundled asset, copying it in 128 KB chunks;
	 * errors are only printed.
	 */
	public void saveDBFromAsset() {
		AssetManager assetManager = getResources().getAssets();
		File data = Environment.getDataDirectory();
		String currentDBPath = "//data//" + mContext.getPackageName() + "//databases//DubsmashD";
		File currentDB = new File(data, currentDBPath);
		if(MainActivity.debug)
			Log.e("path", Environment.getDataDirectory().getPath() +currentDBPath );
		try {
			InputStream in = assetManager.open("CPbackupDB");
			OutputStream out = new FileOutputStream(currentDB.getPath());
			byte[] buffer = new byte[128 * 1024];
			int read;
			// read returns -1 at end of stream, and only the bytes actually read are written, so
			// the last partial chunk is not padded.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}  
			in.close();
			out.flush();
			out.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	/**
	 * Returns true only when the active network is connected.
	 */
	public boolean isNetworkConnected(Context context2) {
		ConnectivityManager cm = (ConnectivityManager) context2.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return ni.isConnected();
	}
	/**
	 * Replaces any running icon chain with one for inf. cancel(false) lets a running download
	 * finish but skips its onPostExecute, so the old chain cannot start a next step. usedIds must
	 * be reset before the UpdateIcon is built, because the task captures it when constructed. inf
	 * must not be empty, since element 0 is taken directly.
	 */
	public void startUpdateIcons(ArrayList<CategoryInfo> inf)
	{
		if(updateIcon != null)
			updateIcon.cancel(false);
		allIcons = inf;
		usedIds = new ArrayList<String>();
		if(isNetworkConnected(mContext)){
			if(Build.VERSION.SDK_INT >= 11)
			{
				updateIcon = new UpdateIcon(allIcons.get(0));
				updateIcon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				updateIcon = new UpdateIcon(allIcons.get(0));
				updateIcon.execute();
			}
		}
	}
	/**
	 * Formats a count for display. Below 1000 the input string is returned unchanged. Otherwise
	 * the value is divided by 1000 or 1000000 and rounded to one decimal with halves going down.
	 * Example: 1250 becomes 1.25, then 1.2, giving "1.2K"; 2500000 gives "2.5M". Non-numeric input
	 * throws NumberFormatException.
	 */
	public String numberToDisplay(String number)
	{
		String resultString = "";
		Double num = Double.valueOf(number);
		if(num < 1000)
		{
			resultString = number;
		}
		else if(num >= 1000 && num < 1000000)
		{
			Double d = num/1000; 
			Double toBeTruncated = d.doubleValue();
			Double truncatedDouble = new BigDecimal(toBeTruncated).setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = truncatedDouble+"K";
		}
		else if(num >= 1000000)
		{
			Double d = num/1000000; 
			Double toBeTruncated = d.doubleValue();
			Double truncatedDouble = new BigDecimal(toBeTruncated).setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = truncatedDouble+"M"; 
		}
		return resultString;
	}
	/**
	 * Dismisses a showing dialog so it does not outlive the activity window, and interrupts
	 * initTask, whose onCancelled closes the database.
	 */
	@Override
	public void onDestroy() {
		try {
			if (simpleDialogRefresh != null && simpleDialogRefresh.isShowing()) {
				simpleDialogRefresh.dismiss();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(initTask != null)
		{
			try {
				initTask.cancel(true);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		super.onDestroy();
	}

	Dialog simpleDialogRefresh;
	Typeface font = null;
	/**
	 * Builds the one-button notice. The okay button is hidden and cancel is relabeled as the only
	 * button. Clicking it waits 200 ms, stores the checkbox state as neverShow, which onCreateView
	 * reads, and closes the dialog.
	 */
	public void showRefreshDialog(Context context, String title, String message) {
		simpleDialogRefresh = new Dialog(context);
		simpleDialogRefresh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialogRefresh.setContentView(R.layout.dialog_confirm_persian);
		TextView titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage);
		final CheckBox neverShow = (CheckBox) simpleDialogRefresh.findViewById(R.id.cbNeverShowAgain);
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
			public void onClick(View arg0) {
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
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = pref.edit();
						if(neverShow.isChecked())
							e.putBoolean("neverShow", true);
						else
							e.putBoolean("neverShow", false);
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
	 * Applies the font to every text child, recursing into nested groups. Button and CheckBox
	 * extend TextView, so the first branch catches them too.
	 */
	protected void changeFonts(ViewGroup root) {
	    for (int i = 0; i < root.getChildCount(); i++) {
	        View v = root.getChildAt(i);
	        if (v instanceof TextView) {
	            ((TextView) v).setTypeface(font);
	        }
	        else if (v instanceof Button) {
	        	((Button) v).setTypeface(font);
	        }
	        else if (v instanceof CheckBox) {
	        	((CheckBox) v).setTypeface(font);
	        }
	        else if (v instanceof ViewGroup)
	            changeFonts((ViewGroup) v);
	    }

	}
	/**
	 * Set by onCategoryClick, consumed by onResume, and cleared by NetWorkingFirstPart once it
	 * starts a fresh fetch.
	 */
	boolean reload = false;
	@Override
	public void onResume() {
		super.onResume();
	    // Registered only while resumed and unregistered in onPause, so broadcasts arriving while
	    // the fragment is in the background are not handled.
	    LocalBroadcastManager.getInstance(mContext).registerReceiver(mUpdateUIReceiver, new IntentFilter(ACTION_UPDATE_CATEGORIES));
		if(reload)
		{
			if(Build.VERSION.SDK_INT >= 11)
			{
				initTask = new initDB();
				initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			}
			else
			{
				initTask = new initDB();
				initTask.execute(new String[] {});
			}
			reload = false;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpdateUIReceiver);

	}
	initDB initTask;
	/**
	 * Re-reads the three category maps from the database. The database is opened on the UI thread
	 * before the work and closed when it completes or is cancelled. getCategoriesID returns a list
	 * whose entries 0, 1 and 2 become cInfo, idInfo and urlInfo.
	 */
	private class initDB extends AsyncTask<String, Void, Void> {
		public initDB() 
		{
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DubShowApp.database.open();
		}

		@Override
		protected Void doInBackground(String... URL) {
			ArrayList<HashMap<String, String>> result = DubShowApp.database.getCategoriesID();
			cInfo = new HashMap<String, String>();
			idInfo = new HashMap<String, String>();
			urlInfo = new HashMap<String, String>();
			cInfo = result.get(0);
			idInfo = result.get(1);
			urlInfo = result.get(2);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DubShowApp.database.close();
		}

		@Override
		protected void onCancelled() {
			DubShowApp.database.close();
		}
	}	

	/**
	 * Downloads one category icon, then starts the next. The id is added to usedIds before the
	 * download, so the follow-up scan skips it. Example: for A, B and C, task A marks A and its
	 * scan starts B; after C no unmarked id remains and the chain ends. If the device is offline
	 * during a scan, the loop still breaks and the chain stops until startUpdateIcons runs again.
	 */
	private class UpdateIcon extends AsyncTask<Void, Void, Void>
	{
		CategoryInfo info = null;
		HashMap<String, String> resultInfo = null;
		ArrayList<String> ids = usedIds;
		public UpdateIcon(CategoryInfo inf)
		{
			info = inf;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... URL) {

			JSONParser jParser = new JSONParser();
			ids.add(info.getId());
			resultInfo = jParser.DownloadImage(mContext, info);
			return null;

		}

		@Override 
		protected void onPostExecute(Void result) {

			if(resultInfo != null && resultInfo.size() > 0)
			{
				if(categoryAdapter != null)
					categoryAdapter.updateIcon(resultInfo);
			}
			// Start the download for the next category that has not been handled yet
			for (int i = 0; i < allIcons.size(); i++) {
				if(!usedIds.contains(allIcons.get(i).getId()))
				{
					if(isNetworkConnected(mContext)){
						if(Build.VERSION.SDK_INT >= 11)
						{
							updateIcon = new UpdateIcon(allIcons.get(i));
							updateIcon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							updateIcon = new UpdateIcon(allIcons.get(i));
							updateIcon.execute();
						}
					}
					break;
				}
			}

		}
	}
	/**
	 * Fetches icons for the whole list in one call and hands all results to the adapter at once.
	 */
	private class UpdateIcons extends AsyncTask<Void, Void, Void>
	{
		ArrayList<CategoryInfo> infos = null;
		HashMap<String, String> resultInfo = null;
		public UpdateIcons(ArrayList<CategoryInfo> inf)
		{
			infos = inf;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... URL) {

			JSONParser jParser = new JSONParser();
			resultInfo = jParser.DownloadImages(mContext, infos);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			if(resultInfo != null && resultInfo.size() > 0)
			{
				if(categoryAdapter != null)
					categoryAdapter.updateIcons(resultInfo);
			}
		}
	}
	/**
	 * Writes the server category list into the database and collects the categories whose icons
	 * need downloading.
	 */
	private class UpdateCategories extends AsyncTask<Void, Void, Void>
	{
		ArrayList<CategoryInfo> infos = null;
		ArrayList<CategoryInfo> categoryForGettingIcon = new ArrayList<CategoryInfo>();
		// Maps taken when the task is created, so a later fetch cannot swap them during the sync.
		HashMap<String, String> cInfo = CategoryFragment.this.cInfo;
		HashMap<String, String> idInfo = CategoryFragment.this.idInfo;
		HashMap<String, String> urlInfo = CategoryFragment.this.urlInfo;
		public UpdateCategories(ArrayList<CategoryInfo> inf)
		{
			infos = inf;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DubShowApp.database.open();
		}

		@Override
		protected Void doInBackground(Void... URL) {
			// A known name with the same id is updated, and it is queued for an icon only if it
			// has no stored URI longer than one character. A known name with a changed id is
			// updated and always queued. An unknown name is inserted and queued.
			ArrayList<String> usedNames = new ArrayList<String>();
			CategoryInfo inf = new CategoryInfo();
			for (int i = 0; i < infos.size(); i++) {
				inf = infos.get(i);
				if(cInfo.containsKey(inf.getName()))
				{
					usedNames.add(inf.getName());
					if(idInfo.containsKey(inf.getName()) && idInfo.get(inf.getName()).equals(inf.getId()))
					{
						DubShowApp.database.updateCategory(inf, false);
						if(!urlInfo.containsKey(inf.getName()) || !(urlInfo.get(inf.getName()).length() > 1))
							categoryForGettingIcon.add(inf);
					}
					else
					{
						categoryForGettingIcon.add(inf);
						DubShowApp.database.updateCategory(inf, true);
					}
				}
				else
				{
					usedNames.add(inf.getName());
					categoryForGettingIcon.add(inf);
					DubShowApp.database.insertCategory(inf);
				}
			}
			// Remove stored categories that the server no longer returns
			ArrayList<String> k = new ArrayList<String>();
			Set<String> keys = urlInfo.keySet();  
			k.addAll(keys);
			for (int i = 0; i < k.size(); i++) {
				String deletedOnes = k.get(i);
				if(!usedNames.contains(deletedOnes))
				{
					DubShowApp.database.removeCategory(deletedOnes);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the database opened in onPreExecute, starts the icon chain only if something
			// was queued, and then announces completion with ACTION_COLOR_RECEIVED.
			DubShowApp.database.close();
			if(categoryForGettingIcon != null && categoryForGettingIcon.size() > 0)
			{
				startUpdateIcons(categoryForGettingIcon);
			}
		    Intent intent = new Intent(ACTION_COLOR_RECEIVED);
		    Bundle extras = new Bundle();
			extras.putString("message", "color");
		    intent.putExtras(extras);
		    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}	

	/**
	 * Resolves the base address and then always starts the category fetch with it.
	 */
	private class NetWorkingFirstPart extends AsyncTask<String, Void, Void> {
		String mFirstPart = "";
		boolean showProgressFlag = false;
		
		public NetWorkingFirstPart(boolean showProgress) {
			showProgressFlag = showProgress;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner shown here is hidden by NetWorking.onPostExecute, which every branch
			// below eventually reaches.
			if(showProgressFlag)
				progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... URL) {
			JSONParser jsonparser = new JSONParser();
			mFirstPart = jsonparser.getFirstPart();
			return null;

		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			
			// A reply longer than five characters is accepted and saved to preferences. Otherwise
			// the previous firstPart is reused if it is long enough, and failing that the built-in
			// default is used without being saved. Each branch broadcasts the chosen address with
			// ACTION_ADDRESS_RECEIVED.
			if(mFirstPart != null && mFirstPart.length() > 5)/////////FIRST PART WORKED/////////////
			{
				firstPart = mFirstPart;
				SharedPreferences pref = mContext.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();
				e.putString("firstPart", mFirstPart);
				e.commit();
				reload = false;
				if(Build.VERSION.SDK_INT >= 11)
				{
					new NetWorking(TYPE_GET_CATEGORIES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {firstPart + GET_CATEGORIES});
				}
				else
				{
					new NetWorking(TYPE_GET_CATEGORIES).execute(firstPart + GET_CATEGORIES);
				}
				Intent intent = new Intent(ACTION_ADDRESS_RECEIVED);
			    Bundle extras = new Bundle();
				extras.putString("fp", mFirstPart);
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			else if(firstPart != null && firstPart.length() > 5)
			{
				reload = false;
				if(Build.VERSION.SDK_INT >= 11)
				{
					new NetWorking(TYPE_GET_CATEGORIES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {firstPart + GET_CATEGORIES});
				}
				else
				{
					new NetWorking(TYPE_GET_CATEGORIES).execute(firstPart + GET_CATEGORIES);
				}
				Intent intent = new Intent(ACTION_ADDRESS_RECEIVED);
			    Bundle extras = new Bundle();
				extras.putString("fp", firstPart);
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			else
			{
				reload = false;
				firstPart = "http://203.0.113.10:9090/DubShow/";
				if(Build.VERSION.SDK_INT >= 11)
				{
					new NetWorking(TYPE_GET_CATEGORIES).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {firstPart + GET_CATEGORIES});
				}
				else
				{
					new NetWorking(TYPE_GET_CATEGORIES).execute(firstPart + GET_CATEGORIES);
				}
				Intent intent = new Intent(ACTION_ADDRESS_RECEIVED);
			    Bundle extras = new Bundle();
				extras.putString("fp", firstPart);
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}
	}
	/**
	 * Fetches a JSON array from the URL and, for the category request, rebuilds the grid and
	 * starts the database sync.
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
			// The maps are loaded on the UI thread before the fetch, so UpdateCategories, created
			// in onPostExecute, takes its snapshot from these values.
			DubShowApp.database.open();
			ArrayList<HashMap<String, String>> result = DubShowApp.database.getCategoriesID();
			cInfo = new HashMap<String, String>();
			idInfo = new HashMap<String, String>();
			urlInfo = new HashMap<String, String>();
			cInfo = result.get(0);
			idInfo = result.get(1);
			urlInfo = result.get(2);
			DubShowApp.database.close();
		}

		@Override
		protected Void doInBackground(String... URL) {
			JSONParser jsonparser = new JSONParser();
			jsonArray = jsonparser.getJSONFromUrl(URL[0]);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			if (jsonArray != null) {
				if(MainActivity.debug)
					Log.e("jsonArray",jsonArray.toString() );
				try {
					switch (type) {
					case TYPE_GET_CATEGORIES:
						// An empty array leaves the current adapter untouched. A missing key in
						// any object throws JSONException, which drops the whole list.
						if(jsonArray.length() > 0)
						{
							ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>(); 
							JSONObject json = new JSONObject();
							for (int i = 0; i < jsonArray.length(); i++) {
								json = jsonArray.getJSONObject(i);
								CategoryInfo info = new CategoryInfo();
								info.setId(json.getString("id"));
								info.setName(json.getString("name"));
								info.setNumber(json.getString("number"));
								// An icon URI already stored for the same name is reused, so
								// downloaded icons appear right away.
								if(urlInfo.containsKey(info.getName()))
									info.setUri(urlInfo.get(info.getName()));
								info.setColor(json.getString("color"));
								categoryItems.add(info);
							}
					        categoryAdapter = new CategoryAdapter(mContext, categoryItems, screenWidth);
					        categoryAdapter.SetOnVideoClickListener(CategoryFragment.this);
					        categoryAdapter.setHasStableIds(true);
					        categoryView.setAdapter(categoryAdapter);
							if(Build.VERSION.SDK_INT >= 11)
							{
								new UpdateCategories(categoryItems).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							else
							{
								new UpdateCategories(categoryItems).execute();
							}
						}
						break;

					default:
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			// Runs whatever the result, including a null array, so the spinner never stays on.
			progressBar.setVisibility(View.GONE);

		}
	}	
}
