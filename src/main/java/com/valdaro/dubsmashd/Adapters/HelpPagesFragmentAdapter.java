/*
 * Supplies the pages of a help pager, one new HelpPages fragment per page, whose arguments carry
 * the page's name and integer resource under the keys name and uri.
 */
package com.valdaro.dubsmashd.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valdaro.dubsmashd.Activities.HelpPages;
import com.viewpagerindicator.IconPagerAdapter;

public class HelpPagesFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private String[] CONTENT_NAMES;
    private Integer[] CONTENT_URIS;
    private int mCount;

    public HelpPagesFragmentAdapter(FragmentManager fm, String[] content_names, Integer[] content_uris) {
        super(fm);
        CONTENT_NAMES = content_names;
        CONTENT_URIS = content_uris;
        mCount = CONTENT_NAMES.length;

    }

    /**
     * Reads both arrays at position, so the integer array needs an entry for every page shown.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("uri", CONTENT_URIS[position]);
        bundle.putString("name", CONTENT_NAMES[position]);

        HelpPages curFrag = new HelpPages();
        curFrag.setArguments(bundle);

        return curFrag;

    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Wraps the position with modulo, e.g. with three names position 4 gives the second name.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return CONTENT_NAMES[position % CONTENT_NAMES.length];
    }

    /**
     * Counts outside 1 to 10 are ignored and leave the count unchanged.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }


}
