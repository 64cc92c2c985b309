/*
 * Shows a full-screen promotional image from a file whose path is stored in the "DubsmashD" shared
 * preferences, with a close button and a tap action. The image is handed to AsyncImageLoad
 * together with the shared bitmap cache and the screen size. Tapping it writes a display value,
 * closes the screen, opens the stored link if there is one and reports a "clicked" action for the
 * stored id. onResume reports "visited" every time the screen comes to the foreground.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;

import pl.droidsonroids.gif.GifImageView;

public class Interstitial extends Activity {
    public static String TAG = Interstitial.class.getSimpleName();
    FirebaseAnalytics firebaseAnalytics;
    SharedPreferences pref;

    /**
     * These are the keys under which the banner's id, link and image path are read from the
     * preferences; renaming one would stop existing stored values from being found.
     */
    final String HAS_INTERESTITIAL = "hasInterestitial";
    final String INTERESTITIAL_ID_IFANY = "interestitialID";
    final String INTERESTITIAL_LINK = "interestitialLink";
    final String INTERESTITIAL_DOWNLOADED = "interestitialDownloaded";
    final String INTERESTITIAL_URI = "interestitialURI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_interstitial);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        final GifImageView i = (GifImageView) findViewById(R.id.ivInterstitial);
        final ImageView iClose = (ImageView) findViewById(R.id.ivCloseInterStitial);

        pref = getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);

        // The screen is measured in pixels so the loader receives the display height and width.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        new AsyncImageLoad(getApplicationContext(), DubShowApp.bitmapCache,
                i,
                Uri.parse("file://" + pref.getString(INTERESTITIAL_URI, "")),
                screenHeight, screenWidth).execute();

        iClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        i.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor e = pref.edit();
                        // commit writes synchronously, so the value is stored before finish and
                        // the link launch.
                        e.putInt("display", 3);
                        e.commit();

                        // finish only schedules the close; the rest of this handler still runs and
                        // can start the link's activity.
                        finish();

                        String mLink = pref.getString(INTERESTITIAL_LINK, "");
                        // An empty or one-character link is ignored, and in that case no "clicked"
                        // action is sent either.
                        if (mLink != null && !mLink.equals("") && mLink.length() > 1) {
                            try {
                                // This Intent named i shadows the outer image view i inside this
                                // block. A failure to start it, such as no app handling the URI,
                                // is caught, so the report below still runs.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                                startActivity(i);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // "-1" is sent as the id when none is stored.
                            CommonTasks.sendBannerAction(pref.getString(INTERESTITIAL_ID_IFANY, "-1"), "clicked");
                        }
                    }
                });
    }

    /**
     * Returns true only when the active network is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null)
            return false;

        return ni.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The preferences are fetched again here. onResume runs after onCreate and on every return
        // to the foreground, so "visited" is reported each time rather than once per launch.
        pref = getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);

        CommonTasks.sendBannerAction(pref.getString(INTERESTITIAL_ID_IFANY, "-1"), "visited");
    }
}
