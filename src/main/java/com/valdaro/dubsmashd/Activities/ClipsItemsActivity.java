/*
 * Shows the sound clips of one category, whose name arrives in the launching intent, lets the user
 * play each clip and opens the clip editor activity for it. onCreate builds the list from the
 * intent's JSON items or from the local database, then starts UpdateSounds to sync the database
 * rows with that list. A row tap or play tap uses the local audio file when shouldGetFromInternet
 * finds one, and otherwise downloads it through NetWorking, which then plays it or opens the
 * editor. Star and report taps call the service through SetGetStar and ReportInappropriate and
 * store successes in the database. Pull-to-refresh fetches every category with NetWorkingUpdate,
 * keeps this category's items and rebuilds the adapter. The name-keyed maps sInfo, urlInfo and
 * starInfo, the playback fields and the single waitDialog are shared by all of these tasks and
 * listeners.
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
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.ClipMainKitkat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipsItemsActivity extends Activity implements OnRefreshListener<ListView>
{
	/**
	 * Also used as the Firebase event name logged when the screen opens.
	 */
	public static String	TAG				= ClipsItemsActivity.class.getSimpleName();
	
	PullToRefreshListView	list;
	
	/**
	 * Base service URL that every request path is appended to; it comes from the "firstPart"
	 * preference and falls back to a built-in default when missing or 5 characters or fewer.
	 */
	String					firstPart		= "";
	SharedPreferences		pref;
	// Used to get data from service
	public final String		GET_CLIPS		= "GetClipItemsWithCategories";
	// used for saving and checking purposes
	public final int		TYPE_GET_CLIPS	= 0;
	
	ProgressBar				progressBar;
	/**
	 * Most recent report task started from the confirm dialog.
	 */
	ReportInappropriate		report;
	
	/**
	 * Only one player exists at a time; every start path stops and releases the previous one
	 * first, and stopPlaying clears it.
	 */
	MediaPlayer				mediaPlayer		= null;
	boolean					isPlaying		= false;
	/**
	 * Row index whose play button shows the pause icon; -1 means nothing is playing.
	 */
	int						playingPosition	= -1;
	/**
	 * Category name from the extras; it is the database key, the header title and the filter
	 * applied to the refresh response.
	 */
	String					cat				= "";
	String					catID			= "";
	/**
	 * Header colour; onCreate overwrites it with a fixed value whenever the intent has extras.
	 */
	String					mColor			= "#f6a09f";
	/**
	 * Read by NetWorking after a download: true plays the file at once, false opens the editor.
	 * The play button sets it true and a row tap sets it false.
	 */
	boolean					playAfterFlag	= false;
	
	/**
	 * Row that becomes playingPosition once a download started by the play button begins playing.
	 */
	int						playAfterPosition	= 0;
	
	Typeface				font			= null;
	
	/* hash maps 1: soundinfo 2: urlblah 3:starblah*/
	HashMap<String, String>	sInfo, urlInfo, starInfo, colorInfo;
	/**
	 * Read by processChanges to find, for an item name, its index in the list passed to that
	 * method.
	 */
	HashMap<String, Integer>	locations;
	/**
	 * Last view passed to onRefresh; NetWorkingUpdate ends its refresh animation through
	 * GetDataTask.
	 */
	PullToRefreshBase<ListView>	refreshView;
	boolean					categorySeen	= false;
	// color management
	public Map<String, Integer>	mColorMap;
	/**
	 * Report confirm dialog; onDestroy dismisses it if still showing.
	 */
	Dialog					simpleDialog;
	/**
	 * Single progress dialog shared by every task; tasks create one only when none is showing, and
	 * most set it back to null after dismissing it.
	 */
	Dialog					waitDialog		= null;
	public static final String ANDROID_RESOURCE = "android.resource://";
	public static final String FORESLASH = "/";
	public static Uri resIdToUri(Context context, int resId) {
	    return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
	            + FORESLASH + resId);
	}
	// ---------------------Getting sound detail from service
	public final String		GET_CATEGORY_ITEMS	= "GetItems?catID=";
	/**
	 * These paths get the item id appended, e.g. firstPart + GET_SOUND + "42".
	 */
	public final String		GET_SOUND			= "GetClipAudio?audio_id=";
	public final String		SET_STAR			= "VideoClipLikeAddRemove?action=add&audio_id=";
	public final String		RESET_STAR			= "VideoClipLikeAddRemove?action=remove&audio_id=";
	
	/**
	 * TYPE_GET_CATEGORY_ITEMS has the same value as TYPE_GET_CLIPS. Of these codes NetWorking acts
	 * only on TYPE_GET_SOUND, and SetGetStar uses TYPE_SET_STAR to add a like and TYPE_GET_STAR to
	 * remove one.
	 */
	public final int		TYPE_GET_CATEGORY_ITEMS	= 0;
	public final int		TYPE_GET_SOUND			= 1;
	public final int		TYPE_SET_STAR			= 2;
	public final int		TYPE_GET_STAR			= 3;
	
	/**
	 * JSON array text of the category's items, taken from the extras when hasItems is true.
	 */
	String					itemsString				= "";
	boolean					hasItems				= false;
	
	JSONArray				items;
	/**
	 * Palette from the database that getRandomColor picks title colours from.
	 */
	ArrayList<String>		mColors;
	DetailAdapter			adapter;
	/**
	 * Image view of the last tapped play button, so the download and completion callbacks can
	 * switch its icon later.
	 */
	ImageView				playButton;
	
	/**
	 * Latest sound download task, kept so onPause can cancel it.
	 */
	NetWorking				getSound;
	/**
	 * Status label of the row whose play button was tapped last; the delayed playback path updates
	 * it.
	 */
	private TextView		status	= null;
	
	FirebaseAnalytics firebaseAnalytics;
	/**
	 * Reads the extras, fills the list from JSON or the database, styles the header, then starts
	 * the background sync of the database with the loaded items.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clip_items);
		
		//Firebase analytics
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, eParams);
		
		// Sets a flag on the application object that this screen has been opened.
		DubShowApp.seenOthers = true;
		
		// Same preference file and fallback rule that onRefresh reapplies before each refresh
		// request.
		pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
		firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
		if (firstPart == null || firstPart.length() <= 5)
		{
			firstPart = "http://203.0.113.10:9090/DubShow/";
			
		}
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		list = (PullToRefreshListView) findViewById(R.id.lvCategory);
		list.setOnRefreshListener(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			cat = extras.getString("cat");
			catID = extras.getString("catID");
            // Any extras at all replace the default header colour with this one.
            mColor = "#69b9ff";
			// This determines if we have item info to show
			hasItems = extras.getBoolean("hasItems");
			itemsString = extras.getString("items");
		}
		mColors = new ArrayList<String>();
		DubShowApp.database.open();
		colorInfo = new HashMap<String, String>();
		// colorInfo starts empty each time, so title colours are picked lazily in populateFrom.
		mColors = DubShowApp.database.getColors();
		DubShowApp.database.close();
		
		// This one list object is handed to both the adapter and UpdateSounds, so both work on the
		// same SoundInfo instances.
		final ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
		// With items in the extras they are parsed; zero parsed rows or any exception falls back
		// to the category's rows from the database. Every path then loads the three name-keyed
		// maps from getClipsItemsID: index 0 maps name to id, 1 maps name to the local audio path,
		// 2 maps name to the star flag "true" or "false".
		if (hasItems)
		{
			
			try
			{
				items = new JSONArray(itemsString);
				JSONObject jsonObject = new JSONObject();
				SoundInfo mSoundInfo = new SoundInfo();
				// Each object needs item_name, item_id, like_count and text; a missing key throws,
				// and the catch below then appends the database rows after the entries already
				// parsed.
				for (int i = 0; i < items.length(); i++)
				{
					jsonObject = items.getJSONObject(i);
					mSoundInfo = new SoundInfo();
					mSoundInfo.setName(jsonObject.getString("item_name"));
					mSoundInfo.setId(jsonObject.getString("item_id"));
					mSoundInfo.setLikes(jsonObject.getString("like_count"));
					mSoundInfo.setSoundText(jsonObject.getString("text"));
					mSoundInfo.setCategory(cat);
					infos.add(mSoundInfo);
				}
				if (infos.size() > 0)
				{
					
					DubShowApp.database.open();
					ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsItemsID(cat);
					sInfo = result.get(0);
					urlInfo = result.get(1);
					starInfo = result.get(2);
					DubShowApp.database.close();
					// Adapters are built with the flag false, which shouldGetFromInternet reads as
					// fromInternet.
					adapter = new DetailAdapter(infos, false);
					list.setAdapter(adapter);
				}
				else
				{
					DubShowApp.database.open();
					infos.addAll(DubShowApp.database.getClipsItem(cat));
					ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsItemsID(cat);
					sInfo = result.get(0);
					urlInfo = result.get(1);
					starInfo = result.get(2);
					DubShowApp.database.close();
					adapter = new DetailAdapter(infos, false);
					list.setAdapter(adapter);
				}
				
			}
			catch (Exception e)
			{
				DubShowApp.database.open();
				infos.addAll(DubShowApp.database.getClipsItem(cat));
				ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsItemsID(cat);
				sInfo = result.get(0);
				urlInfo = result.get(1);
				starInfo = result.get(2);
				DubShowApp.database.close();
				adapter = new DetailAdapter(infos, false);
				list.setAdapter(adapter);
			}
			
		}
		else
		{
			DubShowApp.database.open();
			infos.addAll(DubShowApp.database.getClipsItem(cat));
			ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsItemsID(cat);
			sInfo = result.get(0);
			urlInfo = result.get(1);
			starInfo = result.get(2);
			DubShowApp.database.close();
			adapter = new DetailAdapter(infos, false);
			list.setAdapter(adapter);
		}
		
		ImageView back = (ImageView) findViewById(R.id.ivBack);
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);
		TextView headerTitle = (TextView) findViewById(R.id.tvTitle);
		headerTitle.setTypeface(font);
		// The header is coloured and titled only when the category name has a non-space character;
		// a bad colour string makes parseColor throw, which is printed and ignored.
		if (cat != null && cat.replace(" ", "").length() > 0)
		{
			try
			{
				headerLayout.setBackgroundColor(Color.parseColor(mColor));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			headerTitle.setText(cat);
		}

		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to
		// keep this sync from queueing behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateSounds(infos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UpdateSounds(infos).execute();
		}
		
	}
	
	/**
	 * True while UpdateSounds runs; a refresh in that time only ends the pull animation.
	 */
	boolean	updateInProgress	= false;
	
	/**
	 * Refreshes only when no sync is running and a network is up; in both other cases GetDataTask
	 * just stops the pull indicator.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Do work to refresh the list here.
		this.refreshView = refreshView;
		if (updateInProgress)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetDataTask(refreshView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetDataTask(refreshView).execute();
			}
			
		}
		else
		{
			if (isNetworkConnected())
			{
				// Rereads the base URL so a preference changed since onCreate is used for this
				// request.
				firstPart = getSharedPreferences("DubsmashD", MODE_PRIVATE)
						.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
				if (firstPart == null || firstPart.length() <= 5)
				{
					firstPart = "http://203.0.113.10:9090/DubShow/";
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new NetWorkingUpdate(TYPE_GET_CLIPS).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + GET_CLIPS);
				}
				else
				{
					new NetWorkingUpdate(TYPE_GET_CLIPS).execute(firstPart + GET_CLIPS);
				}
				
			}
			else
			{
				// Offline: a toast is shown and the pull animation is ended without a request.
				Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new GetDataTask(refreshView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					new GetDataTask(refreshView).execute();
				}
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebinds visible rows so star and playing state reflect changes made while the screen was
		// hidden.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * False when there is no active network, otherwise whether that network is connected.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
		{
			return false;
		}
		else
			return ni.isConnected();
	}
	
	/**
	 * Returns false, meaning a usable local file exists, only when urlInfo has a non-empty path
	 * for the name and exists() accepts that file; with fromInternet true and the name in sInfo,
	 * the stored id must also equal the item's id. E.g. fromInternet true, sInfo {A: "5"}, item A
	 * with id "6" gives true even if A's file is on disk, forcing a fresh download.
	 */
	public boolean shouldGetFromInternet(SoundInfo inf, boolean fromInternet)
	{
		boolean shouldGetFromInternet = true;
		if (fromInternet)
		{
			if (sInfo.containsKey(inf.getName()))
			{
				if (sInfo.get(inf.getName()).equals(inf.getId()))
				{
					if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
					{
						if (exists(urlInfo.get(inf.getName())))
						{
							shouldGetFromInternet = false;
						}
						else
						{
							shouldGetFromInternet = true;
						}
					}
					else
						shouldGetFromInternet = true;
				}
				else
				{
					shouldGetFromInternet = true;
				}
			}
			else
			{
				// Name not yet in sInfo: the decision rests only on the stored path.
				if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
				{
					if (exists(urlInfo.get(inf.getName())))
					{
						shouldGetFromInternet = false;
					}
					else
					{
						shouldGetFromInternet = true;
					}
				}
				else
					shouldGetFromInternet = true;
			}
			
		}
		else // could not get fromInternet
		{
			// With fromInternet false the id is never compared, only the stored file.
			if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
			{
				if (exists(urlInfo.get(inf.getName())))
				{
					shouldGetFromInternet = false;
				}
				else
				{
					shouldGetFromInternet = true;
				}
			}
			else
				shouldGetFromInternet = true;
		}
		return shouldGetFromInternet;
		
	}
	
	/**
	 * A file counts as present only if it exists and is larger than 10000 bytes, so a 9000-byte
	 * partial download is treated as missing.
	 */
	public boolean exists(String fileUri)
	{
		File source = new File(fileUri);
		if (source.exists() && Integer.parseInt(String.valueOf(source.length())) > 10000)
			return true;
		else
			return false;
	}
	
	/**
	 * Each call builds a fresh dialog and replaces waitDialog; callers check isShowing first to
	 * avoid stacking dialogs.
	 */
	public void showWaitDialog(Context context)
	{
		waitDialog = new Dialog(context);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait);
		TextView titleTextView = (TextView) waitDialog.findViewById(R.id.tvTitle);
		titleTextView.setTypeface(font);
		waitDialog.show();
	}
	
	/**
	 * The random int is made non-negative and reduced modulo the palette size, e.g. -7 with 3
	 * colours gives 7 % 3 = 1, the second colour. An empty palette yields the fixed dark grey.
	 */
	public String getRandomColor()
	{
		Random r = new Random();
		if (mColors.size() != 0)
		{
			int random = r.nextInt();
			if (random < 0)
			{
				random = random * -1;
			}
			random = random % mColors.size();
			return mColors.get(random);
		}
		else
			return "#1a1a1a";
	}
	
	/**
	 * With sendData true, OK sends a report for id after a 200 ms delay; with sendData false the
	 * OK button is hidden and Cancel takes OK's label, leaving a single dismiss button.
	 */
	public void showConfirmDialog(Context context, String title, String message, final String id,
			boolean sendData)
	{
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
		// ButtonFlat is treated as a ViewGroup here, so the font reaches the text views inside it.
		changeFonts(okay);
		changeFonts(cancel);
		
		okay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The dialog is dismissed and the report sent 200 ms after the click, not during
				// it.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						simpleDialog.dismiss();
						/* send report to service */
						if (isNetworkConnected())
						{
							// The report URL carries the item id; the same string is passed to the
							// task.
							Log.e("Report URL", firstPart + "InappropriateReport?audio_id=" + id);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								report = new ReportInappropriate(id);
								report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart + "InappropriateReport?audio_id=" + id);
							}
							else
							{
								report = new ReportInappropriate(id);
								report.execute(firstPart + "InappropriateReport?audio_id=" + id);
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
						}
					}
				}, 200);
			}
		});
		
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});
		
		if (sendData == false)
		{
			cancel.setText("تایید");
			okay.setVisibility(View.GONE);
		}
		
		simpleDialog.show();
	}
	
	/**
	 * Walks the tree recursively and sets the font on every TextView, which also covers Button and
	 * CheckBox since both extend TextView, and descends into nested groups.
	 */
	protected void changeFonts(ViewGroup v)
	{
		for (int i = 0; i < v.getChildCount(); i++)
		{
			View c = v.getChildAt(i);
			if (c instanceof TextView)
			{
				TextView txt = (TextView) c;
				txt.setTypeface(font);
			}
			else if (c instanceof Button)
			{
				Button txt = (Button) c;
				txt.setTypeface(font);
			}
			else if (c instanceof CheckBox)
			{
				CheckBox txt = (CheckBox) c;
				txt.setTypeface(font);
			}
			else if (c instanceof ViewGroup)
				changeFonts((ViewGroup) c);
		}
	}
	
	/**
	 * Dismisses any open dialog before the window goes away so the dialog does not leak it; errors
	 * from dismissing are ignored.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			if (waitDialog != null)
				if (waitDialog.isShowing())
					waitDialog.dismiss();
					
		}
		catch (Exception e)
		{
			
		}
		try
		{
			if (simpleDialog != null)
				if (simpleDialog.isShowing())
					simpleDialog.dismiss();
					
		}
		catch (Exception e)
		{
			
		}
		super.onDestroy();
	}
	
	/**
	 * Does nothing when no player exists, so isPlaying and playingPosition are reset only together
	 * with releasing a player.
	 */
	private void stopPlaying()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			isPlaying = false;
			playingPosition = -1;
		}
	}
	
	/**
	 * Cancelling the download with cancel(true) keeps its onPostExecute from running, so no
	 * playback or editor launch happens after the user leaves; then current playback is stopped.
	 */
	@Override
	protected void onPause()
	{
		if (waitDialog != null && waitDialog.isShowing())
		{
			waitDialog.dismiss();
		}
		if (getSound != null)
		{
			try
			{
				getSound.cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		stopPlaying();
		super.onPause();
	}
	
	/**
	 * For TYPE_GET_SOUND it downloads one item's audio and then plays it or opens the editor; for
	 * any other type it only reloads the name maps and toggles the progress bar.
	 */
	private class NetWorking extends AsyncTask<String, Void, Void>
	{
		JSONArray	jsonArray	= null;
		SoundInfo	inf			= new SoundInfo();
		String		path		= "";
		String		playingPath	= "";
		int			type;
		boolean		background	= false;
		
		public NetWorking(int type, SoundInfo info, boolean background)
		{
			this.type = type;
			inf = info;
			this.background = background;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (type == TYPE_GET_SOUND)
			{
				// Reuses a showing wait dialog so a second download does not stack another one.
				if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
				{
					showWaitDialog(ClipsItemsActivity.this);
				}
			}
			else
			{
				if (!this.background)
				{
					progressBar.setVisibility(View.VISIBLE);
				}
				// Non-sound types reload the maps from the database on the UI thread before any
				// work starts.
				DubShowApp.database.open();
				ArrayList<HashMap<String, String>> result = DubShowApp.database.getClipsItemsID(
						cat);
				sInfo = result.get(0);
				urlInfo = result.get(1);
				starInfo = result.get(2);
				DubShowApp.database.close();
			}
		}
		
		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonparser = new JSONParser();
			switch (type)
			{
			case TYPE_GET_SOUND:
				// Expects two parameters: the service URL and the item name, both passed to
				// DownloadSound; the returned local path is stored on the item.
				path = jsonparser.DownloadSound(urls[0], urls[1]);
				inf.setUri(path);
				break;
			default:
				break;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (type == TYPE_GET_SOUND)
			{
				// A null or blank path is the download failure signal: error toast and dialog
				// dismissed.
				if (inf.getUri() == null || inf.getUri().replace(" ", "").length() <= 0)
				{
					Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG)
							.show();
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();
				}
				else
				{
					// The path goes into the database and urlInfo so the next
					// shouldGetFromInternet check finds the file and skips the download.
					DubShowApp.database.open();
					DubShowApp.database.updateClipsItemUriLikes(inf.getName(), inf.getUri(), "0", true);
					urlInfo.put(inf.getName(), inf.getUri());
					DubShowApp.database.close();
					if (playAfterFlag)
					{
						// MediaPlayer.create returns null when the file cannot be prepared; that
						// case falls through to opening the editor with the file instead.
						mediaPlayer = MediaPlayer.create(getApplicationContext(),
								Uri.parse(urlInfo.get(inf.getName())));
						if (mediaPlayer != null)
						{
							mediaPlayer.setOnCompletionListener(new OnCompletionListener()
							{
								
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									playButton.setImageResource(R.drawable.play_black);
									if (status != null)
									{
										status.setText("پخش");
									}
									isPlaying = false;
									playingPosition = -1;
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							});
							try
							{
								if (waitDialog != null)
									if (waitDialog.isShowing())
										waitDialog.dismiss();
										
							}
							catch (IllegalArgumentException e)
							{
								
							}
							catch (Exception e)
							{
								
							}
							finally
							{
								waitDialog = null;
							}
							mediaPlayer.start();
							if (playButton != null)
								playButton.setImageResource(R.drawable.pause_black);
							if (status != null)
							{
								status.setText("توقف");
							}
							// The row chosen before the download now becomes the playing row, and
							// the list is rebound to show its pause icon.
							playingPosition = playAfterPosition;
							isPlaying = true;
							if (adapter != null)
								adapter.notifyDataSetChanged();
							
						}
						else
						{
							// playing failed!
							Intent i;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								i = new Intent(ClipsItemsActivity.this, ClipMainKitkat.class);
							}
							else	
								i = new Intent(ClipsItemsActivity.this, ClipMain.class);
							Bundle extras = new Bundle();
							extras.putString("sid", urlInfo.get(inf.getName()));
							extras.putString("soundId", inf.getId());
							extras.putString("soundName", inf.getName());
							extras.putString("text", inf.getSoundText());
							
							i.putExtras(extras);
							startActivity(i);
						}
						// Runs after either outcome so the wait dialog is gone before the user
						// sees the result.
						try
						{
							if (waitDialog != null)
								if (waitDialog.isShowing())
									waitDialog.dismiss();
									
						}
						catch (IllegalArgumentException e)
						{
							
						}
						catch (Exception e)
						{
							
						}
						finally
						{
							waitDialog = null;
						}
						
					}
					else
					{
						// JUST GO TO CANVAS
						Intent i;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							i = new Intent(ClipsItemsActivity.this, ClipMainKitkat.class);
						}
						else	
							i = new Intent(ClipsItemsActivity.this, ClipMain.class);
						Bundle extras = new Bundle();
						extras.putString("sid", inf.getUri());
						extras.putString("soundId", inf.getId());
						extras.putString("soundName", inf.getName());
						extras.putString("text", inf.getSoundText());
						
						i.putExtras(extras);
						try
						{
							if (waitDialog != null)
								if (waitDialog.isShowing())
									waitDialog.dismiss();
									
						}
						catch (IllegalArgumentException e)
						{
							
						}
						catch (Exception e)
						{
							
						}
						finally
						{
							waitDialog = null;
						}
						startActivity(i);
					}
				}
				
			}
			else
				progressBar.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Adds (TYPE_SET_STAR) or removes (TYPE_GET_STAR) the user's like for one item, and on a
	 * success response writes the new star state to starInfo and the database.
	 */
	private class SetGetStar extends AsyncTask<String, Void, Void>
	{
		JSONObject	jsonObject	= null;
		SoundInfo	inf			= new SoundInfo();
		String		path		= "";
		int			type;
		
		public SetGetStar(int type, SoundInfo info)
		{
			this.type = type;
			inf = info;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The wait dialog stays up for the whole request and is dismissed in onPostExecute
			// whatever the result.
			if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
			{
				showWaitDialog(ClipsItemsActivity.this);
			}
		}
		
		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonparser = new JSONParser();
			// A null result means the request failed and leads to the error toast below.
			jsonObject = jsonparser.getJSONFrom(urls[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (jsonObject != null)
			{
				Log.e("jsonObject", jsonObject.toString());
				try
				{
					switch (type)
					{
					// State changes only when the response has a "success" key that is true; other
					// responses leave the star unchanged without a message.
					case TYPE_SET_STAR:// add
						if (jsonObject.has("success"))
						{
							if (jsonObject.getBoolean("success"))
							{
								starInfo.put(inf.getName(), "true");
								DubShowApp.database.open();
								// The like count stored is the item's current value, not adjusted
								// here.
								DubShowApp.database.updateClipsItemsStar(inf.getName(), "true", inf.getLikes());
								DubShowApp.database.close();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case TYPE_GET_STAR:// remove
						if (jsonObject.has("success"))
						{
							if (jsonObject.getBoolean("success"))
							{
								starInfo.put(inf.getName(), "false");
								DubShowApp.database.open();
								DubShowApp.database.updateClipsItemsStar(inf.getName(), "false", inf.getLikes());
								DubShowApp.database.close();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					default:
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
			}
			// Runs after every outcome, including a JSON error, and clears the shared dialog
			// reference.
			try
			{
				if (waitDialog != null)
					if (waitDialog.isShowing())
						waitDialog.dismiss();
						
			}
			catch (IllegalArgumentException e)
			{
				
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				waitDialog = null;
			}
			
		}
	}
	
	/**
	 * Syncs the database clip rows with a freshly loaded list on a background thread while
	 * updateInProgress blocks refreshes.
	 */
	private class UpdateSounds extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Names removed from the database by the last run.
		 */
		ArrayList<SoundInfo>	infos	= null;
		// deleted infos
		ArrayList<String>		dInfos	= null;
		// Copies of sInfo and urlInfo taken on the UI thread, so the background loop never
		// shares a map with the list's taps
		HashMap<String, String>	ids, uris;
		
		public UpdateSounds(ArrayList<SoundInfo> inf)
		{
			infos = inf;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			updateInProgress = true;
			// Copies are made on the UI thread so the background loop never shares a map with the
			// list's taps.
			ids = new HashMap<String, String>(sInfo);
			uris = new HashMap<String, String>(urlInfo);
			// The database is opened here and closed in onPostExecute, so it stays open for the
			// whole background loop.
			DubShowApp.database.open();
			
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// remaining ones
			ArrayList<String> usedNames = new ArrayList<String>();
			dInfos = new ArrayList<String>();
			SoundInfo inf = new SoundInfo();
			// Known name: update, passing true when the stored id differs. Unknown name: insert.
			// E.g. ids {A: "1"} and item A with id "2" calls updateClipItems(inf, true) and sets
			// ids A to "2".
			for (int i = 0; i < infos.size(); i++)
			{
				inf = infos.get(i);
				/*
				 * check if sound exists by name
				 */
				if (ids.containsKey(inf.getName()))
				{
					usedNames.add(inf.getName());
					/*
					 * check whether the id has changed
					 */
					if (ids.get(inf.getName()).equals(inf.getId()))
					{
						ids.put(inf.getName(), inf.getId());
						DubShowApp.database.updateClipItems(inf, false);
					}
					else
					{
						ids.put(inf.getName(), inf.getId());
						DubShowApp.database.updateClipItems(inf, true);
					}
				}
				else
				{/*
				 * insert here
				 */
					usedNames.add(inf.getName());
					ids.put(inf.getName(), inf.getId());
					DubShowApp.database.insertClipItem(inf);
				}
			}
			// for deleting
			ArrayList<String> k = new ArrayList<String>();
			Set<String> keys = uris.keySet();
			k.addAll(keys);
			for (int i = 0; i < k.size(); i++)
			{
				String deletedOnes = k.get(i);
				if (!usedNames.contains(deletedOnes))
				{
					if ((uris.get(deletedOnes) == null) || (uris.get(deletedOnes).length() <= 0))
					{
						/*
						 * delete from database
						 */
						dInfos.add(deletedOnes);
						DubShowApp.database.removeClipItem(deletedOnes);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void mresult)
		{
			// The updated id map replaces sInfo on the UI thread; urlInfo is not changed by this
			// task.
			updateInProgress = false;
			sInfo = ids;
			DubShowApp.database.close();
		}
	}
	
	/**
	 * Sends a report for one item and, on success, records it in the database so later reports of
	 * that item are refused.
	 */
	private class ReportInappropriate extends AsyncTask<String, Void, Void>
	{
		String reportedId = "";
		
		public ReportInappropriate(String id)
		{
			reportedId = id;
		}
		
		JSONObject jsonObject = null;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shows the wait dialog unless one is already showing.
			if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing()))
			{
				showWaitDialog(ClipsItemsActivity.this);
			}
		}
		
		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonParser = new JSONParser();
			jsonObject = jsonParser.getJSONFrom(urls[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (jsonObject != null)
			{
				try
				{
					Log.e("Result Report: ", jsonObject.toString());
					if (jsonObject.has("success"))
					{
						if (jsonObject.getBoolean("success"))
						{
							DubShowApp.database.open();
							// reportExists checks this record when the item's report button is
							// tapped.
							DubShowApp.database.insertReport(reportedId);
							DubShowApp.database.close();
							Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
				Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
			// Dismisses the dialog but leaves waitDialog set; the next task sees it is not showing
			// and replaces it.
			if (waitDialog != null)
				if (waitDialog.isShowing())
					waitDialog.dismiss();
			
		}
	}
	
	/**
	 * Adapter------------------------------------------------------------
	 */
	
	public class DetailHolder
	{
		
		/**
		 * View references cached once per inflated row and reused when the row is recycled.
		 */
		private TextView		catTitle		= null;
		private TextView		likeNumber		= null;
		private TextView		mstatus			= null;
		
		private RelativeLayout	item			= null;
		private ImageView		play			= null;
		private TextView		detail			= null;
		private ImageView		star			= null;
		private ImageView		more			= null;
		
		/**
		 * Looks up the row's child views by id once; getView stores the holder in the row's tag.
		 */
		DetailHolder(View v)
		{
			this.catTitle = (TextView) v.findViewById(R.id.tvCategory);
			this.item = (RelativeLayout) v.findViewById(R.id.rlItem);
			this.play = (ImageView) v.findViewById(R.id.ivPlay);
			this.star = (ImageView) v.findViewById(R.id.ivStar);
			this.more = (ImageView) v.findViewById(R.id.ivMore);
			this.mstatus = (TextView) v.findViewById(R.id.tvStatus);
			this.detail = (TextView) v.findViewById(R.id.tvDetail);
			this.likeNumber = (TextView) v.findViewById(R.id.tvNumber);
			
		}
		
		/**
		 * Rebinds every view and listener on each call because rows are recycled; listeners
		 * capture this call's item and position.
		 */
		@SuppressLint("InlinedApi")
		void populateFrom(final SoundInfo inf, final int position, final boolean fromInternet)
		{
			// The pause icon follows playingPosition, so rebinding after a state change moves it
			// to the right row.
			if (playingPosition == position)
			{
				play.setImageResource(R.drawable.pause_black);
				mstatus.setText("توقف");
			}
			else
			{
				play.setImageResource(R.drawable.play_black);
				mstatus.setText("پخش");
				
			}
			mstatus.setTypeface(font);
			
			// Only the exact string "true" marks the item as liked; a missing name or any other
			// value shows it unliked.
			if (starInfo.containsKey(inf.getName()))
				if (starInfo.get(inf.getName()).equals("true"))
				{
					star.setImageResource(R.drawable.star_selected);
					likeNumber.setTextColor(getResources().getColor(R.color.green));
				}
				else
				{
					star.setImageResource(R.drawable.star_unselected);
					likeNumber.setTextColor(getResources().getColor(R.color.grayLight));
				}
			else
			{
				star.setImageResource(R.drawable.star_unselected);
				likeNumber.setTextColor(getResources().getColor(R.color.grayLight));
			}
			// Reports only items not yet reported: online it asks to confirm, offline or already
			// reported it shows a one-button notice.
			more.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DubShowApp.database.open();
					boolean reportExists = DubShowApp.database.reportExists(inf.getId());
					DubShowApp.database.close();
					if (!reportExists)
					{
						if (isNetworkConnected())
						{
							showConfirmDialog(ClipsItemsActivity.this, "گزارش", "این آیتم مناسب نمی باشد.",
									inf.getId(), true);
						}
						else
						{
							showConfirmDialog(ClipsItemsActivity.this, "خطای ارتباطی", "شما به اینترنت متصل نیستید.",
									inf.getId(), false);
						}
					}
					else
					{
						showConfirmDialog(ClipsItemsActivity.this, "گزارش",
								"شما قبلا این آیتم را گزارش کرده اید.", inf.getId(), false);
						
					}
					
				}
			});
			// setting bottom detail text
			
			String[] likes_uploadername = null;
			// likes may be "count-uploader", e.g. "12-x" splits into ["12", "x"] and shows the
			// uploader line with "x"; a second part of "0" or "null", or no dash, hides the detail
			// line.
			if (inf.getLikes().contains("-"))
				likes_uploadername = inf.getLikes().split("-");
			if (likes_uploadername != null && likes_uploadername.length > 1)
			{
				if (likes_uploadername[1] != null && !likes_uploadername[1].equals("0")
						&& !likes_uploadername[1].equals("null"))
				{
					detail.setVisibility(View.VISIBLE);
					detail.setText("آپلود توسط " + likes_uploadername[1]);
				}
				else
					detail.setVisibility(View.GONE);
			}
			else
			{
				detail.setText(inf.getCategory());
				detail.setVisibility(View.GONE);
			}
			detail.setTypeface(font);
			
			// Starred items send a remove request, all others an add request; the icon changes
			// only when the server reports success.
			star.setOnClickListener(new View.OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					boolean setFlag = true;
					if (starInfo.containsKey(inf.getName()))
					{
						if (starInfo.get(inf.getName()).equals("true"))
						{
							setFlag = false;
						}
						else
						{
							setFlag = true;
						}
					}
					if (isNetworkConnected())
					{
						if (setFlag)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								new SetGetStar(TYPE_SET_STAR, inf).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, firstPart + SET_STAR + inf.getId());
							}
							else
							{
								new SetGetStar(TYPE_SET_STAR, inf)
										.execute(firstPart + SET_STAR + inf.getId());
							}
						}
						else
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								new SetGetStar(TYPE_GET_STAR, inf).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, firstPart + RESET_STAR + inf.getId());
							}
							else
							{
								new SetGetStar(TYPE_GET_STAR, inf)
										.execute(firstPart + RESET_STAR + inf.getId());
							}
						}
					}
					else
						Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
				}
			});
			
			catTitle.setText(inf.getName());
			catTitle.setTypeface(font);
			// colorInfo caches the colour chosen for each name, so a row keeps its title colour
			// when it is rebound.
			if (colorInfo.containsKey(inf.getName()))
			{
				try
				{
					String c = colorInfo.get(inf.getName());
					catTitle.setTextColor(Color.parseColor(c));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				
				try
				{
					String c = getRandomColor();
					catTitle.setTextColor(Color.parseColor(c));
					colorInfo.put(inf.getName(), c);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			// Tap on the row body: opens the editor with the local file when one is usable,
			// otherwise downloads it first.
			item.setOnClickListener(new OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					boolean shouldGetFromInternet = shouldGetFromInternet(inf, fromInternet);
					if (!shouldGetFromInternet)
					{
						Intent i;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							i = new Intent(ClipsItemsActivity.this, ClipMainKitkat.class);
						}
						else	
							i = new Intent(ClipsItemsActivity.this, ClipMain.class);
						Bundle extras = new Bundle();
						extras.putString("sid", urlInfo.get(inf.getName()));
						extras.putString("soundId", inf.getId());
						extras.putString("soundName", inf.getName());
						extras.putString("text", inf.getSoundText());
						
						i.putExtras(extras);
						startActivity(i);
						
					}
					else
					{
						if (isNetworkConnected())
						{
							// Tells NetWorking to open the editor, not play, once the download
							// finishes.
							playAfterFlag = false;
							// downloading with atask
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
								getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart
										+ GET_SOUND + inf.getId(), inf.getName());
							}
							else
							{
								getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
								getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
						}
					}
					
				}
			});
			
			// Play tap: with a usable local file it toggles playback here; without one it stops
			// current playback and downloads, with playback starting on success.
			play.setOnClickListener(new OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					
					// Remembers this row's button and label so the download and completion
					// callbacks can update them later.
					playButton = (ImageView) arg0;
					status = mstatus;
					if (!shouldGetFromInternet(inf, fromInternet))
					{
						
						// Three cases: this row is playing, so stop; another row is playing, so
						// stop it and start this one; nothing is playing, so start this one.
						if (isPlaying && playingPosition == position)
						{
							// stop!
							if (mediaPlayer != null)
							{
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							playButton.setImageResource(R.drawable.play_black);
							mstatus.setText("پخش");
							playingPosition = -1;
							isPlaying = false;
						}
						else if (isPlaying)
						{
							if (MainActivity.debug)
								Log.e("mmplay", "2");
							if (mediaPlayer != null)
							{
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							isPlaying = false;
							
							boolean shouldGetFromInternet = shouldGetFromInternet(inf, fromInternet);
							if (!shouldGetFromInternet)
							{
								
								// A file that cannot be prepared opens the editor with it instead
								// of playing.
								mediaPlayer = MediaPlayer.create(getApplicationContext(),
										Uri.parse(urlInfo.get(inf.getName())));
								if (mediaPlayer != null)
								{
									// On completion the row goes back to the play icon and the
									// list is rebound so no row shows pause.
									mediaPlayer.setOnCompletionListener(new OnCompletionListener()
									{
										
										@Override
										public void onCompletion(MediaPlayer mp)
										{
											playButton.setImageResource(R.drawable.play_black);
											mstatus.setText("پخش");
											isPlaying = false;
											playingPosition = -1;
											if (adapter != null)
												adapter.notifyDataSetChanged();
										}
									});
									mediaPlayer.start();
									playButton.setImageResource(R.drawable.pause_black);
									mstatus.setText("توقف");
									
									playingPosition = position;
									isPlaying = true;
								}
								else
								{
									Intent i;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										i = new Intent(ClipsItemsActivity.this, ClipMainKitkat.class);
									}
									else	
										i = new Intent(ClipsItemsActivity.this, ClipMain.class);
									Bundle extras = new Bundle();
									extras.putString("sid", urlInfo.get(inf.getName()));
									extras.putString("soundId", inf.getId());
									extras.putString("soundName", inf.getName());
									extras.putString("text", inf.getSoundText());
									
									i.putExtras(extras);
									startActivity(i);
								}
							}
							else
							{
								if (isNetworkConnected())
								{
									
								}
							}
						}
						else
						{
							boolean shouldGetFromInternet = shouldGetFromInternet(inf, fromInternet);
							if (!shouldGetFromInternet)
							{
								mediaPlayer = MediaPlayer.create(getApplicationContext(),
										Uri.parse(urlInfo.get(inf.getName())));
								if (mediaPlayer != null)
								{
									mediaPlayer.setOnCompletionListener(new OnCompletionListener()
									{
										
										@Override
										public void onCompletion(MediaPlayer mp)
										{
											playButton.setImageResource(R.drawable.play_black);
											mstatus.setText("پخش");
											isPlaying = false;
											playingPosition = -1;
											if (adapter != null)
												adapter.notifyDataSetChanged();
										}
									});
									mediaPlayer.start();
									playButton.setImageResource(R.drawable.pause_black);
									mstatus.setText("توقف");
									playingPosition = position;
									isPlaying = true;
								}
								else
								{
									Intent i;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										i = new Intent(ClipsItemsActivity.this, ClipMainKitkat.class);
									}
									else	
										i = new Intent(ClipsItemsActivity.this, ClipMain.class);
									Bundle extras = new Bundle();
									extras.putString("sid", urlInfo.get(inf.getName()));
									extras.putString("soundId", inf.getId());
									extras.putString("soundName", inf.getName());
									extras.putString("text", inf.getSoundText());
									
									i.putExtras(extras);
									startActivity(i);
									
								}
							}
							else
							{
								if (isNetworkConnected())
								{
									
								}
								
							}
						}
						// Rebinds all rows so the previously playing row loses its pause icon.
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						// No usable file: stop any playback, remember this row, then download with
						// playAfterFlag true so it plays on arrival.
						if (isPlaying)
						{
							if (mediaPlayer != null)
							{
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							isPlaying = false;
							playButton.setImageResource(R.drawable.play_black);
							
							playAfterPosition = position;
							if (isNetworkConnected())
							{
								playAfterFlag = true;
								// downloading with atask
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
									getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											firstPart + GET_SOUND + inf.getId(), inf.getName());
								}
								else
								{
									getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
									getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
								}
							}
							else
							{
								Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
							}
							
						}
						else
						{
							playAfterPosition = position;
							if (isNetworkConnected())
							{
								playAfterFlag = true;
								// downloading with atask
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
									getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											firstPart + GET_SOUND + inf.getId(), inf.getName());
								}
								else
								{
									getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
									getSound.execute(firstPart + GET_SOUND + inf.getId(), inf.getName());
								}
							}
							else
							{
								Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
			
			// The report button is hidden on every row after its listener is set.
			more.setVisibility(View.INVISIBLE);
		}
	}
	
	/* Detail list of a category */
	class DetailAdapter extends BaseAdapter
	{
		
		/**
		 * Adapter over a list of SoundInfo; the holder's populateFrom does the binding.
		 */
		private LayoutInflater	mInflater			= (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		List<SoundInfo>			adapterList			= null;
		
		boolean					isFromInternet		= false;
		
		public DetailAdapter(List<SoundInfo> arr, boolean internetFlag)
		{
			adapterList = arr;
			this.isFromInternet = internetFlag;
		}
		
		/**
		 * Clears and refills the list object the adapter was built with, which may be shared with
		 * the caller.
		 */
		public void setJSON(List<SoundInfo> arr)
		{
			adapterList.clear();
			adapterList.addAll(arr);
		}
		
		/**
		 * Drops rows whose name is not in sInfo; i-- makes the next pass recheck the index the
		 * later rows shifted into. E.g. [A, B, C] with B missing: B is removed at 1, i returns to
		 * 1 and C is checked.
		 */
		public void deleteProcedure()
		{
			for (int i = 0; i < adapterList.size(); i++)
			{
				if (!sInfo.containsKey(adapterList.get(i).getName()))
				{
					adapterList.remove(i);
					i--;
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Updates existing rows in place from the entry found through locations, then appends
		 * entries whose names were not matched; notifyDataSetChanged redraws the list.
		 */
		public void processChanges(List<SoundInfo> infos)
		{
			/*
			 * first update exists
			 */
			
			SoundInfo inf = new SoundInfo();
			SoundInfo n = new SoundInfo();
			ArrayList<String> usedNames = new ArrayList<String>();
			for (int i = 0; i < adapterList.size(); i++)
			{
				inf = adapterList.get(i);
				if (locations.containsKey(inf.getName()))
				{
					n = infos.get(locations.get(inf.getName()));
					adapterList.get(i).setCategory(n.getCategory());
					adapterList.get(i).setId(n.getId());
					adapterList.get(i).setLikes(n.getLikes());
					adapterList.get(i).setName(n.getName());
					adapterList.get(i).setStar(n.getStar());
					usedNames.add(inf.getName());
				}
			}
			/*
			 * then add newly added
			 */
			inf = new SoundInfo();
			for (int i = 0; i < infos.size(); i++)
			{
				inf = infos.get(i);
				if (!usedNames.contains(inf.getName()))
				{
					adapterList.add(inf);
					usedNames.add(inf.getName());
				}
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			// A null list counts as empty.
			return adapterList == null ? 0 : adapterList.size();
		}
		
		@Override
		public SoundInfo getItem(int position)
		{
			return adapterList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id; rows have no stable ids.
			return position;
		}
		
		/**
		 * Finds the first row with the name and adds one to its like count parsed as an integer;
		 * other rows with the same name are unchanged.
		 */
		public void increaseLike(String name)
		{
			SoundInfo inf = new SoundInfo();
			int r = 0;
			for (int i = 0; i < adapterList.size(); i++)
			{
				inf = adapterList.get(i);
				if (inf.getName().equals(name))
				{
					r = Integer.valueOf(inf.getLikes());
					r++;
					adapterList.get(i).setLikes(String.valueOf(r));
					break;
				}
			}
		}
		
		/**
		 * Same lookup as increaseLike, subtracting one.
		 */
		public void decreaseLike(String name)
		{
			SoundInfo inf = new SoundInfo();
			int r = 0;
			for (int i = 0; i < adapterList.size(); i++)
			{
				inf = adapterList.get(i);
				if (inf.getName().equals(name))
				{
					r = Integer.valueOf(inf.getLikes());
					r--;
					adapterList.get(i).setLikes(String.valueOf(r));
					break;
				}
			}
		}
		
		/**
		 * Inflates and caches a holder for new rows, reuses the tagged holder for recycled ones,
		 * and rebinds both through populateFrom.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DetailHolder holder;
			if (convertView == null)
			{
				// Inflated without a parent, so the layout's root layout parameters are not
				// applied from the list.
				convertView = mInflater.inflate(R.layout.item_detail_clips, null);
				holder = new DetailHolder(convertView);
				SoundInfo cat = getItem(position);
				holder.populateFrom(cat, position, isFromInternet);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DetailHolder) convertView.getTag();
				SoundInfo cat = getItem(position);
				holder.populateFrom(cat, position, isFromInternet);
				
			}
			return convertView;
		}
	}
	
	/**
	 * Pull To Refresh----------------------------------------------------
	 */
	
	public class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * View whose pull-to-refresh indicator this task ends.
		 */
		PullToRefreshBase<?> mRefreshedView;
		
		public GetDataTask(PullToRefreshBase<?> refreshedView)
		{
			mRefreshedView = refreshedView;
		}
		
		/**
		 * No work is done; the task exists so onRefreshComplete runs from onPostExecute on the UI
		 * thread after the current event.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Call onRefreshComplete when the list has been refreshed.
			mRefreshedView.onRefreshComplete();
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Fetches every category with its items and rebuilds this screen's list from the one matching
	 * cat, then ends the pull animation.
	 */
	private class NetWorkingUpdate extends AsyncTask<String, Void, Void>
	{
		JSONArray	jsonArray	= null;
		
		int			type;
		
		public NetWorkingUpdate(int type)
		{
			
			this.type = type;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonparser = new JSONParser();
			// urls[0] is the full URL; a null array means the request failed and skips straight to
			// ending the refresh.
			jsonArray = jsonparser.getJSONFromUrl(urls[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void mresult)
		{
			if (jsonArray != null)
			{
				Log.e("jsonArray", jsonArray.toString());
				try
				{
					switch (type)
					{
					case TYPE_GET_CLIPS:
						if (jsonArray.length() > 0)
						{
							ArrayList<SoundInfo> categoryItemsDetails = new ArrayList<SoundInfo>();
							JSONObject json = new JSONObject();
							JSONArray details = null;
							SoundInfo mInfo = new SoundInfo();
							for (int i = 0; i < jsonArray.length(); i++)
							{
								json = jsonArray.getJSONObject(i);
								// Only the entry whose cat_name equals this screen's category
								// contributes items; the others are skipped.
								if (json.getString("cat_name").equals(cat))
								{
									details = json.getJSONArray("items");
									mInfo = new SoundInfo();
									if (details != null)
									{
										for (int j = 0; j < details.length(); j++)
										{
											mInfo = new SoundInfo();
											mInfo.setId(details.getJSONObject(j).getString("item_id"));
											mInfo.setName(details.getJSONObject(j).getString("item_name"));
											mInfo.setSoundText(details.getJSONObject(j).getString(
													"text"));
											mInfo.setLikes(details.getJSONObject(j).getString("like_count"));
											// updating uri info
											if (urlInfo.containsKey(mInfo.getName()))
											{
												mInfo.setUri(urlInfo.get(mInfo.getName()));
											}
											if (starInfo.containsKey(mInfo.getName()))
												mInfo.setStar(starInfo.get(mInfo.getName()));
											
											mInfo.setCategory(cat);
											categoryItemsDetails.add(mInfo);
										}
									}
								}
							}
							// An empty result keeps the current list; otherwise the maps are
							// reloaded, a new adapter replaces the old one and a new sync runs on
							// the fetched items.
							if (categoryItemsDetails.size() > 0)
							{
								DubShowApp.database.open();
								ArrayList<HashMap<String, String>> result = DubShowApp.database
										.getClipsItemsID(cat);
								sInfo = result.get(0);
								urlInfo = result.get(1);
								starInfo = result.get(2);
								DubShowApp.database.close();
								adapter = new DetailAdapter(categoryItemsDetails, false);
								list.setAdapter(adapter);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									new UpdateSounds(categoryItemsDetails)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								else
								{
									new UpdateSounds(categoryItemsDetails).execute();
								}
							}
						}
						break;
					
					default:
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Runs on success, failure or a JSON error, so the pull indicator always stops.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new GetDataTask(refreshView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				new GetDataTask(refreshView).execute();
			}
			
		}
	}
	
}
