/*
 * Saves and restores MainActivity's boolean showAdad across the activity's instance-state Bundle
 * through the Icepick library's Injector helper.
 */
package com.valdaro.dubsmashd.Activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
    private static final Injector.Helper H;
    /**
     * No custom bundlers are registered, so the map stays empty; only a primitive boolean is
     * stored.
     */
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap();

    static {
        H = new Injector.Helper("com.valdaro.dubsmashd.Activities.MainActivity$$Icepick.", BUNDLERS);
    }

    public MainActivity$$Icepick() {
    }

    public void restore(T target, Bundle state) {
        // A null Bundle means a fresh start: nothing is restored and showAdad keeps its initial
        // value. Otherwise showAdad is read back under the key save used.
        if (state != null) {
            target.showAdad = H.getBoolean(state, "showAdad");
            super.restore(target, state);
        }

    }

    public void save(T target, Bundle state) {
        // The superclass state is saved first, then showAdad is written under the "showAdad" key
        // that restore reads.
        super.save(target, state);
        H.putBoolean(state, "showAdad", target.showAdad);
    }
}
