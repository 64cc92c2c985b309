/*
 * Provides the same Tapsell rewarded-video flow as BaseTapsellActivity, but for a
 * FragmentActivity, with error logging of each result branch. setupTapsell initializes the SDK and
 * creates the wait dialog, so it must be called before checkAdAvailability, which shows that
 * dialog without a null check. checkAdAvailability then gets the answer from CommonTasks and
 * forwards it to an OnAdAvailable callback. showTapsellAd starts the video under request code 36,
 * and onActivityResult turns the returned extras into a call to tapsellActivityResult for
 * subclasses.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

public class BaseTapsellFragmentActivity extends FragmentActivity {
    /**
     * Stays null until setupTapsell runs.
     */
    Dialog waitDialogTapsell;

    public void setupTapsell() {
        // Get instance & do init
        DeveloperInterface
                .getInstance(this)
                .init("YOUR_TAPSELL_APP_KEY", this);
        waitDialogTapsell = DialogUtil.getWaitDialog(this);
    }

    private void dismissWaitDialog() {
        if (waitDialogTapsell != null && waitDialogTapsell.isShowing())
            waitDialogTapsell.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing so it does not outlive this activity's window.
        dismissWaitDialog();
        super.onDestroy();
    }

    public void checkAdAvailability(final OnAdAvailable onAdAvailable) {
        waitDialogTapsell.show();
        CommonTasks.adAvailable(this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
            @Override
            public void isAvailable(boolean isAvailable) {
                // The dialog is dismissed before the caller hears the result, whether the ad is
                // available or not.
                dismissWaitDialog();
                onAdAvailable.adResult(isAvailable);
            }
        });
    }

    public void showTapsellAd() {
        // 36 is the request code onActivityResult matches. Any other code is passed to super
        // instead.
        DeveloperInterface.getInstance(this).showNewVideo(this, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AD
        if (requestCode == 36) {
            // When ad ended
            if (data != null
                    && data.hasExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE")
                    && data.hasExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE")
                    && data.hasExtra("TAPSELL_DIRECT_AWARD_RESPONSE")) {
                // The extras are read only when all three keys are present, so these defaults
                // apply only if an extra holds a value of another type.
                boolean connected = data.getBooleanExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE", false);
                boolean available = data.getBooleanExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE", false);
                int award = data.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE", -1);
                // Failed to connect
                if (!connected) {
                    // The connection check comes first, so a failed connection never reaches the
                    // hook.
                    Log.e("BTFAResult", "connected: " + connected);
                    Toast.makeText(getApplicationContext(), "خطا در اتصال به سرور", Toast.LENGTH_LONG).show();
                }
                // ad not available
                else if (!available) {
                    Log.e("BTFAResult", "available: " + available);
                    tapsellActivityResult(false, AdManager.getWhichOne());
                }
                // user was awarded
                else if (award > 0) {
                    Log.e("BTFAResult", "award: " + award);
                    tapsellActivityResult(true, AdManager.getWhichOne());
                } else {
                    Log.e("BTFAResult", "award: " + award);
                }
            }
        }
        // Default Result
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Override this to react to the ad. success is false when no ad was available and true when
     * the award was above zero.
     */
    public void tapsellActivityResult(boolean success, int whichOne) {

    }

    public interface OnAdAvailable {
        void adResult(boolean isAvailable);
    }
}
