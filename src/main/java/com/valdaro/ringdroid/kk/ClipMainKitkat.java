package com.valdaro.ringdroid.kk;

import com.valdaro.dubsmashd.Activities.ClipMain;

/** The sing-along screen callers pick from Jelly Bean on: the same screen as ClipMain. */
public class ClipMainKitkat extends ClipMain {
}
