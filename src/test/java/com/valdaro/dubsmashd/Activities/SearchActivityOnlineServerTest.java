/*
 * Runs the online search screen against the backend data the test base sets up. `search` builds
 * the screen with a query extra, and each test waits on the asynchronously filled adapter. One
 * test checks matching and no matching. The other stars a result and searches again, to check that
 * the like count was raised on the server.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valdaro.dubsmashd.Adapters.Holder.SoundDetailHolder;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Online search and starring a found sound, against the stand-in backend the address setting points at. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityOnlineServerTest extends OnStandInBackend {

    /**
     * Every call builds a new screen, so a repeated search fetches from the server again.
     */
    private static SearchActivityOnline search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivityOnline.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivityOnline.class, intent).setup().get();
    }

    @Test
    public void searchFindsSoundsByTagAndNotAMissingOne() throws Exception {
        SearchActivityOnline found = search("football");
        await(() -> found.adapter != null && found.adapter.getCount() > 0);
        // A tag query returns exactly two sounds, in the order the server sends them.
        assertEquals(2, found.adapter.getCount());
        assertEquals("گل زدیم", found.adapter.getItem(0).getName());
        assertEquals("سوت پایان", found.adapter.getItem(1).getName());

        SearchActivityOnline none = search("no such tag");
        await(() -> none.hint.getVisibility() == View.VISIBLE);
        // With no match the hint is shown. The adapter may then be unset or empty, and either
        // counts as no results.
        assertTrue(none.adapter == null || none.adapter.getCount() == 0);
    }

    @Test
    public void aStarAddsALikeOnTheServer() throws Exception {
        SearchActivityOnline first = search("laugh");
        await(() -> first.adapter != null && first.adapter.getCount() > 0);
        SoundInfo laugh = first.adapter.getItem(0);
        // Likes come as a text pair; the star is expected to raise the first number by one.
        assertEquals("25-0", laugh.getLikes());
        Bundle star = new Bundle();
        star.putInt(SoundDetailHolder.KEY_WHICH_ONE, 1);
        star.putInt(SoundDetailHolder.KEY_TASK_TYPE, SoundDetailHolder.TYPE_SET_STAR);
        // Sends the same action bundle a star tap in the list row would send: item 1 and the
        // set-star task type.
        first.processAction(star, laugh);
        await(() -> "true".equals(first.starInfo.get(laugh.getName())));

        // A fresh search rather than the first screen's list shows the raised count, so the like
        // was stored on the server.
        SearchActivityOnline again = search("laugh");
        await(() -> again.adapter != null && again.adapter.getCount() > 0);
        assertEquals("26-0", again.adapter.getItem(0).getLikes());
    }
}
