/*
 * Fills fragments from the backend and checks what they produce. show attaches a fragment to a
 * bare FragmentActivity and commits it at once, and storedCategories reads categories back from
 * the database. The tests cover stored categories with downloaded icons, the trending tab's sound
 * list, and the new-videos tab paged to its end.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.valdaro.dubsmashd.Activities.VideoClipsMainActivity;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The app's lists filled from the stand-in backend, which the address setting points at. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest extends OnStandInBackend {

    /**
     * commitNow runs the transaction synchronously, so the fragment's view exists when show
     * returns; each call builds its own host activity.
     */
    private static <F extends Fragment> F show(F fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static ArrayList<CategoryInfo> storedCategories() {
        DubShowApp.database.open();
        ArrayList<CategoryInfo> categories = DubShowApp.database.getCategories();
        DubShowApp.database.close();
        return categories;
    }

    @Test
    public void categoriesAreStoredWithTheirIcons() throws Exception {
        show(new CategoryFragment());
        // The third stored row must have an icon uri longer than one character before its fields
        // are read, and the database is reopened for each read in the condition.
        await(() -> storedCategories().size() == 3 && storedCategories().get(2).getUri() != null
                && storedCategories().get(2).getUri().length() > 1);
        CategoryInfo sport = storedCategories().get(2);
        assertEquals("3", sport.getId());
        assertEquals("ورزشی", sport.getName());
        assertEquals("#00796B", sport.getColor());
        assertTrue(new File(sport.getUri()).length() > 0);
    }

    @Test
    public void theTrendingTabListsSoundsByLikes() throws Exception {
        CategorizedFragment tab = new CategorizedFragment();
        Bundle args = new Bundle();
        args.putString(CategorizedFragment.WHICH_ONE, "GetTrending");
        args.putString("wo", "trending");
        tab.setArguments(args);
        show(tab);
        // Without this second fragment, tab.adapter is expected to stay null and the await times
        // out.
        show(new CategoryFragment()); // it sends the server address the tabs wait for
        await(() -> tab.adapter != null);
        assertEquals(6, tab.adapter.getCount());
        assertEquals("خنده بلند", tab.adapter.getItem(0).getName());
        // Rows are ordered by likes: row 0 carries 25 and row 4 carries 7, in the string form
        // getLikes returns.
        assertEquals("25-0", tab.adapter.getItem(0).getLikes());
        assertEquals("خداحافظ", tab.adapter.getItem(4).getName());
        assertEquals("7-Sara", tab.adapter.getItem(4).getLikes());
    }

    @Test
    public void theNewVideosPageToTheEnd() throws Exception {
        FragmentActivity screen = Robolectric.buildActivity(VideoClipsMainActivity.class).setup().get();
        VideoClipMainFragmentNew videos = null;
        for (Fragment tab : screen.getSupportFragmentManager().getFragments())
            if (tab instanceof VideoClipMainFragmentNew) videos = (VideoClipMainFragmentNew) tab;
        VideoClipMainFragmentNew allNew = videos;
        // Each round scrolls to the last item so the fragment asks for the next page, until
        // noMoreData is set.
        await(() -> {
            if (allNew.clipsAdapter != null)
                allNew.clipsView.scrollToPosition(allNew.clipsAdapter.getItemCount() - 1);
            return allNew.noMoreData;
        });
        // Twelve videos in all, newest first: id 12 heads the list and id 1 ends it.
        assertEquals(12, videos.clipsAdapter.getItemCount());
        assertEquals("12", videos.clipsAdapter.getItems().get(0).getId());
        assertEquals("1", videos.clipsAdapter.getItems().get(11).getId());
    }
}
