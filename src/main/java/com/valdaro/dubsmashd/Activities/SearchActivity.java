/*
 * Searches the locally cached sound catalogue for a query taken from the launching intent's
 * "query" extra and lists the matches, loading more rows as the user scrolls to the end. At
 * startup the database supplies the match count, a color palette and three name-keyed maps (sound
 * id, local file path, like state), and these maps stay in step with the database as later
 * downloads and like changes are saved. Each row, bound by DetailAdapter and DetailHolder, can
 * open the sound in GingerMain, play it with one shared MediaPlayer, or toggle its like on the
 * server. Playback state lives in shared fields (mediaPlayer, isPlaying, playingPosition,
 * playButton, status), so the row listeners and the NetWorking download task all read and reset
 * the same values.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SearchActivity class
 * This activity gets the search query and shows the sounds related to it.
 * */
public class SearchActivity extends Activity
{
	ListView list;
	View footerView;
	Typeface font;
	
	ArrayList<SoundInfo> sounds;
	
	/**
	 * playingPosition is the adapter position of the row now playing, or -1 when nothing plays.
	 * playAfterPosition holds the row to mark as playing once a pending download finishes.
	 */
	int playingPosition = -1, playAfterPosition;
	/**
	 * playAfterFlag decides what NetWorking does after a download: true starts playback, false
	 * opens GingerMain.
	 */
	boolean isPlaying, playAfterFlag = false;
	MediaPlayer mediaPlayer;
	/**
	 * playButton and status are the views from the most recent play tap. They are kept here
	 * because the download's completion code runs later and must update that same row.
	 */
	ImageView playButton;
	TextView hint, status;
	Dialog waitDialog = null;
	public DetailAdapter adapter;
	/**
	 * The most recent download task. It is held so onPause can cancel it.
	 */
	NetWorking getSound;
	/**
	 * Cumulative row limit for the search query. It starts at 0 and each loadData run raises it by
	 * 10 before querying.
	 */
	private int NumberOfLoading;
	private int PICK_SOUND_ACTIVITY_REQUEST_CODE = 200;
	Dialog simpleDialog;
	/**
	 * Path suffixes. The request URL is firstPart, then one of these, then the sound id.
	 */
	public final String GET_SOUND = "GetAudio?audio_id=";
	public final String SET_STAR = "LikeAddRemove?action=add&audio_id=";
	public final String RESET_STAR = "LikeAddRemove?action=remove&audio_id=";
	/**
	 * Task type codes read by NetWorking and SetGetStar. In SetGetStar, TYPE_SET_STAR goes with
	 * the add request and TYPE_GET_STAR with the remove request.
	 */
	public final int TYPE_GET_TRENDING_ITEMS = 0, TYPE_GET_TRENDING_ITEMS_RESUME = 4,
			TYPE_GET_SOUND = 1, TYPE_SET_STAR = 2, TYPE_GET_STAR = 3;
	/**
	 * loadingMore blocks a second page load while one runs. noMoreSound stops paging once the
	 * limit reaches totalCount.
	 */
	boolean showProgress = false, loadingMore = false, noMoreSound = false;
	/**
	 * All four maps are keyed by sound name. sInfo maps to the stored id, urlInfo to the local
	 * file path, starInfo to "true" or "false", and colorInfo to the title color already chosen,
	 * so a row keeps its color when it is rebound.
	 */
	HashMap<String, String> sInfo, urlInfo, starInfo, colorInfo;
	int totalCount = 0;
	String query = "";
	String fileUri = "";
	private static final int REQUEST_CODE_EDIT = 1;
	SharedPreferences setting;
	/**
	 * firstPart is the server URL prefix that all network requests are built on.
	 */
	String tag = "SearchActivity", firstPart = "";
	/**
	 * Palette of title colors read from the database. getRandomColor picks from it.
	 */
	ArrayList<String> mColors = new ArrayList<String>();
	
    @Override
    protected void onDestroy()
    {
    	// Showing dialogs are dismissed before the activity is destroyed. Any exception is only
    	// printed, so super.onDestroy still runs.
    	try
    	{
    		if (waitDialog != null && waitDialog.isShowing())
        		waitDialog.dismiss();
    		
    		if (simpleDialog != null && simpleDialog.isShowing())
    			simpleDialog.dismiss();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	super.onDestroy();
    }
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	// The window feature has to be requested before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        setting = getSharedPreferences("DubsmashD", 0);
        
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
        sounds = new ArrayList<SoundInfo>();
        colorInfo = new HashMap<String, String>();
        mColors = new ArrayList<String>();
        
        // The stored prefix wins unless it is missing or 5 characters or fewer; in that case the
        // built-in default is used.
        firstPart = setting.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if (firstPart == null || firstPart.length() <= 5)
        	firstPart = "http://203.0.113.10:9090/DubShow/";
		
        Bundle extras = getIntent().getExtras();
		
        //The query to search for is passed in the intent extras
        if (extras != null)
		{
			if (extras.containsKey("query"))
				query = extras.getString("query");
		}
        
		// One open/close round supplies the count, the palette and the three maps. Index 0, 1 and
		// 2 of the returned list become sInfo, urlInfo and starInfo, in that order.
		DubShowApp.database.open();
		totalCount = DubShowApp.database.getCountSearch(query);
		mColors = DubShowApp.database.getColors();
        ArrayList<HashMap<String, String>> result = DubShowApp.database.getSoundIDSearch(query);
        sInfo = result.get(0);
        urlInfo = result.get(1);
        starInfo = result.get(2);
		DubShowApp.database.close();
		
		Log.e(tag, "totalCount: " + totalCount);
        
    	hint = (TextView)findViewById(R.id.tvHint);
    	TextView header = (TextView)findViewById(R.id.tvHeader);
        header.setTypeface(font);
        hint.setTypeface(font);
        list = (ListView) findViewById(R.id.lvSounds);
        LayoutInflater inflater = (LayoutInflater)getSystemService (LAYOUT_INFLATER_SERVICE);
        // The footer is added before any adapter is set, which older platform versions require for
        // addFooterView.
        footerView = inflater.inflate (R.layout.footer_sounds, null,false);
        list.addFooterView(footerView);
        
        list.setOnScrollListener(new OnScrollListener()
    	{
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			
			@SuppressLint("NewApi")
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// totalItemCount includes the footer, so this fires when the footer scrolls into
				// view. Example: first visible 5, visible count 6, total 11 gives 11 == 11, and
				// the next page starts unless a load is running or all rows are shown.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				Log.e(tag, "" + (lastInScreen == totalItemCount) + " - " +
						(! loadingMore) + " - " + (! noMoreSound));
				if (lastInScreen == totalItemCount &&
						! loadingMore && ! noMoreSound)
				{
					footerView.setVisibility(View.VISIBLE);
					
					// On Honeycomb and later, executeOnExecutor with the thread pool lets the task
					// run alongside other AsyncTasks instead of queuing on the default serial
					// executor.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new loadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
					else
						new loadData().execute(new String[]{});
    		    }
			}
    	});
        
        // No matches: show the hint and hide the loading footer.
        if(totalCount==0)
        {
        	hint.setVisibility(View.VISIBLE);
        	footerView.setVisibility(View.GONE);
        }
        
        // loadingMore is still false here, so the first page is always requested.
        if (! loadingMore)
        {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        	new loadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
	        else
	        	new loadData().execute(new String[]{});
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (getSound != null)
		{
			try
			{
				// cancel(true) stops an unfinished download from reaching onPostExecute, so no
				// GingerMain launch or playback starts after the user leaves.
				getSound.cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Playback is released on pause so the shared player never outlives the screen.
		stopPlaying();
	}
	
	private void stopPlaying()
	{
		// Besides releasing the player, the shared state is reset so rebound rows show the play
		// icon again.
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
     * This method shows dialog
     * @param context current context
     * @param title of dialog
     * @param message shown to user
     * */
    public void showConfirmDialog(Context context, String title, String message)
    {
    	// The dialog is stored in simpleDialog so onDestroy can dismiss it if it is still showing.
    	simpleDialog = new Dialog(context);
    	simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	simpleDialog.setContentView(R.layout.dialog_confirm_persian);
    	
		TextView titleTextView = (TextView)simpleDialog.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView)simpleDialog.findViewById(R.id.tvMessage);
		messageTextView.setText(message);
		titleTextView.setText(title);
		messageTextView.setTypeface(font);
		titleTextView.setTypeface(font);
		ButtonFlat okay = (ButtonFlat)simpleDialog.findViewById(R.id.bOkay);
		okay.setText("تایید");
		ButtonFlat cancel = (ButtonFlat)simpleDialog.findViewById(R.id.bCancel);
		cancel.setText("لغو");
		changeFonts(cancel);
		changeFonts(okay);
    	
    	// The OK button only shows a long toast and closes the dialog. The cancel button only
    	// closes it.
    	okay.setOnClickListener(new View.OnClickListener()
    	{
    		
    		@Override
    		public void onClick(View arg0)
    		{
    			Toast.makeText(getApplicationContext(), "گزارش برای سرور ارسال شد.", Toast.LENGTH_LONG).show();
    			simpleDialog.dismiss();
    		}
    	});
    	
    	cancel.setOnClickListener(new View.OnClickListener()
    	{
    		
    		@Override
    		public void onClick(View v)
    		{
    			simpleDialog.dismiss();
    		}
    	});
		
		simpleDialog.show();
    }
    
    protected void changeFonts(ViewGroup root)
	{
		// Walks the tree depth-first and sets the activity font on matching children, recursing
		// into nested ViewGroups.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof TextView)
			{
				((TextView) v).setTypeface(font);
			}
			else if (v instanceof Button)
			{
				((Button) v).setTypeface(font);
			}
			else if (v instanceof CheckBox)
			{
				((CheckBox) v).setTypeface(font);
			}
			else if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v);
		}
	}
	
	public boolean isNetworkConnected()
	{
		// A missing active network counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		else
			return ni.isConnected();
	}
	
	/**
	 * This method checks whether the sound file for a specific item should be downloaded from internet or not.
	 * */
	public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag)
	{
		// Returns false (use the local file) only when urlInfo holds a non-empty path for the
		// name. If iFlag is set and the name is in sInfo, the stored id must also equal the row's
		// id. Example: iFlag true, sInfo {"A"->"7"}, row A with id "8" gives true (download) even
		// when a path exists.
		boolean shouldGetFromInternet = true;
		if (iFlag)
		{
			if (sInfo.containsKey(inf.getName()))
			{
				if (sInfo.get(inf.getName()).equals(inf.getId()))
				{
					if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
						shouldGetFromInternet = false;
					else
						shouldGetFromInternet = true;
				}
				else
					shouldGetFromInternet = true;
			}
			else
			{
				if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
					shouldGetFromInternet = false;
				else
					shouldGetFromInternet = true;
			}
		}
		else
		{
			// Rows built by loadData pass iFlag false, so only the cached path is checked.
			if (urlInfo.get(inf.getName()) != null && urlInfo.get(inf.getName()).length() > 0)
				shouldGetFromInternet = false;
			else
				shouldGetFromInternet = true;
		}
		
		return shouldGetFromInternet;
	}
	
	/**
	 * Shows a wait dialog until the fetching achieves to an end.
	 * */
	public void showWaitDialog(Context context)
    {
    	// Each call builds a new dialog and replaces the reference. Callers check isShowing first
    	// so dialogs do not stack.
    	waitDialog = new Dialog(context);
    	waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	waitDialog.setContentView(R.layout.dialog_wait);
    	
		TextView titleTextView = (TextView)waitDialog.findViewById(R.id.tvTitle);
		titleTextView.setTypeface(font);
		
		waitDialog.show();
    }
	
	class DetailAdapter extends BaseAdapter
    {
    	private LayoutInflater mInflater;
    	/**
    	 * The adapter keeps the list it is given; setJSON clears and refills that same list.
    	 */
    	List<SoundInfo> adapterList = null;
    	boolean isFromInternet = false;
    	
    	public DetailAdapter(List<SoundInfo> arr)
    	{
    		mInflater = (LayoutInflater)SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		adapterList = arr;
    	}
    	
    	public DetailAdapter(List<SoundInfo> arr, boolean internetFlag)
    	{
    		mInflater = (LayoutInflater) SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		adapterList = arr;
    		isFromInternet = internetFlag;
    	}
    	
    	public void setJSON(List<SoundInfo> arr)
    	{
    		// The whole contents are replaced, not appended.
    		adapterList.clear();
    		adapterList.addAll(arr);
    	}
    	
    	@Override
    	public int getCount()
    	{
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
    		return position;
    	}
    	
    	public void increaseLike(String name)
    	{
    		SoundInfo inf = new SoundInfo();
    		// Changes the like count in place on the first row whose name matches. A non-numeric
    		// count makes Integer.valueOf throw NumberFormatException.
    		for (int i = 0; i < adapterList.size(); i++)
        	{
        		inf = adapterList.get(i);
        		if (inf.getName().equals(name))
        		{
        			int r = Integer.valueOf(inf.getLikes());
        			r++;
        			adapterList.get(i).setLikes(String.valueOf(r));
        			break;
        		}
        	}
    	}
    	
    	public void decreaseLike(String name)
    	{
    		SoundInfo inf = new SoundInfo();
    		// Mirror of increaseLike: lowers the first matching row's count by one.
    		for (int i = 0; i < adapterList.size(); i++)
        	{
        		inf = adapterList.get(i);
        		if (inf.getName().equals(name))
        		{
        			int r = Integer.valueOf(inf.getLikes());
        			r--;
        			adapterList.get(i).setLikes(String.valueOf(r));
        			break;
        		}
        	}
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		// A recycled row reuses the holder stored in its tag. Both branches rebind, because
    		// the listeners capture the row's position and SoundInfo.
    		if (convertView == null)
			{
    			convertView = mInflater.inflate(R.layout.item_trending, null);
    			DetailHolder holder = new DetailHolder(convertView);
				SoundInfo cat = getItem(position);
				holder.populateFrom(cat, position, isFromInternet);
				convertView.setTag(holder);
			} 
			else
			{
				DetailHolder holder = (DetailHolder)convertView.getTag();
				SoundInfo cat = getItem(position);
				holder.populateFrom(cat, position, isFromInternet);
			}
		
    		return convertView;
    	}
    }
	
	public class DetailHolder
	{
		private TextView catTitle = null, likeNumber = null, mstatus = null, detail = null;
		private RelativeLayout item = null;
		private ImageView play = null, star = null, more = null;
		
		/**
		 * Maps XML layout to objects, in order to use them programmatically
		 * */
		DetailHolder(View v)
		{
			catTitle = (TextView) v.findViewById(R.id.tvCategory);
			item = (RelativeLayout) v.findViewById(R.id.rlItem);
			play = (ImageView) v.findViewById(R.id.ivPlay);
			star = (ImageView) v.findViewById(R.id.ivStar);
			more = (ImageView) v.findViewById(R.id.ivMore);
			mstatus = (TextView) v.findViewById(R.id.tvStatus);
			detail = (TextView) v.findViewById(R.id.tvDetail);
			likeNumber = (TextView) v.findViewById(R.id.tvNumber);
		}
		
		/**
		 * Works more like setting values of XML layout, like adding an OnClickListener
		 * */
		@SuppressLint("InlinedApi")
		void populateFrom(final SoundInfo inf, final int position, final boolean iFlag)
		{
			// The row shows the pause icon and stop label only when it is the shared
			// playingPosition. Rebinding after notifyDataSetChanged is what resets every other row
			// to play.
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
			
			//Sets the color of the star or unselected star image and the text next to it and there is two cases based on
			//whether the user has liked the item or not.
			if (starInfo.containsKey(inf.getName()))
			{
				// Any starInfo value other than "true", or a missing key, shows the unselected
				// star.
				if (starInfo.get(inf.getName()).equals("true"))
				{
					star.setImageResource(R.drawable.star_selected);
					likeNumber.setTextColor(getResources().getColor(R.color.green));
				}
				else
				{
					star.setImageResource(R.drawable.star_unselected);
					likeNumber.setTextColor(getResources().getColor(R.color.green));
				}
			}
			else
			{
				star.setImageResource(R.drawable.star_unselected);
				likeNumber.setTextColor(getResources().getColor(R.color.green));
			}
			
			//When the user wants to report the item inappropriate.
			more.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0) 
				{
					showConfirmDialog(SearchActivity.this, "گزارش", "این آیتم مناسب نمی باشد.");
				}
			});
	
			detail.setText(inf.getCategory());
			detail.setTypeface(font);
	    	star.setOnClickListener(new View.OnClickListener()
	    	{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					boolean setFlag;
					// The star click works out the opposite of the current state: liked sends the
					// remove request, anything else sends the add request.
					if (starInfo.containsKey(inf.getName()))
					{
						if (starInfo.get(inf.getName()).equals("true"))
							setFlag = false;
						else
							setFlag = true;
					}
					else
						setFlag = true;
					
					if (isNetworkConnected())
					{
						if (setFlag)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					        	new SetGetStar(TYPE_SET_STAR, inf).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					        			new String[]{firstPart + SET_STAR + inf.getId()});
					        else
					        	new SetGetStar(TYPE_SET_STAR, inf).execute(new String[]{firstPart + SET_STAR + inf.getId()});
						}
						else
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					        	new SetGetStar(TYPE_GET_STAR, inf).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					        			new String[]{firstPart + RESET_STAR + inf.getId()});
					        else
					        	new SetGetStar(TYPE_GET_STAR, inf).execute(new String[]{firstPart + RESET_STAR + inf.getId()});
						}
					}
					else
						Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
				}
	    	});
			
			catTitle.setText(inf.getName());
			catTitle.setTypeface(font);
			
			// Title color is applied only when the palette is non-empty. The first bind of a name
			// picks a random color and records it in colorInfo. Parse failures are printed and the
			// default color is kept.
			if (mColors != null && mColors.size() > 0)
			{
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
			}
			
			//Fetches sounds from internet or from cache in order to open the item in GingerMain
			item.setOnClickListener(new View.OnClickListener()
			{
				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					// If the file is already on disk, GingerMain opens with its path. Otherwise it
					// is downloaded first, with playAfterFlag cleared so NetWorking opens
					// GingerMain instead of playing.
					boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
		    		
		    		if (! shouldGetFromInternet)
		    		{
		    			Intent i = new Intent(SearchActivity.this, GingerMain.class);
		    			Bundle extras = new Bundle();
		    			extras.putString("sid", urlInfo.get(inf.getName()));
		    			extras.putString("soundId", inf.getId());
		    			extras.putString("soundName", inf.getName());
		    			i.putExtras(extras);
		    			startActivity(i);
		    		}
		    		else
		    		{
		    			if (isNetworkConnected())
		    			{
		    				playAfterFlag = false;
		    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		    				{
		    					getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
					        	getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					        			new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
		    				}
		    				else
		    				{
		    					getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
					        	getSound.execute(new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
		    				}
		    			}
		    			else
		    				Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
		    		}
				}
			});
	    	
	    	//Plays the sound, downloading it first if it is not cached.
	    	play.setOnClickListener(new View.OnClickListener()
	    	{
	    		@SuppressLint("NewApi")
	    		@Override
	    		public void onClick(View arg0)
	    		{
	    			// The tapped views are saved in the shared fields so the completion listener
	    			// and the post-download code update this row.
	    			playButton = (ImageView)arg0;
	    			status = mstatus;
	    			if (! shouldGetFromInternet(inf, iFlag))
	        		{
	        			// Three cases for a cached sound: this row is playing, so stop it; another
	        			// row is playing, so stop that and start this one; nothing plays, so start
	        			// this one.
	        			if (isPlaying && playingPosition == position)
	        			{
	        				mediaPlayer.stop();
	        				mediaPlayer.release();
	        				mediaPlayer = null;
	        				playButton.setImageResource(R.drawable.play_black);
	        				mstatus.setText("پخش");
	        				playingPosition = -1;
	        				isPlaying = false;
	        			}
	        			else if (isPlaying)
	        			{
	        				mediaPlayer.stop();
	        				mediaPlayer.release();
	        				mediaPlayer = null;
	        				isPlaying = false;
	        				boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
	        				
	    		    		if (! shouldGetFromInternet)
	    		    		{
	    		    			// MediaPlayer.create returns null when it cannot prepare the
	    		    			// source. The fallback then opens GingerMain with the same extras.
	    		    			mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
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
	    		    				Intent i = new Intent(SearchActivity.this, GingerMain.class);
	    		    				Bundle extras = new Bundle();
	    			    			extras.putString("sid", urlInfo.get(inf.getName()));
	    			    			extras.putString("soundId", inf.getId());
	    			    			extras.putString("soundName", inf.getName());
	    			    			i.putExtras(extras);
	    			    			startActivity(i);
	    			    			if (MainActivity.debug)
	    			    				Log.e("TrendingFragment", "MediaPlayer is Null");
	    		    			}
	    		    		}
	        			}
	        			else
	        			{
	        				boolean shouldGetFromInternet = shouldGetFromInternet(inf, iFlag);
	    		    		
	    		    		if (! shouldGetFromInternet)
	    		    		{
	    		    			mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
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
	    		    				Intent i = new Intent(SearchActivity.this, GingerMain.class);
	    		    				Bundle extras = new Bundle();
	    			    			extras.putString("sid", urlInfo.get(inf.getName()));
	    			    			extras.putString("soundId", inf.getId());
	    			    			extras.putString("soundName", inf.getName());
	    			    			i.putExtras(extras);
	    			    			startActivity(i);
	    			    			if (MainActivity.debug)
	    			    				Log.e("TrendingFragment", "MediaPlayer is Null");
	    		    			}
	    		    		}
	        			}
	        			
	        			// Redraws the list so the row that stopped goes back to the play icon.
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
	        		}
	        		else
	        		{
	        			// Not cached: any current playback is stopped, the row position is
	        			// recorded, and the download runs with playAfterFlag set so it plays when
	        			// it completes.
	        			if (isPlaying)
	        			{
	        				mediaPlayer.stop();
	        				mediaPlayer.release();
	        				mediaPlayer = null;
	        				isPlaying = false;
	        				playButton.setImageResource(R.drawable.play_black);
	        				playAfterPosition = position;
	        				if (isNetworkConnected())
	        				{
	        					playAfterFlag = true;
	        					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        					{
	        						getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
						        	getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						        			new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
	        					}
						        else
						        {
						        	getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
						        	getSound.execute(new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
						        }
	        				}
	        				else
	        					Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
	        			}
	        			else
	        			{
	        				playAfterPosition = position;
	        				if (isNetworkConnected())
	        				{
	        					playAfterFlag = true;
	        					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        					{
	        						getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
						        	getSound.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						        			new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
	        					}
						        else
						        {
						        	getSound = new NetWorking(TYPE_GET_SOUND, inf, false);
						        	getSound.execute(new String[]{firstPart + GET_SOUND + inf.getId(), inf.getName()});
						        }
	        				}
	        				else
	        					Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
	        			}
	        		}
	    		}
	    	});
		}
	}
	
	/**
	 * AsyncTask class runs in the background and downloads a sound file or fetches a list of sounds
	 * */
	private class NetWorking extends AsyncTask<String, Void, Void>
	{
		/**
		 * jsonArray is filled only for non-sound task types. inf is the row's SoundInfo and
		 * receives the downloaded file path.
		 */
		JSONArray jsonArray = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		boolean onResumeFlag = false;
		int type;

		public NetWorking(int taskType, SoundInfo info, boolean onResume)
		{
			type = taskType;
			inf = info;
			onResumeFlag = onResume;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (type == TYPE_GET_SOUND)
			{
				// The wait dialog is shown only for sound downloads, and only if one is not
				// already showing.
				if (waitDialog == null || (waitDialog != null && ! waitDialog.isShowing()))
					showWaitDialog(SearchActivity.this);
			}
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonparser = new JSONParser();
			if (type == TYPE_GET_SOUND)
			{
				// urls[0] is the request URL and urls[1] is the sound name; the returned path
				// becomes the row's URI.
				path = jsonparser.DownloadSound(urls[0], urls[1]);
				inf.setUri(path);
			}
			else
				jsonArray = jsonparser.getJSONFromUrl(urls[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (jsonArray != null)
			{
				if (MainActivity.debug)
					Log.e("jsonArray", jsonArray.toString());
				try
				{
					switch (type)
					{
					case TYPE_GET_TRENDING_ITEMS:
						// Each array element gives id, audio_name, like_count and category_name. A
						// missing key throws JSONException and skips the rest of the parse.
						if (jsonArray.length() > 0)
						{
							ArrayList<SoundInfo> infos = new ArrayList<SoundInfo>();
							JSONObject json = new JSONObject();
							for (int i = 0; i < jsonArray.length(); i++)
							{
								json = jsonArray.getJSONObject(i);
								SoundInfo info = new SoundInfo();
								info.setId(json.getString("id"));
								info.setName(json.getString("audio_name"));
								info.setLikes(json.getString("like_count"));
								info.setCategory(json.getString("category_name"));
								infos.add(info);
							}
							// With onResumeFlag set, the parsed rows are dropped and the current
							// adapter is kept.
							if (! onResumeFlag)
							{
								adapter = new DetailAdapter(infos, true);
								list.setAdapter(adapter);
							}
						}
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			if (type == TYPE_GET_SOUND)
			{
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				
				// A null path, or one made only of spaces, counts as a failed download and ends in
				// the error toast.
				if (inf.getUri() != null && inf.getUri().replace(" ", "").length() > 0)
				{
					DubShowApp.database.open();
					// A known name only has its file path updated. A new name is inserted and
					// added to all three maps, so later shouldGetFromInternet calls find it.
					if (sInfo != null && sInfo.containsKey(inf.getName()))
					{
						DubShowApp.database.updateSoundUri(inf.getName(), inf.getUri());
						urlInfo.put(inf.getName(), inf.getUri());
					}
					else
					{
						DubShowApp.database.insertSound(inf);
						sInfo.put(inf.getName(), inf.getId());
						urlInfo.put(inf.getName(), inf.getUri());
						starInfo.put(inf.getName(), inf.getStar());
					}
					DubShowApp.database.close();
					if (playAfterFlag)
					{
						// Reads the path back from urlInfo, which was just updated above.
						mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(urlInfo.get(inf.getName())));
						if (mediaPlayer != null)
						{
							mediaPlayer.setOnCompletionListener(new OnCompletionListener()
							{            
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									playButton.setImageResource(R.drawable.play_black);
									if (status != null)
    									status.setText("پخش");
									isPlaying = false;
									playingPosition = -1;
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							});
							mediaPlayer.start();
							
							if (playButton != null)
								playButton.setImageResource(R.drawable.pause_black);
							if (status != null)
								status.setText("توقف");
							// Marks the row recorded at tap time, not whichever row is bound now,
							// as playing.
							playingPosition = playAfterPosition;
							isPlaying = true;
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							Intent i = new Intent(SearchActivity.this, GingerMain.class);
							Bundle extras = new Bundle();
							extras.putString("sid", urlInfo.get(inf.getName()));
							extras.putString("soundId", inf.getId());
			    			extras.putString("soundName", inf.getName());
							i.putExtras(extras);
							startActivity(i);
							if (MainActivity.debug)
								Log.e("TrendingFragment", "MediaPlayer is Null");
						}
					}
					else
					{
						// Without playAfterFlag the download was started by a row tap, so
						// GingerMain opens with the new file.
						Intent i = new Intent(SearchActivity.this, GingerMain.class);
						Bundle extras = new Bundle();
						extras.putString("sid", inf.getUri());
						extras.putString("soundId", inf.getId());
		    			extras.putString("soundName", inf.getName());
						i.putExtras(extras);
						startActivity(i);
					}
				}
				else
					Toast.makeText(getApplicationContext(), "خطا در دریافت صدا از سرور", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * AsyncTask class runs in the background and adds or removes the user's like of a sound on the server
	 * */
	private class SetGetStar extends AsyncTask<String, Void, Void>
	{
		JSONObject jsonObject = null;
		SoundInfo inf = new SoundInfo();
		String path = "";
		int type;

		public SetGetStar(int taskType, SoundInfo info)
		{
			type = taskType;
			inf = info;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// A wait dialog covers every like request, and the end of onPostExecute dismisses it
			// on both the success and the error path.
			if (waitDialog == null || (waitDialog != null && ! waitDialog.isShowing()))
				showWaitDialog(SearchActivity.this);
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			JSONParser jsonparser = new JSONParser();
			jsonObject = jsonparser.getJSONFrom(urls[0]);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (jsonObject != null)
			{
				if (MainActivity.debug)
					Log.e("jsonObject", jsonObject.toString());
				try
				{
					switch (type)
					{
					case TYPE_SET_STAR:
						// Changes apply only when the response has "success" set to true. Other
						// responses change nothing locally and show no message.
						if (jsonObject.has("success"))
						{
							if (jsonObject.getBoolean("success"))
							{
								DubShowApp.database.open();
								// The new count is the row's count plus one. Example: "12" is
								// stored as "13" with the state "true".
								int r = Integer.valueOf(inf.getLikes());
								r++;
								if (sInfo != null && sInfo.containsKey(inf.getName()))
								{
									DubShowApp.database.updateSoundStar(inf.getName(), "true", String.valueOf(r));
									starInfo.put(inf.getName(), "true");
								}
								else
								{
									DubShowApp.database.insertSound(inf);
									sInfo.put(inf.getName(), inf.getId());
									urlInfo.put(inf.getName(), inf.getUri());
									starInfo.put(inf.getName(), "true");
								}
								DubShowApp.database.close();
								if (adapter != null)
								{
									adapter.increaseLike(inf.getName());
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case TYPE_GET_STAR:
						if (jsonObject.has("success"))
						{
							if (jsonObject.getBoolean("success"))
							{
								// Removal mirrors the add case: the state becomes "false" and the
								// stored count is the row's count minus one.
								starInfo.put(inf.getName(), "false");
								int r = Integer.valueOf(inf.getLikes());
								r--;
								DubShowApp.database.open();
								if (sInfo != null && sInfo.containsKey(inf.getName()))
								{
									DubShowApp.database.updateSoundStar(inf.getName(), "false", String.valueOf(r));
									starInfo.put(inf.getName(), "false");
								}
								else
								{
									DubShowApp.database.insertSound(inf);
									sInfo.put(inf.getName(), inf.getId());
									urlInfo.put(inf.getName(), inf.getUri());
									starInfo.put(inf.getName(), "false");
								}
								DubShowApp.database.close();
								if (adapter != null)
								{
									adapter.decreaseLike(inf.getName());
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
				Toast.makeText(getApplicationContext(), "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();

			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
		}
	}

    public String getRandomColor()
    {
    	String s = "";
    	Random r = new Random();
    	
    	if (mColors.size() != 0)
    	{
    		// The random int is made positive and reduced modulo the palette size. Example: -13
    		// with 5 colors gives 13 % 5 = 3.
    		int random = r.nextInt();
        	if (random < 0)
        		random = random * -1;
        	int index = random % mColors.size();
        	s = mColors.get(index);
    	}
    	else
    		s = "#1a1a1a";
    	
    	return s;
    }
    
    public class loadData extends AsyncTask<String, Void, Boolean>
    {
    	ArrayList<SoundInfo> mInfos;
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Raised on the UI thread when the task is started, so onScroll sees it at once.
			loadingMore = true;
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			Log.e(tag, "numberOfLoading: " + NumberOfLoading);
			mInfos = new ArrayList<SoundInfo>();
			
	        loadingMore = true;
			
			DubShowApp.database.open();
			// The limit grows before the query, so the first run asks for 10 rows, then 20, 30 and
			// so on.
			NumberOfLoading = NumberOfLoading + 10;
			mInfos = DubShowApp.database.getSoundsSearch(NumberOfLoading, query);
			DubShowApp.database.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The first page creates the adapter with the one-argument constructor, so its rows
			// pass iFlag false. Later pages refill the same adapter.
			loadingMore = false;
			if (adapter == null)
			{
				adapter = new DetailAdapter(mInfos);
				list.setAdapter(adapter);
			}
			else
			{
				adapter.setJSON(mInfos);
				adapter.notifyDataSetChanged();
			}
			footerView.setVisibility(View.GONE);
			
			// Paging stops once the limit reaches the total. Example: with 25 matches, limits 10
			// and 20 leave more to load, and 30 sets noMoreSound.
			if (totalCount > NumberOfLoading)
				noMoreSound = false;
			else
				noMoreSound = true;
			
			if (totalCount == 0)
				hint.setVisibility(View.VISIBLE);
			else
				hint.setVisibility(View.GONE);
		}
    }
}
