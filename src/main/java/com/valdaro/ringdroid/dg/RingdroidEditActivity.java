package com.valdaro.ringdroid.dg;

/** The editor older devices and sounds split from a video open: the same editor. */
public class RingdroidEditActivity extends com.valdaro.ringdroid.kk.RingdroidEditActivity {
}
