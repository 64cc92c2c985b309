/*
 * Starts MainActivity twice and reads BackendServer's records. After the first start, the Firebase
 * token has reached the server and been kept in preferences and on external storage, and a use
 * report has been recorded. The second start sends the same report again, after which
 * shouldSendAppUsed returns false.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.backend.BackendServer;

/** The home screen registers the device's push token with the server, which then hears of the app's use. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends OnStandInBackend {

    /**
     * Returns the app's private preferences file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
    }

    @Test
    public void theTokenIsSentAndTheAppsUseReported() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The expected record is the token, device name, Android version and app version 30 in
        // this order; a change to any of them makes the await time out.
        String used = "UsedApp gcm=" + token + "&phone=" + DubShowApp.NAME_PHONE + "&android_v="
                + DubShowApp.VERSION_PHONE + "&app_v=30";

        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> BackendServer.records().contains(used));
        // Exactly one token, the device's own, reaches the server.
        assertEquals(Collections.singletonList(token), BackendServer.gcmIds());
        assertTrue(prefs().getBoolean("GCMRegistered", false));
        assertTrue(prefs().getBoolean("GCMPassedToServer", false));
        assertEquals(token, prefs().getString("GCMID", ""));
        assertEquals(token, CommonTasks.getGCMFromSD());

        // the next start, with the token passed, reports the day's use itself, once a day
        Robolectric.buildActivity(MainActivity.class).setup();
        // Counting to two shows the second start added its own report, rather than the first one
        // being matched again.
        await(() -> Collections.frequency(BackendServer.records(), used) == 2);
        await(() -> !CommonTasks.shouldSendAppUsed());
    }
}
