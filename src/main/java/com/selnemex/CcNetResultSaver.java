/*
 * Connectivity callback that writes each probe result to the given preferences under "ccnet",
 * where NetworkChecker.isCcNetConnected reads it back.
 */
package com.selnemex;

import android.content.SharedPreferences;

final class CcNetResultSaver implements ConnectivityListener {

    final NetworkChecker checker;
    final SharedPreferences preferences;

    CcNetResultSaver(NetworkChecker checker, SharedPreferences preferences) {
        this.checker = checker;
        this.preferences = preferences;
    }

    public final void onResult(boolean connected) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("ccnet", connected);
        editor.apply();
    }
}
