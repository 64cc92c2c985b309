/*
 * Shows one help page: it inflates fragment_help_page and hands the drawable whose resource ID
 * arrives in the "uri" argument to AsyncImageLoad, with the shared bitmap cache and the screen's
 * pixel size.
 */
package com.valdaro.dubsmashd.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;

/**
 * One page of the help pager: the drawable given as "uri", full page.
 */
public class HelpPages extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_page, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.ivHelpPage);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The application context outlives this fragment's activity. The height is passed before
        // the width.
        new AsyncImageLoad(getActivity().getApplicationContext(), DubShowApp.bitmapCache, image,
                CommonTasks.resIdToUri(getArguments().getInt("uri")),
                metrics.heightPixels, metrics.widthPixels).execute();
        return view;
    }
}
