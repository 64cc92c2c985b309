// Stand-in for the MaterialDesign library's ProgressBarDeterminate (com.gc.materialdesign.views):
// a horizontal ProgressBar; setMax/setProgress show the progress.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarDeterminate extends ProgressBar {

    public ProgressBarDeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }
}
