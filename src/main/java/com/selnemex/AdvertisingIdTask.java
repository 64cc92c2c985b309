/*
 * Looks up the advertising ID and stores it in the private "selnemex" preferences under
 * "advertisingId". Any failure, including a failed lookup, is printed and leaves the stored value
 * unchanged.
 */
package com.selnemex;

import android.content.Context;
import android.content.SharedPreferences;

final class AdvertisingIdTask implements Runnable {

    final TrackingClient tracker;
    final Context context;

    AdvertisingIdTask(TrackingClient tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    public final void run() {
        try {
            AdvertisingInfo advertisingInfo = AdvertisingIdProvider.fetchInfo(this.context);
            String sid = advertisingInfo.advertisingId;
            SharedPreferences preferences = this.context.getSharedPreferences("selnemex",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("advertisingId", sid);
            // apply() commits to memory at once and writes to disk asynchronously, so run returns
            // before the write finishes.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
