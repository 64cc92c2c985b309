package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Unlocking a gated feature by watching a rewarded ad, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdUnlockTest extends OnStandInBackend {

    /** "more" then "double" on the home screen: the limited-version dialog when it comes instead. */
    private static Dialog limitedOnDouble(MainActivity main) {
        main.findViewById(R.id.llMore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.llDouble).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.llWatchVideo) != null ? dialog : null;
    }

    @Test
    public void watchVideoWithNoAdTellsSoAndTheFeatureStaysLocked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();

        limitedOnDouble(main).findViewById(R.id.llWatchVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ویدیو تبلیغاتی موجود نیست", ShadowToast.getTextOfLatestToast());
        // no ad screen, no picker: nothing was started, and no ad time (the 10 free minutes) was granted
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .contains(AdManager.KEY_AD_TIME));
        assertTrue(AdManager.shouldDisplayAd());
        assertTrue(limitedOnDouble(main) != null);
    }
}
