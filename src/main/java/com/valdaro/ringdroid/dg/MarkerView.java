package com.valdaro.ringdroid.dg;

import android.content.Context;
import android.util.AttributeSet;

/** The marker type ClipMain declares: the editor's marker as it is. */
public class MarkerView extends com.valdaro.ringdroid.kk.MarkerView {

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
