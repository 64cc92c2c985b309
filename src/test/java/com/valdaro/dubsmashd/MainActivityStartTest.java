/*
 * Reruns Start's launch and then checks the home screen against the backend's data files. Every
 * category name in categories.tsv must appear as a visible text under the fragment container. The
 * navigation drawer must list 7 rows titled in the order of the nav_drawer_items array.
 */
package com.valdaro.dubsmashd;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The start as the README runs it: the home screen shows the stand-in's categories, the drawer its 7 items. */
public class MainActivityStartTest extends Start {

    @Test
    @Override
    public void start() throws Exception {
        super.start();
        final List<String> categories = new ArrayList<>();
        // Only lines that begin with digits and a tab are data rows, and the category name is the
        // second tab-separated column, so header and blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/categories.tsv"), StandardCharsets.UTF_8))
            if (line.matches("\\d+\t.*"))
                categories.add(line.split("\t")[1]);
        // Categories arrive through background tasks, so the check polls through await instead of
        // asserting once.
        await(() -> texts(launched.findViewById(R.id.fragment)).containsAll(categories));

        ListView drawer = (ListView) launched.findViewById(R.id.list_slidermenu);
        String[] titles = launched.getResources().getStringArray(R.array.nav_drawer_items);
        assertEquals(7, drawer.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // Rows are built through the adapter directly, so every title is checked even if the
            // drawer has not laid that row out.
            TextView row = (TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.tvNavTitle);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
