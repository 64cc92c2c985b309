/*
 * Loads the app's resources under Robolectric with a plain Application, so the app's own startup
 * code does not run. The tests check that every layout in the app's res folder inflates and that
 * the main layout has the headers, list and drawer gravity the code looks up. They also check that
 * the drawer arrays each hold 7 entries, that the share menu's ids come in the expected order, and
 * that the bundled fonts load. Layouts and menus are inflated with a context themed by AppTheme.
 */
package com.valdaro.dubsmashd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Wraps the application in AppTheme so that theme attributes the layouts and menus reference
     * can resolve.
     */
    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = themed();
        LayoutInflater inflater = LayoutInflater.from(context);
        // R.layout also holds the libraries' layouts: take the app's own from its res folder
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            // The file name minus ".xml" is the field name in R.layout. getField throws
            // NoSuchFieldException for a name with no field, and the test's throws clause passes
            // that up.
            String name = file.substring(0, file.length() - ".xml".length());
            try {
                int id = R.layout.class.getField(name).getInt(null);
                // Inflating against a throwaway FrameLayout with attachToRoot false applies the
                // layout's own layout params without adding the view anywhere.
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // The failure is rethrown with the layout's name so the report says which file
                // broke.
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }

    @Test
    public void mainLayoutFindsHeadersInToolbarAndDrawerAndOpensAtEnd() {
        Context context = themed();
        View root = LayoutInflater.from(context).inflate(R.layout.activity_main_new, new FrameLayout(context), false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        View navigation = root.findViewById(R.id.navigation_view);
        // The two header views must be found under both the toolbar and the navigation view, so
        // each holds its own views with these ids.
        for (View parent : new View[] {toolbar, navigation}) {
            assertNotNull(parent.findViewById(R.id.tvHeader));
            assertNotNull(parent.findViewById(R.id.tvHeaderHelpLeft));
        }
        assertNotNull(root.findViewById(R.id.list_slidermenu));
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigation.getLayoutParams();
        // END gravity makes the drawer open from the end edge, which is the right side in
        // left-to-right layouts.
        assertEquals(Gravity.END, params.gravity);
    }

    @Test
    public void navDrawerArraysHoldSevenResolvableEntries() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(7, res.getStringArray(R.array.nav_drawer_items).length);
        // Icons and colors must be resource references: getResourceId returns the -1 default for
        // an entry that is not one, which fails the check.
        for (int array : new int[] {R.array.nav_drawer_icons, R.array.nav_drawer_colors}) {
            TypedArray typed = res.obtainTypedArray(array);
            assertEquals(7, typed.length());
            for (int i = 0; i < 7; i++) {
                assertNotEquals(-1, typed.getResourceId(i, -1));
            }
            // After recycle the TypedArray must not be used, so it is recycled only once its loop
            // is done.
            typed.recycle();
        }
    }

    @Test
    public void shareSheetMenuHoldsTheIdsTheListenersSwitchOn() {
        Context context = themed();
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(R.menu.options_share, menu);
        // The order matters: the menu's items must carry exactly these ids, in this order, with no
        // extras.
        int[] ids = {R.id.telegram, R.id.instagram, R.id.facebook, R.id.whatsapp, R.id.more, R.id.dubshow};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        // The second menu goes into the same menu only to prove it parses, and its items are not
        // checked.
        new MenuInflater(context).inflate(R.menu.menu_mux, menu);
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.float_anim));
    }

    @Test
    public void fontsLoadFromAssets() {
        for (String name : new String[] {"fonts/iran_sans.ttf", "fonts/lhandw.TTF", "fonts/mvboli.ttf"}) {
            assertNotNull(name, Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), name));
        }
    }
}
