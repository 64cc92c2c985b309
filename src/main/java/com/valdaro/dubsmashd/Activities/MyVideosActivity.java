/*
 * Shows the user's saved videos from DubShowApp.database in a pull-to-refresh list and lets them
 * open or delete each one. Each onResume starts a NoNetWorking task that reads the videos, and the
 * colors if still empty, off the UI thread, then fills or creates the shared adapter. A
 * pull-to-refresh reloads the videos on the UI thread and swaps in a new adapter. GetDataTask only
 * ends the pull animation. VideoListHolder binds each row and routes taps to a result activity or
 * to showConfirmDialog, whose delete removes the files and row and then the adapter position. The
 * database is opened and closed around every access.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class MyVideosActivity extends Activity implements PullToRefreshBase.OnRefreshListener<ListView>
{
	/**
	 * Holds the simple name of CategoryActivity, so the analytics event logged in onCreate carries
	 * that name.
	 */
	public static String TAG = CategoryActivity.class.getSimpleName();


	PullToRefreshListView list;
	/**
	 * Never read or written in the shown code.
	 */
	private int mPreviousVisibleItem;
    /**
     * Shared by onRefresh, NoNetWorking and the delete dialog, so all three act on whichever
     * adapter was attached last.
     */
    VideoListAdapter adapter;

    FirebaseAnalytics firebaseAnalytics;

    NoNetWorking noNetWorking;

	Typeface font = null;
	Dialog simpleDialog;
	/**
	 * Maps a sound name to the color string first picked for it, so rows with the same sound keep
	 * one color for the activity's lifetime, across rebinds and refreshes.
	 */
	HashMap<String, String> colorInfo;
    /**
     * Candidate text colors from the database; NoNetWorking reloads them if this list is still
     * empty, and an empty list leaves names uncolored.
     */
    ArrayList<String> mColors;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myvideos);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle eParams = new Bundle();
        eParams.putString("action","open");
        firebaseAnalytics.logEvent(TAG,eParams);

		DubShowApp.seenOthers = true;
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		colorInfo = new HashMap<String,String>();
		mColors=new ArrayList<String>();
		DubShowApp.database.open();
		// The new list from getColors replaces the empty one just built; if it comes back empty,
		// NoNetWorking tries again on each resume.
		mColors=DubShowApp.database.getColors();
		DubShowApp.database.close();
		list = (PullToRefreshListView)findViewById(R.id.lvVideos);
		// No adapter is set here; the first NoNetWorking run in onResume creates and attaches it.
		list.setOnRefreshListener(this);

        ImageView back= (ImageView)findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
		TextView headerTitle=(TextView)findViewById(R.id.tvTitle);
		headerTitle.setTypeface(font);
		headerTitle.setText("ویدیوهای من");

    }
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) 
    {
    	// Reads the videos synchronously on the UI thread and attaches a fresh adapter, so
    	// positions captured by earlier delete buttons refer to the replaced adapter.
    	DubShowApp.database.open();
    	ArrayList<VideoInfo> videos=DubShowApp.database.getVideos();
    	DubShowApp.database.close();
    	adapter = new VideoListAdapter(videos);
        list.setAdapter(adapter);
        // The indicator is stopped from onPostExecute, which runs on the UI thread after the empty
        // background step, instead of directly inside onRefresh.
        new GetDataTask(refreshView).execute();
    }
    
    public class GetDataTask extends AsyncTask<Void, Void, Void> 
    {
        PullToRefreshBase<?> mRefreshedView;

        public GetDataTask(PullToRefreshBase<?> refreshedView) 
        {
            mRefreshedView = refreshedView;
        }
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
 

    
	class VideoListAdapter extends BaseAdapter
	{

		/**
		 * Built when the adapter is constructed, using the enclosing activity as the context.
		 */
		private LayoutInflater mInflater=(LayoutInflater)MyVideosActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<VideoInfo> adapterList = null;

		public VideoListAdapter(List<VideoInfo> arr) 
		{
			adapterList = arr;
		}
		/**
		 * Empties and refills the list object the adapter already holds, so the list passed to the
		 * constructor changes too; callers must then call notifyDataSetChanged.
		 */
		public void setJSON(List<VideoInfo> arr)
		{
			adapterList.clear();
			adapterList.addAll(arr);
		}
		/**
		 * Drops the entry at index p; positions after it shift down by one, and ids from getItemId
		 * shift with them.
		 */
		public void removeJSON(int p)
		{
			adapterList.remove(p);
		}
		public int getCount() 
		{
			// A null list counts as zero rows rather than throwing.
			return (adapterList == null) ? 0 : adapterList.size();
		}

		public VideoInfo getItem(int position) 
		{
			return adapterList.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			VideoListHolder holder=null;
			// A new row gets a holder stored as its tag; a recycled row reuses that holder. Both
			// rebind because a recycled view still shows its previous item.
			if(convertView==null)
			{
				convertView=mInflater.inflate(R.layout.item_videos,null);
				holder=new VideoListHolder(convertView);
				VideoInfo cat = getItem(position);
				holder.populateFrom(cat,position);
				convertView.setTag(holder);
			}
			else
			{
				holder=(VideoListHolder)convertView.getTag();
				VideoInfo cat= getItem(position);
				holder.populateFrom(cat,position);
				
			}
			return convertView;
		}
	}
	public class VideoListHolder
	{
		private TextView name = null;
		private TextView date = null;
		private RelativeLayout item= null;
		private ImageView thumbnail=null;
		private ImageView delete=null;
		VideoListHolder(View v)
		{
			name = (TextView)v.findViewById(R.id.tvName);
			date = (TextView)v.findViewById(R.id.tvDate);
			item = (RelativeLayout)v.findViewById(R.id.rlItem);
			thumbnail=(ImageView)v.findViewById(R.id.ivthumbnail);
			delete= (ImageView)v.findViewById(R.id.ivDelete);
		}
		@SuppressLint("InlinedApi")
		void populateFrom(final VideoInfo cat,final int p)
		{
			name.setText(cat.getSoundName());
			name.setTypeface(font);
			// If mColors is null or empty, the text color is not set, so a recycled row keeps
			// whatever color it last had.
			if(mColors!=null)
			{
				// fill color info 
				if(mColors.size()>0)
				{
					if(colorInfo.containsKey(cat.getSoundName()))
					{
						try
						{
							String c=colorInfo.get(cat.getSoundName());
							// A color string Color.parseColor rejects throws, is printed, and
							// leaves the current color in place.
							name.setTextColor(Color.parseColor(c));
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							String c=getRandomColor();
							name.setTextColor(Color.parseColor(c));
							// The mapping is stored only after parsing succeeds, so an unparsable
							// pick is tried again with a new random color next bind.
							colorInfo.put(cat.getSoundName(),c);
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			try
			{
				// Expects a date, a space, then a time, e.g. "2016-03-05 14:20" gives year 2016,
				// month 3, day 5 and time "14:20"; a missing part or non-number throws, is
				// printed, and leaves the date text unchanged.
				String ymd = cat.getDateTime().split(" ")[0];
				String time = cat.getDateTime().split(" ")[1];
				int year = Integer.valueOf(ymd.split("-")[0]);
				int month = Integer.valueOf(ymd.split("-")[1]);
				int day = Integer.valueOf(ymd.split("-")[2]);
				Roozh mRoozh = new Roozh();
				mRoozh.GregorianToPersian(year, month, day);
				// Shows the three values read back from Roozh after GregorianToPersian, separated
				// by slashes, followed by the original time text.
				date.setText(mRoozh.getYear() + "/" + mRoozh.getMonth() + "/" + mRoozh.getDay() + " " + time);
			}
			 catch (Exception e)
			{
				 e.printStackTrace();
			}
			date.setTypeface(font);
			new AsyncImageLoad(MyVideosActivity.this,DubShowApp.bitmapCache,thumbnail, Uri.parse("file://" + cat.getThumbnailUri())).execute();
			item.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					DubShowApp.database.open();
					// Both checks run against the video path; when both are true the clip branch
					// wins because it is tested first.
					boolean isClip = DubShowApp.database.reportExistsClip(cat.getVideoUri());
					boolean isDouble = DubShowApp.database.reportExistsDouble(cat.getVideoUri());
					DubShowApp.database.close();

					if (isClip) {
						Intent i = new Intent(MyVideosActivity.this, DisplayResultActivityClips.class);
						Bundle extras = new Bundle();
						extras.putString("vl", cat.getVideoUri());
						extras.putString("sid", "-1");
						extras.putString("soundId", String.valueOf(cat.getSoundId()));
						extras.putString("soundName", cat.getSoundName());
						extras.putBoolean("isResult", false);
						i.putExtras(extras);
						startActivity(i);
					} else if (isDouble) {
						Intent i = new Intent(MyVideosActivity.this, DisplayResultActivityDouble.class);
						Bundle extras = new Bundle();
						extras.putString("vl", cat.getVideoUri());
						// The double screen gets "-3" as sid plus extra flags and a second copy of
						// the path under "video".
						extras.putString("sid", "-3");
						extras.putString("soundId", String.valueOf(cat.getSoundId()));
						extras.putString("soundName", cat.getSoundName());
						extras.putBoolean("isResult", false);
						extras.putBoolean("ms", false);
						extras.putBoolean("fc", false);
						extras.putBoolean("isDouble",true);
						extras.putString("video",cat.getVideoUri());
						i.putExtras(extras);
						startActivity(i);
					} else {

						// On API 14 and above the default result screen is used; older devices get
						// DisplayResultActivityBI with the same extras.
						if (android.os.Build.VERSION.SDK_INT >= 14) {
							Intent i = new Intent(MyVideosActivity.this, DisplayResultActivity.class);
							Bundle extras = new Bundle();
							extras.putString("vl", cat.getVideoUri());
							extras.putString("sid", "-1");
							extras.putString("soundId", String.valueOf(cat.getSoundId()));
							extras.putString("soundName", cat.getSoundName());
							extras.putBoolean("isResult", false);
							i.putExtras(extras);
							startActivity(i);
						} else {
							Intent i = new Intent(MyVideosActivity.this, DisplayResultActivityBI.class);
							Bundle extras = new Bundle();
							extras.putString("vl", cat.getVideoUri());
							extras.putString("sid", "-1");
							extras.putString("soundId", String.valueOf(cat.getSoundId()));
							extras.putString("soundName", cat.getSoundName());
							extras.putBoolean("isResult", false);
							i.putExtras(extras);
							startActivity(i);
						}
					}
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes the position captured when this row was bound; it is what the dialog
					// removes from the adapter after a delete.
					showConfirmDialog(MyVideosActivity.this, "حذف ویدئو", "آیا مطمئن هستید؟", cat,p);
				}
			});
		}
	}
	@Override
	public void onDestroy() 
	{
		if(noNetWorking!=null)
		{
			try
			{
				// Cancels only the most recent task, since onResume replaces this field each time.
				noNetWorking.cancel(true);	
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		try{
			// Dismissing before super.onDestroy keeps the dialog from outliving the activity's
			// window.
			if(simpleDialog!=null)
			{
				if(simpleDialog.isShowing())
				{
					simpleDialog.dismiss();
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}


		super.onDestroy();
	}
	public void showConfirmDialog(final Context context,String title , String message,final VideoInfo cat,final int poition) 
	{

		// Each call builds a new dialog and overwrites simpleDialog, so onDestroy and the buttons
		// refer to the latest one.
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
		ButtonFlat cancel = (ButtonFlat)simpleDialog.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);
		okay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// A Handler made in a click listener is tied to the main looper, so the deletion
				// and its Toasts run on the UI thread after a 100 ms delay.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() 
				{
					public void run()
					{
						boolean s=false;
						try
						{
							File video= new File(cat.getVideoUri());
							if(video.exists())
							{
								// delete video
								boolean vresult=false;
								try
								{
									vresult=video.delete();
								}catch (Exception e)
								{
									e.printStackTrace();
								}
								// The thumbnail and database row are removed only when the video
								// file delete succeeds; a failure keeps everything and reports
								// failure.
								if(vresult) {
									File pic = new File(cat.getThumbnailUri());
									if (pic.exists()) {
										try {
											// The thumbnail delete result is ignored; success
											// depends on the video file and the database call.
											pic.delete();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									DubShowApp.database.open();
									DubShowApp.database.removeVideo(cat);
									DubShowApp.database.close();

									s=true;
								}else{
									if(MainActivity.debug)Log.e("Delet Video","no success");
								}
							}
							else
							{
								// A video file already gone counts as deleted: the thumbnail and
								// row are cleaned up and the result is success.
								File pic=new File(cat.getThumbnailUri());
								if(pic.exists())
								{
									try
									{
										pic.delete();
									}catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								DubShowApp.database.open();
								DubShowApp.database.removeVideo(cat);
								DubShowApp.database.close();
								s=true;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						if(s)
						{
							Toast.makeText(context, "حذف شد!", Toast.LENGTH_LONG).show();
							if(adapter!=null)
							{
								// Removes the bound position from the current adapter; any
								// exception earlier leaves s false and the list untouched.
								adapter.removeJSON(poition);
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(context, "حذف ناموفق، مجددا تلاش نمایید!", Toast.LENGTH_LONG).show();
						}
						// The dialog closes on both success and failure.
						simpleDialog.dismiss();
					}
				},100);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						simpleDialog.dismiss();
					}
				},200);

			}
		});
		simpleDialog.show();
	}
	public String getRandomColor()
	{
		
		String s;
		Random r=new Random();
		// With an empty list the fixed dark gray is returned. Otherwise a negative draw is made
		// positive and reduced modulo the size, e.g. -7 with 3 colors gives 7 % 3 = 1, so index 1.
		if(mColors.size()!=0)
		{
			int random=r.nextInt();
			if(random<0) {
				random =random*-1;
			}
			int index=random%mColors.size();
			s= mColors.get(index);
			
		}
		else
			s="#1a1a1a";
		return s;
	}
	/**
	 * Walks the view tree depth first and sets the activity font on text views, recursing into
	 * nested groups; ButtonFlat is passed in as a ViewGroup so its inner text gets the font.
	 */
	protected void changeFonts(ViewGroup root) 
	{
	    for (int i = 0; i < root.getChildCount(); i++) 
	      {
	        View v = root.getChildAt(i);
	        if (v instanceof TextView) 
	        {
	        	((TextView) v).setTypeface(font);
	        }
	        else if(v instanceof Button)
	        {
	        	((Button)v).setTypeface(font);
	        }
	        else if(v instanceof CheckBox)
	        {
	        	((CheckBox)v).setTypeface(font);
	        }
	        else if (v instanceof ViewGroup) {
	            changeFonts((ViewGroup) v);
	        }
	    }
	}
	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("MyVideosFragment", "Resume");
		// API 11 and above uses the thread-pool executor so this load can run in parallel with
		// other AsyncTasks; older versions use plain execute.
		if(android.os.Build.VERSION.SDK_INT>=11)
		{
			// A new task runs on every resume, so returning from a result or delete screen reloads
			// the list.
			noNetWorking=new NoNetWorking();
			noNetWorking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			noNetWorking=new NoNetWorking();
			noNetWorking.execute();
		}
	}

	private class NoNetWorking extends AsyncTask<String,Void,Void> 
	{
		ArrayList<VideoInfo> videos;
		@Override
		protected Void doInBackground(String... params)
		{
			DubShowApp.database.open();
			videos=DubShowApp.database.getVideos();
			// Colors are fetched only when the list exists but is empty, and the assignment to
			// mColors happens on the background thread.
			if(mColors!=null)
			{
				if(mColors.size()==0)
				{
					mColors=DubShowApp.database.getColors();			
				}
			}
			DubShowApp.database.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			// The first run after onCreate finds no adapter and attaches one; later runs copy the
			// fresh videos into the existing adapter.
			if(adapter!=null)
			{
				adapter.setJSON(videos);
				adapter.notifyDataSetChanged();
			}
			else
			{
				adapter = new VideoListAdapter(videos);
				list.setAdapter(adapter);
			}
		}
        
	}
}
