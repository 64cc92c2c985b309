package com.valdaro.dubsmashd.Activities;

import com.valdaro.ringdroid.kk.KitKatMain;

/**
 * The recording screen callers pick below Jelly Bean: the same screen as KitKatMain.
 */
public class GingerMain extends KitKatMain {
}
