// Stand-in for the Tapsell video ad SDK's DeveloperInterface (ir.tapsell.tapsellvideosdk.developer):
// showNewVideo starts DirectAdMiddleActivity for a result, which asks the stand-in service; it
// answers that no ad is available, so no award is ever granted.
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.DirectAdMiddleActivity;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.c;

import java.util.HashMap;

public class DeveloperInterface {

    public static final int DEFAULT_MIN_AWARD = 1;

    private static DeveloperInterface instance;

    public static synchronized DeveloperInterface getInstance(Context context) {
        if (instance == null) {
            instance = new DeveloperInterface();
        }
        return instance;
    }

    public void init(String appKey, Activity activity) {
    }

    public void showNewVideo(Activity activity, int requestCode, int minAward, int type) {
        Intent intent = new Intent(activity, DirectAdMiddleActivity.class);
        intent.putExtra("minAward", minAward);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the stand-in service whether an ad is there; it answers connected with no ad.
     */
    public void checkCtaAvailability(Context context, int minAward, int type, final CheckCtaAvailabilityResponseHandler handler) {
        c.a().a(minAward, context, new HashMap(), "4", type, new ServiceSimpleCallback() {
            @Override
            public void onResponse(Boolean response, Integer errno, Object item, Integer coin, Integer bonus) {
                handler.onResponse(response, item != null);
            }
        });
    }
}
