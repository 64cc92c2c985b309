package com.selnemex;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the tracking hits the ad page sends, carrying the device's advertising ID.
 */
final class TrackingClient {

    private Context context;

    /** Starts fetching the advertising ID in the background, once. */
    void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            new Thread(new AdvertisingIdTask(this, this.context)).start();
        }
    }

    String buildUrl(String action, String token, String name, String value) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("action", action);
        params.put("token", token == null ? "" : token);
        params.put("name", name);
        if (value != null) {
            params.put("value", value);
        }
        params.put("advertisingId", this.context.getSharedPreferences("selnemex", Context.MODE_PRIVATE)
                .getString("advertisingId", ""));
        return UrlUtils.appendParams(BannerBase.adServerUrl(), params);
    }
}
