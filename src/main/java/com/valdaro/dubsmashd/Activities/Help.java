/*
 * Shows a swipeable help screen whose pictures depend on the title passed in the launching
 * intent's "name" extra, which must match one of the five titles listed by HelpListActivity.
 * onCreate reads the extras, picks parallel arrays of page labels and drawable ids, hands them to
 * a fragment pager adapter and binds a line indicator to the pager. The "confirm", "clip" and
 * "video" flags change which pages appear, what the exit button does and whether the back key
 * works. In confirm mode without "video", the screen can only be left through the exit button,
 * which opens a messaging channel.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.Adapters.HelpPagesFragmentAdapter;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;
import com.viewpagerindicator.LinePageIndicator;

public class Help extends FragmentActivity {
    public static String TAG = Help.class.getSimpleName();
    ViewPager pager;
    LinePageIndicator indicator;
    FragmentPagerAdapter adapter;

    FirebaseAnalytics firebaseAnalytics;
    /**
     * Starts empty so the equals checks in onCreate have a value to compare when no "name" extra
     * is sent.
     */
    String mtitle = "";

    /**
     * Page labels and drawable ids form parallel arrays: index n of each describes the same help
     * page, so every branch that sets them gives both the same length.
     */
    private String[] CONTENT_NAMES;

    private Integer[] CONTENT_URIS;
    Typeface font = null;

    /**
     * These flags are set by the presence of the extras, not their values: any "confirm", "clip"
     * or "video" key turns its flag on, whatever it holds.
     */
    boolean mustConfirm = false;
    boolean video = false;
    boolean clip = false;

    public final String ANDROID_RESOURCE = "android.resource://";
    public final String FORESLASH = "/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_main);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        // Records in app-wide state that a secondary screen has been opened.
        DubShowApp.seenOthers = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("name"))
                mtitle = extras.getString("name");

            if (extras.containsKey("confirm"))
                mustConfirm = true;

            if (extras.containsKey("clip"))
                clip = true;

            if (extras.containsKey("video")) {
                video = true;
            }
        }

        // Each title picks its own page set, and each string must equal, character for character,
        // the title HelpListActivity sends as the "name" extra.
        if (mtitle.equals("صداهای من")) {
            CONTENT_NAMES = new String[]{"one", "two", "three", "four"};
            CONTENT_URIS = new Integer[]{R.drawable.mysounds_one, R.drawable.mysounds_two, R.drawable.mysounds_three, R.drawable.mysounds_four};
        } else if (mtitle.equals("ویدیو میکس")) {
            CONTENT_NAMES = new String[]{"one"};
            CONTENT_URIS = new Integer[]{R.drawable.video_mix};
        } else if (mtitle.equals("خوانندگی")) {
            CONTENT_NAMES = new String[]{"one"};
            CONTENT_URIS = new Integer[]{R.drawable.sing_one};
        } else if (mtitle.equals("تماس با ما در تلگرام")) {
            // mustConfirm is tested first, so when both "confirm" and "clip" are set the
            // three-page confirm set wins. Without confirm, "clip" only swaps the first page,
            // contact_us_zero instead of contact_us_one, and the same three pages follow.
            if (mustConfirm) {
                CONTENT_NAMES = new String[]{"one", "two", "three"};
                CONTENT_URIS = new Integer[]{R.drawable.contact_us_three, R.drawable.contact_us_two, R.drawable.contact_us_four};
            } else if (!clip) {
                CONTENT_NAMES = new String[]{"one", "two", "three", "four"};
                CONTENT_URIS = new Integer[]{R.drawable.contact_us_one,  R.drawable.contact_us_three, R.drawable.contact_us_two, R.drawable.contact_us_four};
            } else {
                CONTENT_NAMES = new String[]{"one", "two", "three", "four"};
                CONTENT_URIS = new Integer[]{R.drawable.contact_us_zero, R.drawable.contact_us_three, R.drawable.contact_us_two, R.drawable.contact_us_four};
            }
        } else if (mtitle.equals("ضبط ویدیو"))

        {
            CONTENT_NAMES = new String[]{"one", "two"};
            CONTENT_URIS = new Integer[]{R.drawable.record_help_one, R.drawable.record_help_two};
        }


        // The typeface is loaded once here and applied to both header texts at the end of
        // onCreate.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        adapter = new HelpPagesFragmentAdapter(getSupportFragmentManager(),
                CONTENT_NAMES, CONTENT_URIS);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        //Bind the line indicator to the pager
        indicator = (LinePageIndicator) findViewById(R.id.indicator);
        // LinePageIndicator needs the pager to already have an adapter when it is bound, so this
        // must follow setAdapter.
        indicator.setViewPager(pager);

        RelativeLayout exitHelp = (RelativeLayout) findViewById(R.id.rlExitHelp);

        exitHelp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There are three outcomes. Confirm mode without video opens the channel
                        // URL, restricted to the Telegram app package, then closes. Video mode
                        // hands RESULT_OK back to the caller. Otherwise the screen just closes.
                        // When both flags are set, video takes precedence.
                        if (mustConfirm && !video) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://telegram.me/example_channel"));
                            myIntent.setPackage("org.telegram.messenger");

                            startActivity(myIntent);
                            finish();
                        } else if (video) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            finish();
                        }

                    }
                });

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView exit = (TextView) findViewById(R.id.txtExit);

        // In confirm mode the exit label is replaced with a fixed confirmation text, matching the
        // channel-opening action of the button.
        if (mustConfirm)
            exit.setText("تایید");

        title.setTypeface(font);
        exit.setTypeface(font);
        title.setText(mtitle);
    }

    public Uri resIdToUri(Context context, int resId) {
        return Uri.parse(ANDROID_RESOURCE + context.getPackageName()
                + FORESLASH + resId);
    }

    /**
     * Back behaviour depends on the flags. Without confirm, the default handling closes the
     * screen, with RESULT_OK already set in video mode. With confirm and no video, nothing
     * happens, so the user has to use the exit button. With confirm and video, the last block sets
     * RESULT_OK and finishes.
     */
    @Override
    public void onBackPressed() {
        // The result is set before the default back handling runs, because that handling finishes
        // the activity and the result has to be in place first.
        if (video)
            setResult(Activity.RESULT_OK);
        if (!mustConfirm) {
            super.onBackPressed();
        }

        if (video) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
