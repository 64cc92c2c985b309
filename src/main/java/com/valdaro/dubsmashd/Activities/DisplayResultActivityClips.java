/*
 * Shows a recorded clip on a surface and lets the user play or pause it, save a copy, share it to
 * other apps, or go back to record again. onCreate reads the launching extras into fields that
 * pick a mode (plain result, mix leg, mix result, view only) and decide which buttons appear.
 * onResume builds the MediaPlayer, and surfaceCreated binds it to the surface. Saving runs
 * SaveTask, which copies the file to the public Movies folder and writes a thumbnail. It then
 * records the video in the app database or hands the copy back to the caller as an activity
 * result, and back navigation asks to save an unsaved result first.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.valdaro.dubsmashd.AppUtils.RectSurfaceClips;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.ClipMainKitkat;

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
 * Also registered as the surface's holder callback in onResume, so surfaceCreated can attach the
 * player once the surface exists.
 */
public class DisplayResultActivityClips extends Activity implements
		SurfaceHolder.Callback {
	
	public static String TAG = DisplayResultActivityClips.class.getSimpleName();
	FirebaseAnalytics firebaseAnalytics;

	/**
	 * Parsed from the soundId extra; stays 0 when that extra is missing or not an integer, and is
	 * stored with every saved non-mix video.
	 */
	int SOUND_ID;
	String SOUND_ID_STRING, SOUND_NAME;
	Dialog waitDialog, getNamesDialog, simpleDialog;
	EditText userEditText, voiceEditText;
	SurfaceHolder holder;
	/**
	 * True only until the first pause or restart; surfaceCreated starts playback on its own only
	 * while it holds, so returning to the screen leaves the clip paused.
	 */
	boolean automatedStart = true;
	/**
	 * Set by the mix extra: this screen is one leg of a mix, so saving returns the copy to the
	 * caller instead of recording it, and sharing is hidden.
	 */
	boolean isMix = false;
	/**
	 * Received with the mix extra and sent back unchanged when the back button reopens the
	 * recorder.
	 */
	Double mixTime = 0.0;
	int mixWhichOne = 0;
	ImageView play;
	MediaPlayer player;
	RectSurfaceClips surface;
	/**
	 * Echoed back in the fc extra of a mix leg's result.
	 */
	boolean frontCamera = false;
	/**
	 * True when showing a fresh recording: enables the save button and makes back navigation go to
	 * the recorder or ask to save.
	 */
	boolean isResultFlag = false;
	/**
	 * Set after a successful save; blocks a second save and lets a back press leave without the
	 * confirm dialog.
	 */
	boolean savedFlag = false;
	/**
	 * Written by copyFile on the background thread and read in onPostExecute to decide success or
	 * failure.
	 */
	boolean copyOk = false;
	/**
	 * Starts true to match the auto-started playback; the play button, every completion and
	 * onPause update it.
	 */
	boolean isPlaying = true;
	/**
	 * Source clip path from the vl extra, read by playback, sharing, media scanning and SaveTask.
	 */
	String path = "";
	String fileID = "";
	/**
	 * Paths of the saved copy and its thumbnail, filled in by SaveTask's background step and read
	 * in onPostExecute.
	 */
	String destination = "";
	String destinationPic = "";
	boolean hasDestination = false;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	Typeface font = null;
	boolean isMine = false;
	boolean isMixResult = false;
	boolean isJustShow = false;
	String text = "";
	
	final String HAS_BANNER = "hasBanner";
	final String BANNER_ID_IFANY = "bannerID";
	final String BANNER_LINK = "bannerLink";
	final String BANNER_DOWNLOADED = "bannerDownloaded";
	final String BANNER_URI= "bannerURI";
	
	final String HAS_INTERESTITIAL = "hasInterestitial";
	final String INTERESTITIAL_ID_IFANY = "interestitialID";
	final String INTERESTITIAL_LINK = "interestitialLink";
	final String INTERESTITIAL_DOWNLOADED = "interestitialDownloaded";
	final String INTERESTITIAL_URI= "interestitialURI";

	/**
	 * Name typed in the naming dialog; used instead of SOUND_NAME when saving a mix result.
	 */
	String videoName = "";
	
	@Override
	protected void onRestart() {
		// Returning from a stopped state must not auto-play when the surface is created again.
		automatedStart = false;
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
	// Dialogs still showing when the activity is destroyed would leak their window, so they are
	// dismissed first.
	try{
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
		if (simpleDialog != null) {
			if (simpleDialog.isShowing()) {
				simpleDialog.dismiss();
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("Display", "OnDestroy");
		super.onDestroy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_display_results_clips);
		firebaseAnalytics= FirebaseAnalytics.getInstance(this);
		Bundle e_bundle= new Bundle();
		e_bundle.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, e_bundle);
		DubShowApp.seenOthers = true;
		
		font = Typeface.createFromAsset(getAssets(),
				"fonts/iran_sans.ttf");
		TextView saveText=(TextView)findViewById(R.id.tvSave);
		TextView shareText=(TextView)findViewById(R.id.tvShare);
		saveText.setTypeface(font);
		shareText.setTypeface(font);

		// Asks the media scanner to index the Movies folder on API 19 and above; older versions
		// get a media-mounted broadcast for the whole external storage root.
		if (Build.VERSION.SDK_INT >= 19) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);
		} else {
			this.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment
									.getExternalStorageDirectory())));
		}
		// The justShow, mix and mixResult modes turn on from the key's presence alone, whatever
		// value it carries.
		Bundle bund = getIntent().getExtras();
		if (bund != null) {
			if (bund.containsKey("text")) {
				text = bund.getString("text");
			}
			if (bund.containsKey("fc")) {
				frontCamera = bund.getBoolean("fc");
			}
			if (bund.containsKey("justShow")) {
				isJustShow = true;
			}
			if (bund.containsKey("mix")) {
				isMix = true;
				// time and whichOne are read only alongside mix; without it mixTime and
				// mixWhichOne keep 0.0 and 0.
				mixTime = bund.getDouble("time");
				mixWhichOne = bund.getInt("whichOne");
			}
			if (bund.containsKey("mixResult")) {
				isMixResult = true;
			}
			path = bund.getString("vl");
			fileID = bund.getString("sid");
			SOUND_ID_STRING = bund.getString("soundId");
			// A value such as " 42 " is trimmed and parsed to 42; a non-number is logged and
			// SOUND_ID stays 0.
			if (SOUND_ID_STRING != null) {
				try {
					SOUND_ID = Integer.parseInt(SOUND_ID_STRING.trim());
				} catch (NumberFormatException e) {
					Log.e(TAG, "soundId: " + SOUND_ID_STRING);
				}
			}
			if (bund.containsKey("ms")) {
				isMine = bund.getBoolean("ms");
			}
			SOUND_NAME = bund.getString("soundName");
			isResultFlag = bund.getBoolean("isResult");
		}
		// Indexes the source clip; the callback only logs.
		MediaScannerConnection.scanFile(this, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.e("Result", "Path:" + path);
						Log.e("Result", "Uri:" + uri);
					}
				});
		RelativeLayout rlshare = (RelativeLayout) findViewById(R.id.rlShare);
		rlshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The firstContactUsClip preference is shared with the dubshow option below, so
				// whichever shows the help screen first clears it for both.
				SharedPreferences sharedPrefs = DisplayResultActivityClips.this
						.getSharedPreferences("DubsmashD",
								Activity.MODE_PRIVATE);
				// The contact help screen is shown only the first time
				if (sharedPrefs.getBoolean("firstContactUsClip", true)) {
				Editor editor = sharedPrefs.edit();
					editor.putBoolean("firstContactUsClip", false);
					editor.commit();
					Intent i =new Intent(DisplayResultActivityClips.this,Help.class);
					Bundle b=new Bundle();
					b.putString("name", "تماس با ما در تلگرام");
					b.putBoolean("clip",true);
					i.putExtras(b);
					startActivity(i);
				}
				// The sheet opens even on that first tap, alongside the help screen launch.
				new BottomSheet.Builder(DisplayResultActivityClips.this)
						.grid().sheet(R.menu.options_share)
						.listener(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent myIntent;
								String appName;
								switch (which) {
								// Opens a fixed channel address in the messenger app, but only
								// once the help screen has been seen; otherwise it shows that
								// screen with the confirm extra and clears the flag.
								case R.id.dubshow:
									appName = "org.telegram.messenger";
									if (isAppAvailable(
											DisplayResultActivityClips.this,
											appName)) {
										SharedPreferences sharedPrefs = DisplayResultActivityClips.this
												.getSharedPreferences(
														"DubsmashD",
														Activity.MODE_PRIVATE);
										if (sharedPrefs.getBoolean("firstContactUsClip", true)) {
										Editor editor = sharedPrefs.edit();
											editor.putBoolean("firstContactUsClip", false);
											editor.commit();
											Intent i =new Intent(DisplayResultActivityClips.this,Help.class);
											Bundle b=new Bundle();
											b.putString("name", "تماس با ما در تلگرام");
											b.putBoolean("confirm",true);
											i.putExtras(b);
											startActivity(i);
										}
										else{
											myIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://telegram.me/example_channel"));
											myIntent.setPackage(appName);
											startActivity(myIntent);
										}
									} else {
										Toast.makeText(
												getApplicationContext(),
												"ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.",
												Toast.LENGTH_LONG).show();
									}
									break;

								// Each app option checks that the package is installed, then sends
								// the file at path as a video stream to that package only, through
								// a chooser; a missing app just shows a toast.
								case R.id.instagram:
									appName = "com.instagram.android";
									if (isAppAvailable(
											DisplayResultActivityClips.this,
											appName)) {
										myIntent = new Intent(Intent.ACTION_SEND);
										myIntent.setType("video/*");
										myIntent.setPackage(appName);
										myIntent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(new File(path)));
										myIntent.putExtra(Intent.EXTRA_TEXT,
												"@example_account");
										startActivity(Intent.createChooser(
												myIntent, "Share"));
									} else {
										Toast.makeText(
												getApplicationContext(),
												"شما این برنامه را نصب نکرده اید",
												Toast.LENGTH_LONG).show();
									}
									break;
								case R.id.telegram:
									appName = "org.telegram.messenger";
									if (isAppAvailable(
											DisplayResultActivityClips.this,
											appName)) {
										myIntent = new Intent(Intent.ACTION_SEND);
										myIntent.setType("video/*");
										myIntent.setPackage(appName);
										Log.e("path", path);
										myIntent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(new File(path)));
										myIntent.putExtra(Intent.EXTRA_TEXT,
												"@example_account");
										startActivity(Intent.createChooser(
												myIntent, "Share"));
									} else {
										Toast.makeText(
												getApplicationContext(),
												"شما این برنامه را نصب نکرده اید",
												Toast.LENGTH_LONG).show();
									}
									break;
								case R.id.facebook:
									appName = "com.facebook.katana";
									if (isAppAvailable(
											DisplayResultActivityClips.this,
											appName)) {
										myIntent = new Intent(Intent.ACTION_SEND);
										myIntent.setType("video/*");
										myIntent.setPackage(appName);
										myIntent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(new File(path)));
										myIntent.putExtra(Intent.EXTRA_TEXT,
												"@example_account");
										startActivity(Intent.createChooser(
												myIntent, "Share"));
									} else {
										Toast.makeText(
												getApplicationContext(),
												"شما این برنامه را نصب نکرده اید",
												Toast.LENGTH_LONG).show();
									}
									break;
								case R.id.whatsapp:
									appName = "com.whatsapp";
									if (isAppAvailable(
											DisplayResultActivityClips.this,
											appName)) {
										myIntent = new Intent(Intent.ACTION_SEND);
										myIntent.setType("video/*");
										myIntent.setPackage(appName);
										myIntent.putExtra(Intent.EXTRA_STREAM,
												Uri.fromFile(new File(path)));
										myIntent.putExtra(Intent.EXTRA_TEXT,
												"@example_account");
										startActivity(Intent.createChooser(
												myIntent, "Share"));
									} else {
										Toast.makeText(
												getApplicationContext(),
												"شما این برنامه را نصب نکرده اید",
												Toast.LENGTH_LONG).show();
									}
									break;
								// Unlike the options above, this one sets no package, so any app
								// accepting video/mp4 can take the file.
								case R.id.more:
									Log.e("ShareMore", "path:" + path);
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("video/mp4");
									shareIntent.putExtra(Intent.EXTRA_STREAM,
											Uri.fromFile(new File(path)));
									shareIntent.putExtra(Intent.EXTRA_TEXT,
											"#dubshow");
									startActivity(Intent.createChooser(
											shareIntent, "اشتراک گذاری"));

									break;
								}

							}
						}).show();
			}
		});
		// A mix leg cannot be shared.
		if (isMix) {
			rlshare.setVisibility(View.GONE);
		}
		ImageView back = (ImageView) findViewById(R.id.ivback);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a fresh result, back reopens the recorder with the same sound extras so the
				// user can record again; API 16 and up use ClipMainKitkat, older ones ClipMain.
				if (isResultFlag) {
					Intent i;
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						i = new Intent(DisplayResultActivityClips.this,
								ClipMainKitkat.class);
					} else {
						i = new Intent(DisplayResultActivityClips.this,
								ClipMain.class);
					}
					Bundle b = new Bundle();
					b.putString("sid", fileID);
					b.putString("soundId", SOUND_ID_STRING);
					b.putString("soundName", SOUND_NAME);
					b.putString("text", text);
					if (isMine) {
						b.putBoolean("ms", true);
					}
					if (isMix) {
						b.putBoolean("mix", true);
						b.putInt("whichOne", mixWhichOne);
						b.putDouble("time", mixTime);
					}
					i.putExtras(b);
					// A mix leg was started for a result, so it returns cancelled to its caller
					// and the intent built above is not used.
					if (isMix) {
						setResult(Activity.RESULT_CANCELED, null);
						finish();
					} else {
						startActivity(i);
						finish();
					}
				} else {
					finish();
				}
			}
		});

		RelativeLayout save = (RelativeLayout) findViewById(R.id.rlSave);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A mix result first asks for a name; showGetNamesDialog starts the save itself
				// once a valid name is entered.
				if (isMixResult) {
					showGetNamesDialog(DisplayResultActivityClips.this);
				} else if (!savedFlag) {
					// executeOnExecutor exists from API 11; the thread pool keeps the save from
					// waiting behind other AsyncTasks on the default serial executor.
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						new SaveTask(false).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					} else {
						new SaveTask(false).execute(new Void[] {});
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"این ویدئو قبلا ذخیره شده است!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		// These rules run in order, so later ones win: a mix result always shows save and hides
		// share, and justShow hides both whatever came before.
		if (isResultFlag) {
			save.setVisibility(View.VISIBLE);
		} else {
			save.setVisibility(View.GONE);
		}
		if (isMixResult) {
			save.setVisibility(View.VISIBLE);
			rlshare.setVisibility(View.GONE);
		}
		if (isJustShow) {
			save.setVisibility(View.GONE);
			rlshare.setVisibility(View.GONE);
		}
		play = (ImageView) findViewById(R.id.ivPlayPause);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pausing releases the player entirely; resuming creates a fresh one, so playback
				// restarts from the beginning.
				if (isPlaying == true) {
					stopPlaying();
					((ImageView) view)
							.setImageResource(R.drawable.play_blue);
					isPlaying = false;
				} else {
					stopPlaying();
					player = MediaPlayer.create(
							DisplayResultActivityClips.this,
							Uri.fromFile(new File(path)));
					if (player != null) {
						// holder is set in onResume, so it is available here once the activity has
						// resumed.
						player.setDisplay(holder);
						player.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								stopPlaying();
								play.setImageResource(R.drawable.play_blue);
								isPlaying = false;
							}
						});
						player.start();
						((ImageView) view)
								.setImageResource(R.drawable.pause_blue);
						isPlaying = true;
					} else {
						if (MainActivity.debug)
							Log.e("DisplayResultActivity", "MediaPlayer is Null");
					}
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Mix screens always return cancelled. A fresh unsaved result asks whether to save, and
		// either dialog button then finishes the activity.
		if (isMix || isMixResult) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		} else {
			if (isResultFlag) {
				if (savedFlag) {
					super.onBackPressed();
					// Runs after super.onBackPressed, which has already begun finishing the
					// activity.
					CommonTasks.bannerOffline(DubShowApp.getAppContext());
				} else {
					showConfirmDialog(DisplayResultActivityClips.this,
							"ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟");
				}
			} else {
				super.onBackPressed();
			}
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Attaches the player prepared in onResume to the new surface, starting it only while
		// automatedStart is still true.
		if (player != null && holder != null) {
			player.setDisplay(holder);
			if (automatedStart)
				player.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	/**
	 * Releases and nulls the player so repeat calls do nothing and the next play creates a new
	 * one.
	 */
	private void stopPlaying() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the player while hidden; the icon and isPlaying are reset to match, and
		// automatedStart is cleared so onResume's fresh player waits for a tap.
		stopPlaying();

		play.setImageResource(R.drawable.play_blue);
		isPlaying = false;
		automatedStart = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new player is created on every resume but starts only when surfaceCreated fires with
		// automatedStart still true, or when the play button is tapped.
		surface = (RectSurfaceClips) findViewById(R.id.surface);
		holder = surface.getHolder();
		holder.addCallback(DisplayResultActivityClips.this);
		// MediaPlayer.create returns null when the file cannot be opened; then only a debug log is
		// written, and the play button tries creation again.
		player = MediaPlayer.create(DisplayResultActivityClips.this,
				Uri.fromFile(new File(path)));
		if (player != null) {
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlaying();
					play.setImageResource(R.drawable.play_blue);
					isPlaying = false;
				}
			});
		} else {
			if (MainActivity.debug)
				Log.e("DisplayResultActivity", "MediaPlayer is Null");
		}
	}

	/**
	 * Copies in 1024-byte chunks. Failures are logged and leave copyOk false, so the caller can
	 * tell whether des was fully written.
	 */
	private void copyFile(String src, String des) {
		// Cleared first so a success from an earlier copy is not reported if this one fails.
		copyOk = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(des);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// These closes cover the normal path; closeQuietly in finally covers the exception
			// path, where the streams are still open.
			in.close();
			out.flush();
			out.close();
			copyOk = true;
		} catch (FileNotFoundException ex) {
			Log.e("tag", ex.getMessage());
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			CommonTasks.closeQuietly(in);
			CommonTasks.closeQuietly(out);
		}
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Builds Movies/DubShow/<SOUND_NAME>_<yyyyMMdd_HHmmss>.mp4; SOUND_NAME "song" gives song_, the
	 * timestamp and .mp4, and a null name gives null_. Returns null when the folder cannot be
	 * created or type is not MEDIA_TYPE_VIDEO, which SaveTask reports as a failed save.
	 */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"DubShow");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		File mediaFile = null;
		Date now = new Date();
		// Locale.US keeps the digits ASCII whatever the device language.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(now.getTime());

		if (type == DisplayResultActivityClips.MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath()
					+ File.separator + SOUND_NAME + "_" + timeStamp + ".mp4");
		}
		return mediaFile;
	}

	/**
	 * Returns the current local time as yyyy-MM-dd HH:mm:ss, the form stored in each VideoInfo
	 * record.
	 */
	public String getDatetime() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		String formattedDate = df.format(c.getTime());
		return formattedDate;
	}

	/**
	 * Writes bm as a quality-100 JPEG and returns its path, or null on any failure. With replace
	 * the given path is overwritten; otherwise the name is IMG_, a yyyyMMdd_HHmmss timestamp and
	 * w, with no extension, in the DubShow/temp folder from makeFile. A null bitmap or a null path
	 * from makeFile makes the write throw, so the method returns null.
	 */
	public String saveBitmap(Bitmap bm, String replacePath, boolean replace,
			String w) {
		String name = "";
		FileOutputStream out = null;
		try {
			if (replace) {
				name = replacePath;
			} else {
				SimpleDateFormat s = new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
				String timeStamp = s.format(new Date());
				name = makeFile("IMG_" + timeStamp + w, "temp");
			}

			out = new FileOutputStream(name, false);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			if (MainActivity.debug)
				Log.e("Could not save", e.toString());
			return null;
		} finally {
			CommonTasks.closeQuietly(out);
		}
		return name;
	}

	/**
	 * Returns <external storage>/DubShow/<pathAddition>/<filename> without creating the file
	 * itself, or null when the folder cannot be made. The .nomedia marker, which keeps the media
	 * scanner out of the folder, is written only when the folder is newly created here.
	 */
	public String makeFile(String filename, String pathAddition) {
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String path = SDCardRoot + "/DubShow/" + pathAddition + "/";

		boolean success = new File(path).exists();
		if (!success) {
			success = new File(path).mkdirs();
			if (!success) {
				Log.d("temp", "failed to create directory");
				return null;
			}
			final String NOMEDIA = ".nomedia";

			File newFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/DubShow/"
					+ pathAddition + "/" + NOMEDIA);
			if (!newFile.exists()) {
				try {
					newFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return path + filename;

	}

	private static Uri getOutputMediaFileUri(int type, String w) {
		return Uri.fromFile(getOutputMediaFile(type, w));
	}

	/**
	 * Image counterpart: Pictures/DubShowVideos/IMG_<timestamp><w>.jpg, returned only for
	 * MEDIA_TYPE_IMAGE, and null otherwise or when the folder cannot be created.
	 */
	private static File getOutputMediaFile(int type, String w) {

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"DubShowVideos");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("DubShowVideos", "failed to create directory");
				return null;
			}
		}

		File mediaFile = null;

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		if (type == DisplayResultActivityClips.MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + w + ".jpg");
		}

		return mediaFile;
	}

	/**
	 * Saves a copy of path in three stages: onPreExecute shows the wait dialog, doInBackground
	 * copies the clip and makes a thumbnail, onPostExecute records or returns the result on the
	 * main thread. end marks a save started from the leave-confirmation dialog, after which the
	 * activity finishes.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Void> {
		boolean end = false;

		public SaveTask(boolean end) {
			this.end = end;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Avoids stacking a second wait dialog when one is already up.
			if (waitDialog == null
					|| (waitDialog != null && !waitDialog.isShowing())) {
				showWaitDialog(DisplayResultActivityClips.this);
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			File outFile = getOutputMediaFile(DisplayResultActivityClips.MEDIA_TYPE_VIDEO);
			// No target file means nothing to copy; copyOk false makes onPostExecute report the
			// failure.
			if (outFile == null) {
				copyOk = false;
				return null;
			}
			destination = Uri.fromFile(outFile).getPath();
			copyFile(path, destination);
			if (!copyOk) {
				return null;
			}
			// The thumbnail is taken from the copy, only after the copy is known to be complete.
			Bitmap bMap = ThumbnailUtils.createVideoThumbnail(destination,
					Thumbnails.MINI_KIND);
			// Stored under DubShow/temp with the suffix i; null when the thumbnail could not be
			// made or written.
			destinationPic = saveBitmap(bMap, "", false, "i");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!copyOk) {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						"ذخیره ویدئو انجام نشد", Toast.LENGTH_LONG).show();
				return;
			}
			// Marked saved before branching, so the save button and a back press both treat the
			// video as done.
			savedFlag = true;
			// Mix leg: the caller receives the copy path, thumbnail path and camera flag, and the
			// activity closes without any database write.
			if (isMix) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("uri", destination);
				b.putString("thumbnail", destinationPic);
				b.putBoolean("fc", frontCamera);
				i.putExtras(b);
				setResult(Activity.RESULT_OK, i);
				if (waitDialog != null)
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				finish();
			} else {
				// Mix result: the video is recorded under the name typed in the dialog, and
				// RESULT_OK is returned.
				if (isMixResult) {
					DubShowApp.database.open();
					String mdatetime = getDatetime();
					VideoInfo video = new VideoInfo();
					video.setSoundId(SOUND_ID);
					video.setSoundName(videoName);
					video.setVideoUri(destination);
					video.setThumbnailUri(destinationPic);
					video.setDateTime(mdatetime);
					DubShowApp.database.insertVideo(video);
					DubShowApp.database.close();
					if (waitDialog != null)
						if (waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
					Toast.makeText(getApplicationContext(),
							"ویدئو در قسمت ویدئوهای من ذخیره شد",
							Toast.LENGTH_LONG).show();
					if (end) {
						CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// A normal result is stored with the sound name and also added to the report
					// table by its destination path; the activity stays open unless end is set, so
					// the user can still share.
					DubShowApp.database.open();
					String mdatetime = getDatetime();
					VideoInfo video = new VideoInfo();
					video.setSoundId(SOUND_ID);
					video.setSoundName(SOUND_NAME);
					video.setVideoUri(destination);
					video.setThumbnailUri(destinationPic);
					video.setDateTime(mdatetime);
					DubShowApp.database.insertVideo(video);
					DubShowApp.database.insertReportClips(destination);
					DubShowApp.database.close();
					if (waitDialog != null)
						if (waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
					Toast.makeText(getApplicationContext(),
							"ویدئو در قسمت ویدئوهای من ذخیره شد",
							Toast.LENGTH_LONG).show();
					if (end) {
						CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
				}
			}
			// Indexes the saved copy so gallery apps list it; runs after every successful save,
			// even when the activity is already finishing.
			try {
				MediaScannerConnection.scanFile(
						DisplayResultActivityClips.this,
						new String[] { destination }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Log.e("Result", "Path:" + path);
								Log.e("Result", "Uri:" + uri);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Replaces the field with a new dialog on each call; SaveTask and onDestroy dismiss whatever
	 * the field holds.
	 */
	public void showWaitDialog(Context c) {
		waitDialog = new Dialog(c);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setContentView(R.layout.dialog_wait);
		TextView title = (TextView) waitDialog.findViewById(R.id.tvTitle);
		title.setTypeface(font);
		waitDialog.show();
	}

	/**
	 * Leave-confirmation: okay saves with end set, so SaveTask closes the screen after saving;
	 * cancel closes it without saving. Both act after a 200 ms delay.
	 */
	public void showConfirmDialog(Context c, String header, String content) {
		simpleDialog = new Dialog(c);
		simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		simpleDialog.setContentView(R.layout.dialog_confirm_persian);
		TextView title = (TextView) simpleDialog.findViewById(R.id.tvTitle);
		TextView message = (TextView) simpleDialog.findViewById(R.id.tvMessage);
		message.setText(content);
		title.setText(header);
		message.setTypeface(font);
		title.setTypeface(font);
		ButtonFlat okay = (ButtonFlat) simpleDialog
				.findViewById(R.id.bOkay);
		ButtonFlat cancel = (ButtonFlat) simpleDialog
				.findViewById(R.id.bCancel);
		changeFonts(okay);
		changeFonts(cancel);
		okay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new SaveTask(true).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[] {});
						} else {
							new SaveTask(true).execute(new Void[] {});
						}
						simpleDialog.dismiss();
					}
				}, 200);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						simpleDialog.dismiss();
						CommonTasks.bannerOffline(DubShowApp.getAppContext());
						finish();
					}
				}, 200);
			}
		});
		simpleDialog.show();
	}

	/**
	 * Walks the view tree depth first, setting the shared font on text views and descending into
	 * any other ViewGroup; the dialog buttons passed in are ViewGroups.
	 */
	protected void changeFonts(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(font);
			}else if (v instanceof Button) {
				((Button) v).setTypeface(font);
			} else if (v instanceof CheckBox) {
				((CheckBox) v).setTypeface(font);
			} else if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which becomes
	 * false.
	 */
	public static boolean isAppAvailable(Context context, String appName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Asks for the name of a mix result before saving; setCancelable(false) means back presses and
	 * outside taps do not close it, only its buttons do.
	 */
	protected void showGetNamesDialog(Context c) {
		getNamesDialog = new Dialog(c, R.style.Theme_Transparent);
		getNamesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getNamesDialog.setContentView(R.layout.dialog_set_username_uploader_new);
		getNamesDialog.setCancelable(false);
		// Reloads the shared font field, which the other dialogs also read.
		font = Typeface.createFromAsset(getAssets(),
				"fonts/iran_sans.ttf");
		TextView header = (TextView) getNamesDialog.findViewById(R.id.tvTitle);
		header.setTypeface(font);
		userEditText = (EditText) getNamesDialog
				.findViewById(R.id.etUploaderName);
		voiceEditText = (EditText) getNamesDialog.findViewById(R.id.etVoiceName);
		userEditText.setTypeface(font);
		voiceEditText.setTypeface(font);
		voiceEditText.setHint("نام ویدیو");
		// Only the video-name field is used; the uploader field is hidden.
		userEditText.setVisibility(View.GONE);
		header.setText("نامی برای ویدیو انتخاب کنید.");
		ButtonFlat okayLayout = (ButtonFlat) getNamesDialog
				.findViewById(R.id.bOkay);
		changeFonts(okayLayout);
		okayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String string = voiceEditText.getText().toString()
								.trim();
						// Trimmed input needs at least three characters: empty input gets one
						// toast, one or two characters another. For "  ab  " the trimmed "ab" is
						// rejected; for "  abc " the check passes, but videoName keeps the
						// untrimmed text with its spaces.
						if (string.length() > 0) {
							if (string != null && string.length() > 2) {
								videoName = voiceEditText.getText().toString();
								// Only a valid name closes the dialog and starts the save; invalid
								// input leaves it open for another try.
								getNamesDialog.dismiss();
								if (android.os.Build.VERSION.SDK_INT >= 11) {
									new SaveTask(false).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[] {});
								} else {
									new SaveTask(false).execute(new Void[] {});
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"نام ویدیو باید حداقل سه کاراکتر داشته باشد.",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"نام ویدیو نمیتواند خالی باشد.",
									Toast.LENGTH_LONG).show();
						}
					}
				}, 200);
			}
		});
		ButtonFlat nokayLayout = (ButtonFlat) getNamesDialog
				.findViewById(R.id.bCancel);
		changeFonts(nokayLayout);
		nokayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Cancel only closes the dialog; nothing is saved, and the save button can
						// be tapped again.
						getNamesDialog.dismiss();
					}
				}, 200);
			}
		});
		getNamesDialog.show();
	}
}
