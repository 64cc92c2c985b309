/*
 * Loads typefaces from the app's assets through the application context and caches each one under
 * its asset path, so later calls reuse the same object. changeFonts applies a typeface across a
 * view tree by recursing into nested ViewGroups.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdaro.dubsmashd.DubShowApp;

import java.util.HashMap;

/**
 * The app's fonts from assets, loaded once each.
 */
public class FontUtil {

    /**
     * This field is public and not final, so reassigning it changes what getFontDefault loads; a
     * font already cached under the old path stays in the map.
     */
    public static String FONT_NAME = "fonts/iran_sans.ttf";
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /**
     * The method is synchronized because the HashMap is not thread-safe, and two callers could
     * otherwise both miss and race on put.
     */
    public static synchronized Typeface getFont(String name) {
        Typeface font = fonts.get(name);
        if (font == null) {
            font = Typeface.createFromAsset(DubShowApp.getAppContext().getAssets(), name);
            fonts.put(name, font);
        }
        return font;
    }

    public static Typeface getFontDefault() {
        return getFont(FONT_NAME);
    }

    public static void changeFonts(Context context, ViewGroup root) {
        changeFonts(root, getFontDefault());
    }

    /**
     * Sets the font on every TextView (buttons and check boxes included) under root.
     */
    public static void changeFonts(ViewGroup root, Typeface font) {
        // The recursion goes as deep as the view hierarchy is nested. A TextView is styled but
        // never descended into.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView)
                ((TextView) v).setTypeface(font);
            else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v, font);
        }
    }
}
