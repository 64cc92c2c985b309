package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.valdaro.dubsmashd.Adapters.Holder.SoundDetailHolder;
import com.valdaro.dubsmashd.Objects.SoundInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Online search and starring a found sound, against the stand-in backend the address setting points at. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityOnlineServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("dubshow.server", "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    private static SearchActivityOnline search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivityOnline.class).putExtra("query", query);
        return Robolectric.buildActivity(SearchActivityOnline.class, intent).setup().get();
    }

    /** Runs the main looper while the app's background tasks work, until done is true (5 s at most). */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void searchFindsSoundsByTagAndNotAMissingOne() throws Exception {
        SearchActivityOnline found = search("football");
        await(() -> found.adapter != null && found.adapter.getCount() > 0);
        assertEquals(2, found.adapter.getCount());
        assertEquals("گل زدیم", found.adapter.getItem(0).getName());
        assertEquals("سوت پایان", found.adapter.getItem(1).getName());

        SearchActivityOnline none = search("no such tag");
        await(() -> none.hint.getVisibility() == View.VISIBLE);
        assertTrue(none.adapter == null || none.adapter.getCount() == 0);
    }

    @Test
    public void aStarAddsALikeOnTheServer() throws Exception {
        SearchActivityOnline first = search("laugh");
        await(() -> first.adapter != null && first.adapter.getCount() > 0);
        SoundInfo laugh = first.adapter.getItem(0);
        assertEquals("25-0", laugh.getLikes());
        Bundle star = new Bundle();
        star.putInt(SoundDetailHolder.KEY_WHICH_ONE, 1);
        star.putInt(SoundDetailHolder.KEY_TASK_TYPE, SoundDetailHolder.TYPE_SET_STAR);
        first.processAction(star, laugh);
        await(() -> "true".equals(first.starInfo.get(laugh.getName())));

        SearchActivityOnline again = search("laugh");
        await(() -> again.adapter != null && again.adapter.getCount() > 0);
        assertEquals("26-0", again.adapter.getItem(0).getLikes());
    }
}
