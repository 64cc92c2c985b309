/*
 * Lets the user fill two to four clip slots and joins them, in slot order, into one MP4 written to
 * DubShow/temp/outputmix.mp4 on external storage. Clips come back through onActivityResult from
 * the category, my-sounds and recording screens, using the slot number as request code; each
 * slot's paths go into per-slot fields, and selectedIndexes and recordedOnes record which slots
 * are filled and which were recorded. When isInternetNeeded is false, generate runs TrimTask and
 * then AppendTask(false), which joins the clips as they are. When it is true, SeparateTask
 * extracts each recorded clip's sound, sends it to a server converter and maps each slot to the
 * downloaded audio, then AppendTask(true) joins with those sounds swapped in. The joined file
 * opens in a result screen with request code 1000, whose OK result closes this activity; temporary
 * files are deleted on exit and when a spinner change is confirmed.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.ServiceReveiver.TrimVideoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class VideoMixActivity extends Activity {

	/**
	 * Preferences file holding the purchase flag "golden", the first-visit flag "firstTimeMix" and
	 * the server base "firstPart"; onResume reads it again so a purchase made on another screen is
	 * seen on return.
	 */
	SharedPreferences setting;
	public static String TAG = VideoMixActivity.class.getSimpleName();
	FirebaseAnalytics firebaseAnalytics;
	Typeface font;
	Spinner timeSpinner;
	Spinner quantitySpinner;
	RelativeLayout first;
	RelativeLayout second;
	RelativeLayout third;
	RelativeLayout fourth;
	ImageView firstMySounds;
	ImageView secondMySounds;
	ImageView thirdMySounds;
	ImageView fourthMySounds;
	ImageView firstMyVideos;
	ImageView secondMyVideos;
	ImageView thirdMyVideos;
	ImageView fourthMyVideos;
	ImageView firstPrev;
	ImageView secondPrev;
	ImageView thirdPrev;
	ImageView fourthPrev;
	ImageView firstGlobe;
	ImageView secondGlobe;
	ImageView thirdGlobe;
	ImageView fourthGlobe;
	Dialog simpleDialog;
	TextView firstDuration;
	TextView secondDuration;
	TextView thirdDuration;
	TextView fourthDuration;
	TextView firstChoose;
	TextView secondChoose;
	TextView thirdChoose;
	TextView fourthChoose;
	/**
	 * Display labels for the two spinners; their order must match timeAmount and quantityAmount,
	 * because a spinner position is used directly as an index into those arrays.
	 */
	ArrayList<String> timeLabels;
	ArrayList<String> quantityLabels;
	/**
	 * Slot numbers 1 to 4 whose current clip came back from RecordingMain. onActivityResult
	 * removes a slot's number before it may add it again, so each slot appears at most once, and
	 * isInternetNeeded compares this list with the visible slots.
	 */
	ArrayList<Integer> recordedOnes;
	/**
	 * Slot numbers 1 to 4 that hold a clip, in the order they were first filled. Generate requires
	 * its size to equal the chosen quantity (2, 3 or 4), and removeTempFiles walks it to know
	 * whose files to delete.
	 */
	ArrayList<Integer> selectedIndexes;
	/**
	 * Extra temporary file paths that removeTempFiles deletes after the slot files; each TrimTask
	 * starts it again as an empty list.
	 */
	ArrayList<String> tempUris;
	Dialog simpleDialogPurchase;
	String uriFirst;
	String uriSecond;
	String uriThird;
	String uriFourth;
	String thumbNailFirst;
	String thumbNailSecond;
	String thumbNailThird;
	String thumbNailFourth;
	Dialog waitDialog;
	ProgressBarIndeterminate progressBarIndeterminate;
	/**
	 * Set just before RecordingMain is opened and cleared at the end of every onActivityResult, so
	 * it tells the returning result apart from picks made on the sound screens.
	 */
	boolean isRecordedResult = false;
	boolean firstTimeMix = false;
	boolean isPurchased = false;
	/**
	 * Swallows exactly one onItemSelected call: when the warning is cancelled, setSelection
	 * restores the old position, which fires the listener again, and this flag keeps that call
	 * from reopening the warning.
	 */
	boolean dontShow = false;
	/**
	 * Current positions in the time and quantity spinners; they index timeAmount and
	 * quantityAmount and pick the case in updateUI, generate and isInternetNeeded.
	 */
	int timeIndex = 0;
	int quantityIndex = 0;
	int diffOne = 6;
	int diffTwo = 0;
	int diffThree = 0;
	int diffFour = 0;
	/**
	 * Total mix length in seconds per time position, and clip count per quantity position. Each
	 * slot's length is the quotient, e.g. 30 / 3 = 10 seconds, sent to the child screens as the
	 * "time" extra 10000 ms.
	 */
	Double[] timeAmount = {15.0 , 30.0 ,45.0};
	Double[] quantityAmount = {2.0 , 3.0 ,4.0};
	/**
	 * One flag per slot, true once a clip has returned for it; previewListener only opens a
	 * preview when it is set, and removeTempFiles clears it when the screen stays open.
	 */
	boolean selectedFirst = false;
	boolean selectedSecond = false;
	boolean selectedThird = false;
	boolean selectedFourth = false;
	boolean resultCreated = false;
	/**
	 * Once any clip returns, the camera side it reports in the "fc" extra is kept here and passed
	 * as "icd"/"ifc" to every later picker screen; removeTempFiles resets both to false.
	 */
	boolean isCameraDefined = false;
	boolean isFrontCamera = false;
	/**
	 * Slot number to converted audio path. SeparateTask fills it and appendClipsWithConvertedSounds reads it.
	 */
	HashMap<Integer ,String> mapIndexUrl;
	MediaPlayer mediaPlayer;
	public static final String FORESLASH = "/";
	public static final String ANDROID_RESOURCE = "android.resource://";
	/**
	 * Thumbnail cache handed to every AsyncImageLoad; onCreate replaces it with a new LruCache on
	 * each creation, with a maximum size of 1024 * 1024 * 20.
	 */
	public static LruCache bitmapCache;
	public static boolean isDataPresent = false;
	/**
	 * Latest task of each kind, kept so the wait dialog's cancel button and onDestroy can reach
	 * them.
	 */
	AppendTask appendTask;
	SeparateTask separateTask;
	TrimTask trimTask;
	/**
	 * Byte length of the file being uploaded, set by uploadThenDownload and used in the progress
	 * arithmetic of getJSONObj_post.
	 */
	private int totalSize = 0;
	/**
	 * Running count of bytes written out by ProgressiveOutputStream during uploads.
	 */
	private int uploadedSize = 0;
	private int downloadedSize = 0;
	boolean isDownloadCompleted = false;
	String fileNameOriginal = "";
	InputStream inputStream = null;
	/**
	 * Path of the last audio file saved by getJSONObj_post. SeparateTask reads it right after each
	 * successful uploadThenDownload, so uploads must stay sequential on one thread or a later
	 * download would overwrite the value before it is read.
	 */
	String downloadedFilePath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_mix);
		// Reports one "open" event under this class's simple name each time the screen is created.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action","open");
		firebaseAnalytics.logEvent(TAG, eParams);
		DubShowApp.seenOthers = true;
		setting = getSharedPreferences("DubsmashD", 0);
		this.font = Typeface.createFromAsset(this.getAssets(),
				"fonts/iran_sans.ttf");
		// Only non-purchasers on their first visit see the intro dialog, and only that case writes
		// the flag false; purchasers never see it and leave the flag untouched.
		isPurchased = setting.getBoolean("golden", false);
		firstTimeMix = setting.getBoolean("firstTimeMix", true);
		if (!isPurchased && firstTimeMix) {
			showConfirmDialog(this, "ویدیو میکس",
					"در این صفحه میتوانید چند ویدیو تهیه کنید و آنها را به هم بچسبانید.");
			SharedPreferences.Editor e = setting.edit();
			e.putBoolean("firstTimeMix", false);
			e.commit();
		}
		// Bookkeeping lists start empty on each creation, so no slot is filled or recorded until a
		// picker returns.
		recordedOnes = new ArrayList<Integer>();
		isDataPresent = false;
		// Twenty times 1024 * 1024, passed as the cache's maximum size.
		final int cacheSize = 1024 * 1024 * 20;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize);
		selectedIndexes = new ArrayList<Integer>();
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		// Applies the bundled Persian font to every text view in the layout before the listeners
		// are attached.
		changeFonts(root);
		ImageView back = (ImageView) findViewById(R.id.ivBack);
		// Mirrors onBackPressed: with filled slots and no finished result it shows the exit dialog
		// (isOnExit true, whose OK deletes temp files and finishes); otherwise it finishes at once
		// and leaves file cleanup to onDestroy.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedIndexes.size() > 0 && !resultCreated) {
					showConfirmDialog(
							VideoMixActivity.this,
							"خروج",
							"در صورت خروج اطلاعات شما حذف خواهد شد، آیا مطمئن هستید؟",
							false, true, 0, false);
				} else {
					finish();
				}
			}
		});
		first = (RelativeLayout) findViewById(R.id.rlFirst);
		second = (RelativeLayout) findViewById(R.id.rlSecond);
		third = (RelativeLayout) findViewById(R.id.rlThird);
		fourth = (RelativeLayout) findViewById(R.id.rlFourth);
		firstDuration = (TextView) findViewById(R.id.tvDurationFirst);
		secondDuration = (TextView) findViewById(R.id.tvDurationSecond);
		thirdDuration = (TextView) findViewById(R.id.tvDurationThird);
		fourthDuration = (TextView) findViewById(R.id.tvDurationFourth);
		firstChoose = (TextView) findViewById(R.id.tvChooseFirst);
		secondChoose = (TextView) findViewById(R.id.tvChooseSecond);
		thirdChoose = (TextView) findViewById(R.id.tvChooseThird);
		fourthChoose = (TextView) findViewById(R.id.tvChooseFourth);
		firstMySounds = (ImageView) findViewById(R.id.ivMySoundsFirst);
		secondMySounds = (ImageView) findViewById(R.id.ivMySoundsSecond);
		thirdMySounds = (ImageView) findViewById(R.id.ivMySoundsThird);
		fourthMySounds = (ImageView) findViewById(R.id.ivMySoundsFourth);
		firstMyVideos = (ImageView) findViewById(R.id.ivMyVideoFirst);
		secondMyVideos = (ImageView) findViewById(R.id.ivMyVideoSecond);
		thirdMyVideos = (ImageView) findViewById(R.id.ivMyVideoThird);
		fourthMyVideos = (ImageView) findViewById(R.id.ivMyVideoFourth);
		firstPrev = (ImageView) findViewById(R.id.ivThumbFirst);
		secondPrev = (ImageView) findViewById(R.id.ivThumbSecond);
		thirdPrev = (ImageView) findViewById(R.id.ivThumbThird);
		fourthPrev = (ImageView) findViewById(R.id.ivThumbFourth);
		firstGlobe = (ImageView) findViewById(R.id.ivGlobeFirst);
		secondGlobe = (ImageView) findViewById(R.id.ivGlobeSecond);
		thirdGlobe = (ImageView) findViewById(R.id.ivGlobeThird);
		fourthGlobe = (ImageView) findViewById(R.id.ivGlobeFourth);
		// Each button kind uses one listener for all four slots, and that listener tells the slots
		// apart by view id.
		firstGlobe.setOnClickListener(globeListener);
		secondGlobe.setOnClickListener(globeListener);
		thirdGlobe.setOnClickListener(globeListener);
		fourthGlobe.setOnClickListener(globeListener);
		firstPrev.setOnClickListener(previewListener);
		secondPrev.setOnClickListener(previewListener);
		thirdPrev.setOnClickListener(previewListener);
		fourthPrev.setOnClickListener(previewListener);
		firstMySounds.setOnClickListener(mySoundsListener);
		secondMySounds.setOnClickListener(mySoundsListener);
		thirdMySounds.setOnClickListener(mySoundsListener);
		fourthMySounds.setOnClickListener(mySoundsListener);
		firstMyVideos.setOnClickListener(myVideosListener);
		secondMyVideos.setOnClickListener(myVideosListener);
		thirdMyVideos.setOnClickListener(myVideosListener);
		fourthMyVideos.setOnClickListener(myVideosListener);
		timeSpinner = (Spinner) findViewById(R.id.spinner_time);
		quantitySpinner = (Spinner) findViewById(R.id.spinner_quantity);
		timeLabels = new ArrayList<String>();
		quantityLabels = new ArrayList<String>();
		timeLabels.add("15 ثانیه");
		timeLabels.add("30 ثانیه");
		timeLabels.add("45 ثانیه");
		quantityLabels.add("2 ویدیو");
		quantityLabels.add("3 ویدیو");
		quantityLabels.add("4 ویدیو");
		// The application context is used for the adapter, while the adapter's views are inflated
		// through the activity's own getLayoutInflater.
		timeSpinner.setAdapter(new SpinnerAdapterTime(getApplicationContext(),
				R.layout.spinner_header_time, timeLabels));
		// Both spinners start at position 0, which is 15 seconds over 2 clips, or 7.5 seconds per
		// clip.
		timeSpinner.setSelection(0);
		timeIndex = 0;
		timeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Once slots hold clips, a new total length would not match their per-clip length,
				// so the change goes through the warning dialog with isTime true; OK then deletes
				// the clips and applies the position, and cancel restores the old one. With no
				// clips the change is applied at once.
				if (selectedIndexes.size() > 0) {
					if (dontShow) {
						dontShow = false;
					} else {
						showConfirmDialog(
								VideoMixActivity.this,
								"هشدار",
								"با تغییر این گزینه ویدیوهای قبلی قابل استفاده نخواهد بود، آیا مطمئن هستید؟",
								false, false, position, true);
					}
				} else {
					timeIndex = position;
					updateUI();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		quantitySpinner.setAdapter(new SpinnerAdapterQuantity(
				getApplicationContext(), R.layout.spinner_header_quantity,
				quantityLabels));
		quantitySpinner.setSelection(0);
		quantityIndex = 0;
		quantitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same rule as the time spinner, but isTime is false so a confirmed change lands
				// in quantityIndex.
				if (selectedIndexes.size() > 0) {
					if (dontShow) {
						dontShow = false;
					} else {
						showConfirmDialog(
								VideoMixActivity.this,
								"هشدار",
								"با تغییر این گزینه ویدیوهای قبلی قابل استفاده نخواهد بود، آیا مطمئن هستید؟",
								false, false, position, false);
					}
				} else {
					quantityIndex = position;
					updateUI();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Picks the path: when isInternetNeeded is true it needs a connection and runs
		// SeparateTask; otherwise it runs TrimTask with the per-clip window. In every case the
		// number of filled slots must equal the chosen quantity, e.g. quantityIndex 1 needs
		// exactly 3, or an error dialog with only a confirm button is shown.
		RelativeLayout generateResult = (RelativeLayout) findViewById(R.id.rlGenerate);
		generateResult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInternetNeeded()) {
					if (isNetworkConnected()) {
						switch (quantityIndex) {
						case 0:
							if (selectedIndexes.size() == 2) {
								// executeOnExecutor with the thread pool only exists from API 11,
								// so older versions fall back to plain execute.
								if (android.os.Build.VERSION.SDK_INT >= 11) {
									separateTask = new SeparateTask();
									separateTask
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									separateTask = new SeparateTask();
									separateTask.execute();
								}
							} else {
								showConfirmDialog(VideoMixActivity.this, "خطا",
										"ویدیوهای لازم را ایجاد نکرده اید.",
										true, false, 0, false);
							}
							break;
						case 1:
							if (selectedIndexes.size() == 3) {
								if (android.os.Build.VERSION.SDK_INT >= 11) {
									separateTask = new SeparateTask();
									separateTask
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									separateTask = new SeparateTask();
									separateTask.execute();
								}
							} else {
								showConfirmDialog(VideoMixActivity.this, "خطا",
										"ویدیوهای لازم را ایجاد نکرده اید.",
										true, false, 0, false);
							}
							break;
						case 2:
							if (selectedIndexes.size() == 4) {
								if (android.os.Build.VERSION.SDK_INT >= 11) {
									separateTask = new SeparateTask();
									separateTask
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									separateTask = new SeparateTask();
									separateTask.execute();
								}
							} else {
								showConfirmDialog(VideoMixActivity.this, "خطا",
										"ویدیوهای لازم را ایجاد نکرده اید.",
										true, false, 0, false);
							}
							break;
						default:
							break;
						}
					} else {
						showConfirmDialog(
								VideoMixActivity.this,
								"خطای ارتباطی",
								"شما به اینترنت متصل نیستید، لطفا به اینترنت وصل شوید و دوباره امتحان کنید.",
								true, false, 0, false);
					}
				} else {
					switch (quantityIndex) {
					case 0:
						if (selectedIndexes.size() == 2) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								// Per-clip length in seconds, e.g. 45 / 3 = 15.0, passed to
								// TrimTask as 0 to 15000 ms.
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.execute();
							}
						} else {
							showConfirmDialog(VideoMixActivity.this, "خطا",
									"ویدیوهای لازم را ایجاد نکرده اید.", true,
									false, 0, false);
						}
						break;
					case 1:
						if (selectedIndexes.size() == 3) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.execute();
							}
						} else {
							showConfirmDialog(VideoMixActivity.this, "خطا",
									"ویدیوهای لازم را ایجاد نکرده اید.", true,
									false, 0, false);
						}
						break;
					case 2:
						if (selectedIndexes.size() == 4) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								double amount = timeAmount[timeIndex]
										/ quantityAmount[quantityIndex];
								trimTask = new TrimTask(0, amount * 1000);
								trimTask.execute();
							}
						} else {
							showConfirmDialog(VideoMixActivity.this, "خطا",
									"ویدیوهای لازم را ایجاد نکرده اید.", true,
									false, 0, false);
						}
						break;
					default:
						break;}
				}
			}
		});
	}
	/**
	 * Opening step of the offline path: it shows the wait dialog and, when it completes, starts
	 * AppendTask(false), which joins the clips as they are.
	 */
	public class TrimTask extends AsyncTask<String, Void, Boolean> {
		String resultUri = "";
		double startMilis;
		double endMilis;
		public TrimTask(double start , double end){
			this.startMilis = start;
			// The stored end is the requested end plus 500 ms, e.g. 7500 becomes 8000.
			this.endMilis = end + 500;
			tempUris = new ArrayList<String>();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDialog(VideoMixActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return null;
		}

		/**
		 * Ignores the result and always hands over to AppendTask(false), whose onPreExecute sees
		 * the wait dialog still showing and keeps it.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(android.os.Build.VERSION.SDK_INT >= 11){
				appendTask = new AppendTask(false);
				appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				appendTask = new AppendTask(false);
				appendTask.execute();
			}
		}
	}
	/**
	 * Opening step of the online path: runs in the background, pulls the sound out of each
	 * recorded slot's clip, sends each one to the server converter, and records the downloaded
	 * replacement per slot before starting AppendTask(true).
	 */
	public class SeparateTask extends AsyncTask<String, Void, Boolean> {
		String resultUri = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDialog(VideoMixActivity.this);
			// A new map is made on the UI thread before the background work starts, so the join
			// never sees a slot mapped by an earlier run.
			mapIndexUrl = new HashMap<Integer ,String>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<String> seperatedOnes = new ArrayList<String>();
			ArrayList<Integer> seperatedOnesIndexes = new ArrayList<Integer>();
			String resultUri = "";
			// Splits every recorded slot's clip; an IOException leaves resultUri empty, so that
			// slot is left out of conversion and later keeps its own sound.
			for(int i = 0 ; i < recordedOnes.size() ; i++){
				resultUri = "";
				switch (recordedOnes.get(i)) {
				case 1:
					try {
						resultUri = separateAudioFromVideo(uriFirst, 1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						resultUri = separateAudioFromVideo(uriSecond, 2);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						resultUri = separateAudioFromVideo(uriThird, 3);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						resultUri = separateAudioFromVideo(uriFourth, 4);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				// The two lists stay parallel: the extracted file at position i belongs to the
				// slot number at position i.
				if(resultUri != null && resultUri.length() > 0){
					seperatedOnes.add(resultUri);
					seperatedOnesIndexes.add(recordedOnes.get(i));
				}
			}
			// The list position, not the slot number, goes to the download as whichOne, so files
			// are named preview_0.m4a, preview_1.m4a and so on, and the map key restores the slot:
			// with recorded slots 2 and 4, preview_0 maps to 2 and preview_1 to 4.
			for(int i = 0 ; i < seperatedOnes.size(); i++){
				if (uploadThenDownload(false, "recorded",
						seperatedOnes.get(i), i)) {
					mapIndexUrl.put(seperatedOnesIndexes.get(i), downloadedFilePath);
				}
			}
			return null;
		}

		/**
		 * Continues whether or not any conversion succeeded; a slot without a map entry keeps its
		 * original sound in the join.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(android.os.Build.VERSION.SDK_INT >= 11){
				appendTask = new AppendTask(true);
				appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				appendTask = new AppendTask(true);
				appendTask.execute();
			}
		}
	}

	/**
	 * Walks the view tree depth first, giving every TextView below root the activity's font and
	 * descending into nested view groups; a view that is neither is left alone.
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

	/**
	 * When any network is active it opens CategoryActivity for a slot, using the slot number as
	 * request code so onActivityResult knows which slot to fill. The "time" extra is the per-clip
	 * length in ms, e.g. 30 / 2 = 15000.
	 */
	private OnClickListener globeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isNetworkConnected()) {
				switch (v.getId()) {
				case R.id.ivGlobeFirst:
					Intent intent = new Intent(VideoMixActivity.this,
							CategoryActivity.class);
					Bundle extras = new Bundle();
					extras.putBoolean("mix", true);
					extras.putInt("whichOne", 1);
					extras.putString("color", "#69b9ff");
					extras.putString("cat", "صداهای میکس");
					extras.putBoolean("icd", isCameraDefined);
					extras.putBoolean("ifc", isFrontCamera);
					extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
					intent.putExtras(extras);
					startActivityForResult(intent, 1);
					break;
				case R.id.ivGlobeSecond:
					intent = new Intent(VideoMixActivity.this,
							CategoryActivity.class);
					extras = new Bundle();
					extras.putBoolean("mix", true);
					extras.putInt("whichOne", 2);
					extras.putBoolean("icd", isCameraDefined);
					extras.putBoolean("ifc", isFrontCamera);
					extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
					intent.putExtras(extras);
					startActivityForResult(intent, 2);
					break;
				case R.id.ivGlobeThird:
					intent = new Intent(VideoMixActivity.this,
							CategoryActivity.class);
					extras = new Bundle();
					extras.putBoolean("mix", true);
					extras.putInt("whichOne", 3);
					extras.putBoolean("icd", isCameraDefined);
					extras.putBoolean("ifc", isFrontCamera);
					extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
					intent.putExtras(extras);
					startActivityForResult(intent, 3);
					break;
				case R.id.ivGlobeFourth:
					intent = new Intent(VideoMixActivity.this,
							CategoryActivity.class);
					extras = new Bundle();
					extras.putBoolean("mix", true);
					extras.putInt("whichOne", 4);
					extras.putBoolean("icd", isCameraDefined);
					extras.putBoolean("ifc", isFrontCamera);
					extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
					intent.putExtras(extras);
					startActivityForResult(intent, 4);
					break;
				default:
					break;
				}
			} else {
				// With no active network only a long toast is shown and no screen opens.
				Toast.makeText(getApplicationContext(),
						"شما به اینترنت متصل نیستید", Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Opens a filled slot's clip in the result screen with "justShow" set, using plain
	 * startActivity so nothing comes back; a tap on an empty slot does nothing because exists
	 * stays false.
	 */
	private OnClickListener previewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean exists = false;
			String mresult = "";
			switch (v.getId()) {
			case R.id.ivThumbFirst:
				exists = selectedFirst;
				mresult = uriFirst;
				break;
			case R.id.ivThumbSecond:
				exists = selectedSecond;
				mresult = uriSecond;
				break;
			case R.id.ivThumbThird:
				exists = selectedThird;
				mresult = uriThird;
				break;
			case R.id.ivThumbFourth:
				exists = selectedFourth;
				mresult = uriFourth;
				break;
			default:
				break;
			}
			if (exists) {
				// API 14 and up use DisplayResultActivity, older versions DisplayResultActivityBI;
				// both get the same extras.
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					Intent i = new Intent(VideoMixActivity.this,
							DisplayResultActivity.class);
					Bundle extras = new Bundle();
					extras.putString("vl", mresult);
					extras.putBoolean("mixResult", true);
					extras.putString("sid", "-1");
					extras.putInt("soundId", -1);
					extras.putString("soundName", "name");
					extras.putBoolean("isResult", false);
					extras.putBoolean("justShow", true);
					i.putExtras(extras);
					startActivity(i);
				} else {
					Intent i = new Intent(VideoMixActivity.this,
							DisplayResultActivityBI.class);
					Bundle extras = new Bundle();
					extras.putString("vl", mresult);
					extras.putBoolean("mixResult", true);
					extras.putString("sid", "-1");
					extras.putInt("soundId", -1);
					extras.putString("soundName", "name");
					extras.putBoolean("isResult", false);
					extras.putBoolean("justShow", true);
					i.putExtras(extras);
					startActivity(i);
				}
			}
		}
	};
	/**
	 * Same slot-to-request-code scheme as globeListener but opens MySoundsActivity without a
	 * network check; isRecordedResult stays false, so a clip picked here clears the slot's
	 * recorded status.
	 */
	private OnClickListener mySoundsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivMySoundsFirst:
				Intent intent = new Intent(VideoMixActivity.this,
						MySoundsActivity.class);
				Bundle extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 1);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 1);
				break;
			case R.id.ivMySoundsSecond:
				intent = new Intent(VideoMixActivity.this, MySoundsActivity.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 2);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 2);
				break;
			case R.id.ivMySoundsThird:
				intent = new Intent(VideoMixActivity.this, MySoundsActivity.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 3);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 3);
				break;
			case R.id.ivMySoundsFourth:
				intent = new Intent(VideoMixActivity.this, MySoundsActivity.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 4);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 4);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Opens RecordingMain for a slot, again using the slot number as request code.
	 */
	private OnClickListener myVideosListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before the switch so that the result for this request adds the slot to
			// recordedOnes; onActivityResult clears it again.
			isRecordedResult = true;
			switch (v.getId()) {
			case R.id.ivMyVideoFirst:
				Intent intent = new Intent(VideoMixActivity.this,
						RecordingMain.class);
				Bundle extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 1);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 1);
				break;
			case R.id.ivMyVideoSecond:
				intent = new Intent(VideoMixActivity.this,
						RecordingMain.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 2);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 2);
				break;
			case R.id.ivMyVideoThird:
				intent = new Intent(VideoMixActivity.this,
						RecordingMain.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 3);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time",
						(timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 3);
				break;
			case R.id.ivMyVideoFourth:
				intent = new Intent(VideoMixActivity.this,
						RecordingMain.class);
				extras = new Bundle();
				extras.putBoolean("mix", true);
				extras.putInt("whichOne", 4);
				extras.putBoolean("icd", isCameraDefined);
				extras.putBoolean("ifc", isFrontCamera);
				extras.putDouble("time", (timeAmount[timeIndex] / quantityAmount[quantityIndex]) * 1000);
				intent.putExtras(extras);
				startActivityForResult(intent, 4);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows the first quantity-plus-two slots, hides the others, and writes the per-clip seconds
	 * into the visible labels by Double concatenation, e.g. 15 / 2 gives "7.5" and 45 / 4 gives
	 * "11.25". It reads no clip state, so it can run right after the indices change.
	 */
	private void updateUI() {
		Double amount = 0.0;
		switch (quantityIndex) {
		case 0:
			amount = timeAmount[timeIndex] / quantityAmount[quantityIndex];
			firstDuration.setText(amount + " ثانیه ");
			secondDuration.setText(amount + " ثانیه ");
			first.setVisibility(View.VISIBLE);
			second.setVisibility(View.VISIBLE);
			third.setVisibility(View.GONE);
			fourth.setVisibility(View.GONE);
			break;
		case 1:
			amount = timeAmount[timeIndex] / quantityAmount[quantityIndex];
			firstDuration.setText(amount + " ثانیه ");
			secondDuration.setText(amount + " ثانیه ");
			thirdDuration.setText(amount + " ثانیه ");
			first.setVisibility(View.VISIBLE);
			second.setVisibility(View.VISIBLE);
			third.setVisibility(View.VISIBLE);
			fourth.setVisibility(View.GONE);
			break;
		case 2:
			amount = timeAmount[timeIndex] / quantityAmount[quantityIndex];
			firstDuration.setText(amount + " ثانیه ");
			secondDuration.setText(amount + " ثانیه ");
			thirdDuration.setText(amount + " ثانیه ");
			fourthDuration.setText(amount + " ثانیه ");
			first.setVisibility(View.VISIBLE);
			second.setVisibility(View.VISIBLE);
			third.setVisibility(View.VISIBLE);
			fourth.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * True exactly when the system reports an active network; the server itself is not contacted.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	/**
	 * Request codes 1 to 4 are slot numbers from the three picker screens, and 1000 is the result
	 * screen, whose OK finishes this activity. A slot branch runs only for RESULT_OK; a cancelled
	 * picker leaves the slot as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The slot is first dropped from recordedOnes and added back only when this result
			// came from recording, so replacing a recorded clip with a picked sound clears its
			// recorded status.
			int i = recordedOnes.indexOf(1);
			if (i != -1) {
				recordedOnes.remove(i);
			}
			if (isRecordedResult) {
				recordedOnes.add(1);
			}
			// The picker returns the clip path as "uri", its thumbnail path as "thumbnail" and the
			// camera side as "fc".
			Bundle extras = data.getExtras();
			if (extras != null) {
				uriFirst = extras.getString("uri");
				thumbNailFirst = extras.getString("thumbnail");
				// The thumbnail loads in the background from a file URI through the shared cache.
				new AsyncImageLoad(getApplicationContext(), bitmapCache,
						firstPrev, Uri.parse("file://" + thumbNailFirst))
						.execute();
				selectedFirst = true;
				// The contains check keeps selectedIndexes free of duplicates when a slot is
				// filled again.
				if (!selectedIndexes.contains(1)) {
					selectedIndexes.add(1);
				}
				// The most recently returned clip decides the camera side passed to later picker
				// screens.
				isFrontCamera = extras.getBoolean("fc");
				isCameraDefined = true;
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			int i = recordedOnes.indexOf(2);
			if (i != -1) {
				recordedOnes.remove(i);
			}
			if (isRecordedResult) {
				recordedOnes.add(2);
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				uriSecond = extras.getString("uri");
				thumbNailSecond = extras.getString("thumbnail");
				new AsyncImageLoad(getApplicationContext(), bitmapCache,
						secondPrev, Uri.parse("file://" + thumbNailSecond))
						.execute();
				selectedSecond = true;
				if (!selectedIndexes.contains(2)) {
					selectedIndexes.add(2);
				}
				isFrontCamera = extras.getBoolean("fc");
				isCameraDefined = true;
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			int i = recordedOnes.indexOf(3);
			if (i != -1) {
				recordedOnes.remove(i);
			}
			if (isRecordedResult) {
				recordedOnes.add(3);
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				uriThird = extras.getString("uri");
				thumbNailThird = extras.getString("thumbnail");
				new AsyncImageLoad(getApplicationContext(), bitmapCache,
						thirdPrev, Uri.parse("file://" + thumbNailThird))
						.execute();
				selectedThird = true;
				if (!selectedIndexes.contains(3)) {
					selectedIndexes.add(3);
				}
				isFrontCamera = extras.getBoolean("fc");
				isCameraDefined = true;
			}
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			int i = recordedOnes.indexOf(4);
			if (i != -1) {
				recordedOnes.remove(i);
			}
			if (isRecordedResult) {
				recordedOnes.add(4);
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				uriFourth = extras.getString("uri");
				thumbNailFourth = extras.getString("thumbnail");
				new AsyncImageLoad(getApplicationContext(), bitmapCache,
						fourthPrev, Uri.parse("file://" + thumbNailFourth))
						.execute();
				selectedFourth = true;
				if (!selectedIndexes.contains(4)) {
					selectedIndexes.add(4);
				}
				isFrontCamera = extras.getBoolean("fc");
				isCameraDefined = true;
			}
		} else if (requestCode == 1000 && resultCode == RESULT_OK) {
			finish();
		}
		// Cleared for every result, including cancelled ones, so a cancelled recording does not
		// mark the next pick as recorded.
		isRecordedResult = false;
	}

	/**
	 * Deletes the clip and thumbnail of every filled slot, then every tempUris file, and clears
	 * the slot lists and camera state. With onExit false the screen stays in use, so each slot's
	 * flag is also cleared and its thumbnail reset to the placeholder drawable; on exit those view
	 * updates are skipped.
	 */
	public void removeTempFiles(boolean onExit) {
		File file;
		for (int i = 0; i < selectedIndexes.size(); i++) {
			switch (selectedIndexes.get(i)) {
			case 1:
				// A null path makes the File constructor throw, and the catch keeps one bad slot
				// from stopping the cleanup of the rest.
				try {
					file = new File(uriFirst);
					file.delete();
					file = new File(thumbNailFirst);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!onExit) {
					selectedFirst = false;
					new AsyncImageLoad(getApplicationContext(), bitmapCache,
							firstPrev, resIdToUri(this, R.drawable.clacket_blue))
							.execute();
				}
				break;
			case 2:
				try {
					file = new File(uriSecond);
					file.delete();
					file = new File(thumbNailSecond);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!onExit) {
					selectedSecond = false;
					new AsyncImageLoad(getApplicationContext(), bitmapCache,
							secondPrev, resIdToUri(this,
									R.drawable.clacket_blue)).execute();
				}
				break;
			case 3:
				try {
					file = new File(uriThird);
					file.delete();
					file = new File(thumbNailThird);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!onExit) {
					selectedThird = false;
					new AsyncImageLoad(getApplicationContext(), bitmapCache,
							thirdPrev, resIdToUri(this,
									R.drawable.clacket_blue)).execute();
				}
				break;
			case 4:
				try {
					file = new File(uriFourth);
					file.delete();
					file = new File(thumbNailFourth);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!onExit) {
					selectedFourth = false;
					new AsyncImageLoad(
							getApplicationContext(),
							bitmapCache,
							fourthPrev,
							resIdToUri(this, R.drawable.clacket_blue)).execute();
				}
				break;
			default:
				break;
			}
		}
		// The lists are cleared only after the loop, because the loop reads selectedIndexes to
		// find the files.
		selectedIndexes.clear();
		recordedOnes.clear();
		isCameraDefined = false;
		isFrontCamera = false;
		if (tempUris != null) {
			for(int i = 0 ; i < tempUris.size() ; i++){
				try {
					file = new File(tempUris.get(i));
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Uri resIdToUri(Context context, int resId) {
		return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
				+ FORESLASH + resId);
	}

	/**
	 * Dismisses a showing wait dialog so no window outlives the activity, cancels a running
	 * AppendTask, and deletes all temporary files before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				try {
					waitDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (appendTask != null) {
			try {
				appendTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		removeTempFiles(true);
		super.onDestroy();
	}

	/**
	 * With filled slots and no finished result the exit dialog decides; otherwise temp files are
	 * deleted and the normal back handling finishes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (selectedIndexes.size() > 0 && !resultCreated) {
			showConfirmDialog(this, "خروج",
					"در صورت خروج اطلاعات شما حذف خواهد شد، آیا مطمئن هستید؟",
					false, true, 0, false);
		} else {
			removeTempFiles(true);
			super.onBackPressed();
		}
	}

	/**
	 * One dialog serves three uses chosen by flags. justInform hides OK and leaves a single
	 * confirm button that only closes. isOnExit makes OK delete temp files and finish. Otherwise
	 * OK discards every clip and applies position to the time index when isTime is set, or to the
	 * quantity index when not, while cancel rolls the spinner back.
	 */
	public void showConfirmDialog(Context context, String title,
			String message, boolean justInform, final boolean isOnExit,
			final int position, final boolean isTime) {
		simpleDialog = new Dialog(context);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
		// Not cancelable, so a pending spinner change always ends with one of the two buttons:
		// applied, or rolled back.
		simpleDialog.setCancelable(false);

		TextView titleTextView = (TextView) simpleDialog
				.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView) simpleDialog
				.findViewById(R.id.tvMessage);

		messageTextView.setText(message);
		titleTextView.setText(title);

		messageTextView.setTypeface(this.font);
		titleTextView.setTypeface(this.font);

		ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
		ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);
		okay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The action runs 200 ms after the tap through a Handler on the main thread, where
				// the views and dialog may be changed.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isOnExit) {
							removeTempFiles(true);
							finish();
						} else {
							// The clips belong to the old time or quantity, so they are deleted
							// before the new index is stored and the slots are redrawn.
							removeTempFiles(false);
							if (isTime) {
								timeIndex = position;
							} else {
								quantityIndex = position;
							}
							updateUI();
						}
						simpleDialog.dismiss();
					}
				}, 200L);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!isOnExit) {
							if (isTime) {
								// dontShow is set before setSelection, so the onItemSelected call
								// that setSelection triggers is swallowed instead of opening this
								// dialog again.
								dontShow = true;
								timeSpinner.setSelection(timeIndex);
							} else {
								dontShow = true;
								quantitySpinner.setSelection(quantityIndex);
							}
						}
						simpleDialog.dismiss();
					}
				}, 200L);

			}
		});
		// Inform mode keeps the layout but hides OK with INVISIBLE, which keeps its space, and
		// relabels cancel, whose handler only dismisses when isOnExit is false.
		if (justInform) {
			cancel.setText("تایید");
			okay.setVisibility(View.INVISIBLE);
		}
		simpleDialog.show();
	}

	/**
	 * Info dialog used for the first-visit intro, stored in its own field so it does not replace
	 * simpleDialog. It stays cancelable; OK is relabelled and would open PurchaseActivity, but it
	 * is made invisible before the dialog shows, leaving only the confirm button.
	 */
	public void showConfirmDialog(Context context, String title, String message) {
		simpleDialogPurchase = new Dialog(context);
		simpleDialogPurchase.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialogPurchase.setContentView(R.layout.dialog_confirm_persian);

		TextView titleTextView = (TextView) simpleDialogPurchase
				.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView) simpleDialogPurchase
				.findViewById(R.id.tvMessage);

		messageTextView.setText(message);
		titleTextView.setText(title);

		messageTextView.setTypeface(this.font);
		titleTextView.setTypeface(this.font);

		ButtonFlat okay = (ButtonFlat) simpleDialogPurchase
				.findViewById(R.id.bOkay);
		ButtonFlat cancel = (ButtonFlat) simpleDialogPurchase
				.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);
		okay.setText("پرداخت");
		cancel.setText("تایید");
		okay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						simpleDialogPurchase.dismiss();
						Intent i = new Intent(VideoMixActivity.this,
								PurchaseActivity.class);
						startActivity(i);
					}
				}, 200L);

			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						simpleDialogPurchase.dismiss();
					}
				}, 200L);

			}
		});
		okay.setVisibility(View.INVISIBLE);
		simpleDialogPurchase.show();
	}
	/**
	 * Joins the filled slots' clips with mp4parser: all sound tracks go, in slot order, into one
	 * AppendTrack and all video tracks into another, and the movie is written to
	 * DubShow/temp/outputmix.mp4 on external storage, replacing any earlier mix. Returns that
	 * path; any parse or write error is thrown to AppendTask.
	 */
	private String appendClips() throws Exception{
		Movie result = new Movie();
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		String[] videoUris = new String[selectedIndexes.size()];
		// The switch takes slots 1 to n, where n is the number of filled slots; this matches
		// because generate requires n to equal the chosen quantity and only the first n slots are
		// shown.
		switch (selectedIndexes.size()) {
		case 0:
			videoUris[0] = SDCardRoot + "/output.mp4";
			videoUris[1] = SDCardRoot + "/outputginger.mp4";
			break;
		case 2:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			break;
		case 3:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			videoUris[2] = uriThird;
			break;
		case 4:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			videoUris[2] = uriThird;
			videoUris[3] = uriFourth;
			break;
		default:
			break;
		}
		List<Movie> inMovies = new ArrayList<Movie>();
		for (String videoUri : videoUris) {
			Log.e("Append", videoUri);
			inMovies.add(MovieCreator.build(videoUri));
		}
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();
		for (Movie m : inMovies) {
			for (Track t : m.getTracks()) {
				Log.e("Append", t.getHandler());
				// "soun" and "vide" are the MP4 handler types of audio and video tracks; tracks of
				// any other type are dropped.
				if (t.getHandler().equals("soun")) {
					audioTracks.add(t);
				}
				if (t.getHandler().equals("vide")) {
					videoTracks.add(t);
				}
			}
		}
		// Adding sound before video fixes the track order of the output, and a kind no clip has is
		// simply left out.
		if (audioTracks.size() > 0) {
			result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
		}
		Container out = new DefaultMp4Builder().build(result);
		FileOutputStream fos = new FileOutputStream(new File(path + "outputmix.mp4"));
		// The channel is written inside try so the stream closes even when writing fails.
		try {
			out.writeContainer(fos.getChannel());
		} finally {
			fos.close();
		}
		return path + "outputmix.mp4";
	}
	/**
	 * Shows a non-cancelable progress dialog and stores it in waitDialog, replacing the reference
	 * on each call. Its cancel button dismisses it after 100 ms and cancels the append and
	 * separate tasks, swallowing any error the cancel raises.
	 */
	public void showWaitDialog(Context context) {
		waitDialog = new Dialog(context, R.style.Theme_Transparent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait_indeterminate);
		waitDialog.setCancelable(false);
		TextView hint = (TextView) waitDialog.findViewById(R.id.tvHint);
		hint.setTypeface(this.font);
		progressBarIndeterminate = (ProgressBarIndeterminate) waitDialog
				.findViewById(R.id.progressBarIndeterminate);
		ButtonRectangle cancel = (ButtonRectangle) waitDialog
				.findViewById(R.id.brCancel);
		changeFonts(cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						if (appendTask != null) {
							try {
								appendTask.cancel(true);
							} catch (Exception e) {
							}
						}
						if (separateTask != null) {
							try {
								separateTask.cancel(true);
							} catch (Exception e) {
							}
						}
					}
				}, 100L);
			}
		});
		waitDialog.show();
	}

	/**
	 * Final step of both paths: in the background it builds the mix, with converted sounds when
	 * recordFlag is set, then opens the result screen with request code 1000, or shows an error
	 * dialog when no path came back. An exception in the build leaves mresult empty and so leads
	 * to the error dialog.
	 */
	private class AppendTask extends AsyncTask<String, Void, Void> {
		String mresult = "";
		boolean recordFlag = false;
		public AppendTask(boolean withConvertedSounds) {
			this.recordFlag = withConvertedSounds;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses a dialog TrimTask or SeparateTask already opened, so the user sees one wait
			// dialog for the whole chain.
			if (waitDialog == null
					|| (waitDialog != null && !waitDialog.isShowing())) {
				showWaitDialog(VideoMixActivity.this);
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(String... URL) {
			if(!recordFlag){
				try {
					mresult = appendClips();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				try {
					mresult = appendClipsWithConvertedSounds();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			Log.e("mresult", mresult + " - - -");
			// Any path longer than one character counts as success, e.g. the full outputmix.mp4
			// path.
			if (mresult != null && mresult.length() > 1) {
				// Request code 1000 lets onActivityResult close this screen when the result screen
				// returns OK.
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					Intent i = new Intent(VideoMixActivity.this,
							DisplayResultActivity.class);
					Bundle extras = new Bundle();
					extras.putString("vl", mresult);
					extras.putBoolean("mixResult", true);
					extras.putString("sid", "-1");
					extras.putInt("soundId", -1);
					extras.putString("soundName", "name");
					extras.putBoolean("isResult", false);
					i.putExtras(extras);
					startActivityForResult(i, 1000);
				} else {
					Intent i = new Intent(VideoMixActivity.this,
							DisplayResultActivityBI.class);
					Bundle extras = new Bundle();
					extras.putString("vl", mresult);
					extras.putBoolean("mixResult", true);
					extras.putString("sid", "-1");
					extras.putInt("soundId", -1);
					extras.putString("soundName", "name");
					extras.putBoolean("isResult", false);
					i.putExtras(extras);
					startActivityForResult(i, 1000);
				}
			} else {
				showConfirmDialog(VideoMixActivity.this, "خطا",
						"لطفا مجددا تلاش نمایید.", true, false, 0, false);
			}
			// The wait dialog is closed after the next screen or the error dialog has been
			// started, on either outcome.
			if (waitDialog != null) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
		}
	}
	/**
	 * The purchase flag is read again on every resume, so it follows changes made on other
	 * screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setting = getSharedPreferences("DubsmashD", 0);
		isPurchased = setting.getBoolean("golden", false);
	}

	/**
	 * Stops and releases the player trim stores in mediaPlayer, then clears the field so a second
	 * call does nothing.
	 */
	private void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Releases the trim player whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopPlaying();
	}
	/**
	 * Cuts fileUri into DubShow/temp/videoTrim<whichOne>.mp4 through TrimVideoUtils and returns
	 * that path, or an empty string when the source file does not exist. When MediaPlayer can open
	 * the file, the end point becomes the clip's full duration in ms, e.g. 9000.
	 */
	public String trim(String fileUri,int startMilis,int endMilis , int whichOne) throws IOException {
		String s = "";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		File video = new File(fileUri);
		File trimmed = new File(path + "videoTrim" + whichOne + ".mp4");
		// The player is kept in the field so onPause can release it.
		mediaPlayer = MediaPlayer.create(this, Uri.parse(fileUri));
		if(mediaPlayer != null){
			endMilis = mediaPlayer.getDuration();
		}
		// The temp folder gets an empty .nomedia file when first created, which keeps media
		// scanners from listing the intermediate files.
		Boolean exists = (new File(path)).exists();
		if (!exists) {
			if (new File(path).mkdirs()) {
				String NOMEDIA = ".nomedia";
				File nomediaFile = new File(Environment.getExternalStorageDirectory()+"/DubShow/temp/"+NOMEDIA);
				if(!nomediaFile.exists()){
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (video.exists()) {
			Log.e("editVideo","start: " + startMilis + " end: " + endMilis);
			TrimVideoUtils.startTrim(video,trimmed,startMilis,endMilis);
			s = path + "videoTrim" + whichOne + ".mp4";
			Log.e("edit","end");
		}
		return s;
	}
	/**
	 * Decides whether the server conversion runs. False when no slot was recorded, or when every
	 * visible slot was; true for a mix, e.g. quantity 3 with only slot 2 recorded, because
	 * recordedOnes lacks slot 1.
	 */
	private boolean isInternetNeeded() {
		boolean result = true;
		if(recordedOnes != null && recordedOnes.size() == 0){
			result = false;
		}else{
			switch (quantityIndex) {
			case 0:
				if (recordedOnes.contains(1) && recordedOnes.contains(2)) {
					result = false;
				}
				break;
			case 1:
				if (recordedOnes.contains(1) && recordedOnes.contains(2)
						&& recordedOnes.contains(3)) {
					result = false;
				}
				break;
			case 2:
				if (recordedOnes.contains(1) && recordedOnes.contains(2)
						&& recordedOnes.contains(3) && recordedOnes.contains(4)) {
					result = false;
				}
				break;
			default:
				break;
			}
		}
		return result;
	}
	/**
	 * Writes a new MP4 holding only the sound tracks of videoPath to
	 * DubShow/temp/audioExtracted_<whichOne>.mp4 and returns that path. When the source is missing
	 * it returns an empty string, and SeparateTask then skips that slot.
	 */
	public String separateAudioFromVideo(String videoPath , int whichOne) throws IOException {
		String result = "";
		File video = new File(videoPath);
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		Boolean exists = (new File(path)).exists();
		if (!exists) {
			if (new File(path).mkdirs()) {
				String NOMEDIA = ".nomedia";
				File nomediaFile = new File(Environment
						.getExternalStorageDirectory() + "/DubShow/temp/"
						+ NOMEDIA);
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (video.exists()) {
			// Only tracks with handler "soun" are copied into the new movie; the video track stays
			// behind.
			Movie mWithVideo = MovieCreator.build(videoPath);
			Movie mWOutVideo = new Movie();
			for (Track track : mWithVideo.getTracks()) {
				if (track.getHandler().equals("soun")) {
					mWOutVideo.addTrack(track);
				}
			}
			String name = "audioExtracted_" + whichOne + ".mp4";
			Container c = new DefaultMp4Builder().build(mWOutVideo);
			// The stream closes in finally, so a failed write still releases the file before the
			// exception reaches SeparateTask, which leaves the slot out.
			FileOutputStream fos = new FileOutputStream(path + name);
			try {
				c.writeContainer(fos.getChannel());
			} finally {
				fos.close();
			}
			result = path + name;
		}
		return result;
	}
	
	/**
	 * Posts fileUri as a multipart form with a generated fileName field to the server base stored
	 * under "firstPart". justSendFlag true calls AddMP4Audio and takes the reply as text; false
	 * calls AudioConvertor and saves the reply as audio named after whichOne. Returns true when
	 * getJSONObj_post gave back a non-empty string.
	 */
	public boolean uploadThenDownload(boolean justSendFlag,
			String fileName, String fileUri , int whichOne) {
		fileNameOriginal = fileName;
		String fileExtention = ".mp4";
		// Sent name: current millis, an underscore and fileName, with spaces removed; anything
		// longer than 35 characters is cut to its first 34, then ".mp4" is added. A 13-digit time
		// plus "_recorded" makes 22 characters, so nothing is cut.
		String appended = (System.currentTimeMillis() + "_" + fileName).replace(" ", "");
		String s = "";
		if (appended.length() > 35) {
			String subStr = appended.substring(0, 34);
			s = subStr + fileExtention;
		} else {
			s = appended + fileExtention;
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType contentType = ContentType.create("text/plain", "UTF-8");
		builder.addTextBody("fileName", s, contentType);
		File file = new File(fileUri);
		// The upload size goes into the shared totalSize before the request is built.
		totalSize = Integer.parseInt(String.valueOf(file.length()));
		Log.e("filename", fileUri + " - " + s);
		FileBody fileBody = new FileBody(file);
		builder.addPart("file", fileBody);
		SharedPreferences setting = getSharedPreferences("DubsmashD",
				0);
		String firstPart = setting.getString("firstPart",
				"http://203.0.113.10:9090/DubShow/");
		// A missing stored base, or one of 5 characters or fewer, falls back to the built-in
		// default URL.
		if (firstPart == null) {
			firstPart = "http://203.0.113.10:9090/DubShow/";
		} else {
			if (firstPart.length() > 5) {
			} else {
				firstPart = "http://203.0.113.10:9090/DubShow/";
			}
		}
		String resultString = "";
		if(justSendFlag){
			resultString = getJSONObj_post(firstPart
					+ "AddMP4Audio", builder,justSendFlag , whichOne);
		}else{
		resultString = getJSONObj_post(firstPart
				+ "AudioConvertor", builder,justSendFlag , whichOne);}
		boolean result = false;
		if (resultString != null && resultString.length() > 0) {
			result = true;
		}
		return result;
	}
	/**
	 * Adapter for the time spinner: the closed spinner shows spinner_header_time with a styled
	 * title, and the open list shows spinner_body_time. Both build a new view on each call and
	 * take the text from timeLabels by position.
	 */
	public class SpinnerAdapterTime extends ArrayAdapter<String> {
		public SpinnerAdapterTime(Context ctx, int txtViewResourceId,
				ArrayList<String> objects) {
			super(ctx, txtViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomViewDropDown(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.spinner_header_time,
					parent, false);
			// Declaring and Typecasting the textview in the inflated layout
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.tvSpinner);
			// Setting the text using the array
			main_text.setText(timeLabels.get(position));
			// Styling the text
			main_text.setTypeface(font);
			TextView title = (TextView) mySpinner.findViewById(R.id.tvTitle);
			// Styling the text
			title.setTypeface(font);
			// Return the view
			return mySpinner;
		}

		public View getCustomViewDropDown(int position, View convertView,
				ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.spinner_body_time,
					parent, false);
			// Declaring and Typecasting the textview in the inflated layout
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.tvSpinner);
			// Setting the text using the array
			main_text.setText(timeLabels.get(position));
			// Styling the text
			main_text.setTypeface(font);

			// Return the view
			return mySpinner;
		}
	}

	/**
	 * Adapter for the quantity spinner: the header uses spinner_header_quantity, while the open
	 * list uses the same spinner_body_time layout as the time spinner, with text from
	 * quantityLabels.
	 */
	public class SpinnerAdapterQuantity extends ArrayAdapter<String> {
		public SpinnerAdapterQuantity(Context ctx, int txtViewResourceId,
				ArrayList<String> objects) {
			super(ctx, txtViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomViewDropDown(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.spinner_header_quantity,
					parent, false);
			// Declaring and Typecasting the textview in the inflated layout
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.tvSpinner);
			// Setting the text using the array
			main_text.setText(quantityLabels.get(position));
			// Styling the text
			main_text.setTypeface(font);
			TextView title = (TextView) mySpinner.findViewById(R.id.tvTitle);
			// Styling the text
			title.setTypeface(font);
			// Return the view
			return mySpinner;
		}

		public View getCustomViewDropDown(int position, View convertView,
				ViewGroup parent) {
			// Inflating the layout for the custom Spinner
			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.spinner_body_time,
					parent, false);
			// Declaring and Typecasting the textview in the inflated layout
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.tvSpinner);
			// Setting the text using the array
			main_text.setText(quantityLabels.get(position));
			// Styling the text
			main_text.setTypeface(font);

			// Return the view
			return mySpinner;
		}
	}
	/**
	 * Sends a POST with a 30 s socket timeout, wrapping the multipart body so written bytes are
	 * counted. With justSend false it streams the reply to DubShow/temp/preview_<whichOne>.m4a,
	 * sets downloadedFilePath and returns that path; with justSend true it returns the reply body
	 * as text. A null builder or any exception leaves the empty string.
	 */
	public String getJSONObj_post(String url, MultipartEntityBuilder builder,
			boolean justSend , final int whichOne) {
		String result = "";
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "utf-8");
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			// Turning off Expect: 100-continue sends the body at once instead of waiting first for
			// the server's interim reply.
			params.setBooleanParameter("http.protocol.expect-continue", false);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("enctype", "multipart/form-data");
			if (builder != null) {
				// The built multipart entity supplies every method of the wrapper below; only
				// writeTo adds anything.
				final HttpEntity multipart = builder.build();
				// Wraps the multipart entity so the upload can be tracked while it is written
				class ProgressiveEntity implements HttpEntity {
					@Override
					public void consumeContent() throws IOException {
						multipart.consumeContent();
					}

					@Override
					public InputStream getContent() throws IOException,
							IllegalStateException {
						return multipart.getContent();
					}

					@Override
					public Header getContentEncoding() {
						return multipart.getContentEncoding();
					}

					@Override
					public long getContentLength() {
						return multipart.getContentLength();
					}

					@Override
					public Header getContentType() {
						return multipart.getContentType();
					}

					@Override
					public boolean isChunked() {
						return multipart.isChunked();
					}

					@Override
					public boolean isRepeatable() {
						return multipart.isRepeatable();
					}

					@Override
					public boolean isStreaming() {
						return multipart.isStreaming();
					}

					@Override
					public void writeTo(OutputStream outstream)
							throws IOException {
						// Forwards every write straight to the wrapped stream; overriding the
						// array forms matters, because FilterOutputStream otherwise writes arrays
						// one byte at a time.
						class ProxyOutputStream extends FilterOutputStream {
							public ProxyOutputStream(OutputStream proxy) {
								super(proxy);
							}

							public void write(int idx) throws IOException {
								out.write(idx);
							}

							public void write(byte[] bts) throws IOException {
								out.write(bts);
							}

							public void write(byte[] bts, int st, int end)
									throws IOException {
								out.write(bts, st, end);
							}

							public void flush() throws IOException {
								out.flush();
							}

							public void close() throws IOException {
								out.close();
							}
						}
						// Adds each written chunk to uploadedSize and logs the running total.
						class ProgressiveOutputStream extends ProxyOutputStream {
							public ProgressiveOutputStream(OutputStream proxy) {
								super(proxy);
							}

							public void write(byte[] bts, int st, int end)
									throws IOException {
								out.write(bts, st, end);
								uploadedSize = uploadedSize + (end - st);
								Log.e("fileUploadedsize", uploadedSize + "");
								if ((((uploadedSize * 100) / (totalSize * 2)) > 100)) {
								}
							}
						}
						multipart.writeTo(new ProgressiveOutputStream(
								outstream));
					}
				}
				ProgressiveEntity myEntity = new ProgressiveEntity();
				httpPost.setEntity(myEntity);
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();
				if (!justSend) {
					// The response stream is kept in the inputStream field and read through a
					// buffer.
					inputStream = httpEntity.getContent();
					File SDCardRoot = Environment.getExternalStorageDirectory();
					String path = SDCardRoot + "/DubShow/temp/";
					String filename = "preview_" + whichOne + ".m4a";
					if (!(new File(path).exists())) {
						new File(path).mkdirs();
					}
					int count = 0;
					long total = 0;
					InputStream input = new BufferedInputStream(inputStream);
					OutputStream output = null;
					try {
					output = new FileOutputStream(path + filename);
					// The reply is copied 1024 bytes at a time until read returns -1; the output
					// closes before the input, and both close in finally.
					byte data[] = new byte[1024];
					int p = 0;
					while ((count = input.read(data)) != -1) {
						total += count;
						Log.e("file download",
								("total: " + total + " len: " + data.length));
						p = (int) (100 * (totalSize + total) / (totalSize * 2));
						output.write(data, 0, count);
					}
					output.flush();
					} finally {
						try {
							if (output != null) {
								output.close();
							}
						} finally {
							input.close();
						}
					}
					// The path is set whenever the copy completes, even when the file turns out
					// too small and the empty result marks the conversion as failed.
					isDownloadCompleted = true;
					downloadedFilePath = path + filename;
					int resultSize = Integer.parseInt(String
							.valueOf(new File(downloadedFilePath).length()));
					// A download this small is treated as a failed conversion
					if (resultSize < 20000) {
						result = "";
					} else {
						result = downloadedFilePath;
					}
				} else {
					// The reply body is read as UTF-8 text.
					String mresult = EntityUtils.toString(httpEntity, "UTF-8");
					result = mresult;
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	/**
	 * Same join as appendClips, except that slots with an entry in mapIndexUrl take their
	 * sound from the converted file instead of the clip. The output overwrites outputmix.mp4.
	 */
	private String appendClipsWithConvertedSounds() throws Exception{
		Movie result = new Movie();
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		String[] videoUris = new String[selectedIndexes.size()];
		switch (selectedIndexes.size()) {
		case 0:
			videoUris[0] = "/storage/emulated/0/DubShow/Sounds/1449255703317_آتش دل";
			videoUris[1] = "/storage/emulated/0/DubShow/Sounds/1449082915080_شیطونک";
			break;
		case 2:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			break;
		case 3:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			videoUris[2] = uriThird;
			break;
		case 4:
			videoUris[0] = uriFirst;
			videoUris[1] = uriSecond;
			videoUris[2] = uriThird;
			videoUris[3] = uriFourth;
			break;
		default:
			break;
		}
		List<Movie> inMovies = new ArrayList<Movie>();
		for (String videoUri : videoUris) {
			Log.e("Append", videoUri);
			inMovies.add(MovieCreator.build(videoUri));
		}
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();
		List<FileDataSourceImpl> audioSources = new ArrayList<FileDataSourceImpl>();
		// i counts movies from 1, in slot order, so it equals each clip's slot number, the key
		// SeparateTask used; it rises once per movie after all of that movie's tracks.
		int i = 1;
		for (Movie m : inMovies) {
			for (Track t : m.getTracks()) {
				Log.e("Appends", t.getHandler());
				if (t.getHandler().equals("soun")) {
					// Slots with a converted audio file use it instead of their own sound track
					if(mapIndexUrl.containsKey(i)){
						Log.e("Appends", mapIndexUrl.get(i));
						File audio = new File(mapIndexUrl.get(i));
						// Every source opened here is kept in audioSources and closed only after
						// the container is written, because the tracks built on it are read during
						// the write.
						FileDataSourceImpl fileDataSourceAudio = new FileDataSourceImpl(audio);
						audioSources.add(fileDataSourceAudio);
						Movie mAudio = MovieCreator.build(fileDataSourceAudio);
						List<Track> mAudioTracks = mAudio.getTracks();
						for(Track track : mAudioTracks){
							Log.e("Appends Inside", track.getHandler());
							// The cropped track spans sample 0 up to the sample count, so the
							// whole converted sound is kept; every track in the converted file is
							// added.
							CroppedTrack aacTrackShort = new CroppedTrack(track,0,track.getSamples().size());
							audioTracks.add(aacTrackShort);
						}
					}else{
						Log.e("Appends", "justAudio");
						audioTracks.add(t);
					}
				}
				// Video tracks are always taken from the clip itself, whichever sound the slot
				// ends up with.
				if (t.getHandler().equals("vide")) {
					Log.e("Appends", "seenVideos" + i);
					videoTracks.add(t);
				}
			}
			i++;
		}
		Log.e("Appends", "AudioTracks" + audioTracks.size());
		if (audioTracks.size() > 0) {
			result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
		}
		Log.e("Appends", "VideoTracks" + videoTracks.size());
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
		}
		Container out = new DefaultMp4Builder().build(result);
		FileOutputStream fos = new FileOutputStream(new File(path + "outputmix.mp4"));
		try {
			out.writeContainer(fos.getChannel());
		} finally {
			fos.close();
			// Sources close after the output stream, on success and on failure alike.
			for (FileDataSourceImpl source : audioSources) {
				source.close();
			}
		}
		return path + "outputmix.mp4";
	}
	private String appendText() throws Exception{
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		String[] videoUris = new String[2];
		videoUris[0] = SDCardRoot + "/outputginger.mp4";
		videoUris[1] = SDCardRoot + "/output.mp4";
		List<Movie> inMovies = new ArrayList<Movie>();
		inMovies.add(MovieCreator.build(videoUris[0]));
		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();
		MediaPlayer mutePlayer;
		int mDur = 0;
		try {
			mutePlayer = MediaPlayer.create(
					getApplicationContext(), Uri.parse(videoUris[1]));
			mDur = mutePlayer.getDuration();
			if (mutePlayer != null) {
				mutePlayer.stop();
				mutePlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Track silence = null;
		for (Movie m : inMovies) {
			for (Track t : m.getTracks()) {
				if (t.getHandler().equals("soun")) {
					silence = new SilenceTrackImpl(t, mDur);
				}
			}
		}
		videoUris[1] = append(silence,videoUris[1]);
		inMovies.clear();
		inMovies.add(MovieCreator.build(videoUris[1]));
		inMovies.add(MovieCreator.build(videoUris[1]));
		for (Movie m : inMovies) {
			for (Track t : m.getTracks()) {
				Log.e("Append", t.getHandler());
				if (t.getHandler().equals("soun")) {
					audioTracks.add(t);
				}
				if (t.getHandler().equals("vide")) {
					videoTracks.add(t);
				}
			}
		}
		Movie result = new Movie();
		if (audioTracks.size() > 0) {
			result.addTrack(new AppendTrack(
					audioTracks.toArray(new Track[audioTracks.size()])));
		}
		if (videoTracks.size() > 0) {
			result.addTrack(new AppendTrack(
					videoTracks.toArray(new Track[videoTracks.size()])));
		}
		Container out = new DefaultMp4Builder().build(result);
		FileOutputStream fos = new FileOutputStream(new File(path
				+ "outputmix.mp4"));
		try {
			out.writeContainer(fos.getChannel());
		} finally {
			fos.close();
		}
		return path + "outputmix.mp4";
	}
	/**
	 * Rebuilds the movie at videoUri with its own tracks plus the given silent track, writes it to
	 * DubShow/temp/outputTemp.mp4 and returns that path, or an empty string when the file is
	 * missing.
	 */
	public String append(Track silent, String videoUri) throws Exception {
		String result = "";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		Boolean exists = (new File(path)).exists();
		if (!exists) {
			if (new File(path).mkdirs()) {
				String NOMEDIA = ".nomedia";
				File nomediaFile = new File(Environment
						.getExternalStorageDirectory() + "/DubShow/temp/"
						+ NOMEDIA);
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		File sThree = new File(videoUri);
		if (sThree.exists()) {
			FileDataSourceImpl fileDataSourceV = new FileDataSourceImpl(sThree);
			MovieCreator mc = new MovieCreator();
			Movie video = mc.build(fileDataSourceV);
			List<Track> videoTracks = video.getTracks();
			video.setTracks(new LinkedList<Track>());
			for(Track videoTrack : videoTracks){
				video.addTrack(videoTrack);
			}
			// An error while adding the silent track is caught, so the file is still written with
			// only the original tracks.
			try {
				video.addTrack(silent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String ofilename = "outputTemp.mp4";
			Container out = new DefaultMp4Builder().build(video);
			FileOutputStream fos = new FileOutputStream(new File(path
					+ ofilename));
			try {
				out.writeContainer(fos.getChannel());
			} finally {
				fos.close();
				// The data source closes after the write, since the original tracks read their
				// samples from it while the container is written.
				fileDataSourceV.close();
			}
			result = path + ofilename;
		}
		return result;
	}
}
