/*
 * Opens the home screen and finds the category grid fragment wherever it is nested. It taps the
 * cell whose texts contain the wanted category name and checks the DetailActivity this starts. The
 * checks cover its title, the two sounds listed from the backend, and that the sounds were stored
 * in the database under the category's name. grid searches depth first through each fragment's
 * child fragment manager.
 */
package com.valdaro.dubsmashd.Activities.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaro.dubsmashd.Activities.DetailActivity;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A category tapped on the home grid opens its sounds, listed from the stand-in and kept under its name. */
@RunWith(RobolectricTestRunner.class)
public class CategoryDetailTest extends OnStandInBackend {

    /**
     * Tests each fragment, then recurses into its child manager before moving to the next one;
     * returns null when no CategoryFragment is attached at any depth.
     */
    private static CategoryFragment grid(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof CategoryFragment) return (CategoryFragment) f;
            CategoryFragment inner = grid(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void aTappedCategoryListsItsSounds() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        CategoryFragment grid = grid(home.getSupportFragmentManager());
        // Both the adapter with all three categories and idInfo must be set before the grid is
        // tapped.
        await(() -> grid.categoryAdapter != null && grid.categoryAdapter.getItemCount() == 3 && grid.idInfo != null);
        // The RecyclerView is measured and laid out by hand at 1000 by 1000 so all three cells get
        // view holders; without layout, findViewHolderForAdapterPosition returns null.
        grid.categoryView.measure(1000, 1000);
        grid.categoryView.layout(0, 0, 1000, 1000);
        View funny = null;
        for (int i = 0; i < 3; i++) {
            View cell = grid.categoryView.findViewHolderForAdapterPosition(i).itemView;
            // Start.texts gathers the cell's texts. The last matching cell wins, and if none
            // matches, funny stays null and the click throws.
            if (Start.texts(cell).contains("طنز")) funny = cell;
        }
        funny.performClick();
        Intent toDetail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), toDetail.getComponent().getClassName());
        // The category id travels as a string extra, here 2.
        assertEquals("2", toDetail.getStringExtra("catID"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, toDetail).setup().get();
        assertEquals("طنز", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        ListView list = detail.findViewById(R.id.lvCategory);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) shown.add(((SoundInfo) list.getAdapter().getItem(i)).getName());
        assertTrue(shown.contains("خنده بلند"));
        assertTrue(shown.contains("شوخی کوتاه"));
        DubShowApp.database.open();
        // Sounds are read back by category name, not by the id carried in the intent.
        assertEquals(2, DubShowApp.database.getSounds("طنز").size());
        DubShowApp.database.close();
    }
}
