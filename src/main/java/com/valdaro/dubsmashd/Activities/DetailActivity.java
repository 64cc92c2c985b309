/*
 * Shows one category's sounds in a list, first from the local database and then refreshed from the
 * server, and handles the per-item actions the list reports back. onCreate either fills the
 * adapter from cached rows or starts a NetWorking category fetch. That fetch turns the JSON into
 * SoundInfo objects and hands them to UpdateSounds, which syncs the database and rebuilds or
 * updates the adapter. Taps arrive in processAction, which starts the reporting, star, sound
 * download, effect or action-dialog flows. The name-keyed maps sInfo, urlInfo and starInfo and the
 * single waitDialog are shared by all these tasks and callbacks on the UI thread.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity{

	/**
	 * Also used as the Firebase event name logged in onCreate.
	 */
	public static String TAG = DetailActivity.class.getSimpleName();
	/**
	 * Prefix and separator that resIdToUri joins into a resource URI.
	 */
	public static final String ANDROID_RESOURCE = "android.resource://";
	public static final String FORESLASH = "/";

	FirebaseAnalytics firebaseAnalytics;
	DialogUtil dialogUtil;
	/**
	 * Set by processAction when a tapped sound should open in the effect screen after download.
	 * NetWorking reads it once the sound arrives, and clears it when it starts the effect
	 * pipeline, when the download fails or when the task is cancelled.
	 */
	boolean effectAfterFlag = false;
	/**
	 * Server base URL; each request is this prefix plus an endpoint suffix and an id, e.g.
	 * firstPart + GET_SOUND + "42".
	 */
	String firstPart = "";
	/**
	 * Maps sound name to the server id last stored in the database; an id mismatch marks a sound
	 * as changed on the server.
	 */
	HashMap<String, String> sInfo;
	/**
	 * Maps sound name to the local file path of its downloaded audio; a missing or empty value
	 * means no local copy is recorded.
	 */
	HashMap<String, String> urlInfo;
	/**
	 * Maps sound name to its star state as the string "true" or "false".
	 */
	HashMap<String, String> starInfo;
	HashMap<String, String> colorInfo;
	MyMPManager mediaManager;
	CopySoundTask copySoundTask;
	SaveAsM4ATask saveAsM4ATask;
	ImageView playButton;
	/**
	 * Category name from the launching intent; it keys the database queries here and becomes the
	 * header title.
	 */
	String cat = "";
	String catID = "";
	/**
	 * Header background colour string, replaced by the "color" extra when the intent has extras.
	 */
	String mColor = "#f6a09f";
	/**
	 * When set, a finished sound download starts playback at playAfterPosition instead of opening
	 * another screen.
	 */
	boolean playAfterFlag = false;
	int playAfterPosition = 0;
	Typeface font = null;
	SharedPreferences pref;
	/**
	 * True forces a server fetch with a progress bar, even for a category that is already cached.
	 */
	boolean updateRequested = false;
	boolean categorySeen = false;

	/**
	 * Single shared wait dialog; tasks only create a new one when this is null or hidden, so
	 * overlapping tasks share one visible dialog.
	 */
	Dialog waitDialog = null;
	Dialog simpleDialog;

	ReportInappropriate report;
	SetGetStar setGetStar;
	
	ListView list;
	TempSoundAdapter adapter;
	public Map<String,Integer> mColorMap;
	/**
	 * Maps each sound name to its index in the latest server array; it is passed to the adapter so
	 * the adapter can merge changes in place.
	 */
	HashMap<String, Integer> locations;
	ArrayList<String> mColors;
	ProgressBar progressBar;

	ShareMenu shareMenu;
	/**
	 * Latest sound-fetching task, kept so onPause and the cancel action can stop it.
	 */
	NetWorking getSound;
	
	/**
	 * Endpoint suffixes; each is appended to firstPart and followed by the category or audio id.
	 */
	public final String GET_CATEGORY_ITEMS = "GetItems?catID=";
	public final String GET_SOUND = "GetAudio?audio_id=";
	public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
	public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";
	
	/**
	 * Task types shared by NetWorking and SetGetStar; TYPE_GET_STAR is used for removing a star
	 * and is paired with RESET_STAR.
	 */
	public final int TYPE_GET_CATEGORY_ITEMS = 0;
	public final int TYPE_GET_SOUND = 1;
	public final int TYPE_SET_STAR = 2;
	public final int TYPE_GET_STAR = 3;
	public final int TYPE_DOWNLOAD = 4;
	public final int TYPE_SHARE = 5;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail);
		//Set Activity Open Event for FireBase Analytics
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action","open");
		firebaseAnalytics.logEvent(TAG,eParams);

		DubShowApp.seenOthers = true;
		this.dialogUtil = new DialogUtil(this);
		mediaManager = new MyMPManager();
		pref = getSharedPreferences("DubsmashD", 0);
		// Falls back to the built-in base URL when the stored value is missing or five characters
		// or shorter.
		this.firstPart = this.pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
		if ((this.firstPart == null) || (this.firstPart.length() <= 5)) 
		{
			this.firstPart = "http://203.0.113.10:9090/DubShow/";
		}
        this.populateMap();
		this.font = Typeface.createFromAsset(getAssets(),
				"fonts/iran_sans.ttf");
		this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
		list = (ListView)findViewById(R.id.lvCategory);
		list.setDividerHeight(1);
		// Without extras, cat and catID stay empty and the default header colour is kept.
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			this.cat = extras.getString("cat");
			this.catID = extras.getString("catID");
			this.updateRequested = extras.getBoolean("update");
			this.mColor = extras.getString("color");
		}
		
		this.mColors = new ArrayList<String>();
		// The seen flag and the colour list are read inside one open/close pair; the colours feed
		// the adapter.
		DubShowApp.database.open();
		this.categorySeen = DubShowApp.database.categorySeen(this.cat);
		colorInfo = new HashMap<String, String>();
		this.mColors = DubShowApp.database.getColors();
		DubShowApp.database.close();
		
		final ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
		// A seen category with no forced update shows its cached rows at once and refreshes
		// quietly; otherwise the list waits for the server.
		if(!updateRequested && categorySeen)
		{
			DubShowApp.database.open();
			infos.addAll(DubShowApp.database.getSounds(cat));
			ArrayList<HashMap<String,String>> result = DubShowApp.database.getSoundID(cat);
			sInfo = result.get(0);
			urlInfo = result.get(1);
			starInfo = result.get(2);
			DubShowApp.database.close();
			adapter = new TempSoundAdapter(getApplicationContext(),
					R.layout.item_trending, 
					infos, 
					false, 
					new AdapterInteractCallBack() {

						@Override
						public void onAction(Bundle extras, SoundInfo info) {
							processAction(extras, info);
						}

					}, 
					sInfo,
					urlInfo,
					starInfo,
					mColors,
					"detail");
			list.setAdapter(adapter);
			// bg tells the fetch to merge into this adapter. With no cached rows it is false, so
			// the progress bar shows and UpdateSounds builds a fresh adapter.
			boolean bg = true;
			if(infos.size() == 0)
				bg = false;
			if(isNetworkConnected())
			{
				// executeOnExecutor exists from API 11. The thread pool lets this fetch run beside
				// other AsyncTasks instead of queuing behind them on the default serial executor.
				if(android.os.Build.VERSION.SDK_INT >= 11)
				{
					new NetWorking(TYPE_GET_CATEGORY_ITEMS,null,bg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ this.firstPart+GET_CATEGORY_ITEMS+this.catID});
				}
				else
				{
					new NetWorking(TYPE_GET_CATEGORY_ITEMS,null,bg).execute(new String[]{ this.firstPart+GET_CATEGORY_ITEMS+this.catID});
				}
			}
		}
		else
		{
			// First visit or forced update: fetch from the server, or show whatever the database
			// holds when offline.
			if(isNetworkConnected())
			{
				if(android.os.Build.VERSION.SDK_INT >= 11)
				{
					new NetWorking(TYPE_GET_CATEGORY_ITEMS,null,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ this.firstPart+this.GET_CATEGORY_ITEMS+this.catID});
				}
				else
				{
					new NetWorking(TYPE_GET_CATEGORY_ITEMS,null,false).execute(new String[]{ this.firstPart+this.GET_CATEGORY_ITEMS+this.catID});
				}
			}
			else
			{
				DubShowApp.database.open();
				infos.addAll(DubShowApp.database.getSounds(cat));
				ArrayList<HashMap<String,String>> result = DubShowApp.database.getSoundID(cat);
				sInfo = result.get(0);
				urlInfo = result.get(1);
				starInfo = result.get(2);
				DubShowApp.database.close();
				adapter = new TempSoundAdapter(getApplicationContext(),
						R.layout.item_trending, 
						infos, 
						false, 
						new AdapterInteractCallBack() {

							@Override
							public void onAction(Bundle extras, SoundInfo info) {
								processAction(extras, info);
							}

						}, 
						sInfo,
						urlInfo,
						starInfo,
						mColors,
						"detail");
				list.setAdapter(adapter);
			}
		}
		ImageView back = (ImageView)findViewById(R.id.ivBack);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.rlHeader);
		TextView headerTitle = (TextView)findViewById(R.id.tvTitle);
		headerTitle.setTypeface(this.font);
		// Header colour and title are applied only when the category name has a non-space
		// character.
		if((cat != null) && (cat.replace(" ", "").length() > 0))
		{
			try
			{
				// parseColor throws IllegalArgumentException for an unparseable string; the catch
				// leaves the layout's own background in place.
				headerLayout.setBackgroundColor(Color.parseColor(this.mColor));
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			headerTitle.setText(this.cat);
		}
	}

	public static Uri resIdToUri(Context context, int resId) {
		return Uri.parse(ANDROID_RESOURCE + context.getPackageName() + FORESLASH + resId);}


	@Override
	protected void onPause() {
		// Stops playback and hides the wait dialog so neither outlives the visible screen.
		mediaManager.stop();
		if((waitDialog != null) && (waitDialog.isShowing()))
		{
			waitDialog.dismiss();
		}
		// A cancelled fetch does not reach onPostExecute, so it will not start playback or another
		// screen after the user left; its onCancelled clears effectAfterFlag instead.
		if(getSound != null)
		{
			try{
				getSound.cancel(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Pushes the current maps into the adapter, since fetches and star changes may have
		// replaced or updated them while the adapter held older references.
		if(adapter != null)
		{
			adapter.setData(
					sInfo,
					urlInfo,
					starInfo);
			adapter.notifyDataSetChanged();
		}
	}

    /**
     * Fills the public name-to-colour-resource map with fixed entries.
     */
    public void populateMap() 
    {
        this.mColorMap = new HashMap<String, Integer>();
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
     * Each call builds a new dialog and replaces waitDialog; callers check isShowing first so only
     * one is shown.
     */
    public void showWaitDialog(Context context)
    {
    	this.waitDialog = new Dialog(context);
    	this.waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.waitDialog.setContentView(R.layout.dialog_wait);
    	TextView titleTextView = (TextView)this.waitDialog.findViewById(R.id.tvTitle);
    	titleTextView.setTypeface(this.font);
    	this.waitDialog.show();
    }
    
	/**
	 * Returns true when the active network is connected. It does not check that the server is
	 * reachable.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network.
		if (ni == null)
		{
			return false;
		}
		else
		{
			return ni.isConnected();	
		}
	}

	/**
	 * Decides whether the sound must be downloaded. With iFlag set, a sound whose stored id
	 * differs from inf's id is refetched even if a file is on disk: sInfo {"x":"5"} and inf id "6"
	 * gives true. Otherwise the answer depends only on urlInfo holding a non-empty path whose file
	 * exists and exceeds 10000 bytes.
	 */
	public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag)
	{
		boolean shouldGetFromInternet;
		if(iFlag)
		{
			if(this.sInfo.containsKey(inf.getName())) /** if sound exists **/
			{
				if(this.sInfo.get(inf.getName()).equals(inf.getId()))
				{
					if((this.urlInfo.get(inf.getName()) != null) && (this.urlInfo.get(inf.getName()).length() > 0)) /** No Change on Version **/
					{
						if(this.exists(this.urlInfo.get(inf.getName()))){
							shouldGetFromInternet = false;
						}
						else{
							shouldGetFromInternet = true;
						}
					}
					else
					{
						shouldGetFromInternet = true;
					}
				}
				else
				{
					shouldGetFromInternet = true;
				}
			}
			else
			{
				// A name missing from sInfo can still have a local file recorded in urlInfo, and
				// that file then counts.
				if((this.urlInfo.get(inf.getName()) != null) && (this.urlInfo.get(inf.getName()).length() > 0)) 
				{
					if(this.exists(this.urlInfo.get(inf.getName()))){
						shouldGetFromInternet = false;
					}
					else{
						shouldGetFromInternet = true;
					}
				}
				else
				{
					shouldGetFromInternet = true;
				}
			}
		}   

		else
		{			
			if((this.urlInfo.get(inf.getName()) != null) && (this.urlInfo.get(inf.getName()).length() > 0)) 
			{
				if(this.exists(this.urlInfo.get(inf.getName()))){
					shouldGetFromInternet = false;
				}
				else{
					shouldGetFromInternet = true;
				}
			}
			else
			{
				shouldGetFromInternet = true;
			}    			
		}
		return shouldGetFromInternet;
	}

	/**
	 * A file counts only when it exists and is larger than 10000 bytes, so an 8000-byte partial
	 * download is treated as missing.
	 */
	public boolean exists(String fileUri)
	{
		File source = new File(fileUri);
		if((source.exists()) && (Integer.parseInt(String.valueOf(source.length())) > 10000))    	
		{
			return true;
		}

		return false;
	}

	/**
	 * Formats a count for display. Values below 1000 are returned exactly as given ("12" stays
	 * "12"); larger ones are divided and rounded to one decimal with a K or M suffix.
	 */
	public String numberToDisplay(String number)
	{
		String resultString = "";
		// Double.valueOf throws NumberFormatException for a non-numeric string, and nothing here
		// catches it.
		Double num = Double.valueOf(number);
		if (num < 1000d) 
		{
			resultString = number;
		} 
		else if (num >= 1000d && num < 1e6) 
		{
			Double  d = num / 1e3;
			// HALF_DOWN rounds an exact tie down: 1250 gives 1.25, then 1.2, then "1.2K"; 1260
			// gives "1.3K"; 2500000 gives "2.5M".
			BigDecimal 	toBeTruncated  =  new  BigDecimal(d);
			Double truncatedDouble = toBeTruncated.setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = String.valueOf(truncatedDouble)+"K";
		}
		else if (num >= 1e6) 
		{
			Double  d = num / 1e6;
			BigDecimal 	toBeTruncated  =  new  BigDecimal(d);
			Double truncatedDouble = toBeTruncated.setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = String.valueOf(truncatedDouble)+"M";
		}
		return resultString;
	}
	
	/**
	 * Copies the file at muri to DubShow/temp/ts.m4a on external storage, overwriting any earlier
	 * copy, and returns that path. Read or write failures return an empty string, while a missing
	 * source file throws FileNotFoundException.
	 */
	public String saveAs(String muri) throws FileNotFoundException 
	{
		String s = "";
		FileInputStream fIn = new FileInputStream(new File(muri));
		byte[] buffer;
		try {
			// The buffer is sized by available(). read may return fewer bytes than asked for, so
			// the loop keeps reading until the buffer is full or read returns nothing.
			buffer = new byte[fIn.available()];
			int off = 0, n;
			while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) off += n;
		} catch (IOException e1) 
		{
			return s;
		}
		finally
		{
			try { fIn.close(); } catch (IOException e2) {}
		}
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		boolean exists = (new File(path)).exists();
		// mkdirs also creates any missing parent folders.
		if (!exists){new File(path).mkdirs();}
		String filename = "ts.m4a";
		FileOutputStream save = null;
		try 
		{
			save = new FileOutputStream(path + filename);
			save.write(buffer);
			save.flush();
			save.close();
		}
		catch (FileNotFoundException e) 
		{
			return s;
		} 
		catch (IOException e)
		{
			try {
				if (save != null) save.close();
			} catch (IOException e2) {}
			return s;
		}
		s = path+filename;
		return s;    	
	}

	public String getRandomColor()
	{
		// Falls back to "#1a1a1a" when no colours are stored.
		Random r= new Random();
		String s;
		if(mColors.size() != 0)
		{
			// Negative values are flipped before the modulo; for example, -17 with five colours
			// gives 17 % 5 = 2.
			int random = r.nextInt();
			if (random < 0) {
				random *= -1;
			}
			int index = random%mColors.size();
			s = mColors.get(index);
		}
		else
		{
			s = "#1a1a1a";
		}
		return s;		
	}
	
	/**
	 * Shows a confirm dialog; confirming sends an inappropriate-content report for id after a 200
	 * ms delay. With sendData false, the confirm button is hidden and cancel gets the confirm
	 * button's text, so the dialog only informs.
	 */
	public void showConfirmDialog(Context context, 
			String title, 
			String message, 
			final String id,
			boolean sendData)
	{
		simpleDialog = new Dialog(context);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
		TextView titleTextView = (TextView)simpleDialog.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView)simpleDialog.findViewById(R.id.tvMessage);

		messageTextView.setText(message);
		titleTextView.setText(title);

		messageTextView.setTypeface(this.font);
		titleTextView.setTypeface(this.font);
		ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
		okay.setText("تایید");
		ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
		cancel.setText("لغو");
		changeFonts(okay);
		changeFonts(cancel);
		okay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The Handler is created on the UI thread, so the delayed dismissal and the report
				// start run there too; connectivity is checked again when the delay fires.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						simpleDialog.dismiss();
						if(isNetworkConnected())
						{
							Log.e("Report URL",firstPart+"InappropriateReport?audio_id="+id);
							if(android.os.Build.VERSION.SDK_INT >= 11)
							{
								report = new ReportInappropriate(id);
								report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ firstPart+"InappropriateReport?audio_id="+id});
							}
							else
							{
								report = new ReportInappropriate(id);
								report.execute(new String[]{ firstPart+"InappropriateReport?audio_id="+id});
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

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						simpleDialog.dismiss();
					} 
				}, 200); 			}
		});
		if(!sendData)
		{
			cancel.setText("تایید");
			okay.setVisibility(View.GONE);
		}
		simpleDialog.show();
	}

	/**
	 * Walks the view tree depth-first, setting the shared font on each TextView child and
	 * recursing into nested groups. The flat buttons are passed in here as ViewGroups.
	 */
	protected void changeFonts(ViewGroup root) 
	{
		for(int i = 0; i < root.getChildCount(); i++) 
		{
			View v = root.getChildAt(i);
			if(v instanceof TextView) 
			{
				((TextView)v).setTypeface(this.font);
			}
			else if(v instanceof Button) 
			{
				((Button)v).setTypeface(font);
			}
			else if(v instanceof CheckBox) 
			{
				((CheckBox)v).setTypeface(font);
			}
			else if(v instanceof ViewGroup) 
			{changeFonts((ViewGroup)v);}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the player, then cancels the star, conversion and copy tasks so their
		// completion callbacks do not run on a destroyed activity.
		this.mediaManager.onDestroy();
		if(this.setGetStar != null)
		{
			try{
				this.setGetStar.cancel(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(this.saveAsM4ATask != null)
		{
			try{
				this.saveAsM4ATask.cancel(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(this.copySoundTask != null)
		{
			try{
				this.copySoundTask.cancel(true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Dialogs are dismissed so they are not left attached to the closing window; any exception
		// from that is ignored so super.onDestroy() still runs.
		try{
			if(this.waitDialog != null)
			{
				if(this.waitDialog.isShowing())
				{
					this.waitDialog.dismiss();
				}
			}
		}catch(Exception e){}
		try{
			if(this.simpleDialog != null)
			{
				if(this.simpleDialog.isShowing())
				{
					this.simpleDialog.dismiss();
				}
			}
		}catch(Exception e){}
		super.onDestroy();
	}
	
	/**
	 * Dispatches adapter callbacks on the KEY_WHICH_ONE extra: 0 report, 1 add or remove a star, 2
	 * fetch a sound, 3 cancel that fetch, 4 open a local sound in the effect screen, 5 show the
	 * more-actions dialog. Other values do nothing.
	 */
	@SuppressLint("NewApi")
	public void processAction(Bundle extras, final SoundInfo info)
	{
		// getInt returns 0 when the key is absent, which selects the report branch.
		Integer index = extras.getInt(SoundDetailHolder.KEY_WHICH_ONE);
		switch(index)
		{
		case 0: /** Report **/
			String title = extras.getString(SoundDetailHolder.KEY_DIALOG_TITLE);
			String context = extras.getString(SoundDetailHolder.KEY_DIALOG_CONTEXT);
			String id = extras.getString(SoundDetailHolder.KEY_DIALOG_SOUND_ID);
			boolean sendData = extras.getBoolean(SoundDetailHolder.KEY_DIALOG_SEND_DATA);
			this.showConfirmDialog(
					this,
					title,
					context,
					id,
					sendData);
			break;
		case 1: /** Set/Get Star/Like **/
			Integer setOrGet = extras.getInt(SoundDetailHolder.KEY_TASK_TYPE);
			// Any task type other than these two starts no request.
			if(setOrGet == TYPE_SET_STAR) /** Set Star**/
			{
				this.setGetStar = new SetGetStar(TYPE_SET_STAR,info);
				if(CommonTasks.isExecutorPoolAvailable()){
					this.setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ this.firstPart+SET_STAR+info.getId()});
				}
				else
				{
					this.setGetStar.execute(new String[]{ this.firstPart+SET_STAR+info.getId()});
				}
			}
			else if(setOrGet == TYPE_GET_STAR) /** Reset Star**/
			{
				this.setGetStar = new SetGetStar(TYPE_GET_STAR,info);
				if(CommonTasks.isExecutorPoolAvailable()){
					this.setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ this.firstPart+this.RESET_STAR+info.getId()});
				}
				else
				{
					this.setGetStar.execute(new String[]{ this.firstPart+this.RESET_STAR+info.getId()});
				}
			}
			break;
		case 2: /** PlayAfter **/		
			// Play-after takes priority. effectAfterFlag is read from the extras only when
			// play-after is off, and if its key is missing the earlier value is kept.
			if(extras.containsKey(SoundDetailHolder.KEY_TASK_PLAYAFTER))
			{
				this.playAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_PLAYAFTER);
				if(extras.containsKey(SoundDetailHolder.KEY_TASK_POSITION))
				{
					playAfterPosition = extras.getInt(SoundDetailHolder.KEY_TASK_POSITION);
				}
			}
			else
			{
				this.playAfterFlag = false;
			}
			
			if(!this.playAfterFlag)
			{	
				if(extras.containsKey(SoundDetailHolder.KEY_TASK_EFFECTAFTER))
				{
					this.effectAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_EFFECTAFTER);
				}
			}
			
			// Both the URL and the sound name are passed; doInBackground hands them to
			// DownloadSound.
			boolean or = extras.getBoolean(SoundDetailHolder.KEY_TASK_ONRESUME);
			this.getSound = new NetWorking(TYPE_GET_SOUND,info,or);
			if(CommonTasks.isExecutorPoolAvailable()){
				this.getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ this.firstPart+this.GET_SOUND+info.getId(),info.getName()});
			}
			else
			{
				this.getSound.execute(new String[]{ this.firstPart+this.GET_SOUND+info.getId(),info.getName()});
			}
			break;
		case 3: /** Cancel Task**/
			if(this.getSound != null)
			{
				try{
					this.getSound.cancel(true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			break;
		case 4: /** Effect After **/
			String uri = extras.getString(SoundDetailHolder.KEY_TASK_URI);
			
			// Two-stage pipeline: SaveAsM4ATask converts the file at uri, then saveSongAsWAV
			// writes a WAV whose path opens EffectActivity. An empty path at either stage ends in
			// an error toast. The wait dialog is shown in processPrepare and dismissed at either
			// end.
			this.saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
				@Override
				public void processFinish(String path) {
					if((path == null) || (path.equals("")))
					{
						if(DetailActivity.this.waitDialog != null && waitDialog.isShowing())
							DetailActivity.this.waitDialog.dismiss();
						dialogUtil.showToast("خطا در پردازش صدا");
					}
					else
					{
						CommonTasks commonTasks = new CommonTasks(DetailActivity.this.getApplicationContext());
						commonTasks.saveSongAsWAV(
								path,
								new CommonTasks.OnStart() {
									@Override
									public void onAction() {
										Log.e("saveSong", "start");
									}
								},
								new CommonTasks.OnFinish() {
									@Override
									public void onAction(String path) {
										Log.e("saveSong", "end. path:" + path);
										if (DetailActivity.this.waitDialog != null && waitDialog.isShowing())
											DetailActivity.this.waitDialog.dismiss();

										if ((path == null) || (path.equals(""))) {
											dialogUtil.showToast("خطا در پردازش صدا");
										} else {
											Intent intent = new Intent(DetailActivity.this, EffectActivity.class);
											intent.putExtra("soundId", info.getId());
											intent.putExtra("soundName", info.getName());
											intent.putExtra("KEY_PATH_AUDIO", path);
											startActivity(intent);
										}
									}
								});
					}
				}
			}, new SaveAsM4ATask.SaveAsTaskPrepare()
			{
				@Override
				public void processPrepare() {
					waitDialog = dialogUtil.getWaitDialog();
					waitDialog.show();
				}
			});
			
			if(CommonTasks.isExecutorPoolAvailable()){
				this.saveAsM4ATask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[]{
								uri
						}
						);
			}
			else
			{
				this.saveAsM4ATask.execute(
						new String[]{
								uri
						}
						);
			}
			break;
		case 5: /** ShowActionDialog **/
			// The download decision and the local path both come from the extras; showActionDialog
			// does not recompute them.
			String audioPathSD = extras.getString(SoundDetailHolder.KEY_TASK_URI);
			boolean shouldGetFromInternet = extras.getBoolean(SoundDetailHolder.KEY_SHOULD_GET_FROM_INTERNET);
			this.showActionDialog(this, info, shouldGetFromInternet, audioPathSD);
			break;
		}
	}
	
	/**
	 * Shows download, share and report options for one sound. Download and share both require a
	 * network connection, even when the sound is copied from a local file. When
	 * shouldGetFromInternet is set they fetch with NetWorking; otherwise they reuse an already
	 * exported copy or make one with CopySoundTask.
	 */
	public void showActionDialog(Context context, final SoundInfo inf, final boolean shouldGetFromInternet, final String audioPathSD)
	{
		simpleDialog = new Dialog(context,R.style.Theme_Transparent);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_more_action);
		LinearLayout root = (LinearLayout)simpleDialog.findViewById(R.id.root);
		FontUtil.changeFonts(context, root);
		LinearLayout downloadLayout = (LinearLayout)simpleDialog.findViewById(R.id.llDownload);
		LinearLayout shareLayout = (LinearLayout)simpleDialog.findViewById(R.id.llShare);
		LinearLayout reportLayout = (LinearLayout)simpleDialog.findViewById(R.id.llReport);
		
		downloadLayout.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				simpleDialog.dismiss();
				if(!CommonTasks.isNetworkConnected())
				{
					Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
				}
				else
				{
					if(shouldGetFromInternet)
					{
						getSound = new NetWorking(TYPE_DOWNLOAD, inf, false);
						if(CommonTasks.isExecutorPoolAvailable()){
							getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ firstPart+GET_SOUND+inf.getId(),inf.getName()});
						}
						else
						{
							getSound.execute(new String[]{ firstPart+GET_SOUND+inf.getId(),inf.getName()});
						}
					}
					else
					{
						// CommonTasks.downloaded(id) reports that an exported copy already exists,
						// so only the toast is shown.
						if(CommonTasks.downloaded(inf.getId())) /** Already Downloaded **/
						{
							Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
						}
						else
						{
							// Copies the local file at audioPathSD under the sound id; the wait
							// dialog is reused if one is already showing.
							copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
								@Override
								public void processFinish(String audioPathExternal) {
									if (DetailActivity.this.waitDialog != null && waitDialog.isShowing())
										DetailActivity.this.waitDialog.dismiss();
									if ((audioPathExternal == null) || (audioPathExternal.equals(""))) {
										Toast.makeText(getApplicationContext(), "دانلود نشد", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
									}
								}
							}, new CopySoundTask.CopyTaskPrepare()
							{
								@Override
								public void processPrepare() {
									if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing())) {
										waitDialog = dialogUtil.getWaitDialog();
										waitDialog.show();
									}
								}
							});
							
							if(CommonTasks.isExecutorPoolAvailable()){
								copySoundTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]{
												audioPathSD,
												inf.getId()
										}
										);
							}
							else
							{
								copySoundTask.execute(
										new String[]{
												audioPathSD,
												inf.getId()
										}
										);
							}
						}
					}
				}
			}
		});
		shareLayout.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				simpleDialog.dismiss();
				if(!CommonTasks.isNetworkConnected())
				{
					Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
				}
				else
				{
					if(shouldGetFromInternet)
					{
						getSound = new NetWorking(TYPE_SHARE,inf, false);
						if(CommonTasks.isExecutorPoolAvailable()){
							getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ firstPart+GET_SOUND+inf.getId(),inf.getName()});
						}
						else
						{
							getSound.execute(new String[]{ firstPart+GET_SOUND+inf.getId(),inf.getName()});
						}
					}
					else
					{
						// An existing exported copy is shared straight from its share path without
						// copying.
						if(CommonTasks.downloaded(inf.getId())) /** Already Downloaded **/
						{
							shareMenu = new ShareMenu(DetailActivity.this, DetailActivity.this, CommonTasks.getSharePath(inf.getId()),
									new ShareMenu.MenuResponse() {
										@Override
										public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
											if(success)
											{
												startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
											}
											else
											{
												Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
											}
										}
									});
							shareMenu.show();
						}
						else
						{
							copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
								@Override
								public void processFinish(String audioPathExternal) {
									if (DetailActivity.this.waitDialog != null && waitDialog.isShowing())
										DetailActivity.this.waitDialog.dismiss();
									if ((audioPathExternal == null) || (audioPathExternal.equals(""))) {
										Toast.makeText(getApplicationContext(), "خطا در اشتراک گذاری، دوباره تلاش کنید", Toast.LENGTH_LONG).show();
									} else {
										// The share menu gets the exported path; a chooser opens
										// on success, otherwise the menu's message is toasted.
										shareMenu = new ShareMenu(DetailActivity.this, DetailActivity.this, audioPathExternal,
												new ShareMenu.MenuResponse() {
													@Override
													public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
														if(success)
														{
															startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
														}
														else
														{
															Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
														}
													}
												});
										shareMenu.show();
									}
								}
							}, new CopySoundTask.CopyTaskPrepare()
							{
								@Override
								public void processPrepare() {
									if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing())) {
										waitDialog = dialogUtil.getWaitDialog();
										waitDialog.show();
									}
								}
							});

							if(CommonTasks.isExecutorPoolAvailable()){
								copySoundTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]{
												audioPathSD,
												inf.getId()
										}
										);
							}
							else
							{
								copySoundTask.execute(
										new String[]{
												audioPathSD,
												inf.getId()
										}
										);
							}
						}
					} 
				}
			}
		});
		reportLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports are recorded by id in the database once the server accepts them, so
				// reporting the same sound again only shows a toast.
				DubShowApp.database.open();
				boolean reportExists = DubShowApp.database.reportExists(inf.getId());
				DubShowApp.database.close();
				if(!reportExists){
					if(CommonTasks.isNetworkConnected())
					{
						// Connectivity is checked now and again when the 200 ms delay fires; the
						// dialog closes in every branch.
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								simpleDialog.dismiss();
								if(isNetworkConnected())
								{
									Log.e("Report URL",firstPart+"InappropriateReport?audio_id="+inf.getId());
									if(android.os.Build.VERSION.SDK_INT >= 11)
									{
										report = new ReportInappropriate(inf.getId());
										report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ firstPart+"InappropriateReport?audio_id="+inf.getId()});
									}
									else
									{
										report = new ReportInappropriate(inf.getId());
										report.execute(new String[]{ firstPart+"InappropriateReport?audio_id="+inf.getId()});
									}
								}
								else
								{
									Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
								}
							} 
						}, 200); 
					}
					else
					{
						simpleDialog.dismiss();
						Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					simpleDialog.dismiss();
					Toast.makeText(getApplicationContext(), "شما قبلا این آیتم را گزارش کرده اید.", Toast.LENGTH_LONG).show();
				}
			}
		});
		simpleDialog.show();
	}
	
	/**
	 * Sends one report request and, when "success" is true, stores reportedId locally and shows a
	 * toast. A null response gives a connection-error toast; a response without a true "success"
	 * shows nothing.
	 */
	private class ReportInappropriate extends AsyncTask<String, Void, Void>
	{
		JSONObject jsonObject = null;
		String reportedId = "";

		public ReportInappropriate(String id)
		{
			reportedId = id;
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Reuses a visible wait dialog rather than stacking another.
			if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing()))
			{
				showWaitDialog(DetailActivity.this);
			}		
		}
		@Override
		protected Void doInBackground(String... urls) {
			JSONParser parser = new JSONParser();
			// Runs off the UI thread; only the parsed object is kept for onPostExecute.
			jsonObject = parser.getJSONFrom(urls[0]);		        
			return null;
		}	

		@Override
		protected void onPostExecute(Void result) 
		{
			if(jsonObject != null)
			{
				try {
					Log.e("Result Report: ",jsonObject.toString());					
					if(jsonObject.has("success"))
					{
						if(jsonObject.getBoolean("success"))
						{
							DubShowApp.database.open();
							DubShowApp.database.insertReport(reportedId);
							DubShowApp.database.close();
							Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			else
			{
				Toast.makeText(getApplicationContext(), "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
			}
			// Dismisses the wait dialog after either outcome; a JSONException is logged and still
			// reaches this point.
			if((waitDialog != null) && (waitDialog.isShowing()))
			{
				waitDialog.dismiss();
			}
			
		}
	}
	
	/**
	 * Adds or removes this sound's star on the server. On success, starInfo and the database row
	 * get "true" for TYPE_SET_STAR or "false" for TYPE_GET_STAR, and the adapter is refreshed with
	 * the new map.
	 */
	private class SetGetStar extends AsyncTask<String, Void, Void>
	{
		JSONObject jsonObject = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		int type;

		public SetGetStar(int t,SoundInfo i)
		{
			type = t;
			inf = i;
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing()))
			{
				showWaitDialog(DetailActivity.this);
			}		
		}
		@Override
		protected Void doInBackground(String... urls) {
			JSONParser jsonparser = new JSONParser();
			jsonObject = jsonparser.getJSONFrom(urls[0]);  	        
			return null;
		}	

		@Override
		protected void onPostExecute(Void result) 
		{
			if(jsonObject != null)
			{
				if(MainActivity.debug)Log.e("jsonObject",jsonObject.toString());
				try {
					switch(type)
					{
					case TYPE_SET_STAR:
						if(jsonObject.has("success"))
						{
							if(jsonObject.getBoolean("success"))
							{
								starInfo.put(inf.getName(), "true");
								DubShowApp.database.open();
								// The likes string is passed exactly as stored on inf, in the
								// "<count>-<uploader>" form built by NetWorking; the count is not
								// changed here.
								DubShowApp.database.updateSoundStar(inf.getName(), "true", inf.getLikes());
								DubShowApp.database.close();
								if(adapter != null)
								{
									adapter.setSTARINFO(starInfo);
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case TYPE_GET_STAR:
						if(jsonObject.has("success"))
						{
							if(jsonObject.getBoolean("success"))
							{
								starInfo.put(inf.getName(), "false");
								DubShowApp.database.open();
								DubShowApp.database.updateSoundStar(inf.getName(), "false",inf.getLikes());
								DubShowApp.database.close();
								if(adapter != null)
								{
									adapter.setSTARINFO(starInfo);
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}		
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			else
			{
				Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
			}
			try{
				if((waitDialog != null) && (waitDialog.isShowing()))
				{
					waitDialog.dismiss();
				}
			}catch(IllegalArgumentException e){}
			catch(Exception e){}
			finally{
				// Clearing the field makes the next task build a fresh dialog.
				waitDialog = null;
			}
		}
	}
	
	/**
	 * Syncs the database with the server list for cat, then reloads the maps and updates the list.
	 * The database is opened in onPreExecute and stays open through doInBackground until
	 * onPostExecute closes it.
	 */
	private class UpdateSounds extends AsyncTask<Void,Void,Void>
	{
		ArrayList<SoundInfo> infos = null;
		// Copies of the maps taken on the UI thread, so the background loop never shares a map
		// with the list's taps
		HashMap<String, String> ids, uris;
		ArrayList<String> dInfos = null;
		boolean bgFlag = false;

		public UpdateSounds(ArrayList<SoundInfo> inf, boolean bg) {
			this.infos = inf;
			this.bgFlag = bg;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ids = new HashMap<String, String>(sInfo);
			uris = new HashMap<String, String>(urlInfo);
			DubShowApp.database.open();
		}
		/**
		 * Known names are updated, with the changed flag true when the server id differs, and
		 * unknown names are inserted. Then each name in the uris snapshot that the server no
		 * longer lists and that has no local file is removed. Example: cached a, b, c where only c
		 * has a file, server sends a and d: b is removed, c is kept and d is inserted.
		 */
		@Override
		protected Void doInBackground(Void... urls) {
			ArrayList<String> usedNames = new ArrayList<String>();
			dInfos = new ArrayList<String>();
			SoundInfo inf = new SoundInfo();
			for(int i=0 ; i < infos.size(); i++)
			{
				inf = infos.get(i);
				if(ids.containsKey(inf.getName())) /** if sound exists **/
				{
					usedNames.add(inf.getName());
					if(ids.get(inf.getName()).equals(inf.getId())) /** if sound has not updated/changed **/
					{
						// ids is only this task's snapshot; the activity's maps are rebuilt from
						// the database in onPostExecute.
						ids.put(inf.getName(), inf.getId());
						DubShowApp.database.updateSound(inf,false);
					}
					else /** if sound has updated/changed **/
					{
						ids.put(inf.getName(), inf.getId());
						DubShowApp.database.updateSound(inf,true);
					}
				}
				else
				{
					usedNames.add(inf.getName());
					ids.put(inf.getName(), inf.getId());
					DubShowApp.database.insertSound(inf);
				}
			}   
			
			ArrayList<String> k = new ArrayList<String>();
			Set<String> keys = uris.keySet();
			k.addAll(keys);
			for(int i=0 ; i < k.size(); i++)
			{
				String deletedOnes = k.get(i);
				if(!usedNames.contains(deletedOnes))
				{
					if((uris.get(deletedOnes) == null) ||  (uris.get(deletedOnes).length() <= 0)) /** its not in external **/
					{
						dInfos.add(deletedOnes);	        
						DubShowApp.database.removeSound(deletedOnes);
					}
				}
			}		 
			
			return null;
		}
		@Override
		protected void onPostExecute(Void mresult) 
		{
			// Reloads from the database, so the maps reflect the inserts, updates and removals
			// just made.
			ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
			infos.addAll(DubShowApp.database.getSounds(cat));
			ArrayList<HashMap<String,String>> result = DubShowApp.database.getSoundID(cat);
			sInfo = result.get(0);
			urlInfo = result.get(1);
			starInfo = result.get(2);
			DubShowApp.database.close();
			// In the foreground case a new adapter replaces the list's adapter. In the background
			// case the existing adapter, already merged by NetWorking, just gets the new maps.
			if(!this.bgFlag)
			{
				DetailActivity.this.adapter = new TempSoundAdapter(getApplicationContext(),
						R.layout.item_trending, 
						infos, 
						true, 
						new AdapterInteractCallBack() {
							@Override
							public void onAction(Bundle extras, SoundInfo info) {
								processAction(extras, info);
							}

						}, 
						DetailActivity.this.sInfo,
						DetailActivity.this.urlInfo,
						DetailActivity.this.starInfo,
						mColors,
						"detail");
				DetailActivity.this.list.setAdapter(DetailActivity.this.adapter);
			}
			else
			{
				if(adapter != null)
				{
					DetailActivity.this.adapter.setData(
							DetailActivity.this.sInfo,
							DetailActivity.this.urlInfo,
							DetailActivity.this.starInfo);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Runs one server request by type: the category item list, a sound for playback or effects, or
	 * a sound for download or share. onPostExecute then continues the matching flow on the UI
	 * thread. inf is null for the category fetch, and only the sound types read it.
	 */
	private class NetWorking extends AsyncTask<String, Void, Void>
	{
		JSONArray jsonArray = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		String playingPath = "";
		boolean background = false;
		int type;

		public NetWorking(int t,SoundInfo i,boolean bg)
		{
			type = t;
			inf = i;
			this.background = bg;
		}
		@Override
		protected void onCancelled()
		{
			// Only a sound fetch resets the effect flag, so a cancelled download cannot trigger
			// the effect pipeline later.
			if(type == TYPE_GET_SOUND)
				DetailActivity.this.effectAfterFlag = false;
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Sound fetches show the wait dialog. The category fetch shows the progress bar unless
			// it runs in the background, and it reloads the maps so the merge and the UpdateSounds
			// snapshot start from current data.
			if((type == TYPE_GET_SOUND) || (type == TYPE_DOWNLOAD) || (type == TYPE_SHARE))
			{
				if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing()))
				{
					showWaitDialog(DetailActivity.this);
				}		
			}
			else
			{
				if(!this.background)
					progressBar.setVisibility(View.VISIBLE);
				DubShowApp.database.open();
				ArrayList<HashMap<String,String>> result = DubShowApp.database.getSoundID(cat);
				sInfo = result.get(0);
				urlInfo = result.get(1);
				starInfo = result.get(2);
				DubShowApp.database.close();
			}	        
		}
		@Override
		protected Void doInBackground(String... urls) {
			JSONParser jsonparser = new JSONParser();
			if(type == TYPE_GET_SOUND) /** Just Download Sound and Do not Return JSON **/
			{
				// DownloadSound receives the URL and the sound name; the returned path, possibly
				// empty, becomes inf's uri.
				path = jsonparser.DownloadSound(urls[0],urls[1]);
				inf.setUri(path);
			}
			else if((type == TYPE_DOWNLOAD) || (type == TYPE_SHARE)) /** Just Download Sound and Do not Return JSON **/
			{
				// Download and share fetch by id through DownloadSoundWithExtension.
				path = jsonparser.DownloadSoundWithExtension(urls[0], this.inf.getId(), false);
				inf.setUri(path);
			}
			else
				jsonArray = jsonparser.getJSONFromUrl(urls[0]);       

			return null;
		}	

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) 
		{
			// jsonArray is set only by the category fetch.
			if(jsonArray != null)
			{
				if(MainActivity.debug)Log.e("jsonArray",jsonArray.toString());
				try {
					switch(type)
					{
					case TYPE_GET_CATEGORY_ITEMS:
						// An empty array changes nothing here; the progress bar is still hidden by
						// the final branch.
						if(jsonArray.length() > 0) /** Return Items **/
						{
							DetailActivity.this.locations = new HashMap<String, Integer>();
							ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
							JSONObject json = new JSONObject();
							for(int i=0; i <jsonArray.length(); i++)
							{
								json = jsonArray.getJSONObject(i);
								SoundInfo info = new SoundInfo();
								info.setId(json.getString("id"));
								info.setName(json.getString("name"));
								// Likes are stored as like_count and uploader_name joined by a
								// hyphen; for example, 12 and u1 give "12-u1".
								info.setLikes(json.getString("like_count")+"-"+json.getString("uploader_name"));
								info.setCategory(cat);
								infos.add(info);
								DetailActivity.this.locations.put(info.getName(), i);
							}
							// In the background case the visible adapter is merged now and the
							// database is synced afterwards; otherwise UpdateSounds builds a new
							// adapter when it finishes.
							if(this.background)
							{
								if(adapter != null)
								{
									adapter.setData(
											DetailActivity.this.sInfo,
											DetailActivity.this.urlInfo,
											DetailActivity.this.starInfo);
									adapter.processChanges(
											infos,
											DetailActivity.this.locations);
								}
								new UpdateSounds(infos,true).execute();
							}
							else
							{
								new UpdateSounds(infos,false).execute();
							}	 
						}
						break;
					}			
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			if(type == TYPE_GET_SOUND) /** Get Sound **/
			{
				// A path that is empty after removing spaces counts as a failure.
				if((inf.getUri() != null) && (inf.getUri().replace(" ", "").length() > 0)) 
				{
					// The new path goes into the database and urlInfo before any follow-up runs,
					// so later taps find the file.
					DubShowApp.database.open();
					DubShowApp.database.updateSoundUri(inf.getName(),inf.getUri());
					DetailActivity.this.urlInfo.put(inf.getName(),inf.getUri());
					DubShowApp.database.close();
					if(playAfterFlag)
					{
						try{
							if((waitDialog != null) && (waitDialog.isShowing()))
							{
								waitDialog.dismiss();
							}
						}catch(IllegalArgumentException e){}
						catch(Exception e){}
						finally{
							waitDialog = null;
						}
						// Plays the downloaded file from playAfterPosition. The three callbacks
						// refresh the list, open the editing screen with the path, id and name,
						// and push the updated path map to the adapter.
						mediaManager.start(
								DetailActivity.this.getApplicationContext(), 
								Uri.parse(urlInfo.get(inf.getName())),
								playAfterPosition,
								"detail",
								new AdapterCallBack() {
									@Override
									public void onAction() {
										if(adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
								}, 
								new AdapterCallBack() {
									@Override
									public void onAction() {
										Intent i;
										// KitKatMain serves API 16 and above; GingerMain serves
										// earlier versions.
										if (android.os.Build.VERSION.SDK_INT >= 16) {
											i = new Intent(DetailActivity.this,KitKatMain.class);
										}
										else{
											i = new Intent(DetailActivity.this,GingerMain.class);
										}
										Bundle extras = new Bundle();
										extras.putString("sid", urlInfo.get(inf.getName()));
										extras.putString("soundId", inf.getId());
										extras.putString("soundName", inf.getName());
										i.putExtras(extras);
										startActivity(i);
									}
								},
								new AdapterCallBack() {
									@Override
									public void onAction() {
										if(adapter != null)
										{
											adapter.setURLINFO(urlInfo);
											adapter.notifyDataSetChanged();
										}
									}
								}
								);
					}
					else if(effectAfterFlag)
					{
						// Same conversion pipeline as processAction case 4, fed with the freshly
						// downloaded file.
						saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
							@Override
							public void processFinish(String path) {
								if((path == null) || (path.equals("")))
								{
									if(waitDialog != null && waitDialog.isShowing())
										waitDialog.dismiss();
									dialogUtil.showToast("خطا در پردازش صدا");
								}
								else
								{
									CommonTasks commonTasks = new CommonTasks(DetailActivity.this.getApplicationContext());
									commonTasks.saveSongAsWAV(
											path,
											new CommonTasks.OnStart() {
												@Override
												public void onAction() {
													Log.e("saveSong", "start");
												}
											},
											new CommonTasks.OnFinish() {
												@Override
												public void onAction(String path) {
													Log.e("saveSong", "end. path:" + path);
													if (waitDialog != null && waitDialog.isShowing())
														waitDialog.dismiss();

													if ((path == null) || (path.equals(""))) {
														dialogUtil.showToast("خطا در پردازش صدا");
													} else {
														Intent intent = new Intent(DetailActivity.this, EffectActivity.class);
														intent.putExtra("soundId", inf.getId());
														intent.putExtra("soundName", inf.getName());
														intent.putExtra("KEY_PATH_AUDIO", path);
														startActivity(intent);
													}
												}
											});
								}
							}
						}, new SaveAsM4ATask.SaveAsTaskPrepare()
						{
							@Override
							public void processPrepare() {
								if ((waitDialog == null) || ((waitDialog != null) && !waitDialog.isShowing())) {
									waitDialog = dialogUtil.getWaitDialog();
									waitDialog.show();
								}
							}
						});
						
						if(CommonTasks.isExecutorPoolAvailable()){
							saveAsM4ATask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, 
									new String[]{
											inf.getUri()
									}
									);
						}
						else
						{
							saveAsM4ATask.execute(
									new String[]{
											inf.getUri()
									}
									);
						}
						// Cleared right after the conversion starts, so the next plain download
						// opens the editing screen instead.
						DetailActivity.this.effectAfterFlag = false;
					}
					else
					{
						// With no follow-up flag set, the editing screen opens directly with the
						// downloaded path.
						Intent i;
						if (android.os.Build.VERSION.SDK_INT >= 16) {
							i = new Intent(DetailActivity.this,KitKatMain.class);
						}
						else{
							i = new Intent(DetailActivity.this,GingerMain.class);
						}
						Bundle extras = new Bundle();
						extras.putString("sid", inf.getUri());
						extras.putString("soundId", inf.getId());
						extras.putString("soundName", inf.getName());
						i.putExtras(extras);
						try{
							if((waitDialog != null) && (waitDialog.isShowing()))
							{
								waitDialog.dismiss();
							}
						}catch(IllegalArgumentException e){}
						catch(Exception e){}
						finally{
							waitDialog = null;
						}
						startActivity(i);
					}
				}
				else /** path is empty - error occured **/
				{
					// On failure the effect flag is cleared so a later fetch does not run the
					// effect pipeline.
					DetailActivity.this.effectAfterFlag = false;
					if((waitDialog != null) && (waitDialog.isShowing()))
						waitDialog.dismiss();
					Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
				}
			}
			else if((type == TYPE_DOWNLOAD) || (type == TYPE_SHARE)) /** Download Sound **/
			{
				if((waitDialog != null) && (waitDialog.isShowing()))
					waitDialog.dismiss();
				if((inf.getUri() != null) && (inf.getUri().replace(" ", "").length() > 0)) 
				{
					DubShowApp.database.open();
					// A name already in sInfo only gets its path updated. An unknown name is
					// inserted and added to all three maps, so the list and later checks see it.
					if((sInfo != null) && (sInfo.containsKey(inf.getName()))) /** Sound Exists in DB **/
					{
						DubShowApp.database.updateSoundUri(inf.getName(),inf.getUri());
						urlInfo.put(inf.getName(),inf.getUri());
					}
					else
					{
						DubShowApp.database.insertSound(inf);
						sInfo.put(inf.getName(),inf.getId());
						urlInfo.put(inf.getName(),inf.getUri());
						starInfo.put(inf.getName(), inf.getStar());
					}
					DubShowApp.database.close();
					// Download reports where the file went; share opens the share menu for the new
					// path.
					if(type == TYPE_DOWNLOAD)
					{
						Toast.makeText(getApplicationContext(), "دانلود شد، مسیر: /DubShow/DownloadedSounds/", Toast.LENGTH_LONG).show();
					}
					else /** Share **/
					{
						shareMenu = new ShareMenu(DetailActivity.this, DetailActivity.this, inf.getUri(),
								new ShareMenu.MenuResponse() {
									@Override
									public void processResponse(boolean success, Intent menuIntent, String unSuccessString) {
										if(success)
										{
											startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
										}
										else
										{
											Toast.makeText(getApplicationContext(), unSuccessString, Toast.LENGTH_LONG).show();
										}
									}
								});
						shareMenu.show();
					}
				}
				else /** path is empty - error occured **/
				{
					Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Hides the progress bar after any category fetch result, including a null or
				// empty one.
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
