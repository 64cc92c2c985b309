/*
 * Builds the side menu: it inflates the menu layout, applies three asset fonts, and gives each row
 * a click handler. Five rows start an app activity directly. The contact and join rows wait 200 ms
 * on a Handler and then open a link, and the contact row does so only if the package checked by
 * isAppAvailable is installed. The host activity must implement OnItemSelectedListener, which
 * onAttach checks, and SentActivity forwards a selection to it.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaro.dubsmashd.Activities.HelpListActivity;
import com.valdaro.dubsmashd.Activities.MyFavoriteActivity;
import com.valdaro.dubsmashd.Activities.MySoundsActivity;
import com.valdaro.dubsmashd.Activities.MyVideosActivity;
import com.valdaro.dubsmashd.Activities.PurchaseActivity;
import com.valdaro.dubsmashd.R;

public class Menu extends ListFragment {

	/**
	 * Set from the host activity in onAttach; SentActivity needs it set.
	 */
	private OnItemSelectedListener listener;
	Activity mActivity;
	Context mContext;
	Typeface fontD = null;
	Typeface fontO = null;
	Typeface font;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu, null);
		// Fonts are loaded from assets through mActivity, which onAttach sets before this runs.
		// font goes on the row titles and the other two go on the headers.
		font = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/iran_sans.ttf");
		fontD = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/lhandw.TTF");
		fontO = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/mvboli.ttf");
		TextView header = (TextView) v.findViewById(R.id.tvHeader);
		TextView headerLeft = (TextView) v.findViewById(R.id.tvHeaderHelpLeft);
		TextView titleMySounds = (TextView) v.findViewById(R.id.tvMySounds);
		TextView titleCash = (TextView) v.findViewById(R.id.tvCash);
		TextView titleMyVideos = (TextView) v.findViewById(R.id.tvMyVideos);
		TextView titleMyFavorite = (TextView) v.findViewById(R.id.tvMyFavorite);
		TextView titleContact = (TextView) v.findViewById(R.id.tvContactUs);
		TextView titleJoin = (TextView) v.findViewById(R.id.tvJoinUs);
		TextView titleHelp = (TextView) v.findViewById(R.id.tvHelp);

		titleMySounds.setTypeface(font);
		titleMyVideos.setTypeface(font);
		titleMyFavorite.setTypeface(font);
		titleCash.setTypeface(font);
		titleHelp.setTypeface(font);
		titleContact.setTypeface(font);
		titleJoin.setTypeface(font);

		header.setTypeface(fontO);
		headerLeft.setTypeface(fontD);

		RelativeLayout mySounds = (RelativeLayout) v
				.findViewById(R.id.rlMySounds);
		// Each of these rows starts its activity from the application context held in mContext.
		mySounds.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MySoundsActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout myVideos = (RelativeLayout) v
				.findViewById(R.id.rlMyVideos);
		myVideos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyVideosActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout favorite = (RelativeLayout) v
				.findViewById(R.id.rlMyFavorite);
		favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyFavoriteActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout purchase = (RelativeLayout) v.findViewById(R.id.rlCash);
		purchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PurchaseActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout help = (RelativeLayout) v.findViewById(R.id.rlHelp);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HelpListActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout contact = (RelativeLayout) v
				.findViewById(R.id.rlContactUs);
		contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// onClick runs on the main thread, so this Handler posts back to it; the 200 ms
				// delay runs the check and launch after the click has returned.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						String packageName = "org.telegram.messenger";
						// setPackage limits the view intent to that app. When the app is not
						// installed, a toast is shown instead of opening the link elsewhere.
						if (isAppAvailable(mContext, packageName)) {
							Intent myIntent = new Intent(
									android.content.Intent.ACTION_VIEW,
									Uri.parse("https://telegram.me/ExampleChannel"));
							myIntent.setPackage(packageName);
							startActivity(myIntent);
						} else {
							Toast.makeText(
									mContext,
									"شما این برنامه را نصب نکرده اید",
									Toast.LENGTH_LONG).show();
						}
					}
				}, 200L);

			}
		});
		
		RelativeLayout join = (RelativeLayout) v
				.findViewById(R.id.rlJoinUs);
		join.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// There is no package restriction here, so any app that handles the link
						// may open it. A missing handler throws, and the catch only logs it.
						String address = "https://telegram.me/joinchat/EXAMPLE_INVITE";
						try {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(address));
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, 200L);

			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		// Here you can get the context or activity
		super.onAttach(activity);
		mActivity = getActivity();
		mContext = getActivity().getApplicationContext();
		// Fails at attach time when the host cannot receive selections, so an attached menu always
		// has a listener for SentActivity.
		if (!(activity instanceof OnItemSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implemenet Menu.OnItemSelectedListener");
		}

		listener = (OnItemSelectedListener) activity;
	}

	/**
	 * Callback the host implements; SentActivity passes the int and the Bundle through unchanged.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(int hItemViewType, Bundle bundle);
	}

	public void SentActivity(int k, Bundle b) {
		listener.onItemSelected(k, b);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false. GET_ACTIVITIES only widens what the returned info holds, and that info is
	 * discarded.
	 */
	public boolean isAppAvailable(Context context, String appName) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
