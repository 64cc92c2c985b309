/*
 * Answers connectivity at two levels. isConnected asks ConnectivityManager whether any network
 * reports CONNECTED. isCcNetConnected runs only when that holds: it starts an asynchronous
 * reachability probe whose result CcNetResultSaver stores under "ccnet". It then returns the value
 * already stored by an earlier probe, which is false if none has finished yet.
 */
package com.selnemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Check whether the device is connected to the internet
 */
public class NetworkChecker {

    private Context context;
    static final String tag = NetworkChecker.class.getSimpleName();

    public NetworkChecker(Context c) {
        this.context = c;
    }

    @SuppressWarnings("JavaDoc")
    public final boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (manager != null) {
            NetworkInfo[] infoAvailableNetworks = manager.getAllNetworkInfo();
            if (infoAvailableNetworks != null) {
                // The first CONNECTED network ends the scan; a null manager or a null array yields
                // false.
                for (int i = 0; i < infoAvailableNetworks.length; i++) {
                    if (infoAvailableNetworks[i].getState() == NetworkInfo.State.CONNECTED) {
                        isAvailable = true;
                        break;
                    }
                }
            }
        }
        return isAvailable;
    }

    @SuppressWarnings("JavaDoc")
    public final boolean isCcNetConnected() {
        boolean ccNetConnected = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("selnemex", Context.MODE_PRIVATE);
        boolean isConnected = this.isConnected();
        if (isConnected) {
            // execute() does not block, so the read below sees the previous probe's result, not
            // this one's; a first call therefore returns false.
            new ConnectivityProbeTask(this, new CcNetResultSaver(this, sharedPreferences)).execute();
            ccNetConnected = sharedPreferences.getBoolean("ccnet", false);
        }
        return ccNetConnected;
    }
}
