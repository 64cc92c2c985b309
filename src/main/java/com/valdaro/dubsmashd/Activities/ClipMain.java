/*
 * Records a camera video while a chosen sound plays, then muxes that sound into the silent
 * recording with mp4parser and passes the merged clip to a result screen. onResume runs TempFile,
 * which copies the sound to a temp file, builds the waveform UI and starts loadFromFile; its
 * decoder thread ends in finishOpeningSoundFile, which runs InitFirst to open a camera whose
 * preview surface prepares a MediaRecorder. The start button, at once or after a countdown, calls
 * startRecordingProcess and onPlay to start player and recorder together. When the recorder
 * reaches its maximum duration, playback stops, AppendTask crops and merges the audio, and
 * InitRecordAgain opens the result. The shared flags recording, lock and changeCameraInProgress
 * gate the buttons, and onPause releases camera and recorder, so onResume must rebuild them.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.dg.CheapSoundFile;
import com.valdaro.ringdroid.dg.MarkerView;
import com.valdaro.ringdroid.dg.SeekTest;
import com.valdaro.ringdroid.dg.WaveformViewClip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClipMain - main video clip recording activity.
 * Records the camera while the selected sound plays and merges both into one video.
 */
public class ClipMain extends Activity implements WaveformViewClip.WaveformListener{

	/**
	 * Also used as the Firebase event name logged in onCreate, so renaming the class changes the
	 * analytics event name.
	 */
	public static String TAG = ClipMain.class.getSimpleName();

	FirebaseAnalytics firebaseAnalytics;

	/**
	 * Static reference set once the sound has been loaded in TempFile; the recorder's max-duration
	 * listener uses it to hand screen orientation back to the sensor.
	 */
	public static ClipMain ActivityContext=null;

	@Override
	/******
	 * FUNC: Initializing ClipMain activity view and components
	 * CTX: Activity context
	 *****/
	@SuppressLint("NewApi")
	protected void onCreate(Bundle icicle) {
		// The no-title window feature has to be requested before setContentView, otherwise the
		// framework throws.
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_video_clip);

		// Firebase
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, eParams);
		// Sets the app-wide seenOthers flag each time this screen opens.
		DubShowApp.seenOthers=true;

		//setting custom font
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

		//preparing for timer and its view
		timer=(ImageView)findViewById(R.id.ivTimer);
		// Toggles the countdown request and its icon only while not recording; the flag is only
		// read when the start button is pressed, so turning it off while a countdown runs does not
		// stop that countdown.
		timer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!recording){
					if(timerRequested)
					{
						timerRequested=false;
						timer.setImageResource(R.drawable.timer_gray);
					}
					else {
						timerRequested=true;
						timer.setImageResource(R.drawable.timer_blue);
					}	
				}
			}
		});

		// Holds the countdown digits; it is made visible only while a countdown runs and hidden
		// again in onFinish.
		count=(TextView)findViewById(R.id.tvTimer);
		count.setTypeface(font);

		// show help dialog if new user
		SharedPreferences pref = getSharedPreferences("DubsmashD",0);
		// show_help defaults to 0, so only the first launch shows the help dialog (type 1); the
		// flag is written as 1 right after showing it, so the dialog never reappears even if it is
		// closed at once.
		if(pref.getInt("show_help",0)==0){
			showTypeDialog(this,null,null,1);
			SharedPreferences.Editor e=pref.edit();
			e.putInt("show_help", 1);
			e.commit();
		}

		((TextView)findViewById(R.id.tvLyrics)).setTypeface(font);

		// start recording, optionally after a countdown
		final ImageView startRecording=(ImageView)findViewById(R.id.ivStart);
		// Each tap is ignored while recording; with the timer requested it starts one countdown,
		// otherwise it starts recording at once.
		startRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!recording)
				{
					if(timerRequested)
					{
						if(!timerStarted){
							// Counts 4000 ms in 1000 ms ticks; each tick shows the remaining whole
							// seconds by integer division, e.g. 2950 ms left shows 2.
							countDownTimer = new CountDownTimer(4000, 1000) {
								public void onTick(long millisUntilFinished) {
									count.setText("" + millisUntilFinished / 1000);
								}
								public void onFinish() {
									count.setVisibility(View.GONE);
									timerStarted=false;
									// Recording starts only if a recorder is still prepared; if
									// pause or a camera switch released it during the countdown,
									// the countdown just ends.
									if (mediaRecorder != null)
										startRecordingProcess();
								}
							};
							count.setVisibility(View.VISIBLE);
							countDownTimer.start();
							// timerStarted makes further taps no-ops until onFinish clears it, so
							// only one countdown can run.
							timerStarted=true;
						}
					}
					else {
						startRecordingProcess();
					} 
				}
			}
		}); 

		// change current camera cases
		final ImageView changeCamera=(ImageView)findViewById(R.id.ivChangeCamera);
		// Camera switching is refused while recording or while lock is held by a running merge.
		changeCamera.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if(!recording)
				{
					if(!lock)
					{
						// changeCameraInProgress turns repeated taps into no-ops until Init clears
						// it after the new camera and recorder are ready.
						if(changeCameraInProgress){
							return ;
						}
						changeCameraInProgress=true;
						int camerasNumber = Camera.getNumberOfCameras();
						// With a single camera there is nothing to switch to, so the flag is
						// cleared at once and a toast is shown instead.
						if (camerasNumber > 1) {

							// Recorder and camera are released first because the camera cannot be
							// opened again while it is still held; Init then opens the
							// opposite-facing camera through chooseCamera.
							releaseMediaRecorder();
							releaseCamera();

							// From Honeycomb on the task runs on the thread pool; older levels
							// fall back to execute. Every AsyncTask in this class is started the
							// same way.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new Init().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								new Init().execute();
							}
						} else {
							changeCameraInProgress=false;
							Toast toast = Toast.makeText(getApplicationContext(), "متاسفانه دستگاه شما تنها یک دوربین دارد.", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		});

		// camera switching needs API level 9 or higher
		if (Build.VERSION.SDK_INT >= 9){
			changeCamera.setVisibility(View.VISIBLE);
			// Stores the camera count in a static field on levels that can query it; below level 9
			// it keeps its default of 1.
			numberOfCameras=Camera.getNumberOfCameras();
		}
		else
		{
			changeCamera.setVisibility(View.GONE);
		}

		// ask user to change synchronization mode
		final ImageView sync_mode_btn=(ImageView)findViewById(R.id.ivSync);
		// Opens the sync-mode dialog (type 0); the choice is stored as sync_mode and read by
		// append to decide whether the audio start is cropped.
		sync_mode_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showTypeDialog(ClipMain.this, "\u062a\u0639\u0648\u06cc\u0636 \u0639\u0645\u0644\u06a9\u0631\u062f \u0647\u0645\u0627\u0647\u0646\u06af\u06cc",  "\u0647\u0645\u0627\u0647\u0646\u06af\u06cc \u0635\u062f\u0627 \u0648 \u062a\u0635\u0648\u06cc\u0631 \u0646\u06cc\u0627\u0632\u0645\u0646\u062f \u062a\u0645\u0631\u06cc\u0646 \u06a9\u0627\u0641\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f. \u0686\u0646\u0627\u0646\u0686\u0647 \u0646\u0627\u0647\u0645\u0627\u0647\u0646\u06af\u06cc \u0628\u06cc\u0646 \u0635\u062f\u0627 \u0648 \u062a\u0635\u0648\u06cc\u0631 \u0645\u0634\u0627\u0647\u062f\u0647 \u0645\u06cc \u0641\u0631\u0645\u0627\u06cc\u06cc\u062f \u0646\u0648\u0639 \u0639\u0645\u0644\u06a9\u0631\u062f \u0631\u0627 \u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u06cc \u0627\u0632 \u06af\u0632\u06cc\u0646\u0647 \u0647\u0627\u06cc \u0632\u06cc\u0631 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f.",0);
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A "mix" extra marks the clip as part of a mix; time and whichOne are passed on to
			// the result screen, and whichOne also serves as the request code when that screen is
			// started.
			if(extras.containsKey("mix"))
			{
				isMix=true;
				mixTime=extras.getDouble("time");
				mixWhichOne=extras.getInt("whichOne");
			}
			if(extras.containsKey("text"))
			{
				text=extras.getString("text");
				((TextView)findViewById(R.id.tvLyrics)).setText(text);
			}

			// icd and ifc pin the camera facing: when icd is true, startRecordingProcess records
			// only if the open camera's facing equals ifc.
			isCameraDefined = extras.getBoolean("icd");
			isFrontCamera = extras.getBoolean("ifc");
			// Without extras this flag stays false and onResume never loads a sound or opens a
			// camera.
			hasExtras=true;
			sid=extras.getString("sid");
			// sid is the path of the sound to dub; TempFile later replaces mFilename with the path
			// of the temp copy.
			mFilename=sid;
			SOUND_ID_STRING=extras.getString("soundId");
			SOUND_NAME=extras.getString("soundName");
			if(extras.containsKey("ms"))
				isMySound=true;
			// A path containing "mp4" is used directly as the audio source in append instead of
			// the temp copy.
			if(mFilename.contains("mp4"))
			{
				isSeparated=true;
				separatedPath=mFilename;
			}
		}

		wf = (RelativeLayout) findViewById(R.id.rlWaveForm);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		ViewGroup.LayoutParams params = wf.getLayoutParams();
		// The waveform strip spans the full screen width and an eighth of its height, e.g. 240 px
		// on a screen 1920 px tall.
		params.height = height/8;
		params.width = width;
		wf.setLayoutParams(params);
	}

	/******
	 * Waveform touch callbacks are not used on this screen
	 *****/
	public void waveformTouchStart(float x) {}
	public void waveformTouchMove(float x) {}
	public void waveformTouchEnd() {}
	public void waveformFling(float x) {}

	/**
	 * Called by the waveform view while it draws. It stores the measured width and calls
	 * updateDisplay, which invalidates the view, so the redraw loop keeps going while the offset
	 * eases toward its goal, playback runs, or a fling decays, and stops once none of these holds.
	 */
	public void waveformDraw() {
		mWidth = mWaveformView.getMeasuredWidth();
		if (mOffsetGoal != mOffset && !mKeyDown)
			updateDisplay();
		else if (mIsPlaying) {
			updateDisplay();
		} else if (mFlingVelocity != 0) {
			updateDisplay();
		}
	}

	/******
	 * FUNC: shows information when 1) user clicks changing sync mode 2) user launches activity for first time
	 * CTX: activity context
	 *****/
	public void showTypeDialog(Context mContext,String _mTitle,String _messageText,int _type){
		// Each call builds a new dialog into simpleDialogRefresh, which onDestroy dismisses if it
		// is still showing.
		simpleDialogRefresh = new Dialog(mContext);
		simpleDialogRefresh.requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView messageTextView;
		TextView titleTextView;
		// Type 0 is the sync-mode chooser with a title and message; any other type shows the
		// three-part help dialog and ignores both strings.
		if(_type==0){
			simpleDialogRefresh.setContentView(R.layout.dialog_sync);
			titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
			messageTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage);
			messageTextView.setText(_messageText);
			titleTextView.setText(_mTitle);
			messageTextView.setTypeface(font);
			titleTextView.setTypeface(font);

			final RadioButton type_1=(RadioButton)simpleDialogRefresh.findViewById(R.id.sync_type_1);
			final RadioButton type_2=(RadioButton)simpleDialogRefresh.findViewById(R.id.sync_type_2);
			type_1.setTypeface(font);
			type_2.setTypeface(font);

			final SharedPreferences pref = getSharedPreferences("DubsmashD",0);
			final SharedPreferences.Editor e=pref.edit();
			// The radio matching the stored sync_mode, 0 by default, is checked before the
			// listeners are set, so opening the dialog writes nothing.
			int sync_mode = pref.getInt("sync_mode", 0);
			if(sync_mode==0)
				type_1.setChecked(true);
			else
				type_2.setChecked(true);
			type_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Writing 0 makes append crop the audio by the measured recorder start delay;
					// writing 1 turns that crop off.
					e.putInt("sync_mode", 0);
					e.commit();

					// Dismissal waits 100 ms so the newly checked radio is visible before the
					// dialog closes.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});

			type_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					e.putInt("sync_mode", 1);
					e.commit();

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});
		}
		else{
			// The help layout has a title, three message texts and one button, all set to the
			// custom font.
			simpleDialogRefresh.setContentView(R.layout.dialog_help);
			titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
			TextView messageTextView_1 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_1);
			TextView messageTextView_2 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_2);
			TextView messageTextView_3 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_3);

			titleTextView.setTypeface(font);
			messageTextView_1.setTypeface(font);
			messageTextView_2.setTypeface(font);
			messageTextView_3.setTypeface(font);

			ButtonFlat okay=(ButtonFlat)simpleDialogRefresh.findViewById(R.id.bOkay);
			changeFonts(okay);

			okay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});
		}
		simpleDialogRefresh.show();
	}

	/******
	 * FUNC: set custom fonts for all components
	 * CTX: root view to work on 
	 *****/
	protected void changeFonts(ViewGroup root) {
		// Walks the children depth-first, giving the shared font to each text widget and recursing
		// into nested groups; buttons from the material library are passed in as the root so their
		// inner text gets the font.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView)
				((TextView) v).setTypeface(font);
			else if (v instanceof Button)
				((Button) v).setTypeface(font);
			else if (v instanceof CheckBox)
				((CheckBox) v).setTypeface(font);
			else if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v);
		}
	}



	TextView count;

	/**
	 * Kept so the countdown started by the start button can be created once per request; its
	 * onFinish re-checks the recorder.
	 */
	CountDownTimer countDownTimer;
	/**
	 * Shown while append runs; InitRecordAgain and onDestroy dismiss it.
	 */
	Dialog waitDialog;
	Dialog simpleDialogRefresh;
	/**
	 * Shown while the sound loads; its cancel button clears mLoadingKeepGoing, which stops
	 * loading.
	 */
	Dialog waitDialogProgress;
	int SOUND_ID;
	String SOUND_ID_STRING;
	String SOUND_NAME;
	RelativeLayout wf;
	/**
	 * The merge follow-up task; kept as a field only so it can be replaced on each merge.
	 */
	InitRecordAgain again;
	/**
	 * Kept so onDestroy can cancel a merge still in progress.
	 */
	AppendTask append;
	/**
	 * Kept so onDestroy can cancel a load still in progress.
	 */
	TempFile temp;
	SurfaceHolder surfaceHolder;
	/**
	 * Path of the silent video written by the MediaRecorder; set in prepareMediaRecorder and again
	 * in append to the same temp path.
	 */
	String videoMute="";
	/**
	 * Path of the merged output, filled in by append and passed to the result screen as "vl".
	 */
	String videoResult="";
	/**
	 * Id of the open camera, used to look up its CamcorderProfile in prepareMediaRecorder.
	 */
	int mCameraId=0;

	/*
	 * Time values
	 */
	long time_intiRecord=0;
	/**
	 * Milliseconds that mPlayer.start() blocked, measured in onPlay; the recorder's start delay is
	 * kept next to it and both feed the crop in append.
	 */
	long time_initAudio=0;
	/**
	 * Measured spans of playback and recording, set when the maximum duration is reached; used
	 * only in append's debug output.
	 */
	long audio_duration=0;
	long video_duration=0;
	/*
	 * ********************************
	 */

	private class ReportRecord extends AsyncTask<String, Void, Void> {

		/**
		 * Requests the given URL through JSONParser in the background and logs whether the reply
		 * has success true; every failure only produces a log line and does not affect recording.
		 */
		JSONObject jsonObject = null;

		public ReportRecord() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();

			// params[0] is the complete report URL built in startRecordingProcess.
			jsonObject = jsonParser.getJSONFrom(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {

			if (jsonObject != null) {

				try {
					Log.e("Result Report:", jsonObject.toString());

					boolean success = false;
					if (jsonObject.has("success")) {
						success = jsonObject.getBoolean("success");
						if(success)
						{
							Log.e("Record Clicked","Sent");
						}
						else
							Log.e("Record Clicked","Not Sent");
					}
					else
						Log.e("Record Clicked","Not Sent");

				} catch (JSONException e) {
					Log.e("Record Clicked","Not Sent");
					e.printStackTrace();
				}
			} else {
				Log.e("Record Clicked","Not Sent");
			}
		}

	}

	/**
	 * Starts playback on the UI thread in onPreExecute and the recorder on a worker thread, then
	 * refreshes the waveform; onPlay performs the same start sequence inline.
	 */
	private class StartTask extends AsyncTask<Void, Void, Void> {

		public StartTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPlayer.start();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			mediaRecorder.start();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			updateDisplay();
		}

	}


	/**
	 * Prepares the recorder off the UI thread; a failed prepare shows a toast and closes the
	 * screen, while success clears changeCameraInProgress.
	 */
	private class InitRecord extends AsyncTask<Void, Void, Void> {

		public InitRecord() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		boolean finish=false;
		@Override
		protected Void doInBackground(Void... params) {

			if(!prepareMediaRecorder())
				finish=true;
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {

			if(finish)
			{
				Toast.makeText(getApplicationContext(),
						"\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u062f\u0648\u0631\u0628\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				changeCameraInProgress=false;
			}
		}

	}

	/**
	 * Opens the first camera once the sound has loaded. Without cameraChange it prefers the front
	 * camera and falls back to the back one; with cameraChange it opens the facing opposite to
	 * cameraFront. The find methods also update cameraFront to the facing found.
	 */
	private class InitFirst extends AsyncTask<Void, Void, Void> {

		boolean cameraChange=false;
		/**
		 * Cleared when Camera.open throws; onPostExecute then shows a toast and closes the screen.
		 */
		boolean proceed = true;
		public InitFirst(boolean cameraChange) {
			this.cameraChange=cameraChange;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {


			if(cameraChange)
			{
				if(cameraFront)
				{
					int mcameraId = findBackFacingCamera();
					if (mcameraId >= 0) {
						try{
							myCamera = Camera.open(mcameraId);
							// The preview is rotated 90 degrees in portrait and 0 in landscape,
							// following the portrait flag computed in TempFile.
							if(portrait)
								myCamera.setDisplayOrientation(90);
							else
								myCamera.setDisplayOrientation(0);
							mCameraId = mcameraId;
						}
						catch(Exception e){proceed = false;}
					}
				}
				else
				{
					int mcameraId = findFrontFacingCamera();
					if (mcameraId >= 0) {
						try{
							myCamera = Camera.open(mcameraId);
							if(portrait)
								myCamera.setDisplayOrientation(90);
							else
								myCamera.setDisplayOrientation(0);
							mCameraId = mcameraId;
						}
						catch(Exception e){proceed = false;}
					}
				}
			}
			else
			{
				// Default start: the front camera first, and the back camera only when no front
				// camera exists.
				int mcameraId = findFrontFacingCamera();
				if (mcameraId >= 0) {
					try{
						myCamera = Camera.open(mcameraId);
						if(portrait)
							myCamera.setDisplayOrientation(90);
						else
							myCamera.setDisplayOrientation(0);
						mCameraId = mcameraId;
					}
					catch(Exception e){proceed = false;}
				}
				else
				{
					mcameraId = findBackFacingCamera();
					if (mcameraId >= 0) {
						try{
							myCamera = Camera.open(mcameraId);
							if(portrait)
								myCamera.setDisplayOrientation(90);
							else
								myCamera.setDisplayOrientation(0);
							mCameraId = mcameraId;
						}
						catch(Exception e){Log.e("camera", "cannot connect to camera");proceed = false;}
					}
				}
			}



			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {

			if(!proceed)
			{
				Toast toast = Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG);
				toast.show();
				finish();
			}
			// The preview view is made only once a camera is open; its surfaceCreated callback
			// starts the preview and prepares the recorder. Old views are removed first so a
			// reload does not stack preview surfaces.
			if(myCamera!=null)
			{
				myCameraSurfaceView = new MyCameraSurfaceView(ClipMain.this, myCamera);
				myCameraPreview = (FrameLayout) findViewById(R.id.videoview);
				myCameraPreview.removeAllViews();
				myCameraPreview.addView(myCameraSurfaceView);
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG);
				toast.show();
				finish();
			}
		}

	}

	/**
	 * Follows a merge. lock is held from onPreExecute until onPostExecute, which dismisses the
	 * wait dialog and then either opens the result screen or, when the merge failed (showResult
	 * false), shows a toast and closes. Exceptions in onPostExecute are swallowed.
	 */
	private class InitRecordAgain extends AsyncTask<Void, Void, Void> {


		boolean sr=true;
		public InitRecordAgain(boolean showResult) {
			this.sr=showResult;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			lock=true;
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			lock=false;
			try{
				if(waitDialog!=null&&waitDialog.isShowing())
				{
					waitDialog.dismiss();
				}
				if(sr)
				{
					// The result screen receives the merged path, sound identifiers, camera facing
					// and lyrics, plus the mix position when this clip is part of a mix.
					Intent i=new Intent(ClipMain.this, DisplayResultActivityClips.class);

					Bundle extras = new Bundle();
					extras.putString("vl", videoResult); 
					extras.putString("sid", sid);
					extras.putString("soundId", SOUND_ID_STRING);
					extras.putString("soundName", SOUND_NAME);
					extras.putBoolean("isResult", true);
					extras.putBoolean("ms", isMySound);
					extras.putBoolean("fc", cameraFront);
					extras.putBoolean("bi", true);
					extras.putString("text", text);
					if(isMix)
					{ 
						extras.putBoolean("mix", true);
						extras.putInt("whichOne", mixWhichOne);
						extras.putDouble("time", mixTime);
					}
					i.putExtras(extras);
					// A mix clip waits for a result with mixWhichOne as request code, and
					// onActivityResult passes a non-cancelled result back up; a single clip closes
					// this screen right away.
					if(isMix){
						startActivityForResult(i, mixWhichOne);	
					}
					else{
						startActivity(i);
						finish();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							"دستگاه شما قابلیت ضبط ندارد", Toast.LENGTH_LONG).show();
					finish();
				}
			}
			catch(Exception e){}


		}

	}

	/**
	 * Runs chooseCamera off the UI thread after a camera switch. A true result means failure and
	 * closes the screen; otherwise changeCameraInProgress is cleared. A null camera also closes
	 * the screen.
	 */
	private class Init extends AsyncTask<Void, Void, Void> {

		boolean finish = false;

		public Init() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			finish = chooseCamera();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			if (finish) {
				Toast toast = Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربين دستگاه", Toast.LENGTH_LONG);
				toast.show();
				finish();
			} else {
				changeCameraInProgress = false;
			}
			if (myCamera == null) {
				Toast toast = Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG);
				toast.show();
				finish();
			}
		}
	}

	/**
	 * Rebuilds everything on resume: releases any old player, copies the sound to the temp file
	 * (skipped for a camera change), records the display orientation, then builds the waveform UI
	 * and starts loadFromFile.
	 */
	private class TempFile extends AsyncTask<String, Void, Void> {

		boolean cameraChange=false;
		public TempFile(boolean cameraChange) {
			this.cameraChange=cameraChange;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The old player is released here because loadFromFile assigns a new MediaPlayer to
			// mPlayer.
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = null;
			mIsPlaying = false;
			mWasGetContentIntent = false;
		}

		@Override
		protected Void doInBackground(String... params) {

			if (!cameraChange)
				try {
					mFilename = saveAs(mFilename);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			WindowManager wm = getWindowManager();
			Display d = wm.getDefaultDisplay();
			// Landscape means width greater than height; a square display counts as portrait. The
			// static portrait flag sets camera display orientation.
			if(d.getWidth()>d.getHeight())
				portrait=false;
			else
				portrait=true;
			return null;

		}



		@Override
		protected void onPostExecute(Void arg0) {

			// Initialize the class member variables.
			mSoundFile = null;
			// mSoundFile is cleared before loadGui, so loadGui skips waveform setup until
			// finishOpeningSoundFile supplies the decoded file.
			mKeyDown = false;
			// Created on the UI thread so the loading threads can post UI work back to it.
			mHandler = new Handler();

			loadGui();
			loadFromFile(cameraChange);

			ActivityContext=ClipMain.this;
			// Clears recording so the buttons work again after a resume.
			recording=false;
		}

	}

	/*
	 * Camera variables
	 */
	private MediaRecorder mediaRecorder;
	private Camera myCamera;
	private MyCameraSurfaceView myCameraSurfaceView;
	/**
	 * The only type getOutputMediaFile accepts; any other value gives a null file.
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;
	private Uri fileUri;
	/*
	 * **************************
	 * 
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	private static final int CMD_SAVE = 1;
	private static final int CMD_RESET = 2;
	private static final int CMD_ABOUT = 3;
	private static final int REQUEST_CODE_RECORD = 1;
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

	public static final String ANDROID_RESOURCE = "android.resource://";
	public static final String FORESLASH = "/";
	public static final String EDIT = "com.ringdroid.action.EDIT";

	/**
	 * Static flag set in onPause and cleared in onResume; while set, the wait dialogs are not
	 * shown.
	 */
	public static boolean isOnPause=false;

	public static int defaultCamera=0;
	public static int numberOfCameras=1;
	/**
	 * Shared with the static getCameraInstance, which has no activity to ask for the display size.
	 */
	public static boolean portrait=true;

	/*
	 * Clip variables
	 */

	boolean isMix=false;
	/**
	 * Position of this clip within the mix, only forwarded to the result screen.
	 */
	Double mixTime=(double) 0;
	int mixWhichOne=0;

	/**
	 * Set from the icd and ifc extras; see the facing check in startRecordingProcess.
	 */
	boolean isCameraDefined=false;
	boolean isFrontCamera=false;

	/**
	 * True when the sound path contains "mp4"; separatedPath then holds that path for append.
	 */
	boolean isSeparated=false;
	String separatedPath="";
	/*
	 * *****************************
	 */

	/**
	 * General method
	 * Appending the audio track to video track
	 * @throws Exception : throws exception if unable to handle the request
	 * @return void
	 */
	public void append() throws Exception{

		// The audio source is the original mp4 path when the sound came as mp4, otherwise the temp
		// copy mFilename points to.
		String audioEnglish;
		if(isSeparated)
		{
			audioEnglish=separatedPath;
		}
		else
			audioEnglish=this.mFilename;

		String videos;
		videos="ginger.mp4";
		// soundTime is the sound's full length in ms as set by resetPositions, or 15000 before
		// that runs.
		int soundTime=player_duration;

		/*
		 * Checking and creating file directory to store video and audio file
		 */
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		String filename = videos;

		boolean exists =(new File(path)).exists();

		// Creates the temp folder and an empty .nomedia file inside it, which keeps media scanners
		// from listing the temp files; the same block appears in prepareMediaRecorder and saveAs.
		if (!exists){ 
			boolean x = new File(path).mkdirs();
			if(x){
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
		/*
		 * *********************************************************************
		 */

		videoMute=path + filename;
		/*
		 * Getting the length of the recorded video
		 * If it cannot be read, the length of the sound is used
		 */
		int mDur=soundTime;
		// mDur starts as the sound length and is replaced by the recorded video's length when
		// MediaPlayer can read it; any exception keeps the sound length.
		try{
			MediaPlayer mpTwo = MediaPlayer.create(
					getApplicationContext(),
					Uri.parse(videoMute));
			mDur=mpTwo.getDuration();
			if (mpTwo != null) {
				try{
					mpTwo.stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				mpTwo.release();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.e("audio",audioEnglish);
		File sTwo = new File(audioEnglish);
		File sThree = new File(path + filename);

		//Getting input file and appending to output file
		if(sTwo.exists()&&sThree.exists()){

			FileDataSourceImpl fileDataSourceE = new FileDataSourceImpl(sTwo);
			FileDataSourceImpl fileDataSourceV = new FileDataSourceImpl(sThree);
			MovieCreator mm=new MovieCreator();

			Movie video = mm.build(fileDataSourceV);
			Movie audio = mm.build(fileDataSourceE);


			// The video movie's track list is emptied and its tracks added back, so it holds only
			// those tracks before the audio is added.
			List<Track> videoTracks = video.getTracks();
			video.setTracks(new LinkedList<Track>());

			List<Track> audioTracks = audio.getTracks();

			for (Track videoTrack : videoTracks) {
				video.addTrack(videoTrack);
			}
			if(MainActivity.debug)
			{	
				writeDebug("record time "+time_intiRecord);
				writeDebug("audio time "+time_initAudio);
				writeDebug("record duration"+(video_duration));
				writeDebug("audio duration "+audio_duration);
				Log.e("record time", time_intiRecord+"");
				Log.e("audio time",time_initAudio+"");
				Log.e("record duration",(video_duration)+"");
				Log.e("audio duration",audio_duration+"");
				writeDebug("audio org duration "+mPlayer.getDuration());
				Log.e("audio org duration",mPlayer.getDuration()+"");
			}
			// Combines both start delays minus the excess of the measured audio span over the
			// sound length, e.g. 120 + 30 - (15250 - 15000) = -100; the value is only written to
			// the debug log.
			long last_time = time_intiRecord+time_initAudio-(audio_duration-player_duration);

			if(MainActivity.debug)
				writeDebug("last_time "+last_time);

			//Cutting audio samples to make up for the delay in starting the recorder
			for(Track audioTrack : audioTracks) {

				long shouldCut=0;
				// With sync_mode 0 and a non-zero recorder start delay, samples are cut from the
				// start of the audio: a 150 ms delay gives 150 / 32 + 1 = 5 samples. With
				// sync_mode 1 or no delay nothing is cut.
				if(time_intiRecord>0&&getSharedPreferences("DubsmashD",0).getInt("sync_mode", 0)==0)
					shouldCut=(time_intiRecord)/32+1;

				Log.e("TrackSize",""+audioTrack.getSamples().size());

				if(MainActivity.debug)
					writeDebug("cut sample "+shouldCut);

				// Keeps the samples from shouldCut up to the end, so a cut of 5 drops samples 0 to
				// 4.
				CroppedTrack aacTrackShort = new CroppedTrack(audioTrack, shouldCut, audioTrack.getSamples().size());

				try {
					// For a mix, silence is appended so the audio covers the video: a is the cut
					// scaled by the sound length, e.g. 15000 * 5 / 700 = 107, and a 15100 ms video
					// then gets 15100 - 15000 + 107 = 207 of silence. An empty track or any
					// exception falls back to the cropped track alone.
					if(isMix)
					{
						if(audioTrack.getSamples().size()>0)
						{
							long a=(soundTime)*shouldCut/audioTrack.getSamples().size();
							Track silence = new SilenceTrackImpl(audioTrack,mDur-soundTime+a);
							video.addTrack(new AppendTrack(aacTrackShort,silence));
						}
						else
							video.addTrack(aacTrackShort);
					}
					else
						video.addTrack(aacTrackShort);
				} catch (Exception ex) {
					video.addTrack(aacTrackShort);
				}
			}
			// The output name is fixed, so each merge overwrites the previous result file.
			Uri videoFileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
			videoResult = videoFileUri.getPath();

			Container out = new DefaultMp4Builder().build(video);

			/*
			 * Writing output movie to file
			 */
			FileOutputStream fos = new FileOutputStream(new File(videoResult));
			// Streams are closed in finally so the sources are freed even if writing fails; the
			// exception still reaches AppendTask, which then reports failure.
			try {
				out.writeContainer(fos.getChannel());
			} finally {
				fos.close();
				fileDataSourceE.close();
				fileDataSourceV.close();
			}
			/*
			 * *****************************************************************
			 */
		}
	}

	/**
	 * Runs append on a worker thread behind a wait dialog; any exception sets doAppend false, and
	 * onPostExecute always starts InitRecordAgain with that flag so it either shows the result or
	 * closes.
	 */
	private class AppendTask extends AsyncTask<Void, Void, Void>{

		boolean doAppend=true;
		public AppendTask() {
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only when it is not already showing and the activity is not
			// paused.
			if(((waitDialog==null)||(waitDialog!=null&&!waitDialog.isShowing()))&&!isOnPause)
				showWaitDialog(ClipMain.this);
		}
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			try {
				append();
			} catch (Exception e) {
				e.printStackTrace();
				doAppend=false;
			} 
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void arg0) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				again=new InitRecordAgain(doAppend);
				again.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				again=new InitRecordAgain(doAppend);
				again.execute();
			}
		}
	}



	/** Return the Uri for a new media file. */
	private Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Return the output media file to store captured video */
	private File getOutputMediaFile(int type){
		// Uses a subfolder of the public Movies directory, creating it when needed; returns null
		// when that folder cannot be made or the type is not video.
		File mediaFile = null;

		File mediaStorageDir = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow");

		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

			if (type == MEDIA_TYPE_VIDEO){
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "DubShow" + ".mp4");
			} 
		}

		return mediaFile;
	}
	@Override
	protected void onPause() {

		// Camera and recorder are released on every pause so other apps can use the camera;
		// onResume reopens them through TempFile. A playing sound is paused as well.
		isOnPause=true;

		Log.e("ClipMain","pause");
		releaseMediaRecorder(); 
		releaseCamera(); 

		if (mIsPlaying) {
			handlePause();
		}

		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		isOnPause=false;
		// Without extras there is no sound to load, so nothing is set up again. While a merge
		// holds lock it still reads the sound, so nothing is set up until it ends.
		if(hasExtras&&!lock)
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				temp=new TempFile(false);
				temp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,sid);
			}
			else
			{
				temp=new TempFile(false);
				temp.execute(sid);
			}
		}
	}

	private void releaseMediaRecorder(){
		// Calling it again does nothing once mediaRecorder is null. The camera is relocked because
		// prepareMediaRecorder unlocked it for the recorder; a failing lock is ignored.
		if (mediaRecorder != null) {
			mediaRecorder.reset();   // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
			if (myCamera != null){
				try{
				myCamera.lock();           // lock camera for later use
				}
				catch(Exception e)
				{
					
				}
			}

		}
	}public static Camera getCameraInstance(){
		// Opens the default camera with Camera.open() and applies the portrait rotation; returns
		// null if opening fails.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
			if(portrait)
				c.setDisplayOrientation(90);
			else
				c.setDisplayOrientation(0);
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera(){
		// Setting myCamera to null lets chooseCamera, InitFirst and prepareMediaRecorder see that
		// no camera is held.
		if (myCamera != null){
			try{
				myCamera.stopPreview();
				myCamera.setPreviewCallback(null); 
			} catch(Exception e){
				//ignore: tried to stop a non-existent preview

			}
			myCamera.release();        // release the camera for other applications
			myCamera = null;
		}
	}
	@SuppressLint("NewApi")
	private boolean prepareMediaRecorder(){
		// Configures a recorder from the open camera's high-quality CamcorderProfile and returns
		// false when no camera is open or prepare fails. Calls follow MediaRecorder's required
		// order: camera, source, format, encoder, size and duration, output file, preview surface,
		// then prepare. Only a video source is set, so the file has no audio; append adds the
		// sound later.
		boolean proceed=true;
		if(myCamera!=null)
		{
			mediaRecorder = new MediaRecorder();

			CamcorderProfile p = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
			try
			{
				// Matches the preview size to the profile's frame size; a camera that rejects it
				// keeps its current preview size.
				Camera.Parameters mCameraParameters = myCamera.getParameters();
				mCameraParameters.setPreviewSize(p.videoFrameWidth, p.videoFrameHeight);
				myCamera.setParameters(mCameraParameters);
			}
			catch(Exception e){}
			
			// MediaRecorder can only use the camera after it is unlocked; releaseMediaRecorder
			// locks it again.
			myCamera.unlock();
			mediaRecorder.setCamera(myCamera);

			// Step 2: Set sources
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Step 3: Set format and encoder from the camcorder profile
			mediaRecorder.setOutputFormat(p.fileFormat);
			mediaRecorder.setVideoEncoder(p.videoCodec);

			// Bit rate is capped at 4,000,000: a 17,000,000 profile records at 4,000,000, while a
			// 3,000,000 profile keeps its own rate.
			if(p.videoBitRate>4000000)
				mediaRecorder.setVideoEncodingBitRate(4000000);
			else
				mediaRecorder.setVideoEncodingBitRate(p.videoBitRate);
			mediaRecorder.setVideoFrameRate(p.videoFrameRate);

			mediaRecorder.setVideoSize(p.videoFrameWidth, p.videoFrameHeight);

			if(mPlayer==null)
				Log.e("log","null");
			Log.e("duration","step 3");
			// The recorder stops itself at the sound length and onPlay's info listener reacts to
			// it; with 15000 ms a mix records 15000 ms and a single clip 15100 ms.
			if(isMix)
				mediaRecorder.setMaxDuration(player_duration);
			else
				mediaRecorder.setMaxDuration(player_duration+100);

			// Step 4: Set output file
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String path = SDCardRoot + "/DubShow/temp/";
			String filename = "ginger.mp4";

			boolean exists =(new File(path)).exists();

			if (!exists){ 
				boolean x = new File(path).mkdirs();
				if(x){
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


			// Always the same temp file, so each new recording replaces the last one.
			videoMute=path+filename;

			mediaRecorder.setOutputFile(videoMute);

			// Step 5: Set the preview output
			mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

			// The hint rotates the saved video: 270 for the front camera and 90 for the back one.
			if(cameraFront)
				mediaRecorder.setOrientationHint(270);
			else
				mediaRecorder.setOrientationHint(90);

			// Step 6: Prepare configured MediaRecorder
			try {
				// On failure the recorder is released, which also relocks the camera, and false is
				// returned.
				mediaRecorder.prepare();
			} catch (IllegalStateException e) {
				proceed=false;
				releaseMediaRecorder();
				e.printStackTrace();
			} catch (IOException e) {
				proceed=false;
				releaseMediaRecorder();
				e.printStackTrace();
			}
			return proceed;}
		else
			return false;
	}
	/**
	 * True when the open camera faces front; set by the two find methods and read for the switch
	 * direction, the orientation hint, the facing check and the result screen.
	 */
	boolean cameraFront=false;

	@SuppressLint("NewApi")
	public boolean chooseCamera() {
		// Opens the camera facing opposite to cameraFront, gives it to the existing preview view
		// and prepares a new recorder; returns true for failure. With no camera of the wanted
		// facing, myCamera stays null after releaseCamera and the result is failure.
		boolean finish=false;
		if(cameraFront) {
			int cameraId = findBackFacingCamera();
			if (cameraId >= 0) {
				try{
					myCamera = Camera.open(cameraId);
					if(portrait)
						myCamera.setDisplayOrientation(90);
					else
						myCamera.setDisplayOrientation(0);
					mCameraId = cameraId;
				}
				catch(Exception e){myCamera=null;}
			}
		}
		else
		{
			int cameraId = findFrontFacingCamera();
			if (cameraId >= 0) {
				try{
					myCamera = Camera.open(cameraId);
					if(portrait)
						myCamera.setDisplayOrientation(90);
					else
						myCamera.setDisplayOrientation(0);
					mCameraId = cameraId;
				}
				catch(Exception e){myCamera=null;}
			}
		}
		if(myCamera==null||myCameraSurfaceView==null)
			finish=true;
		else
			myCameraSurfaceView.refreshCamera(myCamera);

		if(!finish)
			if(!prepareMediaRecorder())
				finish=true;
		return finish;
	}

	@SuppressLint("NewApi")
	private int findBackFacingCamera() {
		// Returns the first back-facing camera id, or -1 if none; a hit also sets cameraFront to
		// false.
		int cameraId = -1;
		//Search for the back facing camera
		//get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		//for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				cameraFront = false;
				break;
			}
		}
		return cameraId;
	}

	@SuppressLint("NewApi")
	private int findFrontFacingCamera() {
		// Returns the first front-facing camera id, or -1 if none; a hit also sets cameraFront to
		// true.
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				cameraFront = true;
				break;
			}
		}
		return cameraId;
	}

	boolean isMySound=false;
	String text="";
	/**
	 * True from the start of a recording until the recorder is released; it blocks the timer
	 * toggle, camera switching and new starts.
	 */
	boolean recording=false;
	boolean hasExtras=false;
	String sid="";
	boolean timerStarted=false;
	boolean timerRequested=false;
	ImageView timer;
	FrameLayout myCameraPreview;

	/**
	 * Surface view hosting the camera preview. surfaceCreated starts the preview and prepares the
	 * recorder, so recording can only start once the surface exists; refreshCamera swaps in a new
	 * camera without creating a new view.
	 */
	public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

		private SurfaceHolder mHolder;
		private Camera mCamera;

		public void refreshCamera(Camera camera)
		{
			// When the surface is gone it returns before setCamera, so mCamera keeps the old
			// reference.
			if (mHolder.getSurface() == null){
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e){
				// ignore: tried to stop a non-existent preview
			}

			setCamera(camera);
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e){
				Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
			}
		}

		public void setCamera(Camera camera) {
			mCamera=camera;
		}

		@SuppressLint("NewApi")
		public MyCameraSurfaceView(Context context, Camera camera) {
			super(context);
			mCamera=camera;
			mHolder= getHolder();
			mHolder.addCallback(this);
			// Push buffers are needed for camera preview surfaces on older platform versions;
			// newer ones set the type themselves.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		protected void dispatchDraw(Canvas canvas)
		{	
			super.dispatchDraw(canvas);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int weight,
				int height) {
			// Any surface change clears recording and restarts the preview, because the display it
			// draws to has changed.
			recording=false;

			if (mHolder.getSurface() == null){
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e){
				// ignore: tried to stop a non-existent preview
			}
			// start preview with new settings
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();

			} catch (Exception e){

			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				// Recorder setup is tied to the surface because prepareMediaRecorder hands this
				// surface to the recorder as its preview display.
				prepareMediaRecorder();
			} catch (IOException e) {
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			getHolder().removeCallback(this);
		}	

	}

	/**
	 * Held while a merge and its follow-up run: set after the recorder is released and cleared by
	 * InitRecordAgain. It blocks recording, camera switching and reloading in onResume.
	 */
	boolean lock=false;
	/**
	 * Cleared by Init, InitRecord and prepareCam once a camera and recorder are ready, or at once
	 * when the device has only one camera.
	 */
	boolean changeCameraInProgress=false;
	/**
	 * This method starts playing the sound and recording the video, and reports the used sound to the server
	 * @return void
	 */
	private void startRecordingProcess() {
		// When the facing is pinned, a mismatch shows an info dialog asking for the other camera
		// instead of recording.
		if(isCameraDefined)
		{
			if(isFrontCamera==cameraFront)
			{
				if(!lock)
				{
					// onPlay reads recording to decide whether to start the recorder too;
					// afterwards recording is reset to mIsPlaying, so if playback did not start
					// (player not loaded, or a running preview was paused instead) nothing counts
					// as recording.
					recording=true;
					onPlay(mStartPos);
					recording=mIsPlaying;

					// The sound's use is reported only when a network is connected; the base URL
					// comes from the firstPart preference, with a built-in default.
					if(isNetworkConnected())
					{
						SharedPreferences pref = getSharedPreferences("DubsmashD",0);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						{
							new ReportRecord().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/")+"UsedAudio?audio_id="+SOUND_ID_STRING);
						}
						else
							new ReportRecord().execute(pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/")+"UsedAudio?audio_id="+SOUND_ID_STRING);
					}
				}
			}
			else
			{
				if (isFrontCamera) {
					showConfirmDialog(this, "توجه", "از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین جلویی گرفته شده اند، لطفا برای ادامه دوربین جلو را فعال کنید.",true);	
				}
				else {
					showConfirmDialog(this, "توجه", "از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین عقبی گرفته شده اند، لطفا برای ادامه دوربین عقب را فعال کنید.",true);
				}
			}
		}
		else
		{
			if(!lock)
			{
				recording=true;
				onPlay(mStartPos);
				recording=mIsPlaying;

				if(isNetworkConnected())
				{
					SharedPreferences pref = getSharedPreferences("DubsmashD",0);
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{
						new ReportRecord().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/")+"UsedAudio?audio_id="+SOUND_ID_STRING);
					}
					else
						new ReportRecord().execute(pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/")+"UsedAudio?audio_id="+SOUND_ID_STRING);
				}
			}
		}
	}

	Typeface font=null;

	/**
	 * This method simply shows a simple dialog with custom font to show information
	 * @param context : to get current context of the activity altered
	 * @param title : dialog title
	 * @param message : dialog message
	 * @param justInform : identifies if the dialog is only information or gets a feedback from user
	 * @return void
	 */
	public void showConfirmDialog(Context context,String title,String message,boolean justInform)
	{
		// Both buttons dismiss after 200 ms and do nothing else; with justInform the okay button
		// is hidden and cancel gets a new label, so a single button remains.
		simpleDialog = new Dialog(context);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
		TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
		TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
		messageTextView.setText(message);
		titleTextView.setText(title);
		messageTextView.setTypeface(font);
		titleTextView.setTypeface(font);

		ButtonFlat okay=(ButtonFlat)simpleDialog.findViewById(R.id.bOkay);
		ButtonFlat cancel=(ButtonFlat)simpleDialog.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);

		okay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});

		if(justInform)
		{
			cancel.setText("تایید");
			okay.setVisibility(View.INVISIBLE);
		}

		simpleDialog.show();
	}

	Dialog simpleDialog;
	ProgressBarCircularIndeterminate progressBarCircularIndeterminate;

	/**
	 * This method is called to show wait dialog with moving progress
	 * The dialog shows a message of waiting with the option of cancelling the current process
	 * @param context : current context of the activity
	 * @param mTitle : message to show on the dialog
	 * @return void
	 */
	public void showWaitDialogProgress(Context context,String mTitle)
	{
		// Not cancelable by back or outside taps; only its cancel button closes it, which also
		// clears mLoadingKeepGoing so loadFromFile stops and closes the activity.
		waitDialogProgress = new Dialog(context,R.style.Theme_Transparent);
		waitDialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialogProgress.setContentView(R.layout.dialog_wait_indeterminate_material);
		waitDialogProgress.setCancelable(false);
		TextView titleTextView = (TextView) waitDialogProgress.findViewById(R.id.tvHint);
		final TextView titleTextViewReal = titleTextView;	
		titleTextViewReal.setTypeface(font);
		titleTextViewReal.setText(mTitle);
		progressBarCircularIndeterminate=(ProgressBarCircularIndeterminate)waitDialogProgress.findViewById(R.id.progressBarCircularIndeterminate);

		ButtonRectangle cancel=(ButtonRectangle)waitDialogProgress.findViewById(R.id.brCancel);
		changeFonts(cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						waitDialogProgress.dismiss();
						mLoadingKeepGoing=false;
					}
				}, 100);
			}
		});
		waitDialogProgress.show();
	}

	/**
	 * This method is used to show a simple wait dialog while the clip is being built
	 * @param context : current activity context
	 * @return void
	 */
	public void showWaitDialog(Context context)
	{
		// Each call creates a new dialog and replaces the waitDialog reference; AppendTask checks
		// isShowing before calling it.
		waitDialog = new Dialog(context);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait);
		TextView titleTextView = (TextView) waitDialog.findViewById(R.id.tvTitle);
		final TextView titleTextViewReal = titleTextView;
		titleTextViewReal.setTypeface(font);
		waitDialog.show();
	}

	/**
	 * This method is called when the result activity returns
	 * @param requestCode : identifies request code of the activity to launch
	 * @param resultCode : check the result code of the activity result
	 * @param data : intent usually data to be transferred between two screens
	 * @return void
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancelled is passed up to this screen's caller and closes it; a
		// cancelled result keeps it open so the clip can be recorded again.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
		return;
	}
	/**
	 * This method just check if user's device having connection to internet or not
	 * @param None
	 * @return true: if connected to internet 
	 * @return false: if not connected to internet
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only checks that the active network is connected, not that it can reach the server.
		if (ni == null) {
			return false;
		}
		return ni.isConnected();
	}

	/**
	 * Prepares the recorder again and closes the screen if that fails
	 */
	public void prepareCam() {
		// Synchronous form of InitRecord: a failed prepare shows a toast and closes the screen,
		// success clears changeCameraInProgress.
		boolean finish=false;
		if(!prepareMediaRecorder())
			finish=true;
		if(finish)
		{
			Toast.makeText(getApplicationContext(),
					"\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u062f\u0648\u0631\u0628\u064a\u0646 \u062f\u0633\u062a\u06af\u0627\u0647", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			changeCameraInProgress=false;
		}
	}

	/**
	 * Picks the preview size closest in height to h, preferring sizes with a similar aspect ratio
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		// Skips sizes whose width/height ratio differs from w/h by more than 0.2, then takes the
		// one closest in height. For 1280x720 (1.78), 1920x1080 qualifies with a height gap of 360
		// while 640x480 (1.33) is skipped.
		final double ASPECT_TOLERANCE = 0.2;
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;

		for (Camera.Size size : sizes) {
			Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// no size matches the aspect ratio, ignore it
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	public static final String ERR_SERVER_URL =
			"http://ringdroid.appspot.com/err";
	public static final String STATS_SERVER_URL =
			"http://ringdroid.appspot.com/add";

	public static final String PREF_UNIQUE_ID =
			"unique_id";
	public static final String PREF_SUCCESS_COUNT =
			"success_count";
	public static final String PREF_STATS_SERVER_CHECK =
			"stats_server_check";
	public static final String PREF_ERR_SERVER_CHECK =
			"err_server_check";
	public static final String PREF_STATS_SERVER_ALLOWED =
			"stats_server_allowed";
	public static final String PREF_ERR_SERVER_ALLOWED =
			"err_server_allowed";
	public static final String PREF_ERROR_COUNT =
			"error_count";

	/**
	 * Three states for whether a server may be contacted: unknown, not allowed, allowed.
	 */
	public static final int SERVER_ALLOWED_UNKNOWN = 0;
	public static final int SERVER_ALLOWED_NO = 1;
	public static final int SERVER_ALLOWED_YES = 2;

	/**
	 * Shown in mInfo by loadGui.
	 */
	private String mCaption = "";

	private String mRecordingFilename;
	private Uri mRecordingUri;
	private CheapSoundFile mSoundFile;
	private File mFile;
	/**
	 * Starts as the sid path and after TempFile points to the temp copy; loadFromFile and append
	 * read it.
	 */
	private String mFilename;
	private String mArtist;
	private String mTitle;
	private String mAlbum;
	private int mYear;
	private String mGenre;
	private String mExtension;
	private int mNewFileKind;
	private boolean mWasGetContentIntent;
	private float mDensity;
	private MediaPlayer mPlayer;
	private boolean mIsPlaying;
	/**
	 * updateDisplay pauses playback once the position reaches this value.
	 */
	private int mPlayEndMsec;
	private Handler mHandler;
	private boolean mKeyDown;
	private String mDstFilename;
	/**
	 * Set by SeekTest in loadFromFile; when false onPlay plays the whole file and seeks instead of
	 * playing a byte range.
	 */
	private boolean mCanSeekAccurately;
	private long mLoadingStartTime;
	private long mLoadingLastUpdateTime;
	/**
	 * Returned to the decoder on each progress report; the cancel button of the loading dialog
	 * clears it.
	 */
	private boolean mLoadingKeepGoing;
	private int mPlayStartMsec;
	/**
	 * Added to the player position when only a byte range starting mid-file is played, because the
	 * player then counts from 0.
	 */
	private int mPlayStartOffset;

	/**
	 * This method is to initialize all components and setting variables default values
	 * @param None
	 * @return void
	 */
	private void loadGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Marker insets are scaled by density, e.g. 46 at density 2 gives 92 px.
		mDensity = metrics.density;

		mMarkerLeftInset = (int)(46 * mDensity);
		mMarkerRightInset = (int)(48 * mDensity);
		mMarkerTopOffset = (int)(10 * mDensity);
		mMarkerBottomOffset = (int)(10 * mDensity);

		mPlayButton = (ImageButton)findViewById(R.id.play);
		mPlayButton.setOnClickListener(mPlayListener);

		mWaveformView = (WaveformViewClip)findViewById(R.id.waveform);
		mWaveformView.setListener(this);

		mInfo = (TextView)findViewById(R.id.info);
		mInfo.setText(mCaption);

		mMaxPos = 0;
		mLastDisplayedStartPos = -1;
		mLastDisplayedEndPos = -1;
		// Waveform data is only attached when the sound is already decoded; otherwise
		// finishOpeningSoundFile does it later.
		if (mSoundFile != null) {
			mWaveformView.setSoundFile(mSoundFile);
			mWaveformView.recomputeHeights(mDensity);
			mMaxPos = mWaveformView.maxPos();
		}
		mStartVisible=false;
		mEndVisible=false;
		updateDisplay();
	}

	private void enableDisableButtons() {
		// Shows a pause icon while playing and a play icon otherwise, with matching accessibility
		// text.
		if (mIsPlaying) {
			mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
			mPlayButton.setContentDescription(getResources().getText(R.string.stop));
		} else {
			mPlayButton.setImageResource(android.R.drawable.ic_media_play);
			mPlayButton.setContentDescription(getResources().getText(R.string.play));
		}
	}

	private synchronized  void updateDisplay() {
		// Synchronized with onPlay and handlePause because it runs from the draw loop and UI
		// callbacks. While playing it moves the cursor, keeps it centred and pauses at
		// mPlayEndMsec; it then moves mOffset by fling or by easing toward mOffsetGoal and pushes
		// the positions to the view.
		if (mIsPlaying) {
			// With a byte-range start of 5000 ms and a player position of 300, now is 5300 ms.
			int now = mPlayer.getCurrentPosition() + mPlayStartOffset;
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			setOffsetGoalNoUpdate(frames - mWidth / 2);
			if (now >= mPlayEndMsec) {
				handlePause();
			}
		}

		if (!mTouchDragging) {
			int offsetDelta;

			if (mFlingVelocity != 0) {
				// Each frame moves the offset by a thirtieth of the velocity, and the velocity
				// decays by 80 toward 0: 500 moves 16 px and becomes 420.
				offsetDelta = mFlingVelocity / 30;
				if (mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				} else if (mFlingVelocity < -80) {
					mFlingVelocity += 80;
				} else {
					mFlingVelocity = 0;
				}

				mOffset += offsetDelta;

				// Stops the fling at either end, so the offset stays between 0 and mMaxPos minus
				// half the width.
				if (mOffset + mWidth / 2 > mMaxPos) {
					mOffset = mMaxPos - mWidth / 2;
					mFlingVelocity = 0;
				}
				if (mOffset < 0) {
					mOffset = 0;
					mFlingVelocity = 0;
				}
				mOffsetGoal = mOffset;
			} else {
				// Eases toward the goal: a gap of 55 moves 5 px, a gap of 7 moves 1 px, and no gap
				// moves nothing.
				offsetDelta = mOffsetGoal - mOffset;

				if (offsetDelta > 10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta > 0)
					offsetDelta = 1;
				else if (offsetDelta < -10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta < 0)
					offsetDelta = -1;
				else
					offsetDelta = 0;

				mOffset += offsetDelta;
			}
		}

		mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
		mWaveformView.invalidate();
	}

	/**
	 * Pressing play starts or pauses only the sound; recording is false here, so the recorder is
	 * not started.
	 */
	private View.OnClickListener mPlayListener = new View.OnClickListener() {
		public void onClick(View sender) {
			onPlay(mStartPos);
		}
	};

	private synchronized void onPlay(int startPosition) {
		// A call while playing pauses and returns, so each tap toggles.
		if (mIsPlaying) {
			handlePause();
			return;
		}

		if (mPlayer == null) {
			// Not initialized yet
			return;
		}

		try {
			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
			// The end is chosen by where the start lies: before mStartPos it ends at mStartPos,
			// past mEndPos at mMaxPos, and otherwise at mEndPos, which is the case for the usual
			// start at mStartPos.
			if (startPosition < mStartPos) {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
			} else if (startPosition > mEndPos) {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
			} else {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
			}

			mPlayStartOffset = 0;

			// Milliseconds are converted to seconds and then to frames so CheapSoundFile can give
			// the byte offsets of those frames.
			int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
			int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
			int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
			int endByte = mSoundFile.getSeekableFrameOffset(endFrame);

			// With accurate seeking and valid offsets only the byte range is played and the start
			// offset is remembered; if that fails the whole file is loaded again from 0.
			if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
				try {
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream subsetInputStream = new FileInputStream(
							mFile.getAbsolutePath());
					mPlayer.setDataSource(subsetInputStream.getFD(), startByte,
							endByte - startByte);
					mPlayer.prepare();
					subsetInputStream.close();
					mPlayStartOffset = mPlayStartMsec;
				} catch (Exception e) {
					// Fall back to playing the whole file
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(mFile.getAbsolutePath());
					mPlayer.prepare();
					mPlayStartOffset = 0;
				}
			}

			mIsPlaying = true;

			// Without a byte range the player seeks to the start position instead.
			if (mPlayStartOffset == 0) {
				mPlayer.seekTo(mPlayStartMsec);
			}

			// The time mPlayer.start() blocks is measured; append uses it with the recorder delay.
			time_initAudio=System.currentTimeMillis();
			mPlayer.start();
			time_initAudio=System.currentTimeMillis()-time_initAudio;
			// Without recording only the preview plays, and the method ends here.
			if(!recording) {
				updateDisplay();
				return;
			}
			// time marks the moment just before the recorder starts; both durations in the
			// listener are measured from it.
			time=System.currentTimeMillis();
			mediaRecorder.start();
			time_intiRecord=System.currentTimeMillis()-time;
			// Fires when the recorder reaches the maximum duration set in prepareMediaRecorder and
			// ends playback and recording together.
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{

						handlePause();

						// The audio span adds the player start delay to the time since the
						// recorder was started.
						audio_duration=System.currentTimeMillis()-time+time_initAudio;


						if(recording)
						{
							if(mediaRecorder!=null)
							{
								try{
									video_duration=System.currentTimeMillis()-time;
									// stop can throw, for example when no data was recorded; it is
									// logged and the merge still runs.
									mediaRecorder.stop();
								}
								catch(RuntimeException e)
								{
									e.printStackTrace();
								}

								Handler handler = new Handler();
								// 700 ms after stop the recorder is released, lock is set and
								// AppendTask starts; lock keeps onResume and the buttons blocked
								// during the merge.
								handler.postDelayed(new Runnable() {
									public void run() {


										releaseMediaRecorder();

										recording=false;
										lock=true;

										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
										{

											append=new AppendTask();
											append.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
										else
										{
											append=new AppendTask();
											append.execute();
										}

									}
								}, 700);
							}

						}

						// Orientation goes back to the sensor after each recording ends.
						ActivityContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

					}
				}
			});

			updateDisplay();
		} catch (Exception e) {
			showFinalAlert(e, R.string.play_error);
		}
	}

	/**
	 * Wall-clock time in ms just before mediaRecorder.start().
	 */
	long time=0;
	/**
	 * Appends the line and a blank line to debug.txt in a folder under external storage, creating
	 * the folder when needed; if the file cannot be opened nothing is written.
	 */
	public void writeDebug(String debugStuff)
	{ 
		new File(Environment.getExternalStorageDirectory().getPath(),"DubsmashD").mkdir();  
		File f = new File(Environment.getExternalStorageDirectory().getPath()+"/DubsmashD", "debug.txt");

		PrintStream p=null;
		try {
			p = new PrintStream(new FileOutputStream(f,true));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		p.println(debugStuff);
		p.println();
		p.flush();
		p.close();
	}

	/**
	 * With an exception the title reads failure and RESULT_CANCELED is set; without one it reads
	 * success. The dialog cannot be cancelled, and its OK button closes the activity.
	 */
	private void showFinalAlert(Exception e, CharSequence message) {
		CharSequence title;
		if (e != null) {
			title = getResources().getText(R.string.alert_title_failure);
			setResult(RESULT_CANCELED, new Intent());
		} else {
			Log.i("Ringdroid", "Success: " + message);
			title = getResources().getText(R.string.alert_title_success);
		}

		new AlertDialog.Builder(ClipMain.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(
				R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Resolves the string resource and delegates to the CharSequence version.
	 */
	private void showFinalAlert(Exception e, int messageResourceId) {
		showFinalAlert(e, getResources().getText(messageResourceId));
	}

	/**
	 * Ignored while dragging. It clamps the goal to between 0 and mMaxPos minus half the width:
	 * with mMaxPos 1000 and width 600, 900 becomes 700. The upper clamp runs first, so a waveform
	 * narrower than half the view gives 0.
	 */
	private void setOffsetGoalNoUpdate(int offset) {
		if (mTouchDragging) {
			return;
		}

		mOffsetGoal = offset;
		if (mOffsetGoal + mWidth / 2 > mMaxPos)
			mOffsetGoal = mMaxPos - mWidth / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	/**
	 * Returns an empty string until the waveform is initialised.
	 */
	private String formatTime(int pixels) {
		if (mWaveformView != null && mWaveformView.isInitialized()) {
			return formatDecimal(
					mWaveformView.pixelsToSeconds(pixels));
		} else {
			return "";
		}
	}

	/**
	 * Rounds to two decimals: 3.456 gives 3 and 45.6 + 0.5 = 46, so "3.46"; 2.04 gives "2.04";
	 * 2.999 rounds to 100, which carries into the whole part and gives "3.00".
	 */
	private String formatDecimal(double x) {
		int xWhole = (int)x;
		int xFrac = (int)(100 * (x - xWhole) + 0.5);

		if (xFrac >= 100) {
			xWhole++; //Round up
			xFrac -= 100; //Now we need the remainder after the round up
			if (xFrac < 10) {
				xFrac *= 10; //we need a fraction that is 2 digits long
			}
		}

		if (xFrac < 10)
			return xWhole + ".0" + xFrac;
		else
			return xWhole + "." + xFrac;
	}

	private float mTouchStart;
	private int mTouchInitialOffset;
	private int mTouchInitialStartPos;
	private int mTouchInitialEndPos;
	private long mWaveformTouchStartMsec;
	/**
	 * Pixel offset of the visible part of the waveform.
	 */
	private int mOffset;
	/**
	 * Offset that updateDisplay eases mOffset toward.
	 */
	private int mOffsetGoal;
	/**
	 * Fling speed, decayed by 80 per frame in updateDisplay.
	 */
	private int mFlingVelocity;
	/**
	 * Start and end of the played range in waveform pixels, set by resetPositions to cover the
	 * whole sound.
	 */
	private int mStartPos;
	private int mEndPos;
	private boolean mStartVisible;
	private boolean mEndVisible;
	private boolean mTouchDragging;
	/**
	 * Measured width of the waveform view, stored in waveformDraw.
	 */
	private int mWidth;
	/**
	 * Width of the whole waveform in pixels; the limit for offsets and for the play end.
	 */
	private int mMaxPos;
	private int mLastDisplayedStartPos;
	private int mLastDisplayedEndPos;

	private synchronized  void handlePause() {
		// Pauses only a player that is playing, hides the playback cursor with -1 and clears
		// mIsPlaying; an exception from the view is logged.
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
		}
		try{
			mWaveformView.setPlayback(-1);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		mIsPlaying = false;
	}

	/**
	 * Loads the sound file and creates the media player in background threads
	 */
	private void loadFromFile(final boolean cameraChange) {

		// Starts two background threads that can finish in either order: one builds the
		// MediaPlayer, the other decodes the sound. Only the decoder thread goes on, posting
		// finishOpeningSoundFile to the UI thread; onPlay returns early while mPlayer is still
		// null.
		mFile = new File(mFilename);

		try{
			// A name without a dot throws here; the exception is swallowed and mExtension keeps
			// its old value.
			mExtension = getExtensionFromFilename(mFilename);
		}
		catch(Exception e)
		{

		}

		mLoadingStartTime = System.currentTimeMillis();
		mLoadingLastUpdateTime = System.currentTimeMillis();
		// Loading continues until the cancel button clears this flag.
		mLoadingKeepGoing = true;
		if(!isOnPause)
		{
			try
			{
				showWaitDialogProgress(ClipMain.this,"بارگذاری");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Lets the decoder stop once loading is cancelled.
		final CheapSoundFile.ProgressListener listener =
				new CheapSoundFile.ProgressListener() {
			public boolean reportProgress(double fractionComplete) {
				return mLoadingKeepGoing;
			}
		};

		// Create the MediaPlayer in a background thread
		mCanSeekAccurately = false;

		new Thread() {
			public void run() {
				// The seek test runs on this worker thread and decides between byte-range playback
				// and seeking in onPlay.
				mCanSeekAccurately = SeekTest.CanSeekAccurately(
						getPreferences(Context.MODE_PRIVATE));

				System.out.println("Seek test done, creating media player.");
				try {

					MediaPlayer player = new MediaPlayer();
					player.setDataSource(mFile.getAbsolutePath());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					Log.e("duration","step 1");

					// mPlayer is only assigned after prepare succeeds, so onPlay never sees a
					// player that is not prepared.
					mPlayer=player;
					mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							// If the media server dies the screen shows a toast and closes;
							// returning false leaves the default error handling in place.
							if(what==MediaPlayer.MEDIA_ERROR_SERVER_DIED)
							{
								String a = null;
								try{
									a.toString();
								}
								catch(NullPointerException ex){
									ex.printStackTrace();
								}

								Toast.makeText(getApplicationContext(),
										"دستگاه شما قابلیت ضبط ندارد",
										Toast.LENGTH_LONG).show();

								finish();
							}
							return false;
						}
					});
				} catch (final java.io.IOException e) {
					// The alert is posted to the UI handler because this code runs on a worker
					// thread.
					mHandler.post(new Runnable() {
						public void run() {
							showFinalAlert(e, R.string.play_error);
						}
					});
				}
			}
		}.start();

		// Load the sound file in a background thread
		new Thread() {
			public void run() {
				try {
					mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), listener);

					// A null result means the format is not supported; the error names the
					// extension, e.g. "clip.xyz" gives xyz, or reports that there is none.
					if (mSoundFile == null) {

						if((waitDialogProgress!=null)&&(waitDialogProgress.isShowing()))
							try{
								waitDialogProgress.dismiss();
							}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						String name = mFile.getName().toLowerCase();
						String[] components = name.split("\\.");
						final String err;
						if (components.length < 2) {
							err = getResources().getString(R.string.no_extension_error);
						} else {
							err = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
						}

						mHandler.post(new Runnable() {
							public void run() {
								showFinalAlert(new Exception(), err);
							}
						});
						return;
					}

				} 
				catch(Exception e){ 
					// Any other decode failure dismisses the progress dialog and stops quietly, so
					// the camera is never opened.
					if((waitDialogProgress!=null)&&(waitDialogProgress.isShowing()))
						try{
							waitDialogProgress.dismiss();
						}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}




					e.printStackTrace();return;
				}
				if((waitDialogProgress!=null)&&(waitDialogProgress.isShowing()))
					try{
						waitDialogProgress.dismiss();
					}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// A cancelled load closes the activity; otherwise setup continues on the UI
				// thread.
				if (mLoadingKeepGoing) {
					Runnable runnable = new Runnable() {
						public void run() {
							finishOpeningSoundFile(cameraChange);
						}
					};
					mHandler.post(runnable);
				} else {
					finish();
				}
			}
		}.start();	
	}

	/**
	 * This method is used to identify file extension
	 * @param  filename : filename to extract type
	 * @return extension type including preceding dot
	 */
	private String getExtensionFromFilename(String filename) {
		// Returns the text from the last dot, e.g. "song.m4a" gives ".m4a"; a name without a dot
		// makes substring throw.
		return filename.substring(filename.lastIndexOf('.'),
				filename.length());
	}

	private TextView mInfo;
	private TextView mStartText;
	private TextView mEndText;

	/**
	 * This sets information and initialize variables after successfully loading file or recording
	 * @param None
	 * @return void
	 */
	@SuppressLint("NewApi")
	private void finishOpeningSoundFile(boolean changeCamera) {
		// Runs on the UI thread. It resets scroll state and calls resetPositions, which sets
		// player_duration, before starting InitFirst, so the recorder prepared later from the
		// preview surface gets the right maximum duration.
		mWaveformView.setSoundFile(mSoundFile);
		mWaveformView.recomputeHeights(mDensity);

		mMaxPos = mWaveformView.maxPos();
		mLastDisplayedStartPos = -1;
		mLastDisplayedEndPos = -1;
		mTouchDragging = false;
		mOffset = 0;
		mOffsetGoal = 0;
		mFlingVelocity = 0;
		resetPositions();
		// Keeps the end inside the waveform if converting through seconds rounds past mMaxPos.
		if (mEndPos > mMaxPos)
			mEndPos = mMaxPos;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			new InitFirst(changeCamera).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new InitFirst(changeCamera).execute();
		}

		updateDisplay();
	}

	/**
	 * This sets the start and end position of the waveform to the whole track
	 * and takes the recording length from it
	 * @param None
	 * @return void
	 */
	private void resetPositions() {
		// Starts the range at 0, ends it at mMaxPos converted to seconds and back, and sets
		// player_duration to the whole waveform in ms, which limits the recording length.
		mStartPos = mWaveformView.secondsToPixels(0.0);
		mEndPos = mWaveformView.secondsToPixels(mWaveformView.pixelsToSeconds(mMaxPos));
		player_duration=mWaveformView.pixelsToMillisecs(mMaxPos);
		Log.e("duration","step 2");
	}

	/**
	 * This method is automatically called when leaving the activity
	 * It deletes the temporary recording file and releases session resources 
	 * @param None
	 * @return void
	 */
	@Override
	protected void onDestroy() {
		// Dismisses open dialogs, stops and releases the player, deletes any recording file and
		// its content entry, and cancels pending load and merge tasks.
		Log.i("Ringdroid", "EditActivity OnDestroy");
		if (simpleDialogRefresh != null && simpleDialogRefresh.isShowing()) simpleDialogRefresh.dismiss();
		try{
			if(waitDialog!=null&&waitDialog.isShowing())
				waitDialog.dismiss();
		}catch(Exception e){e.printStackTrace();}
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.stop();
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = null;

		// Deletion failures, including a SecurityException, show the failure alert.
		if (mRecordingFilename != null) {
			try {

				if (!(new File(mRecordingFilename)).delete()) {
					showFinalAlert(new Exception(), R.string.delete_tmp_error);
				}

				getContentResolver().delete(mRecordingUri, null, null);
			} catch (SecurityException e) { showFinalAlert(e, R.string.delete_tmp_error); }
		}

		// cancel(true) may interrupt the worker thread; exceptions from cancelling are ignored.
		if(temp!=null)
		{
			try{
				temp.cancel(true);
			}
			catch(Exception e){}
		}
		if(append!=null)
		{
			try{
				append.cancel(true);
			}
			catch(Exception e){}
		}

		super.onDestroy();
	}

	/**
	 * This method builds the Uri of a resource of this package
	 * @param context : context used to get the package name
	 * @param resId : resource id
	 * @return Uri of the resource
	 */
	public static Uri resIdToUri(Context context, int resId) {
		return Uri.parse(
				ANDROID_RESOURCE + context.getPackageName()
				+ FORESLASH + resId);
	}

	/**
	 * This method copies the given file to DubShow/temp/ts.m4a
	 * @param muri : path of the file to copy
	 * @return String showing the stored file path, or an empty string on failure
	 */
	public String saveAs(String muri) throws FileNotFoundException {	
		//Reading the source file into memory

		FileInputStream fIn = new FileInputStream(new File(muri));

		// Reads the whole file into one buffer sized by available(), looping until the buffer is
		// full or read returns 0 or -1.
		byte[] buffer = null;
		try {
			buffer = new byte[fIn.available()];
			int off = 0, n;
			while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) off += n;
		} catch (IOException e1) {

			// A read failure returns "" instead of a path.
			return "";
		} finally {
			try { fIn.close(); } catch (IOException e2) {}
		}

		/*
		 * Checking and creating file directory to store video and audio file
		 */
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";

		boolean exists =(new File(path)).exists();

		if (!exists){ 
			boolean x = new File(path).mkdirs();
			if(x){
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
		/*
		 * *********************************************************************
		 */

		String filename =
				"ts.m4a";

		//Writing audio file to sdcard
		FileOutputStream save = null;
		// Stays empty on any write failure, so the caller gets "" instead of a path.
		String outPath = "";
		try { 

			save = new FileOutputStream(path+filename);
			save.write(buffer);
			save.flush();
			save.close();	

		} catch (FileNotFoundException e1) {
			return outPath;
		} catch (IOException e) {
			try { if (save != null) save.close(); } catch (IOException e2) {}
			return outPath;
		} 
		// The same temp name is reused for each copy, so each load overwrites the last one.
		outPath = path+filename;
		return outPath;
	}	

	/*
	 * Audio track variables
	 */
	private ImageButton mPlayButton;
	private ImageButton mRewindButton;
	private ImageButton mFfwdButton;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private ImageButton mSaveButton;

	/**
	 * Shows the sound's waveform and playback cursor; this activity listens for its draw and touch
	 * callbacks.
	 */
	private WaveformViewClip mWaveformView;

	private MarkerView mStartMarker;
	private MarkerView mEndMarker;
	private int mMarkerLeftInset;
	private int mMarkerRightInset;
	private int mMarkerTopOffset;
	private int mMarkerBottomOffset;
	/*
	 * ********************************************************************
	 */

	int player_duration=15000;

}
