/*
 * Shows a pull-to-refresh list of sounds that are fetched as JSON from a server, and lets each row
 * play, star, report, download, share or send a sound to the voice-effect screen. The server base
 * address comes from shared preferences or from a local broadcast. Row actions reach processAction
 * through the adapter callback, and it starts one of the inner AsyncTasks: NetWorking both loads
 * the list and downloads audio, while SetGetStar and ReportInappropriate call simple JSON
 * endpoints. The maps sInfo, urlInfo and starInfo, keyed by sound name, mirror the local database
 * and are handed to the adapter after changes. onAttach must run before onCreateView, because the
 * context, preferences and dialog helper it sets up are used there and by the tasks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdaro.dubsmashd.Activities.GingerMain;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Activities.PurchaseActivity;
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
import com.valdaro.voicechanger.voicechanger.constants.IVoiceChangerConstants;

import ir.adad.client.AdListener;
import ir.adad.client.AdView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorizedFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>,IVoiceChangerConstants {
	/*
	 * Variables
	 */
	Context mContext;
	
	/**
	 * Built in onAttach from the host activity; it supplies the wait dialog used by the M4A and
	 * copy tasks, and the processing-error toasts.
	 */
	DialogUtil dialogUtil;
	
	/**
	 * Maps a sound name to its sound id, as loaded by getSoundID. Whether a name is present
	 * decides if a result is inserted into the database or updated there.
	 */
	HashMap<String, String> sInfo;
	/**
	 * Maps a sound name to its local audio path or URI; the player and the editor launch read it
	 * after a download.
	 */
	HashMap<String, String> urlInfo;
	/**
	 * Maps a sound name to its star state, which SetGetStar writes as the strings "true" or
	 * "false".
	 */
	HashMap<String, String> starInfo;
	HashMap<String, String> colorInfo;
	/**
	 * Maps a sound name to its index in the latest JSON list. It is rebuilt on each list load and
	 * handed to processChanges when a resume load updates the existing adapter.
	 */
	HashMap<String, Integer> locations;
	/**
	 * Set by processAction case 2 before a download. playAfterFlag plays the sound when it
	 * arrives; effectAfterFlag sends it to the effect screen instead. effectAfterFlag is cleared
	 * once that path starts or the download fails.
	 */
	boolean playAfterFlag = false, effectAfterFlag = false;
	/**
	 * Colour strings from the database, passed to the adapter and used by getRandomColor; a loaded
	 * but empty list makes the colour receiver read them again.
	 */
	ArrayList<String> mColors;
	/**
	 * Start position handed to the media manager when playAfterFlag is set, taken from
	 * KEY_TASK_POSITION.
	 */
	int playAfterPosition = 0;
	/*
	 * Configurables
	 */
	String firstPart = "";
	/**
	 * onResume reloads local data only when this is set, and onRefresh starts a server request
	 * only when it is set.
	 */
	boolean hasFirstPart = false;
	
	Typeface font = null;
	/**
	 * Tag for this list, taken from the "wo" argument. It travels with the colour broadcast so
	 * other instances can tell whether a change came from themselves.
	 */
	String whichOneString = "";
	
	/*
	 * Adapter Variables
	 */
	TempSoundAdapter adapter;
	Integer playingAfterPosition;
	
	/**
	 * Static, so one cache is shared by every instance, and it is replaced whenever any instance
	 * attaches.
	 */
	public static LruCache bitmapCache = null;
	private View parentView;
	ProgressBar progressBar;
	boolean updateRequested = false;
	boolean categorySeen = false;
	PullToRefreshListView list;
	
	SharedPreferences pref;
	/**
	 * The last audio download task, whether started by a row action or by the more-action dialog;
	 * onPause and action 3 cancel whatever it holds.
	 */
	NetWorking getSound;
	/**
	 * Host activity, used where dialogs need a window context; mContext holds the application
	 * context.
	 */
	Activity mActivity;
	MyMPManager mediaManager;
	AdView adView;
	
	/*
	 * Constants
	 */
	public String GET_LATEST_ITEMS = ALLNEW;
	/**
	 * The endpoint paths below are appended to firstPart; the sound and star paths are then
	 * followed by the sound id.
	 */
	public final String GET_SOUND = "GetAudio?audio_id=";
	public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
	public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";
	/**
	 * Task types for NetWorking and SetGetStar. In processAction, TYPE_SET_STAR selects the
	 * add-star URL and TYPE_GET_STAR the remove-star URL.
	 */
	public final int TYPE_GET_TRENDING_ITEMS = 0;
	public final int TYPE_GET_TRENDING_ITEMS_RESUME = 4;
	public final int TYPE_GET_SOUND = 1;
	public final int TYPE_SET_STAR = 2;
	public final int TYPE_GET_STAR = 3;
	public final int TYPE_DOWNLOAD = 4;
	public final int TYPE_SHARE = 5;
	public final int TYPE_REPORT = 6;
	public static final String ANDROID_RESOURCE = "android.resource://";
	public static final String FORESLASH = "/";
	/**
	 * Local broadcast actions. The address action carries the base address in "fp"; the colour
	 * action carries either "notify" plus "wo", or nothing that asks for a colour reload.
	 */
	final String ACTION_ADDRESS_RECEIVED = "com.aria.dubsmashd.action.ADDRESSRECEIVED";
	final String ACTION_COLOR_RECEIVED = "com.aria.dubsmashd.action.COLORRECEIVED";
    /*
     * Broadcaster
     */
	public BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {

		// Any intent with extras stores "fp" as the base address and sets hasFirstPart. When
		// online, it starts a list load from firstPart plus the endpoint chosen in onCreateView.
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				firstPart = extras.getString("fp");
				hasFirstPart = true;
				if(isNetworkConnected(mContext)){
					// executeOnExecutor is missing before API 11, so the older path uses execute;
					// on newer versions the thread pool lets this task run beside the others.
					if (Build.VERSION.SDK_INT >= 11) {
						new NetWorking(TYPE_GET_TRENDING_ITEMS,null,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart+GET_LATEST_ITEMS);
					}else{
						new NetWorking(TYPE_GET_TRENDING_ITEMS,null,false).execute(firstPart+GET_LATEST_ITEMS);
					}
				}
				if(MainActivity.debug)
					Log.e("firstpart", firstPart);
			}
		}
	};

    @Override
    public void onAttach(Activity activity) {
        // Sets up the context, preferences, cache, dialog helper, receivers and player before any
        // view exists.
        super.onAttach(activity);
        mContext = getActivity().getApplicationContext();
        mActivity = (FragmentActivity)activity;
        pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
    
        int cacheSize = 20 * 1024 * 1024;// 20MiB
        bitmapCache = new LruCache(cacheSize); 
        
        dialogUtil = new DialogUtil(mActivity);
	    // Both receivers are registered with the application context's LocalBroadcastManager, and
	    // onDestroy unregisters them with the same instance.
	    LocalBroadcastManager.getInstance(mContext).registerReceiver(mUpdateUIReceiver,
	    		new IntentFilter(ACTION_ADDRESS_RECEIVED));
	    
	    LocalBroadcastManager.getInstance(mContext).registerReceiver(mUpdateColorReceiver,
	    		new IntentFilter(ACTION_COLOR_RECEIVED));
	    mediaManager = new MyMPManager();
    }
    public BroadcastReceiver mUpdateColorReceiver = new BroadcastReceiver() {
		// With "notify", the list is redrawn only when the sender's "wo" differs from
		// whichOneString, because the sending instance has already refreshed its own adapter.
		// Without it, and only when mColors is loaded but empty, the colours are read from the
		// database again after one second and pushed to the adapter.
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if(extras.containsKey("notify")){
					if(adapter != null && whichOneString != null)
						if(!whichOneString.equals(extras.getString("wo"))){
							adapter.notifyDataSetChanged();
							Log.e("Notify", "Here 0");
						}
					Log.e("Notify", "Here 1");
				}else{
					if(mColors != null){
						if(mColors.size() == 0){
							// This Handler belongs to the main thread, where local broadcasts are
							// delivered, so the delayed database read and the adapter update also
							// run there.
							Handler handler = new Handler();		
		    				handler.postDelayed(new Runnable() {
		    					@Override
		    					public void run() {
		    						DubShowApp.database.open();
		    						mColors = DubShowApp.database.getColors();
		    						DubShowApp.database.close();
		    						if(adapter != null){
		    				        	adapter.updateColors(mColors);
		    							adapter.notifyDataSetChanged();
		    						}
		    					}
		    				}, 1000);
						}
					}
				}
			}
		}
	};
    @Override
    public void onDestroy() {
    	// Cancels the resume-reload, star, M4A and copy tasks so they do not call back into a
    	// destroyed fragment; getSound and report are already cancelled in onPause.
    	if (noNetWorking != null) {
            try {
            	noNetWorking.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	if (setGetStar != null) {
            try {
            	setGetStar.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	if (saveAsM4ATask != null) {
            try {
            	saveAsM4ATask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	if (copySoundTask != null) {
            try {
            	copySoundTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpdateUIReceiver);
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpdateColorReceiver);
		// Dismissal errors are swallowed, so super.onDestroy still runs.
		try {
			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		} catch (Exception e) {}
		try {
			if (simpleDialog != null && simpleDialog.isShowing()){
				simpleDialog.dismiss();
			}
		} catch (Exception e) {}
		super.onDestroy();
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// WHICH_ONE picks the list endpoint and "wo" tags this instance. No list is fetched here:
		// onRefresh or the address broadcast fills it, while onResume only reloads the local maps.
		parentView = inflater.inflate(R.layout.fragment_all_new, container, false);

		Log.e("ALLNEW", "OnCreateView");
		adView=(AdView) parentView.findViewById(R.id.banner_ad_view);
		adView.setAdListener(mAdListener);
	
		font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/iran_sans.ttf");
		progressBar = (ProgressBar)parentView.findViewById(R.id.progressBar);

		Bundle extras = this.getArguments();
		// Requires an arguments bundle holding WHICH_ONE and "wo".
		GET_LATEST_ITEMS = extras.getString(WHICH_ONE);
		whichOneString = extras.getString("wo");
		
		list = (PullToRefreshListView) parentView.findViewById(R.id.lvCategory);
		list.setOnRefreshListener(this);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {

	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                             int visibleItemCount, int totalItemCount) {

	        	// Compares the first visible row with the one from the previous callback. Moving
	        	// from row 3 to 4 posts "hide", moving from 4 to 3 posts "show", and an unchanged
	        	// row posts nothing.
	        	if( firstVisibleItem > mPreviousVisibleItem )
                {
	        		DubShowApp.bus.post("hide");
                } else if(firstVisibleItem < mPreviousVisibleItem)
                {
                	DubShowApp.bus.post("show");
                }

            mPreviousVisibleItem = firstVisibleItem;
	        }
	    });
		
		colorInfo = new HashMap<String, String>();
		mColors = new ArrayList<String>();
		// Each database access in this class is wrapped in an open and close pair like this one.
		DubShowApp.database.open();
		mColors = DubShowApp.database.getColors();
		DubShowApp.database.close();

		cat = "Trending";
		catID = "";
		updateRequested = true;
		// The saved base address, with a built-in default. A value longer than five characters
		// counts as usable and also makes the next list load keep the progress bar visible.
		firstPart = pref.getString("firstPart","http://203.0.113.10:9090/DubShow/");
		if(firstPart != null){
			if(firstPart.length() > 5){
				hasFirstPart = true;
				showProgress = true;
			}
		}
		Log.e("JNIPATH", mContext.getApplicationInfo().nativeLibraryDir);
		return parentView;
	}
    /**
     * Returns true only when the active network is connected.
     */
    public boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
           return false;
        } else
          return ni.isConnected();
    }
    Dialog waitDialog = null;
    /**
     * Creates and shows a new wait dialog and stores it in waitDialog, replacing any earlier
     * reference. The tasks here call it only when no wait dialog is showing.
     */
    public void showWaitDialog(final Context mContext){
    	waitDialog = new Dialog(mContext);
    	waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	waitDialog.setContentView(R.layout.dialog_wait);
    	TextView titleTextView = (TextView) waitDialog.findViewById(R.id.tvTitle);
    	titleTextView.setTypeface(font);
    	waitDialog.show();
    }
   public static Uri resIdToUri(Context context, int resId) {
       return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
               + FORESLASH + resId);
   }
    
     @Override
     public void onPause() {
    	 // Cancelling stops these tasks' onPostExecute from running after the fragment leaves the
    	 // screen.
    	 if (getSound != null) {
             try {
                 getSound.cancel(true);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
    	 if (waitDialog != null && waitDialog.isShowing()){
             waitDialog.dismiss();
         }
    	 if (report != null) {
             try {
                 report.cancel(true);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
         super.onPause();
     }
     
     @SuppressLint("NewApi")
	@Override
     public void onResume() {
         super.onResume();
         Log.e("AllNew", "OnResume");
         // Each return to the screen re-reads the name maps, so database changes made elsewhere
         // reach the adapter. This is skipped until a base address is known.
         if(hasFirstPart){
         	if(Build.VERSION.SDK_INT>=11){
         		noNetWorking = new NoNetWorking();
         		noNetWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         	}else{
         		noNetWorking = new NoNetWorking();
         		noNetWorking.execute();
         	}
         }
     }
     
     NoNetWorking noNetWorking;
     /**
      * Makes no network call. It reads the three name maps in the background and hands them to the
      * adapter on the main thread.
      */
     private class NoNetWorking extends AsyncTask<String, Void, Void> {
 		public NoNetWorking() {
 		}

 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 		}

 		@Override
 		protected Void doInBackground(String... params) {
 		
 			DubShowApp.database.open();
 			ArrayList<HashMap<String, String>> result = DubShowApp.database
					.getSoundID();
 			// getSoundID returns a list whose entries 0, 1 and 2 are the id, URI and star maps.
 			sInfo = result.get(0);
 			urlInfo = result.get(1);
 			starInfo = result.get(2);
			DubShowApp.database.close();   
 			return null;
 		}
 		
 		@Override
 		protected void onPostExecute(Void aVoid) {
 			if(adapter != null) {
            	adapter.setData(sInfo, urlInfo, starInfo);
    			adapter.notifyDataSetChanged();
 			}
 		}
 	}
     /**
      * A file counts only if it exists and is larger than 10000 bytes; for example, a 9000-byte
      * partial download returns false.
      */
     public boolean exists(String fileUri) {
 		File source = new File(fileUri);
 		if (source.exists()) {
 			if (Integer.parseInt(String.valueOf(source.length())) > 10000)
 				return true;
 		}
 		return false;
 	}
    @SuppressLint("NewApi")
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    	// With a base address and a connection, the adapter is replaced by an empty one and a list
    	// load starts. Otherwise a toast tells the missing connection apart from a server problem.
    	if(hasFirstPart){
    		if(isNetworkConnected(mContext)){
    			ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
    			// The empty adapter clears the old rows at once; when the load finishes,
    			// NetWorking replaces it with an adapter over the parsed list.
    			adapter = new TempSoundAdapter(mContext,R.layout.item_trending, 
    		    		infos,
    		    		true,
    		    		new AdapterInteractCallBack() {
							
							@Override
							public void onAction(Bundle extras, SoundInfo info) {
								processAction(extras,info);
							}
						},sInfo,urlInfo,starInfo,mColors,whichOneString);
    			list.setAdapter(adapter);
    			adapter.notifyDataSetChanged();
    			if (Build.VERSION.SDK_INT >= 11) {
                	new NetWorking(TYPE_GET_TRENDING_ITEMS,null,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart+GET_LATEST_ITEMS);
                }else{
                	new NetWorking(TYPE_GET_TRENDING_ITEMS,null,false).execute(firstPart+GET_LATEST_ITEMS);
                }
    		}else{
    			Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
    		}
	        // GetDataTask runs in every branch, so the pull indicator is always released.
	        new GetDataTask(refreshView).execute();
    	}else{
    		if(isNetworkConnected(mContext))
    			Toast.makeText(mContext, "اشکال در برقراری ارتباط با سرور، لطفا بعدا  دوباره امتحان کنید.", Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
    		new GetDataTask(refreshView).execute();
    	}
    }
    /**
     * Only the remove-ads request does anything: it opens the purchase screen.
     */
    private AdListener mAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
		}

		@Override
		public void onAdFailedToLoad() {

		}

		@Override
		public void onMessageReceive(JSONObject message) {

		}
		
		@Override
		public void onRemoveAdsRequested() {
			Intent intent = new Intent(mContext, PurchaseActivity.class);
			startActivity(intent);
		}
	};
    
    /**
     * Syncs server sounds into the database and into sInfo, so every name ends up mapped to its
     * id. The database is opened in onPreExecute and closed in onPostExecute, so it stays open for
     * the whole background loop.
     */
    private class UpdateSounds extends AsyncTask<Void, Void, Void> {		
    	ArrayList<SoundInfo> infos = null;
		public UpdateSounds(ArrayList<SoundInfo> inf) {
			infos = inf;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DubShowApp.database.open();
		}

		@Override
		protected Void doInBackground(Void... URL) {
			for (int i = 0; i < infos.size(); i++) {
				SoundInfo inf = infos.get(i);
				if (sInfo.containsKey(inf.getName())) {
					if (sInfo.get(inf.getName()).equals(inf.getId())) {// update except url
						if(MainActivity.debug)
							Log.e("Sound", "Update (Except URL)"+inf.getName());
						sInfo.put(inf.getName(), inf.getId());
						DubShowApp.database.updateSound(inf, false);
					} else {// update along with url
						if(MainActivity.debug)
							Log.e("Sound", "Update (Along with URL)"+inf.getName());
						sInfo.put(inf.getName(), inf.getId());
						DubShowApp.database.updateSound(inf, true);
					}
				} else {// insert new record into db
					if(MainActivity.debug)
						Log.e("Sound", "Insert "+inf.getName());
					sInfo.put(inf.getName(), inf.getId());
					DubShowApp.database.insertSound(inf);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DubShowApp.database.close();
		}
	}
 	/**
 	 * Does no background work. Its only job is to call onRefreshComplete from onPostExecute, on
 	 * the main thread, after onRefresh has returned.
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
 	/**
 	 * First visible row from the previous scroll callback, used to tell the scroll direction.
 	 */
 	private int mPreviousVisibleItem;
 	public Map<String, Integer> mColorMap;
	String cat = "", catID = "";
	Dialog simpleDialog;
	/**
	 * Endpoint names; one of them arrives as the WHICH_ONE argument and is appended to firstPart
	 * for list loads.
	 */
	public static final String InProgress = "GetInProgressSounds";	
	public static final String ALLNEW = "GetLatest";
	public static final String TRENDING = "GetTrending";
	public static final String TRENDINGMONTH = "GetMonthTrending";
	public static final String WHICH_ONE = "whichOne";
	public static final String KEY_IN_PROGRESS = "inProgress";
	public static final String KEY_TRENDING = "trending";
	public static final String KEY_TRENDING_MONTH = "trendingMonth";
	public static final String KEY_ALL_NEW = "allNew";
	ShareMenu shareMenu;

	/**
	 * Shortens a count for display. Below 1000 the input string is returned unchanged, for example
	 * "999". From 1000 the value is divided by 1000 or 1000000 and rounded to one decimal: "1250"
	 * gives 1.25, then "1.2K"; "1000" gives "1.0K"; "2500000" gives "2.5M". A non-numeric string
	 * makes Double.valueOf throw NumberFormatException.
	 */
	public String numberToDisplay(String number) {
		String resultString = "";
		Double num = Double.valueOf(number);
		if(num < 1000){
			resultString = number;
		}else if(num >= 1000 && num < 1000000) {
			Double d = (Double) (num / 1000);
			Double toBeTruncated = Double.valueOf(d.doubleValue());
			// A BigDecimal built from a double keeps its exact binary value. The half-down tie
			// rule therefore only matters for values exact in binary, such as 1.25.
			Double truncatedDouble = new BigDecimal(toBeTruncated).setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = String.valueOf(truncatedDouble) + "K";
		}else if (num >= 1000000) {
			Double d = (Double) (num / 1000000);
			Double toBeTruncated = Double.valueOf(d.doubleValue());
			Double truncatedDouble = new BigDecimal(toBeTruncated).setScale(1, BigDecimal.ROUND_HALF_DOWN).doubleValue();
			resultString = String.valueOf(truncatedDouble) + "M";
		}
		return resultString;
	}

	/**
	 * Picks a colour by taking a random int modulo the list size; with 4 colours the index falls
	 * between 0 and 3.
	 */
	public String getRandomColor() {
		Random r = new Random();
		String s = "";
		if (mColors.size() != 0) {
			// An empty colour list falls back to "#1a1a1a".
			int indexSelected = (java.lang.Math.abs(r.nextInt())) % (mColors.size());
			if(MainActivity.debug)
				Log.e("color", mColors.get(indexSelected));
			s = mColors.get(indexSelected);
		} else {
			if(MainActivity.debug)
				Log.e("color", "#1a1a1a");
			s = "#1a1a1a";
		}
		return s;
	}
	/**
	 * The confirm button sends an inappropriate-content report for id. When sendData is false,
	 * that button is hidden and the cancel button takes the confirm label, so the dialog only
	 * informs. Both buttons wait 200 ms before acting.
	 */
	public void showConfirmDialog(Context context, String title, String message, final String id, boolean sendData) {
		simpleDialog = new Dialog(context);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
 
		TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
		messageTextView.setText(message);
		titleTextView.setText(title);
		messageTextView.setTypeface(font);
		titleTextView.setTypeface(font);

		ButtonFlat okay = (ButtonFlat)simpleDialog.findViewById(R.id.bOkay);
		okay.setText("تایید");
		
		ButtonFlat cancel = (ButtonFlat)simpleDialog.findViewById(R.id.bCancel);
		cancel.setText("لغو");
		
		changeFonts(okay);
		changeFonts(cancel);
		
		okay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler();		
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						simpleDialog.dismiss();
						if(isNetworkConnected(mContext)){
							// The connection is checked again when the delay ends. The task is
							// kept in report so onPause can cancel it.
							Log.e("Report URL", firstPart+"InappropriateReport?audio_id="+id);
							if(Build.VERSION.SDK_INT>=11){
								report = new ReportInappropriate(id);
								report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart+"InappropriateReport?audio_id="+id);
							}else{
								report = new ReportInappropriate(id);
								report.execute(firstPart+"InappropriateReport?audio_id="+id);
							}
						}else{
							Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
						}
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
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});
		if(!sendData){
			cancel.setText("تایید");
			okay.setVisibility(View.GONE);
		}
		simpleDialog.show();

	}
	/**
	 * Sets the fragment font on every TextView under root, recursing into nested ViewGroups that
	 * are not themselves TextViews.
	 */
	protected void changeFonts(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v)
						.setTypeface(font);
			} else if (v instanceof Button) {
				((Button) v)
						.setTypeface(font);
			}else if (v instanceof CheckBox) {
				((CheckBox) v)
						.setTypeface(font);
			} else if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v);
		}

	}
	/**
	 * Set in onCreateView when a usable base address is loaded. The next list load keeps the
	 * progress bar visible even on resume, and clears this flag when it ends.
	 */
	boolean showProgress = false;
	@SuppressLint("NewApi")
	public void processAction(Bundle extras, final SoundInfo info){
		// Dispatches on the KEY_WHICH_ONE code: 0 shows the report dialog, 1 adds or removes a
		// star, 2 downloads a sound, 3 cancels that download, 4 converts a local file for the
		// effect screen, and 5 opens the more-action dialog. Any other code does nothing.
		Integer i = extras.getInt(SoundDetailHolder.KEY_WHICH_ONE);
		switch(i){
	    	case 0:
	    		String title = extras.getString(SoundDetailHolder.KEY_DIALOG_TITLE);
				String context = extras.getString(SoundDetailHolder.KEY_DIALOG_CONTEXT);
				String id = extras.getString(SoundDetailHolder.KEY_DIALOG_SOUND_ID);
				boolean sendData = extras.getBoolean(SoundDetailHolder.KEY_DIALOG_SEND_DATA);
				showConfirmDialog(mActivity, title, context, id, sendData);
	    	break;
	    	case 1:
	    		Integer setOrGet = extras.getInt(SoundDetailHolder.KEY_TASK_TYPE);
	    		if(setOrGet == TYPE_SET_STAR){
	    			setGetStar = new SetGetStar(TYPE_SET_STAR, info);
	    			if (CommonTasks.isExecutorPoolAvailable()) {
	   				setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	    						firstPart+SET_STAR+info.getId());
	    			}else
	    				setGetStar.execute(firstPart+SET_STAR+info.getId());
	    		}else if(setOrGet == TYPE_GET_STAR){
	    			setGetStar = new SetGetStar(TYPE_GET_STAR, info);
	    			if (CommonTasks.isExecutorPoolAvailable()) {
	    				setGetStar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	    						firstPart+RESET_STAR+info.getId());
	    			}else
	    				setGetStar.execute(firstPart+RESET_STAR+info.getId());
	    		}
	    	break;
	    	case 2:
				// playAfterFlag becomes false when its key is absent. effectAfterFlag is read only
				// when the sound is not going to play, so playing takes priority over effects.
				if(extras.containsKey(SoundDetailHolder.KEY_TASK_PLAYAFTER)){
	    			playAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_PLAYAFTER);
		    		if(extras.containsKey(SoundDetailHolder.KEY_TASK_POSITION))
		    			playAfterPosition = extras.getInt(SoundDetailHolder.KEY_TASK_POSITION);
		    	}else{
	    			playAfterFlag = false;
		    	}
				if(!playAfterFlag)
					if(extras.containsKey(SoundDetailHolder.KEY_TASK_EFFECTAFTER))
		    			effectAfterFlag = extras.getBoolean(SoundDetailHolder.KEY_TASK_EFFECTAFTER);
				
				boolean or = extras.getBoolean(SoundDetailHolder.KEY_TASK_ONRESUME);
    			// The second URL argument carries the sound name, which DownloadSound receives
    			// along with the URL.
    			getSound = new NetWorking(TYPE_GET_SOUND,info,or);
    			if (CommonTasks.isExecutorPoolAvailable()) {
    				getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
    						firstPart+GET_SOUND+info.getId(),info.getName());
    			}else
    				getSound.execute(firstPart+GET_SOUND+info.getId(),info.getName());
	    	break;
	    	case 3:
	    		// Cancels whatever getSound holds, including a download or share started from the
	    		// more-action dialog.
	    		if (getSound != null) {
	                try {
	                    getSound.cancel(true);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	    	break;
	    	case 4:
		    	// SaveAsM4ATask converts the file at KEY_TASK_URI, then saveSongAsWAV writes the
		    	// file passed to EffectActivity. The wait dialog from processPrepare stays up
		    	// through both steps and closes on either failure or on the final path.
		    	String uri = extras.getString(SoundDetailHolder.KEY_TASK_URI);
		    	saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
					
					@Override
					public void processFinish(String result) {
						if(result != null && !result.equals("")){
							CommonTasks commonTasks = new CommonTasks(mContext);
							commonTasks.saveSongAsWAV(result, new CommonTasks.OnStart() {
								
								@Override
								public void onAction() {
									Log.e("saveSong", "start");
								}
							}, new CommonTasks.OnFinish() {
								
								@Override
								public void onAction(String path) {
									Log.e("saveSong", "end. path:"+path);
									if (waitDialog != null && waitDialog.isShowing()) {
										waitDialog.dismiss();
									}
									if(path != null && !path.equals("")){
										Intent intent = new Intent(mContext,
												EffectActivity.class);
										intent.putExtra("soundId", info.getId());
										intent.putExtra("soundName", info.getName());
										intent.putExtra("KEY_PATH_AUDIO", path);
										startActivity(intent);
									}else{
										dialogUtil.showToast("خطا در پردازش صدا");
									}
								}
							});
						}else{
							if (waitDialog != null && waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
							dialogUtil.showToast("خطا در پردازش صدا");
						}
					}
				}, new SaveAsM4ATask.SaveAsTaskPrepare() {
					
					@Override
					public void processPrepare() {
						waitDialog = dialogUtil.getWaitDialog();
						waitDialog.show();
					}
				});
		    	if(CommonTasks.isExecutorPoolAvailable()){
					saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
				}else
					saveAsM4ATask.execute(uri);
	    	break;
	    	case 5:
	    		showActionDialog(mActivity, info, extras.getBoolean(SoundDetailHolder.KEY_SHOULD_GET_FROM_INTERNET),extras.getString(SoundDetailHolder.KEY_TASK_URI));
	    	break;
		}
	}
	
	public void showActionDialog(final Context context, final SoundInfo inf, final boolean shouldGetFromInternet, final String audioPathSD){
		// shouldGetFromInternet decides whether download and share fetch audio from the server
		// through NetWorking or copy the local file audioPathSD with CopySoundTask.
		simpleDialog = new Dialog(context, R.style.Theme_Transparent);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_more_action);
		
		LinearLayout root = (LinearLayout)simpleDialog.findViewById(R.id.root);
		FontUtil.changeFonts(context, root);
		
		LinearLayout downloadLayout = (LinearLayout)simpleDialog.findViewById(R.id.llDownload);
		LinearLayout shareLayout = (LinearLayout)simpleDialog.findViewById(R.id.llShare);
		LinearLayout reportLayout = (LinearLayout)simpleDialog.findViewById(R.id.llReport);
		
		downloadLayout.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				simpleDialog.dismiss();
				// The connection check comes before the source choice, so even copying a local
				// file needs a connection.
				if(!CommonTasks.isNetworkConnected()){
					Toast.makeText(mContext,
							"شما به اینترنت متصل نیستید.",
							Toast.LENGTH_LONG).show();
					return;
				}
				if(shouldGetFromInternet){
    				getSound = new NetWorking(TYPE_DOWNLOAD,inf,false);
    				if (CommonTasks.isExecutorPoolAvailable()) {
    					getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
    							firstPart+GET_SOUND+inf.getId(),inf.getName());
    				}else
    					getSound.execute(firstPart+GET_SOUND+inf.getId(),inf.getName());
    			}else{
    				// downloaded is asked by sound id alone; when it is true, only the
    				// saved-location toast appears and nothing is copied.
    				if(CommonTasks.downloaded(inf.getId())){
    					Toast.makeText(mContext,
    							"دانلود شد، مسیر: /DubShow/DownloadedSounds/",
    							Toast.LENGTH_LONG).show();
    					return;
    				}
    				copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
						
						@Override
						public void processFinish(String result) {
							if (waitDialog != null && waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
							if(result != null && !result.equals("")){
								Toast.makeText(mContext,
		    							"دانلود شد، مسیر: /DubShow/DownloadedSounds/",
		    							Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(mContext,
		    							"دانلود نشد",
		    							Toast.LENGTH_LONG).show();
							}
						}
					}, new CopySoundTask.CopyTaskPrepare() {
						
						@Override
						public void processPrepare() {
							// Reuses a wait dialog that is already showing instead of stacking a
							// second one.
							if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
								waitDialog = dialogUtil.getWaitDialog();
								waitDialog.show();
							}
						}
					});

    				if(CommonTasks.isExecutorPoolAvailable()){
    					copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,audioPathSD,inf.getId());
    				}else
    					copySoundTask.execute(audioPathSD,inf.getId());
    			}
				
			}
		});
		
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				simpleDialog.dismiss();
				if(!CommonTasks.isNetworkConnected()){
					Toast.makeText(mContext,
							"شما به اینترنت متصل نیستید.",
							Toast.LENGTH_LONG).show();
					return;
				}
				if(shouldGetFromInternet){
    				getSound = new NetWorking(TYPE_SHARE,inf,false);
    				if (CommonTasks.isExecutorPoolAvailable()) {
    					getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
    							firstPart+GET_SOUND+inf.getId(),inf.getName());
    				}else
    					getSound.execute(firstPart+GET_SOUND+inf.getId(),inf.getName());
    			}else{
    				if(CommonTasks.downloaded(inf.getId())){
    					// An already exported copy is shared directly from getSharePath, without
    					// copying it again.
    					shareMenu = new ShareMenu(mActivity, mContext, CommonTasks.getSharePath(inf.getId()), new ShareMenu.MenuResponse() {
    						
							@Override
							public void processResponse(boolean success,Intent menuIntent,String unSuccessString) {
								if(success)
									startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
								else
									Toast.makeText(mContext, unSuccessString, Toast.LENGTH_LONG).show();
							}
						});
    					shareMenu.show();
    					return;
    				}
    				copySoundTask = new CopySoundTask(new CopySoundTask.CopyTaskResponse() {
						
						@Override
						public void processFinish(String result) {
							if (waitDialog != null && waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
							if(result != null && !result.equals("")){
								shareMenu = new ShareMenu(mActivity, mContext, result, new ShareMenu.MenuResponse() {
    						
									@Override
									public void processResponse(boolean success,Intent menuIntent,String unSuccessString) {
										if(success)
											startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
										else
											Toast.makeText(mContext, unSuccessString, Toast.LENGTH_LONG).show();
									}
    							});
								shareMenu.show();
							}else{
								Toast.makeText(mContext, "خطا در اشتراک گذاری، دوباره تلاش کنید", Toast.LENGTH_LONG).show();
							}
						}
					}, new CopySoundTask.CopyTaskPrepare() {
						
						@Override
						public void processPrepare() {
							if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
								waitDialog = dialogUtil.getWaitDialog();
								waitDialog.show();
							}
						}
					});

    				if(CommonTasks.isExecutorPoolAvailable()) {
    					copySoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,audioPathSD,inf.getId());
    				} else {
    					copySoundTask.execute(audioPathSD,inf.getId());
    				}
    			}
				
			}
		});
		
		reportLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A report stored after an earlier server success makes reportExists true, so
				// reporting the same id again shows a toast and sends no request.
				DubShowApp.database.open();
				boolean result = DubShowApp.database.reportExists(inf.getId());
				DubShowApp.database.close();
				if(!result){
					if(CommonTasks.isNetworkConnected()){
						Handler handler = new Handler();		
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								simpleDialog.dismiss();
								if(isNetworkConnected(mContext)){
									Log.e("Report URL", firstPart+"InappropriateReport?audio_id="+inf.getId());
									if(Build.VERSION.SDK_INT>=11){
										report = new ReportInappropriate(inf.getId());
										report.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart+"InappropriateReport?audio_id="+inf.getId());
									}else{
										report = new ReportInappropriate(inf.getId());
										report.execute(firstPart+"InappropriateReport?audio_id="+inf.getId());
									}
								}else{
									Toast.makeText(mContext, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
								}
							}
						}, 200);
					}else{
						simpleDialog.dismiss();
						Toast.makeText(context, "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
					}
				}else{
					simpleDialog.dismiss();
					Toast.makeText(context, "شما قبلا این آیتم را گزارش کرده اید.", Toast.LENGTH_LONG).show();
				}
			}
		});
		simpleDialog.show();
	}
	/**
	 * Same rule as exists: the file must exist and exceed 10000 bytes.
	 */
	private boolean properlyDownloaded(String fileUri) {
		File source = new File(fileUri);
		if (source.exists()) {
			if (Integer.parseInt(String.valueOf(source.length())) > 10000)
				return true;
		}
		return false;

	}
	/**
	 * The latest task of each kind, kept so onPause or onDestroy can cancel it; starting a new one
	 * replaces the reference without cancelling the old task.
	 */
	SetGetStar setGetStar;
	SaveAsM4ATask saveAsM4ATask;
	CopySoundTask copySoundTask;
	ReportInappropriate report;
	
	/**
	 * Calls the add-star or remove-star endpoint for one sound. Only a JSON reply with success
	 * true changes anything: the new state goes into the database and the maps, then into the
	 * adapter. A null reply shows a connection error, and the wait dialog is closed in every case.
	 */
	private class SetGetStar extends AsyncTask<String, Void, Void> {
		int type = 0;
		JSONObject jsonObject = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		public SetGetStar(int t, SoundInfo i){
			type = t;
			inf = i;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses a wait dialog that another task already shows.
			if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
				showWaitDialog(mActivity);
			}
		}

		@Override
		protected Void doInBackground(String... URL) {
			JSONParser jsonparser = new JSONParser();
			jsonObject = jsonparser.getJSONFrom(URL[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (jsonObject != null) {
				if(MainActivity.debug)
					Log.e("jsonObject", jsonObject.toString());
				try { 
					switch (type) {
						case TYPE_SET_STAR:
							if(MainActivity.debug)
								Log.e("jsonObject", "1");
							if (jsonObject.has("success")){
								Log.e("jsonObject", "2");
								if(jsonObject.getBoolean("success")){
									if(MainActivity.debug)
										Log.e("jsonObject", "3");
									DubShowApp.database.open();
									// A sound already in sInfo only has its star and like text
									// updated. An unknown sound is inserted whole with its star
									// set and added to all three maps, so rows can find it by
									// name.
									if (sInfo != null
											&& sInfo.containsKey(inf.getName())) {
										if(MainActivity.debug)
											Log.e("jsonObject", "4");
										DubShowApp.database.updateSoundStar(inf.getName(), "true", inf.getLikes());
										starInfo.put(inf.getName(), "true");
									}else{
										if(MainActivity.debug)
											Log.e("jsonObject", "5");
										inf.setStar("true");
										DubShowApp.database.insertSound(inf);
										sInfo.put(inf.getName(), inf.getId());
										urlInfo.put(inf.getName(), inf.getUri());
										starInfo.put(inf.getName(), "true");
									}
									DubShowApp.database.close();
									if(adapter != null) {
										adapter.setData(sInfo, urlInfo, starInfo);
										adapter.notifyDataSetChanged();
									}
								}
							}
						break;
						case TYPE_GET_STAR:
							if(MainActivity.debug)
								Log.e("jsonObject", "1");
							if (jsonObject.has("success")) {
								if(MainActivity.debug)
									Log.e("jsonObject", "2");
								if(jsonObject.getBoolean("success")){
									if(MainActivity.debug)
										Log.e("jsonObject", "3");
									starInfo.put(inf.getName(), "false");
									DubShowApp.database.open();
									if (sInfo != null
											&& sInfo.containsKey(inf.getName())) {
										if(MainActivity.debug)
											Log.e("jsonObject", "4");
										DubShowApp.database.updateSoundStar(inf.getName(), "false", inf.getLikes());
										starInfo.put(inf.getName(), "false");
									}else{
										if(MainActivity.debug)
											Log.e("jsonObject", "5");
										inf.setStar("false");
										DubShowApp.database.insertSound(inf);
										sInfo.put(inf.getName(), inf.getId());
										urlInfo.put(inf.getName(), inf.getUri());
										starInfo.put(inf.getName(), "false");
									}
									DubShowApp.database.close();
									if(adapter != null) {
										adapter.setData(sInfo, urlInfo, starInfo);
										adapter.notifyDataSetChanged();
									}
								}
							}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mContext,
						"خطا در برقراری ارتباط با سرور",
						Toast.LENGTH_LONG).show();
			}
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}

	}
	/**
	 * Sends one report. On success true, reportedId is stored in the database, where
	 * showActionDialog checks it before allowing another report.
	 */
	private class ReportInappropriate extends AsyncTask<String, Void, Void> {
		String reportedId = "";
		public ReportInappropriate(String id){
			reportedId = id;
		}
		JSONObject jsonObject = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
				showWaitDialog(mActivity);
			}
		}

		@Override
		protected Void doInBackground(String... URL) {
			JSONParser jsonparser = new JSONParser();
			jsonObject = jsonparser.getJSONFrom(URL[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (jsonObject != null) {
				try { 
					Log.e("Result Report: ", jsonObject.toString());
					// A reply without success true leaves the database unchanged and shows no
					// toast.
					if (jsonObject.has("success")) {
						if(jsonObject.getBoolean("success")){
							DubShowApp.database.open();
							DubShowApp.database.insertReport(reportedId);
							DubShowApp.database.close();
							Toast.makeText(mContext, "گزارش برای سرور ارسال شد.",
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mContext, "اشکال در برقراری ارتباط با سرور، لطفا مجددا تلاش کنید.", Toast.LENGTH_LONG).show();
			}
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}

	}
	
	/**
	 * Does one of two jobs, chosen by type. TYPE_GET_SOUND, TYPE_DOWNLOAD and TYPE_SHARE download
	 * one audio file into inf's URI behind the wait dialog; every other type loads the sound list
	 * as a JSON array and builds or updates the adapter. In onPostExecute the list branch runs
	 * whenever an array came back, then the download handling runs by type.
	 */
	private class NetWorking extends AsyncTask<String, Void, Void> {
		int type = 0;
		JSONArray jsonArray = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		boolean onResumeFlag = false;
		public NetWorking(int t, SoundInfo i, boolean onResume){
			type = t;
			inf = i;
			onResumeFlag = onResume;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// List loads first re-read the name maps on the main thread, so the adapter built
			// afterwards sees the current database.
			if (type == TYPE_GET_SOUND||type == TYPE_SHARE||type == TYPE_DOWNLOAD) {
				if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
					showWaitDialog(mActivity);
				}
			} else {
				// Shown for a normal load, or for a resume load while showProgress is still set.
				if (!onResumeFlag || showProgress)
					progressBar.setVisibility(View.VISIBLE);
				DubShowApp.database.open();
				ArrayList<HashMap<String, String>> result = DubShowApp.database
						.getSoundID();
				sInfo = result.get(0);
				urlInfo = result.get(1);
				starInfo = result.get(2);
				DubShowApp.database.close();
			}
		}

		@Override
		protected Void doInBackground(String... URL) {
			JSONParser jsonparser = new JSONParser();
			if (type == TYPE_GET_SOUND) {
				// TYPE_GET_SOUND saves the file under the name passed as the second URL argument;
				// download and share save with an extension under the sound id. An empty or
				// missing path counts as failure in onPostExecute.
				path = jsonparser.DownloadSound(URL[0],URL[1]);
				inf.setUri(path);
			} else if(type == TYPE_DOWNLOAD||type == TYPE_SHARE){
				path = jsonparser.DownloadSoundWithExtension(URL[0],inf.getId(),false);
				inf.setUri(path);
			}else {
				jsonArray = jsonparser.getJSONFromUrl(URL[0]);
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			if (jsonArray != null) {
				if(MainActivity.debug)
					Log.e("jsonArray", jsonArray.toString());
				try { 
					switch (type) {
						case TYPE_GET_TRENDING_ITEMS:
							// An empty array leaves the current adapter untouched.
							if (jsonArray.length() > 0) {
								locations = new HashMap<String, Integer>();
								ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
								JSONObject json = new JSONObject();
								for (int i = 0; i < jsonArray.length(); i++) {
									json = jsonArray.getJSONObject(i);
									SoundInfo inf = new SoundInfo();
									inf.setId(json
											.getString("id"));
									inf.setName(json
											.getString("audio_name"));
									inf.setLikes(json
											.getString("like_count") + "-" + json
											.getString("uploader_name"));
									inf.setCategory(json
											.getString("category_name"));
									infos.add(inf);
									// Each name maps to its position in the reply, so the third
									// item gets 2; if two items share a name, the later index
									// wins.
									locations.put(inf.getName(), i);
								}
								// A resume load updates the existing adapter in place; any other
								// load replaces the adapter with a new one over the parsed list.
								if(onResumeFlag){
									if(adapter != null) {
										adapter.setData(sInfo,urlInfo,starInfo);
										adapter.processChanges(infos, locations);
									}
								}else{
									adapter = new TempSoundAdapter(mContext,
											R.layout.item_trending, 
											infos,
											true,
											new AdapterInteractCallBack() {
												@Override
												public void onAction(Bundle extras, SoundInfo info) {
													processAction(extras,info);
												}
											},sInfo,urlInfo,starInfo,mColors,whichOneString);
									list.setAdapter(adapter);
								}
							}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (type == TYPE_GET_SOUND) {
				// The wait dialog stays open when an effect conversion follows, so it covers the
				// whole path from download to effect screen.
				if (waitDialog != null && waitDialog.isShowing() && !effectAfterFlag) {
					waitDialog.dismiss();
				}
				// A URI made only of spaces counts as a failed download.
				if (inf.getUri() != null
						&& inf.getUri().replace(" ", "").length() > 0) {
					DubShowApp.database.open();
					// For a known name, both the URI and the id are rewritten, so a stored id that
					// differs from the downloaded one is brought in line. An unknown name is
					// inserted, with all three maps filled.
					if (sInfo != null
							&& sInfo.containsKey(inf.getName())) {
						Log.e("ShouldGetFromInternet", sInfo.get(inf.getName())
								+ " " + inf.getId());
						DubShowApp.database.updateSoundUriId(inf.getName(),
								inf.getUri(), inf.getId());
						urlInfo.put(inf.getName(), inf.getUri());
						sInfo.remove(inf.getName());
						sInfo.put(inf.getName(), inf.getId());
					} else {
						DubShowApp.database.insertSound(inf);
						sInfo.put(inf.getName(), inf.getId());
						urlInfo.put(inf.getName(), inf.getUri());
						starInfo.put(inf.getName(), inf.getStar());
					}
					DubShowApp.database.close();

					// After storing, one follow-up runs: play from playAfterPosition, convert for
					// the effect screen, or otherwise open the editor directly.
					if(playAfterFlag){
						// The player gets three callbacks. The first redraws this list, the second
						// opens the editor for this sound, and the third reloads the maps into the
						// adapter and broadcasts a colour notify tagged with whichOneString so
						// other instances redraw.
						mediaManager.start(mContext,
								Uri.parse(urlInfo.get(inf.getName())),
								playAfterPosition,
								whichOneString,
								new AdapterCallBack() {
									@Override
									public void onAction() {
										if(adapter != null)
											adapter.notifyDataSetChanged();
									}
								},
								new AdapterCallBack() {
									@Override
									public void onAction() {
										Intent i;
										// API 16 and later
										if (Build.VERSION.SDK_INT >= 16)
											i = new Intent(mContext,
													KitKatMain.class);
										else
											// For Ginger Bread and Ice Cream
											i = new Intent(mContext,
													GingerMain.class);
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
										if(adapter != null) {
											adapter.setData(sInfo,urlInfo,starInfo);
											adapter.notifyDataSetChanged();
										}
										Intent intent = new Intent(ACTION_COLOR_RECEIVED);
										Bundle extras = new Bundle();
										extras.putString("notify", "notify");
										extras.putString("wo", whichOneString);
										intent.putExtras(extras);
										LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
									}
								}
						);
					}else if(effectAfterFlag){
						saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
							
							@Override
							public void processFinish(String result) {
								if(result != null && !result.equals("")){
									CommonTasks commonTasks = new CommonTasks(mContext);
									commonTasks.saveSongAsWAV(result, new CommonTasks.OnStart() {
										
										@Override
										public void onAction() {
											Log.e("saveSong", "start");
										}
									}, new CommonTasks.OnFinish() {
										
										@Override
										public void onAction(String path) {
											Log.e("saveSong", "end. path:"+path);
											if (waitDialog != null && waitDialog.isShowing()) {
												waitDialog.dismiss();
											}
											if(path != null && !path.equals("")){
												Intent intent = new Intent(mContext,
														EffectActivity.class);
												intent.putExtra("soundId", inf.getId());
												intent.putExtra("soundName", inf.getName());
												intent.putExtra("KEY_PATH_AUDIO", path);
												startActivity(intent);
											}else
												dialogUtil.showToast("خطا در پردازش صدا");
										}
									});
								}else{
									if (waitDialog != null && waitDialog.isShowing()) {
										waitDialog.dismiss();
									}
									dialogUtil.showToast("خطا در پردازش صدا");
								}
							}
						}, new SaveAsM4ATask.SaveAsTaskPrepare() {
							
							@Override
							public void processPrepare() {
								if(null==waitDialog||(null!=waitDialog&&!waitDialog.isShowing())){
									waitDialog = dialogUtil.getWaitDialog();
									waitDialog.show();
								}
							}
						});
				    	if(CommonTasks.isExecutorPoolAvailable()){
							saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inf.getUri());
						}else
							saveAsM4ATask.execute(inf.getUri());
				    	// Cleared right after the conversion starts, so the next download opens
				    	// the editor unless the flag is set again.
				    	effectAfterFlag = false;
					}else{
						Intent i;
						// API 16 and later
						if (Build.VERSION.SDK_INT >= 16)
							i = new Intent(mContext,
									KitKatMain.class);
						else
							// For Ginger Bread and Ice Cream
							i = new Intent(mContext,
									GingerMain.class);
						Bundle extras = new Bundle();
						extras.putString("sid", inf.getUri());
						extras.putString("soundId", inf.getId());
						extras.putString("soundName", inf.getName());
						i.putExtras(extras);
						startActivity(i);
					}
				} else {
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					// A failed download also drops any pending effect request.
					effectAfterFlag = false;
					Toast.makeText(mContext,
							"خطا در دریافت صدا از سرور",
							Toast.LENGTH_LONG).show();
				}
		    } else {
		    	// Here the type can only be TYPE_SHARE or TYPE_DOWNLOAD, because TYPE_GET_SOUND
		    	// was handled above; list loads fall to the last branch.
		    	if(type == TYPE_GET_SOUND||type == TYPE_SHARE||type == TYPE_DOWNLOAD){
		    		if (waitDialog != null && waitDialog.isShowing() && !effectAfterFlag) {
						waitDialog.dismiss();
					}
		    		if (inf.getUri() != null
							&& inf.getUri().replace(" ", "").length() > 0) {
						DubShowApp.database.open();
						if (sInfo != null
								&& sInfo.containsKey(inf.getName())) {
							// Unlike TYPE_GET_SOUND, a known name only has its URI updated; the
							// stored id is kept.
							DubShowApp.database
									.updateSoundUri(inf.getName(),
											inf.getUri());
							urlInfo.put(inf.getName(), inf.getUri());
						} else {
							DubShowApp.database.insertSound(inf);
							sInfo.put(inf.getName(), inf.getId());
							urlInfo.put(inf.getName(), inf.getUri());
							starInfo.put(inf.getName(), inf.getStar());
						}
						DubShowApp.database.close();
						if(type == TYPE_DOWNLOAD){
							Toast.makeText(mContext,
			    							"دانلود شد، مسیر: /DubShow/DownloadedSounds/",
			    							Toast.LENGTH_LONG).show();
						}else{
							// The downloaded file goes straight to the share menu; a chooser opens
							// on success, and otherwise the menu's message is shown.
							shareMenu = new ShareMenu(mActivity, mContext, inf.getUri(), new ShareMenu.MenuResponse() {
	    						
								@Override
								public void processResponse(boolean success,Intent menuIntent,String unSuccessString) {
									if(success)
										startActivity(Intent.createChooser(menuIntent, "اشتراک گذاری"));
									else
										Toast.makeText(mContext, unSuccessString, Toast.LENGTH_LONG).show();
								}
							});
							shareMenu.show();
						}
					} else {
						Toast.makeText(mContext,
								"خطا در دریافت صدا از سرور",
								Toast.LENGTH_LONG).show();
					}
		    	}else{
		    		// Hides the progress bar shown in onPreExecute, and clears showProgress so
		    		// later resume loads do not show it.
		    		if (!onResumeFlag)
		    			progressBar.setVisibility(View.GONE);
		    		if (showProgress) {
		    			progressBar.setVisibility(View.GONE);
		    			showProgress = false;
		    		}
		    	}
				
			}		
		}
	}
}
