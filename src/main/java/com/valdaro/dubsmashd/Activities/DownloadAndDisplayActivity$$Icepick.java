/*
 * Saves and restores the playVideo boolean of a DownloadAndDisplayActivity in a Bundle, under a
 * key that Injector.Helper prefixes with this class name. restore returns early on a null bundle;
 * save runs the superclass first, restore runs it last.
 */
package com.valdaro.dubsmashd.Activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class DownloadAndDisplayActivity$$Icepick<T extends DownloadAndDisplayActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.valdaro.dubsmashd.Activities.DownloadAndDisplayActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.playVideo = H.getBoolean(state, "playVideo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "playVideo", target.playVideo);
  }
}
