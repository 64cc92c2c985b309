package com.valdaro.ringdroid.dg;

import android.content.Context;
import android.util.AttributeSet;

import com.valdaro.ringdroid.kk.WaveformView;

/** The waveform ClipMain shows: WaveformView's drawing, listener and conversions as they are. */
public class WaveformViewClip extends WaveformView {

    public WaveformViewClip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
