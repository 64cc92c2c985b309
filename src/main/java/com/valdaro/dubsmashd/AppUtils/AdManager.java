/*
 * Decides whether an ad may be shown by comparing the current time with a timestamp kept in the
 * default shared preferences. registerAdTime stores that time, and shouldDisplayAd checks it. The
 * class also holds process-wide static flags for ad requests, which callers set and read.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.SharedPreferences;

import com.valdaro.dubsmashd.DubShowApp;

public class AdManager {
    public static final String TOKEN_MAGNET = "YOUR_MAGNET_TOKEN";
    public static final String TOKEN_SELNEMEX = "YOUR_SELNEMEX_TOKEN";
    public static final String KEY_AD_TIME = "adTime";
    /**
     * Ten minutes in milliseconds, 600000.
     */
    public static final Integer VALUE_INTERVAL = 10 * 60 * 1000;
    /**
     * Plain static flags set and read by callers; this class does not interpret them.
     */
    private static boolean adRequested = false, adSuccess = false;
    private static int whichOne = 0;

    public static void registerAdTime() {
        SharedPreferences ad_shared_prefs = CommonTasks.getDefaultSharedPreferences();
        SharedPreferences.Editor ad_editor = ad_shared_prefs.edit();
        ad_editor.putLong(KEY_AD_TIME, System.currentTimeMillis());
        // commit writes the preference before returning.
        ad_editor.commit();
    }

    public static boolean shouldDisplayAd() {
        boolean toReturn = false;
        // When isGolden is true, the method always returns false.
        if (!CommonTasks.isGolden(DubShowApp.getAppContext())) {

            SharedPreferences ad_shared_prefs = CommonTasks.getDefaultSharedPreferences();
            // With no stored time, the default lies one millisecond past the interval, so the
            // first check returns true.
            long prevTime = ad_shared_prefs.getLong(KEY_AD_TIME, System.currentTimeMillis() - VALUE_INTERVAL - 1);
            long curTime = System.currentTimeMillis();

            long interval = curTime - prevTime;
            toReturn = interval > (VALUE_INTERVAL);
        }
        return toReturn;
    }

    public static boolean getAdRequested() {
        return adRequested;
    }


    public static void setAdRequested(boolean request) {
        adRequested = request;
    }


    public static boolean getAdSuccess() {
        return adSuccess;
    }


    public static void setAdSuccess(boolean success) {
        adSuccess = success;
    }


    public static int getWhichOne() {
        return whichOne;
    }


    public static void setWhichOne(int flag) {
        whichOne = flag;
    }


}
