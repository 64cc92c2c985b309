/*
 * Records a camera video while a chosen sound plays, then combines the silent recording and that
 * sound into one MP4 with mp4parser. onResume starts TempFile, which copies the sound to a temp
 * file. A worker thread decodes it into a SoundFile shown in WaveformView, and only after that
 * does InitFirst open a camera and add MyCameraSurfaceView, whose surfaceCreated prepares a
 * MediaRecorder capped at the sound's length. Pressing record, optionally after a countdown, runs
 * onPlay, which starts the player and the recorder and times both start calls; when the recorder
 * reaches its cap, AppendTask runs append() and InitRecordAgain opens the result screen. The flags
 * recording, lock and changeCameraInProgress, together with the shared timing fields, keep these
 * asynchronous steps from overlapping.
 */
package com.valdaro.ringdroid.kk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Camera;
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
import android.view.View.OnClickListener;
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
import com.valdaro.dubsmashd.Activities.DisplayResultActivity;
import com.valdaro.dubsmashd.Activities.DisplayResultActivityBI;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Adapters.AdapterCallBack;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WaveformListener so the waveform view can call back on each draw. Only waveformDraw
 * does any work; the touch, fling and zoom callbacks have empty bodies.
 */
@SuppressLint("HandlerLeak")
public class KitKatMain extends Activity implements WaveformView.WaveformListener {
	
	// request  
    private static final int REQUEST_CODE_CHOOSE_CONTACT = 1; 
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * The only type getOutputMediaFile builds a path for; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    /**
     * ANDROID_RESOURCE and FORESLASH are joined with the package name and a resource id in
     * resIdToUri.
     */
    public static final String ANDROID_RESOURCE = "android.resource://";
    public static final String EDIT = "com.ringdroid.action.EDIT";
    public static final String FORESLASH = "/";
    
    /**
     * Set in onPause and cleared in onResume. The loader and the mux task read it so that they
     * show no wait dialog while the activity is in the background. Because it is static, every
     * instance of this activity shares the one flag.
     */
    public static boolean isOnPause = false;
	
	private WaveformView mWaveformView;
	private MarkerView mStartMarker;
	private MarkerView mEndMarker;
	private TextView mStartText;
	private TextView mEndText;
	private ImageButton mPlayButton;
	private ImageButton mFfwdButton;
	private ImageButton mRewindButton;
	/**
	 * Reset to false by TempFile. While it is true, waveformDraw does not step the scroll toward
	 * mOffsetGoal.
	 */
	private boolean mKeyDown;
	private String mCaption = "";
	private int mWidth;
	/**
	 * Width of the whole waveform in pixels. It stays 0 until a SoundFile is loaded, and its
	 * millisecond value becomes player_duration, which is the recording length.
	 */
	private int mMaxPos;
	/**
	 * Start and end marker positions in waveform pixels. resetPositions puts them at 0 and at
	 * mMaxPos, and the play and record paths always begin at mStartPos.
	 */
	private int mStartPos;
	private int mEndPos;
	private boolean mStartVisible;
	private boolean mEndVisible;
	private int mLastDisplayedStartPos;
	private int mLastDisplayedEndPos;
	/**
	 * mOffset is the first waveform pixel drawn. On each frame updateDisplay moves it toward
	 * mOffsetGoal, or by mFlingVelocity / 30 while that velocity is not zero.
	 */
	private int mOffset;
	private int mOffsetGoal;
	private int mFlingVelocity;
	/**
	 * Playback window in milliseconds, set by onPlay. updateDisplay pauses once the player
	 * position reaches mPlayEndMsec.
	 */
	private int mPlayEndMsec;
	private int mPlayStartMsec;
	/**
	 * Created on the UI thread in TempFile.onPostExecute. The decoding thread posts its alerts and
	 * finishOpeningSoundFile through it, so it must exist before loadFromFile starts that thread.
	 */
	private Handler mHandler;
	private boolean mIsPlaying;
	/**
	 * Non-null only between prepareMediaRecorder and releaseMediaRecorder. The countdown's
	 * onFinish checks it before it starts recording.
	 */
	private MediaRecorder mediaRecorder;
	private SoundFile mSoundFile;
	private File mFile;
	private String mFilename;
	private String mArtist;
	private String mTitle;
	private boolean mWasGetContentIntent;
	/**
	 * The SoundFile progress listener returns this value. The loading dialog's cancel button
	 * clears it, which stops decoding and skips finishOpeningSoundFile.
	 */
	private boolean mLoadingKeepGoing;
	private boolean mRecordingKeepGoing;
	private Thread mLoadSoundFileThread;
	private Thread mRecordAudioThread;
	private Thread mSaveSoundFileThread;
	ProgressBarCircularIndeterminate progressBarCircularIndeterminate;
	/**
	 * Reset to false at the start of each load. The loader thread finishes the activity only when
	 * this is set and loading was cancelled.
	 */
	private boolean mFinishActivity;
	private TextView mInfo;
	private String mInfoContent;
	private AlertDialog mAlertDialog;
	private int mNewFileKind;
	private float mDensity;
	/**
	 * Marker insets and offsets in pixels, derived from screen density in loadGui.
	 */
	private int mMarkerLeftInset;
	private int mMarkerRightInset;
	private int mMarkerTopOffset;
	private int mMarkerBottomOffset;
	
	private TextView mTimerTextView;
	private double mRecordingTime;
	private long mRecordingLastUpdateTime;

	/**
	 * Id of the camera that is currently open. prepareMediaRecorder reads the CamcorderProfile for
	 * this id, so it must be set before the recorder is prepared.
	 */
	int mCameraId = 0;
	
	// Touch-related stuff
	private long mWaveformTouchStartMsec;
	private float mTouchStart;
	private int mTouchInitialStartPos;
	private int mTouchInitialEndPos;
	private int mTouchInitialOffset;
	/**
	 * While this is true, updateDisplay and setOffsetGoalNoUpdate leave the scroll alone.
	 * finishOpeningSoundFile resets it to false.
	 */
	private boolean mTouchDragging;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the title-less layout, logs an open event, reads the launch extras and wires the
		// timer, record, camera-switch and sync buttons. Loading the sound and opening the camera
		// wait until onResume.
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// has already been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_kitkat);
		
        // Logs one event named after this class's simple name, with the action "open".
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

		DubShowApp.seenOthers = true;
		
		// Loaded once here and applied to the dialog texts and buttons through changeFonts.
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		
		timer = (ImageView) findViewById(R.id.ivTimer);
		timer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The countdown mode can only be toggled while not recording. The icon colour
				// shows whether it is on, and when it is on startRecordingProcess runs only after
				// the countdown.
				if (!recording){
					if(timerRequested){
						timerRequested = false;
						timer.setImageResource(R.drawable.timer_gray);
					}else{
						timerRequested = true;
						timer.setImageResource(R.drawable.timer_blue);
					}
				}
			}
		});
		count = (TextView) findViewById(R.id.tvTimer);
		count.setTypeface(font);		

		// show_help is 0 until the help dialog has been shown once. commit writes 1 synchronously,
		// so the help appears only on the first launch.
		SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
		int show_help = pref.getInt("show_help", 0);
		
		if (show_help==0){
			showTypeDialog(KitKatMain.this, null, null, 1);
			SharedPreferences.Editor e = pref.edit();
			e.putInt("show_help", 1);
			e.commit();
		}
		
		// Get the screen size to set the size of the waveform
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
	    int screenWidth = metrics.widthPixels;
		
		wf = (RelativeLayout) findViewById(R.id.rlWaveForm);
    	ViewGroup.LayoutParams params = wf.getLayoutParams();
	    // The waveform strip is one eighth of the screen height and the full screen width. For
	    // example, a 1920 px tall screen gives a 240 px strip.
	    params.height = screenHeight / 8;
	    params.width = screenWidth;
	    wf.setLayoutParams(params);

	    Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// The mix extras mark a mix session and carry a time and a whichOne value. They are
			// passed unchanged to the result screen, and whichOne also serves as its request code.
			if (extras.containsKey("mix")){
				isMix = true;
				mixTime = extras.getDouble("time");
				mixWhichOne = extras.getInt("whichOne");
			}
			
			// icd says whether an earlier step fixed the camera facing, and ifc says whether that
			// facing was the front one. startRecordingProcess refuses to record with the other
			// facing.
			isCameraDefined = extras.getBoolean("icd");
			isFrontCamera = extras.getBoolean("ifc");
			
			hasExtras = true;
			sid = extras.getString("sid");
			// sid is the path of the sound file. TempFile later replaces mFilename with the path
			// of a temp copy, but sid itself keeps the original path for the result screen.
			mFilename = sid;
			
			SOUND_ID_STRING = extras.getString("soundId");
			SOUND_NAME = extras.getString("soundName");
			
			if (extras.containsKey("ms")){
				isMySound = true;
			}

			// For a path containing mp4, append takes its audio from this original path instead of
			// the temp copy made by saveAs.
			if (mFilename.contains("mp4")){
				isSeparated = true;
				separatedPath = mFilename;
			}
		}

		ImageView startRecording = (ImageView)findViewById(R.id.ivStart);
		startRecording.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Presses are ignored while recording. With the timer on, a 4000 ms countdown
				// ticking every 1000 ms shows the whole seconds left and then records.
				// timerStarted keeps a second press from starting a second countdown.
				if (!recording){
					if(timerRequested){
						if(!timerStarted){
							countDownTimer = new CountDownTimer(4000, 1000) {

								@Override
								public void onTick(long millisUntilFinished) {
									count.setText("" + millisUntilFinished / 1000);
								}

								@Override
								public void onFinish() {
									count.setVisibility(View.GONE);
									timerStarted = false;
									// Recording starts only if a recorder is prepared when the
									// countdown ends; otherwise the countdown ends without
									// recording.
									if (mediaRecorder != null) {
										startRecordingProcess();
									}
								}
							};
							count.setVisibility(View.VISIBLE);
							countDownTimer.start();
							timerStarted = true;
						}
					}else{
						startRecordingProcess();
					}					
				}
			}
		});

		//change camera 
		ImageView changeCamera = (ImageView)findViewById(R.id.ivChangeCamera);
		changeCamera.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View view) {
            	// Camera switching is refused while recording, while a mux holds lock, or while an
            	// earlier switch is still running. The recorder is released before the camera
            	// because the recorder holds the unlocked camera. Init then opens the other facing
            	// and prepares a new recorder.
            	if (!recording && !lock && !changeCameraInProgress){
            		changeCameraInProgress = true;
            		// check number of cameras
            		int camerasNumber = Camera.getNumberOfCameras();
            		if (camerasNumber>1){
            			// release the old camera instance and mediaRecorder
            			releaseMediaRecorder();
            			releaseCamera();
            			
            			// On Honeycomb and later the task runs on the thread pool so it can
            			// overlap other AsyncTasks; older versions use the plain execute(). The
            			// same split is used for every task started in this class.
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            				new Init().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            			}else{
            				new Init().execute();
            			}
            		}else{
            			// With a single camera the in-progress flag is cleared at once, and only a
            			// toast is shown.
            			changeCameraInProgress = false;
            			Toast toast = Toast.makeText(getApplicationContext(),
            	    			"متاسفانه دستگاه شما تنها یک دوربین دارد.",
        					    Toast.LENGTH_LONG);
        				toast.show();
            		}
            	}
            }
        });

		// Camera.getNumberOfCameras exists from API 9 on. Below that level the switch button is
		// hidden and numberOfCameras keeps its default of 1.
		if (Build.VERSION.SDK_INT >= 9) {
		   changeCamera.setVisibility(View.VISIBLE);
		   numberOfCameras = Camera.getNumberOfCameras();
		}else{
			changeCamera.setVisibility(View.GONE);
		}

		// sync mode
		ImageView sync_mode_btn = (ImageView)findViewById(R.id.ivSync);
		sync_mode_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showTypeDialog(KitKatMain.this,
						"تعویض عملکرد هماهنگی",
						"هماهنگی صدا و تصویر نیازمند تمرین کافی می باشد. چنانچه ناهماهنگی بین صدا و تصویر مشاهده می فرمایید نوع عملکرد را با استفاده ای از گزینه های زیر تغییر دهید.",
						0);
			}
		});
	}
	
	// Dialog of Sync & Help
	public void showTypeDialog(Context context, String title, String message, int type) {
		// Type 0 shows the sync-mode chooser with the given title and message. Any other type
		// shows the help dialog and ignores title and message. Each choice, and the OK button,
		// dismisses the dialog after 100 ms.
		simpleDialogRefresh = new Dialog(context);
		simpleDialogRefresh.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (type==0){
			simpleDialogRefresh.setContentView(R.layout.dialog_sync);
			
			final TextView titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
			final TextView messageTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage);
			messageTextView.setText(message);
			titleTextView.setText(title);
			messageTextView.setTypeface(font);
			titleTextView.setTypeface(font);
			
			RadioButton type_1 = (RadioButton) simpleDialogRefresh.findViewById(R.id.sync_type_1);
			RadioButton type_2 = (RadioButton) simpleDialogRefresh.findViewById(R.id.sync_type_2);
			
			type_1.setTypeface(font);
			type_2.setTypeface(font);
			
			final SharedPreferences.Editor e = getSharedPreferences("DubsmashD", 0).edit();
			SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
			int option = pref.getInt("sync_mode", 0);
			
			// sync_mode 0, the default, checks the first option; with it, append crops the audio
			// start by the recorder's start delay. Mode 1 keeps the audio uncropped.
			if (option==0){
				type_1.setChecked(true);
			}else{
				type_2.setChecked(true);
			}
			
			type_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// commit writes synchronously, so the next append already reads the new mode.
					e.putInt("sync_mode", 0);
					e.commit();
					
					Handler handler1 = new Handler();
					handler1.postDelayed(new Runnable() {
						@Override
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});
			
			type_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					e.putInt("sync_mode", 1);
					e.commit();
					
					Handler handler1 = new Handler();
					handler1.postDelayed(new Runnable() {
						@Override
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});
		}else{
			simpleDialogRefresh.setContentView(R.layout.dialog_help);
			
			final TextView titleTextView = (TextView) simpleDialogRefresh.findViewById(R.id.tvTitle);
			final TextView message1 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_1);
			final TextView message2 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_2);
			final TextView message3 = (TextView) simpleDialogRefresh.findViewById(R.id.tvMessage_3);
			
			titleTextView.setTypeface(font);
			message1.setTypeface(font);			
			message2.setTypeface(font);			
			message3.setTypeface(font);
			
			ButtonFlat okay = (ButtonFlat) simpleDialogRefresh.findViewById(R.id.bOkay);
			
			changeFonts(okay);
			
			okay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Handler handler1 = new Handler();
					handler1.postDelayed(new Runnable() {
						@Override
						public void run() {
							simpleDialogRefresh.dismiss();
						}
					}, 100);
				}
			});
		}
		simpleDialogRefresh.show();
	}
	
	/**
	 * Walks the view tree depth-first. It sets the shared font on every TextView child, which
	 * includes Button and CheckBox, and recurses into child ViewGroups. The root view itself is
	 * not changed.
	 */
	protected void changeFonts(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
		    View v = root.getChildAt(i);
		    if (v instanceof TextView) {
		        ((TextView)v).setTypeface(font);
		    }else if (v instanceof Button) {
		        ((Button)v).setTypeface(font);
		    }else if (v instanceof CheckBox) {
		        ((CheckBox)v).setTypeface(font);
		    }else if (v instanceof ViewGroup)
		        changeFonts((ViewGroup)v);
		}
	 }

	/**
	 * Builds the final clip. It keeps every track of the muted recording and adds each audio track
	 * of the sound, cropped at the front by the sync rule and, in a mix, padded at the end with
	 * silence. The result goes to a fixed file in the public Movies folder, replacing any earlier
	 * one. Nothing is written if either input file is missing. It runs on AppendTask's worker
	 * thread and reads the timings stored by onPlay and the recorder's info listener.
	 */
	public void append()throws Exception {
		String audioEnglish = "";
		// A separated source, whose path contains mp4, supplies its audio from the original path;
		// otherwise the temp copy is used.
		if (isSeparated){
			audioEnglish = separatedPath;
		}else{
			audioEnglish = mFilename;
		}
		
		final String videos = "ginger.mp4";

		// soundTime is the sound's length in ms as measured by the waveform. mDur starts out equal
		// to it and is replaced below by the recording's real length, so mDur - soundTime is how
		// much longer the video ran than the sound.
		int soundTime = player_duration;

		int mDur = soundTime;

		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";

		// check if exist if not create it
		boolean exists = (new File(path)).exists();
		// The .nomedia marker is created only when the folder is newly made, so the media scanner
		// ignores the temp files.
		if (!exists && new File(path).mkdirs()) {
			String NOMEDIA = ".nomedia";
			File nomediaFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/DubShow/temp/"
					+ NOMEDIA);
			if (!nomediaFile.exists()) {
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		videoMute = path + videos;
		
		Log.e("audio",audioEnglish);

		// When MediaPlayer.create fails it returns null, the duration call then throws, and the
		// outer catch leaves mDur at the sound length.
		try {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(),Uri.parse(videoMute));
			mDur = mp.getDuration();
			if (mp != null) {
				try {
					mp.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				mp.release();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		File sTwo = new File(audioEnglish);
		File sThree = new File(path + videos);

		if (sTwo.exists() && sThree.exists()) {

			FileDataSourceImpl aacFile = new FileDataSourceImpl(sTwo);
			FileDataSourceImpl videoFile = new FileDataSourceImpl(sThree);

			// MovieCreator parses each file into tracks. The recording's list is emptied and
			// refilled with the same tracks; the recorder has no audio source, so these are its
			// video tracks.
			MovieCreator mp = new MovieCreator();
			Movie videoAppended = mp.build(videoFile);
			Movie aacAppended = mp.build(aacFile);
			
			/**************************************************/
			
			List<Track> videoTracks = videoAppended.getTracks();
			videoAppended.setTracks(new LinkedList<Track>());
			
			List<Track> audioTracks = aacAppended.getTracks();
			
			for (Track t : videoTracks) {
				Log.e("TracksVideo", video_duration+" * "+t.getSamples().size());
				videoAppended.addTrack(t);
			}
			
			/**************************************************/
			
			if (MainActivity.debug){
				writeDebug("record time "+time_intiRecord);
				writeDebug("audio time "+time_initAudio);
				writeDebug("record duration"+video_duration);
				writeDebug("audio duration "+audio_duration);
			
				Log.e("record time",time_intiRecord+"");
				Log.e("audio time",time_initAudio+"");
				Log.e("record duration",video_duration+"");
				Log.e("audio duration",audio_duration+"");
			
				writeDebug("audio org duration "+player_duration);
				Log.e("audio org duration",player_duration+"");
			}
			
			// Computed from the shared timings, but this value is only written to the debug log.
			long silent_time = time_intiRecord + time_initAudio;
			long video_time = audio_duration - player_duration;
			long last_time = silent_time - video_time;
			
			if (MainActivity.debug) writeDebug("last_time "+last_time);

			for (Track t : audioTracks) {

				Track atrack = null;
				
				long sample = 0;
				// Cropping happens only when the recorder's start call took time and sync_mode is
				// 0. Then sample = delay / 32 + 1. For example, a 100 ms start gives 100 / 32 = 3,
				// plus 1, so 4 leading audio samples are dropped. Otherwise sample stays 0 and the
				// whole track is kept.
				if (time_intiRecord > 0){
					// let's check if user select audio delay
					SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
					if (pref.getInt("sync_mode", 0) == 0){
						// Let's cut first samples
						sample = (time_intiRecord/32) + 1;
					}
				}

				if (MainActivity.debug) writeDebug("cut sample "+sample);

				Log.e("TrackSize",t.getSamples().size()+"");
				
				// Keeps the samples from the cut point to the end of the track.
				CroppedTrack temp = new CroppedTrack(t, sample, t.getSamples().size());

				try {
					// In a mix, silence is appended so the audio runs as long as the video.
					// Example: soundTime 15000, sample 4 and 700 samples give silentTime 60000 /
					// 700 = 85. With mDur 15200 the silence length is 15200 - 15000 + 85 = 285.
					if (isMix) {
						if (t.getSamples().size()>0){
							long silentTime = (soundTime*sample)/t.getSamples().size();
							Track silentTrack = new SilenceTrackImpl(t,
									mDur - soundTime + silentTime);
							atrack = new AppendTrack(temp, silentTrack);
							videoAppended.addTrack(atrack);
							Log.e("Sync", "Sample: "+sample+" - SilentTime:"+silentTime+" - silentTrack:"+ silentTrack.getSamples().size()+" time:"+((soundTime*sample)/t.getSamples().size()));
							Log.e("Sync", "VideoTime:"+mDur+" SoundTime:"+soundTime);
						} else {
							videoAppended.addTrack(temp);
						}
					} else {
						videoAppended.addTrack(temp);
					}
				} catch (Exception e2) {
					videoAppended.addTrack(temp);
				}
			}

			// If the output folder can't be made, getOutputMediaFile returns null and this call
			// throws. AppendTask catches that and reports a failed mux.
			videoResult = getOutputMediaFileUri(MEDIA_TYPE_VIDEO).getPath();
			Container out = new DefaultMp4Builder().build(videoAppended);
			FileOutputStream fos = new FileOutputStream(new File(videoResult));
			try {
				out.writeContainer(fos.getChannel());
			} finally {
				fos.close();
				aacFile.close();
				videoFile.close();
			}

		}
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Returns the fixed output file in a folder under the public Movies directory, creating the
	 * folder when needed. It returns null for any type other than MEDIA_TYPE_VIDEO, or when the
	 * folder cannot be made. Each new recording overwrites the same file.
	 */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"DubShow");

		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

			File mediaFile;
			if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "DubShow.mp4");

				return mediaFile;
			}
			return null;
		}

		return null;
	}

	/**
	 * Kept so that onPause can cancel a mux that is still running.
	 */
	AppendTask append;
	CountDownTimer countDownTimer; 
	
	@Override
	protected void onPause() {
		// Pauses playback and cancels a running mux; AsyncTask then calls its onCancelled, which
		// clears lock and the wait dialog. After that it releases the recorder before the camera,
		// because the recorder must let go of the unlocked camera first.
		handlePause();
		isOnPause = true;
		if (append != null){
			try {
				append.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e("gingerMain", "pause");
		releaseMediaRecorder(); // if you are using MediaRecorder, release it
								// first
		releaseCamera(); // release the camera immediately on pause event

		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// With extras, every resume reloads everything from scratch. TempFile copies the sound
		// again, which in turn rebuilds the waveform and reopens a camera, replacing what onPause
		// released.
		super.onResume();
		isOnPause = false;
		if (hasExtras){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				temp = new TempFile(false);
				temp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sid);				
			}else{
				temp = new TempFile(false);
				temp.execute(sid);
			}

		}
	}
	
	boolean isCameraDefined = false;
	boolean isFrontCamera = false;
	boolean isSeparated = false;
	String separatedPath = "";
	boolean isMix = false;
	Double mixTime = 0.0;
	/**
	 * Sound length in ms used as the recorder cap. The 15000 default is replaced by resetPositions
	 * and by prepareMediaRecorder once the waveform is loaded.
	 */
	int player_duration = 15000;
	/**
	 * videoMute is the temp path of the silent recording; videoResult is the final muxed path
	 * handed to the result screen.
	 */
	String videoMute = "";
	String videoResult = "";
	public static int defaultCamera = 0;
	public static int numberOfCameras = 1;
	private Camera myCamera;
	private MyCameraSurfaceView myCameraSurfaceView;
	FrameLayout myCameraPreview;
	TempFile temp;
	
	// releasing MediaRecorder.
	private void releaseMediaRecorder() {
		// reset and then release frees the recorder. Relocking then takes the camera back from the
		// recorder so this activity can use it again. The method does nothing when no recorder
		// exists.
		if (mediaRecorder != null) {
			mediaRecorder.reset(); // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
			if (myCamera != null){
				try{
					myCamera.lock(); // lock camera for later use
				}catch (Exception e1){}
			}
		}
	}

	// releasing camera
	private void releaseCamera() {
		// stopPreview and clearing the callback can throw on a camera in a bad state. Those errors
		// are ignored, so release always runs and the field is always nulled.
		if (myCamera != null) {
			try {
				myCamera.stopPreview();
				myCamera.setPreviewCallback(null);
			} catch (Exception e) {
				
			}
			myCamera.release(); // release the camera for other applications
			myCamera = null;
		}
	}

	/**
	 * Preview surface for the current camera. It draws only inside the band that init computes,
	 * and it prepares the first recorder as soon as its surface exists.
	 */
	public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder mHolder;
		private Camera mCamera;
		private Path clipPath;
		 
		/**
		 * Used after a camera switch. It stops the old preview, takes the new camera and restarts
		 * the preview on the same holder. It returns early when the surface does not exist yet.
		 */
		public void refreshCamera(Camera camera) {
			if (mHolder.getSurface() == null) {
				return;
			}

			try {
				mCamera.stopPreview();
			} catch (Exception e) {}

			// start preview with new settings
			setCamera(camera);
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e) {
				Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
			}
		}

		public void setCamera(Camera camera) {
			mCamera = camera;
		}

		@SuppressLint("NewApi")
		public MyCameraSurfaceView(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);
			// deprecated setting, but required on Android versions prior to 3.0
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			init();
		}
		
		/**
		 * The clip is a band as wide as the screen and one screen width tall, starting 1/4 + 1/10
		 * of the width from the top. For example, width 1080 gives top 270 + 108 = 378 and bottom
		 * 1080 + 378 = 1458.
		 */
		private void init() {
			clipPath = new Path();
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			clipPath.addRect(0, (metrics.widthPixels/4)+(metrics.widthPixels/10), metrics.widthPixels, (metrics.widthPixels)+(metrics.widthPixels/4)+(metrics.widthPixels/10), Path.Direction.CW);
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			// If clipping fails, the error is ignored and the full preview is drawn.
			try{
			canvas.clipPath(clipPath);
			}catch (Exception e){}
			super.dispatchDraw(canvas);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int weight,int height) {
			// Every surface change clears recording, then stops and restarts the preview on the
			// resized surface.
			recording = false;
			// If your preview can change or rotate, take care of those events here.
			// Make sure to stop the preview before resizing or reformatting it.

			if (mHolder.getSurface() == null) {
				// preview surface does not exist
				return;
			}

			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			// start preview with new settings
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();

			} catch (Exception e) {

			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// This is where the first recorder is prepared. The preview must be running on the
			// holder before prepareMediaRecorder unlocks the camera and hands it to the recorder.
			// If setPreviewDisplay throws, no recorder is prepared.
			try {
				Log.e("KitKatMain", "surfaceCreated");
				
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				
				prepareMediaRecorder();
				
			} catch (IOException e) {

			}
		} // end surface created

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			getHolder().removeCallback(MyCameraSurfaceView.this);
		}
	} // end my camera surface view

	@SuppressLint("NewApi")
	private boolean prepareMediaRecorder() {
		boolean result = false;
		if (myCamera != null) {
			mediaRecorder = new MediaRecorder();

			CamcorderProfile camcorderProfile = CamcorderProfile.get(
					mCameraId, CamcorderProfile.QUALITY_HIGH);

			try{
				// Sets the preview size to the profile's frame size plus one extra parameter. Any
				// failure is ignored, and the camera keeps its current settings.
				Camera.Parameters params2 = myCamera.getParameters();
				params2.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
				params2.set("cam_mode", 1);
				myCamera.setParameters(params2);
			}catch (Exception e2){}

			myCamera.unlock();
			mediaRecorder.setCamera(myCamera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
			mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
			// The bitrate is capped at 4000000 bps. A 12000000 bps profile is lowered to the cap,
			// while a 3000000 bps profile is kept as is.
			if (camcorderProfile.videoBitRate>4000000){
				mediaRecorder.setVideoEncodingBitRate(4000000);
			}else{
				mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
			}
			mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
			mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

			Log.e("duration","step 3: "+player_duration);
			// This needs the loaded waveform, which holds because the camera is only opened from
			// finishOpeningSoundFile. In a mix the cap equals the sound length; otherwise 100 ms
			// are added.
			player_duration = mWaveformView.pixelsToMillisecs(mMaxPos);
			
			Log.e("TrackRecorder","player:"+player_duration+" - mixTime:"+mixTime.intValue());
			
			if (isMix){
				mediaRecorder.setMaxDuration(player_duration);
			}else{
				mediaRecorder.setMaxDuration(player_duration+100);
			}
			
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String path = SDCardRoot + "/DubShow/temp/";
			String filename = "ginger.mp4";
			boolean exists = (new File(path)).exists();
			if (!exists && new File(path).mkdirs()) {
				String NOMEDIA = ".nomedia";
				File nomediaFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/DubShow/temp/"
						+ NOMEDIA);
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			videoMute = path + filename;

			mediaRecorder.setOutputFile(videoMute);
			mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder()
					.getSurface());

			// The rotation hint is 270 for the front camera and 90 for the back one, so players
			// rotate the stored video upright.
			if (cameraFront)
				mediaRecorder.setOrientationHint(270);
			else
				mediaRecorder.setOrientationHint(90);

			try {
				mediaRecorder.prepare();
				
			result = true;
			} catch (IllegalStateException e) {
				releaseMediaRecorder();
				e.printStackTrace();
			} catch (IOException e) {
				releaseMediaRecorder();
				e.printStackTrace();
			}
		}

		return result;
	}
	
	boolean changeCameraInProgress = false;
	
	/**
	 * Runs a camera switch in the background. chooseCamera opens the other facing and prepares a
	 * recorder. If that fails or no camera is open, onPostExecute shows a toast and finishes the
	 * activity; otherwise it clears changeCameraInProgress.
	 */
	private class Init extends AsyncTask<Void, Void, Void> {

	    boolean finish = false;
		
	    public Init() {}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(Void... URL) {
	    	finish = chooseCamera();
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	if (finish){
	    		Toast toast = Toast.makeText(getApplicationContext(),
	    			"اشکال در اتصال به دوربين دستگاه",
					Toast.LENGTH_LONG);
				toast.show();
				finish();
	    	}else{
	    		changeCameraInProgress = false;
	    	}
	    	if (myCamera == null){
	    		Toast toast = Toast.makeText(getApplicationContext(),
		    			"اشکال در اتصال به دوربین دستگاه",
						Toast.LENGTH_LONG);
				toast.show();
				finish();
	    	}
	    }

	}
	
	@SuppressLint("NewApi")
	public boolean chooseCamera(){
		
		boolean finish = false;
		
		if (cameraFront) {
			int cameraId = findBackFacingCamera();
			if (cameraId >= 0) {
				// open the backFacingCamera
				try {
					myCamera = Camera.open(cameraId);
					myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, cameraId));
					mCameraId = cameraId;
				} catch (Exception e) {
					myCamera = null;
				}
			}
		} else {
			int cameraId = findFrontFacingCamera();
			if (cameraId >= 0) {
				// open the frontFacingCamera
				try {
					myCamera = Camera.open(cameraId);
					myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, cameraId));
					mCameraId = cameraId;
				} catch (Exception e) {
					myCamera = null;
				}
			}
		}

		// refresh the preview
		if (myCamera != null && myCameraSurfaceView != null) {
			myCameraSurfaceView.refreshCamera(myCamera);
		} else{
			finish = true;
		}
		
		if (!finish){
			finish = !prepareMediaRecorder();
		}
		
		return finish;
	}

	@SuppressLint("NewApi")
	private int findBackFacingCamera() {
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				cameraFront = false;
				break;
			}
		}
		return cameraId;
	}

	@SuppressLint("NewApi")
	private int findFrontFacingCamera() {
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				cameraFront = true;
				break;
			}
		}
		return cameraId;
	}

	// MyMPManager
	MyMPManager mpManager;

	/**
	 * Binds the play button and the waveform, derives the marker insets from screen density and
	 * resets the scroll state. For example, density 2 gives a 92 px left inset. mMaxPos stays 0
	 * here until finishOpeningSoundFile sets the SoundFile.
	 */
	private void loadGui() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;

		mMarkerLeftInset = (int) (46 * mDensity);
		mMarkerRightInset = (int) (48 * mDensity);
		mMarkerTopOffset = (int) (10 * mDensity);
		mMarkerBottomOffset = (int) (10 * mDensity);

		mPlayButton = (ImageButton) findViewById(R.id.play);
		mPlayButton.setOnClickListener(mPlayListener);
		
		mWaveformView = (WaveformView) findViewById(R.id.waveform);
		mWaveformView.setListener(this);
		
		 // handle initial sound file
		 mInfo = (TextView) findViewById(R.id.info);
		 mInfo.setText(mCaption);

		 mMaxPos = 0; 
		 mLastDisplayedStartPos = -1; 
		 mLastDisplayedEndPos = -1;
		 
		 if (mSoundFile != null) {
			 mWaveformView.setSoundFile(mSoundFile);
			 mWaveformView.recomputeHeights(mDensity);
			 mMaxPos = mWaveformView.maxPos();
		    }

		 mStartVisible = false;
		 mEndVisible = false;
		 updateDisplay();
	}

	private void enableDisableButtons() {
		if (mIsPlaying) {
			mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
			mPlayButton.setContentDescription(getResources().getText(
					R.string.stop));
		} else {
			mPlayButton.setImageResource(android.R.drawable.ic_media_play);
			mPlayButton.setContentDescription(getResources().getText(
					R.string.play));
		}
	}

	private void resetPositions() {
		// Puts the start marker at 0 and the end marker at the waveform's end, going through
		// seconds. player_duration becomes the whole sound's length in ms.
		mStartPos = mWaveformView.secondsToPixels(0.0);
		mEndPos = mWaveformView.secondsToPixels(mWaveformView
				.pixelsToSeconds(mMaxPos));
		
		player_duration = mWaveformView.pixelsToMillisecs(mMaxPos);
		
		Log.e("duration","step 2: "+player_duration);
	}

	private synchronized void updateDisplay() {
		// While playing, the view follows the playhead: the playback line moves to the current
		// position, the scroll goal centres it, and playback pauses once it reaches mPlayEndMsec.
		if (mIsPlaying) {
			int now = mpManager.getCurrentPosition(); 
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames); 
			setOffsetGoalNoUpdate(frames - mWidth / 2);
			if (now >= mPlayEndMsec) {
				handlePause();
			}
		}

		if (!mTouchDragging) {
			int offsetDelta;

			// A fling moves the view by velocity / 30 per frame and slows by 80 each frame. For
			// example, velocity 400 moves 13 px and drops to 320; any velocity between -80 and 80
			// stops.
			if (mFlingVelocity != 0) {
				offsetDelta = mFlingVelocity / 30;
				if (mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				} else if (mFlingVelocity < -80) {
					mFlingVelocity += 80;
				} else {
					mFlingVelocity = 0;
				}

				mOffset += offsetDelta;

				// Clamps the scroll so the view's centre stays within 0 to mMaxPos, and ends the
				// fling at either edge.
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
				// Otherwise the scroll eases toward the goal by a tenth of the gap, with at least
				// 1 px per step. A gap of 55 moves 5 px, and a gap of 7 moves 1 px.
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
	 * Starts audio playback and, while recording is set, video recording too, and records how long
	 * each start call took. append() crops and pads the audio by these timings. A second call
	 * while playing only pauses.
	 */
	private synchronized void onPlay(int startPosition) {
		if (mIsPlaying) {
			handlePause();
			return;
		}

		if (mpManager == null) {
			return;
		}
		try {
			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
			// Before the start marker, playback stops at the start marker. Past the end marker it
			// runs to the end of the sound. Otherwise it stops at the end marker, which is the
			// case on the record path because it starts at mStartPos.
			if (startPosition < mStartPos) {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
			} else if (startPosition > mEndPos) {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
			} else {
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
			}
			mIsPlaying = true;
			
			mpManager.seekTo(mPlayStartMsec);
			time_initAudio = System.currentTimeMillis();
			// The first callback passed to start pauses playback; the other two have empty bodies.
			mpManager.start(getApplicationContext(), new AdapterCallBack() {
				@Override
				public void onAction() {
					handlePause();
				}
			}, new AdapterCallBack() {
				@Override
				public void onAction() {
					
				}
			}, new AdapterCallBack() {
				@Override
				public void onAction() {
					
				}
			});
			
			time_initAudio = System.currentTimeMillis()-time_initAudio;
			// Plain playback returns here. On the record path the recorder is started right after
			// the player, so the recorder's start time is measured separately from the audio's.
			if (!recording) {
				updateDisplay();
				return;
			}
			
			time = System.currentTimeMillis();
			mediaRecorder.start();
			time_intiRecord =System.currentTimeMillis()-time;
			
			mediaRecorder
					.setOnInfoListener(new MediaRecorder.OnInfoListener() {

						@Override
						public void onInfo(MediaRecorder arg0, int arg1,
								int arg2) {
							// 800 is the code MediaRecorder sends once the setMaxDuration limit is
							// reached.
							if (arg1 == 800) {
								
								handlePause();

								// audio_duration is the time since the recorder started plus the
								// audio start delay. For example, 15100 ms elapsed and a 40 ms
								// delay give 15140, while video_duration is about 15100.
								audio_duration = System.currentTimeMillis()-time+time_initAudio;
								
								if (recording && mediaRecorder != null) {
									try {
										video_duration = System.currentTimeMillis()-time;
										mediaRecorder.stop();
									} catch (RuntimeException re) {
										re.printStackTrace();
									} catch (Exception ex){
										ex.printStackTrace();
									}
								
									// 700 ms after stop, the recorder is released and muxing
									// starts. lock stays true until InitRecordAgain finishes or
									// the mux is cancelled, which blocks new recordings and
									// camera switches.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@SuppressLint("NewApi")
										public void run() {
											releaseMediaRecorder();
											recording = false;
											// let's append
											lock = true;
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												append = new AppendTask();
												append.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}else{
												append = new AppendTask();
												append.execute();
											}
										}
									}, 700);
								}
							}
						}
					});
			updateDisplay();
		} catch (Exception e) {
			showFinalAlert(e, R.string.play_error);
			return;
		}
	}
	
	/**
	 * Timings in ms shared by onPlay, the recorder's info listener and append. time holds the
	 * moment the recorder start call began.
	 */
	long time_intiRecord = 0;
	long time_initAudio = 0;
	long audio_duration = 0;
	long video_duration = 0;
	long time = 0;
	
	/**
	 * Appends the message and a blank line to a debug text file in a folder under external
	 * storage, creating the folder when needed. It returns silently if the file can't be opened.
	 * It is only called while MainActivity.debug is set.
	 */
	public void writeDebug(String message){
		File myNotDir = new File(Environment.getExternalStorageDirectory().getPath(), "DubsmashD");  
		myNotDir.mkdir();  
		File f = new File(Environment.getExternalStorageDirectory().getPath()  
		        + "/DubsmashD", "debug.txt");  
		PrintStream p = null;  
		try {  
		    p = new PrintStream(new FileOutputStream(f, true));  
		} catch (FileNotFoundException e) { 
		    e.printStackTrace();  
		}  
		if (p == null) return;
		p.println(message);
		p.println();
		p.flush();  
		p.close();  
	}

	private final View.OnClickListener mPlayListener = new View.OnClickListener() {
		public void onClick(View sender) {
			// Playback always starts from the start marker, and a press while playing pauses
			// through onPlay.
			onPlay(mStartPos);
		}
	};

	/**
	 * With an exception, the dialog gets a failure title and the result is set to RESULT_CANCELED;
	 * without one, success is logged. The dialog can't be cancelled, and its only button finishes
	 * the activity.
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

		new AlertDialog.Builder(KitKatMain.this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	private void showFinalAlert(Exception e, int messageResourceId) {
		showFinalAlert(e, getResources().getText(messageResourceId));
	}

	// Called when we want to change mOffset but we don't want to update the
	// display.
	// This can be used from inside updateDisplay() or from outside it.
	private void setOffsetGoalNoUpdate(int offset) {
		// Example: with mMaxPos 2000 and mWidth 1000, an offset of 1800 is limited to 1500, which
		// puts the view's centre at the waveform's end. Negative values become 0.
		if (mTouchDragging) {
			return;
		}

		mOffsetGoal = offset;
		if (mOffsetGoal + mWidth / 2 > mMaxPos)
			mOffsetGoal = mMaxPos - mWidth / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	private String formatTime(int pixels) {
		// Returns an empty string until the waveform has a sound loaded.
		if (mWaveformView != null && mWaveformView.isInitialized()) {
			return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
		} else {
			return "";
		}
	}

	private String formatDecimal(double x) {
		// Rounds to two decimals. 1.05 gives "1.05", and 3.2 gives "3.20". 2.996 gives a fraction
		// of 100, which carries into the whole part and returns "3.00".
		int xWhole = (int) x;
		int xFrac = (int) (100 * (x - xWhole) + 0.5);

		if (xFrac >= 100) {
			xWhole++; // Round up
			xFrac -= 100; // Now we need the remainder after the round up
			if (xFrac < 10) {
				xFrac *= 10; // we need a fraction that is 2 digits long
			}
		}

		if (xFrac < 10)
			return xWhole + ".0" + xFrac;
		else
			return xWhole + "." + xFrac;
	}

	private synchronized void handlePause() {
		// Can be called when nothing is playing. It hides the playback line with -1 and clears
		// mIsPlaying. Callers include the onPlay toggle, updateDisplay at the play end, onPause
		// and the recorder's cap event.
		if (mpManager != null && mpManager.isPlaying()) {
			mpManager.pause();
		}
			try {
				mWaveformView.setPlayback(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		mIsPlaying = false;
	}

	@Override
	public void waveformDraw() {
	    // Runs on each waveform draw. It caches the view's width and calls updateDisplay only
	    // while the scroll is easing, playback runs or a fling is active. Since updateDisplay
	    // invalidates the view again, this forms the animation loop, which stops once nothing
	    // moves.
	    mWidth = mWaveformView.getMeasuredWidth();
	    if (mOffsetGoal != mOffset && !mKeyDown)
	        updateDisplay();
	    else if (mIsPlaying) {
	        updateDisplay();
	    } else if (mFlingVelocity != 0) {
	        updateDisplay();
	    }
	}

	/**
	 * These touch, fling and zoom callbacks have empty bodies, so the markers stay where
	 * resetPositions put them.
	 */
	public void waveformTouchStart(float x) {
	}

	public void waveformTouchMove(float dx) {}

	public void waveformTouchEnd() {}

	public void waveformFling(float x) {}

	public void waveformZoomIn() {}

	public void waveformZoomOut() {}

	private long getCurrentTime() {
		// nanoTime divided by 1000000 gives a monotonic time in milliseconds that wall-clock
		// changes do not affect.
		return System.nanoTime() / 1000000;
	}

	/**
	 * Decodes the sound on a new thread. On failure it dismisses the wait dialog and posts a
	 * failure alert through mHandler. On success it creates the player and, unless the user
	 * cancelled, posts finishOpeningSoundFile to the UI thread. The cameraChange flag is carried
	 * through to InitFirst.
	 */
	private void loadFromFile(boolean cameraChange) {
		mFile = new File(mFilename);
		mLoadingLastUpdateTime = getCurrentTime();
		mLoadingKeepGoing = true;
		mFinishActivity = false;
		
		// No dialog is shown while paused, so a reload started from onResume after returning to
		// the foreground still shows progress.
		if (!isOnPause){
			try{
				showWaitDialogProgress(this, "بارگذاری");
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
			public boolean reportProgress(double fractionComplete) {
				return mLoadingKeepGoing;
			}
		};

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Log.e("mDebug", "path:" + mFile.getAbsolutePath());
					mSoundFile = SoundFile.create(mFile.getAbsolutePath(),
							listener);
					// A null SoundFile means the type isn't supported. The error names the
					// extension: "ts.m4a" splits into ts and m4a, giving the bad-extension message
					// with m4a, while a name without a dot gives the no-extension message.
					if (mSoundFile == null) {
						if (waitDialogProgress!=null && waitDialogProgress.isShowing()){
							try {
								waitDialogProgress.dismiss();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						String[] components = mFile.getName().toLowerCase()
								.split("\\.");
						String err;
						if (components.length < 2) {
							err = getResources()
									.getString(R.string.no_extension_error);
						} else {
							err = getResources().getString(
									R.string.bad_extension_error)
									+ " "
									+ components[components.length - 1];
						}
						final String finalErr = err;
						Runnable runnable = new Runnable() {
							public void run() {
								showFinalAlert(new Exception(), finalErr);

							}
						};
						mHandler.post(runnable);
						return;
					} else {
						mpManager = new MyMPManager(
								mFile.getAbsolutePath());
					}
				} catch (final Exception e) {
					if (waitDialogProgress!=null && waitDialogProgress.isShowing()){
						try {
							waitDialogProgress.dismiss();
						} catch (Exception e2) {
							e.printStackTrace();
						}
					}
					e.printStackTrace();
					mInfoContent = e.toString();
					// The info text is a view, so it is updated on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							mInfo.setText(mInfoContent);
						}
					});

					Runnable runnable = new Runnable() {
						public void run() {
							showFinalAlert(e, getResources().getText(
									R.string.read_error));

						}
					};
					mHandler.post(runnable);
					return;
				}
				if (waitDialogProgress!=null && waitDialogProgress.isShowing()){
					try {
						waitDialogProgress.dismiss();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// After a cancel, loading stops here: the waveform and camera are never set up,
				// and the activity is finished only if mFinishActivity was set.
				if (mLoadingKeepGoing) {
					Runnable runnable = new Runnable() {
						public void run() {
							finishOpeningSoundFile(cameraChange);
						}
					};
					mHandler.post(runnable);
				} else if (mFinishActivity) {
					finish();
				}
			}
		};
		mLoadSoundFileThread = new Thread(runnable);
		mLoadSoundFileThread.start();
	}

	private long mLoadingLastUpdateTime;

	private String getExtensionFromFilename(String filename) {
		return filename.substring(filename.lastIndexOf('.'), filename.length());
	}
	
	@SuppressLint("NewApi")
	private void finishOpeningSoundFile(boolean cameraChange) {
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
		// Keeps the end marker inside the waveform if rounding through seconds overshoots.
		if (mEndPos > mMaxPos)
			mEndPos = mMaxPos;
		
		// Let's open camera
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new InitFirst(cameraChange).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new InitFirst(cameraChange).execute();
		}
		updateDisplay();
	}
	
	/**
	 * First stage of each load. onPreExecute clears the play state and thread fields.
	 * doInBackground copies the sound, unless this is a camera change, and records the
	 * orientation. onPostExecute creates the handler and GUI and starts decoding.
	 */
	private class TempFile extends AsyncTask<String, Void, Void> {

		boolean cameraChange = false;
		
	    public TempFile(boolean cameraChangeFlag) {
	    	cameraChange = cameraChangeFlag;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mIsPlaying = false;
			mLoadSoundFileThread = null;
			mRecordAudioThread = null;
			mSaveSoundFileThread = null;
			mWasGetContentIntent = false;
	    }

	    @Override
	    protected Void doInBackground(String... URL) {
	    	

	    	if (!cameraChange){
	    		try {
					// saveAs returns an empty string on a failed read or write, which then becomes
					// mFilename. When the source file can't be opened, the old path is kept.
					mFilename = saveAs(mFilename);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	    	}
	    	
    		WindowManager wm = getWindowManager();
    		Display d = wm.getDefaultDisplay();
    		// The display counts as portrait unless its width is greater than its height, so a
    		// square display counts as portrait.
    		if (d.getWidth() > d.getHeight()) {
    			portrait = false;
    		} else {
    			portrait = true;
    		}
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    	mSoundFile = null;
			mKeyDown = false;

			// Created here on the UI thread, before loadFromFile starts the thread that posts to
			// it.
			mHandler = new Handler();

			loadGui();

			loadFromFile(cameraChange);
	    	
			ActivityContext = KitKatMain.this;
			recording = false;
			
	    }

	}
	
	/**
	 * Reads the whole file into memory and writes it as ts.m4a in the temp folder. It returns that
	 * path, or an empty string on a read or write failure. Each call overwrites the previous copy.
	 */
	public String saveAs(String muri) throws FileNotFoundException {
		
	    FileInputStream fIn = new FileInputStream(
	            new File(muri));

	    	byte[] buffer;

	        try {
				buffer = new byte[fIn.available()];
				int off = 0;
				int n;
				// The buffer is sized by available(). Reading stops when the buffer is full or a
				// read returns -1 or 0.
				while (off < buffer.length && (n = fIn.read(buffer, off, buffer.length - off)) > 0) {
					off += n;
				}
			} catch (IOException e) {
				return "";
			} finally {
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	       
	        File SDCardRoot =  Environment.getExternalStorageDirectory();
			String path = SDCardRoot + "/DubShow/temp/";
			
			// check if exist if not create it
			boolean exists = (new File(path)).exists();
	        if (!exists && new File(path).mkdirs()){
	        	String NOMEDIA = ".nomedia";
		        File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/" + NOMEDIA);
		        if (!nomediaFile.exists()) {
		            try {
		                nomediaFile.createNewFile();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		        }
	        }

	        String filename = "ts.m4a";

	        FileOutputStream save = null;

	        try {
	            save = new FileOutputStream(path + filename);
	            save.write(buffer);
	            save.flush();
	            save.close();

	        } catch (FileNotFoundException e) {

	        	return "";
	        } catch (IOException e) {

	        	return "";
	        } finally {
	        	if (save != null) {
	        		try {
	        			save.close();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
			return path + filename;
	    }

	@Override
	protected void onDestroy() {
		Log.i("Ringdroid", "EditActivity OnDestroy");
		if (simpleDialogRefresh != null && simpleDialogRefresh.isShowing()) simpleDialogRefresh.dismiss();
		
		if (mpManager != null && mpManager.isPlaying()) {
			mpManager.stop();
		}

		if (temp != null){
			try{
				temp.cancel(true);
			}catch (Exception e){}
		}
		super.onDestroy();
	}

	/**
	 * Accepts a given android.resource int, and converts it to a URI
	 * (really, a URL) that MediaPlayer can play.
	 */
	public static Uri resIdToUri(Context context, int resId) {
	    return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
	        + FORESLASH + resId);
	}
	
	Typeface font;
	/**
	 * Also used as the analytics event name logged in onCreate.
	 */
	public static String TAG = KitKatMain.class.getSimpleName();
	int SOUND_ID;
	String SOUND_ID_STRING;
	boolean isMySound = false;
	/**
	 * Set on a record press and kept only if playback started. It is cleared 700 ms after the
	 * recorder stops, and on every surface change.
	 */
	boolean recording = false;
	String SOUND_NAME;
	boolean hasExtras = false;
	String sid = "";
	FirebaseAnalytics firebaseAnalytics;

	ImageView timer;
	TextView count;

	/**
	 * Shown by AppendTask while muxing. InitRecordAgain or AppendTask.onCancelled dismisses it.
	 */
	public void showWaitDialog(Context context) {
		waitDialog = new Dialog(context);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait);

		final TextView titleTextView = (TextView) waitDialog.findViewById(R.id.tvTitle);
		titleTextView.setTypeface(font);

		waitDialog.show();
	}

	/**
	 * Fetches the given URL through JSONParser on a worker thread and only logs whether the
	 * reply's success field is true. Nothing in the UI waits for it.
	 */
	private class ReportRecord extends AsyncTask<String, Void, Void> {

	    JSONObject jsonObject = null;
	    
	    public ReportRecord() {}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(String... URL) {
			JSONParser parser = new JSONParser();
			jsonObject = parser.getJSONFrom(URL[0]);
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        // A null reply, a missing or false success field, or a JSON error all log the report
	        // as not sent.
	        if (jsonObject !=null){
	    		try {
	    			Log.e("Result Report:", jsonObject.toString());
	    			if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
	    				Log.e("Record Clicked", "Sent");
	    			} else {
	    				Log.e("Record Clicked", "Not Sent");
	    			}
	    		} catch (JSONException e) {
	    			Log.e("Record Clicked", "Not Sent");
	    			e.printStackTrace();
	    		}
	    	} else {
	    		Log.e("Record Clicked", "Not Sent");
	    	}
	    }

	}

	boolean timerStarted = false;
	boolean timerRequested = false;
	
	/**
	 * When the extras fixed a camera facing, recording is allowed only with that same facing;
	 * otherwise an information dialog asks the user to switch. lock blocks recording while a mux
	 * is pending. When online, a usage report with the sound id is sent, using a base URL from the
	 * preferences or a built-in default.
	 */
	private void startRecordingProcess(){
		if (isCameraDefined) {
			if (isFrontCamera == cameraFront) {
				if (!lock) {
					// Set before onPlay, which starts the recorder only while it is set, and kept
					// only if playback started. The max-duration listener checks this flag before
					// it stops the recorder.
					recording = true;
					onPlay(mStartPos);
					recording = mIsPlaying;
					
					// report audio clicked
					if (isNetworkConnected()) {
						SharedPreferences pref = getSharedPreferences("DubsmashD", 0);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new ReportRecord().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									pref.getString("firstPart","http://203.0.113.10:9090/DubShow/")
											+ "UsedAudio?audio_id="
											+ SOUND_ID_STRING);
						} else {
							new ReportRecord().execute(
									pref.getString("firstPart","http://203.0.113.10:9090/DubShow/")
											+ "UsedAudio?audio_id="
											+ SOUND_ID_STRING);
						}
					}
				}
			} else {
				if (isFrontCamera) {
					showConfirmDialog(KitKatMain.this,
							"توجه",
							"از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین جلویی گرفته شده اند، لطفا برای ادامه دوربین جلو را فعال کنید.",
							true);
				} else {
					showConfirmDialog(KitKatMain.this,
							"توجه",
							"از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین عقبی گرفته شده اند، لطفا برای ادامه دوربین عقب را فعال کنید.",
							true);
				}
			}
		} else {
			if (!lock) {
				recording = true;
				onPlay(mStartPos);
				recording = mIsPlaying;
				// report audio clicked
				if (isNetworkConnected()) {
					SharedPreferences pref = getSharedPreferences("DubsmashD", 0);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new ReportRecord().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								pref.getString("firstPart","http://203.0.113.10:9090/DubShow/")
										+ "UsedAudio?audio_id="
										+ SOUND_ID_STRING);
					} else {
						new ReportRecord().execute(
								pref.getString("firstPart","http://203.0.113.10:9090/DubShow/")
										+ "UsedAudio?audio_id="
										+ SOUND_ID_STRING);
					}
				}
			}
		}
	}

	// Opens the result screen once the recording has been muxed
	private class InitRecordAgain extends AsyncTask<Void, Void, Void> {
	    
		boolean sr = true;
		
		/**
		 * showResult is false when the mux failed. In that case a toast is shown and the activity
		 * finishes instead of opening the result screen.
		 */
		public InitRecordAgain(boolean showResult) {
			sr = showResult;
		}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        lock = true;
	    }

	    @Override
	    protected Void doInBackground(Void... URL) {
	        return null;
	    }

		@Override
	    protected void onPostExecute(Void result) {
			// Clearing lock allows recording and camera switching again.
			lock = false;
			
			try{
		    	if (waitDialog!=null && waitDialog.isShowing()){
		    		waitDialog.dismiss();
		    	}

				if (sr) {

					// API 14 and later open DisplayResultActivity; older versions open
					// DisplayResultActivityBI with the same extras.
					if (Build.VERSION.SDK_INT >= 14) {
						Intent i = new Intent(KitKatMain.this, DisplayResultActivity.class);
						Bundle extras = new Bundle();
						extras.putString("vl", videoResult);
						extras.putString("sid", sid);
						extras.putString("soundId", SOUND_ID_STRING);
						extras.putString("soundName", SOUND_NAME);
						extras.putBoolean("isResult", true);
						extras.putBoolean("ms", isMySound);
						extras.putBoolean("fc", cameraFront);
						if (isMix){
							extras.putBoolean("mix", true);
							extras.putInt("whichOne", mixWhichOne);
							extras.putDouble("time", mixTime);
						}
						i.putExtras(extras);

						// In a mix, the result screen is opened for a result with whichOne as the
						// request code, and onActivityResult hands its answer back. Otherwise this
						// activity finishes.
						if (isMix){
							// start for Result
							startActivityForResult(i, mixWhichOne);
						}else{
							// start activity for user to see what are they doing
							startActivity(i);
							
							// killing the current activity
							finish();
						}
					}else {
						Intent i = new Intent(KitKatMain.this, DisplayResultActivityBI.class);
						Bundle extras = new Bundle();
						extras.putString("vl", videoResult);
						extras.putString("sid", sid);
						extras.putString("soundId", SOUND_ID_STRING);
						extras.putString("soundName", SOUND_NAME);
						extras.putBoolean("isResult", true);
						extras.putBoolean("ms", isMySound);
						extras.putBoolean("fc", cameraFront);
						if (isMix){
							extras.putBoolean("mix", true);
							extras.putInt("whichOne", mixWhichOne);
							extras.putDouble("time", mixTime);
						}
						i.putExtras(extras);

						if (isMix){
							// start for Result
							startActivityForResult(i, mixWhichOne);
						}else{
							// start activity for user to see what are they doing
							startActivity(i);
							
							// killing the current activity
							finish();
						}
					}
				} else {
					Toast toast = Toast
			    			.makeText(getApplicationContext(),
			    					"دستگاه شما قابلیت ضبط ندارد",
        				       Toast.LENGTH_LONG);
					toast.show();
					finish();
				}
			}catch (Exception e){}
	    }
	}
	
	// Let's record again if user select another camera
	private class InitRecord extends AsyncTask<Void, Void, Void> {
	    
		boolean finish = false;
		
		public InitRecord() {}
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(Void... URL) {
	    	if (!prepareMediaRecorder()) {
				finish = true;
			}
	        return null;
	    }

		@Override
	    protected void onPostExecute(Void result) {
			if (finish) {
				Toast toast = Toast.makeText(getApplicationContext(),
		    			"اشکال در اتصال به دوربین دستگاه",
					    Toast.LENGTH_LONG);
				toast.show();
				finish();
			}else{
				changeCameraInProgress = false;
			}			
	    }
	}
	
	/**
	 * Opens the camera once the sound has loaded. A normal load prefers the front camera and falls
	 * back to the back one; a camera change opens the facing opposite to cameraFront.
	 * onPostExecute then adds a new preview view, whose surfaceCreated prepares the recorder.
	 */
	private class InitFirst extends AsyncTask<Void, Void, Void> {

		boolean cameraChange = false;
		boolean proceed = true;
		
	    public InitFirst(boolean cameraChangeFlag) {
	    	cameraChange = cameraChangeFlag;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @SuppressLint("NewApi")
		@Override
	    protected Void doInBackground(Void... URL) {
	    	// choose camera
	    	if (cameraChange){
	    		if (cameraFront) {
					int mcameraId = findBackFacingCamera();
					if (mcameraId >= 0) {
						// open the backFacingCamera
						try {
							myCamera = Camera.open(mcameraId);
							myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, mcameraId));
							mCameraId = mcameraId;
						} catch (Exception e) {
							proceed = false;
						}
					}
				} else {
					int cameraId = findFrontFacingCamera();
					if (cameraId >= 0) {
						// open the frontFacingCamera
						try {
							myCamera = Camera.open(cameraId);
							myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, cameraId));
							mCameraId = cameraId;
						} catch (Exception e) {
							proceed = false;
						}
					}
				}
	    	}else{
	    		// prefer the front camera, fall back to the back camera
				int cameraId = findFrontFacingCamera();
				if (cameraId >= 0) {
					// open the frontFacingCamera
					try {
						myCamera = Camera.open(cameraId);
						myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, cameraId));
						mCameraId = cameraId;
					} catch (Exception e) {
						proceed = false;
					}
				} else {
					cameraId = findBackFacingCamera();
					if (cameraId >= 0) {
						// open the backFacingCamera
						try {
							myCamera = Camera.open(cameraId);
							myCamera.setDisplayOrientation(CommonTasks.getCameraDisplayOrientation(KitKatMain.this, cameraId));
							mCameraId = cameraId;
						} catch (Exception e) {
							Log.e("camera", "cannot connect to camera");
							proceed = false;
						}
					}

				}
	    	}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// A camera that failed to open, or no camera at all, ends with a toast and finishes
	    	// the activity.
	    	if (!proceed){
	    		Toast toast = Toast.makeText(getApplicationContext(),
	    			"اشکال در اتصال به دوربین دستگاه",
					Toast.LENGTH_LONG);
				toast.show();
				finish();
	    	}

			if (myCamera != null) {
				myCameraSurfaceView = new MyCameraSurfaceView(KitKatMain.this, myCamera);
				myCameraPreview = (FrameLayout) findViewById(R.id.videoview);
				// Removing the old views lets each reload from onResume replace the earlier
				// preview instead of stacking a new one on top.
				myCameraPreview.removeAllViews();
				myCameraPreview.addView(myCameraSurfaceView);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
		    			"اشکال در اتصال به دوربین دستگاه",
						Toast.LENGTH_LONG);
				toast.show();
				finish();
			}				    	    	
	    }

	}
	
	// Muxes the recorded video with the audio track
	private class AppendTask extends AsyncTask<Void, Void, Void> {
	    
		boolean doAppend = true; 
		
		public AppendTask() {}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
    		// The wait dialog is shown only if it isn't already showing and the activity isn't
    		// paused.
    		if ((waitDialog==null || (waitDialog!=null && !waitDialog.isShowing())) && !isOnPause){
    			showWaitDialog(KitKatMain.this);
    		}
	    }

	    @SuppressLint("NewApi")
		@Override
	    protected Void doInBackground(Void... URL) {
	    	// Any failure in append sets doAppend to false, and InitRecordAgain turns that into
	    	// the failure toast.
	    	try {
				append();
			} catch (Exception e) {
				e.printStackTrace();
				doAppend = false;
			}
	        return null;
	    }

	    @Override
	    protected void onCancelled() {
	        // The result screen does not open, so lock and the wait dialog are released here.
	        lock = false;
	        if (waitDialog!=null && waitDialog.isShowing()){
	            waitDialog.dismiss();
	        }
	    }

		@SuppressLint("NewApi")
		@Override
	    protected void onPostExecute(Void result) {
			// Hands the outcome to InitRecordAgain, which clears lock and opens the result screen
			// or reports the failure.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				again = new InitRecordAgain(doAppend);
				again.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				again = new InitRecordAgain(doAppend);
				again.execute();
			}		    	    	
	    }

	}

	Dialog simpleDialog;
	int mixWhichOne = 0;

	// Result of video record
	public void showConfirmDialog(Context context, String title, String message, boolean justInform) {
		// Both buttons only dismiss the dialog after 200 ms. With justInform the cancel button is
		// relabelled and OK is hidden, so the dialog becomes a plain notice.
		simpleDialog = new Dialog(context);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);

		final TextView titleTextView = (TextView) simpleDialog.findViewById(R.id.tvTitle);
		final TextView messageTextView = (TextView) simpleDialog.findViewById(R.id.tvMessage);
		messageTextView.setText(message);
		titleTextView.setText(title);
		messageTextView.setTypeface(font);
		titleTextView.setTypeface(font);
		ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
		ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);
		okay.setOnClickListener(new OnClickListener() {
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

		cancel.setOnClickListener(new OnClickListener() {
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

		if (justInform) {
			cancel.setText("تایید");
			okay.setVisibility(View.INVISIBLE);
		}
		simpleDialog.show();
	}

	public static boolean portrait = true;
	
	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data) {
		// Passes any non-cancelled result from the result screen on to this activity's caller and
		// closes. A cancelled result keeps this screen open for another take.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	/**
	 * Given the "optimal" preview size, this function looks for the size in the supported list 
	 * from the camera that is closest to it. If the camera does not support the 
	 * optimal size, this will make sure to pick an acceptable size.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
	    final double ASPECT_TOLERANCE = 0.2; 
	    double targetRatio = (double) w / h;
	    if (sizes == null) return null;

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    int targetHeight = h;

	    for (Camera.Size size : sizes) {
	        Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
	        double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
	        if (Math.abs(size.height - targetHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - targetHeight);
	        }
	    }
	    // in case the Camera does not support the optimal requirement in the first place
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
	
	public String saveSilentTrackFromAsset(){
		// write preview to sdcard
		File SDCardRoot =  Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		
		// check if exist if not create it
		boolean exists = (new File(path)).exists();
        if (!exists && new File(path).mkdirs()){
        	String NOMEDIA = ".nomedia";
	        File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/temp/" + NOMEDIA);
	        if (!nomediaFile.exists()) {
	            try {
	                nomediaFile.createNewFile();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
        }
        
        String filename = "silence.mp4";

        File output = new File(path+filename);

		InputStream in;
		try {
			AssetManager am = getResources().getAssets();
			in = am.open("preview.m4a");
			OutputStream out;
			out = new FileOutputStream(output.getPath());

			// We read in and write out src to dst.
			byte[] buf = new byte[128 * 1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();

			out.flush();
			out.close();

			return path + filename;

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private String appendClips(String uriOne, String uriSecond, int sample) throws Exception {
	
		File SDCardRoot =  Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/temp/";
		
		String[] videoUris = { uriOne, uriSecond };
		
		List<Movie> inMovies = new ArrayList<Movie>();
		for (String videoUri : videoUris) {
			Log.e("Append", videoUri);
			inMovies.add(MovieCreator.build(videoUri)); 
		}

		List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();
        
        int i = 0;
        
        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
            	Log.e("Append",t.getHandler());
            	i++;
            	if (t.getHandler().equals("soun")) {
            		if (i>1){
        				CroppedTrack aacTrackShort = new CroppedTrack(t, 0, sample); 
        				audioTracks.add(aacTrackShort); 
                	}else{
                		audioTracks.add(t);
                	}
                }
                if (t.getHandler().equals("vide")) {
                	videoTracks.add(t);
                }
            }
        }
        

        Movie result = new Movie();

        if (audioTracks.size() > 0) {
        	result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
        	result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }
        
        Container out = new DefaultMp4Builder().build(result);
        FileOutputStream fos = new FileOutputStream(new File(path+"soundmix.mp4"));
        try {
        	out.writeContainer(fos.getChannel()); 
        } finally {
        	fos.close();
        }
        
        return path+"soundmix.mp4";
    }
	
	boolean	lock = false;
	/**
	 * Facing of the open camera. The find methods set it, and it chooses the orientation hint, the
	 * facing a switch opens and the fc extra sent to the result screen.
	 */
	boolean cameraFront = false;
	
	/**
	 * True when an active network exists and is connected.
	 */
	public boolean isNetworkConnected() {
		// Used only to decide whether the usage report is sent.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return ni.isConnected();
	}

	Dialog waitDialog;
	Dialog simpleDialogRefresh;
	RelativeLayout wf;
	public static KitKatMain ActivityContext = null;
	Dialog waitDialogProgress;
	InitRecordAgain again;
	SurfaceHolder surfaceHolder;

	/**
	 * Non-cancellable loading dialog. Its cancel button, after 100 ms, dismisses it and clears
	 * mLoadingKeepGoing; the decoding listener then stops, and the loader skips the rest of the
	 * setup.
	 */
	public void showWaitDialogProgress(Context context, String mTitle) {
		waitDialogProgress = new Dialog(context, R.style.Theme_Transparent);
		waitDialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialogProgress.setContentView(R.layout.dialog_wait_indeterminate_material);
		waitDialogProgress.setCancelable(false);

		final TextView hint = (TextView) waitDialogProgress.findViewById(R.id.tvHint);
		hint.setTypeface(font);
		hint.setText(mTitle);

		progressBarCircularIndeterminate = (ProgressBarCircularIndeterminate) waitDialogProgress
				.findViewById(R.id.progressBarCircularIndeterminate);

		ButtonRectangle cancel = (ButtonRectangle) waitDialogProgress.findViewById(R.id.brCancel);
		changeFonts(cancel);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						waitDialogProgress.dismiss();
						mLoadingKeepGoing = false;
					}
				}, 100);
			}
		});

		waitDialogProgress.show();
	}

}
