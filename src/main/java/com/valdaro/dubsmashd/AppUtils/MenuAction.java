/*
 * Turns a ChromeMenu index into an action: handing an intent to the OnStartActivityForResult
 * delegate, starting an activity directly, sending a local broadcast, or asking the delegate to
 * show an ad instead. The delegate passed to doAction is stored, replacing any earlier one.
 * Request codes given to processStart are the ChromeMenu.MENU_INDEX_* values themselves, so
 * results must be matched against those indexes.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valdaro.dubsmashd.Activities.Help;
import com.valdaro.dubsmashd.Activities.RecordingMain;
import com.valdaro.dubsmashd.Activities.VideoMixActivity;

public class MenuAction {
    /**
     * Passed to processAd to identify the double or add-from-video action whose start was replaced
     * by an ad.
     */
    public final static int KEY_DOUBLE = 3;
    
    public final static int KEY_FROM_VIDEO = 4;


    public static final int   REQUEST_CODE_EDIT=1;
    public static final int   REQUEST_CODE_MENU=2;
    public static final int PICK_SOUND_ACTIVITY_REQUEST_CODE=200;
    public static final int PICK_CLIP_ACTIVITY_REQUEST_CODE=300;
    public static final int PICK_CLIP_DOUBLE_ACTIVITY_REQUEST_CODE=400;
    Context mContext;
    OnStartActivityForResult startDelegate;


    /**
     * processStart receives an intent with its request code; processAd receives a KEY_* value when
     * an ad replaces the action.
     */
    public interface OnStartActivityForResult {
        public void processStart(Intent intent, Integer requestCode);
        public void processAd(int keyAd);
    }

    public MenuAction(Context c) {
        mContext = c;
    }

    /**
     * Switching on the boxed index throws NullPointerException when index is null.
     */
    public void doAction(Integer index, OnStartActivityForResult s) {
        startDelegate = s;

        // Case labels are the ChromeMenu.MENU_INDEX_* values
        switch (index) {

        case 0: // MENU_INDEX_DOUBLE
            Log.e("doAction", "double showAd: " + (!AdManager.shouldDisplayAd()));
           
            // Non-golden users with an ad due get processAd(KEY_DOUBLE) and no picker.
            if (!CommonTasks.isGolden(mContext) && AdManager.shouldDisplayAd()) {
                s.processAd(KEY_DOUBLE);
                break;
            }

            // Picks a video from external media storage.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

            s.processStart(intent, ChromeMenu.MENU_INDEX_DOUBLE);

            break;

            case 1: // MENU_INDEX_MIX
                intent = new Intent(mContext, VideoMixActivity.class);
                // NEW_TASK lets startActivity work when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;

            case 3: // MENU_INDEX_ADD_FROM_AUDIO
                // Being offline stops this action only below Jelly Bean, with a message and an
                // early return.
                if (!CommonTasks.isNetworkConnected() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    CommonTasks.showMessage("شما به اینترنت متصل نیستید.");
                    return;
                }
                intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                s.processStart(intent, ChromeMenu.MENU_INDEX_ADD_FROM_AUDIO);
                break;

            case 4: // MENU_INDEX_ADD_FROM_VIDEO

                if (!CommonTasks.isGolden(mContext) && AdManager.shouldDisplayAd()) {
                    s.processAd(KEY_FROM_VIDEO);
                    break;
                }

                intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

                s.processStart(intent, ChromeMenu.MENU_INDEX_ADD_FROM_VIDEO);

                break;

            case 5: // MENU_INDEX_HOME

                // Reaches only receivers registered with LocalBroadcastManager in this process for
                // this action.
                intent = new Intent("com.aria.dubsmashd.action.UPDATECATEGORIES");
                Bundle extras = new Bundle();
                extras.putString("message", "cats");
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                break;


            case 7: // MENU_INDEX_RECORD_VIDEO

                // The first recording goes to the Help screen; the flag is committed before the
                // intent so later presses skip it.
                SharedPreferences preferences = mContext.getSharedPreferences("DubsmashD", 0);
                boolean firstRecording = preferences.getBoolean("firstRecording", true);
                if (firstRecording) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("firstRecording", false);
                    editor.commit();
                    intent = new Intent(mContext, Help.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", "ضبط ویدیو");
                    bundle.putBoolean("confirm", true);
                    bundle.putBoolean("video", true);
                    intent.putExtras(bundle);
                    s.processStart(intent, ChromeMenu.MENU_INDEX_RECORD_VIDEO);
                    return;
                }

                // Later presses open RecordingMain directly in record-only mode.
                intent = new Intent(mContext, RecordingMain.class);
                extras = new Bundle();
                extras.putBoolean("justRecord", true);
                extras.putDouble("time", 10000);
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;

            // Other indexes, such as 2, 6 and 8, do nothing here.
            default:
                break;
        }
    }

}
