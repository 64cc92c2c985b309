/*
 * Hosts a four-tab video list with a ViewPager and a tab strip, a bottom bar of menu shortcuts, a
 * video-mode settings dialog and a reward-ad flow. The static starred-id list and like-count map
 * are loaded in onCreate, read and changed through the static helpers by other code, and emptied
 * in onDestroy. The settings dialog saves VIDEO_MODE to the "DubsmashD" preferences and rebuilds
 * the pager adapter only when the mode changes. A rewarded ad advances DubShowApp.VIDEO_COUNT, and
 * setCount writes that value both to preferences and to a file on external storage. onResume reads
 * the file back while the in-memory counter is 1.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.gc.materialdesign.views.ButtonFlat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.Activities.Fragments.VideoClipMainFragmentNew;
import com.valdaro.dubsmashd.Activities.Fragments.VideoClipsMainFragment;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.ChromeMenu;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.MenuAction;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.RecordActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoClipsMainActivity extends MenuActivity implements VideoClipsMainFragment.OnChangeTabName, LimitedVersionDialog.SelectOption {

	public static String TAG = VideoClipsMainActivity.class.getSimpleName();

	private final static String[] CONTENT = new String[] { "محبوبترین ها",
			"      مسابقه       ", "برترینهای ماه", "تازه ها" };

	FirebaseAnalytics firebaseAnalytics;

	ViewPager pager;

	FragmentStatePagerAdapter adapter = null;
	PagerSlidingTabStrip tabs;
	Typeface font = null;
	Dialog settingDialog;
	ButtonFlat settings;

	/**
	 * Process-wide cache of starred video ids, shared through the static helpers below; a null
	 * value makes those helpers load it from the database first.
	 */
	public static ArrayList<String> staredOnes;
	/**
	 * Process-wide cache of like counts keyed by video id; onCreate and onDestroy both reset it to
	 * an empty map.
	 */
	public static HashMap<String, String> likeNumbers;
	SharedPreferences pref;
	/**
	 * Index of the tab last highlighted, used by onPageSelected to recolour that tab before the
	 * new one is highlighted.
	 */
	int tabPosition = 2;
	LimitedVersionDialog limitedVersionDialog;
	LinearLayout home, videos, recordVideo, sing, more;
	/**
	 * Ad choice handed to setWhichOne by the menu callbacks; it is passed on to watchVideoProcess
	 * when the user opts to watch a video.
	 */
	int whichOne = -1;

	/**
	 * When the map is null a fresh empty map is returned but not stored, so entries put into that
	 * returned map are lost.
	 */
	public static HashMap<String, String> getLikeNumbers() {
		return (likeNumbers != null) ? likeNumbers
				: new HashMap<String, String>();
	}

	/**
	 * Creates the map on first use so a like count can be stored before onCreate has run.
	 */
	public static void putLikeNumber(String id, String like) {
		if (likeNumbers != null)
			likeNumbers.put(id, like);
		else {
			likeNumbers = new HashMap<String, String>();
			likeNumbers.put(id, like);
		}
	}

	/**
	 * Lazily loads from the database, opening and closing the connection around the single query;
	 * after onDestroy the list is empty rather than null, so no reload happens until onCreate runs
	 * again.
	 */
	public static ArrayList<String> getStaredOnes() {
		if (staredOnes != null)
			return staredOnes;
		else {
			DubShowApp.database.open();
			staredOnes = DubShowApp.database.getStarVideo();
			DubShowApp.database.close();
			return staredOnes;
		}
	}

	/**
	 * When the cache is null it is first loaded from the database so the new id is added on top of
	 * the stored stars; the database itself is not written here.
	 */
	public static void putStar(String id) {
		if (staredOnes != null)
			staredOnes.add(id);
		else {
			DubShowApp.database.open();
			staredOnes = DubShowApp.database.getStarVideo();
			DubShowApp.database.close();
			staredOnes.add(id);
		}
	}

	/**
	 * ArrayList.remove(Object) deletes only the first matching id and does nothing when the id is
	 * absent.
	 */
	public static void removeStar(String id) {
		if (staredOnes != null)
			staredOnes.remove(id);
		else {
			DubShowApp.database.open();
			staredOnes = DubShowApp.database.getStarVideo();
			DubShowApp.database.close();
			staredOnes.remove(id);
		}
	}

	/**
	 * Which videos are shown: 2 means both checkboxes in the settings dialog, 0 the first checkbox
	 * only and 1 the second only; the saved value is loaded in onCreate with 2 as the default.
	 */
	public static int VIDEO_MODE = 2;

	/**
	 * Sets up the views, logs an "open" event to Firebase Analytics under the class name, wires
	 * the bottom bar to doAction, loads saved settings and stars, and builds the pager last, once
	 * that state is ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_videoclipsmain);

		setupTapsell();
		limitedVersionDialog = new LimitedVersionDialog(this);
		limitedVersionDialog.setSelectPicListener(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle eParams = new Bundle();
		eParams.putString("action", "open");
		firebaseAnalytics.logEvent(TAG, eParams);

		// Resets the shared intent that onActivityResult launches after an ad; onDestroy sets it
		// back to null.
		DubShowApp.videoIntent = new Intent();
		font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");
		pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);

		settings = (ButtonFlat) findViewById(R.id.ivSetting);
		changeFonts(settings);

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(VideoClipsMainActivity.this);
			}
		});

		ImageView back = (ImageView) findViewById(R.id.ivBack);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		home = (LinearLayout) findViewById(R.id.llHome);
		videos = (LinearLayout) findViewById(R.id.llVideos);
		recordVideo = (LinearLayout) findViewById(R.id.llRecordVideo);
		sing = (LinearLayout) findViewById(R.id.llSing);
		more = (LinearLayout) findViewById(R.id.llMore);

		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doAction(ChromeMenu.MENU_INDEX_HOME);
			}
		});
		videos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!CommonTasks.isNetworkConnected()) {
					CommonTasks.showMessage(getString(R.string.info_no_internet));
				} else {
					doAction(ChromeMenu.MENU_INDEX_VIDEOS);
				}
			}
		});

		// The record button's action and icon depend on CommonTasks.isAboveJellyBean: one menu
		// index and the wave icon when it is true, another index and the microphone icon when it
		// is false.
		if (CommonTasks.isAboveJellyBean()) {
			recordVideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doAction(ChromeMenu.MENU_INDEX_RECORD_VIDEO);
				}
			});
			ImageView iv = (ImageView) findViewById(R.id.ivRecordVideo);
			iv.setImageResource(R.drawable.wave_white);
		} else {
			recordVideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doAction(ChromeMenu.MENU_INDEX_DOUBLE);
				}
			});
			ImageView iv = (ImageView) findViewById(R.id.ivRecordVideo);
			iv.setImageResource(R.drawable.ic_action_microphone);
		}

		sing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doAction(ChromeMenu.MENU_INDEX_SING);
			}
		});
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				ChromeMenu chromeMenu = new ChromeMenu(
						VideoClipsMainActivity.this, "",
						new ChromeMenu.OnItemSelected() {
							@Override
							public void itemSelected(Integer index) {
								doAction(index);
							}
						});
				chromeMenu.show(view);
			}
		});

		// Restores the mode chosen earlier in the settings dialog; 2 is used when nothing has been
		// saved.
		VIDEO_MODE = pref.getInt("videoMode", 2);

		TextView headerTitle = (TextView) findViewById(R.id.tvTitle);
		headerTitle.setTypeface(font);
		headerTitle.setText("ویدیوها");


		// Always reloads the starred ids here, replacing anything the static helpers cached
		// earlier, and starts the like counts empty.
		DubShowApp.database.open();
		staredOnes = DubShowApp.database.getStarVideo();
		DubShowApp.database.close();
		likeNumbers = new HashMap<String, String>();
		setUpAdapter();
	}

	/**
	 * Builds a new adapter on each call, so the settings dialog can call this again to recreate
	 * every tab fragment after a mode change.
	 */
	private void setUpAdapter() {
		adapter = new DubTabAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(adapter);

		// With four pages and a limit of four, every page stays alive while another tab is shown.
		pager.setOffscreenPageLimit(4);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setTextSize(dpToPx(22));
		tabs.setUnderlineColor(getResources().getColor(R.color.blue));
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		tabs.setTextColor(getResources().getColor(R.color.blackBright));

		// Child 0 of the tab strip is the row of tab TextViews; the previous tab goes back to the
		// normal colour and the selected one turns cadet blue.
		tabs.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				ViewGroup tabLayout = (ViewGroup) tabs.getChildAt(0);
				TextView tvBefore = (TextView) tabLayout.getChildAt(tabPosition);
				TextView tvNow = (TextView) tabLayout.getChildAt(position);

				tvBefore.setTextColor(getResources().getColor(
						R.color.blackBright));
				tvNow.setTextColor(getResources().getColor(R.color.cadetBlue));

				tabPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		tabs.setShouldExpand(true);
		// The tab views are created once the strip is bound to the pager, so the font loop below
		// has to run after this call; the pager opens on the fourth tab, at index 3.
		tabs.setViewPager(pager);
		pager.setCurrentItem(3);

		ViewGroup tabLayout = (ViewGroup) tabs.getChildAt(0);
		for (int i = 0; i < CONTENT.length; i++) {
			TextView tv = (TextView) tabLayout.getChildAt(i);
			tv.setTypeface(font);
		}
	}

	/**
	 * Called by a tab fragment to rename a tab; it always renames the second tab, at index 1,
	 * whichever fragment calls it.
	 */
	@Override
	public void onChange(String name) {
		Log.e("onChangeTabName", "changeTo:" + name);
		ViewGroup tabLayout = (ViewGroup) tabs.getChildAt(0);
		TextView tvBefore = (TextView) tabLayout.getChildAt(1);

		tvBefore.setText(name);
	}

	/**
	 * Makes one fragment per title in CONTENT and passes an "index" argument that does not follow
	 * the tab position.
	 */
	class DubTabAdapter extends FragmentStatePagerAdapter {

		public DubTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Mapping: position 0 gets index 0, position 1 gets index 2 and position 2 gets index
			// 1. Because getCount is 4, the modulo leaves positions 0 to 3 unchanged, so default
			// is reached only by a negative position.
			switch (position % CONTENT.length) {
			case 0:
				VideoClipsMainFragment trending = new VideoClipsMainFragment();
				Bundle extras = new Bundle();
				extras.putInt("index", 0);
				trending.setArguments(extras);
				fragment = trending;
				break;
			case 1:
				VideoClipsMainFragment game = new VideoClipsMainFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("index", 2);
				game.setArguments(bundle);
				fragment = game;
				break;
			case 2:
				VideoClipsMainFragment dubs = new VideoClipsMainFragment();
				Bundle bundleDubs = new Bundle();
				bundleDubs.putInt("index", 1);
				dubs.setArguments(bundleDubs);
				fragment = dubs;
				break;
			// The last tab uses the other fragment class and gets no arguments.
			case 3:
				VideoClipMainFragmentNew all = new VideoClipMainFragmentNew();

				fragment = all;
				break;
			default:
				fragment = new VideoClipsMainFragment();
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the lookup inside the four titles, for example position 5 maps to
			// CONTENT[1].
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	/**
	 * Scales by horizontal dpi over DENSITY_DEFAULT (160) and not by the density field, so at an
	 * xdpi of 320 a value of 22 gives 22 × 2 = 44 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	@SuppressWarnings("unused")
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int dp = Math.round(px
				/ (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	/**
	 * Replaces the static caches with empty collections instead of null, clears the shared ad
	 * intent and dismisses any open limited-version dialog before the framework teardown.
	 */
	@Override
	protected void onDestroy() {
		staredOnes = new ArrayList<String>();
		likeNumbers = new HashMap<String, String>();

		DubShowApp.videoIntent = null;
		if (limitedVersionDialog != null)
			limitedVersionDialog.dismissDialog();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "0");
		// Request code 3 comes from menu index 7 in doAction, and 36 carries an ad result unless
		// isSuperRequested is true; every other code is passed to MenuActivity.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// After a successful request 3, opens RecordingMain in record-only mode with a
				// time value of 5000.
				Intent vintent = new Intent(this, RecordingMain.class);
				Bundle extras = new Bundle();
				extras.putBoolean("justRecord", true);
				extras.putDouble("time", 5000);
				vintent.putExtras(extras);

				startActivity(vintent);
			}
		} else if (requestCode == 36 && !isSuperRequested()) {
			Log.e("onActivityResult", "1");
			// The ad result is used only when all three response extras are present; otherwise the
			// result is ignored.
			if (data != null
					&& data.hasExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE")
					&& data.hasExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE")
					&& data.hasExtra("TAPSELL_DIRECT_AWARD_RESPONSE")) {
				boolean connected = data.getBooleanExtra(
						"TAPSELL_DIRECT_CONNECTED_RESPONSE", false);
				boolean available = data.getBooleanExtra(
						"TAPSELL_DIRECT_AVAILABLE_RESPONSE", false);
				int award = data.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE",
						-1);

				// Not connected gives an error toast. Connected with no ad available still
				// launches the pending intent. An available ad launches it only when the award is
				// positive, and an award of 0 or less does nothing.
				if (!connected) {
					Toast.makeText(getApplicationContext(),
							"خطا در اتصال به سرور", Toast.LENGTH_LONG).show();
				} else if (!available) {
					try {
						if (DubShowApp.videoIntent != null)
							startActivity(DubShowApp.videoIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (award > 0) {
					// Wraps the counter to the range 0 to 7, so 7 + 1 becomes 0, and saves it
					// under DubShowApp.VIDEO_COUNT_STRING.
					DubShowApp.VIDEO_COUNT = (DubShowApp.VIDEO_COUNT + 1) % 8;
					setCount(DubShowApp.VIDEO_COUNT_STRING,
							DubShowApp.VIDEO_COUNT);
					try {
						if (DubShowApp.videoIntent != null)
							startActivity(DubShowApp.videoIntent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			Log.e("onActivityResult", "superRequested");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Commits the value to preferences first, so a failed file write, which is only printed, still
	 * leaves the preference updated.
	 */
	public void setCount(String key, int count) {

		SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(key, count);
		editor.commit();
		try {
			setCountToSDVideo(String.valueOf(count));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 when makeFile gives null or the contents do not parse as an integer; a missing
	 * file makes the FileInputStream constructor throw, so the caller receives an IOException
	 * instead.
	 */
	public int getCountFromSDVideo() throws IOException {
		int i = 1;
		String path = makeFile("strv", "temp");
		if (path != null) {
			FileInputStream inputStream = new FileInputStream(
					path);
			InputStreamReader streamReader = new InputStreamReader(
					inputStream);

			char[] inputBuffer = new char[100];

			String s = "";

			try {
				while (true) {
					int charRead = streamReader.read(inputBuffer);

					// read returns -1 at end of stream, and 0 is treated the same way, ending the
					// loop.
					if (charRead <= 0) {
						break;
					}
					String readString = String
							.copyValueOf(inputBuffer, 0, charRead);
					s += readString;
					inputBuffer = new char[100];
				}
			} finally {
				streamReader.close();
			}

			int r = -1;
			try {
				// Integer.valueOf rejects surrounding whitespace or newlines, so "5\n" falls
				// through to the default of 1.
				r = Integer.valueOf(s);
				return r;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	/**
	 * The FileOutputStream replaces the whole file, so only the latest count is kept, written as
	 * decimal text.
	 */
	public void setCountToSDVideo(String countToSD) throws IOException {

		String path = makeFile("strv", "temp");

		if (path != null) {
			FileOutputStream outputStream = new FileOutputStream(new File(
					path));
			OutputStreamWriter streamWriter = new OutputStreamWriter(
					outputStream);

			streamWriter.write(countToSD);
			streamWriter.flush();
			streamWriter.close();
		}
	}

	/**
	 * Builds "<external storage>/DubShow/<sub>/<fileName>", so ("strv", "temp") gives
	 * .../DubShow/temp/strv; null is returned only when a missing directory cannot be created.
	 */
	public String makeFile(String fileName, String sub) {
		File sdCardRoot = Environment.getExternalStorageDirectory();
		String path = sdCardRoot + "/DubShow/" + sub + "/";
		boolean exists = (new File(path)).exists();
		if (!exists) {
			if (!new File(path).mkdirs()) {
				Log.d("temp", "failed to create directory");
				return null;
			}
			// A .nomedia file is added only when the directory is newly created, and a failure to
			// create it is printed and ignored.
			String NOMEDIA = ".nomedia";
			File nomedia = new File(Environment.getExternalStorageDirectory()
					+ "/DubShow/" + sub + "/" + NOMEDIA);
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path + fileName;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A counter of 1 is taken to mean a fresh start; the file value is used only if larger,
		// and the result is written back to both stores.
		if (DubShowApp.VIDEO_COUNT == 1) {
			try {
				int r = getCountFromSDVideo();
				if (r > DubShowApp.VIDEO_COUNT)
					DubShowApp.VIDEO_COUNT = r;

				setCount(DubShowApp.VIDEO_COUNT_STRING,
						DubShowApp.VIDEO_COUNT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new non-cancelable dialog on each call and keeps it in settingDialog so that
	 * onPause can dismiss it.
	 */
	public void showSettingDialog(Context context) {
		settingDialog = new Dialog(context, R.style.Theme_Transparent);
		settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingDialog.setContentView(R.layout.dialog_videoclips);
		settingDialog.setCancelable(false);

		TextView header = (TextView) settingDialog.findViewById(R.id.tvTitle);
		header.setTypeface(font);

		ButtonFlat okayLayout = (ButtonFlat) settingDialog
				.findViewById(R.id.bOkay);
		changeFonts(okayLayout);
		ButtonFlat nokayLayout = (ButtonFlat) settingDialog
				.findViewById(R.id.bCancel);
		changeFonts(nokayLayout);
		final CheckBox dubshow = (CheckBox) settingDialog.findViewById(R.id.cbDubShow),
				fun = (CheckBox) settingDialog.findViewById(R.id.cbFun);

		// The checkboxes show the current mode; a value other than 0, 1 or 2 leaves them in their
		// layout state.
		if (VIDEO_MODE == 2) {
			dubshow.setChecked(true);
			fun.setChecked(true);
		} else if (VIDEO_MODE == 1) {
			dubshow.setChecked(false);
			fun.setChecked(true);
		} else if (VIDEO_MODE == 0) {
			dubshow.setChecked(true);
			fun.setChecked(false);
		}

		dubshow.setTypeface(font);
		fun.setTypeface(font);

		okayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 200 ms after the click. With both boxes checked the mode becomes 2,
						// with only the first 0 and with only the second 1. With neither checked,
						// mon and tag keep their initial values and nothing changes.
						int mon = VIDEO_MODE;
						boolean tag = false;

						if (dubshow.isChecked() || fun.isChecked()) {
							if (dubshow.isChecked() && fun.isChecked()) {
								if (VIDEO_MODE != 2) {
									tag = true;
								}
								mon = 2;
							} else if (dubshow.isChecked()) {
								if (VIDEO_MODE != 0) {
									tag = true;
								}
								mon = 0;
							} else if (fun.isChecked()) {
								if (VIDEO_MODE != 1) {
									tag = true;
								}
								mon = 1;
							}
						}

						// Saves and rebuilds the tabs only when the mode actually changed, so
						// pressing OK with the same choice keeps the existing fragments.
						if (tag) {
							VIDEO_MODE = mon;
							Editor ed = pref.edit();
							ed.putInt("videoMode", mon);
							ed.commit();
							setUpAdapter();
						}

						settingDialog.dismiss();
					}
				}, 200);
			}
		});

		nokayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						settingDialog.dismiss();
					}
				}, 200);
			}
		});
		settingDialog.show();
	}

	/**
	 * Walks the view tree recursively, creating the font from the asset again on each call, and
	 * sets it on every TextView found.
	 */
	protected void changeFonts(ViewGroup root) {
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/iran_sans.ttf");
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(font);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(font);
			} else if (v instanceof CheckBox) {
				((CheckBox) v).setTypeface(font);
			} else if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v);
		}
	}

	/**
	 * Dismisses the settings dialog before pausing so it is not left attached when the window goes
	 * away.
	 */
	@Override
	protected void onPause() {
		if (settingDialog != null && settingDialog.isShowing())
			settingDialog.dismiss();
		super.onPause();
	}

	/**
	 * Dispatches a menu index. 8 returns RESULT_OK with the index to the caller and finishes, 5
	 * just finishes, 2 opens RecordActivity directly, and 0, 3, 4, 7 and 1 go through MenuAction
	 * with callbacks. Any other index does nothing.
	 */
	private void doAction(Integer index) {
		MenuAction menuAction = new MenuAction(VideoClipsMainActivity.this);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("index", index);
		intent.putExtras(extras);
		switch (index) {
			case 8:
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 5:
				finish();
				break;
			// Picks a clip through a chooser with request code 400; if MenuAction asks for an ad
			// instead, the ad choice is stored here and in AdManager before the limited-version
			// dialog is shown.
			case 0:
				menuAction.doAction(0,new MenuAction.OnStartActivityForResult() {
					@Override
					public void processStart(Intent intent, Integer index) {
						startActivityForResult(Intent.createChooser(intent, getString(R.string.title_pick_clip)), 400);
					}
					@Override
					public void processAd(int whichOne) {
						VideoClipsMainActivity.this.setWhichOne(whichOne);
						AdManager.setWhichOne(whichOne);
						limitedVersionDialog.showDialog();
					}

				});

				break;
			// Picks audio through a chooser with request code 200; the ad callback does nothing.
			case 3:
				menuAction.doAction(3,new MenuAction.OnStartActivityForResult() {
					@Override
					public void processStart(Intent intent, Integer index) {
						startActivityForResult(Intent.createChooser(intent, getString(R.string.title_pick_audi)), 200);
					}
					@Override
					public void processAd(int whichOne) {
					}

				});

				break;
			// Same as case 0 but with request code 300, so onActivityResult hands the result to
			// the superclass.
			case 4:
				menuAction.doAction(4,new MenuAction.OnStartActivityForResult() {
					@Override
					public void processStart(Intent intent, Integer index) {
						startActivityForResult(Intent.createChooser(intent, getString(R.string.title_pick_clip)), 300);
					}

					@Override
					public void processAd(int whichOne) {
						VideoClipsMainActivity.this.setWhichOne(whichOne);
						AdManager.setWhichOne(whichOne);
						limitedVersionDialog.showDialog();
					}
				});

				break;
			case 2:
				Intent ira = new Intent(this, RecordActivity.class);
				startActivity(ira);
				break;
			// Starts the intent without a chooser under request code 3, which leads to
			// RecordingMain in onActivityResult.
			case 7:
				menuAction.doAction(7,new MenuAction.OnStartActivityForResult() {
					@Override
					public void processStart(Intent intent, Integer index) {
						startActivityForResult(intent, 3);
					}
					@Override
					public void processAd(int whichOne) {
					}
				});
				break;
			// Both callbacks are empty, so any effect here comes from MenuAction itself.
			case 1:
				menuAction.doAction(1,new MenuAction.OnStartActivityForResult() {
					@Override
					public void processStart(Intent intent, Integer index) {
					}
					@Override
					public void processAd(int whichOne) {
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Without a network connection it only shows a toast; otherwise it asks checkAdAvailability
	 * and shows the ad or a message, depending on the callback.
	 */
	private void watchVideoProcess(int whichOne) {

		if (!CommonTasks.isNetworkConnected()) {
			Toast.makeText(getApplicationContext(),
					"شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
		} else {

			DialogUtil dialog = new DialogUtil(VideoClipsMainActivity.this);

			checkAdAvailability(new BaseTapsellFragmentActivity.OnAdAvailable() {

				@Override
				public void adResult(boolean isAvailable) {
					if (isAvailable) {
						showTapsellAd();
					} else {
						CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
					}
				}
			});
		}

	}


	/**
	 * Limited-version dialog option: closes that dialog and starts the ad flow with the stored
	 * whichOne.
	 */
	@Override
	public void watchVideo() {
		if (limitedVersionDialog != null)
			limitedVersionDialog.dismissDialog();
		watchVideoProcess(whichOne);
	}

	/**
	 * Limited-version dialog option: closes that dialog and opens PurchaseActivity.
	 */
	@Override
	public void buyGolden() {
		if (limitedVersionDialog != null)
			limitedVersionDialog.dismissDialog();

		Intent intent = new Intent(VideoClipsMainActivity.this,
				PurchaseActivity.class);
		startActivity(intent);

	}

}
