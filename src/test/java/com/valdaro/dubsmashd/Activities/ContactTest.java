/*
 * Checks the app's outbound links. With a messenger package installed, drawer rows 4 and 5 each
 * start an ACTION_VIEW intent over https. The first names that package and the second leaves the
 * choice of app open. The exit dialog's support row then opens the store page and lets the
 * activity finish. One MainActivity serves all three steps, so each getNextStartedActivity call
 * takes the intent started by the step just before it.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Contact and community: the drawer's Telegram channel and group, and the exit dialog's store page. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends OnStandInBackend {

    @Test
    public void telegramFromTheDrawerAndTheStoreFromTheExitDialog() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // The package is installed before MainActivity is built, and the channel intent below is
        // expected to name it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(telegram);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.list_slidermenu);

        // The row index is passed as both position and id, and the null view means the handler
        // gets no row view.
        drawer.performItemClick(null, 4, 4);
        // Advances the main looper's clock by 300 ms so that posts delayed within that window run
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent channel = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals("org.telegram.messenger", channel.getPackage());
        assertEquals("https", channel.getData().getScheme());

        drawer.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent group = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertNull(group.getPackage());
        assertEquals("https", group.getData().getScheme());

        // On the home screen, back is expected to show a dialog rather than finish at once.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.rlSupport).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://cafebazaar.ir/app/com.valdaro.dubsmashd/?l=fa", store.getDataString());
        // Finishing is checked only after another 200 ms of looper time, so it is expected on a
        // delayed post after the store intent starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(home.isFinishing());
    }
}
