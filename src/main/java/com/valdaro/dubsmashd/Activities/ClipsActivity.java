/*
 * Shows a grid of clip categories, first from the local database and then refreshed from a server
 * list, and opens a detail screen for the chosen category. onCreate fills the adapter from the
 * database and, when a network is present, starts a NetWorking fetch of firstPart + GET_CLIPS. Its
 * onPostExecute parses the categories, keeps each one's item array in clipItems, updates the
 * adapter and starts UpdateCategories. UpdateCategories syncs the database with the received list
 * and passes categories that need an icon to startUpdateIcons, which downloads icons one after
 * another by chaining UpdateIcon tasks. The bottom bar and overflow menu go through doAction, and
 * the LimitedVersionDialog callbacks lead to a rewarded video or the purchase screen.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.Adapters.Manager.GridLayoutManagerRightToLeft;
import com.valdaro.dubsmashd.Adapters.SingAdapter;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.ChromeMenu;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.AppUtils.MenuAction;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.RecordActivity;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipsActivity extends MenuActivity implements SingAdapter.OnItemClickListener, LimitedVersionDialog.SelectOption{

	/**
	 * Used as the analytics event name logged in onCreate.
	 */
	public static String TAG = ClipsActivity.class.getSimpleName();
	/**
	 * Appended to firstPart to form the full request URL for the category list.
	 */
	public final String GET_CLIPS = "GetClipItemsWithCategories";
	/**
	 * The only type NetWorking.onPostExecute handles; a task built with any other type downloads
	 * but parses nothing.
	 */
	public final int TYPE_GET_CLIPS = 0;
	NetWorking getClips;
	Dialog simpleDialogRefresh, getSimpleDialogRefreshClip;
	SharedPreferences pref;
	/**
	 * Base URL prefix read from preferences; re-read on refresh in doAction case 8.
	 */
	String firstPart = "";
	RecyclerView singView;
	SingAdapter singAdapter;
	LinearLayout home, videos, recordVideo, sing, more;
	ProgressBar progressBar;
	int screenHeight = 0, screenWidth = 0;
	/**
	 * hasItems turns true once a fetch stores at least one category's item array, and onItemClick
	 * passes items only then. updateInProgress keeps doAction case 8 from starting overlapping
	 * refreshes; it is cleared at the end of NetWorking.onPostExecute, or at once on the offline
	 * path.
	 */
	boolean hasItems = false, updateInProgress = false;
	/**
	 * Maps category name to that category's item JSONArray; each successful fetch replaces it with
	 * a new object.
	 */
	JSONObject clipItems;
	Typeface font = null;
	/**
	 * The category list the UpdateIcon chain walks; usedIds holds the ids already started, so each
	 * id is requested once per startUpdateIcons call.
	 */
	ArrayList<CategoryInfo> allIcons;
	UpdateIcon updateIcon;
	ArrayList<String> usedIds;
	/**
	 * First map returned by getClipsID, read as category name to stored id when UpdateCategories
	 * compares ids.
	 */
	HashMap<String, String> idInfo;
	/**
	 * Second map returned by getClipsID, read as category name to stored icon location; its key
	 * set also decides which stored categories are removed.
	 */
	HashMap<String, String> urlInfo;
	FirebaseAnalytics firebaseAnalytics;
	LimitedVersionDialog limitedVersionDialog;
	/**
	 * Key handed over by MenuAction.processAd and used by watchVideo; -1 until an ad-gated menu
	 * action sets it.
	 */
	int whichOne = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clips);
		setupTapsell();
		limitedVersionDialog = new LimitedVersionDialog(this);
		// Routes the dialog's choices to watchVideo and buyGolden below.
		limitedVersionDialog.setSelectPicListener(this);
		// Obtain the FirebaseAnalytics instance.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Bundle eParams = new Bundle();
		eParams.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, eParams);
		
		DubShowApp.seenOthers = true;
		// Filled from the database so cached categories show before the network reply arrives.
		ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>();
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		pref = getSharedPreferences("DubsmashD", 0);
		// Falls back to the built-in prefix when the stored value is missing, null or five
		// characters or fewer; for example an empty string or "http" is rejected.
		firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
		if ((firstPart == null) || (firstPart.length() <= 5))
		{
			firstPart = "http://203.0.113.10:9090/DubShow/";
		}
		hasItems = false;
		singView = (RecyclerView) findViewById(R.id.rvSing);

		ImageView back = (ImageView) findViewById(R.id.ivBack);
		back
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
		TextView headerTitle = (TextView)findViewById(R.id.tvTitle);
		headerTitle.setTypeface(font);
		headerTitle.setText("\u062e\u0648\u0627\u0646\u0646\u062f\u06af\u06cc");
		// The shared database is opened only for this read and closed right after.
		DubShowApp.database.open();
		categoryItems.addAll(DubShowApp.database.getClips());
		DubShowApp.database.close();
		home = (LinearLayout) findViewById(R.id.llHome);
		videos = (LinearLayout) findViewById(R.id.llVideos);
		recordVideo = (LinearLayout) findViewById(R.id.llRecordVideo);
		sing = (LinearLayout) findViewById(R.id.llSing);
		more = (LinearLayout) findViewById(R.id.llMore);
		
		home.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doAction(ChromeMenu.MENU_INDEX_HOME);
			}
		});
		videos.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
					// The videos screen needs a connection, so offline taps only show a message.
					if((!CommonTasks.isNetworkConnected()))
					{
						CommonTasks.showMessage(getString(R.string.info_no_internet));
					}else{
						doAction(ChromeMenu.MENU_INDEX_VIDEOS);
					}
				
			}
		});
		// The record button's target and icon depend on CommonTasks.isAboveJellyBean:
		// MENU_INDEX_RECORD_VIDEO when it returns true, otherwise MENU_INDEX_DOUBLE.
		if(CommonTasks.isAboveJellyBean()){
			recordVideo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					doAction(ChromeMenu.MENU_INDEX_RECORD_VIDEO);
				}
			});
			ImageView iv = (ImageView)findViewById(R.id.ivRecordVideo);
			iv.setImageResource(R.drawable.wave_white);
		}else{
			recordVideo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					doAction(ChromeMenu.MENU_INDEX_DOUBLE);
				}
			});
			ImageView iv = (ImageView)findViewById(R.id.ivRecordVideo);
			iv.setImageResource(R.drawable.ic_action_microphone);
		}
		sing.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doAction(ChromeMenu.MENU_INDEX_SING);
			}
		});
		more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ChromeMenu chromeMenu = new ChromeMenu(ClipsActivity.this, "", new ChromeMenu.OnItemSelected(){
					@Override
					public void itemSelected(Integer index) {
						doAction(index);
					}
				});
				chromeMenu.show(v);
			}
		});
		
		// Three columns, scrolling vertically, not reversed.
		GridLayoutManagerRightToLeft gridLayoutManager = new GridLayoutManagerRightToLeft(ClipsActivity.this, 3, LinearLayoutManager.VERTICAL, false);
		singView.setLayoutManager(gridLayoutManager);
		singAdapter = new SingAdapter(ClipsActivity.this, categoryItems, screenWidth);
		singAdapter.SetOnItemClickListener(ClipsActivity.this);
        // Stable ids let the RecyclerView keep item views matched across notifyDataSetChanged
        // calls.
        singAdapter.setHasStableIds(true);
		singView.setAdapter(singAdapter);

		// The spinner appears only when there is no cached category; with a cache the refresh runs
		// silently.
		boolean showProgress = false;
		if (categoryItems.size() == 0)
		{
			showProgress = true;
		}
		if (isNetworkConnected()) {
			// On API 11 and later the thread pool executor lets this task run alongside other
			// AsyncTasks instead of queuing on the default serial executor.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// will run in parallel
				getClips = new NetWorking(TYPE_GET_CLIPS, showProgress);
	    			getClips.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_CLIPS);
			} else {
				// will run sequentially
				getClips = new NetWorking(TYPE_GET_CLIPS, showProgress);
	    			getClips.execute(firstPart + GET_CLIPS);
			}
		}
		else if (showProgress == true){
			if (pref.getBoolean("neverShowClip", false) == false)
			{
				showRefreshDialog(ClipsActivity.this, "دریافت صداها", "برای دریافت صداها ابتدا به اینترنت متصل شوید سپس صفحه را بروز نمایید.\n(برای بروز رسانی صفحه، آنرا به سمت پایین کشیده سپس رها کنید)", false);
			}
			else
			{
				Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// First-visit hint; the flag is committed before the dialog is shown, so it appears only
		// once even if the activity is left without closing it.
		if (pref.getBoolean("firstTimeClip", true))
		{
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("firstTimeClip", false);
			e.commit();
			showRefreshDialogClip(ClipsActivity.this, "\u062e\u0648\u0627\u0646\u0646\u062f\u06af\u06cc", "در این بخش شما میتوانید یکی از کلیپ ها را انتخاب کرده و بخشی از اون رو اجرا کنید و بعد از اجرا با زدن دکمه اشتراک گذاری و انتخاب گزینه ی دابشو برای ما بفرستید تا با ترکیب اونها یک کلیپ کامل ایجاد کنیم.", true);
		}

	}

	/**
	 * Walks root recursively and sets font on each TextView it finds, descending into nested view
	 * groups.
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
			else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v);
			}
		}
	}
	
	@Override
	public void onItemClick(CategoryInfo info) {
		// The detail screen always gets an items string: the category's JSON array when a fetch
		// stored one, otherwise "[]" with hasItems false, which also covers a category missing
		// from clipItems and a failed array read.
		Intent i = new Intent(ClipsActivity.this, ClipsItemsActivity.class);
		Bundle extras = new Bundle();
		extras.putString("cat", info.getName());
		extras.putString("catID", info.getId());
		if ((hasItems == true) && (clipItems != null))
		{
			if (clipItems.has(info.getName()) == true) {
				JSONArray items;
				try {
					items = clipItems.getJSONArray(info.getName());
					extras.putString("items", items.toString());
					extras.putBoolean("hasItems", true);
				} catch (JSONException e) {
					e.printStackTrace();
					extras.putString("items", "[]");
					extras.putBoolean("hasItems", false);
				}
			}
			else
			{
				extras.putString("items", "[]");
				extras.putBoolean("hasItems", false);
			}
		}
		else
		{
			extras.putString("items", "[]");
			extras.putBoolean("hasItems", false);
		}
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Returns true whenever getActiveNetworkInfo returns a non-null entry; the entry's connected
	 * state is not checked.
	 */
	public boolean isNetworkConnected() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return ni != null;
	}
	
	/**
	 * Background fetch of the category list: doInBackground only downloads, while the parsing and
	 * all view and adapter changes run on the main thread in onPostExecute.
	 */
	private class NetWorking extends AsyncTask<String, Void, Void> {
        JSONArray jsonArray = null;
        int type;
        boolean showProgressFlag = false;

        public NetWorking(int type, boolean showProgress) {
            this.type = type;
            showProgressFlag = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressFlag)
            {
                progressBar.setVisibility(View.VISIBLE);
			}
            // Loads the stored id and icon maps before the request, so the merge and the later
            // sync compare against database state as of launch; getClipsID must return at least
            // two maps.
            DubShowApp.database.open();
	        ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsID();
	        idInfo = new HashMap<String, String>();
	       	urlInfo = new HashMap<String, String>();	        
	       idInfo = result.get(0);
	       urlInfo = result.get(1);	        
	        DubShowApp.database.close();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Making a request to url and getting response

            JSONParser jsonparser = new JSONParser();

            // A null result is handled in onPostExecute by skipping the parse.
            jsonArray = jsonparser.getJSONFromUrl(params[0]);
            
            return null;

        }

            @Override
            protected void onPostExecute(Void result) {
                // With a null array nothing is parsed, but the flag reset and spinner hiding below
                // still run.
                if (jsonArray != null) {


                    Log.e("jsonArray", jsonArray.toString());
                    
                    try {

                        switch (type) {
                            case TYPE_GET_CLIPS:
                                // An empty array leaves the adapter and the database untouched, so
                                // no stored category is removed.
                                if (jsonArray.length() > 0)
                                {
                                    ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>();
									// Category name to its index in response order, for the
									// adapter's processChanges.
									HashMap<String, Integer> mapNameLocation = new HashMap<String, Integer>();
									JSONObject json = new JSONObject();
									clipItems = new JSONObject();
                                    // Each element must carry cat_id, cat_name and items; a
                                    // missing key throws JSONException, which aborts the loop
                                    // before the adapter update, so none of the parsed categories
                                    // are shown.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                    	json = jsonArray.getJSONObject(i);
                                        CategoryInfo info = new CategoryInfo();
                                        info.setId(json.getString("cat_id"));
										info.setName(json.getString("cat_name"));
										// Reuses the icon location already stored for a category
										// of the same name.
										if (urlInfo.containsKey(info.getName()))
										{
											info.setUri(urlInfo.get(info.getName()));
										}
										JSONArray details = json.getJSONArray("items");
										if (details != null)
										{
											// Keyed by name, so if two categories share a name the
											// later one's items replace the earlier ones.
											clipItems.put(info.getName(), details);
										}
										categoryItems.add(info);
                                    	// A duplicate name also keeps only its last index here.
                                    	mapNameLocation.put(info.getName(), i);
                                    }
                                    if (clipItems.length() > 0) {
										hasItems = true;
									}
									// In effect the in-place merge runs only when an adapter
									// exists and holds items; an empty adapter, such as the one
									// doAction case 8 installs, is replaced by a new one built
									// from this list.
									if ((singAdapter != null) && ((singAdapter == null) || (singAdapter.getItemCount() != 0)))
                                    {
										singAdapter.processChanges(categoryItems, mapNameLocation);
										singAdapter.notifyDataSetChanged();
                                    }
                                    else
									{
										singAdapter = new SingAdapter(ClipsActivity.this, categoryItems, screenWidth);
										singAdapter.SetOnItemClickListener(ClipsActivity.this);
										singView.setAdapter(singAdapter);
                                    }
                                    
                                    // Starts the database sync with the same list that was just
                                    // shown.
                                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                                        // will run in parallel
                                        new UpdateCategories(categoryItems).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);;
                                    } else {
                                        // will run sequentially
                                        new UpdateCategories(categoryItems).execute();
                                    }
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even after a JSONException because the catch sits inside; a task cancelled
                // from doAction case 8 never gets here, and its replacement clears the flag
                // instead.
                updateInProgress = false;
                progressBar.setVisibility(View.GONE);
            }
        }
	
	/**
	 * Builds a one-button notice: Okay is hidden, Cancel is relabelled and closes the dialog, and
	 * the never-show checkbox is hidden when isHint is true. Each dismissal is posted 200 ms after
	 * the tap through a Handler on the main thread.
	 */
	public void showRefreshDialog(Context context, String title, String message, boolean isHint){
		simpleDialogRefresh = new Dialog(context);
		simpleDialogRefresh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialogRefresh.setContentView(R.layout.dialog_confirm_persian);
		final TextView tvTitle = (TextView)simpleDialogRefresh.findViewById(R.id.tvTitle);
		final TextView tvMessage = (TextView)simpleDialogRefresh.findViewById(R.id.tvMessage);
		final CheckBox neverShow = (CheckBox)simpleDialogRefresh.findViewById(R.id.cbNeverShowAgain);
		if (isHint == true)
		{
			neverShow.setVisibility(View.GONE);
		}
		else {
			neverShow.setVisibility(View.VISIBLE);
		}
		neverShow.setTypeface(font);
		tvMessage.setText(message);
		tvTitle.setText(title);
		tvMessage.setTypeface(font);
		tvTitle.setTypeface(font);
		ButtonFlat Okay = (ButtonFlat)simpleDialogRefresh.findViewById(R.id.bOkay);
		ButtonFlat Cancel = (ButtonFlat)simpleDialogRefresh.findViewById(R.id.bCancel);
		changeFonts(Cancel);
		changeFonts(Okay);
		Okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						simpleDialogRefresh.dismiss();
					}
				}, 200);
			}
		});	
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						// Only the non-hint dialog writes the preference, so a hint never changes
						// neverShowClip.
						if (isHint == false)
						{
							SharedPreferences.Editor e = getSharedPreferences("DubsmashD", 0).edit();
							// The checkbox state is written either way, so unticking it clears an
							// earlier choice.
							if (neverShow.isChecked())
							{
								e.putBoolean("neverShowClip", true);
							}
							else
							{
								e.putBoolean("neverShowClip", false);
							}
							e.commit();
						}
						simpleDialogRefresh.dismiss();
					}
				}, 200);
			}
		});	
		// INVISIBLE keeps Okay's space in the layout while hiding it.
		Okay.setVisibility(View.INVISIBLE);
		Cancel.setText("تایید");
		simpleDialogRefresh.show();
	}
	
	/**
	 * Same dialog as showRefreshDialog, kept in its own field so onDestroy can dismiss either one;
	 * onResume calls it with isHint true, so no preference is written.
	 */
	public void showRefreshDialogClip(Context context, String title, String message, boolean isHint){
		getSimpleDialogRefreshClip = new Dialog(context);
		getSimpleDialogRefreshClip.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSimpleDialogRefreshClip.setContentView(R.layout.dialog_confirm_persian);
		final TextView tvTitle = (TextView)getSimpleDialogRefreshClip.findViewById(R.id.tvTitle);
		final TextView tvMessage = (TextView)getSimpleDialogRefreshClip.findViewById(R.id.tvMessage);
		final CheckBox neverShow = (CheckBox)getSimpleDialogRefreshClip.findViewById(R.id.cbNeverShowAgain);
		if (isHint == true)
		{
			neverShow.setVisibility(View.GONE);
		}
		else {
			neverShow.setVisibility(View.VISIBLE);
		}
		neverShow.setTypeface(font);
		tvMessage.setText(message);
		tvTitle.setText(title);
		tvMessage.setTypeface(font);
		tvTitle.setTypeface(font);
		ButtonFlat Okay = (ButtonFlat)getSimpleDialogRefreshClip.findViewById(R.id.bOkay);
		ButtonFlat Cancel = (ButtonFlat)getSimpleDialogRefreshClip.findViewById(R.id.bCancel);
		changeFonts(Cancel);
		changeFonts(Okay);
		Okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						getSimpleDialogRefreshClip.dismiss();
					}
				}, 200);
			}
		});	
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						if (isHint == false)
						{
							SharedPreferences.Editor e = getSharedPreferences("DubsmashD", 0).edit();
							if (neverShow.isChecked())
							{
								e.putBoolean("neverShowClip", true);
							}
							else
							{
								e.putBoolean("neverShowClip", false);
							}
							e.commit();
						}
						getSimpleDialogRefreshClip.dismiss();
					}
				}, 200);
			}
		});	
		Okay.setVisibility(View.INVISIBLE);
		Cancel.setText("تایید");
		getSimpleDialogRefreshClip.show();
	}

	@Override
	public void watchVideo() {
		if(limitedVersionDialog != null){
			limitedVersionDialog.dismissDialog();
		}
		watchVideoProcess(whichOne);
	}

	@Override
	public void buyGolden() {
		if(limitedVersionDialog != null){
			limitedVersionDialog.dismissDialog();
		}
		Intent intent = new Intent(this, PurchaseActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Downloads one category's icon. Its onPostExecute starts the next category not yet in
	 * usedIds, so each chain has one download running at a time.
	 */
	private class UpdateIcon extends AsyncTask<Void, Void, Void> {
        CategoryInfo info = null;
        HashMap<String, String> resultInfo = null;
        public UpdateIcon(CategoryInfo inf) {
			info = inf;	
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The id is marked on the main thread before the download, so the scan in
            // onPostExecute skips this category; two categories with the same id are fetched only
            // once.
            usedIds.add(info.getId());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Making a request to url and getting response

            JSONParser jsonParser = new JSONParser();
            resultInfo = jsonParser.DownloadImageClips(ClipsActivity.this, info);
            
            return null;
        }

            @Override
            protected void onPostExecute(Void result) {
                
            	// A null or empty result leaves the adapter as it is, but the chain still moves
            	// on.
            	if ((resultInfo != null) && (resultInfo.size() > 0))
            	{
            		if (singAdapter != null)
            		{
            			singAdapter.updateIcon(resultInfo);
            		}
            	}
            	// Scans from the start each time. With categories A, B and C, startUpdateIcons
            	// runs A; A's completion starts B, B's starts C, and C's scan finds nothing, so
            	// the chain ends.
            	for (int i = 0; i < allIcons.size(); i++)
				{
					if (usedIds.contains(allIcons.get(i).getId()) == false)
					{
						// Offline, the loop breaks without starting a task, so the chain stops and
						// the remaining icons wait for the next startUpdateIcons call.
						if (isNetworkConnected()) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								// will run in parallel
								updateIcon = new UpdateIcon(allIcons.get(i));
								updateIcon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);;
							} else {
								// will run sequentially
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
	 * Requires a non-empty list because it reads index 0; the only caller checks the size first.
	 */
	public void startUpdateIcons(ArrayList<CategoryInfo> infos)
	{
		if (updateIcon != null) {
			// With cancel(false) the running download may finish, but a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so the old chain starts no further task.
			updateIcon.cancel(false);
		}
		allIcons = infos;
		usedIds = new ArrayList<String>();
		if (isNetworkConnected()) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// will run in parallel
				updateIcon = new UpdateIcon(allIcons.get(0));
				updateIcon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);;
			} else {
				// will run sequentially
				updateIcon = new UpdateIcon(allIcons.get(0));
				updateIcon.execute();
			}
		}
	}
	
	/**
	 * Syncs the stored categories with a received list on a background thread and collects the
	 * ones whose icon has to be downloaded.
	 */
	private class UpdateCategories extends AsyncTask<Void, Void, Void> {
        ArrayList<CategoryInfo> mClips = null;
        ArrayList<CategoryInfo> categoryForGettingIcon = new ArrayList<CategoryInfo>();
        // Maps taken when the task is created, so a later fetch cannot swap them during the sync.
        HashMap<String, String> idInfo = ClipsActivity.this.idInfo;
        HashMap<String, String> urlInfo = ClipsActivity.this.urlInfo;
        public UpdateCategories(ArrayList<CategoryInfo> clips) {
			mClips = clips;	
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened on the main thread, used throughout doInBackground and closed in
            // onPostExecute, so the database stays open for the whole sync.
            DubShowApp.database.open();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Syncs the stored categories with the received ones

            ArrayList<String> usedNames = new ArrayList<String>();
	        
            CategoryInfo inf = new CategoryInfo();
            int i;
	        // Three cases for each received category: known name with the same id is updated with
	        // false and queued only when no usable icon is stored; known name with a different id
	        // is updated with true and queued; unknown name is inserted and queued.
	        for ( i = 0; i< mClips.size(); i++)
	        {
	        	inf = mClips.get(i);
				if (idInfo.containsKey(inf.getName()) == true) {
					usedNames.add(inf.getName());
					if ((idInfo.containsKey(inf.getName()) == true) && (idInfo.get(inf.getName()).equals(inf.getId()) == true)) {
						DubShowApp.database.updateClips(inf, false);
						// An icon location of one character or fewer counts as missing.
						if ((urlInfo.containsKey(inf.getName()) == false) || (urlInfo.get(inf.getName()).length() <= 1)) {
							categoryForGettingIcon.add(inf);
						}
					}
					else
					{
						categoryForGettingIcon.add(inf);
	        			DubShowApp.database.updateClips(inf, true);
					}
	        	}
	        	else
	        	{
	        		usedNames.add(inf.getName());
					categoryForGettingIcon.add(inf);
	        		DubShowApp.database.insertClips(inf);
	        	}
	        }
	        // Stored names that were not received are removed. For example, stored {A, B} and
	        // received {A, C} inserts C and removes B.
	        ArrayList<String> k = new ArrayList<String>();
	        Set<String> keys = urlInfo.keySet();
	        k.addAll(keys);
	        for (i = 0; i < k.size(); i++)
	        {
	        	String deletedOnes = k.get(i);
	        	if (usedNames.contains(deletedOnes) == false)
	        	{
	        		DubShowApp.database.removeClips(deletedOnes);
	        	}
	        }
            return null;
        }

            @Override
            protected void onPostExecute(Void result) {
                DubShowApp.database.close();
            	// Icon downloads start only when at least one category was queued.
            	if ((categoryForGettingIcon != null) && (categoryForGettingIcon.size() > 0))
				{
					startUpdateIcons(categoryForGettingIcon);
				}
            }
        }

	/**
	 * Request 3 comes from doAction case 7; on success it opens RecordingMain with justRecord true
	 * and time 5000. Every other request code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {

		switch (requestCode) {
			case 3:
				if (resultCode == RESULT_OK) {
					Intent vintent = new Intent(ClipsActivity.this, RecordingMain.class);
					Bundle extras = new Bundle();
					extras.putBoolean("justRecord", true);
					extras.putDouble("time", 5000);
					vintent.putExtras(extras);
					startActivity(vintent);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, dataIntent);
				break;
		}
	}

	/**
	 * Dispatches a bottom-bar or menu index. Cases 0 and 4 open the limited-version dialog when
	 * MenuAction calls processAd, and the request codes 400, 300, 200 and 3 come back through
	 * onActivityResult, which handles only 3 here.
	 */
	private void doAction(Integer index){
		MenuAction menuAction = new MenuAction(this);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// This intent is only used in case 6, where it carries the index back to the caller as the
		// result.
		extras.putInt("index", index);
		intent.putExtras(extras);
		switch(index){
			case 0:
				menuAction.doAction(0, new MenuAction.OnStartActivityForResult(){
					@Override
					public void processStart(Intent intent, final Integer actionIndex) {
						startActivityForResult(Intent.createChooser(intent,getString(R.string.title_pick_clip)), 400);
					}
					@Override
					public void processAd(int key) {
						setWhichOne(key);
						AdManager.setWhichOne(key);
						limitedVersionDialog.showDialog();
					}
				});
				break;
			case 1:
				menuAction.doAction(1, new MenuAction.OnStartActivityForResult(){
					@Override
					public void processStart(Intent intent, final Integer actionIndex) {
					}
					@Override
					public void processAd(int key) {
					}
				});
				break;
			case 2:
				Intent ira = new Intent(this, RecordActivity.class);
				startActivity(ira);
				break;
			case 3:
				menuAction.doAction(3, new MenuAction.OnStartActivityForResult(){
					@Override
					public void processStart(Intent intent, final Integer actionIndex) {
						startActivityForResult(Intent.createChooser(intent,getString(R.string.title_pick_audi)), 200);
					}
					@Override
					public void processAd(int key) {
					}
				});
				break;
			case 4:
				menuAction.doAction(4, new MenuAction.OnStartActivityForResult(){
					@Override
					public void processStart(Intent intent, final Integer actionIndex) {
						startActivityForResult(Intent.createChooser(intent,getString(R.string.title_pick_clip)), 300);
					}
					@Override
					public void processAd(int key) {
						setWhichOne(key);
						AdManager.setWhichOne(key);
						limitedVersionDialog.showDialog();
					}
				});
				break;
			case 5:
				finish();
				break;
			case 6:
				// Hands the selected index back to the activity that started this one, then
				// closes.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 7:
				menuAction.doAction(7, new MenuAction.OnStartActivityForResult(){
					@Override
					public void processStart(Intent intent, final Integer actionIndex) {
						startActivityForResult(intent, 3);
					}
					@Override
					public void processAd(int key) {
					}
				});
				break;
			case 8:
				// Refresh: an empty adapter is installed first so the grid clears. Online, any
				// earlier fetch is cancelled and a new one starts with the spinner, and its
				// onPostExecute builds a fresh adapter because the current one is empty. Offline,
				// the grid is reloaded from the database and the flag is cleared at once.
				if (updateInProgress == false)
				{
					updateInProgress = true;
					ArrayList<CategoryInfo> mcategoryItems = new ArrayList<CategoryInfo>();
					firstPart = getSharedPreferences("DubsmashD", 0).getString("firstPart", "http://203.0.113.10:9090/DubShow/");
					if ((firstPart == null) || (firstPart.length() <= 5))
					{
						firstPart = "http://203.0.113.10:9090/DubShow/";
					}
					singAdapter = new SingAdapter(ClipsActivity.this, mcategoryItems, screenWidth);
					singAdapter.SetOnItemClickListener(ClipsActivity.this);
					singAdapter.setHasStableIds(true);
					singView.setAdapter(singAdapter);
					if (isNetworkConnected()) {
						if (getClips != null) {
							try{
								// cancel(true) may interrupt the download, and the cancelled task
								// skips onPostExecute, so it cannot overwrite the new result.
								getClips.cancel(true);
							}catch (Exception e){
								e.printStackTrace();
							}
						}
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							// will run in parallel
							getClips = new NetWorking(TYPE_GET_CLIPS, true);
							getClips.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_CLIPS);
						} else {
							// will run sequentially
							getClips = new NetWorking(TYPE_GET_CLIPS, true);
							getClips.execute(firstPart + GET_CLIPS);
						}
					} else {
						ArrayList<CategoryInfo> categoryItems = new ArrayList<CategoryInfo>();
						DubShowApp.database.open();
						categoryItems.addAll(DubShowApp.database.getClips());
						singAdapter = new SingAdapter(ClipsActivity.this, categoryItems, screenWidth);
						singAdapter.SetOnItemClickListener(ClipsActivity.this);
						singAdapter.setHasStableIds(true);
						singView.setAdapter(singAdapter);
						DubShowApp.database.close();
						updateInProgress = false;
					}
				}
				break;
		}
	}

	protected void onDestroy() {
		// Dismissing here keeps the dialogs from outliving the activity's window.
		if(limitedVersionDialog != null){
			limitedVersionDialog.dismissDialog();
		}
		if (simpleDialogRefresh != null && simpleDialogRefresh.isShowing()) {
			simpleDialogRefresh.dismiss();
		}
		if (getSimpleDialogRefreshClip != null && getSimpleDialogRefreshClip.isShowing()) {
			getSimpleDialogRefreshClip.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Offline it only shows a toast. Online it shows a wait dialog while CommonTasks.adAvailable
	 * checks for an ad, closes the dialog in the callback, and then plays the video or shows a
	 * message.
	 */
	private void watchVideoProcess(int whichOne){

		if(!CommonTasks.isNetworkConnected()){
			Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
		}else{
			DialogUtil dialogUtil = new DialogUtil(this);
			waitDialog = dialogUtil.getWaitDialog();
			waitDialog.show();
			CommonTasks.adAvailable(ClipsActivity.this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
				@Override
				public void isAvailable(boolean isAvailable) {
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					if(isAvailable){
						Log.e("adAvailable", isAvailable + "");
						DeveloperInterface.getInstance(ClipsActivity.this).showNewVideo(ClipsActivity.this, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
					}else{
						Log.e("adAvailable", isAvailable + "");
						CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
					}
				}
			});
		}
	}
}
