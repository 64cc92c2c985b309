/*
 * Hosts a five-page tab pager and, on each resume, makes sure a push token is stored and reported
 * to the server. onCreateView builds the pager through DubTabAdapter and keeps one tab label
 * highlighted through tabPosition. onResume reads the "DubsmashD" preferences and starts
 * BackgroundWorkGCM: a getGCM task fetches a token, saves it, then starts a sendGCM task, and a
 * successful send sets the passed-to-server flags and starts ReportDevice. The preference flags
 * are what keep later resumes from repeating finished steps. mActivity, mContext and mediaManager
 * are set in onAttach, and everything below relies on that.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Adapters.MyDatabaseAdapter;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression is needed because a constructor with arguments is declared; db is set only
 * through that constructor, so an instance built with the no-arg constructor has db null.
 */
@SuppressLint("ValidFragment")
public class MainFragment extends Fragment {
	private View parentView;
	FragmentActivity mActivity;
	Context mContext;
	/**
	 * Preference keys, all kept in the "DubsmashD" file: whether a token is held, whether the
	 * server accepted it, the token itself, and a flag set together with a successful send.
	 */
	private static final String KEY_GCM_REGISTERED = "GCMRegistered";
	private static final String KEY_GCM_PASSED_TO_SERVER = "GCMPassedToServer";
	private static final String KEY_GCM_ID = "GCMID";
	private static final String KEY_GCM_JUST_SET = "GCMIDjustSet";
	MyDatabaseAdapter db;

	/**
	 * Values for BackgroundWorkGCM.type: 0 fetches a token, 1 posts one to the server.
	 */
	final int getGCM = 0;
	final int sendGCM = 1;
	PagerSlidingTabStrip tabs;
	MyMPManager mediaManager;
	Typeface font = null;
	ViewPager pager;
	/**
	 * Index of the highlighted tab label. It starts at 4 to match the pager's first page, so the
	 * first selection change recolors that label back.
	 */
	int tabPosition = 4;
	FragmentStatePagerAdapter adapter = null;

	/**
	 * Tab titles in page order; the array length fixes the page count, and index 4 is the page
	 * shown first.
	 */
	private static final String[] CONTENT = new String[] { "محبوبترین ها",
			"درحال پیشرفت",
			"برترینهای ماه", "تازه ها",
			"دسته ها" };

	public MainFragment() {
	}

	public MainFragment(MyDatabaseAdapter mdb) {
		db = mdb;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context, not the activity, backs the preference and connectivity lookups
		// made later from the AsyncTasks.
		mContext = getActivity().getApplicationContext();
		mActivity = (FragmentActivity) activity;
		mediaManager = new MyMPManager();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.fragment_main,
				container, false);
		Log.e("MainFragment", "OnCreateView");
		font = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/iran_sans.ttf");
		adapter = new DubTabAdapter(getChildFragmentManager());
		pager = (ViewPager) parentView.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A limit of 5 keeps all five pages alive once created, so switching tabs does not rebuild
		// a page.
		pager.setOffscreenPageLimit(5);

		tabs = (PagerSlidingTabStrip) parentView.findViewById(R.id.tabs);
		// 22 dp goes through dpToPx; on a screen with xdpi 320 that is 22 × 2 = 44 px.
		tabs.setTextSize(dpToPx(22));
		tabs.setUnderlineColor(getResources().getColor(R.color.blue));
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		tabs.setTextColor(getResources().getColor(R.color.blackBright));
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The strip's first child is the row of tab TextViews, indexed like the pages. The
				// previous label returns to the normal color and the new one gets the highlight.
				ViewGroup tabLayout = (ViewGroup) tabs.getChildAt(0);
				TextView tvBefore = (TextView) tabLayout.getChildAt(tabPosition);
				TextView tvNow = (TextView) tabLayout.getChildAt(position);
				tvBefore.setTextColor(getResources().getColor(R.color.blackBright));
				tvNow.setTextColor(getResources().getColor(R.color.cadetBlue));
				tabPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		tabs.setShouldExpand(true);
		// Binding the pager creates the tab TextViews, so the font loop below only works after
		// this call.
		tabs.setViewPager(pager);

		// Opens on the last page, the category list; tabPosition already holds 4 to match.
		pager.setCurrentItem(4);
		ViewGroup tabLayout = (ViewGroup) tabs.getChildAt(0);
		for (int i = 0; i < CONTENT.length; i++) {
			TextView tv = (TextView) tabLayout.getChildAt(i);
			tv.setTypeface(font);
			if (i == 4)
				tv.setTextColor(getResources().getColor(R.color.cadetBlue));
		}
		return parentView;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return ni.isConnected();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without Play services no token can be fetched, so the error dialog is offered instead;
		// getErrorDialog may return null, hence the check.
		Integer resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mActivity);
		if (resultCode == ConnectionResult.SUCCESS) {
			if (isNetworkConnected()) {

				SharedPreferences pref = mContext.getSharedPreferences(
						"DubsmashD", 0);
				// Both flags are read before any task starts. A token taken from the SD copy in
				// this same call is therefore not posted a second time by the block below, which
				// only acts on a later resume.
				boolean gcmRegisteredFlag = pref.getBoolean(KEY_GCM_REGISTERED,
						false);
				boolean gcmPassedToServerFlag = pref.getBoolean(
						KEY_GCM_PASSED_TO_SERVER, false);
				if (!gcmRegisteredFlag) {
					String gcmFromSD = "";
					try {
						// Reuses a token written earlier by CommonTasks.setGCMToSD. A read failure
						// leaves the empty string, which falls through to fetching a new token.
						gcmFromSD = CommonTasks.getGCMFromSD();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The length must be above 1, so a null, empty or one-character value leads to
					// a fresh fetch.
					if (gcmFromSD != null && gcmFromSD.length() > 1) {
						SharedPreferences.Editor e = pref.edit();
						e.putString(KEY_GCM_ID, gcmFromSD);
						e.putBoolean(KEY_GCM_REGISTERED, true);
						e.commit();
						new BackgroundWorkGCM(sendGCM).execute(gcmFromSD);
						Log.e("registering GCM", "Already Done: " + gcmFromSD);
					} else {
						new BackgroundWorkGCM(getGCM).execute("");
					}
				}
				// Covers a token held from an earlier run whose upload never succeeded. The stored
				// ID is URL-encoded before posting, and an encoding failure would post an empty
				// string.
				if (!gcmPassedToServerFlag && gcmRegisteredFlag) {
					String encodedId = "";
					try {
						encodedId = URLEncoder.encode(
								pref.getString(KEY_GCM_ID, ""), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					new BackgroundWorkGCM(sendGCM).execute(encodedId);
				}
			}
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					mActivity, 0);
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	/**
	 * One task class serves both steps, chosen by type; gcm_id and jsonObject carry the background
	 * result to onPostExecute on the UI thread.
	 */
	private class BackgroundWorkGCM extends AsyncTask<String, Void, Boolean> {
		int type;
		String gcm_id;
		boolean success = false;
		JSONObject jsonObject;

		public BackgroundWorkGCM(int t) {
			type = t;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			if (type == getGCM) {
				// getToken can return null when no token is ready. success then stays false and
				// the registered flag is stored as false, so the next resume tries again.
				gcm_id = FirebaseInstanceId.getInstance().getToken();
				if (gcm_id != null)
					success = true;
				return success;
			} else {
				// Posts arg[0] through JSONParser and parses the reply. A JSONException leaves
				// jsonObject null, which onPostExecute logs as a failed send.
				JSONParser parser = new JSONParser();
				try {
					jsonObject = new JSONObject(parser.makePostRequest(arg[0]));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (type == getGCM) {
				SharedPreferences pref = mContext.getSharedPreferences(
						"DubsmashD", 0);
				SharedPreferences.Editor editor = pref.edit();
				Log.e("gcm_id", "gcm:" + gcm_id);
				// On success the token is saved in preferences and on external storage, and a
				// sendGCM task is started to upload it.
				if (result) {
					editor.putString(KEY_GCM_ID, gcm_id);
					try {
						CommonTasks.setGCMToSD(gcm_id);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					new BackgroundWorkGCM(sendGCM).execute(gcm_id);
				}
				// Storing false here lets a later onResume retry the fetch.
				editor.putBoolean(KEY_GCM_REGISTERED, result);
				editor.commit();
				Log.e("registering GCM", "Done: " + result);
			} else {
				if (jsonObject != null) {
					Log.e("GCM result: ", jsonObject.toString());
					SharedPreferences pref = mContext.getSharedPreferences(
							"DubsmashD", 0);
					SharedPreferences.Editor editor = pref.edit();
					try {
						// Only the string "true" under "success" counts. Any other reply leaves
						// KEY_GCM_PASSED_TO_SERVER unset, so the upload is retried on the next
						// resume.
						if ((jsonObject.has("success"))
								&& (jsonObject.getString("success")
										.equals("true"))) {
							editor.putBoolean(KEY_GCM_PASSED_TO_SERVER, true);
							editor.putBoolean(KEY_GCM_JUST_SET, true);
							editor.commit();
							Log.e("gcmSend", "OK");
							if (isNetworkConnected()) {
								// From Honeycomb on, execute() runs tasks one at a time on a
								// shared serial executor, so the report uses the thread pool to
								// run alongside other tasks.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new ReportDevice()
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									new ReportDevice().execute();
								}
							}
						}
					} catch (JSONException n) {
						n.printStackTrace();
					}
				} else {
					if (MainActivity.debug) {
						Log.e("gcmSend", "NOK");
					}
				}
			}

		}
	}

	private class ReportDevice extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject = null;

		public ReportDevice() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",
					0);
			// The "firstPart" preference can override the base address; the literal is only the
			// default.
			String firstPart = pref.getString("firstPart",
					"http://203.0.113.10:9090/DubShow/");
			// "GCMID" is the same key as KEY_GCM_ID, so this sends the token saved by
			// BackgroundWorkGCM, or "-1" when none is stored, with the phone and version fields
			// from DubShowApp.
			String url = firstPart + "UsedApp" + "?gcm="
					+ pref.getString("GCMID", "-1") + "&phone="
					+ DubShowApp.NAME_PHONE + "&android_v="
					+ DubShowApp.VERSION_PHONE + "&app_v="
					+ DubShowApp.VERSION_APP;
			JSONParser parser = new JSONParser();
			jsonObject = parser.getJSONFrom(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (jsonObject != null) {
				try {
					Log.e("Result Report:", jsonObject.toString());
					// getBoolean accepts a JSON boolean or the strings "true" and "false"; any
					// other value throws and is logged as not sent. The outcome is only logged,
					// and no preference records it.
					if (jsonObject.has("success")
							&& jsonObject.getBoolean("success")) {
						Log.e("Device Report", "Sent");
					} else {
						Log.e("Device Report", "Not Sent");
					}
				} catch (JSONException e) {
					Log.e("Device Report", "Not Sent");
					e.printStackTrace();
				}
			} else {
				Log.e("Device Report", "Not Sent");
			}
		}
	}

	/**
	 * Builds a new page on each request. FragmentStatePagerAdapter may destroy and recreate pages,
	 * so each page's setup travels in its arguments.
	 */
	class DubTabAdapter extends FragmentStatePagerAdapter {
		public DubTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment;
			Bundle extr;
			// Pages 0 to 3 are all CategorizedFragment and differ only in the "whichOne" and "wo"
			// arguments; page 4 is CategoryFragment. The modulo keeps any index within the five
			// titles, for example 7 maps to 2.
			switch ((position % CONTENT.length)) {
			case 0:
				CategorizedFragment trendingFragment = new CategorizedFragment();
				fragment = trendingFragment;
				Bundle args = new Bundle();
				args.putString("whichOne", "GetTrending");
				args.putString("wo", "trending");
				trendingFragment.setArguments(args);
				break;
			case 1:
				CategorizedFragment inProgressFragment = new CategorizedFragment();
				extr = new Bundle();
				extr.putString("whichOne", "GetInProgressSounds");
				extr.putString("wo", "inProgress");
				inProgressFragment.setArguments(extr);
				fragment = inProgressFragment;
				break;
			case 2:
				CategorizedFragment monthFragment = new CategorizedFragment();
				Bundle ex = new Bundle();
				ex.putString("whichOne", "GetMonthTrending");
				ex.putString("wo", "trendingMonth");
				monthFragment.setArguments(ex);
				fragment = monthFragment;
				break;
			case 3:
				CategorizedFragment newFragment = new CategorizedFragment();
				Bundle extras = new Bundle();
				extras.putString("whichOne", "GetLatest");
				extras.putString("wo", "allNew");
				newFragment.setArguments(extras);
				fragment = newFragment;
				break;
			case 4:
				fragment = new CategoryFragment();
				break;
			default:
				fragment = new CategoryFragment();
				break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	/**
	 * Scales by horizontal dpi over the 160-dpi baseline and rounds to the nearest pixel: 10 dp at
	 * xdpi 240 gives 15 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Inverse of dpToPx with the same xdpi ratio: 45 px at xdpi 240 gives 30 dp.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	@Override
	public void onDestroy() {
		// mediaManager is created in onAttach, so it is set by the time pause or destroy is
		// forwarded to it.
		mediaManager.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mediaManager.stop();
		super.onPause();
	}

}
