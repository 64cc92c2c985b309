/*
 * Starts the home screen with the extras a tapped notification brings, after marking the single
 * inner ad as already shown. It checks that the notification's text is still offered in a dialog,
 * and that accepting it opens the link in a view intent while the home screen stays open.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A tapped notification opens the home screen with its title, text and link: the link is offered, also after the one inner ad was shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends OnStandInBackend {

    @Test
    public void aNotificationOffersItsLinkAfterTheInnerAdWasShown() {
        // the one inner ad was shown at an earlier start
        RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .edit().putBoolean("innerAdDisplayed", true).commit();
        // "notif" marks the start as coming from a notification. "description" is the text the
        // dialog must show, and "link" is the data of the view intent.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notif", "1").putExtra("id", "n1").putExtra("title", "خبر")
                .putExtra("description", "چالش تازه").putExtra("link", "https://example.org/news");
        // The preference is written with `commit` before the build, so the screen already sees it
        // while it is being created.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("چالش تازه", ((TextView) offer.findViewById(R.id.tvMessage)).getText().toString());
        offer.findViewById(R.id.bOkay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent link = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(link.getAction())) link = shadowOf(home).getNextStartedActivity();
        assertEquals("https://example.org/news", link.getDataString());
        // Accepting the link leaves the home screen open.
        assertFalse(home.isFinishing());
    }
}
