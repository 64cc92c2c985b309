/*
 * Plays back a recorded video from the path passed in the intent, and lets the user save a copy,
 * share it, or leave. Intent extras set mode flags (mix, mix result, just show, result, double).
 * These flags decide which buttons are visible, what the back button and back key do, and what
 * SaveTask does once the copy is made. The player is created in onResume, attached to the surface
 * in surfaceCreated, and released by stopPlaying on pause, on completion or when toggled off.
 * SaveTask copies the file off the UI thread and writes a JPEG thumbnail. It then either hands
 * both paths back to the calling activity or inserts a VideoInfo row through DubShowApp.database,
 * and marks the video saved so the back key stops asking.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.RectSurface;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The deprecation suppression covers the deprecated platform calls used below. The
 * SurfaceHolder.Callback interface lets the player get its display only once the surface really
 * exists.
 */
@SuppressWarnings("deprecation")
public class DisplayResultActivity extends Activity implements SurfaceHolder.Callback
{

	/**
	 * Used both as the log tag and as the Firebase Analytics event name logged in onCreate.
	 */
	public static String TAG = DisplayResultActivity.class.getSimpleName();

	MediaPlayer					player;
	RectSurface					surface;
	ImageView					play;
	SurfaceHolder				holder;
	/**
	 * Stays true only until onRestart or onPause clears it, and surfaceCreated auto-starts the
	 * player only while it is true. The first open therefore plays at once, but returning to the
	 * screen waits for a tap.
	 */
	boolean						automatedStart 	= true;
	/**
	 * isMix, mixTime and mixWhichOne come from the "mix", "time" and "whichOne" extras. They are
	 * only copied back into the extras built by the back button.
	 */
	boolean						isMix			= false;
	Double						mixTime			= 0.0;
	int							mixWhichOne		= 0;
	boolean						frontCamera		= false;
	public static final int		MEDIA_TYPE_IMAGE	= 1;
	public static final int		MEDIA_TYPE_VIDEO	= 2;
	/**
	 * Read from "isResult". It shows the save button and makes back route to the recorder or to
	 * the save prompt.
	 */
	boolean						isResultFlag		= false;
	/**
	 * Set only after a successful SaveTask. It blocks a second save from the button and lets the
	 * back key leave without the confirm dialog.
	 */
	boolean						savedFlag			= false;
	/**
	 * Tracks the state shown by the play/pause icon; it is reset to false on pause and when
	 * playback completes.
	 */
	boolean						isPlaying			= true;
	/**
	 * Source video from the "vl" extra; it is played, shared, and copied by SaveTask.
	 */
	String						path				= "";
	String						fileID				= "";
	String						SOUND_ID_STRING;
	/**
	 * destination and destinationPic are written in SaveTask.doInBackground and read in
	 * onPostExecute.
	 */
	String						destination			= "";
	String						destinationPic		= "";
	boolean						hasDestination		= false;
	Dialog						waitDialog;
	Typeface					font				= null;
	Dialog						simpleDialog;
	boolean						isMine				= false;
	/**
	 * Stays 0 when the "soundId" extra is missing or is not an integer.
	 */
	int							SOUND_ID;
	String						SOUND_NAME;
	boolean						isMixResult				= false;
	boolean						isJustShow				= false;
	Dialog						getNamesDialog;
	EditText					userEditText;
	EditText					voiceEditText;
	/**
	 * When set, the back button opens VideoDouble with videoDouble instead of finishing.
	 */
	boolean						isDouble		= false;
	String						videoDouble		= "";
	// FirebaseAnalytics
	FirebaseAnalytics firebaseAnalytics;

	final String	HAS_BANNER				= "hasBanner";
	final String	BANNER_ID_IFANY			= "bannerID";
	final String	BANNER_LINK				= "bannerLink";
	final String	BANNER_DOWNLOADED		= "bannerDownloaded";
	final String	BANNER_URI				= "bannerURI";

	final String	HAS_INTERESTITIAL				= "hasInterestitial";
	final String	INTERESTITIAL_ID_IFANY			= "interestitialID";
	final String	INTERESTITIAL_LINK				= "interestitialLink";
	final String	INTERESTITIAL_DOWNLOADED		= "interestitialDownloaded";
	final String	INTERESTITIAL_URI				= "interestitialURI";

	/**
	 * Filled from the names dialog and stored as the sound name of the row in mix-result mode.
	 */
	String						videoName		= "";

	@Override
	protected void onRestart()
	{
		// onRestart is followed by onResume, which builds a new player. Clearing the flag here
		// keeps surfaceCreated from starting it by itself.
		automatedStart = false;
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Dismissing open dialogs before destruction avoids a leaked-window error from the
			// framework; any failure is only printed.
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			if (simpleDialog != null && simpleDialog.isShowing())
				simpleDialog.dismiss();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.e("Display", "OnDestroy");
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.activity_display_result );

		// FirebaseAnalytics
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, eParams);

		DubShowApp.seenOthers = true;

		Log.e("Display", "OnCreate");
		// Load the font
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		TextView saveTextView = (TextView) findViewById(R.id.tvSave);
		TextView shareTextView = (TextView) findViewById(R.id.tvShare);

		saveTextView.setTypeface(font);
		shareTextView.setTypeface(font);

		// On API 19 and later, a scan request for the public Movies directory is broadcast. Older
		// versions broadcast media-mounted for the external storage root to trigger a rescan.
		if (android.os.Build.VERSION.SDK_INT >= 19)
			{
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			final File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);
			}
		else
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		// The "isDouble", "justShow", "mix" and "mixResult" keys set their flags by presence
		// alone, whatever their value. "fc" and "ms" use the stored boolean.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			if (extras.containsKey("isDouble"))
				{
				isDouble = true;
				videoDouble = extras.getString("video");
				}
			if (extras.containsKey("fc"))
				frontCamera = extras.getBoolean("fc");
			if (extras.containsKey("justShow"))
				isJustShow = true;
			if (extras.containsKey("mix"))
				{
				isMix = true;
				mixTime = extras.getDouble("time");
				mixWhichOne = extras.getInt("whichOne");
				}
			if (extras.containsKey("mixResult"))
				isMixResult = true;
			path = extras.getString("vl");
			fileID = extras.getString("sid");
			SOUND_ID_STRING = extras.getString("soundId");
			if (SOUND_ID_STRING != null)
				{
				try
				{
					// Trims before parsing, so " 42 " gives 42. For "abc" the exception is only
					// logged and SOUND_ID keeps its previous value.
					SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
				} catch (NumberFormatException e)
				{
					Log.e(TAG, "soundId: " + SOUND_ID_STRING);
				}
				}
			if (extras.containsKey("ms"))
				isMine = extras.getBoolean("ms");
			SOUND_NAME = extras.getString("soundName");
			isResultFlag = extras.getBoolean("isResult");
			}
		// Asks the media scanner to index the source file; the callback only logs the path and the
		// resulting URI.
		MediaScannerConnection.scanFile(this,
										new String[]
										{ path },
										null,
										new MediaScannerConnection.OnScanCompletedListener()
										{
											public void onScanCompleted(String path, Uri uri)
											{
												Log.e("Result", "Path:" + path);
												Log.e("Result", "Uri:" + uri);
											}
										});

		RelativeLayout share = (RelativeLayout) findViewById(R.id.rlShare);
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds a grid bottom sheet from the options_share menu; which receives the id of
				// the chosen menu item.
				new BottomSheet.Builder( DisplayResultActivity.this ).grid().sheet( R.menu.options_share ).listener( new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						switch( which )
						{
							// If the app is installed, the first tap opens Help with a name and
							// confirm extra and records firstContactUs=false in the "DubsmashD"
							// preferences. Later taps open a VIEW intent limited to that package.
							// If the app is not installed, only a toast is shown.
							case R.id.dubshow:
							String packageName = "org.telegram.messenger";
							if (isAppAvailable( DisplayResultActivity.this, packageName ) )
							{
								SharedPreferences preferences = DisplayResultActivity.this.getSharedPreferences( "DubsmashD", 0 );
								if ( preferences.getBoolean( "firstContactUs", true ) )
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean( "firstContactUs", false );
									// commit writes synchronously, so the flag is stored before
									// Help starts.
									editor.commit();
									// Directly show the help section
									Intent intent = new Intent(DisplayResultActivity.this, Help.class);
									Bundle extras = new Bundle();
									extras.putString("name", "تماس با ما در تلگرام");
									extras.putBoolean("confirm", true);
									intent.putExtras(extras);
									startActivity(intent);
								} else
								{
									// Open the channel in telegram
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/DubShow"));
									myIntent.setPackage(packageName);
									startActivity(myIntent);
								}

							} else
							{
								Toast.makeText(getApplicationContext(), "ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.", Toast.LENGTH_LONG).show();
							}
							break;
							case R.id.telegram:
							{
								String packageN = "org.telegram.messenger";
								if ( isAppAvailable( DisplayResultActivity.this, packageN ) )
								{
									// Each app-specific case sends ACTION_SEND of type "video",
									// limited with setPackage to that app. It attaches the file
									// URI as EXTRA_STREAM and a tag as EXTRA_TEXT. The case shows
									// a toast instead when isAppAvailable reports the package
									// missing.
									Intent myIntent = new Intent( android.content.Intent.ACTION_SEND );
									myIntent.setType( "video" );
									myIntent.setPackage( packageN );

									Log.e( "path", path );
									myIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
									myIntent.putExtra(Intent.EXTRA_TEXT, "@dubshowir");
									startActivity( Intent.createChooser( myIntent, "Share" ) );
								}
								else
									Toast.makeText( DisplayResultActivity.this.getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG ).show();
							}
							break;
							case R.id.whatsapp:
							{
								String packageN = "com.whatsapp";
								if ( isAppAvailable( DisplayResultActivity.this, packageN ) )
								{
									Intent myIntent = new Intent( android.content.Intent.ACTION_SEND );
									myIntent.setType( "video" );
									myIntent.setPackage( packageN );

									myIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
									myIntent.putExtra(Intent.EXTRA_TEXT, "@dubshowir");
									startActivity( Intent.createChooser( myIntent, "Share" ) );
								}
								else
									Toast.makeText( DisplayResultActivity.this.getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG ).show();
							}
							break;
							case R.id.instagram:
							{
								String packageN = "com.instagram.android";
								if ( isAppAvailable( DisplayResultActivity.this, packageN ) )
								{
									Intent myIntent = new Intent( android.content.Intent.ACTION_SEND );
									myIntent.setType( "video" );
									myIntent.setPackage( packageN );

									myIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
									myIntent.putExtra(Intent.EXTRA_TEXT, "@dubshowir");
									startActivity( Intent.createChooser( myIntent, "Share" ) );
								}
								else
									Toast.makeText( DisplayResultActivity.this.getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG ).show();
							}

							break;
							case R.id.facebook:
							{
								String packageN = "com.facebook.katana";
								if ( isAppAvailable( DisplayResultActivity.this, packageN ) )
								{
									Intent myIntent = new Intent( android.content.Intent.ACTION_SEND );
									myIntent.setType( "video" );
									myIntent.setPackage( packageN );

									myIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
									myIntent.putExtra(Intent.EXTRA_TEXT, "@dubshowir");
									startActivity( Intent.createChooser( myIntent, "Share" ) );
								}
								else
									Toast.makeText( DisplayResultActivity.this.getApplicationContext(), "شما این برنامه را نصب نکرده اید", Toast.LENGTH_LONG ).show();
							}
							break;
							case R.id.more:
							{
								Log.e("ShareMore", "path:" + path);
								// Unlike the other cases, this one sets no package, so the chooser
								// lists every app that accepts "video/mp4".
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("video/mp4");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
								intent.putExtra(Intent.EXTRA_TEXT, "#dubshow");
								startActivity(Intent.createChooser(intent, "اشتراک گذاری"));
							}
							break;
						}
					}
				} ).show();
			}
		});

		// Mix mode hides sharing, because the recording is handed back to the caller instead.
		if (isMix)
		share.setVisibility(View.GONE);
		final ImageView back = (ImageView) findViewById(R.id.ivback);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back button order: isDouble opens VideoDouble without finishing. isResultFlag
				// returns to the recorder with the sound extras. Anything else simply finishes.
				if (isDouble)
					{
					// Go back to the double video screen
					Intent intent = new Intent(DisplayResultActivity.this, VideoDouble.class);
					Bundle extras = new Bundle();
					extras.putString("video", videoDouble);
					intent.putExtras(extras);
					startActivity(intent);
					}
				else
					if (isResultFlag)
					{
					Intent i;
					// KitKatMain on API 16 and later, GingerMain below.
					if (android.os.Build.VERSION.SDK_INT >= 16)
						i = new Intent( DisplayResultActivity.this, KitKatMain.class );
					else
						i = new Intent( DisplayResultActivity.this, GingerMain.class );

					Bundle extras = new Bundle();
					extras.putString("sid", fileID);
					extras.putString("soundId", SOUND_ID_STRING);
					extras.putString("soundName", SOUND_NAME);
					if (isMine)
					extras.putBoolean("ms", true);
					if (isMix)
						{
						extras.putBoolean("mix", true);
						extras.putInt("whichOne", mixWhichOne);
						extras.putDouble("time", mixTime);
						}
					i.putExtras(extras);
					// Check if came from mix activity
					if (isMix)
						{
						setResult(RESULT_CANCELED, null);
						finish();
						}
					else
						{
						startActivity(i);
						finish();
						}
					}
					else
					finish();
			}
		});
		// Save button
		RelativeLayout save = (RelativeLayout) findViewById(R.id.rlSave);
		// Mix-result mode first asks for a video name, which then starts the save. A saved video
		// only shows a toast. Otherwise SaveTask(false) runs, which saves without finishing the
		// activity in the plain result case.
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isMixResult)
					{
					showGetNamesDialog(DisplayResultActivity.this);
					}
				else
					if (savedFlag)
					{
					Toast.makeText(getApplicationContext(), "این ویدئو قبلا ذخیره شده است!", Toast.LENGTH_LONG).show();
					}
					else
					if (android.os.Build.VERSION.SDK_INT >= 11)
					{
					// Running on the thread pool keeps the save from waiting behind other tasks on
					// AsyncTask's default serial executor.
					new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
					new SaveTask(false).execute();
					}
			}
		});
		// The rules apply in order, so later ones win. Result mode shows save, mix result forces
		// save on and share off, and just-show hides both.
		if (isResultFlag)
			save.setVisibility(View.VISIBLE);
		else
			save.setVisibility(View.GONE);
		if (isMixResult)
			{
			save.setVisibility(View.VISIBLE);
			share.setVisibility(View.GONE);
			}
		if (isJustShow)
			{
			save.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
			}
		// Pausing stops and releases the player. Playing again builds a fresh player from path, so
		// playback restarts from the beginning rather than resuming.
		play = (ImageView) findViewById(R.id.ivPlayPause);
		play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (isPlaying)
					{
					stopPlaying();
					((ImageView) arg0).setImageResource(R.drawable.play_blue);
					isPlaying = false;
					}
				else
					{
					stopPlaying();
					// MediaPlayer.create returns null when the file cannot be opened; in that case
					// the icon and isPlaying are left unchanged, and the failure is only logged
					// when MainActivity.debug is set.
					player = MediaPlayer.create(DisplayResultActivity.this, Uri.fromFile(new File(path)));
					if (player != null)
						{
						// Uses the holder obtained in onResume, so video renders on the same
						// surface.
						player.setDisplay(holder);
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								stopPlaying();
								play.setImageResource(R.drawable.play_blue);
								isPlaying = false;
							}
						});
						player.start();
						((ImageView) arg0).setImageResource(R.drawable.pause_blue);
						isPlaying = true;
						}
					else
						if (MainActivity.debug)
						Log.e("DisplayResultActivity", "MediaPlayer is Null");
					}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back key order: in mix modes the result is cancelled and the activity finishes. An
		// unsaved result opens the save prompt. A saved result leaves and calls
		// CommonTasks.bannerOffline. Any other mode uses the default back behaviour.
		if (isMix || isMixResult)
			{
			// Report that nothing happened
			setResult(RESULT_CANCELED, null);
			finish();
			}
		else
			if (isResultFlag)
			{
			if (savedFlag)
				{
				super.onBackPressed();
				com.valdaro.dubsmashd.AppUtils.CommonTasks.bannerOffline(DubShowApp.getAppContext());
				}
			else
				showConfirmDialog(this, "ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟");
			}
			else
			super.onBackPressed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
	{

	}

	/**
	 * Plays only when onResume has created a player and stored the holder. The player is started
	 * only while automatedStart is still true.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder arg0)
	{
		if (player != null)
			if (holder != null)
			{
			player.setDisplay(holder);
			if (automatedStart)
				player.start();
			}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder argo0)
	{
	}

	/**
	 * Stops and releases the player, then nulls the field so the other null checks see that no
	 * player exists; a second call does nothing.
	 */
	private void stopPlaying()
	{
		if (player != null)
			{
			player.stop();
			player.release();
			player = null;
			}
	}

	/**
	 * Releases the player and resets the icon. Clearing automatedStart stops the next
	 * surfaceCreated from starting playback unasked.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		stopPlaying();
		play.setImageResource(R.drawable.play_blue);
		isPlaying = false;
		automatedStart = false;
	}

	/**
	 * The surface and callback are set up on every resume. A new player is created but not started
	 * here; surfaceCreated attaches the display and may start it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		surface = (RectSurface) findViewById(R.id.surface);
		holder = surface.getHolder();
		holder.addCallback(this);
		player = MediaPlayer.create(this, Uri.fromFile(new File(path)));
		if (player != null)
			{
			// Reset the play button when playback ends
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					stopPlaying();
					play.setImageResource(R.drawable.play_blue);
					isPlaying = false;
				}
			});
			}
		else
			if (MainActivity.debug)
			Log.e("DisplayResultActivity", "MediaPlayer is Null");
	}

	/**
	 * Copy the file at given path to the second given path
	 * 
	 * @param srFile is the first file path
	 * @param dtFile is the second one
	 */
	private void copyFile(String srFile, String dtFile)
	{
		// Copies in 1 KB chunks. Failures are logged and the partial destination file is removed.
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(srFile);
			out = new FileOutputStream(dtFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, and only len bytes are written each pass. A
			// 2500-byte file is written as 1024, 1024 and 452 bytes.
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			in.close();

			// write the output file (You have now copied the file)
			out.flush();
			out.close();

		} catch (FileNotFoundException ex)
		{
			// Deleting the partial copy makes SaveTask.onPostExecute find no destination file and
			// report failure.
			new File(dtFile).delete();
			Log.e("tag", ex.getMessage());
		} catch (Exception e)
		{
			new File(dtFile).delete();
			Log.e("tag", e.getMessage());
		} finally
		{
			// Both streams are closed again in finally, and errors from these extra closes are
			// ignored.
			try
			{
				if (in != null)
					in.close();
			} catch (IOException e)
			{
			}
			try
			{
				if (out != null)
					out.close();
			} catch (IOException e)
			{
			}
		}

	}

	private Uri getOutputMediaFileUri(int type)
	{
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving a video */
	private File getOutputMediaFile(int type)
	{

		// The name is SOUND_NAME, "_", a second-resolution timestamp and ".mp4". A null SOUND_NAME
		// becomes the text "null" through string concatenation.
		String mImageName = SOUND_NAME + "_";

		// The Environment to save the video
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow");
		// Create a new storage directory if one don't exists
		if (!mediaStorageDir.exists())
			{
			// A null return makes SaveTask clear destination and skip the copy.
			if (!mediaStorageDir.mkdirs())
				return null;
			}
		File mediaFile = null;
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Any type other than MEDIA_TYPE_VIDEO yields null.
		if (type == MEDIA_TYPE_VIDEO)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName + timeStamp + ".mp4");
		return mediaFile;
	}

	/**
	 * Locale.US keeps ASCII digits whatever the device locale; the text becomes the VideoInfo
	 * date-time.
	 */
	public String getDatetime()
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		CharSequence s = dateFormat.format(c.getTime());
		return s.toString();
	}

	/**
	 * With replace set, the JPEG is written to replacePath. Otherwise it goes to makeFile under
	 * DubShow/temp as "IMG_" + timestamp + w, with no extension, after deleting any file of that
	 * name. It returns the path, or null when bm is null or writing fails.
	 */
	public String saveBitmap(Bitmap bm, String replacePath, boolean replace, String w)
	{
		try
		{
			String s;
			if (replace)
				{
				s = replacePath;
				}
			else
				{
				// temporary save
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				s = makeFile("IMG_" + timeStamp + w, "temp");
				// replace an existing file with the same name
				try
				{
					File temp = new File(s);
					if (temp.exists())
						temp.delete();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				}
			// Reached with null when ThumbnailUtils could not decode a frame; SaveTask then stores
			// a null thumbnail path.
			if (bm == null)
				return null;
			FileOutputStream stream = new FileOutputStream(s, false);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
			return s;
		} catch (Exception e)
		{
			while (true)
				{
				try
				{
					// Every failure, including a null path from makeFile, ends here: it is logged
					// only in debug builds and null is returned.
					if (MainActivity.debug)
						Log.e("Could not save", e.toString());
					return null;
				} catch (Exception f)
				{
				}
				}
		}
	}

	/**
	 * Returns external storage root + "/DubShow/" + sub + "/" + fileName; for sub "temp" and
	 * fileName "IMG_xi" that is <root>/DubShow/temp/IMG_xi. The directory and a .nomedia file,
	 * which keeps the media scanner out, are created only on first use. It returns null only if
	 * mkdirs fails.
	 */
	public String makeFile(String fileName, String sub)
	{
		File SDCardRoot = Environment.getExternalStorageDirectory();

		// This local path hides the activity's path field inside this method.
		String path = SDCardRoot + "/DubShow/" + sub + "/";
		boolean exists = (new File(path)).exists();
		if (!exists)
			{
			// directory is not exists

			if (new File(path).mkdirs())
				{

				String NOMEDIA = ".nomedia";

				File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + sub + "/" + NOMEDIA);

				if (!nomediaFile.exists())

					try
					{

						nomediaFile.createNewFile();

					} catch (IOException e)
					{
						e.printStackTrace();
					}

				}
				else
				{
				Log.d("temp", "failed to create directory");
				return null;
				}

			}

		return path + fileName;
	}

	// Saving
	private class SaveTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * True when started from the back-key confirm dialog; the activity then finishes after a
		 * successful save.
		 */
		boolean end = false;;

		public SaveTask(boolean ending)
		{
			end = ending;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shows the wait dialog only when none exists or the existing one is hidden, so
			// repeated saves do not stack dialogs.
			if ((waitDialog == null) || ((waitDialog != null) && (!waitDialog.isShowing())))
				showWaitDialog(DisplayResultActivity.this);
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread. AsyncTask makes the destination and destinationPic fields
			// written here visible to onPostExecute.
			File outFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
			if (outFile == null)
				{
				destination = "";
				return null;
				}
			destination = Uri.fromFile(outFile).getPath();
			// Copy video from source to destination
			copyFile(path, destination);
			// Get a thumbnail
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(destination, MediaStore.Images.Thumbnails.MINI_KIND);
			destinationPic = saveBitmap(bitmap, "", false, "i");
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A missing destination file, for example after copyFile deleted a failed copy, is the
			// only failure check. It dismisses the wait dialog, shows a toast and leaves savedFlag
			// false.
			if (!new File(destination).exists())
				{
				if ((waitDialog != null) && (waitDialog.isShowing()))
					waitDialog.dismiss();
				Toast.makeText(getApplicationContext(), "ذخیره ویدئو انجام نشد", Toast.LENGTH_LONG).show();
				return;
				}
			savedFlag = true;
			// Mix mode hands back the saved video path, thumbnail path and camera flag with
			// RESULT_OK, and does not touch the database.
			if (isMix)
				{
				// Return the saved video to the calling activity
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("uri", destination);
				extras.putString("thumbnail", destinationPic);
				extras.putBoolean("fc", frontCamera);
				intent.putExtras(extras);
				setResult(Activity.RESULT_OK, intent);
				if ((waitDialog != null) && (waitDialog.isShowing()))
					waitDialog.dismiss();
				finish();
				}
				else
					if (isMixResult)
					{
					// Mix-result mode stores the name typed in the names dialog instead of
					// SOUND_NAME, then finishes with RESULT_OK.
					DubShowApp.database.open();
					String mdatetime = getDatetime();
					// Create new video in database
					VideoInfo video = new VideoInfo();
					video.setSoundId(SOUND_ID);
					video.setSoundName(videoName);
					video.setVideoUri(destination);
					video.setThumbnailUri(destinationPic);
					video.setDateTime(mdatetime);
					DubShowApp.database.insertVideo(video);
					DubShowApp.database.close();
					if ((waitDialog != null) && (waitDialog.isShowing()))
						waitDialog.dismiss();
					Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
					if (end)
					{
						com.valdaro.dubsmashd.AppUtils.CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
					setResult(RESULT_OK);
					finish();
					}
				else
					{
					// Plain result mode stores the row with SOUND_NAME. The activity stays open
					// unless end is set by the back-key prompt.
					DubShowApp.database.open();
					String mdatetime = getDatetime();
					// Create new video in database
					VideoInfo video = new VideoInfo();
					video.setSoundId(SOUND_ID);
					video.setSoundName(SOUND_NAME);
					video.setVideoUri(destination);
					video.setThumbnailUri(destinationPic);
					video.setDateTime(mdatetime);
					DubShowApp.database.insertVideo(video);
					DubShowApp.database.close();
					if ((waitDialog != null) && (waitDialog.isShowing()))
						waitDialog.dismiss();
					Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
					Log.e("videoUri", destination);
					if (end)
					{
						com.valdaro.dubsmashd.AppUtils.CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
					}
			// Update media scanner in android
			try
			{
				// Runs for every successful save, even after finish, so the new file shows up in
				// media apps; errors are only printed.
				MediaScannerConnection.scanFile(DisplayResultActivity.this, new String[]
				{ destination }, null, new MediaScannerConnection.OnScanCompletedListener()
				{
					public void onScanCompleted(String path, Uri uri)
					{
						Log.e("Result", "Path:" + path);
						Log.e("Result", "Uri:" + uri);
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new dialog each call and replaces the field, which onDestroy and SaveTask later
	 * dismiss.
	 */
	public void showWaitDialog(Context activityContext)
	{
		waitDialog = new Dialog(activityContext);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait);
		// Set font for texts
		TextView header = (TextView) waitDialog.findViewById(R.id.tvTitle);
		header.setTypeface(font);
		waitDialog.show();
	}

	/**
	 * OK saves with SaveTask(true), so the activity finishes after saving. Cancel calls
	 * CommonTasks.bannerOffline and finishes without saving. Both act after a 200 ms delay.
	 */
	public void showConfirmDialog(Context activityContext, String title, String message)
	{
		simpleDialog = new Dialog(activityContext);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
		// Find elems
		TextView tvTitle = (TextView) simpleDialog.findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView) simpleDialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		tvTitle.setText(title);
		// Change its font
		tvMessage.setTypeface(font);
		tvTitle.setTypeface(font);
		// Get buttons
		ButtonFlat okLayout = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
		ButtonFlat nokLayout = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);
		// Set fonts
		changeFonts(okLayout);
		changeFonts(nokLayout);
		okLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The Handler is created on the UI thread inside onClick, so the delayed runnable
				// also runs there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (android.os.Build.VERSION.SDK_INT >= 11)
						{
							new SaveTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else
						{
							new SaveTask(true).execute();
						}
						// executeOnExecutor calls onPreExecute synchronously, so the wait dialog
						// is already up when this dialog closes.
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});

		nokLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						simpleDialog.dismiss();
						com.valdaro.dubsmashd.AppUtils.CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
				}, 200);
			}
		});
		simpleDialog.show();
	}

	/**
	 * Change all fonts of buttons and text fields in the file
	 */
	protected void changeFonts(ViewGroup root)
	{
		// Depth-first over children: every TextView descendant gets the font, including buttons
		// and check boxes since they subclass TextView. Nested ViewGroups are handled by
		// recursion.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof TextView)
				{
				((TextView) v).setTypeface(font);
				}
			else
				if (v instanceof Button)
				{
				((Button) v).setTypeface(font);
				}
				else
					if (v instanceof CheckBox)
					{
					((CheckBox) v).setTypeface(font);
					}
					else if( v instanceof ViewGroup )
						changeFonts((ViewGroup) v);
		}
	}

	private static Uri getOutputMediaFileUri(int type, String w)
	{
		return Uri.fromFile(getOutputMediaFile(type, w));
	}

	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type, String w)
	{

		// The Environment to save the image
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DubShowVideos");
		// Create a new storage directory if one don't exists
		if (!mediaStorageDir.exists())
			{
			if (!mediaStorageDir.mkdirs())
				{
				Log.d("DubShowVideos", "failed to create directory");
				return null;
				}
			}
		File mediaFile = null;
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == MEDIA_TYPE_IMAGE)
			{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + w + ".jpg");
			}
		return mediaFile;
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed; that case
	 * returns false.
	 */
	public static boolean isAppAvailable(Context context, String appName)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	protected void showGetNamesDialog(Context activityContext)
	{
		getNamesDialog = new Dialog(activityContext, R.style.Theme_Transparent);
		getNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getNamesDialog.setContentView(R.layout.dialog_set_username_uploader_new);
		// The dialog cannot be cancelled, so only its two buttons close it.
		getNamesDialog.setCancelable(false);
		// Load the font
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		// Set font for texts
		TextView header = (TextView) getNamesDialog.findViewById(R.id.tvTitle);
		header.setTypeface(font);
		// Find the two edit texts
		userEditText = (EditText) getNamesDialog.findViewById(R.id.etUploaderName);
		voiceEditText = (EditText) getNamesDialog.findViewById(R.id.etVoiceName);
		// Set their fonts
		userEditText.setTypeface(font);
		voiceEditText.setTypeface(font);
		// Set hints
		voiceEditText.setHint("نام ویدیو");
		// Only a video name is needed
		userEditText.setVisibility(View.GONE);
		header.setText("نامی برای ویدیو انتخاب کنید.");

		// Font for the buttons
		ButtonFlat okLayout = (ButtonFlat) getNamesDialog.findViewById(R.id.bOkay);
		changeFonts(okLayout);
		// Now set an onClickListener for the button
		okLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// The trimmed name is checked. Empty text gives the empty-name toast; one
						// or two characters, such as "  ab ", give the too-short toast. "abc"
						// passes, but the untrimmed text is what gets stored in videoName.
						String voicename = voiceEditText.getText().toString().trim();;
						if (voicename.length() > 0)
							if ((voicename != null) && (voicename.length() > 2))
							{
							videoName = voiceEditText.getText().toString();
							// Save the video
							getNamesDialog.dismiss();
							// SaveTask(false) still ends the activity, because the mix-result
							// branch of onPostExecute always finishes with RESULT_OK.
							if (android.os.Build.VERSION.SDK_INT >= 11)
								new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								new SaveTask(false).execute();
							}
							else
							{
							// We didn`t allow for such short video names
							Toast.makeText(getApplicationContext(), "نام ویدیو باید حداقل سه کاراکتر داشته باشد.", Toast.LENGTH_LONG).show();
							}
						else
						{
							Toast.makeText(getApplicationContext(), "نام ویدیو نمیتواند خالی باشد.", Toast.LENGTH_LONG).show();
						}
					}
				}, 200);

			}
		});

		// Get nokayText view
		ButtonFlat nokayLayout = (ButtonFlat) getNamesDialog.findViewById(R.id.bCancel);
		// Set its font
		changeFonts(nokayLayout);
		// Add on click listener
		nokayLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// Cancel only closes the dialog; nothing is saved and the activity stays
						// open.
						getNamesDialog.dismiss();
					}
				}, 200);
			}
		});
		getNamesDialog.show();
	}
}
